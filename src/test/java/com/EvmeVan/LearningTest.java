package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.QuestionView;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.ui.flashcard.FlashcardSetRecapActivity;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.main.PracticeSelectorActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 18-22: flashcards, practice sets and their recaps, debrief, initial test, road quiz. */
public class LearningTest extends AppTestBase {

    /** Signs a new user up and waits for the content download; returns the first lesson. */
    private Lesson signedUp(String email) throws Exception {
        signUp(email);
        next(OnBoardingMainActivity.class);
        return Lesson.table.getAll().get(0);
    }

    /** The lesson's practice selector, as the analytics screen and topic list open it. */
    private ActivityController<PracticeSelectorActivity> selector(Lesson lesson) {
        Intent intent = new Intent(app, PracticeSelectorActivity.class).putExtra("lesson_id", lesson.getIdValue());
        return Robolectric.buildActivity(PracticeSelectorActivity.class, intent).setup();
    }

    /** Opens the lesson's flashcard set and closes it at once; returns to the selector, on its question set. */
    private PracticeQuestionsActivity practice(Lesson lesson) {
        ActivityController<PracticeSelectorActivity> selector = selector(lesson);
        clickPage(selector.get(), 0);
        next(FlashcardsSetActivity.class).onBackPressed();
        selector.pause().resume();
        clickPage(selector.get(), 1);
        return next(PracticeQuestionsActivity.class);
    }

    /** Robolectric runs no page scripts: reports each question page loaded, then picks answers as its script would. */
    private static void answerAll(PracticeQuestionsActivity practice, boolean... correct) {
        List<QuestionView> views = ReflectionHelpers.getField(practice, "questionViews");
        assertEquals(correct.length, views.size());
        for (int i = 0; i < views.size(); i++) {
            WebView page = views.get(i).getWebView();
            idleUntil(() -> shadowOf(page).getWebViewClient() != null);
            shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        }
        for (int i = 0; i < views.size(); i++) {
            List<String> choices = ReflectionHelpers.getField(views.get(i), "choiceIdList");
            int pick = 0;
            while (Choice.table.getById(choices.get(pick)).is_correct.getValue() != correct[i]) pick++;
            Object script = shadowOf(views.get(i).getWebView()).getJavascriptInterface("Android");
            ReflectionHelpers.callInstanceMethod(script, "selectAnswer", ClassParameter.from(int.class, pick));
            View right = practice.findViewById(R.id.practice_right_button);
            idleUntil(right::isEnabled);
            click(right);
        }
    }

    private static void clickPage(Activity selector, int page) {
        ViewPager carousel = selector.findViewById(R.id.practice_carousel);
        idleUntil(() -> carousel.getChildCount() > page);
        carousel.setCurrentItem(page);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            if ((int) ReflectionHelpers.getField(child.getLayoutParams(), "position") == page) { click(child); return; }
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void flashcardSetStudiedToTheEndShowsItsRecap() throws Exception {
        Lesson lesson = signedUp("fc@mail.example");
        clickPage(selector(lesson).get(), 0);
        FlashcardsSetActivity cards = next(FlashcardsSetActivity.class);
        ViewPager pager = cards.findViewById(R.id.flashcard_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        cards.onBackPressed();
        FlashcardSetRecapActivity recap = next(FlashcardSetRecapActivity.class);
        FlashcardSet set = FlashcardSet.table.getBy(lesson).get(0);
        assertTrue(UserFlashcardSetActivity.table.getBy(set).get(0).isCompleted.getValue());
        assertEquals(app.getString(R.string.flashcards_recap_header, lesson.title.getValue()),
                ((TextView) recap.findViewById(R.id.summary_title)).getText().toString());
    }

    @Test
    public void practiceSetAnsweredShowsRecapWithScoreAndRedo() throws Exception {
        Lesson lesson = signedUp("qs@mail.example");
        answerAll(practice(lesson), true, false, true);
        PracticeRecapActivity recap = next(PracticeRecapActivity.class);
        assertEquals("2/3", ((TextView) recap.findViewById(R.id.points_num_correct)).getText().toString());
        QuestionSet set = QuestionSet.table.getBy(lesson).get(0);
        assertTrue(UserQuestionSetActivity.table.getBy(set).get(0).isCompleted.getValue());
        idleUntil(() -> backend.rows("attempt").size() == 3);
        clickCalling(recap, "redoSession");
        assertEquals(set.getIdValue(), ((QuestionSet) next(PracticeQuestionsActivity.class).getIntent()
                .getParcelableExtra("question_set")).getIdValue());
    }
}
