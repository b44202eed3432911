/*
 * Handles the tuition question with a seek bar that shows dollar amounts. initData copies a stored
 * tuition from the user when one exists, and fillData builds the bar between resource bounds,
 * starting at the stored value or the minimum. setAnswer records the new value and notifies the
 * activity, and save writes it back with a timestamp and device id. Only the chosen tuition is
 * parcelled.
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

import java.text.DecimalFormat;
import java.util.Locale;

public class TutionQuestionHandler implements QuestionHandler {

    /**
     * Both bounds come only from resources and are read each time an instance is created,
     * including from a parcel.
     */
    private final int minTuition = LtgApp.getInstance().getResources()
            .getInteger(R.integer.property_school_matcher_min_tuition);
    private final int maxTuition = LtgApp.getInstance().getResources()
            .getInteger(R.integer.property_school_matcher_max_tuition);

    private Integer tuition;
    private SchoolMatcherAnswerPoster answerPoster;

    public TutionQuestionHandler(SchoolMatcherActivity activity) {
        // Points go to the tuition event when addPoints runs and the points flag resource is on.
        answerPoster = new SchoolMatcherAnswerPoster(activity, PointsEvent.PointsEvents.SCHOOL_MATCHER_TUITION,
                R.string.sm_q21_event1) {
            @Override
            public void addEvent() {
                // The value is sent as a string, so a tuition of 25000 is reported as "25000".
                new AnalyticsEvent("School Matcher").set(Util.translate(LtgApp
                        .getInstance(), Locale.ENGLISH, stringRes), String.valueOf(tuition))
                        .send();
            }

            @Override
            public boolean autoMoveNext() {
                return true;
            }
        };
    }

    @Override
    public void initData() {
        // A null stored value leaves the field untouched, so a value already restored from a
        // parcel is kept.
        if (User.singleton.get().tuition.getValue() != null) {
            tuition = User.singleton.get().tuition.getValue();
        }
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        SeekBarQuestionView seekQuestionView = (SeekBarQuestionView) questionView;
        // Falling back to the minimum only positions the bar; tuition stays null, so isFinished
        // remains false until the user answers.
        int seekValue = tuition != null ? tuition : minTuition;
        seekQuestionView.setSeekBarValueDelegate(new SeekBarQuestionView.SeekBarValueDelegate() {
            @Override
            public String getValue(int progress) {
                // DecimalFormat groups thousands with the default locale's separator, so progress
                // 25000 shows as "$25,000" where that separator is a comma.
                DecimalFormat formatter = new DecimalFormat("#,###");
                return "$" + formatter.format(progress);
            }
        });
        SeekbarQuestionAdapter questionAdapter = new SeekbarQuestionAdapter(seekQuestionView, minTuition, maxTuition,
                seekValue);
        seekQuestionView.setQuestionAdapter(questionAdapter);
    }

    @Override
    public void save() {
        User user = User.singleton.get();
        // Same order as the score handler: the value, then the UTC creation date and device id,
        // then persist.
        user.tuition.set(tuition);
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    @Override
    public boolean isFinished() {
        return tuition != null;
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        // The cast relies on the SeekbarQuestionAdapter set in fillData; the value read replaces
        // any loaded tuition.
        tuition = ((SeekbarQuestionAdapter) answerEvent.getQuestionAdapter()).getCurrentValue();
        getAnswerPoster().onAnswerUpdated(answerEvent);
    }

    @Override
    public AnswerPoster getAnswerPoster() {
       return answerPoster;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue preserves null, so an unanswered question is restored as unanswered.
        dest.writeValue(tuition);
    }

    protected TutionQuestionHandler(Parcel in) {
        this.tuition = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<TutionQuestionHandler> CREATOR = new Parcelable
            .Creator<TutionQuestionHandler>() {
        @Override
        public TutionQuestionHandler createFromParcel(Parcel source) {
            return new TutionQuestionHandler(source);
        }

        @Override
        public TutionQuestionHandler[] newArray(int size) {
            return new TutionQuestionHandler[size];
        }
    };
}
