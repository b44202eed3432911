package com.EvmeVan.ui.flatpages;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.EvmeVan.points.PointsActivity;

/**
 * A page that shows one popup and closes with it. The popup is put on the back stack, so its
 * dismissal empties the stack.
 */
public abstract class PopupPageActivity extends PointsActivity {

    /** The popup that the page shows, and its tag. */
    protected abstract DialogFragment popup();

    protected abstract String tag();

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
            popup().show(getFragmentManager().beginTransaction().addToBackStack(null), tag());
        }
    }
}
