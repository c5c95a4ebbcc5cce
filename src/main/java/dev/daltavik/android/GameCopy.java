/*
 * Copies a picked game into the games folder under app storage on a background thread. The game is
 * either a whole document tree or one .nup/.nsp document, and a modal dialog shows progress with a
 * Stop button. pickTree opens the folder picker; activityResult or copyNup then calls start. start
 * lists the source items and checks the name, an existing target and free space. It then streams
 * every item into the part path and renames that path to the final name. The static running flag
 * allows one copy at a time, and the activity gets either copied or error on the UI thread when
 * the work ends.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Copies a game folder or a single .nup/.nsp file into the app's storage, off the main thread.
 * The copy is written to a part path first and renamed into place only when complete. */
final class GameCopy {
    /**
     * Request code for the tree picker; activityResult matches requests against it, so other
     * request codes the activity uses must differ.
     */
    static final int PICK_TREE = 50;

    private GameCopy() { }

    /**
     * Volatile because the worker thread clears it while the UI thread reads it in start and
     * running().
     */
    private static volatile boolean running;

    static boolean running() { return running; }

    /**
     * One source document to copy: its content URI, its path relative to the copied folder with
     * "/" separators (empty for a single file), and its reported size, 0 when unknown.
     */
    private static final class Item {
        final Uri uri; final String rel; final long size;
        Item(Uri u, String r, long s) { uri = u; rel = r; size = s; }
    }

    /** Opens the folder picker. */
    static void pickTree(MainActivity a) {
        // The persistable flag is what lets activityResult keep the read grant on the chosen tree.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        a.startActivityForResult(i, PICK_TREE);
    }

    /** Copies a single picked file. */
    static void copyNup(MainActivity a, Uri u) {
        start(a, u, false);
    }

    /** Called from onActivityResult: true if the result was the tree picker. The read grant on
     * the tree is persisted before the copy starts. */
    static boolean activityResult(MainActivity a, int request, Intent data) {
        if (request != PICK_TREE) return false;
        Uri tree = data.getData();
        try {
            // A provider that offers no persistable grant throws here; the copy still goes ahead
            // on the grant it already has.
            a.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) { }
        start(a, tree, true);
        return true;
    }

    private static void start(MainActivity a, Uri root, boolean isTree) {
        // Only one copy at a time; this check and setting the flag below both happen before the
        // worker thread starts.
        if (running) { a.error("A copy is already running."); return; }
        ContentResolver cr = a.getContentResolver();
        File gamesDir = CopyPlan.games(AppStorage.root(a));
        TextView prog = Ui.small(a, "Reading the list of files…");
        prog.setTextSize(15);
        // One-element array so the Stop button lambda can set a flag the worker polls, once per
        // read buffer and once per listed child.
        boolean[] stop = {false};
        AlertDialog dlg = Ui.sheet(a, "Copy into the app", prog)
            .setNegativeButton("Stop", (d, w) -> stop[0] = true).setCancelable(false).show();
        // Keeps the screen on during the copy; the flag is cleared on the UI thread when the
        // worker ends, even if the activity was destroyed.
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        running = true;
        new Thread(() -> {
            // ok is the copied game on success, null on failure with why.
            File ok = null; String why = null;
            // The part path, deleted again when the copy fails.
            File part = null;
            try {
                List<Item> items = new ArrayList<>();
                String name;
                if (isTree) {
                    String docId = DocumentsContract.getTreeDocumentId(root);
                    name = CopyPlan.safeName(displayName(cr, DocumentsContract.buildDocumentUriUsingTree(root, docId)));
                    if (name == null) throw new IOException("the folder has no name the app can use");
                    // Collects every file under the tree depth-first before anything is written,
                    // so the total size is known for the space check and the percentage.
                    list(cr, root, docId, "", items, stop);
                } else {
                    name = CopyPlan.safeName(displayName(cr, root));
                    if (name == null) throw new IOException("the file has no name the app can use");
                    // A single file must carry a package extension; a folder is taken as it is.
                    if (Nup.extOf(name) == null) throw new IOException(
                        name + " is not a .nup or .nsp file (its name must end in \".nup\" or \".nsp\", lower case)");
                    items.add(new Item(root, "", size(cr, root)));
                }
                File target = new File(gamesDir, name);
                File next = CopyPlan.partOf(target);
                // part is set before the existence and space checks, so any later failure also
                // removes a leftover part path of this name.
                part = next;
                if (target.exists()) throw new IOException(
                    "a copy named " + name + " is already in the app (" + target +
                    "): remove that game with its copy first, or pick it there");
                // Example: files of 2, 0 and 5 GiB give 7 GiB; a negative reported size counts as
                // zero.
                long total = 0; for (Item it : items) total += Math.max(0, it.size);
                if (!gamesDir.isDirectory() && !gamesDir.mkdirs()) throw new IOException("cannot make " + gamesDir);
                // fits returns null when total fits in the usable space, otherwise the message
                // that is thrown.
                String room = CopyPlan.fits(total, gamesDir.getUsableSpace());
                if (room != null) throw new IOException(room);
                // Clears a part path left by an earlier run, so stale files do not end up inside
                // this copy.
                deleteTree(next);
                // One 1 MiB read buffer is reused for all items.
                byte[] buf = new byte[1 << 20];
                long done = 0, shown = 0;
                for (Item it : items) {
                    // A single file is copied to the part path itself; a tree's files go inside it.
                    File out = isTree ? new File(next, it.rel) : next;
                    File par = out.getParentFile();
                    if (par != null && !par.isDirectory() && !par.mkdirs()) throw new IOException("cannot make " + par);
                    try (InputStream in = cr.openInputStream(it.uri);
                         OutputStream os = new FileOutputStream(out)) {
                        if (in == null) throw new IOException("cannot open " + it.rel);
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (stop[0]) throw new IOException("stopped");
                            os.write(buf, 0, n);
                            done += n;
                            // Progress is posted only after more than 64 MiB since the last post,
                            // so a 10 GiB copy posts about 160 times rather than once per buffer.
                            if (done - shown > (64 << 20)) {
                                String p = progress(name, done, total, it.rel);
                                a.runOnUiThread(() -> prog.setText(p));
                                shown = done;
                            }
                        }
                    }
                }
                // The game gets its final name only after every item is written; until then it
                // exists only as the part path.
                if (!next.renameTo(target)) throw new IOException("cannot rename " + next + " to " + target);
                // The game is in place from here on, even if remembering its origin fails.
                ok = target;
                // Remembers where the copy came from.
                Prefs.of(a).edit().putString("copied_from_" + target.getName(), root.toString()).commit();
            } catch (IOException | RuntimeException e) {
                // Stop, listing, naming, space and I/O failures all end here with their message as
                // the reason; RuntimeException is caught too, so the UI always gets an answer.
                why = e.getMessage();
                if (part != null) deleteTree(part);
            } finally { running = false; }
            // Effectively final copies that the UI lambda can capture.
            File result = ok; String fail = why;
            a.runOnUiThread(() -> {
                a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // When the activity is already destroyed, the dialog is not touched and the result
                // is dropped.
                if (a.isDestroyed()) return;
                dlg.dismiss();
                if (result != null) a.copied(result); else a.error("Not copied: " + fail + ". Nothing of the copy is kept.");
            });
        }, "game-copy").start();
    }

    private static String progress(String name, long done, long total, String file) {
        // Example: 3 GiB done of 12 GiB gives 25; a total of 0 shows 0 %. done * 100 is computed
        // in long.
        int pct = total > 0 ? (int) (done * 100 / total) : 0;
        return "Copying " + name + ": " + CopyPlan.gib(done) + " of " + CopyPlan.gib(total) + " GiB (" + pct + " %)\n"
            + file + "\n\nKeep the app open. The copy goes to the app's own storage, so it needs no All files access.";
    }

    /**
     * Adds every non-folder document below docId to out and recurses into folders. folder is the
     * relative path so far, "" at the top, and children are joined to it with "/". Folders add no
     * item themselves, so empty folders are not recreated.
     */
    private static void list(ContentResolver cr, Uri tree, String docId, String folder, List<Item> out, boolean[] stop) throws IOException {
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (Cursor c = cr.query(kids, new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            // A folder that cannot be listed or a name that cannot be used fails the whole copy.
            if (c == null) throw new IOException("cannot list " + (folder.isEmpty() ? "the folder" : folder));
            while (c.moveToNext()) {
                if (stop[0]) throw new IOException("stopped");
                String id = c.getString(0);
                String child = CopyPlan.safeName(c.getString(1));
                String mime = c.getString(2);
                if (child == null) throw new IOException(
                    "a file in " + (folder.isEmpty() ? "the folder" : folder) +
                    " has a name the app cannot use: " + c.getString(1));
                child = folder.isEmpty() ? child : folder + "/" + child;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    list(cr, tree, id, child, out, stop);
                    continue;
                }
                // A null size column becomes 0, which only affects the progress display and the
                // space check.
                out.add(new Item(DocumentsContract.buildDocumentUriUsingTree(tree, id), child,
                    c.isNull(3) ? 0 : c.getLong(3)));
            }
        }
    }

    /**
     * The document's display name, or null when the query gives no cursor or no row.
     */
    private static String displayName(ContentResolver cr, Uri u) {
        try (Cursor c = cr.query(u, new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Same query pattern for the size: no cursor, no row or a null column gives 0.
     */
    private static long size(ContentResolver cr, Uri u) {
        try (Cursor c = cr.query(u, new String[] { DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    /** Deletes a copy only if it is a copy inside the app's storage. */
    static boolean deleteCopy(Context c, File dir) {
        // Refuses any path that CopyPlan.isCopy rejects for app storage; returns true only when
        // dir no longer exists afterwards.
        if (!CopyPlan.isCopy(AppStorage.root(c), dir.getPath())) return false;
        deleteTree(dir);
        return !dir.exists();
    }

    private static void deleteTree(File f) {
        // Children go first because File.delete fails on a non-empty directory; failed deletes are
        // not reported here.
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteTree(k); }
        f.delete();
    }
}
