/*
 * Holds the state of one chat message as a mutable bean: identity, direction, timing, type, text
 * and media links, plus integer codes for reading, sending and playback and a recall flag, all set
 * and read by callers through plain getters and setters. A few checks sit on top: whether preset
 * replies exist, whether the type is a phone message, and a map for extra data that is created on
 * first use.
 */
package com.garvabex.widget.im.data;

import com.garvabex.widget.im.ChatMessageType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageBean {

    private String msgId; //消息id
    private boolean sender; //是否是我发的消息（true：我发送，false：对方发送）
    private int readStatus; //是否已读 已读状态。0-待更新，1-未读，2-已读，3-上浮
    /**
     * An int overflows for millisecond epoch values, so the millisecond form lives in msgTimeMs as
     * a long; nothing here keeps the two fields in step.
     */
    private int msgTime; //发送时间
    private long msgTimeMs; //发送时间ms
    /**
     * isPhone reads this field, so it must be set before that check means anything.
     */
    private ChatMessageType messageType; //消息类型
    private int flowStatus; //消息流程状态
    private int role;
    private long sessionId;
    private String content; //消息文案
    private String videoCover;
    private String ttsUrl; //tts播放地址
    /**
     * Starts false for every new bean and changes only through setRecall.
     */
    private boolean isRecall = false;
    private List<String> preReplyList; //预设回复列表

    public ChatMessageBean() {

    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isSender() {
        return sender;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(int msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgTimeMs() {
        return msgTimeMs;
    }

    public void setMsgTimeMs(long msgTimeMs) {
        this.msgTimeMs = msgTimeMs;
    }

    public ChatMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(ChatMessageType messageType) {
        this.messageType = messageType;
    }

    public int getFlowStatus() {
        return flowStatus;
    }

    public void setFlowStatus(int flowStatus) {
        this.flowStatus = flowStatus;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public String getTtsUrl() {
        return ttsUrl;
    }

    public void setTtsUrl(String ttsUrl) {
        this.ttsUrl = ttsUrl;
    }

    /**
     * A new bean starts at 0, which the codes above define as still sending, until a caller
     * reports the outcome through setSendState.
     */
    private int sendState = 0; //发送状态 0:正在发送 1:发送失败 2:发送成功

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    private boolean sensitive;

    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    private int duration; //时长

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Starts at 0 for every new bean; other values are set only by callers.
     */
    private int playState = 0; //播放状态

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public boolean isRecall() {
        return isRecall;
    }

    public void setRecall(boolean recall) {
        isRecall = recall;
    }

    public List<String> getPreReplyList() {
        return preReplyList;
    }

    public void setPreReplyList(List<String> preReplyList) {
        this.preReplyList = preReplyList;
    }

    /**
     * True only for a non-null, non-empty list, so callers need no separate null check; a list
     * holding only empty strings still counts as present.
     */
    public boolean hasPreReplyList() {
        return preReplyList != null && !preReplyList.isEmpty();
    }

    /**
     * Defaults to "audio" for every new bean and is independent of messageType; setting one does
     * not update the other.
     */
    private String type = "audio"; //消息类型为行为关联消息

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private boolean isStrong;

    public boolean isStrong() {
        return isStrong;
    }

    public void setStrong(boolean strong) {
        isStrong = strong;
    }

    /**
     * Compares the enum by identity, so a bean whose messageType was never set returns false.
     */
    public boolean isPhone() {
        return messageType == ChatMessageType.PHONE;
    }

    /**
     * Stays null until the first setLearningInfo call creates it.
     */
    public Map<String, Object> extra;

    /**
     * The map is created on the first call only; later calls overwrite the same "learningInfo"
     * key, so only the latest object is kept, and any other keys already in the map are left
     * alone.
     */
    public void setLearningInfo(Object object) {
        if (extra == null) {
            extra = new HashMap<>();
        }
        extra.put("learningInfo", object);
    }

}
