/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.request;

public class RequestParams {
}
