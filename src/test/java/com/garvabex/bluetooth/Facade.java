package com.garvabex.bluetooth;

import cn.com.heaton.blelibrary.ble.BleManager;
import cn.com.heaton.blelibrary.ble.callback.BleMessageCallback;

import com.clj.fastble.UnityBleManager;
import com.unity3d.player.UnityPlayer;

/** TEMPORARY: routes like the facade until step 3 lets it compile. */
class Facade {
    private final boolean gray;

    Facade(boolean gray) {
        this.gray = gray;
    }

    void setUnityMessageCallback2(BleMessageCallback cb) {
        BleManager.getInstance().setUnityMessageCallback(cb);
    }

    void init(int scan, int connect) {
        if (gray) {
            UnityBleManager.getInstance().init(UnityPlayer.currentActivity);
            UnityBleManager.getInstance().setConfigInfo(scan, connect);
        } else {
            BleManager.getInstance().init(UnityPlayer.currentActivity, scan, connect);
        }
    }

    int hasPermissions() {
        return gray ? UnityBleManager.getInstance().hasPermissions() : BleManager.getInstance().hasPermissions();
    }

    void requestPermissions() {
        if (gray) UnityBleManager.getInstance().requestPermissions(); else BleManager.getInstance().requestPermissions();
    }

    void openBluetooth() {
        if (gray) UnityBleManager.getInstance().openBluetooth(); else BleManager.getInstance().openBluetooth();
    }

    void openGPS() {
        if (gray) UnityBleManager.getInstance().openGPS(); else BleManager.getInstance().openGPS();
    }

    void startScan() {
        if (gray) UnityBleManager.getInstance().startScan(); else BleManager.getInstance().startScan("");
    }

    void stopScan() {
        if (gray) UnityBleManager.getInstance().stopScan(); else BleManager.getInstance().stopScan();
    }

    void connect(String m) {
        if (gray) UnityBleManager.getInstance().connect(m); else BleManager.getInstance().connect(m);
    }

    void disconnect(String m) {
        if (gray) UnityBleManager.getInstance().disconnect(m); else BleManager.getInstance().disconnect(m);
    }

    void requestMtu(String m, int mtu) {
        if (gray) UnityBleManager.getInstance().requestMtu(m, mtu); else BleManager.getInstance().requestMtu(m, mtu);
    }

    void writeCharacteristic(String m, String s, String c, byte[] d) {
        if (gray) UnityBleManager.getInstance().writeCharacteristic(m, s, c, d); else BleManager.getInstance().writeCharacteristic(m, s, c, d);
    }

    void writeCharacteristic(String m, String s, String c, byte[] d, boolean noRsp) {
        if (gray) UnityBleManager.getInstance().writeCharacteristic(m, s, c, d, !noRsp); else BleManager.getInstance().writeCharacteristic(m, s, c, d, noRsp);
    }

    void readCharacteristic(String m, String s, String c) {
        if (gray) UnityBleManager.getInstance().readCharacteristic(m, s, c); else BleManager.getInstance().readCharacteristic(m, s, c);
    }

    void subscribeCharacteristic(String m, String s, String c) {
        if (gray) UnityBleManager.getInstance().subscribeCharacteristic(m, s, c); else BleManager.getInstance().subscribeCharacteristic(m, s, c);
    }

    void unsubscribeCharacteristic(String m, String s, String c) {
        if (gray) UnityBleManager.getInstance().unsubscribeCharacteristic(m, s, c); else BleManager.getInstance().unsubscribeCharacteristic(m, s, c);
    }

    void deInit() {
        if (gray) UnityBleManager.getInstance().destroy(); else BleManager.getInstance().deInit();
    }
}
