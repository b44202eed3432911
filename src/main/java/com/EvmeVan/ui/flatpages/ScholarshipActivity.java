package com.EvmeVan.ui.flatpages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;

/**
 * The scholarship page: shows the scholarship dialog and closes with it. Extra
 * "is_from_deep_link" marks an opening from a link, which is reported as the source.
 */
public class ScholarshipActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("is_from_deep_link", false)) {
                new AnalyticsEvent("Scholarship")
                        .set("Source", "Deep link", false)
                        .send();
            }
            ScholarshipDialog.newInstance(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            }).show(getSupportFragmentManager(), "scholarship");
        }
    }

    /**
     * Results of what the dialog starts through this activity go to the dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
