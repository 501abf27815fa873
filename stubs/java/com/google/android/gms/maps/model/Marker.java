// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap, nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
