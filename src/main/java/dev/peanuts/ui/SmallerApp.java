package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildLogBundle;
import dev.peanuts.build.Kits;
import dev.peanuts.build.KitsAhead;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Offers to download the build kits of the built games, now that the app no longer carries them. The answer is remembered.
 */
final class SmallerApp {
	private SmallerApp() {
	}

	static final int TIMES = 2;          // ask at most this often

	// Set once the question is underway in this process.
	private static boolean asked;

	static boolean asking() {
		return asked;
	}

	/** True when the offer is wanted, not yet answered or asked too often, and some game directory has no kept kit. */
	static boolean due(boolean dev, boolean remote, boolean answered, int asks, Collection<File> dirs) {
		// offer() passes Kits.allowed as remote, so the offer is never due once kit downloads are
		// allowed.
		if (!dev || remote || answered || asks >= TIMES)
			return false;
		// An empty directory collection means nothing is due.
		for (File d : dirs)
			if (Kits.kept(d, "kit.tsv") == null)
				return true;
		return false;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("peanuts_smaller_app", Context.MODE_PRIVATE);
	}

	static void offer(Activity a, List<String> serials, Map<String, File> apks) {
		if (asked || !Kits.remote() || !PeanutsPrefs.setupDone(a) || LayoutChoice.asking())
			return;
		int asks = prefs(a).getInt("asked", 0);
		if (!due(true, Kits.allowed(a), prefs(a).getBoolean("answered", false), asks, apks.values()))
			return;
		// Set before the thread starts, so later calls in this process return at once even if the
		// status read fails or the sizes match.
		asked = true;
		Context app = a.getApplicationContext(); // the question is asked after the wait; the activity may be gone then
		// The kit status is read off the UI thread; nothing is asked when the sizes are equal.
		new Thread(() -> {
			long[] s;
			try {
				s = Kits.status(app, serials);
			} catch (RuntimeException e) {
				return;
			}
			long needed = s[3] - s[2];
			if (s[1] == s[0])
				return;
			a.runOnUiThread(() -> {
				if (a.isFinishing() || a.isDestroyed())
					return;
				// The count rises only when the question is shown, and it builds on the value read
				// before the wait.
				prefs(a).edit().putInt("asked", asks + 1).apply();
				ask(a, apks.size(), needed);
			});
		}, "smaller-app").start();
	}

	private static void ask(Activity a, int n, long bytes) {
		LinearLayout body = new LinearLayout(a);
		body.setOrientation(LinearLayout.VERTICAL);
		PUi.add(body, PUi.body(a, (n == 1 ? "Your built game plays" : "Your " + n + " built games play")
				+ " as before, also without internet."), 0);
		PUi.add(body, PUi.body(a, "The app is smaller now: it no longer carries the shader"
				+ " lists of all games. A new build needs the game's build kit, a small file"
				+ " from Peanuts Native's releases on GitHub."), 10);
		PUi.add(body, PUi.small(a, "Downloads run on Wi-Fi only. You can change it in Settings › App › Build kits."),
				10);
		PUi.sheet(a, "Your games stay as they are", body)
				.setPositiveButton("Download for my games, " + BuildLogBundle.size(bytes), (d, w) -> {
					// Both buttons mark the offer answered, which makes due() false from then on.
					prefs(a).edit().putBoolean("answered", true).apply();
					PeanutsPrefs.kitsAhead(a, "mine");
					// Kits are scheduled and fetched only if Kits.allow accepts.
					if (Kits.allow(a, true)) {
						KitsAhead.schedule(a);
						KitsAhead.now(a);
						KitsUi.download(a, null);
					}
				})
				.setNegativeButton("Ask me when I build",
						(d, w) -> prefs(a).edit().putBoolean("answered", true).apply())
				.show();
	}
}
