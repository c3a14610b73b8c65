/*
 * Keeps one WebSocket to the AI chat service open, reconnects it when it is lost, and joins
 * streamed MessageFlow frames into whole replies for an AiWsListener. connect() stores the
 * credentials and starts a handshake. When the socket opens, SetUserInfo is sent and three
 * main-looper loops start: a 15 s heartbeat, a 3 s idle check that forces a reconnect after 30 s
 * of silence, and a 5 s sweep that fails flows idle for 60 s. Every OkHttp callback is posted to
 * the main looper, so parsing, flowMap and all listener calls run there, while webSocket and
 * connecting change under the instance lock. A close or failure of the current socket leads to
 * reconnects with growing backoff until disconnect() clears desiredConnected.
 */
package com.garvabex.widget.unity.chat.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.HttpsRequestHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * AI 智能体 WebSocket 客户端（长连接 + 重连 + 心跳 + 内容流拼接）
 *
 * <p>协议：</p>
 * <ul>
 *   <li>客户端发送：SetUserInfo / Heartbeat</li>
 *   <li>服务端发送：HeartbeatAck / MessageFlow / Error</li>
 * </ul>
 *
 * <p>稳定性：</p>
 * <ul>
 *   <li>心跳 15s 一次</li>
 *   <li>30s 无任何消息：认为连接不可用 -> 主动重连（指数退避）</li>
 *   <li>网络抖动/断线：自动重连（最大退避 30s），不依赖业务层手动触发</li>
 *   <li>MessageFlow：start/message/end 拼接 chunk，60s 无更新视为失败</li>
 * </ul>
 */
public class AiChatWebSocketClient {

    private static final String TAG = "[AI_WS]";

    /**
     * Values of the top-level "type" field. Incoming Heartbeat and HeartbeatAck frames are only
     * logged, yet like any received frame they refresh lastReceivedAtMs.
     */
    private static final String TYPE_HEARTBEAT = "Heartbeat";
    private static final String TYPE_HEARTBEAT_ACK = "HeartbeatAck";
    private static final String TYPE_SET_USER_INFO = "SetUserInfo";
    private static final String TYPE_MESSAGE_FLOW = "MessageFlow";
    private static final String TYPE_ERROR = "Error";

    /**
     * The heartbeat period. Two heartbeats fall inside one TIMEOUT_MS window, so a reply to either
     * one keeps the idle check from firing.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15000L;
    /**
     * Silence longer than this on an open socket makes timeoutCheckRunnable cancel it and
     * reconnect. Because the check runs every 3 s, the reconnect starts between 30 and about 33 s
     * after the last frame.
     */
    private static final long TIMEOUT_MS = 30000L;
    /**
     * A flow whose updatedAtMs is older than this is dropped by the 5 s sweep, so its failure is
     * reported 60 to about 65 s after its last update.
     */
    private static final long FLOW_TIMEOUT_MS = 60000L;

    private final Gson gson = new Gson();
    /**
     * Every socket callback, the three loops and each delayed reconnect run on this handler, which
     * keeps flowMap and the listener on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final OkHttpClient client = new OkHttpClient.Builder()
            // 不启用 OkHttp 自带 ping，我们自己控制心跳字段（业务心跳：ts）
            .pingInterval(0, TimeUnit.SECONDS)
            .build();

    /**
     * Used instead of the helper host when non-empty. It is read at each connect attempt, so a
     * change applies to the next connection, not the open one.
     */
    private String wsUrlOverride;

    /**
     * Receives all flow and error callbacks, always on the main looper. When it is null, events
     * are only logged.
     */
    private AiWsListener listener;

    /**
     * Kept for reconnects and sent only in SetUserInfo right after an open. New values passed to
     * connect() on a live socket therefore take effect at the next connection.
     */
    private String userId;
    private String teacherId;
    private String accessToken;

    /**
     * Set as soon as a handshake starts, before the socket is open. Callbacks compare their own
     * socket to it, so events from sockets already let go are dropped.
     */
    private WebSocket webSocket;

    /** 期望保持连接（disconnect 后 false） */
    private boolean desiredConnected = false;
    /** 是否正在建立连接 */
    private boolean connecting = false;
    /** 上次收到任意消息的时间 */
    private long lastReceivedAtMs = 0L;

    /**
     * Counts reconnects since the last successful open. It is incremented before each scheduled
     * retry, reset by onOpen and disconnect(), and picks the backoff delay.
     */
    private int reconnectAttempt = 0;

    // MessageFlow 缓存：messageId -> FlowState
    private final Map<String, FlowState> flowMap = new LinkedHashMap<>();

    /**
     * For one messageId the usual order is onFlowStart, any number of onFlowChunk, then onFlowEnd
     * or onFlowError. An END with no earlier state calls onFlowEnd without onFlowStart, and a
     * repeated START calls onFlowStart again.
     */
    public interface AiWsListener {
        void onFlowStart(String messageId);
        void onFlowChunk(String messageId, String chunk, int accumulatedLength);
        void onFlowEnd(String messageId, String fullText, boolean showLeaveMsg);
        void onFlowError(String messageId, String reason, String partialText, boolean showLeaveMsg);
        /**
         * Reports a server Error frame. The socket stays open, and no reconnect follows from it.
         */
        void onWsError(int code, String msg, boolean showLeaveMsg);
    }

    public synchronized void setListener(AiWsListener l) {
        this.listener = l;
    }

    public synchronized void setWsUrlOverride(String url) {
        this.wsUrlOverride = url;
    }

    /**
     * Reads false during the handshake, because webSocket is already set while connecting is still
     * true. It turns true once onOpen clears connecting and stays so until a close, failure or
     * disconnect nulls the socket.
     */
    public synchronized boolean isConnected() {
        return webSocket != null && !connecting;
    }

    /**
     * 建立（或复用）连接，并保持“自动重连”开启。
     */
    public synchronized void connect(String userId, String teacherId, String accessToken) {
        // The credentials are stored even when the early return below skips connecting, so a later
        // reconnect uses the newest values.
        this.desiredConnected = true;
        this.userId = userId;
        this.teacherId = teacherId;
        this.accessToken = accessToken;

        // A handshake in flight or a live socket is reused, so repeated calls never open a second
        // socket.
        if (connecting || webSocket != null) {
            return;
        }
        doConnectLocked();
    }

    /**
     * 主动断开，不再自动重连。
     */
    public synchronized void disconnect() {
        // Cleared first, so loops already queued and any pending reconnect task see it and stop.
        desiredConnected = false;
        reconnectAttempt = 0;
        handler.removeCallbacks(heartbeatRunnable);
        handler.removeCallbacks(timeoutCheckRunnable);
        handler.removeCallbacks(flowCleanupRunnable);
        // flowMap is only touched on the main looper, so the clear is posted there instead of done
        // inline. Flows still open are dropped without onFlowEnd or onFlowError.
        handler.post(() -> flowMap.clear());
        if (webSocket != null) {
            try {
                // A normal close. The later onClosed reaches onDisconnected, which ignores it
                // because webSocket no longer names this socket.
                webSocket.close(1000, "client disconnect");
            } catch (Exception ignored) {
            }
        }
        webSocket = null;
        connecting = false;
        WidgetLog.INSTANCE.i(TAG + " disconnect");
    }

    /**
     * Starts a handshake only when a connection is wanted, the URL is non-empty and all three
     * credentials are set. If a check fails it returns with no retry scheduled, so only a later
     * connect() tries again.
     */
    private synchronized void doConnectLocked() {
        if (!desiredConnected) {
            return;
        }
        String url = buildWsUrl();
        if (TextUtils.isEmpty(url)) {
            WidgetLog.INSTANCE.e(TAG + " ws url empty, abort connect");
            return;
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(teacherId) || TextUtils.isEmpty(accessToken)) {
            WidgetLog.INSTANCE.e(TAG + " params empty, abort connect. userId=" + userId + ", teacherId=" + teacherId);
            return;
        }

        // Stays true until onOpen, a close or failure of this socket, or a disconnect. Until then,
        // connect() and queued reconnect tasks leave this handshake alone.
        connecting = true;
        WidgetLog.INSTANCE.i(TAG + " connecting url=" + url);

        Request request = new Request.Builder().url(url).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                handler.post(() -> {
                    synchronized (AiChatWebSocketClient.this) {
                        connecting = false;
                        reconnectAttempt = 0;
                        // Resets the idle clock, so a value left from an earlier socket cannot
                        // trip the first idle check 3 s later.
                        lastReceivedAtMs = System.currentTimeMillis();
                    }
                    WidgetLog.INSTANCE.i(TAG + " onOpen, code=" + response.code());
                    // SetUserInfo goes out before the loops start, so it is the first frame on
                    // each new socket; the first heartbeat follows 15 s later.
                    sendSetUserInfo(ws);
                    startLoops();
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                handler.post(() -> {
                    // Every frame counts as activity, including heartbeats and frames that fail to
                    // parse.
                    lastReceivedAtMs = System.currentTimeMillis();
                    handleMessage(ws, text);
                });
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                handler.post(() -> WidgetLog.INSTANCE.i(TAG + " onClosing code=" + code + ", reason=" + reason));
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                handler.post(() -> {
                    WidgetLog.INSTANCE.i(TAG + " onClosed code=" + code + ", reason=" + reason);
                    onDisconnected(ws, "closed:" + code);
                });
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // The message is read on the OkHttp thread before posting, and the Response is not
                // used.
                final String err = t != null ? t.getMessage() : "unknown";
                handler.post(() -> {
                    WidgetLog.INSTANCE.e(TAG + " onFailure msg=" + err);
                    onDisconnected(ws, "failure");
                });
            }
        });
    }

    private void startLoops() {
        handler.removeCallbacks(heartbeatRunnable);
        handler.removeCallbacks(timeoutCheckRunnable);
        handler.removeCallbacks(flowCleanupRunnable);
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        handler.postDelayed(timeoutCheckRunnable, 3000L);
        handler.postDelayed(flowCleanupRunnable, 5000L);
    }

    private void onDisconnected(WebSocket ws, String reason) {
        // Heartbeats are not cancelled here. heartbeatRunnable sends nothing while webSocket is
        // null. The timeout check stops until the next open, as there is no link to watch.
        synchronized (this) {
            // A socket that disconnect() or a reconnect already let go is no longer the current
            // one, and its late close or failure is ignored.
            if (ws != webSocket) {
                return;
            }
            webSocket = null;
            connecting = false;
        }
        handler.removeCallbacks(timeoutCheckRunnable);
        if (!desiredConnected) {
            return;
        }
        scheduleReconnect(reason);
    }

    /**
     * Called by the idle check. The socket is cancelled and nulled first, so its later onFailure
     * fails the identity check in onDisconnected and does not queue a second reconnect.
     */
    private void reconnect(String reason) {
        disconnectInternal(reason);
        scheduleReconnect(reason);
    }

    /**
     * Unlike disconnect(), it keeps desiredConnected, reconnectAttempt, flowMap and the flow
     * sweep. Flows in progress stay in flowMap and are still swept for timeout.
     */
    private synchronized void disconnectInternal(String reason) {
        handler.removeCallbacks(heartbeatRunnable);
        handler.removeCallbacks(timeoutCheckRunnable);
        if (webSocket != null) {
            try {
                // cancel() drops the socket at once without a close handshake, unlike close(1000)
                // in disconnect().
                webSocket.cancel();
            } catch (Exception ignored) {
            }
        }
        webSocket = null;
        connecting = false;
        WidgetLog.INSTANCE.i(TAG + " disconnectInternal why=" + reason);
    }

    private void scheduleReconnect(String reason) {
        if (!desiredConnected) {
            return;
        }
        // Each call counts one attempt. Attempts 1, 2 and 3 wait 1 s, 2 s and 4 s.
        reconnectAttempt++;
        long delay = computeBackoffMs(reconnectAttempt);
        WidgetLog.INSTANCE.i(TAG + " scheduleReconnect in " + delay + "ms, attempt=" + reconnectAttempt + ", why=" + reason);
        // The task checks again under the lock because connect() or disconnect() may run during
        // the delay. When several tasks are queued, only one handshake starts, since the later
        // tasks see connecting or webSocket set.
        handler.postDelayed(() -> {
            synchronized (AiChatWebSocketClient.this) {
                if (!desiredConnected || connecting || webSocket != null) {
                    return;
                }
                doConnectLocked();
            }
        }, delay);
    }

    private long computeBackoffMs(int attempt) {
        // 1s,2s,4s,8s,16s,30s
        long base = 1000L * (1L << Math.min(attempt - 1, 5));
        return Math.max(1000L, Math.min(30000L, base));
    }

    /**
     * Called once per open, on the socket that opened. Ids are sent as JSON numbers when they
     * parse as long, so "42" gives 42 while "t42" stays "t42". Errors are only logged and nothing
     * is retried.
     */
    private void sendSetUserInfo(WebSocket ws) {
        try {
            Map<String, Object> body = new HashMap<>();
            // 优先使用 long，失败则用 string
            body.put("user_id", parseLongOrString(userId));
            body.put("teacher_id", parseLongOrString(teacherId));
            body.put("access_token", accessToken);
            Map<String, Object> payload = new HashMap<>();
            payload.put("type", TYPE_SET_USER_INFO);
            payload.put("body", body);
            ws.send(gson.toJson(payload));
            WidgetLog.INSTANCE.i(TAG + " send SetUserInfo: userId=" + userId + ", teacherId=" + teacherId);
        } catch (Exception e) {
            WidgetLog.INSTANCE.e(TAG + " send SetUserInfo error=" + e.getMessage());
        }
    }

    /**
     * Reschedules itself every 15 s until desiredConnected is false or the task is removed by
     * disconnect(), disconnectInternal() or startLoops().
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!desiredConnected) {
                return;
            }
            sendHeartbeat();
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    /**
     * The socket is copied under the lock and used outside it. The body carries the client time in
     * ms, and a failed send is ignored, leaving a dead link to the idle check.
     */
    private void sendHeartbeat() {
        WebSocket ws;
        synchronized (AiChatWebSocketClient.this) {
            ws = webSocket;
        }
        if (ws == null) {
            return;
        }
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("ts", System.currentTimeMillis());
            Map<String, Object> payload = new HashMap<>();
            payload.put("type", TYPE_HEARTBEAT);
            payload.put("body", body);
            ws.send(gson.toJson(payload));
        } catch (Exception ignored) {
        }
    }

    /**
     * First runs 3 s after open, then every 3 s, and does nothing while lastReceivedAtMs is 0.
     * Example: a last frame at 100000 and a check at 130500 give 30500 > 30000, so the socket is
     * cancelled and a reconnect is scheduled.
     */
    private final Runnable timeoutCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!desiredConnected) {
                return;
            }
            long now = System.currentTimeMillis();
            if (lastReceivedAtMs > 0 && now - lastReceivedAtMs > TIMEOUT_MS) {
                WidgetLog.INSTANCE.i(TAG + " timeout >30s, reconnecting. lastReceivedAtMs=" + lastReceivedAtMs);
                reconnect("timeout");
                // The check starts again at the next open.
                return;
            }
            handler.postDelayed(this, 3000L);
        }
    };

    /**
     * Every 5 s it drops flows not updated within FLOW_TIMEOUT_MS and reports each with reason
     * "timeout" and the text so far. It loops over a copy so entries can be removed from flowMap
     * mid-loop. onDisconnected and disconnectInternal do not stop it, so flows keep timing out
     * while a reconnect is pending.
     */
    private final Runnable flowCleanupRunnable = new Runnable() {
        @Override
        public void run() {
            if (!desiredConnected) {
                return;
            }
            long now = System.currentTimeMillis();
            if (!flowMap.isEmpty()) {
                // 检查每条会话是否超过 FLOW_TIMEOUT_MS
                for (Map.Entry<String, FlowState> entry : new LinkedHashMap<>(flowMap).entrySet()) {
                    FlowState fs = entry.getValue();
                    if (fs == null) continue;
                    if (now - fs.updatedAtMs > FLOW_TIMEOUT_MS) {
                        // 超时：移除并触发失败回调
                        flowMap.remove(entry.getKey());
                        String partial = fs.sb.toString();
                        WidgetLog.INSTANCE.e(TAG + " flow timeout, messageId=" + fs.messageId + ", partialLen=" + partial.length());
                        if (listener != null) {
                            listener.onFlowError(fs.messageId, "timeout", partial, fs.showLeaveMsg);
                        }
                    }
                }
            }
            handler.postDelayed(this, 5000L);
        }
    };

    /**
     * Text that is not a JSON object, and any exception thrown below, including one from a
     * listener, ends in the catch and is logged as raw.
     */
    private void handleMessage(WebSocket ws, String text) {
        try {
            JsonObject root = gson.fromJson(text, JsonObject.class);
            String type = getAsString(root, KEY_TYPE);

            if (TYPE_HEARTBEAT_ACK.equals(type) || TYPE_HEARTBEAT.equals(type)) {
                // 心跳消息只记录日志
                WidgetLog.INSTANCE.i(TAG + " recv " + type + ": " + text);
                return;
            }

            if (TYPE_MESSAGE_FLOW.equals(type)) {
                WidgetLog.INSTANCE.i(TAG + " recv " + type + ": " + text);
                handleMessageFlow(root, text);
                return;
            }

            if (TYPE_ERROR.equals(type)) {
                handleWsError(root, text);
                return;
            }

            // 未知类型：记录一下，避免丢信息
            WidgetLog.INSTANCE.i(TAG + " recv msg: " + text);
        } catch (Exception e) {
            WidgetLog.INSTANCE.i(TAG + " recv raw: " + text);
        }
    }

    private void handleMessageFlow(JsonObject root, String raw) {
        // A missing body or content gives an empty message_id, so such frames are dropped before
        // cmd is looked at. A missing chunk reads as an empty string.
        JsonObject body = getAsObject(root, KEY_BODY);
        String cmdStr = getAsString(body, KEY_CMD);
        MessageFlowCmd cmd = parseCmd(cmdStr);
        JsonObject content = getAsObject(body, KEY_CONTENT);

        String messageId = getAsString(content, KEY_MESSAGE_ID);
        String chunk = getAsString(content, KEY_CHUNK);
        boolean showLeaveMsg = getAsBoolean(content, KEY_SHOW_LEAVE_MSG, false);

        if (TextUtils.isEmpty(messageId)) {
            WidgetLog.INSTANCE.e(TAG + " MessageFlow missing message_id, raw=" + raw);
            return;
        }

        long now = System.currentTimeMillis();
        FlowState fs = flowMap.get(messageId);

        switch (cmd) {
            case START:
                // A repeated START replaces the state, discards the text gathered so far, and
                // calls onFlowStart again.
                if (fs != null) {
                    // 同 messageId 重复 start：用新状态覆盖旧状态
                    WidgetLog.INSTANCE.i(TAG + " MessageFlow start override, messageId=" + messageId);
                }
                fs = new FlowState(messageId, now);
                fs.showLeaveMsg = showLeaveMsg;
                flowMap.put(messageId, fs);
                WidgetLog.INSTANCE.i(TAG + " MessageFlow START, messageId=" + messageId);
                if (listener != null) {
                    listener.onFlowStart(messageId);
                }
                break;

            case MESSAGE:
                if (fs == null) {
                    // 允许不传 start 的兜底：自动创建
                    fs = new FlowState(messageId, now);
                    fs.showLeaveMsg = showLeaveMsg;
                    flowMap.put(messageId, fs);
                    WidgetLog.INSTANCE.i(TAG + " MessageFlow MESSAGE without start, create state. messageId=" + messageId);
                    if (listener != null) {
                        listener.onFlowStart(messageId);
                    }
                }
                if (!TextUtils.isEmpty(chunk)) {
                    fs.sb.append(chunk);
                }
                fs.updatedAtMs = now;
                // showLeaveMsg is sticky: once any frame of the flow sets it, later frames
                // carrying false do not clear it.
                if (showLeaveMsg) {
                    fs.showLeaveMsg = true;
                }
                if (listener != null) {
                    // accumulatedLength is the running total. For example, chunks "ab" then "cde"
                    // give 2 then 5. This is called even when the chunk is empty.
                    listener.onFlowChunk(messageId, chunk, fs.sb.length());
                }
                break;

            case END:
                // Without a prior state, onFlowStart is not called and the full text is only this
                // frame's chunk.
                if (fs == null) {
                    fs = new FlowState(messageId, now);
                    flowMap.put(messageId, fs);
                    WidgetLog.INSTANCE.i(TAG + " MessageFlow END without state, messageId=" + messageId);
                }
                if (!TextUtils.isEmpty(chunk)) {
                    fs.sb.append(chunk);
                }
                fs.updatedAtMs = now;
                fs.ended = true;
                if (showLeaveMsg) {
                    fs.showLeaveMsg = true;
                }
                String full = fs.sb.toString();
                // Once removed, a later MESSAGE with the same id starts a new flow with a fresh
                // onFlowStart.
                flowMap.remove(messageId);
                WidgetLog.INSTANCE.i(TAG + " MessageFlow END, messageId=" + messageId + ", len=" + full.length() + ", showLeaveMsg=" + fs.showLeaveMsg);
                if (listener != null) {
                    listener.onFlowEnd(messageId, full, fs.showLeaveMsg);
                }
                break;

            default:
                WidgetLog.INSTANCE.i(TAG + " MessageFlow UNKNOWN cmd=" + cmdStr + ", messageId=" + messageId + ", raw=" + raw);
                break;
        }
    }

    private void handleWsError(JsonObject root, String raw) {
        JsonObject body = getAsObject(root, KEY_BODY);
        // Missing fields fall back to code -1, msg "" and showLeaveMsg false.
        int code = getAsInt(body, KEY_CODE, -1);
        String msg = getAsString(body, KEY_MSG);
        boolean showLeaveMsg = getAsBoolean(body, KEY_SHOW_LEAVE_MSG, false);
        WidgetLog.INSTANCE.e(TAG + " WS Error code=" + code + ", msg=" + msg + ", showLeaveMsg=" + showLeaveMsg + ", raw=" + raw);
        if (listener != null) {
            listener.onWsError(code, msg, showLeaveMsg);
        }
    }

    /**
     * Case is ignored, so "START" and "Start" both give START. Anything else, including the empty
     * string from a missing cmd, gives UNKNOWN.
     */
    private MessageFlowCmd parseCmd(String cmdStr) {
        if ("start".equalsIgnoreCase(cmdStr)) return MessageFlowCmd.START;
        if ("message".equalsIgnoreCase(cmdStr)) return MessageFlowCmd.MESSAGE;
        if ("end".equalsIgnoreCase(cmdStr)) return MessageFlowCmd.END;
        return MessageFlowCmd.UNKNOWN;
    }

    /**
     * Returns "" when the object is null, the key is absent or JSON null, or the value cannot be
     * read as a string. Callers test with TextUtils.isEmpty, so absent and empty are treated
     * alike.
     */
    private static String getAsString(JsonObject o, String key) {
        if (o != null && o.has(key)) {
            try {
                JsonElement element = o.get(key);
                if (element != null && !element.isJsonNull()) {
                    return element.getAsString();
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Returns defaultVal for a null object, an absent key, JSON null, or a value getAsInt rejects,
     * such as a non-numeric string.
     */
    private static int getAsInt(JsonObject o, String key, int defaultVal) {
        if (o != null && o.has(key)) {
            try {
                JsonElement element = o.get(key);
                if (element != null && !element.isJsonNull()) {
                    return element.getAsInt();
                }
            } catch (Exception ignored) {
            }
        }
        return defaultVal;
    }

    /**
     * The same fallbacks as getAsInt, applied to booleans.
     */
    private static boolean getAsBoolean(JsonObject o, String key, boolean defaultVal) {
        if (o != null && o.has(key)) {
            try {
                JsonElement element = o.get(key);
                if (element != null && !element.isJsonNull()) {
                    return element.getAsBoolean();
                }
            } catch (Exception ignored) {
            }
        }
        return defaultVal;
    }

    /**
     * Returns null unless the value is a JSON object. Callers pass that null on to the other
     * getters, which treat it as missing.
     */
    private static JsonObject getAsObject(JsonObject o, String key) {
        if (o != null && o.has(key)) {
            try {
                JsonElement element = o.get(key);
                if (element != null && element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Empty or null gives "", and a decimal that fits in a long gives a Long. Anything else, such
     * as "12a" or a number beyond the long range, is returned unchanged.
     */
    private Object parseLongOrString(String s) {
        if (TextUtils.isEmpty(s)) return "";
        try {
            return Long.parseLong(s);
        } catch (Exception ignored) {
            return s;
        }
    }

    private String buildWsUrl() {
        String url = !TextUtils.isEmpty(wsUrlOverride)
                ? wsUrlOverride
                : HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/ws";
        if (TextUtils.isEmpty(url)) return url;
        // 支持 https/http -> wss/ws
        if (url.startsWith("https://")) {
            return "wss://" + url.substring("https://".length());
        }
        if (url.startsWith("http://")) {
            return "ws://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Per-message accumulator held in flowMap. sb keeps chunks in arrival order, and updatedAtMs
     * is set at creation and by each MESSAGE or END; the timeout sweep compares it.
     */
    private static class FlowState {
        final String messageId;
        final StringBuilder sb = new StringBuilder();
        final long startedAtMs;
        long updatedAtMs;
        boolean ended;
        boolean showLeaveMsg;

        FlowState(String messageId, long now) {
            this.messageId = messageId;
            this.startedAtMs = now;
            this.updatedAtMs = now;
        }
    }

    /**
     * UNKNOWN frames are logged and leave flow state untouched, so they neither refresh nor end a
     * flow.
     */
    private enum MessageFlowCmd {
        START,
        MESSAGE,
        END,
        UNKNOWN
    }

    // Json keys
    private static final String KEY_TYPE = "type";
    /**
     * MessageFlow nests its fields as body.content.message_id, body.content.chunk and so on, while
     * Error reads code, msg and show_leave_msg directly from body.
     */
    private static final String KEY_BODY = "body";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_CHUNK = "chunk";
    private static final String KEY_SHOW_LEAVE_MSG = "show_leave_msg";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
}
