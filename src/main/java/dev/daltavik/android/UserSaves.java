package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.ui.Feel;
import dev.peanuts.users.UserFace;
import dev.peanuts.users.UserPictures;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Keeps several users' saves of one game apart: who is on offer, which one the saves page picks, where that user's save
 *  lives, and the words every save action uses to say whose save it touches. */
public final class UserSaves {
  /** One user as an action offers them: a live user of this console, or a removed user whose save is still here. */
  static final class Who {
    final String uid, name, said;
    /** No longer on this console, but their save is; lines that speak about them use {@link #said}. */
    final boolean removed;
    /** Position in the account list, which picks their picture; removed users all take 7. */
    final int index;
    Who(String uid, String name, String said, boolean removed, int index) {
      this.uid = uid; this.name = name; this.said = said; this.removed = removed; this.index = index;
    }
    /** {@link #said} at the start of a sentence. */
    String opening() { return said.substring(0, 1).toUpperCase(Locale.ROOT) + said.substring(1); }
  }

  private UserSaves() {}

  /** The user picked per game (by title id) on {@link #picker}. A pick that is no longer on offer falls back to the
   *  console's default user. */
  private static final Map<String, String> picked = new HashMap<>();

  /** Who is on offer for a game: the console's users in account order, then any removed user whose save is still here.
   *  The users' names are also handed to {@link SaveStore} so backups keep a name. */
  static List<Who> who(Context context, Game game) {
    List<Users.User> users = Users.list(context);
    List<Who> list = new ArrayList<>();
    List<String> kept = new ArrayList<>();
    Map<String, String> names = new HashMap<>();
    for (int i = 0; i < users.size(); i++) {
      Users.User user = users.get(i);
      list.add(new Who(user.uid, user.name, user.name, false, i));
      kept.add(user.uid); names.put(user.uid, user.name);
    }
    // Runs on every call of who, so SaveStore always holds the names of the users currently on
    // this console.
    SaveStore.userNames(names);
    File save = game == null ? null : Folders.save(context, game);
    if (save != null) {
      List<String> removedIds = UserSaveDirs.removed(save, kept);
      for (String gone : removedIds) {
        // Their names are gone with them, so a short piece of their id tells several removed users apart; a single one
        // needs none
        String handle = removedIds.size() > 1 ? gone.substring(0, 4).toUpperCase(Locale.ROOT) : "";
        // With two removed users whose ids start "ab12…" and "cd34…" they read "Removed user AB12"
        // and "Removed user CD34"; a lone one is just "Removed user". Ids must be at least four
        // characters long when there are several.
        list.add(new Who(gone, handle.isEmpty() ? "Removed user" : "Removed user " + handle,
            handle.isEmpty() ? "a removed user" : "a removed user (" + handle + ")", true, 7));
      }
    }
    return list;
  }

  static boolean several(Context context, Game game) { return who(context, game).size() > 1; }

  /** The picked user is no longer on this console. */
  static boolean removed(Context context, Game game) { return current(context, game).removed; }

  /** The user an action works on: the picked one if they are still on offer, else the console's default. */
  static String uid(Context context, Game game) {
    String picked0 = picked.get(game.titleId);
    // A pick counts only while that user is still on offer. A removed user whose save was deleted
    // drops back to the default user without the map being cleared.
    if (picked0 != null) for (Who one : who(context, game)) if (one.uid.equals(picked0)) return picked0;
    return Users.defaultUid(context);
  }

  private static Who current(Context context, Game game) {
    String uid = uid(context, game);
    List<Who> all = who(context, game);
    for (Who one : all) if (one.uid.equals(uid)) return one;
    // Falls back to the first on offer when the default user is not in the list. Expects who to
    // return at least one user.
    return all.get(0);
  }

  /** The picked user's save folder for this game, or null when the game has no save folder. */
  static File save(Context context, Game game) {
    File ours = Folders.save(context, game);
    if (ours == null) return null;
    return Users.saveDir(ours, uid(context, game));
  }

  /** "<user>'s <kind> of <game>" when there are several users, "<game>'s <kind>" when there is one. */
  static String saveOf(Context context, Game game, String kind) {
    if (!several(context, game)) return game.name + "'s " + kind;
    return current(context, game).said + "'s " + kind + " of " + game.name;
  }

  /** "<User> has no save of <game>", or for one user plainly "<game> has no save". */
  static String noSave(Context context, Game game) {
    if (!several(context, game)) return game.name + " has no save";
    return current(context, game).opening() + " has no save of " + game.name;
  }

  /** " for <user>" when there are several users and the picked one is live, else nothing. */
  static String forWhom(Context context, Game game) {
    if (!several(context, game)) return "";
    Who whose = current(context, game);
    return whose.removed ? "" : " for " + whose.name;
  }

  /** "Your current save" for one user, "<User>'s current save" for more. */
  static String yours(Context context, Game game) {
    if (several(context, game)) return current(context, game).opening() + "'s current save";
    return "Your current save";
  }

  /** The closing paragraph of a delete, naming whose save goes and that the others stay; empty for one user. */
  static String deleteNote(Context context, Game game) {
    if (!several(context, game)) return "";
    Who whose = current(context, game);
    if (whose.removed) return "\n\nThis save is " + whose.said
        + "'s. The users' saves are in folders of their own and stay as they are.";
    return "\n\nThis is " + whose.name + "'s save. The other users' saves are in folders of their own and stay as they are.";
  }

  /** The name of a live user by id, else the kept name {@code who}, else "Another user". */
  static String nameOf(Context context, String uid, String who) {
    for (Users.User user : Users.list(context)) if (user.uid.equals(uid)) return user.name;
    return who == null || who.isEmpty() ? "Another user" : who;
  }

  /** The owner line shown above a backup's name, or nothing where it needs none. */
  static String label(Context context, Game game, SaveStore.Backup backup) {
    // With one user, backups of this account go unlabelled
    if (!several(context, game) && "78626c000000000153574e4154495645".equals(backup.user)) return "";
    return nameOf(context, backup.user, backup.who) + "'s save\n";
  }

  /** The picked user's backups first, then by name, descending. */
  static Comparator<SaveStore.Backup> order(Context context, Game game) {
    String uid = uid(context, game);
    return (a, b) -> {
      // Example: with u1 picked, (u2,"b"), (u1,"a"), (u1,"c") sort as (u1,"c"), (u1,"a"),
      // (u2,"b").
      boolean af = a.user.equals(uid), bf = b.user.equals(uid);
      if (af != bf) return af ? -1 : 1;
      return b.name.compareTo(a.name);
    };
  }

  /** The manifest written beside a backup, or null when there is none or it cannot be read. */
  private static SaveStore.Manifest manifestOf(File dir) {
    // For "…/backups/X" this reads "…/backups/X.manifest.tsv". The absolute form keeps the parent
    // from being null when dir is a bare relative name.
    File manifest = new File(dir.getAbsoluteFile().getParentFile(), dir.getName() + ".manifest.tsv");
    // Any failure while reading means no manifest, so the caller reads the owner and layout from
    // the folder itself.
    try { return manifest.isFile() ? SaveStore.readManifest(manifest) : null; } catch (IOException | RuntimeException e) { return null; }
  }

  /** What a restore of {@code dir} adds to its confirmation: whose save the backup is, when it is another user's, and that
   *  the shared device save stays as it is, when it does. */
  static String restoreNote(Context context, Game game, File dir) {
    File mine = save(context, game);
    if (mine == null) return "";
    SaveStore.Manifest manifest = manifestOf(dir);
    StringBuilder note = new StringBuilder();
    String user = manifest != null ? SaveStore.userOf(manifest) : SaveStore.userOf(dir);
    boolean account = manifest != null || SaveStore.accountOnly(dir);
    // Names the owner only when the backup belongs to one account, there are several users, and it
    // is not the picked user's.
    if (account && several(context, game) && !user.equals(uid(context, game)))
      note.append("\n\nIt is ").append(nameOf(context, user, manifest != null ? manifest.who : "")).append("'s save.");
    // Whether the backup carries a device save of its own
    boolean device = manifest != null ? manifest.layout >= 2 && manifest.entries.containsKey("device")
        : SaveStore.device(dir).isDirectory();
    // The note appears in two cases. If our save holds only account data, it appears when the
    // backup brings a device save. Otherwise it appears when the backup has none, ours has device
    // files and the backup comes from a user.
    if (SaveStore.accountOnly(mine) ? device
        : !device && SaveStore.hasFiles(SaveStore.device(mine))
            && SaveStore.fromUser(dir, manifest != null ? manifest : new SaveStore.Manifest()))
      note.append("\n\nThe game's device save, which every user shares, stays as it is.");
    return note.toString();
  }

  /** A zip's file name; with several users the picked one's name follows the kind. */
  static String zipName(Context context, Game game, String kind) {
    // Example: kind "save" with the picked user Ann passes "save-" plus Ann's file-safe name to
    // SaveZip; with one user it passes just "save".
    String user = several(context, game) ? UserSaveDirs.fileName(current(context, game).name) : "";
    return SaveZip.zipName(game.titleId, user.isEmpty() ? kind : kind + "-" + user);
  }

  /** Refuses a restore or an import into a removed user's save. */
  static boolean ready(MainActivity a, Game g, String action) {
    // Reads as (neither restore nor import) or not removed. Only a restore or import into a
    // removed user's save is refused; every other action, and every live user, passes.
    if (!action.equals("restore") && !action.equals("import") || !current(a, g).removed) return true;
    a.error("Nothing is restored or imported into a removed user's save. Copy to another user gives this save to a user.");
    return false;
  }

  /** Runs {@code work} holding the game's save folder lock, unless {@code target} is that folder itself. */
  static Object locked(Context context, Game game, File target, SaveUi.Work work) throws IOException {
    File ours = Folders.save(context, game);
    // The lock is released when work returns or throws. When target is the game's save folder,
    // work runs without this lock being taken here.
    if (ours != null && !SaveStore.same(ours, target)) {
      try (SaveStore.Lock lock = SaveStore.lock(ours)) {
        return work.run();
      }
    }
    return work.run();
  }

  // The strip of users on the open saves page
  private static WeakReference<Tab> tab;

  private static Tab tab() {
    WeakReference<Tab> open = UserSaves.tab;
    return open == null ? null : open.get();
  }

  /** Adds the "Whose save" strip to a game's saves page, when the game has several users. */
  static void picker(MainActivity a, LinearLayout layout, Game g) {
    // Cleared first, so a page for a one-user game leaves no strip from an earlier page that
    // where, copyRow or changed could still reach.
    UserSaves.tab = null;
    if (!several(a, g)) return;
    TextView title = Ui.add(layout, Ui.section(a, "Whose save"), 16);
    HorizontalScrollView scroll = new HorizontalScrollView(a);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setBaselineAligned(false);
    scroll.addView(row);
    Ui.add(layout, scroll, 8);
    Tab strip = new Tab(a, g, row, title, scroll);
    UserSaves.tab = new WeakReference<>(strip);
    fill(strip);
  }

  /** The line that shows the picked user's save path, kept up to date by the strip. */
  static void where(TextView where, Game g) {
    Tab strip = tab();
    if (strip != null && strip.g.titleId.equals(g.titleId)) strip.where = where;
  }

  /** The "Copy to another user" row, when the game has several users. */
  static void copyRow(MainActivity a, LinearLayout layout, Game g) {
    if (!several(a, g)) return;
    Ui.Setting setting = new Ui.Setting(a, "", "Copy to another user", v -> copy(a, g)).chevron(a);
    UserFace.rowIcon(a, setting.view, "user");
    layout.addView(setting.view);
    Tab strip = tab();
    if (strip != null && strip.g.titleId.equals(g.titleId)) strip.copy = setting;
    copyLine(a, g, setting);
  }

  private static void copyLine(Context context, Game g, Ui.Setting setting) {
    Who whose = current(context, g);
    setting.value(whose.removed ? "Gives this save to a user; theirs is backed up first"
        : "Gives " + whose.name + "'s save to another user; theirs is backed up first");
  }

  /** Repaints the open strip of this game, if it is still showing. */
  static void changed(MainActivity a, Game g) {
    Tab strip = tab();
    // Repaints only the same activity's strip for the same game while it is still on screen. A
    // strip left behind by another page is ignored.
    if (strip != null && strip.a.get() == a && strip.g.titleId.equals(g.titleId) && strip.row.isAttachedToWindow()) fill(strip);
  }

  private static void pick(Tab strip, String uid) {
    // A tap that arrives after the activity is gone changes no pick.
    if (strip.a.get() == null) return;
    picked.put(strip.g.titleId, uid);
    fill(strip);
  }

  /** Rebuilds the strip's cards, keeping focus on the card that had it, then counts each user's save in the background. */
  private static void fill(Tab strip) {
    MainActivity a = strip.a.get();
    if (a == null) return;
    View focused = strip.row.findFocus();
    // The cards are rebuilt from scratch, so focus is carried over by the user id kept in each
    // card's tag.
    String focusedUid = focused != null && focused.getTag() instanceof String ? (String) focused.getTag() : null;
    strip.row.removeAllViews();
    List<Who> all = who(a, strip.g);
    // The count can fall to one between fills, for example when a removed user's save goes. The
    // strip and the copy row then hide themselves rather than being rebuilt away.
    int visibility = all.size() > 1 ? View.VISIBLE : View.GONE;
    for (View view : strip.views) view.setVisibility(visibility);
    if (strip.copy != null) strip.copy.view.setVisibility(visibility);
    String uid = uid(a, strip.g);
    File ours = Folders.save(a, strip.g);
    List<TextView> sizes = new ArrayList<>();
    for (Who one : all) {
      LinearLayout card = new LinearLayout(a);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setGravity(Gravity.CENTER_HORIZONTAL);
      int pad = Ui.dp(a, 8f);
      card.setPadding(pad, pad, pad, Ui.dp(a, 10f));
      boolean isPicked = one.uid.equals(uid);
      card.setBackground(Ui.ripple(a, cardBg(a, isPicked)));
      card.setFocusable(true);
      card.setClickable(true);
      card.setTag(one.uid);
      card.setContentDescription(one.name + (isPicked ? ", picked" : ""));
      UserPictures.Picture picture = UserPictures.of(a.getFilesDir(), one.uid, one.index);
      card.addView(UserFace.box(a, one.name, picture, 56, 14, false));
      TextView name = Ui.text(a, one.name, 14f, R.color.bn_text, 600);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      name.setGravity(Gravity.CENTER);
      name.setPadding(0, Ui.dp(a, 6f), 0, 0);
      card.addView(name, new LinearLayout.LayoutParams(Ui.dp(a, 96f), LinearLayout.LayoutParams.WRAP_CONTENT));
      TextView size = Ui.small(a, " ");
      size.setTextSize(12f);
      size.setSingleLine(true);
      size.setGravity(Gravity.CENTER);
      card.addView(size, new LinearLayout.LayoutParams(Ui.dp(a, 96f), LinearLayout.LayoutParams.WRAP_CONTENT));
      sizes.add(size);
      // Removed users are dimmed unless they are the one picked.
      if (one.removed) card.setAlpha(isPicked ? 1f : 0.72f);
      card.setOnClickListener(Feel.row(v -> pick(strip, one.uid)));
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
      params.setMarginEnd(Ui.dp(a, 8f));
      strip.row.addView(card, params);
      // Posted, so focus is asked for once the new card is laid out.
      if (one.uid.equals(focusedUid)) card.post(card::requestFocus);
    }
    if (strip.where != null) {
      File mine = save(a, strip.g);
      strip.where.setText("The save: " + (mine != null ? mine.getPath() : "not set"));
    }
    if (strip.copy != null) copyLine(a, strip.g, strip.copy);
    if (ours != null) {
      // Counting walks the file tree, so it runs off the UI thread. texts and sizes follow the
      // same order of all, which links each result to its card.
      new Thread(() -> {
        String[] texts = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
          long[] total = {0, 0};
          count(Users.saveDir(ours, all.get(i).uid), total);
          // A folder that exists but holds no files also reads "No save".
          texts[i] = total[0] == 0 ? "No save" : SaveStore.size(total[1]);
        }
        a.runOnUiThread(() -> {
          // The results land on the views of this fill. If a newer fill replaced them, the text
          // goes to cards no longer shown.
          for (int i = 0; i < texts.length && i < sizes.size(); i++) sizes.get(i).setText(texts[i]);
        });
      }, "nx-user-saves").start();
    }
  }

  private static GradientDrawable cardBg(Context context, boolean isPicked) {
    return Ui.round(Ui.col(context, R.color.bn_card), Ui.dp(context, 18f),
        Ui.col(context, isPicked ? R.color.bn_banana : R.color.bn_card_stroke), Ui.dp(context, isPicked ? 2f : 1f));
  }

  /** One user's save of one game. */
  public static final class Saved {
    public final String titleId, name;
    public final File dir;
    Saved(String titleId, String name, File dir) { this.titleId = titleId; this.name = name; this.dir = dir; }
  }

  /** Every installed game {@code uid} has a save of, by name. */
  public static List<Saved> of(Context context, String uid) {
    List<Saved> found = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (Game game : Game.load(context)) {
      File savs = Folders.save(context, game);
      // Games with no save folder are skipped. A title id listed twice is looked at once.
      if (savs == null || !seen.add(game.titleId)) continue;
      File dir = Users.saveDir(savs, uid);
      if (SaveStore.hasFiles(dir)) found.add(new Saved(game.titleId, game.name, dir));
    }
    found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    return found;
  }

  /** Does this one user have a save of this one game. */
  public static boolean has(Context context, String titleId, String uid) {
    for (Game game : Game.load(context)) {
      if (!game.titleId.equals(titleId)) continue;
      File savs = Folders.save(context, game);
      // A game without its own save folder, or one not installed, is looked up under AppStorage's
      // folder for that title id.
      return SaveStore.hasFiles(Users.saveDir(savs == null ? AppStorage.save(context, titleId) : savs, uid));
    }
    return SaveStore.hasFiles(Users.saveDir(AppStorage.save(context, titleId), uid));
  }

  /** The bytes in a folder's files, counted without following links. */
  public static long bytes(File dir) {
    long[] total = {0, 0};
    count(dir, total);
    return total[1];
  }

  /** A byte count as the save pages write it. */
  public static String size(long bytes) { return SaveStore.size(bytes); }

  /** Opens a game's saves page with this user picked; false when the game is not installed or the caller cannot open it. */
  public static boolean open(Activity caller, String titleId, String uid) {
    if (!(caller instanceof MainActivity)) return false;
    for (Game game : Game.load(caller))
      if (game.titleId.equals(titleId)) {
        // Set before the page opens, so its strip starts on this user. If they are no longer on
        // offer, uid falls back to the default.
        picked.put(titleId, uid);
        GameSettings.openOn((MainActivity) caller, game, "saves");
        return true;
      }
    return false;
  }

  /** Adds the files in {@code dir} to {@code total}: [0] the count, [1] the bytes. */
  private static void count(File dir, long[] total) {
    File[] children = dir.listFiles();
    // A missing or unreadable folder adds nothing.
    if (children == null) return;
    for (File child : children) {
      // A link to a folder is not entered, so a link loop cannot recurse without end. The link is
      // counted as one file.
      if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) count(child, total);
      else {
        total[0]++;
        total[1] += child.length();
      }
    }
  }

  /** Offers the other users to copy the picked user's save to. */
  static void copy(MainActivity a, Game g) {
    if (!SaveUi.ready(a, g, "copy the save")) return;
    File mine = save(a, g);
    Who whose = current(a, g);
    if (mine == null || !SaveStore.hasFiles(mine)) {
      a.error(UserSaves.noSave(a, g) + ": nothing to copy."); return;
    }
    File savs = Folders.save(a, g);
    List<Users.User> others = new ArrayList<>();
    // Only live users other than the picked one can receive a copy; removed users are never
    // offered.
    for (Users.User user : Users.list(a)) if (!user.uid.equals(whose.uid)) others.add(user);
    if (others.isEmpty()) { a.error("There is no other user to copy to. Settings \u203a Users adds one."); return; }
    String[] items = new String[others.size()];
    for (int i = 0; i < items.length; i++) {
      File to = Users.saveDir(savs, others.get(i).uid);
      items[i] = others.get(i).name + "\n"
          + (SaveStore.hasFiles(to) ? "Has a save of this game: it is backed up, then replaced" : "No save of this game yet");
    }
    new PadFocus.Builder(a).setTitle("Copy " + saveOf(a, g, "save") + " to")
        .setItems(items, (d, i) -> confirmCopy(a, g, whose, mine, others.get(i)))
        .setNegativeButton("Cancel", null).show();
  }

  // Confirms the copy, then replaces the other user's save with this one, backing theirs up first
  private static void confirmCopy(MainActivity a, Game g, Who from, File mine, Users.User to) {
    File savs = Folders.save(a, g);
    File save = Users.saveDir(savs, to.uid);
    String problem = SaveStore.refuseSource(mine, save);
    if (problem != null) { a.error("Not copied: " + problem + "."); return; }
    String stamp = SaveUi.stamp();
    File backup = SaveUi.target(a, g);
    boolean replaces = SaveStore.hasFiles(save);
    // Same test as restoreNote: mention the shared device save only where this copy leaves it
    // alone.
    boolean device = SaveStore.accountOnly(save) ? SaveStore.device(mine).isDirectory()
        : SaveStore.hasFiles(SaveStore.device(save));
    String details = (replaces ? to.name + "'s save of " + g.name + " is replaced with " + from.said + "'s. "
          + "It is backed up first (checked), so Restore saves can bring it back. "
        : to.name + " gets a copy of " + from.said + "'s save of " + g.name + ". ")
        + (from.removed ? "That save" : from.name + "'s save") + " stays as it is."
        + (device ? "\n\nThe game's device save, which every user shares, stays as it is." : "")
        + "\n\nFrom: " + mine + "\nTo: " + save
        + (replaces ? "\nBackup of it: " + new File(backup, stamp + "-before-restore") : "");
    Ui.confirmDanger(a, "Copy to " + to.name + "?",
        details, "Copy", () -> {
          // The game may have been started while the dialog waited
          if (!SaveUi.ready(a, g, "copy the save")) return;
          SaveUi.run(a, g, "Copying " + from.said + "'s save to " + to.name + "\u2026",
              () -> locked(a, g, save, () -> SaveStore.restore(mine, save, backup, stamp)), (result, error) -> {
                if (error != null) {
                  Ui.explain(a, "Not copied",
                      to.name + "'s save is as it was"
                          + (SaveStore.pending(save)
                              ? ", but for a copy that finishes at the next backup, restore or game start" : "")
                          + ". " + (from.removed ? "The save copied" : from.name + "'s save") + " was only read.",
                      error + "\nFrom: " + mine + "\nTo: " + save)
                      .setPositiveButton("OK", null).show();
                  return;
                }
                // On success the result of SaveStore.restore is expected to be a Restored. before
                // is null when the target had nothing to back up.
                SaveStore.Restored restored = (SaveStore.Restored) result;
                Toast.makeText(a, "Copied to " + to.name + ": " + restored.now.files + " files ("
                    + SaveStore.size(restored.now.bytes) + ")"
                    + (restored.before != null ? "; their old save is in Restore saves" : ""), Toast.LENGTH_LONG).show();
              });
        });
  }

  /** The open "Whose save" strip of one game's saves page. */
  private static final class Tab {
    Ui.Setting copy;
    TextView where;
    final WeakReference<MainActivity> a;
    final Game g;
    final LinearLayout row;
    /** Shown only while the game has several users. */
    final View[] views;
    Tab(MainActivity activity, Game g, LinearLayout row, View... views) {
      a = new WeakReference<>(activity);
      this.g = g;
      this.row = row;
      this.views = views;
    }
  }
}
