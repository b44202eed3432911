// Stand-in for Google Maps (play-services-maps; the served 17.0.0 is AndroidX-only, no support-library version is served): a marker kept in its map's list, with its position and icon.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, with the map's marker list. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    /** The image a renderer would draw for this marker. */
    public BitmapDescriptor getIcon() { return icon; }

    public void setAnchor(float u, float v) {}

    public void remove() { map.remove(this); }
}
