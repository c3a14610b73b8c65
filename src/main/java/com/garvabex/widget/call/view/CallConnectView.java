package com.garvabex.widget.call.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvabex.media.audio.HTAudioPlayer;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.SignalStrengthView;
import com.garvabex.widget.call.callback.CallViewCallback;
import com.garvabex.widget.unity.NativeHelper;

/**
 * The audio call's panel from accepting on: connecting, then in call with the network quality and
 * the speaker's volume, and hang-up. The RTC engine's thread calls it too, so its updates run on
 * the UI thread.
 */
public class CallConnectView extends BaseFloatView {

    private TextView tvStatus;
    private SignalStrengthView signalView;
    private ProgressBar volumeBar;
    private CallViewCallback callViewCallback;

    /**
     * The call's player (the ring) is handed in, but the panel plays nothing itself.
     */
    public CallConnectView(Context context, HTAudioPlayer audioPlayer) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_call_connect, parent, true);
        tvStatus = findViewById(R.id.tv_call_connect_status);
        signalView = findViewById(R.id.signal_call_connect);
        volumeBar = findViewById(R.id.pb_call_connect_volume);
        findViewById(R.id.tv_call_connect_hang_up).setOnClickListener(v -> {
            if (callViewCallback != null) {
                callViewCallback.onHangUpCall();
            }
        });
    }

    public void setOnCallViewCallback(CallViewCallback callback) {
        this.callViewCallback = callback;
    }

    public void showView() {
        NativeHelper.getInstance().runUIThread(() -> {
            tvStatus.setText("正在连接…");
            volumeBar.setProgress(0);
            show();
        });
    }

    public void connectSuccess() {
        NativeHelper.getInstance().runUIThread(() -> tvStatus.setText("通话中"));
    }

    /**
     * RTC quality: 1-2 strong, 3-4 medium, anything else (unknown, bad, down) weak.
     */
    public void changeNetworkQuality(int quality) {
        NativeHelper.getInstance().runUIThread(() -> signalView.setSignalStrength(
                quality == 1 || quality == 2 ? SignalStrengthView.SignalStrength.STRONG
                        : quality == 3 || quality == 4 ? SignalStrengthView.SignalStrength.MEDIUM
                        : SignalStrengthView.SignalStrength.WEAK));
    }

    /**
     * @param progress 0-100
     */
    public void onSpeakerVolume(int progress) {
        NativeHelper.getInstance().runUIThread(() -> volumeBar.setProgress(progress));
    }

    public void closeView() {
        NativeHelper.getInstance().runUIThread(this::hide);
    }
}
