/*
 * Fetches one location fix from the fused location provider of Google Play services and hands it
 * to a LocationCallback. init builds and connects the GoogleApiClient and must run before
 * getLocation and destroy; a request that arrives before the connection is parked in mCallback and
 * replayed by onConnected. A cached fix under a minute old is returned at once; otherwise updates
 * start, and onLocationChanged caches the first new fix, stops updates and passes it on.
 */
package com.velrero.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.velrero.utility.TLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class QuickLocation implements LocationListener, GoogleApiClient.ConnectionCallbacks,
                                          GoogleApiClient.OnConnectionFailedListener {

    /**
     * One minute, used both as the update request interval and as the age limit for reusing a
     * cached fix.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    public static final long UPDATE_MIN_DISTANCE = 500;

    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Context mContext;
    private LocationCallback mCallback;

    public void init(Context context) {
        mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                               .addConnectionCallbacks(this)
                               .addOnConnectionFailedListener(this)
                               .addApi(LocationServices.API)
                               .build();

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(5000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mGoogleApiClient.connect();
    }

    public void destroy() {
        // Removing updates needs a connected client, so that step is skipped otherwise.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        // Also cancels a connection that has not completed yet.
        mGoogleApiClient.disconnect();
    }

    public void getLocation(LocationCallback callback) {
        TLog.d(this, "getLocation()");
        // Either fine or coarse permission is enough; the callback gets onError only when both are
        // missing.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                       != PackageManager.PERMISSION_GRANTED) {
            TLog.e(this, "getLocation() no permission");
            if (callback != null) {
                callback.onError();
            }
        } else if (!mGoogleApiClient.isConnected()) {
            // Only one callback is held, so a later call made before connection replaces an
            // earlier one.
            mCallback = callback;
            TLog.d(this, "getLocation() not connected");
        } else {
            if (mLastLocation == null) {
                TLog.d(this, "getLocation() get last");
                // The last known fix is queried only while nothing is cached; after that, only the
                // age of the cached fix decides.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
            // E.g. a fix stamped at T is returned directly when now is T + 45000, but at T + 61000
            // updates are requested instead.
            if ((mLastLocation != null)
                    && (System.currentTimeMillis() - mLastLocation.getTime() < UPDATE_INTERVAL_IN_MILLISECONDS)) {
                TLog.d(this, "getLocation() last location time last = " + mLastLocation.getTime());
                TLog.d(this, "getLocation() last location time new = "
                        + (System.currentTimeMillis() - UPDATE_INTERVAL_IN_MILLISECONDS));
                if (callback != null) {
                    callback.onSuccess(mLastLocation);
                }
            } else {
                mCallback = callback;
                if (mGoogleApiClient.isConnected()) {
                    startLocationUpdates();
                }
            }
        }
    }

    protected void startLocationUpdates() {
        TLog.d(this, "startLocationUpdates()");
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        TLog.d(this, "stopLocationUpdates()");
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        TLog.d(this, "onConnected()");
        // mCallback is not cleared after delivery, so a reconnect after suspension runs the
        // request again for the same callback.
        if (mCallback != null) {
            getLocation(mCallback);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; onConnected then replays any parked request.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        TLog.e(this, "onConnectionFailed()");
        // No retry follows a failed connection; the pending callback only gets onError.
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        TLog.d(this, "onLocationChanged()");
        mLastLocation = location;
        // Stopping after the first fix makes each update request deliver a single location.
        stopLocationUpdates();

        if (mCallback != null) {
            mCallback.onSuccess(mLastLocation);
        }
    }

    public interface LocationCallback {
        void onSuccess(Location location);

        void onError();
    }

    public static boolean isValidLat(double lat) {
        // Bounds are inclusive, e.g. 90 passes and 90.1 fails; NaN fails both comparisons.
        return -90 <= lat && lat <= 90;
    }

    public static boolean isValidLng(double lng) {
        return -180 <= lng && lng <= 180;
    }
}
