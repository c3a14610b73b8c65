/*
 * One long Robolectric test that creates each native component on a single host activity through
 * the calls Unity makes, and prints what every callback receives. The sections share the activity
 * and run in order. The screenshot is taken once the image viewer has loaded its photo, before any
 * simulated input. One LocalServer is started ahead of the config center, upload, call and chat
 * sections and is stopped only after the chat component is destroyed. Most waits use
 * UnityHost.waitFor because images, uploads, config pulls and IM traffic complete on other
 * threads.
 */
package com.garvabex.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.garvabex.bluetooth.UnityBluetoothManager;
import com.garvabex.configCenter.HTConfigManager;
import com.garvabex.configCenter.SDKConfig;
import com.garvabex.localserver.LocalServer;
import com.garvabex.unityide.models.PhotoList;
import com.garvabex.unityide.photo.PhotoBrowser;
import com.garvabex.upload.HTUploadManager;
import com.garvabex.upload.SimpleUploadListener;
import com.garvabex.widget.call.CallManage;
import com.garvabex.widget.call.callback.CallCallback;
import com.garvabex.widget.call.video.VideoChatView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatAssistView;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnIMChatListener;
import com.garvabex.widget.unity.AndroidConfigListener;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.unity.chat.ChatViewCallback;
import com.garvabex.widget.unity.chat.ChatViewInterface;
import com.garvabex.widget.unity.common.CommonDialogInterface;
import com.garvabex.widget.unity.common.DragLineViewInterface;
import com.garvabex.widget.unity.common.NativeDialogCallback;
import com.garvabex.widget.unity.image.ImageViewInterface;
import com.garvabex.widget.util.ImageUtils;
import com.garvabex.widget.video.VideoLookView;

import io.agora.rtc2.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The start: plays Unity's part under Robolectric. It creates the components on the host activity
 * as Unity's C# does, prints every callback, and saves the screen to target/unity-host-example.png.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

    /**
     * Writes a solid-colour PNG into the cache and returns its path; the two samples feed the
     * image viewer, the photo picker and the upload.
     */
    private static String sampleImage(FragmentActivity activity, String name, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        String path = new File(activity.getCacheDir(), name).getPath();
        ImageUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG, 100, true);
        return path;
    }

    @Test
    public void run() throws Exception {
        // A fresh activity whose content is the player frame; every component below attaches to
        // this one activity.
        FragmentActivity activity = UnityHost.start();

        // Image viewer
        ImageViewInterface images = new ImageViewInterface(activity);
        String first = sampleImage(activity, "first.png", 320, 200, Color.rgb(0x1E, 0x88, 0xE5));
        String second = sampleImage(activity, "second.png", 480, 300, Color.rgb(0xFB, 0x8C, 0x00));
        // Each interface is driven as init, then setData, then show, all keyed by the same id
        // string.
        images.init("img", -1, -1);
        // Paths are spliced raw into the JSON, so they must contain no quotes or backslashes.
        images.setData("img", "{\"index\":1,\"imageList\":[\"" + first + "\",\"" + second + "\"]}");
        images.show("img");

        // Drag line
        DragLineViewInterface lines = new DragLineViewInterface(activity);
        lines.init("line", 400, 0);
        // The column spans x 400 to 412 across the full height, which is where the touch sequence
        // below lands.
        lines.setData("line", "{\"type\":\"column\",\"x\":400,\"y\":0,\"width\":12,\"height\":-1}");
        lines.setDragLineListener("line", (id, type, x, y) ->
                System.out.println("DragLineViewCallback.onDragEvent(" + id + ", " + type + ", " + x + ", " + y + ")"));
        lines.show("line");

        // Common dialog
        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        dialogs.init("dlg", -1, -1);
        dialogs.setData("dlg", "{\"title\":\"提示\",\"content\":\"确定退出?\",\"cancelText\":\"取消\","
                + "\"confirmText\":\"确定\",\"showCloseIcon\":true,\"strongButton\":true}");
        dialogs.setNativeViewCallback("dlg", new NativeDialogCallback() {
            @Override
            public void onCancel() {
                System.out.println("NativeDialogCallback.onCancel()");
            }

            @Override
            public void onConfirm() {
                System.out.println("NativeDialogCallback.onConfirm()");
            }
        });
        dialogs.show("dlg");

        // IM chat panel and its entry, as the chat component drives them
        IMChatView chat = new IMChatView(activity);
        // Placed at left 880, top 40, with width and height read from dimension resources.
        chat.setFrame(android.view.Gravity.LEFT | android.view.Gravity.TOP, 880, 40,
                chat.getPx(R.dimen.w_chat_view_width), chat.getPx(R.dimen.w_chat_view_hight));
        // A dynamic proxy implements every OnIMChatListener method at once, printing its name and
        // arguments as JSON, and returns null.
        chat.setOnIMChatListener((OnIMChatListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnIMChatListener.class}, (proxy, method, args) -> {
                    System.out.println("OnIMChatListener." + method.getName() + "(" + IMUtils.toJson(args) + ")");
                    return null;
                }));
        ChatMessageBean hello = new ChatMessageBean();
        hello.setMsgId("1");
        hello.setMessageType(ChatMessageType.TXT);
        hello.setContent("你好，有问题随时问我");
        // Message time is in seconds, cast to int.
        hello.setMsgTime((int) (System.currentTimeMillis() / 1000));
        // The one-element list is copied into an ArrayList, so the panel receives a modifiable
        // list rather than the fixed singleton.
        chat.setHistoryMessages(new java.util.ArrayList<>(java.util.Collections.singletonList(hello)));
        chat.setTeacherInfo("王", null);
        chat.updateOnlineState(true);
        chat.show();
        IMChatAssistView entry = new IMChatAssistView(activity);
        entry.setPosition(1000, 600);
        entry.show();
        entry.updateNewState(1);
        entry.receiveMessage(hello);

        // The viewer loads its image asynchronously. Waiting for a drawable keeps the saved screen
        // from showing an empty viewer.
        android.widget.ImageView photo = UnityHost.find(activity, com.garvabex.widget.image.PictureLookView.class)
                .findViewById(R.id.iv_prompt_photo);
        UnityHost.waitFor(() -> photo.getDrawable() != null);
        saveScreen(activity, new File("target/unity-host-example.png"));

        // A user drags the line and confirms the dialog.
        UnityHost.touch(activity, MotionEvent.ACTION_DOWN, 405, 300);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 455, 300);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 480, 300);
        UnityHost.touch(activity, MotionEvent.ACTION_UP, 480, 300);
        // Confirming the dialog reaches NativeDialogCallback.onConfirm.
        UnityHost.find(activity, CommonDialogView.class).findViewById(R.id.tv_dialog_confirm).performClick();
        ((android.widget.EditText) chat.findViewById(R.id.et_chat_input_text)).setText("老师，这题怎么做？");
        chat.findViewById(R.id.btn_chat_send).performClick();

        // Photo picker: the user chooses the album and picks the two sample images.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Boolean> answered = new ArrayList<>();
        // Both samples, 320x200 and 480x300, fit within 1024x1024, so the two PNGs come back at
        // their own sizes.
        new PhotoBrowser(activity).openPhotoBrowser(1024, 1024, (success, result) -> {
            System.out.println("CallbackObject.CallFuncObject(" + success + ", "
                    + (result == null ? null : ((PhotoList) result).size() + " PNGs") + ")");
            answered.add(success);
        });
        UnityHost.idle();
        // Entry 1 of the chooser is the album pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(new File(first)));
        picked.addItem(new ClipData.Item(Uri.fromFile(new File(second))));
        Intent answer = new Intent();
        answer.setClipData(picked);
        // The intent the picker started is the key receiveResult uses to route the answer back.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer);
        UnityHost.waitFor(() -> !answered.isEmpty());

        // Config hub and media: the listener hears track events and each medium's start and stop.
        NativeViewConfigManage config = NativeViewConfigManage.getInstance();
        config.setGlobalCallback(new AndroidConfigListener() {
            @Override
            public void onMediaStarted(String uuid) {
                System.out.println("AndroidConfigListener.onMediaStarted(" + uuid + ")");
            }

            @Override
            public void onMediaStopped(String uuid) {
                System.out.println("AndroidConfigListener.onMediaStopped(" + uuid + ")");
            }

            @Override
            public void onTrackEvent(String event, String json) {
                System.out.println("AndroidConfigListener.onTrackEvent(" + event + ", " + json + ")");
            }

            @Override
            public void log(String log) {
                System.out.println("AndroidConfigListener.log(" + log + ")");
            }
        });
        config.setLanguage(false);
        config.showToast(activity, ViewTextManage.getInstance().getText("w_tip"));
        config.onTrackEvent("example", "{\"a\":1}");
        // The device (ShadowMediaPlayer) plays every medium for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File voice = new File(activity.getCacheDir(), "voice.wav");
        File lesson = new File(activity.getCacheDir(), "lesson.mp4");
        // The files only have to exist; what they play is set by the provider above.
        Files.write(voice.toPath(), new byte[64]);
        Files.write(lesson.toPath(), new byte[64]);
        UnityAudioMediaBridge.getInstance().checkAndInit(activity);
        // The video bridge is registered under "Chat", the same key used to fetch it for the video
        // view.
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Chat");
        UnityAudioMediaBridge.getInstance().getBindMediaBridge().loadMedia("IMChatView", voice.getPath());
        UnityHost.idle();
        VideoLookView video = new VideoLookView(activity);
        video.setHTMediaBridge(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Chat"));
        // loadMedia here takes a URI string, hence the file scheme prefix.
        video.loadMedia("file://" + lesson.getPath());
        video.show();
        UnityHost.idle();
        video.hide();
        // Stops whatever media is still active after the video view is hidden.
        config.interruptMedia();

        // The company's backends, on a local server: the config center and an upload
        LocalServer server = LocalServer.start();
        // Published before the config center starts, so its first remote pull finds the bluetooth
        // entry.
        server.configCenter.publish("app1", "android", "{\"bluetooth\":{\"rate\":[\"0-99\"],\"all\":true}}");
        HTConfigManager.initConfigCenter(activity, new SDKConfig("app1"));
        HTConfigManager configCenter = HTConfigManager.getInstance();
        configCenter.enablePullRemote();
        // Config pulling runs off the main thread; getConfig("bluetooth") turns true once the
        // pulled entry is in.
        UnityHost.waitFor(() -> configCenter.getConfig("bluetooth"));
        // Reads the "all" field of the bluetooth entry, with false as the default.
        System.out.println("config bluetooth.all = " + configCenter.getRealConfig("bluetooth", "all", false));
        // The server and the upload manager must agree on user and token, or the upload is
        // refused.
        server.addUser("10001", "tok-abc");
        HTUploadManager uploads = HTUploadManager.getInstance();
        uploads.updateUserId("10001");
        uploads.setToken("tok-abc");
        // A one-slot array, so the listener can store the URL that waitFor polls.
        String[] uploaded = new String[1];
        uploads.upload(activity, "up1", "im/images", first,
                new SimpleUploadListener() {
                    @Override
                    public void onSuccess(String tag, String url) {
                        System.out.println("FileUploadListener.onSuccess(" + tag + ", " + (uploaded[0] = url) + ")");
                    }
                });
        UnityHost.waitFor(() -> uploaded[0] != null);

        // Bluetooth LE through the facade (default back end), with Robolectric's shadows as the
        // device and one peripheral advertising a service
        BluetoothManager bluetooth = activity.getSystemService(BluetoothManager.class);
        // Adapter on, LE feature, scan and connect permissions and location mode are all set
        // before init, so scanning has what it needs.
        bluetooth.getAdapter().enable();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        BluetoothDevice peripheral = bluetooth.getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(peripheral).setName("Band");
        // The scanner reports this peripheral with an RSSI of -50.
        shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(peripheral, null, -50, 0L));
        UnityBluetoothManager ble = UnityBluetoothManager.getInstance();
        ble.setUnityMessageCallback2((action, code, msg) ->
                System.out.println("BleMessageCallback.sendMessage(" + action + ", " + code + ", " + msg + ")"));
        ble.init(10000, 10000);
        ble.startScan();
        ble.stopScan();
        // connect creates the GATT client on the peripheral, which the get(0) lookups below depend
        // on, so it must come first.
        ble.connect("AA:BB:CC:DD:EE:01");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 0x1a, 0x11));
        shadowOf(shadowOf(peripheral).getBluetoothGatts().get(0)).addDiscoverableService(service);
        // Marks the peripheral connected in the manager, then delivers the connection event to the
        // GATT client that has the service queued for discovery.
        shadowOf(bluetooth).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, peripheral);
        shadowOf(shadowOf(peripheral).getBluetoothGatts().get(0)).notifyConnection("AA:BB:CC:DD:EE:01");
        // Releases the Bluetooth facade before the call section starts.
        ble.deInit();

        // A teacher's video call, as the chat component drives it: it rings, the user accepts, the
        // teacher's camera comes in (the RTC stand-in plays the teacher), and the user hangs up.
        CallManage calls = new CallManage(activity);
        // Records onStartCall, so waitFor can tell when the accepted call is live.
        List<String> callEvents = new ArrayList<>();
        calls.setCallback(new CallCallback() {
            @Override
            public void onReceiveCall() {
                System.out.println("CallCallback.onReceiveCall()");
            }

            @Override
            public void onStartCall() {
                System.out.println("CallCallback.onStartCall()");
                callEvents.add("start");
            }

            @Override
            public void onStopCall() {
                System.out.println("CallCallback.onStopCall()");
            }

            @Override
            public void onRefuseCall(String callType, long messageId, int reason, int errorCode) {
                System.out.println("CallCallback.onRefuseCall(" + callType + ", " + messageId + ", " + reason + ", " + errorCode + ")");
            }

            @Override
            public void onTrackEvent(String event, Map<String, String> property) {
                System.out.println("CallCallback.onTrackEvent(" + event + ", " + property + ")");
            }
        });
        // The call module gets the same user and token as the other sections.
        calls.initAgora("10001", "tok-abc");
        calls.receiveCall(activity, 1001, "王", "", "42", "c1001", CallManage.CallType.VIDEO);
        UnityHost.idle();
        // Clicking the connecting animation accepts the ringing call.
        UnityHost.find(activity, VideoChatView.class).findViewById(R.id.lottie_connecting).performClick();
        UnityHost.waitFor(() -> callEvents.contains("start"));
        // Events are dispatched straight to the engine's handler: remote user 100000042 joins,
        // then its video state changes.
        RtcEngine.current().dispatch(h -> h.onUserJoined(100000042, 0));
        RtcEngine.current().dispatch(h -> h.onRemoteVideoStateChanged(100000042, 2, 0, 0));
        UnityHost.idle();
        // Hanging up opens a confirmation dialog, and the call only ends once that dialog is
        // confirmed.
        UnityHost.find(activity, VideoChatView.class).findViewById(R.id.iv_hang_up_connecting).performClick();
        UnityHost.find(activity, CommonDialogView.class).findViewById(R.id.tv_dialog_confirm).performClick();
        UnityHost.idle();
        calls.release();

        // The chat component, as Unity drives it, against the local server: the history, then a
        // question to the AI assistant, sent with the code Unity gives, answered over its socket
        // once Unity hands on the IM pushes (the teacher's greeting and the AI's notice).
        server.im.setIdentity("20002", "ai");
        server.im.teacherSend("20002", "10001", "{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"你好，有问题随时问我\"}}");
        // The request helper needs the activity before the chat component makes its HTTP calls.
        HttpsRequestHelper.getInstance().init(activity);
        ChatViewInterface chatComponent = new ChatViewInterface(activity);
        chatComponent.init("chat", 1100, 600);
        // The proxy prints every callback. When asked for getCurrentCode it answers at once
        // through notifyCurrentCode, which is how the code goes along with the question.
        chatComponent.setChatViewListener("chat", (ChatViewCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ChatViewCallback.class}, (proxy, method, args) -> {
                    System.out.println("ChatViewCallback." + method.getName() + "(" + IMUtils.toJson(args) + ")");
                    if (method.getName().equals("getCurrentCode")) {
                        chatComponent.notifyCurrentCode("chat", "print(1)");
                    }
                    return null;
                }));
        // The same user, token and teacher id the server was given, so the history and IM login
        // succeed.
        chatComponent.setData("chat", "{\"imStatus\":\"learning\",\"userId\":\"10001\",\"token\":\"tok-abc\",\"teacherId\":\"20002\","
                + "\"teacherName\":\"王老师\",\"teacherAvatar\":\"\",\"extraInfo\":{\"subjectId\":19,\"levelId\":3}}");
        chatComponent.show("chat");
        chatComponent.showIMVC("chat");
        // Sending only works once the IM socket for user 10001 is online on the server.
        UnityHost.waitFor(() -> server.im.isOnline("10001"));
        IMChatView chatPanel = UnityHost.find(activity, IMChatView.class);
        ((android.widget.EditText) chatPanel.findViewById(R.id.et_chat_input_text)).setText("这题怎么做？");
        chatPanel.findViewById(R.id.btn_chat_send).performClick();
        List<String> pushed = new ArrayList<>();
        // takePushes drains what has arrived. addAll is true only when something new came, and the
        // wait ends once two pushes have gathered, for example one on each of two polls.
        UnityHost.waitFor(() -> pushed.addAll(server.im.takePushes("10001")) && pushed.size() == 2);
        for (String envelope : pushed) {
            System.out.println("IM push -> receiveMessage(chat, " + envelope + ")");
            // Each envelope is handed to the component exactly as Unity would relay an IM push.
            chatComponent.receiveMessage("chat", envelope);
        }
        // The second push carries the AI answer's id; its text fills in asynchronously, so the
        // wait polls the panel for it.
        String answerId = new org.json.JSONObject(pushed.get(1)).getString("msgId");
        UnityHost.waitFor(() -> chatPanel.getMessage(answerId).getContent().startsWith("你问的是"));
        System.out.println("AI answer: " + chatPanel.getMessage(answerId).getContent());
        // The component is destroyed while the server is still up, and the server is stopped last.
        chatComponent.destroy("chat");
        server.stop();
    }

    /**
     * Draws the decor view into a bitmap of its laid-out size and writes it as PNG, creating the
     * parent folder first. createBitmap throws if the view has not been laid out and so has zero
     * size.
     */
    private static void saveScreen(FragmentActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
