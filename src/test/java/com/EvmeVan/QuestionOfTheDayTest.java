/*
 * Drives the question-of-the-day flow under Robolectric, from the dashboard's side menu into the
 * list, through answering each question, to its review screen, and checks that the answers reach
 * the test backend. The answer helper opens one row, answers it and returns the review's banner
 * text, so a test can compare it with the right or wrong message. Both tests idle until rows
 * appear before reading them, since the list fills after the activity starts. The second test
 * rewrites the backend's question dates before signing up, so that loop must run first.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayListActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayReviewActivity;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** The questions of the day, answered right and wrong, and their review. */
public class QuestionOfTheDayTest extends AppTestBase {

    /**
     * Reads, through the Robolectric shadow, the resource id that the row's indicator drawable was
     * created from; the test compares it with small_arrow for an open question and with answered
     * once the question is done.
     */
    private static int indicator(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.question_indicator)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the list's row and answers its question; returns the banner of the review it ends on, which the user sees. */
    private static String answer(ListView rows, int row, boolean correct) {
        // The row's click must start the answering screen, which next then takes, and answerAll
        // answers it right or wrong as correct says.
        click(rows.getChildAt(row));
        answerAll(next(QuestionOfTheDayActivity.class), correct);
        Activity review = next(QuestionOfTheDayReviewActivity.class);
        // The half-second wait lets the review lay out before its banner's position is checked
        // against the action bar.
        idleFor(500);
        assertSeenBelowActionBar(review, review.findViewById(R.id.question_of_the_day_banner_text));
        // Finishing the review goes back to the list, so the next call can click another row; the
        // banner text is read afterwards from the view still held.
        review.finish();
        return ((TextView) review.findViewById(R.id.question_of_the_day_banner_text)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void listCountsTheUnsolvedAndAnsweredQuestionsOpenTheirReview() throws Exception {
        DashboardActivity dashboard = dashboard("qod@mail.example");
        View item = sideMenuItem(dashboard, R.string.question_of_the_day);
        // The side menu's subtitle counts the unanswered questions, which is two before any
        // answer.
        assertEquals("2", text(item, R.id.sub_title));
        click(item);
        QuestionOfTheDayListActivity list = next(QuestionOfTheDayListActivity.class);
        ListView rows = list.findViewById(R.id.question_of_the_day_list);
        // Rows appear only once the list has loaded, so the test waits for both before reading
        // their titles.
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("Reading", text(rows.getChildAt(0), R.id.title));
        assertEquals("Algebra", text(rows.getChildAt(1), R.id.title));
        assertEquals(R.drawable.small_arrow, indicator(rows.getChildAt(0)));

        // A wrong answer ends on the good_try banner and a right one on you_are_awesome.
        assertEquals(app.getString(R.string.good_try), answer(rows, 0, false));
        assertEquals(app.getString(R.string.you_are_awesome), answer(rows, 1, true));
        // Pausing and then resuming the list lets it reload, and the wait ends only when both
        // indicators have turned to answered.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        idleUntil(() -> indicator(rows.getChildAt(0)) == R.drawable.answered && indicator(rows.getChildAt(1)) == R.drawable.answered);
        // An answered row opens straight into its review, not the answering screen, and shows the
        // same banner as before.
        click(rows.getChildAt(0));
        assertEquals(app.getString(R.string.good_try), ((TextView) next(QuestionOfTheDayReviewActivity.class)
                .findViewById(R.id.question_of_the_day_banner_text)).getText().toString());
        // Each answer is stored as an attempt whose source_type is the question-of-the-day
        // ordinal, and exactly two such rows must reach the backend.
        idleUntil(() -> backend.rows("attempt").stream().filter(a -> a.get("source_type").getAsInt() == Attempt.SourceType.QuestionOfTheDay.ordinal()).count() == 2);
        // Back on the dashboard, the menu counts none left.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleFor(1500);
        assertEquals("", text(sideMenuItem(dashboard, R.string.question_of_the_day), R.id.sub_title));
    }

    @Test
    public void onlyQuestionsFromTheUsersFirstDayToTodayAreListed() throws Exception {
        // Dates are taken in UTC, and yesterday is derived from this same string, so both values
        // agree even if the clock passes midnight during the loop.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        // Every backend question gets today's date except qod-1, which gets the day before the
        // user signs up.
        for (JsonObject qod : backend.rows("questionoftheday"))
            qod.addProperty("date", qod.get("uuid").getAsString().equals("qod-1") ? LocalDate.parse(today).minusDays(1).toString() : today);
        signedUp("window@mail.example");
        ListView rows = Robolectric.buildActivity(QuestionOfTheDayListActivity.class).setup().get().findViewById(R.id.question_of_the_day_list);
        // Only one row is expected: the user's first day is today, so the question dated yesterday
        // falls outside the range.
        idleUntil(() -> rows.getChildCount() == 1);
        assertEquals("Reading", text(rows.getChildAt(0), R.id.title));
    }
}
