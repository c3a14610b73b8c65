/*
 * Screenshot callback that receives the view id of the widget involved.
 */
package com.garvabex.widget.unity.chat;

/**
 * 截屏回调
 */
public interface ScreenshotCallback {
    void onScreenshot(String viewId);
}
