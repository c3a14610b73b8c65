/*
 * Abstract listener for a device's service discovery, keyed by MAC address: it gets either the
 * discovered service list, or an error code plus a status code.
 */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public abstract class BleGattServiceCallback {

    public abstract void onFindSuccess(String macAddress, List<BluetoothGattService> serviceList);

    public abstract void onFindFail(String macAddress, int errorCode, int statusCode);
}
