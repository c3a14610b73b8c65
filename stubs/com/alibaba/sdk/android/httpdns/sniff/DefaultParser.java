/*
 * Stand-in for the Alibaba HTTPDNS SDK (not served by any registry), written from the calls of
 * SniffHandler, the SDK class the library patches: only the members it uses.
 */
package com.alibaba.sdk.android.httpdns.sniff;

import com.alibaba.sdk.android.httpdns.request.RequestChain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DefaultParser implements RequestChain.Parser<SniffResult, String> {
    /** Reads {"host":..., "ips":[...], "ttl":...}. */
    @Override
    public SniffResult parse(String raw) throws Exception {
        JSONObject json = new JSONObject(raw);
        JSONArray array = json.getJSONArray("ips");
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ips.add(array.getString(i));
        }
        return new SniffResult(json.getString("host"), ips, json.optInt("ttl"));
    }
}
