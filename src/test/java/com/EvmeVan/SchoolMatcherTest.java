package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.ui.schools.results.SchoolResultBoxView;
import com.google.gson.JsonObject;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.AbsQuestionWithDialogView;
import com.pelvonia.questionnaireview.questions.ButtonsQuestionView;
import com.pelvonia.questionnaireview.questions.SeekBarQuestionView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The school matcher with its results and redo, and the real-time matches with their rating. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchoolMatcherTest extends AppTestBase {

    private SchoolWorldActivity world;

    /** Runs the looper while a pager's smooth scroll goes on, as drawn frames would move it (Robolectric draws none). */
    static void frames(ViewPager pager, long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> {
            pager.computeScroll();
            return System.currentTimeMillis() > end;
        });
    }

    /** Answers a question with its first choice, as a user taps, drags or picks it, where the user sees it. */
    static void answer(AbsQuestionView question) {
        if (question instanceof SeekBarQuestionView) {
            SeekBar bar = (SeekBar) all(question, v -> v instanceof SeekBar).get(0);
            assertSeen(bar);
            bar.setProgress(bar.getMax() / 2);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        } else if (question instanceof AbsQuestionWithDialogView) {
            assertSeen(question.findViewById(com.pelvonia.questionnaireview.R.id.text_view));
            click(question.findViewById(com.pelvonia.questionnaireview.R.id.text_view));
            idleFor(200);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            List<View> lists = all(dialog, v -> v instanceof ListView);
            if (!lists.isEmpty()) {
                ListView list = (ListView) lists.get(0);
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            } else {
                click(all(dialog, v -> v instanceof CheckBox).get(0));
                click(dialog.findViewById(com.pelvonia.questionnaireview.R.id.okButton));
            }
        } else if (question instanceof ButtonsQuestionView) {
            List<View> choices = all(question, v -> v instanceof CheckBox || v instanceof Button);
            View choice = choices.isEmpty() ? ((RecyclerView) all(question, v -> v instanceof RecyclerView).get(0)).getChildAt(0) : choices.get(0);
            assertSeen(choice);
            click(choice);
        }
    }

    /** Answers the matcher's pages up to its last, noting each page's question titles; returns the last page. */
    static View answerUpToLastPage(SchoolMatcherActivity matcher, List<String> titles) {
        View next = matcher.findViewById(R.id.next_button);
        while (true) {
            int item = matcher.questionnaire.getCurrentItem();
            View page = matcher.questionnaire.getPages().get(item);
            if (item == matcher.questionnaire.getPages().size() - 1) return page;
            for (View q : all(page, v -> v instanceof AbsQuestionView)) {
                if (!q.isShown()) continue;
                assertSeen(((AbsQuestionView) q).title);
                titles.add(((AbsQuestionView) q).title.getText().toString());
                answer((AbsQuestionView) q);
                frames(matcher.questionnaire, 300);
            }
            // A finished page moves on by itself after a second, or with Next where the page asks for it.
            frames(matcher.questionnaire, 1500);
            if (matcher.questionnaire.getCurrentItem() == item) click(next);
            frames(matcher.questionnaire, 1000);
            assertTrue("stuck on page " + item, matcher.questionnaire.getCurrentItem() > item);
        }
    }

    private DashboardActivity dashboard;

    /** A new user opens the schools screen, whose matcher tab shows its start page until the matcher is done, and starts the matcher. */
    private SchoolMatcherActivity startMatcher(String email) throws Exception {
        dashboard = dashboard(email);
        click(dashboard.findViewById(R.id.schools_button));
        world = next(SchoolWorldActivity.class);
        idleFor(500);
        assertEquals(0, ((ViewFlipper) world.findViewById(R.id.matcherFragmentSwitcher)).getDisplayedChild());
        click(world.findViewById(R.id.start_matcher));
        return next(SchoolMatcherActivity.class);
    }

    /** Fills the phone page with this number and an address; returns its Next (Submit) button. */
    private static View phone(SchoolMatcherActivity matcher, View phonePage, String number) {
        ((EditText) phonePage.findViewById(R.id.country_code)).setText("+1");
        ((EditText) phonePage.findViewById(R.id.phone)).setText(number);
        ((EditText) phonePage.findViewById(R.id.address)).setText("5 Elm Street");
        ((EditText) phonePage.findViewById(R.id.zip)).setText("02118");
        idleFor(700);
        return matcher.findViewById(R.id.next_button);
    }

    /** Submits the matcher and hands its result to the schools screen, which shows the results once they are sorted. */
    private void submit(SchoolMatcherActivity matcher, View submit) {
        assertEquals("Submit", ((TextView) submit).getText().toString());
        click(submit);
        idleUntil(matcher::isFinishing);
        assertEquals(53, shadowOf(matcher).getResultCode());
        shadowOf(world).receiveResult(matcher.getIntent(), 53, shadowOf(matcher).getResultIntent());
        idleUntil(() -> ((ViewFlipper) world.findViewById(R.id.matcherFragmentSwitcher)).getDisplayedChild() == 1
                && !world.findViewById(R.id.progress_layout).isShown());
    }

    @Test
    public void matcherAsksPageByPageSubmitsSendsTheAnswersShowsTheMatchingSchoolsAndRedoStartsAgain() throws Exception {
        SchoolMatcherActivity matcher = startMatcher("matcher@mail.example");

        List<String> titles = new ArrayList<>();
        View phonePage = answerUpToLastPage(matcher, titles);
        assertEquals(Arrays.asList("Age", "Gender", "Citizenship", "Ethnicity", "Military", "GPA", "Intended Major", "Enrollment Date",
                "Financial Aid", "Has Taken Loan", "Tuition", "Region", "States", "School Size", "School Setting", "School Type",
                "Public or Private", "Extra School Preferences", "Selectivity"), titles);
        // The last page wants a phone number and an address: a number too short keeps Submit away.
        assertFalse(phone(matcher, phonePage, "617").isShown());
        submit(matcher, phone(matcher, phonePage, "617 555 0123"));

        // The results: the matcher tab now shows streams of the sample schools.
        RecyclerView streams = world.findViewById(R.id.school_result_list);
        View best = SchoolsTest.row(streams, 1);
        assertEquals("Best Matches", text(best, R.id.title));
        assertFalse(all(best, v -> v.getId() == R.id.school_name).isEmpty());
        // The GPA answer gives a stream of the schools whose average GPA is at most the user's.
        View gpa = null;
        for (int i = 2; i < streams.getAdapter().getItemCount() && gpa == null; i++)
            if ("Schools That Fit Your GPA score".equals(text(SchoolsTest.row(streams, i), R.id.title))) gpa = SchoolsTest.row(streams, i);
        assertNotNull("no GPA stream", gpa);
        assertSeen(gpa.findViewById(R.id.title));
        // Above the streams a carousel features schools: the ones ranked to be featured, and of the paid ones only those whose
        // average GPA is at most the user's (3.7; Lakeside's 3.8 is above it).
        View carousel = SchoolsTest.row(streams, 0);
        ViewPager pages = carousel.findViewById(R.id.schoolsList);
        // (the carousel also turns by itself: each page is noted where the pager stands)
        String[] featured = new String[pages.getAdapter().getCount()];
        for (int i = 0; Arrays.asList(featured).contains(null); i = (i + 1) % featured.length) {
            pages.setCurrentItem(i, false);
            idleFor(200);
            for (View page : all(pages, v -> v instanceof SchoolResultBoxView && v.getLeft() == pages.getScrollX())) {
                assertSeen(page.findViewById(R.id.school_name));
                featured[page.getLeft() / pages.getWidth()] = text(page, R.id.school_name);
            }
        }
        assertEquals(Arrays.asList("Hillview College", "Northgate Institute", "Harbor Business School"), Arrays.asList(featured));

        // What the user answered went to the server, with the points it earned.
        idleUntil(() -> backend.rows("user").iterator().next().has("recommended_school"));
        JsonObject sent = backend.rows("user").iterator().next();
        assertEquals("6175550123", sent.get("phone_number").getAsString());
        assertEquals("5 Elm Street", sent.get("address").getAsString());
        assertTrue(sent.has("age") && sent.has("gender") && sent.has("tuition"));
        idleUntil(() -> backend.rows("userextrainfo").size() == 15);
        assertTrue(sent.get("points").getAsInt() > 0);

        // Redo opens the matcher again from its first page, with the answers given.
        shadowOf(world).clickMenuItem(R.id.school_matcher_menu_redo);
        SchoolMatcherActivity again = next(SchoolMatcherActivity.class);
        assertEquals(0, again.questionnaire.getCurrentItem());
        assertTrue(again.findViewById(R.id.next_button).isShown());
        assertEquals(User.singleton.get().age.getValue().toString(), text(again.questionnaire.getPages().get(0), com.pelvonia.questionnaireview.R.id.seek_bar_value));
    }

    @Test
    public void realTimeMatchesOpenTheirDialogWhoseChosenProgrammesJoinMySchoolsAndItsRatingFollows() throws Exception {
        SchoolMatcherActivity matcher = startMatcher("realtime@mail.example");
        submit(matcher, phone(matcher, answerUpToLastPage(matcher, new ArrayList<>()), "617 555 0123"));
        // A push names four schools that match (GcmNotificationsListener hands its "schools" ids on so); the top panel counts them.
        SchoolsManager.getInstance().loadRealTime("1,2,3,4", SchoolsManager.RealTimeCallSource.PUSH);
        world.onBackPressed();
        TextView badge = dashboard.findViewById(R.id.schools_badge);
        idleUntil(badge::isShown);
        assertEquals("4", badge.getText().toString());
        click(dashboard.findViewById(R.id.schools_button));
        world = next(SchoolWorldActivity.class);

        // The matcher tab opens with the matches: one row a school, a programme to pick in each.
        idleUntil(() -> world.getSupportFragmentManager().findFragmentByTag("real_time") != null);
        View matches = ((DialogFragment) world.getSupportFragmentManager().findFragmentByTag("real_time")).getView();
        assertEquals("Pick up to 3 schools that may contact you.", text(matches, R.id.text));
        RecyclerView rows = matches.findViewById(R.id.schools_list);
        List<String> schools = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = SchoolsTest.row(rows, i);
            schools.add(text(row, R.id.schoolName));
            click(all(row, v -> v instanceof RadioButton).get(0));
            idleFor(300);
        }
        // A fourth pick is one too many: the alert clears it, and the consent names the three schools left.
        SchoolsTest.answer("You can pick up to 3 schools.", android.R.id.button1);
        // (the rows come in no set order; the consent names the schools in the content's order)
        List<String> left = new ArrayList<>(Arrays.asList("Lakeside University", "Hillview College", "Northgate Institute", "Harbor Business School"));
        assertTrue(left.containsAll(schools) && left.remove(schools.get(3)));
        String consent = "I agree that " + String.join(", ", left) + " may contact me at 6175550123";
        View shown = SchoolsTest.row(rows, 4).findViewById(R.id.consent);
        assertEquals(consent, ((TextView) shown).getText().toString());
        assertSeen(shown);
        click(matches.findViewById(R.id.submit));

        // The chosen schools are mine, with the consent shown; then the user rates the matches.
        idleUntil(() -> world.getSupportFragmentManager().findFragmentByTag("feedback") != null);
        assertEquals(3, UserSchool.table.getAll().size());
        for (UserSchool school : UserSchool.table.getAll()) assertEquals(consent, school.consent.getValue());
        idleUntil(() -> !backend.rows("userschool").isEmpty());
        assertEquals(consent, backend.rows("userschool").iterator().next().get("consent").getAsString());
        // Home (or a screen lock) while the rating is open: the system keeps the screen's state in a parcel and brings it back from there.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(world, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        world = Robolectric.buildActivity(SchoolWorldActivity.class, world.getIntent()).setup(parcel.readBundle(app.getClassLoader())).get();
        idleUntil(() -> world.getSupportFragmentManager().findFragmentByTag("feedback") != null);
        DialogFragment feedback = (DialogFragment) world.getSupportFragmentManager().findFragmentByTag("feedback");
        assertEquals("Rate these matches", text(feedback.getView(), R.id.title));
        // Fewer than four stars asks what could be better.
        View comment = feedback.getView().findViewById(R.id.feedback);
        assertFalse(comment.isShown());
        ((RatingBar) feedback.getView().findViewById(R.id.rating)).setRating(2);
        assertTrue(comment.isShown());
        ((EditText) comment).setText("More schools near Boston");
        click(feedback.getView().findViewById(R.id.submit));
        idleFor(300);
        assertFalse(feedback.isAdded());
    }

    /** The matcher done, a push names four matching schools, and the top panel opens the schools screen on their dialog, held this way. */
    private ActivityController<SchoolWorldActivity> realTime(String email, String orientation) throws Exception {
        SchoolMatcherActivity matcher = startMatcher(email);
        submit(matcher, phone(matcher, answerUpToLastPage(matcher, new ArrayList<>()), "617 555 0123"));
        SchoolsManager.getInstance().loadRealTime("1,2,3,4", SchoolsManager.RealTimeCallSource.PUSH);
        world.onBackPressed();
        idleUntil(dashboard.findViewById(R.id.schools_badge)::isShown);
        click(dashboard.findViewById(R.id.schools_button));
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        RuntimeEnvironment.setQualifiers(orientation);
        ActivityController<SchoolWorldActivity> screen = Robolectric.buildActivity(SchoolWorldActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idleUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("real_time") != null);
        return screen;
    }

    @Test
    public void realTimeMatchesStayOpenWithoutTheirRatingWhenTheScreenTurns() throws Exception {
        ActivityController<SchoolWorldActivity> screen = realTime("turn@mail.example", "+land");
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange();
        idleFor(1000);
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("real_time"));
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("feedback"));
    }

    @Test
    public void realTimeConsentKeptNamesThePickWhenTheConsentRowWasNotScrolledTo() throws Exception {
        View matches = ((DialogFragment) realTime("consent@mail.example", "+land").get().getSupportFragmentManager().findFragmentByTag("real_time")).getView();
        View first = SchoolsTest.row(matches.findViewById(R.id.schools_list), 0);
        click(all(first, v -> v instanceof RadioButton).get(0));
        idleFor(300);
        click(matches.findViewById(R.id.submit));
        idleUntil(() -> UserSchool.table.getAll().size() == 1);
        assertEquals("I agree that " + text(first, R.id.schoolName) + " may contact me at 6175550123", UserSchool.table.getAll().get(0).consent.getValue());
    }

    @Test
    public void backStepsOnePageAndOnTheFirstAsksBeforeQuittingWithoutAResult() throws Exception {
        SchoolMatcherActivity matcher = startMatcher("quit@mail.example");
        for (View q : all(matcher.questionnaire.getPages().get(0), v -> v instanceof AbsQuestionView)) {
            if (q.isShown()) answer((AbsQuestionView) q);
            frames(matcher.questionnaire, 300);
        }
        frames(matcher.questionnaire, 2000);
        assertEquals(1, matcher.questionnaire.getCurrentItem());
        assertEquals("Back", matcher.getActionBar().getTitle().toString());
        matcher.onBackPressed();
        frames(matcher.questionnaire, 1000);
        assertEquals(0, matcher.questionnaire.getCurrentItem());
        assertEquals("Quit", matcher.getActionBar().getTitle().toString());
        // On the first page Back asks first: Continue stays, Quit leaves with no result and the answers kept.
        String question = app.getString(R.string.school_matcher_quit_message);
        matcher.onBackPressed();
        SchoolsTest.answer(question, android.R.id.button1);
        assertFalse(matcher.isFinishing());
        matcher.onBackPressed();
        SchoolsTest.answer(question, android.R.id.button2);
        assertTrue(matcher.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(matcher).getResultCode());
        assertTrue(User.singleton.get().age.getValue() != null);
    }
}
