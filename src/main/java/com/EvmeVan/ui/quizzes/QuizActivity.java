/*
 * Runs a quiz by filling in the TestActivity hooks with quiz-specific behaviour. Every hook reads
 * the Quiz from the launching intent under EXTRA_QUIZ, so the intent must carry it. Questions come
 * from that quiz, and each attempt is tagged with the quiz source type and a shortened quiz uuid.
 * Completion is recorded in a UserQuizActivity row. The next page is QuizRecapActivity, which gets
 * the same quiz.
 */
package com.EvmeVan.ui.quizzes;

import android.content.Intent;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.ui.test.TestActivity;
import com.EvmeVan.util.Util;

import java.util.List;

public class QuizActivity extends TestActivity {
    /**
     * Intent extra key that the intro, quiz and recap screens all use to pass the Quiz parcelable
     * between them.
     */
    public static final String EXTRA_QUIZ = "extra_quiz";

    @Override
    protected void sendStartEvents() {
        new AnalyticsEvent("Studying Parts")
                .set("Value", "Quiz Start", false)
                .increment("Start Quiz")
                .send();
    }

    @Override
    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("Quiz Buttons")
                .set("Button Type", "Submit")
                .send();
    }

    @Override
    protected void sendEndQuiteEvent() {
        new AnalyticsEvent("Quiz Buttons")
                .set("Button Type", "Quit")
                .send();
    }

    @Override
    protected List<Question> loadQuestions() {
        Quiz quiz = getIntent().getParcelableExtra(EXTRA_QUIZ);
        return quiz.questions.getAll();
    }

    @Override
    protected void updateUserProgress() {
        super.updateUserProgress();

        Quiz quiz = getIntent().getParcelableExtra(EXTRA_QUIZ);
        // Uses the first stored record for this quiz, so a retake updates it; if there is none, a
        // new record is built for the quiz.
        List<UserQuizActivity> userQuizActivities = UserQuizActivity.table.getBy(quiz);
        UserQuizActivity userQuizActivity;

        if (!userQuizActivities.isEmpty()) {
            userQuizActivity = userQuizActivities.get(0);
        } else {
            userQuizActivity = new UserQuizActivity(quiz);
        }

        userQuizActivity.is_completed.set(true);
        userQuizActivity.client_creation_date.set(Util.getUtcDate());
        userQuizActivity.device_uuid.set(LtgApp.ANDROID_UID);
        UserQuizActivity.table.add(userQuizActivity);
        UserQuizActivity.table.flush();
    }

    @Override
    protected void createAttempts(List<Question> questions) {
        super.createAttempts(questions);

        Quiz quiz = getIntent().getParcelableExtra(EXTRA_QUIZ);

        // Set source type and source uuid
        for (Attempt attempt : attempts) {
            // Together with source_uuid, this is the key QuizRecapActivity queries to find these
            // attempts, so both sides must build it the same way.
            attempt.source_type.set(Attempt.SourceType.Quiz.ordinal());
            // Strips the hyphens and keeps the first 30 characters, so a 36-character uuid becomes
            // a 30-character key. The stripped uuid must have at least 30 characters, or substring
            // throws.
            attempt.source_uuid.set(quiz.uuid.getValue().replace("-", "").substring(0, 30));
        }
    }

    @Override
    protected void goToNextPage() {
        Intent i = new Intent(this, QuizRecapActivity.class);
        Quiz quiz = getIntent().getParcelableExtra(EXTRA_QUIZ);
        i.putExtra(QuizActivity.EXTRA_QUIZ, quiz);

        startActivity(i);
        // Finishing here takes the quiz off the back stack, so pressing back on the recap does not
        // return to the completed quiz.
        finish();
    }
}
