/*
 * Runs the initial assessment test on top of the shared TestActivity flow. It loads only questions
 * whose source type is InitialTest and tags every created attempt with the matching attempt source
 * type, which is how the recap screen later finds them. Timing, bookmarks, the finish dialog and
 * start events are switched off. When the base flow moves past the last page, goToNextPage may
 * first show a phone-number dialog. It then marks the AssessmentTest action completed, opens the
 * recap with no points, and closes this screen.
 */
package com.EvmeVan.ui.initialtest;

import android.content.Intent;
import android.view.Menu;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.ui.account.PhoneAuthFragment;
import com.EvmeVan.ui.test.TestActivity;

import java.util.List;

public class InitialTestActivity extends TestActivity {

    public static final String INITIAL_TEST_FROM_ONBOARDING = "initial_test_from_onboarding";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Menu.findItem returns null for an id the menu lacks, so these lines depend on the super
        // call having added these items.
        menu.findItem(R.id.bookmark).setVisible(false);
        menu.findItem(R.id.practice_duration).setVisible(false);
        menu.findItem(R.id.practice_clock).setVisible(false);

        return true;
    }

    @Override
    protected void sendStartEvents() {
    }

    @Override
    protected List<Question> loadQuestions() {
        // The enum ordinal is the stored integer, so reordering SourceType constants would change
        // which questions match.
        Integer sourceType = Question.SourceType.InitialTest.ordinal();
        return Question.table.getBy(Question.properties.source_type, sourceType);
    }

    @Override
    protected void createAttempts(List<Question> questions) {
        // Super builds the attempts list first; overwriting source_type afterwards lets
        // InitialTestRecapActivity query these attempts by the InitialTest type.
        super.createAttempts(questions);
        for (Attempt attempt : attempts) {
            attempt.source_type.set(Attempt.SourceType.InitialTest.ordinal());
        }
    }

    @Override
    protected void calcTotalDuration(List<Question> questions) {
        // Both durations are forced to zero instead of being summed from the questions, so the
        // test carries no time budget.
        totalDurationRemained = 0;
        totalDuration = 0;
    }

    @Override
    protected boolean isFinishAfterTimeEnd() {
        return false;
    }

    @Override
    protected boolean toShowFinishTestDialog() {
        return false;
    }

    @Override
    protected void goToNextPage() {

        User user = User.singleton.get();
        int phoneAuthTweakValue = LocalStorage.getInstance().getInt("phone_auth_tweak");

        // The dialog appears only when the stored tweak equals 2 and the phone is unverified.
        // Success and failure both continue the same way, so the dialog never blocks leaving the
        // test.
        if (phoneAuthTweakValue == 2 && !user.is_phone_verified.getValue()) {
            PhoneAuthFragment.newInstance(new PhoneAuthFragment.GetPhoneCallback() {

                @Override
                public void onSuccess(String phone) {
                    goToNextPageAndFinish();
                }

                @Override
                public void onFailure() {
                    goToNextPageAndFinish();
                }
            }).show(getSupportFragmentManager(), "get_phone");
        } else {
            goToNextPageAndFinish();
        }
    }

    private void goToNextPageAndFinish() {
        // Marking the action completed before launching the recap means it is recorded even if the
        // recap is closed at once; finish() keeps Back from returning to the test.
        UserActionActivity.table.setCompleted(Action.ActionType.AssessmentTest);
        Intent intent = new Intent(this, InitialTestRecapActivity.class);
        intent.putExtra("extra_no_points", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void showIfBookmarked() {
    }

    @Override
    protected void sendEndSubmitEvent() {
        int solved = 0;
        int skipped = 0;
        for (Attempt attempt : attempts) {
            // An attempt is skipped only when it has no single answer and an empty multi-answer id
            // list. For example, 10 attempts with 3 untouched give solved 7 and skipped 3.
            if (attempt.answer.getValue() == null && attempt.answers.getIds().size() <= 0) {
                skipped++;
            } else {
                solved++;
            }
        }

        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Questions - Solved", solved);
        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Questions - Skipped", skipped);
        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Status", "Snake");
    }

    @Override
    protected void sendEndQuiteEvent() {
        // The quit path records a "None" status and a quit flag instead of solved and skipped
        // counts.
        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Status", "None");
        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Snake Quit", "TRUE");
    }

    @Override
    protected void showTotalDuration(Menu menu) {
    }
}
