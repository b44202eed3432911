/*
 * Single-choice filter shown as a Spinner whose items are filterEntries, with each position mapped
 * to the parallel filterEntryValues array. The spinnerTouched flag separates user picks from
 * programmatic ones. A click on the whole view or a touch on the spinner sets it, and
 * onItemSelected calls onUpdate only while it is set, then clears it. onSelectedValuesSet moves
 * the spinner without setting the flag, so that change is stored but triggers no update.
 */
package com.meldelin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectDialogFilterView extends FilterView implements AdapterView.OnItemSelectedListener {
    private Spinner spinner;
    private boolean spinnerTouched = false;

    public SelectDialogFilterView(Context context) {
        super(context);
    }

    public SelectDialogFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectDialogFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflate(Context context) {
        super.onInflate(context);

        spinner = (Spinner) setFilterView(R.layout.spinner_view);
    }

    @Override
    protected void onParamsSet(Context context) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, R.layout.select_item_view, filterEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // A click anywhere on this view opens the spinner's dropdown and counts as user
        // interaction.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerTouched = true;
                spinner.performClick();
            }
        });
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouched = true;

                // Returning false leaves the touch for the spinner to handle normally; the
                // listener only records that a touch happened.
                return false;
            }
        });
    }

    @Override
    protected void onSelectedValuesSet(List<String> selectedValues) {
        if (!selectedValues.isEmpty()) {
            String selectedValue = selectedValues.get(0);
            int index = Arrays.asList(filterEntryValues).indexOf(selectedValue);
            spinner.setSelection(index);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedItem, int position, long id) {
        if (!selectedValues.isEmpty()) {
            // The value is read from filterEntryValues at the spinner's current position, the same
            // index used for its label in filterEntries.
            String selectedValue = filterEntryValues[spinner.getSelectedItemPosition()];
            selectedValues = Collections.singletonList(selectedValue);

            if (spinnerTouched) {
                onUpdate();
            }

            // The flag is cleared after every selection, so a later setSelection from
            // onSelectedValuesSet is not taken as a user change.
            spinnerTouched = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }
}
