/*
 * Base class for one filter inside a FiltersCategoryView. It reads its key, entry names, entry
 * values, an optional all-value and a between flag from XML, keeps the selected values, and turns
 * them into an SQL where fragment with ? placeholders. Construction runs the hooks in a fixed
 * order: onInflate, then onFetchAttributes, then onParamsSet when both arrays are present, then
 * setDefaultValues. Only after that are update notices turned on. Subclasses supply their widget
 * through setFilterView and react in onParamsSet and onSelectedValuesSet. Their onUpdate calls
 * travel up through getCategory to the category and on to the FiltersLayout listeners.
 */
package com.meldelin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelin.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FilterView extends RelativeLayout {

    protected View filterView;

    protected TextView titleView;

    protected String filterKey;

    protected String[] filterEntries;

    protected String[] filterEntryValues;

    protected String filterEntryAll;

    protected boolean filterBetween;

    protected List<String> selectedValues;

    /**
     * While this is false, onUpdate sends nothing; it is false during construction and while
     * setSelectedValues runs its hook.
     */
    private boolean toUpdate;


    public FilterView(Context context) {
        super(context);
        // This calls overridable hooks before subclass constructors and field initializers run, so
        // any subclass field set in a hook must have no initializer.
        init(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    public String getWhereQuery(List<String> params) {
        return getWhereQuery(selectedValues, params);
    }

    /**
     * Returns null, adding no params, for an empty list or for a single value equal to
     * filterEntryAll. Between values have the form "low|high": one value "0|10" with key price
     * gives "price between ? and ?" and params 0, 10. Several plain values a, b, c give "price in
     * (?,?,?)" with params a, b, c. With several values, filterEntryAll is not checked.
     */
    public String getWhereQuery(@NonNull List<String> selectedValues, List<String> params) {
        if (!selectedValues.isEmpty()) {
            if (selectedValues.size() == 1) {
                String selectedValue = selectedValues.get(0);
                if (filterEntryAll == null || !selectedValue.equals(filterEntryAll)) {
                    if (filterBetween) {
                        String[] selectedValueArray = selectedValue.split("\\|");
                        params.add(selectedValueArray[0]);
                        params.add(selectedValueArray[1]);
                        return filterKey + " between ? and ?";
                    } else {
                        params.add(selectedValue);
                        return filterKey + " = ?";
                    }
                }
            } else {
                if (filterBetween) {
                    String query = "";
                    for (String s : selectedValues) {
                        String[] selectedValueArray = s.split("\\|");
                        params.add(selectedValueArray[0]);
                        params.add(selectedValueArray[1]);
                        query += filterKey + " between ? and ? or ";
                    }
                    // Drops the trailing " or " (4 chars). Two values give "(k between ? and ? or
                    // k between ? and ?)".
                    return "(" + query.substring(0, query.length() - 4) + ")";
                } else {
                    params.addAll(selectedValues);
                    String query = filterKey + " in (";
                    for (String s : selectedValues) {
                        query += "?,";
                    }
                    // Cuts the comma left after the last "?".
                    return query.substring(0, query.length() - 1) + ")";
                }
            }
        }
        return null;
    }

    public final List<String> getSelectedValues() {
        return selectedValues;
    }

    public final void setSelectedValues(@NonNull List<String> selectedValues) {
        // Stores the list itself; subclasses may edit it or replace it.
        this.selectedValues = selectedValues;
        // The earlier flag is restored rather than set to true, so a call made during construction
        // stays silent.
        boolean prev = toUpdate;
        toUpdate = false;
        onSelectedValuesSet(selectedValues);
        toUpdate = prev;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public void setDefaultValues() {
        if(!TextUtils.isEmpty(filterEntryAll)) {
            // Wrapped in an ArrayList because singletonList cannot be changed, and subclasses add
            // to and remove from this list.
            setSelectedValues(new ArrayList<String>(Collections.singletonList(filterEntryAll)));
        } else {
            setSelectedValues(new ArrayList<String>());
        }
    }

    public String[] getEntries() {
        return filterEntries;
    }

    public String[] getEntryValues() {
        return filterEntryValues;
    }

    @Nullable
    public FiltersCategoryView getCategory() {
        ViewParent parent = getParent();
        // Compares exact classes, so a subclass of FiltersCategoryView does not match; reaching
        // the root returns null.
        while (parent.getClass() != FiltersCategoryView.class) {
            parent = parent.getParent();
            if (parent == null) {
                return null;
            }
        }
        return (FiltersCategoryView) parent;
    }

    public final void setFilterEntries(String[] filterEntries, String[] filterEntryValues) {
        this.filterEntries = filterEntries;
        this.filterEntryValues = filterEntryValues;
        // The subclass rebuilds its widget first, and the selection is then trimmed against the
        // new values.
        onParamsSet(getContext());

        // Keeps only the selected values that are still present, in the new array's order:
        // selected [b, x] with values [a, b, c] becomes [b]. If none remain, the defaults apply;
        // an empty selection is left untouched.
        List<String> fixedSelectedValues = new ArrayList<>();
        if(!selectedValues.isEmpty()) {
            for (String value : filterEntryValues) {
                if (selectedValues.contains(value)) {
                    fixedSelectedValues.add(value);
                }
            }
            if (fixedSelectedValues.isEmpty()) {
                setDefaultValues();
            } else {
                setSelectedValues(fixedSelectedValues);
            }
        }
    }

    public String getFilterEntryAll() {
        return filterEntryAll;
    }

    public final void setFilterEntryAll(String filterEntryAll) {
        this.filterEntryAll = filterEntryAll;
        // Any change of the all-value resets the selection to its defaults.
        setDefaultValues();
    }

    protected abstract void onParamsSet(Context context);

    protected abstract void onSelectedValuesSet(List<String> selectedValues);

    private void init(Context context, AttributeSet attrs) {
        onInflate(context);
        onFetchAttributes(context, attrs);
        // Here the arrays can come only from XML; otherwise onParamsSet waits for
        // setFilterEntries.
        if (filterEntries != null && filterEntryValues != null) {
            onParamsSet(context);
        }
        setDefaultValues();
        toUpdate = true;
    }

    protected void onInflate(Context context) {
        inflate(context, R.layout.filter_view, this);

        titleView = (TextView) findViewById(R.id.title);

        int padding = (int) Util.convertToPixels(context, 10);
        setPadding(0, padding, 0, padding);
    }

    protected void onFetchAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FilterView, 0, 0);
            try {
                String title = typedArray.getString(R.styleable.FilterView_filterTitle);
                setTitle(title);

                // An array that is not set stays null, which makes init skip onParamsSet.
                if (typedArray.hasValue(R.styleable.FilterView_filterEntries)) {
                    int filterEntriesId = typedArray.getResourceId(R.styleable.FilterView_filterEntries, 0);
                    filterEntries = getResources().getStringArray(filterEntriesId);
                }
                if (typedArray.hasValue(R.styleable.FilterView_filterEntryValues)) {
                    int filterEntryValuesId = typedArray.getResourceId(R.styleable.FilterView_filterEntryValues, 0);
                    filterEntryValues = getResources().getStringArray(filterEntryValuesId);
                }

                filterKey = typedArray.getString(R.styleable.FilterView_filterKey);

                filterEntryAll = typedArray.getString(R.styleable.FilterView_filterEntryAll);

                filterBetween = typedArray.getBoolean(R.styleable.FilterView_filterBetween, false);
            } finally {
                typedArray.recycle();
            }
        }
    }

    protected void onUpdate() {
        if (toUpdate) {
            FiltersCategoryView filtersCategoryView = getCategory();
            if (filtersCategoryView != null) {
                filtersCategoryView.onUpdate(this);
            }
        }
    }

    protected View setFilterView(int resId) {
        return setFilterView(inflate(getContext(), resId, null));
    }

    protected View setFilterView(View view) {
        filterView = view;
        // Fills the width under the title view. addView gives the view a
        // RelativeLayout.LayoutParams, which the cast below relies on.
        addView(filterView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams params = (LayoutParams) filterView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.title);
        filterView.setLayoutParams(params);
        return view;
    }
}
