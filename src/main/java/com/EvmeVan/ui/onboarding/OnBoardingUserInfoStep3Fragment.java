/*
 * Sets up the test date step. It shows the stored test date, or a default of one month from now,
 * which it stores right away. Tapping the date field opens a picker. The picker is limited to the
 * span from when the section was built to five years after the tap. Each chosen date is written
 * back to the shared UserTest as a UTC string. When the view is destroyed, the stored date is
 * reported as an analytics profile attribute.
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
import com.EvmeVan.util.Util;

import java.text.DateFormat;
import java.util.Calendar;

public class OnBoardingUserInfoStep3Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView topIcon = (ImageView) view.findViewById(R.id.top_icon);
        topIcon.setImageResource(R.drawable.date);

        TextView question1Text = (TextView) view.findViewById(R.id.question1);
        question1Text.setText(getResources().getString(R.string.onboarding_userinfo_text_4));

        getView().findViewById(R.id.test_date).setVisibility(View.VISIBLE);

        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        initDateSection();
    }

    public void onPageSelected(View view)
    {
        // None
    }

    private void initDateSection()
    {
        // currentTime is read before the month is added, so the picker's minimum is the moment the
        // section was built, not a month ahead.
        final Calendar calender = Calendar.getInstance();
        final long currentTime = calender.getTimeInMillis();
        calender.add(Calendar.MONTH, 1); //default is one month from now

        String date;
        // A stored date takes priority. Otherwise the one-month default is stored at once, so
        // testDate is set even if the user never opens the picker.
        if (getUserTest().testDate.getValue() != null)
        {
            // The stored date is in UTC, as getUtcDate writes it, and is shown in the device's
            // zone.
            calender.setTime(Util.parseDate(getUserTest().testDate.getValue(), true));
        }
        else
        {
            getUserTest().testDate.set(Util.getUtcDate(calender.getTime()));
        }

        date = DateFormat.getDateInstance().format(calender.getTime());
        EditText testDateButton = (EditText) getView().findViewById(R.id.test_date);
        testDateButton.setText(date);

        testDateButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v)
            {
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        // Updates the shared calendar in place, keeping its time of day, so
                        // reopening the picker starts on the chosen date.
                        calender.set(year, month, day);
                        String date = DateFormat.getDateInstance().format(calender.getTime());
                        ((EditText) getView().findViewById(R.id.test_date)).setText(date);

                        getUserTest().testDate.set(Util.getUtcDate(calender.getTime()));
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));

                // The allowed range runs from the section's build time to five years after this
                // tap.
                dpd.getDatePicker().setMinDate(currentTime);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 5);
                dpd.getDatePicker().setMaxDate(calendar.getTimeInMillis());

                dpd.show();
            }
        });
    }

    public void sendAnalyticsEvents()
    {
        if (isAdded())
        {
            new AnalyticsEvent("Test date screen").send();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Reports the stored UTC string parsed back into a Date.
        new AnalyticsEvent("OnBoarding").setProfileAttribute("Test Date", Util.parseDate(getUserTest().testDate.getValue(), true));
    }
}
