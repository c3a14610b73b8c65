/*
 * Routes Unity's Bluetooth LE calls to one of two backends, BleManager or UnityBleManager, chosen
 * by a gray flag kept in preferences. initInternal starts the remote config center once, remembers
 * the activity and reads the stored flag into useNewManager. Every later operation checks that
 * flag and forwards to the matching backend's singleton. setGrayInfo derives the flag from remote
 * config and writes it to preferences, so it affects which backend the next initInternal picks,
 * not the one already running. initInternal must run first, since until then the flag is false and
 * setGrayInfo has no activity to store with.
 */
package com.garvabex.bluetooth;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.heaton.blelibrary.ble.BleManager;
import cn.com.heaton.blelibrary.ble.callback.BleMessageCallback;
import cn.com.heaton.blelibrary.ble.utils.PreferenceUtils;

import com.clj.fastble.UnityBleManager;
import com.clj.fastble.unity.UnityMessage;
import com.clj.fastble.unity.UnityMessageCallback;
import com.garvabex.configCenter.HTConfigManager;
import com.garvabex.configCenter.SDKConfig;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityBluetoothManager {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile UnityBluetoothManager sBleManager;
    /**
     * Read by every forwarding method and set only in initInternal.
     */
    private final AtomicBoolean useNewManager = new AtomicBoolean(false);
    private Activity activity;
    /**
     * Guards the one-time config center setup; deInit clears it so a later init repeats the setup.
     */
    private boolean isInit = false;

    public static UnityBluetoothManager getInstance() {
        if (sBleManager == null) {
            synchronized (UnityBluetoothManager.class) {
                if (sBleManager == null) {
                    sBleManager = new UnityBluetoothManager();
                }
            }
        }
        return sBleManager;
    }

    private UnityBluetoothManager() {
    }

    /**
     * Stores true when the config's "all" switch is on, when userId is listed in userIds, or when
     * classId is listed in classIds; otherwise false. Example: all false, userIds "7,9", userId
     * "9" stores true and returns before classIds are looked at.
     */
    public void setGrayInfo(String userId, String classId) {
        boolean isGray = (boolean) HTConfigManager.getInstance().getRealConfig("bluetooth", "all", false);
        if(!isGray) {
            String userIds = HTConfigManager.getInstance().getRealConfig("bluetooth", "userIds", "").toString();
            String classIds = HTConfigManager.getInstance().getRealConfig("bluetooth", "classIds", "").toString();
            // Matching is on the entries of the comma-separated config string, e.g. userId "12"
            // matches userIds "12,123" but not "123".
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userIds) && Arrays.asList(userIds.split(",")).contains(userId)) {
                // Before initInternal the activity is null and the result is not stored at all.
                if (activity != null) {
                    PreferenceUtils.getInstance(activity).setBoolean(PreferenceUtils.KEY_BLUETOOTH_GRAY, true);
                }
                return;
            }
            // If either classId or classIds is empty, isGray keeps the false from the "all"
            // lookup.
            if (!TextUtils.isEmpty(classId) && !TextUtils.isEmpty(classIds)) {
                isGray = Arrays.asList(classIds.split(",")).contains(classId);
            }
        }
        if (activity != null) {
            PreferenceUtils.getInstance(activity).setBoolean(PreferenceUtils.KEY_BLUETOOTH_GRAY, isGray);
        }
    }

    public void init(int scanPeriod, int connectTimeout) {
        // Uses the activity Unity currently exposes.
        initInternal(UnityPlayer.currentActivity, scanPeriod, connectTimeout);
    }

    /**
     * Calling it again reuses the config center but replaces the activity, rereads the flag and
     * initializes the chosen backend again.
     */
    public void initInternal(Activity activity, int scanPeriod, int connectTimeout) {
        if(!isInit) {
            SDKConfig sdkConfig = new SDKConfig("APP_ID_PLACEHOLDER");
            // With debug mode and no configured URL, the config center falls back to its test
            // endpoint in buildRemoteUrl.
            sdkConfig.setDebugMode(true);
            HTConfigManager.initConfigCenter(activity.getApplicationContext(), sdkConfig);
            HTConfigManager.getInstance().enablePullRemote();
            isInit = true;
        }
        this.activity = activity;
        // Read from preferences, not from the config center, and false by default, so BleManager
        // is used until a gray result has been stored.
        boolean gray = PreferenceUtils.getInstance(activity).getBoolean(PreferenceUtils.KEY_BLUETOOTH_GRAY, false);
        useNewManager.set(gray);
        if(useNewManager.get()) {
            UnityBleManager.getInstance().init(activity);
            UnityBleManager.getInstance().setConfigInfo(scanPeriod, connectTimeout);
        } else {
            BleManager.getInstance().init(activity, scanPeriod, connectTimeout);
        }
    }

    /**
     * Each backend has its own callback registration, made regardless of useNewManager: this one
     * reaches UnityMessage, setUnityMessageCallback2 reaches BleManager.
     */
    public void setUnityMessageCallback(UnityMessageCallback callback) {
        UnityMessage.setUnityMessageCallback(callback);
    }

    public void setUnityMessageCallback2(BleMessageCallback callback) {
        BleManager.getInstance().setUnityMessageCallback(callback);
    }

    public int hasPermissions() {
        // Returns the selected backend's int result unchanged.
        return useNewManager.get() ? UnityBleManager.getInstance().hasPermissions() : BleManager.getInstance().hasPermissions();
    }

    public void requestPermissions() {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().requestPermissions();
        } else {
            BleManager.getInstance().requestPermissions();
        }
    }

    public void openBluetooth() {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().openBluetooth();
        } else {
            BleManager.getInstance().openBluetooth();
        }
    }

    public void openGPS() {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().openGPS();
        } else {
            BleManager.getInstance().openGPS();
        }
    }

    public void startScan() {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().startScan();
        } else {
            // BleManager's scan takes a string argument, passed empty here.
            BleManager.getInstance().startScan("");
        }
    }

    public void stopScan() {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().stopScan();
        } else {
            BleManager.getInstance().stopScan();
        }
    }

    public void connect(String address) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().connect(address);
        } else {
            BleManager.getInstance().connect(address);
        }
    }

    public void disconnect(String address) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().disconnect(address);
        } else {
            BleManager.getInstance().disconnect(address);
        }
    }

    public void requestMtu(String address, int mtu) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().requestMtu(address, mtu);
        } else {
            BleManager.getInstance().requestMtu(address, mtu);
        }
    }

    public void writeCharacteristic(String address, String uuid_service, String uuid_characteristic, byte[] data) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().writeCharacteristic(address, uuid_service, uuid_characteristic, data);
        } else {
            BleManager.getInstance().writeCharacteristic(address, uuid_service, uuid_characteristic, data);
        }
    }

    public void writeCharacteristic(String address, String uuid_service, String uuid_characteristic, byte[] data, boolean noResponse) {
        if(useNewManager.get()) {
            // Only UnityBleManager receives the noResponse flag negated; BleManager gets it as
            // passed.
            UnityBleManager.getInstance().writeCharacteristic(address, uuid_service, uuid_characteristic, data, !noResponse);
        } else {
            BleManager.getInstance().writeCharacteristic(address, uuid_service, uuid_characteristic, data, noResponse);
        }
    }

    public void readCharacteristic(String address, String uuid_service, String uuid_characteristic) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().readCharacteristic(address, uuid_service, uuid_characteristic);
        } else {
            BleManager.getInstance().readCharacteristic(address, uuid_service, uuid_characteristic);
        }
    }

    public void subscribeCharacteristic(String address, String uuid_service, String uuid_characteristic) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().subscribeCharacteristic(address, uuid_service, uuid_characteristic);
        } else {
            BleManager.getInstance().subscribeCharacteristic(address, uuid_service, uuid_characteristic);
        }
    }

    public void unsubscribeCharacteristic(String address, String uuid_service, String uuid_characteristic) {
        if(useNewManager.get()) {
            UnityBleManager.getInstance().unsubscribeCharacteristic(address, uuid_service, uuid_characteristic);
        } else {
            BleManager.getInstance().unsubscribeCharacteristic(address, uuid_service, uuid_characteristic);
        }
    }

    public void deInit() {
        // Tears down only the selected backend; useNewManager and the activity stay, and the next
        // initInternal overwrites them and may switch backends.
        isInit = false;
        if(useNewManager.get()) {
            UnityBleManager.getInstance().destroy();
        } else {
            BleManager.getInstance().deInit();
        }
    }
}
