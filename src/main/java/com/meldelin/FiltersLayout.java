/*
 * Vertical root for filter categories that lets callers find filters by key and register listeners
 * for every filter change. Notices climb from a FilterView through its FiltersCategoryView to
 * onUpdate here, which passes them to each listener in the order they were added.
 */
package com.meldelin;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.meldelin.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiltersLayout extends LinearLayout {

    private List<OnFilterUpdateListener> filterUpdateListeners;

    public FiltersLayout(Context context) {
        super(context);
        init(context);
    }

    public FiltersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FiltersLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Map<String, FilterView> getFilterViewsMap() {
        Map<String, FilterView> filterViewsMap = new HashMap<>();
        for(int index = 0; index < getChildCount(); index++) {
            // Each direct child must be a FiltersCategoryView. When filters share a key, only the
            // last one found is kept.
            FiltersCategoryView child = (FiltersCategoryView) getChildAt(index);
            List<FilterView> filterViews = child.getFilterViews();
            for(FilterView filterView : filterViews) {
                filterViewsMap.put(filterView.getFilterKey(), filterView);
            }
        }

        return filterViewsMap;
    }

    public void addOnFilterUpdate(OnFilterUpdateListener filterUpdateListener) {
        // Listeners stay for the life of the layout; nothing here removes them.
        filterUpdateListeners.add(filterUpdateListener);
    }

    protected void onUpdate(FiltersCategoryView filtersCategoryView, FilterView filterView) {
        for (OnFilterUpdateListener filterUpdateListener : filterUpdateListeners) {
            filterUpdateListener.onUpdate(this, filtersCategoryView, filterView);
        }
    }

    protected void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, (int) Util.convertToPixels(context, 10), 0, 0);

        LayoutTransition layoutTransition = new LayoutTransition();
        // Turns on animation for children whose bounds change when the layout inside them changes;
        // LayoutTransition leaves this type off by default.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        setLayoutTransition(layoutTransition);

        // Created in init, which every constructor calls, so addOnFilterUpdate can be used right
        // after construction.
        filterUpdateListeners = new ArrayList<>();
    }

    public interface OnFilterUpdateListener {
        void onUpdate(FiltersLayout filtersLayout, FiltersCategoryView filtersCategoryView,
                FilterView filterView);
    }
}
