package com.clj.fastble.callback;

/**
 * Result of BleConnector.subscribe, then every notification or indication that arrives.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(int code, int sysCode);

    public abstract void onCharacteristicChanged(byte[] data);
}
