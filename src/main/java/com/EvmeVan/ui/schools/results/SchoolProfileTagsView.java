/*
 * A tag list whose item decoration is a grid divider built from the horizontal_divider drawable
 * and the current number of tags.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.EvmeVan.R;
import com.EvmeVan.ui.view.GridDividerItemDecoration;

public class SchoolProfileTagsView extends TagsView {
    public SchoolProfileTagsView(Context context) {
        super(context);
    }

    public SchoolProfileTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolProfileTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        // The tag count is read when the decoration is requested, so it reflects tagValues at that
        // moment, and tagValues must already be non-null then.
        return new GridDividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.horizontal_divider), null, tagValues.size());
    }
}
