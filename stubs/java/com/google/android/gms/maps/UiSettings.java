// Stand-in for Google Maps' UiSettings: keeps the flags it is given (defaults as the real map's).
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomControlsEnabled, compassEnabled = true, myLocationButtonEnabled = true;
    public boolean rotateGesturesEnabled = true, scrollGesturesEnabled = true, tiltGesturesEnabled = true, zoomGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = scrollGesturesEnabled = tiltGesturesEnabled = zoomGesturesEnabled = enabled;
    }
}
