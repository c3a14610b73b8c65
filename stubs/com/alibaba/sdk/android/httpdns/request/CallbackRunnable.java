/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.request;

public class CallbackRunnable<T> implements Runnable {
    private final ChainedRequest<?, T> request;
    private final ResultCallback<T> callback;

    public CallbackRunnable(ChainedRequest<?, T> request, ResultCallback<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        T result;
        try {
            result = request.request();
        } catch (Throwable e) {
            callback.onFail(e);
            return;
        }
        callback.onSuccess(result);
    }
}
