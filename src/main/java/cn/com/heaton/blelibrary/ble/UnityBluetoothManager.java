package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.heaton.blelibrary.ble.callback.BleMessageCallback;

import com.clj.fastble.UnityBleManager;
import com.clj.fastble.unity.UnityMessage;
import com.clj.fastble.unity.UnityMessageCallback;
import com.garvabex.configCenter.HTConfigManager;
import com.garvabex.configCenter.SDKConfig;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes every Bluetooth call to UnityBleManager or BleManager, chosen by the useNewManager flag
 * at the moment of each call.
 */
public class UnityBluetoothManager {

    private static volatile UnityBluetoothManager sBleManager;
    /**
     * Guards the one-time config center setup in initInternal; it is never reset, not even by
     * deInit.
     */
    private boolean isInit = false;

    /**
     * Read on every call, so changing it after init sends later calls to a manager that init did
     * not set up.
     */
    private final AtomicBoolean useNewManager = new AtomicBoolean(false);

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
     * The "all" switch wins, then a user id match, then a class id match. Call this before init so
     * init sets up the manager that later calls reach.
     */
    public void setGrayInfo(String astrodocId, String classId) {
        // Reset first so a result from an earlier call never carries over.
        useNewManager.set(false);

        Object isAll = HTConfigManager.getInstance()
                .getRealConfig("bluetooth", "all", false);
        // The value is cast to Boolean, so the "all" entry must hold a boolean.
        if ((Boolean) isAll) {
            useNewManager.set(true);
            return;
        }

        String astrodocIds = HTConfigManager.getInstance()
                .getRealConfig("bluetooth", "userIds", "").toString();

        String classIds = HTConfigManager.getInstance()
                .getRealConfig("bluetooth", "classIds", "").toString();

        // Matching is on the entries of the comma-separated configured list; an empty id or an
        // empty list never matches.
        if (!TextUtils.isEmpty(astrodocId) && !TextUtils.isEmpty(astrodocIds)
                && Arrays.asList(astrodocIds.split(",")).contains(astrodocId)) {
            useNewManager.set(true);
            return;
        }

        // If either class value is empty, the flag stays false from the reset above.
        if (!TextUtils.isEmpty(classId) && !TextUtils.isEmpty(classIds)) {
            useNewManager.set(Arrays.asList(classIds.split(",")).contains(classId));
        }
    }

    public void init(int scanPeriod, int connectTimeout) {
        initInternal(UnityPlayer.currentActivity, scanPeriod, connectTimeout);
    }

    public void initInternal(Activity activity, int scanPeriod, int connectTimeout) {
        // Config center setup runs only on the first call; later calls only initialise the chosen
        // manager again.
        if (!isInit) {
            // init config
            SDKConfig config = new SDKConfig("CONFIG_APP_ID_PLACEHOLDER");
            config.setDebugMode(true);
            HTConfigManager.initConfigCenter(activity.getApplicationContext(), config);
            HTConfigManager.getInstance().enablePullRemote();
            isInit = true;
        }

        if (useNewManager.get()) {
            UnityBleManager.getInstance()
                    .init(activity);
            UnityBleManager.getInstance()
                    .setConfigInfo(scanPeriod, connectTimeout);
        } else {
            BleManager.getInstance()
                    .init(activity, scanPeriod, connectTimeout);
        }
    }

    public void setUnityMessageCallback(UnityMessageCallback cb) {
        UnityMessage.setUnityMessageCallback(cb);
    }

    /**
     * Goes to BleManager whatever the flag holds, while setUnityMessageCallback goes to
     * UnityMessage.
     */
    public void setUnityMessageCallback2(BleMessageCallback cb) {
        BleManager.getInstance().setUnityMessageCallback(cb);
    }

    public int hasPermissions() {
        if (useNewManager.get()) {
            return UnityBleManager.getInstance().hasPermissions();
        } else {
            return BleManager.getInstance().hasPermissions();
        }
    }

    public void requestPermissions() {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().requestPermissions();
        } else {
            BleManager.getInstance().requestPermissions();
        }
    }

    public void openBluetooth() {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().openBluetooth();
        } else {
            BleManager.getInstance().openBluetooth();
        }
    }

    public void openGPS() {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().openGPS();
        } else {
            BleManager.getInstance().openGPS();
        }
    }

    public void startScan() {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().startScan();
        } else {
            BleManager.getInstance().startScan("");
        }
    }

    public void stopScan() {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().stopScan();
        } else {
            BleManager.getInstance().stopScan();
        }
    }

    public void connect(String mac) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().connect(mac);
        } else {
            BleManager.getInstance().connect(mac);
        }
    }


    public void disconnect(String mac) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().disconnect(mac);
        } else {
            BleManager.getInstance().disconnect(mac);
        }
    }

    public void requestMtu(String mac, int mtu) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().requestMtu(mac, mtu);
        } else {
            BleManager.getInstance().requestMtu(mac, mtu);
        }
    }

    public void writeCharacteristic(String mac, String serviceId, String characteristicId, byte[] data) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().writeCharacteristic(mac, serviceId, characteristicId, data);
        } else {
            BleManager.getInstance().writeCharacteristic(mac, serviceId, characteristicId, data);
        }
    }

    public void writeCharacteristic(String mac, String serviceId, String characteristicId, byte[] data, boolean writeWithNoRsp) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().writeCharacteristic(mac, serviceId, characteristicId, data, !writeWithNoRsp);
        } else {
            BleManager.getInstance().writeCharacteristic(mac, serviceId, characteristicId, data, writeWithNoRsp);
        }
    }

    public void readCharacteristic(String mac, String serviceId, String characteristicId) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().readCharacteristic(mac, serviceId, characteristicId);
        } else {
            BleManager.getInstance().readCharacteristic(mac, serviceId, characteristicId);
        }
    }

    public void subscribeCharacteristic(String mac, String serviceId, String characteristicId) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().subscribeCharacteristic(mac, serviceId, characteristicId);
        } else {
            BleManager.getInstance().subscribeCharacteristic(mac, serviceId, characteristicId);
        }
    }

    public void unsubscribeCharacteristic(String mac, String serviceId, String characteristicId) {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().unsubscribeCharacteristic(mac, serviceId, characteristicId);
        } else {
            BleManager.getInstance().unsubscribeCharacteristic(mac, serviceId, characteristicId);
        }
    }

    /**
     * Tears down only the manager the flag selects now; the other one is left as it is.
     */
    public void deInit() {
        if (useNewManager.get()) {
            UnityBleManager.getInstance().destroy();
        } else {
            BleManager.getInstance().deInit();
        }
    }
}
