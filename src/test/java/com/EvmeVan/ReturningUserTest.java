/*
 * Exercises the app's launches after the first one: leaving and then relaunching or returning,
 * syncing progress and content with the test backend, and the version-update prompt. leaveApp and
 * returnTo act out the user leaving the app and coming back. Most tests change backend or local
 * rows between these calls, so the next launch or resume has something to sync. The assertions
 * then wait until the other side matches. The version test reuses one status object, so its later
 * edit to is_supported changes what the following launches read.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.view.View;

import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.roadviewsteps.LessonStep;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.EvmeVan.user.UserProgress;
import com.google.gson.JsonObject;
import com.quaroren.RoadView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** A returning user's launch, the sync of progress and content, and the update prompt. */
public class ReturningUserTest extends AppTestBase {

    /** The user leaves the app: each activity it shows pauses and stops, which ends the app's session. */
    private static void leaveApp() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        List<Activity> shown = new ArrayList<>();
        // Activities in any of these stages are first copied into a list, so pausing and stopping
        // them cannot change what the loop walks over.
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED})
            shown.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
        for (Activity activity : shown) {
            // Only resumed activities are paused, and a paused one goes straight to stop, which
            // keeps each activity's calls in lifecycle order.
            if (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) == Stage.RESUMED)
                instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnStop(activity);
        }
        // Drops the intents queued for starting so far, so that what the next launch starts is not
        // mixed with earlier ones.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        idleFor(200);
    }

    /** The user brings the app back to this activity from the recent apps. */
    private static void returnTo(Activity activity) {
        // Restart, start and resume, in this order, are the callbacks an activity gets when it is
        // brought back from the stopped state.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static String utcNow() {
        // The pattern has milliseconds but no zone suffix, and the formatter's zone is set to UTC,
        // so the text is in UTC without saying so.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stamp runs one second ahead of the clock: a clock at 09:30:00.250 UTC yields a time
        // part of 09:30:01.250, later than rows saved just before.
        return f.format(new Date(System.currentTimeMillis() + 1000));
    }

    /** The server's first lesson gets a new title, as an editor's change would. */
    private String reviseFirstLesson() {
        // Takes whichever lesson row the backend iterates first, and the returned title is what
        // callers then expect at the head of the road.
        JsonObject lesson = backend.rows("lesson").iterator().next();
        JsonObject title = new JsonObject();
        title.addProperty("english", "Linear equations, revised");
        lesson.add("title", title);
        // The new modified_data stamp, later than the device's last sync, is what the tests rely
        // on for the revision to be fetched.
        lesson.addProperty("modified_data", utcNow());
        return "Linear equations, revised";
    }

    private static String firstLessonOnRoad(Activity dashboard) {
        RoadView road = dashboard.findViewById(R.id.study_road);
        // The wait covers the road filling in after the activity starts; step 0 must be a
        // LessonStep, or the cast fails.
        idleUntil(() -> road.getStepsCount() > 0);
        return ((LessonStep) road.getStep(0)).getLesson().title.getValue();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void returningUserGoesStraightToTheDashboardWhichOffersTheNewContentAndALoggedOutOneToTheValuePages() throws Exception {
        dashboard("back@mail.example");
        reviseFirstLesson();
        leaveApp();
        // With a sync date stored, this launch is expected to reach the dashboard with no loader
        // in between.
        launch();
        DashboardActivity again = next(DashboardActivity.class);
        // The splash's sync brings the revision: the dashboard offers it at once.
        View update = again.findViewById(R.id.update_content_button);
        idleUntil(update::isShown);
        assertSeen(update);
        // It leaves the round buttons beside it free to tap.
        Rect offer = onScreen(update), filter = onScreen(again.findViewById(R.id.filter_button));
        assertFalse(offer + " covers " + filter, Rect.intersects(offer, filter));
        // Logging out (Settings' item) leaves the value pages, which the next launch shows again.
        LtgApp.getInstance().logout();
        next(ValuesPagesActivity.class);
        leaveApp();
        launch();
        next(ValuesPagesActivity.class);
        // The dashboard from before the logout must be finishing, so that back cannot return to
        // it.
        assertTrue(again.isFinishing());
    }

    @Test
    public void launchWithoutASyncDateGoesThroughTheLoaderWhichBringsTheNewerContent() throws Exception {
        dashboard("loader@mail.example");
        String revised = reviseFirstLesson();
        // An update from an old database version drops the user tables' sync date (LtgDatabase.onUpgrade).
        LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(false));
        leaveApp();
        launch();
        // Without the date the launch passes through LoaderActivity, and the dashboard after it
        // already shows the revised title.
        next(LoaderActivity.class);
        assertEquals(revised, firstLessonOnRoad(next(DashboardActivity.class)));
    }

    /** Stores what the learning screens store when each set of the lesson is studied. */
    private static void study(Lesson lesson) {
        // For every flashcard set and every question set of the lesson, one row marked visited and
        // completed is added.
        for (FlashcardSet set : FlashcardSet.table.getIds().getBy(lesson)) {
            UserFlashcardSetActivity studied = new UserFlashcardSetActivity();
            studied.flashcardSet.setElement(set);
            studied.isVisited.set(true);
            studied.isCompleted.set(true);
            UserFlashcardSetActivity.table.add(studied);
        }
        for (QuestionSet set : QuestionSet.table.getIds().getBy(lesson)) {
            UserQuestionSetActivity done = new UserQuestionSetActivity();
            done.questionSet.setElement(set);
            done.isVisited.set(true);
            done.isCompleted.set(true);
            UserQuestionSetActivity.table.add(done);
        }
        // Recomputes the lesson's activity from those rows; the test then waits for one
        // userlessonactivity row per studied lesson on the backend.
        UserProgress.getInstance().updateLessonActivity(lesson);
    }

    @Test
    public void progressIsSentToTheServerAndComesBackAfterLoggingInAgain() throws Exception {
        dashboard("sync@mail.example");
        List<Lesson> lessons = Lesson.table.getAll();
        study(lessons.get(0));
        // The first lesson's activity reaches the backend without a relaunch.
        idleUntil(() -> backend.rows("userlessonactivity").size() == 1);
        study(lessons.get(1));
        Attempt answer = new Attempt();
        Question question = Question.table.getAll().get(0);
        answer.question.setElement(question);
        // The attempt takes its section from its question, and source_type stores the enum's
        // ordinal rather than its name.
        answer.section.setId(question.section.getId());
        answer.duration.set(40);
        answer.is_correct.set(true);
        answer.is_answered.set(true);
        answer.source_type.set(Attempt.SourceType.QuestionSet.ordinal());
        answer.client_creation_date.set(utcNow());
        Attempt.table.add(answer);
        // The next launch syncs.
        leaveApp();
        launch();
        next(DashboardActivity.class);
        // After the relaunch the backend must hold the one attempt and both lessons' activities;
        // question set rows are checked with at least two because their number depends on how many
        // sets each lesson has.
        idleUntil(() -> backend.rows("attempt").size() == 1 && backend.rows("userlessonactivity").size() == 2
                && backend.rows("userquestionsetactivity").size() >= 2);

        LtgApp.getInstance().logout();
        clickCalling(next(ValuesPagesActivity.class), "signIn");
        // Logging out empties the local attempts table before the user signs in again.
        assertEquals(0, (int) Attempt.table.getCount());
        Activity account = next(UserAccountActivity.class);
        type(account, R.id.email_address, "sync@mail.example");
        type(account, R.id.password, "secret12");
        click(account.findViewById(R.id.submit_button));
        next(LoaderActivity.class);
        DashboardActivity dashboard = next(DashboardActivity.class);
        RoadView road = dashboard.findViewById(R.id.study_road);
        // After signing in again, the loader brings the progress back: the reach position is 2,
        // both studied steps show their check mark and the one attempt is local again.
        idleUntil(() -> road.getStepsCount() > 0 && road.getReachStepPosition() == 2);
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, road.getStep(i).getView().findViewById(R.id.check_mark).getVisibility());
        assertEquals(1, (int) Attempt.table.getCount());
    }

    @Test
    public void newContentOnTheServerReachesTheDashboardOnReturnAndItsButtonAppliesIt() throws Exception {
        DashboardActivity dashboard = dashboard("content@mail.example");
        View button = dashboard.findViewById(R.id.update_content_button);
        // Before any change on the backend, the update button is hidden.
        assertFalse(button.isShown());
        String revised = reviseFirstLesson();
        leaveApp();
        // Only a resume here, with no launch, still brings the revision and the button.
        returnTo(dashboard);
        idleUntil(button::isShown);
        click(button);
        // Applying the update replaces the dashboard, and the wait ends once some other activity
        // is current; its road then carries the new title.
        idleUntil(() -> LtgApp.getInstance().getCurrentActivity() != null && LtgApp.getInstance().getCurrentActivity() != dashboard);
        assertEquals(revised, firstLessonOnRoad(LtgApp.getInstance().getCurrentActivity()));
    }

    private JsonObject versionStatus(String version, boolean supported) {
        JsonObject status = new JsonObject();
        status.addProperty("version", version);
        status.addProperty("is_supported", supported);
        status.addProperty("title_en", "A new version");
        status.addProperty("body_en", "Update to get the new practice sets.");
        // Appends to the backend config's versionstatus array and returns the same object, so a
        // caller can edit it for later launches.
        backend.config.getAsJsonArray("versionstatus").add(status);
        return status;
    }

    /** The update dialog shown on the value pages of this launch, or null. */
    private AlertDialog launchAndFindUpdateDialog() throws Exception {
        leaveApp();
        launch();
        // No user is signed in in the test that uses this helper, so each launch is expected to
        // land on the value pages.
        Activity pages = next(ValuesPagesActivity.class);
        idleFor(500);
        // The prompt is a framework DialogFragment tagged "update version", and null means this
        // launch showed none.
        android.app.DialogFragment prompt = (android.app.DialogFragment) pages.getFragmentManager().findFragmentByTag("update version");
        return prompt == null ? null : (AlertDialog) prompt.getDialog();
    }

    @Test
    public void oldVersionIsPromptedWithTheServersTextOnceAndAnUnsupportedOneAtEveryStart() throws Exception {
        // The installed versionName: a status for 7.0.1 draws no prompt on this build, while one
        // for this name does.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        versionStatus("7.0.1", false);
        assertNull(launchAndFindUpdateDialog());

        JsonObject status = versionStatus(version, true);
        AlertDialog prompt = launchAndFindUpdateDialog();
        assertEquals("A new version", String.valueOf(shadowOf(prompt).getTitle()));
        assertEquals("Update to get the new practice sets.", String.valueOf(shadowOf(prompt).getMessage()));
        // Declining the supported version's prompt means the next launch shows none.
        click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNull(launchAndFindUpdateDialog());

        // Editing the stored object makes the same version unsupported for the launches that
        // follow.
        status.addProperty("is_supported", false);
        // On each of two starts the prompt shows without a negative button, and its positive
        // button starts a VIEW intent.
        for (int start = 0; start < 2; start++) {
            prompt = launchAndFindUpdateDialog();
            assertTrue(prompt.isShowing());
            assertFalse(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
            click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
            idleFor(200);
            assertEquals("android.intent.action.VIEW", started());
        }
    }
}
