/*
 * Handles a yes/no question about military service, kept as a Boolean where null means unanswered.
 * The buttons are "no" at index 0 and "yes" at index 1, so true maps to index 1 both when
 * preselecting and when reading answers. initData loads a stored value, and setAnswer takes the
 * value from the selection and forwards the event to the answer poster, which logs it. save writes
 * the value back to the user. Across parcels the three states travel as one int.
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
import com.pelvonia.questionnaireview.questions.ButtonsQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

import java.util.Arrays;
import java.util.Locale;

public class MilitaryQuestionHandler implements QuestionHandler {
    private Boolean isDoneService;
    private SchoolMatcherAnswerPoster answerPoster;

    public MilitaryQuestionHandler(SchoolMatcherActivity activity) {
        answerPoster = new SchoolMatcherAnswerPoster(activity, PointsEvent.PointsEvents.SCHOOL_MATCHER_MILITARY, R.string.sm_q10_event1){
            @Override
            public void addEvent() {
                new AnalyticsEvent("School Matcher").set(Util.translate(LtgApp.getInstance(), Locale.ENGLISH, stringRes),
                        MilitaryQuestionHandler.this.isDoneService).send();
            }

            @Override
            public boolean autoMoveNext() {
                return true;
            }
        };
    }

    @Override
    public void initData() {
        // A null stored value keeps the field as it was, for example after restoring from a
        // parcel.
        if (User.singleton.get().is_military_service.getValue() != null)
            isDoneService = User.singleton.get().is_military_service.getValue();
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        ButtonsQuestionView buttonsQuestionView = (ButtonsQuestionView) questionView;
        SimpleQuestionAdapter<ButtonsQuestionView> simpleQuestionAdapter =
                new SimpleQuestionAdapter<>(buttonsQuestionView,
                        Arrays.asList(LtgApp.getInstance().getString(R.string.choice_no),
                                LtgApp.getInstance().getString(R.string.choice_yes)), 1);

        if (isDoneService != null)
            simpleQuestionAdapter.setGivenAnswers(Arrays.asList(isDoneService ? 1 : 0));


        buttonsQuestionView.setQuestionAdapter(simpleQuestionAdapter);
    }

    @Override
    public void save() {
        User user = User.singleton.get();
        user.is_military_service.set(isDoneService);
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        // The current UTC date and device id are stamped on the user before it is saved.
        User.singleton.save();
    }

    @Override
    public boolean isFinished() {
        // Only the null state counts as unanswered; false is a finished answer.
        return isDoneService != null;
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        // Any answer event sets a definite value: true only when index 1 is selected, otherwise
        // false, so deselecting both buttons counts as no.
        isDoneService = answerEvent.getQuestionAdapter().isSelected(1);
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
        // -1 marks an unanswered question
        dest.writeInt(this.isDoneService == null ? -1 : (this.isDoneService ? 1 : 0));
    }

    protected MilitaryQuestionHandler(Parcel in) {
        int value = in.readInt();
        // Reverses the encoding: -1 gives null, 1 gives true, and any other value, such as 0,
        // gives false.
        this.isDoneService = value == -1 ? null : value == 1;
    }

    public static final Parcelable.Creator<MilitaryQuestionHandler> CREATOR = new Parcelable.Creator<MilitaryQuestionHandler>() {
        @Override
        public MilitaryQuestionHandler createFromParcel(Parcel source) {
            return new MilitaryQuestionHandler(source);
        }

        @Override
        public MilitaryQuestionHandler[] newArray(int size) {
            return new MilitaryQuestionHandler[size];
        }
    };
}
