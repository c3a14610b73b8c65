/*
 * Binds one chat row: a tip label with an optional dot icon, plus a received bubble on the left
 * and a sent bubble on the right, of which setData shows one, or none for recalled and PHONE
 * messages. BaseMessageView hides every content container on each bind and then shows only the one
 * that matches the message type. LeftMessageView adds an unread dot, a strong marker and a
 * text-to-speech button that cycles between a spinning loading icon, an animated playing icon and
 * a default icon. RightMessageView adds code messages and a send-state icon that can ask for a
 * resend. One OnMsgClickListener passed to setOnMsgClickListener serves both bubbles and this
 * class.
 */
package com.garvabex.widget.im;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.util.ScreenUtils;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.Map;

/**
 * Subviews are looked up once in the constructors, so each setData only changes visibility, text
 * and images on views that already exist.
 */
class ChateMessageView {
    private TextView tv_message_time;

    private LeftMessageView leftMessageView;
    private RightMessageView rightMessageView;
    private Context context;

    /**
     * The row view must contain tv_message_time, view_left_message and view_right_message. Both
     * bubble click handlers read the listener field when the click happens, so a listener set
     * after construction still works, and a null listener makes clicks do nothing.
     */
    public ChateMessageView(View view) {
        context = view.getContext();
        tv_message_time = view.findViewById(R.id.tv_message_time);
        leftMessageView = new LeftMessageView(view.findViewById(R.id.view_left_message));
        rightMessageView = new RightMessageView(view.findViewById(R.id.view_right_message));
        leftMessageView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMsgClick();
                }
            }
        });
        rightMessageView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMsgClick();
                }
            }
        });
        TypefaceUtils.setFontWeight(tv_message_time, 500);
    }

    public void updataMessage() {

    }

    /**
     * Only the received bubble's new-message dot changes. The next setData recomputes that dot
     * from the bean, so this value lasts only until the row is bound again.
     */
    public void setStrongMessage(boolean showDotHint) {
        if (leftMessageView != null) {
            leftMessageView.setNewMessage(showDotHint);
        }
    }

    public void refreshView() {

    }

    private OnMsgClickListener listener;

    /**
     * The listener is kept here for bubble clicks and also copied into each holder for the TTS and
     * resend taps. Calling this again replaces all three copies.
     */
    public void setOnMsgClickListener(OnMsgClickListener listener) {
        this.listener = listener;
        if (rightMessageView != null) {
            rightMessageView.setOnMsgClickListener(listener);
        }
        if (leftMessageView != null) {
            leftMessageView.setOnMsgClickListener(listener);
        }
    }

    /**
     * A null bean returns before any view is touched, so the row keeps whatever it showed before.
     * An empty tip hides the label and also clears its text and drawable, so a bound row carries
     * nothing over.
     */
    public void setData(Drawable drawable, String tipStr, ChatMessageBean bean) {
        if (bean == null) {
            return;
        }

        if (TextUtils.isEmpty(tipStr)) {
            tv_message_time.setVisibility(View.GONE);
            tv_message_time.setText("");
            tv_message_time.setCompoundDrawables(null, null, null, null);
        } else {
            if (drawable != null) {
                // setCompoundDrawables draws with the drawable's existing bounds, so the icon is
                // first given a 5 dp square. A null drawable skips this step and is passed
                // through, which clears the left icon.
                drawable.setBounds(0, 0, ScreenUtils.dp2px(context, 5), ScreenUtils.dp2px(context, 5));
            }
            tv_message_time.setCompoundDrawables(drawable, null, null, null);
            tv_message_time.setVisibility(View.VISIBLE);
            tv_message_time.setText(tipStr);
        }

        // Recalled and PHONE messages show only the tip label. Neither bubble is rebound for them,
        // so the holders keep the last bean they were given.
        if (bean.isRecall() || bean.getMessageType() == ChatMessageType.PHONE) {
            leftMessageView.setVisibility(View.GONE);
            rightMessageView.setVisibility(View.GONE);
        } else {
            if (bean.isSender()) {
                leftMessageView.setVisibility(View.GONE);
                rightMessageView.setVisibility(View.VISIBLE);
                rightMessageView.setData(bean);
            } else {
                leftMessageView.setVisibility(View.VISIBLE);
                leftMessageView.setData(bean);
                rightMessageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The layout must contain view_message_image and view_message_video, because the constructor
     * reads children from them directly. For AUDIO, setData also uses the voice state and voice
     * time views without a null check.
     */
    public static class BaseMessageView {
        private View view;
        protected View view_message_image;
        private ImageView iv_message_image;
        protected View view_message_video;
        protected View view_message_aduio;
        private ImageView iv_message_video_cover;
        protected ImageView iv_message_voice_state;
        protected TextView tv_message_voice_time;
        protected TextView tv_message_text;
        protected View view_message_other;
        protected TextView tv_code_text;
        protected TextView tv_unknown_tip;
        protected ImageView iv_unknown_msg;
        private RequestOptions options;
        private RequestOptions videoCoverOptions;
        private AnimationDrawable animationDrawable;
        protected ChatMessageBean bean;

        public BaseMessageView(View view) {
            this.view = view;
            this.view_message_image = view.findViewById(R.id.view_message_image);
            this.iv_message_image = view_message_image.findViewById(R.id.iv_message_image);
            this.view_message_video = view.findViewById(R.id.view_message_video);
            this.view_message_aduio = view.findViewById(R.id.view_message_aduio);
            this.iv_message_video_cover = view_message_video.findViewById(R.id.iv_message_video_cover);
            this.iv_message_voice_state = view.findViewById(R.id.iv_message_voice_state);
            this.tv_message_voice_time = view.findViewById(R.id.tv_message_voice_time);
            this.tv_message_text = view.findViewById(R.id.tv_message_text);
            this.view_message_other = view.findViewById(R.id.view_message_other);
            this.tv_code_text = view.findViewById(R.id.tv_code_text);
            this.tv_unknown_tip = view.findViewById(R.id.tv_unknown_tip);

            TypefaceUtils.setFontWeight(tv_unknown_tip, 500);

            this.iv_unknown_msg = view.findViewById(R.id.iv_unknown_msg);
            // The drawable resource must be an animation list, or this cast throws. One instance
            // per holder is reused on every bind of an audio message.
            this.animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(view.getContext(), R.drawable.w_anim_chat_voice_playing);
            options = new RequestOptions();
            // The corner radius is read from the dimension resource in pixels. bitmapTransform
            // gives options whose only transformation is this rounding, and videoCoverOptions
            // builds the same thing with the cover radius.
            RoundedCorners transformation = new RoundedCorners(view.getResources().getDimensionPixelSize(R.dimen.w_card_radius));
            options = RequestOptions.bitmapTransform(transformation);

            videoCoverOptions = new RequestOptions();
            RoundedCorners videoCoverTransformation = new RoundedCorners(view.getResources().getDimensionPixelSize(R.dimen.w_cover_radius));
            videoCoverOptions = RequestOptions.bitmapTransform(videoCoverTransformation);
        }

        public View getView() {
            return view;
        }

        /**
         * Returns early when the visibility is already the requested value, so binding the same
         * side again does not call setVisibility.
         */
        public void setVisibility(int visibility) {
            if (view.getVisibility() == visibility) {
                return;
            }
            view.setVisibility(visibility);
        }

        /**
         * The bean is stored first so that later click handlers can read it. Every container is
         * hidden before the type check, so content from an earlier type never stays visible. A
         * type with no branch here, such as CODE or AI_ASSISTANT, leaves all containers hidden
         * unless a subclass shows one.
         */
        public void setData(ChatMessageBean bean) {
            this.bean = bean;
            if (view_message_image != null) {
                view_message_image.setVisibility(View.GONE);
            }
            if (view_message_aduio != null) {
                view_message_aduio.setVisibility(View.GONE);
            }
            if (tv_message_text != null) {
                tv_message_text.setVisibility(View.GONE);
            }
            if (view_message_other != null) {
                view_message_other.setVisibility(View.GONE);
            }

            if (view_message_video != null) {
                view_message_video.setVisibility(View.GONE);
            }

            if (bean.getMessageType() == ChatMessageType.TXT) {
                if (tv_message_text != null) {
                    tv_message_text.setVisibility(View.VISIBLE);
                    tv_message_text.setText(bean.getContent());
                }
            } else if (bean.getMessageType() == ChatMessageType.IMG) {
                if (view_message_image != null) {
                    view_message_image.setVisibility(View.VISIBLE);
                    // Glide loads the content value into the image and applies the rounded-corner
                    // options after centerInside.
                    Glide.with(iv_message_image.getContext())
                            .load(bean.getContent())
                            .centerInside()
                            .apply(options)
                            .into(iv_message_image);
                }
            } else if (bean.getMessageType() == ChatMessageType.AUDIO) {
                if (view_message_aduio != null) {
                    view_message_aduio.setVisibility(View.VISIBLE);
                    tv_message_voice_time.setText(IMUtils.formatTime3(bean.getDuration()));
                }

                // play state 0 means the voice is not playing
                if (bean.getPlayState() == 0) {
                    iv_message_voice_state.setImageResource(R.mipmap.w_ic_anim_voice_3);
                    animationDrawable.stop();
                } else {
                    // Any play state other than 0 shows the shared animation and starts it. State
                    // 0 swaps in a static frame and stops the animation, so the next play starts
                    // from a stopped drawable.
                    iv_message_voice_state.setImageDrawable(animationDrawable);
                    animationDrawable.start();
                }
            } else if (bean.getMessageType() == ChatMessageType.VIDEO) {
                if (view_message_video != null) {
                    view_message_video.setVisibility(View.VISIBLE);
                    // If the cover fails to load, the default video cover is shown instead of an
                    // empty image.
                    Glide.with(iv_message_video_cover.getContext())
                            .load(bean.getVideoCover())
                            .centerInside()
                            .apply(videoCoverOptions)
                            .error(R.mipmap.w_bg_video_default_cover)
                            .into(iv_message_video_cover);
                }
            } else if (bean.getMessageType() == ChatMessageType.UNKNOWN) {
                // Unknown messages reuse the other container: the code text is hidden and only the
                // generic tip and image appear.
                if (view_message_other != null) {
                    view_message_other.setVisibility(View.VISIBLE);
                }
                if (tv_code_text != null) {
                    tv_code_text.setVisibility(View.GONE);
                }
                if (tv_unknown_tip != null) {
                    tv_unknown_tip.setVisibility(View.VISIBLE);
                    tv_unknown_tip.setText(R.string.im_unknown_message);
                }

                if (iv_unknown_msg != null) {
                    iv_unknown_msg.setImageResource(R.mipmap.w_bg_unknown_msg);
                }
            }
        }
    }

    /**
     * These values are read from the bean's extra map under "tts_play_state" and are also accepted
     * by updatePlayState. Any other value, including a missing one, falls back to the default
     * icon.
     */
    public static final String PLAY_STATE_DEFAULT = "default";
    public static final String PLAY_STATE_LOADING = "loading";
    public static final String PLAY_STATE_PLAYING = "playing";

    public static class LeftMessageView extends BaseMessageView {

        private View iv_new_receive_message;
        private ImageView iv_receive_strong_message;
        private ImageView iv_play_message;

        public LeftMessageView(View view) {
            super(view);
            iv_new_receive_message = view.findViewById(R.id.iv_new_receive_message);
            iv_receive_strong_message = view.findViewById(R.id.iv_receive_strong_message);
            iv_play_message = view.findViewById(R.id.iv_play_message);

            // Clicking flips the selected state first, then syncs the frame animation to it, then
            // reports the new state to the listener. The icon therefore changes before the
            // listener has run, and no report is sent while no bean is bound.
            if (iv_play_message != null) {
                iv_play_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setSelected(!view.isSelected());
                        updatePlayAnimation(view);

                        if (listener != null && bean != null) {
                            listener.onTtsPlay(bean, view.isSelected());
                        }
                    }
                });
            }
        }

        private OnMsgClickListener listener;

        public void setOnMsgClickListener(OnMsgClickListener listener) {
            this.listener = listener;
        }

        public void setNewMessage(boolean showDotHint) {
            if (iv_new_receive_message != null) {
                iv_new_receive_message.setVisibility(showDotHint ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void setData(ChatMessageBean bean) {
            super.setData(bean);
            if (iv_new_receive_message != null) {
                // TXT and AI_ASSISTANT never show the dot. Other types show it until readStatus is
                // 1; for example, an AUDIO message with readStatus 0 shows the dot.
                if (bean.getMessageType() == ChatMessageType.TXT || bean.getMessageType() == ChatMessageType.AI_ASSISTANT) {
                    iv_new_receive_message.setVisibility(View.GONE);
                } else {
                    iv_new_receive_message.setVisibility(bean.getReadStatus() == 1 ? View.GONE : View.VISIBLE);
                }
            }

            if (iv_receive_strong_message != null) {
                iv_receive_strong_message.setVisibility(bean.isStrong() ? View.VISIBLE : View.GONE);
            }

            if (iv_play_message != null) {
                // The play button appears only for TXT messages that have a non-empty TTS URL.
                // Even when the button is hidden, the play state is restored from extra on each
                // bind, so a reused holder never keeps an earlier bean's spin or animation.
                boolean canTts = bean.getMessageType() == ChatMessageType.TXT && !TextUtils.isEmpty(bean.getTtsUrl());
                iv_play_message.setVisibility(canTts ? View.VISIBLE : View.GONE);

                String playState = getExtraString(bean.extra, "tts_play_state", PLAY_STATE_DEFAULT);
                if (PLAY_STATE_LOADING.equals(playState)) {
                    setPlayLoading(true);
                } else if (PLAY_STATE_PLAYING.equals(playState)) {
                    setPlayPlaying(true);
                } else {
                    setPlayDefault();
                }
            }
        }

        /**
         * Returns defVal when the map, the key or the stored value is null, or when the lookup
         * throws. Other values are turned into text with String.valueOf; for example, a stored
         * Boolean true becomes "true", which matches no play state and so gives the default icon.
         */
        private static String getExtraString(Map<String, Object> extra, String key, String defVal) {
            if (extra == null || key == null) {
                return defVal;
            }
            try {
                Object v = extra.get(key);
                return v == null ? defVal : String.valueOf(v);
            } catch (Exception e) {
                return defVal;
            }
        }

        /**
         * Changes the button without a full rebind, using the same mapping as setData. It does not
         * write into the bean's extra map, so a later setData goes back to the stored value.
         */
        public void updatePlayState(String playState) {
            if (iv_play_message == null) {
                return;
            }
            if (PLAY_STATE_LOADING.equals(playState)) {
                setPlayLoading(true);
            } else if (PLAY_STATE_PLAYING.equals(playState)) {
                setPlayPlaying(true);
            } else {
                setPlayDefault();
            }
        }

        /**
         * Only ImageViews that have a drawable are handled. Other views, and drawables that are
         * not animations, are left unchanged.
         */
        private void updatePlayAnimation(View v) {
            if (!(v instanceof ImageView)) {
                return;
            }
            ImageView iv = (ImageView) v;
            Drawable d = iv.getDrawable();
            if (d == null) {
                return;
            }
            // Pushing the view's state, including selected, into the drawable makes a
            // StateListDrawable choose the matching child before that child is checked for an
            // animation.
            d.setState(iv.getDrawableState());
            if (d instanceof StateListDrawable) {
                d = ((StateListDrawable) d).getCurrent();
            }
            if (d instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) d;
                // Passing restart as true resets the animation to its first frame, so each start
                // plays from the beginning.
                ad.setVisible(true, true);
                if (iv.isSelected()) {
                    ad.start();
                } else {
                    ad.stop();
                }
                iv.invalidate();
            }
        }

        /**
         * Non-null only while the loading spin runs. startPlayRotate checks it so that animators
         * are never stacked, and stopPlayRotate clears it.
         */
        private ObjectAnimator playRotateAnimator;

        /**
         * Passing true shows the generating icon, starts the spin and clears the selection, so the
         * playing animation cannot run at the same time. Passing false only stops the spin and
         * leaves the icon as it is.
         */
        private void setPlayLoading(boolean loading) {
            if (iv_play_message == null) {
                return;
            }
            if (loading) {
                iv_play_message.setImageResource(R.mipmap.w_ic_im_generating);
                startPlayRotate();
                iv_play_message.setSelected(false);
            } else {
                stopPlayRotate();
            }
        }

        /**
         * The spin is stopped before the state-list icon is set. With selected true,
         * updatePlayAnimation then starts that icon's frame animation.
         */
        private void setPlayPlaying(boolean selected) {
            if (iv_play_message == null) {
                return;
            }
            stopPlayRotate();
            iv_play_message.setImageResource(R.drawable.w_ic_im_message_play_states);
            iv_play_message.setSelected(selected);
            updatePlayAnimation(iv_play_message);
        }

        /**
         * Puts the state-list icon back with selection cleared, so updatePlayAnimation stops any
         * frame animation that is running.
         */
        private void setPlayDefault() {
            if (iv_play_message == null) {
                return;
            }
            stopPlayRotate();
            iv_play_message.setRotation(0f);
            iv_play_message.setImageResource(R.drawable.w_ic_im_message_play_states);
            iv_play_message.setSelected(false);
            updatePlayAnimation(iv_play_message);
        }

        private void startPlayRotate() {
            if (iv_play_message == null) {
                return;
            }
            if (playRotateAnimator != null) {
                return;
            }
            // One full turn every 800 ms, repeated forever. The linear interpolator keeps the
            // speed constant, and restarting at 0 looks the same as 360, so the loop shows no
            // jump.
            playRotateAnimator = ObjectAnimator.ofFloat(iv_play_message, View.ROTATION, 0f, 360f);
            playRotateAnimator.setDuration(800);
            playRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            playRotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            playRotateAnimator.setInterpolator(new LinearInterpolator());
            playRotateAnimator.start();
        }

        private void stopPlayRotate() {
            if (playRotateAnimator != null) {
                // cancel leaves the view at whatever angle it had reached, which is why the
                // rotation is then set back to 0.
                playRotateAnimator.cancel();
                playRotateAnimator = null;
            }
            if (iv_play_message != null) {
                iv_play_message.setRotation(0f);
            }
        }
    }

    public static class RightMessageView extends BaseMessageView {

        private ImageView iv_message_send_state;

        public RightMessageView(View view) {
            super(view);
            // The send-state view is used here without a null check, so the layout must contain
            // it, even though updateSendState checks for null.
            this.iv_message_send_state = view.findViewById(R.id.iv_message_send_state);
            // send state 1 means the message failed to send
            iv_message_send_state.setOnClickListener(v -> {
                // The check reads the bound bean, not the icon. After updateSendState(1), a tap
                // resends only if the bean's own send state is also 1.
                if (bean != null && bean.getSendState() == 1 && listener != null) {
                    listener.onResendMessage(bean);
                }
            });
        }

        private OnMsgClickListener listener;

        public void setOnMsgClickListener(OnMsgClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void setData(ChatMessageBean bean) {
            super.setData(bean);
            // The base class has already hidden every container. For code messages this shows the
            // other container with the code tip and image, and shows the code text only when the
            // content is not empty.
            if (bean.getMessageType() == ChatMessageType.CODE) {
                if (view_message_other != null) {
                    view_message_other.setVisibility(View.VISIBLE);
                }
                if (tv_code_text != null) {
                    tv_code_text.setText(bean.getContent());
                    if (TextUtils.isEmpty(bean.getContent())) {
                        tv_code_text.setVisibility(View.GONE);
                    } else {
                        tv_code_text.setVisibility(View.VISIBLE);
                    }
                }
                if (tv_unknown_tip != null) {
                    tv_unknown_tip.setVisibility(View.VISIBLE);
                    tv_unknown_tip.setText(R.string.im_code_message_tip);
                }

                if (iv_unknown_msg != null) {
                    iv_unknown_msg.setImageResource(R.mipmap.w_bg_code_msg);
                }
            }
            // The send state is applied after the content for every message type, including those
            // with no content branch.
            updateSendState(bean.getSendState());
        }

        // 0: sent, 1: failed, otherwise: sending
        public void updateSendState(int sendState) {
            // Any value other than 0 or 1, for example 2 or -1, shows the loading icon. This icon
            // is a static image, not an animation.
            if (iv_message_send_state != null) {
                if (sendState == 0) {
                    iv_message_send_state.setVisibility(View.GONE);
                } else if (sendState == 1) {
                    iv_message_send_state.setImageResource(R.mipmap.w_ic_send_message_fail);
                    iv_message_send_state.setVisibility(View.VISIBLE);
                } else {
                    iv_message_send_state.setImageResource(R.mipmap.w_ic_prompt_audio_loading);
                    iv_message_send_state.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * onMsgClick fires for a tap on either bubble's root. onResendMessage fires for a tap on a
     * failed send icon. onTtsPlay receives the button's new selected state as checked.
     */
    public interface OnMsgClickListener {
        void onMsgClick();

        void onResendMessage(ChatMessageBean bean);

        void onTtsPlay(ChatMessageBean bean, boolean checked);
    }
}
