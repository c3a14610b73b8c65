/*
 * Turns an NTHttpRequest into an OkHttp request on one shared client and enqueues it. The outcome
 * is mapped onto APICallback: a 2xx body goes to onSuccess, any other status goes to onError with
 * 3000 added, and an I/O failure goes to onError with ERROR_NETWORK. Before each callback, track
 * reports the elapsed time and the code to the IMetaStat, if one is set. Calls finished while none
 * is set are not tracked.
 */
package com.garvabex.networksdk;

import android.content.Context;

import com.garvabex.networksdk.cb.APICallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The network SDK: runs requests off the main thread over OkHttp and reports each to the
 * IMetaStat set.
 */
public class NetworkTool {
    /** No answer came: the host could not be reached, or the connection broke. */
    public static final int ERROR_NETWORK = 1000;
    /** 3000 + HTTP status for an answer that is not 2xx, e.g. 3401 for a refused token. */
    public static final int ERROR_SERVER_BASE = 3000;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Volatile because setMetaStat writes it on the caller's thread while track reads it on
     * OkHttp's threads.
     */
    private static volatile IMetaStat metaStat;

    /**
     * Requests carry their full URL, so the hosts named here need no setup; requests work before
     * it too.
     */
    public static void init(Context ctx, ArrayList<String> domainList) {
    }

    public static void setMetaStat(IMetaStat stat) {
        metaStat = stat;
    }

    public static void asyncCall(NTHttpRequest request, APICallback callback) {
        Request.Builder builder = new Request.Builder().url(request.url);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        RequestBody body = null;
        // Only POST carries a body, sent as JSON, and a null body is sent as an empty string.
        // Other methods send no body.
        if ("POST".equalsIgnoreCase(request.method)) {
            body = RequestBody.create(JSON, request.jsonBody == null ? "" : request.jsonBody);
        }
        // The method is uppercased here, so "post" is sent as POST.
        builder.method(request.method.toUpperCase(), body);
        long start = System.currentTimeMillis();
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                track(request, start, ERROR_NETWORK);
                callback.onError(ERROR_NETWORK, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content;
                try {
                    // The body is read in full here. A read failure is reported through onFailure,
                    // as a network error.
                    content = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    // Closing in finally releases the connection whether or not the read worked.
                    // The status code stays readable afterwards.
                    response.close();
                }
                if (response.isSuccessful()) {
                    track(request, start, response.code());
                    callback.onSuccess(content);
                } else {
                    // For example, a 404 answer gives code 3404, and the response body is passed
                    // on as the message.
                    int code = ERROR_SERVER_BASE + response.code();
                    track(request, start, code);
                    callback.onError(code, content);
                }
            }
        });
    }

    private static void track(NTHttpRequest request, long start, int code) {
        // Read once into a local, so a concurrent setMetaStat(null) cannot clear it between the
        // check and its use.
        IMetaStat stat = metaStat;
        if (stat == null) {
            return;
        }
        // Measures from just before enqueueing to the result, so the time spent waiting in the
        // queue is included.
        long cost = System.currentTimeMillis() - start;
        stat.tlog("asyncCall", request.method + " " + request.url + " -> " + code + " in " + cost + " ms");
        HashMap<String, Double> metrics = new HashMap<>();
        metrics.put("costMs", (double) cost);
        HashMap<String, String> dims = new HashMap<>();
        dims.put("url", request.url);
        dims.put("code", String.valueOf(code));
        stat.trackConn(metrics, dims);
    }
}
