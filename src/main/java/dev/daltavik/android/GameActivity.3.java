package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.Toast;

import dev.peanuts.Companion;
import dev.peanuts.amiibo.AmiiboSwitch;
import dev.peanuts.build.ModdedBuild;
import dev.peanuts.overlay.Hud;
import dev.peanuts.settings.ModsSection;
import dev.peanuts.shaders.HostWatch;
import dev.peanuts.users.WhoPlaysActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class GameActivity extends Activity implements SurfaceHolder.Callback,
        InputManager.InputDeviceListener {
    private final List<String> unknownNotes = new ArrayList<>();
    private final List<String> quietNotes = new ArrayList<>();
    private String shapeNote;
    private String langNote;
    private String saveHow = "new";
    private String saveNote;
    private String testSave;

    // The render choices settingsEnv started the run with (null for an unprofiled game).
    private Profile.Render startRender;

    // The frame-rate choices settingsEnv made for the run's start.
    private static int fpsModeAtStart;
    private static String fpsVariantAtStart;
    private static boolean fpsVariantMissing;
    private static boolean gameOwnedAtStart;

    // Whether the run's aspect choice fills the screen.
    private static boolean runFill;

    // Before code mods start a build for the first time, back up the saves. If the backup
    // fails, the start stops here unless the pack is a variant pack, which only warns.
    private void beforeNewBuild(File saveDir, File installed, String src, String version,
            File backupRoot) throws IOException {
        // Backups happen only on a first start with code mods on. A test save or a save being
        // recovered skips the backup.
        if (testSave != null || "recovering".equals(saveHow) ||
                !ModsSection.codeModsOn(this, src, installed, backupRoot)) return;
        File backupDir = Prefs.backupsDir(installed, version);
        File app = AppStorage.root(this);
        // Backups go outside app storage only with all-files access and a writable backup dir.
        boolean outside = Environment.isExternalStorageManager() && SaveZip.writable(backupDir);
        boolean standard = SaveZip.export(backupDir, app, outside);
        // When export reports the standard location, the backup lands in the app's per-version
        // backup folder instead of backupDir.
        File dest = standard ? SaveZip.appBackups(app, version) : backupDir;
        // A tab-separated line with a fixed prefix, then the backup root path, then the save dir
        // path.
        String stamp = "0.1.11 663e598b3c93\t" + backupRoot.getAbsolutePath() + "\t"
                + saveDir.getAbsolutePath();
        String note;
        try {
            // Each build version has its own start record file, so every version gets its own
            // first start.
            File starts = new File(getFilesDir(), "save-starts/" + version + ".txt");
            // Other users' save dirs are backed up with this one. Backups are named by a
            // second-resolution timestamp in the ROOT locale, which keeps the digits ASCII on any
            // phone locale.
            List<SaveStore.Backup> before = SaveStore.beforeNewBuild(saveDir,
                    new ArrayList<>(UserSaveDirs.others(saveDir).values()), dest,
                    new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()),
                    starts, stamp);
            // An empty result adds no note and skips the rest.
            if (before.isEmpty()) return;
            // With three backups the note reads "<first dir> and 2 more".
            note = "backed up before the first start of this build: " + before.get(0).dir
                    + (before.size() > 1 ? " and " + (before.size() - 1) + " more" : "");
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString keeps at least the class name for the
            // reason.
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            // Outside a variant pack the start stops here, because running without code mods could
            // overwrite a save made with them.
            if (!ModdedBuild.isVariantPack(backupRoot)) {
                throw new IOException("Your save could not be backed up (" + reason
                        + "), so the game does not start without its code mods: it could write over "
                        + "the save you made with them. Back up saves on the game's Saves tab, or "
                        + "wait for the build with mods.");
            }
            // A variant pack starts anyway, but the missing backup goes into the run's note and a
            // toast.
            note = "not backed up before the first start after an update or a pack change ("
                    + reason + ")";
            Toast.makeText(this, "Your save could not be backed up before the first start after "
                    + "an update or a pack change: " + reason, Toast.LENGTH_LONG).show();
        }
        // Notes from earlier steps are kept, joined with "; ".
        saveNote = saveNote != null ? saveNote + "; " + note : note;
    }

    /** Recursively copy a file or directory tree. */
    private static void copyTree(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            // An existing directory is reused; only a failed mkdirs stops the copy.
            if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot create " + dest);
            File[] kids = src.listFiles();
            // listFiles gives null on an I/O error, and the directory is then copied empty.
            if (kids != null) for (File kid : kids) copyTree(kid, new File(dest, kid.getName()));
        } else {
            // Existing files at the destination are overwritten.
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The languages the game's NACP declares, or 0 when they cannot be read. */
    static int gameLanguages(String rom) {
        // No ROM path counts the same as an unreadable one.
        if (rom == null) return 0;
        File file = new File(rom);
        try {
            // NUP files are read through Nup.peek; other dumps through their control directory.
            if (Nup.isNup(file)) return Nup.peek(file).gameMeta().languages;
            return Nacp.languages(DumpLayout.controlDir(file));
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure gives 0, so callers handle no errors.
            return 0;
        }
    }

    /** Where a tuning key came from. */
    private String switchFrom(String key, File system, String src) {
        List<String> perGame = envLines(Prefs.gameEnv(this, src));
        boolean inGame = has(perGame, key);
        // The per-system env-<src>.txt wins over the game's settings; env.txt is the fallback when
        // neither has the key.
        if (has(quietEnv(new File(system, "env-" + src + ".txt")), key)) return "env-" + src + ".txt";
        return inGame ? "the game's settings" : "env.txt";
    }

    private static boolean has(List<String> env, String key) {
        for (String line : env) {
            int eq = line.indexOf('=');
            // The key is the text before the first '=', trimmed.
            if (line.substring(0, eq).trim().equals(key)) return true;
        }
        return false;
    }

    /** The display's refresh rate, rounded to whole Hz; 60 when there is no display or the
     * rate is outside 30..240 Hz. */
    private int displayHz() {
        Display d = getDisplay();
        // The refresh rate is a float: 59.94 rounds to 60 and 119.88 to 120.
        int hz = d == null ? 60 : Math.round(d.getRefreshRate());
        return hz >= 30 && hz <= 240 ? hz : 60;    // out-of-range = not a real refresh rate
    }

    /** A rate clamped to the display's highest rate, never below 60. */
    private int capDisplayHz(int cap) {
        // With a 120 Hz screen, a cap of 144 gives 120 and a cap of 30 gives 60.
        return Math.max(60, Math.min(cap, Math.max(displayHz(), Prefs.displayMaxHz(getDisplay()))));
    }

    /** A fps mode resolved against this screen's highest rate. */
    private int onScreen(int mode) {
        return FrameRateCaps.onScreen(mode, Prefs.displayMaxHz(getDisplay()));
    }

    /** A cap rate read against this screen's highest rate. */
    private int limitRate(int mode) {
        return FrameRateCaps.limitRate(mode, Prefs.displayMaxHz(getDisplay()));
    }

    /** The render choices the run started with, or null for an unprofiled game. */
    Profile.Render startRender() { return startRender; }

    /** Whether the run started with the game owning its frame rate. */
    boolean gameOwnedAtStart() { return gameOwnedAtStart; }

    /** Whether switching to the given fps mode needs the game restarted to apply. */
    boolean fpsRestartRequired(int mode) {
        Profile p = Profile.of(titleId());
        if (p != null) return p.fpsRestart(fpsModeAtStart, onScreen(mode));
        // Without a profile, only moving into or out of game-owned mode (-2) needs a restart.
        return (mode == -2) != gameOwnedAtStart;
    }

    /** Adds the game's settings to the launch environment. Returns what GpuDriver.env
     *  returned. */
    private String settingsEnv(String src, Pack pack, List<String> args) {
        Profile profile = Profile.of(src);
        ScreenMode.env(this, src, args);
        ResScale.env(this, src, args);
        Companion.env(this, src, args);
        AmiiboSwitch.env(this, src, args);
        HostWatch.env(this, src, args);
        if (profile != null) args.addAll(profile.resolutionEnv(Prefs.startWindow(this, src)));
        // startRender is assigned only here, so it stays null unless the profile has render
        // config.
        if (profile != null && profile.renderCfg())
            args.addAll(Profile.renderEnv(startRender = Prefs.render(this, profile, src)));
        String timeOfDay = Prefs.timeOverride(this);
        if (!timeOfDay.isEmpty()) args.add("DM_TIME=" + timeOfDay);
        if (profile != null && profile.vegetationDetail && !Prefs.fullVegetation(this, src))
            args.add("DM_VK_VEGETATION=0");
        if (profile != null)
            args.addAll(profile.optionsEnv(key -> Prefs.gameOption(this, src, key)));
        // The TU flush-all switch also turns on the driver's flushall debug option.
        if (args.contains("DM_VK_TU_FLUSHALL=1")) args.add("TU_DEBUG=flushall");
        Lsfg.env(this, args);
        GameUpscaler.env(this, src, args);

        args.add(CrtFilter.line(this, src));
        if (Prefs.drsGame(src)) {                        // dynamic resolution scale
            // The saved choice indexes a pair of values, passed comma-separated.
            int[] d = Prefs.DRS[Prefs.drs(this, src)];
            args.add("DM_DRS=" + d[0] + "," + d[1]);
        }
        // A profile with frame-rate variants starts the variant for the chosen rate when the
        // pack has its files; a variant without its files starts the game owning its frame
        // rate (mode -2) and says so in a note.
        fpsModeAtStart = onScreen(Prefs.paceCap(this, src));
        // These fields are static, so they are reset on every start; otherwise a former run's
        // variant would carry over.
        fpsVariantAtStart = null;
        fpsVariantMissing = false;
        if (profile != null && profile.hasFpsVariant() && Prefs.limited(src)) {
            // Mode -2 means the game owns its rate, so no variant is looked up.
            if (fpsModeAtStart != -2) {
                String variant = profile.fpsVariant(FrameRateCaps.limitRate(
                        fpsModeAtStart, Prefs.displayMaxHz(getDisplay())));
                if (variant != null && pack != null && pack.variantReady(variant)) {
                    fpsVariantAtStart = variant;
                } else if (variant != null) {
                    fpsVariantMissing = true;
                    // Falling back to -2 also makes gameOwnedAtStart true below.
                    fpsModeAtStart = -2;
                    String owned = "[nxlaunch] frame rate: the build has no complete " + variant
                            + " variant (pack.tsv variant row and " + variant
                            + "/main.patched.bin): started Game owned";
                    // The note is shown only when the user picked the cap; otherwise it is kept
                    // quiet. Each note is added once.
                    List<String> seen = Prefs.chosenFpsCap(this, src) ? unknownNotes : quietNotes;
                    if (!seen.contains(owned)) seen.add(owned);
                }
            }
        }
        // A profile whose fps locker plan was made for another build of the game runs the
        // game owned.
        String mainBin = BuildCheck.builds(pack).get("main");
        boolean planFresh = profile == null || profile.fpsLockerPlanMatches(mainBin);
        // The run is game owned when the plan is for another build, or when a limited game
        // resolves to mode -2.
        gameOwnedAtStart = !planFresh || (Prefs.limited(src) && fpsModeAtStart == -2);

        // Handoff notify is added only for a locally paced run whose thread tuning matches this
        // model and build.
        if (!gameOwnedAtStart && profile != null
                && profile.threadTuningMatches(Build.MODEL, mainBin)) {
            args.add("DM_MAIN_HANDOFF_NOTIFY=1");
        }
        if (profile != null && profile.fpsPlan120.isEmpty()
                && (!profile.fpsLocker.isEmpty() || !profile.fpsLockerPlan.isEmpty())
                && !gameOwnedAtStart) {
            args.add("DM_FPSLOCKER_INTERVAL=1");
        }
        if (profile != null && planFresh && !profile.fpsLockerPlan.isEmpty())
            args.add("DM_FPSLOCKER_PLAN=" + profile.fpsLockerPlan);
        if (profile != null && profile.fpsPlan120.isEmpty() && !profile.fpsLocker.isEmpty()
                && !gameOwnedAtStart)
            args.add("DM_FPSLOCKER=" + profile.fpsLocker);
        int cap = Prefs.fpsCap(this, src);
        if (gameOwnedAtStart) {
            // Nothing local paces: every limiter setting is reset explicitly.
            args.add("DM_FPSLOCKER=");
            args.add("DM_FPSLOCKER_OWNED=1");
            args.add("DM_FPSLOCKER_INTERVAL=0");
            args.add("DM_FPS_TARGET=0");
            args.add("DM_FPS_LIMIT=0");
            args.add("DM_PRESENT_INTERVAL=game");
            args.add("DM_PRESENT_HZ=60");
            args.add("DM_VSYNC_HZ=60");
            args.add("DM_FPS_DECOUPLE=0");
        } else if (profile != null && !profile.fpsPlan120.isEmpty()) {
            args.addAll(profile.fpsModeEnv(fpsModeAtStart));
        } else if (Prefs.paced(src)) {
            // Pace to the phone's own screen.
            cap = Prefs.paceCap(this, src);
            args.add("DM_PRESENT_INTERVAL=display");
            args.add("DM_PRESENT_HZ=" + displayHz());
            args.add("DM_FPS_TARGET=0");
            args.add("DM_FPS_LIMIT=" + limitRate(cap));
            if (!Prefs.decouple(this, src)) args.add("DM_FPS_DECOUPLE=0");
        } else if (Prefs.limited(src)) {
            if (profile != null && profile.usesFpsModeTarget())
                args.add("DM_FPS_TARGET=" + profile.fpsModeTarget(fpsModeAtStart));
            int gate = Prefs.paceMax(src);
            // && binds before ||: a gate above 60 Hz, or a profile that opts into a present rate.
            if (gate > 60 || profile != null && profile.optInPresentRate()) {
                // Present and vsync at the same rate, clamped to the display.
                int hz = capDisplayHz(gate);
                args.add("DM_PRESENT_HZ=" + hz);
                args.add("DM_VSYNC_HZ=" + hz);
                if (profile == null || !profile.elapsedFrameStep) {
                    args.add("DM_FPS_TARGET=0");
                }
                if (profile != null && (profile.optInPresentRate() || profile.elapsedFrameStep))
                    args.add("DM_PRESENT_INTERVAL=display");
            }
            // DM_FPS_LIMIT is emitted only for a user-chosen cap or a profile that was game owned
            // before.
            if (Prefs.chosenFpsCap(this, src) || FrameRateCaps.ownedBefore(profile))
                args.add("DM_FPS_LIMIT=" + limitRate(Prefs.paceCap(this, src)));
        } else if (cap >= 0) {
            args.add("DM_FPS_TARGET=" + cap);
        }
        if (profile != null && profile.thermalCap) args.add("DM_THERMAL_CAP=1");
        if (Prefs.steps(src) && Prefs.hold60(this, src)) args.add("DM_FPS_HOLD60=1");

        // Driver: the saved choice, shown on the HUD.
        String driverPropLog = GpuDriver.env(this, src, args);
        Hud.driver(GpuDriver.selected(this, src) != null ? GpuDriver.selected(this, src).label()
                : Readiness.driverWord(Prefs.facts(this, ":system")));
        String gpuTicks = Prefs.gpuTs(this, src);
        if (gpuTicks != null) args.add("DM_NVN_GPU_TS=" + gpuTicks);
        if (Prefs.instancedDraws(this, src))   args.add("DM_VK_INSTANCE=1");
        if (Prefs.classicPasses(this, src))    args.add("DM_VK_CLASSIC_RP=1");
        if (Prefs.skipLayersGame(src) && Prefs.skipLayers(this, src))
            args.add("DM_VK_SKIP_FS=" + Prefs.skipLayersKeys(src));
        // Always emitted, so a stale override cannot outlive a change.
        args.add("DM_VK_PSO_ASYNC=" + (Prefs.psoAsync(this, src) ? 2 : 0));
        if (Prefs.ramSaver(this, src)) {
            args.add("DM_MEM_FILEBACK=1");
            args.add("DM_MEM_FILEBACK_KINDS=shader,texture");
        }
        String pad = Prefs.padMap(this, src);
        if (!pad.isEmpty()) args.add("DM_PAD_MAP=" + pad);
        args.add("DM_MOTION_SENS=" + Prefs.motionFactor(this, src));
        if (Prefs.stretch(this, src)) args.add("DM_VK_STRETCH=1");
        String aspect = Prefs.aspect(this, src);
        // shape is null when no aspect is chosen, there is no profile, or the profile has no
        // variant for it.
        String shape = aspect != null && Profile.of(src) != null
                ? Profile.of(src).aspectVariant(aspect) : null;

        // Aspect rows are bound to the build they were made for.
        boolean aspectOk = profile == null || profile.aspectPlanMatches(BuildCheck.builds(pack).get("main"));
        if (profile != null && aspectOk && !profile.aspectPlan.isEmpty())
            args.add("DM_ASPECT_PLAN=" + profile.aspectPlan);
        // The run fills the screen when the screen's own shape is asked for and can be used.
        runFill = aspectOk && shape == null && "screen".equals(aspect)
                && GameSettings.fillable(Profile.of(src), BuildCheck.builds(pack).get("main"));
        // Only one DM_PATCH_VARIANT is emitted. shape is cleared so the block below adds no second
        // one.
        if (fpsVariantAtStart != null) {
            // A frame-rate variant wins the patch slot; an aspect variant is not started.
            args.add("DM_PATCH_VARIANT=" + fpsVariantAtStart);
            args.add("DM_PRESENT_INTERVAL=display");
            if (shape != null) shapeNote = "[nxlaunch] aspect ratio: the "
                    + shape + " variant is not started with the frame rate's "
                    + fpsVariantAtStart + " variant";
            shape = null;
        }
        if (shape != null) {
            args.add("DM_PATCH_VARIANT=" + shape);
            args.add("DM_VK_PICTURE_ASPECT=" + aspect);
        } else if (!aspectOk) {
            shapeNote = "[nxlaunch] aspect ratio: the profile's aspect rows are for another game version; 16:9 kept";
        } else if (aspect != null && Profile.of(src) != null
                && Arrays.asList(Profile.of(src).cameraAspects.split(",")).contains(aspect)) {
            args.add("DM_VK_PICTURE_ASPECT=" + aspect);
        } else if ("screen".equals(aspect) && GameSettings.fillable(Profile.of(src),
                BuildCheck.builds(pack).get("main"))) {
            // The screen's own proportions, read from the window at launch.
            Rect window = getWindowManager().getCurrentWindowMetrics().getBounds();
            String raw = ScreenShape.ratio(window.width(), window.height(), orientationFixed());
            // A null ratio means the window is about 16:9, and nothing is passed.
            if (raw != null) args.add("DM_VK_PICTURE_ASPECT=" + raw);
            shapeNote = "[nxlaunch] aspect ratio: screen shape, window " + window.width()
                    + "x" + window.height() + (orientationFixed() ? " (landscape)" : "")
                    + (raw == null ? ": about 16:9, nothing passed" : " -> " + raw);
        }
        int picture = Prefs.pictureSize(this, src);
        // 100 is full size; only smaller sizes are passed.
        if (picture < 100) args.add("DM_VK_PICTURE_SIZE=" + picture);
        // Per-game language, bounded to the languages the game's NACP declares.
        int declared = gameLanguages(getIntent().getStringExtra("game"));
        String langEnv = GameLanguage.env(Prefs.gameLang(this, src), GameSettings.phoneTag(), declared);
        if (langEnv != null) args.add(langEnv);
        // Noted when the declared languages changed the language asked for.
        langNote = langEnv != null && !langEnv.equals(GameLanguage.env(Prefs.gameLang(this, src), GameSettings.phoneTag()))
                ? "[nxlaunch] game language: " + langEnv + " (the game's NACP languages 0x"
                        + Integer.toHexString(declared) + " lack the one asked for)" : null;
        // Who is playing.
        args.addAll(Users.env(Users.list(this), WhoPlaysActivity.startUser(this, getIntent(), Users.defaultUid(this))));
        return driverPropLog;
    }

}
