/*
 * Callbacks from the chat input: send content with a type and duration, screenshot, record
 * permission, tracking, a new question and a user note.
 */
package com.garvabex.widget.im.listener;

import com.garvabex.widget.im.ChatMessageType;

public interface OnChatInputListener {

    void onSendMessage(ChatMessageType messageType, String content, int duration);

    void onScreenshot();

    void onRequestRecordPermission();

    void onTrackEvent(String eventId, String dataJson);

    void onSendNewQuestion();

    void onSendUserNote();

}
