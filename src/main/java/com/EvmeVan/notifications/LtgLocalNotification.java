/*
 * Schedules and cancels one-shot AlarmManager broadcasts to LocalNotificationsReceiver that fire
 * local notifications. Webinar alarms come from the registered webinars, fetched on an IO thread,
 * with several alarms per webinar and a distinct request code for each. The other types use a
 * stored GMT hour, minute and set of weekdays to get one alarm at the next matching time. Every
 * schedule(type) call first cancels that type's earlier alarms by request code, and the highest
 * webinar alarm count is kept in LocalStorage so that cancel reaches them all.
 */
package com.EvmeVan.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.EvmeVan.R;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.ui.webinar.WebinarFactory;
import com.EvmeVan.ui.webinar.data.Webinar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class LtgLocalNotification {

    private static LtgLocalNotification ltgLocalNotification;
    // The most webinar alarms one schedule has set, kept so that cancel() reaches each request code.
    private static final String WEBINAR_ALARMS = "webinar_alarms";

    private LtgLocalNotification() {
    }

    public static LtgLocalNotification getInstance() {
        if (ltgLocalNotification == null) {
            ltgLocalNotification = new LtgLocalNotification();
        }
        return ltgLocalNotification;
    }

    public void scheduleAll() {
        for (UserNotification.NotificationType notificationType : UserNotification.NotificationType.values()) {
            schedule(notificationType);
        }
    }

    public void cancelAll() {
        for (UserNotification.NotificationType notificationType : UserNotification.NotificationType.values()) {
            cancel(notificationType);
        }
    }

    public void schedule(UserNotification.NotificationType notificationType) {
        if (notificationType.equals(UserNotification.NotificationType.Webinar)) {
            // Clears this type's alarms before the fetch; if the fetch fails, the error consumer
            // does nothing and none are set again.
            cancel(notificationType);
            WebinarFactory.INSTANCE.getWebinarApi().getRegisteredWebinars()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<Webinar>>() {
                        @Override
                        public void accept(List<Webinar> webinars) throws Exception {
                            // Counts alarms across all webinars; each scheduleWebinarAt call takes
                            // the next number, so every alarm gets its own request code.
                            int alarms = 0;
                            for (Webinar webinar : webinars) {
                                Calendar c = Calendar.getInstance();
                                c.setTime(webinar.getStartDate());
                                c.add(Calendar.MINUTE, -1440);
                                scheduleWebinarAt(c, alarms++);
                                // Extra lead times in minutes come from a comma-separated tweak
                                // value: for "60,30" a webinar gets alarms 1440, 60, 30 and 10
                                // minutes before its start, using four numbers. Entries that fail
                                // to parse are skipped without using up a number.
                                String[] minutes = TweakManager.getInstance().getWebinarNotification().split(",");
                                for (int x = 0; x < minutes.length; x++) {
                                    try {
                                        Integer min = Integer.parseInt(minutes[x]);
                                        c.setTime(webinar.getStartDate());
                                        c.add(Calendar.MINUTE, -min);
                                        scheduleWebinarAt(c, alarms++);
                                    } catch (NumberFormatException nfe) {

                                    }
                                }
                                c.setTime(webinar.getStartDate());
                                c.add(Calendar.MINUTE, -10);
                                scheduleWebinarAt(c, alarms++);
                            }
                            // Keeps the largest count ever stored: if two webinars once used 8
                            // alarms and now one uses 4, cancel() still clears numbers 4 to 7.
                            LocalStorage.getInstance().set(WEBINAR_ALARMS, Math.max(alarms, LocalStorage.getInstance().getInt(WEBINAR_ALARMS)));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });
        } else if (notificationType != UserNotification.NotificationType.WOD || LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_have_vocabulary)) {
            // Reached for every non-webinar type, except WOD when the vocabulary property is off.
            cancel(notificationType);
            UserNotification userNotification = UserNotification.table.getBy(notificationType);
            List<Integer> days = userNotification.getNotificationDays();
            // Nothing is scheduled when the local flag is off or no weekday is chosen; the cancel
            // above still removes the old alarm.
            if (userNotification.local.getValue() && days.size() > 0) {
                Calendar alarmTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                // The stored hour and minute are GMT, so the test runs in GMT: if that time has
                // already passed today, counting an equal minute as passed, the date moves one day
                // on.
                if ((alarmTime.get(Calendar.HOUR_OF_DAY) == userNotification.hour.getValue() && alarmTime.get(Calendar.MINUTE) >= userNotification.minute.getValue()) || alarmTime.get(Calendar.HOUR_OF_DAY) > userNotification.hour.getValue()) {
                    //Increase one day to avoid notification imminently
                    alarmTime.add(Calendar.DAY_OF_WEEK, 1);
                }
                alarmTime.set(Calendar.HOUR_OF_DAY, userNotification.hour.getValue());
                alarmTime.set(Calendar.MINUTE, userNotification.minute.getValue());

                // Forces the fields to be computed in GMT before switching to the local time zone
                alarmTime.get(Calendar.HOUR_OF_DAY);
                // Same instant, now read in local time: a stored 14:30 GMT on a GMT+2 device gives
                // 16:30 local, and the day of week below is the local one.
                alarmTime.setTimeZone(TimeZone.getDefault());

                // Takes the first listed day whose Calendar value (Sunday 1 to Saturday 7) is at
                // least the alarm date's, wrapping to the first when none is. For example, days
                // [2, 6] give 6 on a Thursday (5) and 2 on a Saturday (7).
                int currentDayWeek = alarmTime.get(Calendar.DAY_OF_WEEK);
                int selectedDayWeek = days.get(0);
                for (int day : days) {
                    if (day >= currentDayWeek) {
                        selectedDayWeek = day;
                        break;
                    }
                }
                schedule(notificationType, selectedDayWeek, alarmTime.get(Calendar.HOUR_OF_DAY), alarmTime.get(Calendar.MINUTE));
            }
        }
    }

    public void schedule(UserNotification.NotificationType notificationType, int day, int hour, int minute) {
        Intent alarmIntent = new Intent(LtgApp.getInstance(), LocalNotificationsReceiver.class);
        alarmIntent.putExtra("notification-type", notificationType.ordinal());

        Calendar currentElapsedIn = Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        // Calendar.set stays within the current week, so the result can lie in the past; a past
        // time is pushed a week on for every type but Webinar.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        long diffInMillis = calendar.getTimeInMillis() - currentElapsedIn.getTimeInMillis();
        if (diffInMillis < 0 && !notificationType.equals(UserNotification.NotificationType.Webinar)) {
            calendar.add(Calendar.DAY_OF_MONTH, 7); // Adding a week;
        }

        AlarmManager alarmManager = (AlarmManager) LtgApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The request code is the ordinal, equal to requestCode(type, 0), so cancel() finds this
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(LtgApp.getInstance(), notificationType.ordinal(),
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long time = SystemClock.elapsedRealtime() + diffInMillis;
        // A one-shot wall-clock alarm that wakes the device; it does not repeat, so the next
        // occurrence needs another schedule call.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void cancel(UserNotification.NotificationType notificationType) {
        Intent intent = new Intent(LtgApp.getInstance(), LocalNotificationsReceiver.class);
        // Same component and request codes as schedule() and scheduleWebinarAt(), so the
        // PendingIntents match. Intent extras play no part in matching.
        int alarms = notificationType == UserNotification.NotificationType.Webinar ? Math.max(1, LocalStorage.getInstance().getInt(WEBINAR_ALARMS)) : 1;
        AlarmManager am = (AlarmManager) LtgApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        for (int alarm = 0; alarm < alarms; alarm++) {
            PendingIntent sender = PendingIntent.getBroadcast(LtgApp.getInstance(), requestCode(notificationType, alarm), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(sender);
        }
    }

    /**
     * Each webinar alarm has its own request code, the type's ordinal plus the alarm's number times
     * the number of types, so none replaces another nor an alarm of another type. Alarm 0 is the
     * type's ordinal, which schedule() uses.
     */
    private static int requestCode(UserNotification.NotificationType notificationType, int alarm) {
        // With Webinar at ordinal 3 among 4 types, alarms 0, 1 and 2 get codes 3, 7 and 11, which
        // no other type's ordinal can reach.
        return notificationType.ordinal() + alarm * UserNotification.NotificationType.values().length;
    }

    private void scheduleWebinarAt(Calendar c, int alarm) {
        Intent alarmIntent = new Intent(LtgApp.getInstance(), LocalNotificationsReceiver.class);
        alarmIntent.putExtra("notification-type", UserNotification.NotificationType.Webinar.ordinal());
        AlarmManager alarmManager = (AlarmManager) LtgApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(LtgApp.getInstance(), requestCode(UserNotification.NotificationType.Webinar, alarm),
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires at the calendar's absolute time; a time already past makes AlarmManager fire at
        // once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
    }
}
