/*
 * Shows the onboarding page where the user picks a school from a searchable list of approved
 * schools. initPickSchoolDialogSection queries the database once for the URIs and display names,
 * keeping them in two parallel lists. It then makes the text field open a search dialog over the
 * names. A pick swaps the school held in selectedSchool and in SchoolsManager's top schools, and
 * sendAnalyticsEvents reports "Selected" or "Skip" depending on whether a school was picked.
 */
package com.EvmeVan.ui.onboarding;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.schools.recommendationtool.PickerDialogListener;
import com.EvmeVan.ui.view.SearchBoxDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingUserInfoStep7Fragment extends OnBoardingUserInfoFragment
{
    /**
     * Assigned in onViewCreated before initPickSchoolDialogSection, which attaches its click
     * listener to this field.
     */
    private EditText editText;

    /**
     * Stays null until the user picks a school, and afterwards holds the most recent pick.
     */
    private School selectedSchool;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.ic_onboarding_pick_school);

        ((TextView)view.findViewById(R.id.question1)).setText(getString(R.string.onboarding_userinfo_text_7));

        editText = (EditText) view.findViewById(R.id.school_title);
        editText.setVisibility(View.VISIBLE);

        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        // Must come after editText is assigned, because the method sets a listener on it.
        initPickSchoolDialogSection();
    }

    @Override
    public void onPageSelected(View view)
    {

    }

    @Override
    public void sendAnalyticsEvents()
    {
        String eventName = null != selectedSchool ? "Selected" : "Skip";
        new AnalyticsEvent("Onboarding School Pick").set("value", eventName).send();
    }

    private void initPickSchoolDialogSection()
    {
        final ArrayList<String> schoolsList = new ArrayList<>();
        final List<String> schoolsIDs = new ArrayList<>();

        School school = School.properties;

        // The table and column names come from the School metadata, and only rows with is_approved
        // equal to 1 are returned.
        String query = "select " + school.resource_uri + "," + school.list_display_name + " from " + School.table
                + " where " + school.is_approved + " = 1";

        // Load uris and display names of all approved schools
        Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
        if (cursor != null) {
            // An empty result leaves both lists empty, so the dialog has nothing to offer.
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(school.resource_uri.getName());
                int titleIndex = cursor.getColumnIndex(school.list_display_name.getName());
                // Both lists grow in the same step, so position i of a display name matches
                // position i of its URI. The dialog returns that position.
                do {
                    schoolsIDs.add(cursor.getString(idIndex));
                    schoolsList.add(cursor.getString(titleIndex));
                } while (cursor.moveToNext());
            }
            // The cursor is closed once the lists are filled, and the rows read stay in memory for
            // the dialog.
            cursor.close();
        }

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the school search dialog
                String hint = getString(R.string.pick_school_dialog_hint);
                SearchBoxDialogFragment
                        .newInstance(hint, schoolsList, -1, -1, new PickerDialogListener() {
                            @Override
                            public void onPickerItemSelected(int pick) {
                                // unselect the current selectedSchool
                                if (null != selectedSchool)
                                    SchoolsManager.getInstance().removeTopSchool(selectedSchool);

                                // Update selectedSchool and update the editText text
                                selectedSchool = School.table.getById(schoolsIDs.get(pick));
                                SchoolsManager.getInstance().addTopSchool(selectedSchool);
                                // The field shows the display name at the picked position, not a
                                // value read from the loaded School.
                                editText.setText(schoolsList.get(pick));
                            }
                        })
                        .show(getActivity().getSupportFragmentManager(), "search");
            }
        });
    }
}
