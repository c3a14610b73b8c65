/*
 * Holds the fields of one send request: sender, receiver ids, message body, optional session id
 * and the userNote flag. It has setters only and keeps the values as given.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;

import java.util.List;

/**
 * The msgSend request; sessionId stays unset outside an AI session.
 */
public class SendMessageRequestBean {
    private String sender;
    /**
     * The list passed in is stored as it is, so later changes to it show in the request.
     */
    private List<String> receivers;
    private MessageBodyBean msgBody;
    private String sessionId;
    /**
     * Left false unless set.
     */
    private boolean userNote;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    public void setMsgBody(MessageBodyBean msgBody) {
        this.msgBody = msgBody;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserNote(boolean userNote) {
        this.userNote = userNote;
    }
}
