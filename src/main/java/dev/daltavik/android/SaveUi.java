package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The save actions on top of {@link SaveStore}: Back up / Restore / Delete save,
 * the backups list, and importing an outside save. Every action re-checks
 * readiness before it starts, runs off the UI thread, is confirmed first when
 * it writes, and reports in plain words after.
 */
final class SaveUi {
    private SaveUi() {
    }

    /** Where an import's folder pick returns. */
    static final int PICK_IMPORT_DIR = 31;
    /** Where an import's zip pick returns. */
    static final int PICK_IMPORT_ZIP = 30;
    /** Where a backup's "save as…" location pick returns. */
    static final int CREATE_EXPORT = 32;

    /** One save operation at a time per game. */
    private static final Set<String> busy = new HashSet<>();

    /**
     * All three busy methods lock the class, because the set is touched from the worker's callback
     * and from the UI.
     */
    static synchronized boolean busy(String title) {
        return busy.contains(title);
    }

    /**
     * Returns false when the title is already taken.
     */
    private static synchronized boolean take(String title) {
        return busy.add(title);
    }

    private static synchronized void give(String title) {
        busy.remove(title);
    }

    /** Whether the game holds the save right now ({@link SaveStore#inUse}). */
    static boolean gameRunning(Context context, Game game) {
        return SaveStore.inUse(Folders.save(context, game));
    }

    /** The backup folder name for right now, to the second. */
    static String stamp() {
        // Locale.ROOT keeps the digits ASCII on any device. The form is 8 digits, a dash and 6
        // digits, so names sort in time order, and two stamps in the same second are equal.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /** Where backups go by default, by the game's folder and title id. */
    static File backups(Game game) {
        return Prefs.backupsDir(new File(game.gameDir), game.titleId);
    }

    /** This game's backup folder inside the app's own storage. */
    static File appBackups(Context context, Game game) {
        return SaveZip.appBackups(AppStorage.root(context), game.titleId);
    }

    /**
     * Whether this game's backup must leave the app as a {@code .zip} the
     * person places somewhere, decided by {@link SaveZip#export} from the
     * backups folder, the app's storage, and whether the app may write there.
     */
    static boolean exports(Context context, Game game) {
        File dir = backups(game);
        // The folder's writability counts only when the app has all-files access.
        return SaveZip.export(dir, AppStorage.root(context),
                Environment.isExternalStorageManager() && SaveZip.writable(dir));
    }

    /** Where a backup ends up: the app's own backups folder when the backup is
     *  exported ({@link #exports}), else {@link #backups}. */
    static File target(Context context, Game game) {
        return exports(context, game) ? appBackups(context, game) : backups(game);
    }

    /** Where a backup goes, for the bubble that sets it up. */
    static String backupLine(Context context, Game game) {
        return exports(context, game)
                ? "As a .zip, to a place you pick"
                : "To " + backups(game);
    }

    /**
     * Re-checks, right before acting, that the save may be touched:
     * {@link UserSaves#ready}, access to a save outside the app's storage, no
     * other save operation on this game, and the game not running. Readiness
     * can change while a dialog sits open.
     */
    static boolean ready(MainActivity activity, Game game, String what) {
        // root may be null when there is no save location.
        File root = UserSaves.save(activity, game);
        if (!UserSaves.ready(activity, game, what)) {
            return false;
        }
        // Only a save outside the app's storage asks for access. A save inside it needs none.
        if (root != null && !CopyPlan.inApp(AppStorage.root(activity), root.getPath())
                && activity.needAccess()) {
            return false; // A save outside the app's storage needs access first.
        }
        if (busy(game.titleId)) {
            activity.error("A save backup or restore of " + game.name + " is still working.");
            return false;
        }
        if (gameRunning(activity, game)) {
            activity.error(game.name + " is running (it holds its save): stop it first "
                    + "(its in-game panel › Stop the game), then " + what + ". "
                    + "The game may be writing its save.");
            return false;
        }
        return true;
    }

    interface Work {
        Object run() throws IOException;
    }

    interface Done {
        void done(Object result, String error);
    }

    /**
     * Runs one store operation off the UI thread behind a working dialog that
     * cannot be canceled, then reports on the UI thread and refreshes the
     * saves. Does nothing if another operation on this game is running.
     */
    static void run(MainActivity activity, Game game, String working,
                    Work work, Done done) {
        // A second request for the same game returns silently with no dialog. ready normally
        // reports the busy state first.
        if (!take(game.titleId)) {
            return;
        }
        AlertDialog progress = new PadFocus.Builder(activity)
                .setMessage(working).setCancelable(false).show();
        // Every exception the work raises as IOException or RuntimeException ends up as an error
        // message; nothing is thrown on the UI thread.
        new Thread(() -> {
            Object result = null;
            String error = null;
            try {
                result = work.run();
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // These are effectively final copies for the UI-thread lambda.
            Object resultFinal = result;
            String errorFinal = error;
            activity.runOnUiThread(() -> {
                // The title is released here on the UI thread before done runs, so a follow-up
                // that calls ready from done does not see this operation as busy. This runs after
                // success or after any IOException or RuntimeException from the work.
                give(game.titleId);
                progress.dismiss();
                done.done(resultFinal, errorFinal);
                UserSaves.changed(activity, game);
            });
        }, "nx-save").start();
    }

    /** A save anyone could restore: at least one non-empty part. */
    private static boolean hasSave(File root) {
        for (File part : SaveStore.parts(root).values()) {
            String[] files = part.list();
            if (files != null && files.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backs the save up, under its lock, into {@link #backups}; when the backup
     * must leave the app ({@link #exports}), asks for a place for a .zip first.
     */
    static void backup(MainActivity activity, Game game) {
        if (!ready(activity, game, "back up")) {
            return;
        }
        File root = UserSaves.save(activity, game);
        if (!hasSave(root)) {
            activity.error(UserSaves.noSave(activity, game) + " yet: nothing to back up.");
            return;
        }
        // The pick result arrives later through documentResult and exportTo. That path checks
        // ready again, because the game may start meanwhile.
        if (exports(activity, game)) {
            // The backup becomes a .zip at a picked place; the pick comes back
            // through documentResult.
            pendingFor = game;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, UserSaves.zipName(activity, game, stamp()));
            Toast.makeText(activity, "Pick where the backup goes (a .zip)",
                    Toast.LENGTH_LONG).show();
            activity.startActivityForResult(create, CREATE_EXPORT);
            return;
        }
        File dest = backups(game);
        String label = UserSaves.saveOf(activity, game, "save");
        run(activity, game, "Backing up " + label + "…",
                () -> UserSaves.locked(activity, game, root,
                        () -> SaveStore.backup(root, dest, stamp())),
                (result, error) -> {
                    if (error != null) {
                        Ui.explain(activity, "No backup made", "The save could not be backed up."
                                        + " It was only read, never changed.", error + "\nSave: " + root)
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                    // locked passes the backup through as an Object, so the cast recovers it.
                    SaveStore.Backup backup = (SaveStore.Backup) result;
                    Ui.explain(activity, "Saves backed up",
                                    backup.files + " files, " + SaveStore.size(backup.bytes)
                                            + (backup.device ? ", with the device save" : "")
                                            + ", checked file by file. The app never deletes a backup.",
                                    backup.dir.getPath())
                            .setPositiveButton("OK", null).show();
                });
    }

    /**
     * Deletes the save data, after a checked backup of it, so the game starts
     * from the beginning. With several users, the device save they share stays.
     */
    static void delete(MainActivity activity, Game game) {
        if (!ready(activity, game, "delete the save")) {
            return;
        }
        File root = UserSaves.save(activity, game);
        // When the device part is kept, any file under root counts as a save. Otherwise at least
        // one non-empty part is needed, as for a backup.
        boolean device = root != null && UserSaves.several(activity, game)
                && SaveStore.hasFiles(SaveStore.device(root));
        if (root == null || (device ? !SaveStore.hasFiles(root) : !hasSave(root))) {
            activity.error(UserSaves.noSave(activity, game) + ": nothing to delete.");
            return;
        }
        // One stamp serves both the path shown in the dialog and the backup made later, so the
        // folder named in the message is the one that gets written.
        String when = stamp();
        File dest = target(activity, game); // same place a backup goes
        String whose = UserSaves.forWhom(activity, game);
        String gone = UserSaves.saveOf(activity, game, "save data");
        String message = (UserSaves.removed(activity, game)
                        ? "" : "The game starts from the beginning" + whose + " the next time. ")
                + "The save is backed up first (checked), so Restore saves can bring it "
                + "back. No backup is deleted." + UserSaves.deleteNote(activity, game)
                + (device ? " The game's device save, which every user shares, stays as "
                + "it is." : "")
                + "\n\nSave: " + root
                + "\nBackup of it: " + new File(dest, when);
        Ui.confirmDanger(activity, "Delete " + gone + "?", message, "Delete", () -> {
            // This checks again because the game may have started, or another operation begun,
            // while the confirm dialog was open.
            if (!ready(activity, game, "delete the save")) {
                return;
            }
            run(activity, game, "Backing up, then deleting "
                            + UserSaves.saveOf(activity, game, "save") + "…",
                    () -> UserSaves.locked(activity, game, root, () -> {
                        // The backup comes first: if it throws, nothing is deleted and the save
                        // stays whole.
                        SaveStore.Backup backup = SaveStore.backup(root, dest, when);
                        // The deletion runs while this SaveStore lock on root is held.
                        // try-with-resources releases it even when wipe throws.
                        try (SaveStore.Lock ignored = SaveStore.lock(root)) {
                            for (Map.Entry<String, File> part
                                    : SaveStore.parts(root).entrySet()) {
                                // With several users, the shared device part is skipped and keeps
                                // its files.
                                if (device && part.getKey().equals("device")) {
                                    continue;
                                }
                                File[] children = part.getValue().listFiles();
                                // A part that is not a readable folder has nothing to wipe.
                                if (children == null) {
                                    continue;
                                }
                                for (File child : children) {
                                    // Only the contents of each part are wiped. The part folders
                                    // themselves stay.
                                    wipe(child);
                                }
                            }
                        }
                        return backup;
                    }),
                    (result, error) -> {
                        if (error != null) {
                            // error is set only when the work threw, so result is null here. The
                            // wording therefore turns on whether the save still holds files, which
                            // is when the wipe got through and something failed later.
                            Ui.explain(activity, "Save not deleted", result == null && !hasSave(root)
                                            ? "The save is gone, but something went wrong"
                                            + " at the end."
                                            : "Something went wrong. What is left of the save"
                                            + " is as it was; if a backup was made it is"
                                            + " in Restore saves.",
                                            error + "\nSave: " + root)
                                    .setPositiveButton("OK", null).show();
                            return;
                        }
                        SaveStore.Backup backup = (SaveStore.Backup) result;
                        Ui.explain(activity, "Save data deleted", game.name
                                        + " starts from the beginning" + whose
                                        + ". The old save (" + backup.files + " files, "
                                        + SaveStore.size(backup.bytes) + ") is in "
                                        + "Restore saves.",
                                backup.dir.getPath()).setPositiveButton("OK", null).show();
                    });
        });
    }

    /** Deletes a tree, deepest first; a file that stays is an error. */
    private static void wipe(File file) throws IOException {
        // listFiles is null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                wipe(child);
            }
        }
        // A false delete is an error only when the file is still there. Something that vanished
        // meanwhile is fine.
        if (!file.delete() && file.exists()) {
            throw new IOException("could not delete " + file);
        }
    }

    /** The game a pending document pick is for. */
    private static Game pendingFor;

    /**
     * A backup's "save as…" got its zip file: backs the save up inside the app,
     * under the lock, writes that copy into the picked zip, and reads the zip
     * back to check it against the copy. The copy stays in the app.
     */
    private static void exportTo(MainActivity activity, Game game, Uri zip) {
        if (!ready(activity, game, "back up")) {
            return;
        }
        File root = UserSaves.save(activity, game);
        ContentResolver resolver = activity.getContentResolver();
        run(activity, game, "Backing up " + UserSaves.saveOf(activity, game, "save")
                        + "…",
                () -> {
                    // The app's own backup is whole and checked before the zip
                    // is written from it.
                    SaveStore.Backup inside = (SaveStore.Backup) UserSaves.locked(activity, game, root,
                            () -> SaveStore.backup(root, appBackups(activity, game),
                                    stamp()));
                    // Mode "wt" truncates, so picking an existing file replaces its old contents
                    // rather than leaving a longer tail behind.
                    try (OutputStream out = resolver.openOutputStream(zip, "wt")) {
                        if (out == null) {
                            throw new IOException(
                                    "the picked place gave nothing to write to");
                        }
                        SaveZip.write(inside.dir, out);
                    }
                    String problem;
                    // The zip is read back through the provider and compared with the in-app copy.
                    // Any mismatch fails the whole export.
                    try (InputStream in = resolver.openInputStream(zip)) {
                        if (in == null) {
                            throw new IOException("the zip cannot be read back");
                        }
                        problem = SaveZip.check(in, inside.dir);
                    }
                    if (problem != null) {
                        throw new IOException(
                                "the zip does not match the backup (" + problem + ")");
                    }
                    return inside;
                },
                (result, error) -> {
                    if (error != null) {
                        Ui.explain(activity, "Backup not exported",
                                        "The zip could not be written or did not check"
                                                + " out. The save was only read, never"
                                                + " changed.",
                                        error + "\nZip: " + zip)
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                    SaveStore.Backup inside = (SaveStore.Backup) result;
                    Ui.explain(activity, "Saves backed up",
                                    inside.files + " files, " + SaveStore.size(inside.bytes)
                                            + (inside.device ? ", with the device save" : "")
                                            + ", in the zip you picked, checked file by"
                                            + " file. Import save… brings it back. A copy"
                                            + " stays in the app (Restore saves lists it).",
                                    "Zip: " + zip + "\nIn the app: " + inside.dir)
                            .setPositiveButton("OK", null).show();
                });
    }

    /** Handles a document pick's result for a pending export or import;
     *  false when the request code is none of this class's. */
    static boolean documentResult(MainActivity activity, int request, Uri uri) {
        if (request != PICK_IMPORT_ZIP && request != PICK_IMPORT_DIR
                && request != CREATE_EXPORT) {
            return false;
        }
        // The pending game is cleared before use, so a pick result is acted on once. Any later
        // result for these codes finds no game.
        Game game = pendingFor;
        pendingFor = null;
        if (game == null) {
            // The request code is still claimed as handled, so the caller does not pass it
            // elsewhere.
            return true; // A pick with no game waiting for it.
        }
        if (request == CREATE_EXPORT) {
            exportTo(activity, game, uri);
        } else {
            stage(activity, game, uri, request == PICK_IMPORT_DIR);
        }
        return true;
    }

    /**
     * Phase one of an import: the picked source becomes app data — a zip is
     * unpacked ({@link SaveZip#unpack}), a folder pick is copied — into a
     * staging folder in the app's storage, its save root is found, and only
     * then is it {@link #confirm checked and confirmed}. Nothing outside the
     * app is written.
     */
    private static void stage(MainActivity activity, Game game, Uri source, boolean folder) {
        if (!ready(activity, game, "import")) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        File stagingRoot = new File(AppStorage.root(activity), "save-import");
        File staged = new File(stagingRoot, stamp());
        run(activity, game, "Reading the save…", () -> {
            // This runs on the worker, before anything is written, so leftovers of earlier
            // imports, finished or failed, are gone. staged sits inside stagingRoot and is created
            // after this.
            SaveStore.deleteTree(stagingRoot); // Clears what earlier imports left.
            if (folder) {
                // A folder pick lands in staged/<the tree's display name>, or staged/save when the
                // name is missing or unusable.
                copyTree(resolver, source, new File(staged,
                        name(resolver, DocumentsContract.buildDocumentUriUsingTree(source,
                                DocumentsContract.getTreeDocumentId(source)), "save")));
            } else {
                try (InputStream in = resolver.openInputStream(source)) {
                    if (in == null) {
                        throw new IOException("the zip cannot be opened");
                    }
                    SaveZip.unpack(in, staged);
                }
            }
            // The result handed to confirm is the save root found inside the staged copy.
            return SaveZip.importRoot(staged);
        }, (result, error) -> {
            if (error != null) {
                // A failed read removes only this staging folder. Nothing outside the app's
                // storage was written.
                SaveStore.deleteTree(staged);
                Ui.explain(activity, "Not imported", "That " + (folder ? "folder" : "zip")
                                + " could not be read as a save. Nothing was changed.",
                                error + "\n" + source)
                        .setPositiveButton("OK", null).show();
                return;
            }
            confirm(activity, game, (File) result, folder ? "the picked folder" : "the picked zip",
                    () -> SaveStore.deleteTree(staged));
        });
    }

    /** The picked document's own name, sanitized, for the copied folder. */
    private static String name(ContentResolver resolver, Uri document, String fallback) {
        try (Cursor row = resolver.query(document, new String[]{
                OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Either a null cursor, an empty one, or a name that safeName rejects falls back to
            // the given name.
            String named = (row != null && row.moveToFirst())
                    ? CopyPlan.safeName(row.getString(0)) : null;
            return named != null ? named : fallback;
        } catch (RuntimeException unknown) {
            return fallback;
        }
    }

    /**
     * Copies a picked folder's documents into a real folder: every name is
     * checked with {@link CopyPlan#safeName}, and caps on the file count and
     * the bytes make a runaway provider fail instead of writing forever.
     */
    private static void copyTree(ContentResolver resolver, Uri source, File into)
            throws IOException {
        // The budget array is shared by every level of the recursion. Index 0 counts files left
        // and index 1 counts bytes left; 4_294_967_296 is 2^32 bytes, or 4 GiB.
        copyTree(resolver, source, DocumentsContract.getTreeDocumentId(source), into,
                new long[]{100_000, 4_294_967_296L}); // Files, and bytes.
    }

    private static void copyTree(ContentResolver resolver, Uri source, String documentId,
                                 File into, long[] budget) throws IOException {
        // An existing folder is reused. Otherwise it is created with its parents.
        if (!into.isDirectory() && !into.mkdirs()) {
            throw new IOException("cannot make " + into);
        }
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor children = resolver.query(DocumentsContract
                .buildChildDocumentsUriUsingTree(source, documentId), columns, null, null,
                null)) {
            if (children == null) {
                throw new IOException("cannot list " + into.getName());
            }
            byte[] block = new byte[65536];
            while (children.moveToNext()) {
                // An unusable name fails the whole copy instead of skipping that file, so a staged
                // save is never silently missing a file.
                String safe = CopyPlan.safeName(children.getString(1));
                if (safe == null) {
                    throw new IOException("a file in " + into.getName()
                            + " has a name the app cannot use: " + children.getString(1));
                }
                File target = new File(into, safe);
                // A folder recurses with the same budget and the same source tree; its children
                // are listed by their own document id.
                if (DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(children.getString(2))) {
                    copyTree(resolver, source, children.getString(0), target, budget);
                    continue;
                }
                // The count drops before the check, so exactly 100000 files pass and the 100001st
                // throws. Folders do not count.
                if (--budget[0] < 0) {
                    throw new IOException("the folder has more than 100000 files: it is not a save");
                }
                Uri file = DocumentsContract.buildDocumentUriUsingTree(source,
                        children.getString(0));
                try (InputStream in = resolver.openInputStream(file);
                     OutputStream out = new FileOutputStream(target)) {
                    if (in == null) {
                        throw new IOException("cannot open " + safe);
                    }
                    // read returns -1 at the end; a 64 KiB block is reused for every file in this
                    // folder.
                    for (int read; (read = in.read(block)) > 0; ) {
                        budget[1] -= read;
                        // The check comes before the write, so the block that crosses the cap is
                        // never written and at most 4 GiB reach disk.
                        if (budget[1] < 0) {
                            throw new IOException("the folder holds more than 4 GiB: it is not a save");
                        }
                        out.write(block, 0, read);
                    }
                }
            }
        }
    }

    /** Phase two for one save, given wherever it came from — in-app backups,
     *  an imported zip, or a picked folder. {@code onExit}, if given, runs when
     *  the source is refused, when readiness fails at the confirm, or after the
     *  restore: the staging cleanup of an import. */
    private static void confirm(MainActivity activity, Game game, File root, String from,
                                Runnable onExit) {
        File save = UserSaves.save(activity, game);
        // A non-null result is the reason the source cannot be restored over this save.
        String problem = SaveStore.refuseSource(root, save);
        if (problem != null) {
            // A refused source is cleaned up here, because no restore will run to do it.
            if (onExit != null) {
                onExit.run();
            }
            activity.error("Not restored: " + problem + ".");
            return;
        }
        String when = stamp();
        File dest = target(activity, game);
        Ui.confirmDanger(activity, "Restore " + UserSaves.saveOf(activity, game, "save") + "?",
                UserSaves.yours(activity, game) + " is replaced with " + from + ". It is "
                        + "backed up first (checked), so Restore saves… can undo this. No "
                        + "backup is deleted." + UserSaves.restoreNote(activity, game, root)
                        + "\n\nSave: " + save
                        + "\nBackup of it: " + new File(dest, when + "-before-restore"),
                "Restore", () -> {
                    if (!ready(activity, game, "restore")) {
                        // Readiness can change while the dialog is open. A failed check still
                        // removes the staged import.
                        if (onExit != null) {
                            onExit.run();
                        }
                        return;
                    }
                    run(activity, game, "Restoring "
                                    + UserSaves.saveOf(activity, game, "save") + "…",
                            () -> UserSaves.locked(activity, game, save,
                                    () -> SaveStore.restore(root, save, dest, when)),
                            (result, error) -> {
                                // Cleanup runs first and on both outcomes, so a staged import is
                                // removed whether the restore worked or not.
                                if (onExit != null) {
                                    onExit.run();
                                }
                                if (error != null) {
                                    Ui.explain(activity, "Not restored", "The save is as it was"
                                                    + (SaveStore.pending(save)
                                                    ? ", but for a swap that finishes at the next"
                                                    + " backup, restore or game start" : "") + ".",
                                            error + "\nSave: " + save)
                                            .setPositiveButton("OK", null).show();
                                    return;
                                }
                                SaveStore.Restored restored = (SaveStore.Restored) result;
                                Toast.makeText(activity, "Restored " + restored.now.files
                                                        + " files (" + SaveStore.size(restored.now.bytes)
                                                        + (restored.parts.contains("device") ? ", with the device save" : "")
                                                        + ")" + (restored.before != null ? "; the old save is in "
                                                        + restored.before.dir : ""),
                                        Toast.LENGTH_LONG).show();
                            });
                });
    }

    /** The game's backups — from {@link #backups} when the app manages
     *  external storage, and from the app's own backups folder — in
     *  {@link UserSaves#order}, with a last entry to import a save. */
    static void restoreList(MainActivity activity, Game game) {
        if (!ready(activity, game, "restore")) {
            return;
        }
        List<SaveStore.Backup> backups = new ArrayList<>();
        // The default backups folder is listed only with all-files access.
        if (Environment.isExternalStorageManager()) {
            backups.addAll(SaveStore.list(backups(game)));
        }
        // When both are the same folder, it is listed only once.
        if (!SaveStore.same(appBackups(activity, game), backups(game))) {
            backups.addAll(SaveStore.list(appBackups(activity, game)));
        }
        backups.sort(UserSaves.order(activity, game));
        // There is one more label than backups. The last index is the import entry.
        String[] labels = new String[backups.size() + 1];
        for (int i = 0; i < backups.size(); i++) {
            SaveStore.Backup backup = backups.get(i);
            // An empty source marks a backup made by this app. Otherwise the label shows the
            // source's parent folder and name.
            boolean own = backup.source.isEmpty();
            labels[i] = UserSaves.label(activity, game, backup) + SaveStore.when(backup.name) + "\n"
                    + backup.files + " files, " + SaveStore.size(backup.bytes)
                    + (backup.device ? " (with the device save)" : "")
                    + (own ? "" : "\nfrom " + new File(backup.source).getParentFile().getName()
                    + "/" + new File(backup.source).getName());
        }
        labels[backups.size()] = "Import save… (a .zip or a folder)";

        PadFocus.Builder sheet = new PadFocus.Builder(activity);
        sheet.setTitle(backups.isEmpty()
                        ? "No backups of " + game.name + " here yet"
                        : "Restore " + UserSaves.saveOf(activity, game, "save") + " from")
                .setItems(labels, (dialog, which) -> {
                    // The last entry, at index backups.size(), starts an import instead of a
                    // restore.
                    if (which == backups.size()) {
                        importPick(activity, game);
                    } else {
                        confirm(activity, game, backups.get(which).dir,
                                SaveStore.when(backups.get(which).name), null);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /** Offers the two import sources, a .zip or a save folder, and starts the
     *  matching document pick; its result comes back through
     *  {@link #documentResult}. */
    static void importPick(MainActivity activity, Game game) {
        if (!ready(activity, game, "import")) {
            return;
        }
        new PadFocus.Builder(activity)
                .setTitle("Import " + UserSaves.saveOf(activity, game, "save") + " from")
                .setItems(new String[]{
                                "A .zip (from Back up saves, or a zipped save folder)",
                                "A save folder"},
                        (dialog, which) -> {
                            // pendingFor is set on either choice before the pick starts, so
                            // documentResult can find the game.
                            pendingFor = game;
                            if (which == 0) {
                                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_IMPORT_ZIP);
                            } else {
                                Toast.makeText(activity, "Pick the save folder (the one that "
                                                + "holds the save's files)", Toast.LENGTH_LONG).show();
                                activity.startActivityForResult(new Intent(
                                        Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_IMPORT_DIR);
                            }
                        })
                .setNegativeButton("Cancel", null).show();
    }

}
