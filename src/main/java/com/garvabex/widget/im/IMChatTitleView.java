/*
 * Drives the chat header: teacher name, circular avatar, online state and a close button. The
 * constructor binds the views, starts in the offline state and forwards close taps to the
 * OnChatTitleListener set later. setTeacherInfo and updateOnlineState serve the ChatTeacherPart
 * interface, while setTeacherAvatarRes and setTeacherName update single parts of the header.
 */
package com.garvabex.widget.im;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnChatTitleListener;
import com.garvabex.widget.im.part.ChatTeacherPart;
import com.garvabex.widget.util.ScreenUtils;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.List;

public class IMChatTitleView implements ChatTeacherPart {
    private View titleView;
    private ImageView iv_teacher_avatar;
    private TextView tv_teacher_name;
    private OnlineStateView onlineStateView;
    private OnChatTitleListener listener;
    private List<ChatMessageBean> messageList;

    public IMChatTitleView(View view) {
        this.titleView = view;
        iv_teacher_avatar = view.findViewById(R.id.iv_teacher_avatar);
        tv_teacher_name = view.findViewById(R.id.tv_teacher_name);
        onlineStateView = new OnlineStateView(view);
        updateOnlineState(false);
        // The listener is read at tap time, so it may be set after construction; without one the
        // tap does nothing.
        view.findViewById(R.id.btn_close_chat).setOnClickListener(v -> {
            if(listener != null){
                listener.closeChatView();
            }
        });
        TypefaceUtils.setFontWeight(tv_teacher_name,500);
    }

    public View getView() {
        return titleView;
    }

    @Override
    public void setTeacherInfo(String teacherName, String avatar) {
        if (tv_teacher_name == null) {
            return;
        }
        // An empty name returns before the avatar load, so neither the name nor the avatar
        // changes.
        if (TextUtils.isEmpty(teacherName)) {
            return;
        }
        tv_teacher_name.setText(teacherName);

        if (iv_teacher_avatar != null) {
            // Loads at a 12.5 dp square, cropped to a circle, showing the default teacher image
            // while loading and on failure.
            Glide.with(iv_teacher_avatar.getContext()).load(avatar)
                    .override(ScreenUtils.dp2px(iv_teacher_avatar.getContext(), 12.5f),
                            ScreenUtils.dp2px(iv_teacher_avatar.getContext(), 12.5f))
                    .placeholder(R.mipmap.w_ic_teacher_default)
                    .error(R.mipmap.w_ic_teacher_default)
                    .transform(new CircleCrop()).into(iv_teacher_avatar);
        }
    }

    public void setTeacherAvatarRes(int resId) {
        if (iv_teacher_avatar == null) return;
        try {
            // Clears any pending Glide load first so it cannot later overwrite the resource image;
            // a failure here is ignored.
            Glide.with(iv_teacher_avatar.getContext()).clear(iv_teacher_avatar);
        } catch (Exception ignore) {
        }
        iv_teacher_avatar.setImageResource(resId);
    }

    public void setTeacherName(String teacherName) {
        // Empty names are ignored, keeping the current text.
        if (tv_teacher_name == null || TextUtils.isEmpty(teacherName)) {
            return;
        }
        tv_teacher_name.setText(teacherName);
    }

    @Override
    public void updateOnlineState(boolean online) {
        if (onlineStateView != null) {
            onlineStateView.updateOnline(online);
        }
    }

    public static class OnlineStateView {
        private ImageView iv_teacher_online_state;
        private TextView tv_teacher_online_state;

        public OnlineStateView(View view) {
            iv_teacher_online_state = view.findViewById(R.id.iv_teacher_online_state);
            tv_teacher_online_state = view.findViewById(R.id.tv_teacher_online_state);
            TypefaceUtils.setFontWeight(tv_teacher_online_state,400);
        }

        /**
         * Each state sets its own status drawable and label text together.
         */
        public void updateOnline(boolean online) {
            if (online) {
                iv_teacher_online_state.setImageResource(R.drawable.w_bg_online_status);
                tv_teacher_online_state.setText("在线");
            } else {
                iv_teacher_online_state.setImageResource(R.drawable.w_bg_offline_status);
                tv_teacher_online_state.setText("离线");
            }
        }
    }

    public void setOnChatTitleListener(OnChatTitleListener onChatTitleListener){
        this.listener = onChatTitleListener;
    }

}
