/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.request;

public class RequestChain<T, R> {
    /** Turns a server's raw answer into the chain's result. */
    public interface Parser<T, R> {
        T parse(R raw) throws Exception;
    }

    private final Parser<T, R> parser;

    public RequestChain(RequestParams params, Parser<T, R> parser) {
        this.parser = parser;
    }

    public T parse(R raw) throws Exception {
        return parser.parse(raw);
    }
}
