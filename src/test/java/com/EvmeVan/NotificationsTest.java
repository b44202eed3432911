/*
 * Drives the notification settings screen and the push services, then checks what was stored, sent
 * and scheduled. The settings activity is opened and closed through a shared controller, and
 * closing it makes the app store its settings, send them as "usernotification" rows and set
 * alarms. Alarms are read from the shadow AlarmManager and keyed by their "notification-type"
 * extra. Firing them posts notifications, and sending a notification's content intent stands in
 * for a tap. The push test runs the registration service by hand, then delivers messages to the
 * listener service and follows each tap to its screen.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TimePicker;

import com.EvmeVan.db.content.School;
import com.EvmeVan.notifications.GcmNotificationsListener;
import com.EvmeVan.notifications.NotificationsSettingsActivity;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.notifications.RegistrationIntentService;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.test.TestIntroActivity;
import com.EvmeVan.ui.vocabulary.VocabularyWodActivity;
import com.appboy.Appboy;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Reminders set in the notification settings and their alarms, push registration and messages. */
public class NotificationsTest extends AppTestBase {

    /**
     * Set by openSettings and used by tap, pickTime, toggleDays and closeSettings, so openSettings
     * must come first.
     */
    private ActivityController<NotificationsSettingsActivity> settings;

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarm of each notification type (Reminder 0, QOD 1, WOD 2). */
    private Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms() {
        // An alarm without the extra is keyed -1. A later alarm of the same type replaces an
        // earlier one in the map.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> byType = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            byType.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification-type", -1), alarm);
        return byType;
    }

    private void openSettings() {
        settings = Robolectric.buildActivity(NotificationsSettingsActivity.class, new Intent(app, NotificationsSettingsActivity.class)).setup();
    }

    /** Leaving the screen stores and sends the settings and sets the alarms. */
    private void closeSettings() {
        settings.pause().stop().destroy();
        idleFor(500);
    }

    /** Taps the row of this preference. */
    private void tap(String key) {
        // The preferences live in the fragment placed in R.id.content, and their rows in its
        // ListView with the platform list id.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                // Clicks the row through the ListView, so the preference's own click handling
                // runs. When no row has the key, an AssertionError is thrown.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idleFor(100);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private void pickTime(String key, int hour, int minute) {
        tap(key);
        // The latest dialog is the time picker the tap just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class, null);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Only the positive button commits the picked time.
        click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        idleFor(100);
    }

    /** Ticks or unticks these days (0 = Sunday) in the study days' list. */
    private void toggleDays(int... days) {
        tap("study_notifications_days");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The day number is passed as both position and id, so day 0 is the first row. Each click
        // toggles that day.
        for (int day : days) list.performItemClick(list.getAdapter().getView(day, null, list), day, day);
        idleFor(100);
    }

    /**
     * Returns the first sent row of this type, or null if none has been sent yet.
     */
    private JsonObject sent(int type) {
        for (JsonObject row : backend.rows("usernotification"))
            if (row.get("type").getAsInt() == type) return row;
        return null;
    }

    /** The hour and minute in GMT of this local time today, as the app stores them. */
    private static int[] gmt(int hour, int minute) {
        // The hour and minute are set in the default zone. getTimeInMillis fixes the instant
        // before the zone changes, so the reads below give the same moment in GMT. For example,
        // 7:30 in a zone five hours behind GMT gives 12:30.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.getTimeInMillis();
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    /** Taps the notification with this id: its intent is started as the system does. */
    private void tap(Notification notification) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // Sending the content PendingIntent starts its activity, as a tap on the notification
        // does.
        notification.contentIntent.send();
        idleFor(100);
    }

    @Test
    public void remindersSetInSettingsAreStoredSentAndFireNotificationsThatOpenTheirScreens() throws Exception {
        dashboard("reminded@mail.example");
        openSettings();
        // Study reminders at 7:30 on Mondays only; no question of the day; the word of the day at 21:15.
        pickTime("study_notifications_time", 7, 30);
        toggleDays(0, 2, 3, 4, 5, 6);
        // Toggles the question of the day's switch off.
        tap("notifications_on");
        pickTime("wod_notifications_time", 21, 15);
        // With no day ticked at all, no study reminder is set.
        toggleDays(1);
        closeSettings();
        assertNull(alarms().get(0));

        openSettings();
        toggleDays(1);
        closeSettings();
        // The wait also checks the word of the day's hour, so the rows read below carry the
        // settings from the second close.
        idleUntil(() -> sent(0) != null && sent(0).get("monday").getAsBoolean() && sent(1) != null && sent(2) != null
                && sent(2).get("hour").getAsInt() == gmt(21, 15)[0]);
        JsonObject study = sent(0);
        assertEquals(gmt(7, 30)[0], study.get("hour").getAsInt());
        assertEquals(gmt(7, 30)[1], study.get("minute").getAsInt());
        assertTrue(!study.get("sunday").getAsBoolean() && !study.get("friday").getAsBoolean());
        assertTrue(!sent(1).get("local").getAsBoolean());

        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertNull(alarms.get(1));
        // The trigger time is read back in the local zone, where the reminder was picked: Monday
        // at 7:30.
        Calendar study_at = Calendar.getInstance();
        study_at.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(Calendar.MONDAY, study_at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, study_at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, study_at.get(Calendar.MINUTE));

        // The alarms fire: each posts its notification, whose tap opens its screen.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms.get(0));
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms.get(2));
        // The notification ids are the types, 0 for the study reminder and 2 for the word of the
        // day.
        idleUntil(() -> shadowOf(notifications()).getNotification(0) != null && shadowOf(notifications()).getNotification(2) != null);
        assertEquals(app.getString(R.string.study_notification), shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
        tap(shadowOf(notifications()).getNotification(0));
        assertEquals("SplashScreenActivity", started());
        tap(shadowOf(notifications()).getNotification(2));
        // The word of the day opens through PreNotificationActivity, which then starts
        // VocabularyWodActivity.
        assertEquals(PreNotificationActivity.class, next().getClass());
        next(VocabularyWodActivity.class);
        // Each fired reminder is set again for its next day.
        assertTrue(alarms().get(0).triggerAtTime > System.currentTimeMillis());
    }

    /** Delivers a message as GCM delivers it to the app's listener service. */
    private ServiceController<GcmNotificationsListener> deliver(Bundle data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data).setClass(app, GcmNotificationsListener.class);
        // startCommand(0, 1) passes flags 0 and start id 1. The controller is returned so the
        // caller decides when to destroy the service; the school match waits for its notification
        // first.
        ServiceController<GcmNotificationsListener> service = Robolectric.buildService(GcmNotificationsListener.class, message).create().startCommand(0, 1);
        idleFor(200);
        return service;
    }

    private static Bundle message(String... pairs) {
        Bundle data = new Bundle();
        data.putString("from", "gcm");
        // Arguments alternate key and value. An odd count reads past the end and throws.
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return data;
    }

    @Test
    public void pushTokenIsRegisteredAndMessagesPostNotificationsWhoseTapsOpenTheirTargets() throws Exception {
        dashboard("pushed@mail.example");
        // The app's start asked for the registration, which hands GCM's token to the push services.
        Intent registration = null;
        // Drains every started service and keeps the last intent aimed at
        // RegistrationIntentService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())) registration = i;
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get();
        // onHandleIntent is protected, so it is called by reflection on this thread instead of on
        // the service's worker.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, registration));
        // The token is fetched with the app's sender id, and it has to match the registration id
        // the push library now holds.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null);
        assertEquals(token, Appboy.getInstance(app).getAppboyPushMessageRegistrationId());

        // A message without text posts nothing.
        deliver(message("uri", "prep4sat://app/practice/test")).destroy();
        // 234 is the id the listener posts messages under, as the next message shows.
        assertNull(shadowOf(notifications()).getNotification(234));

        deliver(message("mp_message", "New practice tests are out", "uri", "prep4sat://app/practice/test")).destroy();
        Notification shown = shadowOf(notifications()).getNotification(234);
        assertEquals("New practice tests are out", shadowOf(shown).getContentText());
        tap(shown);
        assertEquals(PreNotificationActivity.class, next().getClass());
        next(TestIntroActivity.class);

        // Real-time school matches: the schools load and the notification's tap opens the matcher.
        notifications().cancelAll();
        ServiceController<GcmNotificationsListener> matches = deliver(message("extra", "{\"schools\": \"2,3\"}"));
        idleUntil(() -> shadowOf(notifications()).getNotification(234) != null);
        matches.destroy();
        shown = shadowOf(notifications()).getNotification(234);
        // The match's notification names the first real-time school, whose id must be one of the
        // two the message listed.
        School first = SchoolsManager.getInstance().getRealTimeSchools().get(0);
        assertTrue(Arrays.asList("2", "3").contains(first.id.getValue()));
        assertEquals(app.getString(R.string.realtime_notification, first.name.getValue()), shadowOf(shown).getContentText());
        tap(shown);
        assertEquals(PreNotificationActivity.class, next().getClass());
        SchoolWorldActivity schools = next(SchoolWorldActivity.class);
        // The tab extra is read under its key as spelled, "selectd_tab".
        assertEquals(SchoolWorldActivity.SchoolsTabs.SCHOOL_MATCHER.ordinal(), schools.getIntent().getIntExtra("selectd_tab", -1));
    }
}
