/*
 * Shows a full-screen, undimmed rate-us popup with a close button and a submit button, then checks
 * on resume whether the user's rated flag turned on while the popup was open. The flag is read
 * once when the fragment object is built and again on each resume. If it went from unset or false
 * to true, a thanks dialog is shown and this popup is dismissed; the points update and a toast
 * follow once the thanks dialog closes. Popup views, clicks and stops each send an analytics
 * event.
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
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.user.UserInfo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

public class RateDialog extends DialogFragment {

    /**
     * Remote boolean flag from the Mixpanel library, defaulting to true; when true, the rate-us
     * text and hearts image are hidden.
     */
    static private final Tweak<Boolean> rateUsTweak = MixpanelAPI.booleanTweak("direct_rate_us", true);
    /**
     * Snapshot taken when the fragment is constructed, before the user can act on this popup;
     * onResume compares the current value against it, and null counts as not rated.
     */
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();
    private boolean hasReturned; // set when the user clicks [rate us], so the next resume doesn't show the thanks dialog

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.x_close) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            if (view.getId() == com.EvmeVan.R.id.submit_button) {
                hasReturned = true; // prevent showing thanks dialog when clicking [rate us]
                ((PointsActivity)getActivity()).setChangePointsAutomatically(false);
                // The cast just above throws unless the host activity is a PointsActivity.
                UserInfo.getInstance().rateTheApp(getActivity());
                new AnalyticsEvent("Popup Clicks").set("Popup Type", "Rate Us").send();
            }
        }
    };

    public static RateDialog newInstance() {
        return new RateDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.EvmeVan.R.layout.dialog_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.x_close).setOnClickListener(onClickListener);
        view.findViewById(com.EvmeVan.R.id.submit_button).setOnClickListener(onClickListener);
        new AnalyticsEvent("Popup").set("Popup Type", "Rate Us").send();

        if (rateUsTweak.get()) {
            // INVISIBLE keeps the text's space in the layout, while GONE removes the image's
            // space.
            view.findViewById(com.EvmeVan.R.id.rate_us_text).setVisibility(View.INVISIBLE);
            view.findViewById(com.EvmeVan.R.id.hearts_img).setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //create a fullscreen dialog, that is shown in the center and is not dimmed.

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears only the dim flag and leaves the other window flags as the theme set them.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = com.EvmeVan.R.style.dialogAnimation;

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // skip the first resume after [rate us] was clicked
        if (hasReturned) {
            // Resets so that only one resume is skipped; the resume after that runs the rated
            // check.
            hasReturned = false;
        } else {

            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();

            // Only a change from unset or false to true earns the thanks; a user already rated
            // when the popup was built, or one whose flag is still null or false, gets nothing
            // here.
            if ((isAlreadyRated == null || !isAlreadyRated) && isNowRated != null && isNowRated) {
                final PointsActivity activity = (PointsActivity)getActivity();

                // show thanks dialog and then add points to user
                ThanksDialog dialog = ThanksDialog.newInstance(getString(com.EvmeVan.R.string.thank_you_rate));
                dialog.show(getFragmentManager(), "thanks");

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Uses the activity captured above because this popup is dismissed below,
                        // so the fragment may already be detached when the thanks dialog closes.
                        activity.updateUserPoints(true);
                        Toast.makeText(activity, activity.getString(com.EvmeVan.R.string.extra_points_for_rating), Toast.LENGTH_LONG).show();
                    }
                });

                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sent each time this fragment stops, not once per popup.
        new AnalyticsEvent("Rate")
                .set("Source", "Popup")
                .send();
    }
}
