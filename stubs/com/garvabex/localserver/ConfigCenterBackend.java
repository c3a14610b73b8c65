/*
 * Stand-in for the remote config center (part of LocalServer): keeps the config published for
 * each app id and namespace and answers the library's fetch with it.
 */
package com.garvabex.localserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ConfigCenterBackend {
    public static final String PATH = "/einstein-logic/v1/apollo/cfg";

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final AtomicInteger fetches = new AtomicInteger();

    ConfigCenterBackend(LocalServer server) {
        server.route(PATH, this::fetch);
    }

    /** Publishes an app's config, a JSON object of config id to entry. */
    public void publish(String appId, String namespace, String config) {
        configs.put(appId + "/" + namespace, JsonParser.parseString(config).getAsJsonObject().toString());
    }

    /** How many fetches came in. */
    public int fetches() {
        return fetches.get();
    }

    private MockResponse fetch(RecordedRequest request) {
        fetches.incrementAndGet();
        HttpUrl url = request.getRequestUrl();
        String config = configs.get(url.queryParameter("appid") + "/" + url.queryParameter("namespace"));
        return config == null
                ? LocalServer.envelope(40400, "no config for appid " + url.queryParameter("appid"), null)
                : LocalServer.envelope(0, "ok", config);
    }
}
