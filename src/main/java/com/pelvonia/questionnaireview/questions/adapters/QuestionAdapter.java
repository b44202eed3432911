/*
 * Contract for a question's answer model: a positional list of titled answers with enabled and
 * selected state, a change callback, the owning view, and Parcelable for saving state.
 */
package com.pelvonia.questionnaireview.questions.adapters;

import android.os.Parcelable;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

public interface QuestionAdapter<T extends AbsQuestionView> extends Parcelable {

    int getCount();
    String getTitle(int position);
    boolean isEnabled(int position);
    boolean isSelected(int position);
    void onItemChanged(int position, boolean selected);
    T getQuestion();
}
