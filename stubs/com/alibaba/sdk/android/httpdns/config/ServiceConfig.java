/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.config;

import java.util.concurrent.Executor;

public class ServiceConfig {
    private final String accountId;
    private final Executor executor = runnable -> new Thread(runnable, "httpdns").start();

    public ServiceConfig(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** Runs each request on a thread of its own. */
    public Executor getExecutor() {
        return executor;
    }
}
