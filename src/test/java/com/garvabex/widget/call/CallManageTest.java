/*
 * Drives CallManage end to end through its callback: a call is rung with receiveCall, then
 * accepted, refused or hung up by clicking the panels it puts on the activity, while the RTC
 * engine's handler is fed events through dispatch. setUp runs before every test. It loads the
 * texts, grants microphone and camera, starts the local server with user 10086 and token tok, and
 * calls initAgora, so accepting a call can reach the engine. The callback turns each event into a
 * string in heard, and the tests compare their order, including the refuse reason and error code
 * as CallManage passes them. MediaPlayers are collected as they are created so the ring sound can
 * be checked.
 */
package com.garvabex.widget.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garvabex.localserver.LocalServer;
import com.garvabex.widget.R;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.call.callback.CallCallback;
import com.garvabex.widget.call.video.ScreenShareView;
import com.garvabex.widget.call.video.VideoChatView;
import com.garvabex.widget.call.view.CallConnectView;
import com.garvabex.widget.call.view.CallIncomingView;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.unity.NativeHelper;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The calls as the chat component drives them, against the local server and the RTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallManageTest {
    /**
     * Uid the tests use for the teacher's camera; when it joins, its video goes into the remote
     * container of VideoChatView.
     */
    private static final int CAMERA_UID = 100000042;
    /**
     * Uid whose joining opens ScreenShareView instead of the camera view; the screen test also
     * adds one to it to act as a second sharer.
     */
    private static final int SCREEN_UID = 1000000042;

    private FragmentActivity activity;
    private LocalServer server;
    private CallManage calls;
    /**
     * Callback strings in arrival order. An engine error can be added from another thread while
     * waitFor polls this list, so a copy-on-write list lets both sides read and add without a
     * lock.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Filled by the create listener in setUp, in creation order, for the whole test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        NativeHelper.getInstance().init(activity);
        // The texts must be loaded before CallManage and its panels are built, since the tests
        // compare shown texts and toasts with ViewTextManage.
        ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(activity, "w_view_text.json"));
        // With both permissions granted and both features present, accepting goes straight to the
        // engine; the microphone test revokes RECORD_AUDIO to reach the permission dialog instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The device plays every sound for a second; players[0] is the ring's.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The user and token must exist on the server before initAgora below; the failure test
        // switches to a token the server lacks and gets error 401.
        server = LocalServer.start();
        server.addUser("10086", "tok");
        calls = new CallManage(activity);
        calls.setCallback(new CallCallback() {
            @Override
            public void onReceiveCall() {
                heard.add("receive");
            }

            @Override
            public void onStartCall() {
                heard.add("start");
            }

            @Override
            public void onStopCall() {
                heard.add("stop");
            }

            @Override
            public void onRefuseCall(String callType, long messageId, int reason, int errorCode) {
                heard.add("refuse " + callType + " " + messageId + " " + reason + " " + errorCode);
            }

            @Override
            public void onTrackEvent(String event, Map<String, String> property) {
            }
        });
        // This comes after setCallback, so every event of the first call is recorded.
        calls.initAgora("10086", "tok");
    }

    @After
    public void tearDown() throws Exception {
        // Ends any call first; a call still ringing is refused here with reason 9, as the last
        // test shows.
        calls.release();
        server.stop();
    }

    /**
     * Caller name and the other arguments are fixed; idle runs the UI work receiveCall posts, so
     * the incoming panel or VideoChatView is shown when ring returns.
     */
    private void ring(long messageId, CallManage.CallType type, String channel) {
        calls.receiveCall(activity, messageId, "王", "", "42", channel, type);
        UnityHost.idle();
    }

    /**
     * Finds the panel CallManage attached to the activity, then its child; the caller picks the
     * return type, as in this.<TextView>view(...).
     */
    private <T extends View> T view(Class<? extends View> panel, int id) {
        return UnityHost.find(activity, panel).findViewById(id);
    }

    private void click(Class<? extends View> panel, int id) {
        view(panel, id).performClick();
        UnityHost.idle();
    }

    /**
     * A video call rings in VideoChatView itself, and clicking its connecting animation accepts.
     * The method returns only once onStartCall has fired, which can come later than the click.
     */
    private void acceptVideo(long messageId) {
        ring(messageId, CallManage.CallType.VIDEO, "c" + messageId);
        click(VideoChatView.class, R.id.lottie_connecting);
        UnityHost.waitFor(() -> heard.contains("start"));
    }

    /**
     * Hands the event to the handler of the engine now in use, then runs posted main-thread work
     * so the views reflect it before the asserts.
     */
    private static void remote(Consumer<IRtcEngineEventHandler> event) {
        RtcEngine.current().dispatch(event);
        UnityHost.idle();
    }

    private void confirmDialog() {
        click(CommonDialogView.class, R.id.tv_dialog_confirm);
    }

    /**
     * Surface views are found by tag, so a container counts as showing video only while a view
     * with this tag is in it.
     */
    private static boolean shows(ViewGroup container, String tag) {
        return container.findViewWithTag(tag) != null;
    }

    @Test
    public void audioCallRingsJoinsAndHangsUp() {
        ring(1001, CallManage.CallType.AUDIO, "c1001");
        assertTrue(players.get(0).isPlaying());
        assertTrue(UnityHost.find(activity, CallIncomingView.class).isShow());
        assertEquals("王", this.<TextView>view(CallIncomingView.class, R.id.tv_call_incoming_name).getText().toString());

        // Accepting stops the ring and hides the incoming panel at once, but onStartCall comes
        // only after the engine has joined channel c1001.
        click(CallIncomingView.class, R.id.tv_call_incoming_accept);
        assertFalse(UnityHost.find(activity, CallIncomingView.class).isShow());
        assertFalse(players.get(0).isPlaying());
        UnityHost.waitFor(() -> heard.contains("start"));
        assertEquals("c1001", RtcEngine.current().channel);
        assertEquals("通话中", this.<TextView>view(CallConnectView.class, R.id.tv_call_connect_status).getText().toString());
        // A default AudioVolumeInfo serves as the local speaker. A total volume of 128 must put
        // the bar at 50, and network quality (uid 0, tx 1, rx 3) must read MEDIUM.
        IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
        remote(h -> h.onNetworkQuality(0, 1, 3));
        remote(h -> h.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{local}, 128));
        assertEquals("MEDIUM", view(CallConnectView.class, R.id.signal_call_connect).getContentDescription());
        assertEquals(50, this.<ProgressBar>view(CallConnectView.class, R.id.pb_call_connect_volume).getProgress());

        // Hanging up an audio call needs no confirmation and reports stop without any refuse; the
        // engine is gone afterwards.
        click(CallConnectView.class, R.id.tv_call_connect_hang_up);
        assertEquals(Arrays.asList("receive", "start", "stop"), heard);
        assertNull(RtcEngine.current());
        assertFalse(UnityHost.find(activity, CallConnectView.class).isShow());
    }

    @Test
    public void videoCallShowsTheTeacherAndHangsUpAfterConfirming() {
        acceptVideo(2002);
        VideoChatView video = UnityHost.find(activity, VideoChatView.class);
        assertEquals(View.GONE, video.findViewById(R.id.ll_video_chat_calling).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_video_chat_call_in).getVisibility());
        assertEquals("00:00:00", ((TextView) video.findViewById(R.id.tv_call_duration)).getText().toString());
        assertTrue(shows(video.findViewById(R.id.local_video_view_container), "local_surface_view"));

        // The camera uid joins, then its remote video state 2 arrives; the avatar gives way to the
        // remote surface.
        remote(h -> h.onUserJoined(CAMERA_UID, 0));
        remote(h -> h.onRemoteVideoStateChanged(CAMERA_UID, 2, 0, 0));
        assertEquals(View.GONE, video.findViewById(R.id.iv_remote_avatar).getVisibility());
        assertTrue(shows(video.findViewById(R.id.remote_video_view_container), "remote_surface_view"));

        // Hanging up a video call first asks in a dialog, so stop comes only after the confirm.
        // The refuse, with reason 4 and code 0, is reported before stop, and subList(1, 4) skips
        // the leading receive.
        click(VideoChatView.class, R.id.iv_hang_up_connecting);
        assertFalse(heard.contains("stop"));
        confirmDialog();
        assertEquals(Arrays.asList("start", "refuse video 2002 4 0", "stop"), heard.subList(1, 4));
        assertFalse(video.isShow());
        assertEquals(ViewTextManage.getInstance().getText("w_call_reject_reason_ended"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingStopsTheRingAndAnswersTheMessage() {
        ring(3003, CallManage.CallType.AUDIO, "c3003");
        // An audio call is refused straight from the incoming panel, while a video call's hang-up
        // goes through the confirm dialog; both report reason 4.
        click(CallIncomingView.class, R.id.tv_call_incoming_refuse);
        assertFalse(players.get(0).isPlaying());
        assertEquals(ViewTextManage.getInstance().getText("w_call_reject_reason_user_cancel"), ShadowToast.getTextOfLatestToast());
        ring(3004, CallManage.CallType.VIDEO, "c3004");
        click(VideoChatView.class, R.id.iv_hang_up);
        confirmDialog();
        assertEquals(Arrays.asList("receive", "refuse audio 3003 4 0", "receive", "refuse video 3004 4 0"), heard);
        assertFalse(players.get(0).isPlaying());
        // After both refusals no call is in progress, and the ring player stays stopped.
        assertFalse(calls.isCallInProgress());
    }

    @Test
    public void teacherCancelsOrLeaves() {
        ring(4004, CallManage.CallType.AUDIO, "c4004");
        // The cancel reason given here, 6, reaches onRefuseCall unchanged.
        calls.receiveCancel(6);
        UnityHost.idle();
        assertFalse(UnityHost.find(activity, CallIncomingView.class).isShow());
        acceptVideo(4005);
        // The camera user going offline during a video call ends it with reason 1, then stop, and
        // toasts the peer-cancel text.
        remote(h -> h.onUserOffline(CAMERA_UID, 0));
        assertEquals(Arrays.asList("receive", "refuse audio 4004 6 0", "receive", "start", "refuse video 4005 1 0", "stop"), heard);
        assertEquals(ViewTextManage.getInstance().getText("w_call_reject_reason_peer_cancel"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherScreenShowsFullScreenUntilItLeaves() {
        acceptVideo(5005);
        remote(h -> h.onUserJoined(SCREEN_UID, 0));
        ScreenShareView share = UnityHost.find(activity, ScreenShareView.class);
        assertTrue(share.isShow());
        assertEquals("王老师投屏演示中", ((TextView) share.findViewById(R.id.tv_living_teacher)).getText().toString());
        assertTrue(shows(share.findViewById(R.id.fl_screen_share_video_container), "remote_surface_view"));
        assertFalse(shows(UnityHost.find(activity, VideoChatView.class).findViewById(R.id.remote_video_view_container), "remote_surface_view"));

        // When the sharer leaves, the share view hides and the call view is shown again. No refuse
        // or stop is reported, because the call goes on.
        remote(h -> h.onUserOffline(SCREEN_UID, 0));
        assertFalse(share.isShow());
        assertTrue(UnityHost.find(activity, VideoChatView.class).isShow());
        assertEquals(Arrays.asList("receive", "start"), heard);

        // Another sharer joining takes the full screen with its own video.
        remote(h -> h.onUserJoined(SCREEN_UID, 0));
        ViewGroup container = share.findViewById(R.id.fl_screen_share_video_container);
        View first = container.findViewWithTag("remote_surface_view");
        // A new sharer's uid replaces the surface, and the old one is removed from its parent.
        share.onScreenUserJoined(SCREEN_UID + 1);
        UnityHost.idle();
        assertNotSame(first, container.findViewWithTag("remote_surface_view"));
        assertNull(first.getParent());
    }

    @Test
    public void cameraControlsAndIndicators() {
        acceptVideo(6006);
        VideoChatView video = UnityHost.find(activity, VideoChatView.class);
        click(VideoChatView.class, R.id.iv_reverse_camera);
        // The engine counts each camera switch.
        assertEquals(1, RtcEngine.current().cameraSwitches);

        // The video-status button toggles local video. Off removes the local surface, hides the
        // camera switch and shows the local avatar; a second click restores both the engine state
        // and the surface.
        click(VideoChatView.class, R.id.iv_video_status);
        assertFalse(RtcEngine.current().localVideoEnabled);
        assertFalse(shows(video.findViewById(R.id.local_video_view_container), "local_surface_view"));
        assertEquals(View.GONE, video.findViewById(R.id.iv_reverse_camera).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.iv_local_avatar).getVisibility());
        click(VideoChatView.class, R.id.iv_video_status);
        assertTrue(RtcEngine.current().localVideoEnabled);
        assertTrue(shows(video.findViewById(R.id.local_video_view_container), "local_surface_view"));

        IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
        // vad 1 marks the local user as speaking, which the mic shows with w_ic_mic_talking;
        // quality (0, 2, 5) must read WEAK.
        local.vad = 1;
        remote(h -> h.onNetworkQuality(0, 2, 5));
        remote(h -> h.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{local}, 90));
        assertEquals("WEAK", video.findViewById(R.id.signal_view).getContentDescription());
        assertEquals(R.mipmap.w_ic_mic_talking, shadowOf(video.findViewById(R.id.iv_mic).getBackground()).getCreatedFromResId());
    }

    @Test
    public void microphoneRefusedEndsTheAudioCall() {
        // Without RECORD_AUDIO a ring opens a dialog; cancelling it ends the call with reason 3.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ring(7007, CallManage.CallType.AUDIO, "c7007");
        click(CommonDialogView.class, R.id.tv_dialog_cancel);
        assertFalse(UnityHost.find(activity, CallIncomingView.class).isShow());

        ring(7008, CallManage.CallType.AUDIO, "c7008");
        // Confirming asks the system for the permission through an activity result.
        confirmDialog();
        // The system's permission screen answers: refused.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        UnityHost.idle();
        assertEquals(Arrays.asList("receive", "refuse audio 7007 3 0", "receive", "refuse audio 7008 3 0"), heard);
        // The system will not ask again: a second dialog leads to the settings.
        assertEquals("去设置", this.<TextView>view(CommonDialogView.class, R.id.tv_dialog_confirm).getText().toString());
    }

    @Test
    public void failuresEndTheCallWithTheirReason() throws Exception {
        // The server has no such token, so accepting fails with reason 5 and the server's 401 as
        // the error code, and the connect panel is hidden.
        calls.initAgora("10086", "expired");
        ring(8008, CallManage.CallType.AUDIO, "c8008");
        click(CallIncomingView.class, R.id.tv_call_incoming_accept);
        UnityHost.waitFor(() -> heard.contains("refuse audio 8008 5 401"));
        assertFalse(UnityHost.find(activity, CallConnectView.class).isShow());

        calls.initAgora("10086", "tok");
        // An empty channel makes the join fail with -2. This is reported with reason 6 and toasted
        // as ERR_INVALID_ARGUMENT.
        ring(8009, CallManage.CallType.AUDIO, "");
        click(CallIncomingView.class, R.id.tv_call_incoming_accept);
        UnityHost.waitFor(() -> heard.contains("refuse audio 8009 6 -2"));
        assertEquals("ERR_INVALID_ARGUMENT", ShadowToast.getTextOfLatestToast());

        // The engine reports errors on its own thread.
        ring(8010, CallManage.CallType.AUDIO, "c8010");
        click(CallIncomingView.class, R.id.tv_call_incoming_accept);
        UnityHost.waitFor(() -> heard.contains("start"));
        RtcEngine engine = RtcEngine.current();
        // The event is dispatched from a separate thread, which is joined before waitFor polls.
        // The error code 110 is passed on with reason 5, then stop follows and the engine is
        // dropped.
        Thread sdk = new Thread(() -> engine.dispatch(h -> h.onError(110)));
        sdk.start();
        sdk.join();
        UnityHost.waitFor(() -> heard.contains("refuse audio 8010 5 110"));
        assertTrue(heard.contains("stop"));
        assertNull(RtcEngine.current());
        // Clearing heard makes acceptVideo wait for this call's start, not the one recorded
        // earlier.
        heard.clear();
        acceptVideo(8011);
        RtcEngine video = RtcEngine.current();
        sdk = new Thread(() -> video.dispatch(h -> h.onError(109)));
        sdk.start();
        sdk.join();
        // A video call ends the same way on error 109, and its view is hidden.
        UnityHost.waitFor(() -> heard.contains("refuse video 8011 5 109"));
        assertFalse(UnityHost.find(activity, VideoChatView.class).isShow());
    }

    @Test
    public void releaseWithACallPendingRefusesIt() {
        ring(9009, CallManage.CallType.VIDEO, "c9009");
        // A call still ringing is refused with reason 9 when CallManage is released, and its view
        // and ring sound are stopped.
        calls.release();
        UnityHost.idle();
        assertEquals(Arrays.asList("receive", "refuse video 9009 9 0"), heard);
        assertFalse(UnityHost.find(activity, VideoChatView.class).isShow());
        assertFalse(players.get(0).isPlaying());
    }
}
