/*
 * Integer error codes placed in BLEError.code and reported to Unity. The thousands digit gives the
 * group: 1xxx are states found before or during setup, 2xxx are scan errors, 3xxx are general
 * operation errors, 4xxx are connection errors and 5xxx are characteristic errors. The _Android
 * and _IOS suffixes mark codes that apply to one platform. UnityMessage.buildPermissionError maps
 * permission outcomes onto the 1xxx codes, for example a permanent denial onto PermissionDenied
 * (1006). Because the codes share one numeric space with distinct ranges, a new code should go in
 * its group's range so that it cannot collide with another.
 */
package com.clj.fastble.unity;

public interface BLEErrorCode {

    // 初始化前错误
    /**
     * 未初始化
     */
    int NotInit = 1000;
    /**
     * 未请求权限
     */
    int NotRequestPermission = 1001;
    /**
     * 不支持蓝牙
     */
    int NotSupportBLE = 1002;
    /**
     * 蓝牙未打开
     */
    int NotOpen = 1003;
    /**
     * 设备蓝牙不可用
     */
    int NotAvailable_Android = 1004;
    /**
     * 系统正在恢复蓝牙服务
     */
    int SystemResetting_IOS = 1005;
    /**
     * 永久拒绝权限, Android定位，IOS蓝牙或通知
     */
    int PermissionDenied = 1006;
    /**
     * iOS权限被家长控制拒绝
     */
    int PermissionRestricted_IOS = 1007;
    /**
     * gps未打开
     */
    int NotOpenGPS_Android = 1008;

    // 扫描时错误
    /**
     * 重复开启扫描
     */
    int RepeatToStartScan = 2000;
    /**
     * 扫描超时
     */
    int ScanTimedOut = 2001;
    /**
     * Android系统启动扫描失败
     */
    int ScanFailed = 2002;

    // 其它蓝牙操作错误
    /**
     * 未找到设备
     */
    int PeripheralNotFound = 3000;
    /**
     * 未找到特征值
     */
    int CharacteristicNotFound = 3001;
    /**
     * 重复请求
     */
    int RepeatRequest = 3002;
    /**
     * 未知错误
     */
    int UnknownError = 3003;

    // 连接时错误
    /**
     * 重复连接
     */
    int RepeatToConnect = 4000;
    /**
     * 连接失败
     */
    int FailToConnect = 4001;
    /**
     * 连接超时
     */
    int ConnectTimeOut = 4002;
    /**
     * Android堆栈发现服务失败
     */
    int ConnectDiscoverServiceError = 4003;
    /**
     * 意外断开连接
     */
    int DisconnectWithException = 4004;


    // 操作特征值错误

    /**
     * 订阅失败
     */
    int CharacteristicSubscribeError = 5000;
    /**
     * 发送数据错误
     */
    int CharacteristicWriteError = 5001;
    /**
     * 读取数据错误
     */
    int CharacteristicReadError = 5002;
    /**
     * Android没有Descriptor
     */
    int NoDescriptors_Android = 5003;
    /**
     * Android没有有效的Descriptor
     */
    int NoValidDescriptor_Android = 5004;

}
