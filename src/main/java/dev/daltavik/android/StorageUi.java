/*
 * Lets the user free the app's storage in three stages. First a check that nothing else is
 * touching storage, then a scan on a worker thread, then a sheet of tickable items grouped by
 * kind. Removal goes through a confirmation, a second busy check, and a delete on another worker
 * thread. The scan's roots carry every known saves folder as one to keep, and the same roots
 * object travels from the scan through the sheet and confirmation into the delete. Each background
 * step ends back on the UI thread, and only if the activity is still alive.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The Storage dialog: scanning and removing on a worker thread, the dialogs on the UI thread. */
final class StorageUi {
  private StorageUi() {}

  /**
   * Why something that touches the app's storage is running right now, or null when nothing is: a game, Prepare, a
   * copy into the app, or a save backup or pack export of a listed game.
   */
  private static String busy(Context context, List<Game> games) {
    // getSystemService may answer null, and so may getRunningAppProcesses. Either way the process
    // check is skipped and only the in-app checks below still run.
    ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> running =
        activity == null ? null : activity.getRunningAppProcesses();
    if (running != null) {
      for (ActivityManager.RunningAppProcessInfo process : running) {
        if (process.processName == null) continue;
        // The first matching process wins, so a running game is reported even if Prepare runs too.
        if (process.processName.endsWith(":game")) {
          return "A game is running: stop it first (its in-game panel \u203a Stop the game).";
        }
        if (process.processName.endsWith(":pack")) {
          return "Prepare is running: wait for it, or pause it, and close the app's Prepare first.";
        }
      }
    }
    // The in-app work checked below runs in this process, so it is asked about directly rather
    // than found by process name.
    if (GameCopy.running()) return "A copy into the app is running: wait for it.";
    for (Game game : games) {
      if (SaveUi.busy(game.titleId) || PackUi.busy(game.titleId)) {
        return "A save backup or a pack export of " + game.name + " is running: wait for it.";
      }
    }
    return null;
  }

  /** The folders to look in, with every saves folder the app knows of marked as one to keep. */
  static StorageScan.Roots roots(Context context, List<Game> games) {
    StorageScan.Roots roots = new StorageScan.Roots(
        AppStorage.root(context), context.getFilesDir(), context.getCacheDir(),
        context.getNoBackupFilesDir());
    // Titles come from both profiles and the game list. The set keeps each title once, in
    // first-seen order, so a game that also has a profile adds its folders a single time.
    Set<String> titles = new LinkedHashSet<>();
    for (Profile profile : Profile.all()) titles.add(profile.titleId);
    for (Game game : games) {
      titles.add(game.titleId);
      roots.save(Folders.save(context, game));
      // the old default saves folder beside the game
      roots.save(Prefs.oldSaveDefault(new File(game.gameDir), game.titleId));
    }
    // every saves folder the app keeps a trace of, owned by a game in the list or not
    for (String titleId : titles) {
      // A null answer means no folder was chosen for this title, and only the app's own saves
      // folder below is marked.
      String set = Prefs.folder(context, "save_" + titleId);
      if (set != null) roots.save(new File(set));
      roots.save(AppStorage.save(context, titleId));
    }
    return roots;
  }

  /**
   * One Listed per game, in the same order as the list, carrying its title, game folder and pack
   * folder.
   */
  static List<StorageScan.Listed> listed(List<Game> games) {
    List<StorageScan.Listed> out = new ArrayList<>();
    for (Game game : games) {
      out.add(new StorageScan.Listed(game.titleId, game.gameDir, game.packDir));
    }
    return out;
  }

  /** Look at the app's storage behind a working dialog, then show what can go. */
  static void dialog(MainActivity a) {
    final List<Game> games = Game.load(a);
    String busy = busy(a, games);
    if (busy != null) {
      a.error(busy);
      return;
    }
    // Not cancelable, so the user cannot start something else from the main screen while the scan
    // runs.
    AlertDialog working = new PadFocus.Builder(a).setMessage("Looking at the app's storage\u2026")
        .setCancelable(false).show();
    Context app = a.getApplicationContext();
    new Thread(() -> {
      StorageScan.Roots roots = roots(app, games);
      List<StorageScan.Item> items = StorageScan.scan(
          roots, listed(games), "67daf7a35f16", Updater.pending());
      a.runOnUiThread(() -> {
        working.dismiss();
        // The activity may have closed during the scan, and a dialog on a finishing or destroyed
        // activity would fail, so the result is dropped.
        if (gone(a)) return;
        show(a, roots, games, items);
      });
    }, "nxstorage-scan").start();
  }

  private static boolean gone(Activity a) {
    return a.isFinishing() || a.isDestroyed();
  }

  private static void show(
      MainActivity a, StorageScan.Roots roots, List<Game> games, List<StorageScan.Item> items) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    TextView result = Ui.body(a, "");
    col.addView(result);

    // the boxes and their items, index for index
    List<CheckBox> checks = new ArrayList<>();
    // Kept index for index with checks: box.get(j) is the item behind checks.get(j), so both lists
    // must always be added to together.
    List<StorageScan.Item> box = new ArrayList<>();
    // Sums the bytes of the ticked boxes only, while the found figure is the total of all items.
    // With items of 100 and 50 bytes and only the first ticked, the text reads Found 150 B with
    // 100 B ticked.
    Runnable count = () -> {
      long picked = 0;
      for (int j = 0; j < checks.size(); j++) {
        if (checks.get(j).isChecked()) picked += box.get(j).bytes;
      }
      long gone = picked;
      result.setText("Found " + StorageScan.bytes(StorageScan.total(items)) + " that can go; "
          + StorageScan.bytes(gone) + " ticked. Saves are never listed or removed.");
    };

    if (items.isEmpty()) Ui.add(col, Ui.small(a, "Nothing to clean up."), 8);

    for (Map.Entry<StorageScan.Kind, List<StorageScan.Item>> group
        : StorageScan.byKind(items).entrySet()) {
      StorageScan.Kind kind = group.getKey();
      Ui.add(col, Ui.section(a, kind.title + " \u00b7 "
          + StorageScan.bytes(StorageScan.total(group.getValue()))), 16);
      Ui.add(col, Ui.small(a, kind.about), 2);
      for (StorageScan.Item item : group.getValue()) {
        CheckBox check = new CheckBox(a);
        check.setText(item.label + " \u00b7 " + StorageScan.bytes(item.bytes));
        // Whether a box starts ticked is set per kind, so some kinds are offered already chosen.
        check.setChecked(kind.preselected);
        check.setOnCheckedChangeListener((b, on) -> count.run());
        Ui.add(col, check, 2);
        checks.add(check);
        box.add(item);
      }
    }
    // Runs once after every box exists, so the text shows the preselected total before the user
    // touches anything.
    count.run();

    if (!games.isEmpty()) {
      Ui.add(col, Ui.section(a, "A game's data"), 16);
      Ui.add(col, Ui.small(a,
          "A game's pack and shaders are kept while it is in your list. Remove game data\u2026 shows what it takes first."),
          2);
    }
    // filled in once the dialog is shown, for the buttons below to close it
    final AlertDialog[] dialog = new AlertDialog[1];
    // Each button closes the sheet through dialog[0]. That slot is filled by builder.show() below,
    // before the sheet can receive a click.
    for (Game game : games) {
      Ui.add(col, Ui.button(a, "Remove " + game.name + " data\u2026", Ui.Kind.TONAL, (View v) -> {
        dialog[0].dismiss();
        gameData(a, roots, games, game);
      }), 6);
    }

    AlertDialog.Builder builder = Ui.sheet(a, "Storage", col)
        .setNegativeButton("Close", null);
    if (!items.isEmpty()) {
      builder.setPositiveButton("Remove ticked", (d, w) -> {
        List<StorageScan.Item> chosen = new ArrayList<>();
        for (int j = 0; j < checks.size(); j++) {
          if (checks.get(j).isChecked()) chosen.add(box.get(j));
        }
        // With nothing ticked, the sheet closes as an AlertDialog button does, and nothing is
        // removed.
        if (chosen.isEmpty()) return;
        confirm(a, roots, "Remove " + chosen.size() + " item"
            + (chosen.size() == 1 ? "" : "s") + "?", chosen, null);
      });
    }
    dialog[0] = builder.show();
  }

  /** Remove what one game keeps in the app's own storage. Its saves are not part of it. */
  private static void gameData(
      MainActivity a, StorageScan.Roots roots, List<Game> games, Game game) {
    // Passes this game's own Listed entry, plus the entries of every game in the list, to the
    // game-data scan.
    List<StorageScan.Item> items = StorageScan.gameData(
        roots, (StorageScan.Listed) listed(List.of(game)).get(0), listed(games));
    if (items.isEmpty()) {
      a.error(game.name + " has no data in the app's storage that can go (its pack is "
          + "elsewhere, or there is none). Saves are never removed.");
      return;
    }
    confirm(a, roots, "Remove " + game.name + " data?", items,
        "The game stays in your list; Play then needs Prepare again (or Import pack…). "
            + "Your saves stay.");
  }

  private static void confirm(
      MainActivity a, StorageScan.Roots roots, String title, List<StorageScan.Item> items,
      String header) {
    // The message lines and the total are both built from this distinct list, so they agree with
    // what the delete is given.
    List<StorageScan.Item> list = StorageScan.distinct(items);
    StringBuilder msg = new StringBuilder();
    for (StorageScan.Item item : list) {
      msg.append("\u00b7 ").append(item.label).append(" (").append(StorageScan.bytes(item.bytes))
          .append(")\n");
    }
    msg.append("\n").append(StorageScan.bytes(StorageScan.total(list)))
        .append(" in all. This cannot be undone.");
    // A caller's header replaces the default sentence about saves. The game-data path uses it to
    // say that the game and its saves stay.
    if (header != null) msg.append(" ").append(header);
    else msg.append(" Saves are never removed.");
    Ui.confirmDanger(a, title, msg, "Remove", () -> {
      // something may have started while the confirmation was up
      final List<Game> games = Game.load(a);
      String busy = busy(a, games);
      if (busy != null) {
        a.error(busy);
        return;
      }
      AlertDialog working = new PadFocus.Builder(a).setMessage("Removing\u2026")
          .setCancelable(false).show();
      new Thread(() -> {
        // Deletes using the roots from the scan, so the saves folders marked as kept there are the
        // ones this delete is given.
        StorageScan.Result result = StorageScan.delete(roots, list);
        a.runOnUiThread(() -> {
          working.dismiss();
          if (gone(a)) return;
          // The main screen is refreshed before the result is shown, since pack or game state may
          // have changed.
          a.refresh();
          String freed = StorageScan.bytes(result.freed) + " freed.";
          // Any problems are shown one per line, under the amount that was freed.
          if (result.problems.isEmpty()) {
            new PadFocus.Builder(a).setMessage(freed).setPositiveButton("OK", null).show();
          } else {
            Ui.explain(a, "Not everything was removed", freed,
                String.join("\n", result.problems)).setPositiveButton("OK", null).show();
          }
        });
      }, "nxstorage-remove").start();
    });
  }
}
