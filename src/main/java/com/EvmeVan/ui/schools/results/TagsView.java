/*
 * Shows text tags in a RecyclerView whose adapter and layout are rebuilt on every change. Text
 * color, text size and a stretch flag are read from TagsView styled attributes in init. Each
 * replace, add or clear of the tag list calls updateTags, which installs a new adapter, a layout
 * manager chosen by stretch and a fresh spacing decoration.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.view.SpaceItemDecoration;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TagsView extends RecyclerView {

    protected List<String> tagValues;
    private boolean stretch;
    private float textSize;
    private int textColor;
    private ItemDecoration itemDecoration;

    class TagViewHolder extends ViewHolder {

        TextView tag;

        TagViewHolder(View itemView) {
            super(itemView);
            tag = (TextView) itemView;
        }
    }

    class TagsAdapter extends Adapter<TagViewHolder> {

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.view_school_tag, parent, false));
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            // Without stretch, each tag wraps its text; with stretch, the layout params from the
            // inflated tag layout are kept.
            if (!stretch)
                holder.tag.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            holder.tag.setText(tagValues.get(position));
            // Uses the pixel unit because textSize comes from getDimensionPixelSize or from the
            // pixel default.
            holder.tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.tag.setTextColor(textColor);
        }

        @Override
        public int getItemCount() {
            return tagValues.size();
        }

    }

    public TagsView(Context context) {
        super(context);
        init(null);
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    protected void init(AttributeSet attributeSet) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.TagsView,
                0, 0);

        try {
            // Indexes 0, 1 and 2 read stretch, color and size; size defaults to 11 passed through
            // Util.convertToPixels.
            textColor = a.getColor(1, ContextCompat.getColor(getContext(), R.color.light_blue));
            textSize = a.getDimensionPixelSize(2, Util.convertToPixels(getContext(), 11));
            stretch = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }

        // Starts empty, so addTag and clearTags work before setTagValues is ever called.
        tagValues = new ArrayList<>();
    }

    public List<String> getTagValues() {
        return tagValues;
    }

    public void setTagValues(List<String> tagValues) {
        // Copies the given list, so later addTag or clearTags calls never change the caller's
        // list.
        this.tagValues = new ArrayList<>(tagValues);
        updateTags();
    }

    public void addTag(String tag) {
        tagValues.add(tag);
        updateTags();
    }

    public void clearTags() {
        tagValues.clear();
        updateTags();
    }

    protected void updateTags() {
        setAdapter(new TagsAdapter());
        // An empty list keeps the previous layout manager, which also avoids building a
        // GridLayoutManager with zero spans.
        if (tagValues.size() > 0) {
            // Without stretch, a horizontal list with reverseLayout set to true is used, so the
            // first tag sits at the end edge.
            if (stretch) {
                // One span per tag puts every tag in a single row of equal-width cells; 4 tags
                // give 4 spans.
                setLayoutManager(new GridLayoutManager(getContext(), tagValues.size()));
            } else
                setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
        }
        // Removes the previous spacing before adding the new one, otherwise each update would
        // stack another gap.
        if(itemDecoration!=null)
            removeItemDecoration(itemDecoration);
        itemDecoration = getItemDecoration();
        addItemDecoration(itemDecoration);
    }

    @NonNull
    protected ItemDecoration getItemDecoration() {
        // Overridable hook; the 12 passes through Util.convertToPixels before it is used as the
        // gap.
        return new SpaceItemDecoration(Util.convertToPixels(12));
    }
}
