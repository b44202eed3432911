/*
 * A carousel page built on the result box that uses its own layout and, after the base binding,
 * covers the image with a half-transparent black overlay for every school.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;

public class SchoolCarouselViewItem extends SchoolResultBoxView {

    public SchoolCarouselViewItem(Context context) {
        super(context);
    }

    public SchoolCarouselViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolCarouselViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // This runs from the superclass constructor, so this layout replaces the default box
        // layout. Views absent from it stay null and are skipped by the base setSchool checks.
        inflate(getContext(), R.layout.view_school_carousel_item, this);
        initView(this);
    }

    @Override
    public void setSchool(School school) {
        super.setSchool(school);
        // Applied after super.setSchool, so it replaces the light-blue featured tint and the
        // cleared background alike. imageOverlay must exist in this layout because it is not
        // null-checked here.
        imageOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_opacity_50));
        imageOverlay.setAlpha(1f);
    }
}
