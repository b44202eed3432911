/*
 * Collects a phone number, country code, address and zip, and posts an AnswerEvent on the default
 * EventBus once editing of any of the four fields pauses for 500 ms. assignViews looks up the
 * views and wraps them into PhoneNumberManager field holders, and updateViewParams then attaches
 * the text watchers. As the PhoneDialogOperations target, the view hides the keyboard on request,
 * defers show requests until it is attached to a window, and toggles a progress view. Keyboard
 * calls reach the InputMethodManager through the activity held by the question handler's answer
 * poster, and are skipped when no handler is set.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.SchoolMatcherAnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import org.greenrobot.eventbus.EventBus;

public class PhoneNumberQuestionView extends AbsQuestionView implements PhoneNumberManager.PhoneDialogOperations{
    private EditText getPhoneAddress, getPhoneZip, getPhoneCountryCode, getPhone;
    public View progressBar;
    public PhoneNumberManager.PhoneFields phoneFields;
    public PhoneNumberManager.AddressFields addressFields;
    public TextView subtitle;
    public TextView title;
    private View toShowKeyboardView;
    /**
     * Created in init; the no-argument Handler delivers on the looper of the thread that built it,
     * and only message 0 is ever sent.
     */
    private Handler sendAnswer;

    public PhoneNumberQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public PhoneNumberQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);

        // Posting from the handler rather than the watcher is what lets several quick edits share
        // a single delayed event.
        sendAnswer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
            }
        };
    }

    private void addEditTextListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Dropping the pending message before queueing a new one debounces typing: three
                // digits typed in quick succession post one event, 500 ms after the last.
                sendAnswer.removeMessages(0);
                sendAnswer.sendEmptyMessageDelayed(0, 500);
            }
        });
    }


    private void hideKeyboard() {
        if (getQuestionState().getQuestionHandler() != null) {
            // The answer poster must be a SchoolMatcherAnswerPoster; any other type fails this
            // cast with a ClassCastException.
            InputMethodManager imm = (InputMethodManager) ((SchoolMatcherAnswerPoster)
                    getQuestionState().getQuestionHandler().getAnswerPoster()).activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void showKeyboard(View v) {
        // Focus is requested even when there is no question handler to show the keyboard with.
        v.requestFocus();
        if (getQuestionState().getQuestionHandler() != null) {
            InputMethodManager imm = (InputMethodManager) ((SchoolMatcherAnswerPoster)
                    getQuestionState().getQuestionHandler().getAnswerPoster()).activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm
                    .showSoftInput(v,
                            InputMethodManager.SHOW_IMPLICIT);
        }


    }

    /**
     * Life cycle methods
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The stored view is shown on every attach, since nothing in this class resets it after
        // shouldShowKeyboard sets it.
        if (toShowKeyboardView != null) {
            showKeyboard(toShowKeyboardView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hiding on detach keeps the keyboard from staying up after the view leaves the screen.
        hideKeyboard();
    }

    /**
     * PhoneDialogOperations
     */

    @Override
    public void shouldHideKeyboard() {
        hideKeyboard();
    }

    @Override
    public void shouldShowKeyboard(View v) {
        // Only records the view; the keyboard opens on the next attach to a window.
        toShowKeyboardView = v;
    }

    @Override
    public void toggleProgressBar(boolean show) {
        if (show) {
            // progressBar is only set in assignViews, so this must not be called before that.
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }


    @Override
    protected int getLayoutID() {
        return R.layout.component_get_phone;
    }

    @Override
    protected void assignViews() {
        progressBar = findViewById(R.id.progress);
        getPhoneAddress = (EditText) findViewById(R.id.address);
        getPhoneZip = (EditText) findViewById(R.id.zip);
        getPhoneCountryCode = (EditText) findViewById(R.id.country_code);
        getPhone = (EditText) findViewById(R.id.phone);

        subtitle = (TextView) findViewById(R.id.subtitle);
        title = (TextView) findViewById(R.id.title);

        phoneFields = new PhoneNumberManager.PhoneFields(getPhone, getPhoneCountryCode);
        addressFields = new PhoneNumberManager.AddressFields(getPhoneAddress, getPhoneZip);
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();

        // Each call adds one more watcher per field; since all watchers share sendAnswer and clear
        // its pending message, stacked watchers still yield one event per pause.
        addEditTextListener(getPhone);
        addEditTextListener(getPhoneAddress);
        addEditTextListener(getPhoneCountryCode);
        addEditTextListener(getPhoneZip);
    }
}
