/*
 * Adapts an audio player to WidgetMediaBridge. The three playback hooks call straight through to
 * the player. A listener registered at construction forwards each state change to
 * updateMediaStatus, which passes it to the item that owns the current media.
 */
package com.garvabex.widget.bridge;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.media.video.VideoStatus;

/**
 * A WidgetMediaBridge over an audio player.
 */
public class HTAudioMediaBridge extends WidgetMediaBridge {
    private final HTAudioPlayer audioPlayer;

    public HTAudioMediaBridge(HTAudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
        audioPlayer.addAudioPlayerListener(new DefaultAudioPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                updateMediaStatus(state);
            }
        });
    }

    @Override
    protected void play(String url) {
        audioPlayer.playAudio(url);
    }

    @Override
    protected void pause() {
        audioPlayer.pause();
    }

    @Override
    protected boolean isPlaying() {
        return audioPlayer.isPlaying();
    }
}
