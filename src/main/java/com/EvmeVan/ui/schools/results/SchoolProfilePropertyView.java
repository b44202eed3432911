package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;

/**
 * One contact row of a school profile: an icon and its text (address, web site or phone).
 */
public class SchoolProfilePropertyView extends LinearLayout {

    public SchoolProfilePropertyView(Context context, String text, @DrawableRes int icon) {
        super(context);
        inflate(context, R.layout.view_school_profile_property, this);
        ((ImageView) findViewById(R.id.property_icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.property_text)).setText(text);
    }
}
