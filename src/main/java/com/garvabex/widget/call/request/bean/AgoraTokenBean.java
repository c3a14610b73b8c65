package com.garvabex.widget.call.request.bean;

/**
 * The RTC app id and the token that lets the user join the call's channel.
 */
public class AgoraTokenBean {
    public String appId;
    public String token;
}
