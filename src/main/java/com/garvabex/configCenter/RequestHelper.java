/*
 * Builds a request for one URL and method, hands it to NetworkTool.asyncCall, and reposts the
 * result onto the main looper, so the HttpCallback runs on the main thread. The Builder holds the
 * method, URL and an optional callback, and each execute() call sends one more request.
 */
package com.garvabex.configCenter;

import android.os.Handler;
import android.os.Looper;

import com.garvabex.networksdk.NTHttpRequest;
import com.garvabex.networksdk.NetworkTool;
import com.garvabex.networksdk.cb.APICallback;

/**
 * The config center's HTTP requests: sent off the main thread, answered on it.
 */
public class RequestHelper {

    public enum HttpMethod {
        GET
    }

    public interface HttpCallback {
        void onSuccess(String data);

        void onError(int code, String errorMsg);
    }

    public static class Builder {
        private final HttpMethod method;
        private final String url;
        private HttpCallback callback;

        public Builder(HttpMethod method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder callback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        public void execute() {
            // A new handler is made on each call. Posting through it moves the result off the
            // network thread that APICallback is called on.
            Handler main = new Handler(Looper.getMainLooper());
            NTHttpRequest request = new NTHttpRequest.Builder().setUrl(url).setMethod(method.name()).build();
            NetworkTool.asyncCall(request, new APICallback() {
                @Override
                public void onError(int code, String msg) {
                    // With no callback the request still runs, but its result is dropped.
                    if (callback != null) {
                        main.post(() -> callback.onError(code, msg));
                    }
                }

                @Override
                public void onSuccess(String content) {
                    if (callback != null) {
                        main.post(() -> callback.onSuccess(content));
                    }
                }
            });
        }
    }
}
