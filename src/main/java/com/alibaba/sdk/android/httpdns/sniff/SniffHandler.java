/*
 * Throttles DNS sniff requests and runs each accepted one in the background. An accepted call
 * builds a request chain that resolves a host derived from the account id with the shared
 * RequestConfig and DnsCache, then hands it to the service config's executor. reset() lifts the
 * throttle.
 */
package com.alibaba.sdk.android.httpdns.sniff;

import com.alibaba.sdk.android.httpdns.config.ServiceConfig;
import com.alibaba.sdk.android.httpdns.net.RequestConfig;
import com.alibaba.sdk.android.httpdns.request.CallbackRunnable;
import com.alibaba.sdk.android.httpdns.request.ChainedRequest;
import com.alibaba.sdk.android.httpdns.request.RequestChain;
import com.alibaba.sdk.android.httpdns.request.RequestParams;
import com.alibaba.sdk.android.httpdns.request.ResultCallback;
import com.alibaba.sdk.android.httpdns.request.ValueSupplier;
import com.alibaba.sdk.android.httpdns.utils.HostUtils;

public class SniffHandler implements Sniffer {

    /**
     * 间隔时间，毫秒
     */
    private int sniffIntervalMs = 30 * 1000;
    private RequestConfig config;
    private DnsCache dnsCache;
    private long lastSniffTimeMs = 0;

    public SniffHandler(RequestConfig config, DnsCache dnsCache) {
        this.config = config;
        this.dnsCache = dnsCache;
    }

    @Override
    public void sniff(final ServiceConfig serviceConfig, RequestParams requestParams, ResultCallback<SniffResult> resultCallback) {
        // 距离上一次主动调用sniff太近，无效
        long current = System.currentTimeMillis();
        if (current - lastSniffTimeMs < sniffIntervalMs) {
            resultCallback.onFail(new SniffException("sniff too often"));
            return;
        }
        // Stamped before the request runs, so the window counts from the attempt and a sniff that
        // later fails still blocks calls for the full interval.
        lastSniffTimeMs = current;

        RequestChain<SniffResult, String> requestChain = new RequestChain<SniffResult, String>(requestParams, new DefaultParser());

        // Each link wraps the previous one: requestChain with its parser, then a link holding the
        // account host, then the DnsResolveTask link that is run.
        ChainedRequest resolveRequest = new ChainedRequest<String, String>(requestChain, new ValueSupplier<String>(HostUtils.forAccount(serviceConfig.getAccountId())));

        ChainedRequest<String, SniffResult> dnsResolveRequest
                = new ChainedRequest<String, SniffResult>(resolveRequest, new DnsResolveTask(serviceConfig, this.config, this.dnsCache));

        // sniff returns before resolution; the result or failure reaches resultCallback through
        // CallbackRunnable on the executor's thread.
        serviceConfig.getExecutor().execute(new CallbackRunnable<SniffResult>(dnsResolveRequest, resultCallback));
    }

    /**
     * 重置探测状态
     */
    public void reset() {
        // With the stamp at 0, the elapsed time since the last call is the full clock value, so
        // the next sniff passes the interval check.
        this.lastSniffTimeMs = 0;
    }
}
