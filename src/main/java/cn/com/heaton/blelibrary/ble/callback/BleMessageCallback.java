package cn.com.heaton.blelibrary.ble.callback;

public interface BleMessageCallback {
    /**
     * UnityBluetoothManager.setUnityMessageCallback2 hands this to BleManager; all three arguments
     * are strings.
     */
    void sendMessage(String action, String code, String msg);
}
