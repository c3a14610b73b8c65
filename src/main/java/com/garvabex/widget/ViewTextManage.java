package com.garvabex.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Texts of the current language, a flat JSON object of key to text; a missing key reads "".
 */
public class ViewTextManage {
    private static final ViewTextManage instance = new ViewTextManage();
    private JSONObject texts = new JSONObject();

    public static ViewTextManage getInstance() {
        return instance;
    }

    public void setDefaultTextContent(String jsonContent) {
        try {
            texts = new JSONObject(jsonContent);
        } catch (JSONException | NullPointerException e) {
            WidgetLog.INSTANCE.e("bad text content: " + e.getMessage());
        }
    }

    public String getText(String key) {
        return texts.optString(key, "");
    }
}
