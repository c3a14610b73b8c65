/*
 * Checks HttpsRequestHelper against the local server. get and post go to the helper's host, a
 * success parses the response data into a Map, and each kind of failure reaches onFailed as a code
 * and an English text from w_view_text_en.json. The helper is a shared instance, so setUp re-inits
 * it after starting a fresh server. call blocks until a callback has filled its result.
 */
package com.garvabex.widget.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvabex.localserver.ConfigCenterBackend;
import com.garvabex.localserver.LocalServer;
import com.garvabex.localserver.OssBackend;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.IMUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpsRequestHelperTest {
    /**
     * getInstance gives the same helper in every test; init in setUp points it at the application
     * again.
     */
    private final HttpsRequestHelper http = HttpsRequestHelper.getInstance();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(app, "w_view_text_en.json"));
        server = LocalServer.start();
        server.addUser("10001", "tok");
        http.init(app);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** {code or bean, message}: what the callback got, on the main thread. */
    private Object[] call(boolean get, String path, Map<String, String> params) {
        // Both callbacks set out[1], so a non-null out[1] shows that one of them ran.
        Object[] out = new Object[2];
        RequestCallBack<Map> callBack = new RequestCallBack<Map>() {
            @Override
            public void onSuccess(Map result) {
                out[0] = result;
                out[1] = "ok";
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                out[0] = code;
                out[1] = errorMessage;
            }
        };
        if (get) {
            http.get(http.getHost() + path, params, Map.class, callBack);
        } else {
            http.post(http.getHost() + path, params, Map.class, callBack);
        }
        UnityHost.waitFor(() -> out[1] != null);
        return out;
    }

    /**
     * Takes keys and values in turn; an odd count fails on the last key with an index out of
     * range.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    @Test
    public void postReachesTheHostAndParsesData() {
        // The host is the local server's loopback address, so every request below reaches it.
        assertTrue(http.getHost().startsWith("http://127.0.0.1:"));
        Object[] out = call(false, OssBackend.STS_PATH, params("userId", "10001", "token", "tok"));
        assertTrue(((Map<?, ?>) out[0]).containsKey("accessKeyId"));
    }

    @Test
    public void failuresMapToCodesAndTexts() throws Exception {
        // A wrong token maps to 3401 with the login-expired text.
        Object[] refused = call(false, OssBackend.STS_PATH, params("userId", "10001", "token", "wrong"));
        assertEquals(3401, refused[0]);
        assertEquals("Login expired, please log in again", refused[1]);

        // An error inside the response envelope passes its own code and message through unchanged.
        Object[] envelopeError = call(true, ConfigCenterBackend.PATH, params("appid", "none", "namespace", "android"));
        assertEquals(40400, envelopeError[0]);
        assertEquals("no config for appid none", envelopeError[1]);

        // An unknown path maps to 3404 with the generic server text; null params are accepted for
        // a post.
        Object[] notFound = call(false, "/im-business/v1/none", null);
        assertEquals(3404, notFound[0]);
        assertEquals("Server error, please try again later", notFound[1]);

        // With the server stopped, the code stays below 3000 and the text is the network one.
        server.stop();
        Object[] down = call(false, OssBackend.STS_PATH, params("userId", "10001", "token", "tok"));
        assertTrue((Integer) down[0] < 3000);
        assertEquals("Network error, please check your connection", down[1]);
    }
}
