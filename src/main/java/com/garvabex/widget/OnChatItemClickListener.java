package com.garvabex.widget;

import android.view.View;

import com.garvabex.widget.im.data.ChatMessageBean;

/**
 * Taps on a chat list row: the row itself, a failed send's resend icon and the TTS button.
 */
public interface OnChatItemClickListener {
    void onItemClick(View view, int position);

    void onResendMessage(ChatMessageBean bean);

    void onTtsPlay(ChatMessageBean bean, boolean isPlaying);
}
