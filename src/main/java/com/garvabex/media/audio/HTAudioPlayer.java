package com.garvabex.media.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.garvabex.media.callback.OnAudioPlayerListener;
import com.garvabex.media.video.VideoStatus;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays one medium at a time over Android's MediaPlayer: an asset, a file path or a URL. A loaded
 * medium starts as soon as it is prepared unless setPlayWhenReady(false) was called; then play()
 * starts it. Its listeners hear every start, pause, completion, finished seek and error.
 */
public class HTAudioPlayer {
    private interface Source {
        void set() throws IOException;
    }

    private final Context context;
    private final Set<OnAudioPlayerListener> listeners = new CopyOnWriteArraySet<>();
    private final MediaPlayer player = new MediaPlayer();
    private boolean playWhenReady = true;
    private boolean prepared;
    private boolean playing;
    private boolean startOnPrepared;
    private float volume = 1f;

    public HTAudioPlayer(Context context) {
        this.context = context.getApplicationContext();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.setVolume(volume, volume);
            if (startOnPrepared) {
                play();
            }
        });
        player.setOnCompletionListener(mp -> {
            playing = false;
            notifyState(VideoStatus.STATE_COMPLETED);
            for (OnAudioPlayerListener listener : listeners) {
                listener.onCompletion();
            }
        });
        player.setOnSeekCompleteListener(mp -> {
            for (OnAudioPlayerListener listener : listeners) {
                listener.onSeekComplete(mp.getCurrentPosition());
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(what, "media error " + what + ", " + extra);
            return true;
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * The descriptor stays open, so the same one can be played again.
     */
    public void playAudio(AssetFileDescriptor afd) {
        load(() -> player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
    }

    /**
     * A URL, a file URL or a file path.
     */
    public void playAudio(String url) {
        load(() -> player.setDataSource(context, Uri.parse(url)));
    }

    private void load(Source source) {
        reset();
        try {
            source.set();
            startOnPrepared = playWhenReady;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(MediaPlayer.MEDIA_ERROR_IO, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Starts or resumes; a medium still being prepared starts when it is ready.
     */
    public void play() {
        if (!prepared) {
            startOnPrepared = true;
            return;
        }
        player.start();
        playing = true;
        startOnPrepared = false;
        notifyState(VideoStatus.STATE_START);
    }

    public void pause() {
        startOnPrepared = false;
        if (playing) {
            player.pause();
            playing = false;
            notifyState(VideoStatus.STATE_PAUSE);
        }
    }

    /**
     * True while playing or about to start.
     */
    public boolean isPlaying() {
        return playing || startOnPrepared;
    }

    /**
     * Stops (a playing medium reports a pause) and unloads; the volume stays.
     */
    public void reset() {
        pause();
        prepared = false;
        player.reset();
    }

    /**
     * Ends in onSeekComplete; ignored until a medium is prepared.
     */
    public void seekTo(float millis) {
        if (prepared) {
            player.seekTo((int) millis);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume, volume);
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Where a video is drawn; null draws nowhere.
     */
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public int getVideoWidth() {
        return prepared ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return prepared ? player.getVideoHeight() : 0;
    }

    public void addAudioPlayerListener(OnAudioPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeAudioPlayerListener(OnAudioPlayerListener listener) {
        listeners.remove(listener);
    }

    public void onDestroy() {
        listeners.clear();
        player.release();
        prepared = false;
        playing = false;
        startOnPrepared = false;
    }

    private void fail(int code, String msg) {
        prepared = false;
        playing = false;
        startOnPrepared = false;
        notifyState(VideoStatus.STATE_ERROR);
        for (OnAudioPlayerListener listener : listeners) {
            listener.onError(code, msg);
        }
    }

    private void notifyState(VideoStatus state) {
        for (OnAudioPlayerListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }
}
