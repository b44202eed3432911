/*
 * Drives sign-up and log-in end to end under Robolectric and checks both what the app keeps
 * locally and what the test backend holds. Each test starts the app with launch(), takes each new
 * screen with next(), fills fields with type() and click(), then asserts on the started activity's
 * extras, User.singleton, LocalStorage and backend rows. Accounts that must already exist are
 * created by posting straight to the backend over HTTP, outside the app. Facebook is played by
 * building the login result its SDK expects and feeding it back to the account screen; Google by
 * ShadowGoogleAuthUtil plus an account added to the shadow AccountManager.
 */
package com.EvmeVan;

import static android.Manifest.permission.GET_ACCOUNTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.account.ChangePasswordFragment;
import com.EvmeVan.ui.account.FacebookEmailFragment;
import com.EvmeVan.ui.account.ForgotPasswordFragment;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.ShowDialogActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.EvmeVan.util.Deeplinking;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Value pages, sign-up and log-in by e-mail, Facebook and Google, forgotten password, phone check. */
public class AccountTest extends AppTestBase {

    /** Google Play services' token service, which Robolectric has not: it grants a token for the account asked. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope, Bundle extras) {
            return "google-token-" + accountName;
        }
    }

    /**
     * Creates server-side state without going through the app. setDoOutput makes HttpURLConnection
     * send a POST with the JSON as its body, and getResponseCode sends it and returns the status,
     * such as 201 when a user is created, or 200 and 401 for a right and a wrong log-in. The
     * response body is not read.
     */
    private int post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    /**
     * Scans the backend's user rows in order and matches the e-mail exactly, so case counts.
     * Returns null when no row matches; a row without an email member makes get return null and
     * the call throw.
     */
    private JsonObject backendUser(String email) {
        for (JsonObject u : backend.rows("user")) if (email.equals(u.get("email").getAsString())) return u;
        return null;
    }

    /**
     * The button name is the method clickCalling invokes on the value-pages screen, "register" or
     * "signIn" in these tests. The one used decides the account screen's mode, as the sign-up
     * label in the Google test shows.
     */
    private UserAccountActivity openAccount(String button) throws Exception {
        launch();
        clickCalling(next(ValuesPagesActivity.class), button);
        return next(UserAccountActivity.class);
    }

    /** The form showing in the account screen, once it is up. */
    private static <T extends Fragment> View form(FragmentActivity account, Class<T> type) {
        // Waits until the centre container holds a resumed fragment of the requested type, so its
        // view exists before it is read. A fragment of another type, such as the form being
        // replaced, keeps the wait going.
        idleUntil(() -> {
            Fragment f = account.getSupportFragmentManager().findFragmentById(R.id.center_container);
            return type.isInstance(f) && f.isResumed();
        });
        // Returns the form's own root view so that callers look up ids such as email_address and
        // submit_button inside this form, and not elsewhere in the activity, where other forms use
        // the same ids.
        return account.getSupportFragmentManager().findFragmentById(R.id.center_container).getView();
    }

    /**
     * Checks only the latest alert dialog, and its message must equal the text exactly.
     * String.valueOf turns a missing message into "null", which never matches.
     */
    private static void awaitDialog(String message) {
        idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    /**
     * Fills in the e-mail sign-in form and returns the LoaderActivity started after a successful
     * log-in; callers check that activity's intent.
     */
    private LoaderActivity logIn(String email, String password) throws Exception {
        Activity account = openAccount("signIn");
        type(account, R.id.email_address, email);
        type(account, R.id.password, password);
        click(account.findViewById(R.id.submit_button));
        return next(LoaderActivity.class);
    }

    /**
     * Fakes a leftward drag across most of the pager. For a pager 1000 px wide the down is at
     * x=900, ten moves 20 ms apart reach 820, 740 … 100, and the up lands at x=100 at 220 ms, an
     * 800 px drag. All events share the down time t, so the pager reads them as one gesture.
     */
    private static void swipeToNextPage(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() * 0.9f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.08f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        idleUntil(() -> true);
    }

    @Test
    public void valuePagesTourSwipesThroughFourPagesWithHeaderAndIndicator() throws Exception {
        launch();
        ValuesPagesActivity tour = next(ValuesPagesActivity.class);
        ViewPager pager = tour.findViewById(R.id.pager);
        TextSwitcher header = tour.findViewById(R.id.header_text);
        View indicator = tour.findViewById(R.id.page_indicator);
        String[] headers = tour.getResources().getStringArray(R.array.value_page_headers);
        // The adapter and the indicator's count field, read by reflection, must both report four
        // pages.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, (int) ReflectionHelpers.getField(indicator, "count"));
        for (int page = 0; page < 4; page++) {
            // Page 0 shows without a swipe, and each later page takes one swipe. After each, the
            // pager, the indicator's selected field and the header must all point at the same
            // page.
            if (page > 0) swipeToNextPage(pager);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, (int) ReflectionHelpers.getField(indicator, "selected"));
            // Each header is a format string that takes the test name and may hold HTML. Rendering
            // it with Html.fromHtml and keeping the plain text makes it comparable with what the
            // TextView shows.
            String expected = Html.fromHtml(String.format(headers[page], tour.getString(R.string.test_name))).toString();
            // Robolectric's ViewAnimator shadow keeps its own displayed child, so the text is looked for in either view.
            String shown = ((TextView) header.getChildAt(0)).getText() + "|" + ((TextView) header.getChildAt(1)).getText();
            assertTrue(shown, shown.contains(expected));
        }
        // Register is invoked from the last page and must open the account screen.
        clickCalling(tour, "register");
        next(UserAccountActivity.class);
    }

    @Test
    public void signUpWithATakenEmailIsRefused() throws Exception {
        // The e-mail is taken beforehand, directly in the backend. The 201 confirms the row exists
        // before the app tries the same address with another password.
        assertEquals(201, post("user/", "{\"email\":\"ada@mail.example\",\"password\":\"secret12\"}"));
        Activity account = openAccount("register");
        type(account, R.id.first_name, "Ada");
        type(account, R.id.last_name, "Byron");
        type(account, R.id.email_address, "ada@mail.example");
        type(account, R.id.password, "other-secret");
        click(account.findViewById(R.id.submit_button));
        awaitDialog(app.getString(R.string.email_already_exist));
        // No activity may start after the refusal, and the backend must still hold only the one
        // seeded user.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, backend.rows("user").size());
    }

    @Test
    public void logInWithEmailStoresTheAccountAndOpensTheLoader() throws Exception {
        // The seeded names let the test check that the log-in copies the server's profile into the
        // local user.
        assertEquals(201, post("user/", "{\"email\":\"ada@mail.example\",\"password\":\"secret12\",\"first_name\":\"Ada\",\"last_name\":\"Lovelace\"}"));
        // getBooleanExtra defaults to false, so this fails if the loader was started without
        // is_login.
        assertTrue(logIn("ada@mail.example", "secret12").getIntent().getBooleanExtra("is_login", false));
        User user = User.singleton.get();
        // The local resource_uri must equal the backend row's, which ties the stored account to
        // that server record. An API key must also have been kept in LocalStorage.
        assertEquals(backendUser("ada@mail.example").get("resource_uri").getAsString(), user.resource_uri.getValue());
        assertEquals("Ada", user.first_name.getValue());
        assertTrue(LocalStorage.getInstance().get("user_api_key") != null);
    }

    /** What Facebook's login screen hands back to the SDK when the person logs in and shares no e-mail. */
    private static Intent facebookLogsIn(Intent started, String userId) throws Exception {
        // Reads back the login request the SDK put in the started intent, so the result answers
        // that same request. The token grants only public_profile, so no e-mail comes with it. The
        // result is made with the SDK's own LoginClient.Result.createTokenResult, reached by
        // reflection, and stored under the key the SDK's login fragment reads.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-" + userId, FacebookSdk.getApplicationId(), userId,
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(Class.forName("com.facebook.login.LoginClient$Request"), request), ClassParameter.from(AccessToken.class, token));
        Bundle extras = new Bundle();
        extras.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) result);
        return new Intent().putExtras(extras);
    }

    /** Taps the account screen's Facebook button; Facebook's login screen and its Graph API answer for this person. */
    private void facebookLogIn(UserAccountActivity account, String userId) throws Exception {
        // Clicking must start FacebookActivity. The built result is then delivered to the account
        // screen as a RESULT_OK answer, and the current Profile is set with the names the tests
        // later find on the user.
        click(account.findViewById(R.id.facebook_fragment_button));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(account).receiveResult(started, Activity.RESULT_OK, facebookLogsIn(started, userId));
        Profile.setCurrentProfile(new Profile(userId, "Ada", null, "Lovelace", "Ada Lovelace", null));
    }

    @Test
    public void facebookSignUpAsksForTheEmailFacebookDidNotGiveAndTheNextLogInKnowsThePerson() throws Exception {
        UserAccountActivity account = openAccount("register");
        // The same user id 4242 is used again for the second log-in, so both log-ins present the
        // same Facebook person.
        facebookLogIn(account, "4242");
        View emailForm = form(account, FacebookEmailFragment.class);
        ((TextView) emailForm.findViewById(R.id.email_address)).setText("ada@fb.example");
        click(emailForm.findViewById(R.id.submit_button));
        // The e-mail comes from the form and the last name from the Profile, and the backend row
        // gets the first name, so all three sources meet in one account.
        assertTrue(next(LoaderActivity.class).getIntent().getBooleanExtra("is_signup", false));
        assertEquals("ada@fb.example", User.singleton.get().email.getValue());
        assertEquals("Lovelace", User.singleton.get().last_name.getValue());
        assertEquals("Ada", backendUser("ada@fb.example").get("first_name").getAsString());

        // The new user's points reach the server; the user logs out and comes back with Facebook.
        next(OnBoardingMainActivity.class);
        // Waits for the new user's single points audit to reach the server. The creation date is
        // kept to show later that the second log-in reuses the account rather than recreating it.
        idleUntil(() -> backend.rows("pointsaudit").size() == 1);
        String created = backendUser("ada@fb.example").get("creation_date").getAsString();
        LtgApp.getInstance().logout();
        clickCalling(next(ValuesPagesActivity.class), "signIn");
        // After logout the local points audit table is empty, so the count of 1 checked at the end
        // must come back from the server.
        assertEquals(0, (int) PointsAudit.table.getCount());
        // No e-mail form is expected this time: the Facebook id is already known, and the loader
        // opens in log-in mode.
        facebookLogIn(next(UserAccountActivity.class), "4242");
        assertTrue(next(LoaderActivity.class).getIntent().getBooleanExtra("is_login", false));
        next(OnBoardingMainActivity.class);
        assertEquals(created, backendUser("ada@fb.example").get("creation_date").getAsString());
        assertEquals(1, (int) PointsAudit.table.getCount());
    }

    @Test
    public void facebookLogInWithTheEmailOfAPasswordAccountIsRefused() throws Exception {
        assertEquals(201, post("user/", "{\"email\":\"ada@mail.example\",\"password\":\"secret12\"}"));
        // A password account already owns the address. Its creation date is kept to show below
        // that the Facebook attempt left the row untouched.
        String created = backendUser("ada@mail.example").get("creation_date").getAsString();
        UserAccountActivity account = openAccount("signIn");
        // Facebook id 4343 is new, so the app asks for an e-mail, and the address given belongs to
        // the password account.
        facebookLogIn(account, "4343");
        View emailForm = form(account, FacebookEmailFragment.class);
        ((TextView) emailForm.findViewById(R.id.email_address)).setText("ada@mail.example");
        click(emailForm.findViewById(R.id.submit_button));
        awaitDialog("A user with this email already exists.");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(created, backendUser("ada@mail.example").get("creation_date").getAsString());
    }

    @Test
    @Config(shadows = ShadowGoogleAuthUtil.class, qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void googleSignUpOfANewPersonCreatesTheAccount() throws Exception {
        // The device has one Google account of type com.google, which the app reads once
        // GET_ACCOUNTS is granted.
        shadowOf(AccountManager.get(app)).addAccount(new Account("grace@gmail.example", "com.google"));
        UserAccountActivity account = openAccount("register");
        TextView google = account.findViewById(R.id.google_login_button_fragment);
        // Opened through register, the button carries the sign-up label.
        assertEquals(app.getString(R.string.google_signup_button), google.getText().toString());
        assertSeen(google);
        click(google);
        ShadowActivity.PermissionsRequest asked = shadowOf(account).getLastRequestedPermission();
        assertEquals(GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog: the person allows
        // The test plays the system's answer itself: grantPermissions makes later permission
        // checks pass, and onRequestPermissionsResult hands the app a granted result for the
        // request code it used.
        shadowOf(app).grantPermissions(GET_ACCOUNTS);
        account.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(next(LoaderActivity.class).getIntent().getBooleanExtra("is_signup", false));
        assertEquals("grace@gmail.example", User.singleton.get().email.getValue());
        // The server-side first name matches the part of the account name before the @; no other
        // name is given in this test.
        assertEquals("grace", backendUser("grace@gmail.example").get("first_name").getAsString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forgotPasswordMailsATemporaryOneWithWhichANewPasswordIsSet() throws Exception {
        assertEquals(201, post("user/", "{\"email\":\"ada@mail.example\",\"password\":\"secret12\"}"));
        UserAccountActivity account = openAccount("signIn");
        type(account, R.id.email_address, "ada@mail.example");
        // The address typed in the sign-in form must carry over into the forgot-password form that
        // the link opens.
        click(account.findViewById(R.id.forgot_password));
        View forgot = form(account, ForgotPasswordFragment.class);
        assertEquals("ada@mail.example", ((TextView) forgot.findViewById(R.id.email_address)).getText().toString());
        click(forgot.findViewById(R.id.submit_button));
        TextView message = forgot.findViewById(R.id.message);
        // The message shows only after the request is answered. The temporary password is then
        // taken from the newest mail in the backend's outbox.
        idleUntil(message::isShown);
        assertEquals("We sent a temporary password to your email.", message.getText().toString());
        assertSeen(message);
        String temporary = backend.outbox.get(backend.outbox.size() - 1).get("temporary_password").getAsString();

        // The change-password form follows the confirmation message in the same container.
        View change = form(account, ChangePasswordFragment.class);
        TextView newPassword = change.findViewById(R.id.new_password);
        // Each field says which password it takes.
        for (int field : new int[]{R.id.password, R.id.new_password}) assertSeen(change.findViewById(field));
        assertEquals("Temporary password from the email", ((TextView) change.findViewById(R.id.password)).getHint().toString());
        assertEquals("New password", newPassword.getHint().toString());
        newPassword.requestFocus();
        // With the field focused, a three-character password draws an error and "new-secret"
        // clears it, so validation runs as the text changes, before any submit.
        newPassword.setText("abc");
        idleUntil(() -> newPassword.getError() != null);
        newPassword.setText("new-secret");
        idleUntil(() -> newPassword.getError() == null);
        ((TextView) change.findViewById(R.id.password)).setText(temporary);
        // Submitting the temporary password together with the new one logs the user in.
        click(change.findViewById(R.id.submit_button));
        assertTrue(next(LoaderActivity.class).getIntent().getBooleanExtra("is_login", false));
        // Checked on the backend directly: the new password logs in with 200, and the old one is
        // refused with 401.
        assertEquals(200, post("utilities/login/", "{\"email\":\"ada@mail.example\",\"password\":\"new-secret\"}"));
        assertEquals(401, post("utilities/login/", "{\"email\":\"ada@mail.example\",\"password\":\"secret12\"}"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void verifyingThePhoneNumberMarksTheUserVerified() throws Exception {
        assertEquals(201, post("user/", "{\"email\":\"ada@mail.example\",\"password\":\"secret12\"}"));
        // The phone number is set on the backend row before log-in, so the user the app loads
        // already has a number to verify.
        backendUser("ada@mail.example").addProperty("phone_number", "6175550100");
        logIn("ada@mail.example", "secret12");
        next(OnBoardingMainActivity.class);

        // The secure deep link opens ShowDialogActivity. setup() takes it through create, start
        // and resume, so the phone dialog is added under its tag.
        ShowDialogActivity host = Robolectric.buildActivity(ShowDialogActivity.class, Deeplinking.getIntent(app, "secure")).setup().get();
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(ShowDialogActivity.DIALOG_PHONE_AUTH);
        // The dialog cannot be cancelled: it offers the check and a way out, each with its word.
        for (int button : new int[]{R.id.auth_button, R.id.skip_button}) assertSeen(dialog.getView().findViewById(button));
        assertEquals("Verify my phone number", text(dialog.getView(), R.id.auth_button));
        assertEquals("Skip", text(dialog.getView(), R.id.skip_button));
        click(dialog.getView().findViewById(R.id.auth_button));
        // The check succeeds at once, a toast names the number, and the host activity finishes.
        assertEquals("Authentication successful for 6175550100", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
        JsonObject stored = backendUser("ada@mail.example");
        // Polls the server row until it is marked phone-verified; the area code +1 is stored
        // beside it.
        idleUntil(() -> stored.get("is_phone_verified").getAsBoolean());
        assertEquals("+1", stored.get("phone_area_code").getAsString());
    }
}
