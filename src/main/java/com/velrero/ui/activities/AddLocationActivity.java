/*
 * Lets the user pick a coordinate pair and hands it back to the caller as a result. The pair can
 * come from extras in the starting intent, from a device fix requested through QuickLocation, from
 * a tap on the map, or from typing in the two text fields. Every path ends in updatePosition,
 * which stores the pair in mLatitude and mLongitude, writes it into both fields, and moves a
 * single marker and the camera. The OK button checks the stored pair and, if valid, returns it
 * under KEY_LATITUDE and KEY_LONGITUDE before closing.
 */
package com.velrero.ui.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.velrero.CSApplication;
import com.velrero.R;
import com.velrero.helpers.QuickLocation;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.utility.UnitsUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddLocationActivity extends BaseActivity {

	/**
	 * These extra keys serve twice: for the optional starting position read in onCreate and for
	 * the result returned on OK.
	 */
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";

	private GoogleMap mMap;
	private TEditText mLatEdit;
	private TEditText mLngEdit;

	private double mLatitude;
	private double mLongitude;

	/**
	 * This flag is never cleared once set, so for the rest of this screen's life only taps and
	 * typing move the point.
	 */
	private boolean lockAutoLocationChange;

	private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng latLng) {
			lockAutoLocationChange = true;
			updatePosition(latLng.latitude, latLng.longitude);
		}
	};

	private Location mLocation;
	private QuickLocation quickLocation;

	private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.backButton:
					hideSoftKeyboard();
					onBackPressed();
					break;
				case R.id.okButton:
					hideSoftKeyboard();
					// Validation reads the stored fields, not the text, so text that fails to
					// parse leaves the last parsed value in place. If the range check fails, the
					// screen stays open and shows an error.
					if (QuickLocation.isValidLat(mLatitude) && QuickLocation.isValidLng(mLongitude)) {
						Intent intent = new Intent();
						intent.putExtra(KEY_LATITUDE, mLatitude);
						intent.putExtra(KEY_LONGITUDE, mLongitude);
						// The result must be set before onBackPressed finishes the activity, or
						// the caller receives no data.
						setResult(RESULT_OK, intent);
						onBackPressed();

					} else {
						DialogUtils.showError(AddLocationActivity.this, R.string.alert_invalid_location);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_location);

		// One helper is created per screen and released in onDestroy. It is initialized with the
		// application object rather than this activity.
		quickLocation = new QuickLocation();
		quickLocation.init(CSApplication.getInstance());

		// back button
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(buttonsClickListener);

		// ok button
		ImageButton okButton = (ImageButton) findViewById(R.id.okButton);
		okButton.setOnClickListener(buttonsClickListener);

		mLatEdit = (TEditText) findViewById(R.id.latEdit);
		mLngEdit = (TEditText) findViewById(R.id.lngEdit);

		mLatEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Parsing fails on empty or partial input such as a lone minus sign. The exception
				// is swallowed and the field keeps its previous value.
				try {
					double lat = Double.valueOf(String.valueOf(s));
					// updatePosition writes text back into this field, which calls this watcher
					// again. If the displayed text parses to a different number, the watcher
					// re-enters once and stores that number, so the kept value ends up as whatever
					// the text shows. The comparison stops the echo once the two match.
					if (mLatitude != lat) {
						mLatitude = lat;
						updatePosition(mLatitude, mLongitude);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mLngEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					double lng = Double.valueOf(String.valueOf(s));
					// This mirrors the latitude watcher: the comparison stops the echo that comes
					// from updatePosition writing the longitude text.
					if (mLongitude != lng) {
						mLongitude = lng;
						updatePosition(mLatitude, mLongitude);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// map
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().
			findFragmentById(R.id.map);
		mMap = supportMapFragment.getMap();
		mMap.setMyLocationEnabled(false);
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);

		mMap.setOnMapClickListener(onMapClickListener);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// -1 marks a missing extra, so a passed coordinate of exactly -1 counts as absent. The
			// passed point is used only when neither value is -1; otherwise a device fix is
			// requested.
			mLatitude = bundle.getDouble(KEY_LATITUDE, -1);
			mLongitude = bundle.getDouble(KEY_LONGITUDE, -1);

			if (mLatitude != -1 && mLongitude != -1) {
				updatePosition(mLatitude, mLongitude);
			} else {
				updateLocation();
			}
		} else {
			updateLocation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (quickLocation != null) {
			// This releases the location helper created in onCreate.
			quickLocation.destroy();
		}
	}

	private void updateLocation() {
		quickLocation.getLocation(new QuickLocation.LocationCallback() {
			@Override
			public void onSuccess(Location location) {
				// A null fix, or one after the user tapped the map, is ignored, and the map stays
				// where it was.
				if (location != null && !lockAutoLocationChange) {
					mMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
					updatePosition(location.getLatitude(), location.getLongitude());
				}
			}

			@Override
			public void onError() {
				// The error is shown when the helper reports a failure. No marker is placed, and
				// the fields keep whatever they already held.
				DialogUtils.showError(AddLocationActivity.this, R.string.alert_please_turn_on_device_location_sharing);
			}
		});
	}

	private void updatePosition(double lat, double lng) {
		// Both fields are set before either setText call, because the text watchers run during
		// setText. They must compare against and reuse the new pair, not the old longitude.
		mLatitude = lat;
		mLongitude = lng;

		mLatEdit.setText(String.valueOf(UnitsUtils.roundValueTo3(lat)));
		mLatEdit.setSelection(mLatEdit.length());
		// After each update the cursor moves to the end of the latitude field and that field takes
		// focus.
		mLatEdit.requestFocus();

		mLngEdit.setText(String.valueOf(UnitsUtils.roundValueTo3(lng)));

		// Clearing first keeps exactly one marker on the map.
		mMap.clear();

		LatLng latLng = new LatLng(lat, lng);
		MarkerOptions markerOptions = new MarkerOptions().position(latLng);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.main_icon_map_mark));
		mMap.addMarker(markerOptions);

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
		mMap.animateCamera(cameraUpdate);
	}
}
