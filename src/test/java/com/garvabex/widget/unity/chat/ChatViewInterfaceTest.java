package com.garvabex.widget.unity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvabex.localserver.ImBackend;
import com.garvabex.localserver.LocalServer;
import com.garvabex.widget.R;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.call.video.VideoChatView;
import com.garvabex.widget.call.view.CallConnectView;
import com.garvabex.widget.call.view.CallIncomingView;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatAssistView;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.IMRecordHelper;
import com.garvabex.widget.im.IMScreenshotImageView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.AndroidConfigListener;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.chat.request.AiChatWebSocketClient;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.google.gson.JsonObject;

import io.agora.rtc2.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The chat component as Unity drives it, against the local server; the server's teacher side
 * pushes messages, which the test, as Unity, hands to receiveMessage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatViewInterfaceTest {
    private static final String DATA = "{\"imStatus\":\"learning\",\"userId\":\"10001\",\"token\":\"tok-abc\","
            + "\"teacherId\":\"20002\",\"teacherName\":\"王老师\",\"teacherAvatar\":\"\","
            + "\"extraInfo\":{\"subjectId\":19,\"levelId\":3}}";
    private final List<String> unity = new CopyOnWriteArrayList<>();
    private FragmentActivity activity;
    private LocalServer server;
    private ChatViewInterface chat;
    private IMChatView view;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(activity, "w_view_text.json"));
        server = LocalServer.start();
        server.addUser("10001", "tok-abc");
        HttpsRequestHelper.getInstance().init(activity);
        // The device is online.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        chat = new ChatViewInterface(activity);
        NativeViewConfigManage.getInstance().setGlobalCallback(new AndroidConfigListener() {
            @Override
            public void onMediaStarted(String uuid) {
                unity.add("started " + uuid);
            }

            @Override
            public void onMediaStopped(String uuid) {
                unity.add("stopped " + uuid);
            }

            @Override
            public void onTrackEvent(String event, String json) {
                unity.add("track " + event);
            }

            @Override
            public void log(String log) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        chat.destroy("chat");
        UnityHost.idle();
        IMRecordHelper.getHelper().stopRecord();
        server.stop();
        Glide.tearDown();
    }

    /** Unity's start: init, its listeners, then the data; waits for the history. */
    private void start(String identity) throws Exception {
        server.im.setIdentity("20002", identity);
        int before = server.im.historyRequests();
        chat.init("chat", 1100, 600);
        chat.setChatViewListener("chat", new ChatViewCallback() {
            @Override
            public void onImGuideShown(String id) {
                unity.add("guide " + id);
            }

            @Override
            public void onRequestPermission(String permission) {
                unity.add("permission " + permission);
            }

            @Override
            public void getCurrentCode() {
                unity.add("code?");
            }
        });
        chat.setScreenshotListener("chat", id -> unity.add("screenshot " + id));
        chat.setData("chat", DATA);
        chat.show("chat");
        ChatViewHelp help = field(chat.getController("chat"), "viewHelp");
        view = help.getChatView();
        UnityHost.waitFor(() -> server.im.historyRequests() > before);
        // The answer reaches the main looper from the HTTP thread some real time after the request.
        settle(300);
        idle(300);
    }

    /** Lets work on other threads finish, then runs what it posted. */
    private static void settle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        UnityHost.idle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String teacher(String body) {
        return server.im.teacherSend("20002", "10001", body);
    }

    /** Unity hands what was pushed to the student to receiveMessage. */
    private void deliver() {
        for (String envelope : server.im.takePushes("10001")) {
            chat.receiveMessage("chat", envelope);
        }
        idle(300);
    }

    private IMChatAssistView entry() {
        return UnityHost.find(activity, IMChatAssistView.class);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list row at an adapter position, 0 being the newest, after a frame. */
    private View row(int position) {
        idle(20);
        RecyclerView.ViewHolder holder = ((RecyclerView) view.findViewById(R.id.view_chat_message))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? new View(activity) : holder.itemView;
    }

    /** Taps "yes" on the AI tip once it shows: the AI round starts. */
    private long startAiRound() {
        UnityHost.waitFor(() -> row(0).findViewById(R.id.btn_ai_yes) != null);
        row(0).findViewById(R.id.btn_ai_yes).performClick();
        UnityHost.waitFor(() -> "AI_START".equals(lastType()));
        return last().getAsJsonObject("msgBody").get("sessionId").getAsLong();
    }

    private void say(String text) {
        ((EditText) view.findViewById(R.id.et_chat_input_text)).setText(text);
        view.findViewById(R.id.btn_chat_send).performClick();
    }

    private void open() {
        entry().getChildAt(0).performClick();
        idle(300);
    }

    /** The latest message of the chat on the server, or an empty one. */
    private JsonObject last() {
        List<JsonObject> messages = server.im.messages("10001", "20002");
        return messages.isEmpty() ? new JsonObject() : messages.get(messages.size() - 1);
    }

    private String lastType() {
        return last().has("msgBody") ? last().getAsJsonObject("msgBody").get("contentType").getAsString() : "";
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many lines of the library's log contain the text. */
    private static int logs(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WidgetLog")) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void initShowsTheEntryLoadsHistoryAndAsksTheIdentity() throws Exception {
        String hello = teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"你好\"}}");
        start("ai");
        assertTrue(entry().isShow());
        assertFalse(view.isShow());
        assertEquals("你好", view.getMessage(hello).getContent());
        UnityHost.waitFor(() -> "Python助手".equals(text(R.id.tv_teacher_name)));
    }

    @Test
    public void openingTheChatReportsItsUnreadMessagesRead() throws Exception {
        teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"在吗\"}}");
        start("teacher");
        assertEquals(1, view.getUnreadMessages(ChatMessageType.TXT).size());
        open();
        assertTrue(view.isShow());
        assertFalse(entry().isShow());
        UnityHost.waitFor(() -> last().get("readStatus").getAsInt() == 1);
        UnityHost.waitFor(() -> view.getUnreadMessages(ChatMessageType.TXT).isEmpty());

        chat.hideIMVC("chat");
        assertFalse(view.isShow());
        assertTrue(entry().isShow());
        chat.showIMVC("chat");
        assertTrue(view.isShow());
        assertFalse(entry().isShow());
    }

    @Test
    public void receivedMessagesOfEachTypeRecallAndOnlineState() throws Exception {
        start("teacher");
        String url = server.url("/garvabex-im/x");
        String txt = teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"你好\"},\"extra\":{\"isRemind\":1}}");
        String img = teacher("{\"contentType\":\"IMG\",\"imgMsg\":{\"url\":\"" + url + ".png\"}}");
        String audio = teacher("{\"contentType\":\"AUDIO\",\"audioMsg\":{\"url\":\"" + url + ".m4a\"},\"extra\":{\"audioLen\":\"3\"}}");
        String video = teacher("{\"contentType\":\"VIDEO\",\"videoMsg\":{\"url\":\"" + url + ".mp4\"}}");
        String code = teacher("{\"contentType\":\"CODE\",\"codeMsg\":{\"title\":\"print(1)\"}}");
        String phone = teacher("{\"contentType\":\"PHONE\",\"phoneMsg\":{\"info\":\"通话时长\",\"duration\":\"35\"}}");
        deliver();
        assertTrue(view.getMessage(txt).isStrong());
        assertEquals(url + ".png", view.getMessage(img).getContent());
        assertEquals(3000, view.getMessage(audio).getDuration());
        assertEquals(ChatMessageType.VIDEO, view.getMessage(video).getMessageType());
        assertEquals("print(1)", view.getMessage(code).getContent());
        assertEquals(35000, view.getMessage(phone).getDuration());

        teacher("{\"contentType\":\"CMD\",\"cmdMsg\":{\"type\":\"recall\",\"msgId\":\"" + txt + "\"}}");
        deliver();
        assertTrue(view.getMessage(txt).isRecall());

        chat.updateOnlineState("chat", false);
        assertEquals("离线", text(R.id.tv_teacher_online_state));
        chat.updateOnlineState("chat", true);
        assertEquals("在线", text(R.id.tv_teacher_online_state));
    }

    @Test
    public void textVoiceAndSensitiveSendsReachTheServer() throws Exception {
        start("teacher");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        say("老师好");
        UnityHost.waitFor(() -> "TXT".equals(lastType()));
        UnityHost.waitFor(() -> row(0).findViewById(R.id.iv_message_send_state).getVisibility() == View.GONE);

        // The device's microphone: the recording lands in the file the recorder was given.
        IMRecordHelper.getHelper().addOnRecordCallback(new IMRecordHelper.OnRecordCallback() {
            @Override
            public void onRecordStart(String path) {
                try {
                    Files.write(new File(path).toPath(), new byte[256]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onRecordFinish(int time) {
            }
        });
        view.findViewById(R.id.btn_open_record).performClick();
        idle(5600);
        view.findViewById(R.id.btn_record_finish).performClick();
        view.findViewById(R.id.btn_record_finish).performClick();
        UnityHost.waitFor(() -> "AUDIO".equals(lastType()));
        JsonObject voice = last().getAsJsonObject("msgBody");
        assertTrue(voice.getAsJsonObject("audioMsg").get("url").getAsString().startsWith(server.url("/garvabex-im/im/audio/")));
        assertEquals("2", voice.getAsJsonObject("extra").get("audioLen").getAsString());

        int stored = server.im.messages("10001", "20002").size();
        say("你是笨蛋");
        UnityHost.waitFor(() -> view.findViewById(R.id.view_tips).getVisibility() == View.VISIBLE);
        assertEquals(stored, server.im.messages("10001", "20002").size());
    }

    @Test
    public void historyPagesToTheEndWithoutAnotherRequest() throws Exception {
        String oldest = teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"0\"}}");
        for (int i = 1; i < 60; i++) {
            teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"" + i + "\"}}");
        }
        start("teacher");
        chat.showIMVC("chat");
        RecyclerView list = view.findViewById(R.id.view_chat_message);
        idle(300);
        list.scrollToPosition(49);
        UnityHost.waitFor(() -> view.getMessage(oldest) != null);
        list.scrollToPosition(59);
        idle(300);
        Thread.sleep(300);
        UnityHost.idle();
        assertEquals(2, server.im.historyRequests());
        assertEquals(60, list.getAdapter().getItemCount());
    }

    @Test
    public void aHistoryPageThatFailedIsAskedForAgain() throws Exception {
        String oldest = teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"0\"}}");
        for (int i = 1; i < 60; i++) {
            teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"" + i + "\"}}");
        }
        start("teacher");
        // The server fails the first request for the next page.
        Map<String, LocalServer.Route> routes = field(server, "routes");
        LocalServer.Route history = routes.get(ImBackend.BASE + "msgHistory");
        AtomicInteger asked = new AtomicInteger();
        server.route(ImBackend.BASE + "msgHistory", r -> asked.getAndIncrement() == 0
                ? new MockResponse().setResponseCode(500) : history.serve(r));
        chat.showIMVC("chat");
        idle(300);
        ((RecyclerView) view.findViewById(R.id.view_chat_message)).scrollToPosition(49);
        UnityHost.waitFor(() -> asked.get() == 1);
        // Loading more again gives the page that failed.
        IMHelper.getInstance().requestMoreMessages();
        UnityHost.waitFor(() -> view.getMessage(oldest) != null);
    }

    private String aiText() {
        return ((TextView) row(0).findViewById(R.id.tv_ai_assistant_content)).getText().toString();
    }

    @Test
    public void aiQuestionWaitsForTheCodeStreamsItsAnswerAndTakesALike() throws Exception {
        start("ai");
        open();
        UnityHost.waitFor(() -> server.im.isOnline("10001"));
        startAiRound();

        say("这题怎么做");
        assertTrue(unity.contains("code?"));
        idle(500);
        assertEquals("AI_START", lastType());
        chat.notifyCurrentCode("chat", "print(1)");
        UnityHost.waitFor(() -> "TXT".equals(lastType()));
        deliver();
        UnityHost.waitFor(() -> aiText().equals("你问的是「这题怎么做」，你的代码是 print(1)。"));

        row(0).findViewById(R.id.iv_ai_like).performClick();
        UnityHost.waitFor(() -> last().has("score"));
        assertEquals(1, last().get("score").getAsInt());
        assertTrue(unity.contains("track learning_assist_IM_answer_click"));
    }

    @Test
    public void aiRetryLeaveAMessageNewQuestionAndSessionExpiry() throws Exception {
        start("ai");
        open();
        long session = startAiRound();

        // No code within 3 s; the answer comes later than 15 s, so the bubble fails.
        say("请帮我找老师");
        idle(3000);
        UnityHost.waitFor(() -> "TXT".equals(lastType()));
        assertEquals("", last().getAsJsonObject("msgBody").get("aiCodeMsg").getAsString());
        deliver();
        idle(15000);
        settle(1600);
        assertEquals("网络连接失败", aiText());
        row(0).findViewById(R.id.layout_ai_retry).performClick();
        UnityHost.waitFor(() -> aiText().equals("你问的是「请帮我找老师」。"));

        row(0).findViewById(R.id.layout_ai_leave_teacher).performClick();
        chat.notifyCurrentCode("chat", "");
        UnityHost.waitFor(() -> last().has("userNote") && last().get("userNote").getAsBoolean());
        assertEquals("老师上线请找我", last().getAsJsonObject("msgBody").getAsJsonObject("txtMsg").get("txt").getAsString());

        // The session ends by itself 5 minutes after the last question, and a new one begins.
        idle(5 * 60_000);
        UnityHost.waitFor(() -> "AI_END".equals(lastType()));
        assertEquals(session, last().getAsJsonObject("msgBody").get("sessionId").getAsLong());
        settle(300);
        view.findViewById(R.id.btn_send_new_question).performClick();
        UnityHost.waitFor(() -> last().getAsJsonObject("msgBody").get("sessionId").getAsLong() != session);
        assertEquals("AI_END", lastType());
        assertTrue(unity.contains("track learning_assist_IM_newquestion_click"));
    }

    @Test
    public void ttsOfAnAiAnswerAndOfATeacherMessagePlaysThroughTheMediaBridge() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        start("teacher");
        chat.showIMVC("chat");
        chat.debugAddAiAssistantMessage("chat", "你好");
        row(0).findViewById(R.id.iv_ai_play).performClick();
        UnityAudioMediaBridge audio = UnityAudioMediaBridge.getInstance();
        UnityHost.waitFor(() -> audio.getBindMediaBridge().isPlaying("IMChatView"));
        String sound = audio.getCurrUrl();
        assertTrue(sound, sound.startsWith(server.url("/im-business/v1/ai/chat/student/tts/")));
        assertTrue(unity.contains("started " + sound));

        teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"听\"},\"ttsUrl\":\"" + sound + "?again\"}");
        deliver();
        row(0).findViewById(R.id.iv_play_message).performClick();
        idle(100);
        assertEquals(sound + "?again", audio.getCurrUrl());
        assertTrue(audio.getBindMediaBridge().isPlaying("IMChatView"));

        // Another answer asks for its speech and the teacher message is stopped before that
        // answer comes: the request is dropped, and the teacher message plays at the next tap.
        chat.debugAddAiAssistantMessage("chat", "再见");
        View answer = row(0).findViewById(R.id.iv_ai_play);
        View teacherPlay = row(1).findViewById(R.id.iv_play_message);
        answer.performClick();
        teacherPlay.performClick();
        settle(300);
        assertFalse(audio.getBindMediaBridge().isPlaying("IMChatView"));
        row(1).findViewById(R.id.iv_play_message).performClick();
        UnityHost.waitFor(() -> audio.getBindMediaBridge().isPlaying("IMChatView"));
        assertEquals(sound + "?again", audio.getCurrUrl());
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(128, 72, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void userAndTeacherScreenshotsAreUploadedAndSent() throws Exception {
        start("teacher");
        chat.showIMVC("chat");
        view.findViewById(R.id.btn_open_screenshot).performClick();
        assertEquals(Collections.singletonList("screenshot chat"), unity);
        chat.notifyScreenshotResult("chat", png());
        UnityHost.find(activity, IMScreenshotImageView.class).findViewById(R.id.btn_screenshot_send).performClick();
        UnityHost.waitFor(() -> "IMG".equals(lastType()));
        String images = server.url("/garvabex-im/im/images/");
        assertTrue(last().getAsJsonObject("msgBody").getAsJsonObject("imgMsg").get("url").getAsString().startsWith(images));

        String request = teacher("{\"contentType\":\"CMD\",\"cmdMsg\":{\"type\":\"capture_screenshots\"}}");
        deliver();
        assertEquals(2, Collections.frequency(unity, "screenshot chat"));
        chat.notifyScreenshotResult("chat", png());
        UnityHost.waitFor(() -> last().getAsJsonObject("msgBody").getAsJsonObject("cmdMsg").has("url"));
        JsonObject reply = last().getAsJsonObject("msgBody").getAsJsonObject("cmdMsg");
        assertEquals("capture_screenshots", reply.get("type").getAsString());
        assertEquals(request, reply.get("replyMessageId").getAsString());
        assertTrue(reply.get("url").getAsString().startsWith(images));

        // The storage refuses the next upload: the teacher is answered with an error.
        server.route("/garvabex-im/", r -> new MockResponse().setResponseCode(403));
        String refused = teacher("{\"contentType\":\"CMD\",\"cmdMsg\":{\"type\":\"capture_screenshots\"}}");
        deliver();
        chat.notifyScreenshotResult("chat", png());
        UnityHost.waitFor(() -> replyTo(refused) != null);
        assertEquals(1, replyTo(refused).get("errorCode").getAsInt());
    }

    @Test
    public void recordingAsksUnityForThePermissionFirst() throws Exception {
        start("teacher");
        chat.showIMVC("chat");
        view.findViewById(R.id.btn_open_record).performClick();
        assertEquals(Collections.singletonList("permission android.permission.RECORD_AUDIO"), unity);
        assertEquals(View.GONE, view.findViewById(R.id.view_input_record).getVisibility());
        chat.notifyPermissionResult("chat", true);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_record).getVisibility());
    }

    @Test
    public void guideDragToastDebugMessageAndTrackEvents() throws Exception {
        start("teacher");
        chat.showIMOnboardingGuide("chat");
        idle(100);
        assertEquals(View.VISIBLE, entry().findViewById(R.id.tv_assist_guide).getVisibility());
        assertEquals(Collections.singletonList("guide chat"), unity);
        chat.hideIMOnboardingGuide("chat");
        assertEquals(View.GONE, entry().findViewById(R.id.tv_assist_guide).getVisibility());

        chat.showIMVC("chat");
        chat.setIMChatEnableDrag("chat", true);
        idle(100);
        View panel = view.getChildAt(0);
        int left = panel.getLeft();
        int y = panel.getTop() + 20;
        UnityHost.touch(activity, MotionEvent.ACTION_DOWN, left + 100, y);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, left + 50, y);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, left, y);
        UnityHost.touch(activity, MotionEvent.ACTION_UP, left, y);
        assertEquals(left - 50, panel.getLeft());

        chat.sendMessage("chat", "hello");
        idle(100);
        assertEquals("发送消息字符数:5", ShadowToast.getTextOfLatestToast());
        chat.debugAddAiAssistantMessage("chat", "调试");
        assertEquals("调试", aiText());
        say("好的");
        UnityHost.waitFor(() -> unity.contains("track learning_assist_IM_sendMessage"));
    }

    @Test
    public void destroyReleasesTheViewsAndTheSocket() throws Exception {
        start("ai");
        open();
        UnityHost.waitFor(() -> server.im.isOnline("10001"));
        String ring = teacher(call("view_communicate", "audio", ",\"channel\":\"ch_1\""));
        deliver();
        chat.destroy("chat");
        UnityHost.idle();
        assertNull(UnityHost.find(activity, IMChatView.class));
        assertNull(UnityHost.find(activity, IMChatAssistView.class));
        assertFalse(UnityHost.find(activity, CallIncomingView.class).isShow());
        UnityHost.waitFor(() -> !server.im.isOnline("10001") && replyTo(ring) != null);
        assertEquals(9, replyTo(ring).get("status").getAsInt());
        teacher("{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"还在吗\"}}");
        deliver();
        assertNull(UnityHost.find(activity, IMChatAssistView.class));
    }

    @Test
    public void theAiSocketKeepsOneLinkAcrossAQuickReconnectAndASilentServer() throws Exception {
        start("ai");
        open();
        UnityHost.waitFor(() -> server.im.isOnline("10001"));
        AiChatWebSocketClient ws = field(field(chat.getController("chat"), "viewHelp"), "aiWsClient");
        // Closed and opened again at once: the old socket's close arrives after the new one is made.
        int closed = logs("onClosed") + logs("onFailure");
        ws.disconnect();
        ws.connect("10001", "20002", "tok-abc");
        Object current = field(ws, "webSocket");
        UnityHost.waitFor(() -> logs("onClosed") + logs("onFailure") > closed);
        assertSame(current, field(ws, "webSocket"));
        UnityHost.waitFor(ws::isConnected);

        // A server that answers nothing: a link silent for 30 s is dropped once, and a new one made.
        server.route(ImBackend.BASE + "ws", r -> new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }
        }));
        ws.disconnect();
        ws.connect("10001", "20002", "tok-abc");
        UnityHost.waitFor(ws::isConnected);
        Field received = AiChatWebSocketClient.class.getDeclaredField("lastReceivedAtMs");
        received.setAccessible(true);
        received.setLong(ws, System.currentTimeMillis() - 31_000);
        idle(15_000);
        assertEquals(1, logs("timeout >30s"));
        UnityHost.waitFor(ws::isConnected);
    }

    /** The student's CMD answering a message, wherever it stands among what was sent. */
    private JsonObject replyTo(String messageId) {
        for (JsonObject message : server.im.messages("10001", "20002")) {
            JsonObject cmd = message.getAsJsonObject("msgBody").getAsJsonObject("cmdMsg");
            if (cmd != null && cmd.has("replyMessageId") && messageId.equals(cmd.get("replyMessageId").getAsString())) return cmd;
        }
        return null;
    }

    private static String call(String type, String mediaType, String more) {
        return "{\"contentType\":\"CMD\",\"cmdMsg\":{\"type\":\"" + type + "\",\"mediaType\":\"" + mediaType + "\"" + more + "}}";
    }

    @Test
    public void callMessagesRingJoinCancelAndARefusalAnswersTheTeacher() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start("teacher");
        teacher(call("view_communicate", "audio", ",\"channel\":\"ch_1\""));
        deliver();
        UnityHost.find(activity, CallIncomingView.class).findViewById(R.id.tv_call_incoming_accept).performClick();
        UnityHost.waitFor(() -> unity.contains("started "));
        assertEquals("ch_1", RtcEngine.current().channel);
        UnityHost.find(activity, CallConnectView.class).findViewById(R.id.tv_call_connect_hang_up).performClick();
        UnityHost.waitFor(() -> unity.contains("stopped "));

        teacher(call("view_communicate", "video", ",\"channel\":\"ch_2\""));
        deliver();
        VideoChatView video = UnityHost.find(activity, VideoChatView.class);
        assertTrue(video.isShow());
        teacher(call("view_communicate_lose", "video", ",\"status\":6"));
        deliver();
        assertFalse(video.isShow());

        String ring = teacher(call("view_communicate", "audio", ",\"channel\":\"ch_3\""));
        deliver();
        UnityHost.find(activity, CallIncomingView.class).findViewById(R.id.tv_call_incoming_refuse).performClick();
        // The answers to the video and to this ring are sent concurrently, so either may come last.
        UnityHost.waitFor(() -> replyTo(ring) != null);
        JsonObject refusal = replyTo(ring);
        assertEquals("view_communicate_lose", refusal.get("type").getAsString());
        assertEquals("audio", refusal.get("mediaType").getAsString());
        assertEquals(4, refusal.get("status").getAsInt());
    }
}
