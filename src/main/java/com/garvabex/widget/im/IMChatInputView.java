/*
 * Drives a chat input bar with a text field, an emoji popup, a screenshot button, voice recording,
 * quick replies and teacher and new-question buttons. Every outgoing action goes through
 * OnChatInputListener. Text, audio and image sends all pass through sendMessage, which first
 * resets the bar and then notifies the listener. Most buttons share a single 500 ms debounce
 * timestamp. The nested RecordView steps through countdown, recording and finished panels using a
 * Handler and the shared IMRecordHelper singleton's callbacks. If the constructor gets a null view
 * it returns before any field is set.
 */
package com.garvabex.widget.im;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnChatInputListener;
import com.garvabex.widget.im.listener.OnEmojiClickListener;
import com.garvabex.widget.im.part.ChatInputPart;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.util.ToastHelper;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.HashMap;
import java.util.Map;

public class IMChatInputView implements OnEmojiClickListener, ChatInputPart {

    private View view;

    private OnChatInputListener listener;

    private View btn_open_emoji;
    private View btn_open_screenshot;
    private View btn_open_record;
    private EditText et_chat_input_text;
    private TextView btn_chat_send;
    private RecyclerView quickReply;
    private FrameLayout layoutQuickReply;
    private View topLine;
    private RecordView recordView;

    private View btn_send_teacher;
    private View btn_send_new_question;
    private TextView tv_new_question;

    private IMQuickReplyAdapter imQuickReplyAdapter;

    private long lastClickTime; // 按钮上一次点击的时间记录
    private IMChatEmojiWindow emojiWindow;
    private TextView tv_emoji;
    private TextView tv_screenshot;
    private TextView tv_send_teacher;
    private TextView tv_send_voice;

    /**
     * When true, the record button only shows a toast. setCallState sets it and dims the button to
     * half opacity.
     */
    private boolean isCallInProgress = false;


    public IMChatInputView(View view) {
        if (view == null) {
            return;
        }
        this.view = view;

        btn_open_emoji = view.findViewById(R.id.btn_open_emoji);
        btn_open_screenshot = view.findViewById(R.id.btn_open_screenshot);
        btn_open_record = view.findViewById(R.id.btn_open_record);
        et_chat_input_text = view.findViewById(R.id.et_chat_input_text);
        btn_chat_send = view.findViewById(R.id.btn_chat_send);
        quickReply = view.findViewById(R.id.view_chat_quick_reply);
        layoutQuickReply = view.findViewById(R.id.layout_chat_quick_reply);
        topLine = view.findViewById(R.id.w_im_input_top_line);
        // RecordView hides its panel in its own constructor, so recording UI is invisible until
        // startRecord.
        recordView = new RecordView(view.findViewById(R.id.view_input_record));
        emojiWindow = new IMChatEmojiWindow(view.getContext());
        emojiWindow.setOnEmojiClickListener(this);
        // Clearing the selected state here keeps the emoji button in step with the popup however
        // it closes: toggle, outside tap, send or resetView.
        emojiWindow.setOnDismissListener(() -> {
            if (btn_open_emoji != null) {
                btn_open_emoji.setSelected(false);
            }
        });
        tv_emoji = view.findViewById(R.id.tv_emoji);
        tv_screenshot = view.findViewById(R.id.tv_screenshot);
        tv_send_teacher = view.findViewById(R.id.tv_send_teacher);
        tv_send_voice = view.findViewById(R.id.tv_send_voice);

        btn_send_teacher = view.findViewById(R.id.btn_send_teacher);
        btn_send_new_question = view.findViewById(R.id.btn_send_new_question);
        tv_new_question = view.findViewById(R.id.tv_btn_send_new_question);
        // 设置字重
        if (tv_emoji != null) {
            TypefaceUtils.setFontWeight(tv_emoji, 500);
        }
        if (tv_screenshot != null) {
            TypefaceUtils.setFontWeight(tv_screenshot, 500);
        }
        if (tv_send_teacher != null) {
            TypefaceUtils.setFontWeight(tv_send_teacher, 500);
        }
        if (tv_new_question != null) {
            TypefaceUtils.setFontWeight(tv_new_question, 500);
        }
        if (tv_send_voice != null) {
            TypefaceUtils.setFontWeight(tv_send_voice, 500);
        }
        if (btn_chat_send != null) {
            TypefaceUtils.setFontWeight(btn_chat_send, 600);
        }

        clickListener();
        initQuickReply();
    }

    /**
     * 设置是否显示私聊老师和新问题区域
     * 
     * @param visible true显示，false隐藏
     */
    public void setSendTeacherVisible(boolean visible) {
        if (btn_send_teacher != null) {
            btn_send_teacher.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // 新问题按钮与私聊老师按钮同时显示或隐藏
        if (btn_send_new_question != null) {
            btn_send_new_question.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置新问题按钮是否可点击
     * 
     * @param enabled true可点击，false不可点击
     */
    public void setNewQuestionEnabled(boolean enabled) {
        if (btn_send_new_question == null) {
            return;
        }
        
        btn_send_new_question.setEnabled(enabled);
        // 根据可点击状态设置透明度
        btn_send_new_question.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setCallState(boolean isCalling) {
        this.isCallInProgress = isCalling;
        if (btn_open_record != null) {
            btn_open_record.setAlpha(isCalling ? 0.5f : 1.0f);
        }
    }

    /**
     * btn_open_emoji, btn_open_screenshot, btn_open_record and btn_chat_send are used without null
     * checks, so the layout must contain them. The teacher and new-question buttons are optional.
     */
    private void clickListener() {
        btn_open_emoji.setOnClickListener(v -> {
            if (!canClick()) {
                return;
            }

            if (emojiWindow != null) {
                if (emojiWindow.isShowing()) {
                    emojiWindow.dismiss();
                } else {
                    if (btn_open_emoji != null) {
                        btn_open_emoji.setSelected(true);
                    }
                    // The popup is anchored to the whole input bar view, not to the emoji button,
                    // so it lines up with the bar's left edge.
                    emojiWindow.show(view);
                }
            }
        });

        btn_open_screenshot.setOnClickListener(v -> {
            if (!canClick()) {
                return;
            }
            if (listener != null) {
                // The button stays disabled until onScreenshotResult or resetView enables it
                // again. Nothing is disabled when no listener is set.
                btn_open_screenshot.setEnabled(false);
                listener.onScreenshot();
            }
        });

        btn_open_record.setOnClickListener(v -> {
            // The call check comes before canClick, so this toast shows even within the debounce
            // window and does not update lastClickTime.
            if (isCallInProgress) {
                ToastHelper.getInstance().show(v.getContext(), ViewTextManage.getInstance().getText("w_call_in_progress"));
                return;
            }
            if (!canClick()) {
                return;
            }
            // Without microphone permission, the host is asked to request it. The answer comes
            // back through onRecordPermissionResult, which starts recording only if permission was
            // granted.
            boolean needRequest = ContextCompat.checkSelfPermission(btn_open_record.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            if (needRequest) {
                if (listener != null) {
                    listener.onRequestRecordPermission();
                }
                return;
            }
            startRecord();
        });

        if (btn_send_teacher != null) {
            btn_send_teacher.setOnClickListener(v -> {
                if (!canClick()) {
                    return;
                }

                if (listener != null) {
                    listener.onSendUserNote();
                }
            });
        }

        if (btn_send_new_question != null) {
            btn_send_new_question.setOnClickListener(v -> {
                if (!canClick()) {
                    return;
                }

                // 点击后，按钮不可用
                setNewQuestionEnabled(false);

                if (listener != null) {
                    listener.onSendNewQuestion();
                }
            });
        }

        btn_chat_send.setOnClickListener(v -> {
            if (!canClick()) {
                return;
            }

            if (et_chat_input_text == null) {
                return;
            }
            if (et_chat_input_text.getText().length() < 1) {
                return;
            }
            // The length check rejects empty text and the trim check rejects text that is only
            // whitespace, such as "  ". Non-blank text is sent untrimmed.
            if (et_chat_input_text.getText().toString().trim().isEmpty()) {
                return;
            }

            // dismiss emoji window
            if (emojiWindow != null) {
                emojiWindow.dismiss();
            }

            if (listener != null) {
                // Without a listener, nothing is sent and the typed text stays in the field.
                sendMessage(ChatMessageType.TXT, et_chat_input_text.getText().toString(), 0);
            }
        });

        // A finished recording is sent as AUDIO with the file path as the message and the duration
        // as time.
        recordView.setOnChatInputRecordListener((time, path) -> sendMessage(ChatMessageType.AUDIO, path, time));

        // Keeps the record button disabled while IMRecordHelper is recording. Each new instance
        // adds another callback to the singleton.
        IMRecordHelper.getHelper().addOnRecordCallback(new IMRecordHelper.OnRecordCallback() {
            @Override
            public void onRecordStart(String path) {
                if (btn_open_record != null) {
                    btn_open_record.setEnabled(false);
                }
            }

            @Override
            public void onRecordFinish(int time) {
                if (btn_open_record != null) {
                    btn_open_record.setEnabled(true);
                }
            }
        });

    }

    /**
     * A single timestamp is shared by every debounced button. With lastClickTime 1000, a click at
     * 1400 gives split 400, which is rejected, and the timestamp is left as it was. A click at
     * 1600 gives 600, which is accepted and stored.
     */
    private boolean canClick() {
        long current = System.currentTimeMillis();
        long split = current - lastClickTime;
        if (split < 500) {
            return false;
        }
        lastClickTime = current;
        return true;
    }

    @Override
    public void onRecordPermissionResult(boolean result) {
        if (!result) {
            return;
        }

        startRecord();

    }

    private void initQuickReply() {
        if (layoutQuickReply == null) {
            return;
        }

        // Quick replies start hidden and are shown only through showQuickReply.
        layoutQuickReply.setVisibility(View.GONE);
        quickReply.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        imQuickReplyAdapter = new IMQuickReplyAdapter();
        quickReply.setAdapter(imQuickReplyAdapter);

        // A tapped reply goes straight to the listener and skips sendMessage, so the typed text
        // and recording state are left alone. Then the bar is hidden and a tracking event is sent
        // with the source message's id, unread count and type.
        imQuickReplyAdapter.setOnReplyClickListener((bean,text) -> {
            if (listener != null) {
                listener.onSendMessage(ChatMessageType.TXT, text, 0);
            }
            delayShow(layoutQuickReply, false);
            delayShow(topLine, true);

            if (listener != null && bean != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("msgId", bean.getMsgId());
                map.put("msgUnread", IMMessageUtil.getInstance().getUnReadCount());
                map.put("msgType", bean.isStrong() ? "alert" : "common");
                listener.onTrackEvent("learning_assist_IM_quickresponse_click", IMUtils.toJson(map));
            }

        });
    }

    public void showQuickReply(ChatMessageBean bean, boolean show) {
        if (!show || bean == null) {
            delayShow(layoutQuickReply, false);
            delayShow(topLine, true);
            return;
        }
        if (layoutQuickReply == null || imQuickReplyAdapter == null) {
            return;
        }

        // The show event is tracked only when the bar is not yet visible or a different message
        // object is being shown. This is an identity comparison, so re-showing the same bean does
        // not send a duplicate event.
        if (listener != null && (layoutQuickReply.getVisibility() != View.VISIBLE || imQuickReplyAdapter.getCurrentMessage() != bean)) {
            // 先上报埋点
            Map<String, Object> map = new HashMap<>();
            map.put("msgId", bean.getMsgId());
            map.put("msgUnread", IMMessageUtil.getInstance().getUnReadCount());
            map.put("msgType", bean.isStrong() ? "alert" : "common");
            listener.onTrackEvent("learning_assist_IM_quickresponse_showup", IMUtils.toJson(map));
        }

        delayShow(layoutQuickReply, true);
        delayShow(topLine, false);
        // Data is swapped in right away, while the visibility change lands one second later.
        imQuickReplyAdapter.setData(bean);
    }

    public void hideQuickReply() {
        if (layoutQuickReply == null) {
            return;
        }
        delayShow(layoutQuickReply, false);
        delayShow(topLine, true);
    }

    /**
     * Every visibility change runs 1000 ms after the call. Earlier posts are not cancelled, so
     * rapid show and hide calls apply one after another in call order. The quick reply bar and the
     * top line are always switched to opposite states.
     */
    private void delayShow(View view, boolean show) {
        if (view == null) {
            return;
        }
        view.postDelayed(() -> {
            if (view != null) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }, 1000L);

    }

    /**
     * 截图完成回调
     *
     * @param imagePath 截图文件路径
     */
    @Override
    public void onScreenshotResult(String imagePath) {
        // The button is enabled again even when capture failed. An empty path means nothing is
        // sent.
        btn_open_screenshot.setEnabled(true);
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        sendMessage(ChatMessageType.IMG, imagePath, 0);
    }

    private void startRecord() {
        // If the microphone is unavailable, recording is refused and the call-in-progress text is
        // shown.
        if (!IMRecordHelper.validateMicAvailability(view.getContext())) {
            ToastHelper.getInstance().show(view.getContext(), ViewTextManage.getInstance().getText("w_call_in_progress"));
            return;
        }

        if (recordView != null) {
            recordView.startRecord();
        }
    }

    private void sendMessage(ChatMessageType type, String message, int time) {
        // The message string has already been read from the field, so clearing the field in
        // resetView does not affect what is sent.
        resetView();
        if (listener != null) {
            listener.onSendMessage(type, message, time);
        }
        delayShow(layoutQuickReply, false);
        delayShow(topLine, true);
    }

    public void resetView() {
        // Resetting the timestamp to 0 lets the next click through at once, without waiting 500
        // ms.
        lastClickTime = 0;
        if (et_chat_input_text != null) {
            et_chat_input_text.setText("");
        }
        if (recordView != null) {
            // RecordView.stopRecord also tells IMRecordHelper to stop, even when no recording is
            // running.
            recordView.stopRecord();
            recordView.setVisibility(View.GONE);
        }
        if (emojiWindow != null) {
            emojiWindow.dismiss();
        }
        if (btn_open_screenshot != null) {
            btn_open_screenshot.setEnabled(true);
        }
        if (btn_open_record != null) {
            btn_open_record.setEnabled(true);
        }
    }

    public void setInputText(String text) {
        if (et_chat_input_text != null) {
            et_chat_input_text.setText(text);
        }
    }

    public void setOnChatInputListener(OnChatInputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectEmoji(String emoji) {
        if (TextUtils.isEmpty(emoji)) {
            return;
        }
        if (et_chat_input_text != null) {
            // The emoji is inserted at the cursor. With a text selection, it goes in before the
            // selection start and the selected text stays.
            et_chat_input_text.getText().insert(et_chat_input_text.getSelectionStart(), emoji);
        }
    }

    @Override
    public void onDeleteEmoji() {
        if (et_chat_input_text != null) {
            // Sending a synthetic DEL key lets the field apply its normal backspace behaviour,
            // including removing a multi-char emoji as one unit where the editor supports that.
            et_chat_input_text.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }

    interface OnChatInputRecordListener {
        void recordComplete(int time, String path);
    }

    public static class RecordView {
        /**
         * WHAT drives the one-second countdown ticks, and WHAT_STOP is the one-minute auto-stop.
         */
        private final int WHAT = 12;
        private final int WHAT_STOP = 13;

        private View view;
        private View view_input_record_start;
        private View view_input_recording;
        private View view_input_record_end;

        private TextView tv_record_countdown;
        private TextView tv_record_time;
        private View btn_record_cancel;
        private View btn_record_again;
        private TextView btn_record_finish;

        private OnChatInputRecordListener listener;

        private int countdownTime;
        /**
         * Marks the second phase of the finish button: false means the next press stops recording,
         * true means it sends.
         */
        private boolean canSendAudio;
        private int recordDuration;
        private String audioFile;

        public RecordView(View view) {
            this.view = view;
            canSendAudio = false;
            setVisibility(View.GONE);

            view_input_record_start = view.findViewById(R.id.view_input_record_start);
            view_input_recording = view.findViewById(R.id.view_input_recording);
            view_input_record_end = view.findViewById(R.id.view_input_record_end);
            tv_record_countdown = view.findViewById(R.id.tv_record_countdown);
            tv_record_time = view.findViewById(R.id.tv_record_time);
            btn_record_cancel = view.findViewById(R.id.btn_record_cancel);
            btn_record_again = view.findViewById(R.id.btn_record_again);
            btn_record_finish = view.findViewById(R.id.btn_record_finish);

            // The empty listener makes the countdown panel consume taps so they do not reach views
            // underneath.
            view_input_record_start.setOnClickListener(v -> {
            });
            btn_record_cancel.setOnClickListener(v -> {
                stopRecord();
                setVisibility(View.GONE);
            });
            btn_record_again.setOnClickListener(v -> startRecord());
            btn_record_finish.setOnClickListener(v -> {
                // On the first press, recording stops and the button changes to the send label.
                // Nothing is sent until a second press.
                if (!canSendAudio) {
                    stopRecord();
                    btn_record_finish.setText(R.string.w_send);
                    canSendAudio = true;
                    return;
                }

                canSendAudio = false;
                setVisibility(View.GONE);
                // 结束不足1s的录音，不发送
                int duration = recordDuration;
                // Recordings under 1000 in the unit reported by onRecordFinish are dropped with a
                // toast. The panel is already hidden and canSendAudio is reset.
                if (duration < 1000) {
                    ToastHelper.getInstance().show(view.getContext(), "录音时间太短");
                    return;
                }

                if (listener != null) {
                    listener.recordComplete(duration, audioFile);
                }
            });

            // The path is taken when recording starts and the duration when it finishes. The
            // finish button later reads these two fields.
            IMRecordHelper.getHelper().addOnRecordCallback(new IMRecordHelper.OnRecordCallback() {
                @Override
                public void onRecordStart(String path) {
                    recordDuration = 0;
                    audioFile = path;
                }

                @Override
                public void onRecordFinish(int time) {
                    recordDuration = time;
                    tv_record_time.setText(IMUtils.formatTime2(time));
                }
            });

        }

        public void setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }

        public void setOnChatInputRecordListener(OnChatInputRecordListener listener) {
            this.listener = listener;
        }

        /**
         * State 0 shows the countdown panel, 1 shows the recording panel, and any other value
         * stops the timers and shows the finished panel.
         */
        private void updateRecordState(int state) {
            if (state == 0) {
                setVisibility(View.VISIBLE);
                // The countdown takes about three seconds. Ticks show "3s", "2s" and "1s" one
                // second apart, and the tick after countdownTime reaches 0 starts the actual
                // recording.
                countdownTime = 3;
                handler.removeMessages(WHAT);
                handler.sendEmptyMessage(WHAT);

                btn_record_finish.setText(R.string.w_finish_record);
                canSendAudio = false;

                view_input_record_start.setVisibility(View.VISIBLE);
                view_input_recording.setVisibility(View.GONE);
                view_input_record_end.setVisibility(View.GONE);
            } else if (state == 1) {
                view_input_record_start.setVisibility(View.GONE);
                view_input_recording.setVisibility(View.VISIBLE);
            } else {
                handler.removeMessages(WHAT);
                handler.removeMessages(WHAT_STOP);

                view_input_recording.setVisibility(View.GONE);
                view_input_record_end.setVisibility(View.VISIBLE);
            }
        }

        public void startRecord() {
            // The helper is marked as preparing and other audio playback is interrupted before the
            // countdown. Actual recording begins later, in the handler.
            IMRecordHelper.getHelper().setPreparing(true);
            // 暂停语音播放
            UnityAudioMediaBridge.getInstance().interruptMedia();
            updateRecordState(0);
        }

        public void stopRecord() {
            // The UI switches to the finished panel and pending ticks are removed before the
            // helper flags are cleared and recording is stopped.
            updateRecordState(2);

            IMRecordHelper.getHelper().setPreparing(false);
            IMRecordHelper.getHelper().setRecording(false);
            IMRecordHelper.getHelper().stopRecord();
        }

        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == WHAT) {
                    if (countdownTime == 0) {
                        // When the countdown reaches zero, IMRecordHelper starts recording. Its
                        // onRecordStart callback then stores the output path.
                        IMRecordHelper.getHelper().startRecord(view.getContext(), "");

                        updateRecordState(1);
                        // 1分钟后自动停止录音
                        handler.removeMessages(WHAT_STOP);
                        // Any earlier auto-stop is removed and a new one is scheduled 60 000 ms
                        // after recording starts.
                        handler.sendEmptyMessageDelayed(WHAT_STOP, 60 * 1000);
                    } else {
                        tv_record_countdown.setText(String.format("%ds", countdownTime));
                        countdownTime--;

                        handler.sendEmptyMessageDelayed(WHAT, 1000);
                    }
                } else if (msg.what == WHAT_STOP) {
                    // The auto-stop acts only while the recording panel is visible. If the user
                    // already stopped, the panel is hidden and nothing happens.
                    if (view_input_recording.getVisibility() == View.VISIBLE) {
                        stopRecord();
                    }
                }
            }
        };
    }

}
