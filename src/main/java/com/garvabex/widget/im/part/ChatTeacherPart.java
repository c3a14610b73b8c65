package com.garvabex.widget.im.part;

/**
 * Teacher header updates: the online flag, plus the avatar and name strings.
 */
public interface ChatTeacherPart {

    void updateOnlineState(boolean online);

    void setTeacherInfo(String avatar, String name);

}
