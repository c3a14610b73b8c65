/*
 * A singleton that the host app calls to check and request permissions, open the Bluetooth or
 * location screens, scan, connect and do characteristic I/O. Results are sent as messages through
 * send, not returned. init must run first: it stores the activity, the scan period and the connect
 * timeout, sets up both Ble and the fastble manager, and registers the lifecycle listener. Scan,
 * connect, MTU, write, read and subscribe first check readiness through stateError, and on failure
 * report that error under their own event without calling the library. A connect chains into
 * service discovery through serviceCallback.
 */
package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.heaton.blelibrary.ble.callback.BleMessageCallback;
import cn.com.heaton.blelibrary.ble.callback.IPermissionRequest;
import cn.com.heaton.blelibrary.ble.utils.PermissionUtils;
import cn.com.heaton.blelibrary.ble.utils.PreferenceUtils;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleGattServiceCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.unity.BLEError;
import com.clj.fastble.unity.PermissionsResult;
import com.clj.fastble.unity.UnityMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The old back end for Unity, used by the facades unless the gray switch selects UnityBleManager.
 * Permissions, Bluetooth and location state go through PermissionUtils, the BLE work through
 * com.clj.fastble.BleManager and BleConnector. Every result goes to the BleMessageCallback as
 * (action, code, msg): action is UnityMessage's event name, code is "0" on success or else the
 * error's code, and msg is the JSON UnityMessage sends for that event.
 */
public class BleManager {
    private static final String TAG = "BleManager";

    /**
     * volatile is what makes the double-checked locking in getInstance sound, so a thread never
     * sees a half-built instance.
     */
    private static volatile BleManager sBleManager;
    private Activity activity;
    private long scanPeriod;
    private long connectTimeout;
    /**
     * Null until setUnityMessageCallback is called, and send drops every message while it is null.
     */
    private BleMessageCallback messageCallback;
    /**
     * Run once when the activity resumes, after the user comes back from a system screen.
     */
    private IPermissionRequest resumeCallback;
    /**
     * Addresses already met in the current scan. onScanStart clears it, so a device seen in an
     * earlier scan is reported again in the next one.
     */
    private final Set<String> devices = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Stores whether the user denied for good, which PermissionUtils reads, and reports the state.
     */
    private final IPermissionRequest permissionResult = (granted, result) -> {
        // A permanent denial is stored as true and any other result as false, so a later grant or
        // a plain denial clears the flag.
        PreferenceUtils.getInstance(Ble.getInstance().getContext()).setBoolean(PreferenceUtils.KEY_REQUEST_PERMISSION,
                result == IPermissionRequest.PermissionResult.PERMISSION_ALWAYS_DENIED);
        // notifyPermission reads the whole state again, so a granted permission with Bluetooth
        // still off is reported with requestType 2.
        notifyPermission();
    };

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity resumed) {
            // Read once into a local so the null check and the call use the same callback.
            IPermissionRequest callback = resumeCallback;
            // Resumes of any other activity, or resumes with nothing pending, are ignored.
            if (resumed != activity || callback == null) {
                return;
            }
            // Cleared before the call, so this callback fires only once and any callback
            // registered during the call is kept.
            resumeCallback = null;
            String[] permissions = PermissionUtils.getPermissions();
            // The state passed on is computed again at resume time from PermissionUtils' list, not
            // taken from what the system screen returned.
            callback.onResult(PermissionUtils.isPermissions(resumed, permissions),
                    PermissionUtils.getPermissionResult(resumed, permissions));
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    };

    private BleManager() {
    }

    public static BleManager getInstance() {
        // The fast path takes no lock. The second check inside the lock makes two racing threads
        // create only one instance.
        if (sBleManager == null) {
            synchronized (BleManager.class) {
                if (sBleManager == null) {
                    sBleManager = new BleManager();
                }
            }
        }
        return sBleManager;
    }

    /**
     * Both times are in milliseconds. A scan period of 0 scans until stopScan.
     */
    public void init(Activity activity, int scanPeriod, int connectTimeout) {
        BleLog.i(TAG, "初始化蓝牙,扫描时长:" + scanPeriod + " 连接超时:" + connectTimeout);
        this.activity = activity;
        this.scanPeriod = scanPeriod;
        this.connectTimeout = connectTimeout;
        // Ble needs the activity as well, because permissionResult takes its context for the
        // preferences.
        Ble.getInstance().init(activity);
        com.clj.fastble.BleManager.getInstance().init(activity.getApplication());
        // Unregistering first means a repeated init leaves a single registration of the listener.
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    public void setUnityMessageCallback(BleMessageCallback callback) {
        this.messageCallback = callback;
    }

    /**
     * One of PermissionUtils' codes, GRANTED (0) when everything is ready.
     */
    public int hasPermissions() {
        return PermissionUtils.hasPermissions(activity);
    }

    public void requestPermissions() {
        // The outcome lands in permissionResult, which stores the always-denied flag and then
        // reports the full state.
        PermissionUtils.requestPermissions(activity, permissionResult);
    }

    /**
     * PermissionUtils calls this when it sends the user to the app's settings.
     */
    public void registerPermissionCallback(IPermissionRequest callback) {
        // Replaces any pending callback, including one set by openSystemScreen; only the last one
        // registered runs on the next resume.
        this.resumeCallback = callback;
    }

    public void openBluetooth() {
        openSystemScreen(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void openGPS() {
        openSystemScreen(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The state is reported when the user comes back, or at once if the screen can't be opened.
     */
    private void openSystemScreen(Intent intent) {
        try {
            // The activity result is not read here; the state is checked again when the activity
            // resumes.
            activity.startActivityForResult(intent, 1);
            // Set after the start call, so a start that throws leaves no resume callback pending.
            resumeCallback = (granted, result) -> notifyPermission();
        } catch (Exception e) {
            BleLog.i(TAG, "打开系统设置失败:" + e);
            // Reported at once, because no resume will follow.
            notifyPermission();
        }
    }

    /**
     * Each device is reported once per scan; a non-empty filter keeps only names containing it.
     */
    public void startScan(String filter) {
        // Any state other than ready ends the request here, reported as discoveredDeviceResult
        // with the mapped error.
        BLEError error = stateError();
        if (error != null) {
            send("discoveredDeviceResult", error);
            return;
        }
        // A scanPeriod of 0 is passed through unchanged; the library treats 0 or less as no
        // timeout.
        com.clj.fastble.BleManager.getInstance().scan(scanPeriod, new BleScanCallback() {
            @Override
            public void onScanStart() {
                // Cleared at every scan start, so each device is reported once per scan.
                devices.clear();
            }

            @Override
            public void onScanning(BleDevice device) {
                String name = device.getName();
                // The address is added before the name filter is tested, so a device that fails
                // the filter stays marked seen for the rest of the scan. Example: with filter
                // "ab", a device first seen with a null name is recorded and skipped, and a later
                // result that names it "abc" is dropped too.
                if (devices.add(device.getAddress()) && (TextUtils.isEmpty(filter) || (name != null && name.contains(filter)))) {
                    send("discoveredDevice", null, "name", name, "address", device.getAddress());
                }
            }

            @Override
            public void onScanError(int code, int errorCode) {
                // A timed scan also ends through here, so discoveredDeviceResult with the
                // timed-out code is the normal end of a scan with a period.
                send("discoveredDeviceResult", new BLEError(code, errorCode));
            }
        });
    }

    public void stopScan() {
        com.clj.fastble.BleManager.getInstance().cancelScan();
    }

    public void connect(String mac) {
        BLEError error = stateError();
        if (error != null) {
            send("onConnectResult", error, "deviceUUID", mac);
            return;
        }
        // A connectTimeout of 0 or less is replaced by the library's 10-second default.
        com.clj.fastble.BleManager.getInstance().connect(connectTimeout, mac, new BleGattCallback() {
            @Override
            public void onConnectError(String address, int code, int sysCode) {
                // A failed connect sends both the result and a status 2 change, so listeners of
                // either event learn that the link is down.
                send("onConnectResult", new BLEError(code, sysCode), "deviceUUID", address);
                send("onConnectionChanged", null, "deviceUUID", address, "status", 2);
            }

            @Override
            public void onConnectSuccess(String address) {
                // The connect result is not sent here; serviceCallback sends it once discovery
                // finishes, so a success in onConnectResult means the services are known.
                com.clj.fastble.BleManager.getInstance().findServices(serviceCallback);
                send("onConnectionChanged", null, "deviceUUID", address, "status", 1);
            }

            @Override
            public void onDisConnected(String address) {
                send("onConnectionChanged", null, "deviceUUID", address, "status", 2);
            }
        });
    }

    /**
     * One instance serves every connect, since each result carries its own address.
     */
    private final BleGattServiceCallback serviceCallback = new BleGattServiceCallback() {
        @Override
        public void onFindSuccess(String address, List<BluetoothGattService> serviceList) {
            // onConnectResult goes out before the characteristics, then one discoverCharacteristic
            // message follows for each service.
            send("onConnectResult", null, "deviceUUID", address);
            for (BluetoothGattService service : serviceList) {
                JSONArray characteristics = new JSONArray();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    characteristics.put(characteristic.getUuid().toString());
                }
                send("discoverCharacteristic", null, "serviceUuid", service.getUuid().toString(), "characteristics", characteristics);
            }
        }

        @Override
        public void onFindFail(String address, int code, int sysCode) {
            // A failed service discovery is reported as a failed connect for that address.
            send("onConnectResult", new BLEError(code, sysCode), "deviceUUID", address);
        }
    };

    public void disconnect(String mac) {
        // The library holds a single link, so this drops the current one whatever mac is given.
        com.clj.fastble.BleManager.getInstance().disconnect();
    }

    public void requestMtu(String mac, int mtu) {
        BLEError error = stateError();
        if (error != null) {
            // On a readiness error the requested MTU is echoed back; on success the negotiated
            // value is sent, which can differ from it.
            send("onMTUResult", error, "mtu", mtu);
            return;
        }
        com.clj.fastble.BleManager.getInstance().requestMtu(mac, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(int code, int sysCode) {
                send("onMTUResult", new BLEError(code, sysCode), "mtu", mtu);
            }

            @Override
            public void onMtuChanged(int newMtu) {
                send("onMTUResult", null, "mtu", newMtu);
            }
        });
    }

    public void writeCharacteristic(String mac, String service, String characteristic, byte[] data) {
        // Defaults to a write with response.
        writeCharacteristic(mac, service, characteristic, data, false);
    }

    public void writeCharacteristic(String mac, String service, String characteristic, byte[] data, boolean noResponse) {
        BLEError error = stateError();
        if (error != null) {
            send("onWriteResult", error);
            return;
        }
        // noResponse is inverted into the library's withResponse flag.
        com.clj.fastble.BleManager.getInstance().write(mac, service, characteristic, data, !noResponse, new BleWriteCallback() {
            @Override
            public void onWriteSuccess() {
                send("onWriteResult", null);
            }

            @Override
            public void onWriteFailure(int code, int sysCode) {
                send("onWriteResult", new BLEError(code, sysCode));
            }
        });
    }

    public void readCharacteristic(String mac, String service, String characteristic) {
        BLEError error = stateError();
        if (error != null) {
            send("onReadResult", error);
            return;
        }
        com.clj.fastble.BleManager.getInstance().read(mac, service, characteristic, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // The bytes go out as Base64 without line breaks, so the value fits in one JSON
                // string.
                send("onReadResult", null, "data", Base64.encodeToString(data, Base64.NO_WRAP));
            }

            @Override
            public void onReadFailure(int code, int sysCode) {
                send("onReadResult", new BLEError(code, sysCode));
            }
        });
    }

    public void subscribeCharacteristic(String mac, String service, String characteristic) {
        BLEError error = stateError();
        if (error != null) {
            send("onSubscribeResult", error);
            return;
        }
        com.clj.fastble.BleManager.getInstance().notify(mac, service, characteristic, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                send("onSubscribeResult", null);
            }

            @Override
            public void onNotifyFailure(int code, int sysCode) {
                send("onSubscribeResult", new BLEError(code, sysCode));
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Null data passes null, which send leaves out, so the message has no data key.
                send("onDataChanged", null, "data", data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP));
            }
        });
    }

    public void unsubscribeCharacteristic(String mac, String service, String characteristic) {
        // No message is sent, so the listener gets no confirmation of the unsubscribe.
        com.clj.fastble.BleManager.getInstance().stopNotify(mac, service, characteristic);
    }

    /**
     * Stops scanning, drops the link and forgets the activity; the message callback stays set.
     */
    public void deInit() {
        com.clj.fastble.BleManager.getInstance().destroy();
        // Dropping the pending resume callback stops a system screen opened earlier from reporting
        // after deInit.
        resumeCallback = null;
        // The null check turns a second deInit, or one before init, into just the library call.
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            activity = null;
        }
    }

    /**
     * Null when everything is ready, else the error UnityMessage gives the state.
     */
    private BLEError stateError() {
        int state = hasPermissions();
        if (state == PermissionUtils.GRANTED) {
            return null;
        }
        // PermissionUtils' codes have the same numbers and meanings as PermissionsResult.
        for (PermissionsResult result : PermissionsResult.values()) {
            if (result.getValue() == state) {
                return UnityMessage.buildPermissionError(result);
            }
        }
        // A code with no PermissionsResult match falls back to NONE, so any state other than
        // granted still yields an error object.
        return UnityMessage.buildPermissionError(PermissionsResult.NONE);
    }

    /**
     * requestType names what to ask for next: 1 permission, 2 Bluetooth switch, 3 GPS, -1 other.
     */
    private void notifyPermission() {
        int state = hasPermissions();
        if (state == PermissionUtils.GRANTED) {
            send("requestPermissions", null, "isGranted", true);
            return;
        }
        // ALWAYS_DENIED_ANDROID12 maps to 1 along with the plain denials. Example: NOT_OPEN_GPS
        // gives 3, and a code not named here, such as one for missing hardware, gives -1.
        int requestType = state == PermissionUtils.NOT_OPEN_BLE ? 2 : state == PermissionUtils.NOT_OPEN_GPS ? 3
                : state == PermissionUtils.DENIED || state == PermissionUtils.ALWAYS_DENIED
                || state == PermissionUtils.ALWAYS_DENIED_ANDROID12 ? 1 : -1;
        // The error object and requestType both come from the same state code, so they agree.
        send("requestPermissions", stateError(), "isGranted", false, "requestType", requestType);
    }

    /**
     * keyValues are the message's JSON entries in pairs; a null value leaves its key out.
     */
    private void send(String action, BLEError error, Object... keyValues) {
        // A local copy, so the null check and the call use the same callback even if it is
        // replaced in between.
        BleMessageCallback callback = messageCallback;
        if (callback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Callers must pass an even number of arguments with a String at each even index; the
            // value follows its key.
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
            if (error != null) {
                json.put("error", error.toJson());
            }
        } catch (JSONException e) {
            // The failure is only logged, and whatever was built so far is still sent.
            BleLog.i(TAG, "消息构建失败:" + e);
        }
        callback.sendMessage(action, error == null ? "0" : String.valueOf(error.code), json.toString());
    }
}
