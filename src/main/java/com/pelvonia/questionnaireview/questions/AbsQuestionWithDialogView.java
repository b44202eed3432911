/*
 * Question view whose content is a single text view that opens a dialog, made by the subclass,
 * when clicked. The hint text and dialog title are read from the Question XML attributes before
 * the base init runs, because the base init calls updateViewParams, which applies the hint and the
 * click listener. Changing the hint or the dialog title redraws through updateViewParams.
 */
package com.pelvonia.questionnaireview.questions;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;

/**
 * Base class that contains a general view with a question and a dialog for user input.
 * A click on the text view shows the dialog returned by {@link #getDialog()}.
 */
public abstract class AbsQuestionWithDialogView extends AbsQuestionView {
    protected String hintText;
    protected String dialogTitle;
    protected TextView textView;

    public AbsQuestionWithDialogView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public AbsQuestionWithDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsQuestionWithDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Its own attributes are read first, so hintText is already set when super.init triggers the
     * first updateViewParams.
     */
    @Override
    protected void init(AttributeSet attrs) {
        TypedArray questionWithDialog = getContext().obtainStyledAttributes(attrs, R.styleable.Question);
        hintText = questionWithDialog.getString(R.styleable.Question_hintText);
        dialogTitle = questionWithDialog.getString(R.styleable.Question_dialogText);
        questionWithDialog.recycle();
        super.init(attrs);
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        updateViewParams();
    }

    public void setText(String text) {
        textView.setText(text);
    }


    @Override
    public void updateViewParams() {
        super.updateViewParams();

        // A null or empty hint leaves the existing hint in place.
        if (!TextUtils.isEmpty(hintText)) {
            textView.setHint(hintText);
        }

        // The listener is set again on each redraw, replacing the previous one; each click asks
        // getDialog for a dialog and shows it.
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().show();
            }
        });
    }

    @Override
    protected int getLayoutID() {
        return R.layout.question_with_dialog_layout;
    }

    @Override
    protected void assignViews() {
        // Runs inside the base init, after the content layout is inflated and before the first
        // updateViewParams.
        textView = (TextView) findViewById(R.id.text_view);
    }

    public abstract Dialog getDialog();

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        updateViewParams();
    }
}
