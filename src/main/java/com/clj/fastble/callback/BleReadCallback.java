package com.clj.fastble.callback;

/**
 * Result of BleConnector.read, with the characteristic's value on success.
 */
public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(int code, int sysCode);
}
