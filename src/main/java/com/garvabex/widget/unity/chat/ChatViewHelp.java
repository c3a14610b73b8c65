/*
 * Connects a Unity host to the native chat widgets: it builds a floating entry view and a chat
 * panel, routes IM, call and network events into them, and switches the conversation between a
 * human teacher and an AI assistant. Calls go in this order: the constructor, then
 * setChatViewCallback, then createView, which builds the views and registers listeners, then
 * setTeacherInfo, which supplies user and teacher data, and finally destroy. Several paths read
 * the shared fields isAiTeacherIdentity, chatDataBean and isNetworkConnected. Under the AI
 * identity, outgoing messages wait in a queue until Unity returns the user's current code or a
 * timeout passes. Screenshots are built by drawing a Unity frame and the visible native views onto
 * one bitmap.
 */
package com.garvabex.widget.unity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.garvabex.upload.HTUploadManager;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.call.CallManage;
import com.garvabex.widget.call.callback.CallCallback;
import com.garvabex.widget.http.RequestCallBack;
import com.garvabex.widget.im.ChatMessageType;
import com.garvabex.widget.im.IMChatAssistView;
import com.garvabex.widget.im.IMChatView;
import com.garvabex.widget.im.IMScreenshotImageView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnAiActionListener;
import com.garvabex.widget.im.listener.OnIMChatAssistListener;
import com.garvabex.widget.im.listener.OnIMChatListener;
import com.garvabex.widget.im.listener.OnIMImageListener;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewConfigManage;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.unity.chat.ai.AiFlowManager;
import com.garvabex.widget.unity.chat.ai.AiSessionManager;
import com.garvabex.widget.unity.chat.ai.AiTtsManager;
import com.garvabex.widget.unity.chat.request.AiChatApi;
import com.garvabex.widget.unity.chat.request.AiChatWebSocketClient;
import com.garvabex.widget.unity.chat.request.HTMessagesCallback;
import com.garvabex.widget.unity.chat.request.IMHelper;
import com.garvabex.widget.unity.chat.request.IMMessageHelper;
import com.garvabex.widget.unity.chat.request.IMRequestCallback;
import com.garvabex.widget.unity.chat.request.model.bean.AiTeacherIdentityBean;
import com.garvabex.widget.util.ScreenUtils;
import com.garvabex.widget.util.ToastHelper;
import com.garvabex.widget.video.VideoLookView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class ChatViewHelp {

    private static final String TAG = "ChatViewHelp";
    /**
     * Upper bound, in milliseconds, on the wait for Unity to answer getCurrentCode; once it
     * passes, every queued outgoing message is sent with an empty code.
     */
    private static final long AI_CODE_TIMEOUT_MS = 3_000L;

    // --- Members ---
    private String viewId;
    /**
     * Floating entry view, kept in the opposite visibility state to the chat panel by
     * onChatViewShown and onChatViewHidden.
     */
    private IMChatAssistView assistView;
    /**
     * Created in createView; setTeacherInfo and screenshotSuccess use it without a null check, so
     * createView must already have run when they are called.
     */
    private IMChatView chatView;
    /**
     * Created at the end of createView and released and set to null in destroy; setTeacherInfo
     * calls initAgora on it without a null check.
     */
    private CallManage callManage;
    /**
     * Created on the first image tap and reused for later ones.
     */
    private PictureLookView lookImageView;
    /**
     * Created on the first video tap, bound to the "Chat" video media bridge, and reused for later
     * ones.
     */
    private VideoLookView videoLookView;
    /**
     * Host callback; while it is null, requestAiCodeForNextMessage skips asking for code and
     * flushes the queue with an empty string.
     */
    private ChatViewCallback callback;

    /**
     * Non-zero only after a remote screenshot request; screenshotSuccess then uploads the image
     * for that message and resets this to 0. At 0, the composed image goes to the local preview
     * instead.
     */
    private long screenshotMessageId;

    /** AI 身份（由 getTeacherIdentity 接口返回决定）；切换老师时用于决定是否发 ai_end */
    private boolean isAiTeacherIdentity = false;
    /** 当前用户 subjectId（从 extraInfo 解析）；>0 才允许 AI 身份接口 */
    private int subjectId = -1;
    /** 最近一次老师在线状态 */
    private boolean lastTeacherOnlineState = true;

    /**
     * Single API client shared by the three AI managers and by the identity and scoring requests
     * here.
     */
    private final AiChatApi aiChatApi = new AiChatApi();
    /**
     * Non-null while a network callback is registered; registerNetworkCallback returns early when
     * it is set, so it registers at most once.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts true so the views show online before the first check. It is then set from the active
     * network and updated by onAvailable and onLost.
     */
    private boolean isNetworkConnected = true;
    /**
     * Receives the request to capture the Unity frame; both the user-started and the
     * remote-requested screenshot paths call it on the GL thread.
     */
    private ScreenshotCallback screenshotCallback;

    /** AI 会话管理器：管理 sessionId、ai_start/ai_end 发送 */
    private final AiSessionManager aiSessionManager;
    /**
     * Handles AI streaming replies: the WebSocket listener, retries, and ending unfinished flows
     * before a new send.
     */
    private final AiFlowManager aiFlowManager;
    private final AiTtsManager aiTtsManager;
    /**
     * Outgoing messages waiting for the current code; a single getCurrentCode reply drains the
     * whole queue.
     */
    private final Deque<ChatMessageBean> pendingAiCodeSendQueue = new ArrayDeque<>();
    /**
     * True from the moment getCurrentCode is asked until a reply, the timeout or an exception
     * clears it; while it is true, new messages only join the queue.
     */
    private boolean requestingAiCode = false;
    /**
     * Id of the live timeout task; the timeout runnable acts only if its own id still matches
     * this, so a replaced or answered request's timer does nothing.
     */
    private String aiCodeTimeoutTaskId = "";
    /**
     * Incremented for each code request to make the timeout task ids unique.
     */
    private long aiCodeSeq = 0;

    // --- Lifecycle ---

    public ChatViewHelp(String viewId) {
        // The managers start with only the view id and the shared API client. They get the chat
        // data, callback and views later through the update calls in setTeacherInfo,
        // setChatViewCallback, createAssistView and createChatView.
        this.viewId = viewId;
        this.aiSessionManager = new AiSessionManager(viewId, aiChatApi, null, null, null);
        this.aiFlowManager = new AiFlowManager(viewId, aiChatApi, null, null, null);
        this.aiTtsManager = new AiTtsManager(viewId, aiChatApi, null, null, null);
    }

    /**
     * chatView 显示时调用：更新 AI WS 连接，并隐藏入口视图。
     */
    public void onChatViewShown() {
        // Reconnect checks come first, so the AI socket opens as soon as the panel is visible
        // under AI identity.
        updateAiWsConnection();
        if (assistView != null && assistView.isShow()) {
            assistView.hide();
        }
    }

    /**
     * chatView 隐藏时调用：重新显示入口视图。
     */
    public void onChatViewHidden() {
        if (assistView != null && !assistView.isShow()) {
            assistView.show();
        }
    }

    /** AI 身份且 chatView 可见、用户信息齐全时连接 WS，否则断开 */
    private void updateAiWsConnection() {
        // Before createView there is no panel, so the socket is left untouched rather than
        // disconnected.
        if (chatView == null) return;
        // Every condition must hold. For example, AI identity with a visible panel but an empty
        // token gives false, so the socket is disconnected.
        boolean shouldConnect = isAiTeacherIdentity
                && chatView.isShow()
                && chatDataBean != null
                && !TextUtils.isEmpty(chatDataBean.userId)
                && !TextUtils.isEmpty(chatDataBean.teacherId)
                && !TextUtils.isEmpty(chatDataBean.token);
        if (shouldConnect) {
            aiWsClient.connect(chatDataBean.userId, chatDataBean.teacherId, chatDataBean.token);
        } else {
            aiWsClient.disconnect();
        }
    }

    public void createView(Context context, int x, int y) {
        // Media bridges are prepared before the views, because createChatView binds the audio
        // bridge and the video viewer binds the "Chat" video bridge.
        UnityAudioMediaBridge.getInstance().checkAndInit(context);
        UnityVideoMediaBridge.getInstance().checkAndInit(context, "Chat");
        aiTtsManager.registerPlayCompleteListener();

        // Registered before the views exist; applyOnlineStateForCurrentIdentity null-checks both
        // views, so an early network event only updates the flag.
        registerNetworkCallback(context);

        createAssistView(context, x, y);
        createChatView(context);

        // Needs createView's earlier steps done, so AI stream events from the socket go to the
        // flow manager, which by now holds both views.
        aiWsClient.setListener(aiFlowManager.getWsListener());

        initOther(context);
        // Created last, after the IM callbacks; setTeacherInfo depends on it for initAgora.
        callManage = new CallManage(context);
        callManage.setCallback(new CallCallback() {
            @Override
            public void onReceiveCall() {

            }

            @Override
            public void onStartCall() {
                // Reports the media start to the host and puts the chat panel into its in-call
                // state; onStopCall undoes both.
                NativeViewConfigManage.getInstance().onMediaStarted("");
                if (chatView != null) {
                    chatView.setCallState(true);
                }
            }

            @Override
            public void onStopCall() {
                NativeViewConfigManage.getInstance().onMediaStopped("");
                if (chatView != null) {
                    chatView.setCallState(false);
                }
            }

            @Override
            public void onRefuseCall(String callType,long messageId,int reason, int errorCode) {
                // Forwards a declined call with its type, message id, reason and error code to the
                // IM server.
                IMHelper.getInstance().requestRefuseCall(callType,messageId,reason,errorCode);
            }

            @Override
            public void onTrackEvent(String event, Map<String, String> property) {
                try {
                    // A null property map becomes an empty JSON object; any conversion or host
                    // failure is swallowed so tracking never breaks the call flow.
                    JSONObject json = property != null ? new JSONObject(property) : new JSONObject();
                    NativeViewConfigManage.getInstance().onTrackEvent(event, json.toString());
                } catch (Exception ignored) {}
            }

        });
    }

    public IMChatAssistView getAssistView() {
        return assistView;
    }

    public IMChatView getChatView() {
        return chatView;
    }

    /** 调试接口：添加本地消息 */
    public void debugAddLocalMessage(ChatMessageBean message) {
        if (chatView != null) {
            chatView.debugAddLocalMessage(message);
        }
    }

    /**
     * Distributes the teacher and user data to the AI managers, uploader, IM helper, views and
     * call manager. dataBean must be non-null, because its fields are read directly after the
     * first null-guarded line.
     */
    public void setTeacherInfo(ChatDataBean dataBean) {
        this.chatDataBean = dataBean;
        // subjectId comes from the "subjectId" entry of an extraInfo map, or -1; identity requests
        // are skipped while it is not positive.
        this.subjectId = extractSubjectId(dataBean != null ? dataBean.extraInfo : null);
        aiSessionManager.updateChatData(this.chatDataBean);
        aiSessionManager.updateSubjectId(this.subjectId);
        aiFlowManager.updateChatData(this.chatDataBean);
        aiTtsManager.updateChatData(this.chatDataBean);
        // The uploader and IM helper share the same user id and token as the call manager below.
        HTUploadManager.getInstance().updateUserId(dataBean.userId);
        HTUploadManager.getInstance().setToken(dataBean.token);
        IMHelper.getInstance().setIMInfo(dataBean.userId, dataBean.teacherId);
        this.assistView.setTeacherInfo(dataBean.teacherAvatar);
        this.chatView.setTeacherInfo(dataBean.teacherName, dataBean.teacherAvatar);
        chatView.setAiTipMeta(dataBean.userId, dataBean.teacherId, subjectId);
        // Re-applying the AI identity overwrites the human teacher name and avatar just set above
        // with the AI ones.
        if (isAiTeacherIdentity) {
            // 已是 AI 身份：重新应用 AI 界面
            applyAiTeacherIdentity(true);
        }
        callManage.initAgora(dataBean.userId,dataBean.token);
    }

    /** 主动刷新 AI 身份：接口返回 ai 时切到 AI 身份，否则切回老师身份 */
    public void refreshAiIdentity() {
        // Silently returns when the data is missing, an id is empty or subjectId is not positive,
        // leaving the current identity unchanged.
        if (chatDataBean == null) return;
        if (TextUtils.isEmpty(chatDataBean.teacherId) || TextUtils.isEmpty(chatDataBean.userId)) return;
        if (subjectId <= 0) return;
        // The identity API gets the user id with the "ms:" prefix; for example, user "42" becomes
        // "ms:42".
        String userId = "ms:" + chatDataBean.userId;
        aiChatApi.getTeacherIdentity(
                chatDataBean.teacherId, userId, String.valueOf(subjectId), chatDataBean.imStatus,
                new RequestCallBack<AiTeacherIdentityBean>() {
                    @Override
                    public void onSuccess(AiTeacherIdentityBean data) {
                        if (data == null) return;
                        // Any identity other than "ai", including a null one, switches to the
                        // human teacher; request failures keep the current identity.
                        applyAiTeacherIdentity("ai".equals(data.identity));
                    }
                    @Override public void onFailed(int code, String msg) { }
                });
    }

    /**
     * 收到 switch_teacher CMD 时的处理，按 getTeacherIdentity 接口返回的 identity 决策：
     * - teacher：按当前身份发 ai_end，再切到老师身份
     * - ai：保持 AI 身份
     * 失败时不弹 toast
     */
    private void requestIdentityWhenSwitchTeacher() {
        if (chatDataBean == null) return;
        if (TextUtils.isEmpty(chatDataBean.teacherId) || TextUtils.isEmpty(chatDataBean.userId)) return;
        if (subjectId <= 0) return;
        String userId = "ms:" + chatDataBean.userId;
        aiChatApi.getTeacherIdentity(
                chatDataBean.teacherId, userId, String.valueOf(subjectId), chatDataBean.imStatus,
                new RequestCallBack<AiTeacherIdentityBean>() {
                    @Override
                    public void onSuccess(AiTeacherIdentityBean data) {
                        // Unlike refreshAiIdentity, an empty or unknown identity changes nothing
                        // here; only "teacher" or "ai" act.
                        if (data == null || TextUtils.isEmpty(data.identity)) return;
                        if ("teacher".equals(data.identity)) {
                            // 先按当前身份发 ai_end
                            aiSessionManager.sendAiEndForSwitchTeacher(isAiTeacherIdentity);
                            // 再切为老师身份
                            applyAiTeacherIdentity(false);
                            // The online tip is shown only when the panel is visible and the
                            // teacher was last reported online.
                            if (chatView != null && chatView.isShow() && lastTeacherOnlineState) {
                                chatView.showTeacherOnlineTipOnce();
                            }
                        } else if ("ai".equals(data.identity)) {
                            // 仍是 AI：保持 AI 身份
                            applyAiTeacherIdentity(true);
                        }
                    }
                    @Override public void onFailed(int code, String msg) { /* 不弹 toast */ }
                });
    }

    public void onChatOpened() {
        // Under teacher identity, or before setTeacherInfo, opening the chat does not touch the AI
        // session.
        if (!isAiTeacherIdentity || chatDataBean == null) return;
        aiSessionManager.onChatOpened();
    }

    public long getAiSessionId() { return aiSessionManager.getAiSessionId(); }
    public long getAiSessionStartMs() { return aiSessionManager.getAiSessionStartMs(); }
    public boolean isAiNeedNewSession() { return aiSessionManager.isAiNeedNewSession(); }

    /**
     * 切换 AI / 真人老师身份，并同步界面、在线状态与 AI WS 连接。
     */
    public void applyAiTeacherIdentity(boolean isAi) {
        // Set first, because applyOnlineStateForCurrentIdentity, onChatOpened and
        // updateAiWsConnection below all read it.
        isAiTeacherIdentity = isAi;
        IMHelper.getInstance().setAiIdentity(isAiTeacherIdentity);
        // 同步 AI 会话给 IMHelper
        if (isAiTeacherIdentity) {
            aiSessionManager.syncAiSessionToImHelper();
        } else {
            // 切回真人老师：清 AI 状态
            aiSessionManager.onSwitchToTeacher();
        }
        if (assistView != null) {
            // Teacher type code: 0 for the AI assistant, 1 for a human teacher.
            assistView.setTeacherType(isAi ? 0 : 1);
        }
        if (!isAi) {
            ChatDataBean bean = chatDataBean;
            if (bean != null) {
                if (assistView != null) assistView.setTeacherInfo(bean.teacherAvatar);
                if (chatView != null) {
                    chatView.setTeacherInfo(bean.teacherName, bean.teacherAvatar);
                    chatView.setAiIdentity(false);
                    chatView.setAiTipSessionState(false, false);
                }
            }
            // Online state and socket are updated before returning, so switching to teacher also
            // closes the AI socket.
            applyOnlineStateForCurrentIdentity();
            updateAiWsConnection();
            return;
        }
        // A subjectId of 19 gives the Python assistant name; any other value gives the C++
        // assistant name.
        String teacherName = subjectId == 19 ? "Python助手" : "C++助手";
        if (assistView != null) assistView.setTeacherAvatarRes(R.mipmap.w_ic_teacher_ai);
        if (chatView != null) {
            chatView.setTeacherAvatarRes(R.mipmap.w_ic_teacher_ai);
            chatView.setTeacherDisplayName(teacherName);
            chatView.setAiIdentity(true);
        }
        applyOnlineStateForCurrentIdentity();
        // When the switch happens with the panel already open, the AI session start runs now
        // rather than waiting for the next open.
        if (chatView != null && chatView.isShow()) {
            onChatOpened();
        }
        updateAiWsConnection();
    }

    /** 留言老师按钮：交由 chatView 发送用户留言 */
    private void sendUserNoteText() {
        if (chatView == null) return;
        chatView.sendUserNote();
    }

    /** AI 消息评分提交 */
    private void scoreAiMessage(final String msgId, final int score) {
        // score is 1 for a like and 0 for a dislike, as sent by onAiLike and onAiDislike.
        if (chatDataBean == null || chatView == null) return;
        aiChatApi.scoreAiChat(chatDataBean.teacherId, msgId, score, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(Object data) {
                WidgetLog.INSTANCE.i("[AI_SCORE] success, score=" + score + ", msgId=" + msgId);
                try {
                    ToastHelper.getInstance().show(chatView.getContext(), "提交成功");
                    // 本地标记该消息已评分
                    ChatMessageBean bean = chatView
                            .getMessage(msgId);
                    if (bean != null) {
                        // The scored mark is kept in the message's extra map, which is created
                        // when missing.
                        if (bean.extra == null)
                            bean.extra = new HashMap<>();
                        bean.extra.put("ai_scored", true);
                        // The leave-message flag accepts a Boolean or any value whose text is
                        // "true" (any case) or "1". For example, "TRUE" or the integer 1 give
                        // true, while "yes" or a missing key give false.
                        boolean showLeaveMsg = false;
                        try {
                            Object flag = bean.extra.get("show_leave_msg");
                            if (flag instanceof Boolean)
                                showLeaveMsg = (Boolean) flag;
                            else if (flag != null)
                                showLeaveMsg = "true"
                                        .equalsIgnoreCase(String.valueOf(flag)) ||
                                        "1".equals(String.valueOf(flag));
                        } catch (Exception ignored) {
                        }
                        // Redraws the assistant message with its new scored state while keeping
                        // the leave-message button state.
                        chatView.updateAiAssistant(msgId, null, null, showLeaveMsg, false);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                WidgetLog.INSTANCE.e("[AI_SCORE] failed, code=" + code + ", msg=" + msg + ", score=" + score + ", msgId=" + msgId);
                // A failure only shows a toast; the message stays unscored and can be rated again.
                ToastHelper.getInstance().show(chatView.getContext(), "网络连接失败");
            }
        });
    }

    public boolean isAiTeacherIdentity() {
        return isAiTeacherIdentity;
    }

    /** @return "ai" when AI identity active, "teacher" otherwise. */
    public String getTeacherIdentity() {
        return isAiTeacherIdentity ? "ai" : "teacher";
    }

    @SuppressWarnings("unchecked")
    private int extractSubjectId(Object extraInfo) {
        // Only a Map extraInfo is read; any other type, or a failure, gives -1.
        if (extraInfo == null) return -1;
        try {
            if (extraInfo instanceof Map) {
                Object s = ((Map<String, Object>) extraInfo).get("subjectId");
                return toInt(s);
            }
        } catch (Exception ignored) { }
        return -1;
    }

    private int toInt(Object v) {
        // A number is truncated, and text is parsed as a double and then truncated. For example,
        // 19.0 or "19.7" give 19, while null or "abc" give -1.
        if (v == null) return -1;
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return (int) Double.parseDouble(String.valueOf(v));
        } catch (Exception e) {
            return -1;
        }
    }

    public void updateOnlineState(boolean isOnline) {
        lastTeacherOnlineState = isOnline;
        applyOnlineStateForCurrentIdentity();
    }

    private void applyOnlineStateForCurrentIdentity() {
        // The network must be up. AI identity then counts as online whatever the teacher's status
        // is. For example, network up, AI identity and teacher offline gives online, while network
        // down gives offline in every case.
        boolean finalOnline = isNetworkConnected && (isAiTeacherIdentity || lastTeacherOnlineState);
        if (assistView != null) {
            assistView.updateOnlineState(finalOnline);
        }
        if (chatView != null) {
            chatView.updateOnlineState(finalOnline);
        }
    }

    private void registerNetworkCallback(Context context) {
        if (connectivityManager != null) return;
        // The application context is used so the registration does not hold the Activity passed
        // in.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        // Seeds the flag from the network active right now, because the callback only reports
        // later changes.
        isNetworkConnected = isCurrentNetworkConnected();
        WidgetLog.INSTANCE.i("[Network] init, connected=" + isNetworkConnected);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                WidgetLog.INSTANCE.i("[Network] onAvailable");
                // Connectivity callbacks are posted to the UI thread, so the flag and the views
                // are only changed there.
                NativeHelper.getInstance().runUIThread(() -> {
                    isNetworkConnected = true;
                    applyOnlineStateForCurrentIdentity();
                });
            }

            @Override
            public void onLost(Network network) {
                WidgetLog.INSTANCE.i("[Network] onLost");
                NativeHelper.getInstance().runUIThread(() -> {
                    isNetworkConnected = false;
                    applyOnlineStateForCurrentIdentity();
                });
            }
        };
        // Only networks that offer internet access trigger onAvailable and onLost.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                WidgetLog.INSTANCE.e("[Network] unregister failed: " + e.getMessage());
            }
        }
        // Cleared in every case, so a later registerNetworkCallback can register again.
        connectivityManager = null;
        networkCallback = null;
    }

    private boolean isCurrentNetworkConnected() {
        // Without a ConnectivityManager the network is assumed up; with one, it is up only when an
        // active network exists and has internet capability.
        if (connectivityManager == null) return true;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public void setScreenshotListener(ScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }

    public void setChatViewCallback(ChatViewCallback callback) {
        this.callback = callback;
        // The same callback is handed to the IM helper and to all three AI managers, so they
        // report to one host.
        IMHelper.getInstance().setChatViewCallback(callback);
        aiSessionManager.updateCallback(callback);
        aiFlowManager.updateCallback(callback);
        aiTtsManager.updateCallback(callback);
    }

    /** Unity 返回当前代码后，回到 UI 线程批量下发。 */
    public void notifyCurrentCode(String code) {
        // The reply is handled on the UI thread, the thread the AI code queue is changed on.
        NativeHelper.getInstance().runUIThread(() -> {
            // A reply that arrives after the timeout or an exception has already flushed the queue
            // is dropped.
            if (!requestingAiCode) return;
            if (!TextUtils.isEmpty(aiCodeTimeoutTaskId)) {
                NativeHelper.getInstance().cancelTask(aiCodeTimeoutTaskId);
                aiCodeTimeoutTaskId = "";
            }
            requestingAiCode = false;
            flushAllAiCodeMessages(code);
        });
    }

    /** 冲刷整个队列：每条消息附带当前代码后发送。 */
    private void flushAllAiCodeMessages(String code) {
        // A null code is sent as an empty string. Every message in the queue carries the same
        // code, so three messages queued during one request all get the one reply.
        String commitCode = code != null ? code : "";
        while (!pendingAiCodeSendQueue.isEmpty()) {
            ChatMessageBean bean = pendingAiCodeSendQueue.pollFirst();
            if (bean == null) continue;
            if (bean.extra == null) bean.extra = new HashMap<String, Object>();
            // The code travels in the message's extra map under "aiCodeMsg"; the map is created
            // when missing.
            bean.extra.put("aiCodeMsg", commitCode);
            IMHelper.getInstance().requestSendMessage(bean);
        }
    }

    private boolean shouldDelaySendForAiCode(ChatMessageBean messageBean) {
        // Only the user's own outgoing messages under AI identity wait for code; received messages
        // and teacher-mode sends go straight out.
        return messageBean != null && messageBean.isSender() && isAiTeacherIdentity;
    }

    /**
     * 消息入队等待当前代码；尚未在请求代码时发起请求。
     */
    private void enqueueSendWithAiCode(ChatMessageBean messageBean) {
        pendingAiCodeSendQueue.addLast(messageBean);
        // Only one request is ever in flight; messages that arrive during it just wait in the
        // queue.
        if (!requestingAiCode) {
            requestAiCodeForNextMessage();
        }
    }

    private void requestAiCodeForNextMessage() {
        // With no host callback nobody can supply code, so everything queued is sent at once with
        // an empty code.
        if (callback == null) {
            flushAllAiCodeMessages("");
            return;
        }
        requestingAiCode = true;
        final long seq = ++aiCodeSeq;
        // The task id joins the view id and the sequence number; for example, view "v1" with seq 2
        // gives "v1_ai_code_2".
        String timeoutTaskId = viewId + "_ai_code_" + seq;
        aiCodeTimeoutTaskId = timeoutTaskId;
        NativeHelper.getInstance().runTask(timeoutTaskId, () -> {
            // Guards against a stale timer: once a reply cancels the task or a newer request
            // replaces the id, this timer does nothing.
            if (!timeoutTaskId.equals(aiCodeTimeoutTaskId)) return;
            WidgetLog.INSTANCE.e("[AI_CODE] timeout(3s), seq=" + seq);
            aiCodeTimeoutTaskId = "";
            requestingAiCode = false;
            flushAllAiCodeMessages("");
        }, AI_CODE_TIMEOUT_MS);
        try {
            WidgetLog.INSTANCE.i("请求获取用户代码");
            // The answer comes back asynchronously through notifyCurrentCode.
            callback.getCurrentCode();
        } catch (Exception e) {
            WidgetLog.INSTANCE.e("[AI_CODE] request failed, err=" + e.getMessage());
            // When the host call throws, the timer is cancelled and the queue is flushed with
            // empty code, so messages are never left waiting.
            if (!TextUtils.isEmpty(aiCodeTimeoutTaskId)) {
                NativeHelper.getInstance().cancelTask(aiCodeTimeoutTaskId);
                aiCodeTimeoutTaskId = "";
            }
            requestingAiCode = false;
            flushAllAiCodeMessages("");
        }
    }

    private void createAssistView(Context context, int x, int y) {
        WidgetLog.INSTANCE.i("[聊天]: 创建入口视图：assistView");
        assistView = new IMChatAssistView(context);
        aiFlowManager.updateAssistView(assistView);
        assistView.setPosition(x, y);
        assistView.setIMChatAssistListener(new OnIMChatAssistListener() {
            @Override
            public void openChatView() {
                // Acts only when the panel is hidden, then shows it, updates the AI socket and
                // session, and reports unread text and AI assistant messages as read.
                if (chatView != null && !chatView.isShow()) {
                    chatView.show();
                    updateAiWsConnection();
                    onChatOpened();
                    List<String> ids = new ArrayList<>();
                    ids.addAll(chatView.getUnreadMessages(ChatMessageType.TXT));
                    ids.addAll(chatView.getUnreadMessages(ChatMessageType.AI_ASSISTANT));
                    IMHelper.getInstance().requestReadState(ids);
                }
            }

            @Override
            public void onImGuideShown() {
                if (callback != null) {
                    callback.onImGuideShown(viewId);
                }
            }
        });
    }

    private void createChatView(Context context) {
        chatView = new IMChatView(context);
        aiSessionManager.updateChatView(chatView);
        aiFlowManager.updateChatView(chatView);
        aiTtsManager.updateChatView(chatView);
        chatView.setOnAiActionListener(new OnAiActionListener() {
            @Override
            public void onAiTipAction(boolean isThisQuestion) {
                // Starts an AI session; the flag from the AI tip says whether it concerns this
                // question.
                aiSessionManager.sendAiStart(isThisQuestion);
            }

            @Override
            public void onAiRetry(String currentMsgId) {
                aiFlowManager.handleAiRetry(currentMsgId, isAiTeacherIdentity);
            }

            @Override
            public void onAiLike(String msgId, boolean isSelected) {
                if (!isAiTeacherIdentity || chatDataBean == null || chatView == null) return;
                // Only a newly selected like counts; deselecting or an empty message id sends no
                // score.
                if (TextUtils.isEmpty(msgId) || !isSelected) return;
                HashMap<String, Object> selectedItem = new HashMap<>();
                selectedItem.put("choice", "ok");
                NativeViewConfigManage.getInstance().onTrackEvent("learning_assist_IM_answer_click", IMUtils.toJson(selectedItem));
                WidgetLog.INSTANCE.i("[AI_ACTION] like, msgId=" + msgId);
                // The tracking event records "ok" here and "no" for a dislike, before the score
                // request is sent.
                scoreAiMessage(msgId, 1);
            }

            @Override
            public void onAiDislike(String msgId, boolean isSelected) {
                if (!isAiTeacherIdentity || chatDataBean == null || chatView == null) return;
                if (TextUtils.isEmpty(msgId) || !isSelected) return;
                HashMap<String, Object> selectedItem = new HashMap<>();
                selectedItem.put("choice", "no");
                NativeViewConfigManage.getInstance().onTrackEvent("learning_assist_IM_answer_click", IMUtils.toJson(selectedItem));
                WidgetLog.INSTANCE.i("[AI_ACTION] dislike, msgId=" + msgId);
                scoreAiMessage(msgId, 0);
            }

            @Override
            public void onAiPlay(String msgId, boolean isSelected) {
                aiTtsManager.handleAiPlay(msgId, isSelected);
            }

            @Override
            public void onAiNewQuestion(String msgId) {
                WidgetLog.INSTANCE.i("[AI_ACTION] newQuestion, msgId=" + msgId);
                aiSessionManager.handleAiNewQuestionClick(msgId, isAiTeacherIdentity);
                NativeViewConfigManage.getInstance().onTrackEvent("learning_assist_IM_newquestion_click", "");
            }

            @Override
            public void onAiLeaveTeacher(String msgId) {
                WidgetLog.INSTANCE.i("[AI_ACTION] leaveTeacher, msgId=" + msgId);
                // Leaving a note for the teacher reuses the chat panel's own user-note sending.
                sendUserNoteText();
            }
        });
        int sw = ScreenUtils.getScreenWidth(context);
        // The panel sits at the top right: x is the screen width minus the panel width and right
        // margin. For example, a 2400 px screen with an 800 px panel and 40 px margin gives x =
        // 1560.
        chatView.setFrame(Gravity.LEFT | Gravity.TOP,
                sw - chatView.getPx(R.dimen.w_chat_view_width)
                        - chatView.getPx(R.dimen.w_chat_view_margin_right),
                chatView.getPx(R.dimen.w_chat_view_margin_top),
                chatView.getPx(R.dimen.w_chat_view_width),
                chatView.getPx(R.dimen.w_chat_view_hight));
        chatView.setUnreadNumListener(new IMChatView.UnreadNumListener() {
            @Override
            public void updateUnreadNum(int num, boolean isHistory) {
                // The unread count from the panel drives the badge on the entry view.
                assistView.updateNewState(num);
            }
        });
        chatView.setOnIMChatListener(new OnIMChatListener() {
            @Override
            public void onLoadMessage() {
                IMHelper.getInstance().requestMoreMessages();
            }

            @Override
            public void onClickMessage(ChatMessageBean messageBean) {
                if (messageBean == null)
                    return;
                if (messageBean.getMessageType() == ChatMessageType.IMG) {
                    if (lookImageView == null) {
                        lookImageView = new PictureLookView(context);
                    }
                    // The image content is shown as a single-item list starting at index 0.
                    lookImageView.setImagePaths(0, Arrays.asList(messageBean.getContent()));
                    lookImageView.show();
                } else if (messageBean.getMessageType() == ChatMessageType.VIDEO) {
                    if (videoLookView == null) {
                        videoLookView = new VideoLookView(context);
                        videoLookView.setHTMediaBridge(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Chat"));
                    }
                    videoLookView.loadMedia(messageBean.getContent());
                    videoLookView.show();
                }
            }

            @Override
            public void onReadMessage(ChatMessageBean messageBean) {
                WidgetLog.INSTANCE.i("[聊天]: 消息已读回调，messageId=" + messageBean.getMsgId());
                // Each message that the panel marks as read is reported to the server on its own.
                IMHelper.getInstance().requestReadState(Arrays.asList(messageBean.getMsgId()));
            }

            @Override
            public void onScreenshot() {
                // Fallback task keyed by viewId: if no frame arrives within 1500 ms, it shows a
                // failure toast and ends the screenshot with an empty result. screenshotSuccess
                // cancels it through the same id.
                NativeHelper.getInstance().runTask(viewId, () -> {
                    NativeViewConfigManage.getInstance().showToast(context, "截图失败");
                    chatView.onScreenshotResult("");
                    NativeHelper.getInstance().cancelTask(viewId);
                }, 1500);
                // The Unity frame is captured on the GL thread; the result comes back through
                // screenshotSuccess.
                NativeHelper.getInstance().runGLThread(() -> {
                    if (screenshotCallback != null) {
                        screenshotCallback.onScreenshot(viewId);
                    }
                });
            }

            @Override
            public void onRequestPermission() {
                // Microphone permission is asked from the host on the GL thread.
                NativeHelper.getInstance().runGLThread(() -> {
                    if (callback != null) {
                        callback.onRequestPermission("android.permission.RECORD_AUDIO");
                    }
                });
            }

            @Override
            public void onSendMessage(ChatMessageBean messageBean) {

                // Learning info is attached before any queueing, so a delayed message still
                // carries it when it is finally sent.
                if (messageBean != null && chatDataBean != null) {
                    messageBean.setLearningInfo(chatDataBean.getExtraInfo());
                }
                // The AI session is told about the send right away, even when the message itself
                // waits for code.
                if (isAiTeacherIdentity && messageBean != null && messageBean.isSender()) {
                    aiSessionManager.onUserSendMessage();
                }
                // Delayed messages return here and are later sent by flushAllAiCodeMessages.
                if (shouldDelaySendForAiCode(messageBean)) {
                    enqueueSendWithAiCode(messageBean);
                    return;
                }
                // 发送前先结束未完成的 AI 流
                aiFlowManager.terminateUnfinishedAiFlowsBeforeSend(isAiTeacherIdentity);
                // Direct path for messages that need no code: any unfinished AI stream has already
                // been ended above.
                IMHelper.getInstance().requestSendMessage(messageBean);
            }

            @Override
            public void onTtsPlay(ChatMessageBean messageBean, boolean isSelected) {
                aiTtsManager.handleTtsPlay(messageBean, isSelected);
            }
        });

        chatView.setHTAudioMediaBridge(UnityAudioMediaBridge.getInstance().getBindMediaBridge());
    }

    private void initOther(Context context) {
        IMHelper.getInstance().init(context);
        IMHelper.getInstance().setIMRequestCallback(new IMRequestCallback() {
            @Override
            public void onHistoryMessage(boolean isMore, List<ChatMessageBean> list) {
                if (chatView != null) {
                    // A "more" page is appended to older history; otherwise the whole history list
                    // is replaced.
                    if (isMore) {
                        chatView.addHistoryMessages(list);
                    } else {
                        chatView.setHistoryMessages(list);
                    }
                }
            }

            @Override
            public void onUpdateReadState(List<String> list) {
                if (chatView != null)
                    chatView.updateReadState(list);
            }

            @Override
            public void onUpdateSendState(String messageId, boolean isSuccess, boolean sensitive) {
                if (chatView != null)
                    chatView.updateSendState(messageId, sensitive, isSuccess);
            }
        });

        WidgetLog.INSTANCE.i("[聊天]: IMMessageHelper 创建 HTMessagesCallback");
        IMMessageHelper.getHelper().addHTMessagesCallback(new HTMessagesCallback() {

            @Override
            public void receiveCallChat(long messageId, String callChannel, int callType) {
                // CALL_TYPE_VOICE starts an audio call and CALL_TYPE_VIDEO a video call. Other values are ignored.
                if (callType == HTMessagesCallback.CALL_TYPE_VOICE) {
                    // Voice and video branches differ only in the call type passed on.
                    // chatDataBean is read without a null check, so setTeacherInfo must have run.
                    WidgetLog.INSTANCE.i("[连麦]: 收到语音连麦消息，messageId=" + messageId);
                    if (callManage != null) {
                        callManage.receiveCall(NativeHelper.getInstance().getActivity(), messageId, chatDataBean.teacherName,
                                chatDataBean.teacherAvatar, chatDataBean.teacherId, callChannel, CallManage.CallType.AUDIO);
                    }
                } else if (callType == HTMessagesCallback.CALL_TYPE_VIDEO) {
                    WidgetLog.INSTANCE.i("[连麦]: 收到视频连麦消息，messageId=" + messageId);
                    if (callManage != null) {
                        callManage.receiveCall(NativeHelper.getInstance().getActivity(), messageId, chatDataBean.teacherName,
                                chatDataBean.teacherAvatar, chatDataBean.teacherId, callChannel, CallManage.CallType.VIDEO);
                    }
                }
            }

            @Override
            public void receiveCancelCall(long messageId, int status, int callType) {
                WidgetLog.INSTANCE.i("[连麦]: 收到取消连麦消息，type = " + callType + ",messageId=" + messageId);
                if (callManage != null) {
                    // A cancel is ignored unless a call is currently in progress.
                    if (!callManage.isCallInProgress()) {
                        WidgetLog.INSTANCE.i("[连麦] 当前不在通话流程中，忽略取消消息");
                        return;
                    }
                    callManage.receiveCancel(status);
                }
            }

            @Override
            public void receiveChatMessage(ChatMessageBean messageBean) {
                WidgetLog.INSTANCE
                        .i("[聊天]: 收到消息，messageId=" + messageBean.getMsgId()
                                + ",isStrong=" + messageBean.isStrong() + ",type=" + messageBean.getMessageType() +",content="+ messageBean.getContent());
                // Under AI identity, a text message with flow status 1 and a message id goes only
                // to the flow manager and is added to neither view.
                if (isAiTeacherIdentity && messageBean.getMessageType() == ChatMessageType.TXT
                        && messageBean.getFlowStatus() == 1
                        && !TextUtils.isEmpty(messageBean.getMsgId())) {
                    aiFlowManager.handleAiFlowPrenotify(messageBean.getMsgId());
                    return;
                }
                // Every other message is shown in the panel and also passed to the entry view.
                if (chatView != null)
                    chatView.receiveMessage(messageBean);
                if (assistView != null)
                    assistView.receiveMessage(messageBean);
            }

            @Override
            public void receiveRecallMessage(String messageId) {
                if (chatView != null)
                    chatView.recallMessage(messageId);
            }

            @Override
            public void receiveScreenshots(long messageId) {
                // Storing the id makes the next screenshotSuccess upload the image for this
                // message instead of opening the preview; this path sets no 1500 ms fallback.
                screenshotMessageId = messageId;
                NativeHelper.getInstance().runGLThread(() -> {
                    if (screenshotCallback != null) {
                        screenshotCallback.onScreenshot(viewId);
                    }
                });
            }

            @Override
            public void receiveSwitchTeacher() {
                WidgetLog.INSTANCE.i("[聊天]: 收到 CMD switch_teacher，切回 teacher 身份");
                // The resulting identity depends on the server reply and may stay AI.
                requestIdentityWhenSwitchTeacher();
            }
        });
    }

    public void screenshotSuccess(Bitmap bitmap) {
        // Cancels the failure fallback that onScreenshot scheduled under viewId.
        NativeHelper.getInstance().cancelTask(viewId);
        // The output bitmap has the size of the panel's window view, and all layers are drawn onto
        // it.
        FrameLayout viewGroup = chatView.getWindowView();
        Bitmap screenshotTotal = Bitmap.createBitmap(viewGroup.getWidth(), viewGroup.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshotTotal);

        // The Unity frame is the bottom layer at 0,0 and is recycled once drawn, so callers must
        // not reuse it.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
        }
        // Children are drawn in child order, so later views end up on top. The Unity player is
        // skipped because its content is already in the frame.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            // 过滤 UnityPlayer
            if (view == null || view.getVisibility() != View.VISIBLE
                    || view == NativeHelper.getInstance().getUnityPlayer())
                continue;

            if (view instanceof VideoLookView) {
                drawVideoViewBitmap((VideoLookView) view, canvas);
            } else if (view instanceof IMChatView) {
                // The chat panel appears only in a remotely requested screenshot; a screenshot the
                // user starts leaves the panel out.
                if (screenshotMessageId > 0) {
                    drawViewBitmap(view, canvas);
                }
            } else {
                drawViewBitmap(view, canvas);
            }
        }

        // screenshotMessageId is reset to 0, so the next user-started screenshot goes to the preview again.
        if (screenshotMessageId > 0) {
            // Remote request: the image is sent for that message and the id is cleared.
            IMHelper.getInstance().requestScreenshots(screenshotMessageId, 0, screenshotTotal);
            screenshotMessageId = 0;
        } else {
            // User-started screenshot: a preview opens, and cancelling it ends the panel's
            // screenshot with an empty result while sending passes on the chosen content.
            IMScreenshotImageView imScreenshotImageView = new IMScreenshotImageView(chatView.getContext());
            imScreenshotImageView.loadImage(screenshotTotal, new OnIMImageListener() {
                @Override
                public void onCancel() {
                    chatView.onScreenshotResult("");
                }

                @Override
                public void onSned(String content) {
                    chatView.onScreenshotResult(content);
                }
            });
        }
    }

    private void drawViewBitmap(View view, Canvas canvas) {

        // Each view is rendered into its own bitmap and placed at its on-screen location. A view
        // with zero width or height makes Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        canvas.drawBitmap(bitmap, location[0], location[1], null);
        bitmap.recycle();
    }

    private void drawVideoViewBitmap(VideoLookView viewVideo, Canvas canvas) {
        // Below Android N (API 24), video views are left out of the screenshot entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        // The video frame is grabbed and drawn at the content offset, and then the view itself is
        // drawn over it for its controls.
        viewVideo.screenshot();
        if (viewVideo.getScreenshot() != null) {
            canvas.drawBitmap(viewVideo.getScreenshot(), viewVideo.getContentLeft(), viewVideo.getContentTop(), null);
        }
        drawViewBitmap(viewVideo, canvas);
    }

    public void showOnboardingGuide() {
        if (assistView != null) {
            // post defers the guide to the view's message queue, so it runs after pending layout.
            assistView.post(() -> assistView.showOnboardingGuide());
        }
    }

    public void hideOnboardingGuide() {
        if (assistView != null) {
            assistView.hideOnboardingGuide();
        }
    }

    public void destroy() {
        // The socket and network callback are closed first, so no late events reach views that are
        // being released.
        aiWsClient.disconnect();
        unregisterNetworkCallback();
        cancelAllPendingTasks();
        if (callManage != null) {
            callManage.release();
            callManage = null;
        }
        if (assistView != null) {
            assistView.release();
        }
        if (chatView != null) {
            chatView.release();
        }
        // Runs last, so no IM event arrives after the views are released.
        IMMessageHelper.getHelper().removeAllCallback();
    }

    /**
     * 取消所有与当前 ChatViewHelp 相关的待执行异步任务，
     * 避免 destroy 后还有延迟的 getCurrentCode / TTS / sessionId 等回调继续执行。
     */
    private void cancelAllPendingTasks() {
        // 取消全局级 task（aiCodeTimeout 等）
        NativeHelper.getInstance().cancelAll();
        // 停止所有 TTS 播放
        aiTtsManager.stopAllTts();
        // 清除 AI code 超时. The request ends with it, so the next queued message asks again.
        aiCodeTimeoutTaskId = "";
        // The queue itself is not emptied; messages still in it go out with the code from the next
        // request.
        requestingAiCode = false;
        // 委托给子 Manager 清理各自状态
        aiSessionManager.clearPendingTaskState();
        aiFlowManager.clearPendingTaskState();
        aiTtsManager.clearPendingTaskState();
    }

    // --- AI WebSocket ---

    private final AiChatWebSocketClient aiWsClient = new AiChatWebSocketClient();
    /**
     * Null until setTeacherInfo; updateAiWsConnection, refreshAiIdentity, scoring and
     * onSendMessage check it before use.
     */
    private ChatDataBean chatDataBean;

}
