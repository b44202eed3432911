/*
 * Checks the score step of onboarding. Each field opens a NumberPickerDialog fragment, and pick
 * reads the values offered and commits one. The steps share one layout inside a ViewPager, so
 * fields are found in the page currently shown. The first test follows the chosen scores into the
 * local UserTest row and the backend's "usertest" rows. The second rebuilds the activity before
 * answering and finishes onboarding.
 */
package com.EvmeVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingUserInfoActivity;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The score step of onboarding offers the SAT's scale and stores the scores chosen. */
public class OnboardingScoresTest extends AppTestBase {

    /** Taps the score field, and in the picker it opens chooses this value; returns the values offered. */
    private static String[] pick(FragmentActivity steps, int field, String value) {
        // Clicks the field on the current page and waits 300 ms. The open dialog is then taken as
        // the last NumberPickerDialog fragment whose dialog is showing.
        click(page(steps).findViewById(field));
        idleFor(300);
        NumberPickerDialog dialog = null;
        for (Fragment f : steps.getSupportFragmentManager().getFragments())
            if (f instanceof NumberPickerDialog && ((NumberPickerDialog) f).getDialog().isShowing()) dialog = (NumberPickerDialog) f;
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        NumberPicker picker = find(shown.getWindow().getDecorView(), NumberPicker.class, null);
        String[] offered = picker.getDisplayedValues();
        // The index of the wanted entry is passed as the value, which picks that entry when the
        // picker's range starts at 0.
        picker.setValue(Arrays.asList(offered).indexOf(value));
        click(shown.getButton(AlertDialog.BUTTON_POSITIVE));
        idleFor(300);
        return offered;
    }

    /** The step on screen (the steps share one layout). */
    private static View page(Activity steps) {
        ViewPager pager = steps.findViewById(R.id.pages_carousel);
        // The page on screen is the adapter's item at the pager's current index.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static String shown(Activity steps, int field) {
        return ((TextView) page(steps).findViewById(field)).getText().toString();
    }

    @Test
    public void scoreStepOffersTheSatScaleAndStoresTheChosenScores() throws Exception {
        signUp("scores@mail.example");
        clickCalling(next(OnBoardingMainActivity.class), "startOnboarding");
        OnBoardingUserInfoActivity steps = next(OnBoardingUserInfoActivity.class);
        clickCalling(steps, "setTakenTestBefore");
        idleFor(500);
        // Two sections of 200-800: the totals run from 400 to 1600 in tens, from 1000 and to 1300.
        assertEquals("1000", shown(steps, R.id.highest_score));
        assertEquals("1300", shown(steps, R.id.desired_score));
        String[] highest = pick(steps, R.id.highest_score, "1450");
        // From 400 to 1600 in steps of ten gives 121 values.
        assertEquals("400", highest[0]);
        assertEquals("1600", highest[highest.length - 1]);
        // A target below the highest score is not offered.
        String[] desired = pick(steps, R.id.desired_score, "1600");
        // Once 1450 is picked as the highest score, the targets run from 1450 up to 1600.
        assertArrayEquals(new String[]{"1450", "1600"}, new String[]{desired[0], desired[desired.length - 1]});
        assertEquals("1600", shown(steps, R.id.desired_score));

        finishOnboarding(steps, step -> { });
        // The Real test numbered 1 is where onboarding stores the previous and target scores.
        UserTest real = UserTest.table.getBy(UserTest.TestType.Real, 1);
        assertEquals(1450, (int) real.previousScore.getValue());
        assertEquals(1600, (int) real.targetScore.getValue());
        // Done once any "usertest" row sent to the backend carries both the target 1600 and the
        // previous 1450.
        idleUntil(() -> {
            for (JsonObject sent : backend.rows("usertest"))
                if (sent.has("target_score") && sent.get("target_score").getAsInt() == 1600 && sent.get("previous_score").getAsInt() == 1450) return true;
            return false;
        });
    }

    @Test
    public void scoreStepAnswersAfterTheStepsAreRecreated() throws Exception {
        signUp("turned@mail.example");
        clickCalling(next(OnBoardingMainActivity.class), "startOnboarding");
        // The steps are rebuilt, as a rotation does, before the first answer.
        OnBoardingUserInfoActivity steps = Robolectric.buildActivity(OnBoardingUserInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().recreate().get();
        clickCalling(steps, "setTakenTestBefore");
        idleFor(500);
        assertEquals("1000", shown(steps, R.id.highest_score));
        // Onboarding still ends on the dashboard after the rebuild.
        assertEquals(DashboardActivity.class, finishOnboarding(steps, step -> { }).getClass());
    }
}
