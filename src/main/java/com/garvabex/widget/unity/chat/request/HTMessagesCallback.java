/*
 * Callbacks for received chat events: new messages, recalls, teacher switches, screenshots, and
 * incoming or cancelled calls. callType takes CALL_TYPE_VOICE or CALL_TYPE_VIDEO.
 */
package com.garvabex.widget.unity.chat.request;

import com.garvabex.widget.im.data.ChatMessageBean;

public interface HTMessagesCallback {
    void receiveChatMessage(ChatMessageBean chatMessageBean);

    void receiveRecallMessage(String messageId);

    void receiveSwitchTeacher();

    void receiveScreenshots(long messageId);
    //1语音 2视频
    int CALL_TYPE_VOICE = 1;
    int CALL_TYPE_VIDEO = 2;
    void receiveCallChat(long messageId, String callChannel, int callType);

    void receiveCancelCall(long messageId, int status, int callType);
}
