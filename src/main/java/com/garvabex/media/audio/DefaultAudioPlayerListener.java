/*
 * Gives every OnAudioPlayerListener method an empty body, so a subclass overrides only the events
 * it needs. DefaultVideoPlayerListener extends it for video.
 */
package com.garvabex.media.audio;

import com.garvabex.media.callback.OnAudioPlayerListener;
import com.garvabex.media.video.VideoStatus;

/**
 * An OnAudioPlayerListener that does nothing; override what you need.
 */
public class DefaultAudioPlayerListener implements OnAudioPlayerListener {
    @Override
    public void onStateChanged(VideoStatus state) {
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onSeekComplete(float millis) {
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }
}
