package com.garvabex.widget.im;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garvabex.widget.WidgetLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The one microphone recorder of the chat: records AAC into an .m4a file and reports its start and
 * its length in ms to every registered callback.
 */
public class IMRecordHelper {
    private static final IMRecordHelper helper = new IMRecordHelper();

    private final List<OnRecordCallback> callbacks = new ArrayList<>();
    private MediaRecorder recorder;
    private boolean preparing;
    private boolean recording;
    private long startTime;

    public static IMRecordHelper getHelper() {
        return helper;
    }

    /**
     * The microphone is taken while the phone is in a call or a voice chat.
     */
    public static boolean validateMicAvailability(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager == null ? AudioManager.MODE_NORMAL : audioManager.getMode();
        return mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_IN_COMMUNICATION;
    }

    public void addOnRecordCallback(OnRecordCallback callback) {
        callbacks.add(callback);
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecordingOrPreparing() {
        return preparing || recording;
    }

    /**
     * Records into path, or into a new file in the cache folder when path is empty.
     */
    public void startRecord(Context context, String path) {
        stopRecord();
        String file = TextUtils.isEmpty(path)
                ? new File(context.getCacheDir(), "im_record_" + System.currentTimeMillis() + ".m4a").getPath() : path;
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("record start failed: " + e.getMessage());
            mediaRecorder.release();
            preparing = false;
            return;
        }
        recorder = mediaRecorder;
        preparing = false;
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        for (OnRecordCallback callback : new ArrayList<>(callbacks)) {
            callback.onRecordStart(file);
        }
    }

    /**
     * Ends a running recording and reports its length; does nothing when none runs.
     */
    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        int duration = (int) (SystemClock.elapsedRealtime() - startTime);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            WidgetLog.INSTANCE.e("record stop failed: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
        recording = false;
        for (OnRecordCallback callback : new ArrayList<>(callbacks)) {
            callback.onRecordFinish(duration);
        }
    }

    public interface OnRecordCallback {
        void onRecordStart(String path);

        void onRecordFinish(int time);
    }
}
