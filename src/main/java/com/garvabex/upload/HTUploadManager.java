/*
 * upload first builds an object name and its public URL and checks the local file. It then asks
 * the IM host for STS credentials, using the user id and token stored at that moment. On success
 * it gives the credentials to a shared AliOSS and starts the put, passing the UploadRequest so
 * progress and the result reach the listener through it. A failure at any step is also reported
 * through that request, so the listener always hears it on the main thread.
 */
package com.garvabex.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.internal.ObjectURLPresigner;
import com.garvabex.logan.HtLogan;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a user's files: STS credentials from the IM host with the user's token, then a put to
 * OSS. The listener gets onSuccess(tag, url of the object) or onError(tag, code, msg), on the main
 * thread.
 */
public class HTUploadManager {
    /** A local file that is missing or not a file. */
    public static final int ERROR_FILE_NOT_FOUND = -30003;

    private static final String STS_PATH = "/im-business/v1/upload/sts";
    private static final String BUCKET = "garvabex-im";
    /** AliOSS's endpoint; the system property garvabex.oss.endpoint points uploads at another server. */
    private static final String DEFAULT_ENDPOINT = "https://oss.example/";

    private static final HTUploadManager instance = new HTUploadManager();

    private String userId;
    private String token;
    private AliOSS aliOSS;
    /**
     * The endpoint that aliOSS was built for. If the endpoint changes, getOss builds a new client.
     */
    private String aliEndpoint;

    public static HTUploadManager getInstance() {
        return instance;
    }

    public void updateUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void upload(Context context, String tag, String remoteDir, String localFilePath, SimpleUploadListener listener) {
        File file = localFilePath == null ? null : new File(localFilePath);
        // The property is read on each upload, so a change takes effect with the next call.
        String endpoint = System.getProperty("garvabex.oss.endpoint", DEFAULT_ENDPOINT);
        // For example, remoteDir "avatars", user "u1" and file a.png at time 123 give
        // avatars/u1/123_a.png. Uploads of the same file in different milliseconds therefore get
        // different names.
        String objectName = remoteDir + "/" + userId + "/" + System.currentTimeMillis() + "_"
                + (file == null ? "" : file.getName());
        // The URL is computed up front from the bucket and object name alone, so it can be stored
        // in the request before anything is sent. This is the URL that onSuccess delivers.
        String url = new ObjectURLPresigner(URI.create(endpoint), null, new ClientConfiguration())
                .presignPublicURL(BUCKET, objectName);
        UploadRequest request = new UploadRequest(tag, file, null, url, listener);
        // A missing file is reported before onBegin, so the listener gets onError without ever
        // getting onBegin.
        if (file == null || !file.isFile()) {
            request.uploadError(ERROR_FILE_NOT_FOUND, "file not found: " + localFilePath);
            return;
        }
        if (listener != null) {
            listener.onBegin(tag);
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("token", token);
        HttpsRequestHelper http = HttpsRequestHelper.getInstance();
        // The STS answer is parsed into AliSts. A failure code and message pass to the listener
        // unchanged.
        http.post(http.getHost() + STS_PATH, params, AliSts.class, new RequestCallBack<AliSts>() {
            @Override
            public void onSuccess(AliSts sts) {
                if (sts == null) {
                    // -1 marks an answer that carried no credentials.
                    request.uploadError(-1, "no sts");
                    return;
                }
                AliOSS oss = getOss(context, endpoint);
                oss.updateOssToken(sts);
                HtLogan.INSTANCE.i("upload " + tag + " to " + url);
                oss.uploadFile(BUCKET, objectName, request);
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                request.uploadError(code, errorMessage);
            }
        });
    }

    /**
     * Synchronized so that two uploads cannot both see a null client and build two clients.
     * Uploads share one client while the endpoint stays the same.
     */
    private synchronized AliOSS getOss(Context context, String endpoint) {
        if (aliOSS == null || !endpoint.equals(aliEndpoint)) {
            aliOSS = new AliOSS(context.getApplicationContext(), endpoint);
            aliEndpoint = endpoint;
        }
        return aliOSS;
    }
}
