/*
 * Hosts a single dialog or app action chosen by a string extra, and closes itself when that dialog
 * is done. onCreate reads DIALOG_ARGUMENT and shows the phone, phone-auth or tutor-promotion
 * dialog, each with a callback that finishes the activity. For the rate and share values it asks
 * UserInfo to start rating or sharing the app instead. onActivityResult finishes the activity on
 * two request codes and passes every other result on to the hosted fragments.
 */
package com.EvmeVan.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.ui.account.PhoneAuthFragment;
import com.EvmeVan.ui.flatpages.GetPhoneDialog;
import com.EvmeVan.ui.tutors.TutorPromotionDialog;
import com.EvmeVan.user.UserInfo;

public class ShowDialogActivity extends LtgActivity {
    /**
     * Key of the intent extra that names which dialog to show; the other constants are its
     * accepted values.
     */
    public static final String DIALOG_ARGUMENT = "dialog_argument";
    public static final String DIALOG_PHONE_AUTH = "phone_auth";
    public static final String DIALOG_PHONE = "phone";
    public static final String DIALOG_TUTOR_PROMO = "tutor_promo";
    public static final String DIALOG_SHARE = "share";
    public static final String DIALOG_RATE = "rate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String dialogToShow = getIntent().getStringExtra(DIALOG_ARGUMENT);
        // The extra must be set, because switching on a null String throws NullPointerException.
        // An unknown value shows nothing and leaves the activity open.
        switch (dialogToShow) {
            case DIALOG_PHONE:
                GetPhoneDialog.newInstance(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }, true).show(getSupportFragmentManager(), DIALOG_PHONE);
                break;
            case DIALOG_PHONE_AUTH:
                PhoneAuthFragment.newInstance(new PhoneAuthFragment.GetPhoneCallback() {
                    @Override
                    public void onSuccess(String phoneNumber) {
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        finish();
                    }
                }).show(getSupportFragmentManager(), DIALOG_PHONE_AUTH);
                break;
            case DIALOG_TUTOR_PROMO:
                TutorPromotionDialog.newInstance(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).show(getSupportFragmentManager(), "tutor");
                break;
            case DIALOG_RATE:
                // Unlike the dialog cases, these two branches do not finish the activity
                // themselves.
                UserInfo.getInstance().rateTheApp(this);
                break;
            case DIALOG_SHARE:
                UserInfo.getInstance().shareTheApp(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of these two requests close the activity; all others go to the fragments. Back
        // from the share sheet the app counts as shared, as the share popup counts it.
        if (requestCode == 152 || requestCode == 151) {
            if (requestCode == UserInfo.SHARE_REQUEST) {
                UserInfo.getInstance().userSharedTheApp();
            }
            finish();
            return;
        }

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // getFragments can contain null entries, so each entry is checked, and only fragments
            // still added receive the result.
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
