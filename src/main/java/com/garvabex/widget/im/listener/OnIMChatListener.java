/*
 * Host-side callbacks for the chat widget: sending, read state, clicks, loading messages, TTS
 * playback, screenshots and permission requests, passing the message bean where one applies.
 */
package com.garvabex.widget.im.listener;

import com.garvabex.widget.im.data.ChatMessageBean;

public interface OnIMChatListener {

    //发送消息
    void onSendMessage(ChatMessageBean message);

    //读取消息状态
    void onReadMessage(ChatMessageBean message);

    //点击事件
    void onClickMessage(ChatMessageBean message);

    //加载消息
    void onLoadMessage();

    //播放tts
    void onTtsPlay(ChatMessageBean message, boolean play);

    //截图
    void onScreenshot();

    void onRequestPermission();

}
