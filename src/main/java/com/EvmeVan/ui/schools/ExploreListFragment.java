/*
 * Shows schools in a vertical RecyclerView, with a featured carousel overlaid on its top. After
 * layout, the carousel's measured height becomes the list's top padding. Each list scroll moves
 * the carousel by the same distance, so the two appear to scroll together. The school list arrives
 * through onFilter, while featured and top-school state comes from the SchoolsManager singleton.
 * EventBus events refresh the views between onResume and onPause. Row taps open a profile in the
 * host SchoolWorldActivity, and location taps go to a static listener.
 */
package com.EvmeVan.ui.schools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.results.SchoolCarouselView;
import com.EvmeVan.ui.schools.results.SchoolResultListView;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExploreListFragment extends Fragment implements SchoolsFilterDialog.OnFilterListener {

    private RecyclerView schoolsList;
    /**
     * Latest list from onFilter, kept so a view created later can be filled. The adapter holds the
     * same list object, so reordering it in onFeaturedUpdated also changes what the adapter shows.
     */
    private List<School> schools;
    private SchoolCarouselView featuredList;
    private ExploreListAdapter adapter;
    /**
     * Carousel height plus its top margin, in pixels, used as the list's top padding.
     */
    private int featuredHeight;
    /**
     * Static, so it is shared by every instance of this fragment. It must be set before a location
     * area is tapped.
     */
    static onSchoolLocationClickListener mListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setPadding(0, Util.convertToPixels(45), 0, 0);

        schoolsList = (RecyclerView) view.findViewById(R.id.explore_school_list);
        schoolsList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));

        adapter = new ExploreListAdapter();
        schoolsList.setAdapter(adapter);
        // onFilter may arrive before the view exists and only stores the list then, so it is
        // applied here.
        if (schools != null) {
            adapter.setSchools(schools);
        }

        featuredList = (SchoolCarouselView) view.findViewById(R.id.featured_list);
        featuredList.setSchoolClickListener(new SchoolResultListView.SchoolClickListener() {
            @Override
            public void onSchoolClicked(School school, View view) {
                ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, true, "Carussel");
            }
        });
        featuredList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a layout pass with a non-zero height. For example, height 300 and top
                // margin 20 give 320 px of padding, which puts the first row just below the
                // carousel. The scroll is reset after the padding change, and the listener removes
                // itself so this runs only once.
                if (featuredList.getHeight() > 0) {
                    featuredHeight = featuredList.getHeight() + ((RelativeLayout.LayoutParams) featuredList.getLayoutParams()).topMargin;
                    schoolsList.setPadding(0, featuredHeight, 0, 0);
                    schoolsList.scrollToPosition(0);
                    featuredList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        schoolsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Shifts the carousel by the opposite of the scroll delta: scrolling the list down
                // 50 px moves the carousel up 50 px. Translation builds up across scrolls until
                // onFilter resets it to 0.
                featuredList.setTranslationY(featuredList.getTranslationY() - dy);
            }
        });
    }

    public void loadFeatured() {
        // Needs the resource flag, an attached fragment with a view, and an activity that is not
        // finishing, because event callbacks can arrive outside those states. With no featured
        // schools, the carousel's visibility is left unchanged.
        if (getResources().getBoolean(R.bool.ltg_property_featured_schools) && isAdded() && getView() != null && !getActivity().isFinishing()) {
            // Set Featured list:
            if (SchoolsManager.getInstance().getFeaturedSchools().size() > 0) {
                featuredList.setVisibility(View.VISIBLE);
                featuredList.setSchools(SchoolsManager.getInstance().getFeaturedSchools());
            }
        }
    }

    @Subscribe
    public void onFeaturedUpdated(SchoolsManager.FeaturedEvent event) {
        loadFeatured();
        if (schools != null) {
            // Fixed featured schools might already be in the big list, so remove them and add them back to the front.
            List<School> fixedSchools = SchoolsManager.getInstance().getFixedFeaturedSchools();
            // Moves the fixed featured schools to the front without duplicates: [A, B, C] with
            // fixed [C] becomes [C, A, B]. removeAll matches by School.equals.
            schools.removeAll(fixedSchools);
            schools.addAll(0, fixedSchools);
            adapter.setSchools(schools);
            // Refreshes the first two rows, the only positions where featured styling is applied.
            adapter.notifyItemRangeChanged(0, 2);
        }
    }

    /**
     * As a sticky subscriber, it receives the last posted event on registration, so the add and
     * check icons are correct after every resume.
     */
    @Subscribe(sticky = true)
    public void onTopSchoolsUpdated(SchoolsManager.TopSchoolsEvent event) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only for request code 124 with RESULT_OK and a non-null "school" extra.
        if (requestCode == 124 && resultCode == Activity.RESULT_OK) {
            School school = data.getParcelableExtra("school");
            if (school != null) {
                loadFeatured();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFilter(List<School> schools) {
        // A null list is ignored and the previous one is kept. A new list resets the scroll
        // position and carousel translation so both start aligned again.
        if (schools != null) {
            this.schools = schools;
            if (adapter != null) {
                adapter.setSchools(schools);
                schoolsList.scrollToPosition(0);
                featuredList.setTranslationY(0);
            }
        }
    }

    @Override
    public void onResume() {
        // Registered only while resumed; loadFeatured and the full refresh pick up changes that
        // happened while events were not being received.
        EventBus.getDefault().register(this);
        super.onResume();
        // The featured list may have been computed before this fragment registered.
        loadFeatured();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    class ExploreListAdapter extends RecyclerView.Adapter<ExploreViewHolder> {

        /**
         * Tinted once per adapter. Check icons mark schools in the top list and plus icons the
         * rest; cyan is for featured schools and sky for the others.
         */
        final Drawable checkIcon = Util.setTint(getResources().getDrawable(R.drawable.ic_plus_check_explore), getResources().getColor(R.color.sky));
        final Drawable checkIconFeatured = Util.setTint(getResources().getDrawable(R.drawable.ic_plus_check_explore), getResources().getColor(R.color.cyan));
        final Drawable plusIcon = Util.setTint(getResources().getDrawable(R.drawable.ic_plus_explore), getResources().getColor(R.color.sky));
        final Drawable plusIconFeatured = Util.setTint(getResources().getDrawable(R.drawable.ic_plus_explore), getResources().getColor(R.color.cyan));
        /**
         * The adapter's own reference, set only through setSchools; while null, getItemCount
         * reports 0 rows.
         */
        private List<School> schools;

        @Override
        public ExploreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ExploreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_school_list_item, parent, false));
        }

        public void setSchools(List<School> schools) {
            this.schools = schools;
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final ExploreViewHolder holder, final int position) {

            final School school = schools.get(position);

            holder.name.setText(school.list_display_name.getStringValue());
            if (school.logo.getValue() != null) {
                holder.logo.setImageURI(Uri.parse(school.logo.getValue()));
            } else {
                holder.logo.setImageURI(null);
            }

            if (school.building_image.getValue() != null) {
                holder.buildingImage.setImageURI(Uri.parse(school.building_image.getValue()));
            } else {
                holder.buildingImage.setImageURI(null);
            }

            // Joins the available parts: city and country give "City, Country", one alone gives
            // just that part, and neither gives an empty string.
            String location = "";
            if (!TextUtils.isEmpty(school.city.getValue())) {
                location = school.city.getValue();
            }

            if (!TextUtils.isEmpty(school.country.getValue())) {
                location += (!location.isEmpty() ? ", " : "") + school.country.getValue();
            }

            holder.location.setText(location);

            if (school.average_score.getValue() != null) {
                String label = getResources().getString(R.string.average_score) + ": " + school.average_score.getValue();
                holder.averageScore.setText(label);
            } else {
                holder.averageScore.setText(null);
            }

            // A school counts as featured if it has a featured priority or is in the real-time
            // list. The highlight and title appear only in the first two positions, but the icon
            // colour follows isFeatured at any position.
            boolean isFeatured = (school.featured_priority.getValue() != null || SchoolsManager.getInstance().getRealTimeSchools().contains(school));

            if (isFeatured && position < 2) {
                holder.featuredTitle.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.star_opacity_50));
            } else {
                holder.featuredTitle.setVisibility(View.GONE);
                holder.itemView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }

            if (SchoolsManager.getInstance().isTopSchool(school)) {
                holder.addedSign.setImageDrawable(isFeatured ? checkIconFeatured : checkIcon);
            } else {
                holder.addedSign.setImageDrawable(isFeatured ? plusIconFeatured : plusIcon);
            }
            holder.locationAndScoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the row's school to the static listener set through
                    // setOnZoomSchoolCallbackListener.
                    mListener.onAddressClick(school);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click can arrive after the fragment detaches, when getActivity would be
                    // null, so it is ignored then.
                    if (isAdded()) {
                        ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, true, "Explore list");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return schools != null ? schools.size() : 0;
        }
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated, so binding does not
     * repeat findViewById.
     */
    class ExploreViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView buildingImage;
        SimpleDraweeView logo;
        TextView name;
        TextView location;
        TextView averageScore;
        ImageView addedSign;
        TextView featuredTitle;
        View locationAndScoreLayout;

        public ExploreViewHolder(View view) {
            super(view);
            buildingImage = (SimpleDraweeView) view.findViewById(R.id.building_image);
            logo = (SimpleDraweeView) view.findViewById(R.id.logo);
            name = (TextView) view.findViewById(R.id.display_name);
            location = (TextView) view.findViewById(R.id.location);
            averageScore = (TextView) view.findViewById(R.id.average_score);
            addedSign = (ImageView) view.findViewById(R.id.add_school);
            featuredTitle = (TextView) view.findViewById(R.id.featured_title);
            locationAndScoreLayout = view.findViewById(R.id.layout_location_and_score);
        }
    }

    /**
     * Because mListener is static, this replaces the listener for every instance, not just this
     * one.
     */
    public void setOnZoomSchoolCallbackListener(onSchoolLocationClickListener listener) {
        mListener = listener;
    }

    interface onSchoolLocationClickListener {
        void onAddressClick(School school);
    }
}
