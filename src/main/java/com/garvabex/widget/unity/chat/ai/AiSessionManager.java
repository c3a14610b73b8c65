/*
 * Tracks one AI chat session per chat view: it loads or creates a session id, reports the
 * session's start and end to the server, and rolls over to a fresh locally generated id when
 * needed. The rollover happens when the session is too old, when the subject changes, when the
 * user asks a new question, or when an idle timer fires. Session state lives in fields that the
 * network callbacks and the delayed expiry task both read and write. The current id is mirrored
 * into the IMHelper singleton, and tip-state changes are pushed to the chat view.
 */
package com.garvabex.widget.unity.chat.ai;

import android.text.TextUtils;

import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.chat.ChatDataBean;
import com.garvabex.widget.unity.chat.ChatViewCallback;
import com.garvabex.widget.unity.chat.request.AiChatApi;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.data.SendResult2Bean;
import com.garvabex.widget.unity.chat.request.model.bean.AiChatSessionInfoBean;
import com.garvabex.widget.util.SnowflakeIdGenerator;
import com.garvabex.widget.util.ToastHelper;

import java.util.HashSet;
import java.util.Set;

public class AiSessionManager {

    /**
     * Five minutes, or 300000 ms. This is both the age limit for reusing a server session and the
     * idle delay before an automatic end is sent.
     */
    private static final long AI_SESSION_EXPIRE_MS = 5 * 60 * 1000L;

    private final String viewId;
    private final AiChatApi aiChatApi;
    private IMChatView chatView;
    private ChatDataBean chatDataBean;
    private ChatViewCallback callback;
    /**
     * Stays -1 until updateSubjectId sets it; any value of 0 or below turns off the
     * subject-mismatch check in onChatOpened.
     */
    private int subjectId = -1;

    private long aiSessionId = 0;
    private long aiSessionStartMs = 0;
    private boolean aiNeedNewSession = false;
    private boolean aiSessionInfoReceived = false;
    /**
     * The session id for which a start was last sent, used to skip duplicate starts; zero means
     * none has been sent since the last teacher switch.
     */
    private long aiStartSentSessionId = 0;
    private boolean lastAiIsThisQuestion = false;
    /**
     * Ids of sessions whose end has already been sent or attempted. The expiry task checks this
     * set so it never sends a second end for the same id.
     */
    private final Set<Long> aiEndSentSessionIds = new HashSet<>();
    /**
     * Id of the pending expiry task, or empty; the task compares against it when it runs, so
     * clearing or replacing it turns an older task into a no-op.
     */
    private String aiSessionExpireTaskId = "";

    public AiSessionManager(String viewId, AiChatApi aiChatApi, IMChatView chatView, ChatDataBean chatDataBean, ChatViewCallback callback) {
        this.viewId = viewId;
        this.aiChatApi = aiChatApi;
        this.chatView = chatView;
        this.chatDataBean = chatDataBean;
        this.callback = callback;
    }

    public void updateChatView(IMChatView chatView) {
        this.chatView = chatView;
    }

    public void updateChatData(ChatDataBean chatDataBean) {
        this.chatDataBean = chatDataBean;
    }

    public void updateCallback(ChatViewCallback callback) {
        this.callback = callback;
    }

    public void updateSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public long getAiSessionId() {
        return aiSessionId;
    }

    public long getAiSessionStartMs() {
        return aiSessionStartMs;
    }

    public boolean isAiNeedNewSession() {
        return aiNeedNewSession;
    }

    /**
     * Without both teacher and user ids nothing is requested, so the session id stays as it was
     * until a later call creates one locally.
     */
    public void onChatOpened() {
        if (chatDataBean == null) {
            return;
        }
        if (TextUtils.isEmpty(chatDataBean.teacherId) || TextUtils.isEmpty(chatDataBean.userId)) {
            return;
        }
        String studentId = "ms:" + chatDataBean.userId;
        aiChatApi.getSessionInfo(chatDataBean.teacherId, studentId, new RequestCallBack<AiChatSessionInfoBean>() {
            @Override
            public void onSuccess(AiChatSessionInfoBean data) {
                if (data == null) {
                    return;
                }
                aiSessionId = data.sessionId;
                aiSessionStartMs = data.startTimeStamp;
                IMHelper.getInstance().setAiSessionId(aiSessionId);
                long now = System.currentTimeMillis();
                // A session is reused only if it is at most 300000 ms old; for example, one
                // started 200000 ms ago is kept, and one started 400000 ms ago is replaced.
                aiNeedNewSession = (now - aiSessionStartMs) > AI_SESSION_EXPIRE_MS;
                int serverSubjectId = data.subjectId;
                // Only checked when the session is still fresh and a positive subject id is known;
                // an expired session is replaced anyway.
                boolean subjectMismatch = !aiNeedNewSession && subjectId > 0 && serverSubjectId != subjectId;
                aiSessionInfoReceived = true;
                if (aiNeedNewSession) {
                    generateNewAiSessionLocal();
                    notifyAiTipSessionState(true, true);
                } else if (subjectMismatch) {
                    WidgetLog.INSTANCE.i("[AI_SESSION] subject changed, serverSubjectId=" + serverSubjectId + ", currentSubjectId=" + subjectId + ", sessionId=" + aiSessionId);
                    sendAiEndForSubjectMismatch();
                } else {
                    // The timer restarts a full window from now rather than from the server start
                    // time.
                    scheduleAiSessionExpire(AI_SESSION_EXPIRE_MS);
                    notifyAiTipSessionState(true, false);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // On failure a local session is created, so the view can still proceed without
                // server info.
                aiSessionInfoReceived = false;
                generateNewAiSessionLocal();
                notifyAiTipSessionState(true, true);
            }
        });
    }

    public void sendAiStart(boolean isThisQuestion) {
        if (chatDataBean == null) {
            return;
        }
        lastAiIsThisQuestion = isThisQuestion;
        IMHelper.getInstance().setAiIsThisQuestion(isThisQuestion);
        // Makes sure a start always carries a positive id.
        if (aiSessionId <= 0) {
            generateNewAiSessionLocal();
        }
        if (aiSessionId > 0 && aiStartSentSessionId == aiSessionId) {
            WidgetLog.INSTANCE.i("[AI_START] skip duplicate, isThisQuestion=" + isThisQuestion + ", sessionId=" + aiSessionId);
            return;
        }
        // Marked before the request completes, so a failed send is still treated as sent and is
        // not retried for the same session.
        aiStartSentSessionId = aiSessionId;
        if (chatView != null) {
            chatView.setNewQuestionEnabled(true);
        }
        aiChatApi.sendAiStart(isThisQuestion, aiSessionId, chatDataBean, new RequestCallBack<SendResult2Bean>() {
            @Override
            public void onSuccess(SendResult2Bean data) {
                WidgetLog.INSTANCE.i("[AI_START] send success, isThisQuestion=" + isThisQuestion + ", sessionId=" + aiSessionId);
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.e("[AI_START] send failed, code=" + code + ", msg=" + msg);
            }
        });
    }

    /**
     * Ends the current session, and only on success inserts a new-round bar and switches to a new
     * id. On failure the id is still recorded as ended, which stops the expiry task from sending
     * its own end, but the session is kept.
     */
    public void handleAiNewQuestionClick(String msgId, boolean isAiAssistant) {
        if (!isAiAssistant) {
            return;
        }
        if (chatView == null || chatDataBean == null) {
            return;
        }
        if (aiSessionId <= 0) {
            generateNewAiSessionLocal();
        }
        if (!TextUtils.isEmpty(msgId)) {
            chatView.setAiAssistantBottomLoading(msgId, true);
        }
        // The success and failure callbacks read aiSessionId when they run, not when the request
        // was made.
        aiChatApi.sendAiEnd(lastAiIsThisQuestion, aiSessionId, chatDataBean, new RequestCallBack<SendResult2Bean>() {
            @Override
            public void onSuccess(SendResult2Bean data) {
                if (!TextUtils.isEmpty(msgId)) {
                    chatView.setAiAssistantBottomLoading(msgId, false);
                }
                aiEndSentSessionIds.add(aiSessionId);
                insertNewRoundBar();
                generateNewAiSessionLocal();
                notifyAiTipSessionState(true, true);
            }

            @Override
            public void onFailed(int code, String msg) {
                if (!TextUtils.isEmpty(msgId)) {
                    chatView.setAiAssistantBottomLoading(msgId, false);
                }
                WidgetLog.INSTANCE.e("[AI_END] send failed, code=" + code + ", msg=" + msg);
                aiEndSentSessionIds.add(aiSessionId);
                try {
                    ToastHelper.getInstance().show(chatView.getContext(), "网络连接失败");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public boolean hasAiStartSent() {
        return aiSessionId > 0 && aiStartSentSessionId == aiSessionId;
    }

    /**
     * Sends an end only if a start went out for the current session; the id is captured so later
     * changes to the field do not affect the request or its logs.
     */
    public void sendAiEndForSwitchTeacher(boolean isAiAssistant) {
        if (!isAiAssistant) {
            return;
        }
        if (!hasAiStartSent()) {
            return;
        }
        if (chatDataBean == null) {
            return;
        }
        final long sessionId = aiSessionId;
        if (sessionId <= 0) {
            return;
        }
        aiChatApi.sendAiEnd(lastAiIsThisQuestion, sessionId, chatDataBean, new RequestCallBack<SendResult2Bean>() {
            @Override
            public void onSuccess(SendResult2Bean data) {
                WidgetLog.INSTANCE.i("[AI_END] switch_teacher send success, sessionId=" + sessionId);
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.e("[AI_END] switch_teacher send failed, code=" + code + ", msg=" + msg + ", sessionId=" + sessionId);
            }
        });
        // Recorded at once, before the result is known, so the pending expiry task will skip this
        // session.
        aiEndSentSessionIds.add(sessionId);
    }

    /**
     * Ends the old session without waiting for the reply and moves straight to a new local id.
     * When there is no chat data or no valid id, it just creates the new session.
     */
    private void sendAiEndForSubjectMismatch() {
        if (chatDataBean == null) {
            generateNewAiSessionLocal();
            notifyAiTipSessionState(true, true);
            return;
        }
        final long sessionId = aiSessionId;
        if (sessionId <= 0) {
            generateNewAiSessionLocal();
            notifyAiTipSessionState(true, true);
            return;
        }
        aiChatApi.sendAiEnd(lastAiIsThisQuestion, sessionId, chatDataBean, new RequestCallBack<SendResult2Bean>() {
            @Override
            public void onSuccess(SendResult2Bean data) {
                WidgetLog.INSTANCE.i("[AI_END] subject mismatch send success, sessionId=" + sessionId);
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.e("[AI_END] subject mismatch send failed, code=" + code + ", msg=" + msg + ", sessionId=" + sessionId);
            }
        });
        aiEndSentSessionIds.add(sessionId);
        generateNewAiSessionLocal();
        notifyAiTipSessionState(true, true);
    }

    /**
     * The session id itself is kept. Resetting aiStartSentSessionId makes hasAiStartSent false, so
     * the next sendAiStart sends a start again for the same id, and the expiry task will not
     * auto-end it.
     */
    public void onSwitchToTeacher() {
        IMHelper.getInstance().setAiSessionId(0);
        IMHelper.getInstance().setAiIsThisQuestion(false);
        lastAiIsThisQuestion = false;
        aiStartSentSessionId = 0;
    }

    /**
     * Restores the id that onSwitchToTeacher zeroed in IMHelper.
     */
    public void syncAiSessionToImHelper() {
        IMHelper.getInstance().setAiSessionId(aiSessionId);
    }

    /**
     * The id is dropped without cancelling the task; when the task runs, its id no longer matches,
     * so it returns early. A later schedule will also not cancel it.
     */
    public void clearPendingTaskState() {
        aiSessionExpireTaskId = "";
    }

    /**
     * Each user message pushes the expiry back by another 300000 ms, so the session only ends
     * after five idle minutes.
     */
    public void onUserSendMessage() {
        if (aiSessionId <= 0) {
            generateNewAiSessionLocal();
        }
        scheduleAiSessionExpire(AI_SESSION_EXPIRE_MS);
    }

    /**
     * The new id comes from the current time, and the fields, the IMHelper mirror and the expiry
     * timer are all reset together. Callers rely on this to start a clean session in one step.
     */
    final void generateNewAiSessionLocal() {
        long now = System.currentTimeMillis();
        aiSessionId = SnowflakeIdGenerator.nextId(now);
        aiSessionStartMs = now;
        aiNeedNewSession = false;
        lastAiIsThisQuestion = false;
        IMHelper.getInstance().setAiSessionId(aiSessionId);
        IMHelper.getInstance().setAiIsThisQuestion(false);
        scheduleAiSessionExpire(AI_SESSION_EXPIRE_MS);
    }

    final void notifyAiTipSessionState(boolean infoReceived, boolean needNewSession) {
        if (chatView != null) {
            chatView.setAiTipSessionState(infoReceived, needNewSession);
        }
    }

    /**
     * With no positive session id nothing is scheduled. Any earlier task is cancelled first, so at
     * most one expiry task is tracked at a time.
     */
    private void scheduleAiSessionExpire(long delayMs) {
        if (aiSessionId <= 0) {
            return;
        }
        if (!TextUtils.isEmpty(aiSessionExpireTaskId)) {
            NativeHelper.getInstance().cancelTask(aiSessionExpireTaskId);
            aiSessionExpireTaskId = "";
        }
        final long sessionId = aiSessionId;
        // Built from the view id and session id, so it is never empty and is unique per view and
        // session.
        final String taskId = viewId + "_ai_session_expire_" + sessionId;
        aiSessionExpireTaskId = taskId;
        NativeHelper.getInstance().runTask(taskId, () -> {
            // Four guards: the task must still be current, the session must be unchanged, no end
            // may already be recorded for it, and a start must have been sent for it.
            if (!taskId.equals(aiSessionExpireTaskId)) {
                return;
            }
            if (sessionId <= 0 || sessionId != aiSessionId) {
                return;
            }
            if (aiEndSentSessionIds.contains(sessionId)) {
                return;
            }
            if (aiStartSentSessionId != sessionId) {
                return;
            }
            WidgetLog.INSTANCE.i("[AI_END] auto send on session expire, sessionId=" + sessionId);
            // Added before the request so that a rescheduled task cannot send the end a second
            // time.
            aiEndSentSessionIds.add(sessionId);
            aiChatApi.sendAiEnd(lastAiIsThisQuestion, sessionId, chatDataBean, new RequestCallBack<SendResult2Bean>() {
                @Override
                public void onSuccess(SendResult2Bean data) {
                    WidgetLog.INSTANCE.i("[AI_END] auto send success on session expire, sessionId=" + sessionId);
                    // Success and failure both roll over to a new session, so an expired session
                    // is never reused.
                    generateNewAiSessionLocal();
                    notifyAiTipSessionState(true, true);
                }

                @Override
                public void onFailed(int code, String msg) {
                    WidgetLog.INSTANCE.e("[AI_END] auto send failed on session expire, code=" + code + ", msg=" + msg + ", sessionId=" + sessionId);
                    generateNewAiSessionLocal();
                    notifyAiTipSessionState(true, true);
                }
            });
        }, delayMs);
        WidgetLog.INSTANCE.i("[AI_END] session expire timer scheduled, sessionId=" + sessionId + ", delayMs=" + delayMs);
    }

    private void insertNewRoundBar() {
        if (chatView == null) {
            return;
        }
        long now = System.currentTimeMillis();
        ChatMessageBean bean = new ChatMessageBean();
        bean.setMessageType(ChatMessageType.NEW_ROUND_BAR);
        bean.setContent("新一轮对话");
        bean.setSender(false);
        bean.setReadStatus(1);
        // Seconds since the epoch cast to int, for example 1700000000123 ms becomes 1700000000.
        bean.setMsgTime((int) (now / 1000));
        // Uses a separate time-based id so the bar gets its own message id.
        bean.setMsgId(String.valueOf(SnowflakeIdGenerator.nextId(now)));
        chatView.receiveMessage(bean);
    }
}
