/*
 * Adds a BLE status icon to screens whose layout contains R.id.stateImage. The icon shows a
 * connected or disconnected image based on DataManager's isBleConnected flag. While the screen is
 * resumed it listens for the connector's state-change local broadcast and refreshes the icon. On
 * devices without BLE the icon is hidden and no receiver is registered.
 */
package com.velrero.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.ImageView;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.ble.BleUtils;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.parse.DataManager;

public class BaseBleStateActivity extends BaseActivity {

	private ImageView mStatusImage;
	private boolean isEnabled;

	private DataManager mDataManager = DataManager.getInstance();

	private BroadcastReceiver mBleStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BleConnector.ACTION_STATE_CHANGED.equals(action)) {
				updateStatus();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The view is looked up once, on the first resume, after the subclass has set its layout
		// in onCreate. Later resumes reuse it and skip the BLE check.
		if (mStatusImage == null) {
			mStatusImage = (ImageView) findViewById(R.id.stateImage);

			if (!BleUtils.isBle(this)) {
				mStatusImage.setVisibility(View.GONE);
				isEnabled = false;
			} else {
				isEnabled = true;
			}

			mStatusImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBleConnector.connect();
				}
			});
		}

		if (isEnabled) {
			updateStatus();

			// The receiver is registered here and unregistered in onPause, so broadcasts only
			// reach a screen in the foreground. The shared isEnabled check keeps the two calls
			// paired.
			LocalBroadcastHelper.registerReceiver(this, mBleStatusReceiver, BleConnector.ACTION_STATE_CHANGED);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isEnabled) {
			LocalBroadcastHelper.unregisterReceiver(this, mBleStatusReceiver);
		}
	}

	private void updateStatus() {
		if (mDataManager.isBleConnected) {
			mStatusImage.setImageResource(R.drawable.ble_on);
		} else {
			mStatusImage.setImageResource(R.drawable.ble_off);
		}
	}
}
