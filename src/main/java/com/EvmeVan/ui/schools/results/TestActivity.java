/*
 * Opens the test layout and gives its program view the first program of one school, looked up by a
 * fixed id.
 */
package com.EvmeVan.ui.schools.results;

import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.SchoolProgramView;

/**
 * Shows a SchoolProgramView for the first program of a fixed school.
 */
public class TestActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // get(0) throws if that school has no programs, so this data must be present for the
        // activity to start.
        Program program = Program.table.getBy(School.table.getById("/api/v1/school/1975")).get(0);
        SchoolProgramView programView = (SchoolProgramView) findViewById(R.id.programView);
        programView.setProgram(program);
    }
}
