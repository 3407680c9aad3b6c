/*
 * A lazily created singleton maps each Sound to a ToneGenerator tone and length and plays it when
 * the "sound" preference allows. Non-GLOBAL categories also need the table-visible flag, set
 * through setGameTableVisible. One tone generator is built on the first playback and reused
 * afterwards.
 */
package com.syvavex.base;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * Plays the game's sounds as short tones (no sound files). Sound on/off is the "sound" setting;
 * move sounds play only while the game table is on screen, global ones whenever sound is on.
 */
public class SoundEngine {
	/**
	 * Read on every playSound call, so a change through setIsMusicOn counts from the next sound; a
	 * missing value counts as on.
	 */
	public static final String PREF_SOUND = "sound";

	public enum Sound {
		MOVE(ToneGenerator.TONE_PROP_BEEP, 80), INFO(ToneGenerator.TONE_PROP_ACK, 150), ACT(ToneGenerator.TONE_PROP_PROMPT, 100),
		SHUFF1(ToneGenerator.TONE_DTMF_1, 60), SHUFF2(ToneGenerator.TONE_DTMF_2, 60), SHUFF3(ToneGenerator.TONE_DTMF_3, 60),
		SHUFF4(ToneGenerator.TONE_DTMF_4, 60);

		final int tone;
		final int durationMs;

		private Sound(int tone, int durationMs) {
			this.tone = tone;
			this.durationMs = durationMs;
		}
	}

	public enum Category {
		YOUR_MOVE, OPP_MOVE, GLOBAL
	}

	private static SoundEngine instance;
	private final Random random = new Random();
	private ToneGenerator toneGenerator;
	private boolean gameTableVisible;

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SoundEngine getInstance() {
		if (instance == null)
			instance = new SoundEngine();
		return instance;
	}

	public boolean isMusicOn() {
		return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean(PREF_SOUND, true);
	}

	public void setIsMusicOn(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).edit().putBoolean(PREF_SOUND, on).apply();
	}

	public void setGameTableVisible(boolean visible) {
		gameTableVisible = visible;
	}

	public void playSound(Sound sound, Category category) {
		// Example: OPP_MOVE while the table is hidden returns silently; GLOBAL plays whenever
		// sound is on.
		if (!isMusicOn() || (category != Category.GLOBAL && !gameTableVisible))
			return;
		// If the ToneGenerator constructor throws, toneGenerator stays null and the next call
		// tries to build it again.
		try {
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			toneGenerator.startTone(sound.tone, sound.durationMs);
		} catch (RuntimeException e) {
			// No audio output: stay silent
		}
	}

	public void playRandomSound(Category category, Sound... sounds) {
		// Picks one of the given sounds uniformly; at least one is needed, because nextInt(0)
		// throws IllegalArgumentException.
		playSound(sounds[random.nextInt(sounds.length)], category);
	}
}
