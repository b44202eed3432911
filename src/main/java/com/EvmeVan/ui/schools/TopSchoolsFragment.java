/*
 * Lists the user's top schools from SchoolsManager and redraws whenever a TopSchoolsEvent is
 * posted on the default EventBus. The fragment is registered only between onResume and onPause, so
 * it redraws itself on each resume to pick up changes made while it was paused.
 */
package com.EvmeVan.ui.schools;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.results.SchoolResultListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The user's top schools. A row opens the school's profile; its heart adds or removes the school,
 * and every change of the list redraws it.
 */
public class TopSchoolsFragment extends Fragment {

    private SchoolResultListView schoolsList;
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_schools, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        schoolsList = (SchoolResultListView) view.findViewById(R.id.top_schools_list);
        emptyView = view.findViewById(R.id.top_schools_empty);
        // Assumes the host activity is a SchoolWorldActivity, which opens the profile.
        schoolsList.setListener(new SchoolResultListView.SchoolClickListener() {
            @Override
            public void onSchoolClicked(School school, View view) {
                ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, false, "Top schools");
            }
        });
    }

    @Subscribe
    public void onTopSchoolsUpdated(SchoolsManager.TopSchoolsEvent event) {
        // The event's contents are ignored and the list is always reread from SchoolsManager,
        // which is why onResume can pass null.
        List<School> schools = SchoolsManager.getInstance().getTopSchools();
        schoolsList.setSchools(schools);
        // Shown only while there are no top schools.
        emptyView.setVisibility(schools.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        onTopSchoolsUpdated(null);
    }

    @Override
    public void onPause() {
        // Pairs with the register in onResume; EventBus throws when a subscriber registers twice,
        // so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
}
