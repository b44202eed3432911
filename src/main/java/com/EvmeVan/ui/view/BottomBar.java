/*
 * Shows a tab-style item: an inflated layout with a title and an icon above it, both recoloured by
 * selection state. Title and icon come from BottomBar styleable attributes when the view is built
 * from XML. The one-argument constructor leaves both null, so the item shows an empty title and no
 * icon.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;

public class BottomBar extends LinearLayout{
    private String title;
    private Drawable icon;
    private TextView titleView;

    public BottomBar(Context context) {
        super(context);
        init(null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        if (attrs != null){
            // Attributes are resolved against the theme, and the typed array is recycled in
            // finally even if reading fails.
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BottomBar, 0, 0);
            try {
                // styleable indexes: 1 = title, 0 = icon
                title = ta.getString(1);
                icon = ta.getDrawable(0);
            } finally {
                ta.recycle();
            }
        }

        inflate(getContext(), R.layout.bottom_bar, this);
        titleView = (TextView) findViewById(R.id.title);
        // Drawn once after inflation so the first look matches the current selected state.
        draw();
    }

    private void draw(){
        titleView.setText(title);
        int deselectedColor = getResources().getColor(R.color.darken_opacity_50);
        int primaryColor = getResources().getColor(R.color.primary);
        // Selected items use the primary color and others the 50% darken color. The icon field is
        // replaced by the tinted drawable from Util.setTint, so each redraw tints that result
        // again.
        if (isSelected()){
            titleView.setTextColor(primaryColor);
            if (icon != null){
                icon = Util.setTint(icon, primaryColor);
            }
        } else {
            titleView.setTextColor(deselectedColor);
            if (icon != null){
                icon = Util.setTint(icon, deselectedColor);
            }
        }
        // The icon goes in the top slot, above the text, sized to its intrinsic bounds.
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
    }

    @Override
    public void setSelected(boolean selected) {
        // The state is updated before draw so that isSelected() reads the new value.
        super.setSelected(selected);
        draw();
    }
}
