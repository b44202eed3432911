/*
 * Exercises the timed test reached from the dashboard's Test button. For an unpaid user the button
 * opens the billing offer. After the backend's user rows are raised to the premium plan and the
 * app is launched again, it opens the test intro. The full-test case answers four questions,
 * checks the recap's score and time, waits for the answers to reach the backend, pages through the
 * review and reopens the recap from history. The custom-test case picks a category, lets the clock
 * run out and redoes the same questions. The dashboard field must be set before testIntro() clicks
 * on it, either by the full test from dashboard() or by buyOnTheWeb().
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.test.TestActivity;
import com.EvmeVan.ui.test.TestHistoryActivity;
import com.EvmeVan.ui.test.TestIntroActivity;
import com.EvmeVan.ui.test.TestRecapActivity;
import com.EvmeVan.ui.test.TestReviewActivity;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

/** The timed full or custom test from the top panel, its recap, review and history. */
public class TimedTestTest extends AppTestBase {

    /**
     * The screen whose Test button testIntro() clicks. buyOnTheWeb() replaces it with the
     * dashboard of the new launch.
     */
    private Activity dashboard;

    /** The test is premium: the user buys a plan on the web (the server's row) and opens the app again. */
    private void buyOnTheWeb() throws Exception {
        // Changes only the server's rows. The app sees the plan only after the launch below, and
        // the test then waits for BillingManager to report it.
        for (JsonObject user : backend.rows("user")) user.addProperty("plan", User.UserPlan.Premium.getPlanNumber());
        launch();
        // Steps through whatever screens the launch opens until one is a DashboardActivity.
        do dashboard = next(); while (!(dashboard instanceof DashboardActivity));
        // The premium state arrives after the dashboard is shown, so the test idles until
        // BillingManager reports it before using the test screens.
        idleUntil(() -> BillingManager.getInstance().isPremium());
    }

    /** The top panel's Test button. */
    private TestIntroActivity testIntro() {
        click(dashboard.findViewById(R.id.test_button));
        return next(TestIntroActivity.class);
    }

    /** Makes the action bar's menu as a device does (Robolectric makes none for these screens). */
    private static Menu menu(Activity activity) {
        // The activity fills the menu that is passed to it. The full test keeps introMenu and
        // later sees its history item become visible after a pause and resume, so the activity
        // updates this same object.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void fullTestEndsOnItsRecapWithReviewAndHistory() throws Exception {
        // Unpaid, the top panel's Test opens the offer.
        dashboard = dashboard("timed@mail.example");
        testIntro();
        // started() names the activity that was started. Unpaid, the Test button leads to the
        // billing offer instead of the intro.
        assertEquals("BillingActivity", started());

        buyOnTheWeb();
        TestIntroActivity intro = testIntro();
        // Once the user is premium, nothing else is started over the intro.
        assertNull(shadowOf(app).peekNextStartedActivity());
        Menu introMenu = menu(intro);
        // No test has been finished yet, so the history item stays hidden.
        assertFalse(introMenu.findItem(R.id.test_history).isVisible());
        // The intro's num_questions shows 6, while the test started below shows its indicator at 1
        // / 4.
        assertEquals(app.getString(R.string.num_questions, 6), text(intro, R.id.num_questions));
        click(intro.findViewById(R.id.start_test_button));
        TestActivity test = next(TestActivity.class);
        assertEquals("1 / 4", menu(test).findItem(R.id.question_indicator).getTitle().toString());
        // Three of the four flags are true, which matches the 3/4 the recap shows.
        answerAll(test, true, false, true, true);
        finishTest(test, "finish test dialog");

        TestRecapActivity recap = next(TestRecapActivity.class);
        assertEquals(app.getString(R.string.test_finished), text(recap, R.id.recap_header));
        assertEquals("3/4", text(recap, R.id.points_num_correct));
        assertEquals("5:00 min", text(recap, R.id.test_time));
        assertRecapSeen(recap, R.id.recap_header, R.id.points_num_correct, R.id.test_time, R.id.test_user_time, R.id.redo_session);
        // A test has no lesson: no mastery gauge, and no vocabulary progress.
        assertFalse(recap.findViewById(R.id.mastery_level_progress).isShown() || recap.findViewById(R.id.vocabulary_progress).isShown());
        // Waits until the backend holds four attempt rows with source_type 1, the same count as
        // the four answers given above.
        idleUntil(() -> backend.rows("attempt").stream().filter(a -> a.get("source_type").getAsInt() == 1).count() == 4);
        clickCalling(recap, "showDebrief");
        TestReviewActivity review = next(TestReviewActivity.class);
        // The review pager holds one page for each question of the test.
        assertEquals(4, ((ViewPager) review.findViewById(R.id.practice_questions_pager)).getAdapter().getCount());
        // Its action bar counts the pages as the user goes on.
        idleFor(100);
        // Each read idles 100 ms first, so the pager's change has been applied. The right button
        // moves the indicator from page 1 to page 2.
        assertEquals("1 / 4", actionItem(review, R.id.question_indicator).getText().toString());
        click(review.findViewById(R.id.practice_right_button));
        idleFor(100);
        assertEquals("2 / 4", actionItem(review, R.id.question_indicator).getText().toString());
        assertSeen(actionItem(review, R.id.question_indicator));

        // Back on the test screen, the menu lists the finished test; its row opens the recap again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(intro);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(intro);
        assertTrue(introMenu.findItem(R.id.test_history).isVisible());
        shadowOf(intro).clickMenuItem(R.id.test_history);
        TestHistoryActivity history = next(TestHistoryActivity.class);
        assertEquals(app.getString(R.string.test_history_header, 1), text(history, R.id.header_title));
        ListView tests = history.findViewById(R.id.test_history_list);
        // The list fills after the screen opens, so the test waits for its single row, the one
        // finished test, whose title reads all_categories.
        idleUntil(() -> tests.getChildCount() == 1);
        assertEquals(app.getString(R.string.all_categories), ((TextView) tests.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.test_num_questions, 4), ((TextView) tests.getChildAt(0).findViewById(R.id.test_num_questions)).getText().toString());
        tests.performItemClick(tests.getChildAt(0), 0, 0);
        // A recap opened from history carries extra_no_points set to true.
        assertTrue(next(TestRecapActivity.class).getIntent().getBooleanExtra("extra_no_points", false));
    }

    @Test
    public void customTestHoldsItsCategorysQuestionsRunsOutOfTimeAndRedoesTheSame() throws Exception {
        dashboard("custom@mail.example");
        buyOnTheWeb();
        TestIntroActivity intro = testIntro();
        ViewGroup categories = intro.findViewById(R.id.test_categories);
        // The intro lists three categories, and the test chooses the third.
        assertEquals(3, categories.getChildCount());
        click(categories.getChildAt(2));
        assertEquals(app.getString(R.string.num_questions, 3), text(intro, R.id.num_questions));
        // With that category chosen, num_questions shows 3 while the seekbar's maximum is 5.
        assertEquals(5, ((SeekBar) intro.findViewById(R.id.questions_number_seekbar)).getMax());
        click(intro.findViewById(R.id.start_test_button));
        TestActivity test = next(TestActivity.class);
        // question_ids carries the chosen questions to the test screen. The redo check at the end
        // compares against this list.
        List<String> ids = test.getIntent().getStringArrayListExtra("question_ids");
        // Each of the category's two sections gives its one test question.
        assertEquals(2, ids.size());
        for (Question question : Question.table.getByIds(ids))
            assertEquals("Reading & Writing", question.section.get().category.get().title.getValue());

        // Two questions of 75 s: when the clock runs out the test asks to finish.
        loaded(test);
        // Two questions of 75 s give 2 × 75 = 150 s, so idling the main looper for 160 s passes
        // the deadline without any answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160));
        finishTest(test, "time over test dialog");
        TestRecapActivity recap = next(TestRecapActivity.class);
        // No question was answered, so the recap shows 0/2.
        assertEquals("0/2", text(recap, R.id.points_num_correct));
        clickCalling(recap, "redoSession");
        // The lists are compared as sets, so the redo must hold the same questions in any order.
        assertEquals(new HashSet<>(ids), new HashSet<>(next(TestActivity.class).getIntent().getStringArrayListExtra("question_ids")));

        // The screen remembers the category chosen last.
        assertTrue(((ViewGroup) testIntro().findViewById(R.id.test_categories)).getChildAt(2).isSelected());
    }
}
