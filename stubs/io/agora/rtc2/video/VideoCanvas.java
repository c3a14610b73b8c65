/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): where a user's video is drawn (a null view
 * unbinds it). The stand-in engine draws nothing.
 */
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
