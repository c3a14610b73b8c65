/*
 * Manages one BLE GATT link at a time as a process-wide singleton. connect opens a link through
 * BluetoothDevice.connectGatt, and findServices fills a lookup map of characteristics that read,
 * write, subscribe and unsubscribe use. Those four requests and requestMtu are gated by gattTask,
 * so only one is outstanding at a time. Each of them arms a 5-second timeout on a single daemon
 * scheduler thread, which posts the timeout handler to the main thread. Results arrive in
 * coreGattCallback, which cancels the pending timeout and forwards the result to the caller's
 * callback. release closes the handle, clears every callback and the map, and shuts the scheduler
 * down; disconnect either releases at once or waits for the disconnected state change to do so.
 */
package com.clj.fastble.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleGattServiceCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.unity.BLEErrorCode;
import com.clj.fastble.utils.BleLog;
import com.clj.fastble.utils.BluetoothObserver;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙设备连接作用类 <p> 负责断开设备，设备连接，找服务，读写，订阅通知
 */
public class BleConnector {

    /**
     * Standard Client Characteristic Configuration descriptor UUID. subscribe and unsubscribe
     * write this descriptor to switch notifications or indications on the peripheral.
     */
    private final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Pending timeout futures, keyed by the timeout runnable's toString. connectRunnable and
     * gattRunnable therefore each have at most one entry, and scheduling a runnable again cancels
     * and replaces its entry.
     */
    private final Map<Object, ScheduledFuture<?>> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Created lazily by startTimeoutTask and shut down by release, so it is rebuilt on the first
     * timeout after each release.
     */
    private ScheduledExecutorService timeoutExecutor;

    /**
     * Handle of the current link, null between release and the next connect. coreGattCallback
     * compares incoming handles against it to tell the current link from superseded ones.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;
    /**
     * True from connect until the first state change of the current link or a disconnect. It makes
     * a repeated connect to the same address an error even before the system reports a connecting
     * state.
     */
    private boolean isConnecting = false;
    private BleReadCallback readCallback;
    private BleGattServiceCallback serviceCallback;
    private BleNotifyCallback notifyCallback;
    private BleGattCallback callback;
    private BluetoothObserver bluetoothObserver;
    /**
     * Kept here because the observer holds its callback only weakly.
     */
    private final BluetoothObserver.BleStatusCallback bluetoothStatusCallback = isOpen -> {
        // When the adapter reports it is off, the link is dropped the same way a caller's
        // disconnect would drop it.
        if (!isOpen) disconnect();
    };
    private BleMtuChangedCallback mtuChangedCallback;
    private BleWriteCallback writeCallback;

    /**
     * Which GATT request is outstanding. Any value other than NONE makes new requests fail with
     * RepeatRequest.
     */
    enum GATT_TASK {
        NONE, MTU, WRITE, READ, SUBSCRIBE, UNSUBSCRIBE
    }

    /**
     * Volatile because it is read and reset outside the lock: by gattRunnable on the main thread,
     * and by the GATT callbacks through cancelTimeoutTask.
     */
    private volatile GATT_TASK gattTask = GATT_TASK.NONE;


    /**
     * Timeout runnables are posted here, so timeout failures reach callers on the main thread
     * while GATT results arrive on the callback thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Characteristics from the last service discovery. Each key is the service UUID string
     * followed directly by the characteristic UUID string, both in the lowercase form
     * UUID.toString gives. For example, service 0000fff0-0000-1000-8000-00805f9b34fb and
     * characteristic 0000fff1-0000-1000-8000-00805f9b34fb give one 72-character key, and callers
     * must pass the UUIDs in that same form to find it.
     */
    private final Map<String, BluetoothGattCharacteristic> serviceMap = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that thread-safe.
     */
    private static class BleConnectorHolder {
        private static final BleConnector sBleConnector = new BleConnector();
    }

    private BleConnector() {
    }

    public static BleConnector getInstance() {
        return BleConnectorHolder.sBleConnector;
    }

    /**
     * Connects to one device, replacing any link to a different device. The result arrives later
     * through callback as onConnectSuccess, onConnectError or onDisConnected.
     */
    public synchronized void connect(Context context, BluetoothDevice bluetoothDevice, long timeout, BleGattCallback callback) {
        BleLog.i("准备连接BLE设备:" + bluetoothDevice.getAddress());
        // Same address as the current device: the call is refused with RepeatToConnect, passing
        // the state as the system code, if the earlier attempt is still running or the system does
        // not report the link as disconnected.
        if (this.bluetoothDevice != null && this.bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress())) {
            int connectState = getConnectState();
            BleLog.i("设备连接状态:" + connectState);
            if (isConnecting || connectState != BluetoothProfile.STATE_DISCONNECTED) {
                BleLog.e("设备重复连接");
                if (callback != null) {
                    callback.onConnectError(bluetoothDevice.getAddress(), BLEErrorCode.RepeatToConnect, connectState);
                }
                return;
            }
        } else {
            // A different device, or none yet: the old link is dropped first. If it is still up,
            // its later state change arrives with a handle that no longer matches bluetoothGatt
            // and is only closed.
            disconnect();
        }

        isConnecting = true;

        this.bluetoothDevice = bluetoothDevice;
        this.callback = callback;

        if (bluetoothObserver == null) bluetoothObserver = new BluetoothObserver(context);
        // Watches the adapter state for the life of this link; disconnect unregisters it.
        bluetoothObserver.registerReceiver(bluetoothStatusCallback);

        BleLog.i("连接设备中...");
        // autoConnect false asks for a direct attempt. State changes come back on
        // coreGattCallback.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, coreGattCallback);
        if (bluetoothGatt == null) {
            BleLog.e("连接设备失败");
            isConnecting = false;
            connectError(BLEErrorCode.FailToConnect, BluetoothProfile.STATE_CONNECTED);
            return;
        }

        // Arms the connect timeout. connectSuccess cancels it; otherwise connectRunnable reports
        // ConnectTimeOut after timeout milliseconds.
        startTimeoutTask(timeout, connectRunnable);
    }

    /**
     * Runs on the main thread when the connect timeout fires. connectError drops the link before
     * reporting.
     */
    private final Runnable connectRunnable = () -> {
        BleLog.i("连接任务超时");
        connectError(BLEErrorCode.ConnectTimeOut, BluetoothProfile.STATE_DISCONNECTED);
    };

    /**
     * Runs on the main thread when a GATT request gets no result within its 5 seconds. MTU and
     * write callers receive a failure with code 110. The gate is then reopened whatever the task
     * kind.
     */
    private final Runnable gattRunnable = () -> {
        BleLog.i("GATT任务超时");
        if (gattTask == GATT_TASK.MTU) {
            if (mtuChangedCallback != null) mtuChangedCallback.onSetMTUFailure(BLEErrorCode.UnknownError, 110);
        }

        if (gattTask == GATT_TASK.WRITE) {
            if (writeCallback != null) writeCallback.onWriteFailure(BLEErrorCode.UnknownError, 110);
        }

        gattTask = GATT_TASK.NONE;
    };
    /**
     * One callback object serves every link this instance opens. Results for the current link go
     * to whichever caller callbacks are stored in the fields at that moment.
     */
    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {

        /**
         * 状态变化回调
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A link that a later connect replaced only has its handle closed. The state and
            // callbacks belong to the new link.
            if (gatt != bluetoothGatt) {
                gatt.close();
                return;
            }
            BluetoothDevice device = gatt.getDevice();
            // Any state change of the current link ends the connecting phase, whatever the new
            // state is.
            isConnecting = false;
            BleLog.i("onConnectionStateChange 回调连接状态: " + newState);

            // The connect timeout is cancelled through connectSuccess only for a connected state
            // with GATT_SUCCESS. A connected state with any other status is reported as
            // DisconnectWithException, and the link is released, which also cancels the timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleLog.i("连接成功: " + device.getAddress());
                    connectSuccess();
                } else {
                    // 已连接但状态码异常
                    BleLog.e("连接异常成功? status=" + status);
                    if (callback != null) {
                        callback.onConnectError(bluetoothDevice.getAddress(), BLEErrorCode.DisconnectWithException, status);
                    }
                    release(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleLog.d("正常断开连接");
                    if (callback != null) {
                        callback.onDisConnected(device.getAddress());
                    }
                } else {
                    // 异常断开
                    BleLog.e("异常断开, status=" + status + ", device=" + device.getAddress());

                    // 通知上层：异常断开
                    if (callback != null) {
                        callback.onConnectError(bluetoothDevice.getAddress(), BLEErrorCode.DisconnectWithException, status);
                    }
                }

                // Every disconnected state releases the handle and all state, so the next connect
                // starts from nothing.
                release(gatt);
            }
        }

        /**
         * onServicesDiscovered：发现服务回调
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // The map is emptied on every discovery result but refilled only when a service
            // callback is set. Without one, later lookups miss and report CharacteristicNotFound.
            serviceMap.clear();
            if (null == serviceCallback) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleLog.i("发现服务失败,status=" + status);
                serviceCallback.onFindFail(gatt.getDevice().getAddress(), BLEErrorCode.ConnectDiscoverServiceError, status);
                return;
            }
            List<BluetoothGattService> services = gatt.getServices();
            if (services == null || services.isEmpty()) {
                BleLog.i("发现服务失败,status=" + status);
                serviceCallback.onFindFail(gatt.getDevice().getAddress(), BLEErrorCode.ConnectDiscoverServiceError, status);
                return;
            }
            for (BluetoothGattService service : services) {
                String serviceUuid = service.getUuid().toString();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    String characteristicUuid = characteristic.getUuid().toString();

                    // If the same service and characteristic UUID pair appears more than once, the
                    // first characteristic found is kept.
                    String key = serviceUuid + characteristicUuid;
                    if (!serviceMap.containsKey(key)) {
                        serviceMap.put(key, characteristic);
                    }
                }
            }
            BleLog.i("发现服务成功,服务数量:" + services.size());
            serviceCallback.onFindSuccess(gatt.getDevice().getAddress(), services);
        }

        /**
         * 订阅数据回调
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications and indications arrive here without touching gattTask or a timeout.
            // They keep reaching the caller until notifyCallback is cleared.
            BleLog.i("onCharacteristicChanged,订阅数据回调 " + characteristic.getStringValue(0));
            if (null != notifyCallback) {
                notifyCallback.onCharacteristicChanged(characteristic.getValue());
            }
        }

        /**
         * 订阅结果
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Cancelling gattRunnable also resets gattTask to NONE, so a caller may start its next
            // request from inside the callback below.
            cancelTimeoutTask(gattRunnable);
            BleLog.i("onDescriptorWrite,订阅相关回调 " + "status:" + status);
            // After unsubscribe, notifyCallback is null, so the descriptor result for that request
            // ends here without a report.
            if (null == notifyCallback) return;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifyFailure(BLEErrorCode.CharacteristicSubscribeError, status);
                return;
            }
            notifyCallback.onNotifySuccess();
        }

        /**
         * 写数据结果
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The gate is reopened before the caller hears the result, as in onDescriptorWrite.
            cancelTimeoutTask(gattRunnable);
            BleLog.i("onCharacteristicWrite,写入数据回调 " + "status:" + status);
            if (null == writeCallback) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeCallback.onWriteFailure(BLEErrorCode.CharacteristicWriteError, status);
                return;
            }
            writeCallback.onWriteSuccess();
        }

        /**
         * 读数据结果
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The gate is reopened first. The bytes handed on are the characteristic's stored
            // value, which holds what the peripheral returned.
            cancelTimeoutTask(gattRunnable);
            BleLog.i("onCharacteristicRead:,读取数据回调 " + characteristic.getStringValue(0) + " status:" + status);
            if (null == readCallback) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                readCallback.onReadFailure(BLEErrorCode.CharacteristicReadError, status);
                return;
            }
            readCallback.onReadSuccess(characteristic.getValue());
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

        }

        /**
         * 设置MTU结果
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // The reported mtu is passed on as is, without checking status.
            cancelTimeoutTask(gattRunnable);
            BleLog.i("onMtuChanged=" + mtu + " status:" + status);
            if (null == mtuChangedCallback) return;
            mtuChangedCallback.onMtuChanged(mtu);
        }

    };


    /**
     * Starts service discovery on the connected link; the result comes back through
     * onServicesDiscovered. Discovery is not gated by gattTask and has no timeout.
     */
    public synchronized void findServices(BleGattServiceCallback callback) {

        int connectState = getConnectState();
        if (connectState != BluetoothProfile.STATE_CONNECTED) {
            // bluetoothDevice can be null here after a release, so the address is guarded.
            if (callback != null) callback.onFindFail(bluetoothDevice == null ? null : bluetoothDevice.getAddress(), BLEErrorCode.PeripheralNotFound, connectState);
            return;
        }
        this.serviceCallback = callback;
        // Cleared now so that requests made while discovery runs miss, instead of using
        // characteristics from an earlier discovery.
        serviceMap.clear();
        BleLog.i("开始发现服务");
        if (!bluetoothGatt.discoverServices()) {//发现失败回去
            if (callback != null) callback.onFindFail(bluetoothDevice.getAddress(), BLEErrorCode.ConnectDiscoverServiceError, 0);
        }
    }

    /**
     * 设置传输MTU
     */
    public synchronized void requestMtu(int mtu, BleMtuChangedCallback callback) {
        // The gate check comes before the state check, so a busy link answers RepeatRequest
        // whatever its state.
        if (gattTask != GATT_TASK.NONE) {
            if (callback != null) callback.onSetMTUFailure(BLEErrorCode.RepeatRequest, 0);
            return;
        }

        int connectState = getConnectState();
        if (connectState != BluetoothProfile.STATE_CONNECTED) {
            if (callback != null) callback.onSetMTUFailure(BLEErrorCode.PeripheralNotFound, connectState);
            return;
        }

        BleLog.i("开始设置MTU:" + mtu);
        this.mtuChangedCallback = callback;
        // gattTask is set before startTimeoutTask, which keeps the value across its internal
        // cancel.
        gattTask = GATT_TASK.MTU;
        startTimeoutTask(5 * 1000, gattRunnable);

        boolean requestMtu = bluetoothGatt.requestMtu(mtu);
        BleLog.i("设置MTU结果:" + requestMtu + " 等待回调返回结果");
        if (requestMtu) return;

        // The stack refused the request. Cancelling the timeout also reopens the gate, and then
        // the caller hears UnknownError with code 0.
        cancelTimeoutTask(gattRunnable);
        if (callback != null) callback.onSetMTUFailure(BLEErrorCode.UnknownError, 0);
    }

    /**
     * 写数据
     *
     * @param withResponse true:WRITE_TYPE_DEFAULT ,false:WRITE_TYPE_NO_RESPONSE
     */
    public synchronized void write(String serviceUuid, String characteristicUuid, byte[] dataByte, boolean withResponse, BleWriteCallback callback) {
        if (gattTask != GATT_TASK.NONE) {
            if (callback != null) callback.onWriteFailure(BLEErrorCode.RepeatRequest, 0);
            return;
        }

        int connectState = getConnectState();
        if (connectState != BluetoothProfile.STATE_CONNECTED) {
            if (callback != null) callback.onWriteFailure(BLEErrorCode.CharacteristicWriteError, connectState);
            return;
        }

        // The lookup uses the key layout built in onServicesDiscovered, so findServices must have
        // succeeded on this link first.
        BluetoothGattCharacteristic characteristic = serviceMap.get(serviceUuid + characteristicUuid);
        if (characteristic == null) {
            if (callback != null) {
                BleLog.e("未找到匹配的特征值,serviceUUID:" + serviceUuid + " characteristicUUID:" + characteristicUuid);
                // A missing characteristic reports system code 1, unlike the 0 used when the stack
                // refuses a request.
                callback.onWriteFailure(BLEErrorCode.CharacteristicNotFound, 1);
            }
            return;
        }

        BleLog.i("开始写入数据:" + new String(dataByte));

        gattTask = GATT_TASK.WRITE;
        this.writeCallback = callback;
        startTimeoutTask(5 * 1000, gattRunnable);

        // Value and write type are stored on the characteristic before writeCharacteristic, which
        // sends whatever the characteristic holds. withResponse false selects
        // WRITE_TYPE_NO_RESPONSE.
        characteristic.setValue(dataByte);
        characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean write = bluetoothGatt.writeCharacteristic(characteristic);

        BleLog.i("写入数据结果:" + write + " 等待回调返回结果");
        if (write) return;

        // The stack refused the write: the gate is reopened and the caller gets
        // CharacteristicWriteError with code 0.
        cancelTimeoutTask(gattRunnable);
        if (callback != null) callback.onWriteFailure(BLEErrorCode.CharacteristicWriteError, 0);

    }

    /**
     * 读数据
     */
    public synchronized void read(String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        if (gattTask != GATT_TASK.NONE) {
            if (callback != null) callback.onReadFailure(BLEErrorCode.RepeatRequest, 0);
            return;
        }

        int connectState = getConnectState();
        if (connectState != BluetoothProfile.STATE_CONNECTED) {
            if (callback != null) callback.onReadFailure(BLEErrorCode.CharacteristicReadError, connectState);
            return;
        }

        BluetoothGattCharacteristic characteristic = serviceMap.get(serviceUuid + characteristicUuid);
        if (characteristic == null) {
            if (callback != null) {
                BleLog.e("未找到匹配的特征值,serviceUUID:" + serviceUuid + " characteristicUUID:" + characteristicUuid);
                callback.onReadFailure(BLEErrorCode.CharacteristicNotFound, 1);
            }
            return;
        }

        BleLog.i("开始读取数据");

        // The read result is taken in onCharacteristicRead from the characteristic's stored value.
        gattTask = GATT_TASK.READ;
        this.readCallback = callback;
        startTimeoutTask(5 * 1000, gattRunnable);

        boolean read = bluetoothGatt.readCharacteristic(characteristic);

        BleLog.i("读取数据结果:" + read + " 等待回调返回结果");
        if (read) return;

        cancelTimeoutTask(gattRunnable);
        if (callback != null) callback.onReadFailure(BLEErrorCode.CharacteristicReadError, 0);
    }

    /**
     * 订阅通知 <p> note：必须设置了descriptor以后，才可以收到数据
     */
    public synchronized void subscribe(String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        if (gattTask != GATT_TASK.NONE) {
            if (callback != null) callback.onNotifyFailure(BLEErrorCode.RepeatRequest, 0);
            return;
        }
        int connectState = getConnectState();
        if (connectState != BluetoothProfile.STATE_CONNECTED) {
            if (callback != null) callback.onNotifyFailure(BLEErrorCode.CharacteristicSubscribeError, connectState);
            return;
        }

        BleLog.i("开始订阅数据,serviceUUID:" + serviceUuid + " characteristicUUID:" + characteristicUuid);
        BluetoothGattCharacteristic characteristic = serviceMap.get(serviceUuid + characteristicUuid);

        if (characteristic == null) {
            if (callback != null) {
                BleLog.e("未找到匹配的特征值,serviceUUID:" + serviceUuid + " characteristicUUID:" + characteristicUuid);
                callback.onNotifyFailure(BLEErrorCode.CharacteristicNotFound, 1);
            }
            return;
        }

        // The local enable lets the stack deliver incoming values to onCharacteristicChanged. The
        // descriptor write below asks the peripheral to start sending them.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            BleLog.e("Failed to enable notification locally");
            if (callback != null) callback.onNotifyFailure(BLEErrorCode.CharacteristicSubscribeError, 0);
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
        if (descriptor == null) {
            BleLog.e("CCCD descriptor not found!");
            if (callback != null) callback.onNotifyFailure(BLEErrorCode.NoDescriptors_Android, 0);
            return;
        }

        int props = characteristic.getProperties();
        byte[] cccdValue;
        // Indication wins when both bits are set. For example, properties with both
        // PROPERTY_NOTIFY and PROPERTY_INDICATE write ENABLE_INDICATION_VALUE. With neither bit
        // the characteristic cannot push data, and NoValidDescriptor_Android is reported.
        if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            cccdValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            cccdValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            BleLog.e("Characteristic does not support notify or indicate");
            if (callback != null) callback.onNotifyFailure(BLEErrorCode.NoValidDescriptor_Android, 0);
            return;
        }

        // The gate is set only after every check passes, so each early return above leaves it at
        // NONE.
        gattTask = GATT_TASK.SUBSCRIBE;
        this.notifyCallback = callback;
        startTimeoutTask(5 * 1000, gattRunnable);

        descriptor.setValue(cccdValue);
        boolean write = bluetoothGatt.writeDescriptor(descriptor);
        BleLog.i("订阅数据结果:" + write + " 等待回调返回结果");
        if (write) return;

        cancelTimeoutTask(gattRunnable);
        if (callback != null) callback.onNotifyFailure(BLEErrorCode.CharacteristicSubscribeError, 0);
    }

    /**
     * 【主动退订】显式取消指定特征的订阅
     *
     * @param serviceUuid        服务 UUID
     * @param characteristicUuid 特征 UUID
     */
    public synchronized boolean unsubscribe(String serviceUuid, String characteristicUuid) {

        // Cleared before any check, so incoming data stops reaching the old listener even when
        // this method returns false.
        notifyCallback = null;

        if (gattTask != GATT_TASK.NONE) return false;

        int connectState = getConnectState();
        if (connectState != BluetoothProfile.STATE_CONNECTED) return false;

        BleLog.i("开始取消订阅数据,serviceUUID:" + serviceUuid + " characteristicUUID:" + characteristicUuid);

        BluetoothGattCharacteristic characteristic = serviceMap.get(serviceUuid + characteristicUuid);
        if (characteristic == null) {
            BleLog.e("未找到匹配的特征值, serviceUUID:" + serviceUuid + " characteristicUUID:" + characteristicUuid);
            return false;
        }

        // 本地禁用通知
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, false)) {
            BleLog.w("Failed to disable notification locally (may be harmless)");
            // 继续执行远端退订
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
        if (descriptor == null) {
            BleLog.e("CCCD descriptor not found during unsubscribe!");
            return false;
        }

        // DISABLE_NOTIFICATION_VALUE clears the descriptor, which turns off both notify and
        // indicate.
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        gattTask = GATT_TASK.UNSUBSCRIBE;
        startTimeoutTask(5 * 1000, gattRunnable);

        boolean write = bluetoothGatt.writeDescriptor(descriptor);
        BleLog.i("取消订阅数据结果: " + write + "，等待回调");

        if (!write) {
            cancelTimeoutTask(gattRunnable);
            gattTask = GATT_TASK.NONE;
        }

        // True only means the stack accepted the request. Its result reaches onDescriptorWrite,
        // which just reopens the gate because notifyCallback is already null.
        return write;
    }

    /**
     * Runs on the GATT callback thread when the current link reports connected with success.
     * Services are not discovered here; the caller must call findServices next.
     */
    private synchronized void connectSuccess() {
        cancelTimeoutTask(connectRunnable);
        if (null != callback) callback.onConnectSuccess(bluetoothDevice.getAddress());
    }

    /**
     * Drops the link first, then reports code and sysCode to the stored callback.
     */
    private synchronized void connectError(int code, int sysCode) {
        disconnect();
        if (null != callback)
            callback.onConnectError(bluetoothDevice.getAddress(), code, sysCode);
    }

    /**
     * With no link, this only unregisters the adapter observer and cancels both timeouts.
     */
    public synchronized void disconnect() {

        if (null != bluetoothObserver) bluetoothObserver.unregisterReceiver();
        cancelTimeoutTask(connectRunnable);
        cancelTimeoutTask(gattRunnable);

        if (bluetoothGatt == null) return;

        int connectState = getConnectState();
        // No live or pending link means no state change will come back, so resources are released
        // now.
        if (!isConnecting && connectState != BluetoothProfile.STATE_CONNECTED && connectState != BluetoothProfile.STATE_CONNECTING) {
            release(bluetoothGatt);
            return;
        }

        BleLog.i("断开设备连接");
        // Otherwise the stack is asked to disconnect. release runs when onConnectionStateChange
        // reports the disconnected state.
        bluetoothGatt.disconnect();
        isConnecting = false;

    }

    /**
     * Called from the GATT callback thread and from synchronized methods. Synchronized, so the
     * executor is never shut down between a GATT operation's check and its schedule.
     */
    private synchronized void release(BluetoothGatt gatt) {
        // 系统资源必须释放，无论连接状态如何
        if (gatt != null) {
            BleLog.i("释放连接的设备");
            gatt.close();
        }

        // 清理所有状态
        gattTask = GATT_TASK.NONE;
        // Handle, device and every caller callback are dropped, so late results from a closed link
        // find no listener.
        serviceMap.clear();
        bluetoothGatt = null;
        bluetoothDevice = null;
        callback = null;
        serviceCallback = null;
        mtuChangedCallback = null;
        readCallback = null;
        writeCallback = null;
        notifyCallback = null;

        // Shuts the timeout thread down, waiting up to 1 second. With its timeouts cancelled it
        // ends at once. startTimeoutTask creates a new executor on next use.
        cancelTimeoutTask(connectRunnable);
        cancelTimeoutTask(gattRunnable);
        if (timeoutExecutor != null && !timeoutExecutor.isShutdown()) {
            timeoutExecutor.shutdown();
            try {
                if (!timeoutExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    timeoutExecutor.shutdownNow();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }


    /**
     * Returns BluetoothProfile.STATE_DISCONNECTED when there is no handle or device or when the
     * query throws. Callers therefore see such cases as disconnected.
     */
    public int getConnectState() {
        // Queries the system BluetoothManager on each call instead of keeping a cached flag.
        if (bluetoothGatt == null || bluetoothDevice == null) return BluetoothProfile.STATE_DISCONNECTED;
        try {
            return BleManager.getInstance().getBluetoothManager().getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
        } catch (SecurityException | NullPointerException e) {
            BleLog.w("getConnectState failed," + e.getMessage());
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }


    private void startTimeoutTask(long timeout, Runnable timeoutRunnable) {

        // A shut-down executor accepts no tasks, so a fresh single thread is made. It is a daemon
        // thread, so it does not keep the process alive.
        if (timeoutExecutor == null || timeoutExecutor.isShutdown()) {
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread t = new Thread(runnable, "BleConnector-Timeout");
                t.setDaemon(true);
                return t;
            });
        }

        // For gattRunnable this cancel also sets gattTask back to NONE, so the task assigned just
        // before startTimeoutTask is put back and stays set while the operation is pending.
        GATT_TASK task = gattTask;
        cancelTimeoutTask(timeoutRunnable);
        gattTask = task;

        // The scheduled job only posts the runnable to the main thread and removes its own entry.
        // The runnable's work happens on the main thread.
        ScheduledFuture<?> future = timeoutExecutor.schedule(() -> {
            mMainHandler.post(timeoutRunnable);
            timeoutTasks.remove(timeoutRunnable.toString());
        }, timeout, TimeUnit.MILLISECONDS);

        timeoutTasks.put(timeoutRunnable.toString(), future);
    }

    /**
     * Undoes both stages of a timeout: the pending scheduled job and a post already queued on the
     * main thread. Given gattRunnable, it also reopens the gate even when nothing is pending.
     */
    private void cancelTimeoutTask(Runnable runnable) {
        if (runnable == null) return;

        if (runnable == gattRunnable) {
            gattTask = GATT_TASK.NONE;
        }

        if (mMainHandler != null) {
            mMainHandler.removeCallbacks(runnable);
        }

        ScheduledFuture<?> future = timeoutTasks.remove(runnable.toString());
        if (future != null && !future.isDone()) {
            // false lets a job that has already started run to its end rather than interrupting
            // it.
            future.cancel(false);
        }
    }
}
