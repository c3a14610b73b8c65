/*
 * Shows the preset replies of one chat message as a row of text chips built in code. setData swaps
 * in the message's reply strings and redraws the whole list; onBindViewHolder wires each chip so
 * that a tap passes the held message and that chip's text to the listener, if one is set. The
 * adapter keeps its own copy of the strings, so the bean's list is only read inside setData.
 */
package com.garvabex.widget.im;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset replies of one message as a row of chips; a tap hands the message and the reply on.
 */
public class IMQuickReplyAdapter extends RecyclerView.Adapter<IMQuickReplyAdapter.ReplyHolder> {

    private final List<String> replies = new ArrayList<>();
    /**
     * The message the chips belong to; a chip's click reads this field when tapped, not when
     * bound, so it reports whichever message setData last received.
     */
    private ChatMessageBean currentMessage;
    private OnReplyClickListener listener;

    public interface OnReplyClickListener {
        void onReplyClick(ChatMessageBean bean, String text);
    }

    public void setOnReplyClickListener(OnReplyClickListener listener) {
        this.listener = listener;
    }

    public ChatMessageBean getCurrentMessage() {
        return currentMessage;
    }

    public void setData(ChatMessageBean bean) {
        currentMessage = bean;
        // Clearing first keeps replies from a previous message from lingering; a null bean or one
        // without preset replies leaves zero chips.
        replies.clear();
        if (bean != null && bean.hasPreReplyList()) {
            replies.addAll(bean.getPreReplyList());
        }
        // The whole list may change length and content, so every row is redrawn instead of
        // notifying single items.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ReplyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView chip = new TextView(parent.getContext());
        // One spacing value is used three ways: the right margin between chips, the horizontal
        // padding, and half of it as the vertical padding.
        int padding = ScreenUtils.dp2px(parent.getContext(), 8);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = padding;
        chip.setLayoutParams(params);
        chip.setPadding(padding, padding / 2, padding, padding / 2);
        // TextView.setTextSize(float) takes scaled pixels (sp), so this is 12 sp.
        chip.setTextSize(12);
        chip.setTextColor(parent.getContext().getColor(R.color.w_im_quick_reply_text));
        chip.setBackgroundResource(R.drawable.w_bg_quick_reply);
        return new ReplyHolder(chip);
    }

    @Override
    public void onBindViewHolder(@NonNull ReplyHolder holder, int position) {
        String text = replies.get(position);
        holder.text.setText(text);
        // The listener is checked at tap time, so a listener set after binding still receives
        // taps; text is captured for this position.
        holder.text.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyClick(currentMessage, text);
            }
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    /**
     * The chip TextView is itself the item view, so the holder keeps only that reference.
     */
    static class ReplyHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        ReplyHolder(@NonNull TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
