package dev.peanuts.launch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dev.daltavik.android.BuildConfig;
import dev.peanuts.PeanutsPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The frontend folder: one entry file per listed, launchable game, kept in step
 * with the game list. Only files whose text this app wrote are ever removed or
 * renamed; folders that stop being the frontend folder are swept of them.
 */
public final class FrontendFolder {

  private static final String TAG = "peanuts";

  private static final String LIST_PREFS = "games";
  private static final String LIST_KEY = "list";
  private static final String NATIVE_PACKAGE_PREFIX = "dev.daltavik.android.";

  // A run of list changes close together asks for one scan, not one apiece.
  private static final long SETTLE_MS = 1500L;

  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so scans never overlap and the file moves in one scan meet no other scan's
   * changes.
   */
  private static final ExecutorService ONE =
      Executors.newSingleThreadExecutor((r) -> new Thread(r, "peanuts-frontend-folder"));

  /**
   * Posted on the main thread, but the scan runs on ONE with the context last stored by watch,
   * changed or set.
   */
  private static final Runnable settled = () -> {
    Context c = FrontendFolder.appContext;
    if (c != null) ONE.execute(() -> sync(c));
  };

  private static volatile Context appContext;

  // The note under the setting: how many the folder holds, or what stands between
  // it and that. Null when there is nothing to say.
  private static volatile int entries = -1;
  private static volatile String problem;

  private static volatile Runnable shown;
  private static volatile boolean needsAccess;
  private static SharedPreferences.OnSharedPreferenceChangeListener listListener;

  private FrontendFolder() {}

  /**
   * Follow the game list for as long as the process lives; any change to it
   * schedules a scan.
   */
  public static void watch(Context c) {
    // Only the first call registers. The listener is held in a static field because
    // SharedPreferences keeps its listeners only weakly.
    if (listListener != null) return;
    appContext = c.getApplicationContext();
    listListener = (p, key) -> changed(appContext);
    appContext
        .getSharedPreferences(LIST_PREFS, Context.MODE_MULTI_PROCESS)
        .registerOnSharedPreferenceChangeListener(listListener);
    // A first scan, without waiting for a change.
    changed(appContext);
  }

  /** The list changed: scan once it has settled, if there is a folder to keep or sweep. */
  public static void changed(Context c) {
    if (PeanutsPrefs.frontendDir(c) == null
        && PeanutsPrefs.frontendClear(c).isEmpty()) return;
    appContext = c.getApplicationContext();
    // Each change restarts the wait. Changes at 0, 500 and 1000 ms give one scan at 2500 ms.
    UI.removeCallbacks(settled);
    UI.postDelayed(settled, SETTLE_MS);
  }

  /** A return to the screen: scan again if work was waiting on All files access. */
  public static void resumed(Context c) {
    // Scans only when work is waiting and access has since been granted.
    if ((!needsAccess && PeanutsPrefs.frontendClear(c).isEmpty())
        || !Environment.isExternalStorageManager()) return;
    changed(c);
  }

  /**
   * Set the frontend folder, or clear it with null. The folder left behind is
   * queued to be swept of this app's entries.
   */
  public static void set(Context c, String dir, Runnable done) {
    Context app = c.getApplicationContext();
    appContext = app;
    String old = PeanutsPrefs.frontendDir(app);
    PeanutsPrefs.frontendDir(app, dir);
    synchronized (FrontendFolder.class) {
      // A folder picked again is no longer to be swept.
      List<String> clear = PeanutsPrefs.frontendClear(app);
      // The old folder is queued once, and only when the folder really changed.
      if (old != null && !old.equals(dir) && !clear.contains(old)) clear.add(old);
      if (dir != null) clear.remove(dir);
      PeanutsPrefs.frontendClear(app, clear);
    }
    if (dir == null) {
      entries = -1;
      problem = null;
      needsAccess = false;
    }
    // File work stays off the main thread. done runs on the main thread after the scan.
    ONE.execute(() -> {
      sync(app);
      if (done != null) UI.post(done);
    });
  }

  /** Run on the main thread after every scan, so the note can be redrawn. */
  public static void onRun(Runnable r) {
    shown = r;
  }

  /** The note for the setting, null when there is nothing to say. */
  public static String state(Context c) {
    String dir = PeanutsPrefs.frontendDir(c);
    if (dir == null) return null;
    if (problem != null) return problem;
    // Below zero, no scan has finished since the folder was set.
    if (entries < 0) return null;
    if (entries == 1) return "1 game";
    return entries + " games";
  }

  private static void sync(Context c) {
    try {
      // Sweeping goes first and does not depend on the current folder being set or reachable.
      clearOld(c);
      syncNow(c);
    } finally {
      Runnable r = shown;
      if (r != null) UI.post(r);
    }
  }

  private static void syncNow(Context c) {
    String path = PeanutsPrefs.frontendDir(c);
    if (path == null) return;
    File dir = new File(path);

    // Nothing in a shared folder can be written without All files access.
    if (!Environment.isExternalStorageManager()) {
      // Lets resumed() start a scan once access is granted.
      needsAccess = true;
      problem = "Waiting for All files access. Allow it, and the games are added.";
      return;
    }
    needsAccess = false;
    if (!dir.isDirectory()) {
      problem = "The folder is not there. Pick it again, or another one.";
      return;
    }

    Map<String, Listed> games;
    try {
      games = listed(c);
    } catch (ReflectiveOperationException | JSONException | RuntimeException exception) {
      // A list that cannot be read whole says nothing; the folder is left as it is.
      Log.w(TAG, "[frontend] Home's list did not read whole, the folder stays as it is: " + exception);
      return;
    }
    String pkg = c.getPackageName();
    // Part files of an unfinished write are removed before any new entry is written.
    leftovers(dir, pkg);
    // Only files whose text names this package exactly. Their file names do not matter.
    Map<String, List<File>> ours = ours(dir, pkg);

    // The list decides and the folder follows: this app's entries for titles
    // no longer listed are removed.
    for (Map.Entry<String, List<File>> e : ours.entrySet()) {
      if (games.containsKey(e.getKey())) continue;
      for (File f : e.getValue()) {
        if (f.delete()) Log.i(TAG, "[frontend] removed " + f.getName());
      }
    }

    int kept = 0;
    int failed = 0;
    for (Listed game : games.values()) {
      String want = FrontendEntry.fileName(game.name, game.titleId);
      File wanted = new File(dir, want);
      List<File> have = ours.get(game.titleId);
      if (have != null) {
        File keep = null;
        // When several are spelled exactly as wanted, the last one is kept.
        for (File f : have) if (f.getName().equals(want)) keep = f;
        // With no exact name, the first one is renamed. If that fails it keeps its old name and
        // still counts.
        if (keep == null) keep = rename(have.get(0), wanted);
        for (File f : have) {
          // One entry per title; a name differing only in case is the same file.
          if (f != keep && !f.getName().equalsIgnoreCase(keep.getName())
              && f.delete()) Log.i(TAG, "[frontend] removed the second entry " + f.getName());
        }
        kept++;
      } else if (!wanted.exists()) {
        // Counted neither as kept nor as failed.
        if (!ready(game.game)) continue; // not playable yet; a later scan adds it
        if (write(wanted, FrontendEntry.text(pkg, game.titleId))) {
          kept++;
          Log.i(TAG, "[frontend] added " + want);
        } else {
          failed++;
        }
      } else {
        // A file of that name that this app did not write is left standing.
        Log.i(TAG, "[frontend] " + want + " is there and not this app's: left as it is");
      }
    }
    // Games whose name is taken by a file this app did not write are not counted.
    entries = kept;
    problem = failed == 0
        ? null
        : "Could not add " + (failed == 1 ? "1 game" : failed + " games")
            + " to the folder. Check that it can be written to, or pick another one.";
  }

  /**
   * Sweep the folders that stopped being the frontend folder. A path stays
   * queued until it could be swept or is known to be gone.
   */
  private static void clearOld(Context c) {
    List<String> clear = PeanutsPrefs.frontendClear(c);
    if (clear.isEmpty() || !Environment.isExternalStorageManager()) return;
    List<String> swept = new ArrayList<>();
    // A path that cannot be swept yet stays queued for the next scan.
    for (String path : clear) if (clear(c, new File(path))) swept.add(path);
    if (swept.isEmpty()) return;
    synchronized (FrontendFolder.class) {
      List<String> left = PeanutsPrefs.frontendClear(c);
      left.removeAll(swept);
      PeanutsPrefs.frontendClear(c, left);
    }
  }

  /** Swept, or the folder is gone while its parent is there, so there is nothing to wait for. */
  private static boolean clear(Context c, File dir) {
    // A folder whose parent is missing too stays queued.
    if (!dir.isDirectory()) return !dir.exists() && dir.getParentFile() != null
        && dir.getParentFile().isDirectory();
    String pkg = c.getPackageName();
    leftovers(dir, pkg);
    for (List<File> have : ours(dir, pkg).values()) {
      for (File f : have) {
        if (f.delete()) Log.i(TAG, "[frontend] removed " + f.getName() + " (the folder is no longer the frontend folder)");
      }
    }
    return true;
  }

  /** The listed games this build has a profile for, keyed by title id; any entry that fails to read fails the whole list. */
  private static Map<String, Listed> listed(Context c)
      throws ReflectiveOperationException, JSONException {
    // Game is reached by reflection. A missing class or method fails the whole list.
    Class<?> game = Class.forName("dev.daltavik.android.Game");
    Method fromJson = game.getDeclaredMethod("fromJson", JSONObject.class);
    fromJson.setAccessible(true);

    JSONArray array = new JSONArray(
        c.getSharedPreferences(LIST_PREFS, Context.MODE_MULTI_PROCESS).getString(LIST_KEY, "[]"));
    Map<String, String> profiles = profiles();
    Map<String, Listed> out = new LinkedHashMap<>();
    for (int i = 0; i < array.length(); i++) {
      // fromJson runs on every element before the profile check, so one it cannot read fails the
      // list even for a title that would be skipped.
      Object g = fromJson.invoke(null, array.getJSONObject(i));
      // Upper-cased to meet the profile keys, which are upper case only.
      String id = array.getJSONObject(i).getString("title_id").toUpperCase(Locale.ROOT);
      if (!profiles.containsKey(id)
          // The first entry for an id wins.
          || out.containsKey(id)) continue;
      String name = array.getJSONObject(i).getString("name");
      // An empty name, or one that is only the id, takes the profile's name.
      if (name.isEmpty() || name.equalsIgnoreCase(id)) name = profiles.get(id);
      out.put(id, new Listed(id, name, g));
    }
    return out;
  }

  /** The titles this build can launch, with their names, read from its own profiles. */
  private static Map<String, String> profiles() {
    Map<String, String> out = new HashMap<>();
    // One profile per line: the id as sixteen upper-case hex digits, a tab, then the name. A
    // missing or empty name falls back to the id, and other lines are skipped.
    for (String line : BuildConfig.NX_PROFILES.split("\n")) {
      String[] bit = line.split("\t");
      if (bit.length < 1 || !bit[0].matches("[0-9A-F]{16}")) continue;
      out.put(bit[0], bit.length > 1 && !bit[1].isEmpty() ? bit[1] : bit[0]);
    }
    return out;
  }

  /** A title is only worth pointing a frontend at once there is something to play. */
  private static boolean ready(Object game) {
    try {
      // Looked up with the runtime class of game as the parameter type.
      Method ready = Class.forName("dev.daltavik.android.Game")
          .getDeclaredMethod("ready", game.getClass());
      ready.setAccessible(true);
      return Boolean.TRUE.equals(ready.invoke(null, game));
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      Log.w(TAG, "[frontend] readiness unknown: " + ignored);
      // Unknown readiness counts as not ready, so no entry is written.
      return false;
    }
  }

  // What is in the folder that belongs to us, keyed by the id our own text names.
  private static Map<String, List<File>> ours(File dir, String pkg) {
    Map<String, List<File>> out = new HashMap<>();
    // Subfolders are not searched.
    for (File f : top(dir)) {
      if (!FrontendEntry.isEntry(f.getName())) continue;
      String id = idOf(f, pkg);
      if (id == null) continue;
      List<File> have = out.get(id);
      if (have == null) out.put(id, have = new ArrayList<>());
      have.add(f);
    }
    return out;
  }

  /** Removes this app's part files left by a write that never finished. */
  private static void leftovers(File dir, String pkg) {
    for (File f : top(dir)) {
      if (!isPart(f.getName()) || idOf(f, pkg) == null) continue;
      if (f.delete()) Log.i(TAG, "[frontend] removed the part file " + f.getName());
    }
  }

  /** Whether a name has the shape of the temporary files made by fresh(). */
  private static boolean isPart(String name) {
    // Names like ".Name [ID].nutshell.1f3a9c.part" are hidden and do not end in the type, so
    // isEntry and ours never take them for entries.
    return name.startsWith(".") && name.endsWith(".part")
        && name.toLowerCase(Locale.ROOT).contains(FrontendEntry.EXT + ".");
  }

  /** The plain files directly in a folder; directories are skipped. */
  private static List<File> top(File dir) {
    List<File> out = new ArrayList<>();
    File[] all = dir.listFiles();
    // listFiles gives null when the folder cannot be listed, which reads as empty.
    if (all == null) return out;
    for (File f : all) if (f.isFile()) out.add(f);
    return out;
  }

  /** Null for anything that is not a small file of this format written by pkg. */
  private static String idOf(File f, String pkg) {
    // Size is checked before opening, so a large file is never read.
    if (f.length() > FrontendEntry.MAX_BYTES) return null;
    try (InputStream in = new FileInputStream(f)) {
      return FrontendEntry.titleIdOfText(read(in), pkg);
    } catch (IOException ignored) {
      return null;
    }
  }

  /** Renames when it can; returns the file under whichever name it ends up with. */
  private static File rename(File from, File to) {
    if (!to.exists()) {
      if (from.renameTo(to)) {
        Log.i(TAG, "[frontend] renamed " + from.getName() + " to " + to.getName());
        return to;
      }
    } else {
      // On a case-folding filesystem the new spelling can name the very file
      // being renamed. Anything else of that name is not ours.
      if (!same(from, to)) {
        Log.i(TAG, "[frontend] " + to.getName() + " is there and not this app's: "
            + from.getName() + " keeps its name");
        return from;
      }
      File tmp = fresh(to);
      if (tmp != null) {
        // Through a temporary name, so the change of case takes.
        if (!from.renameTo(tmp)) {
          tmp.delete();
          return from;
        }
        // If something took the name meanwhile, the file goes back under its old name.
        if (!to.exists() && tmp.renameTo(to)) {
          Log.i(TAG, "[frontend] renamed " + from.getName() + " to " + to.getName());
          return to;
        }
        tmp.renameTo(from);
        return from;
      }
    }
    return from;
  }

  /**
   * Whether two paths reach the same file, by the filesystem's file key.
   */
  private static boolean same(File a, File b) {
    try {
      Object ka = Files.readAttributes(a.toPath(), BasicFileAttributes.class).fileKey();
      Object kb = Files.readAttributes(b.toPath(), BasicFileAttributes.class).fileKey();
      // A filesystem that gives no file key counts as two different files.
      return ka != null && ka.equals(kb);
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  /** A new, empty, hidden part file beside the given one; null after three tries or an error. */
  private static File fresh(File to) {
    // Names come from nanoTime. A name already taken is retried, up to three tries in all.
    for (int i = 0; i < 3; i++) {
      File f = new File(to.getParentFile(),
          "." + to.getName() + "." + Long.toHexString(System.nanoTime()) + ".part");
      try {
        if (f.createNewFile()) return f;
      } catch (IOException ignored) {
        return null;
      }
    }
    return null;
  }

  private static boolean write(File to, String text) {
    File tmp = fresh(to);
    if (tmp == null) {
      Log.w(TAG, "[frontend] could not make a file beside " + to);
      return false;
    }
    // Written under the part name first, so nothing reads a half-written entry under the real
    // name.
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
      out.getFD().sync(); // on the storage before it has a name anything reads
    } catch (IOException exception) {
      Log.w(TAG, "[frontend] could not write " + to + ": " + exception);
      tmp.delete();
      return false;
    }
    // Never replace a file that appeared under the name meanwhile.
    if (to.exists() || !tmp.renameTo(to)) {
      Log.w(TAG, "[frontend] could not name " + tmp.getName() + " " + to.getName());
      tmp.delete();
      return false;
    }
    return true;
  }

  /**
   * The title id behind a launch of an entry file, given as a data URI or as a
   * path in the "game" extra. The name is tried first, then the text inside;
   * null when it is not an entry or cannot be read.
   */
  public static String titleIdOf(Context c, Intent intent) {
    Uri uri = intent.getData();
    String game = intent.getStringExtra("game");
    // The data URI wins over the extra.
    String name = uri != null ? nameOf(c, uri)
        : game != null ? new File(game).getName() : null;
    if (!FrontendEntry.isEntry(name)) return null;

    // The bracketed id in the name spares opening the file.
    String inName = FrontendEntry.titleIdOfName(name);
    if (inName != null) return inName;

    try (InputStream in = uri != null
        ? c.getContentResolver().openInputStream(uri)
        : new FileInputStream(game)) {
      // With no package given, an entry written by any app with the mark is accepted.
      return in == null ? null : FrontendEntry.titleIdOfText(read(in), null);
    } catch (IOException | RuntimeException exception) {
      Log.w(TAG, "[frontend] the entry " + name + " is not readable: " + exception);
      return null;
    }
  }

  private static String nameOf(Context c, Uri uri) {
    String last = uri.getLastPathSegment();
    // A segment can hold a whole path. Only what follows its last slash is the name.
    String name = last == null ? null : last.substring(last.lastIndexOf('/') + 1);
    // A path segment without an extension: ask the provider for the display name.
    if ((name == null || name.lastIndexOf('.') <= 0) && "content".equalsIgnoreCase(uri.getScheme())) {
      try (Cursor cursor = c.getContentResolver().query(
          uri, new String[] {"_display_name"}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
      } catch (RuntimeException ignored) {
        return name;
      }
    }
    return name;
  }

  // Reads at most MAX_BYTES + 1 bytes, enough to tell an oversized file apart.
  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[FrontendEntry.MAX_BYTES + 1];
    int n;
    // Each read asks only for what is left of MAX_BYTES + 1, so at most 513 bytes are held. A read
    // of 0 or -1 ends the loop.
    while (out.size() <= FrontendEntry.MAX_BYTES
        && (n = in.read(buf, 0, buf.length - out.size())) > 0) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * One listed game: its upper-case id, the name shown, and the Game object from fromJson.
   */
  private static final class Listed {
    final String titleId;
    final String name;
    final Object game;

    Listed(String titleId, String name, Object game) {
      this.titleId = titleId;
      this.name = name;
      this.game = game;
    }
  }
}
