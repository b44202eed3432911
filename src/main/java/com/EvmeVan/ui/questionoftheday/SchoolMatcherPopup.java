/*
 * A full-screen translucent dialog fragment, posted by QuestionOfTheDayReviewActivity, that
 * invites the user into the school matcher. It logs an impression when its view is created and
 * routes both buttons through one click listener. The main button logs a click, opens
 * SchoolWorldActivity, dismisses the dialog and finishes the host activity; the later button only
 * dismisses. Either button sets the qod_school_matcher_popup flag that the review screen checks
 * before posting the popup.
 */
package com.EvmeVan.ui.questionoftheday;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.ui.schools.SchoolWorldActivity;

public class SchoolMatcherPopup extends DialogFragment {
    public static SchoolMatcherPopup newInstance() {
        // Takes no arguments, so no bundle is set.
        SchoolMatcherPopup frag = new SchoolMatcherPopup();
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_qod_school_matcher, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent each time the view is created, including after recreation. The review screen's
        // runnable sends its own event with a counter increment when it shows the popup.
        new AnalyticsEvent("Popup").set("Popup Type", "School Matcher QOD", false).send();
        setOnClick(
                view.findViewById(R.id.popup_qod_school_matcher_btn),
                view.findViewById(R.id.popup_qod_school_matcher_later)
        );
    }

    /**
     * Gives every view passed in the same shared listener.
     */
    private void setOnClick(View... views) {
        for (View view : views) {
            view.setOnClickListener(onClickListener);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent full-screen theme with dimming cleared leaves the host activity visible
        // and undarkened behind the centred content.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        return dialog;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.popup_qod_school_matcher_btn:
                    new AnalyticsEvent("Popup Clicks")
                            .set("Popup Type", "School Matcher QOD", false)
                            .increment("School Matcher Popup clicks")
                            .send();
                    startActivity(new Intent(getActivity(), SchoolWorldActivity.class));
                    dismiss();
                    // Finishing the host means that going back from SchoolWorldActivity does not
                    // return to the review screen.
                    getActivity().finish();
                    break;
                case R.id.popup_qod_school_matcher_later:
                    dismiss();
                    break;
            }
            // Runs after either button. Dismissing the dialog any other way does not reach this
            // line, so the flag stays unset.
            LocalStorage.getInstance().set("qod_school_matcher_popup", true);
        }
    };
}
