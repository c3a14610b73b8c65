/*
 * Receives a request's outcome: a parsed result, or a code and message.
 */
package com.garvabex.widget.http;

public interface RequestCallBack<T> {
    void onSuccess(T result);

    void onFailed(int code, String errorMessage);
}
