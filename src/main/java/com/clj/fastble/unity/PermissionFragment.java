/*
 * A headless fragment (onCreateView returns no view) that checks and requests the runtime
 * Bluetooth permissions and asks the system to turn on Bluetooth or location. onAttach picks the
 * permission set by SDK level and opens the preferences. onCreate registers the result launchers.
 * Each request method stores a one-shot callback, which fires when the launcher returns a result
 * or in onResume, and is then cleared. checkPermission should run before requestPermission,
 * because requestPermission branches on the cached result. A stored flag records whether the last
 * permission request ended in a permanent denial.
 */
package com.clj.fastble.unity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.clj.fastble.utils.BleLog;

import java.util.Map;

public class PermissionFragment extends Fragment {
    public static final String TAG = "BLEPermissionFragment";

    /**
     * checkPermission picks the ALWAYS_DENIED variant by SDK level: NEARBY on Android 12 and
     * later, LOCATION below that.
     */
    public enum SysPermissionResult {
        GRANTED,
        DENIED,
        ALWAYS_DENIED_LOCATION,
        ALWAYS_DENIED_NEARBY
    }

    /**
     * onUpdate carries no result, so the caller must check the state again itself, for example
     * through checkPermission or isGpsOpen.
     */
    public interface RequestCallback {
        void onUpdate();
    }

    private String[] permissions;
    private SysPermissionResult result;
    private SharedPreferences preferences;
    /**
     * Key of the flag written after each permission dialog; it is true when some permission was
     * denied with "don't ask again".
     */
    private final String SP_KEY = "request_permission";


    /**
     * Each callback field holds one pending callback, and a new request replaces the one before
     * it.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private RequestCallback permissionCallback;
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;
    private RequestCallback bluetoothCallback;
    private RequestCallback gpsCallback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.preferences = context.getSharedPreferences("BLE_CORE", Context.MODE_PRIVATE);
        // The cached result resets to DENIED on each attach, so until checkPermission runs,
        // requestPermission shows the system dialog.
        this.result = SysPermissionResult.DENIED;
        // Android 12 and later use the runtime Bluetooth permissions instead of location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            // 低于Android12时使用定位权限
            this.permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    /**
     * Returns DENIED before onAttach has set the permission list. Otherwise it ANDs the grant
     * state of every permission. If any is missing and the stored flag is set, it reports a
     * permanent denial. The value is also cached in result for requestPermission.
     */
    public SysPermissionResult checkPermission(Context context) {
        if (permissions == null) {
            return SysPermissionResult.DENIED;
        }
        boolean isGranted = true;
        for (String item : permissions) {
            // With the non-short-circuit & every permission is still checked, but the outcome
            // equals &&: one missing grant makes the result false.
            isGranted = isGranted & ContextCompat.checkSelfPermission(context, item) == PackageManager.PERMISSION_GRANTED;
        }
        if (isGranted) {
            result = SysPermissionResult.GRANTED;
        } else if (preferences.getBoolean(SP_KEY, false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                result = SysPermissionResult.ALWAYS_DENIED_NEARBY;
            } else {
                result = SysPermissionResult.ALWAYS_DENIED_LOCATION;
            }
        } else {
            result = SysPermissionResult.DENIED;
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launchers are registered here, in onCreate; until then the request methods find them
        // null and return false.
        this.requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
            boolean isAlwaysDenied = false;
            for (Map.Entry<String, Boolean> item : permissions.entrySet()) {
                // After a request, a denied permission with no rationale means the user chose not
                // to be asked again. This covers any permission in the set.
                if (!item.getValue() && !shouldShowRequestPermissionRationale(item.getKey())) {
                    isAlwaysDenied = true;
                    break;
                }
            }
            // The flag is overwritten after every dialog. A denial with "don't ask again" sets it
            // to true, after which checkPermission returns ALWAYS_DENIED_* and requestPermission
            // opens the app settings instead. A later dialog that ends without such a denial
            // clears it.
            preferences.edit().putBoolean(SP_KEY, isAlwaysDenied).apply();
            if (permissionCallback != null) {
                permissionCallback.onUpdate();
                permissionCallback = null;
            }
        });
        // The result code is ignored; the callback only signals that the dialog has closed.
        this.enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (bluetoothCallback != null) {
                bluetoothCallback.onUpdate();
                bluetoothCallback = null;
            }
        });
    }

    /**
     * Covers returns from screens opened with startActivity, which give no result, such as app
     * settings and location settings. Callbacks that a launcher already fired were nulled, so each
     * callback runs at most once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (permissionCallback != null) {
            permissionCallback.onUpdate();
            permissionCallback = null;
        }
        if (bluetoothCallback != null) {
            bluetoothCallback.onUpdate();
            bluetoothCallback = null;
        }
        if (gpsCallback != null) {
            gpsCallback.onUpdate();
            gpsCallback = null;
        }
    }

    /**
     * True if either the GPS provider or the network provider is enabled. Any exception, such as
     * one thrown when the fragment has no context, is logged and gives false.
     */
    public boolean isGpsOpen() {
        try {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSProvider || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            BleLog.e("isGpsOpen error:" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns false if onCreate has not run yet. A cached GRANTED calls the callback at once.
     * DENIED launches the system dialog, which fires the callback on its result. A permanent
     * denial opens the app details settings, and the callback then fires from onResume. On an
     * exception the pending callback is dropped and false is returned.
     */
    public boolean requestPermission(RequestCallback callback) {
        if (requestPermissionLauncher == null) {
            return false;
        }
        BleLog.i("请求权限,当前权限状态:" + result);
        if (result == SysPermissionResult.GRANTED) {
            callback.onUpdate();
            return true;
        }
        this.permissionCallback = callback;
        try {
            if (result == SysPermissionResult.DENIED) {
                requestPermissionLauncher.launch(permissions);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            this.permissionCallback = null;
            BleLog.e("requestPermission error:" + e.getMessage());
        }
        return false;
    }

    /**
     * The callback fires from the launcher result or from onResume, whichever comes first.
     */
    public boolean requestBluetooth(RequestCallback callback) {
        if (enableBluetoothLauncher == null) {
            return false;
        }
        try {
            BleLog.i("请求系统打开蓝牙");
            this.bluetoothCallback = callback;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothLauncher.launch(enableBtIntent);
            return true;
        } catch (Exception e) {
            this.bluetoothCallback = null;
            BleLog.e("requestBluetooth error:" + e.getMessage());
        }
        return false;
    }

    /**
     * No launcher is used here, so the callback fires only from onResume when the user comes back
     * from location settings.
     */
    public boolean requestGPS(RequestCallback callback) {
        try {
            BleLog.i("请求系统打开GPS");
            this.gpsCallback = callback;
            // 跳转到系统的定位设置界面
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            this.gpsCallback = null;
            BleLog.e("requestGPS error:" + e.getMessage());
        }
        return false;
    }
}
