/*
 * Operations the host calls on the message list: setting teacher info, adding or replacing
 * messages, and updating play, read, send, sensitive and recall state by msgId.
 */
package com.garvabex.widget.im.part;

import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

public interface ChatMessagePart {

    void setTeacherInfo(String teacherName);

    void addMessage(ChatMessageBean message);

    void addMessages(List<ChatMessageBean> messages);

    void setMessages(List<ChatMessageBean> messages);

    void updatePlayState(String msgId, boolean isPlaying);

    /**
     * Filters by message type and returns strings, the same type that updateReadState takes.
     */
    List<String> getUnreadMessages(ChatMessageType messageType);

    void updateReadState(List<String> messages);

    void removeSensitiveMsg(String msgId);

    void updateSendState(String msgId, boolean isSuccess, boolean isSensitive);

    void recallMessage(String msgId);
}
