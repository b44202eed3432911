package com.EvmeVan.ui.practice;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows one picture over the practice screen: a drawable (the periodic table) or a bitmap taken
 * from a question's image. A tap on the picture closes it.
 */
public class ImageDialog extends DialogFragment {

    private int drawableId;
    private Bitmap bitmap;

    /**
     * For the system, which makes the dialog again after a restore; the picture comes back from
     * the saved state.
     */
    public ImageDialog() {
    }

    public ImageDialog(@DrawableRes int drawableId) {
        this.drawableId = drawableId;
    }

    public ImageDialog(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            drawableId = savedInstanceState.getInt("drawable_id");
            bitmap = savedInstanceState.getParcelable("bitmap");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("drawable_id", drawableId);
        outState.putParcelable("bitmap", bitmap);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        // The bitmap, when given, wins; otherwise the drawable id is shown.
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(drawableId);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return image;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full width, so a wide picture such as the periodic table stays readable.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
