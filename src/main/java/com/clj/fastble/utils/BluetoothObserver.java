/*
 * Watches system Bluetooth adapter state broadcasts and reports on/off changes to a callback.
 * registerReceiver wraps the callback in a BleReceiver, which holds it only weakly, and registers
 * that receiver with the stored Context for ACTION_STATE_CHANGED. unregisterReceiver removes it
 * again. Only the final STATE_ON and STATE_OFF states reach the callback; the turning-on and
 * turning-off states match no case and are ignored.
 */
package com.clj.fastble.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class BluetoothObserver {

    public interface BleStatusCallback {
        void onBluetoothStatusChanged(boolean enable);
    }

    private Context mContext;
    private BleReceiver mBleReceiver;

    public BluetoothObserver(Context context) {
        mContext = context;
    }

    public void registerReceiver(BleStatusCallback callback) {
        // A second register while a receiver is active is ignored, so a new callback is not used
        // until unregisterReceiver has cleared the receiver.
        if (mBleReceiver != null) return;
        mBleReceiver = new BleReceiver(callback);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBleReceiver, intentFilter);
    }

    public void unregisterReceiver() {
        // Any exception from the Context is printed and caught; mBleReceiver is then not cleared,
        // so a later registerReceiver still returns early.
        try {
            mContext.unregisterReceiver(mBleReceiver);
            mBleReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class BleReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the receiver does not keep the callback alive; once it is collected,
         * state changes are still logged but no callback runs.
         */
        private WeakReference<BleStatusCallback> mObserverWeakReference;

        public BleReceiver(BleStatusCallback callback) {
            mObserverWeakReference = new WeakReference<>(callback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BleStatusCallback callback = mObserverWeakReference.get();
                // -1 is the default when the extra is absent and matches no case, so nothing is
                // logged or reported.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        BleLog.e("蓝牙状态监听:系统蓝牙已开启");
                        if (callback != null) {
                            callback.onBluetoothStatusChanged(true);
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        BleLog.e("蓝牙状态监听:系统蓝牙已关闭");
                        if (callback != null) {
                            callback.onBluetoothStatusChanged(false);
                        }
                        break;
                }
            }
        }
    }

}
