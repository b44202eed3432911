/*
 * A fragment that shows a titled list of schools handed to it at creation. newInstance stores the
 * title and schools in the arguments. onViewCreated reads them and then removes the schools entry,
 * so after recreation the list comes from the state written by onSaveInstanceState. Clicking a
 * school asks the hosting SchoolWorldActivity to open that school's profile, so this fragment must
 * be hosted by that activity.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.databinding.FragmentSchoolResultListBinding;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.results.SchoolResultListView;

import java.util.ArrayList;
import java.util.List;

public class SchoolResultListFragment extends Fragment {

    private String title;
    private List<School> schools;
    private FragmentSchoolResultListBinding binding;

    public static SchoolResultListFragment newInstance(Context context, String title, List<School> schools) {
        SchoolResultListFragment fragment = new SchoolResultListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The list must be an ArrayList, or this cast throws ClassCastException; the title and the
        // list travel in the arguments, and the fragment fades in.
        bundle.putParcelableArrayList("schools", (ArrayList<? extends Parcelable>) schools);
        fragment.setArguments(bundle);
        fragment.setEnterTransition(new Fade());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_school_result_list, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = getArguments().getString("title");
        if (getArguments().containsKey("schools")) {
            schools = getArguments().getParcelableArrayList("schools");
        } else if (schools == null && savedInstanceState != null) {
            schools = savedInstanceState.getParcelableArrayList("schools");
        }
        getArguments().remove("schools");
        // The schools_in string is formatted with the school count first and the title second.
        binding.title.setText(getString(R.string.schools_in, schools.size(), title));
        binding.schoolsList.setSchools(schools);
        binding.schoolsList.setListener(new SchoolResultListView.SchoolClickListener() {
            @Override
            public void onSchoolClicked(School school, View v) {
                ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, true, "See All");
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved only once it has been loaded, which is the case onViewCreated restores
        // from.
        if (schools != null) {
            outState.putParcelableArrayList("schools", (ArrayList<? extends Parcelable>) schools);
        }
    }
}
