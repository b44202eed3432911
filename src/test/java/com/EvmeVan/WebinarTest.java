/*
 * Drives the classes screen under Robolectric against the test's webinar service: enrolling in
 * free classes (with the phone form when no number is stored), leaving and joining them, the
 * reminder alarms an enrolment sets, the tutor tab and profile, the online course page and the
 * messenger button. Each test signs up its own user and opens WebinarActivity on one tab, through
 * classes() or through the dashboard's menu. Rows redraw on later frames and registrations finish
 * asynchronously, so the tests poll with idleUntil. row() and shows() wait for what the list
 * draws, and registers() waits until the service and the app's own webinar API both show the
 * enrolment.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.webinar.FreeClassesFragment;
import com.EvmeVan.ui.webinar.OnlineClassFragment;
import com.EvmeVan.ui.webinar.TutorWebinarFragment;
import com.EvmeVan.ui.webinar.TutorWebinarProfileActivity;
import com.EvmeVan.ui.webinar.WebinarActivity;
import com.EvmeVan.ui.webinar.WebinarFactory;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import io.intercom.android.sdk.Intercom;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Free classes, tutor classes, the online course and the support messenger of the classes screen. */
public class WebinarTest extends AppTestBase {

    /**
     * Titles the rows are found by. In these tests READING is webinar 102 and MATH is 101, and
     * DANA is the class whose row shows a tutor.
     */
    private static final String MATH = "SAT Math live: linear equations", READING = "SAT Reading: finding the main idea", DANA = "Geometry with Dana";

    /** A new user after the content download opens the classes on this tab, as the side menu's item starts them. */
    private WebinarActivity classes(String email, int tab) throws Exception {
        signUp(email);
        next(OnBoardingMainActivity.class);
        // The intent comes from newInstance with the side menu's source rather than from a click.
        // setup() takes the activity through create, start and resume, so the tab's fragment and
        // its list exist before list() searches for them.
        return Robolectric.buildActivity(WebinarActivity.class, WebinarActivity.newInstance(app, tab, WebinarActivity.getSOURCE_HAMBURGER())).setup().get();
    }

    private static RecyclerView list(WebinarActivity classes, Class<? extends Fragment> tab, int id) {
        // Takes the first attached fragment of the tab's class. A tab that is not attached fails
        // the test with an AssertionError instead of giving null.
        for (Fragment f : classes.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(id);
        throw new AssertionError("no tab " + tab);
    }

    /** The row of the class with this title, once the list shows it. */
    private static View row(RecyclerView list, String title) {
        // The lambda below can only capture effectively final locals, so this one-slot array
        // carries the matching row out of the wait.
        View[] found = new View[1];
        idleUntil(() -> {
            // Only rows the RecyclerView has laid out as children are searched, so a class that is
            // off screen is not found. If two rows share a title, the last one wins.
            for (int i = 0; i < list.getChildCount(); i++)
                if (title.equals(text(list.getChildAt(i), R.id.webinar_title))) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the row of this class to show this text in this view: the list redraws on the next frame. */
    private static void shows(RecyclerView list, String title, int id, String expected) {
        // The row is looked up again on every poll, since after a data change the list may bind
        // the title to a different child view.
        idleUntil(() -> expected.equals(text(row(list, title), id)));
    }

    /** Waits until the service holds the user's registration and the app has taken its answer (registrant key, join URL). */
    private void registers(String webinarID, String email) {
        // blockingGet runs the app's webinar call synchronously inside each poll. A non-null
        // registrant key on the matching webinar shows that the app has stored the service's
        // answer.
        idleUntil(() -> registered(webinarID, email) && WebinarFactory.INSTANCE.getWebinarApi().getWebinars(false).blockingGet().stream()
                .anyMatch(w -> w.getId().equals(webinarID) && w.getRegistrantKey() != null));
    }

    private boolean registered(String webinarID, String email) {
        // Compares the email with each registrant's "email" field, so a webinar with no
        // registrants gives false.
        for (JsonElement r : webinars.registrants(webinarID))
            if (email.equals(r.getAsJsonObject().get("email").getAsString())) return true;
        return false;
    }

    @Test
    public void enrollInFreeClassesGivingThePhoneFirstAndJoinTheOneInSession() throws Exception {
        // Starts from the dashboard's menu item with no phone number given, so the first enrolment
        // asks for one.
        menuItem(dashboard("live@mail.example"), R.string.online_class).performClick();
        WebinarActivity classes = next(WebinarActivity.class);
        RecyclerView list = list(classes, FreeClassesFragment.class, R.id.webinar_list);
        // Before any enrolment READING shows 99 places, and the free list holds three rows.
        assertEquals(app.getString(R.string.places_left, 99), text(row(list, READING), R.id.left_seats));
        assertEquals(3, list.getChildCount());

        click(row(list, READING).findViewById(R.id.enroll));
        // The phone form is a fragment tagged "confirm" that appears only after the click, hence
        // the wait.
        idleUntil(() -> classes.getSupportFragmentManager().findFragmentByTag("confirm") != null);
        View form = classes.getSupportFragmentManager().findFragmentByTag("confirm").getView();
        ((EditText) form.findViewById(R.id.get_phone_country_code)).setText("+1");
        click(form.findViewById(R.id.get_phone_submit));
        // A country code without a number is refused with phone_number_error on the phone field,
        // and the form stays open.
        assertEquals(app.getString(R.string.phone_number_error), ((EditText) form.findViewById(R.id.get_phone_phone)).getError().toString());
        assertTrue(form.isShown());
        ((EditText) form.findViewById(R.id.get_phone_phone)).setText("617 555 0123");
        click(form.findViewById(R.id.get_phone_submit));
        registers("102", "live@mail.example");
        shows(list, READING, R.id.enroll, app.getString(R.string.enrolled));
        // The enrolment takes one place, so 99 becomes 98.
        shows(list, READING, R.id.left_seats, app.getString(R.string.places_left, 98));
        // The number is stored with its spaces removed: "617 555 0123" becomes "6175550123".
        assertEquals("6175550123", User.singleton.get().phone_number.getValue());

        // The phone is now known, so no form appears. Enrolling in MATH also leaves READING, which
        // the service drops and whose row shows enroll again.
        click(row(list, MATH).findViewById(R.id.enroll));
        registers("101", "live@mail.example");
        idleUntil(() -> !registered("102", "live@mail.example"));
        shows(list, READING, R.id.enroll, app.getString(R.string.enroll));
        // A second click on the enrolled MATH class opens its join link in a VIEW intent instead
        // of enrolling again.
        click(row(list, MATH).findViewById(R.id.enroll));
        Intent join = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        // The test expects this user to be the third registrant (index 2) of webinar 101.
        assertEquals(webinars.registrants("101").get(2).getAsJsonObject().get("joinUrl").getAsString(), join.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void enrolledClassesUnregisterAndAnEnrollmentTheServiceMissesIsUndone() throws Exception {
        // Adds classes 105 to 107 copied from 102, titled "SAT Writing, part 5" to "part 7"; for
        // example, i = 5 gives id "105".
        for (int i = 5; i <= 7; i++) webinars.copy("102", "10" + i, "SAT Writing, part " + i);
        WebinarActivity classes = classes("again@mail.example", WebinarActivity.getFREE_WEBINAR_TAB());
        // With the phone stored before the click, the enrolment goes straight to the service
        // without the phone form of the first test.
        User.singleton.get().phone_number.set("6175550123");
        RecyclerView list = list(classes, FreeClassesFragment.class, R.id.webinar_list);
        click(row(list, READING).findViewById(R.id.enroll));
        registers("102", "again@mail.example");
        // Every row is drawn again after the enrolment, each with its own class's tutor, if any.
        shows(list, READING, R.id.enroll, app.getString(R.string.enrolled));
        assertEquals(Arrays.asList("", "", "Dana Reyes", ""), Arrays.asList(text(row(list, MATH), R.id.tutorTitle),
                text(row(list, READING), R.id.tutorTitle), text(row(list, DANA), R.id.tutorTitle), text(row(list, "SAT Writing, part 7"), R.id.tutorTitle)));
        View dana = row(list, DANA).findViewById(R.id.tutorTitle);
        ((View) list.getParent().getParent()).scrollTo(0, row(list, DANA).getTop());
        idleFor(100);
        assertSeen(dana);
        // Clicking the enrolled class leaves it: the registration goes away and the places return
        // to 99.
        click(row(list, READING).findViewById(R.id.enroll));
        idleUntil(() -> !registered("102", "again@mail.example"));
        shows(list, READING, R.id.enroll, app.getString(R.string.enroll));
        shows(list, READING, R.id.left_seats, app.getString(R.string.places_left, 99));

        webinars.stop();
        // With the service stopped, this enrolment fails with a toast, and the row returns to
        // enroll rather than keeping the enrolled state.
        click(row(list, READING).findViewById(R.id.enroll));
        idleUntil(() -> "Enrollment was not successful".equals(ShadowToast.getTextOfLatestToast()));
        shows(list, READING, R.id.enroll, app.getString(R.string.enroll));
        // A new screen opened from the "Banner" source on tab 1 cannot load classes, so it shows
        // the error view.
        WebinarActivity again = Robolectric.buildActivity(WebinarActivity.class, WebinarActivity.newInstance(app, 1, "Banner")).setup().get();
        View error = again.findViewById(R.id.webinar_error);
        idleUntil(error::isShown);
    }

    @Test
    public void enrollingSetsEveryReminderOfTheClassAndAReminderPostsItsNotification() throws Exception {
        WebinarActivity classes = classes("remind@mail.example", WebinarActivity.getFREE_WEBINAR_TAB());
        User.singleton.get().phone_number.set("6175550123");
        click(row(list(classes, FreeClassesFragment.class, R.id.webinar_list), READING).findViewById(R.id.enroll));
        registers("102", "remind@mail.example");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The webinar reminders (type 3): a day, the default 60 and 30 minutes, and 10 minutes before the start.
        java.util.function.Supplier<List<ShadowAlarmManager.ScheduledAlarm>> reminders = () -> shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("notification-type", -1) == 3).collect(Collectors.toList());
        idleUntil(() -> !reminders.get().isEmpty());
        long start = WebinarFactory.INSTANCE.getWebinarApi().getWebinars(false).blockingGet().stream().filter(w -> w.getId().equals("102")).findFirst().get().getStartDate().getTime();
        // Each alarm's offset in minutes is (start - trigger) / 60000; a day before gives
        // 86,400,000 / 60,000 = 1440. Sorting makes the check independent of the order the alarms
        // were set in.
        assertEquals(Arrays.asList(10L, 30L, 60L, 1440L), reminders.get().stream().map(a -> (start - a.triggerAtTime) / 60_000).sorted().collect(Collectors.toList()));
        // Firing one reminder by hand must post notification 3.
        shadowOf(alarmManager).fireAlarm(reminders.get().get(0));
        idleUntil(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3) != null);
        // Leaving the class cancels its reminders.
        click(row(list(classes, FreeClassesFragment.class, R.id.webinar_list), READING).findViewById(R.id.enroll));
        idleUntil(() -> reminders.get().isEmpty());
    }

    @Test
    public void theTutorTabListsTutorsWithTheirClassesAndOpensATutorsProfile() throws Exception {
        WebinarActivity classes = classes("tutorclass@mail.example", WebinarActivity.getTUTOR_WEBINAR_TAB());
        RecyclerView tutors = list(classes, TutorWebinarFragment.class, R.id.tutorWebinarList);
        // Finding the row waits for the tutor list to load. The tab lists one tutor, with the
        // tutor's name and an enroll button.
        View dana = row(tutors, "Geometry with Dana");
        assertEquals(1, tutors.getChildCount());
        assertEquals("Dana Reyes", text(dana, R.id.tutorTitle));
        assertEquals(app.getString(R.string.enroll), text(dana, R.id.enroll));

        // Tapping the whole row, not its button, opens the profile. The profile is titled with the
        // tutor's name, lists the tutor's one class and holds a YouTube player fragment for the
        // video.
        click(dana);
        TutorWebinarProfileActivity profile = next(TutorWebinarProfileActivity.class);
        RecyclerView list = profile.findViewById(R.id.webinar_list);
        assertEquals("Angles and triangles, with your tutor.", text(row(list, "Geometry with Dana"), R.id.description));
        assertEquals(1, list.getChildCount());
        assertEquals("Dana Reyes", profile.getTitle().toString());
        assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.tutorVideo) instanceof YouTubePlayerSupportFragment);
    }

    @Test
    public void theOnlineCourseOpensItsPage() throws Exception {
        WebinarActivity classes = classes("course@mail.example", WebinarActivity.getONLINE_COURSE_TAB());
        RecyclerView courses = list(classes, OnlineClassFragment.class, R.id.courseList);
        View course = row(courses, "SAT online course");
        assertEquals(1, courses.getChildCount());
        assertEquals(app.getString(R.string.learn_more), text(course, R.id.enroll));
        // The course's button reads learn_more and opens the course page in a VIEW intent.
        click(course.findViewById(R.id.enroll));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://course.examprep.example/sat", page.getDataString());
    }

    @Test
    public void theMessageButtonOpensTheSupportMessengerOfTheIdentifiedUser() throws Exception {
        WebinarActivity classes = classes("help@mail.example", WebinarActivity.getFREE_WEBINAR_TAB());
        // No messenger user exists until the button is pressed; the click then identifies the
        // signed-up user by email.
        assertNull(Intercom.client().getMessengerUser());
        click(classes.findViewById(R.id.messageButton));
        assertEquals("help@mail.example", Intercom.client().getMessengerUser().getEmail());
    }
}
