package com.garvabex.widget.unity;

/**
 * Unity's global listener (an AndroidJavaProxy), set with NativeViewConfigManage.setGlobalCallback.
 */
public interface AndroidConfigListener {
    /**
     * A medium started: its URL, or "" for a call.
     */
    void onMediaStarted(String uuid);

    void onMediaStopped(String uuid);

    void onTrackEvent(String event, String json);

    void log(String log);
}
