package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.ShowDialogActivity;
import com.EvmeVan.ui.main.SmartGuideFragment;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.quizzes.QuizActivity;
import com.EvmeVan.ui.quizzes.QuizIntroActivity;
import com.EvmeVan.ui.quizzes.QuizRecapActivity;
import com.EvmeVan.ui.view.RateDialog;
import com.EvmeVan.ui.view.ShareDialog;
import com.EvmeVan.ui.view.TopSchoolsDialog;
import com.EvmeVan.util.Deeplinking;
import com.google.gson.JsonObject;
import com.quaroren.RoadView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** After practice, the rate, share and top-schools prompts, and the predicted score. */
public class AfterPracticeTest extends AppTestBase {

    private DashboardActivity dashboard;

    private void resume() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
    }

    /** Taps the road's step, once the road has played its entrance. */
    private void tap(int step) {
        idleFor(1500);
        click(((RoadView) dashboard.findViewById(R.id.study_road)).getStep(step).getView());
    }

    /** Opens the practice set of the road's lesson from its practice selector, once its flashcards are seen. */
    private PracticeQuestionsActivity practice(int step) {
        SmartGuideFragment guide = (SmartGuideFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.smart_guide_container);
        tap(step);
        idleUntil(guide::isPracticeSelectorOpened);
        idleFor(1500);
        clickPage(dashboard, 0);
        next(FlashcardsSetActivity.class).onBackPressed();
        resume();
        idleFor(1500);
        clickPage(dashboard, 1);
        return next(PracticeQuestionsActivity.class);
    }

    private String shown(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /** The scores the server holds: the estimated test's total, then each category's. */
    private Map<String, Integer> sent() {
        Map<String, Integer> scores = new HashMap<>();
        for (JsonObject test : backend.rows("usertest"))
            if (test.get("type").getAsInt() == 2 && test.has("test_score")) scores.put("total", test.get("test_score").getAsInt());
        for (JsonObject info : backend.rows("usercategoryinfo"))
            if (info.has("score")) scores.put(info.get("category").getAsString(), info.get("score").getAsInt());
        return scores;
    }

    @Test
    public void practiceUpdatesTheScoreWhichThePanelShowsOnceStable() throws Exception {
        dashboard = dashboard("score@mail.example");
        answerAll(practice(0), true, true, true);
        next(PracticeRecapActivity.class);
        // Math rises with three right answers; Reading & Writing keeps its prior.
        idleUntil(() -> sent().equals(expected(1160, 660, 500)));
        resume();
        // One set is too few answers: the panel keeps the maximum as a placeholder.
        idleFor(1500);
        assertEquals("1600", shown(R.id.total_score));

        tap(2);
        QuizIntroActivity intro = next(QuizIntroActivity.class);
        clickCalling(intro, "startQuiz");
        QuizActivity quiz = next(QuizActivity.class);
        answerAll(quiz, false, false, false);
        idleUntil(() -> quiz.getFragmentManager().findFragmentByTag("finish test dialog") != null);
        click(((AlertDialog) ((DialogFragment) quiz.getFragmentManager().findFragmentByTag("finish test dialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        next(QuizRecapActivity.class);
        resume();
        // With a whole quiz wrong Math falls; the road quiz also makes the estimate stable, so the panel shows it.
        idleUntil(() -> sent().equals(expected(970, 470, 500)));
        idleUntil(() -> "970".equals(shown(R.id.total_score)));
        assertEquals(Arrays.asList("470", "500"), Arrays.asList(shown(R.id.small_category1_score), shown(R.id.small_category2_score)));
        assertEquals(app.getString(R.string.estimated_score), shown(R.id.estimated_score_title));
    }

    /** The recap of the set answered when four recaps went before (the app counts them), once its prompt shows. */
    private PracticeRecapActivity recapWithPrompt(PracticeQuestionsActivity practice) {
        LocalStorage.getInstance().set(LocalStorage.POPUP_COUNTER, 4);
        answerAll(practice, true, false, true);
        PracticeRecapActivity recap = next(PracticeRecapActivity.class);
        idleUntil(() -> prompt(recap) != null);
        return recap;
    }

    private static DialogFragment prompt(Activity recap) {
        return (DialogFragment) recap.getFragmentManager().findFragmentByTag("popup");
    }

    /** The words the prompt shows, each seen whole, once its close is seen too. */
    private static List<String> shown(DialogFragment prompt) {
        assertSeen(prompt.getView().findViewById(R.id.x_close));
        List<String> texts = new ArrayList<>();
        for (View text : all(prompt.getView(), v -> v instanceof TextView && v.isShown() && v.getId() != R.id.x_close)) {
            assertSeen(text);
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /** Whether the server holds the user's action of this type as done. */
    private boolean done(String action) {
        return backend.rows("useractionactivity").stream().anyMatch(row -> row.get("action").getAsString().equals(action) && row.get("is_completed").getAsBoolean());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyFifthRecapPromptsInTurnAndTheRatingIsRecorded() throws Exception {
        dashboard = dashboard("prompts@mail.example");
        PracticeRecapActivity recap = recapWithPrompt(practice(0));
        DialogFragment top = prompt(recap);
        assertEquals(TopSchoolsDialog.class, top.getClass());
        assertEquals(Arrays.asList("Which schools are you aiming for? Add them to your top schools.", "Pick my top schools"), shown(top));
        click(top.getView().findViewById(R.id.x_close));
        idleUntil(() -> !top.isAdded());
        clickCalling(recap, "redoSession");
        recap = recapWithPrompt(next(PracticeQuestionsActivity.class));
        assertEquals(RateDialog.class, prompt(recap).getClass());
        // The message stays hidden while Mixpanel's direct_rate_us test is on, as it is by default.
        assertEquals("Enjoying the app? Rate us and earn extra points.", text(prompt(recap).getView(), R.id.rate_us_text));
        assertEquals(Arrays.asList(app.getString(R.string.rate_us)), shown(prompt(recap)));
        click(prompt(recap).getView().findViewById(R.id.submit_button));
        assertEquals("android.intent.action.VIEW", started());
        JsonObject user = backend.rows("user").iterator().next();
        idleUntil(() -> user.get("is_rate_us").getAsBoolean() && done("/api/v1/action/52/"));

        // Once rated, the rate prompt leaves the turn.
        clickCalling(recap, "redoSession");
        recap = recapWithPrompt(next(PracticeQuestionsActivity.class));
        assertEquals(ShareDialog.class, prompt(recap).getClass());
        assertEquals(Arrays.asList("Share the app with your friends and earn extra points.", app.getString(R.string.share_only)), shown(prompt(recap)));
    }

    @Test
    public void shareFromADirectLinkIsRecorded() throws Exception {
        signUp("share@mail.example");
        next(OnBoardingMainActivity.class);
        ShowDialogActivity host = Robolectric.buildActivity(ShowDialogActivity.class, Deeplinking.getIntent(app, "shareus?direct=true")).setup().get();
        Intent sheet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        // The share sheet answers as it does on a device: no result.
        shadowOf(host).receiveResult(sheet, Activity.RESULT_CANCELED, null);
        assertTrue(host.isFinishing());
        JsonObject user = backend.rows("user").iterator().next();
        idleUntil(() -> user.has("is_share") && user.get("is_share").getAsBoolean() && done("/api/v1/action/53/"));
    }

    private static Map<String, Integer> expected(int total, int math, int readingAndWriting) {
        Map<String, Integer> scores = new HashMap<>();
        scores.put("total", total);
        scores.put("/api/v1/category/1/", math);
        scores.put("/api/v1/category/2/", readingAndWriting);
        return scores;
    }
}
