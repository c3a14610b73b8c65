package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;

/**
 * A WidgetMediaItem that ignores the states; override what you need.
 */
public abstract class DefaultWidgetMediaItem implements WidgetMediaItem {
    @Override
    public void updateMediaStatus(VideoStatus status) {
    }
}
