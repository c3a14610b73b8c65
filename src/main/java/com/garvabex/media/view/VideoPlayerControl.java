package com.garvabex.media.view;

/**
 * The players a SimpleVideoView can play through.
 */
public interface VideoPlayerControl {
    enum PlayerType {
        /**
         * Android's own MediaPlayer.
         */
        LOCAL
    }
}
