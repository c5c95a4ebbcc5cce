package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import dev.daltavik.android.BuildConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The menu reaches the upstream dev.daltavik.android classes through reflection,
// so a missing member only degrades one feature instead of failing the build.
final class Upstream {
	/**
	 * Upstream class names are built from this prefix, so a renamed upstream package breaks every
	 * lookup at run time, not at build time.
	 */
	private static final String P = "dev.daltavik.android.";

	private Upstream() {}

	// The map of display names: the title ID value, the game's name.
	static Map<String, String> profiles() {
		return Profiles.MAP;
	}

	// Parsed once from BuildConfig.NX_PROFILES: one title ID per line, optionally
	// followed by a tab and a name. The name falls back to the title ID.
	private static final class Profiles {
		static final Map<String, String> MAP;
		static {
			Map<String, String> loaded = new LinkedHashMap<>();
			// Keys must be exactly 16 upper-case hex digits; blank, short or lower-case lines are
			// skipped. A repeated title ID keeps its first position, but the later name wins.
			for (String line : BuildConfig.NX_PROFILES.split("\n")) {
				String[] t = line.split("\t");
				if (t.length < 1 || !t[0].matches("[0-9A-F]{16}")) continue;
				loaded.put(t[0], t.length > 1 && !t[1].isEmpty() ? t[1] : t[0]);
			}
			MAP = Collections.unmodifiableMap(loaded);
		}
	}

	// Is there a bundled profile for the title ID value?
	static boolean hasProfile(String titleId) {
		// Upper-cased because the keys are stored upper-case; "0100abcd00000000" matches
		// "0100ABCD00000000".
		return titleId != null && profiles().containsKey(titleId.toUpperCase(Locale.ROOT));
	}

	// The reason why this app version cannot run the title.
	// Null means that nothing is missing.
	static String profileMissing(String titleId, String name) {
		try {
			Class<?> p = Class.forName(P + "Profile");
			Method m = p.getDeclaredMethod("missing", String.class, String.class);
			m.setAccessible(true);
			Object reason = m.invoke(null, titleId, name);
			return reason == null ? null : reason.toString();
		} catch (Throwable t) {
			// Any failure, including an exception thrown inside missing(), falls back to the
			// bundled profile map.
			return hasProfile(titleId)
					? null
					: "This app version does not include " + name + ". "
							+ "Install an app version that includes it.";
		}
	}

	// The declared number of shader pipelines for the title.
	// Zero when the profile or the value cannot be read.
	static int shaderTotal(String titleId) {
		try {
			Class<?> p = Class.forName(P + "Profile");
			Method m = p.getDeclaredMethod("of", String.class);
			m.setAccessible(true);
			Object profile = m.invoke(null, titleId);
			if (profile == null) return 0;
			Field total = profile.getClass().getDeclaredField("shaderTotal");
			total.setAccessible(true);
			// A negative declared value is clamped to zero.
			return Math.max(0, total.getInt(profile));
		} catch (Throwable t) {
			return 0;
		}
	}

	// The title ID is not read from the file by the menu itself;
	// Pack.titleIdOf(file) reads it.
	static String titleIdOf(File file) {
		try {
			Class<?> pack = Class.forName(P + "Pack");
			Method m = pack.getDeclaredMethod("titleIdOf", File.class);
			m.setAccessible(true);
			Object id = m.invoke(null, file);
			// Upper-cased so the result can be looked up in profiles().
			return id == null ? null : id.toString().toUpperCase(Locale.ROOT);
		} catch (Throwable t) {
			Log.w("peanuts", "titleIdOf " + file + ": " + cause(t));
			return null;
		}
	}

	// One package record of a .nup file.
	// The title ID value is written as 16 upper-case hex digits.
	static final class NupPkg {
		final int kind;
		final String titleId;
		final long version;
		final int flags;

		NupPkg(int kind, String titleId, long version, int flags) {
			this.kind = kind; this.titleId = titleId;
			this.version = version; this.flags = flags;
		}
	}

	// The .nup packages are read through Nup.open(file).packages.
	// The result is an empty list when the parsing fails.
	static List<NupPkg> nupPackages(File nup) {
		List<NupPkg> out = new ArrayList<>();
		try {
			Class<?> d = Class.forName(P + "Nup");
			Method open = d.getDeclaredMethod("open", File.class);
			open.setAccessible(true);
			Object digests = open.invoke(null, nup);
			// The field is taken from Nup itself, so open() must return a Nup instance.
			Field packages = d.getDeclaredField("packages");
			packages.setAccessible(true);
			Class<?> pk = Class.forName(P + "Nup$Pkg");
			Field kind = f(pk, "kind"), title = f(pk, "titleId"), version = f(pk, "version"), flags = f(pk, "flags");
			// A failure on one record ends the loop; the records read before it stay in the
			// result.
			for (Object pkg : (List<?>) packages.get(digests)) {
				// The title is formatted as 16 upper-case hex digits: 255 becomes
				// "00000000000000FF", and -1 becomes "FFFFFFFFFFFFFFFF".
				out.add(new NupPkg(kind.getInt(pkg),
						String.format(Locale.ROOT, "%016X", title.getLong(pkg)),
						version.getLong(pkg), flags.getInt(pkg)));
			}
		} catch (Throwable t) {
			Log.w("peanuts", "nup " + nup + ": " + cause(t));
		}
		return out;
	}

	// A file system path for a selected document tree.
	static String treeToPath(Uri tree) { return path("treeToPath", tree); }

	// A file system path for a selected document.
	static String documentToPath(Uri document) { return path("documentToPath", document); }

	private static String path(String method, Uri uri) {
		try {
			Class<?> p = Class.forName(P + "PathUtil");
			Method m = p.getDeclaredMethod(method, Uri.class);
			m.setAccessible(true);
			Object path = m.invoke(null, uri);
			return path == null ? null : path.toString();
		} catch (Throwable t) {
			Log.w("peanuts", method + ": " + cause(t));
			return null;
		}
	}

	// The upstream game entry will be copied to this menu entry.
	static final class Entry {
		final String titleId;
		final String name;
		final String gameDir;
		final String packDir;
		final boolean ready;
		// `used`: the last-used value of the game. Zero when it is unknown.
		final long used;

		Entry(String titleId, String name, String gameDir, String packDir, boolean ready) {
			this(titleId, name, gameDir, packDir, ready, 0L);
		}

		Entry(String titleId, String name, String gameDir, String packDir, boolean ready, long used) {
			this.titleId = titleId; this.name = name;
			this.gameDir = gameDir; this.packDir = packDir;
			this.ready = ready; this.used = used;
		}
	}

	// Copies one upstream game object to a menu entry; `ready` is not evaluated here.
	static Entry entryOf(Object game) {
		// A null field becomes "" through str(), so titleId may be empty. `ready` is always false
		// here.
		if (game == null) return null;
		try {
			Class<?> g = game.getClass();
			Field tid = f(g, "titleId"), name = f(g, "name"),
					gameDir = f(g, "gameDir"), packDir = f(g, "packDir"), used = f(g, "used");
			return new Entry(
					str(tid.get(game)).toUpperCase(Locale.ROOT), str(name.get(game)),
					str(gameDir.get(game)), str(packDir.get(game)), false, used.getLong(game));
		} catch (Throwable t) {
			Log.w("peanuts", "game entry: " + cause(t));
			return null;
		}
	}

	// Adds a game to the upstream list through Game.put(context, game).
	static boolean addToList(Context context, File gameDir, File packDir, String titleId, String name) {
		try {
			// invoke() spreads this array into the two parameters of put().
			Object[] args = new Object[2];
			args[0] = context;
			Class<?> g = Class.forName(P + "Game");
			Constructor<?> create = g.getDeclaredConstructor(String.class, String.class, String.class,
					String.class);
			create.setAccessible(true);
			// A null gameDir or packDir throws here; the method then returns false and nothing is
			// added.
			args[1] = create.newInstance(titleId, name, gameDir.getPath(), packDir.getPath());
			Method put = g.getDeclaredMethod("put", Context.class, g);
			put.setAccessible(true);
			put.invoke(null, args);
			return true;
		} catch (Throwable t) {
			Log.w("peanuts", "add to list " + gameDir + ": " + cause(t));
			return false;
		}
	}

	// The menu will read the list of games through Game.load(context).
	// Game.ready(game) will calculate `ready`;  one call exists for each game.
	static List<Entry> games(Context context) {
		List<Entry> out = new ArrayList<>();
		try {
			Class<?> g = Class.forName(P + "Game");
			Method load = g.getDeclaredMethod("load", Context.class);
			load.setAccessible(true);
			Method ready = g.getDeclaredMethod("ready", g);
			ready.setAccessible(true);
			Field tid = f(g, "titleId"), name = f(g, "name"),
					gameDir = f(g, "gameDir"), packDir = f(g, "packDir");
			// A failing field read ends the whole list; the entries built before it are returned.
			for (Object game : (List<?>) load.invoke(null, context)) {
				boolean ok;
				// A failing ready() only marks this game as not ready; the other games are still
				// listed.
				try { ok = Boolean.TRUE.equals(ready.invoke(null, game)); }
				catch (Throwable t) { ok = false; }
				out.add(new Entry(
						str(tid.get(game)).toUpperCase(Locale.ROOT), str(name.get(game)),
						str(gameDir.get(game)), str(packDir.get(game)), ok));
			}
		} catch (Throwable t) {
			Log.w("peanuts", "game list unreadable: " + cause(t));
		}
		return out;
	}

	// The listed game will start through MainActivity.launch(game).
	static boolean launch(Activity activity, Object game) {
		try {
			Class<?> main = Class.forName(P + "MainActivity");
			Method m = main.getDeclaredMethod("launch", Class.forName(P + "Game"));
			m.setAccessible(true);
			// launch is an instance method, so `activity` must be a MainActivity and `game` a
			// Game. Otherwise this returns false.
			m.invoke(activity, game);
			return true;
		} catch (Throwable t) {
			Log.w("peanuts", "launch: " + cause(t));
			return false;
		}
	}

	// A declared field of the class, made accessible.
	private static Field f(Class<?> c, String name) throws NoSuchFieldException {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// Null-safe toString; null becomes an empty string.
	private static String str(Object o) { return o == null ? "" : o.toString(); }

	// We will use this only for messages.
	private static Throwable cause(Throwable t) {
		// Reflective calls wrap the real error in InvocationTargetException; its cause is logged
		// instead.
		return t.getCause() != null ? t.getCause() : t;
	}
}
