/*
 * Receives BleDevice connection changes and decoded weight and temperature readings.
 */
package com.velrero.ble;

interface BleDeviceListener {
    void onDeviceConnected();
    void onDeviceDisconnected();
    void onDeviceWeightAvailable(double value);
    void onDeviceTempAvailable(double value);
}
