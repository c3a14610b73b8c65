/*
 * Bridges a Unity game to BleManager: each public call checks Bluetooth support, runtime
 * permissions, the Bluetooth switch and GPS before it runs a scan, connection or GATT operation.
 * Every outcome, success or error, goes back through UnityMessage notifications rather than return
 * values, except hasPermissions. A hidden PermissionFragment added to the host activity by init()
 * performs the permission checks and the system prompts. When that fragment is missing, every
 * guarded operation is refused. init() must run before any other call, and destroy() undoes it so
 * that init() can run again.
 */
package com.clj.fastble;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleGattServiceCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.unity.BLEError;
import com.clj.fastble.unity.PermissionFragment;
import com.clj.fastble.unity.PermissionsResult;
import com.clj.fastble.unity.UnityMessage;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnityBleManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private volatile static UnityBleManager sBleManager = null;
    private FragmentManager fragmentManager;
    private boolean isInitialized = false;
    private PermissionFragment permissionFragment;
    /**
     * Static and shared by all calls. It maps a device address to the last BleDevice seen for it
     * and is emptied on init, at each scan start and on destroy.
     */
    private static final Map<String, Object> deviceMap = new ConcurrentHashMap<>(32);
    /**
     * Both timeouts stay 0 until setConfigInfo is called. They are passed to BleManager unchanged.
     */
    private long connectTimeout;
    private long scanTimeout;
    private Activity activity;

    private UnityBleManager() {
    }

    public static UnityBleManager getInstance() {
        if (sBleManager == null) {
            synchronized (UnityBleManager.class) {
                if (sBleManager == null) {
                    sBleManager = new UnityBleManager();
                }
            }
        }
        return sBleManager;
    }

    /**
     * A null activity is ignored. A second call is ignored until destroy() resets isInitialized,
     * so the first activity given is the one kept.
     */
    public void init(Activity activity) {
        if (activity == null) {
            return;
        }
        if (isInitialized) {
            BleLog.i("蓝牙SDK已经初始化");
            return;
        }
        BleLog.i("初始化蓝牙SDK");
        this.activity = activity;
        BleManager.getInstance().init(activity.getApplication());
        // Only a FragmentActivity provides a fragment manager. For any other activity,
        // createPermissionFragment exits early, permissionFragment stays null and later permission
        // checks report NONE.
        if (activity instanceof FragmentActivity) {
            this.fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        }
        createPermissionFragment(activity);
        isInitialized = true;
        deviceMap.clear();
    }

    public void setConfigInfo(long scanTime, long connectTime) {
        BleLog.i("设置配置信息,扫描超时:" + scanTime + " 连接超时:" + connectTime);
        this.connectTimeout = connectTime;
        this.scanTimeout = scanTime;
    }

    private void createPermissionFragment(Activity activity) {
        if (activity == null || fragmentManager == null) {
            return;
        }
        BleLog.i("创建辅助Fragment");
        // Reuses a fragment already attached under the tag, for example after the activity was
        // recreated, so the activity never holds two copies.
        Fragment fragment = fragmentManager.findFragmentByTag(PermissionFragment.TAG);
        if (fragment instanceof PermissionFragment) {
            this.permissionFragment = (PermissionFragment) fragment;
            return;
        }

        this.permissionFragment = new PermissionFragment();
        try {

            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state. A failure here is only logged and leaves permissionFragment set but
            // unattached.
            fragmentManager.beginTransaction().add(permissionFragment, PermissionFragment.TAG).commitAllowingStateLoss();

        } catch (Exception e) {
            BleLog.e("createPermissionFragment Exception: " + e);
        }
        BleLog.i("辅助Fragment创建成功");
    }

    /**
     * 检查权限
     */
    public int hasPermissions() {
        BleLog.i("调用 hasPermissions()");
        // Returns the integer value of the PermissionsResult that checkPermissions computes.
        return checkPermissions().getValue();
    }

    /**
     * 检查权限
     *
     * @return PermissionsResult
     */
    private PermissionsResult checkPermissions() {
        // Checks run in order: classic Bluetooth support, then BLE support, then system
        // permissions, then the Bluetooth switch, then GPS. The first check that fails decides the
        // result.
        PermissionsResult result = PermissionsResult.NONE;
        if (!BleManager.getInstance().isSupportBL()) {
            result = PermissionsResult.NOT_SUPPORT_BL;
        } else if (!BleManager.getInstance().isSupportBle()) {
            result = PermissionsResult.NOT_SUPPORT_BLE;
        } else {
            try {
                if (permissionFragment == null) {
                    // Without the helper fragment nothing can be checked, so NONE is returned and
                    // every operation that needs PERMISSIONS_GRANTED is refused.
                    return PermissionsResult.NONE;
                }
                PermissionFragment.SysPermissionResult sysPermissionResult = permissionFragment.checkPermission(activity);
                switch (sysPermissionResult) {
                    case GRANTED:
                        result = PermissionsResult.PERMISSIONS_GRANTED;
                        break;
                    case DENIED:
                        result = PermissionsResult.PERMISSIONS_DENIED;
                        break;
                    case ALWAYS_DENIED_LOCATION:
                        result = PermissionsResult.PERMISSIONS_LOCATION_DENIED;
                        break;
                    case ALWAYS_DENIED_NEARBY:
                        result = PermissionsResult.PERMISSIONS_NEARBY_DENIED;
                        break;
                    default:
                        break;
                }

                // Granted permissions alone are not enough. Example: permissions granted but
                // Bluetooth off gives NO_OPEN_BLUETOOTH, and Bluetooth on but GPS off gives
                // NOT_OPEN_GPS.
                if (sysPermissionResult == PermissionFragment.SysPermissionResult.GRANTED) {
                    if (!BleManager.getInstance().isBLEnabled()) {
                        result = PermissionsResult.NO_OPEN_BLUETOOTH;
                    } else {
                        if (!permissionFragment.isGpsOpen()) {
                            result = PermissionsResult.NOT_OPEN_GPS;
                        }
                    }
                }

            } catch (Exception e) {
                BleLog.e("hasPermissions Exception: " + e);
            }
        }
        BleLog.i("检查权限结果:" + result.name());
        return result;
    }

    /**
     * 请求权限
     */
    public void requestPermissions() {
        BleLog.i("调用 requestPermissions()");
        dispatchRequest();
    }

    public void openBluetooth() {
        BleLog.i("调用 openBluetooth()");
        dispatchRequest();
    }

    public void openGPS() {
        BleLog.i("调用 openGPS()");
        dispatchRequest();
    }

    /**
     * Shared by requestPermissions, openBluetooth and openGPS. Each of them fixes whichever check
     * fails first, whatever the method name says.
     */
    private void dispatchRequest() {
        boolean isGranted = true;
        PermissionsResult result = checkPermissions();
        switch (result) {
            case PERMISSIONS_DENIED:
            case PERMISSIONS_LOCATION_DENIED:
            case PERMISSIONS_NEARBY_DENIED:
                // These cases arise only when permissionFragment is non-null, because
                // checkPermissions returns NONE before it reaches them. The callback re-checks
                // permissions once the user has answered.
                isGranted = permissionFragment.requestPermission(
                        this::permissionResult);
                break;
            case NO_OPEN_BLUETOOTH:
                isGranted = permissionFragment.requestBluetooth(
                        this::permissionResult);
                break;
            case NOT_OPEN_GPS:
                isGranted = permissionFragment.requestGPS(
                        this::permissionResult);
                break;
            default:
                // Nothing can be requested here (granted, unsupported or NONE), so the current
                // state is sent to Unity right away.
                UnityMessage.notifyPermission(result);
                break;
        }
        // A false return from the fragment means no prompt was started, so Unity is sent NONE
        // instead of waiting for a callback.
        if (!isGranted) {
            UnityMessage.notifyPermission(PermissionsResult.NONE);
        }
    }

    /**
     * Runs after a system prompt closes. It sends Unity the state as re-checked at that moment,
     * which may show the next check still failing, such as GPS.
     */
    private void permissionResult() {
        UnityMessage.notifyPermission(checkPermissions());
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        BleLog.i("调用 startScan()");
        PermissionsResult result = checkPermissions();
        if (result != PermissionsResult.PERMISSIONS_GRANTED) {
            UnityMessage.notifyScanError(result);
            return;
        }

        // scanTimeout is passed as set by setConfigInfo, or 0 if it was never set.
        BleManager.getInstance().scan(scanTimeout, new BleScanCallback() {
            @Override
            public void onScanStart() {
                //开始扫描时清空扫描列表
                deviceMap.clear();
            }

            @Override
            public void onScanning(BleDevice device) {
                // Unity hears about each address only once per scan. Later sightings just replace
                // the stored BleDevice, for example one with a fresher scan record.
                if (deviceMap.containsKey(device.getAddress())) {
                    deviceMap.put(device.getAddress(), device);
                } else {
                    deviceMap.put(device.getAddress(), device);
                    BleLog.i("搜索到新设备:" + device);
                    UnityMessage.notifyScanning(device.getName(), device.getAddress());
                }
            }

            @Override
            public void onScanError(int code, int errorCode) {
                BleLog.i("扫描失败,code=" + code + ",errorCode=" + errorCode);
                UnityMessage.notifyScanError(new BLEError(code, errorCode));
            }
        });
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        BleLog.i("调用 stopScan()");
        // Unlike startScan, a failed check here returns silently without notifying Unity.
        // disconnect and unsubscribeCharacteristic do the same.
        if (checkPermissions() != PermissionsResult.PERMISSIONS_GRANTED) {
            return;
        }
        BleManager.getInstance().cancelScan();
    }

    /**
     * 连接
     *
     * @param address
     */
    public void connect(String address) {
        BleLog.i("调用 connect(),address=" + address);
        PermissionsResult result = checkPermissions();
        if (result != PermissionsResult.PERMISSIONS_GRANTED) {
            // The connect result is the channel for a permission failure. No connection-changed
            // event is sent.
            UnityMessage.notifyConnectResult(address, UnityMessage.buildPermissionError(result));
            return;
        }
        BleManager.getInstance().connect(connectTimeout, address, new BleGattCallback() {
            @Override
            public void onConnectError(String address, int code, int sysCode) {
                BLEError error = new BLEError();
                error.code = code;
                error.sysCode = sysCode;
                // A failed connect sends both an error result and a disconnected state.
                UnityMessage.notifyConnectResult(address, error);
                UnityMessage.notifyConnectionChanged(address, false);
            }

            @Override
            public void onConnectSuccess(String address) {
                // The connect result itself (null error) is sent only after service discovery
                // succeeds, in findService. The connected state is sent right away.
                findService();
                UnityMessage.notifyConnectionChanged(address, true);
            }

            @Override
            public void onDisConnected(String address) {
                UnityMessage.notifyConnectionChanged(address, false);
            }

        });
    }

    /**
     * 读取服务
     */
    public void findService() {
        BleLog.i("调用 findService()");
        BleManager.getInstance().findServices(new BleGattServiceCallback() {
            @Override
            public void onFindSuccess(String address, List<BluetoothGattService> servicesList) {
                // A null error marks success. The UUIDs of each service and its characteristics
                // are then sent, one notification per service.
                UnityMessage.notifyConnectResult(address, null);
                for (BluetoothGattService service : servicesList) {
                    BleLog.i("服务:" + service.getUuid().toString());
                    List<String> characteristicsList = new ArrayList<>();
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        BleLog.i("特征值:" + characteristic.getUuid().toString());
                        characteristicsList.add(characteristic.getUuid().toString());
                    }
                    UnityMessage.notifyGattServices(service.getUuid().toString(), characteristicsList);
                }
            }

            @Override
            public void onFindFail(String address, int code,int sysCode) {
                BLEError error = new BLEError();
                error.code = code;
                error.sysCode = sysCode;
                // A discovery failure is reported as a failed connect result, even though the
                // connection-changed event already reported connected.
                UnityMessage.notifyConnectResult(address, error);
            }
        });
    }

    /**
     * 断开链接
     */
    public void disconnect(String address) {
        BleLog.i("调用 disconnect()");
        if (checkPermissions() != PermissionsResult.PERMISSIONS_GRANTED) {
            BleLog.i("权限校验失败,停止断开设备");
            return;
        }
        // BleManager's disconnect is called without the address argument.
        BleManager.getInstance().disconnect();
    }

    /**
     * 请求修改MTU
     */
    public void requestMtu(String address, int mtu) {
        BleLog.i("调用 requestMTU()");
        PermissionsResult result = checkPermissions();
        if (result != PermissionsResult.PERMISSIONS_GRANTED) {
            UnityMessage.notifyMTUResult(mtu, UnityMessage.buildPermissionError(result));
            return;
        }
        BleManager.getInstance().requestMtu(address, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(int code,int sysCode) {
                BLEError error = new BLEError();
                error.code = code;
                error.sysCode = sysCode;
                // On failure Unity receives the requested MTU. On success it receives the value
                // the device agreed to, which can differ.
                UnityMessage.notifyMTUResult(mtu, error);
            }

            @Override
            public void onMtuChanged(int newMtu) {
                UnityMessage.notifyMTUResult(newMtu, null);
            }
        });
    }



    /**
     * 发送数据
     *
     * @param serviceId        serviceUUID
     * @param characteristicId characteristicUUID
     * @param content           写入内容
     */
    public void writeCharacteristic(String address, String serviceId, String characteristicId, byte[] content) {
        // Defaults to a write that waits for the device's response.
        writeCharacteristic(address, serviceId, characteristicId, content, true);
    }

    /**
     * 发送数据
     *
     * @param serviceId        serviceUUID
     * @param characteristicId characteristicUUID
     * @param content           写入内容
     */
    public void writeCharacteristic(String address, String serviceId, String characteristicId, byte[] content, boolean isWithResponse) {
        BleLog.i("调用 writeCharacteristic()");
        PermissionsResult result = checkPermissions();
        if (result != PermissionsResult.PERMISSIONS_GRANTED) {
            // Permission failures use the same notification as write failures, so Unity tells them
            // apart only by the error.
            UnityMessage.notifyWriteResult(UnityMessage.buildPermissionError(result));
            return;
        }
        BleManager.getInstance().write(address, serviceId, characteristicId, content, isWithResponse, new BleWriteCallback() {
            @Override
            public void onWriteSuccess() {
                UnityMessage.notifyWriteResult(null);
            }

            @Override
            public void onWriteFailure(int code,int sysCode) {
                BLEError error = new BLEError();
                error.code = code;
                error.sysCode = sysCode;
                UnityMessage.notifyWriteResult(error);
            }
        });
    }

    /**
     *  读取数据
     * @param serviceId
     * @param characteristicId
     */
    public void readCharacteristic(String address, String serviceId, String characteristicId){
        BleLog.i("调用 readCharacteristic()");
        PermissionsResult result = checkPermissions();
        if (result != PermissionsResult.PERMISSIONS_GRANTED) {
            UnityMessage.notifyReadResult(null, UnityMessage.buildPermissionError(result));
            return;
        }
        BleManager.getInstance().read(address, serviceId, characteristicId, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // A successful read carries the data with a null error. A failure carries null
                // data with the error.
                UnityMessage.notifyReadResult(data, null);
            }

            @Override
            public void onReadFailure(int code,int sysCode) {
                BLEError error = new BLEError();
                error.code = code;
                error.sysCode = sysCode;
                UnityMessage.notifyReadResult(null, error);
            }
        });
    }

    /**
     * 订阅notify数据
     *
     * @param serviceId        serviceUUID
     * @param characteristicId characteristicUUID
     */
    public void subscribeCharacteristic(String address, String serviceId, String characteristicId) {
        BleLog.i("调用 subscribeCharacteristic()");
        PermissionsResult result = checkPermissions();
        if (result != PermissionsResult.PERMISSIONS_GRANTED) {
            UnityMessage.notifySubscribeResult(UnityMessage.buildPermissionError(result));
            return;
        }
        BleManager.getInstance().notify(address, serviceId, characteristicId, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // Only reports whether the subscription was set up. The values that follow arrive
                // through onCharacteristicChanged.
                UnityMessage.notifySubscribeResult(null);
            }

            @Override
            public void onNotifyFailure(int code,int sysCode) {
                BLEError error = new BLEError();
                error.code = code;
                error.sysCode = sysCode;
                UnityMessage.notifySubscribeResult(error);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Data changes are sent without the address or characteristic, so Unity cannot
                // tell which subscription produced them.
                UnityMessage.notifyDataChange(data);
            }
        });
    }

    /**
     * 取消订阅
     *
     * @param serviceId        serviceUUID
     * @param characteristicId characteristicUUID
     */
    public void unsubscribeCharacteristic(String address, String serviceId, String characteristicId) {
        BleLog.i("调用 unsubscribeCharacteristic()");
        if (checkPermissions() != PermissionsResult.PERMISSIONS_GRANTED) {
            BleLog.i("权限校验失败,停止取消订阅");
            return;
        }
        // No result is reported to Unity, whether the call succeeds or fails.
        BleManager.getInstance().stopNotify(address, serviceId, characteristicId);
    }

    /**
     * Resets the state init sets, so a later init call can attach to a new activity.
     */
    public void destroy() {
        BleManager.getInstance().destroy();
        deviceMap.clear();
        if (fragmentManager != null && permissionFragment != null) {
            // The helper fragment is removed only when both it and the fragment manager exist.
            // After this, fragmentManager is null until the next init.
            fragmentManager.beginTransaction().remove(permissionFragment).commitAllowingStateLoss();
            fragmentManager = null;
        }
        isInitialized = false;
        activity = null;
    }
}
