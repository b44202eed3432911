/*
 * Reviews an initial-test session using TestReviewActivity, with X-ray off and the duration, clock
 * and bookmark menu items hidden.
 */
package com.EvmeVan.ui.initialtest;

import android.view.Menu;

import com.EvmeVan.R;
import com.EvmeVan.ui.test.TestReviewActivity;

public class InitialTestReviewActivity extends TestReviewActivity {
    @Override
    protected boolean isHaveXray() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.practice_duration).setVisible(false);
        menu.findItem(R.id.practice_clock).setVisible(false);
        menu.findItem(R.id.bookmark).setVisible(false);

        return true;
    }
}
