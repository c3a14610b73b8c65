/*
 * Lazily created singleton that keeps one video player bridge per key in a map. checkAndInit
 * builds a SimpleVideoView the first time a key is seen and sets it to play locally, cache media
 * and start when ready. It wires the view's states to MediaInterruptCallback with that key,
 * isVideo true and the view's URL. interruptMedia walks the map, which lets a player that starts
 * stop all the others.
 */
package com.garvabex.widget.unity.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.DefaultVideoPlayerListener;
import com.garvabex.media.view.SimpleVideoView;
import com.garvabex.media.view.VideoPlayerControl;
import com.garvabex.widget.bridge.HTVideoMediaBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 全局Video播放组件管理类，存储所有Unity播放的多媒体组件
 */
public class UnityVideoMediaBridge {

    private static volatile UnityVideoMediaBridge instance;
    /**
     * Keyed by the ids passed to checkAndInit. A key mapped to null counts as missing there.
     */
    private Map<String, HTVideoMediaBridge> mediaBridgeMap = new HashMap<>();
    private MediaInterruptCallback callback;
    private String currKey;

    private UnityVideoMediaBridge() {
    }

    public static UnityVideoMediaBridge getInstance() {
        if (instance == null) {
            synchronized (UnityVideoMediaBridge.class) {
                if (instance == null) {
                    instance = new UnityVideoMediaBridge();
                }
            }
        }
        return instance;
    }

    public void checkAndInit(Context context, String key) {
        // A key that already has a bridge returns early, so each key gets one view, and that view
        // keeps the context from its first call.
        if (mediaBridgeMap.containsKey(key) && mediaBridgeMap.get(key) != null) {
            return;
        }
        SimpleVideoView videoView = new SimpleVideoView(context);
        videoView.switchPlayer(VideoPlayerControl.PlayerType.LOCAL);
        videoView.setPlayWhenReady(true);
        videoView.enableCacheMode(true);
        videoView.enableChangeQuality(false);
        HTVideoMediaBridge mediaBridge = new HTVideoMediaBridge(videoView);
        videoView.addVideoPlayerListener(new DefaultVideoPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                // Pause and completion are both reported as a stop, matching what the config
                // manager expects.
                if (state == VideoStatus.STATE_PAUSE || state == VideoStatus.STATE_COMPLETED) {
                    if (callback != null) {
                        // The URL is read from the captured view when the event fires, so it
                        // reflects the media playing then.
                        callback.onMediaStoppted(key, videoView.getUrl());
                    }
                } else if (state == VideoStatus.STATE_START) {
                    if (callback != null) {
                        callback.onMediaStarted(key, true, videoView.getUrl());
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onMediaStoppted(key, videoView.getUrl());
                }
            }
        });

        // Stored only after the listener is attached, so events always carry their key.
        mediaBridgeMap.put(key, mediaBridge);
    }

    public void setMediaCallback(MediaInterruptCallback callback) {
        this.callback = callback;
    }

    public HTVideoMediaBridge getBindMediaBridge(String key) {
        // Returns null for a key that checkAndInit never saw.
        return mediaBridgeMap.get(key);
    }

    public void interruptMedia(String key) {
        Set<Map.Entry<String, HTVideoMediaBridge>> entrySet = mediaBridgeMap.entrySet();
        for (Map.Entry<String, HTVideoMediaBridge> entry : entrySet) {
            // A null or empty key stops every player. Otherwise only the matching entry is
            // skipped: with keys "a", "b" and "c", interruptMedia("b") stops "a" and "c".
            if (!TextUtils.isEmpty(key) && entry.getKey().equals(key)) {
                continue;
            }
            entry.getValue().interruptMedia();
        }
    }
}
