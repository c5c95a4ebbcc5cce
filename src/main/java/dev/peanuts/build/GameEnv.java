package dev.peanuts.build;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.mii.MiiStore;
import dev.peanuts.users.UserImages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Env lines Peanuts keeps in a title's game env: retired lines come out once, defaults go in
 * where the key is not set yet.
 */
public final class GameEnv {
  private GameEnv() {}

  private static final String TAG = "peanuts.build";

  /** [titleId, key, value] defaults added when the key is not set. None at present. */
  private static final String[][] DEFAULTS = {};

  /** [titleId, key, value] lines taken out of a title's env, once per line. */
  private static final String[][] RETIRED = {
      {"01006BB00C6F0000", "DM_OPMODE", "0"},
  };

  /** Takes out retired lines and adds defaults for the title, then points its env at the Mii
   *  database and, when present, the user images. */
  public static void ensureDefaults(Context ctx, String id) {
    if (id == null) return;
    for (String[] line : RETIRED) {
      if (!line[0].equalsIgnoreCase(id)) continue;
      SharedPreferences prefs = ctx.getSharedPreferences("peanuts", Context.MODE_PRIVATE);
      // The done flag is per key and title. It is set even when the line wasn't there, so a user
      // who adds the line back later keeps it.
      String once = "env_retired_" + line[1] + "@" + line[0];
      if (prefs.getBoolean(once, false)) continue;
      try {
        String env = Upstream.gameEnv(ctx, id);
        String cleaned = without(env, line[1], line[2]);
        // Write back only on a real change. A null env counts as "".
        if (!cleaned.equals(env == null ? "" : env)) {
          Upstream.gameEnv(ctx, id, cleaned);
          Log.i(TAG, "env " + id + ": " + line[1] + "=" + line[2] + " taken out (now a setting)");
        }
        // A reflection failure skips this, so the removal is tried again on the next call.
        prefs.edit().putBoolean(once, true).apply();
      } catch (ReflectiveOperationException e) { Log.w(TAG, "env " + id + ": " + e); }
    }
    for (String[] line : DEFAULTS) {
      if (!line[0].equalsIgnoreCase(id)) continue;
      try {
        String env = Upstream.gameEnv(ctx, id);
        String kept = withDefault(env, line[1], line[2]);
        if (!kept.equals(env == null ? "" : env)) {
          Upstream.gameEnv(ctx, id, kept);
          Log.i(TAG, "env " + id + ": " + line[1] + "=" + line[2] + " (Peanuts default)");
        }
      } catch (ReflectiveOperationException e) { Log.w(TAG, "env " + id + ": " + e); }
    }
    try {
      String env = Upstream.gameEnv(ctx, id);
      // withDefault never overwrites a key the user has set, here or below.
      String kept = withDefault(env, "DM_MII_DB", MiiStore.database(ctx.getFilesDir()).getPath());
      File images = UserImages.dir(ctx);
      if (images.isDirectory()) kept = withDefault(kept, "DM_USER_IMAGES", images.getPath());
      if (!kept.equals(env == null ? "" : env)) {
        Upstream.gameEnv(ctx, id, kept);
        Log.i(TAG, "env " + id + ": DM_MII_DB set");
      }
    } catch (ReflectiveOperationException e) { Log.w(TAG, "env " + id + ": " + e); }
  }

  /** Runs {@link #ensureDefaults}, then points the title's env at the imported shared fonts and,
   *  when present, the Mii model files. */
  public static void ensureFonts(Context ctx, String id) {
    ensureDefaults(ctx, id);
    // ensureDefaults has already run for an empty id. The font lines need a real id.
    if (id == null || id.isEmpty()) return;
    File shared = new File(PeanutsPrefs.fontsDir(ctx), "standard.ttf");
    // Font lines go in only once standard.ttf is imported. The ext font is added only along with
    // it.
    if (!shared.isFile()) return;
    File ext = new File(PeanutsPrefs.fontsDir(ctx), "nintendo_ext.ttf");
    try {
      String env = Upstream.gameEnv(ctx, id);
      String kept = withDefault(env, "DM_SHARED_FONT", shared.getPath());
      if (ext.isFile()) kept = withDefault(kept, "DM_SHARED_FONT_EXT", ext.getPath());
      File mii = PeanutsPrefs.miiModelDir(ctx);
      if (new File(mii, "ShapeHigh.dat").isFile()) kept = withDefault(kept, "DM_MII_MODEL", mii.getPath());
      if (!kept.equals(env == null ? "" : env)) {
        Upstream.gameEnv(ctx, id, kept);
        Log.i(TAG, "env " + id + ": shared fonts set");
      }
    } catch (ReflectiveOperationException e) { Log.w(TAG, "env " + id + ": " + e); }
  }

  /** Writes the gamedir's main build id into the title's env as PN_BUILD_ID. */
  public static void ensureBuildId(Context ctx, String id, File gamedir) {
    if (id == null || gamedir == null) return;
    // RuntimeException is caught too, since the reflected results are untyped and are cast here.
    try {
      Object dump = Upstream.call(Upstream.k("DumpLayout"), null, "find",
          new Class<?>[]{ File.class, boolean.class }, new Object[]{ gamedir, true });
      Object ids = Upstream.get(dump, "buildIds");
      Object hit = ids instanceof Map ? ((Map<?, ?>) ids).get("main") : null;
      // An id shorter than 16 characters is taken as no build id, and the env is left alone.
      if (hit == null || hit.toString().length() < 16) {
        Log.w(TAG, "env " + id + " build id: none from " + gamedir + ": " + Upstream.get(dump, "error"));
        return;
      }
      String env = Upstream.gameEnv(ctx, id);
      String kept = RuntimeShaders.withLine(env, "PN_BUILD_ID=" + hit.toString().toUpperCase(Locale.ROOT));
      if (!kept.equals(env == null ? "" : env)) Upstream.gameEnv(ctx, id, kept);
    } catch (ReflectiveOperationException | RuntimeException e) { Log.w(TAG, "env " + id + " build id: " + e); }
  }

  /** Without exactly the asked line; other lines are kept. */
  static String without(String env, String key, String value) {
    if (env == null) env = "";
    List<String> keep = new ArrayList<>();
    boolean found = false;
    // Trimmed, so "  DM_OPMODE=0 " matches, but "DM_OPMODE = 0" or another value does not.
    for (String text : env.split("\n")) {
      if (text.trim().equals(key + "=" + value)) found = true;
      else if (!text.trim().isEmpty()) keep.add(text);
    }
    // When a line is removed, blank lines go too. When nothing matched, env comes back unchanged
    // (null becomes "").
    return found ? String.join("\n", keep) : env;
  }

  /** Adds key=value unless a line already sets the key, in which case the env is returned as is. */
  static String withDefault(String env, String key, String value) {
    List<String> kept = new ArrayList<>();
    for (String text : (env == null ? "" : env).split("\n")) {
      if (text.trim().isEmpty()) continue;
      // The "=" in the prefix keeps DM_SHARED_FONT from matching DM_SHARED_FONT_EXT=... lines.
      if (text.trim().startsWith(key + "=")) return env;
      kept.add(text);
    }
    kept.add(key + "=" + value);
    // Blank lines are dropped. For example, "A=1\n\nB=2" gives "A=1\nB=2\nC=v".
    return String.join("\n", kept);
  }
}
