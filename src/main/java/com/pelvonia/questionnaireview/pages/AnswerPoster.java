package com.pelvonia.questionnaireview.pages;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

/**
 * Receives the answers given on the questions.
 */
public interface AnswerPoster {
    /**
     * Called when the answer of a question has been updated.
     * @param answerEvent
     *         the params needed for the update of the stored state of the question.
     */
    void onAnswerUpdated(AbsQuestionView.AnswerEvent answerEvent);
}
