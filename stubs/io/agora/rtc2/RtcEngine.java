/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2), whose engine is native code that runs only on
 * Android devices. One engine at a time, as in the SDK. It keeps its event handlers, answers
 * joinChannel with onJoinChannelSuccess and leaveChannel with onLeaveChannel (posted to the main
 * looper, as the SDK reports them later), renders nothing, and keeps the camera's state so tests
 * can look. Tests and the example play the remote side (users joining and leaving, their video,
 * network quality, volume, errors) through current().dispatch(...). A destroyed engine reports
 * nothing more.
 */
package io.agora.rtc2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.agora.rtc2.video.VideoCanvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RtcEngine {
    private static volatile RtcEngine current;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    /** The channel joined, null when none. */
    public volatile String channel;
    public boolean localVideoEnabled = true;
    public int cameraSwitches;

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("context and appId are needed");
        }
        if (current == null) {
            current = new RtcEngine();
        }
        current.addHandler(handler);
        return current;
    }

    public static synchronized void destroy() {
        if (current != null) {
            current.handlers.clear();
            current = null;
        }
    }

    /** The live engine, null when none; for tests and the example. */
    public static RtcEngine current() {
        return current;
    }

    /** Fires an event on every handler now, on the calling thread: the remote side, for tests. */
    public void dispatch(Consumer<IRtcEngineEventHandler> event) {
        for (IRtcEngineEventHandler handler : handlers) {
            event.accept(handler);
        }
    }

    private void post(Consumer<IRtcEngineEventHandler> event) {
        mainHandler.post(() -> dispatch(event));
    }

    public static String getErrorDescription(int error) {
        switch (error) {
            case 2:
                return "ERR_INVALID_ARGUMENT";
            case 17:
                return "ERR_JOIN_CHANNEL_REJECTED";
            default:
                return "error " + error;
        }
    }

    public void addHandler(IRtcEngineEventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    /** -2 without a token or channel, -17 while in a channel. */
    public int joinChannel(String token, String channelName, int uid, ChannelMediaOptions options) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(channelName)) {
            return -2;
        }
        if (channel != null) {
            return -17;
        }
        channel = channelName;
        post(h -> h.onJoinChannelSuccess(channelName, uid, 0));
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            post(h -> h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    /** 3 (connected) in a channel, else 1 (disconnected). */
    public int getConnectionState() {
        return channel != null ? 3 : 1;
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int switchCamera() {
        cameraSwitches++;
        return 0;
    }
}
