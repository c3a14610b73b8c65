package com.garvabex.widget.im.part;

/**
 * Teacher header updates: the online flag, plus the name and avatar strings.
 */
public interface ChatTeacherPart {

    void updateOnlineState(boolean online);

    void setTeacherInfo(String teacherName, String avatar);

}
