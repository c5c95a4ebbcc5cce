package dev.peanuts.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.EnumMap;

/**
 * One track per tone, synthesized once on first use and played through a MODE_STATIC AudioTrack. Off by default, per the
 * "menu_sounds" preference; the system sound-effects setting and silent mode are honoured. While touch exploration is on,
 * light tones stay quiet.
 */
public final class Sounds {
	private Sounds() {
	}

	private static final String FILE = "peanuts_panel";
	private static final String KEY = "menu_sounds";

	private static final EnumMap<UiTones, AudioTrack> tracks = new EnumMap<>(UiTones.class);
	private static boolean on;
	private static boolean systemOff;
	private static boolean silent;
	private static boolean reader;
	private static boolean ready;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	}

	public static boolean on(Context context) {
		return prefs(context).getBoolean(KEY, false);
	}

	public static void on(Context context, boolean value) {
		prefs(context).edit().putBoolean(KEY, value).apply();
		// Kept in memory too, so play() follows the switch without a refresh.
		on = value;
		if (value)
			warm();
	}

	/** Reads the settings play() checks: the menu sound preference, system sound effects, ringer mode and touch exploration. */
	public static void refresh(Context context) {
		on = on(context);
		try {
			// A missing setting counts as enabled, and so does a failed read.
			systemOff = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SOUND_EFFECTS_ENABLED, 1) == 0;
		} catch (RuntimeException e) {
			systemOff = false;
		}

		// Sounds only when the ringer is in normal mode.
		AudioManager audio = context.getSystemService(AudioManager.class);
		// Without an AudioManager the device is taken as not silent.
		silent = audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;

		// A screen reader with touch exploration gives its own feedback.
		AccessibilityManager access = context.getSystemService(AccessibilityManager.class);
		reader = access != null && access.isEnabled() && access.isTouchExplorationEnabled();

		// After the first refresh, play() no longer rereads the settings, so later changes need
		// another refresh() call.
		ready = true;
		// Only synthesize the tones if they can be heard.
		if (on && !systemOff && !silent)
			warm();
	}

	/** Haptic word to tone pairings. */
	static UiTones of(Haptics.Word word) {
		switch (word) {
		case TICK:
			return UiTones.MOVE;
		case CLICK:
			return UiTones.SELECT;
		case HEAVY:
			return UiTones.HEAVY;
		case EDGE:
			return UiTones.EDGE;
		case DONE:
			return UiTones.DONE;
		default:
			// Any other word plays the reject tone.
			return UiTones.REJECT;
		}
	}

	static void play(Context context, UiTones tone) {
		if (tone == null || context == null)
			return;
		if (!ready)
			refresh(context);
		if (!on || systemOff || silent)
			return;
		if (reader && tone.light())
			return; // light tones stay quiet beside a screen reader
		AudioTrack track = make(tone);
		if (track != null) {
			try {
				// A static track's head can only be moved while it is stopped or paused, and
				// stopping first restarts a tone that is still sounding.
				if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					track.stop();
				track.setPlaybackHeadPosition(0);
				track.play();
			} catch (RuntimeException e) {
				// A tone that fails to play is skipped.
			}
		}
	}

	/** Builds the tracks of all tones ahead of their first play. */
	private static void warm() {
		for (UiTones tone : UiTones.values())
			make(tone);
	}

	private static AudioTrack make(UiTones tone) {
		AudioTrack track = tracks.get(tone);
		if (track != null)
			return track;
		short[] pcm = tone.pcm();
		try {
			// MODE_STATIC takes the whole tone at once. 16-bit mono needs 2 bytes per sample, so
			// 4800 samples (0.1 s at 48 kHz) need a 9600-byte buffer.
			track = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build())
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000)
							.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
					.setTransferMode(AudioTrack.MODE_STATIC)
					.setBufferSizeInBytes(pcm.length * 2)
					.build();
			track.write(pcm, 0, pcm.length);
		} catch (RuntimeException e) {
			Log.w("peanuts", "sound " + tone + ": " + e);
			// A failed tone is not cached, so its next play tries to build it again.
			return null;
		}
		tracks.put(tone, track);
		return track;
	}
}
