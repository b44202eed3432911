/*
 * Shows a title above a horizontally scrolling, start-snapping row of school boxes, capped at a
 * caller-set count with a trailing "see all" tile. Callers push data in through setSchools,
 * setMaxShownItems and setTitle. The setters that affect the list call notifyDataSetChanged, so
 * the inner adapter re-reads the shared schools and maxShownItems fields. Taps on either kind of
 * tile go to the SchoolListListener, if one is set.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.view.GravitySnapHelper;

import java.util.List;

public class SchoolResultHorizontalListView extends RelativeLayout {

    protected RecyclerView schoolsList;
    protected TextView titleView;

    /**
     * Stored by reference, not copied; the adapter and the click handlers read it directly, so
     * callers must call setSchools again after changing it.
     */
    private List<School> schools;
    /**
     * Zero until setMaxShownItems is called; it is both the cap on school tiles and the adapter
     * position of the see-all tile.
     */
    private int maxShownItems;
    private int overlayColor;
    private String title;
    private SchoolListAdapter adapter;
    private SchoolListListener listener;

    public interface SchoolListListener {
        void onSchoolClicked(School school, View view);

        void onSeeAllClicked();
    }

    class SchoolListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int SCHOOL_VIEW_TYPE = 0;
        private static final int SEE_ALL_VIEW_TYPE = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == SCHOOL_VIEW_TYPE) {
                SchoolResultBoxView schoolResultBoxView = new SchoolResultBoxView(parent.getContext());
                holder = new SchoolViewHolder(schoolResultBoxView);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_result_see_all, parent, false);
                holder = new SeeAllViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // See-all tiles carry no data, so only school tiles are bound.
            if (getItemViewType(position) == SCHOOL_VIEW_TYPE) {
                ((SchoolViewHolder) holder).setSchool(schools.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // Fewer schools than the cap show them all with no see-all tile; otherwise the cap
            // plus one. With a cap of 5, 3 schools give 3 items, while 5 or 8 schools give 6
            // items, with position 5 as see-all. With the default cap of 0, any non-null list,
            // even an empty one, gives a single see-all item.
            return schools == null ? 0 :
                    (schools.size() < maxShownItems ? schools.size() : maxShownItems + 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to the cap is see-all; when the list is shorter than the cap
            // no position reaches it, so every item is a school.
            return (position == maxShownItems) ? SEE_ALL_VIEW_TYPE : SCHOOL_VIEW_TYPE;
        }
    }

    class SchoolViewHolder extends RecyclerView.ViewHolder {
        SchoolResultBoxView schoolResultBoxView;

        public SchoolViewHolder(View itemView) {
            super(itemView);
            schoolResultBoxView = (SchoolResultBoxView) itemView;

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the holder's adapter position at click time, so a recycled holder
                        // reports the school it shows now.
                        listener.onSchoolClicked(schools.get(getAdapterPosition()), itemView);
                    }
                }
            });
        }

        void setSchool(School school){
            schoolResultBoxView.setSchool(school);
        }
    }

    class SeeAllViewHolder extends RecyclerView.ViewHolder {

        public SeeAllViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onSeeAllClicked();
                }
            });
        }
    }

    public SchoolResultHorizontalListView(Context context) {
        super(context);
        init();
    }

    public SchoolResultHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SchoolResultHorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        // Inflates the layout into this view; initView must run before schoolsList or titleView
        // are touched.
        inflate(getContext(), R.layout.view_school_result_list, this);
        initView(this);

        schoolsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        SnapHelper snapHelper = new GravitySnapHelper(Gravity.START, false);
        snapHelper.attachToRecyclerView(schoolsList);
        adapter = new SchoolListAdapter();
        schoolsList.setAdapter(adapter);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener){
        // Adds rather than replaces, so each call registers one more listener on the inner list.
        schoolsList.addOnScrollListener(onScrollListener);
    }

    private void initView(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.title);
        schoolsList = (RecyclerView) rootView.findViewById(R.id.schoolsList);
    }

    public List<School> getSchools() {
        return schools;
    }

    public void setSchools(List<School> schools) {
        this.schools = schools;
        adapter.notifyDataSetChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // titleView is looked up in init, which every constructor runs, so this works right after
        // construction.
        titleView.setText(title);
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(@ColorRes int overlayColor) {
        this.overlayColor = overlayColor;
        adapter.notifyDataSetChanged();
    }

    public int getMaxShownItems() {
        return maxShownItems;
    }

    public void setMaxShownItems(int maxShownItems) {
        this.maxShownItems = maxShownItems;
        // Changes both the item count and the see-all position, so the whole list is rebound.
        adapter.notifyDataSetChanged();
    }

    public void setListener(SchoolListListener listener) {
        this.listener = listener;
    }

}
