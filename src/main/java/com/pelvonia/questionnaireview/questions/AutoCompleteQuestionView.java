/*
 * Dialog question that opens a SearchBoxDialogFragment over a list adapter. When that dialog is
 * dismissed with an answer picked, it shows the first answer's title and posts an AnswerEvent on
 * EventBus.
 */
package com.pelvonia.questionnaireview.questions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.pelvonia.questionnaireview.dialogs.SearchBoxDialogFragment;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;

import org.greenrobot.eventbus.EventBus;

public class AutoCompleteQuestionView extends AbsQuestionWithDialogView implements DialogInterface.OnDismissListener {
    /**
     * Separate from the base class field; getDialog and onDismiss use only this one, which is set
     * through the ListQuestionAdapter overload.
     */
    private ListQuestionAdapter questionAdapter;
    private SearchBoxDialogFragment searchBoxDialog;

    public AutoCompleteQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public AutoCompleteQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Dialog getDialog() {
        // A new dialog is built for each click, with this view as its dismiss listener.
        return new SearchBoxDialogFragment(getContext(), true, dialogTitle, questionAdapter, this);
    }

    @Override
    @Deprecated
    public void setQuestionAdapter(QuestionAdapter questionAdapter) {
        super.setQuestionAdapter(questionAdapter);
    }

    public void setQuestionAdapter(ListQuestionAdapter questionAdapter) {
        this.questionAdapter = questionAdapter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing is shown or posted when no answer was given; otherwise only the first given
        // answer is used, cast to an Integer for getTitle.
        if (questionAdapter.getGivenAnswers().size() > 0) {
            textView.setText(questionAdapter.getTitle((Integer) questionAdapter.getGivenAnswers().get(0)));
            EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
        }
    }
}
