package com.garvabex.widget.call.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.garvabex.widget.permission.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera and microphone of a video call: whether the device has them and the app may use
 * them, and asking for the permissions that are missing when the call comes in.
 */
public class VideoCallPermissionManager {

    public interface VideoCallPermissionCallback {
        void onPermissionCheckCompleted();

        void onPermissionGranted();

        void onPermissionDenied(String reason);

        void onPermissionRequestTriggered(String[] permissions);

        void onShowPermissionGuide(boolean needCamera, boolean needAudio);
    }

    private final Context context;

    public VideoCallPermissionManager(Context context) {
        this.context = context;
    }

    public boolean hasCameraDeviceAndPermission() {
        return hasDeviceAndPermission(PackageManager.FEATURE_CAMERA_ANY, Manifest.permission.CAMERA);
    }

    public boolean hasMicrophoneDeviceAndPermission() {
        return hasDeviceAndPermission(PackageManager.FEATURE_MICROPHONE, Manifest.permission.RECORD_AUDIO);
    }

    private boolean hasDeviceAndPermission(String feature, String permission) {
        return context.getPackageManager().hasSystemFeature(feature)
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports granted when both permissions are there; otherwise asks for the missing ones (on an
     * activity) and reports the answer. Completed comes last either way.
     */
    public void performInitialPermissionCheck(VideoCallPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGranted();
            callback.onPermissionCheckCompleted();
            return;
        }
        if (!(context instanceof Activity)) {
            callback.onPermissionDenied("missing " + missing);
            callback.onPermissionCheckCompleted();
            return;
        }
        String[] permissions = missing.toArray(new String[0]);
        callback.onPermissionRequestTriggered(permissions);
        new PermissionChecker((Activity) context).request((allGranted, grantedList, deniedList) -> {
            if (allGranted) {
                callback.onPermissionGranted();
            } else {
                callback.onPermissionDenied("refused " + deniedList);
            }
            callback.onPermissionCheckCompleted();
        }, permissions);
    }
}
