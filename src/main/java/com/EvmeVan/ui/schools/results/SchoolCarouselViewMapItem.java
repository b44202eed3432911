/*
 * A map carousel page built on the result box that uses its own layout and always puts a gradient
 * drawable over the image instead of the base featured tint.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.util.AttributeSet;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;

public class SchoolCarouselViewMapItem extends SchoolResultBoxView {

    public SchoolCarouselViewMapItem(Context context) {
        super(context);
    }

    public SchoolCarouselViewMapItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolCarouselViewMapItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // Called from the superclass constructor; it swaps in the map item layout before the
        // shared views are bound.
        inflate(getContext(), R.layout.view_school_carousel_map_item, this);
        initView(this);
    }

    @Override
    public void setSchool(School school) {
        super.setSchool(school);
        // Runs after the base binding, so every school ends up with full alpha and the gradient,
        // whether it is featured or not.
        imageOverlay.setAlpha(1f);
        imageOverlay.setBackgroundResource(R.drawable.school_carousel_gradiant);
    }
}
