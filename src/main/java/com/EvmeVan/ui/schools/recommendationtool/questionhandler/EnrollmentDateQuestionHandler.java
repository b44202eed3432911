/*
 * Keeps the enrollment date answer as a string and supports two views: a date picker or a set of
 * preset buttons. initData seeds the date from the stored user, and setAnswer replaces it from
 * whichever adapter sent the event and forwards the event to the answer poster, whose analytics
 * event reports the date. save writes the date back to the user. Preset buttons come from a
 * string-array resource of "label,value" entries; fillData maps each label to a date in
 * datesAnswers, which setAnswer then reads, so a button answer needs a prior button fillData.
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
import com.pelvonia.questionnaireview.questions.DatePickerQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.DateQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EnrollmentDateQuestionHandler implements QuestionHandler{
    private SchoolMatcherAnswerPoster answerPoster;
    private String date;
    private Map<String, String> datesAnswers;

    public EnrollmentDateQuestionHandler(SchoolMatcherActivity activity) {
        answerPoster = new SchoolMatcherAnswerPoster(activity,
                PointsEvent.PointsEvents.SCHOOL_MATCHER_ENROLLMENT_DATE,
                R.string.sm_q11_event1) {
            @Override
            public void addEvent() {
                new AnalyticsEvent("School Matcher").set(Util.translate(LtgApp.getInstance(), Locale.ENGLISH, stringRes),
                        EnrollmentDateQuestionHandler.this.date).send();
            }

            @Override
            public boolean autoMoveNext() {
                // Reports automatic moving on as enabled for this question.
                return true;
            }
        };
    }

    @Override
    public void initData() {
        date = User.singleton.get().enrollment_date.getValue();
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        if (questionView instanceof DatePickerQuestionView) {
            DatePickerQuestionView datePickerQuestionView = (DatePickerQuestionView) questionView;
            DateQuestionAdapter dateQuestionAdapter = new DateQuestionAdapter();

            // With no stored date the adapter keeps whatever calendar it starts with.
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Util.parseDate(date));
                dateQuestionAdapter.setCalendar(calendar);
            }
            datePickerQuestionView.setQuestionAdapter(dateQuestionAdapter);
        } else if (questionView instanceof ButtonsQuestionView) {
            ButtonsQuestionView buttonsQuestionView = (ButtonsQuestionView) questionView;
            // Insertion order is kept, so the key list passed to the adapter follows the resource
            // order.
            datesAnswers = new LinkedHashMap<>();
            String[] dates = LtgApp.getInstance().getResources().
                    getStringArray(R.array.property_school_matcher_enrollment_dates);

            // One calendar serves all entries, so offsets add up: entries "A,1" then "B,2" give A
            // as now plus one month and B as now plus three months, and a later "C,0" adds one
            // week on top of B.
            Calendar calendar = Calendar.getInstance();
            for (String datesData : dates) {
                String[] datesDataArray = datesData.split(",");
                try {
                    Integer addingMonths = Integer.parseInt(datesDataArray[1]);
                    if (addingMonths > 0)
                        calendar.add(Calendar.MONTH, addingMonths);
                    else
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    String selectedDate = Util.getUtcDate(calendar.getTime());
                    datesAnswers.put(datesDataArray[0], selectedDate);
                } catch (Exception ex) {
                    // A second field that is not a number is stored as is, so "Later,unknown" maps
                    // "Later" to the string "unknown".
                    datesAnswers.put(datesDataArray[0], datesDataArray[1]);
                }
            }

            SimpleQuestionAdapter<ButtonsQuestionView> simpleQuestionAdapter =
                    new SimpleQuestionAdapter<>(buttonsQuestionView, new ArrayList<>(datesAnswers.keySet()), 1);
            buttonsQuestionView.setQuestionAdapter(simpleQuestionAdapter);
        }
    }

    @Override
    public void save() {
        User user = User.singleton.get();
        user.enrollment_date.set(date);
        // Saving also stamps the user with the current UTC date and the device id.
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    @Override
    public boolean isFinished() {
        // Any non-null date string counts as answered, including a raw value from a non-numeric
        // preset.
        return date != null;
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        if (answerEvent.getQuestionAdapter() instanceof DateQuestionAdapter) {
            DateQuestionAdapter dateQuestionAdapter = (DateQuestionAdapter) answerEvent.getQuestionAdapter();
            date = dateQuestionAdapter.getFormattedDate();
        } else if (answerEvent.getQuestionAdapter() instanceof SimpleQuestionAdapter) {
            SimpleQuestionAdapter<ButtonsQuestionView> adapter = (SimpleQuestionAdapter<ButtonsQuestionView>) answerEvent.getQuestionAdapter();
            // The first given index is turned into its button label, which is then looked up in
            // datesAnswers; this needs at least one given answer.
            date = datesAnswers.get(adapter.getTitle(adapter.getGivenAnswers().get(0)));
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
        // Only the date is written; the parcel constructor restores neither the answer poster nor
        // the preset map.
        dest.writeString(this.date);
    }

    protected EnrollmentDateQuestionHandler(Parcel in) {
        this.date = in.readString();
    }

    public static final Parcelable.Creator<EnrollmentDateQuestionHandler> CREATOR = new Parcelable.Creator<EnrollmentDateQuestionHandler>() {
        @Override
        public EnrollmentDateQuestionHandler createFromParcel(Parcel source) {
            return new EnrollmentDateQuestionHandler(source);
        }

        @Override
        public EnrollmentDateQuestionHandler[] newArray(int size) {
            return new EnrollmentDateQuestionHandler[size];
        }
    };
}
