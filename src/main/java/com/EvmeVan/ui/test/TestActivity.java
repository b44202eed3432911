/*
 * Runs a timed standard test on top of the practice-question flow. It loads the questions named in
 * the intent and reorders them so that questions sharing a passage sit together. It tags each
 * attempt as a StandardTest, turns off elimination and xray, and shows a 1-based "n / total"
 * indicator. The clock blinks near the end and switches to an animated alert icon at ten seconds
 * left. When time reaches zero, or when the user finishes early, a dialog pauses the test through
 * isPaused. innerPause remembers that pause across onPause and onResume. Finishing opens
 * TestRecapActivity for the session.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.view.Menu;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.practice.PracticeProgressBar;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestActivity extends PracticeQuestionsActivity {

    /**
     * At exactly this many seconds left, the text clock is swapped for the animated alert icon.
     */
    public static final int LAST_REMAINING_TIME = 10; //seconds
    /**
     * Records that the activity was paused while a finish or time-over dialog held isPaused. The
     * dialogs' dismiss listeners clear it.
     */
    private boolean innerPause = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.question_indicator).setVisible(true);
        // Shows "1 / N" as soon as the menu exists, passing -1 as the previous index.
        updateQuestionIndicator(0, -1);
        return true;
    }

    @Override
    protected void sendStartEvents() {
        new AnalyticsEvent("Studying Parts").set("Value", "Test Start", false).increment("Start Test").send();
    }

    @Override
    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("Questions Buttons")
                .set("Button Type", "Submit Test").send();
    }

    @Override
    protected void sendEndQuiteEvent() {
        new AnalyticsEvent("Questions Buttons")
                .set("Button Type", "Quit Test").send();
    }

    @Override
    protected List<Question> loadQuestions() {
        List<String> questionIds = getIntent().getStringArrayListExtra("question_ids");
        List<Question> questions = Question.table.getByIds(questionIds);

        //fix order questions for passages
        List<Question> fixedList = new ArrayList<>();
        // Maps each passage id to the position where the next question for that passage must be
        // inserted.
        Map<String, Integer> passageToIndex = new HashMap<>();
        for (Question question : questions) {
            String passageId = question.passage.getId();
            if (passageId == null) {
                fixedList.add(question);
            } else {
                // Example with A(passage p1), B(no passage), C(p1). A goes in at 0 and p1 maps to
                // 1. B is appended, giving [A,B]. C is inserted at 1, giving [A,C,B], and p1 maps
                // to 2. The first appearance of a passage fixes where its group sits.
                Integer index = passageToIndex.get(passageId.toString());
                if (index == null) {
                    index = fixedList.size();
                }
                fixedList.add(index, question);
                // An insert shifts every later position by one, so the other passages whose slots
                // lie after this index are moved along. This passage's own entry equals the index,
                // is not shifted, and is overwritten just below.
                for (Map.Entry<String, Integer> entry : passageToIndex.entrySet()) {
                    if (entry.getValue() > index) {
                        entry.setValue(entry.getValue() + 1);
                    }
                }
                passageToIndex.put(passageId.toString(), index + 1);
            }
        }

        return fixedList;
    }

    @Override
    protected void createAttempts(List<Question> questions) {
        super.createAttempts(questions);
        for (Attempt attempt : attempts) {
            attempt.source_type.set(Attempt.SourceType.StandardTest.ordinal());
            // The session uuid has its dashes removed and is cut to 30 characters. A 36-character
            // UUID becomes 32 hex characters, then the first 30. The stripped value must have at
            // least 30 characters, or substring throws.
            attempt.source_uuid.set(attempt.source_session_uuid.getValue().replace("-", "").substring(0, 30));
        }
    }

    @Override
    protected boolean isCanEliminate() {
        return false;
    }

    @Override
    protected boolean isHaveXray() {
        return false;
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        ((PracticeProgressBar) findViewById(R.id.questions_progress)).showPoints(true);
    }

    @Override
    protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
        super.updateQuestionIndicator(questionIndex, prevQuestionIndex);

        if (actionBarMenu != null) {
            int questionIndexToShow = questionIndex + 1;
            // questionIndex is 0-based, so index 2 of 10 questions shows as "3 / 10".
            actionBarMenu.findItem(R.id.question_indicator).setTitle(questionIndexToShow + " / " + questionViews.size());
        }
    }

    @Override
    protected void showTotalDuration(final Menu menu) {
        if (totalDurationRemained > LAST_REMAINING_TIME) {
            // The warning window is the last 15% for tests of up to 300 seconds (a 200-second
            // test: 200*15/100 = 30, so 30 seconds or less) and under 120 seconds for longer
            // tests. In that window the title is blanked 500 ms after being drawn, which makes it
            // blink.
            if (totalDuration <= 300 && totalDurationRemained <= totalDuration * 15 / 100 ||
                    totalDuration > 300 && totalDurationRemained < 120) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menu.findItem(R.id.practice_duration).setTitle("");
                    }
                }, 500);
            }
        } else if (totalDurationRemained == LAST_REMAINING_TIME) {
            // This branch runs only at exactly ten seconds left. The text and plain clock are
            // hidden, and the alert icon is tinted orange and animated. super is not called, so
            // the text is not updated here.
            menu.findItem(R.id.practice_duration).setVisible(false);
            menu.findItem(R.id.practice_clock).setVisible(false);
            menu.findItem(R.id.practice_clock_alert).setVisible(true);
            AnimationDrawable animation = (AnimationDrawable) menu.findItem(R.id.practice_clock_alert).getIcon();
            animation.setColorFilter(Color.parseColor("#ff7f00"), PorterDuff.Mode.SRC_ATOP);
            animation.start();
        } else if (totalDurationRemained == 0) {
            // At zero the text clock comes back and the alert icon is hidden.
            menu.findItem(R.id.practice_duration).setVisible(true);
            menu.findItem(R.id.practice_clock_alert).setVisible(false);
        }

        // From nine down to one second, super is skipped, so the text clock stays hidden and only
        // the alert animation runs.
        if (totalDurationRemained > LAST_REMAINING_TIME || totalDurationRemained <= 0)
            super.showTotalDuration(menu);
    }

    @Override
    protected void promoteAttemptDurationClock(Attempt attempt) {
        super.promoteAttemptDurationClock(attempt);

        // When the clock reaches zero while no dialog holds the pause, finishPractice takes its
        // time-over branch.
        if (isFinishAfterTimeEnd() && !isPaused) {
            finishPractice();
        }
    }

    protected boolean isFinishAfterTimeEnd() {
        return totalDurationRemained == 0;
    }

    @Override
    public void finishPractice() {
        // Finishing early from a swipeable test asks for confirmation. Time-over asks whether to
        // finish or continue. Any other case finishes at once.
        if (toShowFinishTestDialog() && totalDurationRemained > 0) {
            isPaused = true;
            final TestFinishDialog finishDialog = new TestFinishDialog();
            finishDialog.show(getFragmentManager(), "finish test dialog");
            finishDialog.setOnChoiceListener(new TestFinishDialog.OnChoiceSelected() {
                @Override
                public void onFinishTest() {
                    finishDialog.dismiss();
                    // The super call skips these dialogs and runs the base finish.
                    TestActivity.super.finishPractice();
                }

                @Override
                public void onRevisitAll() {
                    finishDialog.dismiss();
                }
            });
            finishDialog.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    // Closing either dialog by any choice lifts the pause, including the pause
                    // that was carried through a background trip.
                    isPaused = false;
                    innerPause = false;
                }
            });
        } else if (totalDurationRemained == 0) {
            // Reached when remaining time is exactly zero, whether or not the finish dialog is
            // enabled.
            isPaused = true;
            final TestTimeOverDialog timeOverDialog = new TestTimeOverDialog();
            timeOverDialog.show(getFragmentManager(), "time over test dialog");
            timeOverDialog.setOnChoiceListener(new TestTimeOverDialog.OnChoiceSelected() {
                @Override
                public void onFinishTest() {
                    timeOverDialog.dismiss();
                    TestActivity.super.finishPractice();
                }

                @Override
                public void onContinueTest() {
                    timeOverDialog.dismiss();
                }
            });
            timeOverDialog.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    isPaused = false;
                    innerPause = false;
                }
            });
        } else {
            super.finishPractice();
        }
    }

    protected boolean toShowFinishTestDialog() {
        return isPracticeCanSwipe();
    }

    @Override
    protected void goToNextPage() {
        Intent intent = new Intent(this, TestRecapActivity.class);
        // Every attempt shares the session uuid, so the first one identifies the session. The list
        // must not be empty.
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        // Notes whether a dialog pause was active when the activity left the foreground.
        if (isPaused) {
            innerPause = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets isPaused again after the base resume has run, so a test paused under a dialog stays
        // paused when it comes back.
        if (innerPause) {
            isPaused = true;
        }
    }
}
