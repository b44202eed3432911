/*
 * A dialog fragment that shows a popup with a frame animation, then swaps in a second animation
 * once the first has played. onViewCreated starts the first drawable, keeps it in a shared field
 * and posts the swap on a main-thread handler. onPause and onResume stop and restart whichever
 * drawable that field holds, and onDestroyView drops a swap that has not run yet. The close button
 * dismisses the dialog, while the submit button opens the schools screen on its top-schools tab
 * and logs two analytics events.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.ui.schools.SchoolWorldActivity;

public class TopSchoolsDialog extends DialogFragment {

    private TextView mXButton;
    private TextView mSubmitButton;
    private ImageView mAnimationImage;

    private Handler mAnimationHandler;

    private AnimationDrawable animationDrawable;

    /**
     * The view passed in is compared with both buttons, so one listener serves both.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(mXButton)) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }

            if (view.equals(mSubmitButton)) {
                Intent intent = new Intent(getActivity(), SchoolWorldActivity.class);
                // The tab travels as its enum ordinal under the key spelled as written here, and
                // the receiving activity reads it under that same key.
                intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.TOP_SCHOOLS.ordinal());
                startActivity(intent);

                AnalyticsEvent event = new AnalyticsEvent("Top Schools Popup Click");
                event.send();
                new AnalyticsEvent("Popup Clicks").set("Popup Type", "Top Schools").send();
            }
        }
    };

    /**
     * This runs after a delay, so it first checks isAdded, because getResources needs an attached
     * fragment.
     */
    private Runnable ChangeAnimation = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                try {
                    // Decoding every frame of a large animation can run out of memory, so that
                    // error is caught and logged rather than ending the app.
                    mAnimationImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.animation_top_school_last, null));
                    animationDrawable = (AnimationDrawable) mAnimationImage.getDrawable();
                    animationDrawable.start();
                } catch (OutOfMemoryError error) {
                    Log.e("Ready4", "Loading animation", error);
                    // If the swap failed, the field may still hold the first animation, and that
                    // one is stopped here.
                    if (animationDrawable != null && animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                }
            }
        }
    };


    /**
     * The fragment needs no arguments, so none are set.
     */
    public static TopSchoolsDialog newInstance() {
        TopSchoolsDialog fragment = new TopSchoolsDialog();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_top_schools, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mXButton = (TextView) v.findViewById(com.EvmeVan.Prep4SAT.R.id.x_close);
        mSubmitButton = (TextView) v.findViewById(R.id.submit_button);
        mAnimationImage = (ImageView) v.findViewById(R.id.top_school_img);


        // Keep the first animation in the field so onPause can stop it.
        animationDrawable = (AnimationDrawable) mAnimationImage.getDrawable();
        animationDrawable.start();

        mAnimationHandler = new Handler(Looper.getMainLooper());
        // switch to the second animation once the first one has played
        mAnimationHandler.postDelayed(ChangeAnimation, animationDrawable.getNumberOfFrames() * 50);


        mXButton.setOnClickListener(onClickListener);
        mSubmitButton.setOnClickListener(onClickListener);

        // count the popup
        new AnalyticsEvent("Popup")
                .set("Popup Type", "Top Schools")
                .send();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window gets its content, and the framework adds
        // that content after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //remove background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause stops the animation, so it starts again here.
        if (animationDrawable != null) {
            animationDrawable.start();
        }

        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        if (getDialog() != null) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    @Override
    public void onDestroyView() {
        if (mAnimationHandler != null) {
            // Removing the pending swap stops it from touching the image view after that view is
            // destroyed.
            mAnimationHandler.removeCallbacks(ChangeAnimation);
        }
        super.onDestroyView();
    }
}
