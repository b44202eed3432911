package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;

/**
 * A non-cancelable full screen dialog showing a loader with optional titles.
 * It stays visible for at least one second before it is dismissed.
 */
public class LoaderDialog extends DialogFragment {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TOP_TITLE = "top_title";
    /**
     * Minimum time, in milliseconds, the loader stays on screen.
     */
    private static final long ONE_SECOND = 1000;
    private String title;
    private String topTitle;
    private long timeTheDialogShowed;
    private Handler delayedDismiss;

    public LoaderDialog() {
    }

    /**
     * Constructs a new instance of {@link LoaderDialog}.
     *
     */
    public static LoaderDialog newInstance() {
        return newInstance("", "");
    }

    /**
     * Constructs a new instance of {@link LoaderDialog}.
     *
     * @param title The title text.
     */
    public static LoaderDialog newInstance(String title) {
        return newInstance(title, "");
    }

    /**
     * Constructs a new instance of {@link LoaderDialog}.
     *
     * @param title The title text.
     * @param topTitle The top title text.
     */
    public static LoaderDialog newInstance(String title, String topTitle) {
        LoaderDialog dialog;
        Bundle bundle;

        // Null becomes "" so onViewCreated can call isEmpty without a null check.
        title = title == null ? "" : title;
        topTitle = topTitle == null ? "" : topTitle;
        dialog = new LoaderDialog();
        bundle = new Bundle();

        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_TOP_TITLE, topTitle);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each title is made visible only when its text is non-empty.
        if(!title.isEmpty()) {
            view.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.title)).setText(title);
        }

        if(!topTitle.isEmpty()) {
            view.findViewById(R.id.top_title).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.top_title)).setText(topTitle);
        }

        view.findViewById(R.id.get_results_dialog).setAlpha(0.8f);
        Util.showView(view.findViewById(R.id.get_results_dialog));

        // Start of the minimum display time that dismiss measures against.
        timeTheDialogShowed = System.currentTimeMillis();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        // A recreated dialog takes the titles from its saved state, a new one from its arguments.
        if(savedInstanceState == null) {
            title = getArguments().getString(EXTRA_TITLE);
            topTitle = getArguments().getString(EXTRA_TOP_TITLE);
        } else {
            title = savedInstanceState.getString(EXTRA_TITLE);
            topTitle = savedInstanceState.getString(EXTRA_TOP_TITLE);
        }

        dialog = super.onCreateDialog(savedInstanceState);

        // Back cannot cancel the loader; onResume sets this again.
        dialog.setCancelable(false);

        // Must be requested before the dialog's content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Dismisses the dialog if was shown for more than a second,
     * if the time showed is less than a second then the dismiss will be delayed.
     *
     * @param allowingStateLoss If a state loss is allowed, will be passed to {@link LoaderDialog#dismiss()} or {@link LoaderDialog#dismissAllowingStateLoss()}.
     *                          A delayed dismiss always allows it, as the screen may have saved its state by then.
     * @param listener A listener to be notified when the actual dismiss event has occurred.
     */
    public void dismiss(final boolean allowingStateLoss, final LoaderDialogListener listener) {
        long currentTime;
        long diff;

        currentTime = System.currentTimeMillis();

        diff = currentTime - timeTheDialogShowed;

        // Strictly more than a second dismisses at once; shown 300 ms ago gives a delay of 700 ms,
        // and exactly 1000 ms gives a delay of 0.
        if(diff > ONE_SECOND) {
            dismissInternally(allowingStateLoss);
            if(listener != null) {
                listener.onDismissed();
            }
        } else {
            // A Handler created this way uses the calling thread's looper, so this must be called
            // on a thread that has one. onDestroyView drops the message if the loader goes first.
            delayedDismiss = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    dismissAllowingStateLoss();
                    if(listener != null) {
                        listener.onDismissed();
                    }
                }
            };
            delayedDismiss.sendEmptyMessageDelayed(0, ONE_SECOND - diff);
        }
    }

    private void dismissInternally(boolean allowingStateLoss) {
        if(allowingStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreateDialog can restore the titles after recreation.
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_TOP_TITLE, topTitle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(delayedDismiss != null) {
            delayedDismiss.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getDialog() != null) {
            // Sized here, once the dialog's window exists, to fill the whole screen.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getDialog().setCancelable(false);
        }
    }

    /**
     * A listener that listens to the event when the dialog was dismissed.
     */
    public interface LoaderDialogListener {

        /**
         * Called when the dialog was dismissed.
         */
        void onDismissed();
    }
}
