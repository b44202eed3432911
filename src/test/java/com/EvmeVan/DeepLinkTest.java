/*
 * Drives PreNotificationActivity with notification-style extras and with VIEW links, then checks
 * which activities it starts and in what order. `open` builds the activity around an intent and
 * collects every start it causes. `name` reduces a started intent to a short class name or an
 * action. `show` builds the last started screen so that its own start-up runs on the route's
 * extras. The first test covers notification extras and the detour through LoaderActivity once the
 * sync date is gone; the second walks a table of links, checking each target, one extra and, for
 * dialog routes, the dialog shown.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.user.User;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.vocabulary.VocabularyWodActivity;
import com.EvmeVan.ui.webinar.WebinarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notifications' extras and deep links reach their screens through PreNotificationActivity. */
public class DeepLinkTest extends AppTestBase {

    /** Hands PreNotificationActivity this intent, as a notification's tap or the system does; returns what it starts, in order. */
    private List<Intent> open(Intent intent) {
        // Drops starts left over from earlier steps, so the returned list holds only what this
        // intent causes.
        shadowOf(app).clearNextStartedActivities();
        // setClass points the intent at PreNotificationActivity whatever its action or extras, so
        // notification taps and link views are handled alike.
        Robolectric.buildActivity(PreNotificationActivity.class, intent.setClass(app, PreNotificationActivity.class)).setup();
        List<Intent> started = new ArrayList<>();
        idleUntil(() -> {
            // Each pop is inserted at the front, which reverses the pop order; the tests read
            // index 0 as the dashboard started first and the last entry as the route's target.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
            // The collected list survives between polls, so the loop ends as soon as any start has
            // been seen, even one posted after a delay.
            return !started.isEmpty();
        });
        return started;
    }

    private static String name(Intent intent) {
        // Explicit intents keep only the text after the last dot, so ".ui.main.DashboardActivity"
        // becomes "DashboardActivity"; intents without a component, such as a chooser, are named
        // by their action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** The screen the route ends on, started as the system starts it. */
    private static Activity show(List<Intent> started) {
        // The last start is the route's destination; earlier ones sit beneath it on the stack.
        Intent last = started.get(started.size() - 1);
        try {
            // Builds the real class with the very intent it was started with, so a screen that
            // cannot read the extras the route put fails here rather than passing on its name
            // alone.
            return Robolectric.buildActivity(Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class), last).setup().get();
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void notificationExtrasOpenTheirScreensAndStaleContentGoesThroughTheLoader() throws Exception {
        dashboard("notified@mail.example");
        QuestionOfTheDay qod = QuestionOfTheDay.table.getAll().get(0);
        VocabularyDeck deck = VocabularyDeck.table.getAll().get(0);
        // Kept in a variable because the loader case below replays this same tap.
        Intent question = new Intent().putExtra("extra_question_of_the_day", qod).putExtra("extra_arrived_from_notification", true);

        List<String> routes = new ArrayList<>();
        // Five taps: a question, a vocabulary deck with its first flashcard id, the early webinar
        // flag, a deep_link extra, and an empty intent; their targets are checked in this order
        // below, and the empty one ends on the dashboard.
        for (Intent tap : new Intent[]{question, new Intent().putExtra("vocabulary_deck", deck).putExtra("first_flashcard_id", deck.flashcards.getIds().get(0)),
                new Intent().putExtra(WebinarActivity.WEBINAR_NOTIFICATION_EARLY, true), new Intent().putExtra("deep_link", "prep4sat://app/loan"),
                new Intent()}) {
            List<Intent> started = open(tap);
            routes.add(name(started.get(started.size() - 1)));
            // Every route starts the dashboard first, so leaving the target screen lands there.
            assertEquals("DashboardActivity", name(started.get(0)));
            assertTrue(show(started) != null);
        }
        assertEquals(Arrays.asList("QuestionOfTheDayActivity", "VocabularyWodActivity", "WebinarActivity", "LoanMatcherActivity", "DashboardActivity"), routes);

        // Content never synced (an update of an old database drops the date): the loader runs first, then the route.
        LocalStorage.getInstance().remove(LocalStorage.getLastSyncDateKey(false));
        List<Intent> started = open(question);
        assertEquals("LoaderActivity", name(started.get(0)));
        // Runs the loader with the intent it received; it must then start PreNotificationActivity
        // again, which goes on to the question.
        Robolectric.buildActivity(LoaderActivity.class, started.get(0)).setup();
        assertEquals(PreNotificationActivity.class, next().getClass());
        QuestionOfTheDayActivity shown = next(QuestionOfTheDayActivity.class);
        // Matching by id shows that the parcelled question came through the loader and the second
        // routing unchanged.
        assertEquals(qod.getIdValue(), ((QuestionOfTheDay) shown.getIntent().getParcelableExtra("extra_question_of_the_day")).getIdValue());
        // Leaving the question opened from a notification opens the dashboard.
        shown.onBackPressed();
        assertEquals("DashboardActivity", started());
    }

    /** One link, the screen it asks for and one extra it must carry (null: none checked). */
    private static Object[] link(String path, String screen, String extra, Object value) {
        // Positional row of path, expected screen, extra key and expected value; the loop reads it
        // back by index.
        return new Object[]{path, screen, extra, value};
    }

    @Test
    public void eachDeepLinkOpensItsScreenAndAnUnknownOneTheDashboard() throws Exception {
        dashboard("linked@mail.example");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("prep4sat://app/explore"));
        // Checks that the manifest sends this scheme to PreNotificationActivity, which is what
        // makes the system's link taps reach the routes tested here.
        assertEquals(PreNotificationActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Fetched up front; the "university/1/program?...&add=true" link is expected to make this
        // school a top school, which is checked after the loop.
        School school = School.table.getBy(School.properties.id, "1").get(0);
        Object[][] links = {
                link("purchase/premium", "BillingActivity", null, null),
                link("purchase/premium?direct=true", "BillingTranslucentActivity", null, null),
                link("practice/test?auto_generate=true", "TestIntroActivity", "auto_generate", true),
                link("practice/assessment", "DashboardActivity", "assessment_test", true),
                link("practice/current", "DashboardActivity", "current_location", true),
                link("explore", "SchoolWorldActivity", "selectd_tab", 1),
                link("matcher", "SchoolWorldActivity", "selectd_tab", 2),
                link("university", "SchoolWorldActivity", "selectd_tab", 0),
                link("university/1/program?index=2&add=true", "SchoolProfileActivity", "program_argument", 1),
                link("university/1/event?index=1", "SchoolProfileActivity", "event_argument", 0),
                link("university/999", "DashboardActivity", null, null),
                link("matcher/phone", "ShowDialogActivity", "dialog_argument", "phone"),
                link("secure", "ShowDialogActivity", "dialog_argument", "phone_auth"),
                link("tutors/1?sendInfo=true&phone=true", "ShowDialogActivity", "dialog_argument", "tutor_promo"),
                link("rateus?direct=true", "ShowDialogActivity", "dialog_argument", "rate"),
                link("shareus?direct=true", "ShowDialogActivity", "dialog_argument", "share"),
                link("rateus", "RateUsActivity", null, null),
                link("shareus", "ShareUsActivity", null, null),
                link("event/Opened%20a%20link", "DashboardActivity", null, null),
                link("tutors", "TutorListActivity", null, null),
                link("tutors/2", "TutorActivity", "tutor_id", "/api/v1/tutor/2/"),
                link("loan", "LoanMatcherActivity", null, null),
                link("form/a1b2?id=7", "QuestionnaireActivity", "extra_form_id", "7"),
                link("scholarship", "ScholarshipActivity", "is_from_deep_link", true),
                link("intercom", "DashboardActivity", "intercom", true),
                link("live_classes", "WebinarActivity", null, null),
                link("newsfeed/3", "NewsfeedActivity", "post", "3"),
                link("nowhere/at/all", "DashboardActivity", null, null)};
        for (Object[] l : links) {
            String uri = "prep4sat://app/" + l[0];
            List<Intent> started = open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            Intent target = started.get(started.size() - 1);
            // The uri is the assertion message, so a failure names the link that broke.
            assertEquals(uri, l[1], name(target));
            assertEquals(uri, "DashboardActivity", name(started.get(0)));
            // Every target carries the raw link under "deep_link".
            assertEquals(uri, target.getStringExtra("deep_link"));
            // Extras compare as boxed values, so an expected 1 matches an int extra and true a
            // boolean one.
            if (l[2] != null) assertEquals(uri, l[3], target.getExtras().get((String) l[2]));
            // Billing screens are checked only by name and extras; they are not built.
            if (((String) l[1]).startsWith("Billing")) continue;
            Activity screen = show(started);
            // The assessment link lands on the dashboard, which then starts the initial test
            // welcome.
            if (l[0].equals("practice/assessment")) assertEquals("InitialTestWelcomeActivity", started());
            if (l[2] != null && l[2].equals("dialog_argument")) dialogShown(screen, (String) l[3]);
        }
        // Side effects of the links: add=true made school 1 a top school, tutors/1 with sendInfo
        // sent a tutor/contact message, and rateus set the user's is_rate_us.
        assertTrue(SchoolsManager.getInstance().isTopSchool(school));
        assertTrue(backend.outbox.stream().anyMatch(sent -> "tutor/contact".equals(sent.get("to").getAsString())));
        assertEquals(Boolean.TRUE, User.singleton.get().is_rate_us.getValue());
    }

    /** ShowDialogActivity shows the dialog it was asked for: its fragment, or the store or the share chooser. */
    private void dialogShown(Activity screen, String dialog) {
        // Gives the dialog screen time to show its dialog or start the outside intent.
        idleFor(200);
        switch (dialog) {
            case "rate":
                // Rating opens a VIEW intent, and sharing a chooser; neither has a fragment.
                assertEquals(Intent.ACTION_VIEW, started());
                break;
            case "share":
                assertEquals(Intent.ACTION_CHOOSER, started());
                break;
            default:
                // The tutor_promo dialog is tagged "tutor"; the other dialogs are tagged with
                // their argument.
                String tag = dialog.equals("tutor_promo") ? "tutor" : dialog;
                assertNotNull(dialog, ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag));
                // Checks that the dialog is really showing, not only that its fragment was added.
                assertTrue(dialog, ((android.support.v4.app.DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        }
    }
}
