/*
 * getItemOffsets reserves room for a divider above each row, and onDraw paints the divider into
 * that room. Both methods apply the same position rules, so a change to one needs the same change
 * in the other. A row gets a divider on top unless it is at adapter position 0 with
 * showFirstDivider off, and the last row also gets one below when showLastDivider is on. A null
 * divider turns both methods into no-ops.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider between the rows of a vertical list, and optionally above the first row and
 * below the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    /**
     * A null divider uses the theme's list divider.
     */
    public DividerItemDecoration(Context context, Drawable divider) {
        this(divider != null ? divider : themeDivider(context));
    }

    public DividerItemDecoration(Context context, @DrawableRes int dividerRes) {
        this(ContextCompat.getDrawable(context, dividerRes));
    }

    public DividerItemDecoration(Drawable divider) {
        this(divider, false, false);
    }

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    private static Drawable themeDivider(Context context) {
        // Reads the theme's listDivider attribute and recycles the TypedArray once the drawable is
        // taken. If the theme sets no divider, the result is null and the decoration does nothing.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = attributes.getDrawable(0);
        attributes.recycle();
        return divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION marks a view that is being removed or is not yet bound, and such a view gets
        // no space.
        if (divider == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        // Example: with a 2px divider and five items, position 0 gets top 0 unless
        // showFirstDivider is on, and positions 1 to 4 get top 2. Position 4 also gets bottom 2
        // only when showLastDivider is on.
        outRect.top = position > 0 || showFirstDivider ? divider.getIntrinsicHeight() : 0;
        outRect.bottom = showLastDivider && position == state.getItemCount() - 1 ? divider.getIntrinsicHeight() : 0;
    }

    /**
     * The dividers follow the rows' translation, so they move with animated rows.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // Dividers span the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Adding the rounded translationY keeps each line attached to its row while the row
            // animates.
            int top = child.getTop() + Math.round(child.getTranslationY());
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            if (position != RecyclerView.NO_POSITION && (position > 0 || showFirstDivider)) {
                // The divider fills the gap of its intrinsic height that getItemOffsets reserved
                // above the row.
                divider.setBounds(left, top - height, right, top);
                divider.draw(canvas);
            }
            if (position != RecyclerView.NO_POSITION && showLastDivider && position == state.getItemCount() - 1) {
                divider.setBounds(left, bottom, right, bottom + height);
                divider.draw(canvas);
            }
        }
    }
}
