/*
 * Reports the MTU request's outcome: a pair of failure codes, or the new MTU.
 */
package com.clj.fastble.callback;

/**
 * Result of BleConnector.requestMtu.
 */
public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(int code, int sysCode);

    public abstract void onMtuChanged(int mtu);
}
