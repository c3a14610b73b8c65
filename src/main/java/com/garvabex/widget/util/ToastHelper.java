/*
 * One shared instance owns a handler bound to the main looper. show posts each toast to that
 * handler, builds it on the application context, and returns without posting when the context is
 * null.
 */
package com.garvabex.widget.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts from any thread.
 */
public class ToastHelper {
    private static final ToastHelper instance = new ToastHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ToastHelper getInstance() {
        return instance;
    }

    public void show(Context context, String msg) {
        if (context == null) {
            return;
        }
        handler.post(() -> Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
