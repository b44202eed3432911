/*
 * Robolectric tests of the dashboard's side menu: opening it from the action bar, the user header,
 * what each item opens, the items' subtitles and the rebuild that Settings can request. Each test
 * stores its dashboard in a field that openMenu and drawUntil use. The drawer is watched by
 * drawing frames while the looper idles, because it only slides as frames are drawn. Each item
 * click is reduced to one string by checking three outcomes in turn: a started intent, the profile
 * dialog fragment or a showing alert's message.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuFragment;
import com.EvmeVan.ui.main.HamburgerMenuItem;
import com.EvmeVan.ui.settings.SettingsActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The side menu, opened with the dashboard's home button. */
public class SideMenuTest extends AppTestBase {

    /**
     * Set at the start of each test before openMenu or drawUntil are called.
     */
    private DashboardActivity dashboard;

    /** Draws frames until done: the drawer slides as frames are drawn, and Robolectric draws none by itself. */
    private void drawUntil(BooleanSupplier done) {
        // A 1×1 bitmap is enough because only the draw passes matter, not the pixels.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            dashboard.getWindow().getDecorView().draw(frame);
            return done.getAsBoolean();
        });
    }

    /** Taps the action bar's home button, which opens the menu. */
    private DrawerLayout openMenu() {
        // The action bar has a platform id, not one in the app's R, so it is looked up by name;
        // its first child is taken as the home button.
        ViewGroup bar = dashboard.getWindow().getDecorView().findViewById(app.getResources().getIdentifier("action_bar", "id", "android"));
        click(bar.getChildAt(0));
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        drawUntil(() -> drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /** What each intent asked for: the screen's class, or the action and address. */
    private static String target(Intent intent) {
        // The greedy pattern removes everything up to the last dot, so
        // "com.EvmeVan.ui.settings.SettingsActivity" gives "SettingsActivity". Intents without a
        // component are described by action and data instead.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void menuShowsTheUserAndEachItemOpensItsScreen() throws Exception {
        dashboard = dashboard("menu@mail.example");
        DrawerLayout drawer = openMenu();
        View menu = dashboard.findViewById(R.id.hamburger_container);
        // The header's test date fills in after the menu opens, so the test waits for it before
        // reading the header.
        idleUntil(() -> !text(menu, R.id.user_test_date).isEmpty());
        // The expected date is formatted by the menu's own function from the user's real test
        // number 1.
        String testDate = HamburgerMenuFragment.Companion.formatTestDate(UserTest.table.getBy(UserTest.TestType.Real, 1).testDate.getValue());
        assertEquals(Arrays.asList("Ada L.", "1300", testDate),
                Arrays.asList(text(menu, R.id.user_name), text(menu, R.id.user_desired_score), text(menu, R.id.user_test_date)));

        ViewGroup list = menu.findViewById(R.id.option_list);
        List<String> opened = new ArrayList<>();
        Intent intent = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only HamburgerMenuItem children are items; any other child of the list is skipped.
            if (!(list.getChildAt(i) instanceof HamburgerMenuItem)) continue;
            click(list.getChildAt(i));
            // The web app and the evaluation form open after the wait for an in-app message (2 s of the looper's clock).
            if (shadowOf(app).peekNextStartedActivity() == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            // The outcomes are checked in order: intent, then the profile fragment, then a showing
            // alert. The latest alert stays reachable after it is dismissed, which is why
            // isShowing is checked.
            intent = shadowOf(app).getNextStartedActivity();
            DialogFragment form = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("profile");
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            opened.add(intent != null ? target(intent) : form != null ? form.getClass().getSimpleName()
                    : alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : null);
            // Dismissing both keeps the next item from being credited with this item's dialog.
            if (form != null) form.dismissAllowingStateLoss();
            if (alert != null) alert.dismiss();
            idleFor(100);
        }
        // Every item opens something, and each of these screens is opened by an item.
        assertFalse(opened.contains(null));
        // A new user has no bookmarks, so the bookmarks item gives the no-bookmark alert message
        // rather than a screen.
        assertTrue(opened.containsAll(Arrays.asList("WebinarActivity", "android.intent.action.VIEW https://SAT.examprep.example/login?src=hamburger_menu_android",
                "SchoolWorldActivity", "BillingActivity", "ProfileEvaluationDialogFragment", "QuestionOfTheDayListActivity",
                app.getString(R.string.no_bookmark_questions), "TutorListActivity", "ScholarshipActivity", "LoanMatcherActivity",
                "android.intent.action.VIEW market://details?id=com.EvmeVan", "ShareUsActivity", "NotificationsSettingsActivity", "SettingsActivity")));

        // The header opens the profile and closes the menu.
        click(menu.findViewById(R.id.profile_layout));
        assertEquals("ProfileActivity", started());
        drawUntil(() -> !drawer.isDrawerVisible(GravityCompat.START));

        // Settings asks for the dashboard to be rebuilt, e.g. after a change of language.
        shadowOf(dashboard).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(SettingsActivity.RECREATE_DASHBOARD, true));
        idleUntil(dashboard::isDestroyed);
        assertFalse(dashboard.isFinishing());
    }

    /** The subtitle of each menu item by its title. */
    private static Map<String, String> badges(ViewGroup list) {
        Map<String, String> badges = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Items without a sub_title view are left out; the map is keyed by each item's title
            // text.
            View sub = list.getChildAt(i).findViewById(R.id.sub_title);
            if (sub != null) badges.put(text(list.getChildAt(i), R.id.title), ((TextView) sub).getText().toString());
        }
        return badges;
    }

    @Test
    public void badgesFollowWhatTheUserHasDoneAndBookmarksOpenOnceThereAreSome() throws Exception {
        dashboard = dashboard("badges@mail.example");
        ViewGroup list = dashboard.findViewById(R.id.option_list);
        Map<String, String> before = badges(list);
        // At first, Bookmarks has an empty subtitle and Scholarship shows "Not set".
        assertEquals(Arrays.asList("", "Not set"), Arrays.asList(before.get("Bookmarks"), before.get("Scholarship")));

        BookmarkedQuestion bookmark = new BookmarkedQuestion(Question.table.getAll().get(0));
        bookmark.is_bookmarked.set(true);
        BookmarkedQuestion.table.add(bookmark);
        LocalStorage.getInstance().set("scholarship_taken_date", "1-2027");
        // Pausing and resuming the dashboard makes the menu rebuild its items with the new
        // bookmark and scholarship date.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        // The menu rebuilds its items a second after the dashboard comes back.
        idleUntil(() -> "1".equals(badges(list).get("Bookmarks")));
        // A stored scholarship date turns the Scholarship subtitle into the done text.
        assertEquals(app.getString(R.string.done_simple), badges(list).get("Scholarship"));
        openMenu();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.title) != null && "Bookmarks".equals(text(list.getChildAt(i), R.id.title))) click(list.getChildAt(i));
        assertEquals("BookmarksListActivity", started());
    }
}
