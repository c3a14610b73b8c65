/*
 * Keeps a small state machine of NO_MESSAGE, NEW_MESSAGE and STRONG_MESSAGE, driven by
 * updateNewState, receiveMessage and hide; the private setState turns each state into badge,
 * preview and hint visibility. The hint view is created lazily the first time STRONG_MESSAGE is
 * reached, and the listener and teacher type are passed to it then and on every later change.
 * Leaving STRONG_MESSAGE hides the hint, and release frees the hint along with this view. The
 * unread count comes only from updateNewState; receiveMessage changes the preview text but never
 * the count.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnIMChatAssistListener;

/**
 * The floating entry of the chat: the teacher's avatar with the online dot, the unread badge, a
 * preview of the latest message and the onboarding guide. A tap opens the chat. A strong message
 * that arrives while it shows also plays the new-message hint (IMChatNewMsgView) beside it.
 */
public class IMChatAssistView extends BaseFloatView {
    private ImageView ivAvatar;
    private ImageView ivOnlineState;
    private TextView tvUnread;
    private TextView tvMessage;
    private TextView tvGuide;
    private OnIMChatAssistListener listener;
    private IMChatNewMsgView newMsgView;
    /**
     * Apart from this starting value, only setState writes it.
     */
    private AssistWindowState state = AssistWindowState.NO_MESSAGE;
    /**
     * Set only by updateNewState; setState reads it both for the badge text and to decide whether
     * any message state is allowed.
     */
    private int unreadNum;
    private int teacherType;

    public IMChatAssistView(Context context) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_im_chat_assist, viewGroup);
        ivAvatar = findViewById(R.id.iv_assist_avatar);
        ivOnlineState = findViewById(R.id.iv_assist_online_state);
        tvUnread = findViewById(R.id.tv_assist_unread);
        tvMessage = findViewById(R.id.tv_assist_message);
        tvGuide = findViewById(R.id.tv_assist_guide);
        // rootView comes from BaseFloatView, so a tap anywhere on the panel opens the chat.
        rootView.setOnClickListener(v -> {
            if (listener != null) {
                listener.openChatView();
            }
        });
    }

    public void setIMChatAssistListener(OnIMChatAssistListener listener) {
        this.listener = listener;
        // The hint may already exist, so the new listener is passed on as well; if it does not
        // exist yet, setState hands the listener over when it creates the hint.
        if (newMsgView != null) {
            newMsgView.setOnIMChatAssistListener(listener);
        }
    }

    public void setTeacherInfo(String avatarUrl) {
        Glide.with(getContext()).load(avatarUrl)
                .placeholder(R.mipmap.w_ic_teacher_default)
                .error(R.mipmap.w_ic_teacher_default)
                .transform(new CircleCrop()).into(ivAvatar);
    }

    public void setTeacherAvatarRes(int resId) {
        // Clearing first cancels any pending Glide load into this view, so a late avatar download
        // cannot overwrite the local resource.
        Glide.with(getContext()).clear(ivAvatar);
        ivAvatar.setImageResource(resId);
    }

    /**
     * 0 AI, 1 teacher; goes with the hint's click event.
     */
    public void setTeacherType(int type) {
        teacherType = type;
        if (newMsgView != null) {
            newMsgView.setTeacherType(type);
        }
    }

    public void updateOnlineState(boolean online) {
        ivOnlineState.setImageResource(online ? R.drawable.w_bg_online_status : R.drawable.w_bg_offline_status);
    }

    public void updateNewState(int unreadNum) {
        this.unreadNum = unreadNum;
        // A NEW_MESSAGE or STRONG_MESSAGE state is kept and NO_MESSAGE is lifted to NEW_MESSAGE. A
        // count of 0 still ends in NO_MESSAGE inside setState; for example, updateNewState(0)
        // while in STRONG_MESSAGE hides the badge, the preview and the hint.
        setState(state == AssistWindowState.NO_MESSAGE ? AssistWindowState.NEW_MESSAGE : state);
    }

    public void receiveMessage(ChatMessageBean bean) {
        // The user's own messages never change the preview or the state.
        if (bean == null || bean.isSender()) {
            return;
        }
        ChatMessageType type = bean.getMessageType();
        // Text and AI replies show their content; images, voice and video show a bracketed label;
        // any other type falls back to a generic bracketed label.
        tvMessage.setText(type == ChatMessageType.TXT || type == ChatMessageType.AI_ASSISTANT ? bean.getContent()
                : type == ChatMessageType.IMG ? "[图片]" : type == ChatMessageType.AUDIO ? "[语音]"
                : type == ChatMessageType.VIDEO ? "[视频]" : "[新消息]");
        // A strong message raises STRONG_MESSAGE only while this panel is shown; otherwise it is
        // treated like any other new message. In both cases setState needs unreadNum above 0, so
        // the badge appears only once updateNewState has supplied a count.
        if (bean.isStrong() && isShow()) {
            setState(AssistWindowState.STRONG_MESSAGE);
        } else {
            setState(state == AssistWindowState.NO_MESSAGE ? AssistWindowState.NEW_MESSAGE : state);
        }
    }

    public void showOnboardingGuide() {
        // Returning early means onImGuideShown fires once each time the guide becomes visible, not
        // on every call.
        if (tvGuide.getVisibility() == VISIBLE) {
            return;
        }
        tvGuide.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onImGuideShown();
        }
    }

    public void hideOnboardingGuide() {
        tvGuide.setVisibility(GONE);
    }

    @Override
    public void hide() {
        super.hide();
        // A hidden panel does not keep the strong hint, so the state drops back to NEW_MESSAGE,
        // which also hides the hint inside setState.
        if (state == AssistWindowState.STRONG_MESSAGE) {
            setState(AssistWindowState.NEW_MESSAGE);
        }
    }

    @Override
    public void release() {
        super.release();
        if (newMsgView != null) {
            newMsgView.release();
        }
    }

    /**
     * Without unread messages the state is NO_MESSAGE whatever is asked.
     */
    private void setState(AssistWindowState newState) {
        // For example, unreadNum 3 with STRONG_MESSAGE keeps STRONG_MESSAGE, while unreadNum 0
        // turns any request into NO_MESSAGE.
        state = unreadNum > 0 ? newState : AssistWindowState.NO_MESSAGE;
        boolean hasMessage = state != AssistWindowState.NO_MESSAGE;
        tvUnread.setVisibility(hasMessage ? VISIBLE : GONE);
        // The text is set even when the badge is hidden, so it is current when the badge shows
        // again.
        tvUnread.setText(String.valueOf(unreadNum));
        tvMessage.setVisibility(hasMessage ? VISIBLE : GONE);
        if (state == AssistWindowState.STRONG_MESSAGE) {
            if (newMsgView == null) {
                newMsgView = new IMChatNewMsgView(getContext());
                newMsgView.setOnIMChatAssistListener(listener);
                newMsgView.setTeacherType(teacherType);
            }
            newMsgView.updateNewMsg(String.valueOf(unreadNum));
            // The animation starts only when the hint is not already shown, so a further strong
            // message just updates the hint's count. The hint is anchored at this panel's root
            // position within its parent.
            if (!newMsgView.isShow()) {
                newMsgView.showStrongAnim(rootView.getLeft(), rootView.getTop());
            }
        } else if (newMsgView != null && newMsgView.isShow()) {
            newMsgView.hide();
        }
    }
}
