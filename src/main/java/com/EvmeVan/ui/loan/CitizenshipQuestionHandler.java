/*
 * Handles the citizenship question of the loan flow: the Builder fixes it to the IS_US_CITIZEN
 * general-data type, and setAnswer turns the chosen option into a yes/no flag before handing the
 * event to the parent handler. The flag goes to analytics and to local storage under loan_is_us.
 * LoanMatcherActivity, LoanProviderQuestionHandler and LoanResultPage later read that key to pick
 * the US or non-US path. Answer notifications reach the activity through a LoanAnswerPoster.
 */
package com.EvmeVan.ui.loan;

import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.AppGeneralDataQuestionHandler;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import org.jetbrains.annotations.NotNull;

public class CitizenshipQuestionHandler extends AppGeneralDataQuestionHandler
{
	public static final Parcelable.Creator<CitizenshipQuestionHandler>	CREATOR	= new Parcelable.Creator<CitizenshipQuestionHandler>() {
																				public CitizenshipQuestionHandler createFromParcel(Parcel source) {
																					return new CitizenshipQuestionHandler(source);
																				}

																				public CitizenshipQuestionHandler[] newArray(int size) {
																					return new CitizenshipQuestionHandler[size];
																				}
																			};

	private LoanAnswerPoster											answerPoster;

	/**
	 * Wraps the builder's activity in a poster, so answers on this question reach
	 * LoanMatcherActivity.onAnswerEvent.
	 */
	public CitizenshipQuestionHandler(Builder builder) {
		super(builder);
		answerPoster = new LoanAnswerPoster(builder.activity);
	}

	@Override
	public AnswerPoster getAnswerPoster() {
		return answerPoster;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
		// Uses only the first given answer, so at least one answer must exist. The option's code
		// is lower-cased before comparing with "yes", so "Yes" or "YES" count as US and any other
		// code counts as non-US.
		AppGeneralData appGeneralData = answersList.get(givenAnswers.get(0));
		boolean isUS = appGeneralData.code.getValue().toLowerCase().equals("yes");
		new AnalyticsEvent("").setProfileAttribute("US Citizen", isUS ? "yes" : "no");
		// Both keys are written before the parent handler receives the event, so code reacting to
		// it finds them stored.
		LocalStorage.getInstance().set("loan_is_us", isUS);
		LocalStorage.getInstance().set("loan_citizen_answered", true);
		super.setAnswer(answerEvent);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	protected CitizenshipQuestionHandler(Parcel in) {
		super(in);
	}

	/**
	 * Keeps the activity so that build can hand it to the handler's constructor, which creates the
	 * poster from it.
	 */
	public static final class Builder extends AppGeneralDataQuestionHandler.Builder<Builder>
	{
		private LoanMatcherActivity	activity;

		public Builder(@NotNull LoanMatcherActivity activity) {
			super(AppGeneralData.GeneralDataType.IS_US_CITIZEN);
			this.activity = activity;
		}

		public CitizenshipQuestionHandler build() {
			return new CitizenshipQuestionHandler(this);
		}
	}
}
