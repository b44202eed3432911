package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.UserLessonActivity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issues 12-15: the dashboard's road, its filter and location button, the topics and the top panel. */
public class DashboardTest extends AppTestBase {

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
        return ((LessonStep) road.getStep(position)).getLesson();
    }

    private static boolean shows(RoadStep step, int id) {
        return step.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void roadShowsEachKindOfStepWithItsMarksAndOpensTheReachedLesson() throws Exception {
        dashboard("road@mail.example");
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < road.getStepsCount(); i++) kinds.add(road.getStep(i).getClass());
        assertEquals(Arrays.asList(LessonStep.class, LessonStep.class, QuizStep.class, CoffeeBreakStep.class, ActionStep.class,
                LessonStep.class, LessonStep.class, ActionStep.class, LessonStep.class, ActionStep.class, UserTestStep.class), kinds);
        // The first lesson is where the user stands; the first three lessons or quizzes are free, later lessons locked.
        assertEquals(0, road.getReachStepPosition());
        assertTrue(!shows(road.getStep(0), R.id.lock_icon) && !shows(road.getStep(2), R.id.lock_icon));
        assertTrue(shows(road.getStep(5), R.id.lock_icon) && shows(road.getStep(8), R.id.lock_icon));

        click(road.getStep(0).getView());
        idleUntil(() -> smartGuide().isPracticeSelectorOpened());
        PracticeSelectorFragment selector = (PracticeSelectorFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.study_practice_selector);
        assertEquals(lessonAt(0), selector.getLesson());
        idleFor(1500);
        road.getStep(5).getView().performClick();
        assertEquals("BillingActivity", started());

        // The learning screens store lessons 1 and 2 as done; back on the dashboard the user moves on to the quiz.
        for (int i = 0; i < 2; i++) {
            UserLessonActivity done = new UserLessonActivity();
            done.lesson.setElement(lessonAt(i));
            done.is_visited.set(true);
            done.is_completed.set(true);
            UserLessonActivity.table.add(done);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleUntil(() -> road.getReachStepPosition() == 2);
        idleUntil(() -> shows(road.getStep(0), R.id.check_mark) && shows(road.getStep(1), R.id.check_mark));
    }

    @Test
    public void locationOpensTheCurrentLessonAndFilterKeepsOneCategorysLessons() throws Exception {
        dashboard("filter@mail.example");
        idleFor(1500);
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
        ViewGroup choices = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < choices.getChildCount(); i++)
            if (((Button) choices.getChildAt(i)).getText().toString().equals("Reading & Writing")) click(choices.getChildAt(i));
        idleUntil(() -> road.getStepsCount() < road.getStepsCountWithoutFilter() && filter.isEnabled());
        List<String> lessons = new ArrayList<>();
        for (int i = 0; i < road.getStepsCount(); i++)
            if (road.getStep(i) instanceof LessonStep) lessons.add(lessonAt(i).title.getValue());
        assertEquals(Arrays.asList("Finding the main idea", "Grammar: subject-verb agreement"), lessons);
        assertEquals(8, road.getStepsCount());
    }

    @Test
    public void topicsListTheSectionsWithTheirCompletionAndOpenALesson() throws Exception {
        dashboard("topics@mail.example");
        click(dashboard.findViewById(R.id.browse_topics_button));
        ViewGroup topics = dashboard.findViewById(R.id.topics_list);
        idleUntil(() -> topics.isShown());
        List<String> sections = new ArrayList<>();
        List<View> headers = all(topics, v -> v.getId() == R.id.section_title);
        for (View title : headers) sections.add(((TextView) title).getText().toString());
        assertEquals(Arrays.asList("Algebra", "Geometry", "Reading", "Writing"), sections);
        List<View> percents = all(topics, v -> v.getId() == R.id.section_percentage_text);
        assertEquals("0%", ((TextView) percents.get(0)).getText().toString());

        click((View) headers.get(0).getParent());
        idleUntil(() -> !all(topics, v -> v.getId() == R.id.lesson_title).isEmpty());
        List<View> rows = all(topics, v -> v.getId() == R.id.lesson_title);
        idleFor(1500);
        assertEquals("Solving linear equations", ((TextView) rows.get(0)).getText().toString());
        ((View) rows.get(0).getParent()).performClick();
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
        for (int id : buttons) {
            click(dashboard.findViewById(id));
            opened.add(started());
        }
        assertEquals(Arrays.asList("SchoolWorldActivity", "VocabularyListsActivity", "TestIntroActivity", "ProfileActivity"), opened);
    }
}
