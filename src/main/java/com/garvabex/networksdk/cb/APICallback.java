package com.garvabex.networksdk.cb;

/**
 * Result of NetworkTool.asyncCall, called on a network thread: the raw body of a 2xx answer, or a
 * code: 3000 + the HTTP status for an answer of another status (3401: the token was refused), or
 * a code under 3000 when no answer came.
 */
public interface APICallback {
    void onError(int code, String msg);

    void onSuccess(String content);
}
