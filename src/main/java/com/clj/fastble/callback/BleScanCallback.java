package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/**
 * Progress of a scan started with BleManager.scan: its start, each device seen, and the error that
 * ends it (2000 already scanning, 2001 timed out, 2002 failed, with the system's code).
 */
public abstract class BleScanCallback {

    public abstract void onScanStart();

    public abstract void onScanning(BleDevice device);

    public abstract void onScanError(int code, int errorCode);
}
