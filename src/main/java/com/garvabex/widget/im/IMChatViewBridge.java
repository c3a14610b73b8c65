/*
 * Contract for a chat view: listener registration, opening and closing the chat, and audio
 * animation.
 */
package com.garvabex.widget.im;

import com.garvabex.widget.im.listener.OnIMChatListener;

public interface IMChatViewBridge extends BaseIMChatView {
    void setOnIMChatListener(OnIMChatListener listener);
    void openChatView();
    void closeChatView();

    void updateAudioAnim(boolean play);
}
