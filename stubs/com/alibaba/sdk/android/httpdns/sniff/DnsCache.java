/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.sniff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsCache {
    private final Map<String, SniffResult> results = new ConcurrentHashMap<>();

    public void put(SniffResult result) {
        results.put(result.getHost(), result);
    }

    public SniffResult get(String host) {
        return results.get(host);
    }
}
