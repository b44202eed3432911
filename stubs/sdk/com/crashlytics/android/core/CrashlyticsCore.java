// Stand-in for Crashlytics (not served by any registry): reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public void setUserEmail(String email) {}
}
