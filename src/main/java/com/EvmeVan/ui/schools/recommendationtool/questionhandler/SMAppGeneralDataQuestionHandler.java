/*
 * Adds School Matcher behaviour to a general-data question handler. The builder carries the
 * activity, an optional points event and an event string resource, and the constructor turns them
 * into an answer poster that reports analytics and decides auto-advance. The given answers, the
 * answer list and the selection cap live in the superclass, and the poster reads them each time a
 * callback runs.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.util.Util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class SMAppGeneralDataQuestionHandler extends AppGeneralDataQuestionHandler {

    private SchoolMatcherAnswerPoster answerPoster;

    SMAppGeneralDataQuestionHandler(Builder builder) {
        super(builder);
        // The anonymous poster reads givenAnswers, answersList and maxSelectableAnswers from this
        // handler at call time, so it always sees the latest selection.
        answerPoster = new SchoolMatcherAnswerPoster(builder
                .activity, builder.pointsEvents, builder.eventName) {
            @Override
            public void addEvent() {
                // Sends one event per selected answer, keyed by the English form of the event
                // string and valued with that answer's English title; three selections send three
                // events.
                for (int i = 0; i < givenAnswers.size(); i++) {
                    new AnalyticsEvent("School Matcher")
                            .set(Util.translate(LtgApp.getInstance(), Locale.ENGLISH, stringRes), answersList
                                    .get(givenAnswers.get(i)).title_english.getValue())
                            .send();
                }
            }

            @Override
            public boolean autoMoveNext() {
                // Once the number of selections reaches the cap, the questionnaire may advance by
                // itself; with a cap of 5, the fifth pick returns true.
                return givenAnswers.size() >= maxSelectableAnswers;
            }
        };
    }

    @Override
    public SchoolMatcherAnswerPoster getAnswerPoster() {
        return answerPoster;
    }

    /**
     * The self-referencing type parameter makes inherited chained setters such as withSwitchValue
     * return this builder type, so a whole chain can be passed straight to the constructor.
     */
    public static final class Builder extends AppGeneralDataQuestionHandler.Builder<SMAppGeneralDataQuestionHandler
            .Builder> {

        private SchoolMatcherActivity activity;
        private PointsEvent.PointsEvents pointsEvents;
        private int eventName;

        public Builder(@NotNull SchoolMatcherActivity activity, PointsEvent.PointsEvents pointsEvents, @StringRes int
                eventId, AppGeneralData.GeneralDataType generalDataType) {
            super(generalDataType);
            this.activity = activity;
            this.pointsEvents = pointsEvents;
            this.eventName = eventId;
        }

        public SMAppGeneralDataQuestionHandler build() {
            return new SMAppGeneralDataQuestionHandler(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected SMAppGeneralDataQuestionHandler(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SMAppGeneralDataQuestionHandler> CREATOR = new Parcelable
            .Creator<SMAppGeneralDataQuestionHandler>() {
        @Override
        public SMAppGeneralDataQuestionHandler createFromParcel(Parcel source) {
            return new SMAppGeneralDataQuestionHandler(source);
        }

        @Override
        public SMAppGeneralDataQuestionHandler[] newArray(int size) {
            return new SMAppGeneralDataQuestionHandler[size];
        }
    };
}
