/*
 * Lets the user take a photo or pick up to nine gallery images, scales each to fit the requested
 * bounds, encodes it as PNG bytes and hands the list to a CallbackObject. openPhotoBrowser stores
 * the bounds and callback, makes sure camera permission is granted (resuming through
 * onRequestPermissionsResult if a request was needed), then shows a camera/album dialog on the UI
 * thread. Both pickers deliver to resultCallbackListener, which runs ProcessImageTask in the
 * background; its onPostExecute reports (true, PhotoList). Cancelling the dialog or picker, or
 * refusing permission, reports (false, null); every path that calls selectPhotoComplete then sets
 * it to null.
 */
package com.garvabex.unityide.photo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garvabex.unityide.controller.IPhotoBrowserController;
import com.garvabex.unityide.models.PhotoList;
import com.garvabex.unityide.unitycall.CallbackObject;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnRequestPermissionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoBrowser implements IPhotoBrowserController {

    /**
     * Used for the permission check and request, Glide loads, PictureSelector and the chooser
     * dialog.
     */
    private Activity activity;

    /**
     * Non-null only while a camera permission request from openPhotoBrowser is pending;
     * onRequestPermissionsResult calls it once and then clears it.
     */
    private OnRequestPermissionListener permissionListener;
    /**
     * Bounds from the latest openPhotoBrowser call, read later by downSampleLoadBitmap on the
     * background thread.
     */
    private int maxWidth;
    private int maxHeight;

    public PhotoBrowser(Activity activity){
        this.activity = activity;
    }

    /**
     * Shared by the camera and gallery pickers, so both feed the same conversion and reporting
     * path.
     */
    private OnResultCallbackListener<LocalMedia> resultCallbackListener = new OnResultCallbackListener<LocalMedia>() {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            Glide.get(activity).clearMemory();
            // downSampleLoadBitmap blocks on Glide's get(), which Glide does not allow on the main
            // thread, so the conversion runs in an AsyncTask.
            ProcessImageTask processImageTask = new ProcessImageTask();
            processImageTask.execute(result);
        }

        @Override
        public void onCancel() {
            Glide.get(activity).clearMemory();
            if(selectPhotoComplete != null){
                selectPhotoComplete.CallFuncObject(false, null);
            }
            selectPhotoComplete = null;
        }
    };

    /**
     * doInBackground turns the selection into PNG byte arrays; onPostExecute runs on the main
     * thread and reports to the stored callback.
     */
    private class ProcessImageTask extends AsyncTask<ArrayList<LocalMedia>, Integer, PhotoList> {

        @Override
        protected PhotoList doInBackground(ArrayList<LocalMedia>... arrayLists) {
            // onResult always passes one list, so this only guards a bare execute(); the null
            // result is then reported as (false, null).
            if (arrayLists.length <= 0) {
                return null;
            }
            //图片缩放后转成PNG字节数据
            List<LocalMedia> selectList = arrayLists[0];
            List<byte[]> photodatas = new ArrayList<byte[]>();
            // An image that fails to load is skipped, so the PhotoList can be shorter than the
            // selection, or empty, and is still reported as success.
            for (LocalMedia localMedia : selectList) {
                Bitmap bitmap = downSampleLoadBitmap(localMedia);
                if (bitmap == null) {
                    continue;
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 100 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                photodatas.add(outputStream.toByteArray());
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bytes are already copied out of the bitmap, so its pixel memory can be freed
                // before the next image is decoded.
                bitmap.recycle();
            }
            return new PhotoList(photodatas);
        }

        @Override
        protected void onPostExecute(PhotoList photoList) {
            if(selectPhotoComplete != null){
                if(photoList != null){
                    selectPhotoComplete.CallFuncObject(true, photoList);
                }else{
                    selectPhotoComplete.CallFuncObject(false, null);
                }
            }
            selectPhotoComplete = null;
        }
    }

    /**
     * Worked example: with bounds 1024x1024, a 4000x3000 image gives ratio min(1, min(0.256,
     * 0.341)) = 0.256, so the target is 1024x768. An 800x600 image gives a ratio above 1, which is
     * capped at 1 and keeps its size, so images are only ever shrunk.
     */
    private Bitmap downSampleLoadBitmap(LocalMedia localMedia) {
        try{
            int width = localMedia.getWidth();
            int height = localMedia.getHeight();
            float ratio = Math.min(1.0f, Math.min((float) maxWidth / width, (float) maxHeight / height));
            // Both sides are scaled by the same ratio, so centerCrop trims at most a rounding
            // pixel. With caching off, every call decodes from the file, and submit().get() waits
            // for the result.
            return Glide.with(activity).asBitmap().load(localMedia.getPath()).centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).submit((int) (width * ratio), (int) (height * ratio)).get();
        }catch (Exception err){
            err.printStackTrace();
            return null;
        }

    }

    /**
     * requestCode is not checked: any result that arrives while a listener is pending is treated
     * as the answer. A single denied entry counts as refusal, and an empty grantResults array
     * leaves succ true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionListener != null){
            boolean succ = true;
            for(int grantRes : grantResults){
                if(grantRes != PackageManager.PERMISSION_GRANTED){
                    succ = false;
                    break;
                }
            }
            if(succ){
                permissionListener.onCall(permissions,true);
            }else{
                permissionListener.onCall(permissions,false);
            }
            // Cleared so that a later permission result is not delivered to this request a second
            // time.
            permissionListener = null;
        }
    }

    /**
     * Camera capture reports to the same listener as the gallery picker.
     */
    private void pictureFromCamera(){
        PictureSelector.create(activity)
                .openCamera(SelectMimeType.ofImage())
                .isCameraForegroundService(true)
                .forResult(resultCallbackListener);
    }

    /**
     * Gallery selection is limited to nine images, and the remaining items are masked once that
     * many are selected.
     */
    private void pictureFromGallary(){
        PictureSelector.create(activity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(9)
                .isMaxSelectEnabledMask(true)
                .forResult(resultCallbackListener);
    }

    /**
     * Set on each openPhotoBrowser call and reset to null after it is called, so a later event
     * does not report to it again.
     */
    private CallbackObject selectPhotoComplete;

    @Override
    public void openPhotoBrowser(int maxWidth, int maxHeight, CallbackObject callback) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        selectPhotoComplete = callback;
        // Camera permission is needed for both choices. Without it, this call requests the
        // permission; the answer forwarded to onRequestPermissionsResult opens the chooser, or
        // reports (false, null) when refused.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // On grant, the call is repeated with the original arguments, so the bounds and
            // callback are stored again and the permission is checked again before the dialog is
            // shown.
            permissionListener = new OnRequestPermissionListener() {
                @Override
                public void onCall(String[] permissionArray, boolean isResult) {
                    if (isResult) {
                        openPhotoBrowser(maxWidth, maxHeight, callback);
                    } else if (selectPhotoComplete != null) {
                        selectPhotoComplete.CallFuncObject(false, null);
                        selectPhotoComplete = null;
                    }
                }
            };
            // The host must forward its own permission result to onRequestPermissionsResult, or
            // the pending listener is never called.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1001);
            return;
        }
        // Dialogs must be built on the UI thread, and openPhotoBrowser itself does not switch
        // threads before this point.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String language = activity.getResources().getConfiguration().locale.getLanguage();
                CharSequence[] items = new CharSequence[2];
                // contains is used, so any language code with "en" in it gets English labels;
                // every other code gets the Chinese ones.
                if(language.contains("en")){
                    items[0] = "Camera";
                    items[1] = "Photo album";
                }else{
                    items[0] = "相机";
                    items[1] = "相册";
                }
                
                new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The indexes match the order of items: 0 is the camera and 1 is the
                        // album.
                        switch (i) {
                            case 0:
                                pictureFromCamera();
                                break;
                            case 1:
                                pictureFromGallary();
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(selectPhotoComplete != null){
                            selectPhotoComplete.CallFuncObject(false, null);
                        }
                        selectPhotoComplete = null;
                    }
                }).create().show();
            }
        });

    }


}
