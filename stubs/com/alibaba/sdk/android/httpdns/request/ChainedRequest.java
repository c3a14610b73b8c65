/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.request;

public class ChainedRequest<I, O> {
    /** One step: makes its output from the previous step's. */
    public interface Task<I, O> {
        O run(I input, RequestChain<?, ?> chain) throws Exception;
    }

    private final RequestChain<?, ?> chain;
    private final ChainedRequest<?, I> previous;
    private final Task<I, O> task;

    public ChainedRequest(RequestChain<?, ?> chain, Task<I, O> task) {
        this.chain = chain;
        this.previous = null;
        this.task = task;
    }

    public ChainedRequest(ChainedRequest<?, I> previous, Task<I, O> task) {
        this.chain = previous.chain;
        this.previous = previous;
        this.task = task;
    }

    /** Runs the steps before this one, then this one, on the calling thread. */
    public O request() throws Exception {
        return task.run(previous == null ? null : previous.request(), chain);
    }
}
