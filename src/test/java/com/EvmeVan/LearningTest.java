/*
 * Walks learning flows from a signed-up user's lessons: a flashcard set to its recap, a practice
 * set to its recap and redo, the debrief with a report and flashcards, the initial test with its
 * score and phone prompt, and a road quiz. Each flow follows the screens it starts, then checks
 * completion flags on the user activity tables and the rows or mail sent to the backend. A
 * separate test turns and stops a screen while a LoaderDialog is closing. Tests marked with native
 * graphics and a fixed phone size can check that recap views are really on screen.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.initialtest.InitialTestActivity;
import com.EvmeVan.ui.initialtest.InitialTestRecapActivity;
import com.EvmeVan.ui.initialtest.InitialTestWelcomeActivity;
import com.EvmeVan.ui.practice.PracticeReviewActivity;
import com.EvmeVan.ui.quizzes.QuizActivity;
import com.EvmeVan.ui.quizzes.QuizIntroActivity;
import com.EvmeVan.ui.quizzes.QuizRecapActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.QuestionView;
import com.EvmeVan.ui.view.LoaderDialog;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.ui.flashcard.FlashcardSetRecapActivity;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Flashcards, practice sets and their recaps, debrief, initial test, road quiz. */
public class LearningTest extends AppTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void flashcardSetStudiedToTheEndShowsItsRecap() throws Exception {
        Lesson lesson = signedUp("fc@mail.example");
        // Page 0 of the lesson's selector opens its flashcard set.
        clickPage(selector(lesson).get(), 0);
        FlashcardsSetActivity cards = next(FlashcardsSetActivity.class);
        ViewPager pager = cards.findViewById(R.id.flashcard_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Moving to the last of the two cards before Back makes the set studied to the end, so
        // Back leads to the recap.
        pager.setCurrentItem(1);
        cards.onBackPressed();
        FlashcardSetRecapActivity recap = next(FlashcardSetRecapActivity.class);
        FlashcardSet set = FlashcardSet.table.getBy(lesson).get(0);
        // The recap comes with the set marked completed for the user.
        assertTrue(UserFlashcardSetActivity.table.getBy(set).get(0).isCompleted.getValue());
        assertEquals(app.getString(R.string.flashcards_recap_header, lesson.title.getValue()),
                ((TextView) recap.findViewById(R.id.summary_title)).getText().toString());
        assertRecapSeen(recap, R.id.recap_header, R.id.summary_title, R.id.flashcards_continue_text, R.id.redo_session);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void practiceSetAnsweredShowsRecapWithScoreAndRedo() throws Exception {
        Lesson lesson = signedUp("qs@mail.example");
        // Two right answers out of three, which the recap shows as "2/3".
        answerAll(practice(lesson), true, false, true);
        PracticeRecapActivity recap = next(PracticeRecapActivity.class);
        // The one set finishes the lesson: no next set is offered.
        assertRecapSeen(recap, R.id.recap_header, R.id.points_num_correct, R.id.mastery_level_progress, R.id.redo_session);
        // This lesson has a single set, so no next set is offered.
        assertFalse(recap.findViewById(R.id.next_set).isShown());
        assertEquals("2/3", ((TextView) recap.findViewById(R.id.points_num_correct)).getText().toString());
        QuestionSet set = QuestionSet.table.getBy(lesson).get(0);
        assertTrue(UserQuestionSetActivity.table.getBy(set).get(0).isCompleted.getValue());
        // Waits until all three answers reach the backend as attempt rows before leaving the
        // recap.
        idleUntil(() -> backend.rows("attempt").size() == 3);
        clickCalling(recap, "redoSession");
        // Redo restarts the very same question set, matched by id.
        assertEquals(set.getIdValue(), ((QuestionSet) next(PracticeQuestionsActivity.class).getIntent()
                .getParcelableExtra("question_set")).getIdValue());
    }

    @Test
    public void aLoaderAskedToCloseWithinItsSecondClosesQuietlyAfterTheScreenTurnsAndGoesHome() {
        // A bare FragmentActivity hosts the dialog, so only the dialog's own lifecycle is tested.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        LoaderDialog.newInstance(app.getString(R.string.calculating)).show(screen.get().getSupportFragmentManager(), "loader");
        // Closing 100 ms after showing falls within the dialog's first second.
        idleFor(100);
        ((LoaderDialog) screen.get().getSupportFragmentManager().findFragmentByTag("loader")).dismiss(false, null);
        // recreate stands for a screen turn; the dialog comes back under the same tag.
        screen.recreate();
        idleFor(100);
        ((LoaderDialog) screen.get().getSupportFragmentManager().findFragmentByTag("loader")).dismiss(false, null);
        // State is saved and the screen stopped, so the delayed close comes while the fragment
        // manager holds saved state.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // Lets the pending close run while the screen is stopped.
        idleFor(1500);
        screen.start().resume();
        // After the screen comes back, the dialog is gone.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("loader"));
    }

    @Test
    public void debriefReportsAQuestionAndOpensItsFlashcards() throws Exception {
        signedUp("debrief@mail.example");
        // The second lesson's set, answered wrong, right, right.
        answerAll(practice(Lesson.table.getAll().get(1)), false, true, true);
        clickCalling(next(PracticeRecapActivity.class), "showDebrief");
        PracticeReviewActivity review = next(PracticeReviewActivity.class);
        List<QuestionView> pages = loaded(review);
        assertEquals(3, pages.size());

        shadowOf(review).clickMenuItem(R.id.report);
        idleUntil(() -> review.getSupportFragmentManager().findFragmentByTag("contact us") != null);
        // The report dialog is an AlertDialog; its text goes in before the positive button sends
        // it.
        AlertDialog report = (AlertDialog) ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("contact us")).getDialog();
        ((TextView) report.findViewById(R.id.contact_us_text)).setText("Choice B is also right");
        click(report.getButton(DialogInterface.BUTTON_POSITIVE));
        // The report counts as sent once a mail holding its text is in the backend's outbox.
        idleUntil(() -> backend.outbox.stream().anyMatch(mail -> mail.toString().contains("Choice B is also right")));

        // The first reviewed question opens its flashcards, two of them.
        script(pages.get(0), "goToFlashcards");
        FlashcardsActivity cards = next(FlashcardsActivity.class);
        assertEquals(2,
                ((ViewPager) cards.findViewById(R.id.flashcard_pager)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void initialTestEndsOnRecapWithEstimatedScore() throws Exception {
        signedUp("initial@mail.example");
        InitialTestWelcomeActivity welcome = Robolectric.buildActivity(InitialTestWelcomeActivity.class,
                new Intent(app, InitialTestWelcomeActivity.class)).setup().get();
        assertTrue(((TextView) welcome.findViewById(R.id.initial_test_welcome)).getText().toString().contains("3"));
        // The welcome text mentions 3; starting opens the test itself.
        clickCalling(welcome, "startInitialTest");
        InitialTestActivity test = next(InitialTestActivity.class);
        answerAll(test, true, true, false);
        // The test is finished through its time-over dialog.
        finishTest(test, "time over test dialog");
        InitialTestRecapActivity recap = next(InitialTestRecapActivity.class);
        // Finishing stores the assessment action as completed, and the recap shows the estimated
        // total from ScoreManager.
        assertTrue(UserActionActivity.table.isCompleted(Action.ActionType.AssessmentTest));
        TextView score = recap.findViewById(R.id.test_score);
        assertEquals(View.VISIBLE, score.getVisibility());
        assertEquals(String.valueOf(ScoreManager.getInstance().getTotalScore()), score.getText().toString());
        assertRecapSeen(recap, R.id.test_score, R.id.points_num_correct, R.id.next_lesson);
        // Waits for three attempt rows with source_type 2.
        idleUntil(() -> backend.rows("attempt").stream().filter(a -> a.get("source_type").getAsInt() == 2).count() == 3);
    }

    @Test
    public void initialTestAsksAnUnverifiedUserForThePhoneBeforeTheRecap() throws Exception {
        signedUp("unverified@mail.example");
        // With this stored value, a get_phone dialog is expected after the test and before the
        // recap.
        LocalStorage.getInstance().set("phone_auth_tweak", 2);
        clickCalling(Robolectric.buildActivity(InitialTestWelcomeActivity.class, new Intent(app, InitialTestWelcomeActivity.class)).setup().get(), "startInitialTest");
        InitialTestActivity test = next(InitialTestActivity.class);
        answerAll(test, true, true, false);
        finishTest(test, "time over test dialog");
        idleUntil(() -> test.getSupportFragmentManager().findFragmentByTag("get_phone") != null);
        // Skipping the phone request still leads to the recap.
        click(((DialogFragment) test.getSupportFragmentManager().findFragmentByTag("get_phone")).getView().findViewById(R.id.skip_button));
        next(InitialTestRecapActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void roadQuizFromIntroToRecap() throws Exception {
        signedUp("quiz@mail.example");
        Quiz quiz = Quiz.table.getAll().get(0);
        QuizIntroActivity intro = Robolectric.buildActivity(QuizIntroActivity.class,
                new Intent(app, QuizIntroActivity.class).putExtra("extra_quiz", quiz)).setup().get();
        // The intro body is formatted with 3 and 3.
        assertEquals(app.getString(R.string.quiz_intro_body, 3, 3), ((TextView) intro.findViewById(R.id.quiz_body)).getText().toString());
        clickCalling(intro, "startQuiz");
        QuizActivity test = next(QuizActivity.class);
        answerAll(test, true, false, true);
        // The quiz is finished through its finish dialog.
        finishTest(test, "finish test dialog");
        QuizRecapActivity recap = next(QuizRecapActivity.class);
        assertEquals(app.getString(R.string.quiz_finished), ((TextView) recap.findViewById(R.id.recap_header)).getText().toString());
        assertRecapSeen(recap, R.id.recap_header, R.id.points_num_correct, R.id.redo_session);
        // The quiz is marked completed locally, then the run waits for one userquizactivity row on
        // the backend.
        assertTrue(UserQuizActivity.table.getBy(quiz).get(0).is_completed.getValue());
        idleUntil(() -> backend.rows("userquizactivity").size() == 1);
    }
}
