package com.pelvonia.questionnaireview.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/**
 * Draws a divider between the rows of a vertical list, and optionally above the first row and
 * below the last: the app's decoration, built from a drawable resource.
 */
public class DividerItemDecoration extends com.EvmeVan.ui.view.DividerItemDecoration {

    public DividerItemDecoration(Context context, @DrawableRes int dividerRes, boolean showFirstDivider, boolean showLastDivider) {
        super(ContextCompat.getDrawable(context, dividerRes), showFirstDivider, showLastDivider);
    }
}
