/*
 * Range filter built on an integer RangeSeekBar. onInflate creates the bar. onFetchAttributes
 * reads the bounds, step, single-thumb mode and label prefix and suffix from XML, and wires a
 * listener that copies both thumb values as strings into selectedValues and then calls onUpdate.
 * getWhereQuery turns those strings into a condition with ? placeholders, appends the bound
 * arguments to params, and returns null when the selection covers the whole range. setRange and
 * onSelectedValuesSet push new bounds or stored selections back into the bar, and every method
 * dereferences rangeSeekBar, so onInflate must run first.
 */
package com.meldelin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.meldelin.util.RangeSeekBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RangeFilterView extends FilterView {
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * When true, the bar shows one thumb and the query bounds only the upper selected value.
     */
    private boolean rangeSingle;

    public RangeFilterView(Context context) {
        super(context);
    }

    public RangeFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getWhereQuery(List<String> params) {
        int absoluteMinValue = rangeSeekBar.getAbsoluteMinValue();
        int absoluteMaxValue = rangeSeekBar.getAbsoluteMaxValue();

        // selectedValues holds the minimum at index 0 and the maximum at index 1 as decimal
        // strings, so only a two-element selection can produce a condition.
        if (selectedValues.size() > 1) {
            int minValue = Integer.parseInt(selectedValues.get(0));
            int maxValue = Integer.parseInt(selectedValues.get(1));

            // A condition is emitted only when the selection is narrower than the full range: with
            // bounds 0..100, a selection of 0..100 returns null, while 10..100 passes.
            if (minValue > absoluteMinValue || maxValue < absoluteMaxValue) {
                // Single mode ignores the lower value, so a selection of 10..50 yields filterKey
                // <= ? with params gaining 50.
                if (rangeSingle) {
                    params.add(selectedValues.get(1));
                    return filterKey + " <= ?";
                } else {
                    // Both strings are appended in order to match the two placeholders, so 10..50
                    // adds 10 then 50.
                    params.addAll(selectedValues);
                    return filterKey + " >= ? and " + filterKey + " <= ?";
                }
            }
        }
        return null;
    }

    /**
     * Replaces the bar's bounds, then clamps any existing selection into them. A selection of
     * 5..120 under a new range of 10..100 becomes 10..100 and is reapplied through
     * setSelectedValues.
     */
    public void setRange(int minValue, int maxValue) {
        rangeSeekBar.setRangeValues(minValue, maxValue);

        if (!selectedValues.isEmpty()) {
            int selectedMinValue = Integer.parseInt(selectedValues.get(0));
            int selectedMaxValue = Integer.parseInt(selectedValues.get(1));
            if (selectedMinValue < minValue) {
                selectedValues.set(0, String.valueOf(minValue));
            }
            if (selectedMaxValue > maxValue) {
                selectedValues.set(1, String.valueOf(maxValue));
            }
            setSelectedValues(selectedValues);
        }
    }

    public boolean isRangeSingle() {
        return rangeSingle;
    }

    public int getMinValue() {
        return rangeSeekBar.getAbsoluteMinValue();
    }

    public int getMaxValue() {
        return rangeSeekBar.getAbsoluteMaxValue();
    }

    @Override
    protected void onInflate(Context context) {
        super.onInflate(context);

        // The bar is built in code, and onFetchAttributes configures this same instance
        // afterwards.
        rangeSeekBar = new RangeSeekBar<>(context);
        setFilterView(rangeSeekBar);
    }

    @Override
    protected void onFetchAttributes(Context context, AttributeSet attrs) {
        super.onFetchAttributes(context, attrs);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RangeFilterView, 0, 0);
        // When an attribute is absent, the defaults are step 1, range 0..100, two thumbs, and no
        // prefix or suffix.
        int offset = typedArray.getInt(R.styleable.RangeFilterView_rangeOffsetValue, 1);
        int minValue = typedArray.getInt(R.styleable.RangeFilterView_rangeMinValue, 0);
        int maxValue = typedArray.getInt(R.styleable.RangeFilterView_rangeMaxValue, 100);
        rangeSingle = typedArray.getBoolean(R.styleable.RangeFilterView_rangeSingle, false);
        final String prefix = typedArray.getString(R.styleable.RangeFilterView_rangeValuePrefix);
        final String suffix = typedArray.getString(R.styleable.RangeFilterView_rangeValueSuffix);
        typedArray.recycle();

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // A new list is built on each change rather than edited in place, taking the bar's
                // current selected minimum and maximum.
                selectedValues = new ArrayList<>();
                int minSelectedValue = rangeSeekBar.getSelectedMinValue();
                int maxSelectedValue = rangeSeekBar.getSelectedMaxValue();
                selectedValues.add(String.valueOf(minSelectedValue));
                selectedValues.add(String.valueOf(maxSelectedValue));

                onUpdate();
            }
        });

        rangeSeekBar.setSingleThumb(rangeSingle);

        rangeSeekBar.setValueToLabel(new RangeSeekBar.ValueToLabel<Integer>() {
            @Override
            public String getSelectedValueLabel(Integer value) {
                // Labels use the default locale's integer grouping, so 12345 with prefix "$" reads
                // "$12,345" in a locale that groups with commas; a null prefix or suffix adds
                // nothing.
                String stringValue = NumberFormat.getIntegerInstance().format(value);
                return (prefix == null ? "" : prefix) + stringValue + (suffix == null ? "" : suffix);
            }
        });

        // Bounds and step are applied only after the listener and the label formatter are in
        // place.
        rangeSeekBar.setRangeValues(minValue, maxValue, offset);
    }

    @Override
    protected void onParamsSet(Context context) {

    }

    @Override
    protected void onSelectedValuesSet(@NonNull List<String> selectedValues) {
        int minValue;
        // An empty list resets both thumbs to the bar's full bounds; otherwise indexes 0 and 1 are
        // parsed as the minimum and maximum.
        if (selectedValues.isEmpty()) {
            minValue = rangeSeekBar.getAbsoluteMinValue();
        } else {
            minValue = Integer.parseInt(selectedValues.get(0));
        }

        int maxValue;
        if (selectedValues.isEmpty()) {
            maxValue = rangeSeekBar.getAbsoluteMaxValue();
        } else {
            maxValue = Integer.parseInt(selectedValues.get(1));
        }

        rangeSeekBar.setSelectedMinValue(minValue);
        rangeSeekBar.setSelectedMaxValue(maxValue);
    }
}
