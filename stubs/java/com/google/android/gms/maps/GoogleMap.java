// Stand-in for Google Maps' GoogleMap: nothing is drawn; it keeps the map type, UI settings, click
// listener, markers and camera it is given, so tests can read them and call the click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public int mapType;
    public boolean myLocationEnabled;
    public OnMapClickListener onMapClickListener;
    public final List<Marker> markers = new ArrayList<>();
    public CameraUpdate camera;
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2;
    private final UiSettings uiSettings;

    GoogleMap(GoogleMapOptions options) {
        mapType = options.mapType;
        uiSettings = options.ui;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
    }

    // The point dx, dy pixels from the centre of the view (Web Mercator, 256 dp tiles).
    LatLng pointAt(float dx, float dy, float density) {
        double size = 256 * density * Math.pow(2, zoom), sin = Math.sin(Math.toRadians(target.latitude));
        double y = 0.5 * Math.log((1 + sin) / (1 - sin)) - 2 * Math.PI * dy / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(y))), target.longitude + 360 * dx / size);
    }
}
