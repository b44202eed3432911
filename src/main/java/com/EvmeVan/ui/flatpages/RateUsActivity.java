package com.EvmeVan.ui.flatpages;

import android.app.DialogFragment;

import com.EvmeVan.ui.view.RateDialog;

/** The "rate us" page: shows the rate popup and closes with it. */
public class RateUsActivity extends PopupPageActivity {

    @Override
    protected DialogFragment popup() {
        return RateDialog.newInstance();
    }

    @Override
    protected String tag() {
        return "rate";
    }
}
