package com.garvabex.widget.im;

/**
 * Declared order fixes ordinals; the AI and bar types come after UNKNOWN.
 */
public enum ChatMessageType {
    PHONE,
    AUDIO,
    IMG,
    TXT,
    VIDEO,
    CODE,
    UNKNOWN,
    /**
     * AI 私教提示（独立气泡）
     */
    AI_TIP,
    /**
     * 大模型私教气泡
     */
    AI_ASSISTANT,
    /**
     * AI 问答起始竖条
     */
    AI_START,
    /**
     * AI 问答结束竖条
     */
    AI_END,
    /**
     * 留言后分割条
     */
    SPLIT_BAR,
    /**
     * 开启新一轮分割条
     */
    NEW_ROUND_BAR
}
