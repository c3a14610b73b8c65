package com.garvabex.media.callback;

import com.garvabex.media.video.VideoStatus;

/**
 * What an HTAudioPlayer reports: state changes, the end of the media, finished seeks and errors.
 */
public interface OnAudioPlayerListener {
    void onStateChanged(VideoStatus state);

    void onCompletion();

    void onSeekComplete(float millis);

    void onError(int errorCode, String errorMsg);
}
