/*
 * Drives the app in Robolectric from sign-up, through the initial test or one practice set, to the
 * analytics screen, where it checks the score header, each section's gauge and completion bar, and
 * which activity a lesson tap starts. The three private helpers find a section's views in the
 * LtgList by its index. gauge reads the CircularProgressBar's private title field by reflection,
 * completion reads the bar's top title, and tapLesson expands a section before clicking a lesson
 * row. Both tests wait real time with idleFor before they read views. The second test keeps one
 * AnalyticsActivity through pause and resume, so that it reads the same screen after a practice.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.initialtest.InitialTestActivity;
import com.EvmeVan.ui.initialtest.InitialTestRecapActivity;
import com.EvmeVan.ui.initialtest.InitialTestWelcomeActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.PracticeSelectorActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.view.AdvancedProgressBar;
import com.EvmeVan.ui.view.CircularProgressBar;
import com.EvmeVan.ui.view.LtgList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The score prediction, total and per section, in AnalyticsActivity. */
public class AnalyticsTest extends AppTestBase {

    /** The section's score gauge: its title ("N/A" while there is no score to show) and, after its animation, its value. */
    private static String gauge(AnalyticsActivity analytics, int section) {
        CircularProgressBar gauge = ((LtgList) analytics.findViewById(R.id.item_list)).getItemHeader(section).findViewById(R.id.circular_pb);
        String title = ReflectionHelpers.getField(gauge, "title");
        // A non-empty title, such as N/A, wins over the value; an empty one means a score is
        // shown, rounded, so a progress of 512.6 reads "513".
        return title.isEmpty() ? String.valueOf(Math.round(gauge.getProgress(0))) : title;
    }

    /** The section's share of completed question sets, as its bar's title shows it. */
    private static String completion(AnalyticsActivity analytics, int section) {
        AdvancedProgressBar bar = ((LtgList) analytics.findViewById(R.id.item_list)).getItemHeader(section).findViewById(R.id.percentage_progress_pb);
        return bar.getTopTitle().getText().toString();
    }

    /** Opens the section and taps its lesson. */
    private static void tapLesson(AnalyticsActivity analytics, int section, int lesson) {
        LtgList list = analytics.findViewById(R.id.item_list);
        click(list.getItemHeader(section));
        // The container is taken to hold three children per section with the body second, so
        // section 1's body is child 4.
        ViewGroup body = (ViewGroup) list.getContainer().getChildAt(section * 3 + 1);
        // The body shows only after the header's click expands it, and click asserts isShown, so
        // it must be waited for.
        idleUntil(body::isShown);
        click(((ViewGroup) body.findViewById(R.id.lessons_container)).getChildAt(lesson));
    }

    @Test
    public void analyticsShowsThePredictionFromTheAnswersAndOpensOpenLessonsOrTheOffer() throws Exception {
        DashboardActivity dashboard = dashboard("analytics@mail.example");
        InitialTestWelcomeActivity welcome = Robolectric.buildActivity(InitialTestWelcomeActivity.class,
                new Intent(app, InitialTestWelcomeActivity.class)).setup().get();
        clickCalling(welcome, "startInitialTest");
        InitialTestActivity test = next(InitialTestActivity.class);
        // answerAll asserts that the test has exactly three questions, and answers them right,
        // right, wrong.
        answerAll(test, true, true, false);
        finishTest(test, "time over test dialog");
        next(InitialTestRecapActivity.class);

        click(dashboard.findViewById(R.id.analytics_button));
        AnalyticsActivity analytics = next(AnalyticsActivity.class);
        // Gives the screen's loads and the gauges' animations time to finish before any value is
        // read.
        idleFor(1500);
        assertEquals(app.getString(R.string.estimated_score), ((TextView) analytics.findViewById(R.id.estimated_score_title)).getText().toString());
        assertEquals(String.valueOf(ScoreManager.getInstance().getTotalScore()), ((TextView) analytics.findViewById(R.id.total_score)).getText().toString());
        // Each section answered shows its predicted score; Reading, with no answer, shows none.
        for (int i = 0; i < 4; i++) {
            Section section = Section.table.getAll().get(i);
            Integer score = ScoreManager.getInstance().getScore(section);
            boolean answered = !section.title.getValue().equals("Reading");
            // The section title is the assertion message, so a failure names the section.
            assertEquals(section.title.getValue(), score != null && answered ? String.valueOf(score) : app.getString(R.string.NotApplicable), gauge(analytics, i));
        }

        // A locked lesson offers the purchase; an open one opens its practice.
        tapLesson(analytics, 1, 0);
        // started() takes the billing intent off the queue without starting it, so the next()
        // below sees only the selector.
        assertEquals("BillingActivity", started());
        tapLesson(analytics, 0, 0);
        PracticeSelectorActivity selector = next(PracticeSelectorActivity.class);
        assertEquals(Lesson.table.getAll().get(0).getIdValue(), selector.getIntent().getStringExtra("lesson_id"));
    }

    @Test
    public void sectionsShowNoScoreUntilEveryCategoryIsAnsweredAndCompletionCountsTheDoneSets() throws Exception {
        // signedUp stops at onboarding, so no initial test is answered and the header keeps the
        // plain total-score title.
        signedUp("completion@mail.example");
        ActivityController<AnalyticsActivity> controller = Robolectric.buildActivity(AnalyticsActivity.class,
                new Intent(app, AnalyticsActivity.class)).setup();
        idleFor(1500);
        assertEquals("0%", completion(controller.get(), 0));
        assertEquals(app.getString(R.string.total_score), ((TextView) controller.get().findViewById(R.id.estimated_score_title)).getText().toString());

        // The test expects the resumed screen to show the figures of a practice done while it was
        // paused.
        controller.pause();
        // The first lesson's question set has three questions here, all answered right.
        answerAll(practice(Lesson.table.getAll().get(0)), true, true, true);
        next(PracticeRecapActivity.class);
        controller.resume();
        idleFor(1500);
        AnalyticsActivity analytics = controller.get();
        // One of Algebra's two sets is done; only Math is answered, so no section has a score yet.
        assertEquals("50%", completion(analytics, 0));
        // Section 1 is untouched by the practice, so none of its sets count as done.
        assertEquals("0%", completion(analytics, 1));
        for (int i = 0; i < 4; i++) assertEquals(app.getString(R.string.NotApplicable), gauge(analytics, i));
        assertEquals(app.getString(R.string.total_score), ((TextView) analytics.findViewById(R.id.estimated_score_title)).getText().toString());
    }
}
