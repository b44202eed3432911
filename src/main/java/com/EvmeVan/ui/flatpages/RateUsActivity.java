package com.EvmeVan.ui.flatpages;

import android.app.FragmentManager;
import android.os.Bundle;

import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.RateDialog;

/**
 * The "rate us" page: shows the rate popup and closes with it. The popup is put on the back
 * stack, so its dismissal empties the stack.
 */
public class RateUsActivity extends PointsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });
        if (savedInstanceState == null) {
            RateDialog.newInstance().show(getFragmentManager().beginTransaction().addToBackStack(null), "rate");
        }
    }
}
