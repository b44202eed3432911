/*
 * Hosts SettingsFragment as its only content and hands the caller a result on every finish. The
 * fragment sets the recreateDashboard flag, and finish returns it under RECREATE_DASHBOARD.
 */
package com.EvmeVan.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

public class SettingsActivity extends LtgActivity {

    public static final String RECREATE_DASHBOARD = "recreate_dashboard";
    /**
     * Set to true by SettingsFragment after a language change or a course reset. The fragment
     * carries it across recreation through its own saved state.
     */
    public boolean recreateDashboard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.action_settings);

        // Display the fragment as the main content.
        setContentView(R.layout.empty_layout);
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(RECREATE_DASHBOARD, recreateDashboard);
        // The result code is always RESULT_OK, so the caller has to read the boolean extra to
        // learn whether the dashboard must be rebuilt.
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
