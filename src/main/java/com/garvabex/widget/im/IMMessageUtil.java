package com.garvabex.widget.im;

/**
 * Holds the chat's current unread count, kept by IMChatMessageView, for the tracking data.
 */
public class IMMessageUtil {
    private static final IMMessageUtil instance = new IMMessageUtil();
    private int unReadCount;

    public static IMMessageUtil getInstance() {
        return instance;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
