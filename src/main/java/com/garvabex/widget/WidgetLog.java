/*
 * Sends info and error messages to the Android log under one fixed tag, through a single shared
 * instance.
 */
package com.garvabex.widget;

import android.util.Log;

/**
 * Log of the widget library.
 */
public class WidgetLog {
    public static final WidgetLog INSTANCE = new WidgetLog();
    private static final String TAG = "WidgetLog";

    private WidgetLog() {
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
