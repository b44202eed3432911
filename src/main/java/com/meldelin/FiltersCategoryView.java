/*
 * Groups filter views under an optional header with an icon and a title, and passes their change
 * notices on to the enclosing FiltersLayout. init inflates the header layout and reads the title
 * and icon from XML. Once inflation finishes, the children declared in XML are moved into the
 * filters container, where getFilterViews reads them.
 */
package com.meldelin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FiltersCategoryView extends FrameLayout {

    private RelativeLayout headerView;
    private ImageView iconView;
    private TextView titleView;

    /**
     * Holds the FilterView children; it is filled only after onFinishInflate.
     */
    private LinearLayout filtersContainerView;

    public FiltersCategoryView(Context context) {
        super(context);
        init(context, null);
    }

    public FiltersCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FiltersCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The header hides only when both the title and the icon are gone, and shows when either one
     * is set.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
            headerView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
            if(iconView.getVisibility() == GONE) {
                headerView.setVisibility(GONE);
            }
        }
    }

    public void setIcon(Drawable icon) {
        if(icon != null) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(VISIBLE);
            headerView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
            if(titleView.getVisibility() == GONE) {
                headerView.setVisibility(GONE);
            }
        }
    }

    public List<FilterView> getFilterViews() {
        List<FilterView> filterViews = new ArrayList<>();
        for(int index = 0; index < filtersContainerView.getChildCount(); index++) {
            // Every child of the container must be a FilterView, or this cast throws
            // ClassCastException.
            FilterView child = (FilterView) filtersContainerView.getChildAt(index);
            filterViews.add(child);
        }
        return filterViews;
    }

    protected void init(Context context, AttributeSet attrs) {
        // Adds the header layout as child 0, which onFinishInflate leaves in place.
        inflate(context, R.layout.category_header_view, this);

        headerView = (RelativeLayout) findViewById(R.id.header);
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        filtersContainerView = (LinearLayout) findViewById(R.id.filters_container);

        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FiltersCategoryView, 0, 0);
            try {
                String title = typedArray.getString(R.styleable.FiltersCategoryView_categoryTitle);
                // An absent title or icon comes back null and hides that part of the header.
                setTitle(title);

                Drawable drawable = typedArray.getDrawable(R.styleable.FiltersCategoryView_categoryIcon);
                setIcon(drawable);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Move the children declared in XML into the filters container
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeView(child);
            filtersContainerView.addView(child);
        }
    }

    protected void onUpdate(FilterView filterView) {
        ViewParent parent = getParent();
        // Matches FiltersLayout by exact class; if none is found before the root, the notice is
        // dropped.
        while (parent.getClass() != FiltersLayout.class) {
            parent = parent.getParent();
            if(parent == null) {
                return;
            }
        }
        FiltersLayout filtersLayout = (FiltersLayout) parent;
        filtersLayout.onUpdate(this, filterView);
    }
}
