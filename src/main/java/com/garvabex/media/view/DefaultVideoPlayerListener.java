package com.garvabex.media.view;

import com.garvabex.media.audio.DefaultAudioPlayerListener;

/**
 * A video player listener that does nothing; override what you need. A video reports what audio
 * does.
 */
public class DefaultVideoPlayerListener extends DefaultAudioPlayerListener {
}
