/*
 * Formats debug lines for HTTP traffic and writes them through WidgetLog. A request goes out as
 * one info line with headers and body serialized to JSON, and an error as one error-level line. A
 * response is split by chunkLog into numbered pieces so a long body spans several entries. Null
 * strings print as empty through safe, and serialization failures fall back to String.valueOf.
 */
package com.garvabex.widget.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvabex.widget.WidgetLog;

import java.util.Map;

public final class NetDebugLog {

    /**
     * Chunk length in characters for logResponse and for chunkLog calls given a size of zero or
     * less.
     */
    private static final int DEFAULT_CHUNK_SIZE = 1800;
    private static final Gson GSON = new Gson();

    private NetDebugLog() {}

    public static void logRequest(String tag, String method, String url, Map<String, String> headers, Object paramsOrBody) {
        StringBuilder sb = new StringBuilder();
        sb.append("[REQ] ")
          .append(safe(tag))
          .append(" method=").append(safe(method))
          .append(" url=").append(safe(url));
        if (headers != null && !headers.isEmpty()) {
            sb.append(" headers=").append(safe(toJson(headers)));
        }
        if (paramsOrBody != null) {
            sb.append(" body=").append(safe(toJson(paramsOrBody)));
        }
        WidgetLog.INSTANCE.i(sb.toString());
    }

    public static void logResponse(String tag, String url, String raw) {
        if (TextUtils.isEmpty(raw)) {
            WidgetLog.INSTANCE.i("[RESP] " + safe(tag) + " url=" + safe(url) + " <empty>");
            return;
        }
        String prefix = "[RESP] " + safe(tag) + " url=" + safe(url);
        chunkLog(prefix, raw, DEFAULT_CHUNK_SIZE);
    }

    public static void logError(String tag, String url, int code, String msg) {
        WidgetLog.INSTANCE.e("[ERR] " + safe(tag) + " url=" + safe(url) + " code=" + code + " msg=" + safe(msg));
    }

    public static void chunkLog(String prefix, String text, int chunkSize) {
        if (TextUtils.isEmpty(text)) {
            WidgetLog.INSTANCE.i(prefix + " <empty>");
            return;
        }
        if (chunkSize <= 0) chunkSize = DEFAULT_CHUNK_SIZE;
        int length = text.length();
        // Ceiling division: a 4000-character body with size 1800 gives 3 parts covering 0–1800,
        // 1800–3600 and 3600–4000, tagged [1/3] to [3/3].
        int parts = (length + chunkSize - 1) / chunkSize;
        for (int i = 0; i < parts; i++) {
            int start = i * chunkSize;
            int end = Math.min(start + chunkSize, length);
            String segment = text.substring(start, end);
            WidgetLog.INSTANCE.i(prefix + " [" + (i + 1) + "/" + parts + "] " + segment);
        }
    }

    /**
     * Catches Throwable so a value Gson cannot serialize still logs instead of throwing out of the
     * logger.
     */
    private static String toJson(Object obj) {
        try {
            return GSON.toJson(obj);
        } catch (Throwable t) {
            return String.valueOf(obj);
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
