/*
 * Shows one remote user's video full-screen over a translucent backdrop, driven by Agora events
 * forwarded from the call. Each event method moves its work to the UI thread and then picks or
 * checks the active uid. It either shows the view and binds that uid's video once through the
 * shared AgoraHelper, or unbinds the video and hides. An activeScreenUid of zero or below means
 * there is no user. closeInternal resets both activeScreenUid and isBound.
 */
package com.garvabex.widget.call.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.AgoraHelper;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.util.ScreenUtils;

/**
 * 屏幕共享画面悬浮组件
 */
public class ScreenShareView extends BaseFloatView {

    /** 屏幕共享视频容器 */
    private FrameLayout remoteVideoContainer;

    /** 老师姓名 */
    private TextView tvLivingTeacher;

    /** 当前正在显示的老师屏幕流 UID */
    private int activeScreenUid = -1;

    /** 当前容器是否已经绑定 Surface（防止重复 setup） */
    private boolean isBound = false;

    /**
     * Every constructor runs init, so drag and touch-interception are always switched off.
     */
    public ScreenShareView(Context context) {
        super(context);
        init();
    }

    public ScreenShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 铺满全屏，不需要拖动
        setEnableDrag(false);
        // 允许事件透传到下层
        setInterceptTouch(false);

        // 半透明黑色背景
        setBackgroundColor(0xCB000000);
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        // Inflates the layout straight into the parent that BaseFloatView supplies. The lookups
        // that follow depend on that layout's ids.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_screen_share, parent, true);

        remoteVideoContainer = findViewById(R.id.fl_screen_share_video_container);
        tvLivingTeacher = findViewById(R.id.tv_living_teacher);

        // 视频容器按轮廓裁剪
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && remoteVideoContainer != null) {
            // setClipToOutline exists only from API 21, so older devices skip clipping.
            remoteVideoContainer.setClipToOutline(true);
        }
    }

    /**
     * 设置老师姓名
     */
    public void setTeacherName(String teacherName) {
        // An empty name, or a call made before the content view is inflated, leaves the label
        // unchanged.
        if ((tvLivingTeacher == null) || TextUtils.isEmpty(teacherName)) {
            return;
        }
        // 若已经是“老师”结尾，则不再重复加“老师”
        String display;
        // For example, a name with or without the 老师 suffix both end up as "<name>老师投屏演示中".
        if (teacherName.endsWith("老师")) {
            display = teacherName + "投屏演示中";
        } else {
            display = teacherName + "老师投屏演示中";
        }
        tvLivingTeacher.setText(display);
    }

    // region Agora 屏幕共享相关回调

    /** 远端用户加入时，作为老师的屏幕共享用户 */
    public void onScreenUserJoined(final int uid) {
        WidgetLog.INSTANCE.i("[屏幕共享] 远端用户加入 uid=" + uid);
        NativeHelper.getInstance().runUIThread(() -> {
            // Every callback body runs on the UI thread, so activeScreenUid and isBound are only
            // touched from that thread. The latest joined user becomes the active one, and the
            // previous user's video is unbound so the new one's is set up.
            if (isBound && activeScreenUid != uid) {
                AgoraHelper.getInstance().removeRemoteVideo(activeScreenUid, remoteVideoContainer);
                isBound = false;
            }
            activeScreenUid = uid;
            showAndBind();
        });
    }

    /** 根据远端视频状态控制显示/隐藏 */
    public void onRemoteVideoStateChanged(final int uid, final int state, final int reason) {
        NativeHelper.getInstance().runUIThread(() -> {
            // With no active user, the first uid that reports a state is adopted. A STARTING or
            // DECODING state can therefore open the view without onScreenUserJoined.
            if (activeScreenUid <= 0) {
                activeScreenUid = uid;
            }

            // Events from any uid other than the active one are ignored.
            if (uid != activeScreenUid) {
                return;
            }

            WidgetLog.INSTANCE.i("[屏幕共享] 状态变化 state=" + state + ", reason=" + reason);

            switch (state) {
                case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_STOPPED:
                    // 已停止：仅在原因为 5 或 7 时关闭
                    if (reason == 5 || reason == 7) {
                        // Other stop reasons keep the view and its binding in place.
                        closeInternal();
                    }
                    break;
                case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_DECODING:
                case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_STARTING:
                    showAndBind();
                    break;
                case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_FAILED:
                    closeInternal();
                    break;
                default:
                    break;
            }
        });
    }

    /** 对应 onUserOffline 回调 */
    public void onScreenUserOffline(final int uid) {
        NativeHelper.getInstance().runUIThread(() -> {
            // A mismatch is ignored only while a user is active. With no active user, any offline
            // event closes and hides the view.
            if (activeScreenUid > 0 && uid != activeScreenUid) {
                // 不是当前正在显示的老师
                WidgetLog.INSTANCE.i("[屏幕共享] 远端用户离线但是 uid 对不上");
                return;
            }

            WidgetLog.INSTANCE.i("[屏幕共享] 远端用户离线 uid=" + uid);
            closeInternal();
        });
    }

    /**
     * 通话结束时调用
     */
    public void closeByCallEnd() {
        // Uses the UI thread like the other entry points, so closeInternal never races with them
        // over the uid and the flag.
        NativeHelper.getInstance().runUIThread(this::closeInternal);
    }

    // endregion

    /**
     * 关闭屏幕共享并清理状态
     */
    private void closeInternal() {
        // The remote video is unbound only for a real uid. The reset and hide below run in every
        // case.
        if (activeScreenUid > 0) {
            AgoraHelper.getInstance().removeRemoteVideo(activeScreenUid, remoteVideoContainer);
        }
        activeScreenUid = -1;
        isBound = false;
        hide();
    }

    /**
     * 展示并绑定远端视频 Surface（若尚未绑定）
     */
    private void showAndBind() {
        // Nothing is shown until a positive uid has been chosen.
        if (activeScreenUid <= 0) {
            return;
        }
        if (!isShow()) {
            show();

        }
        // STARTING and DECODING both call this. The flag ensures the remote video is set up only
        // once per active user.
        if (!isBound) {
            AgoraHelper.getInstance().setupRemoteVideo(activeScreenUid, remoteVideoContainer);
            isBound = true;
        }
    }

    @Override
    public void show() {
        // The early return keeps the fade from restarting when show() is called on a view that is
        // already visible.
        if (isShow()) {
            return;
        }
        // 每次显示前都刷新一遍大小，支持横竖屏切换后的布局更新
        updateFrame();
        super.show();
        // 添加淡入动画
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        fadeIn.setDuration(200);
        fadeIn.start();
    }

    /**
     * 根据当前屏幕宽高铺满显示区域
     */
    private void updateFrame() {
        // Uses the screen size at the moment of showing, so the size follows a rotation made
        // between shows.
        setSize(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext()));
    }
}
