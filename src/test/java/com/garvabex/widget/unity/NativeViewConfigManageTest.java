/*
 * Robolectric tests for NativeViewConfigManage's language and global listener, and for how the
 * audio and video bridges and players report media starting and stopping. setUp starts an
 * activity, stops any media still playing in the shared singletons, installs a listener that
 * records each global callback into heard, and initialises the audio bridge and the "Chat" video
 * bridge. Media files are registered with ShadowMediaPlayer so the fake player knows their length.
 * play advances main-looper time, and that is how preparing, playback and completion actually
 * happen.
 */
package com.garvabex.widget.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.FragmentActivity;

import com.garvabex.media.audio.DefaultAudioPlayerListener;
import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.video.VideoLookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeViewConfigManageTest {
    private FragmentActivity activity;
    /**
     * Every callback the global listener receives, as "started uuid", "stopped uuid", "track event
     * json" or "log text", in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private final AndroidConfigListener listener = new AndroidConfigListener() {
        @Override
        public void onMediaStarted(String uuid) {
            heard.add("started " + uuid);
        }

        @Override
        public void onMediaStopped(String uuid) {
            heard.add("stopped " + uuid);
        }

        @Override
        public void onTrackEvent(String event, String json) {
            heard.add("track " + event + " " + json);
        }

        @Override
        public void log(String log) {
            heard.add("log " + log);
        }
    };

    @Before
    public void setUp() {
        activity = UnityHost.start();
        NativeHelper.getInstance().init(activity);
        // The manager and bridges are singletons that outlive a test, so media left playing must
        // be stopped before the listener is installed, or its stop would land in heard.
        NativeViewConfigManage.getInstance().interruptMedia();
        NativeViewConfigManage.getInstance().setGlobalCallback(listener);
        UnityAudioMediaBridge.getInstance().checkAndInit(activity);
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Chat");
    }

    /** A small media file, made known to the device (ShadowMediaPlayer) as lasting 5 s. */
    private File mediaFile(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        return file;
    }

    private String media(String name) throws Exception {
        return "file://" + mediaFile(name).getPath();
    }

    /**
     * Runs every main-looper task due within the given time, e.g. play(6000) carries a 5 s medium
     * through its completion.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void languageSwitchesTexts() {
        NativeViewConfigManage.getInstance().setLanguage(false);
        assertEquals("Cancel", ViewTextManage.getInstance().getText("w_cancel"));
        NativeViewConfigManage.getInstance().setLanguage(true);
        assertEquals("取消", ViewTextManage.getInstance().getText("w_cancel"));
    }

    @Test
    public void globalListenerHearsUntilCleared() {
        NativeViewConfigManage config = NativeViewConfigManage.getInstance();
        config.onTrackEvent("evt", "{\"a\":1}");
        config.log("hello");
        config.onMediaStarted("");
        config.onMediaStopped("");
        config.setGlobalCallback(null);
        config.onTrackEvent("evt", "{}");
        config.log("gone");
        config.onMediaStarted("x");
        assertEquals(Arrays.asList("track evt {\"a\":1}", "log hello", "started ", "stopped "), heard);
    }

    @Test
    public void toastShows() {
        NativeViewConfigManage.getInstance().showToast(activity, "saved");
        UnityHost.idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneMediumPlaysAtATime() throws Exception {
        String audio = media("voice.wav");
        String chat = media("chat.mp4");
        String other = media("other.mp4");
        // A second video bridge under the name "Other", so two videos and one audio compete.
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Other");
        UnityVideoMediaBridge.getInstance().getBindMediaBridge("Other").loadMedia("game", other);
        play(100);
        // An audio start stops the videos, a video start the audio and the other videos.
        UnityAudioMediaBridge.getInstance().getBindMediaBridge().loadMedia("IMChatView", audio);
        play(100);
        UnityVideoMediaBridge.getInstance().getBindMediaBridge("Other").loadMedia("game", other);
        play(100);
        UnityVideoMediaBridge.getInstance().getBindMediaBridge("Chat").loadMedia("game", chat);
        play(100);
        NativeViewConfigManage.getInstance().interruptMedia();
        // Each start is reported before the stop of the medium it interrupts: audio stops "other",
        // "other" stops the audio, "chat" stops "other", and interruptMedia finally stops "chat".
        assertEquals(Arrays.asList("started " + other, "started " + audio, "stopped " + other,
                "started " + other, "stopped " + audio, "started " + chat, "stopped " + other,
                "stopped " + chat), heard);

        // A video played to its end is reported stopped.
        heard.clear();
        UnityVideoMediaBridge.getInstance().getBindMediaBridge("Chat").loadMedia("game", chat);
        // 6000 ms runs past the registered 5000 ms length, so completion fires and reports the
        // stop.
        play(6000);
        assertEquals(Arrays.asList("started " + chat, "stopped " + chat), heard);
    }

    @Test
    public void mediaItemsHearOnlyWhatTheyLoaded() throws Exception {
        String voice = media("item.wav");
        List<VideoStatus> states = new ArrayList<>();
        HTAudioMediaBridge bridge = UnityAudioMediaBridge.getInstance().getBindMediaBridge();
        bridge.addMediaItem(new DefaultWidgetMediaItem() {
            @Override
            public String getName() {
                return "IMChatView";
            }

            @Override
            public void updateMediaStatus(VideoStatus status) {
                states.add(status);
            }
        });
        bridge.loadMedia("IMChatView", voice);
        play(100);
        // Pausing or querying a name other than the one that was loaded leaves the playing medium
        // alone.
        bridge.pause("Other", true);
        assertTrue(bridge.isPlaying("IMChatView"));
        assertFalse(bridge.isPlaying("Other"));
        bridge.pause("IMChatView", true);
        bridge.loadMedia("Other", voice);
        play(6000);
        bridge.removeMediaItem("IMChatView");
        // The item named IMChatView hears only its own start and pause; the later load under
        // "Other" does not reach it, though the global listener hears it start and then stop at
        // completion.
        assertEquals(Arrays.asList(VideoStatus.STATE_START, VideoStatus.STATE_PAUSE), states);
        assertEquals(Arrays.asList("started " + voice, "stopped " + voice, "started " + voice,
                "stopped " + voice), heard);
    }

    @Test
    public void ringSoundsAndLoopsWithoutPlayWhenReady() throws Exception {
        File file = mediaFile("ring.mp3");
        // The ring is read through a file descriptor, so ShadowMediaPlayer needs it registered
        // under that descriptor, here with a 1000 ms length.
        AssetFileDescriptor ring = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring.getFileDescriptor(), 0, file.length()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        HTAudioPlayer player = new HTAudioPlayer(activity);
        List<String> events = new ArrayList<>();
        // CallManage's ring: each completion seeks back to 0, and the finished seek plays again.
        player.addAudioPlayerListener(new DefaultAudioPlayerListener() {
            @Override
            public void onStateChanged(VideoStatus state) {
                events.add(state.name());
            }

            @Override
            public void onCompletion() {
                player.seekTo(0f);
            }

            @Override
            public void onSeekComplete(float millis) {
                events.add("seek " + millis);
                player.play();
            }
        });
        player.setVolume(0.1f);
        player.playAudio(ring);
        // 2500 ms covers completions at about 1000 and 2000 ms, each followed by a seek to 0 and a
        // replay; reset then ends the third run with STATE_PAUSE.
        play(2500);
        player.reset();
        assertEquals(Arrays.asList("STATE_START", "STATE_COMPLETED", "seek 0.0", "STATE_START",
                "STATE_COMPLETED", "seek 0.0", "STATE_START", "STATE_PAUSE"), events);
        // The volume set before playing survives the reset.
        assertEquals(0.1f, player.getVolume(), 0f);
    }

    @Test
    public void videoViewerPlaysAFileAndHideStopsIt() throws Exception {
        String video = media("lesson.mp4");
        VideoLookView viewer = new VideoLookView(activity);
        viewer.setHTMediaBridge(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Chat"));
        viewer.loadMedia(video);
        viewer.show();
        play(100);
        // show attaches the viewer to the activity itself, so find returns the same instance.
        assertSame(viewer, UnityHost.find(activity, VideoLookView.class));
        assertTrue(viewer.isShow());
        viewer.hide();
        // hide stops the playing video, which the global listener hears as "stopped".
        assertEquals(Arrays.asList("started " + video, "stopped " + video), heard);
    }
}
