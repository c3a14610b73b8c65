/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.utils;

public class HostUtils {
    /** The HTTPDNS service's own host name for an account. */
    public static String forAccount(String accountId) {
        return accountId + ".httpdns.example";
    }
}
