// Stand-in for Google Maps (play-services-maps; the served 17.0.0 is AndroidX-only, no support-library version is served): makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(null); }

    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(image); }
}
