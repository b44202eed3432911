/*
 * Tests the action steps on the dashboard's road and the screens and dialogs they lead to; each
 * step is opened by clicking the step at a fixed position. onRoad must run first in each test,
 * because it sets the shared dashboard and road fields that the other helpers use. The tests act
 * through the UI, or store what other screens would store, and then wait until the test backend
 * holds the expected rows and the road shows the new state. Calendar is a content provider,
 * registered under the calendar authority, that keeps inserted events in a map.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.CoffeeBreak;
import com.EvmeVan.db.user.UserCoffeeBreakActivity;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.Util;
import com.EvmeVan.ui.flatpages.CertificateActivity;
import com.EvmeVan.ui.flatpages.TestManagementActivity;
import com.EvmeVan.ui.main.SmartGuideFragment;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.ui.main.DashboardActivity;
import com.google.gson.JsonObject;
import com.quaroren.RoadView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.EvmeVan.ui.schools.SchoolVideoActivity;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The road's coffee break popup and its action steps. */
public class RoadStepsTest extends AppTestBase {

    /**
     * Set by onRoad and read by every helper below, so a test must call onRoad before using them.
     */
    private DashboardActivity dashboard;
    private RoadView road;

    /** A new user on the dashboard, once the road has played its entrance. */
    private void onRoad(String email) throws Exception {
        dashboard = dashboard(email);
        road = dashboard.findViewById(R.id.study_road);
        idleFor(1500);
    }

    /** A new user on the dashboard who has been through the first two lessons and the quiz. */
    private void pastTheQuiz(String email) throws Exception {
        onRoad(email);
        // Marks the first two lessons and the first quiz visited; the resume then lets the
        // dashboard reread progress, and the reach position must arrive at 3.
        visited(Lesson.table.getAll().subList(0, 2));
        resume();
        idleUntil(() -> road.getReachStepPosition() == 3);
        idleFor(1500);
    }

    /** What the learning screens store once these lessons and the quiz are seen. */
    private static void visited(List<Lesson> lessons) {
        // Adds one visited UserLessonActivity row per lesson passed, then one for the first quiz
        // whatever list is given.
        for (Lesson lesson : lessons) {
            UserLessonActivity done = new UserLessonActivity();
            done.lesson.setElement(lesson);
            done.is_visited.set(true);
            UserLessonActivity.table.add(done);
        }
        UserQuizActivity quiz = new UserQuizActivity(Quiz.table.getAll().get(0));
        quiz.is_visited.set(true);
        UserQuizActivity.table.add(quiz);
    }

    private SmartGuideFragment smartGuide() {
        // The smart guide is the fragment hosted in smart_guide_container of the support fragment
        // manager.
        return (SmartGuideFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.smart_guide_container);
    }

    private void resume() {
        // Pausing before resuming keeps the lifecycle order, and the resume lets the dashboard
        // refresh what it shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
    }

    private JsonObject row(String resource) {
        // Precondition: the backend holds exactly one row of this resource, or the assertion
        // fails.
        assertEquals(1, backend.rows(resource).size());
        return backend.rows(resource).iterator().next();
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Each key must be present in the row, since JsonObject.get returns null for a missing one;
     * the values print as a list, so a row whose is_completed is true gives "[true]".
     */
    private static String flags(JsonObject row, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) values.add(row.get(key).getAsString());
        return values.toString();
    }

    @Test
    public void coffeeBreakShowsItsPopupWhoseActionOpensItsScreenAndTheRoadMovesOn() throws Exception {
        pastTheQuiz("coffee@mail.example");
        // Step 3 is clicked once the road has reached it.
        click(road.getStep(3).getView());
        // The app first waits for an in-app message, which never comes.
        idleFor(2500);
        DialogFragment popup = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("popup");
        View view = popup.getView();
        assertEquals("Time for a coffee break", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("You have earned it", ((TextView) view.findViewById(R.id.subtitle)).getText().toString());
        // Fresco decodes with native code no JVM has: the picture is reported loaded as Fresco would.
        Object controller = ((SimpleDraweeView) view.findViewById(R.id.image)).getController();
        ((ControllerListener<?>) ReflectionHelpers.callInstanceMethod(controller, "getControllerListener")).onFinalImageSet("image", null, null);
        // Play opens SchoolVideoActivity, with the popup's video address as the video_url extra.
        click(view.findViewById(R.id.play));
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(SchoolVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://video.examprep.example/campus-life.mp4", video.getStringExtra("video_url"));
        // Shown is visited: the break is stored, not yet done.
        idleUntil(() -> backend.rows("usercoffeebreakactivity").size() == 1);
        // The coffee break row records visited as true, completed as false, and the popup it came
        // from.
        assertEquals("[true, false, /api/v1/popup/1/]", flags(row("usercoffeebreakactivity"), "is_visited", "is_completed", "popup"));

        // find locates the text view reading "School matcher", and clicking it opens
        // SchoolWorldActivity.
        click(find(view, TextView.class, "School matcher"));
        Intent matcher = shadowOf(app).getNextStartedActivity();
        assertEquals(SchoolWorldActivity.class.getName(), matcher.getComponent().getClassName());
        // Back from the school matcher the popup is gone, the break done, and the road has moved on past the assessment step.
        resume();
        // The wait ends at reach position 5 with the popup no longer attached.
        idleUntil(() -> road.getReachStepPosition() == 5 && !popup.isAdded());
        idleUntil(() -> flags(row("usercoffeebreakactivity"), "is_completed").equals("[true]"));
        // The popup's activity counts one view and one completion.
        assertEquals("[1, 1]", flags(row("userpopupactivity"), "visited_count", "completed_count"));
    }

    /** The device's calendar, as far as the app reaches it: one calendar and the events put in it. */
    public static class Calendar extends ContentProvider {
        /**
         * Events keyed by their _ID value; package-private, so the test can read what insert
         * stored.
         */
        final Map<String, ContentValues> events = new HashMap<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // A query on the calendars URI always returns one calendar, with _id "1". Any other
            // query is answered from events and needs at least two selection args, the second
            // being the event id; it gives one row if that event exists and none otherwise.
            if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) cursor.addRow(new Object[]{"1"});
            else if (events.containsKey(args[1])) cursor.addRow(new Object[]{args[1]});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Precondition: the values carry Events._ID, and a second insert with the same id
            // replaces the first; the returned URI ends with that id.
            events.put(values.getAsString(CalendarContract.Events._ID), values);
            return Uri.withAppendedPath(uri, values.getAsString(CalendarContract.Events._ID));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Like query, this expects the event id as the second selection arg, and returns 1
            // when an event was removed and 0 when none had that id.
            return events.remove(args[1]) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given, and update changes nothing and reports zero rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks each section's score (as picker positions, in the dialog's order) in the scores dialog this row opens. */
    private static void scores(TestManagementActivity tests, int row, int... picks) {
        // Clicking the row opens the scores dialog, taken as the latest dialog shown.
        click(tests.findViewById(row));
        AlertDialog scores = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each section is found by its hint view, and there must be exactly one pick per section.
        List<View> sections = all(scores.getWindow().getDecorView(), v -> v.getId() == R.id.hint);
        assertEquals(picks.length, sections.size());
        for (int i = 0; i < picks.length; i++) {
            // The hint's parent is the clickable section; its own dialog holds a NumberPicker,
            // whose value is set to the pick before confirming.
            click((View) sections.get(i).getParent());
            AlertDialog score = (AlertDialog) ShadowDialog.getLatestDialog();
            find(score.getWindow().getDecorView(), NumberPicker.class, null).setValue(picks[i]);
            // The short idle lets each dialog close before the next latest dialog is fetched.
            click(score.getButton(DialogInterface.BUTTON_POSITIVE)); idleFor(100);
        }
        // Confirming the outer dialog keeps all the picks.
        click(scores.getButton(DialogInterface.BUTTON_POSITIVE)); idleFor(100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void testStepManagesTheDateScoresAndCalendarReminderAndShowsTheDate() throws Exception {
        onRoad("test@mail.example");
        click(road.getStep(10).getView());
        // Robolectric only records started intents, so the TestManagementActivity the step asked
        // for is built and set up here from that intent.
        ActivityController<TestManagementActivity> controller = Robolectric.buildActivity(TestManagementActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        TestManagementActivity tests = controller.get();
        View date = tests.findViewById(R.id.target_date_section);
        click(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 2 shows as March.
        picker.updateDate(2027, 2, 13);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE)); idleFor(100);
        assertEquals("Sat, Mar 13, 2027", ((TextView) date.findViewById(R.id.value)).getText().toString());

        // The final and target scores are given per section; each row shows their total.
        scores(tests, R.id.final_score_section, 50, 45);
        scores(tests, R.id.target_score_section, 60, 55);
        // Each pair holds a section row's id and the total that row must show.
        for (int[] row : new int[][]{{R.id.final_score_section, 1350}, {R.id.target_score_section, 1550}}) {
            TextView total = tests.findViewById(row[0]).findViewById(R.id.value);
            assertEquals(String.valueOf(row[1]), total.getText().toString());
            assertSeen(total);
        }

        // The reminder goes into the calendar once the app may use it.
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        click(tests.findViewById(R.id.calendar_button));
        // The permissions are granted and the result is delivered by hand, with request code 123
        // and an empty permission array, so that the activity's result handler runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        tests.onRequestPermissionsResult(123, new String[0], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Exactly one event was inserted, it carries the reminder title, and the event_added toast
        // was shown.
        assertEquals(1, calendar.events.size());
        assertEquals(app.getString(R.string.test_reminder_title), calendar.events.values().iterator().next().getAsString(CalendarContract.Events.TITLE));
        assertEquals(app.getString(R.string.event_added), ShadowToast.getTextOfLatestToast());
        // The screen is paused, stopped and destroyed before the waits on the backend rows.
        controller.pause().stop().destroy();

        idleUntil(() -> backend.rows("usercategoryinfo").stream().anyMatch(info -> info.has("score") && info.get("score").getAsInt() == 700));
        // With its date and final score the test step is done.
        idleUntil(() -> backend.rows("useractionactivity").stream().anyMatch(done -> flags(done, "action", "is_completed").equals("[/api/v1/action/57/, true]")));
        resume();
        // After the resume, the step's text shows the month and day, a line break, then the year.
        idleUntil(() -> "Mar 13\n2027".equals(((TextView) road.getStep(10).getView().findViewById(R.id.content_text)).getText().toString()));
    }

    @Test
    public void scholarshipStepAsksForTheSchoolMatcherThenThePhoneAndEntersTheDraw() throws Exception {
        onRoad("draw@mail.example");
        // Step 7 opens a fragment tagged "scholarship".
        click(road.getStep(7).getView());
        idleFor(100);
        View draw = dashboard.getSupportFragmentManager().findFragmentByTag("scholarship").getView();
        TextView submit = draw.findViewById(R.id.get_phone_submit);
        // While the school matcher is not done, submit sends the user to it instead.
        click(submit);
        assertEquals(SchoolMatcherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // What the school matcher leaves when it is done.
        LocalStorage.getInstance().set(LocalStorage.SCHOOL_MATCHER_DONE, true);
        // Refreshing the profile progress and resuming the dashboard lets the fragment switch to
        // the phone form.
        UserProfileProgress.getInstance().update();
        resume();
        idleUntil(() -> draw.findViewById(R.id.get_phone_phone).isShown());

        // A phone number too short is refused.
        type(draw, R.id.get_phone_phone, "555");
        type(draw, R.id.get_phone_address, "1 Main Street");
        type(draw, R.id.get_phone_zip, "02139");
        click(submit);
        // The refused number leaves phone_number_error as the phone field's error.
        assertEquals(app.getString(R.string.phone_number_error), ((TextView) draw.findViewById(R.id.get_phone_phone)).getError());
        type(draw, R.id.get_phone_phone, "617 555 0100");
        // A valid number ends on congratulations and marks the step's action completed on the
        // backend; the user row stores the phone without its spaces and the address as typed.
        click(submit);
        idleUntil(() -> app.getString(R.string.congratulations).contentEquals(((TextView) draw.findViewById(R.id.get_phone_subtitle)).getText()));
        idleUntil(() -> backend.rows("useractionactivity").stream().anyMatch(done -> flags(done, "action", "is_completed").equals("[/api/v1/action/56/, true]")));
        JsonObject user = backend.rows("user").iterator().next();
        assertEquals("[6175550100, 1 Main Street]", flags(user, "phone_number", "address"));

        click(draw.findViewById(R.id.x_close));
        // Back on the road, the step shows the scholarship's done icon.
        idleUntil(() -> ReflectionHelpers.<Integer>getField(road.getStep(7).getView().findViewById(R.id.step_icon), "mResource") == R.drawable.scholarship_check_snake);
    }

    @Test
    public void certificateStepShowsTheCertificateOnlyOnceTheRoadIsDone() throws Exception {
        onRoad("certificate@mail.example");
        // Step 9 opens the certificate, and before the road is done only the disabled one shows.
        click(road.getStep(9).getView());
        Intent intent = shadowOf(app).getNextStartedActivity();
        CertificateActivity certificate = Robolectric.buildActivity(CertificateActivity.class, intent).setup().get();
        assertTrue(certificate.findViewById(R.id.disabled_certificate).isShown());
        assertTrue(!certificate.findViewById(R.id.enabled_certificate).isShown());
        clickCalling(certificate, "continuePracticing");
        // Back on the road, the way on is shown: the current step's practice.
        shadowOf(dashboard).receiveResult(intent, Activity.RESULT_OK, new Intent());
        idleUntil(() -> smartGuide().isPracticeSelectorOpened());

        // Every step done: the certificate carries the user's name and test date.
        visited(Lesson.table.getAll());
        // With every lesson and the quiz visited, and the first coffee break visited too, the
        // certificate is enabled.
        UserCoffeeBreakActivity coffee = new UserCoffeeBreakActivity(CoffeeBreak.table.getAll().get(0));
        coffee.is_visited.set(true);
        UserCoffeeBreakActivity.table.add(coffee);
        click(road.getStep(9).getView());
        certificate = Robolectric.buildActivity(CertificateActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(certificate.findViewById(R.id.enabled_certificate).isShown());
        assertEquals("Ada Lovelace", ((TextView) certificate.findViewById(R.id.user_name)).getText().toString());
        // The expected date is the real test's stored date, parsed and then formatted in the
        // default locale's medium style.
        Date testDate = Util.parseDate(UserTest.table.getBy(UserTest.TestType.Real, 1).testDate.getValue(), true);
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(testDate), ((TextView) certificate.findViewById(R.id.certificate_date)).getText().toString());
        // Sharing starts a chooser intent.
        clickCalling(certificate, "share");
        assertEquals(Intent.ACTION_CHOOSER, started());
    }
}
