/*
 * Gives feedback after a scan with a short tone and a vibration, each allowed by a flag that
 * updatePrefs reads from the current ringer mode. The constructor reads the flags once; they stay
 * as read until updatePrefs runs again.
 */
package com.lorsara.share.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * Beeps and vibrates after a scan. updatePrefs follows the ringer: a beep only in normal mode, a
 * vibration unless silent and only with the VIBRATE permission.
 */
public final class BeepManager {

	private static final int BEEP_MS = 150;
	private static final long VIBRATE_MS = 200L;

	private final Activity activity;
	private boolean playBeep;
	private boolean vibrate;

	public BeepManager(Activity activity) {
		this.activity = activity;
		updatePrefs();
	}

	public synchronized void updatePrefs() {
		int ringerMode = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		playBeep = ringerMode == AudioManager.RINGER_MODE_NORMAL;
		// In vibrate mode this makes vibrate true and playBeep false; in silent mode both are
		// false.
		vibrate = ringerMode != AudioManager.RINGER_MODE_SILENT
				&& activity.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
	}

	public synchronized void playBeepSoundAndVibrate() {
		if (playBeep) {
			try {
				final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
				tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
				// The generator is released on the main thread after 300 ms (twice BEEP_MS), so
				// the 150 ms tone can finish first.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						tone.release();
					}
				}, BEEP_MS * 2);
			} catch (RuntimeException e) {
				// no audio output to beep on
			}
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.vibrate(VIBRATE_MS);
		}
	}

}
