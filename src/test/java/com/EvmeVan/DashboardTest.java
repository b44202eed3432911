/*
 * Robolectric tests of the dashboard on a 360 by 640 dp screen with native graphics, so views lay
 * out and draw to real pixels. The dashboard override stores the activity and its road view in
 * fields that the helpers read, so each test calls it first. Steps and buttons are checked by
 * their on-screen rectangles, and icons by comparing drawn bitmaps before and after progress is
 * stored. The open topic header is checked by the contrast between its drawn background and its
 * title's colour.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.PracticeSelectorFragment;
import com.EvmeVan.ui.main.SmartGuideFragment;
import com.EvmeVan.ui.main.roadviewsteps.ActionStep;
import com.EvmeVan.ui.main.roadviewsteps.CoffeeBreakStep;
import com.EvmeVan.ui.main.roadviewsteps.LessonStep;
import com.EvmeVan.ui.main.roadviewsteps.QuizStep;
import com.EvmeVan.ui.main.roadviewsteps.UserTestStep;
import com.quaroren.RoadStep;
import com.quaroren.RoadView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard's road, its round buttons (filter, location, topics, score prediction), the topics, the top panel and the home button, as a 360x640 dp screen shows them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardTest extends AppTestBase {

    /**
     * Set by dashboard(String) and null before it, so the helpers below can only be used after a
     * test has called it.
     */
    private DashboardActivity dashboard;
    private RoadView road;

    @Override
    protected DashboardActivity dashboard(String email) throws ClassNotFoundException {
        dashboard = super.dashboard(email);
        road = dashboard.findViewById(R.id.study_road);
        return dashboard;
    }

    private SmartGuideFragment smartGuide() {
        return (SmartGuideFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.smart_guide_container);
    }

    private Lesson lessonAt(int position) {
        // Throws ClassCastException if the step at that position is not a lesson.
        return ((LessonStep) road.getStep(position)).getLesson();
    }

    private static boolean shows(RoadStep step, int id) {
        // Checks only the view's own visibility, not that of its parents or whether it is on
        // screen.
        return step.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The drawable as it is drawn at this size. */
    private static Bitmap drawn(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Setting the bounds changes the drawable itself, so it is drawn at exactly width by
        // height into the ARGB_8888 bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The step's icon as the user sees it, its colour filter included. */
    private static Bitmap icon(RoadStep step) {
        return drawn(step.getView().findViewById(R.id.step_icon));
    }

    /** Where the step's title, centred in its view, has its text on the screen. */
    private static Rect titleText(RoadStep step) {
        TextView title = step.getView().findViewById(R.id.step_title);
        float width = 0;
        // The layout's widest line gives the text's width; with no lines it stays 0.
        for (int line = 0; line < title.getLineCount(); line++) width = Math.max(width, title.getLayout().getLineWidth(line));
        Rect rect = onScreen(title);
        // Insetting by half the spare width on each side leaves only the text. A 200 px title with
        // a 120 px widest line is inset by 40 px on each side, leaving a 120 px wide rectangle.
        rect.inset((title.getWidth() - (int) width) / 2, 0);
        return rect;
    }

    @Test
    public void roadShowsEachKindOfStepWithItsMarksAndOpensTheReachedLesson() throws Exception {
        dashboard("road@mail.example");
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < road.getStepsCount(); i++) kinds.add(road.getStep(i).getClass());
        // The road has eleven steps, in exactly this order.
        assertEquals(Arrays.asList(LessonStep.class, LessonStep.class, QuizStep.class, CoffeeBreakStep.class, ActionStep.class,
                LessonStep.class, LessonStep.class, ActionStep.class, LessonStep.class, ActionStep.class, UserTestStep.class), kinds);
        // The first lesson is where the user stands; the first three lessons or quizzes are free, later lessons locked.
        assertEquals(0, road.getReachStepPosition());
        assertTrue(!shows(road.getStep(0), R.id.lock_icon) && !shows(road.getStep(2), R.id.lock_icon));
        assertTrue(shows(road.getStep(5), R.id.lock_icon) && shows(road.getStep(8), R.id.lock_icon));
        // Coffee breaks and actions are never locked.
        assertTrue(!shows(road.getStep(3), R.id.lock_icon) && !shows(road.getStep(4), R.id.lock_icon));

        click(road.getStep(0).getView());
        // Tapping the reached lesson opens the practice selector for lesson 0.
        idleUntil(() -> smartGuide().isPracticeSelectorOpened());
        PracticeSelectorFragment selector = (PracticeSelectorFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.study_practice_selector);
        assertEquals(lessonAt(0), selector.getLesson());
        // After waiting 1.5 s, tapping locked step 5 starts BillingActivity instead of the lesson.
        idleFor(1500);
        road.getStep(5).getView().performClick();
        assertEquals("BillingActivity", started());

        // The quiz, the assessment test, the scholarship and the test: their icons before they are done.
        int[] marked = {2, 4, 7, 10};
        List<Bitmap> before = new ArrayList<>();
        for (int step : marked) before.add(icon(road.getStep(step)));

        // The learning screens store lessons 1 and 2 and the quiz as done, and the actions theirs; back on the
        // dashboard the user moves on to the coffee break, and each done step shows that it is done.
        UserQuizActivity quiz = new UserQuizActivity(Quiz.table.getAll().get(0));
        quiz.is_visited.set(true);
        quiz.is_completed.set(true);
        UserQuizActivity.table.add(quiz);
        for (Action.ActionType type : new Action.ActionType[]{Action.ActionType.AssessmentTest, Action.ActionType.Scholarship, Action.ActionType.FinalTest})
            UserActionActivity.table.setCompleted(type);
        for (int i = 0; i < 2; i++) {
            UserLessonActivity done = new UserLessonActivity();
            done.lesson.setElement(lessonAt(i));
            done.is_visited.set(true);
            done.is_completed.set(true);
            UserLessonActivity.table.add(done);
        }
        // A pause and resume make the dashboard reread the stored progress.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        // With both lessons and the quiz done, the reached position moves to step 3, the coffee
        // break.
        idleUntil(() -> road.getReachStepPosition() == 3);
        idleUntil(() -> shows(road.getStep(0), R.id.check_mark) && shows(road.getStep(1), R.id.check_mark));
        idleFor(1000);
        // The check mark must both be seen on screen and carry a drawable.
        View check = road.getStep(0).getView().findViewById(R.id.check_mark);
        assertSeen(check);
        assertNotNull(((ImageView) check).getDrawable());
        for (int i = 0; i < marked.length; i++)
            assertFalse("step " + marked[i] + " looks the same done", before.get(i).sameAs(icon(road.getStep(marked[i]))));
    }

    @Test
    public void locationOpensTheCurrentLessonAndFilterKeepsOneCategorysLessons() throws Exception {
        dashboard("filter@mail.example");
        idleFor(1500);
        // The round buttons stand whole in the window at the road's edge and cover no icon or title of its first steps.
        for (int id : new int[]{R.id.analytics_button, R.id.browse_topics_button, R.id.filter_button}) {
            View button = dashboard.findViewById(id);
            assertSeen(button);
            for (int i = 0; i < 3; i++)
                for (Rect part : new Rect[]{onScreen(road.getStep(i).getView().findViewById(R.id.step_icon)), titleText(road.getStep(i))})
                    assertFalse(dashboard.getResources().getResourceEntryName(id) + " covers step " + i, Rect.intersects(onScreen(button), part));
        }
        // The location button opens the selector on the reached lesson, which is lesson 0 for a
        // new user; back closes it again.
        click(dashboard.findViewById(R.id.location_button));
        idleUntil(() -> smartGuide().isPracticeSelectorOpened());
        PracticeSelectorFragment selector = (PracticeSelectorFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.study_practice_selector);
        assertEquals(lessonAt(0), selector.getLesson());
        idleFor(1500);
        dashboard.onBackPressed();
        idleUntil(() -> !smartGuide().isPracticeSelectorOpened());

        idleFor(1500);
        View filter = dashboard.findViewById(R.id.filter_button);
        click(filter);
        // The filter's choices are buttons in the latest popup window; only the one labelled
        // Reading & Writing is clicked.
        ViewGroup choices = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < choices.getChildCount(); i++)
            if (((Button) choices.getChildAt(i)).getText().toString().equals("Reading & Writing")) click(choices.getChildAt(i));
        // The filter is applied once fewer steps show than without it and the filter button is
        // enabled again.
        idleUntil(() -> road.getStepsCount() < road.getStepsCountWithoutFilter() && filter.isEnabled());
        List<String> lessons = new ArrayList<>();
        for (int i = 0; i < road.getStepsCount(); i++)
            if (road.getStep(i) instanceof LessonStep) lessons.add(lessonAt(i).title.getValue());
        assertEquals(Arrays.asList("Finding the main idea", "Grammar: subject-verb agreement"), lessons);
        // Two lessons remain among eight steps in all.
        assertEquals(8, road.getStepsCount());
    }

    @Test
    public void topicsListTheSectionsWithTheirCompletionAndOpenALesson() throws Exception {
        dashboard("topics@mail.example");
        click(dashboard.findViewById(R.id.browse_topics_button));
        ViewGroup topics = dashboard.findViewById(R.id.topics_list);
        // The topics list appears asynchronously after the click, then gets a second to settle.
        idleUntil(() -> topics.isShown());
        idleFor(1000);
        List<String> sections = new ArrayList<>();
        List<View> headers = all(topics, v -> v.getId() == R.id.section_title);
        for (View title : headers) sections.add(((TextView) title).getText().toString());
        assertEquals(Arrays.asList("Algebra", "Geometry", "Reading", "Writing"), sections);
        List<View> percents = all(topics, v -> v.getId() == R.id.section_percentage_text);
        // A new user has done nothing, so the first section's percentage is 0%.
        assertEquals("0%", ((TextView) percents.get(0)).getText().toString());
        for (int i = 0; i < headers.size(); i++) {
            assertSeen(headers.get(i));
            assertSeen(percents.get(i));
        }

        // A section opens when its header, the title's parent, is clicked; the wait lasts until
        // its lesson rows exist.
        click((View) headers.get(0).getParent());
        idleUntil(() -> !all(topics, v -> v.getId() == R.id.lesson_title).isEmpty());
        List<View> rows = all(topics, v -> v.getId() == R.id.lesson_title);
        idleFor(1500);
        assertEquals("Solving linear equations", ((TextView) rows.get(0)).getText().toString());
        // Algebra's percentage and its two lessons, under its name, which stays readable on the opened header.
        TextView title = (TextView) headers.get(0);
        View header = (View) title.getParent();
        Rect at = onScreen(title);
        // Offsetting by the header's screen corner turns the title's rectangle into header-local
        // pixels, matching the header's drawn bitmap.
        at.offset(-onScreen(header).left, -onScreen(header).top);
        drawn(header); // the header's transition counts its 300 ms from its first frame
        idleFor(400);
        // The pixel just inside the title's top-left corner stands for the background behind the
        // text.
        float behind = Color.luminance(drawn(header).getPixel(at.left + 1, at.top + 1)), text = Color.luminance(title.getCurrentTextColor());
        // The ratio is the contrast formula (lighter + 0.05) / (darker + 0.05) on luminances.
        // White text on black gives (1 + 0.05) / (0 + 0.05) = 21, and at least 3 is required.
        assertTrue("the open section's name is barely seen on its header", (Math.max(behind, text) + 0.05) / (Math.min(behind, text) + 0.05) >= 3);
        assertSeen(title);
        assertSeen(percents.get(0));
        for (View row : rows.subList(0, 2)) assertSeen(row);
        ((View) rows.get(0).getParent()).performClick();
        // Tapping a lesson row, through the row's parent, starts the practice selector with the
        // lesson's id in lesson_id; the regex keeps only the simple class name.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("PracticeSelectorActivity", intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(Lesson.table.getAll().get(0).getIdValue(), intent.getStringExtra("lesson_id"));
    }

    @Test
    public void topPanelShowsTheScoreAndProgressAndItsButtonsOpenTheirScreens() throws Exception {
        dashboard("panel@mail.example");
        // Until the score is stable the panel shows the maximum (two categories of 800).
        idleUntil(() -> "1600".contentEquals(((TextView) dashboard.findViewById(R.id.total_score)).getText()));
        int[] buttons = {R.id.schools_button, R.id.vocabulary_button, R.id.test_button, R.id.user_photo};
        List<String> opened = new ArrayList<>();
        // Each click is followed by reading the activity it started, so the names come out in
        // button order.
        for (int id : buttons) {
            click(dashboard.findViewById(id));
            opened.add(started());
        }
        assertEquals(Arrays.asList("SchoolWorldActivity", "VocabularyListsActivity", "TestIntroActivity", "ProfileActivity"), opened);

        // The action bar's home button, which opens the side menu, shows the menu's mark, not a back arrow.
        ViewGroup bar = dashboard.getWindow().getDecorView().findViewById(app.getResources().getIdentifier("action_bar", "id", "android"));
        ImageButton home = find(bar, ImageButton.class, null);
        assertSeen(home);
        Drawable mark = home.getDrawable();
        // Both drawables are drawn at the home mark's intrinsic size and compared pixel by pixel
        // with sameAs.
        assertTrue("the home button shows another mark", drawn(app.getDrawable(R.drawable.ic_menu), mark.getIntrinsicWidth(), mark.getIntrinsicHeight())
                .sameAs(drawn(mark, mark.getIntrinsicWidth(), mark.getIntrinsicHeight())));
    }
}
