/*
 * Error payload sent to Unity. It holds a code from BLEErrorCode, a platform status in sysCode and
 * a text message, which toJson turns into an object with the keys code, sysCode and message.
 */
package com.clj.fastble.unity;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEError {
    /**
     * -1 means no code was set; buildPermissionError leaves this value for GRANTED.
     */
    public int code = -1;
    public int sysCode;
    public String message = "";

    public BLEError() {

    }

    public BLEError(int code, int sysCode) {
        this.code = code;
        this.sysCode = sysCode;
    }

    /**
     * A JSONException is swallowed, so the caller gets whatever keys were added before it
     * occurred.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("sysCode", sysCode);
            json.put("message", message);
        } catch (JSONException e) {

        }
        return json;
    }
}
