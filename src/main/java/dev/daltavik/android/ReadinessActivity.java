/*
 * Runs a device readiness check and shows it as a verdict card above expandable sections of rows.
 * onCreate builds the layout and loads the native library, then run() starts a worker thread. The
 * worker probes Vulkan facts through Native.readiness and calls collect(), which merges those
 * facts with RAM and SDK level and builds phone, GPU and per-game rows plus a shareable text
 * report. The worker posts the Result back through the main-thread handler, where show() draws it.
 * The static vulkan and probedDriver outlive the activity, running stops checks from overlapping,
 * and leave() kills the process shortly after finishing.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.Readiness.Check;
import dev.daltavik.android.Readiness.Status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The readiness check screen. */
public final class ReadinessActivity extends Activity {
    static final int REQUEST = 7;
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 = 604,800 seconds, and multiplying by 1000L gives
     * 604,800,000 as a long.
     */
    private static final long KILL_WINDOW_MS = 7 * 24 * 3600 * 1000L;

    /**
     * The result code a driver row's fix button passes to setResult just before the screen leaves.
     */
    static final int FIX_DRIVER = 1;

    /**
     * Handler on the main looper: the worker thread in run() posts its Result through it, and
     * leave() uses it for the delayed process kill.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set in run() on the UI thread and cleared only in the posted callback, so a Run again tap or
     * an onResume during a check is ignored.
     */
    private boolean running;
    private TextView mark, verdict, summary;
    private LinearLayout list;
    /**
     * The last report collect() built; until the first check finishes, Share and Copy send an
     * empty text.
     */
    private String report = "";

    // Kept across instances: the last probe's facts and the driver path it was probed with.
    private static String vulkan, probedDriver;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The whole layout is built in code: a card with the status mark, verdict and summary, the
        // action buttons, and an empty list that show() fills.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(root);

        LinearLayout page = Ui.page(this, root, 640);
        page.addView(Ui.header(this, Ui.back(this, v -> leave()), "Readiness check", null));

        LinearLayout panel = Ui.add(page, Ui.card(this), 16);
        LinearLayout row = Ui.row(this);
        mark = Ui.text(this, "…", 26, R.color.bn_on_banana, 900);
        mark.setGravity(android.view.Gravity.CENTER);
        // Screen readers skip the symbol; the verdict heading beside it gives the same state in
        // words.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(Ui.dp(this, 14), 0, 0, 0);
        verdict = Ui.heading(this, "Checking…");
        summary = Ui.small(this, "");
        words.addView(verdict);
        words.addView(summary);
        row.addView(words, Ui.weight());
        panel.addView(row);
        // -1 is the checking state: an ellipsis on the banana colours.
        setMark(-1);

        Button share = Ui.button(this, "Share", Ui.Kind.TONAL, v -> share());
        // A long press copies the report instead of sharing it.
        share.setOnLongClickListener(v -> {
            copy(this, report);
            return true;
        });
        Ui.add(panel, Ui.pair(this,
                Ui.button(this, "Run again", Ui.Kind.TONAL, v -> run()), share), 16);
        Ui.add(panel, Ui.button(this, "Copy report", Ui.Kind.QUIET, v -> copy(this, report)),
                6, Ui.wrap());

        // Stays empty until the first result arrives, which is what onResume tests.
        list = Ui.add(page, new LinearLayout(this), 0);
        list.setOrientation(LinearLayout.VERTICAL);

        // A load failure is reported instead of probing.
        try {
            // Loads with the first profile's title id. If it throws, vulkan gets the 'unchecked='
            // prefix and the message, and run() then skips the native probe but still collects
            // every other check.
            Native.load(Profile.first().titleId);
        } catch (RuntimeException e) {
            vulkan = "unchecked=" + e.getMessage();
        }
        // The first check; the onResume that follows onCreate finds the list still empty and
        // doesn't start a second one.
        run();
    }

    /** Runs the check again when coming back to the screen. */
    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty list means a result has been shown once, so coming back, for example from a
        // settings page opened by a fix button, refreshes the check.
        if (list != null && list.getChildCount() > 0) run();
    }

    private void run() {
        // A check already in flight wins; its result will still be shown.
        if (running) return;
        running = true;
        verdict.setText("Checking…");
        summary.setText("");
        setMark(-1);
        // The worker only uses the application context, not the activity.
        final Context app = getApplicationContext();
        new Thread(() -> {
            GpuDriver.Info gpu = GpuDriver.selected(app);
            String gpuDir = gpu == null ? "" : gpu.dir.getPath();
            // Probes only when the library loaded and the driver is the one probed before.
            if (vulkan == null || !vulkan.startsWith("unchecked=")) {
                // probedDriver is null before the first probe in this process, so once the library
                // has loaded the first run probes. After that, a different driver path skips the
                // probe and keeps the old facts, and driverChanged turns that into a warning.
                if (probedDriver == null || probedDriver.equals(gpuDir)) {
                    ArrayList<String> env = new ArrayList<>();
                    // GpuDriver.env fills env with the picked driver's variables, which go through
                    // Readiness.driverEnv to Native.readiness; that call returns the facts string.
                    GpuDriver.env(app, null, env);
                    String facts = Native.readiness(Readiness.driverEnv(env));
                    // The facts are also stored in Prefs under the driver folder's name, or
                    // ':system' when no custom driver is picked.
                    Prefs.rememberFacts(app, gpu == null ? ":system" : gpu.dir.getName(), facts);
                    vulkan = facts;
                    probedDriver = gpuDir;
                }
            }
            // True only when the last probe used another driver path than the one picked now. For
            // example, a probe with the system driver (path '') and then a custom driver picked
            // gives true.
            final boolean driverChanged = probedDriver != null && !probedDriver.equals(gpuDir);
            final Result result = collect(app, vulkan, driverChanged);
            // The result goes back through the main-thread handler, and running is cleared there,
            // so a new run can start only after the previous result has been handed to show().
            ui.post(() -> {
                running = false;
                show(result);
            });
        }, "nxreadiness").start();
    }

    /** Builds the sections, the verdict and the report; runs off the UI thread. */
    private static Result collect(Context app, String vulkanReport, boolean changed) {
        Result result = new Result();
        // One key-value map from the probe's facts string, total RAM in GiB and the SDK level. It
        // drives the GPU status, each game's requirement rows and the report's closing facts
        // section.
        Map<String, String> facts = Readiness.merge(vulkanReport, ramGib(app), Build.VERSION.SDK_INT);

        List<Check> phone = phoneChecks(app);
        GpuDriver.Info driver = GpuDriver.selected(app);
        List<Check> gpu = new ArrayList<>();
        // After a driver change the facts are still the previous driver's.
        Status gpuStatus = changed ? Status.WARNING
                : facts.containsKey("gpu.name") ? Status.INFO
                : facts.containsKey("error") ? Status.FAIL : Status.WARNING;
        // Traced: facts with gpu.name give INFO, facts with only error give FAIL, and neither key
        // gives WARNING. A driver change overrides all three with WARNING and appends the reopen
        // hint.
        gpu.add(new Check("GPU and driver", gpuStatus,
                Readiness.gpu(facts) + (changed
                        ? ". The GPU driver was changed while this screen was open: leave it and"
                        + " open it again to check the new one." : ""),
                "driver"));
        gpu.add(new Check("GPU driver picked", Status.INFO,
                (driver == null ? "System" : driver.label()) + " (Settings › GPU driver).",
                "driver"));
        result.sections.add(new Section("This phone", phone));
        result.sections.add(new Section("GPU", gpu));

        // The text the share button sends.
        String header = header(app, null);
        // The report's order: header, phone rows, GPU rows, global settings, then each game, the
        // saved start reports and finally the facts.
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (Check c : phone) sb.append(c).append('\n');
        for (Check c : gpu) sb.append(c).append('\n');
        // The global view: every Advanced setting off its default, whatever its source.
        sb.append(advanced(app, null, false));

        List<Game> games = Game.load(app);
        // bad counts games with any FAIL row. patchable counts games with a WARNING but no FAIL,
        // because the else-if below counts each game once.
        int bad = 0, patchable = 0;
        for (Profile p : Profile.all()) {
            List<Check> title = new ArrayList<>();
            // Readiness.status may give no row for a profile's status; then the game starts with
            // its requirement rows.
            Check state = Readiness.status(p.status);
            if (state != null) title.add(state);
            title.addAll(Readiness.evaluate(facts, Readiness.parseReqs(p.reqs)));
            // A game with its own driver: say whether it is the one this screen checked.
            if (GpuDriver.choice(app, p.titleId) != null) {
                GpuDriver.Info own = GpuDriver.selected(app, p.titleId);
                String ownLabel = own == null ? "System" : own.label();
                String hereLabel = driver == null ? "System" : driver.label();
                // The drivers match when both are null (system for both) or both are set with
                // equal folders. A game on the system driver while the screen checked a custom
                // one, or the reverse, falls to the warning.
                title.add((own == null ? driver == null : driver != null && own.dir.equals(driver.dir))
                        ? new Check("Its own GPU driver", Status.INFO,
                            ownLabel + ", the one this screen checked.", "driver")
                        : new Check("Its own GPU driver", Status.WARNING,
                            "This game uses its own GPU driver, " + ownLabel + "; this screen"
                                + " checked " + hereLabel + ". The check before the game starts uses"
                                + " the game's driver, and its result can differ from this one.",
                            "driver"));
            }
            // The title id stays as the section name when no loaded Game matches the profile.
            String name = p.titleId;
            for (Game g : games) if (g.titleId.equals(p.titleId)) { name = g.name; break; }
            // Every Game with this title id adds its own files row.
            for (Game g : games) if (g.titleId.equals(p.titleId)) title.add(gameFiles(app, g));

            result.sections.add(new Section(name, title));
            boolean failed = Readiness.any(title, Status.FAIL), missing = Readiness.any(title, Status.WARNING);
            if (failed) bad++; else if (missing) patchable++;
            sb.append("-- game ").append(p.titleId).append(" --\n");
            for (Check c : title) sb.append(c).append('\n');
            // With onlyGame true, only settings whose source is 'game' are listed; a game with
            // none adds nothing.
            sb.append(advanced(app, p.titleId, true));
        }

        String extra = lastReports(app);
        if (!extra.isEmpty()) sb.append(extra);

        // The merged facts close the report once; lastReports cuts the facts out of each saved
        // start report so they aren't repeated.
        sb.append("-- facts --\n");
        for (Map.Entry<String, String> e : facts.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        result.report = sb.toString();

        // Not ready when a game or the phone fails; with limits when a game only warns.
        int failures = Readiness.of(phone, Status.FAIL).size();
        int warnings = Readiness.of(phone, Status.WARNING).size();
        // Level 2 (not ready) when any game or phone row fails, 1 when only games warn, else 0.
        // Phone warnings alone never lower the level; they only change the summary's wording.
        result.level = bad > 0 || failures > 0 ? 2 : patchable > 0 ? 1 : 0;
        result.verdict = result.level == 2 ? "Not ready"
                : result.level == 1 ? "Ready, with limits" : "Ready";
        // Traced: bad = 2 and failures = 1 give '2 games lack what it needs; 1 phone problem.',
        // while bad = 0 and failures = 1 give '1 phone problem.'.
        result.summary = result.level == 2
                ? (bad > 0 ? bad + (bad == 1 ? " game lacks" : " games lack")
                        + " what it needs" : "")
                        + (bad > 0 && failures > 0 ? "; " : "")
                        + (failures > 0 ? failures + " phone problem" + (failures == 1 ? "" : "s") : "")
                        + "."
                : result.level == 1 ? patchable + (patchable == 1 ? " game runs" : " games run")
                        + " with less here."
                : warnings > 0 ? "Every game's needs are met; see the warnings below."
                        : "Every game's needs are met.";
        return result;
    }

    /** On the UI thread: shows what collect() built. */
    private void show(Result result) {
        // The worker can finish after the activity is gone; its result is then dropped.
        if (isFinishing() || isDestroyed()) return;
        report = result.report;
        verdict.setText(result.verdict);
        summary.setText(result.summary);
        setMark(result.level);
        // Every call rebuilds the rows from scratch rather than updating them.
        list.removeAllViews();
        for (Section section : result.sections) {
            Ui.add(list, Ui.section(this, section.heading), 24);
            LinearLayout group = Ui.add(list, Ui.listCard(this), 8);
            // An identity test against the second section, which collect() always adds as the GPU
            // section; row() uses it to open that section's info rows.
            boolean environment = section == result.sections.get(1);
            for (Check item : section.checks) Ui.add(group, row(item, environment), 2);
        }
    }

    private void setMark(int level) {
        // Levels 0, 1 and 2 show ✓, ! and ✕; anything else, such as -1, shows …. Level 1 and the
        // checking state share the banana colours.
        mark.setText(level == 0 ? "✓" : level == 1 ? "!" : level == 2 ? "✕" : "…");
        int bg = level == 0 ? R.color.bn_leaf : level == 2 ? R.color.bn_danger : R.color.bn_banana;
        int fg = level == 0 ? R.color.bn_on_leaf : level == 2 ? R.color.bn_card : R.color.bn_on_banana;
        mark.setTextColor(Ui.col(this, fg));
        // A 999 dp corner radius is more than half the 52 dp mark, so the background draws as a
        // circle.
        mark.setBackground(Ui.round(Ui.col(this, bg), Ui.dp(this, 999), 0, 0));
    }

    private View row(Check item, boolean environment) {
        boolean attention = item.status == Status.FAIL || item.status == Status.WARNING;
        // Rows that need attention, and the GPU section's info rows, start open.
        boolean surfaced = attention || environment && item.status == Status.INFO;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        // Failed rows get the danger tint and warnings the warning tint; all other rows get colour
        // 0, which is transparent, under the ripple.
        box.setBackground(Ui.ripple(this, Ui.round(attention
                ? Ui.col(this, item.status == Status.FAIL ? R.color.bn_danger_tint : R.color.bn_warn_tint)
                : 0, Ui.dp(this, 16), 0, 0)));
        LinearLayout head = Ui.row(this);
        // PASS shows ✓, WARNING !, FAIL ✕, and any other status i. Only FAIL and PASS get their
        // own colour.
        TextView statusMark = Ui.text(this, item.status == Status.PASS ? "✓" : item.status == Status.WARNING ? "!"
                : item.status == Status.FAIL ? "✕" : "i", 15,
                item.status == Status.FAIL ? R.color.bn_danger : item.status == Status.PASS ? R.color.bn_leaf : R.color.bn_text_2,
                900);
        statusMark.setGravity(android.view.Gravity.CENTER);
        head.addView(statusMark, new LinearLayout.LayoutParams(Ui.dp(this, 24), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = Ui.text(this, item.title, 15, R.color.bn_text, 600);
        name.setPadding(Ui.dp(this, 8), 0, 0, 0);
        head.addView(name, Ui.weight());
        ImageView open = new ImageView(this);
        open.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2));
        // -90 marks an open row and 90 a closed one; the click handler below keeps the chevron in
        // step with the details.
        open.setRotation(surfaced ? -90 : 90);
        open.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(open, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        box.addView(head);
        LinearLayout detail = new LinearLayout(this);
        detail.setOrientation(LinearLayout.VERTICAL);
        // The title column, not the mark's.
        detail.setPadding(Ui.dp(this, 32), 0, 0, 0);
        TextView msg = Ui.small(this, item.message);
        msg.setTextIsSelectable(false);
        detail.addView(msg);
        View.OnClickListener go = fix(item);
        // A fix button appears only on FAIL or WARNING rows whose fix key maps to an action. An
        // INFO row with the 'driver' key, like the GPU rows, gets none.
        if (go != null && attention)
            Ui.add(detail, Ui.button(this, fixLabel(item.fix), Ui.Kind.SOFT, go), 8, Ui.wrap());
        Ui.add(box, detail, 4);
        detail.setVisibility(surfaced ? View.VISIBLE : View.GONE);
        // Tapping the row opens or closes its details.
        box.setOnClickListener(v -> {
            // The row's current visibility decides the toggle, whatever state it started in.
            boolean opening = detail.getVisibility() != View.VISIBLE;
            detail.setVisibility(opening ? View.VISIBLE : View.GONE);
            open.setRotation(opening ? -90 : 90);
        });
        return box;
    }

    /**
     * Only called after fix() returned a listener, so fix is not null here. Any key other than
     * 'access' or 'driver', in practice 'app', reads as opening the app's settings.
     */
    private static String fixLabel(String fix) {
        switch (fix) {
            case "access":
                return "Allow file access";
            case "driver":
                return "Pick a GPU driver";
            default:
                return "Open the app's settings";
        }
    }

    /**
     * No key or an unknown key gives null, and row() then adds no button.
     */
    private View.OnClickListener fix(Check item) {
        if (item.fix == null) return null;
        switch (item.fix) {
            case "access":
                return v -> settings(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            case "driver":
                // Returns FIX_DRIVER to the caller.
                return v -> {
                    setResult(FIX_DRIVER);
                    leave();
                };
            case "app":
                return v -> settings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            default:
                return null;
        }
    }

    /**
     * Opens the settings page for this package through a 'package:' URI; if no activity handles
     * the action, the general settings open instead.
     */
    private void settings(String action) {
        try {
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Falls back to the system settings.
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }

    private void share() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "daltavik readiness report")
                .putExtra(Intent.EXTRA_TEXT, report), "Share the readiness report"));
    }

    /**
     * The clipboard is set only when the service exists, but the toast shows either way.
     */
    static void copy(Context ctx, String report) {
        ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText("Readiness report", report));
        Toast.makeText(ctx, "Readiness report copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Total memory as Android reports it, divided by 2^30 = 1,073,741,824; for example,
     * 8,000,000,000 bytes gives about 7.45 GiB.
     */
    static double ramGib(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ctx.getSystemService(ActivityManager.class);
        am.getMemoryInfo(mi);
        return mi.totalMem / 1_073_741_824.0;
    }

    /** The state of a game's files: a picked .nup, a .nup on storage or a dump folder. */
    static Check gameFiles(Context ctx, Game game) {
        // The cases are tried in order: a picked .nup, a missing file, a .nup on storage, a
        // readable folder, and anything else fails.
        File file = new File(game.gameDir);
        // Picked with the file picker: read where it is.
        if (PickedNup.is(ctx, game.gameDir)) {
            try {
                Nup nup = Nup.open(file);
                return new Check("Game files", Status.PASS, file.getName()
                        + ": a .nup used where it is (picked with the file picker; "
                        + nup.packages.size() + " packages, its table of contents checked)."
                        + " It needs no All files access.", null);
            } catch (IOException e) {
                // A PickedNup.Lost error gets the standard 'gone' text with a hint to re-pick; any
                // other read error shows its message.
                return new Check("Game files", Status.FAIL,
                        e instanceof PickedNup.Lost
                                ? GameFile.goneText(file.getName()) + " (its card's button picks it.)"
                                : file.getName() + " cannot be used: " + e.getMessage(),
                        null);
            }
        }
        // The file counts as visible with All files access or when it lies under the app's own
        // storage root. GameFile.gone gets this together with whether the file exists.
        boolean visible = Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(ctx), game.gameDir);
        if (GameFile.gone(file.exists(), visible))
            return new Check("Game files", Status.FAIL,
                    GameFile.goneText(file.getName()) + " (" + file + "; its card's button"
                            + " picks it.)", null);
        if (Nup.isNup(file))
            try {
                Nup nup = Nup.open(file);
                StringBuilder kinds = new StringBuilder();
                // Lists each package by its selector, or 'kind' and its number when it has none,
                // separated by commas.
                for (Nup.Pkg pkg : nup.packages)
                    kinds.append(kinds.length() == 0 ? "" : ", ")
                            .append(pkg.selector() != null ? pkg.selector() : "kind " + pkg.kind);
                return new Check("Game files", Status.PASS,
                        file + ": a .nup that reads and checks (" + kinds + ").",
                        null);
            } catch (IOException e) {
                // The 'access' fix is offered only when the file can't be read.
                return new Check("Game files", Status.FAIL,
                        file + " cannot be used: " + e.getMessage(),
                        file.canRead() ? null : "access");
            }
        // A readable folder passes only when Pack.npdmOf finds a main.npdm in one of the listed
        // places.
        if (file.isDirectory() && file.canRead()) {
            return Pack.npdmOf(file) == null
                    ? new Check("Game files", Status.FAIL,
                    file + " has no main.npdm (base/exefs/, updates/<version>/exefs/ or exefs/).",
                    null)
                    : new Check("Game files", Status.PASS, file + ": a folder that reads.",
                    null);
        }
        // Reached by an unreadable folder or a plain file that isn't a .nup; both fail with the
        // file-access fix.
        return new Check("Game files", Status.FAIL,
                file + " is not a folder this app can read.", "access");
    }

    /** The report's header: build, signer and phone, and the game if one is named. */
    static String header(Context ctx, String title) {
        // collect() calls this with a null title, so no Game line is added there;
        // SUPPORTED_ABIS[0] is the ABI Android prefers for this phone.
        return "daltavik readiness report: " + Prefs.buildTag(ctx) + "\nSigner: "
                + Prefs.signerId(ctx) + " (SHA-256 of the signing certificate, first 16 hex digits)"
                + "\nPhone: " + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + ")"
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + ", " + Build.SUPPORTED_ABIS[0]
                + (title == null ? "" : "\nGame: " + title);
    }

    /** Every Advanced setting off its default, one "key=value (Advanced, source)" line each.
     *  A null title is the global view; {@code onlyGame} keeps just the game's own settings. */
    static String advanced(Context ctx, String title, boolean onlyGame) {
        // Each entry's value holds the setting's value at [0] and its source at [1], and each
        // value goes through AdvancedTable.redact before it enters the report.
        StringBuilder sb = new StringBuilder();
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String[]> e : AdvancedSettings.active(ctx, title, null).entrySet()) {
            if (onlyGame && !"game".equals(e.getValue()[1])) continue;
            lines.add(e.getKey() + "=" + AdvancedTable.redact(e.getKey(), e.getValue()[0])
                    + " (Advanced, " + e.getValue()[1] + ")");
        }
        // A game with no settings of its own adds nothing.
        if (onlyGame && lines.isEmpty()) return "";
        // For example, two global changes give '-- Settings changed from the defaults (every game)
        // (2) --' followed by two lines.
        sb.append("-- Settings changed from the defaults")
                .append(title == null ? " (every game)" : " (this game)");
        // The global view still writes a ': none' line when nothing is changed.
        if (lines.isEmpty()) return sb.append(": none --\n").toString();
        sb.append(" (").append(lines.size()).append(") --\n");
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
    }

    /** The report of each game's last start, without its facts. */
    private static String lastReports(Context ctx) {
        StringBuilder sb = new StringBuilder();
        File dir = ctx.getExternalFilesDir(null);
        for (Profile p : Profile.all()) {
            // Each profile's saved report is readiness-<titleId>.txt in the external files folder;
            // profiles without that file are skipped.
            File f = new File(dir, "readiness-" + p.titleId + ".txt");
            if (!f.isFile()) continue;
            try {
                // A file that can't be read is skipped without a line in the report.
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // Starts at the first line that opens with '['.
                if (text.contains("\n[")) text = text.substring(text.indexOf("\n[") + 1);
                // The facts are shown once, below.
                int facts = text.indexOf("-- facts --");
                // Each block is headed by the title id and the file's age, for example '(5 minutes
                // ago)'. It then holds the text up to its facts marker, or all of it when there is
                // no marker.
                sb.append("-- last start of ").append(p.titleId)
                        .append(" (").append(DateUtils.getRelativeTimeSpanString(f.lastModified()))
                        .append(") --\n").append(facts < 0 ? text : text.substring(0, facts));
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /** The phone's own checks. */
    private static List<Check> phoneChecks(Context ctx) {
        List<Check> out = new ArrayList<>();
        // Only arm64-v8a among the 64-bit ABIs passes; a phone without it fails the first row.
        boolean armv8 = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
        out.add(new Check("Phone", armv8 ? Status.PASS : Status.FAIL,
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + (armv8 ? ", 64-bit ARM" : ": not a 64-bit ARM phone, which the app needs"), null));
        ActivityManager am = (ActivityManager) ctx.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Memory is informational only; both figures divide by 2^30 as ramGib does, and
        // Locale.ROOT keeps a dot as the decimal point.
        out.add(new Check("Memory", Status.INFO,
                String.format(Locale.ROOT,
                        "%.1f GiB as Android reports it (less than the label), %.1f GiB free now%s.",
                        mi.totalMem / 1_073_741_824.0, mi.availMem / 1_073_741_824.0,
                        mi.lowMemory ? ", which Android counts as low" : ""), null));
        boolean access = Environment.isExternalStorageManager();
        out.add(new Check("All files access", access ? Status.PASS : Status.WARNING,
                access ? "Granted."
                        : "Not granted: the app reads .nup files picked with the file picker and"
                        + " dump folders copied into it, not a dump folder elsewhere on the phone.",
                "access"));

        try {
            File store = ctx.getExternalFilesDir(null);
            // Free space on the external files folder, or on the internal one when that is null,
            // in decimal GB (1e9 bytes). 9.96e9 bytes prints as 10.0 GB but still warns, because
            // 9.96 < 10. If StatFs rejects the path, the row is left out.
            double free = new StatFs((store != null ? store : ctx.getFilesDir()).getPath())
                    .getAvailableBytes() / 1e9;
            out.add(new Check("Free storage", free >= 10 ? Status.PASS : Status.WARNING,
                    String.format(Locale.ROOT, "%.1f GB free%s", free,
                            free >= 10 ? "." : ": a game's pack takes several GB."), null));
        } catch (IllegalArgumentException ignored) {
        }

        // Background restriction is tested before the standby bucket, and Battery passes only when
        // neither applies. Both warnings offer the 'app' fix, which opens this app's details page.
        UsageStatsManager usage = (UsageStatsManager) ctx.getSystemService(UsageStatsManager.class);
        if (am.isBackgroundRestricted()) out.add(new Check("Battery", Status.WARNING,
                "Battery use is Restricted: Android may stop the app in the background.",
                "app"));
        else if (usage != null && usage.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
            out.add(new Check("Battery", Status.WARNING,
                    "The app is in Android's restricted standby group: it may be stopped in the background.",
                    "app"));
        else out.add(new Check("Battery", Status.PASS, "No restriction.", null));

        // The last game process's exit, and its memory kills in the last 7 days.
        try {
            // A pid and a maximum of 0 ask for every recorded exit of this package; only processes
            // whose name ends in ':game' are counted.
            List<ApplicationExitInfo> last =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0);
            ApplicationExitInfo latest = null;
            long now = System.currentTimeMillis();
            int kills = 0;
            long lastKill = 0;
            for (ApplicationExitInfo e : last) {
                if (e.getProcessName() == null || !e.getProcessName().endsWith(":game")) continue;
                if (latest == null || e.getTimestamp() > latest.getTimestamp()) latest = e;
                // An exit counts as a kill only when it lies within KILL_WINDOW_MS of now and
                // memoryKill accepts it; lastKill keeps the newest such time.
                if (e.getTimestamp() >= now - KILL_WINDOW_MS && memoryKill(e)) {
                    kills++;
                    if (e.getTimestamp() > lastKill) lastKill = e.getTimestamp();
                }
            }
            if (latest == null) out.add(new Check("Last game exit", Status.INFO,
                    "No game has run yet.", null));
            else {
                CharSequence when = DateUtils.getRelativeTimeSpanString(latest.getTimestamp(), now,
                        DateUtils.MINUTE_IN_MILLIS);
                int reason = latest.getReason();
                // Exits the app itself or the user asked for.
                boolean clean = reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || reason == ApplicationExitInfo.REASON_USER_STOPPED;
                // memoryKill is tested first, so a low-memory kill reads that way even when its
                // reason code is something else. Reasons not handled here are named through
                // exitName.
                String what = memoryKill(latest) ? "stopped by Android for memory"
                        : reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "crashed"
                        : reason == ApplicationExitInfo.REASON_ANR ? "stopped responding"
                        : clean ? "ended normally" : "ended (" + exitName(reason) + ")";
                String description = latest.getDescription();
                // The exit description is added only for exits that weren't clean, and only those
                // rows point to Share log.
                out.add(new Check("Last game exit", clean ? Status.PASS : Status.WARNING,
                        "The last game " + what + ", " + when
                                + (description != null && !description.isEmpty() && !clean
                                        ? " (" + description + ")" : "")
                                + (clean ? "."
                                : ". Settings › Share log sends its log."), null));
            }
            // Traced: 3 kills read '3 games were stopped for memory in the last 7 days, the last'
            // followed by the relative time of the newest one.
            if (kills > 0) out.add(new Check("Memory kills", Status.WARNING,
                    kills + (kills == 1 ? " game was" : " games were")
                            + " stopped for memory in the last 7 days, the last "
                            + DateUtils.getRelativeTimeSpanString(lastKill, now,
                            DateUtils.MINUTE_IN_MILLIS) + ". Close other apps before playing.", null));
            else out.add(new Check("Memory kills", Status.PASS,
                    "None in the last 7 days.", null));
        } catch (RuntimeException ignored) {
            // No exit history: no entry.
        }

        // When GameActivity.testApp() is true, env.txt is split with GameActivity.envLines and
        // only the text before each '=' is listed.
        if (GameActivity.testApp()) {
            // Names only: the values are arbitrary strings, and a report is something that gets
            // shared.
            File f = new File(ctx.getExternalFilesDir(null), "env.txt");
            List<String> names = new ArrayList<>();
            try {
                if (f.isFile())
                    for (String line : GameActivity.envLines(
                            new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)))
                        names.add(line.substring(0, line.indexOf('=')).trim());
            } catch (IOException | SecurityException e) {
                // A read or permission failure leaves this placeholder as the only name.
                names.add("(env.txt unreadable)");
            }
            out.add(new Check("Diagnostic switches", Status.INFO,
                    names.isEmpty() ? "None in env.txt."
                            : "On in env.txt: " + String.join(", ", names) + ".", null));
        }
        return out;
    }

    /**
     * REASON_LOW_MEMORY counts, and so does a description containing 'lmk' (case-sensitive) or
     * 'low memory' in any case.
     */
    private static boolean memoryKill(ApplicationExitInfo e) {
        if (e.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) return true;
        // Other low-memory kills show only in the exit description.
        String d = e.getDescription();
        return d != null && (d.contains("lmk") || d.toLowerCase(Locale.ROOT).contains("low memory"));
    }

    /**
     * Reasons without a name here print as 'reason' followed by their number.
     */
    private static String exitName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED:
                return "a signal";
            case ApplicationExitInfo.REASON_FREEZER:
                return "frozen in the background";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "too many resources";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "a permission change";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "start failed";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "a dependency ended";
            default:
                return "reason " + reason;
        }
    }

    /**
     * After finishing, the process is killed 300 ms later. That clears the static vulkan and
     * probedDriver, so the next visit loads the library and probes again.
     */
    private void leave() {
        finish();
        // Ends the process shortly after finishing.
        ui.postDelayed((Runnable) () -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back goes through leave() as well, so it also ends the process.
        leave();
    }

    /**
     * A heading and its rows, in the order show() draws them.
     */
    private static final class Section {
        final String heading;
        final List<Check> checks;

        Section(String heading, List<Check> checks) {
            this.heading = heading;
            this.checks = checks;
        }
    }

    /** Everything the background collection produces; only show() touches the screen. */
    private static final class Result {
        final List<Section> sections = new ArrayList<>();
        /**
         * level uses the same 0, 1 and 2 scale as setMark; report is what Share and Copy send.
         */
        String report, verdict, summary;
        int level;
    }
}
