package com.EvmeVan.ui.main;

import android.os.Bundle;

import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Lesson;

/**
 * Shows the practice selector of one lesson, given by its id in the extra lesson_id, full screen.
 */
public class PracticeSelectorActivity extends LtgActivity {

    public static final String EXTRA_LESSON_ID = "lesson_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lesson lesson = Lesson.table.getById(getIntent().getStringExtra(EXTRA_LESSON_ID));
        setTitle(lesson.title.getValue());

        // After recreation the fragment manager restores the selector itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, PracticeSelectorFragment.newInstance(lesson, true))
                    .commit();
        }
    }
}
