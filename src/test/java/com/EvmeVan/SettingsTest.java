/*
 * Robolectric tests that drive the Settings screen through its preference list and check what
 * reaches the fake backend, local storage and the intents the app starts. Each test signs up a new
 * user, then builds SettingsActivity either directly or from the dashboard's side menu. The
 * builder stores its controller in the settings field, and fragment(), the tap helpers,
 * pickLanguage and back read from it, so a builder must run first. Taps go through the ListView's
 * item click, so each preference's own click handling runs, and the main looper is idled after
 * each step so that posted work finishes. Dialogs are found by their message text, and e-mails are
 * unwrapped from the chooser that wraps them.
 */
package com.EvmeVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.ui.flatpages.AboutusActivity;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.ShowDialogActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.EvmeVan.ui.settings.SettingsActivity;
import com.EvmeVan.util.Util;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

/** From the side menu's Settings: log out, reset, language, pages, support, phone and address. */
public class SettingsTest extends AppTestBase {

    /**
     * Controller of the Settings screen under test. It is set by settings(String) and
     * chooseLanguage, and each later build replaces it.
     */
    private ActivityController<SettingsActivity> settings;
    /** The intent that opened Settings from the dashboard. */
    private Intent asked;

    /** A new user after the content download opens Settings, as the side menu's item starts it. */
    private SettingsActivity settings(String email) throws Exception {
        signUp(email);
        next(OnBoardingMainActivity.class);
        // Built from a plain intent rather than from the dashboard, so its result goes nowhere.
        // setup() runs create, start and resume, which attaches the preference fragment before any
        // tap.
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        return settings.get();
    }

    private PreferenceFragment fragment() {
        // Settings uses a platform PreferenceFragment, so it lives in getFragmentManager(). The
        // web-page dialogs later in this class are looked up in the support fragment manager
        // instead.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the row of the preference with this key in the list under root. */
    private static void tap(View root, String key) {
        ListView list = root.findViewById(android.R.id.list);
        // Scans adapter positions in order and clicks the first Preference whose key matches;
        // items that are not Preferences are skipped. The row view is built fresh with getView for
        // the click, instead of relying on a child the list has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row has the key, so a renamed or hidden preference fails the test
        // here and not at a later assertion.
        throw new AssertionError("no preference " + key);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, so tasks posted with short delays also run,
        // not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void tap(String key) {
        tap(fragment().getView(), key);
    }

    /** Taps a preference of a sub-screen, which opens in its own dialog. */
    private void tap(String screen, String key) {
        // A nested PreferenceScreen shows its children in its own Dialog once tapped, so the child
        // is searched in that dialog's window and not in the fragment's view.
        tap(screen);
        Dialog dialog = ((PreferenceScreen) fragment().findPreference(screen)).getDialog();
        tap(dialog.getWindow().getDecorView(), key);
    }

    private JsonObject backendUser() {
        // Each test signs up a single user, so the first row of the backend's user table is that
        // user.
        return backend.rows("user").iterator().next();
    }

    /** Waits for the dialog (the platform's or appcompat's) showing this message, then presses this button of it. */
    private static void answer(String message, int button) {
        // Polls until the newest dialog is showing and its android.R.id.message text equals
        // message. Checking isShowing keeps an earlier, dismissed dialog from matching.
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        // button is a platform button id: button1 is the positive answer and button2 the negative
        // one.
        click(ShadowDialog.getLatestDialog().findViewById(button));
        idle();
    }

    /** The e-mail the chooser the app started last offers to send. */
    private Intent mail() {
        // getNextStartedActivity removes the intent from the queue, so a second call to mail()
        // sees the next started activity.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT; the type and action checks
        // run on that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        return mail;
    }

    @Test
    public void logOutSendsPendingDataClearsTheUserAndOpensValuePages() throws Exception {
        settings("out@mail.example");
        UserLessonActivity visit = new UserLessonActivity();
        visit.lesson.setElement(Lesson.table.getAll().get(0));
        visit.is_visited.set(true);
        // A lesson visit not yet sent is the pending data that logout must upload before it clears
        // local tables.
        UserLessonActivity.table.add(visit);
        // A loan type answered in the loan matcher does not pass on to the next user.
        LocalStorage.getInstance().set("loan_type", "0");
        tap("logout");
        next(ValuesPagesActivity.class);
        // Exactly one row on the backend shows the visit was sent before the local table was
        // emptied.
        assertEquals(1, backend.rows("userlessonactivity").size());
        assertNull(LocalStorage.getInstance().get("user_api_key"));
        assertNull(LocalStorage.getInstance().get("loan_type"));
        assertTrue(UserLessonActivity.table.getAll().isEmpty());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void logOutThatCannotSendPendingDataOffersToStayLoggedIn() throws Exception {
        settings("stay@mail.example");
        UserLessonActivity visit = new UserLessonActivity();
        visit.lesson.setElement(Lesson.table.getAll().get(0));
        UserLessonActivity.table.add(visit);
        // With the backend in maintenance the upload fails, and logout stops to ask the user.
        backend.maintenance = true;
        tap("logout");
        // button2, the negative answer, keeps the user logged in: nothing starts, the key stays
        // and the unsent row is kept.
        answer(app.getString(R.string.logout_error_message), android.R.id.button2);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(LocalStorage.getInstance().get("user_api_key") != null);
        assertEquals(1, UserLessonActivity.table.getAll().size());
    }

    @Test
    public void resetCourseRemovesProgressHereAndOnServerAndAsksForANewDashboard() throws Exception {
        settings("reset@mail.example");
        UserLessonActivity done = new UserLessonActivity();
        done.lesson.setElement(Lesson.table.getAll().get(0));
        done.is_completed.set(true);
        done.client_creation_date.set(Util.getUtcDate());
        UserLessonActivity.table.add(done);
        // flush pushes the completed lesson, and the wait makes sure it is on the server, so the
        // reset has a remote row to delete.
        UserLessonActivity.table.flush();
        idleUntil(() -> backend.rows("userlessonactivity").size() == 1);

        tap("reset");
        // The first dialog confirms the reset; the second acknowledges that it has finished.
        answer(app.getString(R.string.reset_dialog_body), android.R.id.button1);
        answer(app.getString(R.string.reset_complete_dialog_body), android.R.id.button1);
        assertTrue(backend.rows("userlessonactivity").isEmpty());
        assertTrue(UserLessonActivity.table.getAll().isEmpty());
        // Going back returns RESULT_OK with RECREATE_DASHBOARD true, which the dashboard uses to
        // rebuild itself with the reset progress.
        settings.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        assertTrue(shadowOf(settings.get()).getResultIntent().getBooleanExtra(SettingsActivity.RECREATE_DASHBOARD, false));
    }

    /** Opens Settings from the dashboard's side menu, picks the language at this place of its list and waits for it to be sent. */
    private void chooseLanguage(DashboardActivity dashboard, int item) {
        click(sideMenuItem(dashboard, R.string.action_settings));
        // The intent is kept so that back() can hand Settings' result to the dashboard with the
        // request it answers.
        asked = shadowOf(app).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, asked).setup();
        pickLanguage(item);
    }

    /** Picks the language at this place of Settings' list; waits for it to be sent and for Settings to be rebuilt. */
    private void pickLanguage(int item) {
        // Changing the language rebuilds Settings, so the controller's get() later returns a new
        // instance. Keeping the old one lets the wait tell when that has happened.
        SettingsActivity before = settings.get();
        tap("language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The list position is the value stored as the user's language: 0, 1 and 2 give English,
        // Simplified and Traditional Chinese in the test below. The wait needs the backend to hold
        // that value and Settings to have been rebuilt.
        idleUntil(() -> backendUser().has("language") && backendUser().get("language").getAsInt() == item && settings.get() != before);
        assertEquals(item, (int) User.singleton.get().language.getValue());
    }

    /** Checks that the user sees the row of Settings' list that shows this text. */
    private void row(String title) {
        // Gives the rebuilt list time to settle before its rows are searched.
        idleFor(300);
        TextView row = find(fragment().getView(), TextView.class, title);
        assertNotNull("no row " + title, row);
        assertSeen(row);
    }

    /** Goes back from Settings; the dashboard gets its result as from the system. Returns the dashboard the user then sees. */
    private DashboardActivity back(DashboardActivity dashboard) {
        settings.get().onBackPressed();
        // Robolectric does not pass results between separately built activities, so the result
        // code and data are delivered to the dashboard by hand.
        shadowOf(dashboard).receiveResult(asked, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        // The dashboard rebuilds itself: the old instance is destroyed and a new DashboardActivity
        // becomes current, and that new one is returned.
        idleUntil(() -> dashboard.isDestroyed() && app.getCurrentActivity() instanceof DashboardActivity);
        DashboardActivity rebuilt = (DashboardActivity) app.getCurrentActivity();
        // The side menu comes back open, as the user left it for Settings; the user closes it.
        ((DrawerLayout) rebuilt.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        idleFor(300);
        return rebuilt;
    }

    /** Checks that the user sees the dashboard's button of this text. */
    private static void seen(DashboardActivity dashboard, String text) {
        Button button = find(dashboard.getWindow().getDecorView(), Button.class, text);
        assertNotNull("no button " + text, button);
        assertSeen(button);
    }

    /**
     * Native graphics and a fixed phone-sized screen give real layout and drawing to the rows and
     * buttons whose visibility is checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void choosingChineseStoresTheLanguageAndRebuildsSettingsAndDashboard() throws Exception {
        DashboardActivity dashboard = dashboard("lang@mail.example");
        // Position 1 gives Simplified Chinese. Position 2 then switches to Traditional Chinese
        // without leaving Settings, and position 0 later returns to English through a second trip
        // from the dashboard.
        chooseLanguage(dashboard, 1);
        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().getLocales().get(0));
        row("关于我们");
        row("语言");
        pickLanguage(2);
        assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().getLocales().get(0));
        row("關於我們");
        row("語言");
        // Each trip back rebuilds the dashboard, so its buttons show the language just chosen.
        dashboard = back(dashboard);
        seen(dashboard, "成績預測");
        seen(dashboard, "學校");

        chooseLanguage(dashboard, 0);
        row("About us");
        row("Language");
        dashboard = back(dashboard);
        seen(dashboard, "Score prediction");
        seen(dashboard, "Schools");
    }

    @Test
    public void aboutShowsTheVersionAndEulaAndPrivacyShowTheirPages() throws Exception {
        SettingsActivity screen = settings("pages@mail.example");
        tap("about");
        AboutusActivity about = next(AboutusActivity.class);
        // The version label is followed by the build's version name, separated by a space.
        assertEquals(app.getString(R.string.version) + " 7.2.3633", ((TextView) about.findViewById(R.id.version)).getText().toString());
        clickCalling(about, "openMail");
        // The about screen's mail goes to the support address, which differs from the one
        // Settings' support row uses below.
        assertArrayEquals(new String[]{"info@support.example"}, mail().getStringArrayExtra(Intent.EXTRA_EMAIL));

        tap("privacy_screen", "eula");
        tap("privacy_screen", "privacy");
        for (String page : new String[]{"eula", "privacy"}) {
            // Each page opens as a support DialogFragment tagged with its preference key and loads
            // its own URL resource in a WebView.
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(page);
            WebView web = dialog.getView().findViewById(R.id.web_dialog_web_view);
            int url = page.equals("eula") ? R.string.eula_url : R.string.privacy_url;
            assertEquals(app.getString(url), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void contactSupportOpensAnEmailToSupport() throws Exception {
        settings("mail@mail.example");
        tap("support");
        // The support row's chooser wraps a mail addressed only to the company address.
        assertArrayEquals(new String[]{"info@company.example"}, mail().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void reportingAFlashcardSendsTheReportAndAThankYouMail() throws Exception {
        signUp("report@mail.example");
        next(OnBoardingMainActivity.class);
        FlashcardSet set = FlashcardSet.table.getBy(Lesson.table.getAll().get(0)).get(0);
        FlashcardsSetActivity cards = Robolectric.buildActivity(FlashcardsSetActivity.class,
                new Intent(app, FlashcardsSetActivity.class).putExtra(FlashcardsSetActivity.FLASHCARD_SET, set)).setup().get();
        // The report item of the flashcard screen opens the contact dialog tagged "contact us" in
        // the support fragment manager.
        shadowOf(cards).clickMenuItem(R.id.report);
        idle();
        Dialog dialog = ((DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("contact us")).getDialog();
        View send = dialog.findViewById(android.R.id.button1);
        // The send button stays disabled until the report has text.
        assertFalse(send.isEnabled());
        ((TextView) dialog.findViewById(R.id.contact_us_text)).setText("The answer is wrong");
        click(send);
        // Sending makes two mails in order: the report to the company address, ending with the
        // user's text, then a thank-you mail to the user.
        idleUntil(() -> backend.outbox.size() == 2);
        JsonObject report = backend.outbox.get(0), thanks = backend.outbox.get(1);
        assertEquals("info@company.example", report.get("to_email").getAsString());
        assertTrue(report.get("html").getAsString().endsWith("The answer is wrong"));
        assertEquals("report@mail.example", thanks.get("to_email").getAsString());
    }

    @Test
    public void phoneAndAddressAreSavedAndShownInTheAccountScreen() throws Exception {
        settings("phone@mail.example");
        tap("account_screen", "phone");
        // peek leaves the intent queued so that next() can still consume it, while asked is kept
        // for delivering the result later.
        Intent asked = shadowOf(app).peekNextStartedActivity();
        ShowDialogActivity host = next(ShowDialogActivity.class);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(ShowDialogActivity.DIALOG_PHONE);
        View form = dialog.getView();
        ((TextView) form.findViewById(R.id.get_phone_country_code)).setText("+1");
        ((TextView) form.findViewById(R.id.get_phone_phone)).setText("555 123-4567");
        ((TextView) form.findViewById(R.id.get_phone_address)).setText("1 Main St");
        ((TextView) form.findViewById(R.id.get_phone_zip)).setText("10001");
        click(form.findViewById(R.id.get_phone_submit));
        idleUntil(host::isFinishing);
        JsonObject user = backendUser();
        // The backend stores the phone number as digits only: "555 123-4567" becomes "5551234567",
        // with the country code held apart.
        assertEquals("5551234567", user.get("phone_number").getAsString());
        assertEquals("1 Main St", user.get("address").getAsString());

        // The result is delivered by hand with RESULT_OK and no data. Settings then rereads the
        // account values into its summaries.
        shadowOf(settings.get()).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        PreferenceScreen account = (PreferenceScreen) fragment().findPreference("account_screen");
        // The summary joins the country code and the digits: "+1" and "5551234567" give
        // "+15551234567".
        assertEquals("+15551234567", account.findPreference("phone").getSummary().toString());
        assertEquals("1 Main St", account.findPreference("address").getSummary().toString());
    }
}
