/*
 * Shows the onboarding page for the user's enrollment date, which is stored on the shared user as
 * a UTC date string. initDateSection shows the stored date, or stores and shows a default five
 * months ahead. It makes the field open a date picker bounded from page creation to five years
 * ahead. Each pick updates one shared Calendar, the field and the stored date, and on view
 * destruction the stored date is parsed and sent as an analytics profile attribute.
 */
package com.EvmeVan.ui.onboarding;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import java.text.DateFormat;
import java.util.Calendar;

public class OnBoardingUserInfoStep8Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.date);

        ((TextView)view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_8));

        view.findViewById(R.id.test_date).setVisibility(View.VISIBLE);

        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        // initDateSection reaches the field through getView() rather than the view passed here.
        initDateSection();
    }

    @Override
    public void onPageSelected(View view)
    {
        // Do nothing..
    }

    private void initDateSection()
    {
        final Calendar calender = Calendar.getInstance();
        // Captured before the five months are added, so the picker's minimum is the moment the
        // page was set up, not the default date.
        final long currentTime = calender.getTimeInMillis();
        // Calendar.add clamps the day to the target month's length, so day 31 becomes 30 in a
        // 30-day month.
        calender.add(Calendar.MONTH, 5);

        if (User.singleton.get().enrollment_date.getValue() != null) {
            // The stored date is in UTC, as getUtcDate writes it, and is shown in the device's
            // zone. A value in another format gives null, and setTime throws.
            calender.setTime(Util.parseDate(User.singleton.get().enrollment_date.getValue(), true));
        } else {
            // Default the enrollment date to five months from now
            User.singleton.get().enrollment_date.set(Util.getUtcDate(calender.getTime()));
        }

        ((EditText) getView().findViewById(R.id.test_date)).setText(DateFormat.getDateInstance().format(calender.getTime()));
        // The dialog is built on each tap from the shared Calendar, so it opens on the most
        // recently shown or picked date.
        getView().findViewById(R.id.test_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the year, month and day change, and the time of day stays from the
                        // Calendar's earlier value.
                        calender.set(year, monthOfYear, dayOfMonth);
                        String date = DateFormat.getDateInstance().format(calender.getTime());
                        ((EditText) getView().findViewById(R.id.test_date)).setText(date);
                        User.singleton.get().enrollment_date.set(Util.getUtcDate(calender.getTime()));
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
                // Dates earlier than the page's setup time cannot be chosen.
                dpd.getDatePicker().setMinDate(currentTime);

                Calendar maxDate = Calendar.getInstance();
                // The upper bound is worked out again on each tap, five years after the moment of
                // the tap.
                maxDate.add(Calendar.YEAR, 5);
                long maximumDate = maxDate.getTimeInMillis();
                dpd.getDatePicker().setMaxDate(maximumDate);
                dpd.show();
            }
        });
    }

    @Override
    public void sendAnalyticsEvents()
    {
        if (isAdded()) {
            new AnalyticsEvent("Enrollment date screen")
                    .send();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Parses with the same UTC flag as initDateSection and sends the parsed value instead of
        // the raw stored string.
        new AnalyticsEvent("OnBoarding")
                .setProfileAttribute("Enrollment Date", Util.parseDate(User.singleton.get().enrollment_date.getValue(), true));
    }
}
