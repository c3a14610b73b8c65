/*
 * Sends one message body from the current user to the assigned teacher through the send endpoint,
 * and parses the reply as SendResult2Bean. The two shorter overloads fill in defaults, a session
 * id of -1 and userNote false, and every path ends in the four-argument method.
 */
package com.garvabex.widget.unity.chat.request.model;

import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.data.MessageBodyBean;
import com.garvabex.widget.unity.chat.request.data.SendResult2Bean;
import com.garvabex.widget.unity.chat.request.model.bean.SendMessageRequestBean;

import java.util.Arrays;

public class IMSendMessageModel {

    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/msgSend";

    public void sendMessage(MessageBodyBean bodyBean, RequestCallBack callback) {
        sendMessage(bodyBean, -1, callback);
    }

    public void sendMessage(MessageBodyBean bodyBean, long sessionId, RequestCallBack callback) {
        sendMessage(bodyBean, sessionId, false, callback);
    }

    public void sendMessage(MessageBodyBean bodyBean, long sessionId, boolean userNote, RequestCallBack callback) {
        SendMessageRequestBean bean = new SendMessageRequestBean();
        bean.setSender("ms:"+ IMHelper.getInstance().getUserId());
        bean.setReceivers(Arrays.asList("teacher:"+IMHelper.getInstance().getTeacherId()));
        bean.setMsgBody(bodyBean);
        // Only positive ids are attached. The -1 default and zero both leave the session id unset,
        // so the request goes out without one.
        if (sessionId > 0) {
            try {
                bean.setSessionId(String.valueOf(sessionId));
            } catch (Exception e) {
                WidgetLog.INSTANCE.e("发送消息 session 异常:" + e.getMessage());
            }
        }

        // userNote is always set, including the false default, unlike the session id.
        bean.setUserNote(userNote);
        HttpsRequestHelper.getInstance().post(URL, bean,SendResult2Bean.class, callback);
    }
}
