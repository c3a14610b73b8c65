/*
 * Each test runs twice, once with a user the gray config leaves out and once with a user it lists.
 * sent() reads Unity's replies from whichever channel that run uses. setUp clears static
 * singletons, puts the shadow device into a working state, publishes the gray config on a local
 * server, and calls init twice so the fetched switch takes effect. The connect helper builds one
 * service on a shadow device, connects through a facade and reports the link as up. assertSent
 * compares the replies and then clears them, so each check covers only the messages since the
 * previous one.
 */
package com.garvabex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import cn.com.heaton.blelibrary.ble.BleManager;
import cn.com.heaton.blelibrary.ble.utils.PreferenceUtils;

import com.clj.fastble.UnityBleManager;
import com.clj.fastble.connect.BleConnector;
import com.clj.fastble.unity.UnityMessage;
import com.garvabex.configCenter.AbsConfigManager;
import com.garvabex.configCenter.HTConfigManager;
import com.garvabex.localserver.LocalServer;
import com.garvabex.widget.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Unity's Bluetooth calls through the facade, on the old back end (gray switch off, answers
 * through BleMessageCallback) and on the new one (gray switch on, answers through
 * UnitySendMessage), with Robolectric's Bluetooth shadows as the device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnityBluetoothManagerTest {
    /**
     * Address of the default device; the tests that need a second link use the address ending in
     * 02.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Service and characteristic UUIDs offered by the device that connect(Consumer, String)
     * builds.
     */
    static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * These three are granted in setUp and denied by the permission tests; the new back end must
     * request exactly these.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Both values are passed to init. The scan test reaches the timeout after exactly SCAN ms of
     * looper time, and the connect timeout tests use SCAN / 2 as their wall-clock bound.
     */
    static final int SCAN = 8000;
    static final int CONNECT = 300;
    /**
     * Users 10086 and 10087 are listed here, and user() picks between them and an unlisted user.
     * The single quotes become double quotes through the replace.
     */
    static final String GRAY_CONFIG = "{'bluetooth':{'rate':['0-99'],'all':false,'userIds':'10086,10087','classIds':'class7'}}"
            .replace('\'', '"');

    /**
     * Parameter values in run order, false then true; each run is named gray=false or gray=true.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "gray={0}")
    public static Collection<Object[]> backEnds() {
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    private final boolean gray;
    /**
     * Replies from the old back end's callback, each as action~msg; sent() returns this list only
     * when gray is false.
     */
    private final List<String> messages = new ArrayList<>();
    private Application app;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private BluetoothAdapter adapter;
    private LocalServer server;
    private UnityBluetoothManager manager;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    public UnityBluetoothManagerTest(boolean gray) {
        this.gray = gray;
    }

    @Before
    public void setUp() throws Exception {
        // Static fields still holding the previous test's device, callbacks and config managers
        // are reset before anything else is built.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        // UnityPlayer gets this test's activity, and its recorded messages are emptied so the gray
        // run's sent() starts empty.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.sentMessages.clear();
        // Default state for every test: adapter on, BLE feature present, permissions granted and
        // location on. hasPermissions reports 0 in this state.
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        location(true);
        server = LocalServer.start();
        // The same config is published under both app ids, so the fetch finds it under either id.
        for (String appId : new String[]{"APP_ID_PLACEHOLDER", "CONFIG_APP_ID_PLACEHOLDER"}) {
            server.configCenter.publish(appId, "android", GRAY_CONFIG);
        }
        manager = UnityBluetoothManager.getInstance();
        manager.setUnityMessageCallback2((action, code, msg) -> {
            // code is "0" on success, else the error's code
            String error = msg.replaceAll(".*\"error\":\\{\"code\":(-?\\d+).*", "$1");
            assertEquals(error.equals(msg) ? "0" : error, code);
            messages.add(action + "~" + msg);
        });
        // Before the first init the config is unknown and nothing is stored; init fetches it, and
        // the switch then set applies from the next init.
        manager.setGrayInfo(user(), "class1");
        manager.init(SCAN, CONNECT);
        // Waits until the first init's fetch has stored userIds. Without this wait the second init
        // could run before the switch is known.
        UnityHost.waitFor(() -> HTConfigManager.getInstance().getRealConfig("bluetooth", "userIds") != null);
        manager.setGrayInfo(user(), "class1");
        manager.init(SCAN, CONNECT);
        // Runs the main-looper tasks that init posted before any test begins.
        idle();
    }

    /** A user the gray config lists, or one it doesn't. */
    private String user() {
        // 10086 appears in the config's userIds, and 10088 does not.
        return gray ? "10086" : "10088";
    }

    @After
    public void tearDown() throws Exception {
        // BleConnector is a process-wide instance, so it is disconnected here in addition to
        // deInit.
        manager.deInit();
        BleConnector.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void hasPermissionsGivesTheState() {
        // Observed codes: 0 when all is well, 6 with location off, 5 with Bluetooth also off, 1
        // with permissions denied as well. Each step keeps the earlier failures in place, so the
        // results show which check takes precedence.
        assertEquals(0, manager.hasPermissions());
        location(false);
        assertEquals(6, manager.hasPermissions());
        adapter.disable();
        assertEquals(5, manager.hasPermissions());
        shadowOf(app).denyPermissions(PERMISSIONS);
        assertEquals(1, manager.hasPermissions());
    }

    @Test
    public void requestPermissionsAsksTheSystemThenSendsToTheSettings() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        manager.requestPermissions();
        idle();
        int[] denied = {-1, -1, -1};
        // The new back end asks through the activity. The old one asks through a fragment tagged
        // PermissionFragment and is answered with request code 1234. Both get an all-denied
        // result.
        if (gray) {
            assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS, denied);
        } else {
            ((android.app.Fragment) activity.getFragmentManager().findFragmentByTag("PermissionFragment"))
                    .onRequestPermissionsResult(1234, PERMISSIONS, denied);
        }
        idle();
        // An all-denied answer is reported as a permanent denial with code 1006, after which
        // hasPermissions gives 7.
        assertSent("requestPermissions~{'isGranted':false,'requestType':1,'error':{'code':1006,'sysCode':0,'message':'永久拒绝权限'}}");
        assertEquals(7, manager.hasPermissions());

        // After a permanent denial the request opens the app's settings screen instead of the
        // system dialog. The granted reply is expected once permissions are granted and the
        // activity resumes.
        manager.requestPermissions();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(PERMISSIONS);
        controller.pause().resume();
        assertSent("requestPermissions~{'isGranted':true}");
    }

    @Test
    public void openBluetoothAndGpsOpenTheSystemScreens() {
        // With the adapter off, openBluetooth starts the enable request for a result. Resuming
        // while the adapter is still off reports code 1003 with requestType 2.
        adapter.disable();
        manager.openBluetooth();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, startedAction());
        controller.pause().resume();
        assertSent("requestPermissions~{'isGranted':false,'requestType':2,'error':{'code':1003,'sysCode':0,'message':'蓝牙开关未打开'}}");

        adapter.enable();
        location(false);
        // openGPS opens the location settings screen. Location is turned on before the resume, so
        // the reply reports the permission as granted.
        manager.openGPS();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedAction());
        location(true);
        controller.pause().resume();
        assertSent("requestPermissions~{'isGranted':true}");
    }

    @Test
    public void scanReportsEachDeviceOnceUntilStoppedOrTimedOut() {
        // Two results are queued and then a third sighting of the named device arrives with a new
        // rssi. The repeat must not add a message, so exactly two are sent, and the unnamed
        // device's JSON has no name key.
        BluetoothDevice named = adapter.getRemoteDevice(MAC);
        shadowOf(named).setName("Dev1");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(new ScanResult(named, null, -50, 0L));
        shadowOf(scanner).addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), null, -60, 0L));
        manager.startScan();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(named, null, -40, 0L));
        assertTrue(sent().containsAll(Arrays.asList(quote(
                "discoveredDevice~{'name':'Dev1','address':'" + MAC + "'}",
                "discoveredDevice~{'address':'AA:BB:CC:DD:EE:02'}"))));
        assertEquals(2, sent().size());
        // stopScan must unregister the scan callback.
        manager.stopScan();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        clear();
        // The restarted scan reports the two queued devices again, so the count is 2 until the
        // timeout. The last 100 ms then add the 2001 result and remove the callback.
        manager.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SCAN - 100));
        assertEquals(2, sent().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(quote("discoveredDeviceResult~{'error':{'code':2001,'sysCode':0,'message':''}}")[0],
                sent().get(2));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectDiscoversServicesAndDisconnect() {
        // Connecting reports success, then the discovered service with its one characteristic,
        // then status 1. Disconnecting reports status 2 and closes the GATT.
        connect();
        assertSent("onConnectResult~{'deviceUUID':'" + MAC + "'}",
                "discoverCharacteristic~{'serviceUuid':'" + SERVICE + "','characteristics':['" + CHAR + "']}",
                "onConnectionChanged~{'deviceUUID':'" + MAC + "','status':1}");
        manager.disconnect(MAC);
        assertSent("onConnectionChanged~{'deviceUUID':'" + MAC + "','status':2}");
        assertTrue(shadowOf(gatt).isClosed());
        // An address that is not a MAC fails with 3000 and still reports status 2.
        manager.connect("not a mac");
        assertSent("onConnectResult~{'deviceUUID':'not a mac','error':{'code':3000,'sysCode':0,'message':''}}",
                "onConnectionChanged~{'deviceUUID':'not a mac','status':2}");
        // Bluetooth switched off drops the link, also after a garbage collection
        connect();
        clear();
        // System.gc runs until the weak reference clears, or at most ten times. Anything the
        // manager holds only weakly is then collected before the broadcast.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        for (int i = 0; i < 10 && collected.get() != null; i++) {
            System.gc();
        }
        adapter.disable();
        // The STATE_OFF broadcast is sent explicitly, and idle lets its receivers run before the
        // check.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertSent("onConnectionChanged~{'deviceUUID':'" + MAC + "','status':2}");
    }

    @Test
    @Config(shadows = NoGattDevice.class)
    public void connectWithNoHandleFailsAgainNotAsARepeat() {
        // Two rounds: the second connect must fail with the same 4001 and sysCode 2, rather than
        // being treated as an attempt already under way.
        for (int i = 0; i < 2; i++) {
            manager.connect(MAC);
            assertSent("onConnectResult~{'deviceUUID':'" + MAC + "','error':{'code':4001,'sysCode':2,'message':''}}",
                    "onConnectionChanged~{'deviceUUID':'" + MAC + "','status':2}");
        }
    }

    /** A device for which the platform gives no GATT handle. */
    @Implements(BluetoothDevice.class)
    public static class NoGattDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            // With no handle returned, every connect attempt in the test runs without a GATT.
            return null;
        }
    }

    @Test
    public void aReplacedLinkReportingLateLeavesTheNewOneAlone() {
        connect();
        BluetoothGatt first = gatt;
        // The manager's real callback is kept so the late event can be delivered to it by hand.
        // The empty callback installed next swallows whatever the shadow reports for the first
        // link in the meantime.
        BluetoothGattCallback core = shadowOf(first).getGattCallback();
        // On a device the first link's disconnect arrives only after the second connect
        shadowOf(first).setGattCallback(new BluetoothGattCallback() {
        });
        connect(manager::connect, "AA:BB:CC:DD:EE:02");
        clear();
        // The old link's disconnect, arriving after the second connect, must close only the old
        // GATT. The write to the second device still succeeds, and no status change is sent.
        core.onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(first).isClosed());
        manager.writeCharacteristic("AA:BB:CC:DD:EE:02", SERVICE, CHAR, new byte[]{1});
        assertSent("onWriteResult~{}");
    }

    @Test
    public void findServiceWithNoLinkReportsNotConnected() {
        connect();
        manager.disconnect(MAC);
        clear();
        // The inner manager is called directly once no link exists. Its reply is read from
        // UnityPlayer's records in both runs and carries no deviceUUID.
        UnityBleManager.getInstance().findService();
        assertEquals(quote("onConnectResult~{'error':{'code':3000,'sysCode':0,'message':''}}")[0],
                UnityPlayer.sentMessages.get(0)[2]);
    }

    @Test
    public void connectTimesOut() {
        // No link is ever reported, so the connect must fail with 4002. waitFor polls in real
        // time, and the failure must arrive before SCAN / 2 ms have passed.
        long start = System.currentTimeMillis();
        manager.connect(MAC);
        UnityHost.waitFor(() -> sent().size() == 2);
        assertTrue(System.currentTimeMillis() - start < SCAN / 2);
        assertSent("onConnectResult~{'deviceUUID':'" + MAC + "','error':{'code':4002,'sysCode':0,'message':''}}",
                "onConnectionChanged~{'deviceUUID':'" + MAC + "','status':2}");
    }

    @Test
    public void requestMtuAnswersAndRefusesWhileBusy() {
        connect();
        clear();
        manager.requestMtu(MAC, 185);
        assertSent("onMTUResult~{'mtu':185}");
        // With the callback replaced nothing answers MTU requests, so 247 stays pending. 512 is
        // then refused at once as busy with 3002. The pending 247 later fails with 3003 and
        // sysCode 110.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        manager.requestMtu(MAC, 247);
        manager.requestMtu(MAC, 512);
        assertSent("onMTUResult~{'mtu':512,'error':{'code':3002,'sysCode':0,'message':''}}");
        UnityHost.waitFor(() -> !sent().isEmpty());
        assertSent("onMTUResult~{'mtu':247,'error':{'code':3003,'sysCode':110,'message':''}}");
    }

    @Test
    public void writeSendsTheBytesWithTheAskedType() {
        connect();
        clear();
        // The plain write uses WRITE_TYPE_DEFAULT, and passing true selects no-response. Using the
        // service UUID as the characteristic UUID finds nothing and fails with 3001 and sysCode 1.
        manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[]{1, 2, 3});
        assertSent("onWriteResult~{}");
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());
        manager.writeCharacteristic(MAC, SERVICE, CHAR, new byte[]{4}, true);
        assertSent("onWriteResult~{}");
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
        manager.writeCharacteristic(MAC, SERVICE, SERVICE, new byte[]{5});
        assertSent("onWriteResult~{'error':{'code':3001,'sysCode':1,'message':''}}");
    }

    @Test
    public void readAnswersTheValueInBase64() {
        connect();
        clear();
        characteristic.setValue(new byte[]{1, 2, 3});
        manager.readCharacteristic(MAC, SERVICE, CHAR);
        // AQID is the Base64 of the bytes 1, 2, 3.
        assertSent("onReadResult~{'data':'AQID'}");
    }

    @Test
    public void subscribeForwardsNotificationsUntilUnsubscribed() {
        connect();
        clear();
        // Subscribing writes ENABLE_NOTIFICATION_VALUE and forwards each change as Base64, so 7, 8
        // gives Bwg=. Unsubscribing writes DISABLE_NOTIFICATION_VALUE, and a later change sends
        // nothing.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        manager.subscribeCharacteristic(MAC, SERVICE, CHAR);
        assertSent("onSubscribeResult~{}");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        characteristic.setValue(new byte[]{7, 8});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertSent("onDataChanged~{'data':'Bwg='}");
        manager.unsubscribeCharacteristic(MAC, SERVICE, CHAR);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertSent();
    }

    @Test
    public void deInitStopsScanningAndDisconnects() {
        connect();
        manager.startScan();
        clear();
        // deInit alone must remove the scan callback, report status 2 for the live link and close
        // its GATT.
        manager.deInit();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertSent("onConnectionChanged~{'deviceUUID':'" + MAC + "','status':2}");
        assertTrue(shadowOf(gatt).isClosed());
    }

    private void connect() {
        connect(manager::connect, MAC);
    }

    @Test
    public void olderFacadeReachesTheSameBackEnd() {
        // The older facade, from another package, is set up the same way. It must show the same
        // timeout codes and the same no-response write type as the main facade.
        cn.com.heaton.blelibrary.ble.UnityBluetoothManager older = cn.com.heaton.blelibrary.ble.UnityBluetoothManager.getInstance();
        older.setGrayInfo(user(), "class1");
        older.init(SCAN, CONNECT);
        long start = System.currentTimeMillis();
        older.connect(MAC);
        UnityHost.waitFor(() -> sent().size() == 2);
        assertTrue(System.currentTimeMillis() - start < SCAN / 2);
        assertSent("onConnectResult~{'deviceUUID':'" + MAC + "','error':{'code':4002,'sysCode':0,'message':''}}",
                "onConnectionChanged~{'deviceUUID':'" + MAC + "','status':2}");
        connect(older::connect, MAC);
        clear();
        older.writeCharacteristic(MAC, SERVICE, CHAR, new byte[]{4}, true);
        assertSent("onWriteResult~{}");
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    }

    /** Connects to a device offering one service with one readable, writable, notifying characteristic. */
    private void connect(Consumer<String> facade, String mac) {
        device = adapter.getRemoteDevice(mac);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHAR),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 00002902 is the standard client characteristic configuration descriptor, to which the
        // subscribe test sees the enable and disable values written.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        facade.accept(mac);
        // Each connect adds a GATT to the device's shadow, so the newest entry is the handle this
        // call created.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service is registered before the connection is reported, and the manager's system
        // service lists the device as connected on the GATT profile.
        shadowGatt.addDiscoverableService(service);
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowGatt.notifyConnection(mac);
    }

    private void location(boolean on) {
        // Both the LocationManager shadow and the secure setting are changed, so either way of
        // checking location sees the same state.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(on);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    private String startedAction() {
        // Takes the next activity started for a result; openBluetooth and openGPS are both checked
        // through this.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return intent.getAction();
    }

    private void idle() {
        // Runs the tasks due now on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unity's messages so far, each as "event~json", from the back end's channel. */
    private List<String> sent() {
        // With gray off the replies come from the callback list. With gray on they are built from
        // UnityPlayer's records, each of which must target BLEReceiver.OnReceiveMessage.
        if (!gray) {
            return messages;
        }
        List<String> out = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            assertEquals("BLEReceiver.OnReceiveMessage", message[0] + "." + message[1]);
            out.add(message[2]);
        }
        return out;
    }

    private void clear() {
        // Both channels are emptied, whichever one this run reads.
        messages.clear();
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Returns a new array of the same length, with each single quote replaced by a double quote.
     */
    static String[] quote(String... messages) {
        String[] out = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            out[i] = messages[i].replace('\'', '"');
        }
        return out;
    }

    /** Clears what the BLE classes keep in static fields from an earlier test's device. */
    static void resetSingletons() throws Exception {
        // Each row holds the class, the field name and the object to set the field on. The object
        // is null for static fields and BleConnector's shared instance for its observer field.
        Object[][] fields = {{UnityBluetoothManager.class, "sBleManager", null},
                {cn.com.heaton.blelibrary.ble.UnityBluetoothManager.class, "sBleManager", null},
                {UnityBleManager.class, "sBleManager", null}, {BleManager.class, "sBleManager", null},
                {PreferenceUtils.class, "instance", null}, {UnityMessage.class, "callback", null},
                {BleConnector.class, "bluetoothObserver", BleConnector.getInstance()}};
        for (Object[] field : fields) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(field[2], null);
        }
        // Emptying INSTANCE_MAP drops every cached config manager along with its loaded config.
        Field configCenters = AbsConfigManager.class.getDeclaredField("INSTANCE_MAP");
        configCenters.setAccessible(true);
        ((Map<?, ?>) configCenters.get(null)).clear();
    }

    /** The messages since the last check, with ' for ". */
    private void assertSent(String... expected) {
        // The whole list is compared in order, so an extra, missing or reordered message fails the
        // check.
        assertEquals(Arrays.asList(quote(expected)), sent());
        clear();
    }
}
