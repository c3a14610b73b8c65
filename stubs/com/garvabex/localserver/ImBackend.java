/*
 * Stand-in for the IM business backend (part of LocalServer): history, read receipts and sending
 * between a student ("ms:<userId>") and a teacher ("teacher:<teacherId>"); the AI assistant's
 * identity, sessions, scores, retries, speech and stream stops; the AI WebSocket, which streams
 * each answer as MessageFlow start, chunks and end; and the IM push channel. Pushes to a student
 * wait as CRM envelopes ({msgId, msgTime, msgTimeMs, role, msgBody: base64 JSON}) until Unity,
 * played by the tests and the example, takes them and hands each to receiveMessage.
 */
package com.garvabex.localserver;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class ImBackend {
    public static final String BASE = "/im-business/v1/";
    private static final String TTS = BASE + "ai/chat/student/tts";
    /** The AI thinks for 0.8 s before its answer streams. */
    private static final long THINKING_MS = 800;
    private static final ScheduledExecutorService AI = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ai-assistant");
        thread.setDaemon(true);
        return thread;
    });

    private final LocalServer server;
    private final AtomicLong ids = new AtomicLong(900000);
    private final AtomicInteger historyRequests = new AtomicInteger();
    /** "ms:<userId>|teacher:<teacherId>" -> the messages between them, oldest first. */
    private final Map<String, List<JsonObject>> chats = new ConcurrentHashMap<>();
    /** userId -> envelopes not yet taken by Unity. */
    private final Map<String, List<String>> pushes = new ConcurrentHashMap<>();
    private final Map<String, String> identities = new ConcurrentHashMap<>();
    /** chat key -> the open AI session {sessionId, subjectId, startTimeStamp}. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** AI answer id -> {chat key, question, code}; an answer streams once its prenotify is taken. */
    private final Map<String, String[]> questions = new ConcurrentHashMap<>();
    private final Set<String> awaitingDelivery = ConcurrentHashMap.newKeySet();
    private final Set<String> sensitiveWords = ConcurrentHashMap.newKeySet();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> sounds = new ConcurrentHashMap<>();

    ImBackend(LocalServer server) {
        this.server = server;
        sensitiveWords.add("笨蛋");
        server.route(BASE + "msgHistory", this::history);
        server.route(BASE + "msgReadStatus", this::read);
        server.route(BASE + "msgSend", this::send);
        server.route(BASE + "ai/teacher/identity", r -> LocalServer.envelope(0, "ok",
                "{\"identity\":\"" + identity(r.getRequestUrl().queryParameter("teacherId")) + "\",\"gray\":false}"));
        server.route(BASE + "ai/chat/getSessionInfo", this::sessionInfo);
        server.route(BASE + "ai/student/score", this::score);
        server.route(BASE + "ai/user/retry", this::retry);
        server.route(TTS, this::tts);
        server.route(TTS + "/", r -> new MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(new Buffer().write(sounds.getOrDefault(r.getRequestUrl().encodedPath().substring(TTS.length() + 1), new byte[0]))));
        server.route(BASE + "ai/user/terminateStream", this::terminate);
        server.route(BASE + "ws", r -> new MockResponse().withWebSocketUpgrade(new AiSocket()));
    }

    /** "ai" puts the AI assistant in the teacher's place; "teacher" (the default) the teacher. */
    public void setIdentity(String teacherId, String identity) {
        identities.put(teacherId, identity);
    }

    public String identity(String teacherId) {
        return identities.getOrDefault(teacherId, "teacher");
    }

    /** A message containing this word is intercepted: answered sensitive, never delivered. */
    public void addSensitiveWord(String word) {
        sensitiveWords.add(word);
    }

    /** Whether the student's AI socket is signed in. */
    public boolean isOnline(String userId) {
        return sockets.containsKey("ms:" + userId);
    }

    public int historyRequests() {
        return historyRequests.get();
    }

    /** The messages between the two, oldest first, commands and AI markers included. */
    public List<JsonObject> messages(String userId, String teacherId) {
        return new ArrayList<>(chat("ms:" + userId + "|teacher:" + teacherId));
    }

    /**
     * The teacher side sends a message body (TXT, IMG, CMD, ...) to the student: it is stored and
     * pushed. A CMD carries its id as messageId; a recall CMD marks its msgId recalled.
     *
     * @return the message's id
     */
    public String teacherSend(String teacherId, String userId, String msgBody) {
        JsonObject body = JsonParser.parseString(msgBody).getAsJsonObject();
        long id = ids.incrementAndGet();
        String key = "ms:" + userId + "|teacher:" + teacherId;
        if ("CMD".equals(string(body, "contentType"))) {
            body.addProperty("messageId", id);
            JsonObject cmd = body.getAsJsonObject("cmdMsg");
            if ("recall".equals(string(cmd, "type"))) {
                for (JsonObject message : messages(userId, teacherId)) {
                    if (message.get("msgId").getAsString().equals(string(cmd, "msgId"))) {
                        message.getAsJsonObject("msgBody").addProperty("recall", 1);
                    }
                }
            }
        }
        JsonObject message = store(key, String.valueOf(id), "teacher:" + teacherId, 0, body);
        push(userId, message);
        return String.valueOf(id);
    }

    /**
     * Takes what was pushed to the student, in order: the envelopes Unity hands to receiveMessage.
     * The AI starts streaming an answer once its prenotify has been taken.
     */
    public List<String> takePushes(String userId) {
        List<String> taken;
        synchronized (pushes) {
            taken = pushes.getOrDefault(userId, Collections.emptyList());
            pushes.remove(userId);
        }
        for (String envelope : taken) {
            String aiId = JsonParser.parseString(envelope).getAsJsonObject().get("msgId").getAsString();
            if (awaitingDelivery.remove(aiId)) {
                stream(aiId);
            }
        }
        return taken;
    }

    private List<JsonObject> chat(String key) {
        return chats.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    private JsonObject store(String key, String msgId, String sender, int role, JsonObject body) {
        long now = System.currentTimeMillis();
        JsonObject message = new JsonObject();
        message.addProperty("msgId", msgId);
        message.addProperty("sender", sender);
        message.addProperty("readStatus", 0);
        message.addProperty("msgTime", now / 1000);
        message.addProperty("msgTimeMs", now);
        message.addProperty("role", role);
        message.add("msgBody", body);
        chat(key).add(message);
        return message;
    }

    private void push(String userId, JsonObject message) {
        JsonObject envelope = new JsonObject();
        for (String field : new String[]{"msgId", "msgTime", "msgTimeMs", "role"}) {
            envelope.add(field, message.get(field));
        }
        byte[] body = message.get("msgBody").toString().getBytes(StandardCharsets.UTF_8);
        envelope.addProperty("msgBody", Base64.encodeToString(body, Base64.NO_WRAP));
        synchronized (pushes) {
            pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(envelope.toString());
        }
    }

    /** {user, targetUsers, current, pageSize, recall}: a page of the chat, newest first, commands left out. */
    private MockResponse history(RecordedRequest request) {
        historyRequests.incrementAndGet();
        JsonObject query = body(request);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject message : chatOf(query)) {
            JsonObject body = message.getAsJsonObject("msgBody");
            boolean recalled = body.has("recall") && body.get("recall").getAsInt() == 1;
            if (!"CMD".equals(string(body, "contentType")) && (!recalled || query.get("recall").getAsInt() == 1)) {
                list.add(0, message);
            }
        }
        int size = query.get("pageSize").getAsInt();
        int from = Math.min((query.get("current").getAsInt() - 1) * size, list.size());
        int to = Math.min(from + size, list.size());
        JsonObject data = new JsonObject();
        data.addProperty("hasNext", to < list.size());
        JsonArray page = new JsonArray();
        list.subList(from, to).forEach(page::add);
        data.add("msgList", page);
        return LocalServer.envelope(0, "ok", data.toString());
    }

    /** {user, msgIds}: the user's received messages with these ids become read (1). */
    private MockResponse read(RecordedRequest request) {
        JsonObject query = body(request);
        String user = string(query, "user");
        List<String> msgIds = new ArrayList<>();
        query.getAsJsonArray("msgIds").forEach(id -> msgIds.add(id.getAsString()));
        for (Map.Entry<String, List<JsonObject>> chat : chats.entrySet()) {
            if (chat.getKey().startsWith(user + "|")) {
                for (JsonObject message : new ArrayList<>(chat.getValue())) {
                    if (!user.equals(string(message, "sender")) && msgIds.contains(string(message, "msgId"))) {
                        message.addProperty("readStatus", 1);
                    }
                }
            }
        }
        return LocalServer.envelope(0, "ok", null);
    }

    /**
     * {sender, receivers, msgBody, sessionId, userNote} from the student: stored, unless a word of
     * the sensitive list intercepts it. AI_START opens the AI session, AI_END closes it; a question
     * to the AI assistant makes it answer: a prenotify is pushed and the answer streams once taken.
     */
    private MockResponse send(RecordedRequest request) {
        JsonObject sent = body(request);
        String sender = string(sent, "sender");
        JsonArray receivers = sent.getAsJsonArray("receivers");
        if (!sender.startsWith("ms:") || receivers == null || receivers.size() == 0) {
            return LocalServer.envelope(40000, "sender and receivers are required", null);
        }
        String key = sender + "|" + receivers.get(0).getAsString();
        String teacherId = key.substring(key.indexOf("|teacher:") + 9);
        JsonObject body = sent.getAsJsonObject("msgBody");
        String type = string(body, "contentType");
        String text = body.has("txtMsg") ? string(body.getAsJsonObject("txtMsg"), "txt") : "";
        boolean sensitive = false;
        for (String word : sensitiveWords) {
            sensitive |= text.contains(word);
        }
        long id = ids.incrementAndGet();
        if ("AI_START".equals(type)) {
            JsonObject session = new JsonObject();
            session.add("sessionId", body.get("sessionId"));
            JsonElement learning = body.getAsJsonObject("extra").get("learningInfo");
            session.addProperty("subjectId", learning != null && learning.isJsonObject()
                    && learning.getAsJsonObject().has("subjectId") ? learning.getAsJsonObject().get("subjectId").getAsInt() : 0);
            session.addProperty("startTimeStamp", System.currentTimeMillis());
            sessions.put(key, session);
        } else if ("AI_END".equals(type)) {
            sessions.remove(key);
        } else if ("TXT".equals(type) && !sensitive && "ai".equals(identity(teacherId))
                && !sent.get("userNote").getAsBoolean()) {
            String aiId = "ai_" + ids.incrementAndGet();
            JsonObject extra = body.getAsJsonObject("extra");
            String code = body.has("aiCodeMsg") ? string(body, "aiCodeMsg")
                    : extra != null && extra.has("aiCodeMsg") ? string(extra, "aiCodeMsg") : "";
            questions.put(aiId, new String[]{key, text, code});
            awaitingDelivery.add(aiId);
            JsonObject prenotify = JsonParser.parseString(
                    "{\"contentType\":\"TXT\",\"txtMsg\":{\"txt\":\"\"},\"flowStatus\":1}").getAsJsonObject();
            JsonObject notice = new JsonObject();
            notice.addProperty("msgId", aiId);
            notice.addProperty("msgTime", System.currentTimeMillis() / 1000);
            notice.addProperty("msgTimeMs", System.currentTimeMillis());
            notice.addProperty("role", 1);
            notice.add("msgBody", prenotify);
            push(sender.substring(3), notice);
        }
        if (!sensitive) {
            JsonObject message = store(key, String.valueOf(id), sender, 0, body);
            message.add("sessionId", sent.get("sessionId"));
            message.add("userNote", sent.get("userNote"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("msgId", String.valueOf(id));
        result.addProperty("msgTime", System.currentTimeMillis() / 1000);
        result.addProperty("clientMsgId", body.has("msgId") ? string(body, "msgId") : "");
        result.addProperty("sensitive", sensitive);
        JsonObject data = new JsonObject();
        data.add("SendResult", result);
        return LocalServer.envelope(0, "ok", data.toString());
    }

    /** ?teacherId&userImId: the open AI session, else errcode 40400 (the client then starts one). */
    private MockResponse sessionInfo(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        JsonObject session = sessions.get(url.queryParameter("userImId") + "|teacher:" + url.queryParameter("teacherId"));
        return session == null ? LocalServer.envelope(40400, "no session", null)
                : LocalServer.envelope(0, "ok", session.toString());
    }

    /** ?teacherId&chatId&score: 1 (like) or 0 (dislike) kept on the AI answer. */
    private MockResponse score(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String score = url.queryParameter("score");
        JsonObject answer = storedAnswer(url.queryParameter("chatId"));
        if (answer == null || !("0".equals(score) || "1".equals(score))) {
            return LocalServer.envelope(40000, "no such answer or score", null);
        }
        answer.addProperty("score", Integer.parseInt(score));
        return LocalServer.envelope(0, "ok", null);
    }

    /** {teacherId, userImId, msgId}: the answer is streamed again. */
    private MockResponse retry(RecordedRequest request) {
        String aiId = string(body(request), "msgId");
        if (!questions.containsKey(aiId)) {
            return LocalServer.envelope(40400, "no such answer", null);
        }
        stream(aiId);
        return LocalServer.envelope(0, "ok", null);
    }

    /** {teacherId, userId, messageIds}: answers not yet streamed are dropped. */
    private MockResponse terminate(RecordedRequest request) {
        body(request).getAsJsonArray("messageIds").forEach(id -> awaitingDelivery.remove(id.getAsString()));
        return LocalServer.envelope(0, "ok", null);
    }

    /** {msgId, text}: a placeholder sound for the text, a 440 Hz tone of 0.1 s a character, served by URL. */
    private MockResponse tts(RecordedRequest request) {
        JsonObject query = body(request);
        String text = string(query, "text");
        if (text.isEmpty()) {
            return LocalServer.envelope(40000, "text is required", null);
        }
        int rate = 8000;
        int samples = rate / 10 * Math.min(text.length(), 100);
        Buffer wav = new Buffer().writeUtf8("RIFF").writeIntLe(36 + samples).writeUtf8("WAVEfmt ")
                .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate)
                .writeShortLe(1).writeShortLe(8).writeUtf8("data").writeIntLe(samples);
        for (int i = 0; i < samples; i++) {
            wav.writeByte((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        String name = "tts_" + string(query, "msgId") + ".wav";
        sounds.put(name, wav.readByteArray());
        JsonObject data = new JsonObject();
        data.addProperty("FileName", name);
        data.addProperty("Url", server.url(TTS + "/" + name));
        return LocalServer.envelope(0, "ok", data.toString());
    }

    /**
     * After thinking, streams the answer to the student's socket, if connected: start, chunks of
     * the answer made from the question (and the code sent with it), end. An answer offers leaving a message when
     * the question asks for the teacher (老师). The answer is kept in the chat as an AI message.
     */
    private void stream(String aiId) {
        AI.schedule(() -> streamNow(aiId), THINKING_MS, TimeUnit.MILLISECONDS);
    }

    private void streamNow(String aiId) {
        String[] question = questions.get(aiId);
        String key = question[0];
        String answer = "你问的是「" + question[1] + "」" + (question[2].isEmpty() ? "" : "，你的代码是 " + question[2]) + "。";
        WebSocket socket = sockets.get(key.substring(0, key.indexOf('|')));
        if (socket == null) {
            return;
        }
        socket.send(flow("start", aiId, "", false));
        for (int i = 0; i < answer.length(); i += 5) {
            socket.send(flow("message", aiId, answer.substring(i, Math.min(i + 5, answer.length())), false));
        }
        socket.send(flow("end", aiId, "", question[1].contains("老师")));
        JsonObject message = storedAnswer(aiId);
        if (message == null) {
            JsonObject body = JsonParser.parseString("{\"contentType\":\"TXT\",\"txtMsg\":{}}").getAsJsonObject();
            message = store(key, aiId, key.substring(key.indexOf('|') + 1), 1, body);
        }
        message.getAsJsonObject("msgBody").getAsJsonObject("txtMsg").addProperty("txt", answer);
    }

    private JsonObject storedAnswer(String aiId) {
        String[] question = aiId == null ? null : questions.get(aiId);
        if (question != null) {
            for (JsonObject message : messages(question[0].substring(3, question[0].indexOf('|')),
                    question[0].substring(question[0].indexOf("|teacher:") + 9))) {
                if (aiId.equals(string(message, "msgId"))) {
                    return message;
                }
            }
        }
        return null;
    }

    private static String flow(String cmd, String aiId, String chunk, boolean showLeaveMsg) {
        JsonObject content = new JsonObject();
        content.addProperty("message_id", aiId);
        content.addProperty("chunk", chunk);
        content.addProperty("show_leave_msg", showLeaveMsg);
        JsonObject body = new JsonObject();
        body.addProperty("cmd", cmd);
        body.add("content", content);
        return frame("MessageFlow", body);
    }

    private static String frame(String type, JsonObject body) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        frame.add("body", body);
        return frame.toString();
    }

    private List<JsonObject> chatOf(JsonObject query) {
        return new ArrayList<>(chat(string(query, "user") + "|" + query.getAsJsonArray("targetUsers").get(0).getAsString()));
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /**
     * The AI socket: SetUserInfo signs the student in (a wrong token gets an Error and the close),
     * Heartbeat is answered with HeartbeatAck.
     */
    private class AiSocket extends WebSocketListener {
        private String user;

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            JsonObject body = frame.getAsJsonObject("body");
            String type = string(frame, "type");
            if ("SetUserInfo".equals(type)) {
                if (!server.isTokenValid(string(body, "user_id"), string(body, "access_token"))) {
                    JsonObject error = new JsonObject();
                    error.addProperty("code", 401);
                    error.addProperty("msg", "token invalid");
                    socket.send(frame("Error", error));
                    socket.close(4001, "token invalid");
                    return;
                }
                user = "ms:" + string(body, "user_id");
                sockets.put(user, socket);
            } else if ("Heartbeat".equals(type)) {
                socket.send(frame("HeartbeatAck", body));
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            onClosed(socket, code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            if (user != null) {
                sockets.remove(user, socket);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, okhttp3.Response response) {
            onClosed(socket, 0, null);
        }
    }
}
