/*
 * A single callback that asks the host to close the chat view.
 */
package com.garvabex.widget.im.listener;

public interface OnChatTitleListener {

    void closeChatView();
}
