/*
 * Renders one AI assistant chat bubble in a RecyclerView list and forwards its button clicks to an
 * OnAiActionListener, tagged with the bound message's id. bind() resets button selection and the
 * play icon, then applyState() reads string and boolean flags from the bean's extra map to decide
 * which panels show, while updateContentOnly() swaps only the text during streaming. Two
 * animations belong to the holder: a looping two-star scale pulse while generating and a looping
 * rotation of the play icon while audio loads. Both animators live in fields so a later state
 * change can cancel them and reset the views' scale or rotation.
 */
package com.garvabex.widget.im;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnAiActionListener;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.Map;

/**
 * 大模型私教气泡（ai_assistant）。
 * 自包含渲染 + 动画。
 */
public class AiAssistantHolder extends RecyclerView.ViewHolder {

    /**
     * Values of the ai_state extra compared in applyState; a missing or unrecognised value falls
     * through to the done branch.
     */
    public static final String AI_STATE_GENERATING = "generating";
    public static final String AI_STATE_STREAMING = "streaming";
    public static final String AI_STATE_DONE = "done";
    public static final String AI_STATE_ERROR = "error";

    /**
     * Keys read from ChatMessageBean.extra; values may be Boolean, Number or String and are parsed
     * leniently by getExtraBoolean and getExtraString.
     */
    public static final String EXTRA_AI_STATE = "ai_state";
    public static final String EXTRA_SHOW_LEAVE_MSG = "show_leave_msg";
    public static final String EXTRA_AI_SCORED = "ai_scored";
    public static final String EXTRA_SIMPLE_TEXT_ONLY = "simple_text_only";

    public static final String EXTRA_BOTTOM_LOADING = "bottom_loading";

    /**
     * An absent or unrecognised play_state is rendered the same as PLAY_STATE_DEFAULT.
     */
    public static final String EXTRA_PLAY_STATE = "play_state";
    public static final String PLAY_STATE_DEFAULT = "default";
    public static final String PLAY_STATE_LOADING = "loading";
    public static final String PLAY_STATE_PLAYING = "playing";
    /**
     * Non-null only while the loading rotation runs; startPlayRotate uses it as a guard so
     * repeated binds never stack a second animator.
     */
    private ObjectAnimator playRotateAnimator;

    private final TextView tvContent;
    private final View ivBubbleIcon;
    private final View ivPlay;
    private final View ivLike;
    private final View ivDislike;

    private final View generatingAnimContainer;
    private final ImageView star1;
    private final ImageView star2;

    private final View layoutFunction;
    private final View layoutLeaveTeacher;
    private final View layoutRetry;
    private final View layoutFeedback;
    private final TextView tvLeaveTeacher;
    private final TextView tvRetry;

    /**
     * Click listeners read currentBean when a click happens, so clicks before the first bind, or
     * after binding null, reach no listener.
     */
    private final OnAiActionListener aiActionListener;
    /**
     * Held so stopGeneratingAnimation can cancel the running set before a new one starts or when
     * generation ends.
     */
    private AnimatorSet generatingAnimator;
    public static final String PAYLOAD_UPDATE_CONTENT = "payload_update_content";
    private ChatMessageBean currentBean;

    public AiAssistantHolder(View itemView, OnAiActionListener listener) {
        super(itemView);
        this.aiActionListener = listener;
        tvContent = itemView.findViewById(R.id.tv_ai_assistant_content);
        ivPlay = itemView.findViewById(R.id.iv_ai_play);
        ivLike = itemView.findViewById(R.id.iv_ai_like);
        ivDislike = itemView.findViewById(R.id.iv_ai_dislike);
        generatingAnimContainer = itemView.findViewById(R.id.layout_ai_generating_anim);
        layoutFunction = itemView.findViewById(R.id.layout_ai_function);
        layoutLeaveTeacher = itemView.findViewById(R.id.layout_ai_leave_teacher);
        layoutFeedback = itemView.findViewById(R.id.layout_ai_feedback);
        ivBubbleIcon = itemView.findViewById(R.id.iv_ai_bubble_icon);
        star1 = itemView.findViewById(R.id.iv_star_1);
        star2 = itemView.findViewById(R.id.iv_star_2);
        tvLeaveTeacher = itemView.findViewById(R.id.tv_ai_leave_teacher);
        tvRetry = itemView.findViewById(R.id.tv_ai_retry);
        layoutRetry = itemView.findViewById(R.id.layout_ai_retry);
        // Weight 500 is applied once here; bind never changes fonts, so recycled holders keep it.
        TypefaceUtils.setFontWeight(tvLeaveTeacher, 500);
        TypefaceUtils.setFontWeight(tvRetry, 500);

        if (ivLike != null) {
            // The selection flips before the callback, so the listener receives the new state;
            // like and dislike flip independently and neither clears the other.
            ivLike.setOnClickListener(v -> {
                v.setSelected(!v.isSelected());
                if (aiActionListener != null && currentBean != null) {
                    aiActionListener.onAiLike(currentBean.getMsgId(), v.isSelected());
                }
            });
        }

        if (ivDislike != null) {
            ivDislike.setOnClickListener(v -> {
                v.setSelected(!v.isSelected());
                if (aiActionListener != null && currentBean != null) {
                    aiActionListener.onAiDislike(currentBean.getMsgId(), v.isSelected());
                }
            });
        }

        if (ivPlay != null) {
            // Toggles selection, then starts or stops the frame animation to match before
            // reporting the new selected state.
            ivPlay.setOnClickListener(v -> {
                v.setSelected(!v.isSelected());
                updatePlayAnimation(v);
                if (aiActionListener != null && currentBean != null) {
                    aiActionListener.onAiPlay(currentBean.getMsgId(), v.isSelected());
                }
            });
        }

        // Retry and leave-a-message clicks report only the message id; this holder does not change
        // its own state on these clicks.
        if (layoutRetry != null) {
            layoutRetry.setOnClickListener(v -> {
                if (aiActionListener != null && currentBean != null) {
                    aiActionListener.onAiRetry(currentBean.getMsgId());
                }
            });
        }

        if (layoutLeaveTeacher != null) {
            layoutLeaveTeacher.setOnClickListener(v -> {
                if (aiActionListener != null && currentBean != null) {
                    aiActionListener.onAiLeaveTeacher(currentBean.getMsgId());
                }
            });
        }
    }

    /**
     * 全量绑定：设置文本/按钮选中态/动画/状态渲染
     * @param isLatestAiText 是否为最新一条 AI 消息
     */
    public void bind(ChatMessageBean bean, boolean isLatestAiText) {
        // A null bean is accepted: the text is left as it was, and applyState treats every flag as
        // its default, which leads to the done branch with the feedback row shown.
        this.currentBean = bean;
        if (bean != null) {
            WidgetLog.INSTANCE.i("[AI_HOLDER] bind msgId=" + bean.getMsgId() + ", isLatest=" + isLatestAiText + ", state=" + getExtraString(bean.extra, EXTRA_AI_STATE, "") + ", showLeave=" + getExtraBoolean(bean.extra, EXTRA_SHOW_LEAVE_MSG, false));
        }
        if (tvContent != null && bean != null) {
            tvContent.setText(bean.getContent());
        }
        // Holders are recycled, so the like, dislike and play selection from a previously bound
        // message are cleared before the new state is applied.
        if (ivLike != null) ivLike.setSelected(false);
        if (ivDislike != null) ivDislike.setSelected(false);
        if (ivPlay != null) {
            ivPlay.setSelected(false);
            updatePlayAnimation(ivPlay);
            setPlayDefault();
        }
        // Runs after the reset above so that a play_state of loading or playing in extra overrides
        // the default play icon just set.
        applyState(bean, isLatestAiText);
    }

    /**
     * 仅更新文本内容（用于流式更新，不重置按钮状态）。
     */
    public void updateContentOnly(ChatMessageBean bean) {
        // Unlike bind, panels and button states are not recomputed; only the generating animation
        // is forced off, and everything else keeps what the last bind set.
        this.currentBean = bean;
        // 有正文时，强制退出生成态，避免"生成中"和正文并存。
        setGenerating(false);
        if (tvContent != null && bean != null) {
            tvContent.setText(bean.getContent());
        }
    }

    /**
     * 按 ai_state 渲染气泡状态；非最新一条只保留播放相关功能区。
     */
    private void applyState(ChatMessageBean bean, boolean isLatestAiText) {
        // Example: extra {ai_state:"done", show_leave_msg:false} gives generating off, function
        // row on, feedback on, retry and leave-teacher hidden.
        Map<String, Object> extra = bean != null ? bean.extra : null;
        boolean simpleTextOnly = getExtraBoolean(extra, EXTRA_SIMPLE_TEXT_ONLY, false);
        boolean aiScored = getExtraBoolean(extra, EXTRA_AI_SCORED, false);
        String state = getExtraString(extra, EXTRA_AI_STATE, "");
        boolean showLeaveMsg = getExtraBoolean(extra, EXTRA_SHOW_LEAVE_MSG, false);
        // An empty or null TTS URL counts as no audio; this only matters in the non-latest branch
        // below.
        boolean hasTtsUrl = bean != null && !TextUtils.isEmpty(bean.getTtsUrl());

        // 仅有简单文本：不显示状态面板，也不显示点赞/点踩
        if (simpleTextOnly) {
            setGenerating(false);
            setBubbleError(false);
            setFunctionVisible(false);
            setRetryVisible(false);
            setLeaveTeacherVisible(false);
            setFeedbackVisible(false);
            return;
        }

        // 已评分时隐藏点赞/点踩
        if (ivLike != null) ivLike.setVisibility(aiScored ? View.GONE : View.VISIBLE);
        if (ivDislike != null) ivDislike.setVisibility(aiScored ? View.GONE : View.VISIBLE);

        // 播放按钮状态
        String playState = getExtraString(extra, EXTRA_PLAY_STATE, PLAY_STATE_DEFAULT);
        if (PLAY_STATE_LOADING.equals(playState)) {
            setPlayLoading(true);
        } else if (PLAY_STATE_PLAYING.equals(playState)) {
            setPlayPlaying(true);
        } else {
            setPlayDefault();
        }

        // Every flag starts false and exactly one branch sets some of them, so streaming leaves
        // every panel hidden.
        boolean generating = false;
        boolean bubbleError = false;
        boolean showFunc = false;
        boolean showRetry = false;
        boolean showLeaveTeacher = false;
        boolean showFeedback = false;

        if (AI_STATE_GENERATING.equals(state)) {
            generating = true;
        } else if (AI_STATE_STREAMING.equals(state)) {
            // 流式输出中：隐藏全部状态
        } else if (AI_STATE_ERROR.equals(state)) {
            // error state
            bubbleError = true;
            showFunc = true;
            showRetry = true;
        } else {
            // done / 其他状态兜底
            if (showLeaveMsg) {
                showFunc = true;
                showLeaveTeacher = true;
            } else {
                showFunc = true;
                showFeedback = true;
            }
        }

        // All six setters run on every call, so no visibility from a previously bound message can
        // survive a recycle.
        setGenerating(generating);
        setBubbleError(bubbleError);
        setFunctionVisible(showFunc);
        setRetryVisible(showRetry);
        setLeaveTeacherVisible(showLeaveTeacher);
        setFeedbackVisible(showFeedback);

        // 非最后一条：无 TTS 且未在播放时隐藏功能区；否则只保留播放（隐藏点赞点踩）
        if (!isLatestAiText) {
            // playState is never null here because getExtraString returns the non-null default for
            // a missing key.
            if (!hasTtsUrl && playState.equals(PLAY_STATE_DEFAULT)) {
                setFunctionVisible(false);
            } else {
                setFunctionVisible(true);
                setRetryVisible(false);
                setLeaveTeacherVisible(false);
                setFeedbackVisible(true);
                if (ivLike != null) ivLike.setVisibility(View.GONE);
                if (ivDislike != null) ivDislike.setVisibility(View.GONE);
                if (ivPlay != null) ivPlay.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * These setters tolerate a missing view; GONE also removes the view from layout, so hidden
     * panels take no space.
     */
    private void setFunctionVisible(boolean visible) {
        if (layoutFunction != null) {
            layoutFunction.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setLeaveTeacherVisible(boolean visible) {
        if (layoutLeaveTeacher != null) {
            layoutLeaveTeacher.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setFeedbackVisible(boolean visible) {
        if (layoutFeedback != null) {
            layoutFeedback.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setRetryVisible(boolean visible) {
        if (layoutRetry != null) {
            layoutRetry.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The bubble icon is the only visual change for the error state besides showing the retry
     * panel.
     */
    private void setBubbleError(boolean visible) {
        if (ivBubbleIcon != null) {
            ivBubbleIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any non-null value is stringified, so Integer 3 yields "3"; an exception thrown by the map
     * falls back to def.
     */
    private static String getExtraString(Map<String, Object> extra, String key, String def) {
        if (extra == null || key == null) return def;
        try {
            Object v = extra.get(key);
            return v != null ? String.valueOf(v) : def;
        } catch (Exception ignore) {
            return def;
        }
    }

    /**
     * Example: Boolean true is returned as is; Integer 2 gives true; Double 0.5 has intValue 0 and
     * gives false; "TRUE" and "1" give true; "yes" gives false rather than def. Only a null value,
     * null map or exception returns def.
     */
    private static boolean getExtraBoolean(Map<String, Object> extra, String key, boolean def) {
        if (extra == null || key == null) return def;
        try {
            Object v = extra.get(key);
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            if (v != null) {
                return "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
            }
        } catch (Exception ignore) {
            // ignore
        }
        return def;
    }

    /**
     * 四角星双层缩放 loading
     */
    public void setGenerating(boolean generating) {
        // Container visibility and the pulse are switched together, so the animation never runs
        // while hidden through this path.
        if (generatingAnimContainer == null) return;
        generatingAnimContainer.setVisibility(generating ? View.VISIBLE : View.GONE);
        if (generating) {
            startGeneratingAnimation();
        } else {
            stopGeneratingAnimation();
        }
    }

    /**
     * Each start cancels the previous set first, so repeated calls never leave more than one pulse
     * running.
     */
    public void startGeneratingAnimation() {
        if (star1 == null || star2 == null) return;
        stopGeneratingAnimation();

        // star1 往返缩小到 0.7 倍
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(star1, View.SCALE_X, 1f, 0.7f);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(star1, View.SCALE_Y, 1f, 0.7f);
        // 500 ms each way with REVERSE: star1 goes 1 to 0.7 and back while star2 goes 1 to 1.5 and
        // back, both in the same 1000 ms cycle, so one shrinks as the other grows.
        scaleX1.setDuration(500);
        scaleY1.setDuration(500);
        scaleX1.setRepeatMode(ValueAnimator.REVERSE);
        scaleY1.setRepeatMode(ValueAnimator.REVERSE);
        scaleX1.setRepeatCount(ValueAnimator.INFINITE);
        scaleY1.setRepeatCount(ValueAnimator.INFINITE);

        // star2 往返放大到 1.5 倍
        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(star2, View.SCALE_X, 1f, 1.5f);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(star2, View.SCALE_Y, 1f, 1.5f);
        scaleX2.setDuration(500);
        scaleY2.setDuration(500);
        scaleX2.setRepeatMode(ValueAnimator.REVERSE);
        scaleY2.setRepeatMode(ValueAnimator.REVERSE);
        scaleX2.setRepeatCount(ValueAnimator.INFINITE);
        scaleY2.setRepeatCount(ValueAnimator.INFINITE);

        generatingAnimator = new AnimatorSet();
        generatingAnimator.playTogether(scaleX1, scaleY1, scaleX2, scaleY2);
        generatingAnimator.start();
    }

    /**
     * Cancel leaves the stars at whatever scale the animation reached, so both are reset to 1 for
     * the next show.
     */
    public void stopGeneratingAnimation() {
        if (generatingAnimator != null) {
            generatingAnimator.cancel();
            generatingAnimator = null;
        }
        if (star1 != null) {
            star1.setScaleX(1f);
            star1.setScaleY(1f);
        }
        if (star2 != null) {
            star2.setScaleX(1f);
            star2.setScaleY(1f);
        }
    }

    /**
     * The view's drawable state, including selected, is pushed into the drawable first, so a
     * StateListDrawable picks the child for the new selection before it is checked for frame
     * animation.
     */
    private void updatePlayAnimation(View playView) {
        if (!(playView instanceof ImageView)) {
            return;
        }
        ImageView imageView = (ImageView) playView;
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        drawable.setState(imageView.getDrawableState());
        Drawable current = drawable;
        if (drawable instanceof StateListDrawable) {
            current = ((StateListDrawable) drawable).getCurrent();
        }
        if (current instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) current;
            // Passing restart true rewinds the frames to the first one before it starts or stops.
            animation.setVisible(true, true);
            if (imageView.isSelected()) {
                animation.start();
            } else {
                animation.stop();
            }
            imageView.invalidate();
        }
    }

    /**
     * 播放按钮：加载中（旋转 + generating 图）
     */
    private void setPlayLoading(boolean loading) {
        // Only a loading of true is requested in this file; false would just stop the rotation and
        // keep the generating image.
        if (!(ivPlay instanceof ImageView)) return;
        ImageView iv = (ImageView) ivPlay;
        if (loading) {
            iv.setImageResource(R.mipmap.w_ic_im_generating);
            startPlayRotate();
            // Deselected so the spinning generating image is not treated as playing.
            iv.setSelected(false);
        } else {
            stopPlayRotate();
        }
    }

    /**
     * 播放按钮：播放中（play states selected）
     */
    private void setPlayPlaying(boolean playing) {
        if (ivPlay == null) return;
        // Rotation is stopped first because the loading state may have left the icon at some
        // angle.
        stopPlayRotate();
        if (ivPlay instanceof ImageView) {
            ((ImageView) ivPlay).setImageResource(R.drawable.w_ic_im_message_play_states);
        }
        ivPlay.setSelected(playing);
        updatePlayAnimation(ivPlay);
    }

    /**
     * 播放按钮：默认（未播放）
     */
    private void setPlayDefault() {
        // Also called by bind after the reset, which swaps back from the generating image a
        // recycled holder may still show.
        if (ivPlay == null) return;
        stopPlayRotate();
        if (ivPlay instanceof ImageView) {
            ImageView iv = (ImageView) ivPlay;
            iv.setRotation(0f);
            iv.setImageResource(R.drawable.w_ic_im_message_play_states);
        }
        ivPlay.setSelected(false);
        updatePlayAnimation(ivPlay);
    }

    private void startPlayRotate() {
        if (!(ivPlay instanceof ImageView)) return;
        ImageView iv = (ImageView) ivPlay;
        // Already rotating: keep the running animator instead of restarting from 0 degrees.
        if (playRotateAnimator != null) return;
        playRotateAnimator = ObjectAnimator.ofFloat(iv, View.ROTATION, 0f, 360f);
        // 360 degrees every 800 ms with a linear interpolator and RESTART gives a constant 450
        // degrees per second with no easing at the seam.
        playRotateAnimator.setDuration(800);
        playRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        playRotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        playRotateAnimator.setInterpolator(new LinearInterpolator());
        playRotateAnimator.start();
    }

    /**
     * Cancel leaves a partial angle, so rotation is reset to 0 even when no animator was running.
     */
    private void stopPlayRotate() {
        if (playRotateAnimator != null) {
            playRotateAnimator.cancel();
            playRotateAnimator = null;
        }
        if (ivPlay instanceof ImageView) {
            ((ImageView) ivPlay).setRotation(0f);
        }
    }
}
