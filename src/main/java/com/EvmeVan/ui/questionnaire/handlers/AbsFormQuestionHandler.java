package com.EvmeVan.ui.questionnaire.handlers;

import android.text.TextUtils;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

/**
 * Holds the answer of one form question as the form service writes it, tells the screen when it
 * changes and reports it to analytics.
 */
public abstract class AbsFormQuestionHandler implements QuestionHandler {

    public interface OnAnswerUpdated {
        void answerUpdate();
    }

    /**
     * Set by the constructor and by fillData; null in a handler read back from a parcel until then.
     */
    protected AbsQuestionView questionView;
    protected String selectedValue;
    private OnAnswerUpdated callback;

    private final AnswerPoster answerPoster = new AnswerPoster() {
        @Override
        public void onAnswerUpdated(AbsQuestionView.AnswerEvent answerEvent) {
            if (callback != null) {
                callback.answerUpdate();
            }
        }
    };

    protected AbsFormQuestionHandler(AbsQuestionView questionView) {
        this.questionView = questionView;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setCallback(OnAnswerUpdated callback) {
        this.callback = callback;
    }

    /**
     * Sends the answer under the question's name, with the form it belongs to.
     */
    public void sendEvent(String formHash) {
        new AnalyticsEvent("Profile Evaluation")
                .set("Form", formHash)
                .set(questionView.getQuestionState().getQuestionName(), selectedValue)
                .send();
    }

    @Override
    public boolean isFinished() {
        return !TextUtils.isEmpty(selectedValue);
    }

    @Override
    public AnswerPoster getAnswerPoster() {
        return answerPoster;
    }
}
