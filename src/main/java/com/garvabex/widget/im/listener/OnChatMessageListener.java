/*
 * Callbacks from the message list: clicks, quick replies, TTS play toggles, resends, tracking
 * events, recall success, loading older messages, and unread counts with an isCurrVisible flag.
 */
package com.garvabex.widget.im.listener;

import com.garvabex.widget.im.data.ChatMessageBean;

public interface OnChatMessageListener {

    void onClickMessage(ChatMessageBean messageBean);

    void onShowQuickReply(ChatMessageBean messageBean);

    void onTtsPlay(ChatMessageBean messageBean, boolean isPlay);

    void onResendMessage(ChatMessageBean messageBean);

    void onTrackEvent(String eventId, String dataJson);

    void recallSuccess(ChatMessageBean messageBean);

    void onLoadMoreMessage();

    void updateUnreadNum(int num, boolean isCurrVisible);

}
