/*
 * Turns BLE events into JSON and sends them to Unity as strings of the form eventName~json. Each
 * notify method builds a JSONObject and adds an error object when a BLEError is given, then passes
 * the result to notifyUnity. notifyUnity forwards the string to the optional static callback and
 * always to the Unity object BLEReceiver through UnityPlayer.UnitySendMessage.
 * buildPermissionError converts a permission outcome into a BLEError for the permission and scan
 * reports.
 */
package com.clj.fastble.unity;

import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityMessage {
    /**
     * These names form the part before "~" in each message sent to Unity.
     */
    private final static String MSG_PERMISSION_RESULT = "requestPermissions";
    private final static String MSG_SCANNING_DEVICE = "discoveredDevice";
    private final static String MSG_SCAN_RESULT = "discoveredDeviceResult";
    private final static String MSG_CONNECT_RESULT = "onConnectResult";
    private final static String MSG_CONNECT_STATUS = "onConnectionChanged";
    private final static String MSG_DISCOVER_SERVICE = "discoverCharacteristic";
    private final static String MSG_MTU_RESULT = "onMTUResult";
    private final static String MSG_WRITE_RESULT = "onWriteResult";
    private final static String MSG_READ_RESULT = "onReadResult";
    private final static String MSG_SUBSCRIBE_RESULT = "onSubscribeResult";
    private final static String MSG_DATA_CHANGED = "onDataChanged";


    /**
     * A single static receiver shared by every notify call; when it is null, messages go only
     * through UnityPlayer.
     */
    private static UnityMessageCallback callback;

    /**
     * requestType tells Unity what to request next: 1 for permissions, 2 for Bluetooth and 3 for
     * GPS. For example NO_OPEN_BLUETOOTH gives isGranted false, requestType 2 and an error with
     * code 1003 and sysCode 0. Any exception is swallowed and nothing is sent.
     */
    public static void notifyPermission(PermissionsResult result) {
        try {
            JSONObject json = new JSONObject();
            if (result == PermissionsResult.PERMISSIONS_GRANTED) {
                json.put("isGranted", true);
            } else {
                json.put("isGranted", false);
                // All three denial variants, the ordinary one and both permanent ones, share
                // request type 1.
                if (result == PermissionsResult.PERMISSIONS_DENIED || result == PermissionsResult.PERMISSIONS_LOCATION_DENIED || result == PermissionsResult.PERMISSIONS_NEARBY_DENIED) {
                    json.put("requestType", 1);
                } else if (result == PermissionsResult.NO_OPEN_BLUETOOTH) {
                    json.put("requestType", 2);
                } else if (result == PermissionsResult.NOT_OPEN_GPS) {
                    json.put("requestType", 3);
                } else {
                    // NONE and the two not-supported results fall here, since there is nothing the
                    // user can grant.
                    json.put("requestType", -1);
                }
                BLEError error = buildPermissionError(result);
                json.put("error", error.toJson());
            }
            notifyUnity(MSG_PERMISSION_RESULT, json.toString());
        } catch (Exception e) {
        }
    }

    public static void notifyScanning(String deviceName, String macAddress) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", deviceName);
            json.put("address", macAddress);
            notifyUnity(MSG_SCANNING_DEVICE, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scan errors reuse the permission mapping and are sent as discoveredDeviceResult with only an
     * error key.
     */
    public static void notifyScanError(PermissionsResult result) {
        BLEError error = buildPermissionError(result);
        notifyScanError(error);
    }

    public static void notifyScanError(BLEError error) {
        try {
            JSONObject json = new JSONObject();
            json.put("error", error.toJson());
            notifyUnity(MSG_SCAN_RESULT, json.toString());
        } catch (Exception e) {
        }
    }

    public static void notifyConnectResult(String deviceUUID, BLEError error) {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceUUID", deviceUUID);
            // Success is shown by the missing error key; the same pattern holds in the MTU, write,
            // read and subscribe results.
            if (error != null) {
                json.put("error", error.toJson());
            }
            notifyUnity(MSG_CONNECT_RESULT, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyConnectionChanged(String deviceUUID, boolean isConnected) {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceUUID", deviceUUID);
            // Status 1 means connected and 2 means disconnected.
            json.put("status", isConnected ? 1 : 2);
            notifyUnity(MSG_CONNECT_STATUS, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyGattServices(String serviceUuid, List<String> characteristics) {
        try {
            JSONObject json = new JSONObject();
            json.put("serviceUuid", serviceUuid);
            JSONArray array = new JSONArray();
            // Characteristics keep their list order. A null list throws inside the try, so nothing
            // is sent.
            for (String item : characteristics) {
                array.put(item);
            }
            json.put("characteristics", array);
            notifyUnity(MSG_DISCOVER_SERVICE, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyMTUResult(int mtu, BLEError error) {
        try {
            JSONObject json = new JSONObject();
            json.put("mtu", mtu);
            if (error != null) {
                json.put("error", error.toJson());
            }
            notifyUnity(MSG_MTU_RESULT, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyWriteResult(BLEError error) {
        try {
            JSONObject json = new JSONObject();
            if (error != null) {
                json.put("error", error.toJson());
            }
            notifyUnity(MSG_WRITE_RESULT, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyReadResult(byte[] data, BLEError error) {
        try {
            JSONObject json = new JSONObject();
            // Null data leaves out the data key. NO_WRAP keeps newlines out of the JSON string;
            // for example the bytes 0x01 0x02 encode to "AQI=".
            if (data != null) {
                String text = Base64.encodeToString(data, Base64.NO_WRAP);
                json.put("data", text);
            }
            if (error != null) {
                json.put("error", error.toJson());
            }
            notifyUnity(MSG_READ_RESULT, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifySubscribeResult(BLEError error) {
        try {
            JSONObject json = new JSONObject();
            if (error != null) {
                json.put("error", error.toJson());
            }
            notifyUnity(MSG_SUBSCRIBE_RESULT, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyDataChange(byte[] data) {
        try {
            JSONObject json = new JSONObject();
            if (data != null) {
                String text = Base64.encodeToString(data, Base64.NO_WRAP);
                json.put("data", text);
            }
            notifyUnity(MSG_DATA_CHANGED, json.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Sets the code and message for each result. PERMISSIONS_GRANTED reaches the default branch
     * and keeps code -1 and an empty message. sysCode stays 0 in every case. For example
     * PERMISSIONS_NEARBY_DENIED gives code 1006.
     */
    public static BLEError buildPermissionError(PermissionsResult result) {
        BLEError error = new BLEError();
        switch (result) {
            case NOT_SUPPORT_BL:// 设备不支持蓝牙
                error.code = BLEErrorCode.NotAvailable_Android;
                error.message = "设备缺失蓝牙模块";
                break;
            case NOT_SUPPORT_BLE:// 该设备不支持低功耗蓝牙
                error.code = BLEErrorCode.NotSupportBLE;
                error.message = "设备不支持低功耗蓝牙";
                break;
            case PERMISSIONS_DENIED:// 未授权
                error.code = BLEErrorCode.NotRequestPermission;
                error.message = "未授权";
                break;
            // Both permanent denials map to the same code, so Unity cannot tell location from
            // nearby devices by the code alone.
            case PERMISSIONS_LOCATION_DENIED:// 永久拒绝定位权限
            case PERMISSIONS_NEARBY_DENIED:// 永久拒绝蓝牙权限
                error.code = BLEErrorCode.PermissionDenied;
                error.message = "永久拒绝权限";
                break;
            case NO_OPEN_BLUETOOTH:// 未打开蓝牙开关
                error.code = BLEErrorCode.NotOpen;
                error.message = "蓝牙开关未打开";
                break;
            case NOT_OPEN_GPS:// GPS功能未打开
                error.code = BLEErrorCode.NotOpenGPS_Android;
                error.message = "GPS开关未打开";
                break;
            case NONE:// 没有初始化
                error.code = BLEErrorCode.NotInit;
                error.message = "没有初始化";
                break;
            default:
                break;
        }
        return error;
    }

    public static void setUnityMessageCallback(UnityMessageCallback callback) {
        UnityMessage.callback = callback;
    }

    /**
     * For example notifyConnectionChanged("X", true) sends
     * onConnectionChanged~{"deviceUUID":"X","status":1}. When a callback is set, the same string
     * goes out by both paths.
     */
    private static void notifyUnity(String eventName, String contentText) {
        String message = eventName + "~" + contentText;
        if (callback != null) {
            callback.sendMessage("OnReceiveMessage", message);
        }
        UnityPlayer.UnitySendMessage("BLEReceiver", "OnReceiveMessage", message);
    }

    /**
     * Log text is sent as it is, without an event prefix or JSON wrapping, to the OnReceiveLog
     * method.
     */
    public static void notifyLog(String message) {
        if (callback != null) {
            callback.sendMessage("OnReceiveLog", message);
        }
        UnityPlayer.UnitySendMessage("BLEReceiver", "OnReceiveLog", message);
    }
}
