/*
 * Lets a person bring cheats or a mod into the game the cheats page shows, and save a kept source
 * out as a zip. `add` opens a sheet whose two rows start the system file or folder picker, and the
 * activity's reply must be passed to `result`, which reads the pick with `CheatPick.read` on a
 * worker thread and then calls `decide` on the UI thread. `decide` hands a mod to `ModsSection`,
 * refuses with a message, or shows a summary whose confirm button runs `take` to write each source
 * into the game's cheat folder. The static fields `waiting` and `saving` carry state from starting
 * a picker to its reply, so one pick and one save are expected at a time.
 */
package dev.peanuts.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.CheatsBridge;
import dev.daltavik.android.R;
import dev.peanuts.settings.ModsSection;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Add cheats or a mod to the open game: pick a folder, a `.zip`, or a `.txt`; read what is
 *  there; and either keep the cheats or set out what was refused and why. Cheats are kept in
 *  the app's storage; a mod goes to {@link ModsSection}. The read runs on a worker thread. */
public final class CheatImportUi {

    /** Request / result codes for the two ways to bring cheats or a mod in. */
    public static final int REQ_FILE = 96, REQ_FOLDER = 97;

    // Set while a pick this class asked for is pending.
    private static boolean waiting;
    // The id of the source to save as a `ZIP`, held until the person picks a file.
    private static String saving;
    /**
     * Its own code, kept apart from 96 and 97, so `result` can tell a save apart from a pick.
     */
    private static final int REQ_SAVE = 93;

    /**
     * All members are static, so the class is never made.
     */
    private CheatImportUi() {}

    /** The sheet that opens the pick: a file or a folder, like a mod's. */
    public static void add(Activity activity, String tid) {
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // The row's handler closes this dialog, and `AlertDialog` has no reference to itself.
        final AlertDialog[] dialog = new AlertDialog[1];
        PUi.add(sheet, PUi.body(activity,
                "Cheats or a mod for this game, from this device. Peanuts never downloads any."), 0);
        // `dialog[0]` is still null while this row is built, but it is set before `show`, and a
        // tap can only come after that.
        PUi.Setting file = new PUi.Setting(activity, "", "A file", Feel.row(v -> {
            dialog[0].dismiss();
            pick(activity, false);
        })).value("A .zip or a .txt").chevron(activity);
        // Treats the setting view's first child as the `TextView` that shows the row's icon.
        Icons.tile((TextView) file.view.getChildAt(0), "list");
        PUi.add(sheet, file.view, 12);
        PUi.Setting folder = new PUi.Setting(activity, "", "A folder", Feel.row(v -> {
            dialog[0].dismiss();
            pick(activity, true);
        })).value("With Atmosphère, Eden or Ryujinx folders, or a mod's").chevron(activity);
        Icons.tile((TextView) folder.view.getChildAt(0), "folder");
        PUi.add(sheet, folder.view, 4);

        // The holder is filled here, before `show`, so both row handlers find a dialog to dismiss.
        dialog[0] = PUi.sheet(activity, "Add cheats or mods", sheet)
                .setNegativeButton("Cancel", null).create();
        Feel.dialog(dialog[0]);
        dialog[0].show();
    }

    private static void pick(Activity activity, boolean folder) {
        // Never crash on a missing picker.
        final Intent intent;
        // A folder comes back as a document tree. A file is any type, narrowed by the MIME list;
        // generic binary is on the list so zips or text files a provider labels that way still
        // appear.
        if (folder) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/x-zip-compressed",
                            "text/plain", "application/octet-stream"});
        }
        // Only a hint for where the picker opens: the root of the device's primary shared storage.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        try {
            // Set before the picker starts so `result` accepts the reply that comes back for this
            // request.
            waiting = true;
            activity.startActivityForResult(intent, folder ? REQ_FOLDER : REQ_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "This device has no file picker.", Toast.LENGTH_LONG).show();
        }
    }

    /** Save a source as a `ZIP`: name a file, and it is written there. */
    static void saveZip(Activity activity, CheatSources.Source source) {
        // Only the id is held, so `save` looks the source up again in the shown game's folder once
        // the file is named.
        saving = source.id;
        // The suggested name has path, wildcard, quote, angle-bracket, pipe and control characters
        // turned into "-"; for example "Mods: v1/2" is offered as "Mods- v1-2.zip".
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, source.name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-") + ".zip");
        try {
            activity.startActivityForResult(intent, REQ_SAVE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "This device has no file picker.", Toast.LENGTH_LONG).show();
        }
    }

    /** Write the chosen source to the file that was asked for. Off the UI thread. */
    private static void save(Activity activity, Uri target) {
        // The lookup uses the game shown now, so a source from a game no longer shown, or one
        // removed meanwhile, gives null and the save is refused.
        CheatsPage.Game g = CheatsPage.shown();
        Context app = activity.getApplicationContext();
        CheatSources.Source source = g != null && saving != null
                ? CheatSources.find(CheatsBridge.folder(activity, g.titleId), saving) : null;
        // Cleared before the check so the same id is never used by a later reply.
        saving = null;
        if (source == null) {
            Toast.makeText(activity, "Not saved. Open the game's Mods & Cheats again and save once more.", Toast.LENGTH_LONG).show();
            return;
        }
        final CheatSources.Source s = source;
        // The worker thread uses the application context, and the toast is posted to the main
        // looper because it must be made on a thread with a looper.
        new Thread(() -> {
            // The archive is made in memory, then written in one piece.
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            String said;
            try {
                // The whole archive is built in `out` first, so a failed export writes nothing to
                // the chosen file.
                int files = CheatSources.exportSource(out, g.titleId, s);
                // Mode "wt" truncates, so an existing file that was longer keeps none of its old
                // bytes past the new end.
                try (java.io.OutputStream dest = app.getContentResolver()
                        .openOutputStream(target, "wt")) {
                    if (dest == null) throw new java.io.IOException("the folder took no file");
                    out.writeTo(dest);
                }
                said = "Saved " + CheatsPage.count(files, "file") + " of " + s.name + ".";
            } catch (java.io.IOException | RuntimeException e) {
                Log.w("peanuts", "cheats: save a source: " + e);
                said = "Not saved: the file could not be written. " + s.name + " is as it was.";
            }
            final String result = said;
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(app, result, Toast.LENGTH_LONG).show());
        }, "peanuts-cheats-save").start();
    }

    /** The file or folder came back: read it off the UI thread, then ask. */
    public static boolean result(Activity a, int req, int res, Intent d) {
        // A save reply is always claimed; a cancelled save writes nothing and leaves `saving` as
        // it was until the next save sets it.
        if (req == REQ_SAVE) {
            if (res == Activity.RESULT_OK && d != null && d.getData() != null) save(a, d.getData());
            return true;
        }
        // Returns false for other codes, or when this class started no pick, so the caller can
        // pass the reply on.
        if (req != REQ_FILE && req != REQ_FOLDER || !waiting) return false;
        waiting = false;
        // A cancelled pick, or one with no URI, is claimed and nothing is shown.
        if (res != Activity.RESULT_OK || d == null || d.getData() == null) return true;
        CheatsPage.Game g = CheatsPage.shown();
        // The page may have been closed while the picker was open.
        if (g == null) {
            Toast.makeText(a, "Open the game's Mods & Cheats again to add them.", Toast.LENGTH_LONG).show();
            return true;
        }

        // The callback runs on the UI thread after the spinner closes, and only while the activity
        // is alive.
        final Uri pick = d.getData();
        final boolean folder = req == REQ_FOLDER;
        // One read routine for cheats and a mod alike.
        CheatPick.read(a, pick, folder, g.titleId,
                CheatsBridge.builds(g.titleId, g.packDir), "Add cheats or mods", r -> {
            if (r.error != null) {
                Feel.refused(a);
                message(a, "Not added", r.error);
                return;
            }
            // "it" stands in for the name in messages when the read found none.
            decide(a, g, r.found, r.name != null ? r.name : "it", r.from, pick, r.display, folder);
        });
        return true;
    }

    /** Keep the cheats, or say what was kept out and why. */
    static void decide(Activity a, CheatsPage.Game g, CheatImport.Found f,
                       String from, String fromKind, Uri pick, String name, boolean folder) {
        // The build the game was made from.
        String built = CheatsBridge.builds(g.titleId, g.packDir).stream()
                .findFirst().orElse(null);
        // `built` is the first build the stream yields; with no known build it is null, and
        // messages then say "your version".
        String version = built != null ? CheatsBridge.version(g.titleId, built) : null;
        String ours = version != null ? version : "your version";
        // The word used in messages: "folder", "zip", else "file".
        String source = folder ? "folder" : ("zip".equals(fromKind) ? "zip" : "file");

        // A mod is not cheats: it goes to the mods section for an install.
        if (f.mod) {
            // The mod check runs before the build check, so a mod installs even with no known
            // build; if `showMods` fails, `installPicked` is not called and the same toast is
            // shown.
            if (!CheatsPage.showMods() || !ModsSection.installPicked(a, pick, name, folder)) {
                Toast.makeText(a, "Open the game's Mods & Cheats again to install the mod.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Cheats need a build to be sorted into, so nothing is added until one is known.
        if (built == null) {
            message(a, "Build the game first",
                    "Cheats are made for one build of the game, and this game's build is not"
                            + " known yet. Prepare the game, then add them.");
            return;
        }
        File folderDir = CheatsBridge.folder(a, g.titleId);

        // The branches go in order: cheats for this build, then other builds only, then another
        // title, then files naming no build, then nothing found.
        if (!f.forGame.isEmpty()) {
            // A single file that matches a kept source is not added again.
            for (CheatImport.Hit h : f.forGame) {
                // `sameAs` compares build and text against sources already in the game's folder.
                CheatSources.Source existing = CheatSources.sameAs(folderDir, h.bid, h.text);
                // Only a pick with exactly one hit for this game is refused as a duplicate; with
                // several hits, ones matching kept sources are still added.
                if (existing != null && f.forGame.size() == 1) {
                    message(a, "Added already", existing.name
                            + " has the same cheats. Nothing was added.");
                    return;
                }
            }
            // The same total names the confirm button and the toast in `take`.
            int total = f.cheats();
            List<String[]> pts = new ArrayList<>();
            pts.add(new String[]{"check", CheatsPage.count(total, "cheat") + " for your version",
                    "Build " + CheatsPage.shortBuild(built) + ", the one your game was built from."
                            + (f.groups() > 0 ? " " + CheatsPage.count(f.groups(), "group") + "." : "")});
            if (f.unsupported() > 0) pts.add(new String[]{"info",
                    f.unsupported() + " more " + (f.unsupported() == 1 ? "is" : "are") + " not supported",
                    "They use a part of the cheat format Peanuts does not run. They are listed and stay off."});
            if (f.restores()) pts.add(new String[]{"info", "Restore Code is left out",
                    "Peanuts puts the original code back by itself when you turn a cheat off."});
            if (!f.otherVersion.isEmpty()) pts.add(new String[]{"info",
                    CheatsPage.count(f.otherVersion.size(), "file") + " for another version",
                    "Kept with them: they work when the game is that version."});
            // The hint is shown only for zip picks, not for folders or single files.
            if (!folder && "zip".equals(fromKind)) pts.add(new String[]{"info", "No mods in this zip",
                    "Mods go in the same way: a zip with romfs or exefs folders."});
            // `stillShown` is checked again when the button is pressed, since the page may have
            // moved to another game while the dialog was open.
            dialog(a, "Add cheats", "From " + from + " for " + g.name
                            + (version != null ? " " + version : "") + ".", pts,
                    "Cancel", null, "Add " + CheatsPage.count(total, "cheat"),
                    () -> { if (stillShown(g)) take(a, f, fromKind, total); });
        } else if (!f.otherVersion.isEmpty()) {
            // Builds are listed by their short form, and a short form already listed is not added
            // again.
            List<String> builds = new ArrayList<>();
            int total = 0;
            for (CheatImport.Hit h : f.otherVersion) {
                // `total` sums cheats over every other-version hit, for the warning text.
                if (!builds.contains(CheatsPage.shortBuild(h.bid))) builds.add(CheatsPage.shortBuild(h.bid));
                total += h.cheats();
            }
            List<String[]> pts = new ArrayList<>();
            pts.add(new String[]{"warning",
                    "In the " + source + ": build " + String.join(", ", builds),
                    "Your game: " + ours + ", build " + CheatsPage.shortBuild(built)
                            + ". None of the " + CheatsPage.count(total, "cheat")
                            + " would hit the right places."});
            pts.add(new String[]{"info", "Look for cheats for " + ours,
                    "The file has to be named " + built + ".txt or start with that build."});
            // "Keep them anyway" sits in the negative slot and passes 0, so `take` shows "Kept for
            // another version." instead of a count.
            dialog(a, "These cheats are for another version",
                    "Cheats only work on the exact build they were made for.", pts,
                    "Keep them anyway", () -> { if (stillShown(g)) take(a, f, fromKind, 0); }, "OK", null);
        } else if (!f.otherGame.isEmpty()) {
            // Only the first other game's title ID is named.
            message(a, "These cheats are for another game",
                    "The " + source + " has them under the title ID " + f.otherGame.get(0).tid
                            + ", not this game's. Nothing was added.");
        } else if (!f.noBuild.isEmpty()) {
            List<String[]> pts = new ArrayList<>();
            pts.add(new String[]{"info", "Name it " + built + ".txt",
                    "Or start it with the line build " + built
                            + ", if it was made for " + ours + "."});
            dialog(a, "These cheats do not name their version",
                    "A cheat file has to say which build of the game it was made for."
                            + " Nothing was added.", pts, null, null, "OK", null);
        } else {
            message(a, "No cheats in it", "There is no cheat file in the " + source
                    + ". Cheats are text files in the Atmosphère, Eden or Ryujinx folders; a mod"
                    + " is a zip or a folder with romfs or exefs folders.");
        }
    }

    /** Whether the page still shows the game the dialog was opened for. */
    private static boolean stillShown(CheatsPage.Game g) {
        CheatsPage.Game now = CheatsPage.shown();
        // Title IDs are compared, not objects, so a new `Game` for the same title still counts as
        // shown.
        return now != null && g.titleId.equals(now.titleId);
    }

    /** Keep each found source in the game's cheat folder. */
    private static void take(Activity a, CheatImport.Found f, String from, int total) {
        // The game is read again here rather than taken from the caller, and nothing is written if
        // the page has closed.
        CheatsPage.Game g = CheatsPage.shown();
        if (g == null) return; // the page is not open any more: write nothing
        File folderDir = CheatsBridge.folder(a, g.titleId);
        List<String> done = new ArrayList<>();
        try {
            // The stamp goes up by one per source, so sources written together get distinct,
            // ordered times; three sources at time t get t, t+1 and t+2.
            long stamp = System.currentTimeMillis();
            for (var src : f.sources().entrySet()) {
                // `done` collects names as each write succeeds, so a failure part way through can
                // name those already kept.
                done.add(CheatSources.add(folderDir, src.getKey(), from, src.getValue(), stamp++).name);
            }
        } catch (java.io.IOException | RuntimeException e) {
            Feel.refused(a);
            Log.w("peanuts", "cheats: adding a source: " + e);
            // Some sources may already be kept: name them.
            message(a, "Not added",
                    "The cheats could not be kept in the app's storage"
                            + (done.isEmpty() ? "" : " (" + String.join(", ", done) + " was)")
                            + ". Free some space and add them again.");
            // The page is rebuilt on failure as well, so it lists any sources written before the
            // error.
            CheatsPage.rebuild();
            return;
        }
        Feel.accepted(a);
        Toast.makeText(a, total > 0
                        ? "Added " + CheatsPage.count(total, "cheat") + ". Turn on the ones you want."
                        : "Kept for another version.", Toast.LENGTH_LONG).show();
        CheatsPage.rebuild();
    }

    // ───────────────────────────────────────── small dialogs

    private static void message(Activity a, String title, String text) {
        // A plain dialog with one OK button that just closes it.
        AlertDialog d = new AlertDialog.Builder(a).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).create();
        Feel.dialog(d);
        d.show();
    }

    /** A sheet of {@code icon, head, line} rows. */
    private static void dialog(Activity a, String title, String intro, List<String[]> rows,
                               String negative, Runnable onNeg, String positive, Runnable onPos) {
        // Each row is `{icon, head, line}`: the icon name goes to `Icons.tile`, then a bold head
        // over a smaller line.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView lead = PUi.body(a, intro);
        lead.setLineSpacing(0f, 1.15f);
        col.addView(lead);
        for (String[] r : rows) {
            LinearLayout row = PUi.row(a);
            row.setGravity(Gravity.TOP);
            // A 32 dp tinted, rounded tile whose icon is set just below.
            TextView tile = PUi.text(a, "", 12, R.color.bn_text, 400);
            tile.setBackground(PUi.round(PUi.col(a, R.color.bn_tint),
                    PUi.dp(a, 10), 0, 0));
            row.addView(tile, new LinearLayout.LayoutParams(
                    PUi.dp(a, 32), PUi.dp(a, 32)));
            Icons.tile(tile, r[0]);
            // The row's head and line.
            LinearLayout text = new LinearLayout(a);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(PUi.dp(a, 12), PUi.dp(a, 1), 0, 0);
            text.addView(PUi.text(a, r[1], 15, R.color.bn_text, 600));
            TextView line = PUi.small(a, r[2]);
            line.setLineSpacing(0f, 1.1f);
            text.addView(line);
            row.addView(text, PUi.weight());
            PUi.add(col, row, 14);
        }
        AlertDialog.Builder b = PUi.sheet(a, title, col);
        // A null label leaves that button out; a null action gives a button that only closes. The
        // positive action runs through `Feel.confirm`.
        if (positive != null)
            b.setPositiveButton(positive, onPos != null ? Feel.confirm((s, w) -> onPos.run()) : null);
        // Unlike the positive action, the negative action runs without `Feel.confirm`.
        if (negative != null)
            b.setNegativeButton(negative, onNeg != null ? ((s, w) -> onNeg.run()) : null);
        AlertDialog dlg = b.create();
        Feel.dialog(dlg);
        dlg.show();
    }
}
