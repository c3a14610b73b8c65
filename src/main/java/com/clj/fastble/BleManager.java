/*
 * Wraps the system adapter. init takes the BluetoothManager and its adapter from the application,
 * and before that every check sees a null adapter. scan and cancelScan share scanner, scanCallback
 * and scanTimeoutRunnable under the object lock, and a non-null scanCallback means a scan is
 * running. The connect call and the later GATT calls go straight to BleConnector without the
 * address, and destroy ends both the scan and the link.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleGattServiceCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.connect.BleConnector;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.unity.BLEErrorCode;
import com.clj.fastble.utils.BleLog;

import java.util.List;

/**
 * The device's Bluetooth adapter: support and switch state, LE scanning with a timeout, and the
 * single GATT link, which BleConnector holds. The address arguments name the linked device.
 */
public class BleManager {

    /**
     * Used when no connect timeout was configured.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 10 * 1000;

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper, so the scan timeout runs on the main thread whatever thread
     * started the scan.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable scanTimeoutRunnable;

    private static class BleManagerHolder {
        /**
         * Built on the first getInstance call; class initialization makes that creation
         * thread-safe without locks.
         */
        private static final BleManager sBleManager = new BleManager();
    }

    private BleManager() {
    }

    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    public void init(Application app) {
        this.context = app;
        this.bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null on a device without the Bluetooth service; isBLEnabled, scan and connect all
        // check for that.
        this.bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Whether the device has a Bluetooth adapter at all.
     */
    public boolean isSupportBL() {
        // Uses the default adapter, not the one from init, so it gives an answer even before init.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Before init nothing is known, and BLE support is assumed.
     */
    public boolean isSupportBle() {
        return context == null || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBLEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reports every result the scanner delivers; the caller drops repeats. A timeout of 0 or less
     * scans until cancelScan.
     */
    public synchronized void scan(long timeout, BleScanCallback callback) {
        // A scan already running is refused with RepeatToStartScan rather than restarted, and the
        // running scan keeps its callback and timeout.
        if (scanCallback != null) {
            callback.onScanError(BLEErrorCode.RepeatToStartScan, 0);
            return;
        }
        // Kept in the field so cancelScan stops the scan on the same scanner.
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanError(BLEErrorCode.ScanFailed, 0);
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onScanning(new BleDevice(result.getDevice(), result.getRssi()));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are fed through onScanResult one at a time, so the caller sees
                // them the same way as single results.
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Cancels first so scanCallback is cleared, which lets a new scan start from
                // inside onScanError.
                cancelScan();
                callback.onScanError(BLEErrorCode.ScanFailed, errorCode);
            }
        };
        BleLog.i("开始扫描,超时:" + timeout);
        // onScanStart runs before the system scan starts, so the caller clears its seen list
        // before any result arrives.
        callback.onScanStart();
        if (timeout > 0) {
            // A scan that reaches its timeout ends with onScanError and ScanTimedOut; one
            // cancelled before then reports nothing.
            scanTimeoutRunnable = () -> {
                cancelScan();
                callback.onScanError(BLEErrorCode.ScanTimedOut, 0);
            };
            mainHandler.postDelayed(scanTimeoutRunnable, timeout);
        }
        scanner.startScan(scanCallback);
    }

    public synchronized void cancelScan() {
        // Removed first so a pending timeout can't fire after a manual cancel and report an error.
        if (scanTimeoutRunnable != null) {
            mainHandler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }
        // With no scan running there is nothing to stop, but any timeout has already been cleared.
        if (scanCallback == null) {
            return;
        }
        BleLog.i("停止扫描");
        // A failing stopScan is only logged, and scanCallback is still cleared so that a new scan
        // can start.
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
            BleLog.e("stopScan Exception: " + e);
        }
        scanCallback = null;
    }

    /**
     * An address the adapter can't take is reported as 3000 (peripheral not found).
     */
    public void connect(long timeout, String address, BleGattCallback callback) {
        // checkBluetoothAddress accepts only upper-case, colon-separated form: "00:11:22:AA:BB:CC"
        // passes, while the same address in lower case is rejected here.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            BleLog.e("无效的设备地址:" + address);
            callback.onConnectError(address, BLEErrorCode.PeripheralNotFound, 0);
            return;
        }
        // Example: a timeout of 0 becomes 10000 ms, and 5000 stays 5000.
        BleConnector.getInstance().connect(context, bluetoothAdapter.getRemoteDevice(address),
                timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT, callback);
    }

    public void findServices(BleGattServiceCallback callback) {
        BleConnector.getInstance().findServices(callback);
    }

    public void disconnect() {
        BleConnector.getInstance().disconnect();
    }

    public void requestMtu(String address, int mtu, BleMtuChangedCallback callback) {
        // The address is not used; the MTU request goes to whatever link BleConnector holds.
        BleConnector.getInstance().requestMtu(mtu, callback);
    }

    public void write(String address, String serviceUuid, String characteristicUuid, byte[] data, boolean withResponse, BleWriteCallback callback) {
        BleConnector.getInstance().write(serviceUuid, characteristicUuid, data, withResponse, callback);
    }

    public void read(String address, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BleConnector.getInstance().read(serviceUuid, characteristicUuid, callback);
    }

    public void notify(String address, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        BleConnector.getInstance().subscribe(serviceUuid, characteristicUuid, callback);
    }

    public void stopNotify(String address, String serviceUuid, String characteristicUuid) {
        BleConnector.getInstance().unsubscribe(serviceUuid, characteristicUuid);
    }

    public void destroy() {
        // The scan is stopped before the link is dropped.
        cancelScan();
        BleConnector.getInstance().disconnect();
    }
}
