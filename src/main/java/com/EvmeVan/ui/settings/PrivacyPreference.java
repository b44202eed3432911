/*
 * A Preference whose three constructors all run init. init swaps in the privacy_preference layout,
 * so the row is drawn with that custom view instead of the default preference row.
 */
package com.EvmeVan.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.EvmeVan.R;

public class PrivacyPreference extends Preference {

    public PrivacyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PrivacyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivacyPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        setLayoutResource(R.layout.privacy_preference);
    }

}
