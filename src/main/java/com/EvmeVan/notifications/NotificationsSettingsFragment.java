/*
 * Edits local notification settings for the QOD and Reminder types, and for WOD when the
 * vocabulary property is on. Each type's switch writes its row's local flag and enables or
 * disables the linked time and day preferences. The time preference shows the row's GMT hour and
 * minute in local time and stores picked times back in GMT, while the days preference edits the
 * reminder's seven weekday flags through a multi-choice dialog. Every change goes through
 * saveUserNotification, and onDestroyView flushes the table and reschedules the alarms through
 * LtgLocalNotification.
 */
package com.EvmeVan.notifications;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.widget.TimePicker;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.ui.view.IntervalTimePicker;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class NotificationsSettingsFragment extends PreferenceFragment {

    /**
     * Full and short weekday names run Sunday first, so index i matches selectedDays[i] and the
     * dialog's item number.
     */
    private final String[] days;
    private final String[] shortDays;
    /**
     * Shared by the day dialog and the summary; setDays refills it from the stored row on each
     * call.
     */
    private final boolean[] selectedDays;
    private final int TIME_PICKER_INTERVAL = 1;

    public NotificationsSettingsFragment() {
        days = new String[]{
                LtgApp.getInstance().getString(R.string.sunday),
                LtgApp.getInstance().getString(R.string.monday),
                LtgApp.getInstance().getString(R.string.tuesday),
                LtgApp.getInstance().getString(R.string.wednesday),
                LtgApp.getInstance().getString(R.string.thursday),
                LtgApp.getInstance().getString(R.string.friday),
                LtgApp.getInstance().getString(R.string.saturday)};

        shortDays = new String[]{
                LtgApp.getInstance().getString(R.string.sundayShort),
                LtgApp.getInstance().getString(R.string.mondayShort),
                LtgApp.getInstance().getString(R.string.tuesdayShort),
                LtgApp.getInstance().getString(R.string.wednesdayShort),
                LtgApp.getInstance().getString(R.string.thursdayShort),
                LtgApp.getInstance().getString(R.string.fridayShort),
                LtgApp.getInstance().getString(R.string.saturdayShort)};

        selectedDays = new boolean[]{false, false, false, false, false, false, false};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML defines the preference keys looked up below.
        addPreferencesFromResource(R.xml.settings_question_of_the_day);

        UserNotification qodUserNotification = UserNotification.table.getBy(UserNotification.NotificationType.QOD);
        initNotificationOn(findPreference("notifications_on"), qodUserNotification, new Preference[]{findPreference("notifications_time")});
        initNotificationTime(findPreference("notifications_time"), qodUserNotification);


        UserNotification studyUserNotification = UserNotification.table.getBy(UserNotification.NotificationType.Reminder);
        // Study reminders also link the days preference, which is disabled along with the time
        // when the switch is off.
        initNotificationOn(findPreference("study_notifications_on"), studyUserNotification, new Preference[]{findPreference("study_notifications_time"), findPreference("study_notifications_days")});
        initNotificationTime(findPreference("study_notifications_time"), studyUserNotification);
        setDays(findPreference("study_notifications_days"), studyUserNotification);

        // WOD rows are offered only when the vocabulary property is on; otherwise their whole
        // category is removed from the screen.
        if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_have_vocabulary)) {
            UserNotification wodUserNotification = UserNotification.table.getBy(UserNotification.NotificationType.WOD);
            initNotificationOn(findPreference("wod_notifications_on"), wodUserNotification, new Preference[]{findPreference("wod_notifications_time")});
            initNotificationTime(findPreference("wod_notifications_time"), wodUserNotification);
        } else {
            getPreferenceScreen().removePreference(findPreference("wod_category_key"));
        }
    }

    private void setDays(final Preference listPreference, final UserNotification userNotification) {
        selectedDays[0] = userNotification.sunday.getValue();
        selectedDays[1] = userNotification.monday.getValue();
        selectedDays[2] = userNotification.tuesday.getValue();
        selectedDays[3] = userNotification.wednesday.getValue();
        selectedDays[4] = userNotification.thursday.getValue();
        selectedDays[5] = userNotification.friday.getValue();
        selectedDays[6] = userNotification.saturday.getValue();

        // Built again on each setDays call. A click saves the flag and calls setDays, which
        // rebuilds the dialog, the summary and the click listener, so the next tap opens a dialog
        // with the current values.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(days, selectedDays, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        switch (which) {
                            case 0:
                                userNotification.sunday.set(isChecked);
                                break;
                            case 1:
                                userNotification.monday.set(isChecked);
                                break;
                            case 2:
                                userNotification.tuesday.set(isChecked);
                                break;
                            case 3:
                                userNotification.wednesday.set(isChecked);
                                break;
                            case 4:
                                userNotification.thursday.set(isChecked);
                                break;
                            case 5:
                                userNotification.friday.set(isChecked);
                                break;
                            case 6:
                                userNotification.saturday.set(isChecked);
                                break;
                        }
                        saveUserNotification(userNotification);
                        setDays(listPreference, userNotification);
                    }
                })
                .create();

        // Insertion order keeps the Sunday-first order; with no day selected, the summary becomes
        // an empty string.
        Set<String> daysValues = new LinkedHashSet<>();
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
                daysValues.add(shortDays[i]);
            }
        }
        listPreference.setSummary(TextUtils.join(", ", daysValues.toArray()));

        listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                dialog.show();
                return true;
            }
        });
    }

    private void initNotificationOn(final Preference notification, final UserNotification userNotification, final Preference[] linkedPreferences) {
        notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean show = (Boolean) newValue;
                // Writes the switch value to the row's local flag; returning true below lets the
                // preference store it as well.
                userNotification.local.set(show);
                saveUserNotification(userNotification);
                for (Preference pre : linkedPreferences) {
                    pre.setEnabled(show);
                }
                // The analytics attribute names the type: " QOD" or " WOD" is appended, and the
                // study reminder keeps the plain name.
                String attributeName = "Daily Notification";
                if (userNotification.type.getValue() == UserNotification.NotificationType.QOD.ordinal()) {
                    attributeName += " QOD";
                } else if(userNotification.type.getValue() == UserNotification.NotificationType.WOD.ordinal()){
                    attributeName += " WOD";
                }
                String s = show ? "On" : "Off";
                new AnalyticsEvent("Notifications").setProfileAttribute(attributeName, s);
                return true;
            }
        });
        // The initial enabled state comes from the switch's own stored value, true when none is
        // stored, not from the row's local flag.
        boolean show = notification.getSharedPreferences().getBoolean(notification.getKey(), true);
        for (Preference pre : linkedPreferences) {
            pre.setEnabled(show);
        }
    }

    private void initNotificationTime(final Preference notification, final UserNotification userNotification) {
        // Stored times are GMT. Setting the fields in a GMT calendar, reading one field to fix the
        // instant, then switching zone gives local time: 14:30 GMT shows as "04:30 PM" at GMT+2.
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.HOUR_OF_DAY, userNotification.hour.getValue());
        calendar.set(Calendar.MINUTE, userNotification.minute.getValue());
        calendar.get(Calendar.HOUR_OF_DAY);
        calendar.setTimeZone(TimeZone.getDefault());
        // Locale.US keeps the AM/PM text of the 12-hour pattern in English whatever the device
        // language.
        notification.setSummary(new SimpleDateFormat("hh:mm aa", Locale.US).format(calendar.getTime()));
        notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new IntervalTimePicker(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // The calendar is in local time here, so the picked hour and minute are
                        // taken as local.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);

                        // getTime() also fixes the instant before the zone switch; without it, the
                        // fields just set would be read as GMT.
                        notification.setDefaultValue(new SimpleDateFormat("hh:mm aa", Locale.US).format(calendar.getTime()));

                        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

                        // Read back in GMT for storage, so picking 4:30 PM at GMT+2 stores 14 and
                        // 30.
                        userNotification.hour.set(calendar.get(Calendar.HOUR_OF_DAY));
                        userNotification.minute.set(calendar.get(Calendar.MINUTE));
                        saveUserNotification(userNotification);
                        // Back to local time, so the summary and the next picker show local time.
                        calendar.setTimeZone(TimeZone.getDefault());
                        notification.setSummary(new SimpleDateFormat("hh:mm aa", Locale.US).format(calendar.getTime()));
                    }
                }, TIME_PICKER_INTERVAL, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                return true;
            }
        });
    }

    /**
     * Every change stamps the row with the current UTC date and this device's id before saving.
     */
    private void saveUserNotification(UserNotification userNotification) {
        userNotification.client_creation_date.set(Util.getUtcDate());
        userNotification.device_uuid.set(LtgApp.ANDROID_UID);
        UserNotification.table.save(userNotification);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Flushes the saved rows, then reschedules the three types' alarms from them; schedule()
        // skips WOD when the vocabulary property is off.
        UserNotification.table.flush();
        LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.QOD);
        LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.Reminder);
        LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.WOD);
    }
}
