package com.garvabex.widget;

/**
 * Notifications of a floating view to its owner.
 */
public interface IViewCallback {
    void onShow();

    void onHide(boolean isBack);

    void onTrackEvent(String event, String json);
}
