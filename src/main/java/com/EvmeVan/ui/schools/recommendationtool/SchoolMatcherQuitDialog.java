/*
 * Shows a two-button alert and passes each choice to a Runnable that the caller supplies; the
 * dialog keeps no result of its own. The callbacks exist only in fields set by the two-argument
 * constructor, so an instance built any other way has none, and its buttons just close the dialog.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.EvmeVan.R;

/**
 * Asks whether to leave the school matcher. "Continue" runs onContinue and "Quit" runs onQuit;
 * either may be null.
 */
public class SchoolMatcherQuitDialog extends DialogFragment {

    private Runnable onContinue;
    private Runnable onQuit;

    /**
     * The framework uses this constructor when it recreates the fragment, and it leaves both
     * callbacks null.
     */
    public SchoolMatcherQuitDialog() {
    }

    public SchoolMatcherQuitDialog(Runnable onContinue, Runnable onQuit) {
        this.onContinue = onContinue;
        this.onQuit = onQuit;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.school_matcher_quit_message)
                .setPositiveButton(R.string.school_matcher_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(onContinue);
                    }
                })
                .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(onQuit);
                    }
                })
                .create();
    }

    /**
     * A null callback is skipped, so either button can be left with no action beyond closing.
     */
    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
