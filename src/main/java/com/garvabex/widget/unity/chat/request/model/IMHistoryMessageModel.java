/*
 * Builds paged chat-history requests between the current user and the assigned teacher, and posts
 * them to the history endpoint through the shared HTTPS helper. getHistoryMessage always asks for
 * page 1 and resets the page counter. loadMoreHistoryMessage asks for the page after the counter
 * and wraps the caller's callback, so the counter moves forward on success. The counter is the
 * only state the two methods share, and it starts at 1, so calling load-more before any first load
 * asks for page 2.
 */
package com.garvabex.widget.unity.chat.request.model;

import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.data.HistoryMessageBean;
import com.garvabex.widget.unity.chat.request.model.bean.HistoryMessageRequestBean;

import java.util.Arrays;

public class IMHistoryMessageModel {

    /**
     * The host is read once, when the model is constructed, so this instance does not pick up a
     * host that changes later.
     */
    final String URL = HttpsRequestHelper.getInstance().getHost() + "/im-business/v1/msgHistory";

    private int  page = 1;

    public void getHistoryMessage(RequestCallBack<HistoryMessageBean> callback) {
        HistoryMessageRequestBean bean = new HistoryMessageRequestBean();
        bean.user = "ms:"+ IMHelper.getInstance().getUserId();
        bean.type = "chat";
        bean.targetUsers = Arrays.asList("teacher:"+IMHelper.getInstance().getTeacherId());
        // Resetting here means a fresh load after several load-mores makes the next load-more ask
        // for page 2 again.
        page = 1;
        bean.current = 1;
        HttpsRequestHelper.getInstance().post(URL, bean, HistoryMessageBean.class, callback);
    }

    public void loadMoreHistoryMessage(RequestCallBack<HistoryMessageBean> callback) {
        HistoryMessageRequestBean bean = new HistoryMessageRequestBean();
        bean.user = "ms:" +IMHelper.getInstance().getUserId();
        bean.type = "chat";
        bean.targetUsers = Arrays.asList("teacher:"+IMHelper.getInstance().getTeacherId());
        // After a first load (page 1) this sends 2, then 3. The counter advances only when the
        // page arrives, so a request that fails asks for the same page again.
        bean.current = page + 1;
        HttpsRequestHelper.getInstance().post(URL, bean, HistoryMessageBean.class, new RequestCallBack<HistoryMessageBean>() {
            @Override
            public void onSuccess(HistoryMessageBean result) {
                // Two overlapping load-more calls both read the same counter, so they request and
                // store the same page.
                page = bean.current;
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                callback.onFailed(code, errorMessage);
            }
        });
    }
}
