/*
 * Forwards each answer update to the owning LoanMatcherActivity without its details, so one
 * activity method reacts to every loan question.
 */
package com.EvmeVan.ui.loan;

import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

public class LoanAnswerPoster implements AnswerPoster
{
	private LoanMatcherActivity	activity;

	public LoanAnswerPoster(LoanMatcherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnswerUpdated(AbsQuestionView.AnswerEvent answer) {
		activity.onAnswerEvent();
	}
}
