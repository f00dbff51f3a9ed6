package com.ralsadex.chatrobot;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The host's part: Android's MediaPlayer may be driven from any thread (the app stops its voice prompts from
 * timer threads), Robolectric's shadow is not thread-safe. Calls from other threads run on the main looper.
 * Like a device's player, it keeps its playback parameters (the app sets the speed through them).
 */
@Implements(MediaPlayer.class)
public class MainThreadMediaPlayerShadow extends ShadowMediaPlayer {

    private PlaybackParams playbackParams = new PlaybackParams();

    private static <T> T onMain(Callable<T> call) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return call.call();
            }
            FutureTask<T> task = new FutureTask<>(call);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void start() {
        onMain(() -> { super.start(); return null; });
    }

    @Implementation
    @Override
    protected void _stop() {
        onMain(() -> { super._stop(); return null; });
    }

    @Implementation
    @Override
    protected void _pause() {
        onMain(() -> { super._pause(); return null; });
    }

    @Implementation
    @Override
    protected void _release() {
        onMain(() -> { super._release(); return null; });
    }

    @Implementation
    @Override
    protected void _reset() {
        onMain(() -> { super._reset(); return null; });
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return onMain(() -> super.isPlaying());
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }

    /**
     * At each loop of a looping player Robolectric posts the next playback event twice (the restart and the
     * handler both schedule it), so pending events double every loop and flood the looper: one at a time.
     */
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        getHandler().removeMessages(1, event);
        super.postEventDelayed(event, delay);
    }
}
