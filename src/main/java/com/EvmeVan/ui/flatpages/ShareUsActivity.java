package com.EvmeVan.ui.flatpages;

import android.app.DialogFragment;

import com.EvmeVan.ui.view.ShareDialog;

/** The "share us" page: shows the share popup and closes with it. */
public class ShareUsActivity extends PopupPageActivity {

    @Override
    protected DialogFragment popup() {
        return ShareDialog.newInstance();
    }

    @Override
    protected String tag() {
        return "share";
    }
}
