/*
 * Shows the welcome screen before the initial test. It fills the text with the number of
 * InitialTest questions and the test name. startInitialTest has the View-argument shape of a click
 * handler; it opens InitialTestActivity and closes this screen so Back skips it.
 */
package com.EvmeVan.ui.initialtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Question;

import java.util.List;

public class InitialTestWelcomeActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initial_test_welcome);

        getActionBar().setTitle("");

        // Only the size of this list is used, as the question count in the formatted text.
        List<Question> questionsIds = Question.table.getIds()
                .getBy(Question.properties.source_type,
                        Question.SourceType.InitialTest.ordinal());

        TextView initialTestWelcome = (TextView)findViewById(R.id.initial_test_welcome);
        initialTestWelcome.setText(getString(
                R.string.initial_test_welcome,
                questionsIds.size(),
                getString(R.string.test_name)
        ));
    }

    public void startInitialTest(View view) {
        Intent intent = new Intent(this, InitialTestActivity.class);
        startActivity(intent);

        // Finishing here keeps the welcome screen off the back stack once the test starts.
        finish();
    }
}
