package com.garvabex.widget.im.listener;

/**
 * Callbacks for actions on AI replies, keyed by msgId.
 */
public interface OnAiActionListener {

    void onAiLike(String msgId, boolean isSelected);

    void onAiDislike(String msgId, boolean isSelected);

    void onAiPlay(String msgId, boolean isPlay);

    void onAiRetry(String msgId);

    void onAiNewQuestion(String msgId);

    void onAiLeaveTeacher(String msgId);

    void onAiTipAction(boolean isShow);

}
