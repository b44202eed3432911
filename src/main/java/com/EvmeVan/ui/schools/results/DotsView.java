/*
 * Shows one child view per dot in a row and marks one of them as selected. The count and drawable
 * come from XML attributes or from the setters, and each setter rebuilds all children, which
 * resets the selection to 0. setSelected casts children to RadioButton, so it relies on the
 * inflated dot layout having a RadioButton as its root.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.EvmeVan.R;

public class DotsView extends LinearLayout {

    private Drawable dot;
    private int numberOfDots;

    private int selectedPosition = 0;

    public DotsView(final Context context) {
        super(context);
        init(null);
    }
    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Indices 0 and 1 are positions in the R.styleable.DotsView array. numberOfDots defaults to 0,
     * which means no children are created.
     */
    protected void init(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attributeSet,
                    R.styleable.DotsView,
                    0, 0);

            try {
                dot = a.getDrawable(0);
                numberOfDots = a.getInt(1, 0);
            } finally {
                // Recycling in finally returns the TypedArray to the pool even if reading an
                // attribute throws.
                a.recycle();
            }
        }
        // This fallback covers construction from code (null attributes) and XML that leaves out
        // the drawable.
        if (dot == null) {
            dot = ContextCompat.getDrawable(getContext(), R.drawable.dot_selector);
        }
        initDots();

    }

    public Drawable getDot() {
        return dot;
    }

    public void setDot(Drawable dot) {
        this.dot = dot;
        initDots();
    }

    public int getNumberOfDots() {
        return numberOfDots;
    }

    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
        initDots();
    }

    /**
     * Removing all views first stops repeated calls from piling up dots. selectedPosition is reset
     * because the old index may not exist in the new set. After setNumberOfDots(3) there are three
     * children, and none is checked until setSelected is called.
     */
    private void initDots() {
        this.removeAllViews();
        selectedPosition = 0;
        for (int i = 0; i < numberOfDots; i++) {
            // Inflating with attachToRoot false returns the dot itself, which is then added
            // explicitly.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.carousel_dotview, this, false);
            this.addView(view);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Positions below 0 or at or past the child count are ignored. Example: with child 0 selected,
     * setSelected(2) checks child 2, unchecks child 0 and stores 2. Selecting the current position
     * again only re-checks it.
     */
    public void setSelected(int position) {
        if (position > -1 && position < getChildCount()) {
            ((RadioButton) getChildAt(position)).setChecked(true);
            if (selectedPosition != position) {
                ((RadioButton) getChildAt(selectedPosition)).setChecked(false);
                selectedPosition = position;
            }
        }
    }
}
