/*
 * Receives the chat manager's results, which IMHelper posts on the UI thread: history pages,
 * read-state updates and per-message send outcomes.
 */
package com.garvabex.widget.unity.chat.request;

import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

public interface IMRequestCallback {

    //聊天信息的回调
    void onHistoryMessage(boolean isMore, List<ChatMessageBean> messages);

    void onUpdateReadState(List<String> messageIds);

    void onUpdateSendState(String messageId, boolean success, boolean isSensitive);
}
