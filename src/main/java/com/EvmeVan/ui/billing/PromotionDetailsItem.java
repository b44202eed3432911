/*
 * Compound view that inflates promotion_details_item into itself and shows one line of text, in a
 * chosen color, beside an icon. Text, color and icon come from the PromotionDetailsItem XML
 * attributes when these are present. Each setter stores its value and then redraws all three
 * views.
 */
package com.EvmeVan.ui.billing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;

public class PromotionDetailsItem extends FrameLayout {

    /**
     * Without attributes these keep Java defaults: null text, color 0 and icon 0.
     */
    private String text;
    private int color;
    private int iconRes;
    private TextView textView;
    private ImageView imageView;

    public PromotionDetailsItem(Context context) {
        super(context);
        init(null);
    }

    public PromotionDetailsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PromotionDetailsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @SuppressWarnings("ConstantConditions")
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Attributes are read by index: 0 is the icon, 1 the text and 2 the color. The color
            // defaults to white and the icon to -1 when unset, and the array is recycled in
            // finally even if a read throws.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PromotionDetailsItem, 0, 0);
            try {
                text = typedArray.getString(1);
                color = typedArray.getColor(2, getResources().getColor(android.R.color.white));
                iconRes = typedArray.getResourceId(0, -1);
            } finally {
                typedArray.recycle();
            }
        }

        // Inflation has to come after the attributes are read and before drawViews, which needs
        // both child views found here.
        inflate(getContext(), R.layout.promotion_details_item, this);
        textView = (TextView) findViewById(R.id.text);
        imageView = (ImageView) findViewById(R.id.promotion_arrow);
        drawViews();
    }

    private void drawViews() {
        textView.setText(text);
        textView.setTextColor(color);
        imageView.setImageResource(iconRes);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        drawViews();
    }

    public void setColor(int color) {
        this.color = color;
        drawViews();
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        drawViews();
    }
}
