package dev.peanuts.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.build.ModKits;
import dev.peanuts.ui.ModKitGet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The UI half of installing a mod: asking where from, then putting the mod
 * into the game.
 */
public final class ModImportUi {

    /** Answers on the UI thread. */
    public interface Callback {
        void onDone(boolean ok, String message);
    }

    /** Reports progress on the UI thread. */
    public interface ProgressUi {
        void onProgress(long done, long total, String text);
    }

    /**
     * Every Callback and ProgressUi answer goes through this main-thread handler, so callers may
     * touch views from them.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Throttle for extract progress postings, so the UI isn't flooded. */
    private static final long PROGRESS_INTERVAL_MS = 200;

    private ModImportUi() {}

    /** Pick where from: a folder or a zip. */
    public static void pick(Activity a, String gameName,
                            Runnable onFolder, Runnable onZip) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        // A one-slot array lets the row listeners reach the dialog built after them; they can only
        // fire after show(), so dlg[0] is set by then.
        AlertDialog[] dlg = new AlertDialog[1];

        body.addView(textBody(a,
            "Pick the mod's folder (with romfs/exefs inside, or an Atmosph\u00e8re-layout"
            + " folder), or its zip. No mod is downloaded or checked against a"
            + " catalog, only files already on this device are added."));

        body.addView(row(a, "\ud83d\udcc1", "Folder", v -> { dlg[0].dismiss(); onFolder.run(); }));
        body.addView(row(a, "\ud83d\udddc\ufe0f", "Zip file", v -> { dlg[0].dismiss(); onZip.run(); }));

        dlg[0] = sheet(a, "Install mod", body);
        dlg[0].show();
    }

    /**
     * Launch the folder picker for a mod. Pair with {@link #importFolder}
     * from the caller's {@code onActivityResult}.
     */
    public static void pickFolder(Activity a, int requestCode) {
        // The picker starts at the primary storage root; the ":" in the URI
        // is encoded.
        Toast.makeText(a, "Pick the mod's folder", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents"
                    + "/document/primary%3A"));
        a.startActivityForResult(intent, requestCode);
    }

    /** Launch the zip picker for a mod. Same pairing as {@link #pickFolder}. */
    public static void pickZip(Activity a, int requestCode) {
        Toast.makeText(a, "Pick the mod's zip file", Toast.LENGTH_LONG).show();
        // Typed, so the picker offers zips, and started at the primary
        // storage root.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("application/zip")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents"
                    + "/document/primary%3A"));
        a.startActivityForResult(intent, requestCode);
    }

    /** Install a mod from a picked folder (SAF tree). */
    public static void importFolder(Activity a, Uri treeUri, File roots,
                                    String game, String pickedName,
                                    Map<String, String> installedUna,
                                    ModPort.GameFiles filesLayout,
                                    ProgressUi ui, Callback cb) {
        // Null means the tree has no local path. The import reads through java.io.File, so such a
        // folder is turned away before any thread starts.
        String srcPath = treeToFile(treeUri);
        if (srcPath == null) {
            cb.onDone(false, "That folder is not on the phone's storage "
                + "(a cloud provider, say). Pick one on the phone or its "
                + "SD card.");
            return;
        }
        File src = new File(srcPath);
        ui.onProgress(0, 0, "Checking free space\u2026");
        // The free-space check may walk the picked folder, so it runs off the UI thread along with
        // the install.
        new Thread(() -> {
            String problem;
            try {
                problem = ModImporter.freeSpaceProblem(src, roots);
            } catch (RuntimeException e) {
                problem = "Could not read that folder: " + e;
            }
            // The problem is copied into a final local so the posted lambda can capture it.
            if (problem != null) { String p = problem;
                UI.post(() -> cb.onDone(false, p)); return; }
            try {
                doImport(a, src, null, roots, game, pickedName, installedUna,
                    filesLayout, false, ui, cb);
            } catch (RuntimeException e) {
                // Any failure still owes the caller its Callback.
                UI.post(() -> cb.onDone(false, "Could not install the mod: "
                    + (e.getMessage() != null ? e.getMessage() : e)));
            }
        }, "peanuts-mod-import").start();
    }

    /** Extract and install a mod from a picked zip (SAF document). */
    public static void importZip(Activity a, Uri zipUri, File roots,
                                 String game, String pickedName,
                                 Map<String, String> installedUna,
                                 ModPort.GameFiles filesLayout,
                                 ProgressUi ui, Callback cb) {
        // A zip that resolves to a file path is extracted in place, with no
        // copy in between; otherwise the copy below takes over.
        String zipPath = docToFile(zipUri);
        String displayName = pickedName != null
            ? ModImporter.nameFromPickedDisplayName(pickedName) : null;
        // A path is used only if it names an existing file; otherwise the zip is copied through
        // the content resolver.
        if (zipPath != null && new File(zipPath).isFile()) {
            extractAndImport(a, new File(zipPath), null, roots, game, displayName,
                installedUna, filesLayout, ui, cb);
            return;
        }
        // Could not get a file to unzip: stream the zip into a staging file
        // of our own, then work on that.
        ui.onProgress(0, 0, "Copying the zip\u2026");
        new Thread(() -> {
            // The "mod_import_" prefix must stay in step with sweepStaging. nanoTime keeps two
            // imports from sharing a file.
            File staging = new File(a.getCacheDir(), "mod_import_"
                + System.nanoTime() + ".zip");
            try (InputStream in = a.getContentResolver().openInputStream(zipUri);
                 OutputStream out = new FileOutputStream(staging)) {
                // This throw lands in the catch below, so the empty staging file is still deleted.
                if (in == null) throw new IOException("the picker gave no file");
                byte[] buf = new byte[1 << 20];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                    // The copy stops at 16 GiB (16 × 2^30 bytes) instead of filling the cache; the
                    // partial file is deleted in the catch.
                    if (total > 17179869184L) {
                        throw new IOException("that zip is too large");
                    }
                }
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                staging.delete();
                UI.post(() -> cb.onDone(false,
                    "Could not copy the zip: " + e.getMessage()));
                return;
            }
            // extractAndImport is posted to the UI thread because its no-room path calls cb.onDone
            // directly, not through UI.
            UI.post(() -> extractAndImport(a, staging, staging, roots, game,
                displayName, installedUna, filesLayout, ui, cb));
        }, "peanuts-mod-copy").start();
    }

    /**
     * Unzip {@code zip} off the UI thread, then install what came out.
     * {@code deleteAfter} is our own staging copy of a picked zip, deleted
     * once the import is done or has failed.
     */
    private static void extractAndImport(Activity a, File zip, File deleteAfter,
                                         File roots, String game,
                                         String pickedName,
                                         Map<String, String> installedUna,
                                         ModPort.GameFiles filesLayout,
                                         ProgressUi ui, Callback cb) {
        // This runs on the calling thread, and its refusal calls cb directly, so callers must be
        // on the UI thread.
        String noRoom = sizeProblem(zip, roots);
        if (noRoom != null) {
            if (deleteAfter != null) {
                //noinspection ResultOfMethodCallIgnored
                deleteAfter.delete();
            }
            cb.onDone(false, noRoom);
            return;
        }
        new Thread(() -> {
            try {
                // The "mod_stage_" prefix must stay in step with sweepStaging. This folder is
                // removed by doImport, or by the catches below if extraction fails.
                File staging = new File(a.getCacheDir(),
                    "mod_stage_" + System.nanoTime());
                //noinspection ResultOfMethodCallIgnored
                staging.mkdirs();
                try {
                    // A mod kit known from the zip's entry names is fetched
                    // before extracting.
                    ModKits.Mod glide = ModKits.of(a, game, names(zip));
                    // When this port is non-null, doImport skips its own root and kit lookup and
                    // uses it as is.
                    ModPort read = glide == null ? null
                        : ModKitGet.port(a, glide, m -> UI.post(
                            () -> ui.onProgress(0, 0, m)));
                    // Count what the decoder reads, not what it writes: for
                    // compressed entries the two diverge.
                    long[] read_ = {0};
                    // Both read overloads are counted, so the count holds whichever one the
                    // unzipper calls.
                    try (InputStream in = new FilterInputStream(
                            new FileInputStream(zip)) {
                        @Override public int read() throws IOException {
                            int v = super.read();
                            if (v >= 0) read_[0]++;
                            return v;
                        }
                        @Override public int read(byte[] b, int off, int len)
                                throws IOException {
                            int n = super.read(b, off, len);
                            if (n > 0) read_[0] += n;
                            return n;
                        }
                    }) {
                        ModImporter.Progress report = throttled(ui);
                        // zip.length() is the total. Clamping the count keeps done ≤ total, so the
                        // bar never passes 100%.
                        ModImporter.extractZip(in, staging, zip.length(),
                            (d, t, m) -> report.onProgress(
                                Math.min(read_[0], t), t, m));
                    }
                    // ownedStaging is true, so doImport deletes the extracted folder. The zip copy
                    // is deleted only after it returns.
                    doImport(a, staging, read, roots, game, pickedName,
                        installedUna, filesLayout, true, ui, cb);
                    if (deleteAfter != null) {
                        //noinspection ResultOfMethodCallIgnored
                        deleteAfter.delete();
                    }
                } catch (ModKitGet.NoKit nk) {
                    ModImporter.deleteTree(staging);
                    UI.post(() -> cb.onDone(false, nk.getMessage()));
                    if (deleteAfter != null) {
                        //noinspection ResultOfMethodCallIgnored
                        deleteAfter.delete();
                    }
                } catch (IOException | RuntimeException e) {
                    ModImporter.deleteTree(staging);
                    UI.post(() -> cb.onDone(false,
                        "Could not extract the zip: "
                            + (e.getMessage() != null
                                ? e.getMessage() : e)));
                    if (deleteAfter != null) {
                        //noinspection ResultOfMethodCallIgnored
                        deleteAfter.delete();
                    }
                }
            } catch (Throwable fatal) {
                // Anything else: still remove our staging copy of the zip,
                // then rethrow.
                if (deleteAfter != null) {
                    //noinspection ResultOfMethodCallIgnored
                    deleteAfter.delete();
                }
                // The rethrow compiles inside a Runnable because only unchecked throwables can
                // reach this catch.
                throw fatal;
            }
        }, "peanuts-mod-extract").start();
    }

    /**
     * Refuses a zip when the free space where {@code roots} lives (or its
     * nearest existing parent) is less than three times the zip's size.
     * Null when there is room.
     */
    private static String sizeProblem(File zip, File roots) {
        // For example, a 2 GiB zip needs 6 GiB free.
        long needs = zip.length() * 3;
        File there = roots;
        while (there != null && !there.exists()) there = there.getParentFile();
        // If no part of the path exists, the space is taken as unlimited and the zip is let
        // through.
        long free = there == null ? Long.MAX_VALUE : there.getUsableSpace();
        if (free >= needs) return null;
        return "This zip may need more space to extract than is free on this"
            + " device. Free up space, or import a smaller mod.";
    }

    /**
     * Sort, install and report a mod already laid out as a folder. Runs off
     * the UI thread; the answer is posted to it.
     *
     * {@code ownedStaging}: {@code src} is an unpacked copy made for this
     * import alone and is cleaned up here; a picked folder is left where it
     * is.
     */
    private static void doImport(Activity a, File src, ModPort onDownload,
                                 File roots, String game,
                                 String pickedName,
                                 Map<String, String> installedUna,
                                 ModPort.GameFiles filesLayout,
                                 boolean ownedStaging,
                                 ProgressUi ui, Callback cb) {
        ModImporter.Result r = null;
        ModPort port = onDownload;
        try {
            // The root is looked up only when the zip's entry names brought no port. A picked
            // folder always takes this lookup.
            File top = port == null ? ModImporter.root(src, game) : null;
            ModKits.Mod glide = top == null ? null : ModKits.of(a, game, top);
            if (glide != null) {
                // This game has a mod kit for this mod: get its port. Its
                // progress messages are posted to the UI thread.
                port = ModKitGet.port(a, glide, m -> UI.post(
                    () -> ui.onProgress(0, 0, m)));
            } else if (top != null) {
                // No kit: turn away a folder an earlier conversion made.
                r = converted(a, game, top);
            }
        } catch (ModKitGet.NoKit nk) {
            // No kit to be had: report it and install nothing.
            r = ModImporter.Result.fail(nk.getMessage());
        }
        // A non-null result here is a refusal (no kit to be had, or a converted folder), and
        // nothing is installed.
        if (r == null) {
            r = ModImporter.importFrom(src, roots, game, pickedName,
                installedUna, port == null ? null
                    : Collections.singletonList(port),
                filesLayout, throttled(ui));
        }
        // Owned staging is removed whatever the result, before the message is built.
        if (ownedStaging) ModImporter.deleteTree(src);
        final ModImporter.Result r2 = r;
        String replaced = null;
        String keptName = r.modName;
        // The receipt on whatever this placed: used for the message and to
        // find the mod it replaces.
        PortInstall.Receipt receipt = r.ok ? PortInstall.receipt(
            new File(ModStore.gameDir(roots, game), r.modName)) : null;
        // An update: merge the result into the mod it replaces rather than
        // leaving the older one beside it.
        ModKits.Mod prior = null;
        if (receipt != null) {
            // With no break, the last kit whose port matches becomes the prior mod.
            for (ModKits.Mod m : ModKits.mods(a, game)) {
                if (m.port.equals(receipt.port)) { prior = m; }
            }
        }
        if (prior != null) {
            PortInstall.Merged merged = new PortInstall.Merged();
            try {
                // A failed merge is only logged. The install still counts as done, and both mods
                // may stay side by side.
                PortInstall.merge(roots, game, prior.port, prior.name,
                    prior::is, r.modName, merged);
            } catch (IOException | RuntimeException e) {
                Log.w("peanuts", "mods: " + prior.name
                    + ": the one added before not replaced: " + e);
                // If the name to keep is not there but the older mod's
                // folder is, keep that one.
                File kept = ModStore.gameDir(roots, game);
                File old = new File(kept,
                    ModStore.sanitizeName(prior.name));
                // The older folder is kept only when the name the merge chose is missing on disk
                // and the older folder exists.
                if (merged.keep != null && !new File(kept, merged.keep)
                        .isDirectory() && old.isDirectory()) {
                    merged.keep = old.getName();
                }
            }
            if (merged.keep != null) keptName = merged.keep;
            // Name the mod this one replaced in the message.
            if (!merged.gone.isEmpty()) {
                // Only the last removed name is reported.
                replaced = merged.gone.get(merged.gone.size() - 1);
            }
        }
        // Report whether the installed mod is on or off.
        ModStore.Mod after = r.ok ? ModStore.read(
            new File(ModStore.gameDir(roots, game), keptName)) : null;
        // If the installed mod cannot be read, it is reported as on.
        boolean off = after != null && !after.enabled;
        // An empty kit version leaves the "with mod kit" part out of the message.
        String using = receipt == null || receipt.version.isEmpty() ? ""
            : " with mod kit " + receipt.version;
        // Final copies for the posted lambda, since keptName, off and replaced are assigned more
        // than once.
        final String finalKept = keptName;
        final boolean finalOff = off;
        final String finalReplaced = replaced;
        // When the replaced name equals the kept one, the update reused the name, so the message
        // says "the one added before" instead.
        UI.post(() -> cb.onDone(r2.ok, r2.ok
            ? "Installed " + finalKept + using
                + (finalOff
                    ? ". It is off, as the one added before was."
                    : ". It is on from the game's next start.")
                + (finalReplaced != null
                    ? " It took the place of "
                        + (finalReplaced.equals(finalKept)
                            ? "the one added before." : finalReplaced + ".")
                    : "")
                + ("code".equals(r2.kind)
                    ? " Its code needs a build with mods, which starts by"
                        + " itself: the Mods section shows how far it is."
                    : "")
            : r2.error));
    }

    /**
     * Refuses a folder holding a mod an earlier conversion made (a mod.json
     * without a receipt and without code) whose name matches one of this
     * game's mod kits. Null when the import should proceed.
     */
    private static ModImporter.Result converted(Activity a, String game,
                                                File top) {
        // mod.json is read only when it is present and there is no receipt; anything else is not a
        // parked conversion.
        ModStore.Mod parked = new File(top, "mod.json").isFile()
            && PortInstall.receipt(top) == null ? ModStore.read(top) : null;
        // Mods with code are never refused here; only code-less ones are matched against the kit
        // names.
        if (parked != null && !parked.hasCode()) for (ModKits.Mod glide
                : ModKits.mods(a, game)) {
            if (PortInstall.named(parked.name, glide.name)) {
                return ModImporter.Result.fail("This folder is " + glide.name
                    + " as an earlier Peanuts Native converted it, not its"
                    + " download, so its mod kit cannot update it. Add the"
                    + " download from the mod's own site, its zip or the"
                    + " folder it unpacks to. Nothing was installed.");
            }
        }
        return null;
    }

    /** A zip's entry names, without inflating a byte. Empty on failure. */
    private static Collection<String> names(File zip) {
        List<String> out = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> e = z.entries();
            while (e.hasMoreElements()) out.add(e.nextElement().getName());
        } catch (IOException | RuntimeException e) {
            // A half-read list is dropped, so a zip that fails partway through gives the same
            // empty set as one that fails at once.
            out.clear();
        }
        return out;
    }

    /** Wrap a ProgressUi so postings are at least
     *  {@link #PROGRESS_INTERVAL_MS} apart; updates in between are dropped. */
    private static ModImporter.Progress throttled(ProgressUi ui) {
        // Each wrapper has its own clock. Starting at 0 lets the first update through once uptime
        // is past the interval.
        long[] lastPost = {0};
        return (done, total, msg) -> {
            long now = SystemClock.uptimeMillis();
            // Dropped updates are not replayed, so the last one shown may lag the true count.
            if (now - lastPost[0] < PROGRESS_INTERVAL_MS) return;
            lastPost[0] = now;
            UI.post(() -> ui.onProgress(done, total, msg));
        };
    }

    /** Delete staging files an earlier import left in the cache. */
    public static void sweepStaging(Context ctx) {
        // Every file with these prefixes is deleted, including any staging a running import is
        // still using, so call this only while no import runs.
        File[] old = ctx.getCacheDir().listFiles((d, n) -> n.startsWith("mod_stage_")
            || n.startsWith("mod_import_"));
        // listFiles gives null when the cache directory cannot be listed.
        if (old == null || old.length == 0) return;
        new Thread(() -> {
            for (File f : old) ModImporter.deleteTree(f);
        }, "peanuts-mod-sweep").start();
    }

    // Path lookups in dev.daltavik.android.PathUtil, reached by reflection.

    /** SAF tree URI → file path, or null. */
    private static String treeToFile(Uri treeUri) {
        return path("treeToPath", treeUri);
    }

    /** SAF document URI → file path, or null. */
    private static String docToFile(Uri docUri) {
        return path("documentToPath", docUri);
    }

    private static String path(String method, Uri uri) {
        try {
            // Any reflective failure, including an exception thrown by the method itself, gives
            // null. Callers treat that as no local path.
            Class<?> pu = Class.forName("dev.daltavik.android.PathUtil");
            Method m = pu.getDeclaredMethod(method, Uri.class);
            m.setAccessible(true);
            return (String) m.invoke(null, uri);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    // ── UI bits ──

    private static TextView textBody(Activity a, String msg) {
        TextView t = new TextView(a);
        t.setText(msg);
        t.setTextSize(15);
        return t;
    }

    /** A clickable row for the picker sheets. */
    private static LinearLayout row(Activity a, String icon, String label,
                                    View.OnClickListener onClick) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, 24, 0, 8);
        r.setClickable(true);
        r.setOnClickListener(onClick);
        TextView t = new TextView(a);
        t.setText(icon + "  " + label);
        t.setTextSize(16);
        r.addView(t);
        return r;
    }

    private static AlertDialog sheet(Activity a, String title, View body) {
        float d = a.getResources().getDisplayMetrics().density;
        // For example, at density 2.75 this is 55 px sides, 13 px top and 27 px bottom.
        int pad = Math.round(20 * d);
        body.setPadding(pad, pad / 4, pad, pad / 2);
        return new AlertDialog.Builder(a)
            .setTitle(title)
            .setView(body)
            .setNegativeButton("Cancel", null)
            .create();
    }
}
