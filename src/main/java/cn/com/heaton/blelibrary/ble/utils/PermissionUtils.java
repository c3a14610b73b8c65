package cn.com.heaton.blelibrary.ble.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.BleManager;
import cn.com.heaton.blelibrary.ble.PermissionFragment;
import cn.com.heaton.blelibrary.ble.callback.IPermissionRequest;

/**
 * 工具类，用于封装与权限申请相关的方法
 * 1.相关权限检查与申请
 * 2.权限是否全部同意，是否有拒绝
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";


    /**
     * Status codes returned by hasPermissions; ALWAYS_DENIED_ANDROID12 replaces ALWAYS_DENIED on
     * API 31 and up.
     */
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int ALWAYS_DENIED = 2;
    public static final int WITHOUT_BLE_MODULE = 3; //无蓝牙模块
    public static final int NOT_SUPPORT_BLE = 4; //不支持BLE
    public static final int NOT_OPEN_BLE = 5;    //蓝牙功能未打开
    public static final int NOT_OPEN_GPS = 6;    //GPS未打开


    public static final int ALWAYS_DENIED_ANDROID12 = 7;


    /**
     * 申请权限
     */
    public static void realRequestPermission(Activity context, IPermissionRequest callback) {
        // Below Android N nothing is requested and the callback is never called. commitNow
        // attaches the fragment at once, which its requestPermissions call needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //request real permission
            PermissionFragment fragment = new PermissionFragment();
            context.getFragmentManager().beginTransaction().add(fragment, "PermissionFragment")
                    .commitNow();
            fragment.requestPermission(getPermissions(), callback);
        }
    }

    /**
     * Calls back at once with granted true and a null result if the permissions are already held.
     * Otherwise it opens app settings or asks for them, on the UI thread.
     */
    public static void requestPermissions(final Activity context, final IPermissionRequest callback) {
        if (context == null) {
            return;
        }
        // The check uses the Ble context, not the given activity.
        boolean isPermissions = isPermissions(Ble.getInstance().getContext(), getPermissions());
        BleLog.i(TAG, "权限请求=>用户蓝牙相关隐私权限检查结果:" + isPermissions);
        if (isPermissions) {
            callback.onResult(true, null);
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                //check has Always Denied
                if (isPermissionAlwaysDenied(context)) {
                    //已经请求过权限,应该跳到设置页面
                    BleLog.i(TAG, "权限请求=>用户永久拒绝权限申请，跳转到设置页面");
                    openAppSettings(context, callback);
                } else {
                    BleLog.i(TAG, "权限请求=>用户没有相关权限，发起权限请求");
                    realRequestPermission(context, callback);
                }
            }
        });
    }

    /**
     * check permissions, bluetooth module and GPS state
     *
     * @param activity Activity instance
     * @return one of GRANTED, DENIED, ALWAYS_DENIED, WITHOUT_BLE_MODULE, NOT_SUPPORT_BLE,
     * NOT_OPEN_BLE, NOT_OPEN_GPS, ALWAYS_DENIED_ANDROID12
     */
    public static int hasPermissions(Activity activity) {
        // Checks run in a fixed order and the first failure is returned: permission, adapter
        // present, BLE support, adapter enabled, location on. For example, permission held with
        // Bluetooth off and location off gives NOT_OPEN_BLE.
        if (activity == null) {
            return DENIED;
        }
        boolean isPermissions = isPermissions(Ble.getInstance().getContext(), getPermissions());
        BleLog.i(TAG, "权限检查=>用户蓝牙相关隐私权限检查");
        if (!isPermissions) {
            //user ub Always Denied
            if (isPermissionAlwaysDenied(activity)) {
                //user Always Denied
                int permissionValue;
                // API 31 is Android 12, where the Bluetooth runtime permissions apply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionValue = ALWAYS_DENIED_ANDROID12;
                } else {
                    permissionValue = ALWAYS_DENIED;
                }
                BleLog.i(TAG, "权限检查=>用户永久拒绝权限申请:" + permissionValue);
                return permissionValue;
            } else {
                BleLog.i(TAG, "权限检查=>用户没有相关权限");
                return DENIED;
            }

        } else {
            BleLog.i(TAG, "权限检查=>用户有蓝牙相关隐私权限");
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //check ble module if opened
        BleLog.i(TAG, "权限检查=>蓝牙模块和GPS开关检查");
        if (bluetoothAdapter == null) {
            BleLog.i(TAG, "权限检查=>蓝牙模块不存在");
            return WITHOUT_BLE_MODULE;    //无蓝牙模块
        }
        if (!Ble.getInstance().isSupportBle(activity)) {
            BleLog.i(TAG, "权限检查=>不支持BLE");
            return NOT_SUPPORT_BLE;    //不支持BLE
        }
        if (!bluetoothAdapter.isEnabled()) {
            BleLog.i(TAG, "权限检查=>蓝牙未开启");
            return NOT_OPEN_BLE;    //蓝牙功能未打开
        }
        //check gps if opened
        if (!isGpsOpen(activity)) {
            // Location must be on at every API level, even when only the Bluetooth permissions are
            // requested.
            BleLog.i(TAG, "权限检查=>GPS未开启");
            return NOT_OPEN_GPS; //GPS未打开
        }
        BleLog.i(TAG, "权限检查=>用户蓝牙正常，GPS正常");
        return GRANTED;
    }

    /**
     * 跳转到设置界面
     */
    private static void openAppSettings(Activity context, final IPermissionRequest callback) {
        // Any failure here is swallowed, and the callback is then never called.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivityForResult(intent, 123);
            // The caller's callback is registered with BleManager through a wrapper that passes
            // both arguments on unchanged.
            BleManager.getInstance().registerPermissionCallback(new IPermissionRequest() {
                @Override
                public void onResult(boolean granted, PermissionResult permissionResult) {
                    callback.onResult(granted, permissionResult);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * 读取本地保存的标记，判断是否已永久拒绝权限申请
     * true:不再询问
     */
    public static boolean isPermissionAlwaysDenied(Activity activity) {
        // Reads a stored flag, not the system state; it is false when the flag was never stored or
        // the activity is null.
        if (activity == null) {
            return false;
        }
        return PreferenceUtils.getInstance(activity).getBoolean(PreferenceUtils.KEY_REQUEST_PERMISSION, false);
    }

    /**
     * 根据当前授权状态计算权限申请结果
     */
    public static IPermissionRequest.PermissionResult getPermissionResult(Activity activity, String[] permissions) {
        IPermissionRequest.PermissionResult permissionResult;
        // GRANTED if every permission is held. Otherwise, on M and up, a single permission with no
        // rationale to show makes it ALWAYS_DENIED; below M it is always DENIED.
        if (isPermissions(activity, permissions)) {
            permissionResult = IPermissionRequest.PermissionResult.PERMISSION_GRANTED;
        } else {
            boolean alwaysDenied = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : permissions) {
                    if (!activity.shouldShowRequestPermissionRationale(permission)) {
                        alwaysDenied = true;
                        break;
                    }
                }
            }
            if (alwaysDenied) {
                permissionResult = IPermissionRequest.PermissionResult.PERMISSION_ALWAYS_DENIED;
            } else {
                permissionResult = IPermissionRequest.PermissionResult.PERMISSION_DENIED;
            }
        }

        return permissionResult;
    }

    public static String[] getPermissions() {
        String[] permissions;
        // API 31 and up asks for the three Bluetooth runtime permissions; earlier versions need
        // fine location for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return permissions;
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean isPermissions(Context context, String[] permissions) {
        // A null array and an empty array both count as all granted.
        if (permissions == null) {
            // Always grant the permission if permissions is null.
            return true;
        }
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    /**
     * check gps is opened
     *
     * @return true if gps is opened
     */
    public static boolean isGpsOpen(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // A missing LOCATION_MODE setting counts as off.
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Before KitKat, location is on when the allowed-providers string is non-empty.
            String providerStr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providerStr);
        }
    }

}
