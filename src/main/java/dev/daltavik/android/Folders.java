/*
 * Works out which pack folder and which save folder each game uses, remembers the user's picks in
 * Prefs under "pack_<titleId>" and "save_<titleId>", and builds the dialog for changing them. Pack
 * resolution goes from pickedPack through packFor to find, which ranks candidate folders through
 * PackFind, and falls back to oldDefault when none qualifies. The folder picker is asynchronous: a
 * dialog button calls activity.pickFolder with PICK_PACK or PICK_SAVE, and the result comes back
 * through activityResult to packPicked or savePicked. The static current field carries the game
 * across that round trip, so it must be set (or deliberately cleared) before the picker opens.
 * Stored game lists are rewritten through Game.load and Game.save.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Choosing the folders a game uses: its pack folder and its save folder.
 * The pick is remembered per game.
 */
final class Folders {

    /**
     * Request codes handed to activity.pickFolder; activityResult matches them to route the chosen
     * folder back here.
     */
    static final int PICK_PACK = 20;
    static final int PICK_SAVE = 21;

    private Folders() {
    }

    /** This game's own picked pack, or null when it never picked one. */
    static String pickedPack(Context context, String titleId) {
        // The per-game key wins and is returned without checking that it still holds a pack;
        // packFor and repack do that check.
        String picked = Prefs.folder(context, "pack_" + titleId);
        if (picked != null) {
            return picked;
        }
        // The shared pick under "pack" counts only when it really is this game's pack.
        String legacy = Prefs.folder(context, "pack");
        if (legacy != null) {
            try {
                // The shared key's folder is returned only when its pack.tsv reads and names this
                // title id, so another game's old pick is ignored.
                return Pack.read(new File(legacy)).titleId.equals(titleId) ? legacy : null;
            } catch (IOException expected) {
                // Not a pack.
            }
        }
        return null;
    }

    /**
     * A null path clears the per-game pick; the shared "pack" key is left alone, which is why the
     * Default button clears it separately.
     */
    static void pickedPack(Context context, String titleId, String path) {
        Prefs.folder(context, "pack_" + titleId, path);
    }

    /** The pack a game runs with: the best one found, else the picked one, else the old default. */
    static File packFor(Context context, File gameDir, String titleId) {
        String pickedPath = pickedPack(context, titleId);
        // A pick that no longer reads as this game's pack is treated as no pick, so it is neither
        // a candidate nor the fallback.
        File picked = pickedPath != null && isPackOf(new File(pickedPath), titleId)
                ? new File(pickedPath) : null;
        // The valid pick is only one candidate, and find's ranking may prefer another folder over
        // it.
        PackFind.Found chosen = find(context, picked, gameDir, titleId);
        if (chosen != null) {
            return chosen.dir;
        }
        return picked != null ? picked : oldDefault(context, gameDir, titleId);
    }

    /** Points a game whose pack folder lost its pack.tsv at a pack that can still be found. */
    static Game repack(Context context, Game game) {
        File pick = new File(game.packDir);
        // Because && binds tighter than ||, this returns early when pack.tsv exists, or when the
        // app has no all-files access and the folder is outside the app's storage.
        if (new File(pick, "pack.tsv").isFile()
                || !Environment.isExternalStorageManager()
                && !CopyPlan.inApp(AppStorage.root(context), game.packDir)) {
            return game;                          // The folder holds a pack, or cannot be checked
        }
        String picked = Prefs.folder(context, "pack_" + game.titleId);
        // Clearing a vanished pick persists the loss, so later lookups and the dialog stop showing
        // it as picked.
        if (picked != null && !new File(picked).exists()) {
            pickedPack(context, game.titleId, null);   // the picked folder is gone
        }
        File found = packFor(context, new File(game.gameDir), game.titleId);
        // packFix gets the current path, the found folder only when it really reads as this game's
        // pack, and the app's own pack path; a null result means nothing is changed.
        String fixed = GameFile.packFix(game.packDir, false,
                found != null && isPackOf(found, game.titleId) ? found.getPath() : null,
                AppStorage.pack(context, game.titleId).getPath());
        if (fixed == null) {
            return game;
        }
        Log.i("daltavik", game.titleId + ": the pack folder " + game.packDir
                + " is gone; using " + fixed);
        // The returned game comes from the caller's copy; the stored list is updated separately
        // below.
        Game fixedGame = new Game(game.titleId, game.name, game.gameDir, fixed, game.used);
        // Reload, edit and save run under one lock on Game.class, so another writer holding the
        // same lock cannot slip in between load and save.
        synchronized (Game.class) {
            List<Game> games = Game.load(context);
            int at = GameFile.index(games, game.gameDir);
            // The stored entry is rewritten only if it still has the old pack path, so a newer
            // choice made meanwhile is kept; its own used value is kept too.
            if (at >= 0 && games.get(at).packDir.equals(game.packDir)) {
                games.set(at, new Game(game.titleId, game.name, game.gameDir, fixed,
                        games.get(at).used));
                Game.save(context, games);
            }
        }
        return fixedGame;
    }

    /** The picked save folder when it is gone, else null. */
    static File goneSave(Context context, Game game) {
        String picked = Prefs.folder(context, "save_" + game.titleId);
        // broad is true with all-files access or when the pick lies in the app's storage; saveGone
        // decides from the pick, whether it is a directory now, and this flag.
        boolean broad = Environment.isExternalStorageManager()
                || picked != null && CopyPlan.inApp(AppStorage.root(context), picked);
        return GameFile.saveGone(picked, picked != null && new File(picked).isDirectory(),
                broad) ? new File(picked) : null;
    }

    /**
     * Offers three ways out: clear the pick and use the app's save, pick again for this same game,
     * or cancel.
     */
    static void saveGoneDialog(MainActivity activity, Game game, File pick) {
        Ui.explain(activity, "Save folder gone", GameFile.saveGoneText(pick.getName()),
                pick.getPath())
                .setPositiveButton("Use the app's save", (dialog, which) -> {
                    Prefs.folder(activity, "save_" + game.titleId, null);
                    activity.refresh();
                })
                .setNeutralButton("Pick the folder", (dialog, which) -> {
                    // Must be set before the picker opens, because savePicked reads it when the
                    // result arrives.
                    current = game;
                    activity.pickFolder(PICK_SAVE, "Pick the folder for " + game.name + "'s save");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Like packFor but ignoring any pick; the dialog's Default button resolves through it.
     */
    static File defaultPack(Context context, File gameDir, String titleId) {
        PackFind.Found chosen = find(context, null, gameDir, titleId);
        return chosen != null ? chosen.dir : oldDefault(context, gameDir, titleId);
    }

    /** The best pack folder for the game among the places it may be, or null. */
    static PackFind.Found find(Context context, File fromPicker, File gameDir, String titleId) {
        // PackFind supplies the candidates: the picked folder (null when none), the app's copy,
        // places around the game folder and the game's volume root.
        List<File> candidates = PackFind.candidates(fromPicker, AppStorage.pack(context, titleId),
                gameDir, titleId, PackFind.volumeRoot(gameDir));
        // Pack folders inside the game's build folders count too.
        for (File buildDir : PeanutsPrefs.buildGameDirs(context, titleId)) {
            File buildPack = new File(buildDir, "pack");
            // A build folder's pack is added only when it is not already listed and holds a
            // pack.tsv.
            if (!candidates.contains(buildPack) && new File(buildPack, "pack.tsv").isFile()) {
                candidates.add(buildPack);
            }
        }
        // best ranks the candidates using whether the game folder is a dump and a blocking
        // per-pack check; null when none qualifies.
        return PackFind.best(candidates, titleId, Pack.isDump(gameDir),
                pack -> PackCheck.blocking(context, pack, gameDir));
    }

    /** The app's own copy of the pack when it is this game's, else the pack beside the game. */
    private static File oldDefault(Context context, File gameDir, String titleId) {
        File dumped = AppStorage.pack(context, titleId);
        if (isPackOf(dumped, titleId)) {
            return dumped;
        }
        // With no usable copy in the app's storage, the pack beside the game is whatever Pack.find
        // returns.
        return Pack.find(gameDir, titleId);
    }

    /**
     * Any IOException from Pack.read counts as not a pack, so an unreadable folder and another
     * game's pack are treated alike.
     */
    private static boolean isPackOf(File dir, String titleId) {
        try {
            return Pack.read(dir).titleId.equals(titleId);
        } catch (IOException notAPack) {
            return false;
        }
    }

    /**
     * The save folder a game writes to: a picked folder, else the app's own storage.
     *
     * A save from an earlier version beside the game is used instead until it has been
     * copied into the app's storage.
     */
    static File save(Context context, Game game) {
        // A null game yields null; savePicked checks for it before comparing paths.
        if (game == null) {
            return null;
        }
        String picked = Prefs.folder(context, "save_" + game.titleId);
        // A picked path is returned even when the folder no longer exists; goneSave is what
        // detects that.
        if (picked != null) {
            return new File(picked);
        }
        File withinApp = AppStorage.save(context, game.titleId);
        File old = Prefs.oldSaveDefault(new File(game.gameDir), game.titleId);
        // The old save beside the game wins only while no migration is recorded and
        // SaveMigrate.needed reports it still has to be copied.
        if (Prefs.migratedFrom(context, game.titleId) == null
                && SaveMigrate.needed(old, withinApp)) {
            return old;
        }
        return withinApp;
    }

    /**
     * Builds the note shown after the save path when no folder is picked; picked is the folder
     * save() returned.
     */
    static String saveState(Context context, Game game, File picked) {
        File withinApp = AppStorage.save(context, game.titleId);
        // With no pick, save() returns either the app's folder or the old one beside the game, so
        // anything else here must be the old save.
        if (!SaveStore.same(picked, withinApp)) {
            return " (default: your save from an earlier version, beside the game. The game's"
                    + " next start copies it into the app's storage, " + withinApp + ", and plays"
                    + " it from there; this folder is never changed)";
        }
        String migrated = Prefs.migratedFrom(context, game.titleId);
        return " (default: in the app's storage"
                + (migrated != null ? "; copied from " + migrated + ", which is kept as it was"
                        : "") + ")."
                + (SaveUi.exports(context, game)
                        ? " Back up saves makes a .zip in a place you pick, so it stays when the"
                                + " app is uninstalled."
                        : " Back up saves puts copies in " + SaveUi.backups(game) + ", on shared"
                                + " storage: they stay when the app is uninstalled.");
    }

    /** With one game there is nothing to choose: its folders dialog opens directly. */
    static void dialog(MainActivity activity) {
        List<Game> games = Game.load(activity);
        if (games.isEmpty()) {
            activity.error("No games yet: + Add game first."
                    + " Each game has its own folders (tap its tile, then Storage › Folders…).");
            return;
        }
        // A single game needs no chooser.
        if (games.size() == 1) {
            dialog(activity, games.get(0));
            return;
        }
        String[] labels = new String[games.size()];
        for (int i = 0; i < labels.length; i++) {
            // The title id is shown so games that share a name can still be told apart.
            labels[i] = games.get(i).name + "  (" + games.get(i).titleId + ")";
        }
        new PadFocus.Builder(activity)
                .setTitle("Folders of which game?")
                .setItems(labels, (dialog, which) -> dialog(activity, games.get(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The game whose folders are being picked, so the picker's result finds it again. */
    private static Game current;

    static void dialog(MainActivity activity, Game current) {
        // The parameter shadows the static field; copying it in lets a picker opened from any row
        // find this game again.
        Folders.current = current;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // One-element array because the lambdas need an effectively final holder; it is filled
        // after show(), before any button can be tapped.
        AlertDialog[] shown = new AlertDialog[1];   // the row buttons need the dialog they are on

        String picked = pickedPack(activity, current.titleId);
        String library = Pack.libraryProblem(new File(current.packDir), current.titleId);
        // A null problem from libraryProblem means the shaders match, so the present note is
        // shown.
        String note = "\n" + (library == null
                ? "Shader library 67daf7a35f16: present."
                : library);
        // Resolved now, so it may be the old save beside the game.
        File everywhere = save(activity, current);
        String saveKey = "save_" + current.titleId;

        // The game row has one button, which closes this dialog and starts the add-game flow.
        row(activity, body,
                Nup.isNup(new File(current.gameDir)) ? "Game (.nup file)" : "Game folder",
                current.gameDir, "Pick…", v -> { shown[0].dismiss(); activity.addGame(); }, null, null);
        row(activity, body, "Pack and shader folder (pack.tsv, shaders/)",
                current.packDir + (picked != null ? " (picked)"
                        : SaveStore.inside(new File(current.packDir), AppStorage.packs(activity))
                                ? " (default: in the app's storage)"
                                : " (default: beside the game)") + note,
                "Pick…", v -> {
                    shown[0].dismiss();
                    activity.pickFolder(PICK_PACK, "Pick the pack folder (the one with pack.tsv and shaders/)");
                }, picked == null ? null : "Default", v -> {
                    shown[0].dismiss();
                    pickedPack(activity, current.titleId, null);
                    // The shared pick would otherwise still count as this game's pick.
                    if (picked.equals(Prefs.folder(activity, "pack"))) {
                        Prefs.folder(activity, "pack", null);
                    }
                    // The default is resolved without the pick, and when one is found every game
                    // with this title id is pointed at it.
                    File defaultFound = defaultPack(activity, new File(current.gameDir),
                            current.titleId);
                    if (defaultFound != null) {
                        setPack(activity, current.titleId, defaultFound);
                    }
                    dialog(activity, current);     // the dialog shows what the default resolves
                });
        row(activity, body, "Save folder", everywhere.getPath()
                + (Prefs.folder(activity, saveKey) == null
                        ? saveState(activity, current, everywhere) : " (picked)"),
                "Pick…", v -> {
                    shown[0].dismiss();
                    activity.pickFolder(PICK_SAVE, "Pick the folder for " + current.name + "'s save");
                }, Prefs.folder(activity, saveKey) != null ? "Default" : null, v -> {
                    shown[0].dismiss();
                    Prefs.folder(activity, saveKey, null);
                    dialog(activity, current);
                });

        // The trailing numbers passed to Ui.add are top margins, the same as in row.
        Ui.add(body, Ui.small(activity, "These are kept when the app is updated."
                + " Picking a folder never moves, copies or deletes anything without asking."),
                16);
        shown[0] = Ui.sheet(activity, "Folders · " + current.name, body)
                .setPositiveButton("Done", null)
                .show();
    }

    /**
     * Builds one tinted block with a name, a selectable value and one or two buttons; a null quiet
     * label leaves out the second button, and onQuiet is then unused.
     */
    private static void row(MainActivity activity, LinearLayout into, String name, String value,
            String action, View.OnClickListener onAction, String quiet, View.OnClickListener onQuiet) {
        LinearLayout block = Ui.inner(activity, R.color.bn_tint);
        block.addView(Ui.text(activity, name, 16, R.color.bn_text, 700));
        TextView shown = Ui.small(activity, value);
        shown.setTextIsSelectable(true);
        Ui.add(block, shown, 4);
        LinearLayout buttons = Ui.row(activity);
        buttons.addView(Ui.button(activity, action, Ui.Kind.PRIMARY, onAction));
        if (quiet != null) {
            LinearLayout.LayoutParams gap = Ui.wrap();
            // Ten dp separate the quiet button from the primary one.
            gap.leftMargin = Ui.dp(activity, 10);
            buttons.addView(Ui.button(activity, quiet, Ui.Kind.QUIET, onQuiet), gap);
        }
        Ui.add(block, buttons, 10);
        Ui.add(into, block, 12);
    }

    /**
     * Rewrites every game with this title id, saves the whole list and refreshes the activity.
     */
    static void setPack(MainActivity activity, String titleId, File dir) {
        // Every game with this title id gets the pack; the rest of the list stays as it is.
        List<Game> games = Game.load(activity);
        for (int i = 0; i < games.size(); i++) {
            Game game = games.get(i);
            if (game.titleId.equals(titleId)) {
                games.set(i, new Game(game.titleId, game.name, game.gameDir, dir.getPath(),
                        game.used));
            }
        }
        Game.save(activity, games);
        activity.refresh();
    }

    static void pickPack(MainActivity activity) {
        // With no game, packPicked accepts a pack of any title id.
        current = null;     // not for any one game
        activity.pickFolder(PICK_PACK, "Pick the pack folder (the one with pack.tsv and shaders/)");
    }

    /**
     * False for other request codes, so the caller can handle them itself.
     */
    static boolean activityResult(MainActivity activity, int code, File file) {
        if (code == PICK_PACK) {
            packPicked(activity, file);
            return true;
        }
        if (code == PICK_SAVE) {
            savePicked(activity, file);
            return true;
        }
        return false;
    }

    private static void packPicked(MainActivity activity, File dir) {
        Pack found;
        try {
            found = Pack.read(dir);
        } catch (IOException e) {
            // Pack.read's own message says why the folder is not a pack.
            activity.error("Not a pack folder: " + e.getMessage());
            return;
        }
        // A non-null text from Profile.missing refuses the pack and is shown as the error.
        String refused = Profile.missing(found.titleId, found.name);
        if (refused != null) {
            activity.error(refused);
            return;
        }
        // A local copy, so the OK button below reopens this game even if the field changes later.
        Game current = Folders.current;
        // When the picker was opened for a game, the pack must carry that game's title id.
        if (current != null && !found.titleId.equals(current.titleId)) {
            activity.error("That pack is for " + found.titleId + ", not " + current.name
                    + " (" + current.titleId + ").");
            return;
        }
        // The pick is stored per title first, then every game with that title is pointed at the
        // folder.
        pickedPack(activity, found.titleId, dir.getPath());
        setPack(activity, found.titleId, dir);
        String mismatched = Pack.libraryProblem(dir, found.titleId);
        String message = mismatched == null
                ? "It has this app version's shaders. The game is ready to play."
                : Pack.libraryText(dir, found.titleId);
        Ui.explain(activity, "Build folder set", message,
                "Build folder: " + dir
                        + (mismatched == null ? "\nShaders: v-67daf7a35f16"
                        : "\n" + mismatched))
                .setPositiveButton("OK", (dialog, which) -> {
                    // Only a picker opened for a game reopens its folders dialog.
                    if (current != null) {
                        dialog(activity, current);
                    }
                })
                .show();
    }

    private static void savePicked(MainActivity activity, File dir) {
        // Without a game the pick is dropped without a message.
        Game current = Folders.current;
        if (current == null) {
            return;
        }
        String key = "save_" + current.titleId;
        // previous is the save in use now, which may be the old one beside the game.
        File previous = save(activity, current);
        // Absolute paths are compared, so relative and absolute forms of one folder match.
        if (previous != null && previous.getAbsolutePath().equals(dir.getAbsolutePath())) {
            // Picking the folder it already was is a confirmation, not a move.
            dialog(activity, current);
            return;
        }
        // The copy is offered only when the new folder is empty or unlistable and the current save
        // has something in it.
        if (isEmpty(dir) && previous != null && !isEmpty(previous)) {
            // An empty folder is offered a copy of the current save, made on another thread:
            // nothing is deleted, and a failed copy keeps the old folder.
            new PadFocus.Builder(activity)
                    .setTitle("Copy the save?")
                    .setMessage("The folder you picked is empty. Your current save is in "
                            + previous + ".\n\nCopy it into " + dir + "? The current folder stays"
                            + " as it is: nothing is deleted.")
                    .setPositiveButton("Copy and use", (dialog, which) -> new Thread(() -> {
                        String failed;
                        try {
                            // The copy runs off the UI thread; the preference changes only after
                            // it succeeds, back on the UI thread.
                            copyTree(previous, dir);
                            failed = null;
                        } catch (IOException | RuntimeException e) {
                            failed = e.getMessage();
                        }
                        final String failedMessage = failed;
                        activity.runOnUiThread(() -> {
                            if (failedMessage != null) {
                                activity.error("The copy failed (" + failedMessage + "); the save folder"
                                        + " was not changed.");
                                return;
                            }
                            Prefs.folder(activity, key, dir.getPath());
                            dialog(activity, current);
                        });
                    }, "nx-save-copy").start())
                    .setNeutralButton("Use it empty", (dialog, which) -> {
                        // Switches without copying anything.
                        Prefs.folder(activity, key, dir.getPath());
                        dialog(activity, current);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        // A non-empty destination or an empty current save switches directly, with no copy
        // offered.
        Prefs.folder(activity, key, dir.getPath());
        dialog(activity, current);
    }

    private static boolean isEmpty(File dir) {
        // list() returns null when dir is not a readable directory; that counts as empty.
        String[] contents = dir.list();
        return contents == null || contents.length == 0;
    }

    /** Copies a directory tree, never overwriting what is already in the destination. */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // An existing destination directory is reused; failure to create it aborts the whole
            // copy.
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            // An unlistable source directory copies nothing and raises no error.
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
