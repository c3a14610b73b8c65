package com.garvabex.widget.im;

import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

/**
 * 聊天窗口接口
 */
interface BaseIMChatView {
    /**
     * 获取消息目标对象
     *
     * @param msgId msgId
     */
    ChatMessageBean getMessage(String msgId);

    /**
     * 设置老师信息
     *
     * @param teacherName     teacherName
     * @param avatarUrl       avatarUrl
     */
    void setTeacherInfo(String teacherName, String avatarUrl);

    /**
     * 设置老师在线情况
     *
     * @param isOnline isOnline
     */
    void updateOnlineState(boolean isOnline);

    /**
     * 设置历史消息
     *
     * @param messageList messageList
     */
    void setHistoryMessages(List<ChatMessageBean> messageList);

    /**
     * Takes the same ChatMessageBean list type as setHistoryMessages. The interface is
     * package-private, so implementers and callers must sit in com.garvabex.widget.im.
     */
    void addHistoryMessages(List<ChatMessageBean> messageList);

    /**
     * 接受消息
     *
     * @param bean bean
     */
    void receiveMessage(ChatMessageBean bean);

    /**
     * 获取未读消息
     *
     * @param chatMessageType chatMessageType
     * @return List<String>
     */
    List<String> getUnreadMessages(ChatMessageType chatMessageType);

    /**
     * 聊天消息已读
     *
     * @param ids ids
     */
    void updateReadState(List<String> ids);

    /**
     * 更新聊天消息发送状态
     *
     * @param msgId       msgId
     * @param isSensitive isSensitive
     * @param isSuccess   isSuccess
     */
    void updateSendState(String msgId, boolean isSensitive, boolean isSuccess);

    /**
     * 音频
     *
     * @param mediaBridge mediaBridge
     */
    void setHTAudioMediaBridge(WidgetMediaBridge mediaBridge);

    /**
     * 权限处理
     *
     * @param success boolean
     */
    void onPermissionResult(boolean success);

    /**
     * 截图
     *
     * @param path path
     */
    void onScreenshotResult(String path);
}
