/*
 * Shows a draggable floating chat panel made of a title bar, a message list, an input bar, an
 * offline banner and a short-lived tips strip, and passes events between these parts and the host.
 * User actions from the input and message sub-views come back through anonymous listeners. Each
 * one either adds a local message bean to the list or forwards the event to OnIMChatListener,
 * OnAiActionListener or the native tracking callback. Host calls go the other way, pushing
 * history, incoming messages, send and read results and teacher state into the sub-views. Audio
 * playback runs through a shared WidgetMediaBridge under this view's tag, with currClickMsgId
 * tying the bridge's status reports to one message. show() attaches a keyboard listener that lifts
 * the panel, and hide() and release() detach it.
 */
package com.garvabex.widget.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaItem;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnAiActionListener;
import com.garvabex.widget.im.listener.OnChatInputListener;
import com.garvabex.widget.im.listener.OnChatMessageListener;
import com.garvabex.widget.im.listener.OnChatTitleListener;
import com.garvabex.widget.im.listener.OnIMChatListener;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.util.KeyboardManage;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMChatView extends BaseFloatView implements BaseIMChatView {
    /**
     * TAG is both the media item's name and the key passed to every bridge call, so loads, pauses
     * and removal all address this view's item.
     */
    private final String TAG = "IMChatView";
    private IMChatTitleView titleView;
    private IMChatMessageView messageView;
    private IMChatInputView inputView;
    private OffLineView offLineView;
    private LinearLayout imTipsView;
    private WidgetMediaBridge mediaBridge;
    private OnIMChatListener listener;
    private UnreadNumListener unreadNumListener;
    private KeyboardManage keyboardManage;
    private boolean teacherOnline = true;
    private OnAiActionListener aiActionListener;
    /**
     * Id of the audio message whose playback was last requested from this view; empty means none.
     * It is cleared by show, hide, a second click while playing, or a bridge start whose URL does
     * not match the message.
     */
    private String currClickMsgId;
    private String aiTipUserId = "";
    private String aiTipTeacherId = "";
    /**
     * These copies turn a null id into "", while setAiTipMeta forwards the raw arguments to the
     * message view; -1 stays until setAiTipMeta is called.
     */
    private int aiTipSubjectId = -1;
    /**
     * The AI tip is visible only when this flag and both session flags below are true and the
     * panel is showing; updateAiTipVisibility applies that rule.
     */
    private boolean isAiIdentity = false;
    private boolean aiSessionInfoReceived = false;
    private boolean aiTipEligibleBySession = false;
    private boolean isChangeKeyboard = false; //是否修改了键盘位置 防止多次判断需要改变位置
    /**
     * Saved when the keyboard opens so the close handler adds back exactly the amount that was
     * subtracted.
     */
    private int keyboardHeight = 0;

    public IMChatView(Context context) {
        super(context);
    }

    public IMChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void addContentView(ViewGroup root) {
        // The layout must be inflated first, because every wrapper built below looks up its root
        // by id in it.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_im_chat, root);
        setCardElevation(getPx(R.dimen.w_chat_view_elevation), getPx(R.dimen.w_chat_view_radius));
        setEnableDrag(true);

        titleView = new IMChatTitleView(findViewById(R.id.view_chat_title));
        messageView = new IMChatMessageView(findViewById(R.id.view_chat_message));
        inputView = new IMChatInputView(findViewById(R.id.view_chat_input));
        // setAiIdentity skips the input view while it is null, so an identity set before the
        // layout existed is applied here.
        inputView.setSendTeacherVisible(isAiIdentity);
        offLineView = new OffLineView(findViewById(R.id.view_offline_tip));
        imTipsView = findViewById(R.id.view_tips);

        // 绑定老师状态提示控件
        teacherOnlineTipView = findViewById(R.id.view_teacher_online_tip);
        tvTeacherOnlineTip = findViewById(R.id.tv_teacher_online_tip);

        TypefaceUtils.setFontWeight(tvTeacherOnlineTip, 500);

        // If the container exists, only it is hidden; otherwise the bare text view is hidden.
        // showTeacherOnlineTipOnce picks its target with the same fallback.
        if (teacherOnlineTipView != null) {
            teacherOnlineTipView.setVisibility(GONE);
        } else if (tvTeacherOnlineTip != null) {
            tvTeacherOnlineTip.setVisibility(GONE);
        }

        titleView.setOnChatTitleListener(new OnChatTitleListener() {
            @Override
            public void closeChatView() {
                hide();
            }
        });

        // A tap on the tip inserts a local assistant reply; a non-tap call only informs
        // aiActionListener. The listener hears yes or no in both cases.
        messageView.setOnAiTipActionListener(new IMChatMessageView.OnAiTipActionListener() {
            @Override
            public void onYes(boolean fromUserClick) {
                if (fromUserClick) {
                    insertAiAssistantTip("好的，请描述一下你在本关遇到的问题吧");
                }
                if (aiActionListener != null) {
                    aiActionListener.onAiTipAction(true);
                }
            }

            @Override
            public void onNo(boolean fromUserClick) {
                if (fromUserClick) {
                    insertAiAssistantTip("告诉我你遇到的问题吧～");
                }
                if (aiActionListener != null) {
                    aiActionListener.onAiTipAction(false);
                }
            }
        });

        inputView.setOnChatInputListener(new OnChatInputListener() {
            @Override
            public void onScreenshot() {
                if (listener != null) {
                    listener.onScreenshot();
                }
            }

            @Override
            public void onRequestRecordPermission() {
                if (listener != null) {
                    listener.onRequestPermission();
                }
            }

            @Override
            public void onSendMessage(ChatMessageType type, String content, int duration) {
                // The bean is added to the list before the host sends it. Its id is the current
                // epoch milliseconds as text, and updateSendState later finds this bean by that
                // id.
                ChatMessageBean msgItem = new ChatMessageBean();
                msgItem.setSendState(2);
                msgItem.setMsgId(String.valueOf(System.currentTimeMillis()));
                msgItem.setSender(true);
                msgItem.setMessageType(type);
                msgItem.setContent(content);
                msgItem.setDuration(duration);
                long nowMs = System.currentTimeMillis();
                // msgTime holds whole seconds and msgTimeMs the exact milliseconds, e.g. nowMs
                // 12345678 gives msgTime 12345 and msgTimeMs 12345678.
                msgItem.setMsgTime((int) (nowMs / 1000));
                msgItem.setMsgTimeMs(nowMs);

                messageView.addMessage(msgItem);
                if (listener != null) {
                    listener.onSendMessage(msgItem);
                }
            }

            @Override
            public void onSendUserNote() {
                sendUserNoteInternal();
            }

            @Override
            public void onSendNewQuestion() {
                if (aiActionListener != null) {
                    aiActionListener.onAiNewQuestion("");
                }
            }

            @Override
            public void onTrackEvent(String eventName, String jsonData) {
                if (nativeViewCallback != null) {
                    nativeViewCallback.onTrackEvent(eventName, jsonData);
                }
            }
        });
        messageView.setOnChatMessageListener(new OnChatMessageListener() {
            @Override
            public void onClickMessage(ChatMessageBean msg) {
                if (msg == null) {
                    return;
                }
                // Read reports go only for incoming messages whose read status is not 1, and only
                // when a host listener is set.
                if (listener != null) {
                    listener.onClickMessage(msg);
                    if (!msg.isSender()) {
                        if (msg.getReadStatus() != 1) {
                            listener.onReadMessage(msg);
                        }
                    }
                }
                // Audio clicks toggle playback. With nothing current, the message is loaded.
                // Clicking the current message while the bridge plays clears the id and pauses.
                // Clicking another message, or the current one after it stopped, resets the old
                // icon and loads the new content.
                if (msg.getMessageType() == ChatMessageType.AUDIO) {
                    if (mediaBridge == null) {
                        return;
                    }
                    String msgId = msg.getMsgId();
                    if (!TextUtils.isEmpty(currClickMsgId)) {
                        updatePlayState(currClickMsgId, false);
                        if (msgId.equals(currClickMsgId) && mediaBridge.isPlaying(TAG)) {
                            currClickMsgId = "";
                            mediaBridge.pause(TAG, true);
                        } else {
                            currClickMsgId = msgId;
                            mediaBridge.loadMedia(TAG, msg.getContent());
                        }
                    } else {
                        currClickMsgId = msgId;
                        mediaBridge.loadMedia(TAG, msg.getContent());
                    }
                }
            }

            @Override
            public void onResendMessage(ChatMessageBean item) {
                // A sensitive message is not sent to the host again; it goes back through
                // updateSendState, which shows the blocked-message strip again.
                if (item.isSensitive()) {
                    updateSendState(item.getMsgId(), item.isSensitive(), true);
                } else {
                    if (listener != null) {
                        listener.onSendMessage(item);
                    }
                }
            }

            @Override
            public void updateUnreadNum(int unreadNum, boolean isCurrVisible) {
                if (unreadNumListener != null) {
                    unreadNumListener.updateUnreadNum(unreadNum, isCurrVisible);
                }
            }

            @Override
            public void recallSuccess(ChatMessageBean messageBean) {
                // Recalling any audio message pauses whatever this view's bridge item is playing,
                // not only that message.
                if (messageBean != null && messageBean.getMessageType() == ChatMessageType.AUDIO) {
                    if (mediaBridge != null) {
                        mediaBridge.pause(TAG, true);
                    }
                }
            }

            @Override
            public void onLoadMoreMessage() {
                if (listener != null) {
                    listener.onLoadMessage();
                }
            }

            @Override
            public void onShowQuickReply(ChatMessageBean messageBean) {
                if (inputView != null) {
                    inputView.showQuickReply(messageBean, true);
                }
            }

            @Override
            public void onTrackEvent(String eventName, String jsonData) {
                if (nativeViewCallback != null) {
                    nativeViewCallback.onTrackEvent(eventName, jsonData);
                }
            }

            @Override
            public void onTtsPlay(ChatMessageBean msg, boolean isPlay) {
                if (listener != null) {
                    listener.onTtsPlay(msg, isPlay);
                }
            }
        });
        //软键盘
        Window window = ((Activity) getContext()).getWindow();
        keyboardManage = new KeyboardManage(window);
    }

    public interface UnreadNumListener {
        void updateUnreadNum(int unreadNum, boolean isCurrVisible);
    }

    public void sendUserNote() {
        sendUserNoteInternal();
    }

    /**
     * Builds a fixed-text message flagged with userNote=true in extra, adds it locally and hands
     * it to the host. Unlike onSendMessage, it leaves msgTimeMs unset.
     */
    private void sendUserNoteInternal() {
        ChatMessageBean msgItem = new ChatMessageBean();
        msgItem.setSendState(2);
        msgItem.setMsgId(String.valueOf(System.currentTimeMillis()));
        msgItem.setSender(true);
        msgItem.setMessageType(ChatMessageType.TXT);
        msgItem.setContent("老师上线请找我");
        msgItem.setMsgTime((int) (System.currentTimeMillis() / 1000));
        // extra may already exist on a new bean, so it is created only when null to avoid
        // replacing any entries.
        if (msgItem.extra == null) {
            msgItem.extra = new HashMap<>();
        }
        msgItem.extra.put("userNote", true);
        messageView.addMessage(msgItem);
        if (listener != null) {
            listener.onSendMessage(msgItem);
        }
    }

    /**
     * Adds an incoming-style assistant bubble that exists only locally: it is never passed to the
     * host listener, and read status 1 is set up front. EXTRA_SIMPLE_TEXT_ONLY is the flag read by
     * the assistant holder.
     */
    private void insertAiAssistantTip(String text) {
        if (messageView == null || TextUtils.isEmpty(text)) return;
        ChatMessageBean msgItem = new ChatMessageBean();
        if (msgItem.extra == null) {
            msgItem.extra = new HashMap<>();
        }
        msgItem.extra.put(AiAssistantHolder.EXTRA_SIMPLE_TEXT_ONLY, true);
        msgItem.setSendState(0);
        msgItem.setMsgId(String.valueOf(System.currentTimeMillis()));
        msgItem.setSender(false);
        msgItem.setReadStatus(1);
        msgItem.setMessageType(ChatMessageType.AI_ASSISTANT);
        msgItem.setContent(text);
        msgItem.setMsgTime((int) (System.currentTimeMillis() / 1000));
        messageView.addMessage(msgItem);
    }

    /**
     * Keeps the listener for tip answers and new-question taps and hands it to the message view
     * only if that view already exists.
     */
    public void setOnAiActionListener(OnAiActionListener listener) {
        this.aiActionListener = listener;
        if (messageView != null) {
            messageView.setOnAiActionListener(listener);
        }
    }

    /**
     * Stores the ids here with null turned into "", and passes them to the message view if it
     * exists.
     */
    public void setAiTipMeta(String userId, String teacherId, int subjectId) {
        this.aiTipUserId = userId != null ? userId : "";
        this.aiTipTeacherId = teacherId != null ? teacherId : "";
        this.aiTipSubjectId = subjectId;
        if (messageView != null) {
            messageView.setAiTipMeta(userId, teacherId, subjectId);
        }
    }

    /**
     * Updates the input bar's "send teacher" control and re-evaluates the AI tip, since identity
     * is one of its conditions.
     */
    public void setAiIdentity(boolean aiIdentity) {
        this.isAiIdentity = aiIdentity;
        if (inputView != null) {
            inputView.setSendTeacherVisible(aiIdentity);
        }
        updateAiTipVisibility();
    }

    /**
     * Both session flags must be true, along with identity and visibility, for the tip to show.
     */
    public void setAiTipSessionState(boolean hasAiSessionInfo, boolean hasValidSession) {
        this.aiSessionInfoReceived = hasAiSessionInfo;
        this.aiTipEligibleBySession = hasValidSession;
        updateAiTipVisibility();
    }

    public void setNewQuestionEnabled(boolean enabled) {
        if (inputView != null) {
            inputView.setNewQuestionEnabled(enabled);
        }
    }

    @Override
    public void show() {
        // Clearing the current audio id means a stale click from an earlier session cannot match
        // bridge status updates. The scroll is posted so it runs after the shown panel has been
        // laid out.
        super.show();
        currClickMsgId = "";
        post(() -> {
            if (messageView != null) messageView.scrollToBottom();
        });
        // Without a keyboard manager (for example after release), the AI tip refresh and the
        // keyboard listener are both skipped.
        if (keyboardManage == null) {
            WidgetLog.INSTANCE.e("keyboardManage is null");
            return;
        }
        updateAiTipVisibility();
        // The listener is attached on every show and detached in hide, so only one keyboard hook
        // is live while visible.
        keyboardManage.attached(new KeyboardManage.KeyboardStateListener() {

            @Override
            public void onKeyboardOpened(int keyboardHeigh) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                if (params == null) {
                    return;
                }
                // A view already shifted for the keyboard is left as it is, so a second open event
                // does not stack another shift.
                if (isChangeKeyboard) {
                    return;
                }
                keyboardHeight = keyboardHeigh;
                isChangeKeyboard = true;
                // The panel is raised by moving its top margin up by the keyboard height:
                // topMargin 600 with a 400 px keyboard becomes 200, and closing adds 400 back to
                // give 600.
                params.topMargin = params.topMargin - keyboardHeight;
                rootView.setLayoutParams(params);
            }

            @Override
            public void onKeyboardClosed() {
                // The margin is restored only if an open event actually shifted it; otherwise only
                // the flag is reset.
                if (isChangeKeyboard) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                    if (params == null) {
                        return;
                    }
                    if ((getGravity() & Gravity.BOTTOM) == Gravity.BOTTOM) {
                        params.topMargin = params.topMargin + keyboardHeight;
                    } else {
                        params.topMargin = params.topMargin + keyboardHeight;
                    }
                    rootView.setLayoutParams(params);
                }
                isChangeKeyboard = false;
            }
        });
    }

    @Override
    public void hide() {
        // Visibility is read before super.hide() so the check reflects whether the panel was
        // showing when hide was called.
        boolean wasShow = isShow();
        super.hide();
        // The cleanup below runs only if the view was showing before super.hide().
        if (!wasShow) {
            return;
        }
        // Stops audio, clears the current audio id, resets the input bar and detaches the keyboard
        // listener so nothing keeps running while hidden.
        updateAiTipVisibility();
        if (mediaBridge != null) {
            mediaBridge.pause(TAG, true);
        }
        currClickMsgId = "";
        if (inputView != null) {
            inputView.resetView();
        }
        if (keyboardManage != null) {
            keyboardManage.detached();
        }
    }

    @Override
    public void setHTAudioMediaBridge(WidgetMediaBridge mediaBridge) {
        // Registering chatItem routes the bridge's status changes to its updateMediaStatus, which
        // drives the play icons.
        this.mediaBridge = mediaBridge;
        if (mediaBridge != null) {
            mediaBridge.addMediaItem(chatItem);
        }
    }

    @Override
    public void release() {
        // Clears the playing icon, unregisters by TAG and drops both the bridge and keyboard
        // manager; a later show() logs an error and skips keyboard wiring.
        super.release();
        if (mediaBridge != null) {
            updatePlayState(currClickMsgId, false);
            mediaBridge.removeMediaItem(TAG);
            mediaBridge = null;
        }
        if (keyboardManage != null) {
            keyboardManage.detached();
            keyboardManage = null;
        }
    }

    public void setOnIMChatListener(OnIMChatListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a bean straight to the list with no host callback and no send-state handling.
     */
    public void debugAddLocalMessage(ChatMessageBean msg) {
        if (msg == null) return;
        if (messageView != null) {
            messageView.addMessage(msg);
        }
    }

    public boolean isLatestSplitBarSameTitle(String title) {
        return messageView != null && messageView.isLatestSplitBarSameTitle(title);
    }

    @Override
    public void setHistoryMessages(List<ChatMessageBean> messages) {
        if (messageView != null) {
            messageView.setMessages(messages);
        }
        if (messages!=null && !messages.isEmpty()){
            ChatMessageBean messageBean = messages.get(0);
            if (messageBean != null && messageBean.hasPreReplyList()) {
                inputView.showQuickReply(messageBean, true);
            }
        }
    }

    @Override
    public void addHistoryMessages(List<ChatMessageBean> messages) {
        if (messageView != null) {
            messageView.addMessages(messages);
        }
    }

    @Override
    public void receiveMessage(ChatMessageBean message) {
        if (messageView != null) {
            messageView.addMessage(message);
            // Quick replies appear when the message has a pre-reply list, unless the panel is
            // showing and unexplored messages exist; otherwise the bar is hidden. For example, a
            // hidden panel always shows them, and a visible panel with unexplored messages hides
            // them.
            if (message.hasPreReplyList() && !(messageView.hasUnExploreMessage() && isShow())) {
                inputView.showQuickReply(message, true);
            } else {
                inputView.hideQuickReply();
            }
        }
        // Only TXT and AI_ASSISTANT messages received while the panel is showing are reported as
        // read right away.
        if (listener != null && isShow()) {
            if (message.getMessageType() == ChatMessageType.TXT || message.getMessageType() == ChatMessageType.AI_ASSISTANT) {
                listener.onReadMessage(message);
            }
        }
    }

    @Override
    public List<String> getUnreadMessages(ChatMessageType messageType) {
        if (messageView == null) {
            // Returns an immutable empty list when the layout has not been built yet.
            return Collections.emptyList();
        }
        return messageView.getUnreadMessages(messageType);
    }

    @Override
    public ChatMessageBean getMessage(String msgId) {
        if (messageView == null || TextUtils.isEmpty(msgId)) {
            return null;
        }
        return messageView.getMessage(msgId);
    }

    public boolean updateAiAssistant(String msgId, String text, String aiState, boolean showLeaveMsg, boolean append) {
        // Returns whether the message view found and updated the message. A reply that reaches the
        // done state while the panel is hidden is marked unread so it still counts toward the
        // badge.
        boolean updated = messageView != null && messageView.updateAiAssistant(msgId, text, aiState, showLeaveMsg, append);
        if (updated && !isShow() && AiAssistantHolder.AI_STATE_DONE.equals(aiState) && messageView != null) {
            messageView.markMessageAsUnread(msgId);
        }
        return updated;
    }

    public boolean setAiAssistantBottomLoading(String msgId, boolean loading) {
        return messageView != null && messageView.setAiAssistantBottomLoading(msgId, loading);
    }

    public boolean updateAiAssistantPlayState(String msgId, String playState) {
        return messageView != null && messageView.updateAiAssistantPlayState(msgId, playState);
    }

    public boolean updateTtsPlayState(String msgId, String playState) {
        return messageView != null && messageView.updateTtsPlayState(msgId, playState);
    }

    @Override
    public void updateSendState(String msgId, boolean isSensitive, boolean isSuccess) {
        // Empty ids and a missing message view end the call before any state change or tracking
        // event.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        if (messageView == null) {
            return;
        }
        if (isSensitive) {
            // While the strip is already visible, a further sensitive result is dropped entirely:
            // no state change and no tracking event.
            if (imTipsView.getVisibility() == VISIBLE) {
                return;
            }
            messageView.updateSendState(msgId, isSuccess, isSensitive);
            imTipsView.setVisibility(VISIBLE);
            // The strip hides itself after 2000 ms; the null check covers a field cleared before
            // the delay runs.
            imTipsView.postDelayed(() -> {
                if (imTipsView != null) {
                    imTipsView.setVisibility(GONE);
                }
            }, 2000);
        } else {
            // The input text is cleared on any non-sensitive result, success or failure.
            inputView.setInputText("");
            messageView.updateSendState(msgId, isSuccess, isSensitive);
        }
        Map<String, Object> data = new HashMap<>();
        // is_success is true only for a successful, non-blocked send. Sensitive gives reason
        // "interception", and failure without sensitivity gives "network". For example,
        // isSensitive=false and isSuccess=false produce is_success=false with reason=network.
        data.put("is_success", isSuccess && !isSensitive);
        if (isSensitive) {
            data.put("reason", "interception");
        } else if (!isSuccess){
            data.put("reason", "network");
        }
        if (nativeViewCallback != null) {
            nativeViewCallback.onTrackEvent("learning_assist_IM_sendMessage", IMUtils.toJson(data));
        }
    }

    public void recallMessage(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        if (messageView == null) {
            return;
        }
        messageView.recallMessage(msgId);
    }

    /**
     * Empty ids are ignored, so calls made after currClickMsgId was cleared do nothing.
     */
    private void updatePlayState(String msgId, boolean isPlaying) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        if (messageView == null) {
            return;
        }
        messageView.updatePlayState(msgId, isPlaying);
    }

    @Override
    public void updateReadState(List<String> msgIdList) {
        if (messageView != null) {
            messageView.updateReadState(msgIdList);
        }
    }

    @Override
    public void setTeacherInfo(String name, String avatarUrl) {
        if (titleView != null) {
            titleView.setTeacherInfo(name, avatarUrl);
        }
        if (messageView != null) {
            messageView.setTeacherInfo(name);
        }
        // 同步更新老师状态提示文案（控件为空则忽略）
        if (tvTeacherOnlineTip != null && !TextUtils.isEmpty(name)) {
            tvTeacherOnlineTip.setText(
                    getResources().getString(R.string.w_im_teacher_online_tip_format, name)
            );
        }
    }

    // 老师上线提示相关控件
    private View teacherOnlineTipView;
    private TextView tvTeacherOnlineTip;
    private Runnable teacherOnlineTipHideRunnable;

    /**
     * 展示“老师上线”提示（带渐显效果），3秒后自动隐藏。
     *
     * 使用说明：
     * - 该提示只做 UI 层的轻量展示，不负责业务含义与触发条件；是否调用由上层决定。
     * - 如果提示控件未初始化，内部会直接跳过。
     */
    public void showTeacherOnlineTipOnce() {
        // Uses the same container-then-text fallback as addContentView; if neither view exists,
        // nothing is shown.
        View tipView = teacherOnlineTipView != null ? teacherOnlineTipView : tvTeacherOnlineTip;
        if (tipView == null) {
            return;
        }

        // Cancelling the pending hide lets a repeated call restart the full 3000 ms, instead of an
        // older hide cutting the new display short.
        if (teacherOnlineTipHideRunnable != null) {
            tipView.removeCallbacks(teacherOnlineTipHideRunnable);
        }

        // Any running fade is stopped so the alpha starts from 0 for this fade-in.
        tipView.clearAnimation();
        tipView.animate().cancel();
        tipView.setVisibility(VISIBLE);
        tipView.setAlpha(0f);
        tipView.animate()
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The target is looked up again when the runnable runs. After the 200 ms fade-out the view
        // is set to GONE and its alpha reset to 1.
        teacherOnlineTipHideRunnable = () -> {
            View targetView = teacherOnlineTipView != null ? teacherOnlineTipView : tvTeacherOnlineTip;
            if (targetView == null) {
                return;
            }
            targetView.animate().cancel();
            targetView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        targetView.setVisibility(GONE);
                        targetView.setAlpha(1f);
                    })
                    .start();
        };
        tipView.postDelayed(teacherOnlineTipHideRunnable, 3000);
    }

    public void setTeacherAvatarRes(int avatarRes) {
        if (titleView != null) {
            titleView.setTeacherAvatarRes(avatarRes);
        }
    }

    /**
     * Changes only the displayed name in the title and message views; the avatar is left alone.
     */
    public void setTeacherDisplayName(String name) {
        if (titleView != null) {
            titleView.setTeacherName(name);
        }
        if (messageView != null) {
            messageView.setTeacherInfo(name);
        }
    }

    @Override
    public void updateOnlineState(boolean isOnline) {
        teacherOnline = isOnline;
        if (titleView != null) {
            titleView.updateOnlineState(isOnline);
        }
        if (offLineView != null) {
            // Going online always hides the banner. Going offline shows it only while the panel is
            // hidden, so a visible panel keeps the banner as it was until it is next updated while
            // hidden or online.
            if (isOnline || !isShow()) {
                offLineView.setVisibility(isOnline ? GONE : VISIBLE);
            }
        }
    }

    /**
     * Called from setAiIdentity, setAiTipSessionState, show and hide; all four conditions must
     * hold at once.
     */
    private void updateAiTipVisibility() {
        if (messageView == null) {
            return;
        }
        boolean show = isAiIdentity && isShow() && aiSessionInfoReceived && aiTipEligibleBySession;
        messageView.setAiTipVisible(show);
    }

    @Override
    public void onPermissionResult(boolean isSuccess) {
        if (inputView != null) {
            inputView.onRecordPermissionResult(isSuccess);
        }
    }

    @Override
    public void onScreenshotResult(String url) {
        if (inputView != null) {
            inputView.onScreenshotResult(url);
        }
    }

    public void setUnreadNumListener(UnreadNumListener listener) {
        this.unreadNumListener = listener;
    }

    public void setCallState(boolean isCalling) {
        if (inputView != null) {
            inputView.setCallState(isCalling);
        }
    }

    /**
     * Bridge status callbacks for this view's audio item; they are ignored when no message is
     * current.
     */
    private WidgetMediaItem chatItem = new DefaultWidgetMediaItem() {
        @Override
        public String getName() {
            return TAG;
        }

        @Override
        public void updateMediaStatus(VideoStatus status) {
            super.updateMediaStatus(status);
            if (TextUtils.isEmpty(currClickMsgId))
                return;
            // On start, the bridge's current URL comes from the UnityAudioMediaBridge singleton
            // rather than the mediaBridge field. If it differs from the current message's content,
            // the clicked message is treated as not playing, so its icon is reset and the id
            // cleared.
            if (status == VideoStatus.STATE_START) {
                String currUrl = UnityAudioMediaBridge.getInstance().getCurrUrl();
                ChatMessageBean bean = getMessage(currClickMsgId);
                String content = bean != null ? bean.getContent() : "";
                if (!TextUtils.equals(currUrl, content)) {
                    updatePlayState(currClickMsgId, false);
                    currClickMsgId = "";
                    return;
                }
                updatePlayState(currClickMsgId, true);
            } else {
                // Any status other than start clears the playing icon but keeps the id, so a
                // second click on the same message reloads it.
                updatePlayState(currClickMsgId, false);
            }
        }
    };

    /**
     * Wraps the offline banner: it starts hidden and its close button hides it again. The empty
     * click listener makes the banner consume taps so they do not reach views beneath it.
     */
    private static class OffLineView {

        private View view;
        private TextView tv_input_offline_tip, btn_input_offline_close;

        public OffLineView(View view) {
            this.view = view;
            setVisibility(GONE);
            tv_input_offline_tip = view.findViewById(R.id.tv_input_offline_tip);
            btn_input_offline_close = view.findViewById(R.id.btn_input_offline_close);
            btn_input_offline_close.setOnClickListener(v -> {
                setVisibility(GONE);
            });
            view.setOnClickListener(v -> {
            });
        }

        /**
         * Both texts are fetched from ViewTextManage each time the banner becomes visible, so they
         * reflect the text source at that moment.
         */
        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
            if (visibility == VISIBLE) {
                if (tv_input_offline_tip != null) {
                    tv_input_offline_tip.setText(ViewTextManage.getInstance().getText("w_im_chat_teacher_offline_tip"));
                }
                if (btn_input_offline_close != null) {
                    btn_input_offline_close.setText(ViewTextManage.getInstance().getText("w_im_chat_teacher_offline_btn"));
                }
            }
        }
    }
}
