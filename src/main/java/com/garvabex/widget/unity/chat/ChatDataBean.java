/*
 * Data model for the chat widget's setData JSON. ChatViewController parses it with
 * IMUtils.fromJson and passes it to ChatViewHelp.setTeacherInfo.
 */
package com.garvabex.widget.unity.chat;

/**
 * 用于调用初始化接口的接口的数据模型
 */
public class ChatDataBean {
    public String imStatus;
    public String userId;
    public String token;
    public Object extraInfo;
    public String teacherId;
    public String teacherName;
    public String teacherAvatar;

    public Object getExtraInfo() {
        return extraInfo;
    }

}
