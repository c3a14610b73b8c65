/*
 * Stand-in for the HTTPDNS service (part of LocalServer): resolves host names from the records
 * published to it, as {"host":..,"ips":[..],"ttl":..}; an unknown host has no ips.
 */
package com.garvabex.localserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class HttpDnsBackend {
    private static final int TTL_SECONDS = 60;

    private final Map<String, List<String>> records = new ConcurrentHashMap<>();

    HttpDnsBackend(LocalServer server) {
        server.route("/httpdns/d", this::resolve);
    }

    public void addRecord(String host, String... ips) {
        records.put(host, Arrays.asList(ips));
    }

    private MockResponse resolve(RecordedRequest request) {
        String host = request.getRequestUrl().queryParameter("host");
        if (host == null) {
            return new MockResponse().setResponseCode(400).setBody("host missing");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("host", host);
        answer.add("ips", new Gson().toJsonTree(records.getOrDefault(host, Collections.emptyList())));
        answer.addProperty("ttl", TTL_SECONDS);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }
}
