/*
 * Drives text-to-speech playback for chat messages, marking each message's play state in the chat
 * view as "default", "loading" or "playing". handleTtsPlay plays a message that already carries a
 * TTS URL, while handleAiPlay either reuses a cached URL or requests audio from AiChatApi,
 * retrying and guarding the request with a 60-second timeout task. Both paths hand the URL to the
 * shared UnityAudioMediaBridge, whose listeners, installed by registerPlayCompleteListener, reset
 * state on completion, pause or error. ttsSeq, ttsTaskId, currentTtsMsgId and currentLoadingMsgId
 * are shared by all of these; every stop increments ttsSeq so that older timeouts and callbacks
 * ignore themselves.
 */
package com.garvabex.widget.unity.chat.ai;

import android.text.TextUtils;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.IMRecordHelper;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.chat.ChatDataBean;
import com.garvabex.widget.unity.chat.ChatViewCallback;
import com.garvabex.widget.unity.chat.request.AiChatApi;
import com.garvabex.widget.unity.chat.request.model.bean.AiChatTtsBean;
import com.garvabex.widget.util.AudioUtils;

/**
 * TTS 音频播放管理器
 * 负责 TTS 播放、AI 助手消息播放、播放状态监听
 */
public class AiTtsManager {

    /**
     * Swappable through updateChatView; the listeners and handlers read this field when they run,
     * so a swap redirects all later state updates.
     */
    private IMChatView chatView;
    private ChatDataBean chatDataBean;
    private ChatViewCallback callback;

    private final String viewId;
    private final AiChatApi aiChatApi;

    // ---- TTS 状态 ----
    private int ttsSeq = 0;
    /**
     * Id of the pending timeout task, or empty when none is pending; stop paths cancel whatever id
     * is held here, and handleAiPlay's onFailed compares against it to choose between retrying and
     * resetting at once.
     */
    private String ttsTaskId = "";
    /**
     * Message whose audio was last handed to the player; both bridge listeners act on it and
     * ignore events while it is empty.
     */
    private String currentTtsMsgId = "";
    /**
     * Message still waiting for its audio; while it is non-empty, a play request for any other
     * message is refused with a toast.
     */
    private String currentLoadingMsgId = "";

    public AiTtsManager(String viewId, AiChatApi aiChatApi, IMChatView chatView,
                        ChatDataBean chatDataBean, ChatViewCallback callback) {
        this.viewId = viewId;
        this.aiChatApi = aiChatApi;
        this.chatView = chatView;
        this.chatDataBean = chatDataBean;
        this.callback = callback;
    }

    /**
     * 更新 ChatView 引用
     */
    public void updateChatView(IMChatView chatView) {
        this.chatView = chatView;
    }

    /**
     * 更新 ChatDataBean 引用
     */
    public void updateChatData(ChatDataBean chatDataBean) {
        this.chatDataBean = chatDataBean;
    }

    /**
     * 更新回调引用
     */
    public void updateCallback(ChatViewCallback callback) {
        this.callback = callback;
    }

    // ========== UnityAudioMediaBridge 监听 ==========

    public void registerPlayCompleteListener() {
        // On completion, the AI assistant state is reset first; when updateAiAssistantPlayState
        // returns false, the TTS state is reset instead.
        UnityAudioMediaBridge.getInstance().setOnPlayCompleteListener(url -> {
            if (chatView != null && !TextUtils.isEmpty(currentTtsMsgId)) {
                WidgetLog.INSTANCE.i("[TTS] playComplete, msgId=" + currentTtsMsgId + ", url=" + url);
                if (!chatView.updateAiAssistantPlayState(currentTtsMsgId, "default")) {
                    chatView.updateTtsPlayState(currentTtsMsgId, "default");
                }
                currentTtsMsgId = "";
            }
        });

        // STATE_START marks the current message as playing, which is the only place the network
        // path of handleAiPlay becomes "playing".
        UnityAudioMediaBridge.getInstance().addAudioPlayerListener(new DefaultAudioPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                if (TextUtils.isEmpty(currentTtsMsgId)) {
                    return;
                }
                if (state == VideoStatus.STATE_START && chatView != null) {
                    chatView.updateAiAssistantPlayState(currentTtsMsgId, "playing");
                }

                // 仅处理播放中断或错误场景
                if (state == VideoStatus.STATE_PAUSE || state == VideoStatus.STATE_ERROR) {

                    // 如果是 PAUSE 状态，检查是否是其他音频触发的暂停
                    // 通过比较当前播放 URL 与本页面 ttsUrl 来判断
                    if (state == VideoStatus.STATE_PAUSE) {
                        String currentUrl = UnityAudioMediaBridge.getInstance().getCurrUrl();
                        ChatMessageBean msg = chatView != null ? chatView.getMessage(currentTtsMsgId) : null;
                        String ttsUrl = msg != null ? msg.getTtsUrl() : "";
                        // When the message has no ttsUrl, the comparison is skipped and the pause
                        // counts as an interruption of this message.
                        if (!TextUtils.isEmpty(ttsUrl) && !TextUtils.equals(currentUrl, ttsUrl)) {
                            // 当前播放的是其他音频，本页面的消息应该忽略
                            WidgetLog.INSTANCE.i("[AI_TTS] ignore pause from other audio. playing=" + currentUrl + ", current=" + ttsUrl);
                            return;
                        }
                    }

                    // Errors skip the URL check, so any error while a message is current resets
                    // it.
                    WidgetLog.INSTANCE.i("[AI_TTS] interrupt/pause/error, msgId=" + currentTtsMsgId);
                    // 重置当前消息的播放状态
                    if (chatView != null) {
                        // Both states are reset because the listener cannot tell which handler
                        // started the audio.
                        chatView.updateAiAssistantPlayState(currentTtsMsgId, "default");
                        chatView.updateTtsPlayState(currentTtsMsgId, "default");
                    }
                    currentTtsMsgId = "";
                }
            }
        });
    }

    // ========== TTS 播放处理 ==========

    /**
     * 处理 TTS 播放（播放/停止）
     */
    public void handleTtsPlay(ChatMessageBean chatMessageBean, boolean isPlaying) {
        if (chatView == null || chatMessageBean == null) {
            return;
        }
        String msgId = chatMessageBean.getMsgId();
        String ttsUrl = chatMessageBean.getTtsUrl();

        WidgetLog.INSTANCE.i("[TTS] handleTtsPlay, msgId=" + msgId + ", playing=" + isPlaying + ", ttsUrl=" + ttsUrl);

        // Only one message may load at a time; the tapped message is put back to "default" so its
        // control does not stay pressed.
        if (isPlaying && !TextUtils.isEmpty(currentLoadingMsgId) && !currentLoadingMsgId.equals(msgId)) {
            NativeViewConfigManage.getInstance().showToast(NativeHelper.getInstance().getActivity(), "有语音正在加载中，请稍后再试");
            chatView.updateTtsPlayState(msgId, "default");
            return;
        }
        // Playback is refused while voice recording is active or preparing, and any id pointing at
        // this message is cleared.
        if (isPlaying && IMRecordHelper.getHelper().isRecordingOrPreparing()) {
            chatView.updateTtsPlayState(msgId, "default");
            if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                currentLoadingMsgId = "";
            }
            if (msgId != null && msgId.equals(currentTtsMsgId)) {
                currentTtsMsgId = "";
            }
            return;
        }

        // Stopping increments ttsSeq so pending timeouts and callbacks become stale, then cancels
        // the timeout and the audio. A message still loading loses its request with it, so its
        // loading mark and state are reset here.
        if (!isPlaying) {
            ttsSeq++;
            if (!TextUtils.isEmpty(ttsTaskId)) {
                NativeHelper.getInstance().cancelTask(ttsTaskId);
                ttsTaskId = "";
            }
            UnityAudioMediaBridge.getInstance().interruptMedia();
            chatView.updateTtsPlayState(msgId, "default");
            currentTtsMsgId = "";
            if (!TextUtils.isEmpty(currentLoadingMsgId)) {
                chatView.updateAiAssistantPlayState(currentLoadingMsgId, "default");
                currentLoadingMsgId = "";
            }
            return;
        }

        // Switching to a different message resets the previous one and interrupts the audio before
        // the new one starts.
        if (!TextUtils.isEmpty(currentTtsMsgId) && !currentTtsMsgId.equals(msgId)) {
            chatView.updateAiAssistantPlayState(currentTtsMsgId, "default");
            chatView.updateTtsPlayState(currentTtsMsgId, "default");
            UnityAudioMediaBridge.getInstance().interruptMedia();
        }

        // A message without a URL cannot be played here; the loading mark is cleared only when it
        // belongs to this message.
        if (TextUtils.isEmpty(ttsUrl)) {
            WidgetLog.INSTANCE.e("[TTS] ttsUrl empty, msgId=" + msgId);
            chatView.updateTtsPlayState(msgId, "default");
            if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                currentLoadingMsgId = "";
            }
            return;
        }

        // Here only the AI assistant state is reset, falling back to the TTS state when that
        // update returns false.
        if (!TextUtils.isEmpty(currentTtsMsgId) && !currentTtsMsgId.equals(msgId)) {
            WidgetLog.INSTANCE.i("[TTS] reset previous msgId=" + currentTtsMsgId);
            if (!chatView.updateAiAssistantPlayState(currentTtsMsgId, "default")) {
                chatView.updateTtsPlayState(currentTtsMsgId, "default");
            }
            UnityAudioMediaBridge.getInstance().interruptMedia();
        }

        // Loading is marked first so a second tap on another message during this call is refused
        // by the check above.
        currentLoadingMsgId = msgId;
        chatView.updateTtsPlayState(msgId, "loading");

        // Pre-increment gives this request a fresh generation: with ttsSeq at 3, seq is 4 and the
        // task id for viewId "v1" and msgId "m9" is "v1_tts_m9_4"; any later stop raises ttsSeq to
        // 5 and this timeout returns early.
        final int seq = ++ttsSeq;
        final String taskId = viewId + "_tts_" + msgId + "_" + seq;
        ttsTaskId = taskId;

        // The timeout body resets the message only if no stop or newer request has bumped ttsSeq.
        NativeHelper.getInstance().runTask(taskId, () -> {
            if (seq != ttsSeq) {
                return;
            }
            WidgetLog.INSTANCE.e("[TTS] timeout(60s), msgId=" + msgId);
            chatView.updateTtsPlayState(msgId, "default");
            currentTtsMsgId = "";
            if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                currentLoadingMsgId = "";
            }
        }, 60 * 1000L);

        // The URL is already known, so the timeout is cancelled straight away and ttsTaskId
        // cleared, leaving later stops nothing to cancel.
        NativeHelper.getInstance().cancelTask(taskId);
        ttsTaskId = "";

        chatView.updateTtsPlayState(msgId, "playing");
        currentTtsMsgId = msgId;
        if (msgId != null && msgId.equals(currentLoadingMsgId)) {
            currentLoadingMsgId = "";
        }
        // With no bound media bridge nothing is loaded, though the message is already marked
        // "playing".
        if (UnityAudioMediaBridge.getInstance().getBindMediaBridge() != null) {
            UnityAudioMediaBridge.getInstance().getBindMediaBridge().loadMedia("IMChatView", ttsUrl);
        }
    }

    // ========== AI 助手播放处理 ==========

    /**
     * 处理 AI 助手消息播放
     */
    public void handleAiPlay(String msgId, boolean isPlaying) {
        WidgetLog.INSTANCE.i("[AI_ACTION] play, msgId=" + msgId + ", playing=" + isPlaying);
        if (chatView == null) {
            return;
        }

        // Same refusal and recording guards as handleTtsPlay, applied to the AI assistant state.
        if (isPlaying && !TextUtils.isEmpty(currentLoadingMsgId) && !currentLoadingMsgId.equals(msgId)) {
            NativeViewConfigManage.getInstance().showToast(NativeHelper.getInstance().getActivity(), "有语音正在加载中，请稍后再试");
            chatView.updateAiAssistantPlayState(msgId, "default");
            return;
        }
        if (isPlaying && IMRecordHelper.getHelper().isRecordingOrPreparing()) {
            chatView.updateAiAssistantPlayState(msgId, "default");
            chatView.updateTtsPlayState(msgId, "default");
            if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                currentLoadingMsgId = "";
            }
            if (msgId != null && msgId.equals(currentTtsMsgId)) {
                currentTtsMsgId = "";
            }
            return;
        }

        if (!isPlaying) {
            ttsSeq++;
            if (!TextUtils.isEmpty(ttsTaskId)) {
                NativeHelper.getInstance().cancelTask(ttsTaskId);
                ttsTaskId = "";
            }
            UnityAudioMediaBridge.getInstance().interruptMedia();
            chatView.updateAiAssistantPlayState(msgId, "default");
            currentTtsMsgId = "";
            // As in handleTtsPlay, whichever message is loading loses its request.
            if (!TextUtils.isEmpty(currentLoadingMsgId)) {
                chatView.updateAiAssistantPlayState(currentLoadingMsgId, "default");
                currentLoadingMsgId = "";
            }
            return;
        }

        // 播放：先暂停其他消息
        if (!TextUtils.isEmpty(currentTtsMsgId) && !currentTtsMsgId.equals(msgId)) {
            chatView.updateAiAssistantPlayState(currentTtsMsgId, "default");
            chatView.updateTtsPlayState(currentTtsMsgId, "default");
            UnityAudioMediaBridge.getInstance().interruptMedia();
        }

        // The message text comes from the chat view, so a message removed from it or with empty
        // content cannot be spoken.
        ChatMessageBean msgBean = chatView.getMessage(msgId);
        if (msgBean == null || TextUtils.isEmpty(msgBean.getContent())) {
            WidgetLog.INSTANCE.e("[AI_TTS] msg not found or empty, msgId=" + msgId);
            chatView.updateAiAssistantPlayState(msgId, "default");
            return;
        }

        // A URL cached by an earlier successful request is replayed directly, with no loading
        // state, timeout or request.
        if (!TextUtils.isEmpty(msgBean.getTtsUrl())) {
            WidgetLog.INSTANCE.i("[AI_TTS] play cached url, msgId=" + msgId);
            chatView.updateAiAssistantPlayState(msgId, "playing");
            currentTtsMsgId = msgId;
            if (UnityAudioMediaBridge.getInstance().getBindMediaBridge() != null) {
                UnityAudioMediaBridge.getInstance().getBindMediaBridge().loadMedia("IMChatView", msgBean.getTtsUrl());
            }
            return;
        }

        // From here on the request path runs; the loading mark blocks other messages until
        // success, failure or timeout clears it.
        currentLoadingMsgId = msgId;
        chatView.updateAiAssistantPlayState(msgId, "loading");

        final int seq = ++ttsSeq;
        final String taskId = viewId + "_ai_tts_" + msgId + "_" + seq;
        ttsTaskId = taskId;

        // A one-element array gives the anonymous callback a mutable counter shared across its
        // retries, since locals captured by it must be effectively final.
        final int[] ttsRetryCount = {0};

        // Besides resetting state, the timeout clears ttsTaskId, so a failure arriving after it
        // takes the immediate-reset branch of onFailed.
        NativeHelper.getInstance().runTask(taskId, () -> {
            if (seq != ttsSeq) {
                return;
            }
            WidgetLog.INSTANCE.e("[AI_TTS] timeout(60s), msgId=" + msgId);
            ttsTaskId = "";
            if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                currentLoadingMsgId = "";
            }
            chatView.updateAiAssistantPlayState(msgId, "default");
            currentTtsMsgId = "";
        }, 60 * 1000L);

        // Retries pass this same callback back in, so they keep the original seq, taskId and retry
        // counter.
        aiChatApi.tts(msgId, msgBean.getContent(), new RequestCallBack<AiChatTtsBean>() {
            @Override
            public void onSuccess(AiChatTtsBean data) {
                // A stop or newer request since this call makes the result stale; it is dropped
                // without touching state or the timeout.
                if (seq != ttsSeq) {
                    return;
                }
                NativeHelper.getInstance().cancelTask(taskId);
                ttsTaskId = "";
                // Success with neither a URL nor inline audio is treated as a failure for this
                // message.
                if (data == null || (TextUtils.isEmpty(data.url) && TextUtils.isEmpty(data.dataBase64))) {
                    WidgetLog.INSTANCE.e("[AI_TTS] success but url and data both empty, msgId=" + msgId);
                    chatView.updateAiAssistantPlayState(msgId, "default");
                    if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                        currentLoadingMsgId = "";
                    }
                    return;
                }

                String ttsUrl = data.url;
                if (TextUtils.isEmpty(ttsUrl) && !TextUtils.isEmpty(data.dataBase64)) {
                    // Inline audio is written to a file named from the message id and current
                    // time, for example "tts_m9_1700.wav" for msgId "m9" at time 1700; the saved
                    // path becomes the URL.
                    String fileName = "tts_" + msgId + "_" + System.currentTimeMillis() + ".wav";
                    ttsUrl = AudioUtils.saveBase64AudioToFile(
                            NativeHelper.getInstance().getContext(),
                            data.dataBase64,
                            fileName
                    );
                    WidgetLog.INSTANCE.i("[AI_TTS] url empty, use dataBase64 -> " + ttsUrl);
                }
                if (TextUtils.isEmpty(ttsUrl)) {
                    WidgetLog.INSTANCE.e("[AI_TTS] save audio failed, msgId=" + msgId);
                    chatView.updateAiAssistantPlayState(msgId, "default");
                    if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                        currentLoadingMsgId = "";
                    }
                    return;
                }
                // Recording may have started while the request was in flight; the audio is then
                // discarded and the URL is not cached.
                if (IMRecordHelper.getHelper().isRecordingOrPreparing()) {
                    chatView.updateAiAssistantPlayState(msgId, "default");
                    if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                        currentLoadingMsgId = "";
                    }
                    currentTtsMsgId = "";
                    return;
                }
                // Caching the URL on the message bean lets the next play of it take the cached-URL
                // branch.
                msgBean.setTtsUrl(ttsUrl);
                if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                    currentLoadingMsgId = "";
                }
                // No "playing" state is set here; it arrives through the STATE_START listener,
                // which needs currentTtsMsgId set before loadMedia.
                currentTtsMsgId = msgId;
                if (UnityAudioMediaBridge.getInstance().getBindMediaBridge() != null) {
                    UnityAudioMediaBridge.getInstance().getBindMediaBridge().loadMedia("IMChatView", ttsUrl);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (seq != ttsSeq) {
                    return;
                }
                // While the timeout is still pending, failures are retried up to three times, four
                // requests in all; after that they are only logged and the 60-second timeout
                // resets the message.
                if (taskId.equals(ttsTaskId)) {
                    if (ttsRetryCount[0] < 3) {
                        ttsRetryCount[0]++;
                        WidgetLog.INSTANCE.e("[AI_TTS] failed, retry(" + ttsRetryCount[0] + "/3), code=" + code + ", msg=" + msg + ", msgId=" + msgId);
                        aiChatApi.tts(msgId, msgBean.getContent(), this);
                        return;
                    }
                    WidgetLog.INSTANCE.e("[AI_TTS] failed but ignored before 60s (retry exhausted), code=" + code + ", msg=" + msg + ", msgId=" + msgId);
                    return;
                }
                // The timeout already ran or ttsTaskId was cleared elsewhere, so the message is
                // reset immediately.
                NativeHelper.getInstance().cancelTask(taskId);
                WidgetLog.INSTANCE.e("[AI_TTS] failed, code=" + code + ", msg=" + msg + ", msgId=" + msgId);
                chatView.updateAiAssistantPlayState(msgId, "default");
                currentTtsMsgId = "";
                if (msgId != null && msgId.equals(currentLoadingMsgId)) {
                    currentLoadingMsgId = "";
                }
            }
        });
    }

    /**
     * 清除待处理的任务状态
     */
    public void clearPendingTaskState() {
        // Only forgets the id without cancelling; the scheduled timeout still runs unless ttsSeq
        // changes, and stop paths will no longer cancel it.
        ttsTaskId = "";
    }

    /**
     * 停止所有 TTS 播放并重置状态
     */
    public void stopAllTts() {
        // Bumping ttsSeq makes pending timeouts and request callbacks stale; view play states are
        // not reset here, only the tracked ids.
        ttsSeq++;
        if (!TextUtils.isEmpty(ttsTaskId)) {
            NativeHelper.getInstance().cancelTask(ttsTaskId);
            ttsTaskId = "";
        }
        UnityAudioMediaBridge.getInstance().interruptMedia();
        currentTtsMsgId = "";
        currentLoadingMsgId = "";
    }
}
