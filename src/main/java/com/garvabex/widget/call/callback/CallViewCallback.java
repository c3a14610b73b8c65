package com.garvabex.widget.call.callback;

/**
 * The buttons of the audio call views.
 */
public interface CallViewCallback {
    void onAgreeCall();

    void onRefuseCall(int reason);

    void onHangUpCall();
}
