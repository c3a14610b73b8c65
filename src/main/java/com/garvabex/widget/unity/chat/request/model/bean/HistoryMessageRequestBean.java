/*
 * Request body for a history query: current defaults to page 1, with 50 items per page.
 */
package com.garvabex.widget.unity.chat.request.model.bean;

import java.util.List;

public class HistoryMessageRequestBean {
    public String user;
    public String type;
    public List<String> targetUsers;
    public int current = 1;
    public int pageSize = 50;
    public int recall = 1;
}
