package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;

/**
 * The explore tab: the school list over the school map, a bar that switches between them and
 * opens the filter. Both show the schools the saved filter matches; tapping a school's address in
 * the list shows it on the map.
 */
public class SchoolExploreFragment extends Fragment implements ExploreListFragment.onSchoolLocationClickListener {

    private static final int SCHOOL_ZOOM = 15;

    private ExploreListFragment listFragment;
    private ExploreMapFragment mapFragment;
    private TextView toggle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_explore, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listFragment = (ExploreListFragment) getChildFragmentManager().findFragmentById(R.id.explore_list);
        mapFragment = (ExploreMapFragment) getChildFragmentManager().findFragmentById(R.id.explore_map);
        listFragment.setOnZoomSchoolCallbackListener(this);

        final SchoolsFilterDialog filterDialog = new SchoolsFilterDialog();
        filterDialog.addOnFilterListener(listFragment);
        filterDialog.addOnFilterListener(mapFragment);

        toggle = (TextView) view.findViewById(R.id.explore_toggle);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap(listFragment.getView().getVisibility() == View.VISIBLE);
            }
        });
        view.findViewById(R.id.explore_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.show(getChildFragmentManager(), "schools_filter");
            }
        });

        mapFragment.showMaps();
        filterDialog.fetchedSchools();
    }

    private void showMap(boolean show) {
        listFragment.getView().setVisibility(show ? View.GONE : View.VISIBLE);
        toggle.setText(show ? R.string.explore_list : R.string.explore_map);
    }

    @Override
    public void onAddressClick(School school) {
        showMap(true);
        mapFragment.zoomOnSchool(school, SCHOOL_ZOOM);
    }

    /**
     * The activity hands its results (such as a school added from its profile) to its fragments;
     * they are passed on to the list and the map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
