/*
 * Stand-in for the IM host's RTC token endpoint (part of LocalServer): POST {"userId","token",
 * "channelName","appName"} gives a logged-in user the RTC app id of the product named by appName
 * and a token for that channel and user, else errcode 401.
 */
package com.garvabex.localserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class CallTokenBackend {
    public static final String PATH = "/im-business/v1/rtc/token";

    private final LocalServer server;

    CallTokenBackend(LocalServer server) {
        this.server = server;
        server.route(PATH, this::token);
    }

    private MockResponse token(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String userId = body.has("userId") ? body.get("userId").getAsString() : null;
        if (!server.isTokenValid(userId, body.has("token") ? body.get("token").getAsString() : null)) {
            return LocalServer.envelope(401, "token invalid", null);
        }
        String appId = "rtc-" + (body.has("appName") ? body.get("appName").getAsString() : "");
        String channel = body.has("channelName") ? body.get("channelName").getAsString() : "";
        JsonObject data = new JsonObject();
        data.addProperty("appId", appId);
        data.addProperty("token", Base64.getEncoder().encodeToString(
                (appId + ":" + channel + ":" + userId).getBytes(StandardCharsets.UTF_8)));
        return LocalServer.envelope(0, "ok", data.toString());
    }
}
