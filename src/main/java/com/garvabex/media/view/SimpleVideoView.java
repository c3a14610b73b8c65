/*
 * Shows a video in a TextureView through its own HTAudioPlayer. The player gets a Surface made
 * from this view's texture once the texture exists, and loses it when the texture is destroyed.
 * loadMedia records the URL and hands it to the player. When playback starts, the view asks for a
 * new layout, so onMeasure can fit the view to the video size, which the player reports only once
 * the video is prepared.
 */
package com.garvabex.media.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.media.video.VideoStatus;

/**
 * A view playing a video URL (or file path) over Android's MediaPlayer, drawn at the video's
 * aspect ratio within its bounds.
 */
public class SimpleVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private final HTAudioPlayer player;
    private String url = "";

    public SimpleVideoView(Context context) {
        super(context);
        player = new HTAudioPlayer(context);
        setSurfaceTextureListener(this);
        player.addAudioPlayerListener(new DefaultVideoPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                // Before a video is prepared its size reads as 0. Relaying out at start lets
                // onMeasure use the real size instead.
                if (state == VideoStatus.STATE_START) {
                    requestLayout();
                }
            }
        });
    }

    /**
     * LOCAL, Android's MediaPlayer, is the player this view has.
     */
    public void switchPlayer(VideoPlayerControl.PlayerType type) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * MediaPlayer streams a remote video itself; it keeps no cache to switch.
     */
    public void enableCacheMode(boolean enable) {
    }

    /**
     * A URL comes in one quality here, so there is nothing to switch.
     */
    public void enableChangeQuality(boolean enable) {
    }

    public void addVideoPlayerListener(DefaultVideoPlayerListener listener) {
        player.addAudioPlayerListener(listener);
    }

    public String getUrl() {
        return url;
    }

    public void loadMedia(String url) {
        this.url = url;
        player.playAudio(url);
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        // With no video size, getDefaultSize gives the size the spec allows, or 0 when the spec is
        // unspecified.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios by cross-multiplying, with no division. If the video is wider
            // than the box, the height shrinks to fit the width, and otherwise the width shrinks.
            // For example, a 1920x1080 video in 1000x1000 gives 1920000 > 1080000, so the height
            // becomes 1000*1080/1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each texture the view gets is wrapped in a new Surface for the player to draw on.
        player.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is detached before the texture goes away. Returning true tells TextureView to
        // release the texture itself.
        player.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
