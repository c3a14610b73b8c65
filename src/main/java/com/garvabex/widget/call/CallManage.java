/*
 * Runs one incoming teacher call, audio or video, from ringing to hang-up on top of the Agora RTC
 * engine. receiveCall resets leftover state, stores the channel, messageId and call type, derives
 * the teacher's stream uids, starts a looping ringtone, shows the incoming UI and checks
 * permissions. Accepting stops the ringtone and calls requestToken; a token creates the engine and
 * joins the channel, and eventHandler then drives the views from engine callbacks. Failures pass
 * through onJoinChannelFail, and every ending reaches endCall, which leaves the channel, releases
 * the engine and runs resetData. initAgora must store a numeric userId before any accept, and a
 * nonzero messageId marks a pending call.
 */
package com.garvabex.widget.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.callback.CallCallback;
import com.garvabex.widget.call.callback.CallViewCallback;
import com.garvabex.widget.call.request.bean.AgoraTokenBean;
import com.garvabex.widget.call.request.model.CallTokenModel;
import com.garvabex.widget.call.video.ScreenShareView;
import com.garvabex.widget.call.video.VideoCallPermissionManager;
import com.garvabex.widget.call.video.VideoChatView;
import com.garvabex.widget.call.view.CallConnectView;
import com.garvabex.widget.call.view.CallIncomingView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.permission.PermissionChecker;
import com.garvabex.widget.unity.AutoSizeAdapter;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.util.ToastHelper;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 连麦弹窗管理
 */

public class CallManage {

    /**
     * Ringtone player, shared with CallConnectView. release destroys and nulls it, and
     * playIncomingCallAudio builds a new one if it is null.
     */
    private HTAudioPlayer audioPlayer;
    /**
     * Ringtone asset descriptor, opened on the first ring and reused for every later ring.
     */
    private AssetFileDescriptor sound_call_income;
    private CallIncomingView callIncomingView;
    private CallConnectView callConnectView;

    /**
     * Microphone permission: audio calls check and request it, and checkRefusePermanent asks for
     * its rationale state.
     */
    private final String PERMISSION = Manifest.permission.RECORD_AUDIO;

    /**
     * Created on the first requestToken and reused for later calls.
     */
    private CallTokenModel tokenModel;
    /**
     * Set by receiveCall and passed to joinChannel. trackEvent adds it to event parameters only
     * when it is not empty.
     */
    private String channelName;
    /**
     * Must parse as an int, because joinChannelWithToken passes Integer.parseInt(userId) as the
     * local uid.
     */
    private String userId;
    private String userToken;
    /**
     * Zero means no pending call. receiveCall sets it, and resetData clears it through endCall or
     * the next receiveCall.
     */
    private long messageId;
    private CallCallback callCallback;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context mContext;

    /**
     * True only from onJoinChannelSuccess until onLeaveChannel. resetData does not clear it, so it
     * can outlive the views it drove.
     */
    private boolean isCallActive = false;
    // 是否已经开始处理接听
    private boolean isAcceptingCall = false;

    private Intent initService; // 初始化音频服务

    /**
     * Set by receiveCall. It selects the views, error handling, token appName and the call type
     * string reported to the callback.
     */
    private CallType currentCallType; //当前视频通话 or 语音通话

    private VideoChatView videoChatView;
    private ScreenShareView screenShareView;

    // 教师端双推流 uid 规则常量
    private static final int CAMERA_UID_BASE = 100000000;      // 摄像头 uid 基数
    /**
     * A long, because the base plus a teacher id can exceed the int range. A screen uid is only
     * matchable against the engine's int uids while the teacher id stays at or below 1147483647.
     */
    private static final long SCREEN_UID_BASE = 1000000000L;  // 屏幕共享 uid 基数

    // 存储当前教师的 streamUid
    private int teacherCameraUid = -1;
    /**
     * A value of -1 in both uid fields means single-stream mode: no remote uid is treated as a
     * screen share, and every joining uid goes to the camera path.
     */
    private long teacherScreenUid = -1;

    /**
     * Chooses between the voice-only views and VideoChatView/ScreenShareView for the whole call.
     */
    public enum CallType {
        AUDIO, VIDEO
    }

    /**
     * Runs the camera and microphone checks for video calls, and is exposed to VideoChatView
     * through getPermissionManager.
     */
    private VideoCallPermissionManager permissionManager;

    /**
     * Builds every view once per instance. Both call views report through viewCallback,
     * CallConnectView shares the ringtone player, and VideoChatView holds a back-reference to this
     * manager.
     */
    public CallManage(Context context) {
        mContext = context;
        WidgetLog.INSTANCE.i("CallManage init");

        audioPlayer = new HTAudioPlayer(context);
        callIncomingView = new CallIncomingView(context);
        callIncomingView.setOnCallViewCallback(viewCallback);

        callConnectView = new CallConnectView(context, audioPlayer);
        callConnectView.setOnCallViewCallback(viewCallback);
        AutoSizeAdapter.getsInstance().adaptView(callIncomingView);
        AutoSizeAdapter.getsInstance().adaptView(callConnectView);
        videoChatView = new VideoChatView(context);
        videoChatView.setCallManage(this);
        screenShareView = new ScreenShareView(context);

        // 初始化VideoCall权限管理器
        permissionManager = new VideoCallPermissionManager(context);
    }

    /**
     * Only stores the credentials. The engine is created later in initAgoraEngine, once a token
     * (which carries the appId) arrives, so this must run before any accept.
     */
    public void initAgora(String userId, String userToken) {
        // 保存用户信息，获取 token 后再初始化引擎
        this.userId = userId;
        this.userToken = userToken;
        WidgetLog.INSTANCE.i("[连麦] 保存用户信息，延迟初始化声网引擎");
    }

    /**
     * 初始化声网引擎
     */
    private void initAgoraEngine(AgoraTokenBean tokenBean) {
        // An empty appId fails the call here before any engine is created, so no channel is
        // joined.
        if (TextUtils.isEmpty(tokenBean.appId)) {
            WidgetLog.INSTANCE.i("[连麦] tokenBean为空，获取AppId失败");
            onJoinChannelFail(2, -1);
            return;
        }

        WidgetLog.INSTANCE.i("[连麦] 使用tokenBean中的appId初始化声网引擎");

        // 生成配置并初始化引擎
        RtcEngineConfig defalutEngineConfig = AgoraHelper.getDefalutEngineConfig(mContext, tokenBean.appId);
        // Each accept builds a new engine from the token's appId, because endCall releases the
        // engine at the end of every call.
        AgoraHelper.getInstance().initEngine(defalutEngineConfig);
        WidgetLog.INSTANCE.i("[连麦] 引擎初始化完成，开始加入频道");

        // 引擎初始化完成后，立即加入频道
        joinChannelWithToken(tokenBean);
    }

    /**
     * 使用token加入频道
     */
    private void joinChannelWithToken(AgoraTokenBean tokenBean) {
        // Registered before joinChannel so that onJoinChannelSuccess or onError from this join
        // reaches the handler. It is removed in onLeaveChannel and release.
        AgoraHelper.getInstance().addEventHandler(eventHandler);
        // 加入频道
        boolean isVideoCall = currentCallType == CallType.VIDEO;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric userId, and
        // nothing here catches it.
        int joinChannelCode = AgoraHelper.getInstance().joinChannel(isVideoCall, tokenBean.token, channelName, Integer.parseInt(userId));
        // A nonzero return is a synchronous failure. The negative code is looked up by its
        // absolute value, so a return of -N shows the description for N.
        if (joinChannelCode != 0) {
            NativeHelper.getInstance().runUIThread(() -> ToastHelper.getInstance().show(mContext, RtcEngine.getErrorDescription(Math.abs(joinChannelCode))));
            WidgetLog.INSTANCE.i("[连麦] 错误信息:" + RtcEngine.getErrorDescription(Math.abs(joinChannelCode)));
            // Type 3 maps to event code 6 in onJoinChannelFail, which then ends the call.
            onJoinChannelFail(3, joinChannelCode);
        }
    }

    /**
     * 重置数据
     */
    private void resetData() {
        WidgetLog.INSTANCE.i("[连麦] 重置数据");
        // Makes isCallInProgress return false. The connection flag isCallActive is left for
        // onLeaveChannel to clear.
        messageId = 0;
        // 重置状态标志
        isAcceptingCall = false;
        // 重置教师 streamUid 信息
        teacherCameraUid = -1;
        teacherScreenUid = -1;
        if (callIncomingView != null) {
            callIncomingView.closeView();
        }
        if (callConnectView != null) {
            callConnectView.closeView();
        }
        // 隐藏视频和屏幕共享视图
        if (videoChatView != null) {
            videoChatView.hide();
        }
        if (screenShareView != null) {
            screenShareView.closeByCallEnd();
        }
        if (audioPlayer != null) {
            audioPlayer.reset();
        }
        // 停止来电音效
        stopIncomingCallAudio();
    }

    /**
     * contactStatus is "1" when the call ends through rejection or failure and "0" for a local
     * hang-up. The event is tracked first, while channelName and currentCallType still describe
     * the call. The channel is left before the engine is released, and resetData runs last, so any
     * messageId read before this point is still valid.
     */
    private void endCall(String contactStatus, String failReason) {
        WidgetLog.INSTANCE.i("[连麦] 通话结束，释放声网资源");
        isAcceptingCall = false;
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("context_contactStatus", contactStatus);
        valueMap.put("context_failReason", failReason);
        trackEvent("u3d_class_assist_reject", valueMap);
        // Leaving triggers onLeaveChannel, which clears isCallActive, unregisters the handler and
        // notifies onStopCall.
        AgoraHelper.getInstance().leaveChannel();
        AgoraHelper.getInstance().releaseEngine();
        resetData();
    }

    /**
     * Receives the engine's callbacks. Any work that touches callCallback, and most view updates,
     * is posted through runUIThread.
     */
    private IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            WidgetLog.INSTANCE.i("[连麦] 加入频道成功");
            // From here on handleAcceptCall ignores repeat accepts, and a reason-4 rejection reads
            // as "ended" rather than "user cancel".
            isCallActive = true;
            Map<String, String> reportMap = new HashMap<>();
            reportMap.put("context_state", "0");
            trackEvent("u3d_class_assist_answer", reportMap);
            // Video calls update VideoChatView on the UI thread, while audio calls call
            // connectSuccess directly from this callback.
            if (currentCallType == CallType.VIDEO) {
                NativeHelper.getInstance().runUIThread(() -> {
                    if (videoChatView != null) {
                        videoChatView.showCallConnected();
                    }
                });
            } else {
                if (callConnectView != null) {
                    callConnectView.connectSuccess();
                }
            }
            NativeHelper.getInstance().runUIThread(() -> {
                if (callCallback != null) {
                    callCallback.onStartCall();
                }
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            WidgetLog.INSTANCE.i("[视频通话]：远端用户加入，uid=" + uid);
            // 检查是否是屏幕共享流
            if (isTeacherScreenUid(uid)) {
                if (screenShareView != null) {
                    screenShareView.onScreenUserJoined(uid);
                }
            }
            // 处理摄像头流
            else {
                if (currentCallType == CallType.VIDEO && videoChatView != null) {
                    videoChatView.setupRemoteVideo(uid);
                }
            }
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            WidgetLog.INSTANCE.i("[连麦] 连接失败,err=" + err);
            // 视频通话专用错误处理
            if (currentCallType == CallType.VIDEO) {
                // For video calls, errors 1011 and 1012 are dropped without ending the call. Every
                // other error ends it.
                if (err == 1011 || err == 1012) {
                    // 视频通话忽略 1011、1012 错误
                    return;
                }
                // Type 2 becomes event code 5 in onJoinChannelFail. The audio branch additionally
                // posts onStopCall to the callback.
                NativeHelper.getInstance().runUIThread(() -> onJoinChannelFail(2, err));
            } else {
                // 音频通话
                NativeHelper.getInstance().runUIThread(() -> onJoinChannelFail(2, err));
                NativeHelper.getInstance().runUIThread(() -> {
                    if (callCallback != null) {
                        callCallback.onStopCall();
                    }
                });
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            WidgetLog.INSTANCE.i("[连麦] 对方离开频道 uid=" + uid + ", reason=" + reason);
            NativeHelper.getInstance().runUIThread(() -> {
                // When the screen-share stream leaves, the call continues. Any other uid leaving
                // ends the call as a peer cancel (reason 1).
                if (isTeacherScreenUid(uid)) {
                    // 屏幕共享流离线
                    if (screenShareView != null) {
                        screenShareView.onScreenUserOffline(uid);
                    }
                    WidgetLog.INSTANCE.i("[连麦] 屏幕共享流离线，保留主通话");
                    return;
                } else if (currentCallType == CallType.VIDEO && videoChatView != null) {
                    videoChatView.onRemoteUserOffline(uid);
                }
                // 对方离开，结束通话
                handleRejectCall(1, 0);
            });
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            // The only place this flag returns to false, so until the engine confirms leaving, a
            // new accept is still ignored.
            isCallActive = false;
            WidgetLog.INSTANCE.i("[连麦] 离开频道");
            AgoraHelper.getInstance().removeEventHandler(eventHandler);
            NativeHelper.getInstance().runUIThread(() -> {
                if (callCallback != null) {
                    callCallback.onStopCall();
                }
            });
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            // Uid 0 carries the local network quality. Video passes both directions, while audio
            // uses only the receive quality.
            if (uid == 0) { // 本地网络质量
                if (currentCallType == CallType.VIDEO && videoChatView != null) {
                    videoChatView.updateSignalStrength(txQuality, rxQuality);
                } else  if (currentCallType == CallType.AUDIO && callConnectView != null) {
                    callConnectView.changeNetworkQuality(rxQuality);
                }
            }
        }

        @Override
        public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            if (currentCallType == CallType.VIDEO && videoChatView != null) {
                // 更新音频输入状态（可视化）
                for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers) {
                    // Uid 0 is the local user, and a vad of 1 means voice was detected in this
                    // interval.
                    if (speaker.uid == 0) { // 本地音频
                        // 根据人声检测结果判断是否有声音输入
                        videoChatView.setAudioInputStatus(speaker.vad == 1);
                        break;
                    }
                }
            } else if (currentCallType == CallType.AUDIO && callConnectView != null){
                // Scales the 0–255 total volume to a 0–100 progress value. For example, 128 gives
                // 128 × 100 / 255 ≈ 50.2, which truncates to 50, and 255 gives 100.
                int progress = (int) (totalVolume * 1.0f * 100 / 255);
                callConnectView.onSpeakerVolume(progress);
            }
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteVideoStateChanged(uid, state, reason, elapsed);
            WidgetLog.INSTANCE.i("[视频通话] 远端视频状态变化: uid=" + uid + ", state=" + state + ", reason=" + reason);
            // 在主线程处理视频状态变化
            NativeHelper.getInstance().runUIThread(() -> {
                // 检查是否是屏幕共享流
                if (isTeacherScreenUid(uid)) {
                    if (screenShareView != null) {
                        screenShareView.onRemoteVideoStateChanged(uid, state, reason);
                    }
                }
                // 处理摄像头流
                else if (currentCallType == CallType.VIDEO && videoChatView != null) {
                    videoChatView.handleRemoteVideoStateChanged(uid, state, reason);
                }
            });
        }
    };

    /**
     * Tears the manager down: it refuses any pending call, closes the views, and frees the
     * players, the event handler and the engine. callIncomingView, callConnectView and
     * screenShareView are nulled, so later calls on this instance skip them.
     */
    public void release() {
        WidgetLog.INSTANCE.i("[连麦] 释放资源");

        // 发送拒绝通知（如果还有未处理的通话请求）
        if (messageId > 0) {
            Map<String, String> reportMap = new HashMap<>();
            reportMap.put("context_contactStatus", "0");
            reportMap.put("context_failReason", "0");
            trackEvent("u3d_class_assist_reject", reportMap);
            // resetData below clears messageId before a posted callback runs.
            long refuseMessageId = messageId;
            NativeHelper.getInstance().runUIThread(() -> {
                if (callCallback != null) {
                    String callTypeStr = currentCallType == CallType.AUDIO ? "audio" : "video";
                    callCallback.onRefuseCall(callTypeStr, refuseMessageId, 9, 0);
                }
                // callCallback is nulled inside the posted task, so the tracking events sent
                // before it runs still reach the callback.
                callCallback = null;
            });
        }

        isAcceptingCall = false;
        // Closes every view and stops the ringtone while the view fields are still set.
        resetData();
        AutoSizeAdapter.getsInstance().cancelAdapt(callIncomingView);
        AutoSizeAdapter.getsInstance().cancelAdapt(callConnectView);
        callIncomingView = null;
        callConnectView = null;
        
        // 释放屏幕共享视图
        if (screenShareView != null) {
            screenShareView.release();
            screenShareView = null;
        }
        
        if (audioPlayer != null) {
            audioPlayer.onDestroy();
            audioPlayer = null;
        }
        if (eventHandler != null) {
            AgoraHelper.getInstance().removeEventHandler(eventHandler);
            eventHandler = null;
        }
        if (initService != null) {
            mContext.stopService(initService);
            initService = null;
        }
        AgoraHelper.getInstance().releaseEngine();
    }

    /**
     * 检查当前是否有未处理完的通话请求(正在通话)
     *
     * @return true 表示有未处理完的通话，false 表示可以接受新通话
     */
    public boolean isCallInProgress() {
        // Based on messageId rather than the engine state, so it is true from receiveCall until
        // endCall, receiveCall or release runs resetData.
        return messageId != 0;
    }

    /**
     * 设置回调
     */
    public void setCallback(CallCallback callback) {
        this.callCallback = callback;
    }

    /**
     * 接收到学生连麦
     */
    public void receiveCall(Activity activity, long messageId, String teacherName, String teacherAvatar, String teacherId, String channelName, CallType callType) {
        // A new request replaces any earlier one. resetData clears the previous call's views and
        // messageId, but does not leave an engine channel.
        WidgetLog.INSTANCE.i("[连麦] 接收到连麦请求,callType=" + callType);

        // Notified before the reset, while the previous call's fields are still set.
        if (callCallback != null) {
            callCallback.onReceiveCall();
        }
        
        resetData();
        
        this.channelName = channelName;
        this.messageId = messageId;
        this.currentCallType = callType;

        // 解析并保存 teacherId 对应的双 client uid
        updateTeacherStreamUids(teacherId);

        // The ringtone loops through audioPlayerListener and gets louder on each loop until the
        // call is accepted or ended.
        playIncomingCallAudio(); // 播放来电音效

        // 设置教师姓名到屏幕共享视图
        if (screenShareView != null) {
            screenShareView.setTeacherName(teacherName);
        }

        // For video, the layout is shown first and the permission result is only tracked. Neither
        // a grant nor a denial starts or ends the call here.
        if (callType == CallType.VIDEO) {
            // 视频通话 - 先显示布局，再进行权限校验
            if (videoChatView != null) {
                HashMap<String, String> data = new HashMap<>();
                data.put("teacherName", teacherName);
                data.put("teacherAvatar", teacherAvatar);
                videoChatView.setData(data);
                // 传递教师的 streamUid 到 VideoChatView
                videoChatView.setTeacherStreamUids(teacherCameraUid, teacherScreenUid);
                videoChatView.show();
            }
            
            // 在这里进行权限校验
            permissionManager.performInitialPermissionCheck(new VideoCallPermissionManager.VideoCallPermissionCallback() {
                @Override
                public void onPermissionCheckCompleted() {
                }
                
                @Override
                public void onPermissionGranted() {
                    WidgetLog.INSTANCE.i("[连麦] 视频权限检查通过");
                    Map<String, String> reportMap = new HashMap<>();
                    reportMap.put("context_authorizeResult", "0");
                    trackEvent("u3d_class_assist_calling", reportMap);
                }
                
                @Override
                public void onPermissionDenied(String reason) {
                    WidgetLog.INSTANCE.e("[连麦] 视频权限检查失败：" + reason);
                    Map<String, String> reportMap = new HashMap<>();
                    reportMap.put("context_authorizeResult", "1");
                    trackEvent("u3d_class_assist_calling", reportMap);
                }
                
                @Override
                public void onPermissionRequestTriggered(String[] permissions) {
                    // 权限弹框触发事件上报
                    Map<String, String> reportMap = new HashMap<>();
                    reportMap.put("context_popupType", "0");
                    trackEvent("u3d_class_assist_authority", reportMap);
                }
                
                @Override
                public void onShowPermissionGuide(boolean needCamera, boolean needAudio) {
                    // 权限引导弹框触发事件上报
                    Map<String, String> reportMap = new HashMap<>();
                    reportMap.put("context_popupType", "2");
                    trackEvent("u3d_class_assist_authority", reportMap);
                }
            });
        } else {
            // 音频通话 - 显示语音连麦视图
            if (callIncomingView != null) {
                callIncomingView.showView(teacherName);
            }

            // 音频通话 - 检测录音权限
            int permission = ContextCompat.checkSelfPermission(mContext, PERMISSION);
            Map<String, String> reportMap = new HashMap<>();
            if (permission != PackageManager.PERMISSION_GRANTED) {// 未授权
                reportMap.put("context_authorizeResult", "1");
                showPermission(activity); // 显示权限申请弹框
            } else {// 已授权
                reportMap.put("context_authorizeResult", "0");
                WidgetLog.INSTANCE.i("[连麦] 录音权限已授权");
            }
            // 学生端 权限申请结果
            trackEvent("u3d_class_assist_calling", reportMap);
        }
    }

    /**
     * 用户接听电话
     */
    public void handleAcceptCall() {
        // 检查是否已经在处理或已经激活通话
        if (isAcceptingCall || isCallActive) {
            WidgetLog.INSTANCE.i("[连麦] 通话接听被忽略 - 已经在处理或激活状态");
            return;
        }

        isAcceptingCall = true;
        WidgetLog.INSTANCE.i("[连麦] 开始处理通话接听，设置状态标志");

        // Only a video call proceeds; for an audio call this method just logs.
        // viewCallback.onAgreeCall also calls requestToken, without this guard.
        if (currentCallType == CallType.VIDEO) {
            WidgetLog.INSTANCE.i("[连麦]：用户接听视频通话");
            // 视频通话逻辑
            // 停止播放来电音效
            stopIncomingCallAudio();
            requestToken();
        } else {
            WidgetLog.INSTANCE.i("[连麦]：当前通话类型错误");
        }
    }

    /**
     * 结束通话
     */
    public void handleRejectCall(int reason, int errorCode) {
        // Reason 1 is a peer cancel and 4 is a local hang-up. Other values use the "ended" text,
        // as in the offline callback and receiveCancel.
        WidgetLog.INSTANCE.i("[连麦]：结束通话，原因：" + reason);
        // 停止播放来电音效
        stopIncomingCallAudio();
        // 播放挂电话音效
        playHangUpCall();

        // 显示Toast消息
        String message = getRejectMessage(reason);
        if (!TextUtils.isEmpty(message)) {
            ToastHelper.getInstance().show(mContext, message);
        }

        // 回调通知
        if (this.callCallback != null) {
            String callTypeStr = currentCallType == CallType.AUDIO ? "audio" : "video";
            // messageId is read here, before endCall clears it through resetData.
            this.callCallback.onRefuseCall(callTypeStr, this.messageId, reason, errorCode); // 传递原因码和错误码
        }
        
        // 如果是视频通话 直接隐藏视频视图
        if (currentCallType == CallType.VIDEO) {
            if (videoChatView != null) {
                videoChatView.hide();
            }
        }
        // Rejections and remote hang-ups are reported with contactStatus "1" and the reason as the
        // failure code.
        endCall("1", String.valueOf(reason));
    }

    /**
     * 获取拒绝原因的Toast消息
     *
     * @param reason 拒绝原因
     * @return Toast消息内容
     */
    private String getRejectMessage(int reason) {
        // Reason 4 reads as "ended" once the channel was joined, and as "user cancel" while the
        // call was still ringing or connecting.
        switch (reason) {
            case 1: // 对方取消
                return ViewTextManage.getInstance().getText("w_call_reject_reason_peer_cancel");
            case 4: // 本方挂断
                return ViewTextManage.getInstance().getText(this.isCallActive ? "w_call_reject_reason_ended" : "w_call_reject_reason_user_cancel");
            default:
                return ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
        }
    }

    /**
     * 获取权限管理器实例
     * 供VideoChatView使用来协调权限检查
     */
    public VideoCallPermissionManager getPermissionManager() {
        return permissionManager;
    }

    //对方挂断电话
    public void receiveCancel(int status) {
        // A cancel sent from the server follows the same path as a local refusal, with status as
        // the reason.
        WidgetLog.INSTANCE.i("[连麦] CRM发出通知取消连麦");
        if (viewCallback != null) {
            viewCallback.onRefuseCall(status);
        }
    }

    private void showIncommingView() {
        int connectionState = AgoraHelper.getInstance().getConnectionState();
        if (connectionState == 2) { // 正在连接中
            WidgetLog.INSTANCE.i("[连麦] 当前正在连接中,状态码:" + AgoraHelper.getInstance().getConnectionState());
            return;
        }
    }

    /**
     * 录音弹框提示 录音点击授权调起系统录音授权框
     */
    private void showPermission(Activity activity) {
        // With no Activity, no dialog is shown and the call keeps ringing.
        if (activity == null) {
            return;
        }
        WidgetLog.INSTANCE.i("[连麦] 录音权限未授权");
        // 业务方弹框触发事件上报
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("context_popupType", "1");
        trackEvent("u3d_class_assist_authority", reportMap);
        // 二次提醒
        CommonDialogView dialogView = new CommonDialogView(activity);
        dialogView.setTitle("权限申请");
        dialogView.setContent("请允许我们获取你的麦克风权限\n来保证通话顺利进行");
        dialogView.setCancelText("拒绝");
        dialogView.setConfirmText("允许");
        dialogView.setDialogCallback(new CommonDialogView.DialogCallback() {
            @Override
            public void onConfirm() {
                // After the user agrees, the system permission prompt is requested from the same
                // Activity.
                if (activity == null) {
                    return;
                }
                WidgetLog.INSTANCE.i("[连麦] 用户同意获取录音权限");
                Map<String, String> reportMap = new HashMap<>();
                reportMap.put("context_popupType", "0");
                reportMap.put("context_authorizeResult", "0");
                trackEvent("u3d_class_assist_authority", reportMap);
                requestPermission(activity);
            }

            @Override
            public void onCancel() {
                WidgetLog.INSTANCE.i("[连麦] 用户拒绝获取录音权限");
                Map<String, String> reportMap = new HashMap<>();
                // 业务方弹框的点击事件
                reportMap.put("context_popupType", "1");
                reportMap.put("context_authorizeResult", "1");
                trackEvent("u3d_class_assist_authorityClick", reportMap);
                // Declining in this dialog refuses the call with reason 3 and ends it, so the
                // default "ended" toast is shown.
                if (viewCallback != null) {
                    viewCallback.onRefuseCall(3);
                }
                if (callIncomingView != null) {
                    callIncomingView.closeView();
                }
            }
        });
        dialogView.setPosition(-1, -1);
        dialogView.show();
    }

    private void requestPermission(Activity activity) {
        PermissionChecker permissionChecker = new PermissionChecker(activity);
        // When the checker reports that not all permissions were granted, the code checks for a
        // permanent denial, then refuses the call with reason 3.
        permissionChecker.request((allPermissionRequested, requestList, requestFailedList) -> {
            // 判断权限是否已经申请完成
            if (allPermissionRequested) {
                Map<String, String> reportMap = new HashMap<>();
                reportMap.put("context_popupType", "0");
                reportMap.put("context_authorizeResult", "0");
                trackEvent("u3d_class_assist_authorityClick", reportMap);
                WidgetLog.INSTANCE.i("[连麦] 用户同意系统录音权限");
            } else {
                Map<String, String> reportMap = new HashMap<>();
                // 系统弹框的点击事件
                reportMap.put("context_popupType", "0");
                reportMap.put("context_authorizeResult", "1");
                trackEvent("u3d_class_assist_authorityClick", reportMap);
                // Runs before the refusal, so the settings dialog can appear while the call is
                // being torn down.
                checkRefusePermanent(activity);
                if (viewCallback != null) {
                    viewCallback.onRefuseCall(3);
                }
                if (callIncomingView != null) {
                    callIncomingView.closeView();
                }
            }
        }, PERMISSION);
    }

    /**
     * 上报埋点事件
     *
     * @param eventName 事件名称
     * @param valueMap  事件参数
     */
    private void trackEvent(String eventName, Map<String, String> valueMap) {
        // Events are dropped when no callback is set. The caller's map is changed in place,
        // gaining the call type and channel only when channelName is not empty.
        if (this.callCallback != null) {
            if (valueMap != null && !TextUtils.isEmpty(channelName)) {
                valueMap.put("context_phoneType", currentCallType == CallType.VIDEO ? "video" : "audio");
                valueMap.put("context_channel", channelName);
            }
            Log.d("hale", "上报埋点: eventName：" + eventName + " params：" + valueMap.toString());
            this.callCallback.onTrackEvent(eventName, valueMap);
        }
    }

    /**
     * 解析 teacherId 并更新双 client uid
     * 如果 teacherId 不存在或解析失败，使用默认的单远端流模式（不创建 teacherCameraUid 和 teacherScreenUid）
     */
    private void updateTeacherStreamUids(String teacherId) {
        // 默认使用单远端流模式，即不创建 teacherCameraUid 和 teacherScreenUid（保持 -1）
        teacherCameraUid = -1;
        // Cleared first, so a failed parse never keeps the previous teacher's uids.
        teacherScreenUid = -1;

        if (TextUtils.isEmpty(teacherId)) {
            WidgetLog.INSTANCE.i("[连麦] teacherId为空，使用默认单远端流模式");
            return;
        }

        // For example, teacherId "123" gives a camera uid of 100000123 and a screen uid of
        // 1000000123.
        try {
            // 将 teacherId 转为数字
            int teacherIdInt = Integer.parseInt(teacherId);
            // cameraUid = 100000000 + teacherId
            teacherCameraUid = CAMERA_UID_BASE + teacherIdInt;
            // screenUid = 1000000000 + teacherId
            teacherScreenUid = SCREEN_UID_BASE + teacherIdInt;
            WidgetLog.INSTANCE.i("[连麦] 双client uid规则: cameraUid=" + teacherCameraUid + ", screenUid=" + teacherScreenUid);
        } catch (Exception e) {
            // teacherId 不是纯数字或解析失败，尝试使用正则提取数字
            try {
                // The fallback keeps only the digits, so "t_123" is treated as 123. A value with
                // no digits leaves an empty string, parseInt throws, and both uids stay -1. Too
                // many digits for an int fail in the same way.
                String numericId = teacherId.replaceAll("[^0-9]", "");
                int teacherIdInt = Integer.parseInt(numericId);
                teacherCameraUid = CAMERA_UID_BASE + teacherIdInt;
                teacherScreenUid = SCREEN_UID_BASE + teacherIdInt;
                WidgetLog.INSTANCE.i("[连麦] 双client uid规则: cameraUid=" + teacherCameraUid + ", screenUid=" + teacherScreenUid);
            } catch (Exception ex) {
                // 解析完全失败，保持使用单远端流模式（-1）
                WidgetLog.INSTANCE.e("[连麦] teacherId解析失败，使用默认单远端流模式: " + teacherId);
            }
        }
    }

    /**
     * 检查 uid 是否为教师的屏幕共享流
     */
    private boolean isTeacherScreenUid(int uid) {
        // The -1 check keeps single-stream mode from matching. The int uid is widened to long for
        // the comparison.
        return teacherScreenUid != -1 && uid == teacherScreenUid;
    }

    /**
     * 用户是否完全拒绝 拒绝/允许
     */
    private void checkRefusePermanent(Activity activity) {
        // After a denial, a false rationale flag is treated as a permanent refusal, so the user is
        // sent to the app settings instead of being asked again.
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION);
        if (shouldShowRequestPermissionRationale) {
            WidgetLog.INSTANCE.i("[连麦] 用户拒绝系统录音权限");
        } else {
            WidgetLog.INSTANCE.i("[连麦] 用户永久拒绝系统录音权限,需要二次提示用户");
            CommonDialogView dialogView = new CommonDialogView(activity);
            dialogView.setTitle("权限申请");
            dialogView.setContent("为了确保与对方的通话效果\n请去 设置-麦克风 开启权限");
            dialogView.setCancelText("取消");
            dialogView.setConfirmText("去设置");
            dialogView.setDialogCallback(new CommonDialogView.DialogCallback() {
                @Override
                public void onConfirm() {
                    if (activity == null) {
                        return;
                    }
                    // Opens this app's system details page. NEW_TASK is added to the intent before
                    // it is started from the Activity.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }

                @Override
                public void onCancel() {
                }
            });
            dialogView.setPosition(-1, -1);
            dialogView.show();
        }
    }

    /**
     * Shows the audio connecting view before the network request. Video calls ask for the "video"
     * app name, and audio calls for "onlineclass".
     */
    private void requestToken() {
        if (tokenModel == null) {
            tokenModel = new CallTokenModel();
        }
        if (currentCallType == CallType.AUDIO) {
            if (callConnectView != null) {
                callConnectView.showView();
            }
        }
        String appName = currentCallType == CallType.VIDEO ? "video" : "onlineclass";
        WidgetLog.INSTANCE.i("连麦 开始获取token, appName: " + appName);
        tokenModel.requestToken(userId, userToken, channelName, appName, new RequestCallBack<AgoraTokenBean>() {
            @Override
            public void onSuccess(AgoraTokenBean bean) {
                // 添加空值检查
                if (bean == null) {
                    // A null body is handled like a request failure with code -1, which ends the
                    // call with event code 5.
                    onFailed(-1, "返回值为空");
                    return;
                }

                WidgetLog.INSTANCE.i("[连麦] token获取成功");
                // 使用获取到的tokenBean初始化声网引擎
                WidgetLog.INSTANCE.i("[连麦] 声网开始初始化引擎");
                initAgoraEngine(bean);
            }

            @Override
            public void onFailed(int code, String error) {
                WidgetLog.INSTANCE.i("[连麦] 获取Token失败:" + error);
                // Type 2 maps to event code 5, and the server's code is passed on as the error
                // code.
                onJoinChannelFail(2, code);
            }
        });
    }

    /**
     * 接通失败
     */
    private void onJoinChannelFail(int type, int errorCode) {
        // Handles every failure to connect: it tracks the failure, hides the active view, posts
        // onRefuseCall and ends the call. Type 1 maps to event code 7, type 2 to 5, and any other
        // type to 6; for example, a token failure (type 2) reports 5.
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("context_state", "1");
        reportMap.put("context_failReason", String.valueOf(errorCode));
        trackEvent("u3d_class_assist_answer", reportMap);
        // 隐藏相应的连接视图
        if (currentCallType == CallType.AUDIO) {
            if (callConnectView != null) {
                callConnectView.closeView();
            }
        } else {
            if (videoChatView != null) {
                videoChatView.hide();
            }
        }

        // 回调失败事件; endCall below clears messageId before a posted callback runs
        long refuseMessageId = messageId;
        NativeHelper.getInstance().runUIThread(() -> {
            if (callCallback != null) {
                String callTypeStr = currentCallType == CallType.AUDIO ? "audio" : "video";
                // 根据失败类型映射到对应的事件码
                int eventCode = (type == 1) ? 7 : (type == 2) ? 5 : 6;
                callCallback.onRefuseCall(callTypeStr, refuseMessageId, eventCode, errorCode); // 传递错误码
            }
        });
        // 结束通话
        int eventCode = (type == 1) ? 7 : (type == 2) ? 5 : 6;
        // The call ends with the mapped event code as failReason, not the raw error code.
        endCall("1", String.valueOf(eventCode));
    }

    /**
     * 播放挂电话音效
     */
    private void playHangUpCall() {
        // Uses a separate player so the hang-up sound is not cut off by the ringtone player's
        // reset in resetData. Any failure here is only logged.
        try {
            // 创建播放器实例并播放挂电话音效
            HTAudioPlayer refusePlayer = new HTAudioPlayer(mContext);
            refusePlayer.setPlayWhenReady(true);
            // The one-off player is released once the sound ends or fails.
            refusePlayer.addAudioPlayerListener(new DefaultAudioPlayerListener() {
                @Override
                public void onCompletion() {
                    refusePlayer.onDestroy();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    refusePlayer.onDestroy();
                }
            });
            AssetFileDescriptor soundHangup = mContext.getAssets().openFd("audio_connect_refuse.mp3");
            refusePlayer.playAudio(soundHangup);
            // The player has taken its own copy of the descriptor.
            soundHangup.close();
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[连麦]：播放挂断音效失败，" + e.getMessage());
        }
    }

    /**
     * 播放来电音效
     */
    private void playIncomingCallAudio() {
        // The player is rebuilt when release has nulled it, and the descriptor is opened only
        // once.
        try {
            if (audioPlayer == null) {
                audioPlayer = new HTAudioPlayer(mContext);
            }

            if (sound_call_income == null) {
                sound_call_income = mContext.getAssets().openFd("audio_connect_calling.mp3");
            }

            // 设置音量
            audioPlayer.setVolume(0.1f);

            // 重置播放器并重新播放
            audioPlayer.reset();
            // Each ring starts from the 0.1 volume set just above. The listener added next keeps
            // restarting the sound and raising its volume.
            audioPlayer.playAudio(sound_call_income);

            // 添加音频播放监听器
            audioPlayer.addAudioPlayerListener(audioPlayerListener);

            WidgetLog.INSTANCE.i("[连麦] 开始播放来电音效");
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[连麦] 播放来电音效失败，" + e.getMessage());
        }
    }

    /**
     * 停止来电音效播放
     */
    private void stopIncomingCallAudio() {
        // Resets the shared player and detaches the loop listener, so the ringtone does not
        // restart after a seek.
        try {
            if (audioPlayer != null) {
                audioPlayer.reset();
                audioPlayer.removeAudioPlayerListener(audioPlayerListener);
                WidgetLog.INSTANCE.i("[连麦] 停止来电音效");
            }
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[连麦] 停止来电音效失败，" + e.getMessage());
        }
    }

    /**
     * 音频播放监听器
     */
    private DefaultAudioPlayerListener audioPlayerListener = new DefaultAudioPlayerListener() {
        // Closes the loop started in onCompletion: once the seek back to 0 finishes, playback
        // starts again.
        @Override
        public void onSeekComplete(float millis) {
            super.onSeekComplete(millis);

            if (audioPlayer != null)
                audioPlayer.play();
        }

        @Override
        public void onCompletion() {
            super.onCompletion();

            // The volume rises by 0.2 per loop: 0.1, 0.3, 0.5, 0.7, 0.9, then about 1.1, after
            // which it stops rising.
            if (audioPlayer != null && audioPlayer.getVolume() < 1)
                audioPlayer.setVolume(audioPlayer.getVolume() + 0.2f);

            // 将播放进度设置为0重新播放
            if (audioPlayer != null)
                audioPlayer.seekTo(0f);
        }
    };

    /**
     * Shared by both call views, and also used by receiveCancel and the permission refusals, so
     * every view-driven ending goes through it.
     */
    private CallViewCallback viewCallback = new CallViewCallback() {
        @Override
        public void onAgreeCall() {
            // 立即停止来电音效
            stopIncomingCallAudio();
            // Unlike handleAcceptCall, this does not check or set isAcceptingCall before
            // requesting a token.
            requestToken();
        }

        @Override
        public void onRefuseCall(int reason) {
            // 立即停止来电音效
            stopIncomingCallAudio();

            WidgetLog.INSTANCE.i("[连麦] 拒绝连麦,原因:" + reason);

            // 显示Toast消息 - 本地提示用户通话结束原因
            String message = getRejectMessage(reason);
            // Unlike handleRejectCall, the toast is shown even when the text is empty.
            ToastHelper.getInstance().show(mContext, message);

            // The callback, the hang-up sound and endCall all run in one posted task, so messageId
            // is read before endCall clears it.
            NativeHelper.getInstance().runUIThread(() -> {
                WidgetLog.INSTANCE.i("[连麦]：播放挂断音效");
                if (callCallback != null) {
                    String callTypeStr = currentCallType == CallType.AUDIO ? "audio" : "video";
                    callCallback.onRefuseCall(callTypeStr, messageId, reason, 0);
                }

                // 播放挂断音效
                playHangUpCall();
                endCall("1", String.valueOf(reason));
            });
        }

        @Override
        public void onHangUpCall() {
            // 显示Toast消息 - 本地提示用户通话结束
            String message = ViewTextManage.getInstance().getText("w_call_reject_reason_ended");
            ToastHelper.getInstance().show(mContext, message);
            WidgetLog.INSTANCE.i("[连麦] 用户挂断连麦");

            // 播放挂断音效
            playHangUpCall();
            // A local hang-up reports contactStatus "0" and reason 4, and does not call
            // onRefuseCall. isCallActive stays true until onLeaveChannel.
            endCall("0", "4");
        }
    };

}
