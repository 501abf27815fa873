/*
 * Runs a legacy LE scan for as long as the dialog is started, and builds its list from scan
 * results filtered by BleUtils. Results are moved onto the list view's thread, where the device
 * list and the adapter's labels are appended together, so a row position indexes the same device.
 * Picking a row dismisses the dialog first, which stops the scan through onStop, and then reports
 * the device.
 */
package com.velrero.ui.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrero.R;
import com.velrero.ble.BleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices while shown and lists only the scales. A tap closes the dialog
 * and hands the device to the listener.
 */
public class BleSearchDialog extends Dialog {

    public interface BleSearchDialogListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    private BleSearchDialogListener mListener;
    private List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;

    /**
     * Called once per advertisement heard, so one device reports many times; duplicates are
     * dropped by the contains check inside the posted task.
     */
    private BluetoothAdapter.LeScanCallback mScanCallback = (device, rssi, scanRecord) -> {
        if (BleUtils.isVelreRoDevice(scanRecord)) {
            mListView.post(() -> {
                // The check and both appends run in one task on the view's thread, keeping
                // mDevices and the adapter's rows in the same order.
                if (!mDevices.contains(device)) {
                    mDevices.add(device);
                    // Devices without an advertised name are shown by their hardware address.
                    mAdapter.add(TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName());
                }
            });
        }
    };

    public BleSearchDialog(Context context, BleSearchDialogListener listener) {
        super(context);
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cs_searching_scales);

        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        mListView = new ListView(getContext());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (mListener != null) mListener.onDeviceSelected(mDevices.get(position));
        });
        setContentView(mListView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scanning is tied to onStart/onStop, so it ends whenever the dialog stops showing.
        BleUtils.getBluetoothAdapter(getContext()).startLeScan(mScanCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BleUtils.getBluetoothAdapter(getContext()).stopLeScan(mScanCallback);
    }
}
