// Stand-in for Google Analytics (play-services-analytics-impl, not served by any registry): sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) { return INSTANCE; }

    public void setLocalDispatchPeriod(int seconds) {}

    public Tracker newTracker(String trackingId) { return new Tracker(); }
}
