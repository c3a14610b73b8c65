package com.clj.fastble.utils;

import android.util.Log;

/**
 * Log output of the BLE code, under one tag.
 */
public class BleLog {
    private static final String TAG = "FastBle";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
