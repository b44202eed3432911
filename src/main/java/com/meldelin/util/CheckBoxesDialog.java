/*
 * Full-screen dialog fragment that lists entries as checkboxes and, when OK is pressed, passes the
 * checked positions to an OnConfirmListener. newInstance packs the title, entries, preselected
 * positions and a selection limit into the arguments. onCreateView restores these from saved state
 * when present, otherwise copies them from the arguments, then builds one checkbox per entry and
 * applies the limit. A limit of 0 means unlimited and shows an extra "all" checkbox that toggles
 * every entry; a positive limit instead disables the unchecked boxes once it is reached. The
 * shared isUserChecked flag keeps listeners from reacting to changes they make themselves.
 */
package com.meldelin.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelin.R;

import java.util.HashSet;

public class CheckBoxesDialog extends DialogFragment {
    private static final String SELECTED_POSITIONS = "selected_positions";
    private static final String MAX_SELECTIONS = "max_selections";
    private static final String TITLE = "title";
    private static final String ENTRIES = "entries";

    private CheckBox checkBoxAll;
    private String allSelectedTitle;
    /**
     * Indexes into entries for the boxes currently checked; this live set is what
     * OnConfirmListener receives.
     */
    private HashSet<Integer> selectedPositions;

    private String title;
    private String[] entries;
    /**
     * Starts false and becomes true only at the end of onCreateView; listeners also drop it while
     * they change other boxes, so those changes are ignored.
     */
    private boolean isUserChecked;
    /**
     * 0 means no limit and enables the "all" checkbox.
     */
    private int maxSelections;

    private OnConfirmListener onConfirmListener;

    public static CheckBoxesDialog newInstance(String title, String[] entries, HashSet<Integer> selectedPositions, int maxSelections) {
        CheckBoxesDialog dialogFragment = new CheckBoxesDialog();

        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putStringArray(ENTRIES, entries);
        // A null selection is stored as an empty set, so onCreateView can always copy it.
        bundle.putSerializable(SELECTED_POSITIONS, selectedPositions == null ? new HashSet<Integer>() : selectedPositions);
        bundle.putInt(MAX_SELECTIONS, maxSelections);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(TITLE);
            entries = savedInstanceState.getStringArray(ENTRIES);
            selectedPositions = (HashSet<Integer>) savedInstanceState.getSerializable(SELECTED_POSITIONS);
            maxSelections = savedInstanceState.getInt(MAX_SELECTIONS);
        } else {
            title = getArguments().getString(TITLE);
            entries = getArguments().getStringArray(ENTRIES);
            // The argument set is copied, so checking boxes does not change the set held in the
            // arguments.
            selectedPositions = new HashSet<Integer>((HashSet<Integer>) getArguments().getSerializable(SELECTED_POSITIONS));
            maxSelections = getArguments().getInt(MAX_SELECTIONS);
        }


        View view = inflater.inflate(R.layout.checkboxes_dialog_layout, container, false);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        final LinearLayout entryList = (LinearLayout) view.findViewById(R.id.entry_list);

        int checkCount = 0;

        if (maxSelections == 0) {
            view.findViewById(R.id.checkbox_all_container).setVisibility(View.VISIBLE);

            // if selected entries count equals to total checkboxes entries, consider "all" is checked
            checkBoxAll = (CheckBox) view.findViewById(R.id.checkbox_all);
            // The "all" box starts checked when every entry is preselected, for example 4
            // positions for 4 entries.
            if (selectedPositions.size() == entries.length) {
                checkBoxAll.setChecked(true);
            }

            setAllCheckedChangeListener(entryList);
        }

        for (int index = 0; index < entries.length; index++) {
            final int finalIndex = index;
            String entry = entries[index];
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.dialog_checkbox_view, entryList, false);
            checkBox.setText(entry);
            // A preselected position is checked only while under the limit. With limit 2 and
            // preselection {0,1,3}, entries 0 and 1 are checked, and 3 is removed because
            // checkCount has already reached 2. Positions not checked are removed, so for indexes
            // within entries the set matches the boxes.
            if ((maxSelections == 0 || checkCount < maxSelections) && selectedPositions.contains(index)) {
                ++checkCount;
                checkBox.setChecked(true);
            } else {
                selectedPositions.remove(index);
            }
            setCheckedChangeListener(checkBox, finalIndex, entryList);

            entryList.addView(checkBox);
        }

        // If the preselection already fills the limit, the remaining boxes start disabled, just as
        // they would after the user reached it.
        if (maxSelections != 0 && checkCount == maxSelections) {
            for (int i = 0; i < entryList.getChildCount(); i++) {
                CheckBox currentCheckBox = (CheckBox) entryList.getChildAt(i);

                if (!currentCheckBox.isChecked()) {
                    currentCheckBox.setEnabled(false);
                }
            }
        }

        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmListener != null) {
                    // The live set is passed on, not a copy, and the dialog is dismissed whether
                    // or not a listener is set.
                    onConfirmListener.onConfirm(selectedPositions);
                }

                getDialog().dismiss();
            }
        });

        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Listeners begin reacting only now, after all the initial checks are made.
        isUserChecked = true;

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(TITLE, title);
        outState.putStringArray(ENTRIES, entries);
        // The current set is saved, so a recreated dialog restores the user's edits rather than
        // the original arguments.
        outState.putSerializable(SELECTED_POSITIONS, selectedPositions);
        outState.putInt(MAX_SELECTIONS, maxSelections);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // Window features must be requested before content is set, so the platform title bar is
        // removed here and the layout's own title view is used instead.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    private void setAllCheckedChangeListener(final LinearLayout entryList) {
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isUserChecked) {
                    isUserChecked = false;
                    // Clearing and then re-adding rebuilds the set from scratch: checking "all"
                    // with 4 entries gives {0,1,2,3}, and unchecking gives an empty set.
                    // isUserChecked is false during the loop, so the per-entry listeners skip
                    // these changes.
                    selectedPositions.clear();

                    for (int i = 0; i < entryList.getChildCount(); i++) {
                        CheckBox currentCheckBox = (CheckBox) entryList.getChildAt(i);
                        currentCheckBox.setChecked(isChecked);

                        if (isChecked) {
                            selectedPositions.add(i);
                        }
                    }

                    isUserChecked = true;
                }
            }
        });
    }

    private void setCheckedChangeListener(CheckBox checkBox, final int index, final LinearLayout entryList) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isUserChecked) {
                    isUserChecked = false;

                    if (isChecked) {
                        selectedPositions.add(index);
                    } else {
                        selectedPositions.remove(index);
                    }

                    // With a limit of 3, checking the third box disables the other unchecked
                    // boxes; unchecking one, which leaves 2, re-enables every box.
                    if (maxSelections != 0) {
                        // disable all not checked fields if we reached limit of selections
                        if (isChecked && selectedPositions.size() == maxSelections) {
                            for (int i = 0; i < entryList.getChildCount(); i++) {
                                CheckBox currentCheckBox = (CheckBox) entryList.getChildAt(i);

                                if (!currentCheckBox.isChecked()) {
                                    currentCheckBox.setEnabled(false);
                                }
                            }
                        } else if (!isChecked && selectedPositions.size() == maxSelections - 1) {
                            for (int i = 0; i < entryList.getChildCount(); i++) {
                                CheckBox currentCheckBox = (CheckBox) entryList.getChildAt(i);
                                currentCheckBox.setEnabled(true);
                            }
                        }
                    } else {
                        // check "all" if all checkboxes are checked
                        if (isChecked && selectedPositions.size() == entryList.getChildCount()) {
                            checkBoxAll.setChecked(true);
                        } else if (!isChecked && checkBoxAll.isChecked()) {
                            checkBoxAll.setChecked(false);
                        }
                    }

                    isUserChecked = true;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window is stretched to fill the screen in both directions, and this is skipped when
        // the fragment has no dialog.
        if (getDialog() != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getDialog().getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(lp);
        }
    }

    /**
     * Receives the positions of the checked entries when OK is pressed.
     */
    public interface OnConfirmListener {
        void onConfirm(HashSet<Integer> selectedPositions);
    }
}
