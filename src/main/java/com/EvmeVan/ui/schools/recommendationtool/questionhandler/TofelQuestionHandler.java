/*
 * Handles the TOEFL score question with a seek bar. initData loads the stored score from the user,
 * and fillData builds the bar between two resource-defined bounds. setAnswer records the moved
 * value and notifies the activity through the poster, and save writes it back to the user record.
 * Only the score is parcelled; the bounds are re-read from resources whenever an instance is
 * created.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.util.Util;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.SeekBarQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SeekbarQuestionAdapter;

import java.util.Locale;

public class TofelQuestionHandler implements QuestionHandler {

    /**
     * Read in field initializers, so both constructors, including the parcel one, pick up the
     * current resource values.
     */
    private int minScore = LtgApp.getInstance().getResources()
            .getInteger(R.integer.property_school_matcher_min_tofel_score);
    private int maxScore = LtgApp.getInstance().getResources()
            .getInteger(R.integer.property_school_matcher_max_tofel_score);

    private SchoolMatcherAnswerPoster answerPoster;
    private Integer score;

    public TofelQuestionHandler(SchoolMatcherActivity activity) {
        // With a null points event, addPoints on this poster never records anything.
        answerPoster = new SchoolMatcherAnswerPoster(activity, null, R.string.sm_q30_event) {
            @Override
            public void addEvent() {
                new AnalyticsEvent("School Matcher").set(Util.translate(LtgApp
                        .getInstance(), Locale.ENGLISH, stringRes), score)
                        .send();
            }

            @Override
            public boolean autoMoveNext() {
                // A single seek-bar value completes the answer, so the questionnaire may move on
                // right away.
                return true;
            }
        };
    }

    @Override
    public void initData() {
        // The stored score may be null, which leaves isFinished false until the user sets a value.
        score = User.singleton.get().toefl_score.getValue();
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        SeekBarQuestionView seekQuestionView = (SeekBarQuestionView) questionView;
        SeekbarQuestionAdapter questionAdapter = new SeekbarQuestionAdapter(seekQuestionView, minScore,
                maxScore, score);
        seekQuestionView.setQuestionAdapter(questionAdapter);

    }

    @Override
    public void save() {
        // Besides the score, save stamps the user with a UTC creation date and the device id
        // before persisting the singleton.
        User user = User.singleton.get();
        user.toefl_score.set(score);
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    @Override
    public boolean isFinished() {
        return score != null;
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        SeekbarQuestionAdapter questionAdapter = (SeekbarQuestionAdapter) answerEvent.getQuestionAdapter();
        // The adapter's current value replaces any loaded score, so isFinished turns true after
        // the first answer event.
        score = questionAdapter.getCurrentValue();
        answerPoster.onAnswerUpdated(answerEvent);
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
        // writeValue keeps a null score distinct from zero when the handler is restored.
        dest.writeValue(score);
    }

    protected TofelQuestionHandler(Parcel in) {
        score = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<TofelQuestionHandler> CREATOR = new Parcelable
            .Creator<TofelQuestionHandler>() {
        @Override
        public TofelQuestionHandler createFromParcel(Parcel source) {
            return new TofelQuestionHandler(source);
        }

        @Override
        public TofelQuestionHandler[] newArray(int size) {
            return new TofelQuestionHandler[size];
        }
    };
}
