package com.luck.picture.lib.basic;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Stand-in for PictureSelector, the picture picker library (not served by any registry), with
 * only the members the plug-in calls. It opens the system camera (ACTION_IMAGE_CAPTURE) or the
 * system album (ACTION_GET_CONTENT for images), waits for the answer in a headless fragment on the
 * calling activity, and hands the photos back as LocalMedia: the album's picks (at most
 * maxSelectNum) by their URIs, the camera's capture (the bitmap a camera app returns when it is
 * given no output file) saved as a PNG in the cache folder. No answer, or no photo, is a cancel.
 */
public class PictureSelector {
    private static final String TAG = "PictureSelectorResult";
    private static final int REQUEST_CODE = 909;

    private final Activity activity;
    private boolean camera;
    private int maxSelectNum = 1;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** Only images are offered, see SelectMimeType. */
    public PictureSelector openCamera(int chooseMode) {
        camera = true;
        return this;
    }

    public PictureSelector openGallery(int chooseMode) {
        camera = false;
        return this;
    }

    /** The system camera runs in its own app, so no service keeps this one alive meanwhile. */
    public PictureSelector isCameraForegroundService(boolean foreground) {
        return this;
    }

    /** The system album draws its own thumbnails, so the engine is not used here. */
    public PictureSelector setImageEngine(ImageEngine engine) {
        return this;
    }

    public PictureSelector setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    /** The system album can't grey out items past the maximum; picks past it are dropped. */
    public PictureSelector isMaxSelectEnabledMask(boolean enabled) {
        return this;
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        Intent intent;
        if (camera) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
        }
        ResultFragment fragment = new ResultFragment();
        fragment.selector = this;
        fragment.listener = listener;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, TAG).commit();
        manager.executePendingTransactions();
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    private ArrayList<LocalMedia> readResult(Intent data) {
        ArrayList<LocalMedia> result = new ArrayList<>();
        if (camera) {
            Bitmap bitmap = data.getParcelableExtra("data");
            if (bitmap != null) {
                File file = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    result.add(new LocalMedia(file.getPath(), bitmap.getWidth(), bitmap.getHeight()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            if (result.size() >= maxSelectNum) {
                break;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.add(new LocalMedia(uri.toString(), bounds.outWidth, bounds.outHeight));
        }
        return result;
    }

    /** Receives the camera's or album's answer; kept across the activity's configuration changes. */
    public static class ResultFragment extends Fragment {
        PictureSelector selector;
        OnResultCallbackListener<LocalMedia> listener;

        public ResultFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<LocalMedia> result = resultCode == Activity.RESULT_OK && data != null
                    ? selector.readResult(data) : new ArrayList<LocalMedia>();
            if (result.isEmpty()) {
                listener.onCancel();
            } else {
                listener.onResult(result);
            }
        }
    }
}
