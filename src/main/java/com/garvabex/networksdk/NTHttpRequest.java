/*
 * Holds one request's fields, which NetworkTool reads directly within the package. Only the
 * Builder creates it, with GET and an empty header map as defaults.
 */
package com.garvabex.networksdk;

import java.util.HashMap;

/**
 * One HTTP request for NetworkTool: url, method ("GET" or "POST"), headers and a JSON body.
 */
public class NTHttpRequest {
    final String url;
    final String method;
    final HashMap<String, String> headers;
    final String jsonBody;

    private NTHttpRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        // The headers are copied, so later changes to the builder's map do not reach a built
        // request.
        headers = new HashMap<>(builder.headers);
        jsonBody = builder.jsonBody;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private HashMap<String, String> headers = new HashMap<>();
        private String jsonBody;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHeaders(HashMap<String, String> headers) {
            // Null becomes an empty map, so NetworkTool can iterate the headers without a null
            // check.
            this.headers = headers == null ? new HashMap<>() : headers;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setJsonBody(String jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public NTHttpRequest build() {
            return new NTHttpRequest(this);
        }
    }
}
