/*
 * Drives the export and import of a game's pack. A game and a place reach exportRun or importRun
 * either from a system picker or from intent extras. Each checks that the game is free to touch,
 * then passes the slow part to run. run marks the title id busy, shows a dialog that cannot be
 * cancelled, does the work on its own thread and reports back on the UI thread. The pending field
 * carries the game from opening a picker to the result callback. The busy set is shared between
 * threads and guarded by the class lock.
 */
package dev.daltavik.android;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

final class PackUi {
    private PackUi() {}

    /** Request codes of this class's pickers. */
    static final int PICK_EXPORT = 40, PICK_IMPORT_ZIP = 41, PICK_IMPORT_DIR = 42;

    /** Title ids of the games whose pack is being exported or imported right now. */
    private static final Set<String> busy = new HashSet<>();

    /**
     * Answers whether a run of this title id is between take and give.
     */
    static synchronized boolean busy(String titleId) { return busy.contains(titleId); }

    /**
     * Set.add returns false when the id is already there, so only one caller per title id gets
     * true until give runs.
     */
    private static synchronized boolean take(String titleId) { return busy.add(titleId); }

    private static synchronized void give(String titleId) { busy.remove(titleId); }

    /** The game a picker was opened for, until its result comes back. */
    private static Game pending;

    /**
     * The checks run in order and stop at the first failure. A missing access grant returns false
     * without an error here, and a busy or running game is reported to the user. This is called
     * before a picker opens and again in exportRun and importRun, because the game can start or a
     * run can begin while the picker is open.
     */
    private static boolean ready(MainActivity activity, Game game) {
        if (activity.needAccess()) {
            return false;
        }
        if (busy(game.titleId)) {
            activity.error("An export or import of " + game.name + "'s pack is still working.");
            return false;
        }
        if (SaveUi.gameRunning(activity, game)) {
            activity.error(game.name + " is running: stop it first (its in-game panel › Stop the game).");
            return false;
        }
        return true;
    }

    static void exportPick(MainActivity activity, Game game) {
        if (!ready(activity, game)) {
            return;
        }
        try {
            /* Checked before the picker opens, so a missing pack is reported at once */
            Pack.read(new File(game.packDir));
        } catch (java.io.IOException e) {
            activity.error("There is no pack to export: " + e.getMessage());
            return;
        }
        // Set only once every check has passed; documentResult and activityResult read it and
        // clear it.
        pending = game;
        activity.pickFolder(PICK_EXPORT, "Pick the folder for the pack's .zip");
    }

    static void importPick(MainActivity activity, Game game) {
        if (!ready(activity, game)) {
            return;
        }
        new PadFocus.Builder(activity)
                .setTitle("Import " + game.name + "'s pack from…")
                .setItems(new String[] {"A .zip file (made by Export pack…)",
                        "A pack folder (with pack.tsv and shaders/)"}, (dialog, i) -> {
                    // Set when a choice is made, not when the dialog opens, so Cancel leaves
                    // pending as it was.
                    pending = game;
                    // Item 1 is the second entry, the pack folder; item 0, the .zip, goes through
                    // the document picker.
                    if (i == 1) {
                        activity.pickFolder(PICK_IMPORT_DIR,
                                "Pick the pack folder (the one with pack.tsv and shaders/)");
                    } else {
                        /* The document picker starts at the root of the phone's storage */
                        Toast.makeText(activity, "Pick the pack's .zip file", Toast.LENGTH_LONG).show();
                        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*");
                        // The initial location is only a hint to the document picker, which may
                        // open elsewhere.
                        pick.putExtra("android.provider.extra.INITIAL_URI",
                                android.net.Uri.parse("content://com.android.externalstorage.documents/document/"
                                        + "primary%3A"));
                        // The answer comes back through documentResult under PICK_IMPORT_ZIP.
                        activity.startActivityForResult(pick, PICK_IMPORT_ZIP);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Runs an export or an import named by the intent's extras, for the listed game with the
     * given title id (and game folder, when one is given).
     */
    static void fromIntent(MainActivity activity, Intent intent) {
        String titleId = intent.getStringExtra("pack_title");
        String gameDir = intent.getStringExtra("pack_game");
        String export = intent.getStringExtra("pack_export");
        String import_ = intent.getStringExtra("pack_import");
        // Without a title id, or with neither an export nor an import path, the intent is ignored
        // without a message.
        if (titleId == null || (export == null && import_ == null)) {
            return;
        }
        for (Game game : Game.load(activity)) {
            // When several listed games share a title id, pack_game narrows the match; otherwise
            // the first one in the list is used.
            if (game.titleId.equals(titleId)
                    && (gameDir == null || game.gameDir.equals(gameDir))) {
                // When both extras are given, export wins and the import path is ignored.
                if (export != null) {
                    exportRun(activity, game, new File(export));
                } else {
                    importRun(activity, game, new File(import_));
                }
                return;
            }
        }
        activity.error("No game of " + titleId + " in the list.");
    }

    /** The activity's SAF answers; true when the request came from here at all */
    static boolean documentResult(MainActivity activity, int requestCode, android.net.Uri uri) {
        // Only the .zip request is handled here; the folder requests go to activityResult.
        if (requestCode != PICK_IMPORT_ZIP) {
            return false;
        }
        Game game = pending;
        // Cleared before any check, so a game can never carry over to a later, unrelated result.
        pending = null;
        if (game == null) {
            // Still true: the request code is this class's, even with no game waiting.
            return true;
        }
        // A null path means the URI could not be turned into a file path, so the import cannot
        // read it.
        String picked = PathUtil.documentToPath(uri);
        if (picked == null) {
            activity.error("That file is not on this phone's storage by a path the app can read ("
                    + uri + "). Pick it from the phone's storage (☰ › the phone's name), "
                    + "not from Recent or Downloads.");
            return true;
        }
        importRun(activity, game, new File(picked));
        return true;
    }

    /** A picked folder; true when the request came from here at all */
    static boolean activityResult(MainActivity activity, int requestCode, File picked) {
        if (requestCode != PICK_EXPORT && requestCode != PICK_IMPORT_DIR) {
            return false;
        }
        Game game = pending;
        // Cleared first, as in documentResult, whatever happens next.
        pending = null;
        if (game == null) {
            return true;
        }
        if (requestCode == PICK_EXPORT) {
            exportRun(activity, game, picked);
        } else {
            importRun(activity, game, picked);
        }
        return true;
    }

    /** Bytes taken by a file, or by a directory tree */
    private static long size(File path) {
        // A plain file, and also a missing path, for which File.length returns 0.
        if (!path.isDirectory()) {
            return path.length();
        }
        long total = 0;
        // listFiles returns null for an unreadable folder, which then counts as 0. For example, a
        // 3 MiB file plus a subfolder holding 1 MiB gives 4 MiB.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    private static void exportRun(MainActivity activity, Game game, File target) {
        // Checked again, since the picker may have been open for a while.
        if (!ready(activity, game)) {
            return;
        }
        File pack = new File(game.packDir);
        run(activity, game, "Exporting " + game.name + "'s pack…", () -> {
            /* The target folder needs room for the pack's size plus a margin of 64 MiB */
            long need = size(pack);
            // 64 << 20 is 67,108,864 bytes, so a 500 MiB pack needs 564 MiB free. When the target
            // is not a directory, the check is skipped and PackZip.export meets the target as it
            // is.
            if (target.isDirectory() && target.getUsableSpace() < need + (64 << 20)) {
                throw new java.io.IOException("the zip needs " + SaveStore.size(need) + ", and "
                        + target + " has " + SaveStore.size(target.getUsableSpace()) + " free");
            }
            return PackZip.export(pack, target);
        }, (result, error) -> {
            if (error != null) {
                activity.error("No pack was exported: " + error
                        + "\n\nThe pack in " + pack + " was only read.");
                return;
            }
            File archive = (File) result;
            new PadFocus.Builder(activity)
                    .setTitle("Pack exported")
                    .setMessage(archive + "\n\n" + SaveStore.size(archive.length())
                            + ", checked against the pack file by file. Import pack… on another "
                            + "phone (or after a new install) puts it back.")
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    private static void importRun(MainActivity activity, Game game, File source) {
        if (!ready(activity, game)) {
            return;
        }
        File packs = AppStorage.packs(activity);
        File destination = AppStorage.pack(activity, game.titleId);
        run(activity, game, "Importing " + game.name + "'s pack…", () -> {
            /* The app's storage needs room for the source's size plus a margin of 256 MiB */
            long need = size(source);
            // 256 << 20 is 268,435,456 bytes, so a 1 GiB source needs 1.25 GiB free on the parent
            // of the packs folder. The check is skipped when that folder has no parent.
            if (packs.getParentFile() != null
                    && packs.getParentFile().getUsableSpace() < need + (256 << 20)) {
                throw new java.io.IOException("the pack needs " + SaveStore.size(need)
                        + ", and the app's storage has " + SaveStore.size(
                                packs.getParentFile().getUsableSpace()) + " free");
            }
            /* An unfinished Prepare job writing to the same pack folder blocks the import */
            File remembered = Job.remembered(activity);
            // Only a job file that is still on disk counts. A job of any state but "done" that
            // targets the same folder stops the import before anything is staged.
            if (remembered != null && remembered.isFile()) {
                Job job = Job.read(remembered);
                if (SaveStore.same(job.pack(), destination) && !"done".equals(job.state())) {
                    throw new java.io.IOException("a Prepare job of this game writes to "
                            + destination + " (" + job.statusText(false) + "): let it finish, "
                            + "or forget it in its ⋯ Manage, first");
                }
            }
            // The source is staged under the packs folder first, so the live pack is untouched
            // until swapIn.
            Pack imported = PackZip.stage(source, packs, game.titleId);
            try {
                // A non-null message from PackCheck stops the import before the swap.
                String block = PackCheck.blocking(activity, imported, new File(game.gameDir));
                if (block != null) {
                    throw new java.io.IOException(block);
                }
                // Checked again just before the swap, since the game can be started while staging
                // and checking run.
                if (SaveUi.gameRunning(activity, game)) {
                    throw new java.io.IOException(game.name + " was started meanwhile");
                }
                PackZip.swapIn(imported.dir, destination);
            } finally {
                /* The staged copy is removed however the check and the swap end */
                if (imported.dir.exists()) {
                    // The exists check skips the delete when the staged folder is already gone.
                    SaveStore.deleteTree(imported.dir);
                }
            }
            return destination;
        }, (result, error) -> {
            if (error != null) {
                /* The error's first paragraph makes the headline, the rest goes to the details */
                int stop = error.indexOf("\n\n");
                String headline = PrepareText.capital(stop > 0 ? error.substring(0, stop) : error)
                        + ((stop > 0 ? error.substring(0, stop) : error).endsWith(".") ? "" : ".")
                        + " Nothing was changed.";
                Ui.explain(activity, "Pack not imported", headline,
                        (stop > 0 ? error.substring(stop + 2) + "\n" : "")
                                + "Pack folder: " + destination)
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            /* A pack folder picked by hand for this game gives way to the imported pack */
            String pickedBefore = Folders.pickedPack(activity, game.titleId);
            // Passing null clears the folder picked for this title id.
            Folders.pickedPack(activity, game.titleId, null);
            if (pickedBefore != null && pickedBefore.equals(Prefs.folder(activity, "pack"))) {
                /* The general pack folder is cleared too when it is that same folder */
                Prefs.folder(activity, "pack", null);
            }
            Folders.setPack(activity, game.titleId, destination);
            /* The imported pack's shader library is judged as the game's card judges it */
            String blocked = Pack.libraryProblem(destination, game.titleId);
            // True when the library has a problem but a playable or legacy library is found. This
            // case gets the older-version message instead of the raw problem.
            boolean blockedOldVersion = blocked != null
                    && (Pack.playableLibrary(destination, game.titleId) != null
                    || Pack.legacyLibrary(destination, game.titleId) != null);
            Ui.explain(activity, "Pack imported",
                    blocked == null ? "It has this app's shader library (67daf7a35f16): ready to play."
                            : (blockedOldVersion
                                    ? "Its shaders are of an older version: the game plays with them while the app updates them, as after an app update."
                                    : blocked + " The game's card offers what fixes it."),
                    "Pack folder: " + destination
                    + (pickedBefore != null
                            ? "\nThe pack folder picked before (" + pickedBefore
                                    + ") is kept as it was; the game now uses this one."
                            : ""))
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    /**
     * The background part of a run; any IOException it throws becomes the error text handed to
     * Done.
     */
    interface Work {
        Object run() throws java.io.IOException;
    }

    /**
     * On success error is null; on failure result is null and error holds the message.
     */
    interface Done {
        void done(Object result, String error);
    }

    /** Runs the work off the UI thread behind a dialog that cannot be cancelled, one run per game at a time */
    private static void run(MainActivity activity, Game game, String sentence,
                            Work work, Done done) {
        // A second run for a title id already at work returns silently; ready normally reports
        // this case before run is reached.
        if (!take(game.titleId)) {
            return;
        }
        android.app.AlertDialog wait = new PadFocus.Builder(activity)
                .setMessage(sentence)
                .setCancelable(false)
                .show();
        new Thread(() -> {
            Object result = null;
            String error = null;
            try {
                result = work.run();
            } catch (java.io.IOException | RuntimeException e) {
                // Some exceptions carry no message, so toString is used to keep the error text
                // non-null.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copies for the lambda, which needs effectively final variables.
            Object finalResult = result;
            String finalError = error;
            activity.runOnUiThread(() -> {
                // Released before done runs, so a run started from the done callback is not
                // refused by take.
                give(game.titleId);
                wait.dismiss();
                done.done(finalResult, finalError);
            });
        }, "nx-pack-zip").start();
    }
}
