package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the entry class of the BLE library this package comes from (not served by any
 * registry). It holds only what the project's code calls: the application context, which
 * BleManager.init hands in, and whether the device supports Bluetooth LE.
 */
public class Ble {
    private static final Ble INSTANCE = new Ble();
    private Context context;

    public static Ble getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public boolean isSupportBle(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
