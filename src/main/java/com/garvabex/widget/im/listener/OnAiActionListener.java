package com.garvabex.widget.im.listener;

/**
 * Callbacks for actions on AI replies, keyed by msgId, ttsUrl or msgNo.
 */
public interface OnAiActionListener {

    void onAiLike(String msgId, boolean isCancel);

    void onAiDislike(String msgId, boolean isCancel);

    void onAiPlay(String ttsUrl, boolean isPlay);

    void onAiRetry(String msgNo);

    void onAiNewQuestion(String msgNo);

    void onAiLeaveTeacher(String msgNo);

    void onAiTipAction(boolean isShow);

}
