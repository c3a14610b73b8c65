/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.sniff;

import java.util.List;

public class SniffResult {
    private final String host;
    private final List<String> ips;
    private final int ttl;

    public SniffResult(String host, List<String> ips, int ttl) {
        this.host = host;
        this.ips = ips;
        this.ttl = ttl;
    }

    public String getHost() {
        return host;
    }

    public List<String> getIps() {
        return ips;
    }

    public int getTtl() {
        return ttl;
    }
}
