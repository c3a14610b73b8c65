/*
 * Tests a sniff handler against a local server whose HTTP DNS has one record for the account's
 * host. The first sniff resolves that record. A second sniff straight after is refused, and reset
 * lets a third one succeed. The sniff helper turns the callback into a blocking return value.
 */
package com.alibaba.sdk.android.httpdns.sniff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.httpdns.config.ServiceConfig;
import com.alibaba.sdk.android.httpdns.net.RequestConfig;
import com.alibaba.sdk.android.httpdns.request.RequestParams;
import com.alibaba.sdk.android.httpdns.request.ResultCallback;
import com.alibaba.sdk.android.httpdns.utils.HostUtils;
import com.garvabex.localserver.LocalServer;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SniffHandlerTest {

    /** The result, or the failure, of one sniff. */
    private static Object sniff(SniffHandler handler) throws Exception {
        // Both callbacks complete the same future, so the caller gets either the SniffResult or
        // the Throwable and casts it to what it expects; the wrong kind fails the test with a
        // ClassCastException.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        handler.sniff(new ServiceConfig("1234"), new RequestParams(), new ResultCallback<SniffResult>() {
            @Override
            public void onSuccess(SniffResult result) {
                outcome.complete(result);
            }

            @Override
            public void onFail(Throwable throwable) {
                outcome.complete(throwable);
            }
        });
        // If neither callback fires, get throws TimeoutException after 10 seconds rather than
        // hanging the test.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void sniffResolvesOnceEveryThirtySecondsUntilReset() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            server.httpDns.addRecord(HostUtils.forAccount("1234"), "127.0.0.1");
            DnsCache cache = new DnsCache();
            SniffHandler handler = new SniffHandler(new RequestConfig(server.url("")), cache);

            SniffResult first = (SniffResult) sniff(handler);
            assertEquals(Collections.singletonList("127.0.0.1"), first.getIps());
            // Right after a success the handler answers with a SniffException instead of a result.
            assertEquals("sniff too often", ((SniffException) sniff(handler)).getMessage());

            // After reset the limit no longer applies, so the next sniff returns a result again.
            handler.reset();
            assertTrue(sniff(handler) instanceof SniffResult);
        } finally {
            server.stop();
        }
    }
}
