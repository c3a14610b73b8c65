/*
 * Feeds a RecyclerView with chat rows from a shared list of ChatMessageBean, choosing one of five
 * row layouts from each message's type: plain messages, an AI tip card, AI assistant replies and
 * two kinds of divider bar. getItemViewType maps the type, onCreateViewHolder inflates the
 * matching layout and hands each holder its listener, and onBindViewHolder fills it. The list
 * appears ordered newest first: position 0 is treated as the latest AI reply, and each message is
 * compared with the one after it to decide whether to show a time. Setters for teacher name, AI
 * tip metadata and listeners feed state that is read at bind or click time.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.OnChatItemClickListener;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnAiActionListener;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.Calendar;
import java.util.List;

public class IMChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_AI_TIP = 1;
    private static final int VIEW_TYPE_AI_ASSISTANT = 2;
    private static final int VIEW_TYPE_SPLIT_BAR = 3;
    private static final int VIEW_TYPE_NEW_ROUND_BAR = 4;


    /**
     * Captured from the parent in onCreateViewHolder and reused by every bind for drawables,
     * strings and SharedPreferences, so binds depend on a holder having been created first.
     */
    private Context context;
    /**
     * Held by reference, not copied, so changes made by the caller show up at the next bind.
     */
    private List<ChatMessageBean> list;
    private OnChatItemClickListener listener;
    private String teacherName = "";
    private OnAiTipActionListener aiTipActionListener;
    private OnAiActionListener aiActionListener;
    /**
     * Normalised to empty by setAiTipMeta and used, with the teacher id, to build the once-per-day
     * preference key in AiTipHolder.
     */
    private String aiTipUserId = "";
    private String aiTipTeacherId = "";
    /**
     * Stays -1 until setAiTipMeta runs; any value other than 19 selects the second greeting.
     */
    private int subjectId = -1;

    public IMChatMessageAdapter(List<ChatMessageBean> list) {
        this.list = list;
    }

    public void setOnAiTipActionListener(OnAiTipActionListener listener) {
        this.aiTipActionListener = listener;
    }

    public void setOnAiActionListener(OnAiActionListener listener) {
        this.aiActionListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A missing list or an out-of-range position falls back to the plain message layout
        // instead of throwing.
        if (list == null || position < 0 || position >= list.size()) {
            return VIEW_TYPE_MESSAGE;
        }
        ChatMessageBean bean = list.get(position);
        // A null bean falls through every check to the plain message layout.
        if (bean != null && bean.getMessageType() == ChatMessageType.AI_TIP) {
            return VIEW_TYPE_AI_TIP;
        }
        if (bean != null && bean.getMessageType() == ChatMessageType.AI_ASSISTANT) {
            return VIEW_TYPE_AI_ASSISTANT;
        }
        if (bean != null && bean.getMessageType() == ChatMessageType.SPLIT_BAR) {
            return VIEW_TYPE_SPLIT_BAR;
        }
        if (bean != null && bean.getMessageType() == ChatMessageType.NEW_ROUND_BAR) {
            return VIEW_TYPE_NEW_ROUND_BAR;
        }
        return VIEW_TYPE_MESSAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        if (viewType == VIEW_TYPE_AI_TIP) {
            View view = LayoutInflater.from(context).inflate(R.layout.w_item_chat_message_ai_tip, parent, false);
            // The listener is fixed into the holder here, so a later setOnAiTipActionListener call
            // only reaches tip rows created afterwards.
            return new AiTipHolder(view, aiTipActionListener);
        }
        if (viewType == VIEW_TYPE_AI_ASSISTANT) {
            View view = LayoutInflater.from(context).inflate(R.layout.w_item_chat_message_ai_assistant_item, parent, false);
            // Same as the tip card: the assistant listener is captured at creation, not read at
            // click time.
            return new AiAssistantHolder(view, aiActionListener);
        }
        if (viewType == VIEW_TYPE_SPLIT_BAR) {
            View view = LayoutInflater.from(context).inflate(R.layout.w_item_chat_ai_split_bar, parent, false);
            return new SplitBarHolder(view);
        }
        if (viewType == VIEW_TYPE_NEW_ROUND_BAR) {
            View view = LayoutInflater.from(context).inflate(R.layout.w_item_chat_ai_new_round_bar, parent, false);
            return new NewRoundBarHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.w_item_chat_message, parent, false);
        return new ChatHolder(view);
    }

    public void setTeacherInfo(String name) {
        // An empty name is ignored, so the previous name, initially empty, stays in the recall
        // notice.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        teacherName = name;
    }

    public void setAiTipMeta(String userId, String teacherId, int subjectId) {
        // Nulls become empty strings so the preference key never contains the literal text null
        // from string concatenation.
        this.aiTipUserId = userId == null ? "" : userId;
        this.aiTipTeacherId = teacherId == null ? "" : teacherId;
        this.subjectId = subjectId;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessageBean bean = list.get(position);
        if (bean == null) {
            return;
        }
        // Tip rows ignore the bean and bind from adapter-wide metadata instead.
        if (holder instanceof AiTipHolder) {
            ((AiTipHolder) holder).bind(context, aiTipUserId, aiTipTeacherId, subjectId);
            return;
        }
        if (holder instanceof AiAssistantHolder) {
            // Only the row at position 0 counts as the latest assistant reply.
            boolean isLatest = position == 0;
            WidgetLog.INSTANCE.i("[AI_ADAPTER] bind position=" + position + ", msgId=" + bean.getMsgId() + ", isLatest=" + isLatest);
            ((AiAssistantHolder) holder).bind(bean, isLatest);
            return;
        }
        if (holder instanceof SplitBarHolder) {
            ((SplitBarHolder) holder).bind(bean);
            return;
        }
        if (holder instanceof NewRoundBarHolder) {
            ((NewRoundBarHolder) holder).bind(bean);
            return;
        }
        if (!(holder instanceof ChatHolder)) {
            return;
        }
        ChatHolder chatHolder = (ChatHolder) holder;
        // Time is shown by default and hidden only when the next, older message lies within five
        // minutes; the last row has no neighbour and always shows it.
        boolean showTime = true;
        if (position != getItemCount() - 1) {
            int msgTime = list.get(position + 1).getMsgTime();
            // msgTime is in seconds, so 5 * 60 is five minutes; a message at 1300 after one at
            // 1100 differs by 200 and hides its time, while a gap of 301 shows it.
            if (bean.getMsgTime() - msgTime <= 5 * 60) {
                showTime = false;
            }
        }

        Drawable phoneMessageIcon = null;
        String timeText = "";
        if (bean.getMessageType() == ChatMessageType.PHONE) {
            String phoneMessageType = bean.getType();
            // A non-negative duration appends the formatted duration to the content and uses the
            // success icon; a negative one shows content alone with the failure icon. Video calls
            // get the video icon in both cases.
            if (bean.getDuration() >= 0) {
                timeText = bean.getContent() + (IMUtils.formatTime5(bean.getDuration()));
                phoneMessageIcon = TextUtils.equals("video", phoneMessageType) ? context.getDrawable(R.mipmap.w_ic_call_video) :
                        context.getDrawable(R.mipmap.w_ic_call_success);
            } else {
                timeText = bean.getContent();
                phoneMessageIcon = TextUtils.equals("video", phoneMessageType) ? context.getDrawable(R.mipmap.w_ic_call_video) :
                        context.getDrawable(R.mipmap.w_ic_call_fail);
            }

        } else if (bean.isRecall()) {
            // Recalled messages show a formatted notice containing teacherName instead of any
            // time.
            timeText = String.format(context.getResources().getString(R.string.w_format_recall_messge), teacherName);
        } else {
            if (showTime) {
                // Seconds are widened to long before multiplying to milliseconds, so the product
                // does not overflow int.
                timeText = IMUtils.getTimeText((long) bean.getMsgTime() * 1000);
            }

        }

        // Rows that are neither calls nor recalls pass a null icon, and an empty text when the
        // time is hidden.
        chatHolder.chateMessageView.setData(phoneMessageIcon, timeText, bean);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A content-only payload lets an assistant reply refresh its text without a full rebind;
        // the first matching payload ends the call.
        if (!payloads.isEmpty() && holder instanceof AiAssistantHolder) {
            for (Object payload : payloads) {
                if (AiAssistantHolder.PAYLOAD_UPDATE_CONTENT.equals(payload)) {
                    ChatMessageBean bean = list.get(position);
                    if (bean != null) {
                        ((AiAssistantHolder) holder).updateContentOnly(bean);
                    }
                    return;
                }
            }
        }
        // Any other payload, or none, goes to the base class, which runs the full two-argument
        // bind above.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Receives the yes and no taps from the AI tip card.
     */
    public interface OnAiTipActionListener {
        void onYes();

        void onNo();
    }

    static class SplitBarHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        public SplitBarHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_ai_split_bar_title);
        }

        public void bind(ChatMessageBean bean) {
            if (tvTitle == null || bean == null) {
                return;
            }
            // Shows the content of a split bar message as its title.
            tvTitle.setText(bean.getContent());
        }
    }

    static class NewRoundBarHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        public NewRoundBarHolder(@NonNull View itemView) {
            super(itemView);
            // Looks up the same title id as the split bar, in the new round bar's own layout.
            tvTitle = itemView.findViewById(R.id.tv_ai_split_bar_title);
        }

        public void bind(ChatMessageBean bean) {
            if (tvTitle == null || bean == null) {
                return;
            }
            // Empty content leaves whatever text the view already holds, such as the layout
            // default or a recycled row's title.
            if (!TextUtils.isEmpty(bean.getContent())) {
                tvTitle.setText(bean.getContent());
            }
        }
    }

    /**
     * AI help card with a gradient-coloured title that shows at most once per day for each user
     * and teacher pair, plus yes and no buttons routed to the listener.
     */
    static class AiTipHolder extends RecyclerView.ViewHolder {
        private final TextView tvAiTitle;
        private final TextView tvAiSubtitle;
        private final TextView btnAiYes;
        private final TextView btnAiNo;
        private final OnAiTipActionListener listener;
        /**
         * Colours and stops for a left-to-right gradient; LinearGradient requires both arrays to
         * have the same length.
         */
        private static final int[] AI_TITLE_GRADIENT_COLORS = new int[]{
                0xFF0064ED,
                0xFF5E00FF,
                0xFF00AAFF
        };
        private static final float[] AI_TITLE_GRADIENT_POSITIONS = new float[]{
                0.0f,
                0.5f,
                1.0f
        };

        public AiTipHolder(@NonNull View itemView, OnAiTipActionListener listener) {
            super(itemView);
            this.listener = listener;
            tvAiTitle = itemView.findViewById(R.id.tv_ai_title);
            tvAiSubtitle = itemView.findViewById(R.id.tv_ai_subtitle);
            btnAiYes = itemView.findViewById(R.id.btn_ai_yes);
            btnAiNo = itemView.findViewById(R.id.btn_ai_no);
            // Font weights are set once here because the holder is reused across binds.
            TypefaceUtils.setFontWeight(tvAiTitle, 700);
            TypefaceUtils.setFontWeight(tvAiSubtitle, 600);
            TypefaceUtils.setFontWeight(btnAiYes, 500);
            TypefaceUtils.setFontWeight(btnAiNo, 500);
            // Applied at creation and again in bind after the text changes, because the gradient
            // width follows the text width.
            applyAiTitleGradient();
            if (btnAiYes != null) {
                // The listener is null-checked at tap time, so a null listener makes the button do
                // nothing.
                btnAiYes.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onYes();
                    }
                });
            }
            if (btnAiNo != null) {
                btnAiNo.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onNo();
                    }
                });
            }
        }

        public void bind(Context context, String userId, String teacherId, int subjectId) {
            if (tvAiTitle == null) {
                return;
            }
            // Visibility is decided before marking today; since bind then marks today as shown, a
            // second bind on the same day, such as scrolling the row back into view, hides the
            // title.
            boolean shouldShow = shouldShowTitle(context, userId, teacherId);
            tvAiTitle.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            if (!shouldShow) {
                return;
            }
            // 19 selects the first greeting; every other subject id, including the default -1,
            // selects the second.
            if (subjectId == 19) {
                tvAiTitle.setText("嗨！我是你的Python小助手！");
            } else {
                tvAiTitle.setText("嗨！我是你的C++小助手！");
            }
            applyAiTitleGradient();
            markTitleShownToday(context, userId, teacherId);
        }

        private boolean shouldShowTitle(Context context, String userId, String teacherId) {
            int dayKey = getTodayKey();
            String key = "ai_tip_title_last_day_" + userId + "_" + teacherId;
            // Any failure reading preferences returns false, which hides the title.
            try {
                int lastDay = context.getSharedPreferences("im_chat_prefs", Context.MODE_PRIVATE)
                        .getInt(key, -1);
                // A missing key reads as -1, which never equals a day key, so the first bind for a
                // pair shows the title.
                return lastDay != dayKey;
            } catch (Exception ignore) {
                return false;
            }
        }

        private void markTitleShownToday(Context context, String userId, String teacherId) {
            int dayKey = getTodayKey();
            String key = "ai_tip_title_last_day_" + userId + "_" + teacherId;
            // A failed write is swallowed, so the title can show again on the next bind that day.
            try {
                context.getSharedPreferences("im_chat_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putInt(key, dayKey)
                        .apply();
            } catch (Exception ignore) {
            }
        }

        private int getTodayKey() {
            Calendar calendar = Calendar.getInstance();
            // Day of year never exceeds 366, so multiplying the year by 1000 keeps every day
            // distinct; day 45 of year Y gives Y * 1000 + 45.
            return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        }

        private void applyAiTitleGradient() {
            if (tvAiTitle == null) {
                return;
            }
            // Posted so the text is measured after the pending text change and layout take effect.
            tvAiTitle.post(() -> {
                if (tvAiTitle == null) {
                    return;
                }
                float textWidth = tvAiTitle.getPaint().measureText(String.valueOf(tvAiTitle.getText()));
                // Falls back to the view width when the text measures zero, as with empty text;
                // when both are zero the shader is left as it was.
                float width = textWidth > 0 ? textWidth : tvAiTitle.getWidth();
                if (width <= 0) {
                    return;
                }
                // The gradient spans only the text width, and CLAMP repeats the end colours beyond
                // it.
                Shader shader = new LinearGradient(
                        0f,
                        0f,
                        width,
                        0f,
                        AI_TITLE_GRADIENT_COLORS,
                        AI_TITLE_GRADIENT_POSITIONS,
                        Shader.TileMode.CLAMP
                );
                tvAiTitle.getPaint().setShader(shader);
                tvAiTitle.invalidate();
            });
        }

    }

    /**
     * Non-static so click callbacks read the adapter's current listener, which lets
     * setOnItemClickListener take effect for rows that already exist.
     */
    class ChatHolder extends RecyclerView.ViewHolder {
        private ChateMessageView chateMessageView;

        public ChatHolder(@NonNull View itemView) {
            super(itemView);
            chateMessageView = new ChateMessageView(itemView);
            chateMessageView.setOnMsgClickListener(new ChateMessageView.OnMsgClickListener() {
                @Override
                public void onMsgClick() {
                    if (listener != null) {
                        // getLayoutPosition is read at tap time, giving the row's current position
                        // after any list changes.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }

                @Override
                public void onResendMessage(ChatMessageBean chatMessageBean) {
                    if (listener != null) {
                        listener.onResendMessage(chatMessageBean);
                    }
                }

                @Override
                public void onTtsPlay(ChatMessageBean chatMessageBean, boolean isPlaying) {
                    if (listener != null) {
                        listener.onTtsPlay(chatMessageBean, isPlaying);
                    }
                }

            });
        }
    }

    public void setOnItemClickListener(OnChatItemClickListener listener) {
        this.listener = listener;
    }

}
