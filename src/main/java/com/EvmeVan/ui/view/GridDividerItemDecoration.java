/*
 * Works out each cell's place from its adapter position alone. Position % numColumns gives the
 * column, and position >= numColumns means the cell is past the first row, so items must fill rows
 * left to right with no spans. getItemOffsets reserves a divider's thickness left of every cell
 * after the first column and above every cell after the first row, and onDraw paints into those
 * gaps. A numColumns of zero makes the modulo throw.
 */
package com.EvmeVan.ui.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Dividers for a grid of numColumns columns: horizontalDivider is drawn between neighbours in a
 * row, verticalDivider between rows. Either may be null for none.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable horizontalDivider;
    private final Drawable verticalDivider;
    private final int numColumns;

    public GridDividerItemDecoration(Drawable horizontalDivider, Drawable verticalDivider, int numColumns) {
        this.horizontalDivider = horizontalDivider;
        this.verticalDivider = verticalDivider;
        this.numColumns = numColumns;
    }

    /**
     * A divider's thickness: its intrinsic size across the line, else along it, at least 1px.
     */
    private static int thickness(Drawable divider, boolean width) {
        int size = width ? divider.getIntrinsicWidth() : divider.getIntrinsicHeight();
        // Example: a drawable asked for its width that reports width 0 and height 3 gives 3; one
        // reporting -1 for both, as a plain ColorDrawable does, gives 1.
        return Math.max(1, size > 0 ? size : width ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Example with 3 columns: position 4 is column 1 and gets a left gap, while position 3 is
        // column 0 and gets none.
        if (horizontalDivider != null && position % numColumns > 0) {
            outRect.left = thickness(horizontalDivider, true);
        }
        // With 3 columns, positions 0 to 2 form the first row and get no top gap; every position
        // from 3 on does.
        if (verticalDivider != null && position >= numColumns) {
            outRect.top = thickness(verticalDivider, false);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (horizontalDivider != null && position % numColumns > 0) {
                int width = thickness(horizontalDivider, true);
                // The divider fills the reserved left gap over the child's full height.
                horizontalDivider.setBounds(child.getLeft() - width, child.getTop(), child.getLeft(), child.getBottom());
                horizontalDivider.draw(canvas);
            }
            if (verticalDivider != null && position >= numColumns) {
                int height = thickness(verticalDivider, false);
                // The divider spans only the child's width, matching the space reserved above that
                // cell.
                verticalDivider.setBounds(child.getLeft(), child.getTop() - height, child.getRight(), child.getTop());
                verticalDivider.draw(canvas);
            }
        }
    }
}
