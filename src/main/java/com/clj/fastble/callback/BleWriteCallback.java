/*
 * Signals that a write succeeded, or that it failed with two error codes.
 */
package com.clj.fastble.callback;

/**
 * Result of BleConnector.write.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess();

    public abstract void onWriteFailure(int code, int sysCode);
}
