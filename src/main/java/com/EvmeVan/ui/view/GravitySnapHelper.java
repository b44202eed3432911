package com.EvmeVan.ui.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

/**
 * Snaps a linear list so that an item lines up with the list's start edge (Gravity.START or
 * TOP) or end edge (Gravity.END or BOTTOM), instead of its centre.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final boolean snapToStart;
    private final boolean snapLastItem;

    /**
     * @param snapLastItem whether to snap away from the end of the list once its last item is
     *                     fully in view (false leaves the list scrolled to its end)
     */
    public GravitySnapHelper(int gravity, boolean snapLastItem) {
        this.snapToStart = gravity == Gravity.START || gravity == Gravity.LEFT || gravity == Gravity.TOP;
        this.snapLastItem = snapLastItem;
    }

    private static OrientationHelper helper(RecyclerView.LayoutManager manager) {
        return manager.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(manager)
                : OrientationHelper.createVerticalHelper(manager);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager manager, @NonNull View targetView) {
        OrientationHelper helper = helper(manager);
        int distance = snapToStart ? helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()
                : helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
        return manager.canScrollHorizontally() ? new int[]{distance, 0} : new int[]{0, distance};
    }

    /**
     * The item to line up: the one nearest the snapping edge, or the next one once less than half
     * of it is in view.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager manager) {
        if (!(manager instanceof LinearLayoutManager)) {
            return super.findSnapView(manager);
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
        OrientationHelper helper = helper(manager);
        boolean atEdge = snapToStart ? layoutManager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1
                : layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        if (manager.getItemCount() == 0 || (atEdge && !snapLastItem)) {
            return null;
        }
        int position = snapToStart ? layoutManager.findFirstVisibleItemPosition() : layoutManager.findLastVisibleItemPosition();
        View child = manager.findViewByPosition(position);
        if (child == null) {
            return null;
        }
        int visible = snapToStart ? helper.getDecoratedEnd(child) - helper.getStartAfterPadding()
                : helper.getEndAfterPadding() - helper.getDecoratedStart(child);
        if (visible * 2 >= helper.getDecoratedMeasurement(child)) {
            return child;
        }
        return manager.findViewByPosition(snapToStart ? position + 1 : position - 1);
    }
}
