/*
 * Drives the app through Robolectric against the backend that AppTestBase provides, following a
 * new user's path: launch, e-mail sign-up that fills the local lesson table, onboarding that ends
 * on the dashboard's road, and a log-in refused for a wrong password. The backend's lesson rows
 * are the expected content, so the sign-up and road tests compare what the app stored or shows
 * against them, in the order the backend yields them. The refused log-in creates its account
 * directly on the backend's user endpoint before launching the app.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.SplashScreenActivity;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.roadviewsteps.LessonStep;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingUserInfoActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.google.gson.JsonObject;
import com.quaroren.RoadView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Launch, e-mail sign-up and content download, onboarding to the road, a refused log-in. */
public class StartAndAccountTest extends AppTestBase {

    /**
     * Collects the resource_uri of every lesson row the backend holds, in the order rows() yields
     * them. Two tests compare against this list in order, so the app must keep that order.
     */
    private List<String> sampleLessons() {
        List<String> uris = new ArrayList<>();
        for (JsonObject lesson : backend.rows("lesson")) uris.add(lesson.get("resource_uri").getAsString());
        return uris;
    }

    @Test
    public void launchOfNewUserReachesValuePages() throws Exception {
        // The launcher activity is the splash screen, and for a user who has not signed up, the
        // next screen is the value pages.
        assertEquals(SplashScreenActivity.class, launch().getClass());
        next(ValuesPagesActivity.class);
    }

    @Test
    public void signUpReachesLoaderWhichDownloadsTheContent() throws Exception {
        signUp("ada@mail.example");
        next(OnBoardingMainActivity.class);
        List<String> stored = new ArrayList<>();
        // Reads the local lesson table once the loader screen has been reached, so the download
        // must already be stored by the time next() returns.
        for (Lesson lesson : Lesson.table.getAll()) stored.add(lesson.resource_uri.getValue());
        assertEquals(sampleLessons(), stored);
        assertEquals("ada@mail.example", User.singleton.get().email.getValue());
    }

    @Test
    public void onboardingEndsOnDashboardWhoseRoadShowsTheLessons() throws Exception {
        signUp("grace@mail.example");
        clickCalling(next(OnBoardingMainActivity.class), "startOnboarding");
        // finishOnboarding hands each screen on the way to this callback, and this test ignores
        // them.
        Activity dashboard = finishOnboarding(next(OnBoardingUserInfoActivity.class), steps -> { });
        assertEquals(DashboardActivity.class, dashboard.getClass());
        RoadView road = dashboard.findViewById(R.id.study_road);
        // The road gets its steps some time after the dashboard opens, so the test idles until at
        // least one step exists before reading them.
        idleUntil(() -> road.getStepsCount() > 0);
        List<String> onRoad = new ArrayList<>();
        // Only LessonStep entries are collected and other step kinds are skipped, so the list
        // lines up with the backend's lessons.
        for (int i = 0; i < road.getStepsCount(); i++)
            if (road.getStep(i) instanceof LessonStep) onRoad.add(((LessonStep) road.getStep(i)).getLesson().resource_uri.getValue());
        assertEquals(sampleLessons(), onRoad);
        assertEquals(Boolean.TRUE, User.singleton.get().is_done_onboarding.getValue());
    }

    @Test
    public void logInWithWrongPasswordIsRefused() throws Exception {
        // Creates the account on the backend's user endpoint, so the app has a real password to
        // refuse. The 201 response shows that the row was made.
        HttpURLConnection signUp = (HttpURLConnection) new URL(backend.url() + "user/").openConnection();
        signUp.setDoOutput(true);
        signUp.getOutputStream().write("{\"email\":\"ada@mail.example\",\"password\":\"secret12\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(201, signUp.getResponseCode());

        launch();
        clickCalling(next(ValuesPagesActivity.class), "signIn");
        Activity account = next(UserAccountActivity.class);
        type(account, R.id.email_address, "ada@mail.example");
        type(account, R.id.password, "wrong-secret");
        click(account.findViewById(R.id.submit_button));
        // The refusal is recognised as a showing dialog whose message equals the app's error_login
        // string. The test waits for it because it appears only after the backend answers.
        String refusal = app.getString(R.string.error_login);
        idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && refusal.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // After the refusal, no screen has been started, the account screen is still open, and no
        // user_api_key is stored locally.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(account.isFinishing());
        assertNull(LocalStorage.getInstance().get("user_api_key"));
    }
}
