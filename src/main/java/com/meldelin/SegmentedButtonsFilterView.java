/*
 * Single-choice filter drawn as a SegmentedGroup of radio buttons inflated from a layout.
 * onParamsSet hides every button in that layout, then shows and labels one button per filter
 * entry. A checked button stores its entry value as the only selected value and calls onUpdate.
 * onSelectedValuesSet works the other way, checking the button whose entry value matches the first
 * selected value. getButtonIndex maps entry positions to button positions in both directions.
 */
package com.meldelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SegmentedButtonsFilterView extends FilterView {
    private SegmentedGroup segmentedButtonsContainer;

    public SegmentedButtonsFilterView(Context context) {
        super(context);
    }

    public SegmentedButtonsFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedButtonsFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflate(Context context) {
        super.onInflate(context);

        segmentedButtonsContainer = (SegmentedGroup) setFilterView(R.layout.segmented_buttons_view);
    }

    @Override
    protected void onParamsSet(Context context) {
        // hide all
        for (int index = 0; index < segmentedButtonsContainer.getChildCount(); index++) {
            // Hiding everything first means buttons beyond the entry count stay GONE.
            segmentedButtonsContainer.getChildAt(index).setVisibility(GONE);
        }

        for (int index = 0; index < filterEntries.length; index++) {
            // With 3 entries and 5 buttons, entries 0 and 1 use buttons 0 and 1, and entry 2 uses
            // button 4, so buttons 2 and 3 stay hidden.
            int buttonViewIndex = getButtonIndex(index);
            RadioButton segmentedButton = (RadioButton) segmentedButtonsContainer.getChildAt(buttonViewIndex);

            initSegmentedButton(segmentedButton, index);
        }

        // Layout is requested once, after all visibility changes, so the group re-measures the
        // buttons that are now shown.
        requestLayout();
    }

    @Override
    protected void onSelectedValuesSet(List<String> selectedValues) {
        if (!selectedValues.isEmpty()) {
            String selectedValue = selectedValues.get(0);
            // The position in filterEntryValues lines up with filterEntries, so it is the same
            // entry index that onParamsSet used for labels.
            int index = Arrays.asList(filterEntryValues).indexOf(selectedValue);
            int buttonIndex = getButtonIndex(index);

            ((RadioButton) segmentedButtonsContainer.getChildAt(buttonIndex)).setChecked(true);
        }
    }

    private void initSegmentedButton(RadioButton segmentedButton, final int index) {
        segmentedButton.setText(filterEntries[index]);
        segmentedButton.setVisibility(VISIBLE);

        segmentedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button reacts, and the previous button's uncheck is
                // ignored, so each choice triggers a single update.
                if (isChecked) {
                    String selectedValue = filterEntryValues[index];
                    selectedValues = Collections.singletonList(selectedValue);

                    onUpdate();
                }
            }
        });
    }

    private int getButtonIndex(int entryIndex) {
        // the last entry always goes to the container's last button
        return entryIndex >= filterEntries.length - 1 ? segmentedButtonsContainer.getChildCount() - 1 : entryIndex;
    }
}
