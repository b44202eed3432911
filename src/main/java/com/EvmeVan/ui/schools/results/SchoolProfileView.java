/*
 * A full school profile: the base box binding plus a rebuilt list of property rows (address,
 * website, phone) and a play button that passes the school's video URL to an optional listener.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;

public class SchoolProfileView extends SchoolResultBoxView {
    protected ImageView videoPlayButton;
    protected LinearLayout propertiesLayout;

    /**
     * Read at click time, so it can be set before or after setSchool.
     */
    private OnVideoClickListener videoClickListener;

    public SchoolProfileView(Context context) {
        super(context);
    }

    public SchoolProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // Called from the superclass constructor, replacing the default box layout with the
        // profile layout.
        inflate(getContext(), R.layout.view_school_profile, this);
        initView(this);
    }

    @Override
    protected void initView(View rootView) {
        // The base fields are bound first, then the two profile-only views from the same layout.
        super.initView(rootView);
        videoPlayButton = (ImageView) rootView.findViewById(R.id.video_play_button);
        propertiesLayout = (LinearLayout) rootView.findViewById(R.id.properties_layout);
    }

    public void setVideoClickListener(OnVideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }

    @Override
    public void setSchool(final School school) {
        super.setSchool(school);

        // Clearing first stops rows from an earlier school from stacking up when the view is
        // rebound.
        propertiesLayout.removeAllViews();

        String address = school.address.getValue();
        // Rows are added in the fixed order address, website, phone. Null or empty values are
        // skipped, because TextUtils.isEmpty is true for both.
        if (!TextUtils.isEmpty(address)) setPropertyToView(address, R.drawable.address);

        String website_url = school.website_url.getValue();
        if (!TextUtils.isEmpty(website_url)) setPropertyToView(website_url, R.drawable.url);

        String phone_number = school.phone_number.getValue();
        if (!TextUtils.isEmpty(phone_number)) setPropertyToView(phone_number, R.drawable.phone);

        // A school with none of the three values hides the whole block instead of leaving an empty
        // area.
        if (propertiesLayout.getChildCount() <= 0) propertiesLayout.setVisibility(GONE);
        else propertiesLayout.setVisibility(VISIBLE);

        // The listener captures this school and reads its video URL when clicked, passing it on
        // even if it is empty.
        videoPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoClickListener != null) videoClickListener.videoClicked(school.video_url.getValue());
            }
        });
    }

    private void setPropertyToView(String text, @DrawableRes int icon) {
        SchoolProfilePropertyView propertyView = new SchoolProfilePropertyView(getContext(), text, icon);
        propertiesLayout.addView(propertyView);
    }

    public interface OnVideoClickListener {
        void videoClicked(String videoUrl);
    }
}
