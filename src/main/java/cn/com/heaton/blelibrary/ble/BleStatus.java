package cn.com.heaton.blelibrary.ble;

/**
 * 包名 cn.com.heaton.blelibrary.ble
 */
public class BleStatus {

    /**
     * These codes are numbered apart from PermissionUtils, where NOT_SUPPORT_BLE is 4.
     */
    public static final int OPEN = 0;                 //手机外设功能开启
    public static final int CLOSE = 1;                 //手机外设功能关闭
    public static final int NOT_AVAILABLE = 2;         //手机无法使用外设功能
    public static final int NOT_SUPPORT_BLE = 3;        //不支持BLE

}
