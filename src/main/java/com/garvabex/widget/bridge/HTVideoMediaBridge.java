/*
 * Adapts a video view to WidgetMediaBridge in the same way as the audio bridge. The playback hooks
 * call the view, and a URL is loaded through loadMedia. A listener added in the constructor passes
 * every state change on to the item that owns the media.
 */
package com.garvabex.widget.bridge;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.media.view.DefaultVideoPlayerListener;
import com.garvabex.media.view.SimpleVideoView;

/**
 * A WidgetMediaBridge over a video view, which the view showing the video takes in.
 */
public class HTVideoMediaBridge extends WidgetMediaBridge {
    private final SimpleVideoView videoView;

    public HTVideoMediaBridge(SimpleVideoView videoView) {
        this.videoView = videoView;
        videoView.addVideoPlayerListener(new DefaultVideoPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                updateMediaStatus(state);
            }
        });
    }

    public SimpleVideoView getVideoView() {
        return videoView;
    }

    @Override
    protected void play(String url) {
        videoView.loadMedia(url);
    }

    @Override
    protected void pause() {
        videoView.pause();
    }

    @Override
    protected boolean isPlaying() {
        return videoView.isPlaying();
    }
}
