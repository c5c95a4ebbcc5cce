package dev.daltavik.android;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.GenericProfile;
import dev.peanuts.build.NspDirect;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.local.LocalStart;
import dev.peanuts.mods.ModRuntime;
import dev.peanuts.mods.VariantMerge;
import dev.peanuts.smooth.DevView;
import dev.peanuts.ui.StartCover;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GameActivity extends Activity
    implements SurfaceHolder.Callback, InputManager.InputDeviceListener {

    private static String fpsVariantAtStart;
    private static boolean hostRunning;
    // The resolved DM_OVERLAY switch of the running game; null when no line set it.
    private static Boolean overlayEnv;
    private static String runCtl;
    private static boolean runStretch;
    private static boolean tuneMainThread;
    private static int runPictureSize = 100;

    // The keys the launcher sets itself; user lines with these are refused.
    static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(
        "DM_SAVE", "DM_ROMFS", "DM_TEMP", "DM_ROOT", "DM_AOC_DIR",
        "DM_GUEST_VULKAN", "HOME"));
    private String aocLine;
    private String badDriverLine;
    private List<File> cheatMods;
    private String cheatNote;
    private boolean cheatsMerged;
    private TouchControls controls;
    private String envProblem;
    private boolean input;
    private String langNote;
    private File log;
    private TextView overlay;
    private TextView pausedView;
    private int readinessEnv;
    private String readinessLine;
    private FrameLayout rootView;
    private volatile AudioDeviceCallback route;

    // Null while rumble is off or could not start.
    private volatile Rumble rumble;
    private String saveNote;
    private String shapeNote;
    private boolean started;
    private String testSave;
    private boolean triedAnyway;

    // Device ids of the connected gamepads.
    private final HashSet<Integer> pads = new HashSet<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String saveHow = "new";
    private final List<String> unknownNotes = new ArrayList<>();
    private final List<String> quietNotes = new ArrayList<>();
    private List<String> advNotes = new ArrayList<>();
    private final List<String> refused = new ArrayList<>();
    private final List<String> aocProblems = new ArrayList<>();

  private void start() {
        String titleId = getIntent().getStringExtra("title_id");
        String gameName = getIntent().getStringExtra("name");
        StartCover.add(this, rootView, rootView.indexOfChild(pausedView),
            overlay, this::end);
        File game = new File(getIntent().getStringExtra("game"));
        File pack = new File(getIntent().getStringExtra("pack"));
        File home = getExternalFilesDir(null);
        try {
            Pack p = Pack.read(pack);
            String romfs = p.romfsPath(game);
            if (romfs == null) {
                throw new IOException(Nup.isNup(game)
                    ? game.getName() + " has no " + p.romfsSelector() + " with a RomFS"
                    : "no RomFS in " + game);
            }
            // Either hold may stop this start now; LocalStart is handed this::start so the start
            // can be run again later.
            if (readinessHold(titleId, p)) return;
            if (LocalStart.hold(this, titleId, overlay, this::start)) return;
            // A picked .nup is handed to the host through a detached descriptor.
            int pickFd = PickedNup.is(this, game.getPath())
                ? PickedNup.detachedFd(this, game) : -1;
            // From here DM_ROMFS names the descriptor-backed path instead of the file path.
            if (pickFd >= 0) romfs = PickedPath.forHost(romfs, game, pickFd);

            List<String> env = new ArrayList<>(guard(
                AdvancedSettings.lines(this, titleId, PROTECTED), "Advanced", false));
            // Kept apart so the notes can say which file a line came from.
            List<String> user = guard(
                userEnv(new File(home, "env.txt")), "env.txt", false);
            env.addAll(user);
            env.addAll(guard(
                LocalStart.lines(this, titleId, LinkPlay.env(this, titleId)),
                "Link Play", false));
            // Kept apart for the notes like env.txt.
            List<String> settings = guard(
                envLines(Prefs.gameEnv(this, titleId)), "the game's settings", false);
            env.addAll(settings);
            // Each user line is paired with the label the notes show, so a note can name the file
            // the line came from.
            List<String[]> notesFrom = new ArrayList<>();
            for (String line : user) notesFrom.add(new String[] {line, "env.txt"});
            for (String line : settings)
                notesFrom.add(new String[] {line, "Extra environment"});
            advNotes = AdvancedSettings.notes(this, titleId, PROTECTED, notesFrom);

            // The per-game env file; for the test app it may also set DM_SAVE.
            List<String> testLines = guard(
                userEnv(new File(home, "env-" + titleId + ".txt")),
                "env-" + titleId + ".txt", testApp());
            env.addAll(testLines);
            // An empty application name falls back to the title ID for the save folder.
            String application = p.application.isEmpty() ? titleId : p.application;
            // A shader capture may bring its own save folder.
            File save = ShaderCapture.save(this);
            // beforeNewBuild runs only for a save folder chosen here, never for one brought by a
            // shader capture.
            if (save == null) {
                save = saveDir(home, game, application);
                beforeNewBuild(save, game, titleId, application, pack);
            }
            File temp = mkdirs(new File(home, "temp/" + titleId));
            File root = mkdirs(new File(home, "root"));

            // Add-on content is linked under the app's private files.
            File aoc = mkdirs(new File(new File(getFilesDir(), "aoc"), titleId));
            // The links are made before the old external folder is removed below.
            File aocLinked = aocLinks(aoc, game, p, pickFd);
            // The older folder in the external files is removed.
            Pack.removeDir(new File(home, "aoc/" + titleId));

            // The file name is the title ID plus yyyyMMdd-HHmmss. Locale.ROOT keeps the digits
            // ASCII whatever the phone's locale.
            log = new File(LogProvider.dir(this), titleId + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                    .format(new Date()) + ".log");
            // Older logs are pruned only after the new name is fixed.
            pruneLogs(titleId);
            ExitWatch.log(log);
            List<String> env2 = new ArrayList<>(List.of(
                "DM_ROMFS=" + romfs, "DM_SAVE=" + save, "DM_TEMP=" + temp,
                "DM_ROOT=" + root, "DM_AOC_DIR=" + aocLinked, "HOME=" + home,
                "TMPDIR=" + getCacheDir(),
                "DM_BUILD_COMMIT=663e598b3c93",
                "DM_CTL=" + new File(home, "ctl.txt"),
                "NX_EXIT_RECORD=" + ExitWatch.record(this)));
            env2.addAll(GenericProfile.envLines(this, titleId, pack));
            if (Pack.guestVulkan(titleId)) {
                String staleFile = Pack.libraryProblem(pack, titleId);
                // A stale guest Vulkan library aborts the start through fail() rather than running
                // with it.
                if (staleFile != null) throw new IOException(staleFile);
                env2.add("DM_GUEST_VULKAN=" + titleId);
            }

            // A direct NSP/XCI needs the player's prod.keys.
            if (romfs.startsWith("nsp:") || NspDirect.isDirect(game)) {
                File keys = PeanutsPrefs.keysFile(this);
                // An empty keys file counts as missing.
                if (!keys.isFile() || keys.length() == 0)
                    throw new IOException("prod.keys is missing: add your keys"
                        + " in Settings \u203a Console before launching a direct"
                        + " NSP/XCI game.");
                env2.add("DM_NX_KEYS=" + keys.getPath());
            }
            // The first line reaching the host: the build tag and the signer id.
            env2.add(0, "NX_BUILD_TAG=" + Prefs.buildTag(this)
                + " \u00b7 signer " + Prefs.signerId(this));
            for (Map.Entry<String, String> prog : p.romfsProgramPaths(game).entrySet())
                env2.add("DM_ROMFS_PROGRAM_" + prog.getKey() + "=" + prog.getValue());
            // The stand-in for the shared system font, placed from the APK's assets.
            try (InputStream in = getAssets().open("fonts/NotoSans-Regular-subset.ttf")) {
                File fonts = new File(getFilesDir(), "fonts");
                GameFonts.place(fonts, "standard.ttf", Streams.readAll(in));
                env2.add(GameFonts.envLine(fonts));
            } catch (IOException e) {
                unknownNotes.add("[nxlaunch] the shared font stand-in"
                    + " is not placed (" + e.getMessage()
                    + "): the host uses the phone's own fonts");
            }
            // The button-icon font; a missing file is skipped without a note.
            try (InputStream in = getAssets().open("fonts/nintendo_ext.ttf")) {
                GameFonts.place(new File(getFilesDir(), "fonts"),
                    "nintendo_ext.ttf", Streams.readAll(in));
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                unknownNotes.add("[nxlaunch] the button-icon font is not placed"
                    + " (" + e.getMessage() + "): button icons in game"
                    + " text draw as '?'");
            }
            String settingsLine = settingsEnv(titleId, p, env2);
            // Reset before cheatsEnv, which may set it; a merged cheat set makes the separate
            // cheats line below redundant.
            cheatsMerged = false;
            File userRoot = NspDirect.gameHome(game);
            cheatMods = ModRuntime.cheatsDirs(userRoot, titleId, pack);
            cheatsEnv(titleId, p, pack, env2);

            // Main-thread tuning only where the profile matches this model and build.
            Profile prof = Profile.of(titleId);
            // False when there is no profile for the title, so no tuning is applied.
            tuneMainThread = prof != null
                && prof.threadTuningMatches(Build.MODEL, BuildCheck.builds(p).get("main"));

            List<SceneRes.Preset> presets = SceneRes.presets(prof);
            List<ResPresets.Preset> resPresets = ResPresets.presets(prof);
            String sceneNote = null;
            File sceneOverlay = null;
            String sceneArg = Prefs.startScene(this, titleId);
            ResPresets.Preset rp = ResPresets.of(resPresets, sceneArg);
            // A resolution preset takes priority; the scene presets are used only when no
            // resolution preset matches the chosen scene.
            if (rp != null) {
                sceneOverlay = SceneRes.overlay(p.scenes, pack, rp.id);
                if (sceneOverlay != null)
                    env2.add(SceneRes.envLine(sceneOverlay));
                sceneNote = SceneRes.note(rp.id,
                    rp.label + " \u00b7 " + rp.detail(), sceneOverlay);
            } else if (!presets.isEmpty()) {
                sceneOverlay = SceneRes.overlay(presets, p.scenes, pack,
                    sceneArg);
                if (sceneOverlay != null)
                    env2.add(SceneRes.envLine(sceneOverlay));
                String flag = SceneRes.argLine(presets, sceneArg);
                if (flag != null) env2.add(flag);
                sceneNote = SceneRes.note(presets, sceneArg, sceneOverlay);
            }
            // The mod folders: RomFS overlays, shaders, add-ons and sdcard files.
            String romfsLine = ModRuntime.romfsOverlayEnv(
                this, userRoot, titleId, sceneOverlay, pack);
            if (romfsLine != null) env2.add(romfsLine);
            String folderLine = ModRuntime.shadersEnv(
                userRoot, titleId, pack, "67daf7a35f16");
            if (folderLine != null) env2.add(folderLine);
            env2.addAll(ModRuntime.addOnOverlayEnv(userRoot, titleId, pack));
            env2.addAll(ModRuntime.sdcardEnv(userRoot, titleId, pack));
            // An FPS variant's RomFS is merged with the RomFS mods and put in
            // front of the last RomFS overlay line.
            File fpsVariant = GameActivity.fpsVariantAtStart == null ? null
                : p.variantRomfs(GameActivity.fpsVariantAtStart);
            if (fpsVariant != null) {
                // Only the last DM_ROMFS_OVERLAY line is kept, matching the last-wins rule the
                // host reads by.
                String prevOvl = null;
                for (String e : env2)
                    if (e.startsWith("DM_ROMFS_OVERLAY=")) prevOvl = e.substring(
                        "DM_ROMFS_OVERLAY".length() + 1);
                File mergeTmp = new File(getFilesDir(),
                    "mods_stage/" + titleId.toUpperCase(Locale.ROOT) + "/variant-romfs");
                VariantMerge.Result mr = VariantMerge.merge(fpsVariant,
                    p.variantOriginals(GameActivity.fpsVariantAtStart),
                    ModRuntime.romfsDirs(userRoot, titleId, pack),
                    mergeTmp, GameActivity.fpsVariantAtStart);
                // Notes are de-duplicated so a repeated start does not log the same line twice.
                for (String note : mr.notes) if (!quietNotes.contains(note))
                    quietNotes.add(note);
                // The new line is appended after every earlier overlay line, so it wins. Order is
                // merge root, then variant, then the previous overlay. For example, root /m,
                // variant /v and previous /a give "/m:/v:/a"; with no merge root it is "/v:/a".
                env2.add("DM_ROMFS_OVERLAY=" + (mr.root != null
                    ? mr.root.getPath() + ":" : "") + fpsVariant.getPath()
                    + (prevOvl == null || prevOvl.isEmpty() ? "" : ":" + prevOvl));
            }
            String cheatsLine = ModRuntime.cheatsEnv(
                this, userRoot, titleId, pack);
            // Skipped when cheatsEnv already merged the cheats into another line.
            if (cheatsLine != null && !cheatsMerged) env2.add(cheatsLine);
            String resNote = null;
            if (!resPresets.isEmpty())
                resNote = "[nxlaunch] resolution "
                    + Prefs.resolutionChoice(this, titleId)
                    + (Prefs.resPreset(this, titleId).isEmpty()
                        ? " (nothing chosen: the earlier settings' match or the default)" : "")
                    + ": window " + Prefs.startWindow(this, titleId) + ", scene "
                    + (sceneArg.isEmpty() ? "the game's own palette" : sceneArg);
            pinStart();
            skipStart();
            // The crash test switch is for the test app only.
            if (!testApp() && env.removeIf(
                    e -> e.startsWith("DM_TEST_CRASH="))) unknownNotes.add(
                "[nxlaunch] DM_TEST_CRASH not taken: the test app only");
            // This runs before the user's lines are appended, so it sees the launcher's list apart
            // from them.
            LocalStart.complete(this, env2, env);
            // The user's lines come after the launcher's, so they win.
            env2.addAll(env);
            ShaderCapture.environment(this, env2);

            // Only the user's lines are checked for unknown switches; the launcher's own keys are
            // never reported.
            for (String name : Readiness.unknownSwitches(env, KNOWN_SWITCHES))
                unknownNotes.add(Readiness.unknownLine(
                    name, switchFrom(name, home, titleId), KNOWN_SWITCHES));
            int aspectW = 16, aspectH = 9;
            boolean stretch = false;
            int pictureSize = 100;
            String ctlName = null;
            String testCrash = null;
            // The last occurrence of each key decides.
            for (String line : env2) {
                if (line.startsWith("DM_OVERLAY="))
                    overlayEnv = !line.substring("DM_OVERLAY=".length()).trim()
                        .equals("0");
                if (line.startsWith("DM_VK_STRETCH="))
                    stretch = envOn(line.substring("DM_VK_STRETCH=".length()));
                if (line.startsWith("DM_VK_PICTURE_SIZE="))
                    pictureSize = PictureFit.size(
                        (int) envNum(line.substring("DM_VK_PICTURE_SIZE=".length())));
                if (line.startsWith("DM_VK_PICTURE_ASPECT=")) {
                    String[] parts = line.substring(
                        "DM_VK_PICTURE_ASPECT=".length()).trim().split(":");
                    try {
                        // Only two positive integers are accepted; "4:3:1", "0:9" or "-16:9" leave
                        // the earlier value, 16:9 at first.
                        if (parts.length == 2 && Integer.parseInt(parts[0]) > 0
                            && Integer.parseInt(parts[1]) > 0) {
                            aspectW = Integer.parseInt(parts[0]);
                            aspectH = Integer.parseInt(parts[1]);
                        }
                    } catch (NumberFormatException ignored) {}
                }
                if (line.startsWith("DM_CTL="))
                    ctlName = line.substring("DM_CTL=".length()).trim();
                if (line.startsWith("DM_TEST_CRASH="))
                    testCrash = line.substring("DM_TEST_CRASH=".length())
                        .trim();
            }
            // env2 always carries the launcher's DM_CTL line, so this is null only when a later
            // line sets DM_CTL to an empty value.
            runCtl = ctlName == null || ctlName.isEmpty() ? null : ctlName;
            // The float cast is needed because int division would make 16/9 into 1. With the cast,
            // 16:9 gives about 1.778 and 21:9 about 2.333.
            controls.setAspect((float) aspectW / aspectH);
            runStretch = stretch;
            runPictureSize = pictureSize;
            controls.setPicture(stretch, pictureSize);

            String[] args = {"nxhost", pack.getPath()};
            // Launch arguments: the host name, then the pack path. The environment, log path and
            // home go alongside them.
            int rc = Native.start(
                args, env2.toArray(new String[0]), log.getPath(), home.getPath());
            // A value of -1 means a start was already tried in this process; any nonzero value
            // aborts through fail().
            if (rc != 0) throw new IOException("the host did not start ("
                + rc + (rc == -1 ? ": a start was already tried in this process" : "")
                + ")");
            if (Prefs.rumble(this, titleId)) {
                rumble = new Rumble(this);
                // Pads connected before the host started are routed now. A failed start leaves
                // rumble null, as the field promises.
                if (rumble.start()) for (int pad : pads) rumble.route(pad);
                else rumble = null;
            }
            ui.postDelayed(this::noteOwnRate, 30000);
            // Set only after the host started successfully; an exception above leaves it
            // unchanged.
            hostRunning = true;
            prewarmTick();

            if ("java".equals(testCrash)) {
                Native.note("[RED] DM_TEST_CRASH=java: an exception on the main"
                    + " thread in 10 s");
                ExitWatch.testCrash(ui);
            }
            if (readinessLine != null) Native.note(readinessLine
                + (triedAnyway ? "; the player chose Try anyway" : ""));
            if (badDriverLine != null) Native.note(badDriverLine);
            Native.note("[nxlaunch] game: " + game
                + (pickFd >= 0 ? " (.nup used where it is, descriptor "
                                  + pickFd + ")"
                   : Nup.isNup(game) ? " (.nup)"
                   : NspDirect.isDirect(game) ? " (direct NSP/XCI)" : " (folder)")
                + ", DM_ROMFS " + romfs + ", pack " + pack);
            Native.note("[nxlaunch] save: " + save + " (" + saveHow + ")"
                + (saveNote != null ? "; " + saveNote : ""));
            if (cheatNote != null) Native.note(cheatNote);
            Native.note("daltavik 0.1.11 (663e598b3c93), host libnxhost.so; "
                + gameName + " " + titleId + " version " + p.version);
            Native.note("device " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0]
                + "; game " + game + "; pack " + pack);
            if (envProblem != null) Native.note("[RED] env.txt: " + envProblem);
            if (aocLine != null) Native.note(aocLine);
            for (String problem : aocProblems) Native.note(problem);
            for (String note : versionNotes(game, p, titleId))
                Native.note(note);
            if (readinessEnv > 0) Native.note("[nxlaunch] readiness check: "
                + "ran with the game's " + readinessEnv
                + " environment lines (all but the paths), set before"
                + " the GPU driver's first device");
            for (String note : unknownNotes) Native.note(note);
            for (String note : quietNotes) Native.note(note);
            String variableHint = DevView.startToast(this, unknownNotes);
            if (variableHint != null)
                Toast.makeText(this, variableHint.replace("[RED] ", ""),
                    Toast.LENGTH_LONG).show();
            if (!refused.isEmpty()) {
                String rejected = "not taken: " + String.join(", ", refused)
                    + ": the launcher sets the game's paths (" + String.join(
                        ", ", List.of("DM_SAVE", "DM_ROMFS", "DM_TEMP",
                            "DM_ROOT", "DM_AOC_DIR", "HOME"))
                    + ")" + (testApp()
                        ? "; DM_SAVE is taken from env-<title ID>.txt only" : "");
                Native.note("[RED] env: " + rejected);
                // The log note is always written; the toast is skipped in plain mode.
                if (!DevView.plain(this)) Toast.makeText(this,
                    "Environment lines " + rejected, Toast.LENGTH_LONG).show();
            }
            if (testSave != null) Native.note(
                "[nxlaunch] test app: DM_SAVE from env-" + titleId + ".txt: " + testSave);
            Native.note("frame generation: " + (Lsfg.on(this) ? "on" : "off")
                + "; " + Lsfg.note);
            Native.note(settingsLine
                + " (picked in the launcher; a DM_VK_DRIVER line in env.txt wins,"
                + " the host's [vk] driver line says which ran)");
            Native.note(Recommend.logLine(Prefs.recStates(this, titleId)));
            if (resNote != null) Native.note(resNote);
            if (shapeNote != null) Native.note(shapeNote);
            if (langNote != null) Native.note(langNote);
            for (String note : advNotes) Native.note(note);
            if (sceneNote != null) Native.note(sceneNote);
            input = Native.hasInput();
            // Only set once every step above succeeded.
            started = true;
            hostSetup();
            overlay.setText(gameName + ": starting. Log: " + log);

            // The first log tail and FPS update come half a second after the start.
            ui.postDelayed(this::tail, 500);
            ui.postDelayed(this::fpsTick, 500);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so any step's failure reaches fail(). A null message
            // arrives as the text "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

}
