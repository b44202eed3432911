/*
 * A small dialog fragment that thanks the user with a caller's text and closes itself after 2200
 * ms or when X is tapped. newInstance stores the text in the arguments. onViewCreated reads it
 * back from saved state when restoring, or from the arguments otherwise, and onSaveInstanceState
 * writes it out again. The delayed dismiss is posted when the view is created and removed in
 * onDestroyView. onDismiss passes each dismissal on to the listener if one is set, and onResume
 * sizes the window from dimension resources.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.EvmeVan.R;

public class ThanksDialog extends DialogFragment {

    /**
     * The same key is used for the arguments bundle and for the saved instance state.
     */
    private final static String TEXT_ARGUMENT = "textView";

    /**
     * new Handler() binds to the looper of the thread that builds the fragment.
     */
    private Handler handler = new Handler();
    private TextView mXButton;

    private String mText;
    private TextView mTextView;
    private DialogInterface.OnDismissListener dismissListener;

    public static ThanksDialog newInstance(String actionText) {
        ThanksDialog dialog = new ThanksDialog();
        Bundle bundle = new Bundle();
        bundle.putString(TEXT_ARGUMENT, actionText);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_thanks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved state takes priority, so the text is kept when the fragment is recreated.
        if (savedInstanceState == null) {
            mText = getArguments().getString(TEXT_ARGUMENT);
        } else {
            mText = savedInstanceState.getString(TEXT_ARGUMENT);
        }

        mTextView = (TextView) view.findViewById(R.id.thanks_text);
        mXButton = (TextView) view.findViewById(com.EvmeVan.Prep4SAT.R.id.x_close);

        // mText is the format argument of the thank_you string.
        mTextView.setText(getString(R.string.thank_you, mText));

        mXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check skips dismiss if the timer has already closed the dialog.
                if (getDialog() != null && getDialog().isShowing()) {
                    getDialog().dismiss();
                }
            }
        });

        // Closes the dialog automatically 2200 ms after its view is created.
        handler.postDelayed(DismissRunnable, 2200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TEXT_ARGUMENT, mText);
    }

    @Override
    public void onDestroyView() {
        // Removed before the view is torn down so a pending dismiss does not run afterwards.
        handler.removeCallbacks(DismissRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Kept only in a field, not in the arguments or saved state, so a recreated fragment has no
     * listener until this is called again.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this is done here before
        // DialogFragment sets the view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Applied in onResume, when the dialog window exists. Both sizes are pixels from dimen
        // resources.
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    private Runnable DismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the same guard as the X button, so whichever runs second does nothing.
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    };
}
