/*
 * Multi-choice version of the picker question, opening a CheckBoxDialog instead of a single-choice
 * list. When the dialog closes, the titles of all chosen answers are joined into the shown text
 * and an AnswerEvent is posted.
 */
package com.pelvonia.questionnaireview.questions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.pelvonia.questionnaireview.dialogs.CheckBoxDialog;
import com.pelvonia.questionnaireview.pages.QuestionState;

import org.greenrobot.eventbus.EventBus;

/**
 * The question with the check boxes as a dialog
 */

public class CheckBoxDialogQuestion extends PickerQuestionView {

    public CheckBoxDialogQuestion(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public CheckBoxDialogQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxDialogQuestion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Dialog getDialog() {
        return new CheckBoxDialog(getContext(), true, dialogTitle, questionAdapter, this);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // With no answer chosen, the shown text is cleared and the empty answer is posted.
        if (questionAdapter.getGivenAnswers().size() > 0) {
            // Given answers are item indices in the order they are stored, e.g. answers 2 and 0
            // give the text "title of item 2, title of item 0".
            StringBuilder checkedList = new StringBuilder();
            int checkedItemsCount = questionAdapter.getGivenAnswers().size();

            for (int i = 0; i < checkedItemsCount; i++) {
                checkedList.append(questionAdapter.getTitle((Integer) questionAdapter.getGivenAnswers().get(i)));
                // The separator goes only between titles, so one answer shows its title with no
                // trailing comma.
                if (i < checkedItemsCount - 1) {
                    checkedList.append(", ");
                }
            }

            textView.setText(checkedList.toString());
            EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
        } else {
            textView.setText("");
            EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
        }
    }
}
