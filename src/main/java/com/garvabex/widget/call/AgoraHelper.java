/*
 * Wraps a single Agora RtcEngine for a call: it creates the engine, joins and leaves a channel,
 * binds local and remote video to TextureViews, and toggles camera and microphone. The engine
 * sends its events to the private rtcEventHandler, which tracks the joined and leaving flags and
 * forwards the events to the optional AgoraRtcCallback. Handlers added through addEventHandler get
 * the same events straight from the engine. Create the engine first, through initEngine,
 * preInitializeWithAppId or initializeRtcEngine. Until then most methods do nothing or return
 * ERROR_NOT_INIT, and releaseEngine delivers a pending leave before destroying the engine.
 */
package com.garvabex.widget.call;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.garvabex.widget.WidgetLog;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns one RtcEngine for the call, created lazily and shared by preInitializeWithAppId and
 * initializeRtcEngine. destroy() releases it through the static RtcEngine.destroy().
 * The calls share one instance through getInstance(); their handlers get the engine's events.
 */
public class AgoraHelper {

    /**
     * Built by getInstance with no context and no callback, so the events reach no
     * AgoraRtcCallback, and initEngine must supply the context from its config before the engine
     * is created.
     */
    private static volatile AgoraHelper instance;

    private static final String TAG = "AgoraHelper";


    /** RtcEngine 尚未初始化 */
    public static final int ERROR_NOT_INIT = -7;


    /**
     * Used both to create the engine and to build the TextureViews for local and remote video.
     */
    private Context context;
    private RtcEngine rtcEngine;
    private String appId;
    private String channelName;
    /**
     * Becomes true only when the engine reports onJoinChannelSuccess, not when joinChannel is
     * called, and becomes false in leaveChannel. While it is true, joinChannel skips the join and
     * leaveChannel acts.
     */
    private boolean isJoined = false;
    /**
     * This flag and isVideoOn are applied whenever a new engine is created. They change only when
     * a toggle reaches an existing engine, so they outlast destroy().
     */
    private boolean isMicrophoneOn = true;
    private boolean isVideoOn = true;
    private AgoraRtcCallback callback;
    /** The handlers added through addEventHandler; the engine holds them too. */
    private final List<IRtcEngineEventHandler> eventHandlers = new CopyOnWriteArrayList<>();
    /** A leave whose onLeaveChannel the engine has not reported yet. */
    private boolean isLeaving = false;

    /**
     * 声网 RtcEngine 回调接口
     */
    public interface AgoraRtcCallback {
        void onJoinChannelSuccess(String channel, int uid, int elapsed);
        void onUserJoined(int uid, int elapsed);
        void onUserOffline(int uid, int reason);
        void onConnectionStateChanged(int state, int reason);
        void onError(int err);
        void onLocalAudioVolumeIndication(int volume, int vad);
        void onNetworkQuality(int uid, int txQuality, int rxQuality);
        void onLeaveChannel();
    }

    /**
     * RtcEngine 事件处理器
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            WidgetLog.INSTANCE.i("[视频通话]：加入频道成功，channel: " + channel + ", uid: " + uid);
            // This is the only place that marks the helper as joined, so isJoined waits for the
            // engine's confirmation.
            isJoined = true;
            if (callback != null) {
                callback.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            WidgetLog.INSTANCE.i("[视频通话]：远端用户加入，uid: " + uid);
            if (callback != null) {
                callback.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            WidgetLog.INSTANCE.i("[视频通话]：远端用户离线，uid: " + uid + ", reason: " + reason);
            if (callback != null) {
                callback.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            WidgetLog.INSTANCE.i("[视频通话]：连接状态改变，state: " + state + ", reason: " + reason);
            if (callback != null) {
                callback.onConnectionStateChanged(state, reason);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            // Cleared here so that releaseEngine does not send a second, synthetic onLeaveChannel
            // for a leave the engine has already reported.
            isLeaving = false;
            WidgetLog.INSTANCE.i("[视频通话]：离开频道");
            if (callback != null) {
                callback.onLeaveChannel();
            }
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            WidgetLog.INSTANCE.i("[视频通话]：网络质量回调，uid: " + uid + ", txQuality: " + txQuality + ", rxQuality: " + rxQuality);
            // Only the report for uid 0 is forwarded, the same local-user convention used in
            // onAudioVolumeIndication. Reports about remote users are logged but not passed on.
            if (uid == 0) {
                if (callback != null) {
                    callback.onNetworkQuality(uid, txQuality, rxQuality);
                }
            }
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            if (callback != null) {
                // Only the first entry with uid 0 is passed on. If the speakers array has no such
                // entry, no volume is reported for that round.
                for (AudioVolumeInfo info : speakers) {
                    if (info.uid == 0) { // 0 表示本地用户
                        callback.onLocalAudioVolumeIndication(info.volume, info.vad);
                        break;
                    }
                }
            }
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            if (callback != null) {
                callback.onError(err);
            }
        }
    };

    public AgoraHelper(Context context, AgoraRtcCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Double-checked locking on the volatile field, so concurrent first calls still create one
     * instance.
     */
    public static AgoraHelper getInstance() {
        if (instance == null) {
            synchronized (AgoraHelper.class) {
                if (instance == null) {
                    instance = new AgoraHelper(null, null);
                }
            }
        }
        return instance;
    }

    /**
     * Sets only the context and app id and leaves every other config field at its default.
     */
    public static RtcEngineConfig getDefalutEngineConfig(Context context, String appId) {
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = context;
        config.mAppId = appId;
        return config;
    }

    /**
     * Creates the engine from the config unless one exists.
     */
    public void initEngine(RtcEngineConfig config) {
        // Once an engine exists, the whole config, including its context, is ignored.
        if (rtcEngine == null) {
            this.context = config.mContext;
            preInitializeWithAppId(config.mAppId);
        }
    }

    /**
     * A handler already added is not added twice; the engine drops them all when destroyed.
     */
    public void addEventHandler(IRtcEngineEventHandler handler) {
        // Does nothing before the engine exists, so handlers must be added after creation. The
        // contains check keeps the list and the engine free of duplicates.
        if (rtcEngine != null && handler != null && !eventHandlers.contains(handler)) {
            eventHandlers.add(handler);
            rtcEngine.addHandler(handler);
        }
    }

    public void removeEventHandler(IRtcEngineEventHandler handler) {
        // The handler leaves the local list even when there is no engine, so releaseEngine will
        // not call it.
        eventHandlers.remove(handler);
        if (rtcEngine != null && handler != null) {
            rtcEngine.removeHandler(handler);
        }
    }

    /**
     * Joins as broadcaster with video on for a video call and off for an audio call, and volume
     * reports with voice detection. 0 means the join was started; see RtcEngine error codes.
     */
    public int joinChannel(boolean isVideoCall, String token, String channelName, int uid) {
        if (rtcEngine == null) {
            return ERROR_NOT_INIT;
        }
        // Stored before the join, and kept even if the join is later skipped because the helper is
        // already joined.
        this.channelName = channelName;
        if (isVideoCall) {
            rtcEngine.enableVideo();
        } else {
            rtcEngine.disableVideo();
        }
        // Volume reporting is set up again on every join, so it also holds for an engine created
        // without it.
        rtcEngine.enableAudioVolumeIndication(1000, 3, true);
        // Returns 0 without joining again if onJoinChannelSuccess has already arrived for an
        // earlier join.
        return joinChannel(token, channelName, uid);
    }

    public int getConnectionState() {
        // Returns 1 when no engine exists, without asking the SDK.
        return rtcEngine == null ? 1 : rtcEngine.getConnectionState();
    }

    /**
     * 预初始化 RtcEngine：仅创建 Engine 并启用视频，不加入频道。
     */
    public void preInitializeWithAppId(String appId) {
        try {
            this.appId = appId;
            // Only the first call creates the engine. Later calls just record the new appId, which
            // the existing engine does not use.
            if (rtcEngine == null) {
                rtcEngine = RtcEngine.create(context, appId, rtcEventHandler);
                // 开启视频模块，并按当前状态设置本地视频
                rtcEngine.enableVideo();
                // Restores the last stored states. For example, after enableLocalVideo(false),
                // destroy() and a new preInitialize, the camera starts disabled.
                rtcEngine.enableLocalVideo(isVideoOn);
                // 按当前状态设置本地音频采集
                rtcEngine.enableLocalAudio(isMicrophoneOn);
                WidgetLog.INSTANCE.i("[视频通话]：RtcEngine 预初始化成功，AppId=" + appId);
            }
        } catch (Exception e) {
            // If create throws, rtcEngine stays null, so the later calls fall back to their
            // no-engine branches.
            WidgetLog.INSTANCE.e("[视频通话]：RtcEngine 预初始化失败，" + e.getMessage());
        }
    }

    /**
     * 加入频道并完成引擎初始化，若之前已预初始化则仅补齐频道相关配置。
     */
    public void initializeRtcEngine(String appId, String token, String channelName, int uid) {
        try {
            this.channelName = channelName;
            if (rtcEngine == null) {
                preInitializeWithAppId(appId);
            }

            rtcEngine.enableAudioVolumeIndication(1000, 3, true);

            WidgetLog.INSTANCE.i("[视频通话]：RtcEngine 初始化完成，准备加入频道");
            // The join's return code is dropped. Failures show up only through the onError event.
            joinChannel(token, channelName, uid);

        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[视频通话]：RtcEngine 初始化失败，" + e.getMessage());
        }
    }

    /**
     * 设置本地视频
     */
    public void setupLocalVideo(FrameLayout localVideoContainer) {
        if (rtcEngine != null && localVideoContainer != null) {
            // Removing the tagged view first keeps at most one local TextureView in the container
            // across repeated calls.
            removePreviousSurfaceView(localVideoContainer, "local_surface_view");

            TextureView localTextureView = new TextureView(context);
            localTextureView.setTag("local_surface_view");
            // Index 0 makes the video the first child, so the FrameLayout draws it beneath any
            // overlay views already in the container.
            localVideoContainer.addView(localTextureView, 0);

            rtcEngine.setupLocalVideo(new VideoCanvas(localTextureView, 2, 0));
            // The preview starts once the canvas is bound, so local video shows before or without
            // a join.
            rtcEngine.startPreview();
        }
    }

    /**
     * 移除本地视频视图
     */
    public void removeLocalVideo(FrameLayout localVideoContainer) {
        // 移除本地视频 View
        removePreviousSurfaceView(localVideoContainer, "local_surface_view");

        // 解绑本地视频画布，防止 Engine 仍向旧的 Surface 写入帧
        if (rtcEngine != null) {
            // A canvas with a null view detaches the local video from the removed TextureView.
            rtcEngine.setupLocalVideo(new VideoCanvas(null, 2, 0));
        }
    }

    /**
     * 设置远端视频
     */
    public void setupRemoteVideo(int uid, FrameLayout remoteVideoContainer) {
        if (rtcEngine != null && remoteVideoContainer != null) {
            removePreviousSurfaceView(remoteVideoContainer, "remote_surface_view");
            TextureView remoteTextureView = new TextureView(context);
            remoteTextureView.setTag("remote_surface_view");

            remoteVideoContainer.addView(remoteTextureView, 0);

            // Binds this uid's stream. A later setupRemoteVideo or removeRemoteVideo for the same
            // uid replaces the binding.
            rtcEngine.setupRemoteVideo(new VideoCanvas(remoteTextureView, 2, uid));
        }
    }

    /**
     * 加入频道
     */
    public int joinChannel(String token, String channelName, int uid) {
        if (rtcEngine != null && !isJoined) {
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.autoSubscribeAudio = true;
            options.autoSubscribeVideo = true;

            // The client is made a broadcaster before every join. The return code of
            // setRoleOptions is ignored.
            setRoleOptions(io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER);

            return rtcEngine.joinChannel(token, channelName, uid, options);
        }
        // 0 here means the helper is already joined, not that a new join was started.
        return rtcEngine == null ? ERROR_NOT_INIT : 0;
    }

    /**
     * 设置客户端角色
     */
    public int setRoleOptions(int clientRole) {
        if (rtcEngine == null) {
            return ERROR_NOT_INIT;
        }
        ClientRoleOptions options = new ClientRoleOptions();
        // The audience latency setting is sent with every role change, including the broadcaster
        // role used by joinChannel.
        options.audienceLatencyLevel = 1;
        return rtcEngine.setClientRole(clientRole, options);
    }

    /**
     * 离开频道
     */
    public void leaveChannel() {
        if (rtcEngine != null && isJoined) {
            rtcEngine.leaveChannel();
            // Marks a leave whose onLeaveChannel has not yet arrived. isJoined drops at once, so a
            // repeated call does not leave twice.
            isLeaving = true;
            isJoined = false;
        }
    }

    /**
     * 移除远端视频视图; also called after the engine is released.
     */
    public void removeRemoteVideo(int uid, FrameLayout remoteVideoContainer) {
        // Clears the view even after release, then unbinds the uid's canvas only while an engine
        // exists.
        removePreviousSurfaceView(remoteVideoContainer, "remote_surface_view");
        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(new VideoCanvas(null, 2, uid));
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (rtcEngine != null) {
            rtcEngine.switchCamera();
        }
    }

    /**
     * 开启/关闭摄像头
     */
    public void enableLocalVideo(boolean enabled) {
        if (rtcEngine != null) {
            rtcEngine.enableLocalVideo(enabled);
            // The stored flag changes only when the engine exists, so a toggle made before
            // creation is lost.
            isVideoOn = enabled;
        }
    }

    /**
     * 开启/关闭麦克风
     */
    public void enableLocalAudio(boolean enabled) {
        if (rtcEngine != null) {
            rtcEngine.enableLocalAudio(enabled);
            isMicrophoneOn = enabled;
        }
    }

    /** 静音/取消静音本地音频推流 */
    public void muteLocalAudioStream(boolean mute) {
        if (rtcEngine != null) {
            // Stops sending audio but keeps capture running, and leaves isMicrophoneOn unchanged.
            rtcEngine.muteLocalAudioStream(mute);
        }
    }

    /**
     * 获取摄像头状态
     */
    public boolean isVideoOn() {
        return isVideoOn;
    }

    /**
     * 获取麦克风状态
     */
    public boolean isMicrophoneOn() {
        return isMicrophoneOn;
    }

    /**
     * 获取加入频道状态
     */
    public boolean isJoined() {
        return isJoined;
    }

    private void removePreviousSurfaceView(FrameLayout container, String tag) {
        if (container == null) return;
        // findViewWithTag also searches the container's descendants, so a tagged view nested
        // deeper is found and removed only if it is a direct child.
        View oldView = container.findViewWithTag(tag);
        if (oldView != null) {
            container.removeView(oldView);
        }
    }

    /**
     * 销毁 RtcEngine
     */
    public void destroy() {
        // Leaves first so that isJoined is reset. Clearing rtcEngine makes later calls no-ops, and
        // the next preInitialize builds a fresh engine.
        leaveChannel();
        if (rtcEngine != null) {
            RtcEngine.destroy();
            rtcEngine = null;
        }
    }

    /**
     * Leaves and destroys the engine. A destroyed engine no longer reports a leave it has not
     * reported yet, so the handlers get that onLeaveChannel from here.
     */
    public void releaseEngine() {
        leaveChannel();
        // rtcEventHandler is not in eventHandlers, so only the added handlers get this synthetic
        // leave, each exactly once, with an empty RtcStats. AgoraRtcCallback does not.
        if (isLeaving) {
            isLeaving = false;
            for (IRtcEngineEventHandler handler : eventHandlers) {
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        }
        // The list is cleared after the synthetic events, because destroying the engine drops the
        // engine-side registrations as well.
        eventHandlers.clear();
        destroy();
    }
}
