/*
 * Shows a finished test in review mode, adding a "current / total" question counter to the action
 * bar and showing per-question points on the progress bar. The counter is updated each time the
 * shown question changes, once the menu exists.
 */
package com.EvmeVan.ui.test;

import android.view.Menu;

import com.EvmeVan.R;
import com.EvmeVan.ui.practice.PracticeProgressBar;
import com.EvmeVan.ui.practice.PracticeReviewActivity;

public class TestReviewActivity extends PracticeReviewActivity {
    private Menu actionBarMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        actionBarMenu = menu;
        menu.findItem(R.id.question_indicator).setVisible(true);
        // Sets the counter to "1 / n" as soon as the menu is ready.
        updateQuestionIndicator(0, -1);

        return true;
    }

    @Override
    protected void initQuestionIndicator(){
        super.initQuestionIndicator();
        PracticeProgressBar questionsProgressBar = (PracticeProgressBar)findViewById(R.id.questions_progress);
        questionsProgressBar.setDebrief(attempts);
        questionsProgressBar.showPoints(true);
    }

    @Override
    protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
        super.updateQuestionIndicator(questionIndex, prevQuestionIndex);
        // Before the menu exists only the inherited update runs; the counter shows the 1-based
        // index, for example "3 / 10".
        if (actionBarMenu != null)
            actionBarMenu.findItem(R.id.question_indicator).setTitle((questionIndex + 1) + " / " + questionViews.size());
    }

}
