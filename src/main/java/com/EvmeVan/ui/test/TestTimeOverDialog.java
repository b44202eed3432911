/*
 * Offers a choice between finishing the test and working on past the time limit, and sends that
 * choice to a listener, while a separate Runnable hears every close. Set both listeners before
 * showing the dialog. Because an alert button calls its click handler before it dismisses the
 * dialog, a tap reaches the choice listener first and the dismiss listener second.
 */
package com.EvmeVan.ui.test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.EvmeVan.R;

/**
 * Shown when the test time runs out: finish the test now, or continue answering past the time.
 * The dismiss listener runs however the dialog closes.
 */
public class TestTimeOverDialog extends DialogFragment {

    public interface OnChoiceSelected {
        void onFinishTest();

        void onContinueTest();
    }

    private OnChoiceSelected onChoiceListener;
    private Runnable onDismissListener;

    public void setOnChoiceListener(OnChoiceSelected onChoiceListener) {
        this.onChoiceListener = onChoiceListener;
    }

    public void setOnDismissListener(Runnable onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.test_time_over_dialog_title)
                .setMessage(R.string.test_time_over_dialog_text)
                .setPositiveButton(R.string.test_finish_dialog_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called directly, so it has to be set before the dialog
                        // is shown.
                        onChoiceListener.onFinishTest();
                    }
                })
                .setNegativeButton(R.string.test_time_over_dialog_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChoiceListener.onContinueTest();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Back or an outside touch closes the dialog without calling either choice method, so only
        // this callback observes those exits. Super runs first so the fragment's own dismissal is
        // done before the callback.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.run();
        }
    }
}
