/*
 * Marks a list of messages as read for the current user by posting their ids to the read-status
 * endpoint.
 */
package com.garvabex.widget.unity.chat.request.model;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.model.bean.ReadMessageRequestBean;

import java.util.List;

public class IMReadMessageModel {

    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/msgReadStatus";

    public void readMessage(List<String> msgIds, RequestCallBack callback) {
        ReadMessageRequestBean bean = new ReadMessageRequestBean();
        bean.setUser("ms:"+ IMHelper.getInstance().getUserId());
        bean.setMsgIds(msgIds);
        // The response is parsed as a plain Object, so the callback gets no typed result.
        HttpsRequestHelper.getInstance().post(URL, bean,Object.class, callback);
    }
}
