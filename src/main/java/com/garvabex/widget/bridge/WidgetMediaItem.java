package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;

/**
 * A named user of a WidgetMediaBridge; it hears the state of the media it loaded.
 */
public interface WidgetMediaItem {
    String getName();

    void updateMediaStatus(VideoStatus status);
}
