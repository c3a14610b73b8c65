/*
 * Posts the user id, user token, channel name and app name to the IM host's RTC token endpoint and
 * hands the result to the callback as an AgoraTokenBean.
 */
package com.garvabex.widget.call.request.model;

import com.garvabex.widget.call.request.bean.AgoraTokenBean;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;

import java.util.HashMap;

/**
 * Asks the IM host for the RTC token of a call's channel.
 */
public class CallTokenModel {

    /**
     * The URL is built when each model is created, so it uses the host that is set at that moment.
     */
    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/rtc/token";

    public void requestToken(String userId, String userToken, String channelName, String appName, RequestCallBack<AgoraTokenBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("token", userToken);
        params.put("channelName", channelName);
        params.put("appName", appName);
        HttpsRequestHelper.getInstance().post(URL, params, AgoraTokenBean.class, callBack);
    }
}
