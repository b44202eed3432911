// Stand-in for Google Analytics (play-services-analytics-impl, not served by any registry): tracks nothing.
package com.google.android.gms.analytics;

public class Tracker {
    public void enableAdvertisingIdCollection(boolean enabled) {}
    public void enableAutoActivityTracking(boolean enabled) {}
    public void enableExceptionReporting(boolean enabled) {}
}
