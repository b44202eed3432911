// Stand-in for Google Maps (play-services-maps; the served 17.0.0 is AndroidX-only, no support-library version is served): a new marker's position and icon (its anchor is ignored, as nothing is drawn).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) { return this; }
}
