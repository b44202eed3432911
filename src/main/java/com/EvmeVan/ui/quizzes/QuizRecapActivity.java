/*
 * Recap screen shown after a quiz, built on TestRecapActivity. It relabels the redo button and
 * shows the next-lesson button when any question-set activity is not completed. It loads the
 * attempts of the most recent session of this quiz, sends the quiz button analytics events, and
 * restarts the quiz on redo.
 */
package com.EvmeVan.ui.quizzes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.test.TestRecapActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuizRecapActivity extends TestRecapActivity {
    @Override
    protected void initButtons() {
        redoButton.setText(getString(R.string.redo_quiz));

        // Loads every question set and the user's activity rows for them. The next-lesson button
        // is made visible at the first row not marked completed; otherwise its visibility is left
        // as it was.
        List<QuestionSet> questionSets = QuestionSet .table.getIds().getAll();
        List<UserQuestionSetActivity> userQuestionSetActivities = UserQuestionSetActivity.table.getBy(UserQuestionSetActivity.properties.questionSet, questionSets);
        for (UserQuestionSetActivity userQuestionSetActivity : userQuestionSetActivities) {
            if (!userQuestionSetActivity.isCompleted.getValue()) {
                nextLessonButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    protected void loadDebriefData(Bundle savedInstanceState) {
        // After recreation, the attempts come back from the saved state rather than being queried
        // again.
        if (savedInstanceState != null) {
            attempts = savedInstanceState.getParcelableArrayList("bundle_attempts");
        } else {
            Quiz quiz = getIntent().getParcelableExtra(QuizActivity.EXTRA_QUIZ);

            // The source type is matched as the string form of the Quiz ordinal, and the uuid is
            // shortened exactly as QuizActivity.createAttempts does, so this query finds the
            // attempts stored there.
            String sourceType = String.valueOf(Attempt.SourceType.Quiz.ordinal());
            Map<DbElement.DbProperty, Object> dbProperties = new HashMap<>();
            dbProperties.put(Attempt.properties.source_type, sourceType);
            dbProperties.put(Attempt.properties.source_uuid, quiz.uuid.getValue().replace("-", "").substring(0, 30));

            // Takes the session uuid from the last attempt in client_creation_date order. At least
            // one matching attempt must exist, or get(-1) throws.
            attempts = Attempt.table.addOrder(Attempt.properties.client_creation_date).getBy(dbProperties);
            String sessionId = attempts.get(attempts.size() - 1).source_session_uuid.getValue();

            // Replaces the query result with every attempt from that one session, so only the
            // latest run of this quiz is shown.
            attempts = Attempt.table.getBy(Attempt.properties.source_session_uuid, sessionId);
            // Stores the session uuid on the intent so it can be read from the extras later.
            getIntent().putExtra("extra_session_uuid", sessionId);
        }
    }

    @Override
    protected void initRecapHeader() {
        headerSection.setVisibility(View.VISIBLE);
        recapHeader.setText(getString(R.string.quiz_finished));
    }

    @Override
    public void sendRedoEvent() {
        new AnalyticsEvent("Quiz Buttons")
            .set("Button Type", "Redo")
            .send();
    }

    @Override
    public void sendReviewEvent() {
        new AnalyticsEvent("Quiz Buttons")
            .set("Button Type", "Review")
            .send();
    }

    @Override
    public void redoPractice() {
        // Passes the same quiz on, so the retake gets its attempts tagged with the same quiz key.
        Intent i = new Intent(this, QuizActivity.class);
        i.putExtra(QuizActivity.EXTRA_QUIZ, getIntent().<Quiz>getParcelableExtra(QuizActivity.EXTRA_QUIZ));
        startActivity(i);
        finish();
    }
}
