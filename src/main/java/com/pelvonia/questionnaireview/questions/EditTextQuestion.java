/*
 * Takes a free-text answer from one EditText and checks it one second after typing stops. The text
 * must fully match the adapter's regex, when there is one, and pass the adapter's number range
 * check. Text that passes is stored in the adapter and posted as an AnswerEvent; text that fails
 * shows the question's error message, which is cleared on the next edit.
 */
package com.pelvonia.questionnaireview.questions;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SimpleTextAdapter;

import org.greenrobot.eventbus.EventBus;

/**
 * The view with a single edit text
 */
public class EditTextQuestion extends AbsQuestionView {

    private EditText editText;
    private SimpleTextAdapter questionAdapter;
    private String hintText;
    /**
     * Delays validation so that it runs once after typing pauses instead of on every key.
     */
    private Handler textChangedHandler;

    public EditTextQuestion(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public EditTextQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextQuestion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        super.init(attributeSet);
        // The hint is read only when the view comes from XML; otherwise setHintText supplies it.
        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.Question);
            hintText = a.getString(R.styleable.Question_hintText);
            a.recycle();
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.edit_text_question;
    }

    @Override
    protected void assignViews() {
        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears an earlier error at once, before the new text has been checked.
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit cancels the pending check and schedules a new one, e.g. keys typed 300
                // ms apart keep pushing it back, and it runs one second after the last key.
                textChangedHandler.removeMessages(0);
                textChangedHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });
        // With no Looper given, the handler delivers on the thread that ran assignViews.
        textChangedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String typedString = editText.getText().toString();
                // Empty text is neither stored nor flagged, so clearing the field keeps the last
                // stored answer.
                if (!TextUtils.isEmpty(typedString)) {
                    boolean passed = true;
                    // String.matches needs the whole text to match, not just part of it.
                    if (questionAdapter.getRegex() != null && !typedString.matches(questionAdapter.getRegex())) {
                        passed = false;
                    }
                    if (passed && questionAdapter.isNumberInRange(typedString)) {
                        questionAdapter.onItemChanged(typedString);
                        EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
                    } else {
                        editText.setError(questionState.getErrorMessage());
                    }
                }
            }
        };
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();
        if (!TextUtils.isEmpty(hintText)) {
            editText.setHint(hintText);
        }

        if (questionAdapter != null) {
            // setText fires the watcher, so restored text is checked and posted again one second
            // later.
            editText.setText(questionAdapter.getSelectedText());
        }
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        updateViewParams();
    }

    public String getHintText() {
        return hintText;
    }

    /**
     * Unlike the date view, this does not refresh the text; it shows at the next updateViewParams.
     */
    public void setQuestionAdapter(SimpleTextAdapter questionAdapter) {
        this.questionAdapter = questionAdapter;
    }

    @Override
    public SimpleTextAdapter getQuestionAdapter() {
        return questionAdapter;
    }

    @Override
    @Deprecated
    public void setQuestionAdapter(QuestionAdapter questionAdapter) {
        // Hands the adapter to the base class only, so getQuestionAdapter still returns the
        // SimpleTextAdapter field.
        super.setQuestionAdapter(questionAdapter);
    }
}
