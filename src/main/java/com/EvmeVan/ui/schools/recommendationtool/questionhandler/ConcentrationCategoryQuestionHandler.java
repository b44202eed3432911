/*
 * Drives the concentration category question. Each answer is pushed to the concentration question
 * on the concentration page, so that question's choices follow the chosen category. The activity
 * is kept to reach that page through its questionnaire. Saving and loading come from the base
 * handlers unchanged.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import com.EvmeVan.R;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.pelvonia.questionnaireview.pages.PageState;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

public class ConcentrationCategoryQuestionHandler extends SMAppGeneralDataQuestionHandler {

	private SchoolMatcherActivity activity;

	public ConcentrationCategoryQuestionHandler(SchoolMatcherActivity activity) {
		super(new SMAppGeneralDataQuestionHandler.Builder(activity, PointsEvent.PointsEvents.SCHOOL_MATCHER_CONCENTRATION,
				R.string.sm_q14_event1, AppGeneralData.GeneralDataType.CONCENTRATION_CATEGORY));
		this.activity = activity;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
		// Same steps as the base setAnswer, but the dependent question is updated before the
		// poster reacts, for example before an automatic move to the next page.
		if (answerEvent.getQuestionAdapter() instanceof SimpleQuestionAdapter) {
			this.givenAnswers = ((SimpleQuestionAdapter) answerEvent.getQuestionAdapter()).getGivenAnswers();
		} else if (answerEvent.getQuestionAdapter() instanceof ListQuestionAdapter) {
			this.givenAnswers = ((ListQuestionAdapter) answerEvent.getQuestionAdapter()).getGivenAnswers();
		}
		updateConcentration();
		getAnswerPoster().onAnswerUpdated(answerEvent);
	}

	public void updateConcentration() {
		// The page and question are found by id, and the cast fails unless that question's handler
		// is a ConcentrationQuestionHandler.
		PageState page = activity.questionnaire.findPage(R.id.concetrationPage);

		ConcentrationQuestionHandler handler = (ConcentrationQuestionHandler)
				page.findQuestion(R.id.concentrationQuestion).getQuestionHandler();
		// With no answer nothing changes. Otherwise the question is hidden, given the first chosen
		// category, then shown again.
		if (givenAnswers.size() > 0) {
			page.setQuestionVisibility(R.id.concentrationQuestion, false);
			handler.updateAnswers(getPossibleAnswers().get(givenAnswers.get(0)), true);
			page.setQuestionVisibility(R.id.concentrationQuestion, true);
		}
	}
}
