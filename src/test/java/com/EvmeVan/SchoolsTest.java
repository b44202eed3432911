package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.EvmeVan.ui.schools.SchoolExploreFragment;
import com.EvmeVan.ui.schools.SchoolProfileActivity;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsFilterDialog;
import com.EvmeVan.ui.schools.results.SchoolResultBoxView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Issue 15, jobs 39-41 and 43: my top schools, explore (list and map), the filter and the school profile. */
public class SchoolsTest extends AppTestBase {

    private SchoolWorldActivity world;

    /** A new user opens the schools screen with the dashboard's Schools button. */
    private SchoolWorldActivity world(String email) throws Exception {
        DashboardActivity dashboard = dashboard(email);
        click(dashboard.findViewById(R.id.schools_button));
        world = next(SchoolWorldActivity.class);
        idleFor(1000);
        return world;
    }

    private void tab(int id) {
        click(world.findViewById(id));
        idleFor(500);
    }

    static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(all(((ViewGroup) root).getChildAt(i), test));
        return found;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown card (a carousel page or a list row) of the school with this name under root. */
    static SchoolResultBoxView card(View root, String name) {
        for (View v : all(root, v -> v instanceof SchoolResultBoxView && v.isShown()))
            if (name.equals(((SchoolResultBoxView) v).getSchool().name.getValue())) return (SchoolResultBoxView) v;
        List<String> seen = new ArrayList<>();
        for (View v : all(root, v -> v instanceof SchoolResultBoxView)) seen.add(((SchoolResultBoxView) v).getSchool().name.getValue() + v.isShown());
        throw new AssertionError("no card of " + name + " in " + seen);
    }

    /** The page of the explore tab's featured carousel that shows this school, swiped to (the carousel also turns by itself). */
    private SchoolResultBoxView featured(String name) {
        ViewPager pager = world.findViewById(R.id.featured_list).findViewById(R.id.schoolsList);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idleFor(100);
            View page = all(pager, v -> v instanceof SchoolResultBoxView && ((SchoolResultBoxView) v).getSchool().name.getValue().equals(name)).get(0);
            if (page.getLeft() == pager.getScrollX()) return (SchoolResultBoxView) page;
        }
        throw new AssertionError("no featured " + name);
    }

    /** The names shown in the rows of a school list (its recycler view), scrolled through as a user does. */
    static List<String> rows(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(text(row(list, i), nameId));
        return names;
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idleFor(200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The heart a school card shows: filled when the school is one of mine. */
    static String heart(View card) {
        return ((TextView) ((ViewGroup) card.findViewById(R.id.likeButton)).getChildAt(0)).getText().toString();
    }

    /** Waits for the dialog showing this message, then presses this button of it (or Back with 0). */
    static void answer(String message, int button) {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (button == 0) dialog.onBackPressed();
        else click(dialog.findViewById(button));
        idleFor(300);
    }

    private List<String> myTopSchools() {
        tab(R.id.topSchoolTab);
        RecyclerView list = (RecyclerView) ((ViewGroup) world.findViewById(R.id.top_schools_list)).getChildAt(0);
        return rows(list, R.id.school_name);
    }

    private JsonObject sentUserSchool(String school) {
        for (JsonObject row : backend.rows("userschool"))
            if (row.get("school").getAsString().endsWith("/school/" + school + "/")) return row;
        return null;
    }

    @Test
    public void myTopSchoolsTakeASchoolAfterItsConsentLoseItByTheHeartAndComeBackAfterANewLogIn() throws Exception {
        world("top@mail.example");
        tab(R.id.exploreSchoolTab);
        String consent = "I agree to be contacted by this school.";
        // Backing out of the consent leaves the heart empty and the list as it was.
        click(featured("Lakeside University").findViewById(R.id.likeButton));
        answer(consent, 0);
        assertEquals("\u2661", heart(featured("Lakeside University")));
        assertEquals(Arrays.asList(), myTopSchools());
        assertTrue(world.findViewById(R.id.top_schools_empty).isShown());

        tab(R.id.exploreSchoolTab);
        for (String name : new String[]{"Lakeside University", "Hillview College"}) {
            click(featured(name).findViewById(R.id.likeButton));
            answer(consent, android.R.id.button1);
        }
        assertEquals(Arrays.asList("Lakeside University", "Hillview College"), myTopSchools());
        assertFalse(world.findViewById(R.id.top_schools_empty).isShown());
        idleUntil(() -> sentUserSchool("2") != null);
        assertEquals(consent, sentUserSchool("1").get("consent").getAsString());

        // The heart of a row in my schools takes the school off.
        click(card(world.findViewById(R.id.top_schools_list), "Hillview College").findViewById(R.id.likeButton));
        assertEquals(Arrays.asList("Lakeside University"), myTopSchools());

        // Logging out sends what is pending; logging in again brings my schools back.
        app.logout();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(sentUserSchool("2").get("is_active").getAsBoolean());
        clickCalling(next(ValuesPagesActivity.class), "signIn");
        Activity account = next(UserAccountActivity.class);
        type(account, R.id.email_address, "top@mail.example");
        type(account, R.id.password, "secret12");
        click(account.findViewById(R.id.submit_button));
        next();
        DashboardActivity dashboard = next(DashboardActivity.class);
        click(dashboard.findViewById(R.id.schools_button));
        world = next(SchoolWorldActivity.class);
        assertEquals(Arrays.asList("Lakeside University"), myTopSchools());
    }
}
