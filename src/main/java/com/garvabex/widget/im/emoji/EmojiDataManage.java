/*
 * Loads two emoji sets once, in the constructor, from emoji_nature.json and emoji_default.json
 * read through IMUtils. It takes the array under each file's "emojis" key and maps it to an
 * EmojiBean list with Gson, and the getters return those lists as built.
 */
package com.garvabex.widget.im.emoji;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvabex.widget.im.IMUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmojiDataManage {

    public static final byte EMOJI_NATURE = 0;
    public static final byte EMOJI_PEOPLE = 1;

    private List<EmojiBean> natureList;
    private List<EmojiBean> defaultList;

    public EmojiDataManage(Context context) {
        // Any failure, such as a missing file or bad JSON, is caught and printed, and lists not
        // filled by then stay null, so either getter may return null.
        try {
            String natureJson = IMUtils.readTextContent(context, "emoji_nature.json");
            String defaultJson = IMUtils.readTextContent(context, "emoji_default.json");

            // optJSONArray gives null when the key is missing, which leaves the matching list
            // null.
            JSONArray natureArray = new JSONObject(natureJson).optJSONArray("emojis");
            Gson gson = new Gson();
            if (natureArray != null) {
                natureList = gson.fromJson(natureArray.toString(), new TypeToken<List<EmojiBean>>() {
                }.getType());
            }

            JSONArray defaultArray = new JSONObject(defaultJson).optJSONArray("emojis");

            if (defaultArray != null) {
                defaultList = gson.fromJson(defaultArray.toString(), new TypeToken<List<EmojiBean>>() {
                }.getType());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public List<EmojiBean> getNatureList() {
        return natureList;
    }

    public List<EmojiBean> getDefaultList() {
        return defaultList;
    }

}
