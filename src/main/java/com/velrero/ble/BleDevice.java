/*
 * Manages one Bluetooth LE GATT connection to a remote device and turns its notifications into
 * weight and temperature readings for a listener. A caller runs initialize, sets a listener, then
 * calls connect. The GATT callback then updates mConnectionState, starts service discovery, looks
 * up a fixed service and characteristic, and enables notifications on it. Incoming frames are
 * decoded in onCharacteristicChanged by their first byte. Listener calls are made directly on the
 * main thread or posted to mHandler otherwise, and disconnect or a remote drop ends in close,
 * which releases the BluetoothGatt and resets the state.
 */
package com.velrero.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velrero.utility.TLog;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleDevice {
    static final String TAG = BleDevice.class.getSimpleName();
    /**
     * Both are 16-bit values placed in the Bluetooth base UUID; discovery drops any device that
     * lacks either of them.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTER_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing to it tells the peripheral
     * to start sending notifications.
     */
    public final static UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long RECONNECT_TIME = 30000; // 30 seconds
    /**
     * Local state codes held in mConnectionState; they are separate constants from
     * BluetoothProfile's, which the callback maps onto them.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Command bytes matched against byte 0 of a notified frame.
     */
    private static final byte CMD_WEIGHT = 0x0a;
    private static final byte CMD_TEMP = 0x0b;

    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private Context mContext;
    private BluetoothDevice mDevice;

    BluetoothGattCharacteristic mCharacteristic;
    BleDeviceListener mDeviceListener;
    int mConnectionState = STATE_DISCONNECTED;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds this
     * object; posted listener calls and off-main-thread connects run there.
     */
    Handler mHandler = new Handler();

    public int getState() {
        return mConnectionState;
    }

    /**
     * Valid only after connect has set mDevice; mDevice stays set after disconnect, so this
     * returns the last address tried.
     */
    public String getConnectedDeviceAddress() {
        return mDevice.getAddress();
    }

    public BluetoothDevice getConnectedDevice() {
        return mDevice;
    }

    public void setDeviceListener(BleDeviceListener deviceListener) {
        mDeviceListener = deviceListener;
    }

    /**
     * Keeps an adapter found on an earlier call, and returns false when none exists or Bluetooth
     * is off; the context stored here is the one reconnect reuses.
     */
    public boolean initialize(Context context) {
        boolean result = true;
        mContext = context;

        if (mAdapter == null) {
            mAdapter = BleUtils.getBluetoothAdapter(context);
        }

        if (mAdapter == null || !mAdapter.isEnabled()) {
            TLog.w(TAG, "initialize() Unable to obtain a BluetoothAdapter");
            result = false;
        }

        return result;
    }

    /**
     * Returns false without change when the adapter is missing or off, the address is null, or a
     * link is already up; otherwise it starts an asynchronous connect and returns true, and the
     * outcome arrives in onConnectionStateChange.
     */
    public boolean connect(final Context context, final String address, boolean autoConnect) {
        if (mAdapter == null || address == null) {
            TLog.w(TAG, "connect() BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        if (!mAdapter.isEnabled()) {
            TLog.w(TAG, "connect() BluetoothAdapter is disabled");
            return false;
        }

        if (mConnectionState == STATE_CONNECTED) {
            return false;
        }

        // A half-open attempt is torn down first, so only one BluetoothGatt is held at a time.
        if (mConnectionState == STATE_CONNECTING) {
            disconnect();
        }

        mDevice = mAdapter.getRemoteDevice(address);

        TLog.d(TAG, "connect() Trying to create a new connection autoConnect = " + autoConnect);
        // connectGatt is called directly on the main thread; from any other thread it is posted to
        // mHandler, and mGatt stays null until that task runs.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            TLog.w(TAG, "connect() UI Thread");
            mGatt = mDevice.connectGatt(context, autoConnect, mGattCallback);
        } else {
            TLog.w(TAG, "connect() NOT UI Thread");
            mHandler.post(() -> {
                TLog.w(TAG, "connect() TRY IN UI Thread by handler");
                mGatt = mDevice.connectGatt(context, autoConnect, mGattCallback);
            });
        }
        // State becomes connecting as soon as the request is issued or queued, not when the link
        // is actually up.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    // 타이머 삭제 로직
    final void deleteReconnectTimer() {
        try {
            // Cancels any pending post of mReconnectTimerRunnable; nothing happens if none is
            // queued.
            mHandler.removeCallbacks(mReconnectTimerRunnable);
        } catch (Exception e) {
            TLog.e(this, e.getMessage());
        }
    }

    private Runnable mReconnectTimerRunnable = () -> reconnect();

    /**
     * Does nothing while connected; otherwise drops any current GATT and opens a fresh connection
     * to the last device with autoConnect false, using the context from initialize.
     */
    public void reconnect() {
        if (mConnectionState != STATE_CONNECTED) {
            TLog.d(TAG, "reconnect()");

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                TLog.d(TAG, "reconnect() UI Thread");
            } else {
                TLog.d(TAG, "reconnect() NOT UI Thread");
            }

            disconnect();
            if (mDevice != null) {
                connect(mContext, mDevice.getAddress(), false);
            }
        }
    }


    public void disconnect() {
        if (mAdapter == null || mGatt == null) {
            TLog.w(this, "disconnect() BluetoothAdapter not initialized");
            return;
        }
        TLog.d(this, "disconnect()");
        // close runs straight after the disconnect request, so the state is reset here rather than
        // waiting for the callback.
        mGatt.disconnect();
        close();
    }

    /**
     * Releases the GATT client and resets the state; a repeated call finds mGatt null and only
     * logs.
     */
    public void close() {
        if (mGatt == null) {
            TLog.w(this, "close() mGatt == null");
            return;
        }
        TLog.d(this, "close()");
        mConnectionState = STATE_DISCONNECTED;
        mGatt.close();
        mGatt = null;
    }

    /**
     * Both steps are needed: the local flag routes notifications to onCharacteristicChanged, and
     * the descriptor write asks the peripheral to send them. Requires mGatt and mCharacteristic to
     * be set and the characteristic to carry the configuration descriptor.
     */
    final void setCharacteristicNotification() {
        TLog.d(this, "setCharacteristicNotification()");
        mGatt.setCharacteristicNotification(mCharacteristic, true);
        BluetoothGattDescriptor clientConfig = mCharacteristic.getDescriptor(CLIENT_UUID);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(clientConfig);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; the list is filled only once discovery has
        // completed.
        return mGatt == null ? null : mGatt.getServices();
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            TLog.d(TAG, "onConnectionStateChange()");

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                TLog.d(TAG, "onConnectionStateChange() UI Thread");
            } else {
                TLog.d(TAG, "onConnectionStateChange() NOT UI Thread");
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                TLog.d(TAG, "onConnectionStateChange() STATE_CONNECTED");
                mConnectionState = STATE_CONNECTED;
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    if (mDeviceListener != null) {
                        mDeviceListener.onDeviceConnected();
                    }
                } else {
                    // Off the main thread, the listener call is posted to mHandler instead of
                    // being made from the Bluetooth callback thread.
                    mHandler.post(() -> {
                        if (mDeviceListener != null) {
                            mDeviceListener.onDeviceConnected();
                        }
                    });
                }
                // A live link cancels any pending reconnect, and discovery then continues in
                // onServicesDiscovered.
                deleteReconnectTimer();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                TLog.d(TAG, "onConnectionStateChange() STATE_DISCONNECTED");
                mConnectionState = STATE_DISCONNECTED;
                // close releases this GATT and clears mGatt before the listener hears of the drop.
                close();
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    if (mDeviceListener != null) {
                        mDeviceListener.onDeviceDisconnected();
                    }
                } else {
                    mHandler.post(() -> {
                        if (mDeviceListener != null) {
                            mDeviceListener.onDeviceDisconnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                TLog.d(TAG, "onServicesDiscovered() UI Thread");
            } else {
                TLog.d(TAG, "onServicesDiscovered() NOT UI Thread");
            }

            // A failed discovery status also drops the link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                TLog.d(TAG, "onServicesDiscovered() GATT_SUCCESS");
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                // A device without the expected service or characteristic is dropped. Only the
                // link is dropped here: its disconnected callback then closes the GATT and tells
                // the listener, which close() called at once would suppress.
                if (service == null) {
                    gatt.disconnect();
                } else {
                    mCharacteristic = service.getCharacteristic(CHARACTER_UUID);
                    if (mCharacteristic == null) {
                        gatt.disconnect();
                    } else {
                        // Notifications are enabled only after both the service and characteristic
                        // lookups succeed.
                        setCharacteristicNotification();
                    }
                }
            } else {
                TLog.d(TAG, "onServicesDiscovered() NO DISCONNECT");
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                TLog.d(TAG, "onCharacteristicChanged() UI Thread");
            } else {
                TLog.d(TAG, "onCharacteristicChanged() NOT UI Thread");
            }
            if (characteristic != null) {

                byte[] readedData = characteristic.getValue();

                TLog.d(TAG, "onCharacteristicChanged() data = " + BleUtils.bytesToString(readedData));
                if (readedData != null) {
                    // Frames shorter than five bytes, and any command byte other than the two
                    // known ones, are ignored.
                    if (readedData.length >= 5) {
                        switch (readedData[0]) {
                            // 몸무게 응답
                            case CMD_WEIGHT: {
                                // FORMAT_UINT16 reads offsets 1 and 2 little-endian; for example
                                // 0x10 at offset 1 and 0x27 at offset 2 give 0x2710 = 10000,
                                // reported as 100.0. A weight of zero is never reported.
                                int weight = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);

                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    if (mDeviceListener != null && weight != 0)
                                        mDeviceListener.onDeviceWeightAvailable(weight / 100d);
                                } else {
                                    // weight is effectively final, so the posted lambda carries
                                    // the value read now.
                                    mHandler.post(() -> {
                                        if (mDeviceListener != null && weight != 0)
                                            mDeviceListener.onDeviceWeightAvailable(weight / 100d);
                                    });
                                }


                                // A temperature is read from offsets 6 and 7 only when the frame has
                                // more than 7 bytes. It is passed on unscaled.
                                if (readedData.length > 7) {
                                    int temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
                                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                        if (mDeviceListener != null)
                                            mDeviceListener.onDeviceTempAvailable(temperature);
                                    } else {
                                        mHandler.post(() -> {
                                            if (mDeviceListener != null)
                                                mDeviceListener.onDeviceTempAvailable(temperature);
                                        });
                                    }
                                }

                                break;
                            }

                            // 체온 응답
                            case CMD_TEMP: {
                                // Also read little-endian from offsets 1 and 2 and passed on
                                // unscaled: 0x6e and 0x01 give 0x016e = 366, delivered as 366.0.
                                int temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                    if (mDeviceListener != null)
                                        mDeviceListener.onDeviceTempAvailable(temperature);
                                } else {
                                    mHandler.post(() -> {
                                        if (mDeviceListener != null)
                                            mDeviceListener.onDeviceTempAvailable(temperature);
                                    });
                                }

                                break;
                            }
                        }
                    }
                }

            }
        }
    };
}
