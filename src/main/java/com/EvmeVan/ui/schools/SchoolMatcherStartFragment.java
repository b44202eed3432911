package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;

/**
 * The matcher tab before the matcher is done: an introduction and a start button.
 */
public class SchoolMatcherStartFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_matcher_start, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.start_matcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the activity, which handles the result and updates the tabs.
                getActivity().startActivityForResult(new Intent(getActivity(), SchoolMatcherActivity.class), SchoolWorldActivity.SCHOOL_MATCHER_REQUEST);
            }
        });
    }
}
