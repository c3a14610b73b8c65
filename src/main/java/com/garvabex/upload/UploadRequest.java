package com.garvabex.upload;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * One upload: its key, the file or bytes to send and the URL they will have. AliOSS reports on
 * its own threads; the listener hears each event on the main thread, with the key.
 */
public class UploadRequest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String key;
    private final File file;
    private final byte[] data;
    private final String url;
    private final FileUploadListener listener;

    public UploadRequest(String key, File file, byte[] data, String url, FileUploadListener listener) {
        this.key = key;
        this.file = file;
        this.data = data;
        this.url = url;
        this.listener = listener;
    }

    public File getFile() {
        return file;
    }

    public byte[] getData() {
        return data;
    }

    public FileUploadListener getListener() {
        return listener;
    }

    public void changeProgress(long current, long total) {
        main.post(() -> listener.onProgress(key, current, total));
    }

    public void uploadSusscess() {
        if (listener != null) {
            main.post(() -> listener.onSuccess(key, url));
        }
    }

    public void uploadError(int code, String msg) {
        if (listener != null) {
            main.post(() -> listener.onError(key, code, msg));
        }
    }
}
