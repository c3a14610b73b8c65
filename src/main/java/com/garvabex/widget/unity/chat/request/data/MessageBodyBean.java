package com.garvabex.widget.unity.chat.request.data;

import java.util.HashMap;
import java.util.Map;

public class MessageBodyBean {
    // 扩展信息
    public Map<String, Object> extra;
    public Map<String, String> txtMsg;
    public Map<String, String> imgMsg;
    public Map<String, String> audioMsg;
    public Map<String, String> codeMsg;
    public Map<String, String> videoMsg;
    public Map<String, Object> cmdMsg;
    public Map<String, Object> customMsg;
    public Map<String, Object> phoneMsg;
    public long messageId;
    public String contentType;
    public long msgTimeMs;    //ms
    public int msgTime;    //秒
    public int flowStatus = 0;
    public int recall = 0;

    public String title;
    public String msgId;
    public Integer role;
    public Boolean isThisQuestion;

    public String aiCodeMsg;

    public int projectId;

    public String ttsUrl;

    /**
     * Takes the duration in milliseconds and stores whole seconds as a string, so 2500 becomes
     * "2". It replaces the whole extra map, and any earlier entries are lost.
     */
    public void setAudioDuration(int duration){
        Map<String, Object> extra = new HashMap<>();
        extra.put("audioLen", String.valueOf(duration / 1000));
        this.extra = extra;
    }

    public Long sessionId;
}
