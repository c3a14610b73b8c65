/*
 * Receives chat data results: message lists flagged as first or later loads, ids marked read, and
 * per-message send outcomes with a sensitivity flag.
 */
package com.garvabex.widget.unity.chat.request.manage;

import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

public interface MessageDataCallback {


    /*获取消息结果接口*/
    void onMessages(boolean isLoadMore, List<ChatMessageBean> chatMessages);

    /*批量更新消息已读接口*/

    void onReadStatus(List<String> updataReadIds);

    /*消息发送结果接口*/
    void onSendStatus(String messageId, boolean isSuccess,boolean isSensitive);


}
