/*
 * Handles the gender question, holding the answer as an Integer that is both a button index and an
 * index into User.Gender.values(). initData builds the button titles from the enum in declaration
 * order and reads any stored gender; fillData shows them as buttons with the stored index
 * preselected. setAnswer updates the index only for events from the gender question and always
 * forwards the event to the answer poster, whose analytics event turns the index back into an enum
 * title. save writes the index to the user. The index and the title list both travel through
 * parcels.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GenderQustionHandler implements QuestionHandler {
    private ArrayList<String> genderAnswers;
    private SchoolMatcherAnswerPoster answerPoster;
    private Integer gender;

    public GenderQustionHandler(SchoolMatcherActivity activity, PointsEvent.PointsEvents pointsEvents, int stringRes) {
        answerPoster = new SchoolMatcherAnswerPoster(activity, pointsEvents, stringRes) {
            @Override
            public void addEvent() {
                // The stored index is used directly as an ordinal of User.Gender to log that
                // value's title.
                new AnalyticsEvent("School Matcher").set(Util.translate(LtgApp.getInstance(), Locale.ENGLISH, this.stringRes),
                        User.Gender.values()[GenderQustionHandler.this.gender].getTitle()).send();
            }

            @Override
            public boolean autoMoveNext() {
                return true;
            }
        };
    }

    @Override
    public void initData() {
        boolean isHaveGenderOther = LtgApp.getInstance().getResources().getBoolean(R.bool.property_school_matcher_gender_other);
        genderAnswers = new ArrayList<>();
        for (User.Gender gender : User.Gender.values()) {
            // Other is kept only when the boolean resource enables it; every other enum value is
            // always listed.
            if (gender != User.Gender.Other || isHaveGenderOther)
                genderAnswers.add(gender.getTitle());
        }

        // A null stored gender leaves the field as it was, such as a value restored from a parcel.
        if (User.singleton.get().gender.getValue() != null)
            gender = User.singleton.get().gender.getValue();
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        SimpleQuestionAdapter<ButtonsQuestionView> simpleQuestionAdapter =
                new SimpleQuestionAdapter<>((ButtonsQuestionView) questionView, genderAnswers, 1);

        // The singleton is copied into an ArrayList so the adapter gets a resizable list rather
        // than the fixed-size one from singletonList.
        if (gender != null)
            simpleQuestionAdapter.setGivenAnswers(new ArrayList<>(Collections.singletonList(gender)));

        questionView.setQuestionAdapter(simpleQuestionAdapter);
    }

    @Override
    public void save() {
        User user = User.singleton.get();
        user.gender.set(gender);
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    @Override
    public boolean isFinished() {
        return gender != null;
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        if (answerEvent.getQuestionId() == R.id.genderQuestion) {
            List<Integer> answers = ((SimpleQuestionAdapter<ButtonsQuestionView>) answerEvent.getQuestionAdapter()).getGivenAnswers();
            // An empty selection clears the answer, which makes isFinished false again.
            if (answers.size() > 0)
                gender = answers.get(0);
            else
                gender = null;
        }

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
        // Written with writeValue so a null answer survives; the parcel constructor must read the
        // same fields in the same order.
        dest.writeValue(this.gender);
        dest.writeStringList(this.genderAnswers);
    }

    protected GenderQustionHandler(Parcel in) {
        this.gender = (Integer) in.readValue(Integer.class.getClassLoader());
        this.genderAnswers = in.createStringArrayList();
    }

    public static final Parcelable.Creator<GenderQustionHandler> CREATOR = new Parcelable.Creator<GenderQustionHandler>() {
        @Override
        public GenderQustionHandler createFromParcel(Parcel source) {
            return new GenderQustionHandler(source);
        }

        @Override
        public GenderQustionHandler[] newArray(int size) {
            return new GenderQustionHandler[size];
        }
    };
}
