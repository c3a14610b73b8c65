package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/**
 * Stand-in for the log helper of the BLE library this package comes from (not served by any
 * registry): writes to the Android log.
 */
public class BleLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
