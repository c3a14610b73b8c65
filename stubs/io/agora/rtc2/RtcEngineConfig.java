/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): what an engine is created from.
 */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
}
