/*
 * Tracks the AI assistant's streamed replies for one chat view, keyed by message id, and drives
 * one assistant bubble per id through the states generating, streaming, done and error. A
 * prenotify or a retry puts the id into a gate map and schedules a 15-second timeout. WebSocket
 * flow events are applied only while their id is in that map and its bubble exists. A flow start
 * cancels the timeout but keeps the id in the map. End, error, timeout or a failed retry removes
 * the id. Before a new send, ids still in the map are asked to terminate once, tracked in a second
 * set.
 */
package com.garvabex.widget.unity.chat.ai;

import android.text.TextUtils;

import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatAssistView;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.chat.ChatDataBean;
import com.garvabex.widget.unity.chat.ChatViewCallback;
import com.garvabex.widget.unity.chat.request.AiChatApi;
import com.garvabex.widget.unity.chat.request.AiChatWebSocketClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AiFlowManager {

    /**
     * Delay in milliseconds before a flow that has not started is marked as an error; the timeout
     * log line reports it as 15s.
     */
    private static final long AI_FLOW_START_TIMEOUT_MS = 15_000L;

    /**
     * Used only as the prefix of timeout task ids.
     */
    private final String viewId;
    private final AiChatApi aiChatApi;
    private IMChatView chatView;
    private IMChatAssistView assistView;
    private ChatDataBean chatDataBean;
    private ChatViewCallback callback;

    /**
     * Gate map from message id to the id of its pending timeout task. The value is an empty string
     * once the flow has started and no timeout is pending. Having the key at all is what lets
     * WebSocket flow events through.
     */
    private final Map<String, String> aiFlowPrenotifyMap = new HashMap<>();
    /**
     * Ids already sent in a terminate request, so a second send does not ask again. They are
     * dropped on end, error, timeout, a failed retry, or a failed terminate call.
     */
    private final Set<String> aiTerminateRequestedMsgIds = new HashSet<>();

    public AiFlowManager(String viewId, AiChatApi aiChatApi, IMChatView chatView, ChatDataBean chatDataBean, ChatViewCallback callback) {
        this.viewId = viewId;
        this.aiChatApi = aiChatApi;
        this.chatView = chatView;
        this.chatDataBean = chatDataBean;
        this.callback = callback;
    }

    public void updateChatView(IMChatView chatView) {
        this.chatView = chatView;
    }

    public void updateAssistView(IMChatAssistView assistView) {
        this.assistView = assistView;
    }

    public void updateChatData(ChatDataBean chatDataBean) {
        this.chatDataBean = chatDataBean;
    }

    public void updateCallback(ChatViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a new listener on each call. Every callback reads the manager's current fields, so a
     * later updateChatView or updateAssistView is seen by listeners created earlier.
     */
    public AiChatWebSocketClient.AiWsListener getWsListener() {
        return new AiChatWebSocketClient.AiWsListener() {
            @Override
            public void onFlowStart(String msgId) {
                if (chatView == null || TextUtils.isEmpty(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] start ignored, chatView=" + (chatView != null) + ", msgId=" + msgId);
                    return;
                }
                // An id not in the gate map was never prenotified, or has already ended, errored
                // or timed out, so a late start is dropped.
                if (!aiFlowPrenotifyMap.containsKey(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] start ignored (gate miss), msgId=" + msgId);
                    return;
                }
                WidgetLog.INSTANCE.i("[AI_FLOW] start confirmed, msgId=" + msgId);
                // Passes keepKey=true, which replaces the task id with an empty string. The
                // timeout is cancelled, but chunks and the end event still pass the gate.
                cancelAiFlowPrenotifyTimeout(msgId);
            }

            @Override
            public void onFlowChunk(String msgId, String chunk, int accumulatedLength) {
                if (chatView == null || TextUtils.isEmpty(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] chunk ignored, chatView=" + (chatView != null) + ", msgId=" + msgId);
                    return;
                }
                if (!aiFlowPrenotifyMap.containsKey(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] chunk ignored (gate miss), msgId=" + msgId + ", len=" + accumulatedLength);
                    return;
                }
                // Streaming needs the placeholder created by handleAiFlowPrenotify; without it
                // there is no bubble to update.
                if (chatView.getMessage(msgId) == null) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] chunk ignored (missing placeholder), msgId=" + msgId);
                    return;
                }
                // accumulatedLength is only logged, and the chunk itself is handed to the view.
                chatView.updateAiAssistant(msgId, chunk == null ? "" : chunk, "streaming", false, true);
            }

            @Override
            public void onFlowEnd(String msgId, String text, boolean showLeaveMessage) {
                if (chatView == null || TextUtils.isEmpty(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] end ignored, chatView=" + (chatView != null) + ", msgId=" + msgId);
                    return;
                }
                if (!aiFlowPrenotifyMap.containsKey(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] end ignored (gate miss), msgId=" + msgId);
                    return;
                }
                if (chatView.getMessage(msgId) == null) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] end ignored (missing placeholder), msgId=" + msgId);
                    return;
                }
                boolean updated = chatView.updateAiAssistant(msgId, text == null ? "" : text, "done", showLeaveMessage, false);
                // When the reply completes while the full chat view is hidden, the finished
                // message is also handed to the assist view. This happens only if the view
                // reported the update as applied.
                if (updated && assistView != null && !chatView.isShow()) {
                    ChatMessageBean bean = chatView.getMessage(msgId);
                    if (bean != null) {
                        assistView.receiveMessage(bean);
                    }
                }
                // The timeout is not cancelled here. If it still fires, its lookup finds no entry,
                // so the task-id check makes it skip.
                aiFlowPrenotifyMap.remove(msgId);
                aiTerminateRequestedMsgIds.remove(msgId);
            }

            @Override
            public void onFlowError(String msgId, String reason, String partialText, boolean showLeaveMessage) {
                if (chatView == null || TextUtils.isEmpty(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] error ignored, chatView=" + (chatView != null) + ", msgId=" + msgId + ", reason=" + reason);
                    return;
                }
                if (!aiFlowPrenotifyMap.containsKey(msgId)) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] error ignored (gate miss), msgId=" + msgId + ", reason=" + reason);
                    return;
                }
                if (chatView.getMessage(msgId) == null) {
                    WidgetLog.INSTANCE.e("[AI_FLOW] error ignored (missing placeholder), msgId=" + msgId + ", reason=" + reason);
                    return;
                }
                // 出错时同一个气泡直接落为 error 终态
                chatView.updateAiAssistant(msgId, "网络连接失败", "error", showLeaveMessage, false);
                aiFlowPrenotifyMap.remove(msgId);
                aiTerminateRequestedMsgIds.remove(msgId);
            }

            @Override
            public void onWsError(int code, String msg, boolean showLeaveMsg) {
            }
        };
    }

    public void handleAiFlowPrenotify(String msgId) {
        WidgetLog.INSTANCE.i("[AI_FLOW] prenotify received, msgId=" + msgId);
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        WidgetLog.INSTANCE.i("[AI_FLOW] prenotify start, msgId=" + msgId + ", hasKey=" + aiFlowPrenotifyMap.containsKey(msgId));
        // Cancels any timeout already scheduled for this id and drops its key before a new one is
        // scheduled, so a repeated prenotify leaves only the newest task able to fire.
        cancelAiFlowPrenotifyTask(msgId, false);
        if (chatView != null) {
            if (chatView.getMessage(msgId) == null) {
                WidgetLog.INSTANCE.i("[AI_FLOW] prenotify create placeholder, msgId=" + msgId);
                ChatMessageBean aiMsg = new ChatMessageBean();
                aiMsg.setMsgId(msgId);
                aiMsg.setSender(false);
                aiMsg.setMessageType(ChatMessageType.AI_ASSISTANT);
                long now = System.currentTimeMillis();
                // msgTime holds whole seconds and msgTimeMs holds milliseconds; for example, now =
                // 12,345 ms gives msgTime 12.
                aiMsg.setMsgTime((int) (now / 1000));
                aiMsg.setMsgTimeMs(now);
                aiMsg.setContent("问题分析中...");
                if (aiMsg.extra == null) {
                    aiMsg.extra = new HashMap<>();
                }
                // These extra entries give the new bubble the same state and leave-message flag
                // that updateAiAssistant sets on the reuse branch below.
                aiMsg.extra.put("ai_state", "generating");
                aiMsg.extra.put("show_leave_msg", false);
                chatView.receiveMessage(aiMsg);
            } else {
                WidgetLog.INSTANCE.i("[AI_FLOW] prenotify update placeholder, msgId=" + msgId);
                chatView.updateAiAssistant(msgId, "问题分析中...", "generating", false, false);
            }
        }
        // Scheduled even when chatView is null, so the id still enters the gate map and can time
        // out.
        startAiFlowPrenotifyTimeout(msgId, "[AI_FLOW]");
        WidgetLog.INSTANCE.i("[AI_FLOW] prenotify timeout scheduled, msgId=" + msgId + ", taskId=" + aiFlowPrenotifyMap.get(msgId));
    }

    public void terminateUnfinishedAiFlowsBeforeSend(boolean isChatWithAiTeacher) {
        // Termination only applies to AI-teacher chats and needs both a teacher id and a user id
        // for the request.
        if (!isChatWithAiTeacher || chatDataBean == null || TextUtils.isEmpty(chatDataBean.teacherId) || TextUtils.isEmpty(chatDataBean.userId)) {
            return;
        }
        if (aiFlowPrenotifyMap.isEmpty()) {
            return;
        }
        List<String> toTerminate = new ArrayList<>();
        try {
            // Iterates over a copy of the keys, so changes to the map during the loop cannot
            // disturb iteration.
            List<String> list = new ArrayList<>(aiFlowPrenotifyMap.keySet());
            for (String msgIdStr : list) {
                if (TextUtils.isEmpty(msgIdStr)) {
                    continue;
                }
                if (aiTerminateRequestedMsgIds.contains(msgIdStr)) {
                    continue;
                }
                if (aiFlowPrenotifyMap.containsKey(msgIdStr)) {
                    toTerminate.add(msgIdStr);
                }
            }
        } catch (Exception ignored) {
        }
        if (toTerminate.isEmpty()) {
            return;
        }
        // Ids are marked before the request is sent. They stay in the gate map, so the flow still
        // ends through an end or error event, or through the timeout.
        aiTerminateRequestedMsgIds.addAll(toTerminate);
        WidgetLog.INSTANCE.i("[AI_TERMINATE] request, count=" + toTerminate.size() + ", msgIds=" + toTerminate);
        aiChatApi.terminateStream(chatDataBean.teacherId, chatDataBean.userId, toTerminate, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(Object data) {
                WidgetLog.INSTANCE.i("[AI_TERMINATE] success, count=" + toTerminate.size() + ", msgIds=" + toTerminate);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                WidgetLog.INSTANCE.e("[AI_TERMINATE] failed, code=" + errorCode + ", msg=" + msg + ", count=" + toTerminate.size() + ", msgIds=" + toTerminate);
                // On failure the ids are unmarked, so the next send asks to terminate them again.
                aiTerminateRequestedMsgIds.removeAll(toTerminate);
            }
        });
    }

    public void handleAiRetry(String msgId, boolean isChatWithAiTeacher) {
        if (!isChatWithAiTeacher || chatView == null || chatDataBean == null) {
            return;
        }
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        WidgetLog.INSTANCE.i("[AI_ACTION] retry, msgId=" + msgId);
        // 保持为同一个 AI 气泡
        chatView.updateAiAssistant(msgId, "问题分析中...", "generating", false, false);
        // The old timeout is cancelled first so that only the retry's timeout can fire.
        cancelAiFlowPrenotifyTask(msgId, false);
        startAiFlowPrenotifyTimeout(msgId, "[AI_RETRY]");
        WidgetLog.INSTANCE.i("[AI_RETRY] timeout scheduled, msgId=" + msgId + ", taskId=" + aiFlowPrenotifyMap.get(msgId));

        String userId = "ms:" + chatDataBean.userId;
        aiChatApi.retryAiMessage(chatDataBean.teacherId, userId, msgId, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(Object data) {
                WidgetLog.INSTANCE.i("[AI_RETRY] success, msgId=" + msgId);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                WidgetLog.INSTANCE.e("[AI_RETRY] failed, code=" + errorCode + ", msg=" + msg + ", msgId=" + msgId);
                if (chatView != null) {
                    chatView.updateAiAssistant(msgId, "网络连接失败", "error", false, false);
                }
                // Removes the key as well as the task, so any flow events that arrive late for
                // this id are ignored.
                cancelAiFlowPrenotifyTask(msgId, false);
                aiTerminateRequestedMsgIds.remove(msgId);
                WidgetLog.INSTANCE.i("[AI_RETRY] timeout cleared on fail, msgId=" + msgId);
            }
        });
    }

    /**
     * Only the gate map is cleared. Timeouts already scheduled still run, but each finds no
     * matching task id and skips.
     */
    public void clearPendingTaskState() {
        if (!aiFlowPrenotifyMap.isEmpty()) {
            aiFlowPrenotifyMap.clear();
        }
    }

    private void cancelAiFlowPrenotifyTimeout(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        cancelAiFlowPrenotifyTask(msgId, true);
    }

    private void startAiFlowPrenotifyTimeout(String msgId, String tag) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        // The millisecond suffix makes each schedule for the same id distinct. For example, a
        // prenotify at 1,000 ms and a retry at 6,000 ms give two different ids, and only the one
        // stored last can act.
        String taskId = viewId + "_ai_flow_prenotify_" + msgId + "_" + System.currentTimeMillis();
        aiFlowPrenotifyMap.put(msgId, taskId);
        WidgetLog.INSTANCE.i(tag + " prenotify timeout start, msgId=" + msgId + ", taskId=" + taskId);
        // The task acts only if the map still holds its own id. A cancel, a reschedule, a flow
        // start (which stores an empty value) or a terminal event each make it skip.
        NativeHelper.getInstance().runTask(taskId, () -> {
            String currentTaskId = aiFlowPrenotifyMap.get(msgId);
            if (!taskId.equals(currentTaskId)) {
                WidgetLog.INSTANCE.i(tag + " prenotify timeout skipped (task mismatch), msgId=" + msgId + ", taskId=" + taskId + ", currentTaskId=" + currentTaskId);
                return;
            }
            WidgetLog.INSTANCE.e(tag + " prenotify timeout(15s), msgId=" + msgId);
            if (chatView != null) {
                chatView.updateAiAssistant(msgId, "网络连接失败", "error", false, false);
            }
            aiFlowPrenotifyMap.remove(msgId);
            aiTerminateRequestedMsgIds.remove(msgId);
        }, AI_FLOW_START_TIMEOUT_MS);
    }

    private void cancelAiFlowPrenotifyTask(String msgId, boolean keepKey) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        String taskId = aiFlowPrenotifyMap.get(msgId);
        // An empty value means the flow has started and no task is pending, so nothing is
        // cancelled.
        if (!TextUtils.isEmpty(taskId)) {
            NativeHelper.getInstance().cancelTask(taskId);
            WidgetLog.INSTANCE.i("[AI_FLOW] prenotify timeout cancelled, taskId=" + taskId + ", msgId=" + msgId);
        }
        // keepKey=true keeps the gate open with no timeout pending; false removes the key and
        // closes the gate to further flow events for this id.
        if (keepKey) {
            aiFlowPrenotifyMap.put(msgId, "");
            WidgetLog.INSTANCE.i("[AI_FLOW] prenotify keep key, msgId=" + msgId);
        } else {
            aiFlowPrenotifyMap.remove(msgId);
            WidgetLog.INSTANCE.i("[AI_FLOW] prenotify remove key, msgId=" + msgId);
        }
    }
}
