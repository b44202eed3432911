/*
 * Shows a filter as one line of text that sums up the chosen entries, and opens a CheckBoxesDialog
 * to change them when tapped. The selection is held twice. selectedPositions holds indexes into
 * the entry arrays for the dialog, and the inherited selectedValues holds the matching entry
 * values for queries. Values from setSelectedValues are mapped to positions, and positions
 * confirmed in the dialog are mapped back to values. Both paths end in setSelectedPositions, which
 * also refreshes the summary and calls onUpdate.
 */
package com.meldelin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.meldelin.util.CheckBoxesDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CheckBoxesDialogFilterView extends FilterView {

    /**
     * The summary lists at most this many entry names, then adds "..." once for the next entry,
     * and adds nothing for any after that.
     */
    private static final int MAX_SELECTED_TO_SHOW = 3;

    private String dialogTitle;
    /**
     * Passed as is to CheckBoxesDialog; it is 0 when the attribute is absent or the view is built
     * without attributes.
     */
    private int maxSelections;
    private String allSelectedTitle;

    private HashSet<Integer> selectedPositions;
    private TextView selectedItemsView;

    public CheckBoxesDialogFilterView(Context context) {
        super(context);
    }

    public CheckBoxesDialogFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxesDialogFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDefaultValues() {
        List<String> selectedValues = new ArrayList<>();
        Collections.addAll(selectedValues, filterEntryValues);
        setSelectedValues(selectedValues);
    }

    @Override
    protected void onInflate(Context context) {
        super.onInflate(context);

        // The root of select_item_view must be a TextView for this cast. This runs from the base
        // constructor, so selectedItemsView must have no field initializer, or Java would reset it
        // after this assignment.
        selectedItemsView = (TextView) setFilterView(R.layout.select_item_view);
    }

    @Override
    protected void onFetchAttributes(Context context, AttributeSet attrs) {
        super.onFetchAttributes(context, attrs);

        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckBoxesDialogFilterView, 0, 0);
            try {
                dialogTitle = typedArray.getString(R.styleable.CheckBoxesDialogFilterView_dialogTitle);
                maxSelections = typedArray.getInt(R.styleable.CheckBoxesDialogFilterView_maxSelections, 0);
                allSelectedTitle = typedArray.getString(R.styleable.CheckBoxesDialogFilterView_allSelectedTitle);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onParamsSet(final Context context) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and seeded with the current positions, so it
                // opens on the last confirmed selection.
                CheckBoxesDialog dialog = CheckBoxesDialog.newInstance(dialogTitle, filterEntries, selectedPositions, maxSelections);
                dialog.setOnConfirmListener(new CheckBoxesDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(HashSet<Integer> selectedPositions) {
                        // The dialog edits a copy, so the confirmed set is kept for the next opening.
                        CheckBoxesDialogFilterView.this.selectedPositions = selectedPositions;
                        setSelectedPositions(selectedPositions);
                    }
                });
                // Requires the view's context to be a FragmentActivity or a ContextThemeWrapper
                // around one. Any other context throws ClassCastException here.
                Context activityContext = getContext();
                if (!(activityContext instanceof FragmentActivity)) {
                    activityContext = ((ContextThemeWrapper) activityContext).getBaseContext();
                }
                FragmentManager fragmentManager = ((FragmentActivity) activityContext)
                        .getSupportFragmentManager();
                dialog.show(fragmentManager, "checkboxes_dialog");
            }
        });
    }

    @Override
    protected void onSelectedValuesSet(@NonNull List<String> selectedValues) {
        // A fresh set is built each time: values missing from filterEntryValues are dropped, and
        // repeated values collapse to one position.
        selectedPositions = new HashSet<>();

        List<String> entryValueList = Arrays.asList(filterEntryValues);
        for (String selectedValue : selectedValues) {
            int index = entryValueList.indexOf(selectedValue);
            if (index >= 0) {
                selectedPositions.add(index);
            }
        }

        // Replaces the list that setSelectedValues just stored with one rebuilt from the
        // positions; the onUpdate call it makes stays silent because setSelectedValues has turned
        // updates off.
        setSelectedPositions(selectedPositions);
    }

    /**
     * Rebuilds selectedValues and the summary from the positions. Take entries A to E with
     * positions 0, 1, 3 and 4 chosen and iterated in that order: the text becomes "A, B, D..." and
     * selectedValues gets all four values. When every entry is chosen, selectedValues is left
     * empty, so getWhereQuery adds no condition.
     */
    private void setSelectedPositions(@NonNull HashSet<Integer> selectedPositions) {
        selectedValues = new ArrayList<>();
        if (selectedPositions.size() == filterEntries.length) {
            selectedItemsView.setText(allSelectedTitle);
        } else {
            String selectedValuesString = "";
            int numShown = 0;
            for (int position : selectedPositions) {
                selectedValues.add(filterEntryValues[position]);
                if (numShown < MAX_SELECTED_TO_SHOW) {
                    String entry = filterEntries[position];
                    selectedValuesString += (numShown > 0 ? ", " : "") + entry;
                } else if (numShown == MAX_SELECTED_TO_SHOW) {
                    selectedValuesString += "...";
                }
                numShown++;
            }
            selectedItemsView.setText(selectedValuesString);
        }
        // Reaches the category only while updates are on, such as after a dialog confirm.
        onUpdate();
    }
}
