/*
 * Holds a send reply: server time and id, client message id and a sensitive-content flag.
 */
package com.garvabex.widget.unity.chat.request.data;

public class SendResult2Bean {
    public SendResultBean SendResult;

    public class SendResultBean {
        public long msgTime;
        public String msgId;
        public String clientMsgId;
        public boolean sensitive;
    }

}
