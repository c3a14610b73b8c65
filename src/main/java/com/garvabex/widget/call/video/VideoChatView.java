/*
 * Floating, draggable call card that walks a video call from an incoming screen to a connected
 * screen and drives the shared AgoraHelper for local camera, microphone and remote video. show()
 * fades the card in and resets it to the incoming layout; showCallConnected() swaps in the in-call
 * controls, applies camera and microphone permissions and starts a one-second duration timer on
 * the main looper. Accept and hang-up taps go to the CallManage set by setCallManage, and the
 * button hang-ups first pass through a confirmation dialog. Remote video events are filtered
 * against the teacher camera and screen-share uids from setTeacherStreamUids, so only one remote
 * camera stream is bound at a time. hide() and destroy() stop the timer and unbind remote video.
 */
package com.garvabex.widget.call.video;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.RippleAvatarView;
import com.garvabex.widget.SignalStrengthView;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.AgoraHelper;
import com.garvabex.widget.call.CallManage;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.unity.common.CommonDialogController;

import io.agora.rtc2.Constants;

import java.util.HashMap;

public class VideoChatView extends BaseFloatView {
    
    private static final String TAG = "VideoChatView";
    /**
     * Shared by every instance and only ever incremented, so each confirmation dialog in the
     * process gets a distinct id such as "hang_up_dialog_3".
     */
    private static int dialogCounter = 0;
    
    /**
     * Written by showIncomingCall (INCOMING), showCallConnected (CONNECTED) and doRejectCall
     * (ENDED).
     */
    private CallState currentState = CallState.INCOMING;
    
    private RippleAvatarView rippleAvatarView;
    private SignalStrengthView signalStrengthView;
    private FrameLayout remoteVideoContainer;
    private FrameLayout localVideoContainer;
    private FrameLayout callingLayout;
    private LinearLayout callInLayout;
    private ImageView teacherAvatar;
    private ImageView remoteAvatar;
    private ImageView localAvatar;
    private TextView teacherName;
    private TextView teacherInvite;
    private TextView callDuration;
    private ImageView hangUpBtn;
    private ImageView hangUpConnectingBtn;
    private ImageView micBtn;
    private ImageView reverseCameraBtn;
    private ImageView videoStatusBtn;
    private LottieAnimationView connectingAnimation;
    
    private CallManage callManage;
    /**
     * Replaced wholesale by setData; showIncomingCall reads the "teacherName" and "teacherAvatar"
     * keys, so data must be set before show() for the incoming screen to be filled.
     */
    private HashMap<String,String> chatDataBean = new HashMap<>();
    /**
     * Wall-clock start of the call; each displayed duration is recomputed from it, so late timer
     * ticks do not add up into drift.
     */
    private long callStartTime = 0;
    /**
     * Guards the duration timer: startCallDurationTimer returns early while it is true, and the
     * posted runnable stops reposting once it turns false.
     */
    private boolean isCallActive = false;
    private Handler durationHandler;
    private Runnable durationUpdateRunnable;
    
    /**
     * Combined in updateMicrophoneStatus to pick one of three mic icons: disabled, idle or
     * talking.
     */
    private boolean isMicrophoneAvailable = false;
    private boolean hasAudioInput = false;
    
    /**
     * -1 means unset; the filters treat the camera uid as known only when it is above 0, and the
     * screen uid as known whenever it is not -1.
     */
    private int teacherCameraUid = -1;
    private long teacherScreenUid = -1;
    private boolean isRemoteVideoActive = false;
    /**
     * Remote uid whose video is currently bound to remoteVideoContainer; -1 means none.
     */
    private int currentRemoteUid = -1;
    
    /**
     * Pending hang-up confirmation; nulled on confirm, cancel or hide().
     */
    private CommonDialogController hangUpConfirmDialog;

    public VideoChatView(Context context) {
        super(context);
        init();
    }

    public VideoChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        // Attaches the layout directly to the container supplied by the base class; every
        // findViewById in init() looks up ids from this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_video_chat, parent, true);
    }

    /**
     * Any id not found leaves its field null, which is why most later methods null-check the views
     * before touching them.
     */
    private void init() {
        setEnableDrag(true);
        
        setCardElevation(
            getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_elevation),
            getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_radius)
        );
        
        // Bound to the main looper so timer ticks update callDuration on the UI thread, whatever
        // thread started the call.
        durationHandler = new Handler(Looper.getMainLooper());
        
        signalStrengthView = findViewById(R.id.signal_view);
        signalStrengthView.setSignalStrength(SignalStrengthView.SignalStrength.STRONG);
        rippleAvatarView = findViewById(R.id.ripple_avatar);
        remoteVideoContainer = findViewById(R.id.remote_video_view_container);
        localVideoContainer = findViewById(R.id.local_video_view_container);
        callingLayout = findViewById(R.id.ll_video_chat_calling);
        callInLayout = findViewById(R.id.ll_video_chat_call_in);
        teacherAvatar = findViewById(R.id.iv_teacher_avatar);
        remoteAvatar = findViewById(R.id.iv_remote_avatar);
        localAvatar = findViewById(R.id.iv_local_avatar);
        teacherName = findViewById(R.id.tv_teacher_name);
        teacherInvite = findViewById(R.id.tv_teacher_invite);
        callDuration = findViewById(R.id.tv_call_duration);
        hangUpBtn = findViewById(R.id.iv_hang_up);
        hangUpConnectingBtn = findViewById(R.id.iv_hang_up_connecting);
        micBtn = findViewById(R.id.iv_mic);
        reverseCameraBtn = findViewById(R.id.iv_reverse_camera);
        videoStatusBtn = findViewById(R.id.iv_video_status);
        connectingAnimation = findViewById(R.id.lottie_connecting);
        setupClickListeners();
    }

    public void setCallManage(CallManage callManage) {
        this.callManage = callManage;
    }

    public void setData(HashMap<String,String> data) {
        this.chatDataBean.clear();
        this.chatDataBean.putAll(data);
    }
    /**
     * Clears the current remote binding and flag so the next setupRemoteVideo or state event binds
     * afresh under the new uid filter; video already rendered is not removed here.
     */
    public void setTeacherStreamUids(int cameraUid, long screenUid) {
        this.teacherCameraUid = cameraUid;
        this.teacherScreenUid = screenUid;
        this.currentRemoteUid = -1;
        this.isRemoteVideoActive = false;
        WidgetLog.INSTANCE.i("[视频通话] 设置老师双client uid: cameraUid=" + cameraUid + ", screenUid=" + screenUid);
    }

    /**
     * Both hang-up buttons pass type 4, so user hang-ups always go through the confirmation
     * dialog; tapping the connecting animation accepts the call.
     */
    private void setupClickListeners() {
        if (hangUpBtn != null) {
            hangUpBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：挂断按钮点击");
                handleRejectCall(4);
            });
        }
        
        if (connectingAnimation != null) {
            connectingAnimation.setOnClickListener(v -> handleAcceptCall());
        }

        if (hangUpConnectingBtn != null) {
            hangUpConnectingBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：通话中的挂断按钮点击");
                handleRejectCall(4);
            });
        }

        if (reverseCameraBtn != null) {
            reverseCameraBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：切换摄像头按钮点击");
                // The camera switch goes to the AgoraHelper singleton but is only allowed while a
                // CallManage is attached.
                if (this.callManage != null) {
                    AgoraHelper.getInstance().switchCamera();
                }
            });
        }
        
        if (videoStatusBtn != null) {
            videoStatusBtn.setOnClickListener(v -> {
                WidgetLog.INSTANCE.i("[连麦]：视频状态按钮点击");
                toggleVideo();
            });
        }
    }

    /**
     * type 为 4 时先弹出挂断确认框
     */
    public void handleRejectCall(int type) {
        // Any other type ends the call at once without asking, for example when the end comes from
        // the call logic rather than a tap.
        if (type == 4) {
            WidgetLog.INSTANCE.i("[连麦]：挂断电话弹窗准备展示");
            showHangUpConfirmDialog(() -> doRejectCall(type));
        } else {
            doRejectCall(type);
        }
    }
    
    /**
     * 实际执行挂断操作
     */
    private void doRejectCall(int type) {
        WidgetLog.INSTANCE.i("[连麦]：挂断电话，type: " + type);
        // The state is marked ended before delegating; with a CallManage present this view does
        // not hide itself here.
        this.currentState = CallState.ENDED;
        
        if (callManage != null) {
            callManage.handleRejectCall(type, 0);
        } else {
            hide();
        }
    }
    /**
     * A no-op when no CallManage is attached, for instance after destroy().
     */
    private void handleAcceptCall() {
        if (callManage != null) {
            callManage.handleAcceptCall();
        }
    }

    /**
     * Resetting remote state first unbinds any remote video left from a previous call and brings
     * the remote avatar back.
     */
    private void showIncomingCall() {
        this.currentState = CallState.INCOMING;
        
        resetRemoteStreamState();
        
        if (callingLayout != null) {
            callingLayout.setVisibility(View.VISIBLE);
        }
        
        if (callInLayout != null) {
            callInLayout.setVisibility(View.GONE);
        }
        
        // When the avatar URL is empty the avatar images keep whatever they showed before.
        setTeacherInfo(this.chatDataBean.get("teacherName"), this.chatDataBean.get("teacherAvatar"));
        startAvatarRippleAnimation();
        WidgetLog.INSTANCE.i("[连麦]：显示来电界面");
    }


    /**
     * Order matters: the in-call layout fades in over 300 ms, the ripple stops, camera and mic are
     * set from permissions, and only then the timer starts; a repeat call does not restart the
     * timer because of the isCallActive guard.
     */
    public void showCallConnected() {
        this.currentState = CallState.CONNECTED;
        
        if (callingLayout != null) {
            callingLayout.setVisibility(View.GONE);
        }
        
        if (callInLayout != null) {
            callInLayout.setVisibility(View.VISIBLE);
            callInLayout.setAlpha(0f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(callInLayout, "alpha", 0f, 1f);
            alphaAnimator.setDuration(300);
            alphaAnimator.start();
        }
        stopAvatarRippleAnimation();
        setupInCallVideoButtons();
        updateMicrophoneStatus();
        startCallDurationTimer();
        WidgetLog.INSTANCE.i("[连麦]：显示通话中界面");
    }

    /**
     * The new state is the inverse of what AgoraHelper reports, not a local flag, so UI and engine
     * stay in step; without a camera device and permission nothing changes.
     */
    private void toggleVideo() {
        if (this.callManage == null) return;
        
        VideoCallPermissionManager permissionManager = this.callManage.getPermissionManager();

        if (permissionManager != null && permissionManager.hasCameraDeviceAndPermission()) {
            boolean newVideoState = !AgoraHelper.getInstance().isVideoOn();

            AgoraHelper.getInstance().enableLocalVideo(newVideoState);
            if (newVideoState) {
                AgoraHelper.getInstance().setupLocalVideo(localVideoContainer);
            } else {
                AgoraHelper.getInstance().removeLocalVideo(localVideoContainer);
            }

            updateVideoButtonUI(newVideoState);
            WidgetLog.INSTANCE.i("[连麦]：视频 " + (newVideoState ? "开启" : "关闭"));
        } else {
            WidgetLog.INSTANCE.i("[连麦]：无法切换视频 - 摄像头不可用");
        }
    }

    /**
     * @param isVideoOn 视频是否开启
     */
    private void updateVideoButtonUI(boolean isVideoOn) {
        if (videoStatusBtn != null) {
            if (isVideoOn) {
                videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_normal);
            } else {
                videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_close);
            }
        }

        if (reverseCameraBtn != null) {
            if (isVideoOn) {
                reverseCameraBtn.setVisibility(View.VISIBLE);
            } else {
                reverseCameraBtn.setVisibility(View.GONE);
            }
        }

        if (localAvatar != null) {
            if (isVideoOn) {
                localAvatar.setVisibility(View.GONE);
            } else {
                localAvatar.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void startAvatarRippleAnimation() {
        if (rippleAvatarView != null) {
            rippleAvatarView.startRippleAnimation();
        }
    }

    public void stopAvatarRippleAnimation() {
        if (rippleAvatarView != null) {
            rippleAvatarView.stopRippleAnimation();
        }
    }

    /**
     * The same image goes to the incoming-screen avatar and to the remote placeholder shown
     * whenever remote video is off.
     */
    public void setTeacherInfo(String name, String avatarUrl) {
        if (teacherName != null) {
            teacherName.setText(name);
        }
        if (teacherAvatar != null && !TextUtils.isEmpty(avatarUrl)) {
            Glide.with(getContext())
                    .load(avatarUrl)
                    .into(teacherAvatar);
            Glide.with(getContext())
                    .load(avatarUrl)
                    .into(remoteAvatar);
        }
    }

    /**
     * After this the handler and CallManage are gone, so accept becomes a no-op and reject falls
     * back to hiding the view.
     */
    public void destroy() {
        stopCallDurationTimer();
        resetRemoteStreamState();
        if (durationHandler != null) {
            durationHandler.removeCallbacksAndMessages(null);
            durationHandler = null;
        }
        this.callManage = null;
    }

    /**
     * Each show fades in from fully transparent over 300 ms, moves to the configured margins and
     * resets to the incoming screen.
     */
    @Override
    public void show(){
        super.show();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        alphaAnimator.setDuration(300);
        alphaAnimator.start();
        setPosition(getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_margin_left),
                getResources().getDimensionPixelSize(R.dimen.w_video_chat_view_margin_top));
        showIncomingCall();
    }

    /**
     * Returns without touching anything when the view, CallManage or permission manager is
     * missing; otherwise camera permission decides between starting local preview or disabling the
     * video button and showing the local avatar.
     */
    private void setupInCallVideoButtons(){
        if (videoStatusBtn != null) {
            if (this.callManage == null) return;
            VideoCallPermissionManager permissionManager = this.callManage.getPermissionManager();
            if (permissionManager == null) return;

            if (permissionManager.hasCameraDeviceAndPermission()) {
                AgoraHelper.getInstance().enableLocalVideo(true);
                videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_normal);
                videoStatusBtn.setEnabled(true);
                if (reverseCameraBtn != null) {
                    reverseCameraBtn.setVisibility(View.VISIBLE);
                }
                if (localAvatar != null) {
                    localAvatar.setVisibility(View.GONE);
                }
                AgoraHelper.getInstance().setupLocalVideo(localVideoContainer);
                WidgetLog.INSTANCE.i("[连麦]：视频按钮可用");
            } else {
                AgoraHelper.getInstance().enableLocalVideo(false);
                videoStatusBtn.setBackgroundResource(R.mipmap.w_ic_video_disable);
                videoStatusBtn.setEnabled(false);
                if (reverseCameraBtn != null) {
                    reverseCameraBtn.setVisibility(View.GONE);
                }
                if (localAvatar != null) {
                    localAvatar.setVisibility(View.VISIBLE);
                }
                WidgetLog.INSTANCE.i("[连麦]：视频按钮不可用");
            }

        }
        
    }

    /**
     * Shows 00:00:00 at once, then the runnable reposts itself every 1000 ms until
     * stopCallDurationTimer clears isCallActive.
     */
    private void startCallDurationTimer() {
        if (isCallActive) return;
        
        isCallActive = true;
        callStartTime = System.currentTimeMillis();
        
        durationUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isCallActive) {
                    updateCallDuration();
                    durationHandler.postDelayed(this, 1000);
                }
            }
        };
        
        updateCallDuration();
        durationHandler.postDelayed(durationUpdateRunnable, 1000);
    }

    /**
     * Clearing the flag first also stops a tick already running, since the runnable checks it
     * before reposting.
     */
    private void stopCallDurationTimer() {
        isCallActive = false;
        if (durationUpdateRunnable != null && durationHandler != null) {
            durationHandler.removeCallbacks(durationUpdateRunnable);
            durationUpdateRunnable = null;
        }
    }

    /**
     * Example: 3725 s gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5
     * seconds, shown as "01:02:05".
     */
    private void updateCallDuration() {
        if (!isCallActive || callDuration == null) return;
        
        long currentTime = System.currentTimeMillis();
        long durationMs = currentTime - callStartTime;
        long durationSeconds = durationMs / 1000;
        
        int hours = (int) (durationSeconds / 3600);
        int minutes = (int) ((durationSeconds % 3600) / 60);
        int seconds = (int) (durationSeconds % 60);
        
        String timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        callDuration.setText(timeText);
    }

    /**
     * The pending confirmation is closed before super.hide() so no dialog stays up for a hidden
     * call card; the timer and remote binding are cleared too.
     */
    @Override
    public void hide() {
        if (hangUpConfirmDialog != null) {
            hangUpConfirmDialog.hide();
            hangUpConfirmDialog = null;
        }
        stopCallDurationTimer();
        resetRemoteStreamState();
        super.hide();
    }

    public enum CallState {
        INCOMING,
        CONNECTED,
        ENDED
    }
    
    /**
     * No mic permission or device gives the disabled icon and turns local audio off; with the mic
     * available the icon is "talking" while hasAudioInput is true and "normal" otherwise, and
     * local audio stays on in both cases.
     */
    private void updateMicrophoneStatus() {
        if (micBtn == null) return;
        
        if (this.callManage == null) return;
        VideoCallPermissionManager permissionManager = this.callManage.getPermissionManager();
        if (permissionManager == null) return;
        
        isMicrophoneAvailable = permissionManager.hasMicrophoneDeviceAndPermission();
        
        if (!isMicrophoneAvailable) {
            micBtn.setBackgroundResource(R.mipmap.w_ic_mic_disable);
            AgoraHelper.getInstance().enableLocalAudio(false);
        } else if (!hasAudioInput) {
            micBtn.setBackgroundResource(R.mipmap.w_ic_mic_normal);
            AgoraHelper.getInstance().enableLocalAudio(true);
        } else {
            micBtn.setBackgroundResource(R.mipmap.w_ic_mic_talking);
            AgoraHelper.getInstance().enableLocalAudio(true);
        }
    }
    
    /**
     * Only a real change posts a refresh, so repeated identical reports do not redraw the icon or
     * re-enable audio; post moves the work to the UI thread.
     */
    public void setAudioInputStatus(boolean hasInput) {
        if (this.hasAudioInput != hasInput) {
            this.hasAudioInput = hasInput;
            post(this::updateMicrophoneStatus);
        }
    }

    /**
     * Conversion and display run in a post, so callers may report quality from any thread.
     */
    public void updateSignalStrength(int txQuality, int rxQuality) {
        post(() -> {
            com.garvabex.widget.SignalStrengthView.SignalStrength signalStrength = convertQualityToSignalStrength(txQuality, rxQuality);
            if (signalStrengthView != null) {
                signalStrengthView.setSignalStrength(signalStrength);
            }
        });
    }
    
    /**
     * Filter order: the screen-share uid is always ignored, a known camera uid rejects every other
     * uid, and with no camera uid known any uid is taken; the flag is set false so a later showing
     * state will call updateRemoteVideoDisplay.
     */
    public void setupRemoteVideo(int uid) {
        post(() -> {
            if (teacherScreenUid != -1 && uid == teacherScreenUid) {
                WidgetLog.INSTANCE.i("[视频通话] 屏幕共享uid由独立浮窗处理，忽略 uid=" + uid);
                return;
            }

            if (teacherCameraUid > 0 && uid != teacherCameraUid) {
                WidgetLog.INSTANCE.i("[视频通话] 非摄像头uid，忽略 uid=" + uid + ", teacherCameraUid=" + teacherCameraUid);
                return;
            }

            currentRemoteUid = uid;

            WidgetLog.INSTANCE.i("[视频通话] 设置远端视频，uid=" + uid);
            if (callManage != null) {
                AgoraHelper.getInstance().setupRemoteVideo(uid, remoteVideoContainer);
            }
            isRemoteVideoActive = false;
            
        });
    }


    
    /**
     * Unlike its neighbours this does not post, so the view changes in updateRemoteVideoDisplay
     * run on the caller's thread.
     */
    public void handleRemoteVideoStateChanged(int uid, int state, int reason) {
        WidgetLog.INSTANCE.i("[视频通话] 处理远端视频状态变化: uid=" + uid + ", state=" + state + ", reason=" + reason);
        
        if (teacherScreenUid != -1 && uid == teacherScreenUid) {
            return;
        }
        
        if (teacherCameraUid > 0 && uid != teacherCameraUid) {
            return;
        }
        
        // The first uid passing the filters becomes the bound stream when none is bound yet.
        if (currentRemoteUid == -1) {
            currentRemoteUid = uid;
        }
        
        if (currentRemoteUid != -1 && uid != currentRemoteUid) {
            WidgetLog.INSTANCE.i("[视频通话] 忽略非当前用户的状态变化: currentUid=" + currentRemoteUid + ", eventUid=" + uid);
            return;
        }
        
        boolean shouldShowVideo = shouldShowVideoForState(state);
        
        WidgetLog.INSTANCE.i("[视频通话] 状态分析: state=" + state + ", shouldShowVideo=" + shouldShowVideo + 
                                                         ", currentActive=" + isRemoteVideoActive);
        
        // Only transitions act: a STOPPED event while active hides video and shows the avatar, and
        // a second STOPPED changes nothing.
        if (isRemoteVideoActive != shouldShowVideo) {
            isRemoteVideoActive = shouldShowVideo;
            updateRemoteVideoDisplay(shouldShowVideo);
        }
    }
    
    /**
     * Showing binds the stream through AgoraHelper and hides the avatar; hiding removes the
     * binding and shows the avatar.
     */
    private void updateRemoteVideoDisplay(boolean showVideo) {
        WidgetLog.INSTANCE.i("[视频通话] 更新远端视频显示: showVideo=" + showVideo);
        
        if (showVideo) {
            if (remoteAvatar != null) {
                remoteAvatar.setVisibility(View.GONE);
            }
            AgoraHelper.getInstance().setupRemoteVideo(currentRemoteUid, remoteVideoContainer);
        } else {
            if (remoteAvatar != null) {
                remoteAvatar.setVisibility(View.VISIBLE);
            }
            AgoraHelper.getInstance().removeRemoteVideo(currentRemoteUid, remoteVideoContainer);
        }
    }
    
    /**
     * When another stream is bound, offline events for other uids are ignored; a matching uid, or
     * any uid when nothing is bound, clears the binding and restores the avatar.
     */
    public void onRemoteUserOffline(int uid) {
        post(() -> {
            if (teacherScreenUid != -1 && uid == teacherScreenUid) {
                return;
            }
            if (teacherCameraUid > 0 && uid != teacherCameraUid) {
                return;
            }
            if (currentRemoteUid > 0 && uid != currentRemoteUid) {
                return;
            }
            // Removal is only requested for a positive uid.
            if (uid > 0) {
                AgoraHelper.getInstance().removeRemoteVideo(uid, remoteVideoContainer);
            }
            currentRemoteUid = -1;
            isRemoteVideoActive = false;
            if (remoteAvatar != null) {
                remoteAvatar.setVisibility(View.VISIBLE);
            }
            
            WidgetLog.INSTANCE.i("[视频通话] 远端用户离线: uid=" + uid);
        });
    }
    
    /**
     * Shared by showIncomingCall, hide and destroy so each starts from no bound remote stream.
     */
    private void resetRemoteStreamState() {
        if (currentRemoteUid > 0) {
            AgoraHelper.getInstance().removeRemoteVideo(currentRemoteUid, remoteVideoContainer);
        }
        currentRemoteUid = -1;
        isRemoteVideoActive = false;
        if (remoteAvatar != null) {
            remoteAvatar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Only STOPPED and FAILED hide the remote video; every other state value keeps it shown.
     */
    private boolean shouldShowVideoForState(int state) {
        switch (state) {
            case Constants.REMOTE_VIDEO_STATE_STOPPED:
            case Constants.REMOTE_VIDEO_STATE_FAILED:
                return false;
            default:
                return true;
        }
    }

    
    /**
     * Agora quality grows worse as the number rises, so the larger of the two wins: tx 2 and rx 4
     * give 4, which is MEDIUM; 1–2 are STRONG, 3–4 MEDIUM, and everything else, including 0, WEAK.
     */
    private com.garvabex.widget.SignalStrengthView.SignalStrength convertQualityToSignalStrength(int txQuality, int rxQuality) {
        int maxQuality = Math.max(txQuality, rxQuality);
        
        switch (maxQuality) {
            case 1:
            case 2:
                return com.garvabex.widget.SignalStrengthView.SignalStrength.STRONG;
            case 3:
            case 4:
                return com.garvabex.widget.SignalStrengthView.SignalStrength.MEDIUM;
            case 5:
            case 6:
                return com.garvabex.widget.SignalStrengthView.SignalStrength.WEAK;
            default:
                return com.garvabex.widget.SignalStrengthView.SignalStrength.WEAK;
        }
    }
    
    /**
     * Without an Activity context no dialog can be shown, so the confirm action runs straight
     * away.
     */
    private void showHangUpConfirmDialog(Runnable onConfirm) {
        if (!(getContext() instanceof Activity)) {
            if (onConfirm != null) {
                onConfirm.run();
            }
            return;
        }
        
        // An older dialog is closed before a new one replaces the field, so at most one
        // confirmation is shown.
        if (hangUpConfirmDialog != null) {
            hangUpConfirmDialog.hide();
        }
        
        dialogCounter++;
        String dialogId = "hang_up_dialog_" + dialogCounter;
        hangUpConfirmDialog = new CommonDialogController(dialogId);
        
        // The dialog needs the hosting Activity, which the check above guarantees.
        hangUpConfirmDialog.init((Activity) getContext(), -1, -1);
        
        CommonDialogView.DialogCallback callback = new CommonDialogView.DialogCallback() {
            @Override
            public void onConfirm() {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                hangUpConfirmDialog = null;
            }
            
            @Override
            public void onCancel() {
                Log.d(TAG, "User cancelled hang up");
                hangUpConfirmDialog = null;
            }
        };
        
        hangUpConfirmDialog.setDialogCallback(callback);
        // Dialog text comes from ViewTextManage keys and is placed into the JSON as plain string
        // values.
        String jsonData = "{\n" +
                "\"title\": \"" + ViewTextManage.getInstance().getText("w_tip") + "\",\n" +
                "\"content\": \"" + ViewTextManage.getInstance().getText("w_call_hangup_confirm_content") + "\",\n" +
                "\"cancelText\": \"" + ViewTextManage.getInstance().getText("w_cancel") + "\",\n" +
                "\"confirmText\": \"" + ViewTextManage.getInstance().getText("w_confirm") + "\",\n" +
                "\"showCloseIcon\": false,\n" +
                "\"strongButton\": false\n" +
                "}";
        
        hangUpConfirmDialog.setData(jsonData);
        hangUpConfirmDialog.show();
        
        WidgetLog.INSTANCE.i("[连麦]：挂断确认弹窗展示");

    }
}
