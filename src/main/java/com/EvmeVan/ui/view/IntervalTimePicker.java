package com.EvmeVan.ui.view;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time picker dialog whose minutes go in steps of interval, e.g. 00, 15, 30, 45 for 15. The
 * listener gets the real minute.
 */
public class IntervalTimePicker extends TimePickerDialog {

    private final OnTimeSetListener listener;
    private final int minute;
    private int interval;
    private TimePicker timePicker;

    public IntervalTimePicker(Activity activity, OnTimeSetListener listener, int interval, int hourOfDay, int minute, boolean is24HourView) {
        // The spinner style, the only one whose minute list can be changed.
        super(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null, hourOfDay, minute / interval, is24HourView);
        this.listener = listener;
        this.interval = interval;
        this.minute = minute;
    }

    /**
     * Turns the minute spinner's 0..59 into one entry a step. Without a minute spinner the
     * picker shows plain minutes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Resources system = Resources.getSystem();
        timePicker = (TimePicker) findViewById(system.getIdentifier("timePicker", "id", "android"));
        NumberPicker minutes = timePicker == null ? null : (NumberPicker) timePicker.findViewById(system.getIdentifier("minute", "id", "android"));
        if (minutes != null) {
            String[] values = new String[60 / interval];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.format(Locale.US, "%02d", i * interval);
            }
            minutes.setDisplayedValues(null);
            minutes.setMinValue(0);
            minutes.setMaxValue(values.length - 1);
            minutes.setDisplayedValues(values);
        } else if (timePicker != null) {
            interval = 1;
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null && timePicker != null) {
            timePicker.clearFocus();
            listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * interval);
        } else {
            super.onClick(dialog, which);
        }
    }
}
