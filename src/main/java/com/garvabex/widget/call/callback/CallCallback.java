package com.garvabex.widget.call.callback;

import java.util.Map;

/**
 * What a call reports to its owner (the chat component, which passes it on to Unity and the IM
 * host).
 */
public interface CallCallback {
    void onReceiveCall();

    void onStartCall();

    void onStopCall();

    /**
     * The call was refused or ended: callType "audio" or "video", the call message it answers, a
     * reason code and the HTTP, RTC or join error code (0 when none).
     */
    void onRefuseCall(String callType, long messageId, int reason, int errorCode);

    void onTrackEvent(String event, Map<String, String> property);
}
