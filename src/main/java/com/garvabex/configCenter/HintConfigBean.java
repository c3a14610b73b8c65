package com.garvabex.configCenter;

import org.json.JSONObject;

/**
 * One config entry: its values and the device's hit number, -1 when the rate buckets miss it.
 */
public class HintConfigBean {
    private int hitNum = -1;
    private JSONObject jsonObject;

    public int getHitNum() {
        return hitNum;
    }

    public void setHitNum(int hitNum) {
        this.hitNum = hitNum;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
