/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.net;

public class RequestConfig {
    private final String serverUrl;

    /** @param serverUrl the HTTPDNS server, e.g. http://127.0.0.1:port */
    public RequestConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
