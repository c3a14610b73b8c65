/*
 * Stand-in for the company's backends, which can't be had here: one HTTP server on a free loopback
 * port, run in-process by the tests and the example. It holds a backend object per service; each
 * registers its paths with route(...) and computes every answer from what it was sent and what it
 * stored. WebSockets are served on the same port (a route answers with
 * new MockResponse().withWebSocketUpgrade(listener)).
 */
package com.garvabex.localserver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class LocalServer {
    /** One endpoint: computes the answer to a request. */
    public interface Route {
        MockResponse serve(RecordedRequest request) throws Exception;
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    // The backends; a later one is added here with one line.
    public final ConfigCenterBackend configCenter = new ConfigCenterBackend(this);
    public final OssBackend oss = new OssBackend(this);
    public final HttpDnsBackend httpDns = new HttpDnsBackend(this);
    public final CallTokenBackend callToken = new CallTokenBackend(this);
    public final ImBackend im = new ImBackend(this);

    /**
     * Starts a server on a free loopback port and points the library at it through its settings:
     * the IM host, the remote config URL and the OSS endpoint.
     */
    public static LocalServer start() throws IOException {
        LocalServer local = new LocalServer();
        local.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return local.dispatch(request);
            }
        });
        local.server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("garvabex.im.host", local.url(""));
        System.setProperty("garvabex.config.url", local.url(ConfigCenterBackend.PATH));
        System.setProperty("garvabex.oss.endpoint", local.url(""));
        return local;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** http://127.0.0.1:port followed by the path. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Serves a path; a path ending in "/" serves everything under it, the longest match wins. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The user's login: requests carrying this token for this user are let in. */
    public void addUser(String userId, String token) {
        tokens.put(userId, token);
    }

    public boolean isTokenValid(String userId, String token) {
        return userId != null && token != null && token.equals(tokens.get(userId));
    }

    /** The envelope of the IM and config hosts: {"errcode":..,"errmsg":..,"data":..}. */
    public static MockResponse envelope(int errcode, String errmsg, Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", errcode);
        json.addProperty("errmsg", errmsg);
        json.add("data", data instanceof String
                ? JsonParser.parseString((String) data) : new Gson().toJsonTree(data));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String best = null;
        for (String key : routes.keySet()) {
            boolean match = path.equals(key) || (key.endsWith("/") && path.startsWith(key));
            if (match && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        if (best == null) {
            return new MockResponse().setResponseCode(404).setBody("no such endpoint: " + path);
        }
        try {
            return routes.get(best).serve(request);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }
}
