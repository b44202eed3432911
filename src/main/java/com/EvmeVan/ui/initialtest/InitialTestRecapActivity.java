/*
 * Shows the recap after the initial test. loadDebriefData fills attempts with every InitialTest
 * attempt. initDetails runs the base details and then adds the score section, and the buttons lead
 * on to practice. The debrief link opens InitialTestReviewActivity for the session of the first
 * attempt.
 */
package com.EvmeVan.ui.initialtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.practice.PracticeRecapActivity;

import java.util.List;

public class InitialTestRecapActivity extends PracticeRecapActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Home closes this screen directly; any other item is passed to the base handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void initDetails() {
        super.initDetails();
        initScoreSection();
    }

    protected void initScoreSection() {
        // Scores appear only when every stored attempt row is an InitialTest attempt. For example,
        // 20 rows with 20 InitialTest attempts pass, while any extra practice attempt makes the
        // counts differ and skips the section.
        if (Attempt.table.getCount() != attempts.size()) {
            return;
        }

        statisticsHeader.setText(getString(R.string.initial_test_recap_header));

        // The total score takes precedence: category scores are considered only when the total is
        // disabled, and a null total shows nothing.
        boolean showTotalScore = getResources().getBoolean(R.bool.ltg_property_show_total_score);
        boolean showCategories= getResources().getBoolean(R.bool.ltg_property_score_categories_show);
        if (showTotalScore) {
            Integer total = ScoreManager.getInstance().getTotalScore();
            if (total != null) {
                toShowStatisticsSection = true;

                testScore.setVisibility(View.VISIBLE);
                testScore.setText(String.valueOf(total));
            }
        } else if (showCategories &&
                Category.table.getCount() >= 2) {

            // The first two categories in getAll order fill the left and right slots, and both
            // scores must be non-null or neither section is shown.
            List<Category> categories = Category.table.getAll();

            Category catLeft = categories.get(0);
            Category catRight = categories.get(1);

            Integer scoreLeft = ScoreManager.getInstance().getScore(catLeft);
            Integer scoreRight = ScoreManager.getInstance().getScore(catRight);

            if (scoreLeft != null && scoreRight != null) {
                toShowStatisticsSection = true;

                category1Section.setVisibility(View.VISIBLE);
                category1Score.setText(String.valueOf(scoreLeft));
                category1Title.setText(catLeft.title.getValue());

                category2Section.setVisibility(View.VISIBLE);
                category2Score.setText(String.valueOf(scoreRight));
                category2Title.setText(catRight.title.getValue());
            }
        }
    }

    @Override
    protected void loadDebriefData(Bundle savedInstanceState) {
        // This replaces the base loading and ignores savedInstanceState; attempts are always
        // re-read from the table.
        attempts = Attempt.table.getBy(Attempt.properties.source_type,
                Attempt.SourceType.InitialTest.ordinal());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without calling super leaves this screen's menu empty.
        return true;
    }

    @Override
    public void goToDebrief() {
        // This requires a non-empty attempts list, since get(0) throws on an empty one; all
        // attempts are treated as sharing this session.
        String sessionUuid = attempts.get(0).source_session_uuid.getValue();

        Intent intent = new Intent(this, InitialTestReviewActivity.class);
        intent.putExtra("extra_session_uuid", sessionUuid);
        startActivity(intent);
    }

    @Override
    public void sendReviewEvent() {
        new AnalyticsEvent("Initial Test Recap Screen")
                .increment("Initial Test Debrief")
                .send();
    }

    @Override
    protected void initButtons() {
        nextLessonButton.setVisibility(View.VISIBLE);

        List<UserLessonActivity> lessonIds = UserLessonActivity.table.getIds().getBy(
                UserLessonActivity.properties.is_visited, true);

        // The label reads "start" until some lesson has been visited, and "continue" after that.
        if (lessonIds.isEmpty()) {
            nextLessonButton.setText(getString(R.string.start_practice));
        } else {
            nextLessonButton.setText(getString(R.string.continue_practice));
        }

        // The redo button is hidden, so the initial test can't be retaken from here.
        redoButton.setVisibility(View.GONE);
    }
}
