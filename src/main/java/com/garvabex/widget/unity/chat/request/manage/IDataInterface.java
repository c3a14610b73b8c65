/*
 * Declares the chat data operations: loading the first and later history pages, marking messages
 * read, and sending chat messages and command maps in two command variants.
 */
package com.garvabex.widget.unity.chat.request.manage;

import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;
import java.util.Map;

public interface IDataInterface {

    /*获取历史消息*/
    void refreshMessages();


    void loadMoreMessages();


    /*更新已读消息*/
    void updataReadStatus(List<String> unReadIds);

    /*发送聊天消息*/
    void requestSendChatMessage(ChatMessageBean message);


    /*发送cmd消息*/
    void requestSendCMDMessage(Map<String, Object> cmdMsg);

    /*发送cmd消息 no session*/
    void requestSendCMDMessageNoSession(Map<String, Object> cmdMsg);

}
