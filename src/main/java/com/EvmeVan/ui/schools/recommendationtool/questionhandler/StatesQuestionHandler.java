/*
 * Configures a state-selection question that allows up to five states, with "NO_PREFERENCE" as a
 * switch value. It keeps the question's summary text in step with the selection, both when the
 * view is filled and after every answer.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.CheckBoxDialogQuestion;
import com.pelvonia.questionnaireview.questions.PickerQuestionView;

public class StatesQuestionHandler extends SMAppGeneralDataQuestionHandler {

    private static final int MAX_NUM_STATES = 5;

    public StatesQuestionHandler(SchoolMatcherActivity activity) {
        // The cap of 5 also drives auto-advance in the inherited poster, and answers are tied to
        // the region points event.
        super(new Builder(activity, PointsEvent.PointsEvents.SCHOOL_MATCHER_REGION, R.string.sm_q16_event1,
                AppGeneralData.GeneralDataType.STATE).withSwitchValue("NO_PREFERENCE").withMaxSelectableAnswers(MAX_NUM_STATES));
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        super.fillData(questionView);
        CheckBoxDialogQuestion question = (CheckBoxDialogQuestion) questionView;
        // The title string is formatted with the cap, so changing MAX_NUM_STATES changes both the
        // limit and the prompt.
        question.setDialogTitle(LtgApp.getInstance().getString(R.string.sm_q16_selector_title, MAX_NUM_STATES));
        question.setText(getValueText(question));
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        // super.setAnswer runs first so givenAnswers already holds the new selection when the text
        // is rebuilt.
        super.setAnswer(answerEvent);
        PickerQuestionView question = (PickerQuestionView) answerEvent.getQuestionAdapter().getQuestion();
        question.setText(getValueText(question));
    }

    private String getValueText(PickerQuestionView question) {
        String value = "";
        // Without a question state or handler the text stays empty.
        if (question.getQuestionState() != null && question.getQuestionState().getQuestionHandler() != null) {
            // If the switch value is among the answers, its title is shown alone. Otherwise codes
            // are joined, so answers with codes CA and NY give "CA, NY", and no answers give an
            // empty string.
            if (!givenAnswers.contains(switchValue)) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < givenAnswers.size(); i++) {
                    builder.append(answersList.get(givenAnswers.get(i)).code.getValue());

                    if (i < givenAnswers.size() - 1) {
                        builder.append(", ");
                    }
                }
                value = builder.toString();
            } else {
                value = question.getQuestionAdapter().getTitle(switchValue);
            }
        }
        return value;
    }
}
