/*
 * Owns the list of ChatMessageBean rows that is shared with IMChatMessageAdapter and keeps the two
 * in step: every change edits the list and then issues the matching notify call. Adding,
 * replacing, recalling and read-state changes end with updateUnreadNum, which recounts the whole
 * list. Updates from outside address rows by msgId through a linear indexOf scan, so an unknown or
 * null id turns them into no-ops. Per-row state for AI replies and TTS lives in each bean's extra
 * map, created on first use. Adapter clicks and AI tip answers come back through this class and
 * are forwarded to the registered listeners.
 */
package com.garvabex.widget.im;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.OnChatItemClickListener;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnAiActionListener;
import com.garvabex.widget.im.listener.OnChatMessageListener;
import com.garvabex.widget.im.part.ChatMessagePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message list of the chat panel: a RecyclerView laid out from the bottom, whose index 0 is the
 * newest message. Showing the oldest row asks for more history; new messages that arrive while the
 * user reads older ones stay unexplored until the list is back at the bottom. The unread count
 * (incoming messages whose readStatus is not 1) is reported after every change.
 */
public class IMChatMessageView implements ChatMessagePart, OnChatItemClickListener {

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    /**
     * The same list instance is handed to the adapter, so every change to it must be paired with a
     * notify call on the adapter; index 0 is the newest row.
     */
    private final List<ChatMessageBean> list = new ArrayList<>();
    private final IMChatMessageAdapter adapter;
    private OnChatMessageListener listener;
    private OnAiTipActionListener aiTipActionListener;
    /**
     * The AI tip row while it is shown, else null. Its identity is used to find and remove it, and
     * setMessages re-inserts it at index 0.
     */
    private ChatMessageBean aiTipBean;
    /**
     * Set when a message arrives while the list is scrolled away from the bottom; cleared by
     * scrollToBottom or when the newest row scrolls into view.
     */
    private boolean unExploreMessage;
    /**
     * The oldest row for which onLoadMoreMessage was last requested. It is compared by identity
     * and reset by setMessages, so a new history can ask again.
     */
    private ChatMessageBean loadMoreFrom;

    public interface OnAiTipActionListener {
        void onYes(boolean fromUserClick);

        void onNo(boolean fromUserClick);
    }

    public IMChatMessageView(View view) {
        recyclerView = (RecyclerView) view;
        // reverseLayout true draws position 0 at the bottom, so the newest message sits lowest and
        // history appended at the end of the list grows upward.
        layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new IMChatMessageAdapter(list);
        adapter.setOnItemClickListener(this);
        adapter.setOnAiTipActionListener(new IMChatMessageAdapter.OnAiTipActionListener() {
            @Override
            public void onYes() {
                if (aiTipActionListener != null) {
                    // true tells the listener the answer came from a tap on the tip row.
                    aiTipActionListener.onYes(true);
                }
            }

            @Override
            public void onNo() {
                if (aiTipActionListener != null) {
                    aiTipActionListener.onNo(true);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // The oldest row came into view (also after a layout). Asked once per oldest
                // message, so a history that has no more pages is not asked again.
                if (!list.isEmpty() && layoutManager.findLastVisibleItemPosition() == list.size() - 1
                        && list.get(list.size() - 1) != loadMoreFrom && listener != null) {
                    loadMoreFrom = list.get(list.size() - 1);
                    listener.onLoadMoreMessage();
                }
                // Reaching the bottom clears the flag and, if the newest message carries quick
                // replies, asks the listener to show them.
                if (unExploreMessage && layoutManager.findFirstVisibleItemPosition() == 0) {
                    unExploreMessage = false;
                    if (listener != null && list.get(0).hasPreReplyList()) {
                        listener.onShowQuickReply(list.get(0));
                    }
                }
            }
        });
    }

    public void setOnChatMessageListener(OnChatMessageListener listener) {
        this.listener = listener;
    }

    public void setOnAiTipActionListener(OnAiTipActionListener listener) {
        this.aiTipActionListener = listener;
    }

    public void setOnAiActionListener(OnAiActionListener listener) {
        adapter.setOnAiActionListener(listener);
    }

    public void setAiTipMeta(String userId, String teacherId, int subjectId) {
        adapter.setAiTipMeta(userId, teacherId, subjectId);
    }

    @Override
    public void setTeacherInfo(String name) {
        adapter.setTeacherInfo(name);
    }

    /**
     * Puts the AI tip row at the newest end, at most once, or takes it out.
     */
    public void setAiTipVisible(boolean visible) {
        if (visible == (aiTipBean != null)) {
            return;
        }
        if (visible) {
            // The tip is a local row with readStatus 1, so it never counts as unread;
            // updateUnreadNum also skips the AI_TIP type.
            aiTipBean = new ChatMessageBean();
            aiTipBean.setMessageType(ChatMessageType.AI_TIP);
            aiTipBean.setReadStatus(1);
            // Going through addMessage puts the tip at index 0 and follows the bottom like any new
            // message.
            addMessage(aiTipBean);
        } else {
            int position = list.indexOf(aiTipBean);
            aiTipBean = null;
            if (position >= 0) {
                list.remove(position);
                adapter.notifyItemRemoved(position);
                // After removal, the former neighbours sit at position - 1 and position, and both
                // are rebound. For example, removing a tip at 0 makes notifyNeighbour(-1) a no-op
                // and rebinds the old row 1, which is now row 0.
                notifyNeighbour(position - 1);
                notifyNeighbour(position);
            }
        }
    }

    /**
     * Rebinds a row whose neighbour changed: the newest AI answer and the time label depend on it.
     */
    private void notifyNeighbour(int position) {
        // Out-of-range positions are ignored, so callers can pass index - 1 or an index past the
        // end without checking first.
        if (position >= 0 && position < list.size()) {
            adapter.notifyItemChanged(position);
        }
    }

    public void scrollToBottom() {
        unExploreMessage = false;
        // Position 0 is the newest row because the layout is reversed.
        recyclerView.scrollToPosition(0);
    }

    public boolean hasUnExploreMessage() {
        return unExploreMessage;
    }

    public boolean isLatestSplitBarSameTitle(String title) {
        // The list runs newest first, so the first SPLIT_BAR found is the latest one. Only that
        // bar is compared, and a list with no split bar gives false.
        for (ChatMessageBean bean : list) {
            if (bean.getMessageType() == ChatMessageType.SPLIT_BAR) {
                return TextUtils.equals(bean.getContent(), title);
            }
        }
        return false;
    }

    /**
     * Replaces the list with a history, newest first; the AI tip row stays at the newest end.
     */
    @Override
    public void setMessages(List<ChatMessageBean> messages) {
        list.clear();
        if (aiTipBean != null) {
            list.add(aiTipBean);
        }
        if (messages != null) {
            list.addAll(messages);
        }
        // A new history lets the oldest row ask for more again, even when it is the same bean as
        // before.
        loadMoreFrom = null;
        adapter.notifyDataSetChanged();
        scrollToBottom();
        updateUnreadNum();
    }

    /**
     * Older history, appended at the oldest end.
     */
    @Override
    public void addMessages(List<ChatMessageBean> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // start is the first new index, and start - 1 is the previous oldest row. For 10 rows and
        // 5 older ones, rows 10 to 14 are inserted and row 9 is rebound.
        int start = list.size();
        list.addAll(messages);
        adapter.notifyItemRangeInserted(start, messages.size());
        notifyNeighbour(start - 1);
        updateUnreadNum();
    }

    /**
     * A new message at the newest end. The list follows it when it was at the bottom; otherwise
     * the message stays unexplored.
     */
    @Override
    public void addMessage(ChatMessageBean message) {
        if (message == null) {
            return;
        }
        // This is checked before inserting. A first visible position of 0 means the newest row was
        // on screen; -1, when nothing is laid out yet, also counts as being at the bottom.
        boolean atBottom = layoutManager.findFirstVisibleItemPosition() <= 0;
        list.add(0, message);
        adapter.notifyItemInserted(0);
        // The previous newest row has moved to index 1 and is rebound, since its display depends
        // on its neighbour.
        notifyNeighbour(1);
        if (atBottom) {
            recyclerView.scrollToPosition(0);
        } else {
            unExploreMessage = true;
        }
        updateUnreadNum();
    }

    @Override
    public List<String> getUnreadMessages(ChatMessageType messageType) {
        // Ids of incoming, unrecalled, unread rows of the given type, in newest-first order.
        List<String> ids = new ArrayList<>();
        for (ChatMessageBean bean : list) {
            if (bean.getMessageType() == messageType && isUnread(bean)) {
                ids.add(bean.getMsgId());
            }
        }
        return ids;
    }

    public ChatMessageBean getMessage(String msgId) {
        int position = indexOf(msgId);
        return position < 0 ? null : list.get(position);
    }

    /**
     * Null text or state keeps the current one; appended text only refreshes the bubble's text.
     */
    public boolean updateAiAssistant(String msgId, String text, String aiState, boolean showLeaveMsg, boolean append) {
        int position = indexOf(msgId);
        // Only AI_ASSISTANT rows are updated; an unknown id or any other type returns false so the
        // caller can tell.
        if (position < 0 || list.get(position).getMessageType() != ChatMessageType.AI_ASSISTANT) {
            return false;
        }
        ChatMessageBean bean = list.get(position);
        // The first streamed text replaces the "generating" placeholder; later text is appended.
        boolean appendText = append && bean.getContent() != null
                && !AiAssistantHolder.AI_STATE_GENERATING.equals(extra(bean).get(AiAssistantHolder.EXTRA_AI_STATE));
        // The check above uses the state from before this call, because the text is applied before
        // aiState is stored. For example, with the state still generating, text "A" replaces the
        // content; once a later call has stored a different state, appended text "B" gives "AB".
        if (text != null) {
            bean.setContent(appendText ? bean.getContent() + text : text);
        }
        if (aiState != null) {
            extra(bean).put(AiAssistantHolder.EXTRA_AI_STATE, aiState);
        }
        // Unlike text and state, showLeaveMsg is stored on every call, so callers must pass its
        // current value each time.
        extra(bean).put(AiAssistantHolder.EXTRA_SHOW_LEAVE_MSG, showLeaveMsg);
        if (append) {
            // A payload lets RecyclerView pass the change to the bound holder instead of doing a
            // full rebind.
            adapter.notifyItemChanged(position, AiAssistantHolder.PAYLOAD_UPDATE_CONTENT);
        } else {
            adapter.notifyItemChanged(position);
        }
        return true;
    }

    public void markMessageAsUnread(String msgId) {
        ChatMessageBean bean = getMessage(msgId);
        if (bean != null) {
            // 0 makes an incoming, unrecalled message count as unread again.
            bean.setReadStatus(0);
            updateUnreadNum();
        }
    }

    public boolean setAiAssistantBottomLoading(String msgId, boolean loading) {
        // The flag is stored in the row's extra map and the row is rebound; the result is false if
        // the id is not in the list.
        return putExtra(msgId, AiAssistantHolder.EXTRA_BOTTOM_LOADING, loading);
    }

    /**
     * Only AI replies keep a play state here; false for any other message.
     */
    public boolean updateAiAssistantPlayState(String msgId, String playState) {
        ChatMessageBean bean = getMessage(msgId);
        return bean != null && bean.getMessageType() == ChatMessageType.AI_ASSISTANT
                && putExtra(msgId, AiAssistantHolder.EXTRA_PLAY_STATE, playState);
    }

    public boolean updateTtsPlayState(String msgId, String playState) {
        // Unlike updateAiAssistantPlayState, this accepts a row of any type and stores the state
        // under its own key.
        return putExtra(msgId, "tts_play_state", playState);
    }

    /**
     * 0 sent, 1 failed (tap to resend); a sensitive message counts as failed.
     */
    @Override
    public void updateSendState(String msgId, boolean isSuccess, boolean isSensitive) {
        int position = indexOf(msgId);
        if (position < 0) {
            return;
        }
        ChatMessageBean bean = list.get(position);
        // The sensitive flag is kept so that removeSensitiveMsg can later drop only such rows. For
        // example, isSuccess true with isSensitive true still gives sendState 1.
        bean.setSensitive(isSensitive);
        bean.setSendState(isSensitive || !isSuccess ? 1 : 0);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void recallMessage(String msgId) {
        int position = indexOf(msgId);
        if (position < 0) {
            return;
        }
        ChatMessageBean bean = list.get(position);
        // A recalled row stays in the list but no longer counts as unread, so the count is
        // recomputed.
        bean.setRecall(true);
        adapter.notifyItemChanged(position);
        updateUnreadNum();
        if (listener != null) {
            listener.recallSuccess(bean);
        }
    }

    @Override
    public void removeSensitiveMsg(String msgId) {
        int position = indexOf(msgId);
        // Only rows marked sensitive through updateSendState are removed.
        if (position >= 0 && list.get(position).isSensitive()) {
            list.remove(position);
            adapter.notifyItemRemoved(position);
        }
    }

    @Override
    public void updatePlayState(String msgId, boolean isPlaying) {
        int position = indexOf(msgId);
        if (position >= 0) {
            // 1 means playing and 0 means stopped.
            list.get(position).setPlayState(isPlaying ? 1 : 0);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void updateReadState(List<String> ids) {
        if (ids == null) {
            return;
        }
        // Unknown ids are skipped, and the count is recomputed once after the loop rather than for
        // each id.
        for (String id : ids) {
            int position = indexOf(id);
            if (position >= 0) {
                list.get(position).setReadStatus(1);
                adapter.notifyItemChanged(position);
            }
        }
        updateUnreadNum();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is range-checked, so a click reported for a position outside the list is
        // ignored.
        if (listener != null && position >= 0 && position < list.size()) {
            listener.onClickMessage(list.get(position));
        }
    }

    @Override
    public void onResendMessage(ChatMessageBean bean) {
        if (listener != null) {
            listener.onResendMessage(bean);
        }
    }

    @Override
    public void onTtsPlay(ChatMessageBean bean, boolean isPlaying) {
        if (listener != null) {
            listener.onTtsPlay(bean, isPlaying);
        }
    }

    private boolean isUnread(ChatMessageBean bean) {
        // The user's own messages and recalled ones are never unread; any other row whose
        // readStatus is not 1 is.
        return !bean.isSender() && !bean.isRecall() && bean.getReadStatus() != 1;
    }

    private void updateUnreadNum() {
        int count = 0;
        for (ChatMessageBean bean : list) {
            ChatMessageType type = bean.getMessageType();
            // Besides the isUnread test, local rows are excluded: the AI tip, split bars and
            // new-round bars. The total goes both to IMMessageUtil and to the listener, together
            // with whether the list is currently on screen.
            if (isUnread(bean) && type != ChatMessageType.AI_TIP && type != ChatMessageType.SPLIT_BAR
                    && type != ChatMessageType.NEW_ROUND_BAR) {
                count++;
            }
        }
        IMMessageUtil.getInstance().setUnReadCount(count);
        if (listener != null) {
            listener.updateUnreadNum(count, recyclerView.isShown());
        }
    }

    private boolean putExtra(String msgId, String key, Object value) {
        int position = indexOf(msgId);
        if (position < 0) {
            return false;
        }
        extra(list.get(position)).put(key, value);
        adapter.notifyItemChanged(position);
        return true;
    }

    private static Map<String, Object> extra(ChatMessageBean bean) {
        // The map is created on the first write, so beans without per-row state keep a null map.
        if (bean.extra == null) {
            bean.extra = new HashMap<>();
        }
        return bean.extra;
    }

    /**
     * A linear scan from the newest row, where the first bean with an equal msgId wins; a null id
     * matches nothing.
     */
    private int indexOf(String msgId) {
        if (msgId == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (msgId.equals(list.get(i).getMsgId())) {
                return i;
            }
        }
        return -1;
    }
}
