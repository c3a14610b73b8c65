/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.sniff;

import com.alibaba.sdk.android.httpdns.config.ServiceConfig;
import com.alibaba.sdk.android.httpdns.net.RequestConfig;
import com.alibaba.sdk.android.httpdns.request.ChainedRequest;
import com.alibaba.sdk.android.httpdns.request.RequestChain;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnsResolveTask implements ChainedRequest.Task<String, SniffResult> {
    private static final OkHttpClient client = new OkHttpClient();

    private final ServiceConfig service;
    private final RequestConfig config;
    private final DnsCache dnsCache;

    public DnsResolveTask(ServiceConfig service, RequestConfig config, DnsCache dnsCache) {
        this.service = service;
        this.config = config;
        this.dnsCache = dnsCache;
    }

    /** Asks the HTTPDNS server for the host, parses the answer with the chain and caches it. */
    @Override
    @SuppressWarnings("unchecked")
    public SniffResult run(String host, RequestChain<?, ?> chain) throws Exception {
        HttpUrl url = HttpUrl.get(config.getServerUrl() + "/httpdns/d").newBuilder()
                .addQueryParameter("account", service.getAccountId())
                .addQueryParameter("host", host).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new SniffException("resolve failed: " + response.code());
            }
            SniffResult result = ((RequestChain<SniffResult, String>) chain).parse(response.body().string());
            dnsCache.put(result);
            return result;
        }
    }
}
