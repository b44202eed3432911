/*
 * Drives practice screens from the sample lessons through Robolectric and checks the tools around
 * a question: the reading passage, the x-ray bar and flashcard, full screen, the arrows, the
 * calculator, the answer bank, and an enlarged question picture. Each test signs a user up and
 * opens a practice set from a lesson picked by its index. It then taps buttons and waits with idle
 * helpers until views reach the expected state. Private fields of the practice screen are read by
 * reflection to reach the current page and the question web views.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.QuestionView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The practice screen's tools on the sample sets that have them. */
public class PracticeToolsTest extends AppTestBase {

    /** The page of the question on screen. */
    private static View page(PracticeQuestionsActivity practice) {
        // Reads the screen's private list of page views by reflection and indexes it by the
        // pager's current item, so the list order must match the pager's page order.
        List<View> pages = ReflectionHelpers.getField(practice, "questionContainerViews");
        return pages.get(((ViewPager) practice.findViewById(R.id.practice_questions_pager)).getCurrentItem());
    }

    /**
     * Native graphics and a fixed screen size give views real measured sizes, which the height and
     * position checks below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void passageXrayFullScreenAndLeftArrowOnAReadingSet() throws Exception {
        signedUp("tools@mail.example");
        PracticeQuestionsActivity practice = practice(Lesson.table.getAll().get(3));
        loaded(practice);
        // The passage opens beside its question, numbered by line; the passage button folds it away and back.
        View passage = page(practice).findViewById(R.id.passage_container);
        idleUntil(passage::isShown);
        assertTrue(((TextView) passage.findViewById(R.id.passage1_text)).getText().toString().startsWith("The city library opened"));
        assertEquals("Read the passage and answer the question.", ((TextView) passage.findViewById(R.id.passage_intro)).getText().toString().trim());
        View passageButton = practice.findViewById(R.id.passage_button);
        idleFor(1000);
        click(passageButton);
        // The folded passage is slid aside by a positive horizontal translation, and unfolding
        // returns it to exactly zero.
        idleUntil(() -> passage.getTranslationX() > 0);
        click(passageButton);
        idleUntil(() -> passage.getTranslationX() == 0);

        // The x-ray bar names the question's flashcard; its tab opens the card over the question.
        View xray = practice.findViewById(R.id.x_ray_container);
        // The x-ray bar stays hidden until the hint button is tapped, and a second tap on the same
        // button hides it again.
        assertFalse(xray.isShown());
        click(practice.findViewById(R.id.hint_button));
        idleUntil(xray::isShown);
        assertEquals("Main idea", ((TextView) ((TextSwitcher) xray.findViewById(R.id.title)).getCurrentView()).getText().toString());
        View card = practice.findViewById(R.id.flashcard_frame);
        assertFalse(card.isShown());
        click(xray.findViewById(R.id.open_button));
        idleUntil(card::isShown);
        click(practice.findViewById(R.id.hint_button));
        idleUntil(() -> !xray.isShown());

        // Full screen folds the action bar and the question indicator away, the question following them up, and back.
        View indicator = practice.findViewById(R.id.indicator_bar);
        View progress = practice.findViewById(R.id.horizontalScrollView);
        assertSeenBelowActionBar(practice, progress);
        // The indicator's laid-out height is saved so that leaving full screen can be checked
        // against the same value.
        int height = indicator.getHeight();
        assertTrue(height > 0);
        click(practice.findViewById(R.id.full_screen_button));
        idleUntil(() -> indicator.getHeight() == 0);
        assertFalse(practice.getActionBar().isShowing());
        // getLocationInWindow fills the array as x then y, so index 1 is the pager's top; zero
        // means the pager now reaches the top of the window.
        int[] top = new int[2];
        practice.findViewById(R.id.practice_questions_pager).getLocationInWindow(top);
        assertEquals(0, top[1]);
        click(practice.findViewById(R.id.full_screen_button));
        idleUntil(() -> indicator.getHeight() == height);
        assertTrue(practice.getActionBar().isShowing());
        assertSeenBelowActionBar(practice, progress);

        // The left arrow is off on the first question and goes back from the second.
        ViewPager pager = practice.findViewById(R.id.practice_questions_pager);
        View left = practice.findViewById(R.id.practice_left_button);
        assertFalse(left.isEnabled());
        click(practice.findViewById(R.id.practice_right_button));
        // Both conditions are awaited together, because the pager moves to the second page and the
        // left arrow is enabled as separate steps.
        idleUntil(() -> pager.getCurrentItem() == 1 && left.isEnabled());
        click(left);
        idleUntil(() -> pager.getCurrentItem() == 0);
    }

    @Test
    public void calculatorOpensOneCalculatorAppAndAnswerBankHoldsOneChoiceABlank() throws Exception {
        // Installs two calculator packages, each with a launcher activity that resolves only for a
        // launcher intent aimed at that package, so the app finds more than one calculator.
        for (String calculator : new String[]{"com.example.calculator", "org.example.calculator2"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = calculator;
            shadowOf(app.getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = calculator;
            launcher.activityInfo.name = calculator + ".Calculator";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(calculator), launcher);
        }
        signedUp("bank@mail.example");
        // A math question offers the calculator: one tap opens one calculator app, not each installed one.
        PracticeQuestionsActivity math = practice(Lesson.table.getAll().get(0));
        loaded(math);
        click(math.findViewById(R.id.calculator_button));
        // getNextStartedActivity removes the intent it returns, so the null on the next line shows
        // that the tap started exactly one activity, the first package listed.
        assertEquals("com.example.calculator", shadowOf(app).getNextStartedActivity().getPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
        math.finish();

        // The writing lesson's second set is a fill-in-the-blank question: its answers are in the bank.
        PracticeQuestionsActivity writing = practice(Lesson.table.getAll().get(4));
        // The writing lesson's first set is answered through the shared helper, and the recap's
        // next-set button then opens the fill-in-the-blank set.
        answerAll(writing, true, true, true);
        click(next(PracticeRecapActivity.class).findViewById(R.id.next_set));
        PracticeQuestionsActivity blank = next(PracticeQuestionsActivity.class);
        loaded(blank);
        assertFalse(blank.findViewById(R.id.calculator_button).isShown());
        View bank = page(blank).findViewById(R.id.answers_bank);
        View bankButton = blank.findViewById(R.id.options_button);
        // The options button toggles the answer bank: the first tap hides it and the second shows
        // it again.
        click(bankButton);
        idleUntil(() -> !bank.isShown());
        click(bankButton);
        idleUntil(bank::isShown);
        ViewGroup answers = bank.findViewById(R.id.blank1_answers);
        // Picking the second choice and then the third leaves only the third selected, so a blank
        // holds at most one answer.
        click(answers.getChildAt(1));
        click(answers.getChildAt(2));
        assertFalse(answers.getChildAt(1).isSelected());
        assertTrue(answers.getChildAt(2).isSelected());
        View right = blank.findViewById(R.id.practice_right_button);
        // The right arrow is enabled only once the blank is filled, and going past this last
        // question leads to the recap.
        idleUntil(right::isEnabled);
        click(right);
        next(PracticeRecapActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aQuestionPictureOpenedLargeStaysOpenWhenTheScreenTurns() throws Exception {
        signedUp("picture@mail.example");
        // The screen opened by the helper is finished, and a new one is built from its intent
        // through an ActivityController, because only the controller offers recreate() to imitate
        // the screen turning.
        PracticeQuestionsActivity first = practice(Lesson.table.getAll().get(0));
        first.finish();
        ActivityController<PracticeQuestionsActivity> screen = Robolectric.buildActivity(PracticeQuestionsActivity.class, first.getIntent()).setup();
        loaded(screen.get());
        // The question page's script hands over the picture the user tapped.
        QuestionView question = ReflectionHelpers.<List<QuestionView>>getField(screen.get(), "questionViews").get(0);
        ((QuestionView.QuestionInterface) shadowOf(question.getWebView()).getJavascriptInterface("Android"))
                .openImageDialog("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==");
        // Gives the dialog fragment time to be added under the "image" tag after the script
        // interface is called.
        idleFor(1200);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("image") != null);
        // recreate() destroys the activity and builds it again, as a rotation does; the fragment
        // is then looked up again on the new activity.
        screen.recreate();
        idleFor(300);
        DialogFragment picture = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("image");
        // The restored dialog's image still holds a drawable of the expected width, so the picture
        // was carried across the recreation and not only the empty dialog.
        assertEquals(3, ((ImageView) picture.getView()).getDrawable().getIntrinsicWidth());
    }
}
