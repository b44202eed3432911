/*
 * Drives the citizenship question, whose answers are the IS_US_CITIZEN rows. The class keeps its
 * own poster and returns it from getAnswerPoster, so setAnswer in the base class reports through
 * it. That poster sends the country implied by the answer and moves on once enough answers are
 * picked.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.util.Util;

import java.util.Locale;

public class CitizenshipQuestionHandler extends SMAppGeneralDataQuestionHandler {

	private SchoolMatcherAnswerPoster answerPoster;
	public CitizenshipQuestionHandler(final SchoolMatcherActivity activity) {
		super(new SMAppGeneralDataQuestionHandler.Builder(activity ,PointsEvent.PointsEvents.SCHOOL_MATCHER_COUNTRY,
				R.string.sm_q2_event1, AppGeneralData.GeneralDataType.IS_US_CITIZEN));
		answerPoster = new SchoolMatcherAnswerPoster(activity, PointsEvent.PointsEvents.SCHOOL_MATCHER_COUNTRY,
				R.string.sm_q2_event1) {
			@Override public void addEvent() {

				// Needs at least one given answer. A code of "no" in any case reports the user's
				// stored country code, and any other code reports "US".
				AppGeneralData appGeneralData = answersList.get(givenAnswers.get(0));
				String country;
				if( appGeneralData.code.getValue().toLowerCase().equals("no")){
					country = User.singleton.get().country_code.getValue();
				} else{
					country = "US";
				}
				new AnalyticsEvent("School Matcher")
							.set(Util.translate(LtgApp.getInstance(), Locale.ENGLISH, stringRes), country).send();
			}

			// With the default limit of 1 this moves on after one pick; after fillData builds a
			// check-box adapter, the limit equals the row count.
			@Override public boolean autoMoveNext() {
				return givenAnswers.size() >= maxSelectableAnswers;
			}
		};
	}

	@Override
	public SchoolMatcherAnswerPoster getAnswerPoster() {
		return answerPoster;
	}

}
