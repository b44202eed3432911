/*
 * Shows schools as a vertical list of row items with dividers, built entirely in code, with a
 * one-time slide-in for the first rows. setSchools stores the caller's list and refreshes the
 * single adapter created in init. Row clicks look the school up in that same list and go to the
 * SchoolClickListener if one is set.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.view.DividerItemDecoration;

import java.util.List;

public class SchoolResultListView extends FrameLayout {
    /**
     * Shared by the adapter and the row click handler; stored by reference.
     */
    private List<School> schools;
    private SchoolListAdapter adapter;
    private RecyclerView schoolsList;
    private SchoolClickListener listener;

    public interface SchoolClickListener {
        void onSchoolClicked(School school, View view);
    }

    class SchoolListAdapter extends RecyclerView.Adapter<SchoolViewHolder> {


        @Override
        public SchoolViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            SchoolResultRowItem schoolResultBoxView = new SchoolResultRowItem(parent.getContext());
            return new SchoolViewHolder(schoolResultBoxView);
        }

        @Override
        public void onBindViewHolder(SchoolViewHolder holder, final int position) {
            holder.setSchool(schools.get(position));
            // Runs on every bind; setAnimation itself decides whether this row slides in.
            setAnimation(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return schools != null?schools.size():0;
        }

        /**
         * Highest position animated so far; nothing resets it, including setSchools.
         */
        int lastPosition = -1;

        private void setAnimation(View viewToAnimate, int position) {
            // Only the first few rows are animated, and only the first time they are bound
            if (position > lastPosition && position < 3) {
                // The first binds of positions 0, 1 and 2 each slide in and raise lastPosition to
                // 2; after that, position 3 and any rebind of 0 to 2 are skipped.
                Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }

        @Override
        public void onViewDetachedFromWindow(SchoolViewHolder holder){
            super.onViewDetachedFromWindow(holder);
            // Removes any running slide-in when the row leaves the window, so the recycled view is
            // not reused with an animation still attached.
            holder.itemView.clearAnimation();
        }
    }

    class SchoolViewHolder extends RecyclerView.ViewHolder {
        SchoolResultRowItem schoolResultRowItem;

        public SchoolViewHolder(View itemView) {
            super(itemView);
            schoolResultRowItem = (SchoolResultRowItem) itemView;

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Resolves the school from the current adapter position at click time,
                        // since holders are recycled across positions.
                        listener.onSchoolClicked(schools.get(getAdapterPosition()), itemView);
                    }
                }
            });
        }

        void setSchool(School school){
            schoolResultRowItem.setSchool(school);
        }
    }


    public SchoolResultListView(Context context) {
        super(context);
        init(null);
    }

    public SchoolResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SchoolResultListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    protected void init(AttributeSet attributeSet){
        schoolsList = new RecyclerView(getContext());
        // Full width but content height, so the list sizes to its rows inside the frame.
        schoolsList.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        schoolsList.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
        schoolsList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.background_newsfeed_bookmarks_divider), true, true));

        adapter = new SchoolListAdapter();
        schoolsList.setAdapter(adapter);
        // The list is the only child and is added after its adapter is set.
        addView(schoolsList);
    }

    public List<School> getSchools() {
        return schools;
    }

    public void setSchools(List<School> schools) {
        this.schools = schools;
        adapter.notifyDataSetChanged();
    }

    public void setListener(SchoolClickListener listener) {
        this.listener = listener;
    }


    public void scrollToPosition(int position) {
        // The position is an index into the list passed to setSchools.
        schoolsList.scrollToPosition(position);
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener onScrollListener){
        schoolsList.addOnScrollListener(onScrollListener);
    }
}
