/*
 * Gson fills these three fields from the JSON keys FileName, Url and data.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

import com.google.gson.annotations.SerializedName;

public class AiChatTtsBean {
    @SerializedName("FileName")
    public  String fileName;

    @SerializedName("Url")
    public  String url;

    @SerializedName("data")
    public String dataBase64;
}
