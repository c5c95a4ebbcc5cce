package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The cheats controls and the file operations, out of MainActivity: a cheats file imported on its
 * own, imported inside a zip, or exported in one.
 *
 * A file is imported against the game's own builds.
 */
final class CheatsUi {
  /** Request codes, shared with MainActivity's result switch. */
  static final int PICK_FILE = 80, PICK_ZIP = 81, CREATE_ZIP = 82;

  /** The game the open document picker was started for. */
  private static Game pendingFor;

  private CheatsUi() {}

  /** A game's cheats folder, under the app's files. */
  static File folder(Context c, String titleId) {
    return new File(new File(c.getFilesDir(), "cheats"), titleId);
  }

  /** The builds a game's cheats are keyed on: those written into its pack, else the engine
   *  profile's. Empty when neither knows one. */
  static Set<String> builds(Game g) {
    if (g.packDir != null) {
      try {
        // The pack's builds are joined with spaces so they parse like a profile's builds string;
        // only a non-empty result wins over the profile.
        String run = String.join(" ", Pack.read(new File(g.packDir)).builds);
        Set<String> b = Cheats.builds16(run);
        if (!b.isEmpty()) return b;
      } catch (java.io.IOException ignored) {  // an unreadable pack falls back to the profile
      }
    }
    Profile p = Profile.of(g.titleId);
    return Cheats.builds16(p == null ? "" : p.builds);
  }

  /** The cheats rows for a game: the on/off toggle and the files row. */
  static void rows(MainActivity a, Game g, java.util.function.Consumer<Ui.Setting> into,
                   Runnable refresh) {
    String tid = g.titleId;
    Ui.Setting master = new Ui.Setting(a, "🧪", a.getString(R.string.cheats_title), null)
        .toggle(a, Prefs.cheats(a, tid), (b, on) -> Prefs.cheats(a, tid, on));
    master.badge("Experimental")
        .says(a.getString(R.string.cheats_on), a.getString(R.string.cheats_off));
    into.accept(master);
    into.accept(CheatsBridge.filesRow(a, g, refresh));
  }

  /** The files sheet: the shipped file, the imported ones to remove, import, and the zip moves.
   *  The shipped file cannot be removed here; the imports can. */
  static void sheet(MainActivity a, Game g, Runnable refresh) {
    File dir = folder(a, g.titleId);
    Set<String> builds = builds(g);
    // Only one build (the first the set yields) picks the shipped file; with no known build, null
    // goes to Cheats.packFile.
    String run = builds.isEmpty() ? null : builds.iterator().next();
    File shipped = g.packDir == null ? null : Cheats.packFile(new File(g.packDir), run);
    List<File> imported = Cheats.importedFiles(dir);
    List<String> rows = new ArrayList<>();
    rows.add(shipped != null ? a.getString(R.string.cheats_shipped, shipped.getName())
        : a.getString(R.string.cheats_shipped_missing));
    for (File f : imported) rows.add(f.getName() + "  ·  " + a.getString(R.string.cheats_remove));
    rows.add(a.getString(R.string.cheats_import_file));
    rows.add(a.getString(R.string.cheats_export));
    rows.add(a.getString(R.string.cheats_import_zip));
    new PadFocus.Builder(a).setTitle(a.getString(R.string.cheats_files_title) + " · " + g.name)
        .setItems(rows.toArray(new String[0]), (d, which) -> {
          // The row layout is: 0 the shipped file, 1..imported.size() the imports, then import
          // file, export, import zip. The handler below depends on this order.
          if (which == 0) return; // the shipped file is not removable here
          if (which <= imported.size()) {
            File f = imported.get(which - 1);
            new PadFocus.Builder(a).setTitle(a.getString(R.string.cheats_remove) + " " + f.getName() + "?")
                .setMessage("Its cheats leave the in-game panel from the next start. "
                    + "The game's own file stays.")
                .setPositiveButton(a.getString(R.string.cheats_remove), (x, y) -> {
                  Cheats.remove(dir, f.getName());
                  refresh.run();
                }).setNegativeButton("Cancel", null).show();
            return;
          }
          // The action rows count from 1 after the imports. With two imports, which 3 gives act 1
          // (import file), 4 gives export and 5 gives import zip.
          int act = which - imported.size();
          // One static slot serves all three pickers. A later sheet overwrites it, so a result is
          // filed under whichever game opened a picker last.
          pendingFor = g;  // whatever the pick returns belongs to this game
          if (act == 1) a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE);
          else if (act == 2) {
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.ROOT)
                .format(new java.util.Date());
            a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, Cheats.zipName(g.titleId, stamp)), CREATE_ZIP);
          } else a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ZIP);
        }).setNegativeButton("Close", null).show();
  }

  /** A document arrived from one of the cheats file pickers. Returns whether it was ours to run. */
  static boolean documentResult(MainActivity a, int requestCode, Uri uri) {
    // Other request codes return false so MainActivity's result switch can handle them.
    if (requestCode != PICK_FILE && requestCode != PICK_ZIP && requestCode != CREATE_ZIP) return false;
    Game g = pendingFor;
    // Cleared before the work so a result is used at most once. A static field does not survive
    // the process being recreated, and then g is null here.
    pendingFor = null;
    // The code was still ours, so true is returned even though nothing is imported.
    if (g == null) return true;  // no game waits for this result
    File dir = folder(a, g.titleId);
    Set<String> builds = builds(g);
    android.content.ContentResolver cr = a.getContentResolver();
    try {
      if (requestCode == PICK_FILE) {
        // The import gets at most the bounded bytes from read(). A longer file arrives cut short.
        File landed = Cheats.importFile(dir, read(cr, uri), name(cr, uri), builds);
        Toast.makeText(a, a.getString(R.string.cheats_imported, landed.getName()), Toast.LENGTH_LONG).show();
      } else if (requestCode == PICK_ZIP) {
        Cheats.ZipContent z;
        try (InputStream in = cr.openInputStream(uri)) {
          if (in == null) throw new IOException("the zip cannot be opened");
          z = Cheats.readZip(in, g.titleId, builds);
        }
        int placed = Cheats.takeZip(dir, z, builds);
        // A null master or on means the zip carried no such setting, and the stored preference
        // stays as it was.
        if (z.master != null) Prefs.cheats(a, g.titleId, z.master.booleanValue());
        if (z.on != null) Prefs.cheatsOn(a, g.titleId, z.on);
        Toast.makeText(a, a.getString(R.string.cheats_zip_done, placed), Toast.LENGTH_LONG).show();
      } else {
        // The export is keyed on a single build, or on "" when the game knows none.
        String build = builds.isEmpty() ? "" : builds.iterator().next();
        try (OutputStream out = cr.openOutputStream(uri)) {
          if (out == null) throw new IOException("the place picked cannot be written");
          Cheats.exportZip(out, g.titleId, build, dir,
              Prefs.cheats(a, g.titleId), Prefs.cheatsOn(a, g.titleId));
        }
        Toast.makeText(a, a.getString(R.string.cheats_exported), Toast.LENGTH_LONG).show();
      }
    } catch (IOException | RuntimeException e) {
      // Both I/O failures and runtime failures from parsing show as a refusal, and the picker flow
      // still ends normally below.
      a.error(a.getString(R.string.cheats_refused, e.getMessage()));
    }
    // Runs after success and after failure alike.
    a.gameSettingsTop();
    return true;
  }

  /** A picked file's bytes, bounded: reading stops once a little over 256 KiB has come in. */
  private static byte[] read(android.content.ContentResolver cr, Uri uri) throws IOException {
    try (InputStream in = cr.openInputStream(uri)) {
      if (in == null) throw new IOException("the file cannot be opened");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        b.write(buf, 0, n);
        // The size is checked after each write, so up to one buffer more than 256 KiB can come
        // back: at most 262144 + 8191 = 270335 bytes.
        if (b.size() > 256 * 1024) break;
      }
      return b.toByteArray();
    }
  }

  /** The file's display name, or its Uri tail. */
  private static String name(android.content.ContentResolver cr, Uri uri) {
    try (Cursor c = cr.query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
        null, null, null)) {
      // A provider may have no row, or a null display name. A failing query is caught below and
      // treated the same way.
      if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
    } catch (RuntimeException ignored) {
    }
    String seg = uri.getLastPathSegment();
    // This is never null. It is empty when the Uri has no path segment.
    return seg == null ? "" : seg;
  }
}
