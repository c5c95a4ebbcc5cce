package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPU driver selection. A driver is:
 *   - "system" (SYSTEM): the device's own vendor driver, or
 *   - one folder under files/gpu_drivers/<id>/ holding the driver library
 *     plus a "meta.json" with name, driverVersion, vendor, libraryName
 *     and description.
 *
 * The selected driver's folder is handed to the game start as DM_VK_DRIVER.
 */
final class GpuDriver {
    private GpuDriver() {}

    /** Prefs value meaning "no override": the phone's own driver. */
    static final String SYSTEM = ":system";

    /**
     * Bound to the main looper, so Runnables posted from the install worker thread run on the UI
     * thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Folder holding the installed drivers. */
    static File root(Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /** One validated, installed driver: everything the picker needs. */
    static final class Info {
        final File dir;          // root/<folder> holding meta.json + library
        final String name;       // meta name, falls back to the folder name
        final String version;    // meta driverVersion, may be empty
        final String vendor;     // meta vendor, may be empty
        final String library;    // meta libraryName inside dir
        final String description; // meta description, may be empty

        Info(File dir, JSONObject meta) {
            this.dir = dir;
            name = meta.optString("name", dir.getName());
            version = meta.optString("driverVersion", "");
            vendor = meta.optString("vendor", "");
            library = meta.optString("libraryName", "");
            description = meta.optString("description", "");
        }

        /** Picker label: "My Turnip (26.0.0)". */
        String label() {
            return name + (version.isEmpty() ? "" : " (" + version + ")");
        }
    }

    /**
     * Lists installed drivers as validated Info entries. A folder counts only if its meta.json
     * parses and its libraryName file exists. Hidden folders (leading ".") are skipped. A missing
     * or unreadable root gives an empty list.
     */
    static List<Info> installed(Context context) {
        List<Info> found = new ArrayList<>();
        File[] dirs = root(context).listFiles(f -> f.isDirectory()
                && !f.getName().startsWith("."));
        if (dirs == null) return found;
        // File order is by path name, so the picker rows keep the same order across runs.
        Arrays.sort(dirs);  // deterministic order
        for (File dir : dirs) {
            JSONObject meta = meta(new File(dir, "meta.json"));
            if (meta == null) continue;
            // A meta.json without libraryName is checked against a file named "-", so such a
            // folder normally drops out here.
            String library = meta.optString("libraryName", "-");
            if (!new File(dir, library).isFile()) continue;
            found.add(new Info(dir, meta));
        }
        return found;
    }

    /** The chosen install, or null for system/none/missing: the system driver runs. */
    static Info selected(Context context) {
        // The global pick is stored as a folder name, and "" means the system driver. SYSTEM
        // matches no folder, so it also ends as null below.
        String name = Prefs.of(context).getString("gpu_driver", "");
        if (name.isEmpty()) return null;
        for (Info info : installed(context)) {
            if (info.dir.getName().equals(name)) return info;
        }
        return null;
    }

    /**
     * Stores the global pick. null stores "". commit() writes synchronously, and its result is
     * ignored.
     */
    static void select(Context context, Info driver) {
        Prefs.of(context).edit()
                .putString("gpu_driver", driver == null ? "" : driver.dir.getName())
                .commit();
    }

    /** The per-game driver choice, or null when the game follows the default. */
    static String choice(Context context, String titleId) {
        // null means no per-game key is stored at all. This is distinct from SYSTEM, which forces
        // the phone's driver.
        return Prefs.of(context).getString(Prefs.gameKey("gpu_driver", titleId), null);
    }

    /** Save the per-game choice: ":system" for the phone's own driver, a
     *  folder name for an installed one, null to follow the default. */
    static void choice(Context context, String titleId, String folderName) {
        String key = Prefs.gameKey("gpu_driver", titleId);
        if (folderName == null) {
            // The key is removed rather than stored empty, so choice() returns null and the
            // default chain applies again.
            Prefs.of(context).edit().remove(key).commit();
            return;
        }
        Prefs.of(context).edit().putString(key, folderName).commit();
    }

    /** The driver this title's next start uses: the per-game choice, then the
     *  recommended one, then the global selection. */
    static Info selected(Context context, String titleId) {
        // Precedence: per-game choice, then recommended driver, then global pick. Only a null
        // choice falls through to the next step.
        String choice = choice(context, titleId);
        if (choice == null) choice = Prefs.recommendedDriver(context, titleId);
        if (choice == null) return selected(context);  // game follows the default
        if (choice.equals(SYSTEM)) return null;  // the phone's own driver
        for (Info info : installed(context)) {
            if (info.dir.getName().equals(choice)) return info;
        }
        return null;  // picked driver was removed: system driver
    }

    /**
     * Adds the driver's start-env line to {@code env} and returns a line
     * naming the driver the game start uses.
     */
    static String env(Context context, String titleId, List<String> env) {
        Info chosen = selected(context, titleId);
        if (chosen == null) return "GPU driver: system";
        // Only an installed driver adds a line. The system driver adds nothing to env.
        env.add("DM_VK_DRIVER=" + chosen.dir.getPath());
        return "GPU driver: " + chosen.label() + " (" + chosen.dir + ")";
    }

    /**
     * Whether this game's next start uses the phone's own driver, judged from
     * the full start env: driver line, advanced settings, the global and
     * per-game env files and the game's saved env.
     */
    static boolean launchesSystem(Context context, String titleId) {
        // The start env is built from the same sources as a real start. The driver line comes
        // first, then advanced settings, env files and saved env.
        List<String> env = new ArrayList<>();
        env(context, titleId, env);
        env.addAll(AdvancedSettings.lines(context, titleId, GameActivity.PROTECTED));
        // external may be null. new File(null, name) is then a bare relative name, and it gives
        // lines only if that happens to be a file.
        File external = context.getExternalFilesDir(null);
        env.addAll(driverFileLines(new File(external, "env.txt")));
        env.addAll(GameActivity.envLines(Prefs.gameEnv(context, titleId)));
        env.addAll(driverFileLines(new File(external, "env-" + titleId + ".txt")));
        return DriverLaunch.usesSystem(env);
    }

    /** Env lines of an optional env file; empty when missing or unreadable. */
    private static List<String> driverFileLines(File file) {
        // A missing file, an I/O error or a denied read all give no lines, so one bad env file
        // never stops the check.
        try {
            return file.isFile()
                    ? GameActivity.envLines(new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8))
                    : new ArrayList<>();
        } catch (IOException | SecurityException unreadable) {
            return new ArrayList<>();
        }
    }

    /** Name and library name from meta.json bytes; null when not JSON. */
    private static String[] metaFields(byte[] json) {
        // Callback for DriverZip.install. Missing keys come back as "", and unparseable bytes as
        // null.
        try {
            JSONObject meta = new JSONObject(new String(json, StandardCharsets.UTF_8));
            return new String[]{meta.optString("name", ""),
                    meta.optString("libraryName", "")};
        } catch (JSONException junk) {
            return null;
        }
    }

    /** The known-broken rule hitting this driver, judged by its own facts
     *  and the system driver's facts; null when nothing is picked or no
     *  rule hits. */
    static KnownDrivers.Bad problem(Context context, Info driver) {
        if (driver == null) return null;
        // Driver facts are keyed by folder name, system facts by SYSTEM. Either map may be null,
        // which KnownDrivers.find accepts.
        Map<String, String> driverFacts = Prefs.driverFacts(context, driver.dir.getName());
        Map<String, String> systemFacts = Prefs.facts(context, SYSTEM);
        return KnownDrivers.find(driverFacts, systemFacts, driver.name,
                driver.description, driver.version);
    }

    /** The short picker-line text for problem(), or null. */
    static String problemText(Context context, Info driver) {
        KnownDrivers.Bad bad = problem(context, driver);
        return bad == null ? null : KnownDrivers.pickerText(bad);
    }

    /** Name prefix marking a recommended driver; empty means none is marked. */
    static final String RECOMMENDED_NAME_PREFIX = "";

    /** Whether an installed driver carries the recommended name prefix. */
    static boolean recommended(Info driver) {
        return !RECOMMENDED_NAME_PREFIX.isEmpty()
                && driver.name.startsWith(RECOMMENDED_NAME_PREFIX);
    }

    /** Parsed meta.json, or null when it is unreadable or not JSON. */
    private static JSONObject meta(File json) {
        // readMeta may return null, and that is treated like broken JSON.
        byte[] bytes = DriverZip.readMeta(json);
        try {
            return bytes == null ? null
                    : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException junk) {
            return null;
        }
    }

    /** Unpack a driver zip into the drivers folder and read back its
     *  installed meta.json. */
    static Info install(Context context, InputStream zip, String fallbackName)
            throws IOException {
        // meta.json is read back from disk, so the returned Info describes what was actually
        // written.
        File dir = DriverZip.install(root(context), zip, fallbackName,
                GpuDriver::metaFields);
        JSONObject installedMeta = meta(new File(dir, "meta.json"));
        // The folder written by DriverZip.install is not removed here when its meta.json is
        // unreadable.
        if (installedMeta == null) {
            throw new IOException("cannot read the installed " + dir + "/meta.json");
        }
        return new Info(dir, installedMeta);
    }

    /** A picked/shared zip file. */
    static Info install(Context context, Uri zip) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(zip)) {
            if (in == null) throw new IOException("cannot open " + zip);
            String last = zip.getLastPathSegment();
            // Strips everything up to the last '/' or ':', then a lowercase ".zip". For example,
            // "primary:Download/turnip.zip" becomes "turnip". "X.ZIP" keeps its suffix.
            String fallback = last == null ? "driver"
                    : last.replaceAll(".*[/:]", "").replaceAll("\\.zip$", "");
            return install(context, in, fallback);
        }
    }
    static Info install(Context context, File zip) throws IOException {
        // Only a lowercase ".zip" is stripped, while found() accepts any case. So "a.ZIP" falls
        // back to the name "a.ZIP".
        String name = zip.getName().replaceAll("\\.zip$", "");
        try (InputStream in = new FileInputStream(zip)) {
            return install(context, in, name);
        }
    }

    /** The sideload folder in the external files dir, or null when that is
     *  unavailable. */
    static File zipFolder(Context context) {
        File external = context.getExternalFilesDir(null);
        return external == null ? null : new File(external, "gpu_drivers");
    }

    /** Installable driver zips found in the sideload folder, by name. */
    static List<File> found(Context context) {
        List<File> zips = new ArrayList<>();
        File folder = zipFolder(context);
        // The name filter is case-insensitive. Directories ending in ".zip" pass here and are
        // dropped below.
        File[] listed = folder == null ? null : folder.listFiles(
                (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (listed == null) return zips;
        Arrays.sort(listed);
        for (File zip : listed) {
            if (zip.isFile()) zips.add(zip);
        }
        return zips;
    }

    /** The throwable's message, or its class name when there is none. */
    static String why(Throwable cause) {
        String message = cause.getMessage();
        // A missing or empty message falls back to the simple class name, e.g.
        // "NullPointerException".
        return message == null || message.isEmpty()
                ? cause.getClass().getSimpleName() : message;
    }

    /** An install step run off the UI thread. */
    interface Job { Info run() throws Exception; }

    /** Runs {@code job} on a worker thread behind a blocking dialog, picks the
     *  installed driver, toasts the outcome and then runs {@code whenFinished}
     *  (if any) on the UI thread. */
    static void installInBackground(Activity activity, String label, Job job,
            Runnable whenFinished) {
        // The application context is used on the worker thread and for the toast, so neither
        // depends on the activity staying alive.
        Context app = activity.getApplicationContext();
        AlertDialog busy = new PadFocus.Builder(activity)
                .setMessage("Installing " + label + "…")
                .setCancelable(false)
                .create();
        // The dialog cannot be cancelled. Only the UI post below dismisses it.
        busy.show();
        new Thread(() -> {
            String failure;
            Info installed = null;
            try {
                installed = job.run();
                // The new driver becomes the global pick only after job.run() returns, on the
                // worker thread.
                select(app, installed);
                failure = null;
            } catch (Throwable error) {
                failure = why(error);
            }
            // Effectively-final copies so the UI lambda can capture them.
            String why = failure;
            Info done = installed;
            UI.post(() -> {
                // Dismiss is skipped for a finishing or destroyed activity, and a failing dismiss
                // is ignored. The toast still shows through the application context.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    try { busy.dismiss(); } catch (RuntimeException gone) { }
                }
                Toast.makeText(app, why != null
                        ? "GPU driver not installed: " + why
                        : "GPU driver installed and picked: " + done.label(),
                        Toast.LENGTH_LONG).show();
                // whenFinished runs after failures too, not just after a successful install.
                if (whenFinished != null) whenFinished.run();
            });
        }, "driver-install").start();
    }

    /** Handles the "gpu_driver_zip" (install) and "gpu_driver" (pick by
     *  folder name) extras of a start intent; a pick runs after the install. */
    static void fromIntent(Activity activity, Intent start) {
        String fromZip = start.getStringExtra("gpu_driver_zip");
        String picked = start.getStringExtra("gpu_driver");
        Runnable choose;
        if (picked == null) {
            choose = null;
        } else {
            choose = () -> {
                Info found = null;
                for (Info info : installed(activity)) {
                    if (info.dir.getName().equals(picked)) found = info;
                }
                select(activity, found);
                Toast.makeText(activity, "GPU driver: "
                        + (found == null ? "system" : found.label()),
                        Toast.LENGTH_SHORT).show();
            };
        }
        if (fromZip != null) {
            // The pick runs as whenFinished, so it overrides the auto-pick made by the install. It
            // also runs when the install failed.
            installInBackground(activity, new File(fromZip).getName(),
                    () -> install(activity, new File(fromZip)), choose);
            return;
        }
        if (choose != null) choose.run();
    }

    /**
     * The driver picker: the system driver plus every installed driver,
     * radio-picked; "Install..." adds a zip from the sideload folder, the
     * file picker or a download; the neutral button removes the picked
     * driver's folder (asked). {@code pickResult} is the request code of the
     * file picker.
     */
    static void dialog(Activity activity, int pickResult) {
        List<Info> driver = installed(activity);
        // This dialog works on the global pick, not on per-game choices.
        Info current = selected(activity);
        List<String> labels = new ArrayList<>();
        labels.add("System (the phone's own driver)");
        int checked = 0;
        for (int i = 0; i < driver.size(); i++) {
            String warning = problemText(activity, driver.get(i));
            labels.add(driver.get(i).label()
                    + (recommended(driver.get(i)) ? " (recommended)" : "")
                    + (warning == null ? "" : "\n" + warning));
            if (current != null && driver.get(i).dir.equals(current.dir)) {
                // Row indices are offset by one, so row i+1 is driver i. With no pick, or a pick
                // no longer installed, row 0 stays checked.
                checked = i + 1;  // 0 is the system row
            }
        }
        new PadFocus.Builder(activity)
                .setTitle("GPU driver (takes effect at the next game start)")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (dialog, which) -> {
                            // This undoes the +1 row offset. Row 0 stores "" (system).
                            select(activity, which == 0 ? null : driver.get(which - 1));
                            dialog.dismiss();
                        })
                .setPositiveButton("Install…", (d, w) -> installDialog(activity, pickResult))
                .setNeutralButton(current != null ? "Remove picked…" : "Close",
                        (dialog, which) -> {
                            // With nothing picked, the neutral button is "Close" and does nothing
                            // more.
                            if (current == null) return;
                            Ui.confirmDanger(activity, "Remove " + current.label() + "?",
                                    "Deleted: this driver's copy inside the app ("
                                            + current.dir + ").\n\n"
                                            + "Kept: the zip you installed it from, your games, "
                                            + "packs and saves. The game uses the phone's own driver "
                                            + "until you pick another.",
                                    "Remove driver", () -> {
                                        // Only the global pick is cleared. Per-game choices naming
                                        // this folder stay stored and resolve to the system driver
                                        // because the folder is gone.
                                        DriverZip.deleteTree(current.dir);
                                        select(activity, null);
                                        Toast.makeText(activity,
                                                "Removed " + current.label()
                                                        + "; the system driver is used",
                                                Toast.LENGTH_LONG).show();
                                    });
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The ways to get a driver zip in: the app's sideload folder, a free
     *  pick through the file picker, or a download. */
    private static void installDialog(Activity activity, int pickResult) {
        // Item order is sideload zips, then "Pick a zip…", then "Download…". The index tests in
        // the click handler depend on this order.
        List<File> zips = found(activity);
        List<String> items = new ArrayList<>();
        for (File zip : zips) {
            items.add(zip.getName() + "  (the app's gpu_drivers folder)");
        }
        items.add("Pick a zip…");
        items.add("Download…");
        new PadFocus.Builder(activity)
                .setTitle("Install a driver zip (with meta.json)")
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == zips.size() + 1) {
                        DriverFetch.dialog(activity, pickResult);
                    } else if (which == zips.size()) {
                        activity.startActivityForResult(new Intent(
                                        Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType("*/*")
                                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                                "application/zip",
                                                "application/x-zip-compressed",
                                                "application/octet-stream"}),
                                pickResult);
                    } else {
                        File zip = zips.get(which);
                        installInBackground(activity, zip.getName(),
                                () -> install(activity, zip), null);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** onActivityResult hand-over of a picked zip. */
    static void picked(Activity activity, Uri uri) {
        // The label strips everything up to the last '/' or ':' but keeps ".zip".
        String last = uri.getLastPathSegment();
        installInBackground(activity,
                last == null ? "the driver" : last.replaceAll(".*[/:]", ""),
                () -> install(activity, uri), null);
    }
}
