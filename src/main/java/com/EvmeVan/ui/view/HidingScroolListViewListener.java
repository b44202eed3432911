package com.EvmeVan.ui.view;

import android.view.View;
import android.widget.AbsListView;

/**
 * Listener that hides a view on scroll for list views.
 * The view offset follows the scroll distance. When scrolling stops, a visible view is hidden
 * if it has moved more than a third of its height, and a hidden view is shown again
 * if it has come back more than a third of its height.
 */
public abstract class HidingScroolListViewListener implements AbsListView.OnScrollListener {

    private int oldTop;
    private int oldFirstVisibleItem;

    /**
     * 0 means the view is fully shown and viewHeight means fully hidden.
     */
    private int viewOffset = 0;
    private boolean mControlsVisible = true;
    private int mTotalScrolledDistance;

    private int viewHeight;

    public HidingScroolListViewListener(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if(scrollState == SCROLL_STATE_IDLE){
            if(mControlsVisible) {
                // Integer division: with a height of 150 the threshold is 50, so an offset of 60
                // hides the view and 40 brings it back.
                if (viewOffset > (viewHeight / 3)) {
                    setInvisible();//scroll the view away
                } else {
                    setVisible();//bring the view back
                }
            }else{
                // For a hidden view with height 150, an offset below 100 brings it back.
                if((viewHeight - viewOffset) > (viewHeight / 3)){
                    setVisible();//bring the view back
                }else {
                    setInvisible();//scroll the view away
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        View topChild = absListView.getChildAt(0);
        int top = topChild == null ? 0 : topChild.getTop();

        // Positive when the content moved up, negative when it moved down.
        int didScrollY = oldTop - top;

        // the top offset is only comparable while the same item stays first
        if(firstVisibleItem == oldFirstVisibleItem) {
            // Clamped to 0..viewHeight before notifying; onMoved gets the value from before this
            // scroll step is added.
            clipToolbarOffset();
            onMoved(viewOffset);

            if ((viewOffset < viewHeight && didScrollY > 0)
                    || (viewOffset > 0 && didScrollY < 0)) {
                viewOffset += didScrollY;
            }

            if(mTotalScrolledDistance < 0) {
                mTotalScrolledDistance = 0;
            }else{
                mTotalScrolledDistance += didScrollY;
            }
        }

        // Stored on every call so the next delta is relative to this one, even after the first
        // item changes.
        oldTop = top;
        oldFirstVisibleItem = firstVisibleItem;
    }

    private void clipToolbarOffset() {
        if (viewOffset > viewHeight) {
            viewOffset = viewHeight;
        }else if (viewOffset < 0) {
            viewOffset = 0;
        }
    }

    private void setVisible() {
        clipToolbarOffset();
        if(viewOffset >= 0) {
            onShow();
            viewOffset = 0;
        }
        mControlsVisible = true;
    }

    private void setInvisible() {
        clipToolbarOffset();
        if(viewOffset <= viewHeight) {
            onHide();
            viewOffset = viewHeight;
        }
        mControlsVisible = false;
    }

    public abstract void onMoved(int distance);
    public abstract void onShow();
    public abstract void onHide();
}
