package com.EvmeVan.ui.flatpages;

import android.app.FragmentManager;
import android.os.Bundle;

import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.ShareDialog;

/**
 * The "share us" page: shows the share popup and closes with it. The popup is put on the back
 * stack, so its dismissal empties the stack.
 */
public class ShareUsActivity extends PointsActivity {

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
            ShareDialog.newInstance().show(getFragmentManager().beginTransaction().addToBackStack(null), "share");
        }
    }
}
