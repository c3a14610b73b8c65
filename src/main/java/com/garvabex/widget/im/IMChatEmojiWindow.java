/*
 * Shows an emoji picker in a PopupWindow that floats just above an anchor view. The constructor
 * inflates the picker layout, sizes the popup from dimension resources and hands the inflated view
 * to an IMChatEmojiView. Emoji clicks go from that view to the registered OnEmojiClickListener.
 * The dismiss callback is read from a field when the popup closes, so it can be set after
 * construction. show() does nothing if the popup is already showing.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.garvabex.widget.R;
import com.garvabex.widget.im.listener.OnEmojiClickListener;

class IMChatEmojiWindow {

    private PopupWindow popupWindow;
    private View contentView;
    private IMChatEmojiView emojiView;
    private Runnable onDismiss;

    public IMChatEmojiWindow(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.w_view_im_chat_emoji, null);
        popupWindow = new PopupWindow(contentView);

        int emojiPopupMarginRight = (int) context.getResources().getDimension(R.dimen.w_im_chat_emoji_popup_margin_right);
        int chatViewWidth = (int) context.getResources().getDimension(R.dimen.w_chat_view_width);
        // Width is the chat view width minus the right margin, for example 400 - 20 = 380. If the
        // margin is wider than the chat view, the result is negative and the full chat width is
        // used instead.
        int finalWidth = chatViewWidth - emojiPopupMarginRight;
        if (finalWidth < 0) {
            finalWidth = chatViewWidth;
        }
        int emojiPopupHeight = (int) context.getResources().getDimension(R.dimen.w_im_chat_emoji_popup_height);
        popupWindow.setWidth(finalWidth);
        popupWindow.setHeight(emojiPopupHeight);
        // A transparent background together with outside-touchable and focusable lets a tap
        // outside the popup or the back key close it, which fires the dismiss listener.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float emojiPopupElevation = context.getResources().getDimension(R.dimen.w_im_chat_emoji_popup_elevation);
            popupWindow.setElevation(emojiPopupElevation);
        }

        // The lambda reads the onDismiss field when it runs, so a later call to
        // setOnDismissListener still takes effect and a null field is skipped.
        popupWindow.setOnDismissListener(() -> {
            if (onDismiss != null) {
                onDismiss.run();
            }
        });

        emojiView = new IMChatEmojiView(contentView);
    }

    public void setOnEmojiClickListener(OnEmojiClickListener onEmojiClickListener) {
        if (emojiView != null) {
            emojiView.setOnEmojiClickListener(onEmojiClickListener);
        }
    }

    public void setOnDismissListener(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void show(View view) {
        if (view == null) {
            return;
        }
        if (popupWindow == null) {
            return;
        }

        if (popupWindow.isShowing()) {
            return;
        }

        int[] position = new int[2];
        view.getLocationOnScreen(position);
        int emojiPopupMarginHorizontal = (int) view.getResources().getDimension(R.dimen.w_im_chat_emoji_popup_margin_horizontal);
        int emojiPopupMarginVertical = (int) view.getResources().getDimension(R.dimen.w_im_chat_emoji_popup_margin_vertical);
        int x = position[0] + emojiPopupMarginHorizontal;
        // The popup is placed above the anchor. For example, an anchor top at screen y 800 with
        // popup height 300 and vertical margin 10 gives y = 490. x is shifted right by the
        // horizontal margin.
        int y = position[1] - popupWindow.getHeight() - emojiPopupMarginVertical;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
    }

}
