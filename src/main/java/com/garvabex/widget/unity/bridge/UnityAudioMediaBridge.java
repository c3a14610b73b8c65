/*
 * Lazily created singleton that owns the one shared audio player for Unity widgets. checkAndInit
 * must run first: it builds the HTAudioPlayer and its HTAudioMediaBridge once. It also adds a
 * listener that turns player states into MediaInterruptCallback events with an empty key and the
 * current URL. Before checkAndInit runs, interruptMedia does nothing, getCurrUrl returns an empty
 * string, getBindMediaBridge returns null and addAudioPlayerListener drops its argument.
 */
package com.garvabex.widget.unity.bridge;

import android.content.Context;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.media.callback.OnAudioPlayerListener;
import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.bridge.HTAudioMediaBridge;

public class UnityAudioMediaBridge {

    private static volatile UnityAudioMediaBridge instance;

    /**
     * 音频播放回调接口
     */
    public interface OnAudioPlayCompleteListener {
        void onPlayComplete(String url);
    }

    /**
     * Null until checkAndInit runs, and also serves as the flag that setup is done.
     */
    protected HTAudioMediaBridge mediaBridge;
    private HTAudioPlayer audioPlayer;
    private OnAudioPlayCompleteListener onPlayCompleteListener;
    private MediaInterruptCallback callback;

    private UnityAudioMediaBridge() {
    }

    public static UnityAudioMediaBridge getInstance() {
        if (instance == null) {
            synchronized (UnityAudioMediaBridge.class) {
                if (instance == null) {
                    instance = new UnityAudioMediaBridge();
                }
            }
        }
        return instance;
    }

    public void checkAndInit(Context context) {
        // Later calls return here, so the player keeps the context from the first call.
        if (mediaBridge != null) {
            return;
        }
        audioPlayer = new HTAudioPlayer(context);
        // Playback begins as soon as the media is ready, with no separate start call.
        audioPlayer.setPlayWhenReady(true);
        mediaBridge = new HTAudioMediaBridge(audioPlayer);
        audioPlayer.addAudioPlayerListener(new DefaultAudioPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                // A pause, a completion or an error is reported as a stop. A start is reported as
                // started with isVideo false, which makes the config manager stop every video
                // player.
                if (state == VideoStatus.STATE_PAUSE) {
                    if (callback != null) {
                        callback.onMediaStoppted("", getCurrUrl());
                    }
                } else if (state == VideoStatus.STATE_START) {
                    if (callback != null) {
                        callback.onMediaStarted("", false, getCurrUrl());
                    }
                } else if (state == VideoStatus.STATE_COMPLETED) {
                    if (callback != null) {
                        // On completion the interrupt callback is told first, then the
                        // play-complete listener, and both get the same current URL.
                        callback.onMediaStoppted("", getCurrUrl());
                    }
                    if (onPlayCompleteListener != null) {
                        onPlayCompleteListener.onPlayComplete(getCurrUrl());
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onMediaStoppted("", getCurrUrl());
                }
            }
        });

    }

    public void setMediaCallback(MediaInterruptCallback callback) {
        // NativeViewConfigManage sets this in its constructor, and a later call replaces it.
        this.callback = callback;
    }

    /**
     * 播放完毕监听
     */
    public void setOnPlayCompleteListener(OnAudioPlayCompleteListener onPlayCompleteListener) {
        this.onPlayCompleteListener = onPlayCompleteListener;
    }

    /**
     * 添加监听
     */
    public void addAudioPlayerListener(OnAudioPlayerListener onAudioPlayerListener) {
        // Dropped silently when the player is not built yet or the listener is null.
        if (audioPlayer != null && onAudioPlayerListener != null) {
            audioPlayer.addAudioPlayerListener(onAudioPlayerListener);
        }
    }

    public HTAudioMediaBridge getBindMediaBridge() {
        return mediaBridge;
    }

    public void interruptMedia() {
        if (mediaBridge != null) {
            mediaBridge.interruptMedia();
        }
    }

    public String getCurrUrl() {
        if (mediaBridge != null) {
            return mediaBridge.getUrl();
        }
        // An empty string means no player exists yet, not a missing URL.
        return "";
    }
}
