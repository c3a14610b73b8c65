/*
 * Process-wide singleton that Unity uses to configure native widgets and that sends media and
 * tracking events back through one AndroidConfigListener. The constructor registers one
 * MediaInterruptCallback with both the audio bridge and the video bridge. As a result, a player
 * that starts stops every other video player, and a video that starts also stops audio. Until
 * setGlobalCallback stores a listener, the forwarding methods drop their events. setLanguage picks
 * one of two bundled JSON text files and passes its content to ViewTextManage.
 */
package com.garvabex.widget.unity;

import android.content.Context;

import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.unity.bridge.MediaInterruptCallback;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.util.ToastHelper;

/**
 * 提供给Unity的配置类，全局单例
 */
public class NativeViewConfigManage {

    /**
     * Stays null until setGlobalCallback runs, and each forwarding method checks it before use.
     */
    private AndroidConfigListener listener;
    /**
     * 多媒体组件播放中断接口
     */
    private MediaInterruptCallback callback = new MediaInterruptCallback() {
        @Override
        public void onMediaStarted(String key, boolean isVideo, String url) {
            // The listener gets the URL, not the bridge key, so Unity tells players apart by URL.
            if (listener != null) {
                listener.onMediaStarted(url);
            }
            //中断其他视频组件
            UnityVideoMediaBridge.getInstance().interruptMedia(key);
            //视频组件开始播放时中断音频组件
            if (isVideo) {
                // Audio events pass isVideo false, so audio never stops itself here.
                UnityAudioMediaBridge.getInstance().interruptMedia();
            }
        }

        @Override
        public void onMediaStoppted(String key, String uuid) {
            // The bridges pass the player's URL as uuid.
            if (listener != null) {
                listener.onMediaStopped(uuid);
            }
        }
    };


    /**
     * Read without a lock in getInstance, so volatile is needed for other threads to see the fully
     * built object.
     */
    private static volatile NativeViewConfigManage instance;

    private NativeViewConfigManage() {
        // Runs once, and only through getInstance. It replaces any callback set earlier on either
        // bridge, and the last setMediaCallback call wins.
        UnityAudioMediaBridge.getInstance().setMediaCallback(callback);
        UnityVideoMediaBridge.getInstance().setMediaCallback(callback);
    }

    public static NativeViewConfigManage getInstance() {
        if (instance == null) {
            synchronized (NativeViewConfigManage.class) {
                if (instance == null) {
                    instance = new NativeViewConfigManage();
                }
            }
        }
        return instance;
    }

    /**
     * 设置本地化配置
     */
    public void setLanguage(boolean isZh) {
        // Needs NativeHelper's context to be set first. isZh true reads "w_view_text.json"; false
        // reads "w_view_text_en.json".
        String content = IMUtils.readTextContent(NativeHelper.getInstance().getContext(), isZh ? "w_view_text.json" : "w_view_text_en.json");
        ViewTextManage.getInstance().setDefaultTextContent(content);
    }

    /**
     * 中断所有的媒体组件
     */
    public void interruptMedia() {
        UnityAudioMediaBridge.getInstance().interruptMedia();
        // An empty key means the video bridge skips no player.
        UnityVideoMediaBridge.getInstance().interruptMedia("");
    }

    /**
     * Native多媒体全局接口
     */
    public void setGlobalCallback(AndroidConfigListener listener) {
        this.listener = listener;
    }


    /**
     * 数据埋点接口
     */
    public void onTrackEvent(String event, String json) {
        // The event is logged even when no listener is set.
        WidgetLog.INSTANCE.i("onTrackEvent: " + event + ", json:" + json);
        if (listener != null) {
            listener.onTrackEvent(event, json);
        }
    }

    /**
     * 打印日志
     */
    public void log(String log) {
        if (listener != null) {
            listener.log(log);
        }
    }

    /**
     * 多媒体播放状态反馈
     */
    public void onMediaStarted(String uuid) {
        if (listener != null) {
            listener.onMediaStarted(uuid);
        }
    }

    /**
     * 多媒体播放状态反馈
     */
    public void onMediaStopped(String uuid) {
        if (listener != null) {
            listener.onMediaStopped(uuid);
        }
    }

    /**
     * 显示TOAST
     */
    public void showToast(Context context, String msg) {
        ToastHelper.getInstance().show(context, msg);
    }
}
