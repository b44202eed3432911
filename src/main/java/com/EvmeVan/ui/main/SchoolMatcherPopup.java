/*
 * Builds a fixed-width popup that offers to open the school matcher. The constructor wires the
 * close button to dismiss the popup and the go-to-matcher button to start SchoolWorldActivity from
 * the given activity, and it darkens the foreground once the popup is shown. newInstance also
 * records the anchor view that toggleVisibility shows the popup against.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.EvmeVan.Prep4SAT.R;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.util.SelectorDialog;
import com.EvmeVan.util.Util;

public class SchoolMatcherPopup extends SelectorDialog {
    private View view;
    private View anchorView;

    public SchoolMatcherPopup(final Activity activity) {
        super(activity);

        View view = dialog.getContentView();
        view.findViewById(R.id.x_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.go_to_matcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the matcher does not dismiss the popup; only the close button or
                // toggleVisibility does that here.
                activity.startActivity(new Intent(activity, SchoolWorldActivity.class));
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });
    }

    public static SchoolMatcherPopup newInstance(View anchorView, Activity activity) {
        SchoolMatcherPopup dialog = new SchoolMatcherPopup(activity);

        dialog.anchorView = anchorView;
        return dialog;
    }

    @Override
    protected View createRootView() {
          // Keeps the inflated root in a field as well as returning it.
          view = LayoutInflater.from(context).inflate(R.layout.popup_school_matcher, null);
        return view;
    }

    public void toggleVisibility() {
        if (isShowing())
            dismiss();
        else
            show(anchorView, 1);
    }

    @Override
    protected int getWidthParams() {
        return Util.convertToPixels(300f);
    }
}
