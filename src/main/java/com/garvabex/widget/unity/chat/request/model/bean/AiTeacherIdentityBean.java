/*
 * Pairs an identity string with a boolean gray flag.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

public class AiTeacherIdentityBean {

    public String identity;
    public boolean gray;
}
