package com.clj.fastble.callback;

/**
 * Link events of BleConnector.connect, reported against the device's MAC address.
 */
public abstract class BleGattCallback {

    public abstract void onConnectError(String address, int code, int sysCode);

    public abstract void onConnectSuccess(String address);

    public abstract void onDisConnected(String address);
}
