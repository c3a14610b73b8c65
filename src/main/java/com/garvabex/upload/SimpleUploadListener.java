/*
 * Implements every FileUploadListener callback with an empty body, so callers of HTUploadManager
 * override only what they need. customTrackParams returns null by default.
 */
package com.garvabex.upload;

import java.util.Map;

/**
 * FileUploadListener with nothing done for each event; override the ones wanted.
 */
public abstract class SimpleUploadListener implements FileUploadListener {
    @Override
    public void onBegin(String key) {
    }

    @Override
    public void onProgress(String key, long current, long total) {
    }

    @Override
    public void onError(String key, int code, String msg) {
    }

    @Override
    public void onSuccess(String key, String filename) {
    }

    @Override
    public Map<String, Object> customTrackParams() {
        return null;
    }
}
