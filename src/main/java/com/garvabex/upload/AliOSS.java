/*
 * Uploads files or byte arrays to Alibaba Cloud OSS and reports progress and results through an
 * UploadRequest. The constructor builds the client with an STS credential provider that starts
 * with empty strings, so uploads depend on updateOssToken having filled it in. uploadFile uses a
 * resumable upload when that mode is on and the request holds a file. Otherwise it sends a single
 * put of the file path or in-memory data. Progress goes to changeProgress, and each outcome goes
 * to uploadSusscess or uploadError with code -30001 for client errors or -30002 for service
 * errors.
 */
package com.garvabex.upload;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.garvabex.logan.HtLogan;

/**
 * 阿里云OSS上传管理
 */
public class AliOSS {
    /**
     * The same instance is passed to ossClient, so updating its fields in place changes the
     * credentials the client uses without rebuilding the client.
     */
    private OSSStsTokenCredentialProvider provider;

    private OSSClient ossClient;

    /**
     * Used only when the caller passes a null or empty endpoint.
     */
    private final String ENDPOINT = "https://oss.example/";
    /**
     * False until setSupportResumeUpload(true), so by default every upload is a single put.
     */
    private boolean isSupportResumeUpload;

    /**
     * 初始化OSS
     *
     * @param context
     */
    public AliOSS(Context context, String endPonint, int callbackTimeout) {
        // callbackTimeout is in seconds and becomes the socket timeout; 60 gives 60000 ms.
        this.initOss(context, endPonint, callbackTimeout);
    }

    public AliOSS(Context context, String endPonint) {
        // Defaults the socket timeout to 60 seconds.
        this(context, endPonint, 60);
    }

    /**
     * 初始化
     */
    private void initOss(Context context, String endPonint, int callbackTimeout) {
        ClientConfiguration conf = new ClientConfiguration();
        //连接超时15秒
        conf.setConnectionTimeout(15 * 1000);
       //Socket超时，单位秒
        conf.setSocketTimeout(callbackTimeout * 1000);
        //失败后最大重试次数2次
        conf.setMaxErrorRetry(2);
        // 开启后SDK会优先使用HTTPDNS服务解析域名
        conf.setHttpDnsEnable(true);
        // 凭证先置空，由updateOssToken更新
        provider = new OSSStsTokenCredentialProvider("", "", "");
        String endpoint = TextUtils.isEmpty(endPonint) ? ENDPOINT : endPonint;
        // The connection timeout is fixed at 15 s, and failed requests are retried up to twice by
        // the SDK.
        ossClient = new OSSClient(context, endpoint, provider, conf);
    }

    /**
     * 是否开启断点续传
     * @param supportResumeUpload
     */
    public void setSupportResumeUpload(boolean supportResumeUpload) {
        this.isSupportResumeUpload = supportResumeUpload;
        HtLogan.INSTANCE.i("开启线上断点续传:"+isSupportResumeUpload);
    }

    /**
     * 更新OSSToken
     *
     * @param aliSts
     */
    public void updateOssToken(AliSts aliSts) {
        // A null token is ignored and the previous credentials stay in place.
        if (aliSts == null) {
            return;
        }
        String accessKeyId = aliSts.accessKeyId;
        String accessKeySecret = aliSts.accessKeySecret;
        String token = aliSts.securityToken;
        if (provider == null) {
            provider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, token);
        } else {
            // These setters change the provider object the client already holds, so the next
            // request signs with the new key and token.
            provider.setAccessKeyId(accessKeyId);
            provider.setSecretKeyId(accessKeySecret);
            provider.setSecurityToken(token);
        }
    }

    /**
     * 上传文件
     * @param bucket OSS账户目录
     * @param uploadObjectName 文件目录
     * @param uploadRequest
     */
    public void uploadFile(String bucket, String uploadObjectName, final UploadRequest uploadRequest) {
        // Resumable upload needs a file path, so byte-array uploads always take the single-put
        // path even when resume mode is on.
        if(isSupportResumeUpload && uploadRequest.getFile() != null){
            resumeUploadFile(bucket,uploadObjectName,uploadRequest);
            return;
        }

        PutObjectRequest put;
        if (uploadRequest.getFile() != null) {
            put = new PutObjectRequest(bucket, uploadObjectName, uploadRequest.getFile().getAbsolutePath());
        }else{
            put = new PutObjectRequest(bucket, uploadObjectName, uploadRequest.getData());
        }
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Progress is forwarded only when a listener is attached.
                if (uploadRequest.getListener() != null) {
                    uploadRequest.changeProgress(currentSize, totalSize);
                }
            }
        });
        // The call returns at once, and the outcome arrives later through onSuccess or onFailure.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (uploadRequest != null) {
                    uploadRequest.uploadSusscess();
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                if (uploadRequest == null) {
                    return;
                }
                // If both exceptions are present, the code ends as -30002 and the message joins
                // both texts, for example "clientExcepion:... serviceException:...,
                // errorCode:...".
                String message = "";
                int errorCode = -1;
                if (clientExcepion != null) {
                    message = "clientExcepion:" + clientExcepion.getMessage();
                    errorCode = -30001;
                }
                if (serviceException != null) {
                    message += " serviceException:" + serviceException.getMessage() + ", errorCode:" + serviceException.getErrorCode();
                    errorCode = -30002;
                }
                uploadRequest.uploadError(errorCode, message);
            }
        });
    }

    /**
     * 断点上传
     * @param bucket  OSS账户目录
     * @param uploadObjectName 文件目录
     * @param uploadRequest
     */
    private void resumeUploadFile(String bucket, String uploadObjectName, final UploadRequest uploadRequest) {
        // An exception while building or starting the resumable request is only printed, and the
        // UploadRequest gets no callback for it.
        try {
            ResumableUploadRequest resumablePut = new ResumableUploadRequest(bucket, uploadObjectName, uploadRequest.getFile().getAbsolutePath());
            resumablePut.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                 public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    if (uploadRequest.getListener() != null) {
                        uploadRequest.changeProgress(currentSize, totalSize);
                    }
                }
            });
            ossClient.asyncResumableUpload(resumablePut, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                    if (uploadRequest != null) {
                        uploadRequest.uploadSusscess();
                    }
                }

                @Override
                public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                    if (uploadRequest == null) {
                        return;
                    }
                    // Each exception is reported on its own, so when both are present uploadError
                    // runs twice, first with -30001 and then with -30002.
                    if (clientException != null) {
                        uploadRequest.uploadError(-30001, clientException.getMessage());
                    }
                    if (serviceException != null) {
                        uploadRequest.uploadError(-30002, serviceException.getMessage());
                    }
                }
            });
        }catch (Exception err){
            err.printStackTrace();
        }
    }
}
