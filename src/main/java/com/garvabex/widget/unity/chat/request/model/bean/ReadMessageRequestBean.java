package com.garvabex.widget.unity.chat.request.model.bean;

import java.util.List;

/**
 * The msgReadStatus request: the user and the message ids it has read.
 */
public class ReadMessageRequestBean {
    private String user;
    private List<String> msgIds;

    public void setUser(String user) {
        this.user = user;
    }

    public void setMsgIds(List<String> msgIds) {
        this.msgIds = msgIds;
    }
}
