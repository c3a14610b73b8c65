/*
 * Holds an AI chat session's id, subject id and start timestamp.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

public class AiChatSessionInfoBean {

    public long sessionId;
    public int subjectId;
    public long startTimeStamp;
}
