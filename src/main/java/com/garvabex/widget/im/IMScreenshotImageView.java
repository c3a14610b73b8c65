/*
 * loadImage keeps the bitmap and the listener and shows the view, using the image view found in
 * addContentView. Both buttons end in finish, which takes the listener, tears the view down and
 * only then saves and reports.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.im.listener.OnIMImageListener;
import com.garvabex.widget.util.ImageUtils;

import java.io.File;

/**
 * Full-screen preview of a screenshot. Send saves it as a JPEG in the cache folder and hands the
 * path on; cancel hands nothing on. Either way the preview goes away and the listener hears once.
 */
public class IMScreenshotImageView extends BaseFloatView {
    private ImageView ivScreenshot;
    private Bitmap bitmap;
    private OnIMImageListener listener;

    public IMScreenshotImageView(Context context) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_im_screenshot, viewGroup);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ivScreenshot = findViewById(R.id.iv_screenshot);
        findViewById(R.id.btn_screenshot_send).setOnClickListener(v -> finish(true));
        findViewById(R.id.btn_screenshot_cancel).setOnClickListener(v -> finish(false));
    }

    public void loadImage(Bitmap bitmap, OnIMImageListener listener) {
        this.bitmap = bitmap;
        this.listener = listener;
        ivScreenshot.setImageBitmap(bitmap);
        show();
    }

    private void finish(boolean send) {
        // The listener is taken and cleared before anything else, so a second tap finds null and
        // returns without saving or reporting again.
        OnIMImageListener l = listener;
        listener = null;
        // The image view lets go of the bitmap before it is saved, since saveBitmap is asked to
        // recycle it.
        ivScreenshot.setImageDrawable(null);
        release();
        if (l == null) {
            return;
        }
        // The name comes from the current time in ms, so each send writes a new file.
        String path = new File(getContext().getCacheDir(), System.currentTimeMillis() + "_screenshot.jpg").getPath();
        // The save is tried only for send; if it fails, the listener hears onCancel even though
        // send was pressed.
        if (send && ImageUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, 100, true)) {
            l.onSned(path);
        } else {
            l.onCancel();
        }
    }
}
