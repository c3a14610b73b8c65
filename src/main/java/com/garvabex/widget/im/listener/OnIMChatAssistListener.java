/*
 * Lets the host open the chat view and hear that the guide was shown.
 */
package com.garvabex.widget.im.listener;

public interface OnIMChatAssistListener {

    void openChatView();

    void onImGuideShown();

}
