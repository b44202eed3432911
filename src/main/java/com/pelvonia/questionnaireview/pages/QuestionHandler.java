package com.pelvonia.questionnaireview.pages;

import android.os.Parcelable;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

/**
 * Handles the answer data of a question. It is Parcelable so it is saved together with its {@link QuestionState}.
 */
public interface QuestionHandler extends Parcelable {
    /**
     * Takes the answerEvent and updates the internally set answers data-set.
     */
    void setAnswer(AbsQuestionView.AnswerEvent answerEvent);

    /**
     * Handlers are written and read through QuestionState's parcel methods, so each implementation
     * needs a Parcelable CREATOR.
     */
    boolean isFinished();

    void fillData(AbsQuestionView view); // to the linked view

    void save(); // to internal

    /**
     * Initializes the data that will be needed for the answers.
     */
    void initData();

    AnswerPoster getAnswerPoster();

}
