package com.garvabex.widget.unity.chat.request.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the msgHistory answer: the messages, newest first, and whether older pages follow.
 */
public class HistoryMessageBean {
    public boolean hasNext;
    private List<Messages> msgList;

    public List<Messages> getMsgList() {
        return msgList == null ? new ArrayList<>() : msgList;
    }

    public static class Messages {
        public MessageBodyBean msgBody;
        public String msgId;
        public int readStatus;
        public int msgTime;
        public long msgTimeMs;
        public String sender;
        public int role;
    }
}
