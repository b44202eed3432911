/*
 * Runs the practice question flow over a chosen list of bookmarked questions, without a countdown
 * or start events. Questions are loaded by id from the intent, and each attempt is tagged as a
 * bookmarked-question attempt. When the run ends, the session opens in TestReviewActivity. The
 * action bar shows a "current / total" counter instead of the progress bar's points.
 */
package com.EvmeVan.ui.bookmarks;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.practice.PracticeProgressBar;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.test.TestReviewActivity;

import java.util.ArrayList;
import java.util.List;

public class BookmarkedQuestionsActivity extends PracticeQuestionsActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.question_indicator).setVisible(true);
        // Called with index 0, so once the menu exists the title starts at "1 / n".
        updateQuestionIndicator(0, -1);
        return true;
    }

    @Override
    protected void initLoader() {
        // Skips the countdown: the question container is shown fully opaque at once.
        findViewById(R.id.countdown).setVisibility(View.GONE);
        findViewById(R.id.practice_container).setVisibility(View.VISIBLE);
        findViewById(R.id.practice_container).setAlpha(1);
    }

    @Override
    protected boolean isCountdownFinished() {
        return true;
    }

    @Override
    protected void sendStartEvents() {

    }

    @Override
    protected List<Question> loadQuestions() {
        // Ids come from the "question_ids" extra, and the rows are fetched through
        // Question.table.getByIds.
        ArrayList<String> ids = getIntent().getStringArrayListExtra("question_ids");
        return Question.table.getByIds(ids);
    }

    @Override
    protected void createAttempts(List<Question> questions) {
        // Super creates the attempts first; this loop then sets the question set only when the
        // question has one.
        super.createAttempts(questions);
        for (Attempt attempt : attempts) {
            QuestionSet questionSet = attempt.question.get().question_set.get();
            if (questionSet != null) {
                attempt.question_set.setElement(questionSet);
            }
            attempt.source_type.set(Attempt.SourceType.BookmarkedQuestion.ordinal());
            // For a 36-character UUID, removing its four hyphens leaves 32 characters, and the
            // first 30 are kept. Fewer than 30 characters after removal would make substring
            // throw.
            attempt.source_uuid.set(attempt.source_session_uuid.getValue().replace("-", "").substring(0, 30));
        }
    }

    @Override
    protected void goToNextPage() {
        Intent intent = new Intent(this, TestReviewActivity.class);
        // Reads the session from the first attempt, so at least one attempt is needed. finish
        // keeps this screen out of the back stack.
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        PracticeProgressBar progressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
        progressBar.showPoints(false);
    }

    @Override
    protected void updateQuestionIndicator(int currentQuestionIndex, int openedQuestionIndex) {
        super.updateQuestionIndicator(currentQuestionIndex, openedQuestionIndex);
        // actionBarMenu is null until the menu is created. For example, index 2 with 5 question
        // views gives "3 / 5".
        if (actionBarMenu != null) {
            actionBarMenu.findItem(R.id.question_indicator)
                    .setTitle((currentQuestionIndex + 1) + " / " + questionViews.size());
        }
    }
}
