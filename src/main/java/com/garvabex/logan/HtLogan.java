/*
 * A single shared logger that writes info lines to Android's log under one fixed tag.
 */
package com.garvabex.logan;

import android.util.Log;

/**
 * Log of the upload library.
 */
public class HtLogan {
    public static final HtLogan INSTANCE = new HtLogan();
    private static final String TAG = "HtLogan";

    private HtLogan() {
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }
}
