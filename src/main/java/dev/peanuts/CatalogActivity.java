/*
 * Installs, updates and removes dual-screen companions, either from a downloaded catalog matched
 * against the user's game list or from a local zip file chosen through the system picker. Opened
 * with EXTRA_TITLE, it skips the catalog and goes straight to the picker, and finishes once that
 * file flow ends; otherwise each flow ends by loading the catalog again. Copying, installing,
 * fetching and removing run on background threads. Their results come back through the main-thread
 * Handler, where each callback checks that the activity is still alive before touching views. The
 * games and items lists are replaced only on the main thread, and render rebuilds every row from
 * them.
 */
package dev.peanuts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.ui.CompanionVersions;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CatalogActivity extends Activity {

    // The title whose companion file is to be picked; without it the catalog is shown.
    public static final String EXTRA_TITLE = "dev.peanuts.companion_title";

    /**
     * Request code that onActivityResult uses to recognise the picker's answer; results for any
     * other code are ignored there.
     */
    private static final int REQ_FILE = 1;
    private static final String[] ZIP_TYPES = {
            "application/zip", "application/x-zip-compressed",
            "application/x-zip", "application/octet-stream" };

    private LinearLayout list;
    private TextView status;
    /**
     * Both lists start empty, so render has nothing to draw until go delivers the loaded lists.
     */
    private List<Games.Entry> games = new ArrayList<>();
    private List<Catalog.Item> items = new ArrayList<>();
    /**
     * Background threads post their results here so that views are changed only on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Set when the activity was opened for a specific title: the catalog is not loaded and
    // the file picker opens instead.
    private String forTitle;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(PUi.col(this, R.color.bn_bg));
        setContentView(host);
        LinearLayout page = PUi.page(this, host, 640);

        page.addView(PUi.header(this, PUi.back(this, v -> finish()), "Dual-screen companions",
                PUi.button(this, "Refresh", PUi.Kind.TONAL, v -> load())));

        LinearLayout grp = PUi.add(page, PUi.listCard(this), 12);
        PUi.Setting s = new PUi.Setting(this, "", "Install from file", v -> pickFile())
                .value("A .dsmod.zip on this device. No internet needed.");
        s.chevron(this);
        Icons.tile((TextView) s.view.getChildAt(0), "pack-in");
        grp.addView(s.view);

        status = PUi.small(this, ""); PUi.add(page, status, 12);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        PUi.add(page, list, 8);

        forTitle = getIntent().getStringExtra(EXTRA_TITLE);
        // Without a title, the catalog loads at once. With one, the catalog is never fetched.
        if (forTitle == null) { load(); return; }
        status.setText("Pick the companion's .dsmod.zip file.");
        // Only on first creation, not when the activity is restored.
        if (saved == null) pickFile();
    }

    // Lets the user choose a zip file through the system document picker.
    private void pickFile() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // the returned uri is later copied from.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, ZIP_TYPES);
        try { startActivityForResult(it, REQ_FILE); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "This device has no file picker.", Toast.LENGTH_LONG).show();
            // When the activity was opened for one title, nothing else can happen here, so it
            // closes.
            if (forTitle != null) finish();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_FILE) return;
        // A cancelled picker or a result without data leaves uri null.
        Uri uri = res == Activity.RESULT_OK && data != null ? data.getData() : null;
        // Cancelling ends a title-specific visit; in catalog mode the screen stays as it is.
        if (uri == null) { if (forTitle != null) finish(); return; }
        status.setText("Reading the file…");
        // Reading the uri's name and copying its contents into a temporary file both happen off
        // the main thread; the outcome is handed back through ui.
        new Thread(() -> {
            String name = CompanionImport.displayName(this, uri);
            File temp = null; String err = null;
            try { temp = CompanionImport.copy(this, uri); }
            catch (IOException e) { err = "The file could not be read: " + e.getMessage(); }
            final File file = temp; final String copied = err;
            ui.post(() -> {
                // If the activity went away meanwhile, the temporary copy is deleted so it is not
                // left behind.
                if (isFinishing() || isDestroyed()) { if (file != null) file.delete(); return; }
                if (copied != null) fileDone("Not installed", copied, false);
                else installFile(file, name, false);
            });
        }, "peanuts-companion-file").start();
    }

    // Installs a companion file the user chose.
    private void installFile(File file, String name, boolean acceptOlder) {
        // Runs CompanionImport.install on a worker thread. acceptOlder is false on the first try
        // and true only after the user agrees in the older-version dialog, which calls this method
        // again with the same file.
        status.setText("Installing from the file…");
        new Thread(() -> {
            CompanionImport.Done done = null; String err = null, older = null;
            try {
                // Progress is shown as a percentage when total is known, e.g. d 30 of total 120
                // gives 30*100/120 = 25 %, and as a file count when total is 0.
                done = CompanionImport.install(this, file, name, forTitle, acceptOlder,
                        (phase, d, total) -> ui.post(() -> status.setText(
                                "Installing from the file… " + (total > 0 ? (d * 100 / total) + " %"
                                                                          : d + " files"))));
            } catch (CompanionFile.Refused e) {
                // An older build is asked about, not installed silently.
                if ("older".equals(e.code)) older = e.getMessage(); else err = e.getMessage();
            } catch (IOException | RuntimeException e) {
                // Some exceptions carry no message, so the exception's own string is shown
                // instead.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // The copy is kept only while the user is asked about an older version.
            if (older == null) file.delete();
            final String askOlder = older, result = err; final CompanionImport.Done fin = done;
            ui.post(() -> {
                // The kept copy is deleted here too, because no dialog will ask about it;
                // File.delete on an already removed file just returns false.
                if (isFinishing() || isDestroyed()) { file.delete(); return; }
                // The dialog keeps the temporary file alive. Install older retries with
                // acceptOlder true, while Cancel or backing out deletes the file and ends the flow
                // without a message.
                if (askOlder != null) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Install an older version?")
                            .setMessage(askOlder + " Install it anyway? The installed "
                                    + "version stays on this device, and Versions can switch "
                                    + "back to it.")
                            .setPositiveButton("Install older",
                                    (dlg, w) -> installFile(file, name, true))
                            .setNegativeButton("Cancel", (dlg, w) -> {
                                file.delete(); fileDone(null, null, false); })
                            .setOnCancelListener(dlg -> {
                                file.delete(); fileDone(null, null, false); })
                            .show();
                    return;
                }
                if (result != null) { fileDone("Not installed", result, false); return; }
                // fin holds install's return value here, since neither exception path was taken;
                // the heading depends on whether the install changed anything.
                fileDone(fin.result.changed() ? "Companion installed" : "Already installed",
                        fin.message(), true);
            });
        }, "peanuts-companion-file").start();
    }

    // One end to the file flow, however it resolved. Opened with a title, the activity
    // finishes; otherwise the catalog is loaded again.
    private void fileDone(String heading, String message, boolean changed) {
        // A null heading means the user cancelled, so the activity leaves or reloads without
        // showing a dialog.
        status.setText("");
        if (heading == null) { if (forTitle != null) finish(); else load(); return; }
        if (changed) Feel.accepted(this); else Feel.refused(this);
        // The exit is tied to dismissal, so it runs whether the user taps OK or backs out of the
        // dialog.
        new android.app.AlertDialog.Builder(this)
                .setTitle(heading).setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> { if (forTitle != null) finish(); else load(); })
                .show();
    }

    private void load() {
        status.setText("Loading the catalog…");
        // Rows are cleared before the background load, so only the status line shows while it
        // runs.
        list.removeAllViews();
        new Thread(this::go, "peanuts-catalog").start();
    }

    /**
     * Runs on the peanuts-catalog thread. It reads the local game list, fetches the catalog and
     * hands both to the main thread. A failed fetch leaves an empty catalog, so the user's games
     * still render, without catalog matches.
     */
    private void go() {
        List<Games.Entry> g = Games.load(this);
        List<Catalog.Item> c; String err = null;
        try { c = Catalog.fetch(); } catch (Exception e) { c = new ArrayList<>(); err = e.toString(); }
        final String fail = err;
        final List<Catalog.Item> C = c;
        ui.post(() -> {
            // Both fields are assigned together, on the main thread, right before render reads
            // them.
            games = g; items = C;
            // For example, 5 items and 1 game join "5 dual-screen companions in the catalog" with
            // "1 game in your list".
            status.setText(fail != null
                    ? "The catalog could not be loaded. Check the connection, then open it again."
                    : PUi.joined(C.size() + " dual-screen companions in the catalog",
                             g.size() + (g.size() == 1 ? " game" : " games") + " in your list"));
            render();
        });
    }

    /**
     * Builds two sections. The first pairs each of the user's games with catalog items of the same
     * title id, compared ignoring case; the second holds the catalog items no game matched. left
     * starts as a copy of items and loses each matched item, so no item appears in both sections.
     */
    private void render() {
        list.removeAllViews();
        List<Catalog.Item> left = new ArrayList<>(items);
        if (!games.isEmpty()) {
            PUi.add(list, PUi.section(this, "Your games"), 0);
            LinearLayout grp = PUi.add(list, PUi.listCard(this), 8);
            for (Games.Entry entry : games) {
                Catalog.Item item = null;
                for (Catalog.Item it : items)
                    if (it.titleId.equalsIgnoreCase(entry.titleId)) { left.remove(it); item = it; }
                grp.addView(row(entry, item));
            }
        }
        if (!left.isEmpty()) {
            // The spacing above is 0 when this is the first section and 24 when it follows Your
            // games.
            PUi.add(list, PUi.section(this, "For games you have not added yet"), games.isEmpty() ? 0 : 24);
            LinearLayout grp = PUi.add(list, PUi.listCard(this), 8);
            for (Catalog.Item it : left) grp.addView(row(null, it));
        }
        // Shown only when both lists are empty; with games but no catalog, the games section
        // appears alone.
        if (games.isEmpty() && items.isEmpty()) PUi.add(list, PUi.body(this, "Nothing to show."), 0);
    }

    /**
     * Builds one row, with entry or item null but not both: a listed game without a catalog item,
     * or a catalog item for a game not in the list. Actions are offered only when both exist and
     * the game has a companion root.
     */
    private LinearLayout row(Games.Entry entry, Catalog.Item item) {
        String title = entry != null ? entry.name : item.gameName;
        File root = entry != null ? entry.companionRoot() : null;
        String installed = root != null && item != null
                ? Installer.installedVersion(root, item.packageName) : null;
        // A listed game with no companion root cannot take a companion yet, so its row says so.
        String hint = entry != null && root == null ? "build the game first" : null;

        CharSequence sub;
        // With nothing installed, the row shows the catalog version and the size in whole KB, e.g.
        // size 153600 gives 150 KB. Otherwise the installed version is compared with the catalog
        // version by exact string equality.
        if (item == null) sub = PUi.joined("No dual-screen companion for this game yet", hint);
        else if (installed == null)
            sub = PUi.joined(item.version, String.format(Locale.US, "%.0f KB", item.size / 1024.0),
                    hint);
        else sub = installed.equals(item.version)
                ? PUi.joined("installed " + installed, "up to date", hint)
                : PUi.joined("installed " + installed, "update " + item.version, hint);

        // Final copies let the click lambdas capture these values.
        final File root0 = root; final Catalog.Item item0 = item;
        boolean tappable = item != null && root0 != null;

        // Tapping opens CompanionVersions for this title and hands it render to call back.
        PUi.Setting s = new PUi.Setting(this, "", title,
                tappable ? v -> CompanionVersions.open(this, item0.titleId, this::render) : null)
                .value(sub);
        Icons.tile((TextView) s.view.getChildAt(0), "companion");
        if (tappable) s.chevron(this);
        if (item != null && root0 != null) {
            // The button reads Install when nothing is installed, Remove in the danger style when
            // the installed version equals the catalog's, and Update otherwise.
            Button op = PUi.button(this, installed == null ? "Install"
                    : installed.equals(item.version) ? "Remove" : "Update",
                    installed != null && installed.equals(item.version) ? PUi.Kind.DANGER : PUi.Kind.TONAL, null);
            op.setOnClickListener(v -> {
                // The action is chosen by the button's label at click time, which was set when the
                // row was built.
                if ("Remove".contentEquals(op.getText())) {
                    // Removal runs only after confirmation, on its own thread, and the rows are
                    // redrawn afterwards so the button matches the new state.
                    PUi.confirmDanger(this, "Remove the companion?",
                            title + "'s dual-screen companion is deleted from this device. The "
                                    + "game and its saves stay.", "Remove", () ->
                            new Thread(() -> {
                                String err = null;
                                try { Installer.remove(root0, item0.packageName, this); }
                                catch (IOException | RuntimeException e) {
                                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                                }
                                final String done = err;
                                ui.post(() -> {
                                    if (isFinishing() || isDestroyed()) return;
                                    Toast.makeText(this, done == null ? "Removed"
                                            : "Remove failed: " + done, done == null
                                            ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                                    render();
                                });
                            }, "peanuts-companion-remove").start());
                    return;
                }
                // The button is disabled so a second tap cannot start a parallel install; the
                // render after the install builds a fresh button.
                op.setEnabled(false);
                install(item0, root0);
            });
            s.view.addView(op);
        }
        return s.view;
    }

    /**
     * Creates the companion root if needed and runs Installer.install off the main thread, posting
     * each phase's progress, e.g. d 3 of total 4 shows 75 %. Any exception, including a root that
     * cannot be created, becomes the message of an Install failed dialog.
     */
    private void install(Catalog.Item item, File root) {
        status.setText("Installing " + item.packageName + " " + item.version + "…");
        new Thread(() -> {
            String err = null;
            try {
                if (!root.isDirectory() && !root.mkdirs())
                    throw new IOException("cannot create " + root);
                Installer.install(item, root, getCacheDir(),
                        (phase, d, total) -> ui.post(() -> status.setText(
                                phase + " " + (total > 0 ? (d * 100 / total) + " %" : d + " files"))),
                        null, this);
            } catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
            final String done = err;
            ui.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (done == null) {
                    status.setText("Installed " + item.packageName + " " + item.version
                            + " into " + root);
                    Toast.makeText(this, "Start the game to use it", Toast.LENGTH_LONG).show();
                } else {
                    new android.app.AlertDialog.Builder(this).setTitle("Install failed")
                            .setMessage(done).setPositiveButton("OK", null).show();
                }
                // Redraws after success and after failure, so each row's installed version is
                // looked up again.
                render();
            });
        }, "peanuts-install").start();
    }
}
