/*
 * Keeps one shared link to a BLE device that reports weight and temperature. It sets up the
 * device, connects to the last remembered address and turns the device callbacks into local
 * broadcasts. While auto recording is on, a weight waits in the data manager's draft until a
 * temperature arrives or a 20 s timer fires, and then it is saved as a catch. Adapter, ACL and
 * bond events call bind() to reconnect, and a dropped link is retried while auto recording or
 * lockAutoCatchRecord is set. A wake lock taken in bind() is released by unbind() or destroy().
 */
package com.velrero.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.velrero.CSApplication;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.helpers.RemoteBroadcastHelper;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.parse.DataManager;
import com.velrero.utility.TLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleConnector implements BleDeviceListener {

    /**
     * Local broadcast actions. Weight and temperature intents carry their value as a double under
     * EXTRA_WEIGHT or EXTRA_TEMPERATURE, while ACTION_STATE_CHANGED is sent with no extras on both
     * connect and disconnect.
     */
    public static final String ACTION_WEIGHT_RECEIVED = "com.velrero.ble.ACTION_WEIGHT_RECEIVED";
    public static final String ACTION_TEMPERATURE_RECEIVED = "com.velrero.ble.ACTION_TEMPERATURE_RECEIVED";
    public static final String ACTION_STATE_CHANGED = "com.velrero.ble.ACTION_STATE_CHANGED";
    public static final String ACTION_NEW_CATCH_WAS_AUTO_RECORDED = "com.velrero.ble.ACTION_NEW_CATCH_WAS_AUTO_RECORDED";

    public static final String EXTRA_WEIGHT = "weight";
    public static final String EXTRA_TEMPERATURE = "temperature";

    /**
     * Shared state read and written here: draftWeight, isBleConnected and the auto-record flags.
     */
    private DataManager mDataManager = DataManager.getInstance();

    private Context mContext;

    /**
     * One device object serves the whole lifetime of the instance; create() sets its listener and
     * destroy() clears it.
     */
    private final BleDevice mBleDevice = new BleDevice();
    /**
     * Loaded from preferences in create() and replaced by rememberDevice(); connect() does nothing
     * while it is null or empty.
     */
    private String mLastDeviceAddress;

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    private static BleConnector sInstance;

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance(), so
     * the timeout runnable runs there.
     */
    private Handler mTimerHandler = new Handler();

    /**
     * Becomes true only after BleDevice.initialize() succeeds. bind() uses it to retry create(),
     * and unbind() does nothing while it is false.
     */
    private boolean isInited = false;

    /**
     * The instance is created lazily, and nothing is set up here, so create() or bind() must run
     * before any method that uses mContext.
     */
    public static BleConnector getInstance() {
        if (sInstance == null) {
            sInstance = new BleConnector();
        }
        return sInstance;
    }

    public void create() {
        TLog.d(this, "create()");
        mContext = CSApplication.getInstance().getApplicationContext();
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        TLog.d(this, "register receiver");
        // The receiver is registered before the status check. Adapter and bond events therefore
        // still arrive, and can call bind(), even when setup below fails. A registration left by
        // an earlier failed create() is removed first, so each event is handled once.
        RemoteBroadcastHelper.unregister(mContext, bluetoothStateReceiver);
        RemoteBroadcastHelper.register(mContext, bluetoothStateReceiver,
                BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            // Without Bluetooth or BLE isInited stays false, so the next bind() calls create()
            // again.
            switch (BleUtils.getBleStatus(mContext)) {
            case BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE:
                isInited = false;
                break;
            case BleUtils.STATUS_BLE_NOT_AVAILABLE:
                isInited = false;
                break;
            default:
                TLog.d(this, "create()2");
                if (!mBleDevice.initialize(mContext)) {
                    isInited = false;
                } else {
                    TLog.d(this, "create()3");
                    mBleDevice.setDeviceListener(this);
                    SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);
                    mLastDeviceAddress = sharedPrefsHelper.getLastBleDeviceAddress();
                    TLog.d(this, "create()4");
                    isInited = true;
                }

                break;
        }
    }

    /**
     * A null device is ignored. The third argument is false here, where the reconnect in
     * onDeviceDisconnected passes true.
     */
    public void connect(BluetoothDevice device) {
        if (device != null) {
            mBleDevice.connect(mContext, device.getAddress(), false);
        }
    }

    public void connect() {
        if (!TextUtils.isEmpty(mLastDeviceAddress)) {
            mBleDevice.connect(mContext, mLastDeviceAddress, false);
        }
    }

    public void disconnect() {
        mBleDevice.disconnect();
    }

    public void bind() {
        // bind() may run before create(); create() sets mContext and mPowerManager, which the
        // rest of this method uses.
        if (!isInited) {
            TLog.d(this, "not bind() not Inited");
            create();
        }

        TLog.d(this, "bind()");
        // A second attempt is skipped while one is in progress, so no extra wake lock or connect
        // call is made.
        if (mBleDevice.getState() == BluetoothProfile.STATE_CONNECTING) {
            TLog.d(this, "bind() already connecting");
        } else {
            // Connects only when auto recording is enabled or lockAutoCatchRecord is set;
            // otherwise neither a wake lock nor a connection is made.
            if (mDataManager.isAutoRecordCatchEnabled() || mDataManager.lockAutoCatchRecord) {
                TLog.d(this, "bind() connect");
                // From API 23 the wake lock is taken only when WAKE_LOCK is granted. Without it,
                // the connection proceeds without a wake lock. A lock still held from an earlier
                // bind() is kept, not taken again.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    TLog.d(this, "bind() PARTIAL_WAKE_LOCK already held");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mContext.checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
                        mWakeLock.acquire();
                        TLog.d(this, "bind() PARTIAL_WAKE_LOCK");
                    }
                } else {
                    mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
                    mWakeLock.acquire();
                    TLog.d(this, "bind() PARTIAL_WAKE_LOCK");
                }
                // With no remembered address this does nothing, but a wake lock taken just above
                // stays held until unbind() or destroy().
                connect();
            } else {
                TLog.d(this, "bind() no need connect");
            }
        }
    }

    /**
     * Unlike bind(), only isAutoRecordCatchEnabled() keeps the link here, so lockAutoCatchRecord
     * alone doesn't stop the disconnect.
     */
    public void unbind() {
        if (isInited) {
            TLog.d(this, "unbind()");
            if (mDataManager.isAutoRecordCatchEnabled()) {
                TLog.d(this, "unbind() we should keep connection");
            } else {
                TLog.d(this, "unbind() disconnect");
                if (mWakeLock != null) {
                    // The catch absorbs the RuntimeException that release() throws when the lock
                    // is no longer held, for example after a second unbind().
                    try {
                        mWakeLock.release();
                    } catch (Exception e) {

                    }
                }
                disconnect();
            }
        }
    }

    /**
     * Persists the address and the name, which may be null, and updates the in-memory address that
     * connect() uses. It needs mContext from create().
     */
    public void rememberDevice(BluetoothDevice bluetoothDevice) {
        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);

        sharedPrefsHelper.putLastBleDeviceAddress(bluetoothDevice.getAddress());
        sharedPrefsHelper.putLastBleDeviceName(bluetoothDevice.getName());

        mLastDeviceAddress = bluetoothDevice.getAddress();
    }

    public void destroy() {
        TLog.d(this, "destroy()");
        // The timer stops first, so a pending draft weight is dropped rather than saved after
        // teardown.
        timer_stopTimerForLimitAutoRecordWayTemp();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // The listener is cleared before disconnect(), so a disconnect callback can't reach
        // onDeviceDisconnected and start a reconnect. isInited is then reset, so the next bind()
        // runs create() again.
        mBleDevice.setDeviceListener(null);
        mBleDevice.disconnect();
        mBleDevice.close();
        isInited = false;
        RemoteBroadcastHelper.unregister(mContext, bluetoothStateReceiver);
    }

    @Override
    public void onDeviceConnected() {
        TLog.d(this, "onDeviceConnected()");
        mDataManager.isBleConnected = true;
        // The device is stored only when its address differs from the remembered one, which avoids
        // rewriting preferences on each reconnect.
        if (!mBleDevice.getConnectedDeviceAddress().equals(mLastDeviceAddress)) {
            rememberDevice(mBleDevice.getConnectedDevice());
        }
        // Sent after isBleConnected is set, so receivers reading it see true.
        LocalBroadcastHelper.sendNotification(mContext, ACTION_STATE_CHANGED);
    }

    @Override
    public void onDeviceDisconnected() {
        TLog.d(this, "onDeviceDisconnected()");

        // Retries the address that just dropped, not mLastDeviceAddress, under the same flags
        // bind() checks.
        if (mDataManager.isAutoRecordCatchEnabled() || mDataManager.lockAutoCatchRecord) {
            TLog.d(this, "onDeviceDisconnected() try again");
            mBleDevice.connect(mContext, mBleDevice.getConnectedDeviceAddress(), true);
        } else {
            TLog.d(this, "onDeviceDisconnected() just sleep");
        }
        // Cleared after the reconnect call and before the broadcast, so receivers see false even
        // while a retry is pending.
        mDataManager.isBleConnected = false;

        LocalBroadcastHelper.sendNotification(mContext, ACTION_STATE_CHANGED);
    }

    /** Broadcasts the weight. */
    @Override
    public void onDeviceWeightAvailable(double weight) {
        TLog.d(this, "onDeviceWeightAvailable() weight = " + weight);

        // Each weight overwrites the draft. A newer weight replaces an unsaved older one and
        // restarts the timer below.
        mDataManager.draftWeight = weight;

        //send the new weight to listeners
        Bundle extras = new Bundle();
        extras.putDouble(EXTRA_WEIGHT, weight);
        LocalBroadcastHelper.sendNotification(mContext, ACTION_WEIGHT_RECEIVED, extras);

        // Example: a weight of 2.5 at t=0 starts the timer. A temperature of 18 at t=5 s saves
        // (2.5, 18) and clears the draft. With no temperature by t=20 s, the runnable saves (2.5,
        // 0).
        if (mDataManager.isAutoRecordCatchEnabled()) {
            //waiting for temp
            timer_startTimerForLimitAutoRecordWayTemp();
        }
    }

    /** Broadcasts the temperature. */
    @Override
    public void onDeviceTempAvailable(double temp) {
        TLog.d(this, "onDeviceTempAvailable()");

        // The draftWeight > 0 check means a temperature with no pending weight is only broadcast.
        // Because the draft is reset to 0 after saving, a later temperature can't save the same
        // weight twice.
        if (mDataManager.isAutoRecordCatchEnabled() && (mDataManager.draftWeight > 0)) {
            timer_stopTimerForLimitAutoRecordWayTemp();

            mDataManager.saveAutoRecordCatch(mDataManager.draftWeight, temp);

            mDataManager.draftWeight = 0;
        }

        TLog.d(this, "onDeviceTempAvailable() temp = " + temp);
        Bundle extras = new Bundle();
        extras.putDouble(EXTRA_TEMPERATURE, temp);
        LocalBroadcastHelper.sendNotification(mContext, ACTION_TEMPERATURE_RECEIVED, extras);
    }

    // saves the pending weight without a temperature when none arrived in time
    private Runnable runnable_LimitAutoRecordWayTemp = new Runnable() {
        @Override
        public void run() {
            // 0 is stored as the temperature when none arrived within the wait.
            mDataManager.saveAutoRecordCatch(mDataManager.draftWeight, 0);
            mDataManager.draftWeight = 0;
        }
    };

    private void timer_startTimerForLimitAutoRecordWayTemp() {
        TLog.d(this, "start timer for wait temp");
        // Waits 20000 ms (20 s) for a temperature after a weight. If none arrives in that time,
        // the runnable saves the weight on its own. A newer weight starts the wait again, so
        // only one timeout is ever pending.
        mTimerHandler.removeCallbacks(runnable_LimitAutoRecordWayTemp);
        mTimerHandler.postDelayed(runnable_LimitAutoRecordWayTemp, 20000);
    }

    /**
     * Called when a temperature completes the pair and in destroy(); it does nothing if no timeout
     * is pending.
     */
    private void timer_stopTimerForLimitAutoRecordWayTemp() {
        TLog.d(this, "stop timer for wait temp");
        mTimerHandler.removeCallbacks(runnable_LimitAutoRecordWayTemp);
    }

    /**
     * Registered in create() and unregistered in destroy(). It reconnects on adapter-on,
     * ACL-connected and bond changes, and drops the link when the adapter turns off.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is the fallback; states other than STATE_ON and STATE_OFF, such as the
                // turning states, fall through the switch unhandled.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Device has just been turned ON
                        TLog.d(this, "onReceive() Bluetooth STATE_ON");
                        BleConnector.this.bind();
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        // Device has just been turned OFF
                        TLog.d(this, "onReceive() Bluetooth STATE_OFF");
                        // Only drops the link; the later STATE_ON event calls bind() to restore
                        // it.
                        BleConnector.this.disconnect();
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TLog.d(this, "onReceive() ACTION_ACL_CONNECTED = " + device.getName());
                // Any device's ACL connection triggers bind() while this link isn't connected; the
                // device isn't compared with the remembered address.
                if (mBleDevice.getState() != BluetoothProfile.STATE_CONNECTED) {
                    BleConnector.this.bind();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only logged; reconnecting after a drop is handled by onDeviceDisconnected.
                TLog.d(this, "onReceive() ACTION_ACL_DISCONNECTED = " + device.getName());
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A bond change for any device also calls bind() unless the link is already
                // connected.
                if (mBleDevice.getState() != BluetoothProfile.STATE_CONNECTED) {
                    BleConnector.this.bind();
                }
            }
        }
    };
}
