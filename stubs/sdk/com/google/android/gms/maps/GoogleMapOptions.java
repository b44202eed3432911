// Stand-in for Google Maps (play-services-maps; the served 17.0.0 is AndroidX-only, no support-library version is served): map options, accepted and ignored.
package com.google.android.gms.maps;

public class GoogleMapOptions {
    public GoogleMapOptions useViewLifecycleInFragment(boolean use) { return this; }

    public GoogleMapOptions compassEnabled(boolean enabled) { return this; }
}
