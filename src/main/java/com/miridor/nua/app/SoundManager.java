package com.miridor.nua.app;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the tuning sound in a loop while RadioService buffers the stream.
 */
public class SoundManager {
	private static Context context;
	private static MediaPlayer player;

	public static void mediainti(Context appContext) {
		context = appContext;
	}

	public static void mediaload() {
		player = MediaPlayer.create(context, R.raw.tuning);
		if (player != null) {
			player.setLooping(true);
		}
	}

	public static void mediaplay() {
		if (player != null) {
			player.start();
		}
	}

	/**
	 * Safe when nothing was loaded and when called twice.
	 */
	public static void mediastop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
