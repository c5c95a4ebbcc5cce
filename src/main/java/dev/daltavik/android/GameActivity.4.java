package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.ui.MaliDriver;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameActivity extends Activity implements SurfaceHolder.Callback,
        InputManager.InputDeviceListener {

    /** Env names handed as protected to the settings and readiness env filters. */
    static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(new String[]{"DM_SAVE", "DM_ROMFS", "DM_TEMP",
            "DM_ROOT", "DM_AOC_DIR", "DM_GUEST_VULKAN", "HOME"}));

    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Notes for the launch log, such as why cheats were left off this start. */
    private final List<String> unknownNotes = new ArrayList<>();
    private TextView overlay;

    private boolean readinessDone;
    /**
     * Start-up readiness gate: returns true while the GPU check is pending, so
     * the caller must not start yet; the check's answer then starts the game
     * or shows a dialog.
     */
    private boolean readinessHold(String tid, Pack pack) {
        // Once the check has decided, later calls fall through, so the game starts without probing
        // again.
        if (readinessDone) return false;
        // Pin the prepared driver before the env is built.
        File ext = getExternalFilesDir(null);
        Prefs.pinDriver(this, tid);
        List<String> envLines = new ArrayList<>();
        // The env is built in this order: settings, advanced settings, the shared env.txt, the
        // saved game env, then env-<tid>.txt. The check must see the same list the game gets.
        settingsEnv(tid, pack, envLines);
        envLines.addAll(AdvancedSettings.lines(this, tid, PROTECTED));
        envLines.addAll(quietEnv(new File(ext, "env.txt")));
        envLines.addAll(envLines(Prefs.gameEnv(this, tid)));
        envLines.addAll(quietEnv(new File(ext, "env-" + tid + ".txt")));

        // The GPU check runs with the same env the game would get.
        String[] snapEnv = Readiness.gameEnv(envLines, PROTECTED);
        readinessEnv = snapEnv.length;
        probedChoice = probedChoice(snapEnv, tid);
        overlay.setText(getIntent().getStringExtra("name") + ": checking this phone's GPU…");
        // A one-element array so both lambdas can share a mutable flag. Only main-looper runnables
        // touch it.
        final boolean[] decided = {false};
        // Posted by the probe thread and by the timeout. Whichever runs second returns at once.
        Runnable decide = () -> {
            // First answer wins: the probe result or the timeout.
            if (decided[0] || isFinishing()) return;
            decided[0] = true;
            readinessDecide(tid, probeFacts);
        };
        new Thread(() -> {
            // Runs off the main thread because the native probe can block. probeFacts and
            // probeDone are volatile so the timeout on the main thread sees these writes.
            probeFacts = Native.readiness(snapEnv);
            probeDone = true;
            ui.post(decide);
        }, "nxreadiness").start();
        // After 8000 ms the decision goes ahead anyway. If the probe is still silent, an
        // "unchecked=" fact stands in its place.
        ui.postDelayed(() -> {
            if (!probeDone) probeFacts = "unchecked=the GPU check did not answer in 8 s";
            decide.run();
        }, 8000);
        return true;
    }

    /** The GPU check has answered. */
    private volatile boolean probeDone;
    /** Raw answer of the GPU check. */
    private volatile String probeFacts;
    /** Driver choice the GPU check ran with. */
    private String probedChoice;

    /** The driver choice the GPU check runs with: the env's last DM_VK_DRIVER line, the selected driver, the saved choice. */
    private String probedChoice(String[] snapEnv, String fallback) {
        String loader = null;
        // A later DM_VK_DRIVER= line overwrites an earlier one, so the last line in the env wins.
        for (String e : snapEnv) {
            if (e.startsWith("DM_VK_DRIVER=")) loader = e;
        }
        GpuDriver.Info sel = GpuDriver.selected(this, fallback);
        String silent = sel != null ? "DM_VK_DRIVER=" + sel.dir.getPath() : null;
        return Recommend.probedChoice(loader, silent, Prefs.driverChoice(this, fallback));
    }

    private int readinessEnv;
    /** One-line verdict of the start-up check. */
    private String readinessLine;
    private Map<String, String> rFacts;
    private List<Readiness.Check> rChecks;
    private String badDriverLine;
    /** The launch went ahead past a failed check. */
    private boolean triedAnyway;

    /** Like envLines, but a missing or unreadable file means no lines, not a failure. */
    private List<String> quietEnv(File file) {
        try {
            // A missing file gives an empty list, just as an unreadable one does.
            if (!file.isFile()) return new ArrayList<String>();
            return envLines(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | SecurityException e) {
            // env.txt is optional: an unreadable file never blocks a launch.
            return new ArrayList<String>();
        }
    }

    private void readinessDecide(String tid, String probed) {
        Profile p = Profile.of(tid);
        Map<String, String> facts =
                Readiness.merge(probed, ReadinessActivity.ramGib(this), Build.VERSION.SDK_INT);
        // Facts are stored under the driver choice the check ran with, and only when that choice
        // is known.
        if (probedChoice != null) Prefs.rememberFacts(this, probedChoice, probed);
        List<Readiness.Check> checks = new ArrayList<>();
        Readiness.Check prob = Readiness.status(p != null ? p.status : null);
        if (prob != null) checks.add(prob);
        checks.addAll(Readiness.evaluate(facts, Readiness.parseReqs(p != null ? p.reqs : null)));
        rFacts = facts;
        rChecks = checks;
        readinessLine = Readiness.summary(tid, facts, checks);

        // The driver's name only attaches when it is the driver that answered.
        GpuDriver.Info drv = GpuDriver.selected(this, tid);
        // Driver name, description and version go to KnownDrivers only when the selected driver's
        // folder name equals the probed choice. Otherwise only the facts are matched.
        boolean same = drv != null && drv.dir.getName().equals(probedChoice);
        KnownDrivers.Bad bad = same
                ? KnownDrivers.find(facts, null, drv.name, drv.description, drv.version)
                : KnownDrivers.find(facts, null);
        badDriverLine = bad == null ? null : KnownDrivers.logLine(bad, same ? drv.label() : null);

        String title = (p != null ? p.name + " " : "") + tid + " (start-up check)";
        String report = Readiness.report(ReadinessActivity.header(this, title), facts, checks);
        try {
            Files.write(new File(getExternalFilesDir(null), "readiness-" + tid + ".txt").toPath(),
                    report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Best effort: the dialog still works without the file.
        }

        // Set before start() so any later readinessHold returns false straight away.
        readinessDone = true;
        List<Readiness.Check> fails = Readiness.of(checks, Readiness.Status.FAIL);
        List<Readiness.Check> warns = Readiness.of(checks, Readiness.Status.WARNING);
        final String core = "GPU: " + Readiness.gpu(facts) + "\nMemory: " + facts.get("ram_gib") + " GiB as Android reports it.";
        if (!fails.isEmpty()) {
            // While a shader capture is active, a failed check ends the launch without offering
            // "Try anyway".
            if (ShaderCapture.active(this)) {
                fail(readinessLine);
                return;
            }
            StringBuilder body = new StringBuilder("Missing: ");
            for (Readiness.Check c : fails) body.append(c.title).append(", ");
            // Drops the trailing ", ". fails is non-empty here, so the builder always ends in one;
            // e.g. "Missing: A, B".
            body.setLength(body.length() - 2);
            boolean postAndroid12 = Readiness.customDriversFit(facts);
            // Whether a placed memory map capability is among the failures.
            boolean memPlaced = false;
            for (Readiness.Check c : fails) {
                if ("ext.VK_KHR_map_memory2".equals(c.fact)
                        || "ext.VK_EXT_map_memory_placed".equals(c.fact)
                        || "feature.memoryMapPlaced".equals(c.fact)) {
                    memPlaced = true;
                    break;
                }
            }
            GpuDriver.Info useDrv = GpuDriver.selected(this, tid);
            // The Android 12 note takes precedence over the memory-map advice. Branch order
            // decides which single explanation is shown.
            if (Build.VERSION.SDK_INT < 33 && Readiness.failed(fails, "android.sdk")) {
                // The flag only picks the wording: true offers a driver with Vulkan 1.3, false
                // says custom drivers cannot help.
                body.append(android12Note(postAndroid12));
            } else if (memPlaced && MaliDriver.arm(facts)) {
                body.append(MaliDriver.advice(useDrv != null ? useDrv.label() : null, facts));
            } else if (memPlaced && useDrv == null && !postAndroid12) {
                body.append(".\n\nThis GPU's own driver has no placed memory maps, so nothing is drawn: the screen stays black while the game runs. The custom drivers the app can install are for Adreno GPUs only, so this phone cannot draw the game yet.");
            } else if (memPlaced) {
                body.append(".\n\nWith this GPU driver (").append(useDrv == null ? "System" : useDrv.label())
                        .append(") nothing is drawn: the screen stays black while the game runs. ")
                        .append(useDrv == null
                                ? "Pick a custom driver that has placed memory maps"
                                : "Pick System (the phone's own driver)")
                        .append(" in Settings › GPU driver, or in this game's Game settings.");
            } else {
                body.append(postAndroid12
                        ? ".\n\nThe game may stop or draw wrongly. A custom GPU driver (Settings › GPU driver) may help."
                        : ".\n\nThe game may stop or draw wrongly.");
            }
            // Failures always use the forced form: no "Don't show this again", and the start
            // counts as tried past a failed check.
            readinessDialog("Not ready for this game", body.toString(), details(fails, warns, core),
                    report, memPlaced ? "Start anyway (black screen)" : "Try anyway", /*forced=*/true);
        } else {
            start();
        }
    }

    /** The Android 12 line every refusal shares, ending in what still works. */
    static String android12Note(boolean preAndroid12) {
        return "\n\nAndroid 12: games need Android 13 or newer"
                + (preAndroid12
                        ? ", or a Snapdragon GPU driver that provides Vulkan 1.3 (Settings › GPU driver). Without one the game may stop at start or draw nothing."
                        : ". The custom GPU drivers are for Snapdragon (Adreno) GPUs only, so they cannot help on this phone.")
                + "\n\nThe rest of the app works on Android 12: library, settings, imports and saves.";
    }

    /** Plain-text detail block: icons, full wording, and what to copy along. */
    private static String details(List<Readiness.Check> fails,
                                  List<Readiness.Check> warns, String core) {
        StringBuilder b = new StringBuilder();
        for (Readiness.Check c : fails) b.append("✕ ").append(c.title).append(": ").append(c.message).append("\n\n");
        for (Readiness.Check c : warns) b.append("! ").append(c.title).append(": ").append(c.message).append("\n\n");
        return b.append(core).toString();
    }


    /** Seen-key for the yellow warnings: the GPU plus the warning titles. */
    private static String warnKey(Map<String, String> facts, List<Readiness.Check> warns) {
        StringBuilder b = new StringBuilder(Readiness.gpu(facts));
        for (Readiness.Check c : warns) b.append('|').append(c.title);
        // Any change in the GPU name or the set of warning titles gives a different key, e.g.
        // "GPU|Low memory" versus "GPU". That lets a dismissed warning show again when the
        // situation changes.
        return Integer.toHexString(b.toString().hashCode());
    }

    private void readinessDialog(String title, String body, String details, String report,
                                 String ok, boolean forced) {
        String tid = titleId();
        // Only unforced (warning-only) dialogs can be silenced; forced ones carry no checkbox.
        CheckBox dontAsk = forced ? null : new CheckBox(this);
        // Not cancelable, so the only ways out are the positive button or Back.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
                .setNeutralButton("Details", null);
        if (dontAsk == null) {
            b.setMessage(body);
        } else {
            // 20 dp in pixels; at density 3.0 this is 60 px at the sides and 30 px on top.
            int pad = Math.round(20 * getResources().getDisplayMetrics().density);
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(pad, pad / 2, pad, 0);
            TextView msg = new TextView(this);
            msg.setText(body + "\n\nDetails are also in Settings › Readiness check.");
            msg.setTextSize(15);
            col.addView(msg);
            dontAsk.setText("Don't show this again");
            col.addView(dontAsk);
            ScrollView sv = new ScrollView(this);
            sv.addView(col);
            b.setView(sv);
        }
        if (forced) {
            b.setPositiveButton(ok, (d, w) -> { triedAnyway = true; start(); });
        } else {
            b.setPositiveButton(ok, (d, w) -> {
                // Stores the key of the warnings seen now, per game, so the same warnings on the
                // same GPU can be skipped later.
                if (dontAsk.isChecked()) {
                    Prefs.of(this).edit()
                            .putString(Prefs.gameKey("readiness_seen", tid),
                                    warnKey(rFacts, Readiness.of(rChecks, Readiness.Status.WARNING)))
                            .apply();
                }
                triedAnyway = false;
                start();
            });
        }
        b.setNegativeButton("Back", (d, w) -> end());
        AlertDialog dlg = b.create();
        // Wire the middle button here so tapping Details does not close the dialog.
        dlg.setOnShowListener(shown -> dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            AlertDialog more = new AlertDialog.Builder(this).setTitle("Readiness check").setMessage(details)
                    .setPositiveButton("Close", null)
                    .setNeutralButton("Copy report", null)
                    .create();
            more.setOnShowListener(s -> more.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(c -> ReadinessActivity.copy(this, report)));
            more.show();
        }));
        dlg.show();
    }

    /** Records whether the core capped frames itself, and the rate it reports. */
    private void noteOwnRate() {
        try {
            // Space-separated numbers; a short or malformed answer is ignored.
            String[] f = Native.fpsCapStatus().split(" ");
            // f[0] must be non-negative and f[2] positive, or nothing is recorded. A short or
            // non-numeric answer throws and is caught below; e.g. "1 0 60" records own rate true
            // and host rate 0.
            if (Integer.parseInt(f[0]) >= 0 && Integer.parseInt(f[2]) > 0) {
                Prefs.ownRate(this, titleId(), Integer.parseInt(f[1]) == 0);
                Prefs.hostRates(this, titleId(), Integer.parseInt(f[1]));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Cheats for the current attempt; empty until cheatsEnv merges them. */
    private List<Cheats.Entry> cheatList = Collections.emptyList();

    List<Cheats.Entry> cheats() {
        return cheatList;
    }

    /** Cheat files imported from mods, passed to the install. */
    private List<File> cheatMods;
    /** "[nxlaunch] cheats: …" summary of a successful merge. */
    private String cheatNote;
    private boolean cheatsMerged;

    /**
     * Installs the pack's cheat file for the main build, merged with imported
     * ones and the user's enabled set, and adds the cheat env; any failure is
     * noted and the start goes on without cheats.
     */
    private void cheatsEnv(String tid, Pack pack, File packDir, List<String> instEnv) {
        // Both the game-level cheat support and the user's per-game switch must be on.
        boolean cheatsGame = Prefs.cheatsGame(tid);
        boolean cheatsOn = Prefs.cheats(this, tid);
        if (!cheatsGame || !cheatsOn) return;
        Set<String> builds16 = Cheats.builds16(String.join(" ", pack.builds));
        // Only the first build the set yields is used as the main build.
        String build = builds16.isEmpty() ? null : builds16.iterator().next();
        if (build == null) {
            unknownNotes.add("[nxlaunch] Cheats: the pack names no main build; this start runs without cheats");
            return;
        }
        File cheatDir = CheatsUi.folder(this, tid);
        File bundled = Cheats.packFile(packDir, build);
        try {
            Set<String> defaults = Prefs.cheatsOn(this, tid);
            // ModCheats.install may add to defaults. It is saved back only when its size changed.
            int before = defaults.size();
            List<String> notes = new ArrayList<>();
            List<Cheats.Entry> installed = ModCheats.install(bundled, cheatDir, build, defaults,
                    cheatMods, notes);
            if (defaults.size() != before) Prefs.cheatsOn(this, tid, defaults);
            for (String note : notes) unknownNotes.add("[nxlaunch] Cheats: " + note);
            // Null means neither the pack nor any import had a file for this build. The wording
            // depends on whether the pack lacked one.
            if (installed == null) {
                unknownNotes.add("[nxlaunch] Cheats: no cheat file for build " + build
                        + (bundled == null
                            ? " in the pack (Prepare again brings the game's own) and none imported" : ""));
                return;
            }
            // The cheat env is added only after a successful install, so a failed start never
            // points at a half-written cheat folder.
            instEnv.addAll(Cheats.env(true, true, cheatDir));
            cheatsMerged = true;
            cheatList = Cheats.panel(true, true, installed);
            cheatNote = "[nxlaunch] cheats: " + cheatList.size() + " cheats for build " + build
                    + (bundled == null ? " (imported only: the pack has no profile cheat file)" : "")
                    + ", " + Prefs.cheatsOn(this, tid).size() + " on";
        } catch (IOException e) {
            unknownNotes.add("[nxlaunch] Cheats: not set up (" + e.getMessage() + "); this start runs without cheats");
        }
    }

}
