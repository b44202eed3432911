package com.EvmeVan.ui.schools.recommendationtool;

/**
 * Object with this interface can handle item selections from a picker dialog.
 */
public interface PickerDialogListener {
    /**
     * itemId identifies the entry the user picked in the dialog.
     */
    void onPickerItemSelected(int itemId);
}
