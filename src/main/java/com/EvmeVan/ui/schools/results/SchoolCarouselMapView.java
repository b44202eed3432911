/*
 * A carousel variant for the map screen that always hides the dots, ignores XML attributes and
 * builds each page with the map item view.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.util.AttributeSet;

public class SchoolCarouselMapView extends SchoolCarouselView {

    public SchoolCarouselMapView(Context context) {
        super(context);
    }

    public SchoolCarouselMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolCarouselMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        // This runs inside the superclass constructor, after its showDots = true initializer, so
        // the false value stands. Passing null skips the attribute read that would overwrite it.
        showDots = false;
        super.init(null);
    }

    @Override
    protected SchoolResultBoxView createViewItem() {
        return new SchoolCarouselViewMapItem(getContext());
    }
}
