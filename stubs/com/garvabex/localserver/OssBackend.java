/*
 * Stand-in for the upload backends (part of LocalServer): the IM host's STS endpoint, which hands
 * a logged-in user short-lived credentials, and the object storage, which checks a put's V1
 * signature and security token against them, keeps the bytes and serves them back by GET.
 */
package com.garvabex.localserver;

import android.util.Base64;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Issues credentials to users whose token LocalServer accepts and keeps put objects in memory
 * only, refusing a PUT unless its V1 signature, unexpired key and security token match what was
 * issued; reads are served with no signature check at all.
 */
public class OssBackend {
    public static final String STS_PATH = "/im-business/v1/upload/sts";
    /** The bucket the company's storage account holds. */
    public static final String BUCKET = "garvabex-im";
    private static final long STS_LIFETIME_MS = 60 * 60 * 1000;

    private final LocalServer server;
    /** accessKeyId -> {secret, security token, expiry ms}. */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** object key -> {content type, bytes}. */
    private final Map<String, Object[]> objects = new ConcurrentHashMap<>();

    OssBackend(LocalServer server) {
        this.server = server;
        server.route(STS_PATH, this::sts);
        server.route("/" + BUCKET + "/", this::object);
    }

    /** POST {"userId","token"}: credentials for a user whose token is valid, else 401. */
    private MockResponse sts(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String userId = body.has("userId") ? body.get("userId").getAsString() : null;
        String token = body.has("token") ? body.get("token").getAsString() : null;
        if (!server.isTokenValid(userId, token)) {
            return LocalServer.envelope(401, "token invalid", null).setResponseCode(401);
        }
        long expiry = System.currentTimeMillis() + STS_LIFETIME_MS;
        String[] credential = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), String.valueOf(expiry)};
        String keyId = "STS." + UUID.randomUUID();
        credentials.put(keyId, credential);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject data = new JsonObject();
        data.addProperty("accessKeyId", keyId);
        data.addProperty("accessKeySecret", credential[0]);
        data.addProperty("securityToken", credential[1]);
        data.addProperty("expiration", iso.format(new Date(expiry)));
        return LocalServer.envelope(0, "ok", data.toString());
    }

    private MockResponse object(RecordedRequest request) throws Exception {
        String key = String.join("/", request.getRequestUrl().pathSegments());
        // Every method other than PUT is served as a read here, so a DELETE or HEAD gets the
        // stored object back, whereas object storage would delete it or send only headers.
        if ("PUT".equals(request.getMethod())) {
            String refused = checkSignature(request, "/" + key);
            if (refused != null) {
                return error(403, "AccessDenied", refused);
            }
            byte[] bytes = request.getBody().readByteArray();
            objects.put(key, new Object[]{request.getHeader("Content-Type"), bytes});
            String md5 = new Buffer().write(bytes).md5().hex().toUpperCase(Locale.US);
            return new MockResponse().setHeader("ETag", "\"" + md5 + "\"")
                    .setHeader("x-oss-request-id", UUID.randomUUID().toString());
        }
        Object[] stored = objects.get(key);
        if (stored == null) {
            return error(404, "NoSuchKey", "The specified key does not exist.");
        }
        return new MockResponse().setHeader("Content-Type", String.valueOf(stored[0]))
                .setBody(new Buffer().write((byte[]) stored[1]));
    }

    /** Checks "Authorization: OSS keyId:signature" against the credentials issued; null if it passes. */
    private String checkSignature(RecordedRequest request, String resource) throws Exception {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || !auth.contains(":")) {
            return "no signature";
        }
        String keyId = auth.substring(4, auth.lastIndexOf(':'));
        String[] credential = credentials.get(keyId);
        if (credential == null || Long.parseLong(credential[2]) < System.currentTimeMillis()) {
            return "unknown or expired access key";
        }
        if (!credential[1].equals(request.getHeader("x-oss-security-token"))) {
            return "bad security token";
        }
        // The Date header is signed but never compared with the clock, and Content-MD5 is signed
        // but never checked against the body, unlike object storage, which refuses skewed times
        // and mismatched digests.
        StringBuilder toSign = new StringBuilder(request.getMethod()).append('\n')
                .append(value(request, "Content-MD5")).append('\n')
                .append(value(request, "Content-Type")).append('\n')
                .append(value(request, "Date")).append('\n');
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (String name : request.getHeaders().names()) {
            if (name.toLowerCase(Locale.US).startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(Locale.US), request.getHeader(name).trim());
            }
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        toSign.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(credential[0].getBytes("UTF-8"), "HmacSHA1"));
        String expected = Base64.encodeToString(mac.doFinal(toSign.toString().getBytes("UTF-8")), Base64.NO_WRAP);
        return MessageDigest.isEqual(expected.getBytes("UTF-8"), auth.substring(auth.lastIndexOf(':') + 1).getBytes("UTF-8"))
                ? null : "signature does not match";
    }

    private static String value(RecordedRequest request, String header) {
        String value = request.getHeader(header);
        return value == null ? "" : value;
    }

    private static MockResponse error(int status, String code, String message) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/xml")
                .setHeader("x-oss-request-id", UUID.randomUUID().toString())
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                        + message + "</Message></Error>");
    }
}
