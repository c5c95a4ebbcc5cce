/*
 * Carries a pack import for one scanned title from the offer through to the finished import. offer
 * checks refusal, confirms a replace when pack.tsv is already in the target, and choose opens a
 * zip or folder chooser, saving the Pick both in a static and in preferences. result turns the
 * chooser's answer into a path and parks it until the first scan when needed; picked then
 * re-checks and confirms before calling start. start checks once more, claims the title through
 * PackImport.take, runs the import on its own thread and posts the verdict to the main looper,
 * showing it on whatever activity is in front.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import dev.daltavik.android.AppStorage;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.pack.FirstImport;
import dev.peanuts.pack.PackImport;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Imports a pack into a game, on a phone. */
final class PackImportUi {

    /**
     * Request codes for the file and folder choosers; result claims only these two.
     */
    static final int REQ_ZIP = 72;
    static final int REQ_DIR = 73;

    /** Who answered a start, a null code means it did start. */
    interface Answer {
        /**
         * Receives {code, message}: a null code with the import's text, "refused" after a failed
         * run, or the code from refusal or "busy".
         */
        void answer(String[] refused);
    }

    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** The pick between the chooser and its result. */
    private static FirstImport.Pick pending;

    /** A pick made before the first scan waits here for it. */
    private static FirstImport.Pick waitingPick;
    /**
     * Set together with waitingPick by result and cleared by scanned; a second early pick
     * overwrites the first.
     */
    private static File waitingSource;

    private PackImportUi() {}

    /** Can this title have a pack imported right now. */
    static boolean offered(LibraryScanner.Title title) {
        // Only titles still to build whose base file is on disk can be offered an import.
        return title != null && title.status == LibraryScanner.Status.BUILD
                && title.base != null && title.base.file.exists();
    }

    /**
     * Why not, or null when it can go: {code, message}.
     */
    static String[] refusal(Activity ctx, Library library, LibraryScanner.Title title, String titleId) {
        // Checks run in a fixed order and the first match wins: a READY title answers "built" even
        // when All files access is missing.
        if (library == null) {
            return new String[]{ "no_home", "Home was not drawn yet." };
        }
        if (title == null) {
            return new String[]{ "unknown_title", titleId + " is not in the library (scan first)." };
        }
        if (title.status == LibraryScanner.Status.NO_PROFILE) {
            return new String[]{ "not_in_app", String.valueOf(Upstream.profileMissing(title.titleId, title.name)) };
        }
        if (title.status == LibraryScanner.Status.READY) {
            return new String[]{ "built", title.name + " is built: import a pack on its page, on the Storage tab." };
        }
        if (title.base == null) {
            return new String[]{ "no_base",
                    "No base game of " + title.name + " was found. Only an update or DLC is in the folder." };
        }
        if (!title.base.file.exists()) {
            return new String[]{ "file_gone",
                    title.base.file.getName() + " is no longer where the app found it. Rescan, then import the pack." };
        }
        if (library.building(title.titleId)) {
            return new String[]{ "busy", "Building now: the progress is on the game's card." };
        }
        if (PackImport.busy(title.titleId)) {
            return new String[]{ "busy", "An import of " + title.name + "'s pack is still working." };
        }
        if (!Environment.isExternalStorageManager()) {
            return new String[]{ "no_access",
                    "The app needs All files access to read the pack. Allow it, then import the pack." };
        }
        return null;
    }

    /** What the import needs to know of a title. */
    static FirstImport.Game game(Activity ctx, LibraryScanner.Title title, LibraryScanner.Source storedUpdate) {
        // Only a dump or .nup base is passed on; other kinds of base give null.
        File base = title.base.isDump() || title.base.isNup() ? title.base.file : null;
        // A stored update still waiting for import sets the version; otherwise the base's version
        // does.
        long version = storedUpdate != null && storedUpdate.needsImport() ? storedUpdate.version : title.base.version;
        Set<Long> installed = new HashSet<>();
        for (LibraryScanner.Source update : title.updates) {
            installed.add(update.version);
        }
        // With a chosen build folder, the pack goes into that game folder's pack subfolder and
        // builds are rooted there; without one, both fall back to app storage and the default
        // build game folder.
        String chosen = PeanutsPrefs.chosenBuildDir(ctx, title.titleId);
        File game = chosen != null ? PeanutsPrefs.buildGameDir(chosen, title.titleId) : null;
        File namedFolder = game != null ? new File(game, "pack") : AppStorage.pack(ctx, title.titleId);
        File buildRoot = game != null ? game : PeanutsPrefs.buildGameDir(ctx, title.titleId);
        return new FirstImport.Game(title.titleId, title.name, base, version, installed,
                title.supportedBuilds, namedFolder, FirstImport.buildFile(base, buildRoot, title.home, title.titleId));
    }

    /** Offers to import a pack, from what the scan knows. */
    static void offer(Activity activity, Library library, LibraryScanner.Title title,
                      LibraryScanner.Source storedUpdate) {
        String[] refusal = refusal(activity, library,
                title, title == null ? "" : title.titleId);
        if (refusal != null) {
            Haptics.play(
                    activity.getWindow().getDecorView(), Haptics.Word.REJECT);
            if (refusal[0].equals("no_access")) {
                LibrarySettings.askAccess(activity,
                        "The app needs All files access to read the pack and write it where Build looks for it.");
                return;
            }
            Toast.makeText(activity, refusal[1], Toast.LENGTH_LONG).show();
            return;
        }
        FirstImport.Game game = game(activity, title, storedUpdate);

        File target = game.target;
        // An existing pack.tsv means the user must confirm the replace first, and the target
        // travels on as the pick's replacing folder.
        if (new File(target, "pack.tsv").isFile()) {
            PUi.confirmDanger(activity,
                    "Replace the pack?", FirstImport.replaces(game),
                    "Pick the new pack", () -> choose(activity, game, target));
            return;
        }
        choose(activity, game, null);
    }

    private static void choose(Activity activity, FirstImport.Game game, File replacing) {
        new AlertDialog.Builder(activity)
                .setTitle("Import " + game.name + "'s pack from\u2026")
                .setItems(new String[]{
                        "A .zip file (made by Export pack\u2026)",
                        "A pack folder (with pack.tsv and shaders/)"
                }, (dialog, which) -> {
                    // The pick is stored both in the static and in preferences before the chooser
                    // opens, so result can still find it in a process where the static starts out
                    // null.
                    pending = new FirstImport.Pick(game.titleId, replacing);
                    PeanutsPrefs.packImportPick(activity, pending.text());
                    // Index 1 is the folder entry; any other choice opens the zip chooser.
                    if (which == 1) {
                        LibrarySettings.pickFolder(activity, REQ_DIR,
                                "Pick the pack folder (the one with pack.tsv and shaders/)");
                    } else {
                        LibrarySettings.pickFile(activity, REQ_ZIP,
                                "Pick the pack's .zip file", "application/zip");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Handles the result of any requestCode, true when it was ours. */
    static boolean result(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_ZIP && requestCode != REQ_DIR) {
            return false;
        }
        FirstImport.Pick pick = pending;
        if (pick == null) {
            pick = FirstImport.Pick.of(PeanutsPrefs.packImportPick(activity));
        }
        // Both copies are cleared whatever the outcome, so a cancelled chooser leaves no stale
        // pick behind.
        pending = null;
        PeanutsPrefs.packImportPick(activity, null);
        if (pick != null && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The document or tree URI must map to a file path; null means it cannot be read that
            // way, and the user is told where to pick from instead.
            String path = requestCode == REQ_ZIP
                    ? Upstream.documentToPath(uri) : Upstream.treeToPath(uri);
            if (path == null) {
                refused(activity,
                        "That " + (requestCode == REQ_ZIP ? "file" : "folder") + " is not on the phone's "
                                + "storage by a path the app can read. Pick it from the phone's storage (the menu, "
                                + "then the phone's name), not from Recent, Downloads or a cloud provider.",
                        String.valueOf(data.getData()));
                return true;
            }
            // Before the first scan, with a game folder set, the pick and its source are parked
            // until scanned runs; otherwise the pick goes on at once.
            if (!Library.scannedOnce() && PeanutsPrefs.gameDir(activity) != null) {
                waitingPick = pick;
                waitingSource = new File(path);
                return true;
            }
            picked(activity, pick, new File(path));
        }
        return true;
    }

    /** A finished scan is what the pick was waiting for. */
    static void scanned(Activity activity) {
        // Takes and clears the parked pick before handling it, so each parked pick is handled at
        // most once.
        FirstImport.Pick pick = waitingPick;
        File source = waitingSource;
        waitingPick = null;
        waitingSource = null;
        if (pick != null) {
            picked(activity, pick, source);
        }
    }

    private static void picked(Activity activity, FirstImport.Pick pick, File source) {
        // This can run long after the chooser, so it works on the activity now in front, and
        // refusal is asked again against the current library.
        Activity shown = front(activity);
        Library library = Library.now();
        LibraryScanner.Title title = library == null
                ? null : library.title(pick.titleId);
        String[] refusal = refusal(shown, library, title, pick.titleId);
        if (refusal != null) {
            if (refusal[0].equals("no_access")) {
                LibrarySettings.askAccess(shown,
                        "The app needs All files access to read the pack and write it where Build looks for it.");
                return;
            }
            refused(shown, FirstImport.refusal(refusal[1]), "Picked: " + source);
            return;
        }
        FirstImport.Game game = game(shown, title, GameSheet.storedUpdate(shown, title));
        // Asks about replacing only when the pick does not report asking for this target and a
        // pack.tsv is present; a pick made after the confirm in offer carries that target.
        if (!pick.asked(game.target) && new File(game.target, "pack.tsv").isFile()) {
            PUi.confirmDanger(shown,
                    "Replace the pack?", FirstImport.replaces(game), "Replace it",
                    () -> start(shown, game, source, null));
            return;
        }
        start(shown, game, source, null);
    }

    /** The work itself: sheet, the import off main, the verdict back on main. */
    static void start(Activity activity, FirstImport.Game game, File source, Answer answer) {
        Library library = Library.now();
        // start is not private, so it checks for itself right before any work begins.
        String[] refusal = refusal(activity, library,
            library == null ? null : library.title(game.titleId), game.titleId);
        if (refusal != null) {
            notStarted(activity, game, refusal, answer);
            return;
        }
        // An indeterminate sheet that cannot be cancelled stays up until the verdict is posted.
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        PUi.add(box, PUi.body(activity, "Importing " + game.name + "'s pack…"), 0);
        PUi.add(box, PUi.small(activity, "It is checked before it replaces anything."), 6);
        ProgressBar bar = PUi.progress(activity);
        bar.setIndeterminate(true);
        PUi.add(box, bar, 14, PUi.fill());
        AlertDialog dialog = PUi.sheet(activity, "Import pack", box)
                .setCancelable(false).create();
        dialog.show();
        // Names and statuses are snapshotted on main, so the worker thread reads plain maps rather
        // than the live library.
        dev.peanuts.pack.PackImport.Titles titles = titles();
        // When take returns false, the title is already claimed: the sheet is dismissed and a busy
        // refusal is reported instead.
        if (!PackImport.take(game.titleId)) {

            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
            }
            notStarted(activity, game, new String[]{ "busy", FirstImport.busy(game) }, answer);
            return;
        }
        // The import runs on its own named thread; only Refused is caught and turned into a
        // verdict.
        new Thread(() -> {
            dev.peanuts.pack.PackImport.Done done = null;
            dev.peanuts.pack.PackImport.Refused refused = null;
            try {
                done = PackImport.run(activity.getApplicationContext(), game, source, titles);
            } catch (dev.peanuts.pack.PackImport.Refused why) {
                refused = why;
            }
            final dev.peanuts.pack.PackImport.Done finished = done;
            final dev.peanuts.pack.PackImport.Refused error = refused;
            UI.post(() -> {
                try {
                    dialog.dismiss();
                } catch (RuntimeException ignored) {
                }
                // The verdict goes to whatever activity is in front now, which may not be the one
                // that started the import.
                Activity front = front(activity);
                if (error != null) {
                    refused(front, error.getMessage(), error.detail);
                    if (answer != null) {
                        answer.answer(new String[]{ "refused", error.getMessage() });
                    }
                } else {
                    // When listed is set, the title's game sheet is closed if it is open; a rescan
                    // follows after each successful import.
                    if (finished.listed) {
                        GameSheet.closeIfOpen(game.titleId);
                    }
                    Library.rescan(front);
                    // The success dialog and haptic are skipped on a finishing or destroyed
                    // activity, but the Answer still receives {null, text}.
                    if (!front.isFinishing() && !front.isDestroyed()) {
                        Haptics.play(
                                front.getWindow().getDecorView(), Haptics.Word.DONE);
                        PUi.explain(front, "Pack imported",
                                finished.text, finished.detail)
                                .setPositiveButton("OK", null).show();
                    }
                    if (answer != null) {
                        answer.answer(new String[]{ null, finished.text });
                    }
                }
            });
        }, "peanuts-pack-import").start();
    }

    /** Refusals before anything moved. */
    private static void notStarted(Activity activity, FirstImport.Game game,
                                   String[] refusal, Answer answer) {
        // Reports with the target pack folder as detail, then hands the {code, message} pair to
        // the Answer unchanged.
        refused(front(activity), FirstImport.refusal(refusal[1]), "Pack folder: " + game.target);
        if (answer != null) {
            answer.answer(refusal);
        }
    }

    /** What is on screen rather than what called. */
    private static Activity front(Activity fallback) {
        Library library = Library.now();
        Activity front = library == null ? null : library.activity();
        // Falls back to the caller's activity when there is no library, or its activity is
        // missing, finishing or destroyed.
        return front == null || front.isFinishing() || front.isDestroyed() ? fallback : front;
    }

    private static void refused(Activity activity, String message, String detail) {
        // Nothing is shown on a finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Haptics.play(
                activity.getWindow().getDecorView(), Haptics.Word.REJECT);
        PUi.explain(activity, "Pack not imported", message, detail)
                .setPositiveButton("OK", null).show();
    }

    private static dev.peanuts.pack.PackImport.Titles titles() {
        // Names start from the upstream profiles and are overwritten by non-empty scanned names.
        // NO_PROFILE titles keep the profile name and stay NOT_LISTED, READY titles are BUILT, and
        // every other scanned status is TO_BUILD.
        Map<String, String> names = new HashMap<>(Upstream.profiles());
        Map<String, FirstImport.Other> where = new HashMap<>();
        for (LibraryScanner.Title title : Library.titlesNow()) {
            if (title.status != LibraryScanner.Status.NO_PROFILE) {
                where.put(title.titleId,
                        title.status == LibraryScanner.Status.READY ? FirstImport.Other.BUILT
                                : FirstImport.Other.TO_BUILD);

                if (title.name != null && !title.name.isEmpty()) {
                    names.put(title.titleId, title.name);
                }
            }
        }
        return new dev.peanuts.pack.PackImport.Titles() {
            @Override
            public String name(String id) {
                return names.get(id);
            }

            @Override
            public FirstImport.Other where(String id) {
                // Unknown ids are NOT_LISTED, and name returns null for them.
                return where.getOrDefault(id, FirstImport.Other.NOT_LISTED);
            }
        };
    }
}
