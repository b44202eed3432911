package com.EvmeVan.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.EvmeVan.R;

/**
 * Asks the user to update the app, with the title and body the server sent for this version. An
 * unsupported version can only go to the store. A supported one can be put off, and is marked as
 * displayed so that it is not asked again.
 */
public class UpdateVersionDialog extends DialogFragment {

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_BODY = "body";
    private static final String ARGUMENT_IS_SUPPORTED = "is_supported";

    public static UpdateVersionDialog newInstance(String title, String body, boolean isSupported) {
        UpdateVersionDialog dialog = new UpdateVersionDialog();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_TITLE, title);
        args.putString(ARGUMENT_BODY, body);
        args.putBoolean(ARGUMENT_IS_SUPPORTED, isSupported);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean isSupported = getArguments().getBoolean(ARGUMENT_IS_SUPPORTED);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARGUMENT_TITLE))
                .setMessage(getArguments().getString(ARGUMENT_BODY))
                .setPositiveButton(R.string.update_version_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                });
        if (isSupported) {
            builder.setNegativeButton(R.string.update_version_later, null);
            LocalStorage.getInstance().set(LocalStorage.VERSION_STATUS_DISPLAYED, true);
        } else {
            // A forced update cannot be dismissed by Back or by touching outside.
            setCancelable(false);
        }
        return builder.create();
    }

    /**
     * Prefers the Play Store app and falls back to the store's web page.
     */
    private void openStore() {
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
