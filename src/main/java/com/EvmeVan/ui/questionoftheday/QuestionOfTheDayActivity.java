/*
 * Runs one question of the day as a one-question practice session by overriding hooks of
 * PracticeQuestionsActivity. onCreate reads whether the launch came from a notification.
 * loadQuestions pulls the QuestionOfTheDay parcel from the intent and wraps its question in a
 * one-element list, and createAttempts then tags each attempt with the QOD source type and uuid.
 * Swiping, x-ray and elimination are switched off, and the progress bar is swapped for a banner.
 * goToNextPage replaces this screen with QuestionOfTheDayReviewActivity, while quitting or
 * pressing back closes it and opens the dashboard first when the launch came from a notification.
 */
package com.EvmeVan.ui.questionoftheday;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;

import java.util.Collections;
import java.util.List;

public class QuestionOfTheDayActivity extends PracticeQuestionsActivity {
    /**
     * Intent key for the QuestionOfTheDay parcel that loadQuestions reads. The caller has to
     * supply it, because loadQuestions uses the result without a null check.
     */
    public static final String EXTRA_QUESTION_OF_THE_DAY = "extra_question_of_the_day";
    /**
     * Boolean intent key, read here and passed on to the review screen. There it decides whether
     * quitting opens DashboardActivity; in finishPractice it decides whether a new QOD
     * notification is scheduled.
     */
    public static final String EXTRA_ARRIVED_FROM_NOTIFICATION = "extra_arrived_from_notification";
    /**
     * Set in loadQuestions and read in createAttempts, so loadQuestions has to run before
     * createAttempts.
     */
    private QuestionOfTheDay questionOfTheDay;
    private boolean arrivedFromNotification = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to quitPractice, and the clock item is swallowed while totalDurationRemained
        // is 0; both report the event as handled. Any other item goes to the superclass.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            quitPractice();
        } else if (item.getItemId() == R.id.practice_clock && totalDurationRemained == 0) {
            // ignore
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the intent on every creation, so the flag comes back after the activity is
        // recreated.
        arrivedFromNotification = getIntent().getBooleanExtra(EXTRA_ARRIVED_FROM_NOTIFICATION, false);
        // Only a fresh start (savedInstanceState null) sends the click event, so recreating the
        // activity does not count the same notification tap twice.
        if (savedInstanceState == null) {
            if (arrivedFromNotification) {
                new AnalyticsEvent("QOD").set("Button Type", "Notification Clicks").send();
            }
        }
    }

    @Override
    protected void sendStartEvents() {
        new AnalyticsEvent("Studying Parts")
                .set("Value", "QOD Start", false)
                .increment("Start QOD")
                .send();
    }

    @Override
    protected List<Question> loadQuestions() {
        questionOfTheDay = getIntent().getParcelableExtra(EXTRA_QUESTION_OF_THE_DAY);
        // The session always holds exactly this one question.
        return Collections.singletonList(questionOfTheDay.question.get());
    }

    @Override
    protected boolean isPracticeCanSwipe() {
        // With a single page there is nothing to swipe to.
        return false;
    }

    @Override
    protected void createAttempts(List<Question> questions) {
        // The superclass builds the attempts first. Retagging them makes the list screen's lookup
        // by source_uuid, and its isSolved check with SourceType.QuestionOfTheDay, recognise them
        // as this QOD's answers.
        super.createAttempts(questions);

        for (Attempt attempt : attempts) {
            attempt.source_type.set(Attempt.SourceType.QuestionOfTheDay.ordinal());
            attempt.source_uuid.set(questionOfTheDay.uuid.getValue());
        }
    }

    @Override
    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("QOD").set("Button Type", "Submit", false).send();
    }

    @Override
    protected boolean isHaveXray() {
        return false;
    }

    @Override
    protected boolean isCanEliminate() {
        return false; // the question of the day cant get eliminated
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        // The same banner swap the review screen makes in its initQuestionIndicator.
        findViewById(R.id.question_of_the_day_banner).setVisibility(View.VISIBLE);
        findViewById(R.id.questions_progress).setVisibility(View.GONE);
    }

    @Override
    protected void promoteAttemptDurationClock(Attempt attempt) {
        // When totalDurationRemained is 0, the clock icon is shown and the duration item hidden
        // instead of running the superclass clock; onOptionsItemSelected then ignores taps on that
        // icon. If actionBarMenu is null, nothing changes.
        if (totalDurationRemained == 0) {
            if (actionBarMenu != null) {
                actionBarMenu.findItem(R.id.practice_clock).setVisible(true);
                actionBarMenu.findItem(R.id.practice_duration).setVisible(false);
            }
        } else {
            super.promoteAttemptDurationClock(attempt);
        }
    }

    @Override
    protected void goToNextPage() {
        // finish() keeps the answered question off the back stack. The session uuid is read from
        // attempts.get(0), so at least one attempt must exist.
        Intent intent = new Intent(this, QuestionOfTheDayReviewActivity.class);
        intent.putExtra(EXTRA_ARRIVED_FROM_NOTIFICATION, arrivedFromNotification);
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void finishPractice() {
        // The isPracticeFinished guard limits the submit event and notification scheduling to the
        // first call; the superclass call still runs every time.
        if (!isPracticeFinished) {
            new AnalyticsEvent("QOD").set("Button Type", "Submit").send();

            if (!arrivedFromNotification) { // don't schedule the next notification if user arrived from notification
                LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.QOD);
            }
        }
        super.finishPractice();
    }

    @Override
    protected void quitPractice() {
        new AnalyticsEvent("QOD").set("Button Type", "Quit").send();

        // After a notification launch the dashboard is started before finish(), so closing this
        // screen leaves the dashboard behind it.
        if (arrivedFromNotification) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
        this.isPracticeFinished = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through quitPractice, so it sends the Quit event and follows the same
        // dashboard rule.
        quitPractice();
    }
}
