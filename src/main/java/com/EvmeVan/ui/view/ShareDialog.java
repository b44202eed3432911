/*
 * A full-screen dialog fragment that asks the user to share the app and gives them points when
 * they come back. Its host must be a PointsActivity, because onStop and onResume cast getActivity.
 * Tapping submit sets isShareButtonClicked and starts UserInfo.shareTheApp. The next onStop counts
 * that as a share: it records it and sets isUserShareTheApp. The following onResume then shows a
 * ThanksDialog, whose dismissal updates the points and shows a toast, and closes this dialog. Both
 * flags are cleared on each stop and resume, so a click is counted only once.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.EvmeVan.Prep4SAT.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.user.UserInfo;

public class ShareDialog extends DialogFragment {

    /**
     * Set only in onStop after a click, then read and cleared by the next onResume.
     */
    private boolean isUserShareTheApp = false;
    /**
     * Must already be true when onStop runs for the stop to count as a share.
     */
    private boolean isShareButtonClicked = false;

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.EvmeVan.R.layout.dialog_share, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.x_close).setOnClickListener(onClickListener);
        view.findViewById(com.EvmeVan.R.id.submit_button).setOnClickListener(onClickListener);
        // Sends the "Popup" event each time the view is created, not once per share.
        new AnalyticsEvent("Popup")
                .set("Popup Type", "Share Us")
                .send();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any stop that follows a submit click is treated as a share.
        if (isShareButtonClicked) {
            ((PointsActivity) getActivity()).setChangePointsAutomatically(false);
            new AnalyticsEvent("Share").set("Source", "Popup").send();
            isUserShareTheApp = true;
            UserInfo.getInstance().userSharedTheApp();
        }
        // Cleared so that a later stop without a new click is not counted again.
        isShareButtonClicked = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clearing FLAG_DIM_BEHIND keeps the screen behind from being darkened.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (isUserShareTheApp) {
            // Stored in a final local so the dismiss listener can still reach the activity after
            // this dialog is gone.
            final PointsActivity activity = (PointsActivity) getActivity();
            ThanksDialog thanksDialog = ThanksDialog.newInstance(getString(com.EvmeVan.R.string.thank_you_share));
            thanksDialog.show(getFragmentManager(), "share");
            // The listener is set after show, but ThanksDialog reads the field only in onDismiss,
            // so it is in place before that runs.
            thanksDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.updateUserPoints(true);
                    Toast.makeText(activity, activity.getString(com.EvmeVan.R.string.extra_points_for_sharing), Toast.LENGTH_LONG).show();
                }
            });
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
        isShareButtonClicked = false;
        isUserShareTheApp = false;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two checks use different ids, so a click runs at most one branch.
            if (v.getId() == R.id.x_close) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            if (v.getId() == com.EvmeVan.R.id.submit_button) {
                // Set before shareTheApp so the flag is already true when the share flow stops the
                // activity.
                isShareButtonClicked = true;
                UserInfo.getInstance().shareTheApp(getActivity());
                new AnalyticsEvent("Popup Clicks")
                        .set("Popup Type", "Share Us")
                        .send();
            }

        }
    };

}
