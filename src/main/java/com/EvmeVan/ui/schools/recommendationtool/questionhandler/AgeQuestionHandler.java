/*
 * Drives the school matcher's age question. initData takes the age stored on the user, and
 * fillData builds a seek-bar adapter over the configured age range that starts at that age or at
 * the minimum. setAnswer stores the slider value and passes the event to the answer poster, which
 * sends an analytics event with the English question text and the age, then moves on
 * automatically. save writes the age, a UTC creation date and the device id to the user singleton.
 * Only the age is carried through a parcel.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.util.Util;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.SeekBarQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SeekbarQuestionAdapter;

import java.util.Locale;

public class AgeQuestionHandler implements QuestionHandler{
	/**
	 * Both bounds are read from integer resources through the application singleton each time an
	 * instance is built, so the app must be initialized first.
	 */
	private final int minAge = LtgApp.getInstance().getResources().getInteger(R.integer.property_school_matcher_min_age);
	private final int maxAge = LtgApp.getInstance().getResources().getInteger(R.integer.property_school_matcher_max_age);
	/**
	 * Null means unanswered, and isFinished depends on that.
	 */
	private Integer age;

	private AnswerPoster answerPoster;

	public AgeQuestionHandler(final SchoolMatcherActivity activity, final PointsEvent.PointsEvents pointsEvents,
									 final int stringRes) {
		answerPoster = new SchoolMatcherAnswerPoster(activity, pointsEvents, stringRes) {
			// Reads age through the outer instance when the event is sent, so it reports the value
			// that setAnswer stored last.
			@Override public void addEvent() {
				new AnalyticsEvent("School Matcher").set(Util.translate(LtgApp.getInstance(), Locale.ENGLISH, stringRes),
						String.valueOf(AgeQuestionHandler.this.age)).send();
			}

			@Override public boolean autoMoveNext() {
				return true;
			}
		};
	}

	@Override
	public void initData() {
		// A null stored age leaves the field unchanged, so a value restored from a parcel is kept.
		if (User.singleton.get().age.getValue() != null) {
			this.age = User.singleton.get().age.getValue();
		}
	}

	@Override
	public void fillData(final AbsQuestionView questionView){
		SeekBarQuestionView ageQuestion = (SeekBarQuestionView) questionView;
		// With no known age the slider starts at minAge.
		int initialAge = age != null ? age.intValue() : minAge;

        ageQuestion.setQuestionAdapter(new SeekbarQuestionAdapter(ageQuestion, minAge, maxAge, initialAge));
	}

	@Override
	public void save() {
		User user = User.singleton.get();
		// Stamps creation date and device id together with the age before the singleton is saved.
		user.age.set(age);
		user.client_creation_date.set(Util.getUtcDate());
		user.device_uuid.set(LtgApp.ANDROID_UID);
		User.singleton.save();
	}

	@Override
	public boolean isFinished() {
		return age != null;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
		// The cast assumes the view was given a SeekbarQuestionAdapter by fillData. Age is set
		// before the poster is told, so addEvent sees the new value.
		age = ((SeekbarQuestionAdapter) answerEvent.getQuestionAdapter()).getCurrentValue();
		answerPoster.onAnswerUpdated(answerEvent);
	}

	@Override
	public AnswerPoster getAnswerPoster() {
		return answerPoster;
	}

	public static final Parcelable.Creator<AgeQuestionHandler> CREATOR = new Parcelable.Creator<AgeQuestionHandler>() {
		@Override
		public AgeQuestionHandler createFromParcel(final Parcel source) {
			return new AgeQuestionHandler(source);
		}

		@Override
		public AgeQuestionHandler[] newArray(final int size) {
			return new AgeQuestionHandler[size];
		}
	};

	/**
	 * Restores only the age; writeValue and readValue carry a null through as null.
	 */
	protected AgeQuestionHandler(final Parcel in) {
		age = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeValue(age);
	}
}
