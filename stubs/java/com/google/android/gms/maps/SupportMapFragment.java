// Stand-in for Google Maps' SupportMapFragment: no map renderer runs here. Its view is a plain
// FrameLayout whose taps reach the map's click listener as the point under the finger, and
// getMap() always returns the same stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map = new GoogleMap(new GoogleMapOptions());

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.map = new GoogleMap(options);
        return fragment;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP && map.onMapClickListener != null) {
                float density = v.getResources().getDisplayMetrics().density;
                map.onMapClickListener.onMapClick(map.pointAt(e.getX() - v.getWidth() / 2f, e.getY() - v.getHeight() / 2f, density));
            }
            return true;
        });
        return view;
    }
}
