package dev.peanuts.launch;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last few launched games, published as the launcher's dynamic shortcut list. The list is
 * persisted as a small JSON array; launches update it off the main thread.
 */
public final class RecentGames {

  private static final int MAX = 4;

  private RecentGames() {}

  /** Record a launch: front of the list, deduped, capped, republished. Background thread. */
  public static void touch(Context ctx, String titleId, String name) {
    // Same id rules as the play-time key: empty or the literal "null" is ignored.
    if (titleId == null || titleId.isEmpty() || "null".equals(titleId)) return;
    new Thread(() -> {
      List<Entry> list = load(ctx);
      // The match ignores case, so relaunching a title moves it to the front instead of
      // duplicating it.
      list.removeIf(e -> e.titleId.equalsIgnoreCase(titleId));
      list.add(0, new Entry(titleId.toUpperCase(Locale.ROOT), name != null ? name : titleId));
      while (list.size() > MAX) list.remove(list.size() - 1);
      save(ctx, list);
      publish(ctx, list);
    }, "peanuts-recent").start();
  }

  /** Last game launched, or null when none has been recorded. */
  public static String latest(Context ctx) {
    List<Entry> list = load(ctx);
    return list.isEmpty() ? null : list.get(0).titleId;
  }

  /**
   * Republish the stored list. The icon is part of the dynamic shortcut, so this refreshes
   * icons even when the game list is unchanged.
   */
  public static void refresh(Context ctx) {
    publish(ctx, load(ctx));
  }

  /** Rebuild the dynamic shortcut list from the stored order. */
  private static void publish(Context ctx, List<Entry> list) {
    ShortcutManager manager = ctx.getSystemService(ShortcutManager.class);
    if (manager == null) return;
    List<ShortcutInfo> shortcuts = new ArrayList<>();
    // The launcher's own limit can cut the list below MAX. The limit is taken as at least 1 even
    // if the launcher reports 0.
    int cap = Math.max(1, manager.getMaxShortcutCountPerActivity());
    for (Entry e : list) {
      if (shortcuts.size() >= cap) break;
      File icon = new File(PeanutsPrefs.iconsDir(ctx), e.titleId + ".png");
      // A missing or empty file, or one that fails to decode, gives null art and therefore the
      // letter tile.
      Bitmap art = icon.isFile() && icon.length() > 0 ? BitmapFactory.decodeFile(icon.getPath())
          : null;
      shortcuts.add(GameShortcuts.build(ctx, e.titleId, e.name, art));
    }
    try {
      manager.setDynamicShortcuts(shortcuts);
    } catch (RuntimeException e) {
      Log.w("peanuts", "RecentGames: publish failed: " + e);
    }
  }

  private static File file(Context ctx) {
    return new File(ctx.getFilesDir(), "peanuts-recent.json");
  }

  private static List<Entry> load(Context ctx) {
    List<Entry> out = new ArrayList<>();
    File f = file(ctx);
    if (!f.isFile()) return out;
    try {
      JSONArray arr = new JSONArray(
          new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.getJSONObject(i);
        // A missing name falls back to the title id. A malformed element stops the load but keeps
        // the entries read before it.
        out.add(new Entry(o.getString("title_id"), o.optString("name", o.getString("title_id"))));
      }
    } catch (Exception e) {
      Log.w("peanuts", "RecentGames: load " + f + ": " + e);
    }
    return out;
  }

  private static void save(Context ctx, List<Entry> list) {
    try {
      JSONArray arr = new JSONArray();
      for (Entry e : list) arr.put(new JSONObject().put("title_id", e.titleId).put("name", e.name));
      Files.write(file(ctx).toPath(),
          arr.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      Log.w("peanuts", "RecentGames: save: " + e);
    }
  }

  /** Immutable value. */
  private static final class Entry {
    final String titleId;
    final String name;

    Entry(String id, String name) {
      this.titleId = id;
      this.name = name;
    }
  }
}
