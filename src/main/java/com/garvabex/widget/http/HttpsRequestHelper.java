/*
 * Sends JSON POST and query-string GET requests through NetworkTool from one shared instance,
 * attaching the same header map to each request. The host is taken from a system property or from
 * the debug flag. Every reply is handed to the UI thread through NativeHelper. Errors become
 * localized text from ViewTextManage, and success bodies go to parseResult, which reads an
 * errcode/errmsg/data envelope and builds returnDataClass with Gson. The debug flag also picks
 * between detailed NetDebugLog output and short WidgetLog lines, and it must be set before init to
 * affect the registered host.
 */
package com.garvabex.widget.http;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvabex.networksdk.IMetaStat;
import com.garvabex.networksdk.NTHttpRequest;
import com.garvabex.networksdk.NetworkTool;
import com.garvabex.networksdk.cb.APICallback;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.unity.NativeHelper;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpsRequestHelper {

    private static final String IM_HOST_PROD = "https://im.sample.example";
    private static final String IM_HOST_TEST = "https://im.testing.sample.example";

    /**
     * Volatile so that a thread skipping the lock in getInstance never sees a partly built
     * instance.
     */
    private static volatile HttpsRequestHelper instance;

    /**
     * Shared by every request; setCommonHeader only merges into it, so keys are added or replaced
     * but never removed.
     */
    private HashMap<String, String> commonHeaders = new HashMap<>();
    private Gson gson = new Gson();
    private boolean isDebug = false;

    private HttpsRequestHelper() {}

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static HttpsRequestHelper getInstance() {
        if (instance == null) {
            synchronized (HttpsRequestHelper.class) {
                if (instance == null) {
                    instance = new HttpsRequestHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The domain list gets only the host current at this call, so a later setDebug is not passed
     * to NetworkTool here. The meta-stat hook forwards tlog content to WidgetLog and ignores
     * connection metrics.
     */
    public void init(Context context) {
        ArrayList<String> domain = new ArrayList<>();
        domain.add(getHost());
        NetworkTool.init(context, domain);
        NetworkTool.setMetaStat(new IMetaStat() {
            @Override
            public void tlog(String operation, String content) {
                WidgetLog.INSTANCE.i("https:" + content);
            }

            @Override
            public void trackConn(HashMap<String, Double> metrics, HashMap<String, String> dims) {
            }
        });
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * The system property garvabex.im.host, when set, points runs and tests at another host.
     */
    public String getHost() {
        return System.getProperty("garvabex.im.host", isDebug ? IM_HOST_TEST : IM_HOST_PROD);
    }

    public void setCommonHeader(HashMap<String, String> headers) {
        commonHeaders.putAll(headers);
    }

    public void post(String url, Class<?> returnDataClass, RequestCallBack callBack) {
        post(url, null, returnDataClass, callBack);
    }

    public void post(String url, Object params, Class<?> returnDataClass, RequestCallBack callBack) {
        post(url, params, false, returnDataClass, callBack);
    }

    /**
     * With isArray the data is parsed as ArrayList of returnDataClass. Null params send no body and
     * log nothing.
     */
    public void post(String url, Object params, boolean isArray, Class<?> returnDataClass, RequestCallBack callBack) {
        NTHttpRequest.Builder builder = new NTHttpRequest.Builder()
                .setUrl(url)
                .setHeaders(commonHeaders)
                .setMethod("POST");
        // In debug mode the log carries headers and the raw params object; otherwise only the URL
        // and serialized JSON are written, without headers.
        if (params != null) {
            String jsonParams = gson.toJson(params);
            builder.setJsonBody(jsonParams);
            if (isDebug) {
                NetDebugLog.logRequest("HttpsRequestHelper", "POST", url, commonHeaders, params);
            } else {
                WidgetLog.INSTANCE.i("https:url=" + url + ", params=" + jsonParams);
            }
        }
        NTHttpRequest request = builder.build();
        NetworkTool.asyncCall(request, new APICallback() {
            @Override
            public void onError(int code, String msg) {
                // A null callback makes errors a no-op; success still reaches parseResult, which
                // also returns early on null.
                if (callBack == null) {
                    return;
                }
                // This branch skips the debug error log that other codes get below.
                if (code == 3401) { // token 异常
                    NativeHelper.getInstance().runUIThread(() -> {
                        callBack.onFailed(code, ViewTextManage.getInstance().getText("w_http_token_error"));
                    });
                    return;
                }
                NativeHelper.getInstance().runUIThread(() -> {
                    if (isDebug) {
                        NetDebugLog.logError("HttpsRequestHelper", url, code, msg);
                    }
                    // Codes at or above NetworkTool.ERROR_SERVER_BASE map to the server-error text
                    // and lower ones to the network-error text; the raw msg appears only in the
                    // debug log, never in the callback.
                    callBack.onFailed(code, ViewTextManage.getInstance().getText(code >= NetworkTool.ERROR_SERVER_BASE ? "w_http_server_error" : "w_http_network_error"));
                });
            }

            @Override
            public void onSuccess(String content) {
                // Parsing runs on the UI thread, so onSuccess or onFailed of the callback also
                // runs there.
                NativeHelper.getInstance().runUIThread(() -> {
                    if (isDebug) {
                        NetDebugLog.logResponse("HttpsRequestHelper", url, content);
                    }
                    parseResult(content, isArray, returnDataClass, callBack);
                });
            }
        });
    }

    /**
     * Same reply flow as post, but params go into the URL and the result is always parsed as a
     * single object, never a list.
     */
    public void get(String baseUrl, Map<String, String> params, Class<?> returnDataClass, RequestCallBack callBack) {
        String url = buildUrlWithQuery(baseUrl, params);
        NTHttpRequest.Builder builder = new NTHttpRequest.Builder()
                .setUrl(url)
                .setHeaders(commonHeaders)
                .setMethod("GET");
        // Unlike post, a GET is logged even without params.
        if (isDebug) {
            NetDebugLog.logRequest("HttpsRequestHelper", "GET", url, commonHeaders, params);
        } else if (params != null && !params.isEmpty()) {
            WidgetLog.INSTANCE.i("https:get url=" + url + ", params=" + gson.toJson(params));
        } else {
            WidgetLog.INSTANCE.i("https:get url=" + url);
        }
        NTHttpRequest request = builder.build();
        NetworkTool.asyncCall(request, new APICallback() {
            @Override
            public void onError(int code, String msg) {
                if (callBack == null) {
                    return;
                }
                if (code == 3401) { // token 异常
                    NativeHelper.getInstance().runUIThread(() -> {
                        callBack.onFailed(code, ViewTextManage.getInstance().getText("w_http_token_error"));
                    });
                    return;
                }
                NativeHelper.getInstance().runUIThread(() -> {
                    if (isDebug) {
                        NetDebugLog.logError("HttpsRequestHelper", url, code, msg);
                    }
                    callBack.onFailed(code, ViewTextManage.getInstance().getText(code >= NetworkTool.ERROR_SERVER_BASE ? "w_http_server_error" : "w_http_network_error"));
                });
            }

            @Override
            public void onSuccess(String content) {
                NativeHelper.getInstance().runUIThread(() -> {
                    if (isDebug) {
                        NetDebugLog.logResponse("HttpsRequestHelper", url, content);
                    }
                    parseResult(content, false, returnDataClass, callBack);
                });
            }
        });
    }

    private String buildUrlWithQuery(String baseUrl, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(baseUrl.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append("&");
            }
            first = false;
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            try {
                sb.append(URLEncoder.encode(key, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (Exception e) {
                // Fallback without encoding
                sb.append(key).append("=").append(value);
            }
        }
        return sb.toString();
    }

    /**
     * A null callback or null class drops the reply without any callback.
     */
    private void parseResult(String result, boolean isArray, Class<?> returnDataClass, RequestCallBack callBack) {
        if (callBack == null || returnDataClass == null) {
            return;
        }
        WidgetLog.INSTANCE.i("https:onResponse=" + result);
        // These defaults stand when the body is not a JSON object: the parse exception is
        // swallowed, leaving errcode 4000 and the default errmsg.
        int errcode = 4000;
        String errmsg = "数据解析失败";
        String data = "";
        try {
            JSONObject object = new JSONObject(result);
            // Both spellings are accepted; the lowercase key wins when both are present.
            if (object.has("errcode")) {
                errcode = object.getInt("errcode");
            } else if (object.has("errCode")) {
                errcode = object.getInt("errCode");
            }
            if (object.has("errmsg")) {
                errmsg = object.getString("errmsg");
            } else if (object.has("errMsg")) {
                errmsg = object.getString("errMsg");
            }
            // A missing data field is allowed for code 0 but turns any other code into 4001, e.g.
            // {"errmsg":"x"} ends as code 4001 with message x.
            if (object.has("data")) {
                Object obj = object.opt("data");
                // JSON null comes back from opt as JSONObject.NULL, whose string form is "null",
                // caught by the check below; nested objects and arrays become their JSON text for
                // Gson.
                data = String.valueOf(obj == null ? "" : obj);
            } else if (errcode != 0) {
                errcode = 4001;
            }
        } catch (Exception ignored) {}
        if (errcode == 0) {
            Type type = returnDataClass;
            if (isArray) {
                // For example, returnDataClass Item gives ArrayList<Item>.
                type = TypeToken.getParameterized(ArrayList.class, returnDataClass).getType();
            }
            // Code 0 with empty or null data succeeds with a null result instead of failing.
            boolean isNull = TextUtils.isEmpty(data) || "null".equalsIgnoreCase(data);
            if (isNull) {
                callBack.onSuccess(null);
            } else {
                callBack.onSuccess(gson.fromJson(data, type));
            }
        } else {
            callBack.onFailed(errcode, errmsg);
        }
    }
}
