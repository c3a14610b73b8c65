package com.garvabex.media.video;

/**
 * Playback states the players report to their listeners.
 */
public enum VideoStatus {
    STATE_START, STATE_PAUSE, STATE_COMPLETED, STATE_ERROR
}
