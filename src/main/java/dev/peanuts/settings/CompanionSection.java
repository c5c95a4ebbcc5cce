/*
 * Builds the companion part of the settings screen and provides helpers that it and others call:
 * finding the companion folder for a ROM pick, finding which installed package's manifest names a
 * title id, and storing the per-title second-screen choice in shared preferences. view adds a
 * heading and hands the container to Rows, which fetches the catalog on a background thread and
 * redraws on the main thread. Rows caches install state behind installedKnown; catalog arrival,
 * install, remove, the versions screen and install from file all clear it and call render, which
 * re-reads disk before drawing. While busy is set, the status shows busyText.
 */
package dev.peanuts.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import dev.peanuts.Companion;
import dev.peanuts.build.Companions;
import dev.peanuts.pack.PackUpgrade;
import dev.peanuts.ui.CompanionVersions;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The dual-screen companion section of the settings screen.
 *
 * Asks the catalog for what is available, says what is installed, installs
 * or removes it, and decides where the companion is shown.
 */
public final class CompanionSection {

    private CompanionSection() {}

    /**
     * The per-title key is KEY_SECOND_SCREEN followed by the title id string exactly as passed, so
     * "0100ab" and "0100AB" are stored under different keys.
     */
    public static final String PREFS = "peanuts";
    public static final String KEY_SECOND_SCREEN = "second_screen_";

    /**
     * The two stored second-screen values; a title with no stored value reads as PHYSICAL.
     */
    public static final String PHYSICAL = "physical";
    public static final String OFF = "off";

    /**
     * The companions folder, "peanuts" next to the parent folder of the
     * given path, or null when there is no path.
     */
    public static File root(String romPickUri) {
        // The path is not parsed as a URI, only split as a file path: "/sdcard/roms/game.nsp"
        // gives "/sdcard/roms/peanuts", inside the pick's own folder, and a bare name with no
        // parent gives the relative path "peanuts".
        if (romPickUri == null || romPickUri.isEmpty()) return null;
        return new File(new File(romPickUri).getParentFile(), "peanuts");
    }

    /**
     * The installed package for a game, read from the packages folder.
     *
     * Hidden, ".new" and ".old" folders are skipped, and names are sorted so
     * the lowest name whose manifest claims the title id is taken.
     */
    public static String packageFor(File root, String titleIdHex) {
        long want;
        try {
            // Parsed as unsigned hex, so all 16 digits fit; null becomes "", which fails to parse,
            // and any non-hex text also ends in null.
            want = Long.parseUnsignedLong(titleIdHex == null ? "" : titleIdHex.trim(), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        String[] dirs = root == null ? null : root.list();
        // A title id of 0 is refused because manifestTitle returns 0 for unreadable manifests, so
        // 0 would match every broken package.
        if (dirs == null || want == 0) return null;
        // Sorting makes the answer stable when several folders claim one title: "a-pack" wins over
        // "b-pack".
        Arrays.sort(dirs);
        for (String dir : dirs) {
            if (dir.startsWith(".")) continue;
            // Folders ending in .new or .old are skipped even when their manifest matches.
            if (dir.endsWith(".new") || dir.endsWith(".old")) continue;
            // Each candidate's manifest sits at <dir>/dualscreen/manifest.json; a missing file
            // reads as 0 and never matches.
            if (manifestTitle(new File(new File(root, dir), "dualscreen/manifest.json")) == want) {
                return dir;
            }
        }
        return null;
    }

    /** The title_id in a dsmod manifest, or 0 if it cannot be found. */
    static long manifestTitle(File manifest) {
        // Only the first 4095 bytes are scanned, so a title_id key that appears later is not seen
        // and the result is 0.
        byte[] b = new byte[4095];
        int n = 0;
        try (InputStream in = new FileInputStream(manifest)) {
            // Keeps reading until the buffer is full or read reports end of stream; a short read
            // just continues from offset n.
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r <= 0) break;
                n += r;
            }
        } catch (IOException e) {
            return 0;
        }
        // ISO-8859-1 maps each byte to one char, so string indices match byte offsets and decoding
        // cannot fail.
        String s = new String(b, 0, n, StandardCharsets.ISO_8859_1);
        int key = s.indexOf("\"title_id\"");
        // Finds the next double quote after the 10-character key, which passes the colon and lands
        // on the value's opening quote: for "title_id": "0x0100ABCD", q is the quote before 0x.
        int q = key < 0 ? -1 : s.indexOf('"', key + 10);
        if (q < 0) return 0;
        int p = q + 1;
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        // Leading whitespace and an optional 0x or 0X prefix inside the quotes are accepted.
        if (s.startsWith("0x", p) || s.startsWith("0X", p)) p += 2;
        int start = p;
        while (p < s.length() && p - start < 16 && Character.digit(s.charAt(p), 16) >= 0) p++;
        // A quote followed by no hex digit means no value, reported as 0.
        if (p == start) return 0;
        try {
            return Long.parseUnsignedLong(s.substring(start, p), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String secondScreen(Context ctx, String titleIdHex) {
        // With no stored value companions count as on, so every title starts out with PHYSICAL.
        String v = prefs(ctx).getString(KEY_SECOND_SCREEN + titleIdHex, null);
        return v != null ? v : PHYSICAL;
    }

    public static void secondScreen(Context ctx, String titleIdHex, String target) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, which
        // the render right after a pick relies on.
        prefs(ctx).edit().putString(KEY_SECOND_SCREEN + titleIdHex, target).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // MODE_MULTI_PROCESS, so another process sees the stored value.
        @SuppressWarnings("deprecation")
        int mode = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
        return ctx.getSharedPreferences(PREFS, mode);
    }

    /** Builds the section: its heading and the rows below it. */
    public static View view(Context ctx, String titleIdHex, File root) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        SectionUi ui = new SectionUi(ctx);
        box.addView(ui.section("Companion"), SectionUi.lp(0, 12));
        // Rows adds its own body under the heading and starts the catalog fetch in its
        // constructor, and render then draws the first rows before the catalog arrives.
        new Rows(ctx, ui, titleIdHex, root, box).render();
        return box;
    }

    /** The rows under the heading, re-drawn on every change. */
    @SuppressWarnings("all")
    private static final class Rows {
        final Context ctx;
        final SectionUi ui;
        /**
         * Bound to the main looper; background threads post every field change and render through
         * it.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        final String titleIdHex;
        final File root;
        final LinearLayout box;
        /**
         * While true, the status line shows busyText instead of install state.
         */
        boolean busy;
        String busyText = "";
        /**
         * Null until the fetch finishes; it stays null with catalogError set on failure, which
         * lets render tell "checking" from "not loaded".
         */
        List<Companions.Item> catalog;
        String catalogError;
        String installedPkg;
        String installedVersion;
        boolean installedVerified;
        String[] packNotice;
        final LinearLayout body;
        /**
         * False means installedPkg, installedVersion, installedVerified and packNotice are stale,
         * and render calls refreshInstalled before drawing.
         */
        boolean installedKnown;
        /**
         * The last drawn buttons row, or null when it had no buttons; fetch compares it before and
         * after a render to animate a newly shown row.
         */
        View buttonsRow;

        Rows(Context ctx, SectionUi ui, String titleIdHex, File root, LinearLayout box) {
            this.ctx = ctx;
            this.ui = ui;
            this.titleIdHex = titleIdHex;
            this.root = root;
            this.box = box;
            this.body = new LinearLayout(ctx);
            body.setOrientation(LinearLayout.VERTICAL);
            box.addView(body, SectionUi.lp(0, 0));
            fetch();
        }

        void fetch() {
            // The network fetch runs off the main thread; only the posted block touches fields and
            // views.
            new Thread(() -> {
                List<Companions.Item> c = null;
                String err = null;
                try {
                    c = Companions.fetch();
                } catch (IOException | RuntimeException e) {
                    // Falls back to toString when the exception has no message, so a failure
                    // always leaves a non-null error text.
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final List<Companions.Item> got = c;
                final String gotErr = err;
                main.post(() -> {
                    catalog = got;
                    catalogError = gotErr;
                    // Cleared so the next render re-reads install state, now with the catalog item
                    // that can trigger a repair.
                    installedKnown = false;
                    boolean hadRow = buttonsRow != null;
                    render();
                    // Feel.appeared runs only when the row first comes into being, not on later
                    // redraws.
                    if (!hadRow && buttonsRow != null) Feel.appeared(buttonsRow);
                });
            }, "peanuts-catalog").start();
        }

        /** Reads the installed copy and the notice about it, from disk. */
        void refreshInstalled(Companions.Item item) {
            // Repair runs only when the catalog lists this title, using the catalog's package
            // name.
            if (item != null) Companions.repair(root, item.packageName, ctx);
            // With a catalog item its package name is used directly; otherwise packageFor scans
            // manifests. In both cases installedVersion decides whether anything is really there.
            installedPkg = item != null ? item.packageName : packageFor(root, titleIdHex);
            installedVersion = installedPkg == null ? null
                    : Companions.installedVersion(root, installedPkg);
            // Verification is checked only when a package and its version were both found.
            installedVerified = installedPkg != null && installedVersion != null
                    && Companions.installedVerified(root, installedPkg);
            packNotice = installedPkg == null || installedVersion == null || root == null ? null
                    : PackUpgrade.notice(ctx, titleIdHex,
                        new File(root, installedPkg));
            installedKnown = true;
        }

        void render() {
            body.removeAllViews();
            Companions.Item item = catalog == null ? null
                    : Companions.find(catalog, titleIdHex);
            // These disk reads run on the main thread, and only when installedKnown was cleared.
            if (!installedKnown) refreshInstalled(item);
            String pkg = installedPkg;
            String installed = installedVersion;
            // Example: catalog 1.3 against installed 1.2 makes compareVersions positive, so Update
            // appears; without a catalog item there is never an update.
            boolean updateAvailable = item != null && installed != null
                    && Companions.compareVersions(item.version, installed) > 0;

            CharSequence status;
            // Priority: busy text, then installed state, then catalog availability, then
            // "checking", then the catalog error, then nothing for this title. The third part of
            // the installed text is "checking" only while the fetch has neither a result nor an
            // error.
            if (busy) status = busyText;
            else if (installed != null) status = PUi.joined(
                    "Installed: version " + installed,
                    installedVerified ? null : "unverified",
                    item == null ? (catalog == null && catalogError == null
                            ? "checking the catalog\u2026" : null)
                            : updateAvailable ? "update " + item.version + " available" : "up to date");
            else if (item != null) status = PUi.joined(
                    "Available: version " + item.version,
                    root == null ? "build the game first" : null);
            else if (catalog == null && catalogError == null) status = "Checking the catalog\u2026";
            else if (catalogError != null) status = "Catalog not loaded. Check the connection.";
            else status = "No dual-screen companion for this game yet";

            // The tappable status and the Versions button need a root, something to show, and an
            // Activity for CompanionVersions.open.
            boolean pickable = root != null && (item != null || installed != null)
                    && ctx instanceof Activity;
            View.OnClickListener sources = !pickable ? null : v ->
                    CompanionVersions.open((Activity) ctx,
                            titleIdHex, () -> {
                        // After the versions screen returns, install state is re-read and redrawn.
                        installedKnown = false; render();
                    });
            body.addView(ui.setting("\uD83D\uDDA5\uFE0F",
                    "Dual-screen companion", status, sources), SectionUi.lp(0, 0));

            LinearLayout row = SectionUi.buttons(ctx);
            // Install and Update never show together, because Install needs installed == null
            // while Update needs an installed version.
            if (installed == null && item != null) {
                SectionUi.add(row, ui.button("Install", "PRIMARY",
                        v -> install(item)), !busy && root != null);
            }
            if (updateAvailable) {
                SectionUi.add(row, ui.button("Update", "PRIMARY",
                        v -> install(item)), !busy);
            }
            if (installed != null) {
                // pkg is captured from this render, so the dialog removes the package that was
                // drawn even if state changes before the tap.
                SectionUi.add(row, ui.button("Remove", "DANGER",
                        v -> remove(pkg)), !busy);
            }
            if (pickable) {
                SectionUi.add(row, ui.button("Versions", "QUIET", v ->
                        CompanionVersions.open((Activity) ctx,
                                titleIdHex, () -> {
                            installedKnown = false; render();
                        })), !busy);
            }
            // A row with no buttons is left out of the layout.
            buttonsRow = row.getChildCount() > 0 ? row : null;
            if (buttonsRow != null) body.addView(row, SectionUi.lp(0, 0));

            // Installing from a local file goes through the catalog screen.
            if (root != null && ctx instanceof Activity) {
                body.addView(ui.setting("\uD83D\uDCE6", "Install from file",
                        "A .dsmod.zip on this device. No internet needed.",
                        busy ? null : v -> installFromFile()),
                        SectionUi.lp(0, 0));
            }
            // packNotice is used as a two-element array: its first element is the setting's title,
            // its second the text.
            if (installed != null && packNotice != null)
                body.addView(ui.setting("\u26A0\uFE0F", packNotice[0], packNotice[1], null),
                             SectionUi.lp(0, 0));

            String screen = secondScreen(ctx, titleIdHex);
            // The text depends on the stored choice and on whether a second display is present
            // when this render runs.
            String how = screen.equals(OFF) ? "Off: the companion does not load"
                    : Companion.hasSecondDisplay(ctx)
                    ? "On: the companion shows on the second screen"
                    : "On: Companion in the in-game menu opens it";
            body.addView(ui.setting("\uD83D\uDCF1", "Second screen", how, v ->
                    new AlertDialog.Builder(ctx).setTitle("Second screen")
                        .setSingleChoiceItems(new String[]{"On", "Off"},
                                screen.equals(OFF) ? 1 : 0, (d, w) -> {
                            Feel.picked(d);
                            // Index 1 stores OFF and index 0 stores PHYSICAL; the render right
                            // after picks up the new value.
                            secondScreen(ctx, titleIdHex, w == 1 ? OFF : PHYSICAL);
                            d.dismiss(); render();
                        })
                        .setNegativeButton("Cancel", null).show()), SectionUi.lp(0, 0));
        }

        void install(Companions.Item item) {
            // Reached when no ROM pick gave a root, so there is no folder to install into.
            if (root == null) {
                Feel.refused(ctx);
                Toast.makeText(ctx, "Build the game first. Its companion is installed next to the build.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // busy is set and drawn before the worker starts, so the status already shows the
            // download text while it runs.
            busy = true;
            busyText = "Downloading version " + item.version + "\u2026";
            render();
            new Thread(() -> {
                String err = null;
                try {
                    Companions.install(item, root, ctx.getCacheDir(), (name, done, total) -> {
                        main.post(() -> {
                            // Example: done 512 of total 2048 shows "name 25 %", and a total of 0
                            // or less shows only the name; the product done * 100 is computed as a
                            // long.
                            busyText = name + (total > 0L ? " " + (done * 100L / total) + " %" : "");
                            render();
                        });
                    }, ctx);
                } catch (IOException | RuntimeException e) {
                    err = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String failure = err;
                main.post(() -> {
                    busy = false;
                    // Re-read from disk rather than trusting what we wrote.
                    installedKnown = false;
                    if (failure == null) Feel.accepted(ctx); else Feel.refused(ctx);
                    Toast.makeText(ctx, failure == null
                            ? "Installed version " + item.version + ". It shows on the second screen the next time the game starts."
                            : "Not installed: " + failure, Toast.LENGTH_LONG).show();
                    render();
                });
            }, "peanuts-install").start();
        }

        /**
         * Opens the catalog screen to install from a file, and re-reads the
         * installed copy once this window has focus again.
         */
        void installFromFile() {
            // Starts a screen by explicit class name in this app's package and passes the title id
            // as an extra.
            ctx.startActivity(new Intent()
                    .setClassName(ctx.getPackageName(), "dev.peanuts.CatalogActivity")
                    .putExtra("dev.peanuts.companion_title", titleIdHex));
            // The listener removes itself on the first focus gain.
            final ViewTreeObserver.OnWindowFocusChangeListener[] up =
                    new ViewTreeObserver.OnWindowFocusChangeListener[1];
            // Runs when this window regains focus after the catalog screen; focus-loss events are
            // ignored.
            up[0] = focused -> {
                if (!focused) return;
                box.getViewTreeObserver().removeOnWindowFocusChangeListener(up[0]);
                installedKnown = false;
                render();
            };
            box.getViewTreeObserver().addOnWindowFocusChangeListener(up[0]);
        }

        void remove(String pkg) {
            new AlertDialog.Builder(ctx).setTitle("Remove the companion?")
                .setMessage("The dual-screen companion is deleted from this device. "
                        + "The catalog can install it again.")
                .setPositiveButton("Remove", Feel.confirm((d, w) -> {
                    // Runs on the main thread when Remove is confirmed, marking the section busy
                    // before the worker starts.
                    busy = true;
                    busyText = "Removing the companion\u2026";
                    render();
                    // A new main-looper Handler, used like main, carries the result back to the
                    // main thread.
                    Handler h = new Handler(Looper.getMainLooper());
                    new Thread(() -> {
                        String err = null;
                        try {
                            Companions.remove(root, pkg, ctx);
                        } catch (IOException | RuntimeException e) {
                            err = e.getMessage() == null ? e.toString() : e.getMessage();
                        }
                        final String failure = err;
                        h.post(() -> {
                            busy = false;
                            if (failure != null) Feel.refused(ctx);
                            // Success shows a short toast, failure a long one with the error text.
                            Toast.makeText(ctx, failure == null ? "Removed"
                                    : "Remove failed: " + failure,
                                    failure == null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                            // State is re-read whether the removal failed or not, so whatever is
                            // left on disk is what gets drawn.
                            installedKnown = false;
                            render();
                        });
                    }, "peanuts-companion-remove").start();
                })).setNegativeButton("Cancel", null).show();
        }
    }
}
