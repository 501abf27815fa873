/*
 * Reports Bluetooth Low Energy readiness as one of four status codes and recognizes a device by
 * the start of its scan record. getBleStatus makes every system query, isBle and
 * isBluetoothEnabled fold its code into booleans, and isVelreRoDevice compares the hex text from
 * bytesToString with a fixed prefix.
 */
package com.velrero.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleUtils {

    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    public static final int STATUS_BLUETOOTH_DISABLED = 3;
    /**
     * Kept in the spaced uppercase hex form that bytesToString emits, so it can be compared as a
     * string prefix.
     */
    private static final String CONNECT_SCALE_SCAN_RECORD = "02 01 06 03 02 E0 FE";

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Returns whether Bluetooth Low Energy is available on the device and Bluetooth is on.
     */
    public static int getBleStatus(Context context) {
        // Checked before the adapter, so a device lacking LE reports STATUS_BLE_NOT_AVAILABLE even
        // when it also has no adapter.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }

        return STATUS_BLE_ENABLED;
    }


    /**
     * True for enabled and disabled alike, so it tests the hardware rather than whether Bluetooth
     * is switched on.
     */
    public static boolean isBle(Context context) {
        int bleStatus = getBleStatus(context);
        return (bleStatus != BleUtils.STATUS_BLE_NOT_AVAILABLE)
                   && (bleStatus != BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE);
    }

    /**
     * Every other code is excluded, so this is true only for STATUS_BLE_ENABLED.
     */
    public static boolean isBluetoothEnabled(Context context) {
        int bleStatus = getBleStatus(context);

        return (bleStatus != BleUtils.STATUS_BLUETOOTH_DISABLED)
                   && (bleStatus != BleUtils.STATUS_BLE_NOT_AVAILABLE)
                   && (bleStatus != BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE);
    }

    /**
     * Each byte gives two hex digits and a space, e.g. {0x02, (byte) 0xE0} gives "02 E0 ".
     */
    static String bytesToString(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        StringBuilder sb = new StringBuilder();
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns (byte) 0xE0, which is -32, into 224, so both array indexes stay in
            // 0..15.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            sb.append(hexChars[j * 2]);
            sb.append(hexChars[j * 2 + 1]);
            sb.append(" ");
        }
        return sb.toString();
    }

    public static boolean isVelreRoDevice(byte[] scanRecord) {
        String buf = BleUtils.bytesToString(scanRecord);
        // n bytes render as 3n characters, so a length above 19 means at least seven bytes, enough
        // for the 20-character prefix.
        return buf.length() > 19
                   && CONNECT_SCALE_SCAN_RECORD.equals(buf.substring(0, CONNECT_SCALE_SCAN_RECORD.length()));

    }
}
