package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuItem;
import com.EvmeVan.ui.main.PracticeSelectorFragment;
import com.EvmeVan.ui.main.ProfileActivity;
import com.EvmeVan.ui.main.SmartGuideFragment;
import com.EvmeVan.ui.main.roadviewsteps.ActionStep;
import com.EvmeVan.ui.main.roadviewsteps.CoffeeBreakStep;
import com.EvmeVan.ui.main.roadviewsteps.LessonStep;
import com.EvmeVan.ui.main.roadviewsteps.QuizStep;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingUserInfoActivity;
import com.google.gson.JsonObject;
import com.quaroren.RoadStep;
import com.quaroren.RoadView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issues 12-17: the dashboard's road, filter and location, topics, top panel, side menu and profile. */
public class DashboardTest extends AppTestBase {

    private DashboardActivity dashboard;
    private RoadView road;

    private DashboardActivity dashboard(String email) throws Exception {
        signUp(email);
        clickCalling(next(OnBoardingMainActivity.class), "startOnboarding");
        dashboard = (DashboardActivity) finishOnboarding(next(OnBoardingUserInfoActivity.class), steps -> { });
        road = dashboard.findViewById(R.id.study_road);
        idleUntil(() -> road.getStepsCount() > 0);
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

    /** The class of the activity the app asked for last (without starting it). */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : intent.getAction();
    }

    private void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void roadShowsEachKindOfStepWithItsMarksAndOpensTheReachedLesson() throws Exception {
        dashboard("road@mail.example");
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < road.getStepsCount(); i++) kinds.add(road.getStep(i).getClass());
        assertEquals(Arrays.asList(LessonStep.class, LessonStep.class, QuizStep.class, CoffeeBreakStep.class, ActionStep.class,
                LessonStep.class, LessonStep.class, ActionStep.class, LessonStep.class, ActionStep.class), kinds);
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
        assertEquals(7, road.getStepsCount());
    }

    @Test
    public void topicsListTheSectionsWithTheirCompletionAndOpenALesson() throws Exception {
        dashboard("topics@mail.example");
        click(dashboard.findViewById(R.id.browse_topics_button));
        ViewGroup topics = dashboard.findViewById(R.id.topics_list);
        idleUntil(() -> topics.isShown());
        List<String> sections = new ArrayList<>();
        List<View> headers = new ArrayList<>();
        collect(topics, R.id.section_title, headers);
        for (View title : headers) sections.add(((TextView) title).getText().toString());
        assertEquals(Arrays.asList("Algebra", "Geometry", "Reading", "Writing"), sections);
        List<View> percents = new ArrayList<>();
        collect(topics, R.id.section_percentage_text, percents);
        assertEquals("0%", ((TextView) percents.get(0)).getText().toString());

        click((View) headers.get(0).getParent());
        List<View> rows = new ArrayList<>();
        idleUntil(() -> { rows.clear(); collect(topics, R.id.lesson_title, rows); return rows.size() > 0; });
        idleFor(1500);
        assertEquals("Solving linear equations", ((TextView) rows.get(0)).getText().toString());
        ((View) rows.get(0).getParent()).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("PracticeSelectorActivity", intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(Lesson.table.getAll().get(0).getIdValue(), intent.getStringExtra("lesson_id"));
    }

    private static void collect(View view, int id, List<View> into) {
        if (view.getId() == id) into.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), id, into);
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

    @Test
    public void everySideMenuItemOpensItsScreen() throws Exception {
        dashboard("menu@mail.example");
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        idleUntil(() -> drawer.isDrawerOpen(dashboard.findViewById(R.id.hamburger_container)));
        assertEquals("Ada", ((TextView) dashboard.findViewById(R.id.user_name)).getText().toString());
        ViewGroup items = dashboard.findViewById(R.id.option_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (!(items.getChildAt(i) instanceof HamburgerMenuItem)) continue;
            AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
            items.getChildAt(i).performClick();
            FragmentManager fm = dashboard.getSupportFragmentManager();
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != old
                    || fm.findFragmentByTag("profile") != null);
            if (shadowOf(app).peekNextStartedActivity() != null) opened.add(started());
            else if (ShadowAlertDialog.getLatestAlertDialog() != old) { opened.add("no bookmarks"); ShadowAlertDialog.getLatestAlertDialog().dismiss(); }
            else { opened.add("profile evaluation"); ((DialogFragment) fm.findFragmentByTag("profile")).dismiss(); fm.executePendingTransactions(); }
        }
        assertEquals(Arrays.asList("WebinarActivity", Intent.ACTION_VIEW, "SchoolWorldActivity", "SchoolWorldActivity", "BillingActivity",
                "profile evaluation", "QuestionOfTheDayListActivity", "no bookmarks", "TutorListActivity", "ScholarshipActivity",
                "LoanMatcherActivity", Intent.ACTION_VIEW, "ShareUsActivity", "NotificationsSettingsActivity", "SettingsActivity"), opened);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picked picture as a device does
    public void profileEditsNameAvatarAndDesiredScore() throws Exception {
        dashboard("profile@mail.example");
        click(dashboard.findViewById(R.id.user_photo));
        ProfileActivity profile = next(ProfileActivity.class);
        type(profile, R.id.profile_username, "A");
        assertNotNull(((TextView) profile.findViewById(R.id.profile_username)).getError());
        type(profile, R.id.profile_username, "Ada L");

        // The avatar: a picture picked from the gallery is uploaded, and its address stored.
        click(profile.findViewById(R.id.profile_image));
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        File png = new File(profile.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idleUntil(() -> User.singleton.get().avatar.getValue() != null);

        // The desired score: the picker's value replaces the row's text.
        RecyclerView rows = profile.findViewById(R.id.profile_list);
        click(rows.getLayoutManager().findViewByPosition(4));
        idleUntil(() -> profile.getSupportFragmentManager().findFragmentByTag("score") != null);
        AlertDialog picker = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("score")).getDialog();
        List<View> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), -1, wheels);
        for (View wheel : wheels) if (wheel instanceof NumberPicker) ((NumberPicker) wheel).setValue(((NumberPicker) wheel).getMaxValue());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView score = rows.getLayoutManager().findViewByPosition(4).findViewById(R.id.profile_row_text);
        assertEquals("1600", score.getText().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(profile);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(profile);
        idleUntil(() -> {
            for (JsonObject user : backend.rows("user"))
                if ("Ada L".equals(user.get("nickname").getAsString()) && user.get("avatar").getAsString().contains("utilities/upload/")) return true;
            return false;
        });
        idleUntil(() -> backend.rows("usertest").stream().anyMatch(t -> t.has("target_score") && t.get("target_score").getAsInt() == 1600));
    }
}
