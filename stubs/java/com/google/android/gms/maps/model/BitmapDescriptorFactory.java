// Stand-in for Google Maps' BitmapDescriptorFactory: no bitmaps are drawn, the resource id is kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
