/*
 * Shows a short-lived dialog announcing a connection with a tutor, pairing the tutor's avatar with
 * the user's stored profile picture. The tutor travels in the fragment arguments set by
 * newInstance, is re-read from saved state after recreation, and is written back in
 * onSaveInstanceState. onCreateDialog strips the title and background and schedules the automatic
 * dismissal, onDestroyView cancels it, and onResume fixes the window size.
 */
package com.EvmeVan.ui.tutors;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.ui.view.RoundedImageView;
import com.EvmeVan.util.ImageUtil;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

public class TutorConnectionDialog extends DialogFragment {

    private static final String EXTRA_TUTOR = "tutor";
    private Tutor tutor;
    private final Handler handler = new Handler();

    /**
     * The tutor goes into the arguments bundle so the framework can rebuild the fragment with the
     * same tutor after recreation.
     */
    public static TutorConnectionDialog newInstance(Tutor tutor){
        TutorConnectionDialog dialog = new TutorConnectionDialog();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TUTOR, tutor);
        dialog.setArguments(args);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.dialog_tutor_connection, container, false);

        return convertView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the tutor comes from the arguments; after recreation the copy saved by
        // onSaveInstanceState is used.
        if(savedInstanceState == null) {
            tutor = getArguments().getParcelable(EXTRA_TUTOR);
        } else {
            tutor = savedInstanceState.getParcelable(EXTRA_TUTOR);
        }


        String tutorName = tutor.first_name.getValue();
        // The connection_dialog_text resource is a format pattern whose placeholder receives the
        // tutor's first name.
        String connectionText = String.format(getResources().getString(R.string.connection_dialog_text), tutorName);
        ((TextView)view.findViewById(R.id.tutor_connection_text)).setText(connectionText);

        SimpleDraweeView tutorImage = (SimpleDraweeView) view.findViewById(com.EvmeVan.Prep4SAT.R.id.tutorImage);
        String path = tutor.avatar.getValue();
        // With a null or empty avatar path the drawee keeps whatever its layout shows.
        if(!TextUtils.isEmpty(path)) {
            tutorImage.setImageURI(Uri.parse(path));
        }

        RoundedImageView userImage = (RoundedImageView) view.findViewById(R.id.userImage);
        // Reads a stored image file by name; when it yields null the rounded view keeps its layout
        // image, otherwise a square version of the bitmap is shown.
        Bitmap bitmap = ImageUtil.getImageBitmap(getActivity(), "fb_user_profile.jpg");
        if(bitmap != null) {
            userImage.setImageBitmap(Util.getSquareBitmap(bitmap));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onViewCreated reads when savedInstanceState is not null.
        outState.putParcelable(EXTRA_TUTOR, tutor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Done here, while the dialog is being built, because window features must be requested
        // before the window's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The Handler binds to the main looper, so dismiss runs on the UI thread after 5000 ms. By
        // then the app may be in the background with its state saved, so state loss is allowed;
        // onDestroyView drops the callback when the screen turns or closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 5000);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, which includes the delayed
        // dismissal.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog() != null) {
            // Applied in onResume, once the dialog's window exists; the width is 300 passed
            // through Util.convertToPixels and the height follows the content.
            ViewGroup.LayoutParams attrs = getDialog().getWindow().getAttributes();
            attrs.width = Util.convertToPixels(300);
            attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) attrs);
        }
    }
}
