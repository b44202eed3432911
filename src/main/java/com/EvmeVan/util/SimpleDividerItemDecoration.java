package com.EvmeVan.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.EvmeVan.ui.view.DividerItemDecoration;

/**
 * The theme's list divider between the rows of a list.
 */
public class SimpleDividerItemDecoration extends DividerItemDecoration {

    public SimpleDividerItemDecoration(Context context) {
        super(context, (Drawable) null);
    }
}
