/*
 * Callbacks for an upload identified by key: start, byte progress, error code and message,
 * success, and extra tracking parameters.
 */
package com.garvabex.upload;

import java.util.Map;

public interface FileUploadListener {
    void onBegin(String key);

    void onProgress(String key, long current, long total);

    void onError(String key, int code, String msg);

    void onSuccess(String key, String filename);

    Map<String, Object> customTrackParams();
}
