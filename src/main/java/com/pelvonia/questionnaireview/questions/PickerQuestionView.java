/*
 * Single-choice question that shows its answers in a ListDialogFragment and keeps its own
 * ListQuestionAdapter. This view is passed to the dialog as its dismiss listener, so onDismiss
 * shows the chosen title and posts an AnswerEvent.
 */
package com.pelvonia.questionnaireview.questions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.pelvonia.questionnaireview.dialogs.ListDialogFragment;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;

import org.greenrobot.eventbus.EventBus;

/**
 * Question with a picker dialog
 */

public class PickerQuestionView extends AbsQuestionWithDialogView implements DialogInterface.OnDismissListener {

    /**
     * Hides any adapter in the base class; it is set only through
     * setQuestionAdapter(ListQuestionAdapter).
     */
    protected ListQuestionAdapter questionAdapter;

    public PickerQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public PickerQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Dialog getDialog() {
        return new ListDialogFragment(getContext(), true, dialogTitle, questionAdapter, this);
    }

    @Override
    /**
     * Use {@link #setQuestionAdapter(ListQuestionAdapter)}
     */
    @Deprecated
    public void setQuestionAdapter(QuestionAdapter questionAdapter) {
        // Passes the adapter to the base class only, so this view's own field and
        // getQuestionAdapter are not changed.
        super.setQuestionAdapter(questionAdapter);
    }

    @Override
    public ListQuestionAdapter getQuestionAdapter() {
        return questionAdapter;
    }

    public void setQuestionAdapter(ListQuestionAdapter questionAdapter) {
        this.questionAdapter = questionAdapter;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Only the first given answer is shown; with no answer the old text stays and no event is
        // posted, unlike the check box dialog subclass.
        if(questionAdapter.getGivenAnswers().size() > 0)
            {
                textView.setText(questionAdapter.getTitle((Integer) questionAdapter.getGivenAnswers().get(0)));
                EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
            }
    }
}
