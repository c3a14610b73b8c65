/*
 * Receives play-start and play-stop events from the audio and video bridges.
 */
package com.garvabex.widget.unity.bridge;

/**
 * 多媒体组件中断接口
 */
public interface MediaInterruptCallback {
    void onMediaStarted(String key, boolean isVideo, String url);

    void onMediaStoppted(String key, String url);
}
