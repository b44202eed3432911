/*
 * Shows a filter as a vertical list of check boxes, one per entry, separated by dividers. Each box
 * adds its entry value to the inherited selectedValues list when checked, removes it when
 * unchecked, and then calls onUpdate. setSelectedValues ticks the boxes whose values appear in the
 * given list.
 */
package com.meldelin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.meldelin.util.Util;

import java.util.List;

public class CheckBoxesFilterView extends FilterView {

    private LinearLayout checkBoxesContainer;

    public CheckBoxesFilterView(Context context) {
        super(context);
    }

    public CheckBoxesFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxesFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflate(Context context) {
        super.onInflate(context);

        checkBoxesContainer = new LinearLayout(context);
        setFilterView(checkBoxesContainer);
        checkBoxesContainer.setOrientation(LinearLayout.VERTICAL);

        checkBoxesContainer.setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.filter_entries_divider));
        checkBoxesContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    @Override
    protected void onParamsSet(Context context) {
        // The index of each box matches its entry index, which onSelectedValuesSet relies on when
        // it reads the children back by position.
        for (int index = 0; index < filterEntries.length; index++) {
            initCheckBox(context, index);
        }
    }

    @Override
    protected void onSelectedValuesSet(List<String> selectedValues) {
        // Changing a box here fires its listener, but setSelectedValues has turned updates off, so
        // onUpdate does not reach the category.
        for (int index = 0; index < checkBoxesContainer.getChildCount(); index++) {
            CheckBox checkBox = (CheckBox) checkBoxesContainer.getChildAt(index);
            boolean isChecked = selectedValues.contains(filterEntryValues[index]);
            checkBox.setChecked(isChecked);
        }
    }


    private void initCheckBox(final Context context, final int index) {
        String filterEntry = filterEntries[index];
        // mutate gives each box its own drawable state, so the tint and alpha set here do not
        // spread to other uses of the check drawable.
        final Drawable checkDrawable = ContextCompat.getDrawable(context, R.drawable.check)
                .mutate();
        checkDrawable.setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // Starts hidden; the listener passes the new checked state to Util.showAlphaAnimation for
        // this drawable.
        checkDrawable.setAlpha(0);

        CheckBox checkBoxView = (CheckBox) inflate(context, R.layout.checkbox_view, null);
        checkBoxView.setButtonDrawable(checkDrawable);
        checkBoxView.setText(filterEntry);
        checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.showAlphaAnimation(checkDrawable, isChecked);
                if (isChecked) {
                    // Edits the list last given to setSelectedValues in place, so that list must
                    // be mutable.
                    selectedValues.add(filterEntryValues[index]);
                } else {
                    selectedValues.remove(filterEntryValues[index]);
                }
                onUpdate();
            }
        });
        checkBoxesContainer.addView(checkBoxView);
    }

}
