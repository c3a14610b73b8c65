/*
 * Builds an IMChatView in the host activity and wires every listener to append strings to lists.
 * It then drives the panel as the chat component does: history and incoming messages are set,
 * clicks go to the shown views, and idle advances the main looper's clock to run timed work. calls
 * records chat listener events in order, sent the messages the panel asks to send, actions the AI
 * bubble's buttons, and unread the last count given. Rows are looked up by adapter position, with
 * 0 as the newest, and message times are in seconds.
 */
package com.garvabex.widget.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvabex.widget.IViewCallback;
import com.garvabex.widget.R;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnAiActionListener;
import com.garvabex.widget.im.listener.OnIMChatAssistListener;
import com.garvabex.widget.im.listener.OnIMChatListener;
import com.garvabex.widget.im.listener.OnIMImageListener;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.util.KeyboardManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The chat panel and its entry, driven as the chat component drives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IMChatViewTest {
    private FragmentActivity activity;
    private IMChatView chatView;
    private final List<String> calls = new ArrayList<>();
    private final List<ChatMessageBean> sent = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    /**
     * Starts at -1 so a test can tell whether the listener ever ran.
     */
    private int unread = -1;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(activity, "w_view_text.json"));
        chatView = new IMChatView(activity);
        // Placed at x 600, y 40 with the dimen size; the keyboard test relies on this top offset
        // of 40.
        chatView.setFrame(Gravity.LEFT | Gravity.TOP, 600, 40,
                chatView.getPx(R.dimen.w_chat_view_width), chatView.getPx(R.dimen.w_chat_view_hight));
        chatView.setUnreadNumListener((num, visible) -> unread = num);
        chatView.setOnIMChatListener(new OnIMChatListener() {
            @Override
            public void onSendMessage(ChatMessageBean message) {
                sent.add(message);
            }

            @Override
            public void onReadMessage(ChatMessageBean message) {
                calls.add("read " + message.getMsgId());
            }

            @Override
            public void onClickMessage(ChatMessageBean message) {
                calls.add("click " + message.getMsgId());
                // Images open a PictureLookView here, as the host would; the image tap test finds
                // that viewer.
                if (message.getMessageType() == ChatMessageType.IMG) {
                    PictureLookView look = new PictureLookView(activity);
                    look.setImagePaths(0, Collections.singletonList(message.getContent()));
                    look.show();
                }
            }

            @Override
            public void onLoadMessage() {
                calls.add("loadMore");
            }

            @Override
            public void onTtsPlay(ChatMessageBean message, boolean play) {
                calls.add("tts " + message.getMsgId() + " " + play);
            }

            @Override
            public void onScreenshot() {
                calls.add("screenshot");
            }

            @Override
            public void onRequestPermission() {
                calls.add("permission");
            }
        });
        chatView.setOnAiActionListener(new OnAiActionListener() {
            @Override
            public void onAiLike(String msgId, boolean isSelected) {
                actions.add("like " + msgId + " " + isSelected);
            }

            @Override
            public void onAiDislike(String msgId, boolean isSelected) {
                actions.add("dislike " + msgId + " " + isSelected);
            }

            @Override
            public void onAiPlay(String msgId, boolean isPlay) {
                actions.add("play " + msgId + " " + isPlay);
            }

            @Override
            public void onAiRetry(String msgId) {
                actions.add("retry " + msgId);
            }

            @Override
            public void onAiNewQuestion(String msgId) {
                actions.add("newQuestion");
            }

            @Override
            public void onAiLeaveTeacher(String msgId) {
                actions.add("leave " + msgId);
            }

            @Override
            public void onAiTipAction(boolean isShow) {
                actions.add("tip " + isShow);
            }
        });
    }

    @After
    public void tearDown() {
        // Stops a recording left running so the helper starts idle in the next test; Glide is torn
        // down to reset its shared state.
        IMRecordHelper.getHelper().stopRecord();
        Glide.tearDown();
    }

    /**
     * Advances the main looper's clock by ms and runs what becomes due; this is how delayed hides,
     * countdowns and animations are stepped.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void open() {
        chatView.show();
        // show posts part of its work, and 100 ms lets it run.
        idle(100);
    }

    /**
     * time is in seconds: 10_000 is formatted as 10_000_000 ms in the history test, and messages
     * whose times differ by 1 are one second apart.
     */
    private static ChatMessageBean msg(String id, ChatMessageType type, String content, boolean sender, int time) {
        ChatMessageBean bean = new ChatMessageBean();
        bean.setMsgId(id);
        bean.setMessageType(type);
        bean.setContent(content);
        bean.setSender(sender);
        bean.setMsgTime(time);
        return bean;
    }

    /** The row of the list at an adapter position, 0 being the newest. */
    private View row(int position) {
        // Idle lets posted list updates and layout settle before the holder is looked up; a row
        // that is not laid out gives null.
        idle(500);
        RecyclerView.ViewHolder holder = ((RecyclerView) find(R.id.view_chat_message)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private <T extends View> T find(int id) {
        return chatView.findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void entryOpensPanelAndCloseResetsIt() {
        IMChatAssistView assist = new IMChatAssistView(activity);
        assist.setPosition(1100, 600);
        assist.setIMChatAssistListener(new OnIMChatAssistListener() {
            @Override
            public void openChatView() {
                if (!chatView.isShow()) {
                    chatView.show();
                }
            }

            @Override
            public void onImGuideShown() {
                calls.add("guide");
            }
        });
        chatView.setIViewCallback(new IViewCallback() {
            @Override
            public void onShow() {
                assist.hide();
            }

            @Override
            public void onHide(boolean isBack) {
                assist.show();
            }

            @Override
            public void onTrackEvent(String event, String json) {
            }
        });
        assist.show();
        assist.showOnboardingGuide();
        assertEquals(View.VISIBLE, assist.findViewById(R.id.tv_assist_guide).getVisibility());
        assertEquals(Collections.singletonList("guide"), calls);

        // Child 0 is the entry's clickable part. Opening the panel hides the entry through onShow,
        // and closing shows it again through onHide.
        assist.getChildAt(0).performClick();
        assertTrue(chatView.isShow());
        assertFalse(assist.isShow());
        assertEquals(chatView, UnityHost.find(activity, IMChatView.class));

        ((EditText) find(R.id.et_chat_input_text)).setText("draft");
        find(R.id.btn_close_chat).performClick();
        assertFalse(chatView.isShow());
        assertEquals(View.GONE, chatView.getVisibility());
        assertTrue(assist.isShow());
        // the panel's own cleanup ran on close
        assertEquals("", ((EditText) find(R.id.et_chat_input_text)).getText().toString());
    }

    @Test
    public void titleOnlineStateOfflineBannerAndOnlineTip() {
        chatView.setTeacherInfo("王", null);
        // Before any state update, the title reads offline.
        assertEquals("王", ((TextView) find(R.id.tv_teacher_name)).getText().toString());
        assertEquals("离线", ((TextView) find(R.id.tv_teacher_online_state)).getText().toString());

        // While the panel is hidden, going offline shows the banner in the input area, and its
        // close button hides it.
        chatView.updateOnlineState(false);
        assertEquals(View.VISIBLE, find(R.id.view_offline_tip).getVisibility());
        assertEquals(ViewTextManage.getInstance().getText("w_im_chat_teacher_offline_tip"),
                ((TextView) find(R.id.tv_input_offline_tip)).getText().toString());
        find(R.id.btn_input_offline_close).performClick();
        assertEquals(View.GONE, find(R.id.view_offline_tip).getVisibility());

        open();
        // Once the panel is shown, the same call no longer shows the banner, and going online
        // changes the title state.
        chatView.updateOnlineState(false);
        assertEquals(View.GONE, find(R.id.view_offline_tip).getVisibility());
        chatView.updateOnlineState(true);
        assertEquals("在线", ((TextView) find(R.id.tv_teacher_online_state)).getText().toString());

        // The tip appears after a delay (within 300 ms here) with the teacher's name, and hides
        // itself within the next 3.5 s.
        chatView.showTeacherOnlineTipOnce();
        idle(300);
        assertEquals(View.VISIBLE, find(R.id.view_teacher_online_tip).getVisibility());
        assertEquals("王老师已上线", ((TextView) find(R.id.tv_teacher_online_tip)).getText().toString());
        idle(3500);
        assertEquals(View.GONE, find(R.id.view_teacher_online_tip).getVisibility());
    }

    @Test
    public void keyboardOpenedTwiceIsUndoneByOneClose() throws Exception {
        // Keeps the listener the panel registers instead of reacting to a real keyboard; the field
        // is replaced before open, when the panel attaches that listener.
        List<KeyboardManage.KeyboardStateListener> keyboard = new ArrayList<>();
        Field manage = IMChatView.class.getDeclaredField("keyboardManage");
        manage.setAccessible(true);
        manage.set(chatView, new KeyboardManage(activity.getWindow()) {
            @Override
            public void attached(KeyboardStateListener listener) {
                keyboard.add(listener);
            }
        });
        open();
        View content = chatView.getChildAt(0);
        // A keyboard of height 30 moves the content up from 40 to 10. The second open with the
        // same height must not subtract again, and one close restores 40.
        keyboard.get(0).onKeyboardOpened(30);
        keyboard.get(0).onKeyboardOpened(30);
        assertEquals(10, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
        keyboard.get(0).onKeyboardClosed();
        assertEquals(40, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
    }

    @Test
    public void sendTextThenSentFailedResendAndSensitive() {
        open();
        EditText input = find(R.id.et_chat_input_text);
        input.setText("hello");
        // Sending clears the input and puts the message at position 0, in the right bubble, with
        // its send-state icon shown.
        find(R.id.btn_chat_send).performClick();
        assertEquals(1, sent.size());
        ChatMessageBean first = sent.get(0);
        assertTrue(first.isSender());
        assertEquals(ChatMessageType.TXT, first.getMessageType());
        assertEquals("hello", first.getContent());
        assertEquals("", input.getText().toString());
        ImageView state = row(0).findViewById(R.id.iv_message_send_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("hello", text(row(0).findViewById(R.id.view_right_message), R.id.tv_message_text));

        // The last two arguments decide the outcome; (false, true) hides the state icon.
        chatView.updateSendState(first.getMsgId(), false, true);
        assertEquals(View.GONE, row(0).findViewById(R.id.iv_message_send_state).getVisibility());

        // (false, false) sets send state 1, and clicking the icon sends the same bean again.
        chatView.updateSendState(first.getMsgId(), false, false);
        assertEquals(1, first.getSendState());
        row(0).findViewById(R.id.iv_message_send_state).performClick();
        assertEquals(Arrays.asList(first, first), sent);

        // (true, true) marks the message sensitive and shows the tips view. The icon then resends
        // nothing, and the tips hide within 2 s.
        chatView.updateSendState(first.getMsgId(), true, true);
        assertTrue(first.isSensitive());
        assertEquals(View.VISIBLE, find(R.id.view_tips).getVisibility());
        row(0).findViewById(R.id.iv_message_send_state).performClick();
        assertEquals(2, sent.size());
        idle(2000);
        assertEquals(View.GONE, find(R.id.view_tips).getVisibility());
    }

    @Test
    public void emojiPopupInsertsAtCursorAndDeletes() {
        open();
        EditText input = find(R.id.et_chat_input_text);
        input.setText("ab");
        // The cursor sits between a and b, so the emoji goes in there.
        input.setSelection(1);
        find(R.id.btn_open_emoji).performClick();
        assertTrue(find(R.id.btn_open_emoji).isSelected());
        View panel = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        GridView grid = panel.findViewById(R.id.gv_emoji);
        String emoji = ((com.garvabex.widget.im.emoji.EmojiBean) grid.getAdapter().getItem(0)).getEmoji();
        grid.performItemClick(null, 0, 0);
        assertEquals("a" + emoji + "b", input.getText().toString());

        // The nature tab reloads the same grid with other emojis.
        panel.findViewById(R.id.tv_emoji_tab_nature).performClick();
        String nature = ((com.garvabex.widget.im.emoji.EmojiBean) grid.getAdapter().getItem(0)).getEmoji();
        assertFalse(nature.equals(emoji));

        // Delete removes the whole emoji before the cursor, however many chars it takes.
        panel.findViewById(R.id.btn_emoji_delete).performClick();
        assertEquals("ab", input.getText().toString());
    }

    @Test
    public void voiceRecordCountdownFinishAndSend() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        // A 3 s countdown comes before recording, and the recorder is already preparing during it.
        find(R.id.btn_open_record).performClick();
        idle(10);
        assertEquals(View.VISIBLE, find(R.id.view_input_record).getVisibility());
        assertEquals("3s", ((TextView) find(R.id.tv_record_countdown)).getText().toString());
        assertTrue(IMRecordHelper.getHelper().isRecordingOrPreparing());
        idle(3100);
        assertEquals(View.VISIBLE, find(R.id.view_input_recording).getVisibility());
        // Recording began near 3 s and about 5.6 s have passed in all, so the take is about 2.6 s
        // and shows 00:02.
        idle(2500);
        TextView finish = find(R.id.btn_record_finish);
        // The first press stops the take and turns the button into send. The second sends an AUDIO
        // message with an .m4a path, whose duration in whole seconds is 2.
        finish.performClick();
        assertEquals("发送", finish.getText().toString());
        assertEquals("00:02", ((TextView) find(R.id.tv_record_time)).getText().toString());
        assertFalse(IMRecordHelper.getHelper().isRecordingOrPreparing());
        finish.performClick();
        assertEquals(View.GONE, find(R.id.view_input_record).getVisibility());
        assertEquals(1, sent.size());
        assertEquals(ChatMessageType.AUDIO, sent.get(0).getMessageType());
        assertEquals(2, sent.get(0).getDuration() / 1000);
        assertTrue(sent.get(0).getContent().endsWith(".m4a"));

        // under a second is refused
        find(R.id.btn_open_record).performClick();
        // 3.5 s covers the countdown and leaves about half a second of recording, so sending is
        // refused with a toast and nothing is added.
        idle(3500);
        finish.performClick();
        finish.performClick();
        idle(10);
        assertEquals(1, sent.size());
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordAgainNeedsTwoPressesAgain() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        find(R.id.btn_open_record).performClick();
        // 4 s gives about a second of take. After "again" the countdown runs once more, and 5.5 s
        // gives about 2.5 s, shown as 00:02.
        idle(4000);
        TextView finish = find(R.id.btn_record_finish);
        finish.performClick();
        find(R.id.btn_record_again).performClick();
        idle(5500);
        finish.performClick();
        // the first press after "again" stops the new take instead of sending it
        assertEquals(View.VISIBLE, find(R.id.view_input_record).getVisibility());
        assertFalse(IMRecordHelper.getHelper().isRecordingOrPreparing());
        assertEquals("00:02", ((TextView) find(R.id.tv_record_time)).getText().toString());
        finish.performClick();
        // Only the second take is sent.
        assertEquals(1, sent.size());
    }

    @Test
    public void recordWithoutPermissionAsksFirst() {
        open();
        // Without the permission, the panel asks the host through onRequestPermission and keeps
        // the record view closed until onPermissionResult(true).
        find(R.id.btn_open_record).performClick();
        assertEquals(Collections.singletonList("permission"), calls);
        assertEquals(View.GONE, find(R.id.view_input_record).getVisibility());
        chatView.onPermissionResult(true);
        assertEquals(View.VISIBLE, find(R.id.view_input_record).getVisibility());
    }

    @Test
    public void screenshotPreviewSendsSavedImage() {
        open();
        View button = find(R.id.btn_open_screenshot);
        button.performClick();
        assertEquals(Collections.singletonList("screenshot"), calls);
        // The button stays disabled from the request until onScreenshotResult arrives.
        assertFalse(button.isEnabled());

        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // loadImage shows the preview. Its send button saves the bitmap and passes the path to
        // onSned, which feeds the panel as the host would; onCancel passes an empty path.
        new IMScreenshotImageView(activity).loadImage(bitmap, new OnIMImageListener() {
            @Override
            public void onSned(String path) {
                chatView.onScreenshotResult(path);
            }

            @Override
            public void onCancel() {
                chatView.onScreenshotResult("");
            }
        });
        IMScreenshotImageView preview = UnityHost.find(activity, IMScreenshotImageView.class);
        preview.findViewById(R.id.btn_screenshot_send).performClick();
        // Sending removes the preview from the activity, re-enables the button and sends an IMG
        // message whose file is not empty.
        assertNull(UnityHost.find(activity, IMScreenshotImageView.class));
        assertTrue(button.isEnabled());
        assertEquals(1, sent.size());
        assertEquals(ChatMessageType.IMG, sent.get(0).getMessageType());
        assertTrue(new File(sent.get(0).getContent()).length() > 0);
    }

    @Test
    public void messageListHistoryReceiveLoadMoreUnreadReadAndRecall() {
        chatView.setTeacherInfo("王", null);
        // History is given newest first. Of the five, the own code message and the phone message
        // with read status 1 are not counted, so unread is 3.
        ChatMessageBean txt = msg("5", ChatMessageType.TXT, "在吗", false, 10_000);
        ChatMessageBean img = msg("4", ChatMessageType.IMG, "missing.png", false, 9_000);
        ChatMessageBean code = msg("3", ChatMessageType.CODE, "print(1)", true, 8_900);
        ChatMessageBean phone = msg("2", ChatMessageType.PHONE, "通话时长", false, 8_800);
        phone.setDuration(35_000);
        phone.setReadStatus(1);
        ChatMessageBean audio = msg("1", ChatMessageType.AUDIO, "a.m4a", false, 8_700);
        audio.setDuration(5_400);
        chatView.setHistoryMessages(new ArrayList<>(Arrays.asList(txt, img, code, phone, audio)));
        assertEquals(3, unread);
        open();

        // A row shows its time when far enough from the older row: row 0 is 1000 s after row 1 and
        // shows it, while row 1 is 100 s after row 2 and does not.
        assertEquals("在吗", text(row(0).findViewById(R.id.view_left_message), R.id.tv_message_text));
        assertEquals(IMUtils.getTimeText(10_000_000L), text(row(0), R.id.tv_message_time));
        // Row 1 is an unread received image and carries the new-message marker.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.iv_new_receive_message).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.tv_message_time).getVisibility());
        View codeBubble = row(2).findViewById(R.id.view_right_message);
        assertEquals("print(1)", text(codeBubble, R.id.tv_code_text));
        assertEquals("代码已发送", text(codeBubble, R.id.tv_unknown_tip));
        // A phone message shows the call text with its duration (35_000 ms as 00:35) in the time
        // line, and no bubble.
        assertEquals("通话时长 00:35", text(row(3), R.id.tv_message_time));
        assertEquals(View.GONE, row(3).findViewById(R.id.view_left_message).getVisibility());

        // An unsupported type still counts as unread, giving 4, and shows a fallback tip.
        chatView.receiveMessage(msg("6", ChatMessageType.UNKNOWN, "", false, 10_100));
        assertEquals(4, unread);
        assertEquals("暂不支持该消息，请在电脑端查看", text(row(0), R.id.tv_unknown_tip));

        // the oldest row is in view: more history is asked once, and again after it came
        assertEquals(Collections.singletonList("loadMore"), calls);
        // Read status 1 keeps the added video out of the VIDEO unread list.
        ChatMessageBean older = msg("0", ChatMessageType.VIDEO, "v.mp4", false, 8_699);
        older.setReadStatus(1);
        chatView.addHistoryMessages(Collections.singletonList(older));
        idle(500);
        assertEquals(Arrays.asList("loadMore", "loadMore"), calls);
        // the row that was oldest now sits a second after an older one: no label
        assertEquals(View.GONE, row(5).findViewById(R.id.tv_message_time).getVisibility());
        // Only received, unread messages of the given type are returned, by id.
        assertEquals(Arrays.asList("5"), chatView.getUnreadMessages(ChatMessageType.TXT));
        assertTrue(chatView.getUnreadMessages(ChatMessageType.VIDEO).isEmpty());

        // Marking two ids read takes the count from 4 to 2.
        chatView.updateReadState(Arrays.asList("5", "4"));
        assertEquals(2, unread);
        assertTrue(chatView.getUnreadMessages(ChatMessageType.TXT).isEmpty());
        // Recalling the still-unread message 6 takes the count to 1 and replaces its row with a
        // recall line naming the teacher.
        chatView.recallMessage("6");
        assertEquals(1, unread);
        assertEquals("王撤回了一条消息", text(row(0), R.id.tv_message_time));
        assertEquals(View.GONE, row(0).findViewById(R.id.view_left_message).getVisibility());
    }

    @Test
    public void tapImageOpensViewerAndIncomingIsReportedRead() {
        ChatMessageBean img = msg("7", ChatMessageType.IMG, "missing.png", false, 1_000);
        chatView.setHistoryMessages(new ArrayList<>(Collections.singletonList(img)));
        open();
        View bubble = row(0).findViewById(R.id.view_left_message);
        calls.clear();
        // The click is reported before the read, and the listener's viewer is shown.
        bubble.performClick();
        assertEquals(Arrays.asList("click 7", "read 7"), calls);
        assertTrue(UnityHost.find(activity, PictureLookView.class).isShow());
    }

    @Test
    public void audioMessagePlaysThroughTheMediaBridgeWithItsIconAnimated() throws Exception {
        // Media reports 3 s, so playback has ended by 3.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File voice = new File(activity.getCacheDir(), "voice.m4a");
        Files.write(voice.toPath(), new byte[64]);
        UnityAudioMediaBridge.getInstance().checkAndInit(activity);
        chatView.setHTAudioMediaBridge(UnityAudioMediaBridge.getInstance().getBindMediaBridge());
        ChatMessageBean audio = msg("a1", ChatMessageType.AUDIO, voice.getPath(), false, 1_000);
        audio.setDuration(5_600);
        audio.setReadStatus(1);
        chatView.setHistoryMessages(new ArrayList<>(Collections.singletonList(audio)));
        open();
        View bubble = row(0).findViewById(R.id.view_left_message);
        // 5_600 ms shows as 5 whole seconds.
        assertEquals("5\"", text(bubble, R.id.tv_message_voice_time));
        bubble.performClick();
        // played to its end, the next tap plays it again
        idle(3500);
        assertFalse(UnityAudioMediaBridge.getInstance().getBindMediaBridge().isPlaying("IMChatView"));
        // A fresh play starts playback and animates the voice icon.
        row(0).findViewById(R.id.view_left_message).performClick();
        ImageView icon = row(0).findViewById(R.id.view_left_message).findViewById(R.id.iv_message_voice_state);
        assertTrue(UnityAudioMediaBridge.getInstance().getBindMediaBridge().isPlaying("IMChatView"));
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());

        // Tapping a playing message stops it, resets play state to 0 and drops the animation.
        row(0).findViewById(R.id.view_left_message).performClick();
        idle(100);
        assertFalse(UnityAudioMediaBridge.getInstance().getBindMediaBridge().isPlaying("IMChatView"));
        assertEquals(0, audio.getPlayState());
        assertFalse(((ImageView) row(0).findViewById(R.id.view_left_message).findViewById(R.id.iv_message_voice_state))
                .getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void quickRepliesShowAndSendTheReply() {
        List<String> events = new ArrayList<>();
        chatView.setIViewCallback(new IViewCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide(boolean isBack) {
            }

            @Override
            public void onTrackEvent(String event, String json) {
                events.add(event);
            }
        });
        open();
        ChatMessageBean question = msg("8", ChatMessageType.TXT, "懂了吗", false, 1_000);
        question.setPreReplyList(Arrays.asList("懂了", "没懂"));
        // A message received while the panel is open is reported read at once.
        chatView.receiveMessage(question);
        assertTrue(calls.contains("read 8"));
        // The quick replies appear after a delay (within 1 s), one view per reply.
        idle(1000);
        assertEquals(View.VISIBLE, find(R.id.layout_chat_quick_reply).getVisibility());
        RecyclerView replies = find(R.id.view_chat_quick_reply);
        idle(100);
        assertEquals(2, replies.getChildCount());
        ((TextView) replies.getChildAt(1)).performClick();
        assertEquals("没懂", sent.get(0).getContent());
        assertEquals(ChatMessageType.TXT, sent.get(0).getMessageType());
        assertEquals(Arrays.asList("learning_assist_IM_quickresponse_showup", "learning_assist_IM_quickresponse_click"), events);
        idle(1000);
        assertEquals(View.GONE, find(R.id.layout_chat_quick_reply).getVisibility());
    }

    @Test
    public void aiBubbleGeneratesStreamsEndsAndReportsActions() {
        chatView.setAiIdentity(true);
        open();
        // An AI message whose extra ai_state is generating shows the animation and no function
        // bar.
        ChatMessageBean ai = msg("ai1", ChatMessageType.AI_ASSISTANT, "问题分析中...", false, 1_000);
        ai.extra = new HashMap<>();
        ai.extra.put("ai_state", "generating");
        chatView.receiveMessage(ai);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_ai_generating_anim).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_ai_function).getVisibility());

        // Streaming chunks are appended to the content and end the animation; the call returns
        // true for a known id.
        assertTrue(chatView.updateAiAssistant("ai1", "你", "streaming", false, true));
        assertTrue(chatView.updateAiAssistant("ai1", "好", "streaming", false, true));
        assertEquals("你好", text(row(0), R.id.tv_ai_assistant_content));
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_ai_generating_anim).getVisibility());

        // done replaces the content with the full text and shows the feedback bar.
        chatView.updateAiAssistant("ai1", "你好！", "done", false, false);
        assertEquals("你好！", text(row(0), R.id.tv_ai_assistant_content));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_ai_feedback).getVisibility());
        row(0).findViewById(R.id.iv_ai_like).performClick();
        row(0).findViewById(R.id.iv_ai_play).performClick();
        // The play state reported back selects the play button.
        assertTrue(chatView.updateAiAssistantPlayState("ai1", "playing"));
        assertTrue(row(0).findViewById(R.id.iv_ai_play).isSelected());

        // After an error and a retry click, a done update with null content keeps the text already
        // shown.
        chatView.updateAiAssistant("ai1", "网络连接失败", "error", false, false);
        row(0).findViewById(R.id.layout_ai_retry).performClick();
        chatView.updateAiAssistant("ai1", null, "done", true, false);
        assertEquals("网络连接失败", text(row(0), R.id.tv_ai_assistant_content));
        row(0).findViewById(R.id.layout_ai_leave_teacher).performClick();
        assertEquals(Arrays.asList("like ai1 true", "play ai1 true", "retry ai1", "leave ai1"), actions);
        // a new question: the answer is no longer the latest
        chatView.receiveMessage(msg("q2", ChatMessageType.TXT, "再问", false, 1_100));
        // The AI row has moved to position 1 and, no longer the latest, hides like and leave; an
        // unknown id makes the update return false.
        assertEquals(View.GONE, row(1).findViewById(R.id.iv_ai_like).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.layout_ai_leave_teacher).getVisibility());
        assertFalse(chatView.updateAiAssistantPlayState("missing", "playing"));

        // With the tip session on, row 0 carries a yes button. Clicking it reports tip true as the
        // fifth action and puts a prompt in that row.
        chatView.setAiTipSessionState(true, true);
        row(0).findViewById(R.id.btn_ai_yes).performClick();
        assertEquals("tip true", actions.get(4));
        assertEquals("好的，请描述一下你在本关遇到的问题吧", text(row(0), R.id.tv_ai_assistant_content));
    }

    @Test
    public void strongMessageShowsTheNewMessageHintWithItsCount() {
        IMChatAssistView assist = new IMChatAssistView(activity);
        assist.setPosition(1100, 600);
        assist.setIMChatAssistListener(new OnIMChatAssistListener() {
            @Override
            public void openChatView() {
                calls.add("open");
            }

            @Override
            public void onImGuideShown() {
            }
        });
        assist.show();
        idle(100);
        ChatMessageBean strong = msg("9", ChatMessageType.TXT, "快来", false, 1_000);
        strong.setStrong(true);
        // The count given to updateNewState shows on the entry badge and on the hint that a strong
        // message opens.
        assist.updateNewState(2);
        assist.receiveMessage(strong);
        assertEquals("2", ((TextView) assist.findViewById(R.id.tv_assist_unread)).getText().toString());
        assertEquals("快来", ((TextView) assist.findViewById(R.id.tv_assist_message)).getText().toString());
        IMChatNewMsgView hint = UnityHost.find(activity, IMChatNewMsgView.class);
        assertTrue(hint.isShow());
        assertEquals("2", ((TextView) hint.findViewById(R.id.tv_unread_num_strong)).getText().toString());
        // The strong part shows only after its animation, so the loop steps the clock 50 ms at a
        // time until it is visible.
        UnityHost.waitFor(() -> {
            idle(50);
            return hint.findViewById(R.id.view_strong_message).getVisibility() == View.VISIBLE;
        });
        assertEquals("你有新消息", ((TextView) hint.findViewById(R.id.tv_strong_tip)).getText().toString());

        // A zero count hides both the hint and the badge.
        assist.updateNewState(0);
        assertFalse(hint.isShow());
        assertEquals(View.GONE, assist.findViewById(R.id.tv_assist_unread).getVisibility());
    }
}
