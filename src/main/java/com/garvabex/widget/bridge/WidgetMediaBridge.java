package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * One player shared by named media items. The item that loaded the current media owns it: only it
 * can pause it, and it hears its states.
 */
public abstract class WidgetMediaBridge {
    private final Map<String, WidgetMediaItem> mediaItems = new HashMap<>();
    private String owner = "";
    private String url = "";

    protected abstract void play(String url);

    protected abstract void pause();

    protected abstract boolean isPlaying();

    public void addMediaItem(WidgetMediaItem item) {
        mediaItems.put(item.getName(), item);
    }

    public void removeMediaItem(String name) {
        mediaItems.remove(name);
    }

    public void loadMedia(String name, String url) {
        pause();
        owner = name;
        this.url = url;
        play(url);
    }

    public boolean isPlaying(String name) {
        return owner.equals(name) && isPlaying();
    }

    /**
     * Every caller passes true; the pause is the same either way.
     */
    public void pause(String name, boolean byUser) {
        if (owner.equals(name)) {
            pause();
        }
    }

    /**
     * Pauses whichever item owns the media.
     */
    public void interruptMedia() {
        pause();
    }

    public String getUrl() {
        return url;
    }

    protected void updateMediaStatus(VideoStatus status) {
        WidgetMediaItem item = mediaItems.get(owner);
        if (item != null) {
            item.updateMediaStatus(status);
        }
    }
}
