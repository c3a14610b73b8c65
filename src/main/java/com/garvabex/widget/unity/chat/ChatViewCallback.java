/*
 * Chat widget events sent to Unity: guide shown, permission request and code query.
 */
package com.garvabex.widget.unity.chat;

/**
 * IM组件事件回调接口
 */
public interface ChatViewCallback {

    void onImGuideShown(String viewId);

    void onRequestPermission(String permission);

    void getCurrentCode();

}
