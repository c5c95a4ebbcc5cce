/*
 * Shows a sheet of one game's dual-screen companion versions from a catalog and lets the user
 * install, switch, roll back, forget stored copies or remove the companion entirely. `open` builds
 * the dialog, `show` renders a spinner, then `load` scans the library, reads the catalog and the
 * on-device state on a worker thread and posts everything back to the main thread in one step.
 * Every action follows the same cycle: set `busy`, `render`, do the work on a new thread, then
 * post back to clear `busy`, call `refreshLocalState` and `render` again. Instance fields are
 * written only inside main-thread code or posted runnables, while the static title cache is shared
 * by all instances under the class lock.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instances are made only through `open`; each one owns a single dialog and the state behind it,
 * and is not reused after the dialog closes.
 */
public final class CompanionVersions {

    /**
     * How long, in milliseconds, a library scan stays reusable. A second dialog opened 10,000 ms
     * after the first reuses its scan; one opened 20,000 ms later scans again.
     */
    private static final long TITLE_CACHE_TTL = 15_000L;

    /**
     * Shared by every dialog of this class and read or replaced only inside `synchronized
     * (CompanionVersions.class)` in `load`, together with its timestamp.
     */
    private static List<LibraryScanner.Title> titleCache;
    private static long titleCacheAt;

    private final Activity act;
    private final String titleId;
    /**
     * Optional callback run from the dismiss listener, so it fires however the dialog is closed;
     * it may be null.
     */
    private final Runnable onClose;

    /**
     * Worker threads post their results here, so the fields below and the views are changed only
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private LinearLayout box;

    /**
     * Stays true until the first `load` result is posted; while it is true, `render` shows only an
     * indeterminate progress bar.
     */
    private boolean loading = true;
    private String gameName;
    private File root;
    private String packageName;
    /**
     * Build id read from the game's environment by `runningBuildId`; it is passed unchanged to
     * both `activateLocalVersion` and `install` and may be null.
     */
    private String knownBuildId;
    private List<CompanionPort.Item> versions = new ArrayList<>();
    private List<String> localVersions = new ArrayList<>();
    private String activeVersion;
    private boolean activeVerified;
    /**
     * Catalog or scan error from `load`. `render` shows it only when no versions arrived, so a
     * partial catalog with an error still lists what it returned.
     */
    private String loadError;

    /**
     * True while an install, forget or remove runs; it disables the action buttons and makes
     * `install` return at once, so only one such job runs at a time.
     */
    private boolean busy;
    private String busyText = "";
    /**
     * Time of the last progress repaint, used to throttle progress callbacks; `install` resets it
     * to 0 so the first callback always repaints.
     */
    private long lastProgressRenderAt;

    private CompanionVersions(Activity act, String titleId, Runnable onClose) {
        this.act = act;
        this.titleId = titleId;
        this.onClose = onClose;
    }

    /**
     * Same as the three-argument form with no close callback.
     */
    public static void open(Activity activity, String titleId) {
        open(activity, titleId, null);
    }

    public static void open(Activity activity, String titleId, Runnable onClose) {
        new CompanionVersions(activity, titleId, onClose).show();
    }

    /**
     * `box` must exist before the first `render`, and `load` starts only after `dialog` is
     * assigned, so the posted result can set the dialog's title.
     */
    private void show() {
        box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        render();
        AlertDialog.Builder builder =
                PUi.sheet(act, "Versions", box).setNegativeButton("Close", null);
        dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (onClose != null) {
                onClose.run();
            }
        });
        dialog.show();
        // Loading starts after the spinner is visible, so a slow scan or network call never delays
        // the sheet.
        load();
    }

    /**
     * Collects every result into locals and publishes them together in one main-thread runnable,
     * so `render` never sees a mix of old and new state. Any field left at its default (null root,
     * empty lists) steers `render` to the matching message.
     */
    private void load() {
        new Thread(
                        () -> {
                            // Falls back to the raw title id when no scanned title matches or the
                            // matched title has an empty name.
                            String name = titleId;
                            File newRoot = null;
                            String newPackage = null;
                            String newBuildId = null;
                            List<CompanionPort.Item> newVersions = new ArrayList<>();
                            List<String> newLocal = new ArrayList<>();
                            String active = null;
                            boolean verified = false;
                            String error = null;
                            try {
                                List<LibraryScanner.Title> titles;
                                // The class lock makes concurrent dialogs share one scan instead
                                // of each starting their own while the cache is fresh.
                                synchronized (CompanionVersions.class) {
                                    if (titleCache != null
                                            && System.currentTimeMillis() - titleCacheAt
                                                    < TITLE_CACHE_TTL) {
                                        titles = titleCache;
                                    } else {
                                        titles = new LibraryScanner(act).scan();
                                        titleCache = titles;
                                        titleCacheAt = System.currentTimeMillis();
                                    }
                                }
                                // Matching ignores case and stops at the first match; a title
                                // without a companion root leaves `newRoot` null.
                                for (LibraryScanner.Title title : titles) {
                                    if (!title.titleId.equalsIgnoreCase(titleId)) {
                                        continue;
                                    }
                                    name = title.name.isEmpty() ? titleId : title.name;
                                    newRoot = title.companionRoot();
                                    break;
                                }
                                // Read before the catalog request, so the id is known even when
                                // the catalog fails.
                                newBuildId = runningBuildId(titleId);
                                try {
                                    // One-element array used as an out-parameter: `fetchVersions`
                                    // can report an error here and still return whatever it
                                    // managed to load.
                                    String[] versionsError = new String[1];
                                    Map<String, List<CompanionPort.Item>> byPackage =
                                            CompanionPort.fetchVersions(versionsError);
                                    error = versionsError[0];
                                    newVersions = CompanionPort.forTitle(byPackage, titleId);
                                    // Keeps only entries of the first item's package. With items
                                    // from packages A, B, A in that order, the list shrinks to the
                                    // two A entries and `newPackage` becomes A.
                                    if (!newVersions.isEmpty()) {
                                        newPackage = newVersions.get(0).packageName;
                                        List<CompanionPort.Item> scoped = new ArrayList<>();
                                        for (CompanionPort.Item item : newVersions) {
                                            if (item.packageName.equals(newPackage)) {
                                                scoped.add(item);
                                            }
                                        }
                                        newVersions = scoped;
                                    }
                                    // Local state needs both a package and a built game; without a
                                    // root nothing is read, and `render` later asks the user to
                                    // build first.
                                    if (newPackage != null && newRoot != null) {
                                        // Repair runs before the local reads, so the versions and
                                        // active marker below reflect the repaired files.
                                        CompanionPort.repair(newRoot, newPackage, act);
                                        newLocal = CompanionPort.localVersions(newRoot, newPackage);
                                        active = CompanionPort.installedVersion(newRoot, newPackage);
                                        // A "?" from `installedVersion` is treated the same as no
                                        // active version, so no row is marked installed.
                                        if ("?".equals(active)) {
                                            active = null;
                                        }
                                        // Verification is only checked when something is
                                        // installed; otherwise it stays false.
                                        if (active != null) {
                                            verified =
                                                    CompanionPort.installedVerified(
                                                            newRoot, newPackage);
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    // The catalog's own error, when it reported one, wins.
                                    if (error == null) {
                                        error = e.getMessage() == null ? e.toString() : e.getMessage();
                                    }
                                }
                            } catch (RuntimeException e) {
                                error = e.getMessage() == null ? e.toString() : e.getMessage();
                            }
                            // Final copies are needed because the posted lambda captures these
                            // values.
                            final String fName = name;
                            final File fRoot = newRoot;
                            final String fPackage = newPackage;
                            final String fBuildId = newBuildId;
                            final List<CompanionPort.Item> fVersions = newVersions;
                            final List<String> fLocal = newLocal;
                            final String fActive = active;
                            final boolean fVerified = verified;
                            final String fError = error;
                            // Applies all results at once on the main thread and clears `loading`,
                            // so the next `render` shows the real content.
                            main.post(
                                    () -> {
                                        gameName = fName;
                                        root = fRoot;
                                        packageName = fPackage;
                                        knownBuildId = fBuildId;
                                        versions = fVersions;
                                        localVersions = fLocal;
                                        activeVersion = fActive;
                                        activeVerified = fVerified;
                                        loadError = fError;
                                        loading = false;
                                        // Retitles the sheet with the game's name once it is
                                        // known.
                                        if (dialog != null) {
                                            dialog.setTitle(PUi.joined("Versions", fName));
                                        }
                                        render();
                                    });
                        },
                        "peanuts-companion-versions")
                .start();
    }

    // Reads PN_BUILD_ID from the game's environment through Prefs.gameEnv.
    private String runningBuildId(String gameId) {
        // Looks up `Prefs.gameEnv(Context, String)` by reflection and opens private access, then
        // scans the result's `toString()` line by line. The first trimmed line starting with the
        // prefix wins, and its value is trimmed: "  PN_BUILD_ID= 42 " gives "42", while an empty
        // value gives null. A missing class or method, or any error thrown by the call, is
        // swallowed and also gives null.
        try {
            Class<?> prefs = Class.forName("dev.daltavik.android.Prefs");
            Method gameEnv =
                    prefs.getDeclaredMethod("gameEnv", Context.class, String.class);
            gameEnv.setAccessible(true);
            Object environment = gameEnv.invoke(null, act, gameId);
            if (environment == null) {
                return null;
            }
            for (String line : environment.toString().split("\n")) {
                String trimmed = line.trim();
                String prefix = "PN_BUILD_ID=";
                if (trimmed.startsWith(prefix)) {
                    String value = trimmed.substring(prefix.length()).trim();
                    return value.isEmpty() ? null : value;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Re-reads the stored versions and the active marker after an action, like the local part of
     * `load` but without the repair step. Does nothing while the package or root is unknown.
     */
    private void refreshLocalState() {
        if (packageName == null || root == null) {
            return;
        }
        localVersions = CompanionPort.localVersions(root, packageName);
        activeVersion = CompanionPort.installedVersion(root, packageName);
        if ("?".equals(activeVersion)) {
            activeVersion = null;
        }
        // `activeVerified` is forced to false whenever nothing is active, so a stale true cannot
        // survive a removal.
        activeVerified =
                activeVersion != null && CompanionPort.installedVerified(root, packageName);
    }

    /**
     * Rebuilds the whole sheet from the fields on every call. The early returns run in a fixed
     * order: spinner while loading, then a catalog error with no versions, then no build, then no
     * companion; only after all four does the version list appear.
     */
    private void render() {
        box.removeAllViews();
        if (loading) {
            ProgressBar progress = Strip.card(act);
            progress.setIndeterminate(true);
            PUi.add(box, progress, 8);
            return;
        }
        // An error with versions present falls through, so a partly loaded catalog is still
        // listed.
        if (loadError != null && versions.isEmpty()) {
            PUi.add(
                    box,
                    PUi.body(
                            act,
                            "The catalog could not be loaded. Check the connection, then open it"
                                    + " again."),
                    0);
            return;
        }
        if (root == null) {
            PUi.add(
                    box,
                    PUi.body(
                            act,
                            "Build the game first. Its companion is installed next to the build."),
                    0);
            return;
        }
        if (versions.isEmpty()) {
            PUi.add(
                    box, PUi.body(act, "No dual-screen companion for this game yet."), 0);
            return;
        }

        // Plural by count: 1 gives "1 version", 3 gives "3 versions".
        String summary =
                versions.size() + (versions.size() == 1 ? " version" : " versions");
        // While a job runs, its progress text replaces the summary line in the same spot.
        PUi.add(
                box,
                PUi.small(
                        act,
                        busy ? busyText : PUi.joined(summary, "newest first")),
                0);

        // The remove button appears only when a version is installed, and stays visible but
        // disabled while busy.
        if (activeVersion != null) {
            LinearLayout row = PUi.row(act);
            Button removeAll =
                    PUi.button(
                            act,
                            "Remove companion",
                            PUi.Kind.QUIET,
                            view -> removeCompanion());
            removeAll.setEnabled(!busy);
            row.addView(removeAll, PUi.wrap());
            PUi.add(box, row, 8);
        }

        // Rows go into the list card that `PUi.add` returns, in catalog order.
        LinearLayout list = PUi.add(box, PUi.listCard(act), 14);
        for (CompanionPort.Item item : versions) {
            list.addView(row(item));
        }
    }

    /**
     * Builds one version row. A version can be installed if a copy is stored locally or the
     * catalog gives a checksum or a checksum URL; without any of these the row says so and its
     * button is disabled.
     */
    private LinearLayout row(CompanionPort.Item item) {
        boolean active = item.version.equals(activeVersion);
        boolean storedLocally = localVersions.contains(item.version);
        boolean canInstall = storedLocally || item.sha256 != null || item.sha256Url != null;
        String status;
        if (active) {
            status =
                    activeVerified
                            ? "Installed and verified. "
                            : "Installed, not verified. ";
        } else if (!canInstall) {
            status = "No checksum, so it cannot be installed. ";
        } else {
            status = storedLocally ? "On this device. " : "";
        }
        // Status, optional date, then size and a closing period, e.g. "On this device. " + date +
        // ", 12.5 MB."; an empty date drops the date and its comma.
        String detail =
                status
                        + (item.date.isEmpty()
                                        ? ""
                                        : day(item.date, "d MMM yyyy") + ", ")
                        + size(item.size)
                        + ".";
        String notes = CompanionNotes.summary(item.notes);

        PUi.Setting setting =
                new PUi.Setting(
                        act, "", item.version, view -> showVersion(item));
        // Relies on the setting view's first child being a `TextView`, which receives the
        // companion icon.
        Icons.tile((TextView) setting.view.getChildAt(0), "companion");
        setting.value(notes.isEmpty() ? detail : detail + "\n" + notes);

        // The active row gets no buttons; switching away happens by picking another row.
        if (!active) {
            Button primary =
                    PUi.button(
                            act,
                            label(item),
                            storedLocally ? PUi.Kind.TONAL : PUi.Kind.PRIMARY,
                            view -> install(item, storedLocally));
            primary.setEnabled(!busy && canInstall);
            setting.view.addView(primary);
            // Only stored copies can be forgotten, because forgetting deletes the local files.
            if (storedLocally) {
                Button forget =
                        PUi.button(
                                act,
                                "Forget",
                                PUi.Kind.QUIET,
                                view -> forget(item));
                forget.setEnabled(!busy);
                setting.view.addView(forget);
            }
        }
        return setting.view;
    }

    /**
     * With nothing installed every row says "Install"; otherwise a version that `compareVersions`
     * ranks below the active one says "Roll back" and any other says "Switch to".
     */
    private String label(CompanionPort.Item item) {
        if (activeVersion == null) {
            return "Install";
        }
        return isOlderThanActive(item.version) ? "Roll back" : "Switch to";
    }

    private boolean isOlderThanActive(String version) {
        return activeVersion != null && CompanionPort.compareVersions(version, activeVersion) < 0;
    }

    /**
     * Sizes from 1,048,576 bytes upward are shown in MB with one decimal, smaller ones in whole
     * KB: 1,572,864 gives "1.5 MB", 524,288 gives "512 KB" and 0 gives "0 KB". `Locale.US` keeps
     * the decimal point a dot.
     */
    private static String size(long bytes) {
        if (bytes >= 1048576L) {
            return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        }
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    /**
     * Parses only the first 10 characters as an ISO date, so a full timestamp keeps just its
     * yyyy-MM-dd part. A shorter or unparsable string throws a `RuntimeException`, and the input
     * is then returned unchanged. English month names are used whatever the device locale is.
     */
    private static String day(String yyyyMmDd, String pattern) {
        try {
            return LocalDate.parse(yyyyMmDd.substring(0, 10))
                    .format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
        } catch (RuntimeException ex) {
            return yyyyMmDd;
        }
    }

    /**
     * Detail sheet for one version. It recomputes the same active, stored and installable flags as
     * `row` so both views agree, and it can start the same install.
     */
    private void showVersion(CompanionPort.Item item) {
        boolean active = item.version.equals(activeVersion);
        boolean storedLocally = localVersions.contains(item.version);
        boolean canInstall = storedLocally || item.sha256 != null || item.sha256Url != null;

        // This local shadows the `box` field, so building the detail sheet never clears the main
        // list.
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);

        LinearLayout notesCard = PUi.add(box, PUi.card(act), 0);
        String notes = CompanionNotes.body(item.notes);
        // Without notes, a short note replaces the text; with notes, the card gets padding and the
        // notes are shown through `GitHubTextStyle`.
        if (notes.isEmpty()) {
            notesCard.addView(PUi.small(act, "This release has no notes."));
        } else {
            notesCard.setPadding(
                    PUi.dp(act, 8), PUi.dp(act, 8),
                    PUi.dp(act, 8), PUi.dp(act, 8));
            notesCard.addView(GitHubTextStyle.view(act, notes));
        }

        LinearLayout facts = PUi.add(box, new LinearLayout(act), 14);
        facts.setOrientation(LinearLayout.VERTICAL);
        facts.setPadding(
                PUi.dp(act, 4), 0, PUi.dp(act, 4), 0);
        // The game version line appears only when the notes yield one.
        String gameVersion = CompanionNotes.gameVersion(item.notes);
        if (!gameVersion.isEmpty()) {
            fact(facts, "Game version", gameVersion);
        }
        if (!item.date.isEmpty()) {
            fact(facts, "Released", day(item.date, "d MMMM yyyy"));
        }
        fact(facts, "Size", size(item.size));
        // Checksum wording follows the same three cases as the row status: active (verified or
        // not), installable, or no checksum at all.
        fact(
                facts,
                "Checksum",
                active
                        ? (activeVerified
                                ? "Verified"
                                : "Not verified, an older version of this app installed it")
                        : canInstall
                                ? "Checked before it installs"
                                : "None published, so it cannot be installed");

        AlertDialog.Builder builder =
                PUi.sheet(act, "Version " + item.version, box)
                        .setNegativeButton("Close", null);
        // `busy` is checked only when the sheet opens; if a job starts later, the button can still
        // be pressed, and `install` then returns at its own busy check.
        if (!active && canInstall && !busy) {
            builder.setPositiveButton(
                    label(item), (dialogInterface, which) -> install(item, storedLocally));
        }
        builder.show();
    }

    /**
     * Two-column fact line: a fixed 120 dp label column and a value column taking the remaining
     * width. The first line gets no top gap and later lines get 4.
     */
    private void fact(LinearLayout parent, String label, String value) {
        LinearLayout row = PUi.row(act);
        row.setGravity(Gravity.TOP);
        TextView key = PUi.small(act, label);
        row.addView(
                key,
                new LinearLayout.LayoutParams(
                        PUi.dp(act, 120), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView shown = PUi.small(act, value);
        shown.setTextColor(PUi.col(act, R.color.bn_text));
        row.addView(shown, PUi.weight());
        PUi.add(parent, row, parent.getChildCount() == 0 ? 0 : 4);
    }

    /**
     * A local copy is activated in place; otherwise the item is downloaded through the cache
     * directory, verified and installed, with progress callbacks. A non-null result string is
     * shown in a dialog, null means plain success shown as a toast, and an error becomes a failure
     * toast.
     */
    private void install(CompanionPort.Item item, boolean local) {
        if (busy) {
            return;
        }
        busy = true;
        busyText = (local ? "Switching to " : "Downloading ") + item.version + "…";
        // Reset so the very first progress callback passes the 250 ms throttle.
        lastProgressRenderAt = 0L;
        render();
        new Thread(
                        () -> {
                            String result = null;
                            String error = null;
                            try {
                                if (local) {
                                    result =
                                            CompanionPort.activateLocalVersion(
                                                    root,
                                                    packageName,
                                                    item.version,
                                                    knownBuildId,
                                                    act);
                                } else {
                                    result =
                                            CompanionPort.install(
                                                    item,
                                                    root,
                                                    act.getCacheDir(),
                                                    (stage, completed, total) -> {
                                                        // Repaints at most once every 250 ms, except for the
                                                        // final callback of a known total (`&&` binds before
                                                        // `||`). With total 1000, a callback at 1000
                                                        // repaints even 10 ms after the last one.
                                                        long now = System.currentTimeMillis();
                                                        if (total > 0 && completed >= total
                                                                || now - lastProgressRenderAt >= 250) {
                                                            lastProgressRenderAt = now;
                                                            main.post(
                                                                    () -> {
                                                                        // Stage "download" and "verify" get their own verbs;
                                                                        // any other stage reads as installing.
                                                                        busyText =
                                                                                (stage.equals("download")
                                                                                                ? ("Downloading ")
                                                                                                : stage.equals(
                                                                                                        "verify")
                                                                                                ? ("Verifying ")
                                                                                                : ("Installing "))
                                                                                        + item.version
                                                                                        + (total > 0
                                                                                                ? (" "
                                                                                                        + completed
                                                                                                                * 100
                                                                                                                / total
                                                                                                        + " %")
                                                                                                : "")
                                                                                        + "…";
                                                                        render();
                                                                    });
                                                        }
                                                    },
                                                    knownBuildId,
                                                    act);
                                }
                            } catch (IOException | RuntimeException ex) {
                                // Uses the exception's message, or its `toString()` when the
                                // message is null, so the toast always has some text.
                                error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                            }
                            final String fResult = result;
                            final String fError = error;
                            main.post(
                                    () -> {
                                        // If the activity is going away, only `busy` is cleared;
                                        // no toast, dialog or repaint touches the dying window.
                                        if (act.isFinishing() || act.isDestroyed()) {
                                            busy = false;
                                            return;
                                        }
                                        busy = false;
                                        // Local state is re-read before the repaint, so the newly
                                        // active version loses its buttons and gains its status.
                                        refreshLocalState();
                                        // A reject haptic on failure, a plain click on success.
                                        Haptics.play(
                                                act.getWindow().getDecorView(),
                                                fError != null
                                                        ? Haptics.Word.REJECT
                                                        : Haptics.Word.CLICK);
                                        if (fError != null) {
                                            Toast.makeText(
                                                            act,
                                                            "Failed: " + fError,
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        } else if (fResult != null) {
                                            new AlertDialog.Builder(act)
                                                    .setTitle(
                                                            item.version
                                                                    + " is active")
                                                    .setMessage(fResult)
                                                    .setPositiveButton("OK", null)
                                                    .show();
                                        } else {
                                            Toast.makeText(
                                                            act,
                                                            item.version
                                                                    + " is active. It loads at"
                                                                    + " the game's next start.",
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                        render();
                                    });
                        },
                        "peanuts-companion-switch")
                .start();
    }

    /**
     * Asks for confirmation first; only then does it mark the sheet busy and delete the stored
     * copy on a worker thread. On failure it shows a toast, and either way it re-reads local state
     * and repaints.
     */
    private void forget(CompanionPort.Item item) {
        PUi.confirmDanger(
                act,
                "Forget " + item.version + "?",
                "Its files are deleted from this device. It can be downloaded again from the"
                        + " catalog.",
                "Forget",
                () -> {
                    busy = true;
                    // Shown in the summary line until the worker posts back.
                    busyText = ("Removing ") + item.version + "…";
                    render();
                    new Thread(
                                    () -> {
                                        String error = null;
                                        try {
                                            CompanionPort.forgetLocalVersion(
                                                    root, packageName, item.version);
                                        } catch (IOException ex) {
                                            error =
                                                    ex.getMessage() == null
                                                            ? ex.toString()
                                                            : ex.getMessage();
                                        }
                                        final String fError = error;
                                        main.post(
                                                () -> {
                                                    busy = false;
                                                    if (fError != null) {
                                                        Toast.makeText(
                                                                        act,
                                                                        "Could not forget it: "
                                                                                + fError,
                                                                        Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                    refreshLocalState();
                                                    render();
                                                });
                                    },
                                    "peanuts-companion-forget")
                            .start();
                });
    }

    /**
     * Asks for confirmation, then deletes every stored version of the companion on a worker
     * thread. Afterwards `refreshLocalState` re-reads the disk, so the remove button disappears
     * when no installed version remains.
     */
    private void removeCompanion() {
        PUi.confirmDanger(
                act,
                "Remove the companion?",
                gameName
                        + "'s companion (every version on this device) is deleted. The catalog can"
                        + " install it again. The game and its saves stay.",
                "Remove",
                () -> {
                    busy = true;
                    busyText = "Removing the companion…";
                    render();
                    new Thread(
                                    () -> {
                                        String error = null;
                                        try {
                                            CompanionPort.remove(root, packageName, act);
                                        } catch (IOException ex) {
                                            error =
                                                    ex.getMessage() == null
                                                            ? ex.toString()
                                                            : ex.getMessage();
                                        }
                                        final String fError = error;
                                        main.post(
                                                () -> {
                                                    // `busy` is cleared before the repaint, so the
                                                    // buttons come back enabled even when removal
                                                    // failed.
                                                    busy = false;
                                                    if (fError != null) {
                                                        Toast.makeText(
                                                                        act,
                                                                        "Failed: " + fError,
                                                                        Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                    refreshLocalState();
                                                    render();
                                                });
                                    },
                                    "peanuts-companion-remove")
                            .start();
                });
    }
}
