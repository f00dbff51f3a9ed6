package com.ralsadex.chatrobot.CommUtil;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

public class LocalResSoundPlayer {

	Context ctx = null;
	int curSampleId = -1;
	// The stream returned by play, which stop needs; curSampleId is the loaded sample.
	int curStreamId = 0;
	/**
	 * Allows at most 5 sounds at once, on the music stream.
	 */
	SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
    public LocalResSoundPlayer(Context ctx) {
        this.ctx = ctx;
    }
	/**
	 * Stops the current sound first. Playback starts only from onLoadComplete, because a sample
	 * cannot play before it has loaded.
	 */
	public void play(final int resId) {
		stop();
		curSampleId =	soundPool.load(ctx, resId, 1);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				curStreamId = pool.play(curSampleId, 5, 5, 0, 0, 1);
			}
		});
	}
	
	public void playLoop(final int resId, final int loop_times) {
		stop();
		soundPool.stop(curSampleId);
		curSampleId = soundPool.load(ctx, resId, 1);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// loop_times is the SoundPool loop count: 0 plays once and -1 repeats until
				// stopped.
				curStreamId = pool.play(curSampleId, 5, 5, 0, loop_times, 1);
			}
		});
	}
	
	public void stop() {
		soundPool.stop(curStreamId);
		// Each play loads its sample again, so the one it replaces is unloaded.
		soundPool.unload(curSampleId);
		curSampleId = -1;
	}
}
