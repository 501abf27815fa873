// Stand-in for Google Maps' GoogleMapOptions: the map type and UI flags a new stand-in map starts with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    int mapType = 1; // normal
    /**
     * In this stub every map built from these options keeps this same UiSettings object, so later
     * flag changes are shared between them.
     */
    final UiSettings ui = new UiSettings();

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        ui.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        ui.zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        ui.rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        ui.scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        ui.tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        ui.zoomGesturesEnabled = enabled;
        return this;
    }
}
