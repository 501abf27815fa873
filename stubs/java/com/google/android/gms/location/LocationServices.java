// Stand-in for Play services' LocationServices: the fused provider hands on to the platform
// LocationManager (GPS and network); without location permission it behaves as "no location".
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location newest = null;
            try {
                for (String p : PROVIDERS) {
                    Location l = manager.isProviderEnabled(p) ? manager.getLastKnownLocation(p) : null;
                    if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
                }
            } catch (SecurityException e) {
                return null;
            }
            return newest;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager manager = manager(client);
            android.location.LocationListener forward = listener::onLocationChanged;
            listeners.put(listener, forward);
            try {
                for (String p : PROVIDERS) {
                    // This stub passes on only the interval, with a minimum distance fixed at 0.
                    // The fastest interval and priority are ignored, unlike the fused provider,
                    // which honours them.
                    if (manager.getAllProviders().contains(p)) manager.requestLocationUpdates(p, request.interval, 0, forward, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                manager.removeUpdates(forward);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) manager(client).removeUpdates(forward);
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
