package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan, with the signal strength it was seen at.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Null when the device advertises no name, or when BLUETOOTH_CONNECT is missing (Android 12+).
     */
    public String getName() {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "BleDevice{name=" + getName() + ", address=" + getAddress() + ", rssi=" + rssi + "}";
    }
}
