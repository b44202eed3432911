/*
 * Holds a date answer: a Calendar for the chosen date, a DateFormat that renders it, and lower and
 * upper bounds in epoch milliseconds. By default the calendar starts on the first day of next
 * month, the lower bound is the moment of construction and the upper bound is five years later.
 * Parcelling writes the format and the calendar as Java-serialized objects, followed by the two
 * bounds. None of the positional list methods model any items: the count is zero, titles and the
 * question view are null, and every position reports false.
 */
package com.pelvonia.questionnaireview.questions.adapters;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateQuestionAdapter implements QuestionAdapter {

    private DateFormat dateFormat;
    private Calendar calendar;
    private long minDate, maxDate;

    @SuppressLint("SimpleDateFormat")
    public DateQuestionAdapter() {
        dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        calendar = Calendar.getInstance();
        // Adding the month before setting the day still gives the first of next month: on 31
        // January the add moves to the last day of February, and the set then gives 1 February.
        // The time of day stays the current time.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The lower bound is the exact current instant, not the start of today.
        minDate = System.currentTimeMillis();

        Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.YEAR, 5);
        maxDate = maxCalendar.getTimeInMillis();
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public long getMinDate() {
        return minDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Formats whatever the calendar holds now, in the format's locale and style.
     */
    public String getFormattedDate() {
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Reads the format, the calendar, the minimum and the maximum, in the same order writeToParcel
     * writes them.
     */
    protected DateQuestionAdapter(Parcel in) {
        this.dateFormat = (DateFormat) in.readSerializable();
        this.calendar = (Calendar) in.readSerializable();
        this.minDate = in.readLong();
        this.maxDate = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(dateFormat);
        dest.writeSerializable(calendar);
        dest.writeLong(minDate);
        dest.writeLong(maxDate);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getTitle(int position) {
        return null;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean isSelected(int position) {
        return false;
    }

    @Override
    public void onItemChanged(int position, boolean selected) {
    }

    @Override
    public AbsQuestionView getQuestion() {
        return null;
    }

    public static final Creator<DateQuestionAdapter> CREATOR = new Creator<DateQuestionAdapter>() {
        @Override
        public DateQuestionAdapter createFromParcel(Parcel source) {
            return new DateQuestionAdapter(source);
        }

        @Override
        public DateQuestionAdapter[] newArray(int size) {
            return new DateQuestionAdapter[size];
        }
    };
}
