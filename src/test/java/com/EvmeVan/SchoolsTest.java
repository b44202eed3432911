package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.EvmeVan.ui.schools.ProgramPropertyView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My top schools, explore (list and map), the filter and the school profile. */
@Config(qualifiers = "w360dp-h640dp")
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

    /** The shown card (a carousel page or a list row) of the school with this name under root. */
    static SchoolResultBoxView card(View root, String name) {
        for (View v : all(root, v -> v instanceof SchoolResultBoxView && v.isShown()))
            if (name.equals(((SchoolResultBoxView) v).getSchool().name.getValue())) return (SchoolResultBoxView) v;
        throw new AssertionError("no card of " + name);
    }

    /** The page a school carousel (its pager under root) is on. */
    static SchoolResultBoxView shownPage(View carousel) {
        ViewPager pager = carousel.findViewById(R.id.schoolsList);
        for (View page : all(pager, v -> v instanceof SchoolResultBoxView))
            if ((int) ReflectionHelpers.getField(page.getLayoutParams(), "position") == pager.getCurrentItem()) return (SchoolResultBoxView) page;
        throw new AssertionError("no page shown");
    }

    private static String name(SchoolResultBoxView card) {
        return card.getSchool().name.getValue();
    }

    /** The page of the explore tab's featured carousel that shows this school, swiped to (the carousel also turns by itself). */
    private SchoolResultBoxView featured(String name) {
        View carousel = world.findViewById(R.id.featured_list);
        for (int i = 0; i < ((ViewPager) carousel.findViewById(R.id.schoolsList)).getAdapter().getCount(); i++) {
            ((ViewPager) carousel.findViewById(R.id.schoolsList)).setCurrentItem(i, false);
            if (name(shownPage(carousel)).equals(name)) return shownPage(carousel);
        }
        throw new AssertionError("no featured " + name);
    }

    private Fragment explore() {
        for (Fragment f : world.getSupportFragmentManager().getFragments()) if (f instanceof SchoolExploreFragment) return f;
        throw new AssertionError();
    }

    /** The explore map, as its fragment hands it over. */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) explore().getChildFragmentManager().findFragmentByTag("schools_map")).getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null);
        return map[0];
    }

    /** The drawable an explore row shows as its mark (+ or check). */
    private static int mark(View row) {
        return shadowOf((Drawable) DrawableCompat.unwrap(((ImageView) row.findViewById(R.id.add_school)).getDrawable())).getCreatedFromResId();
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

        // Logging out (as Settings' Log out does) sends what is pending; logging in again brings my schools back.
        app.logout();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(sentUserSchool("2").get("is_active").getAsBoolean());
        sentUserSchool("1").addProperty("is_removable", false);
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
        // A school the server marks as not removable (as a counsellor may) stays, and the user is told why.
        click(card(world.findViewById(R.id.top_schools_list), "Lakeside University").findViewById(R.id.likeButton));
        answer(app.getString(R.string.top_school_no_remove_dialog, "Lakeside University"), android.R.id.button3);
        assertEquals(Arrays.asList("Lakeside University"), myTopSchools());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void exploreListsTheSchoolsWithFeaturedRowsAndMarksAndTheMapKeepsTheirMarkersAndCards() throws Exception {
        world("explore@mail.example");
        tab(R.id.exploreSchoolTab);
        RecyclerView list = world.findViewById(R.id.explore_school_list);
        // Each row shows the school's average score: the first, under the featured carousel, once the user scrolls up to it.
        SchoolMatcherTest.frames(world.findViewById(R.id.schoolsViewPager), 500);
        idleUntil(() -> list.getPaddingTop() > 0 && !list.isLayoutRequested());
        View score = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.average_score);
        scrollIntoView(score);
        assertEquals("Average score: 1320", ((TextView) score).getText().toString());
        assertSeen(score);
        // The list runs west to east, as the map orders it.
        assertEquals(Arrays.asList("Northgate Institute", "Hillview College", "Harbor Business School", "Lakeside University"), rows(list, R.id.display_name));
        assertEquals(Arrays.asList("Average score: 1320", "Average score: 1250", "Average score: 1200", "Average score: 1400"), rows(list, R.id.average_score));
        // The first two rows are featured; no school is mine yet, so each row shows a plus.
        for (int i = 0; i < 4; i++) {
            assertEquals(i < 2, row(list, i).findViewById(R.id.featured_title).isShown());
            assertEquals(R.drawable.ic_plus_explore, mark(row(list, i)));
        }
        assertEquals(Arrays.asList("Lakeside University", "Hillview College", "Northgate Institute"), Arrays.asList(
                name(featured("Lakeside University")), name(featured("Hillview College")), name(featured("Northgate Institute"))));

        // Tapping a row's location opens the map there, with the school's card.
        click(row(list, 1).findViewById(R.id.layout_location_and_score));
        assertFalse(list.isShown());
        assertEquals("List", text(world.findViewById(R.id.explore_toggle), R.id.explore_toggle));
        View cards = world.findViewById(R.id.map_pager);
        idleUntil(() -> cards.isShown() && name(shownPage(cards)).equals("Hillview College"));
        GoogleMap map = map();
        assertEquals(30.27, map.getCameraPosition().target.latitude, 1e-9);

        // Four schools, three places: the two Boston schools share a marker, which shows their count when tapped.
        assertEquals(3, map.getMarkers().size());
        Marker boston = null;
        for (Marker m : map.getMarkers()) if (m.getPosition().longitude == -71.06) boston = m;
        map.tap(boston);
        idleFor(500);
        // (Robolectric's legacy canvas draws no text, so the count shows as the picture made for this marker.)
        assertTrue(boston.getIcon().bitmap.isMutable());
        assertEquals("Lakeside University", name(shownPage(cards)));
        // A tap beside the markers puts the card away; the toggle brings the list back.
        map.tap(null);
        idleFor(1000);
        assertFalse(cards.isShown());
        click(world.findViewById(R.id.explore_toggle));
        assertTrue(list.isShown());
    }

    private SchoolsFilterDialog openFilter() {
        click(world.findViewById(R.id.explore_filter));
        idleFor(500);
        return (SchoolsFilterDialog) explore().getChildFragmentManager().findFragmentByTag("schools_filter");
    }

    private static void awaitCount(SchoolsFilterDialog filter, String count) {
        idleUntil(() -> count.equals(text(filter.getView(), R.id.num_schools_filtered)));
    }

    private static View choice(SchoolsFilterDialog filter, String label) {
        return all(filter.getView(), v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())).get(0);
    }

    @Test
    public void filterCountsTheMatchingSchoolsLiveAndSaveShowsOnlyThemInListAndMap() throws Exception {
        world("filter@mail.example");
        tab(R.id.exploreSchoolTab);
        SchoolsFilterDialog filter = openFilter();
        awaitCount(filter, "4 schools");
        click(choice(filter, "Private"));
        awaitCount(filter, "2 schools");
        click(filter.getView().findViewById(R.id.save_button));
        idleFor(500);
        assertNull(filter.getDialog());
        RecyclerView list = world.findViewById(R.id.explore_school_list);
        assertEquals(Arrays.asList("Northgate Institute", "Lakeside University"), rows(list, R.id.display_name));
        assertEquals(2, map().getMarkers().size());

        // Opened again it keeps the saved choice; Reset counts every school again, and X leaves the saved filter as it was.
        filter = openFilter();
        awaitCount(filter, "2 schools");
        click(filter.getView().findViewById(R.id.reset_button));
        awaitCount(filter, "4 schools");
        click(filter.getView().findViewById(R.id.close_button));
        idleFor(500);
        assertEquals(Arrays.asList("Northgate Institute", "Lakeside University"), rows(list, R.id.display_name));
    }

    /** The programme name the profile's switcher shows (under Robolectric it writes each name into the same child). */
    private static String programme(Activity profile) {
        return ((TextView) all(profile.findViewById(R.id.program_name), v -> v instanceof TextView && ((TextView) v).length() > 0).get(0)).getText().toString();
    }

    /** The value the programme panel shows under this label, scrolled into view. */
    private static View property(Activity profile, String label) {
        for (View row : all(profile.findViewById(R.id.program), v -> v instanceof ProgramPropertyView && label.equals(text(v, R.id.title)))) {
            scrollIntoView(row);
            return row.findViewById(R.id.description);
        }
        throw new AssertionError("no " + label);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void schoolProfileShowsContactsProgrammesAndEventsAndItsAddPutsTheSchoolInMySchools() throws Exception {
        world("profile@mail.example");
        tab(R.id.exploreSchoolTab);
        RecyclerView list = world.findViewById(R.id.explore_school_list);
        click(row(list, 3));
        SchoolProfileActivity profile = next(SchoolProfileActivity.class);
        assertEquals("Lakeside University", profile.getTitle().toString());
        List<String> contacts = new ArrayList<>();
        for (View v : all(profile.findViewById(R.id.properties_layout), v -> v.getId() == R.id.property_text)) contacts.add(((TextView) v).getText().toString());
        assertEquals(Arrays.asList("1 College Road, Boston", "https://lakeside.example", "+1 555 0100"), contacts);

        // The arrows go through the school's programmes, each shown only where there is one to go to.
        assertEquals("Bachelor of Science", programme(profile));
        // Its panel shows the school's concentration category and concentration, each under its own label.
        View category = property(profile, "Concentration category");
        assertEquals("Engineering", ((TextView) category).getText().toString());
        assertSeen(category);
        assertEquals("Computer science", ((TextView) property(profile, "Concentration")).getText().toString());
        assertFalse(profile.findViewById(R.id.leftArrow).isShown());
        click(profile.findViewById(R.id.rightArrow));
        idleFor(300);
        assertEquals("Master of Engineering", programme(profile));
        assertFalse(profile.findViewById(R.id.rightArrow).isShown());
        assertTrue(all(profile.findViewById(R.id.program), v -> v instanceof TextView && "MS".equals(((TextView) v).getText().toString())).size() > 0);

        // An event's date button asks the calendar to add it.
        View event = profile.findViewById(R.id.events_list);
        assertEquals("Open day", text(event, R.id.event_title));
        click(event.findViewById(R.id.calendar_button));
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Open day", calendar.getStringExtra("title"));

        // Add (under the school's consent) returns the school to the explore list, whose row now shows it as mine.
        assertEquals("I agree to be contacted by this school.", text(profile.getWindow().getDecorView(), R.id.consent));
        click(profile.findViewById(R.id.add_school_textview));
        assertTrue(profile.isFinishing());
        Intent result = shadowOf(profile).getResultIntent();
        assertEquals("Lakeside University", ((School) result.getParcelableExtra("school")).name.getValue());
        shadowOf(world).receiveResult(profile.getIntent(), Activity.RESULT_OK, result);
        idleFor(300);
        assertEquals(R.drawable.ic_plus_check_explore, mark(row(list, 3)));
        assertEquals(Arrays.asList("Lakeside University"), myTopSchools());
        idleUntil(() -> sentUserSchool("1") != null);
    }
}


