package com.garvabex.widget.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvabex.media.view.SimpleVideoView;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.bridge.HTVideoMediaBridge;

/**
 * Full-screen video viewer: plays a URL through a video media bridge, whose view it shows; the
 * close button hides it, and hiding pauses the video.
 */
public class VideoLookView extends BaseFloatView {
    private static final String TAG = "VideoLookView";
    private HTVideoMediaBridge mediaBridge;
    private Bitmap screenshot;

    public VideoLookView(Context context) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        viewGroup.setBackgroundColor(Color.BLACK);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setEnableDrag(false);
        showCloseView(true, null);
    }

    public void setHTMediaBridge(HTVideoMediaBridge mediaBridge) {
        this.mediaBridge = mediaBridge;
        SimpleVideoView videoView = mediaBridge.getVideoView();
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        // Below the close button.
        ((ViewGroup) rootView).addView(videoView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void loadMedia(String url) {
        mediaBridge.loadMedia(TAG, url);
    }

    @Override
    public void hide() {
        super.hide();
        mediaBridge.pause(TAG, true);
    }

    /**
     * Takes the current video frame; null when none is drawn yet.
     */
    public void screenshot() {
        screenshot = mediaBridge.getVideoView().getBitmap();
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * The video frame's left on screen.
     */
    public int getContentLeft() {
        return videoLocation()[0];
    }

    public int getContentTop() {
        return videoLocation()[1];
    }

    private int[] videoLocation() {
        int[] location = new int[2];
        mediaBridge.getVideoView().getLocationOnScreen(location);
        return location;
    }
}
