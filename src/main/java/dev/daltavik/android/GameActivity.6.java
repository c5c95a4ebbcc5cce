package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioDeviceCallback;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import dev.peanuts.Companion;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.ctl.GameLink;
import dev.peanuts.display.RotationWatch;
import dev.peanuts.display.RunningDisplayMode;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.local.LocalStart;
import dev.peanuts.ui.GameControls;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

/** The screen that hosts a running game. */
public final class GameActivity extends Activity implements SurfaceHolder.Callback,
    InputManager.InputDeviceListener {

  private static boolean hostInBackground;
  private static boolean hostRunning;
  /** The running game's control file; null while no game runs. */
  private static String runCtl;
  private static boolean runFill;
  private static boolean runStretch;
  private static SaveStore.Lock saveLock;
  private static File saveLocked;
  private static int runPictureSize = 100;

  /** Environment names that the user's and the pack's env lines may not set. */
  static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(new String[]{"DM_SAVE", "DM_ROMFS", "DM_TEMP",
      "DM_ROOT", "DM_AOC_DIR", "DM_GUEST_VULKAN", "HOME"}));

  private String aocLine;
  private AudioManager audio;
  private AudioManager.OnModeChangedListener audioMode;
  private TouchControls controls;
  private GameControls.Host controlsHost;
  /** Why the user's env file could not be read, if it could not; null otherwise. */
  private String envProblem;
  private AudioFocusRequest focus;
  private boolean input;
  private InputManager inputManager;
  private File log;
  private PadOrder order;
  private TextView overlay;
  private PadMotion padMotion;
  private boolean paused;
  private TextView pausedView;
  private BroadcastReceiver peanutsCtl;
  private volatile AudioDeviceCallback route;
  private volatile Rumble rumble;
  private boolean started;
  private String testSave;
  private final RunningDisplayMode runningDisplayMode = new RunningDisplayMode();
  private final HashSet<Integer> pads = new HashSet<>();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final RotationWatch rotationWatch = new RotationWatch(this, ui, Native::motionRotation);
  /** The env lines that were left out because they set a protected name. */
  private final List<String> refused = new ArrayList<>();
  private final List<String> aocProblems = new ArrayList<>();
  private Map<String, String> aocMap = new LinkedHashMap<>();

  static boolean envOn(String value) {
    // NaN is not equal to 0.0, so "NaN" counts as on.
    return envNum(value) != 0.0;
  }

  /** The number in an env value, or 0 when it is none. */
  static double envNum(String value) {
    try {
      // value must not be null; only NumberFormatException is caught. " 2 " gives 2.0, "yes" gives
      // 0.0, and "NaN" parses to NaN.
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }

  boolean live() {
    // A game counts as live only while the host runs and a control file is known; without both,
    // settings are not sent.
    return hostRunning && runCtl != null;
  }

  boolean runStretch() {
    return runStretch;
  }

  boolean runFill() {
    return runFill;
  }

  int runPictureSize() {
    return runPictureSize;
  }

  void picture(boolean runStretch, int requested) {
    String titleId = titleId();
    int size = PictureFit.size(requested);
    Prefs.stretch(this, titleId, runStretch);
    Prefs.pictureSize(this, titleId, size);
    // Prefs are saved before this check, so with no live game the setting still takes effect at
    // the next start.
    if (!live()) {
      return;
    }
    // Appends (true) to the control file, so earlier lines stay. On failure the statics and
    // controls keep the old picture, and only the saved prefs apply.
    try (FileWriter writer = new FileWriter(runCtl, true)) {
      writer.write("env DM_VK_STRETCH=" + (runStretch ? 1 : 0) + "\nenv DM_VK_PICTURE_SIZE=" + size + "\n");
    } catch (IOException e) {
      Native.note("[RED] picture: the setting could not be sent to the game (" + e.getMessage()
          + "); it applies at the next start");
      return;
    }
    // Compared before the statics are assigned, so the note appears only when the picture really
    // changes.
    if (runStretch != GameActivity.runStretch || size != runPictureSize) {
      Native.note(new StringBuilder("picture: ").append(runStretch ? "stretched" : "fitted").append(" at ")
          .append(size).append(" % (the in-game panel)").toString());
    }
    GameActivity.runStretch = runStretch;
    runPictureSize = size;
    controls.setPicture(runStretch, size);
  }

  void rumble(boolean on) {
    Prefs.rumble(this, titleId(), on);
    if (started) {
      // A Rumble is made only when turning on and none exists; it is routed to the pads already
      // seen. If start fails, rumble stays null and no note is written.
      if (this.rumble == null && on) {
        Rumble rumble = new Rumble(this);
        if (rumble.start()) {
          this.rumble = rumble;
          for (Integer deviceId : pads) {
            rumble.route(deviceId);
          }
        }
      }
      if (this.rumble != null) {
        this.rumble.mute(!on);
        Native.note(new StringBuilder("rumble: ").append(on ? "on" : "off").append(" (the in-game panel)")
            .toString());
      }
    }
  }

  List<PadOrder.Pad> gamepads() {
    PadOrder order = this.order;
    if (order != null) {
      return order.known();
    }
    return Collections.emptyList();
  }

  PadOrder.Pad playerOne() {
    PadOrder order = this.order;
    if (order != null) {
      return order.first();
    }
    return null;
  }

  /** An empty descriptor puts player 1 back to automatic. */
  void choosePlayerOne(String descriptor) {
    Prefs.padFirst(this, descriptor);
    PadOrder order = this.order;
    if (order == null) {
      return;
    }
    order.choose(descriptor);
    PadOrder.Pad pad = this.order.first();
    Native.note(new StringBuilder("input: player 1 ").append(descriptor.isEmpty() ? "automatic" : "chosen")
        .append(" (the in-game panel): ").append(pad != null ? pad.name : "no gamepad").toString());
  }

  Game game() {
    Intent intent = getIntent();
    // String.valueOf turns a missing extra into the text "null", never a null field.
    return new Game(titleId(), String.valueOf(intent.getStringExtra("name")),
        String.valueOf(intent.getStringExtra("game")), String.valueOf(intent.getStringExtra("pack")));
  }

  /** Joins this screen to a game that is already running. */
  private void attach() {
    Native.note("the game's screen opened again; the running game carries on");
    log = null;
    overlay.setVisibility(View.GONE);
    input = Native.hasInput();
    started = true;
    controls.setPicture(runStretch, runPictureSize);
    hostSetup();
    prewarmTick();
    int paused = Native.paused();
    if (paused < 0) {
      Native.lifecycle(5);
    }
    // && binds tighter than ||: paused == 1 pauses on its own; otherwise all three of the other
    // conditions must hold.
    if (paused == 1 || hostInBackground && Prefs.pauseOnReturn(this, titleId()) && !LocalStart.active()) {
      this.paused = true;
      Native.lifecycle(4);
      pausedView.setVisibility(View.VISIBLE);
    }
    ui.postDelayed(this::fpsTick, 500L);
    pinStart();
    skipStart();
  }

  private void fail(String message) {
    if (ShaderCapture.active(this)) {
      ShaderCapture.failure(this, message);
      end();
      return;
    }
    new AlertDialog.Builder(this).setTitle("Cannot start " + getIntent().getStringExtra("name")).setMessage(message)
        .setPositiveButton("OK", (dialog, which) -> end()).setCancelable(false).show();
  }

  /** Leaves the game and ends the process shortly after. */
  private void end() {
    ExitWatch.stopped();
    backToFrontend();
    finish();
    // Posted on a new Handler, not on ui, so that onDestroy's removeCallbacksAndMessages on ui
    // does not cancel the kill.
    new Handler(Looper.getMainLooper())
        .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300L);
  }

  void backToFrontend() {
    if (getIntent().getBooleanExtra("frontend", false)) {
      moveTaskToBack(true);
    }
  }

  @Override
  protected void onDestroy() {
    GameControls.clear(controlsHost);
    GameLink.unregister(this, peanutsCtl);
    peanutsCtl = null;
    runningDisplayMode.clear(this);
    rotationWatch.pause();
    Companion.stop();
    PlayTime.flush(this);
    TextInput.gone(this);
    UserPicker.gone(this);
    CtrlScreen.gone(this);
    // Removes every pending tick posted on ui, such as fpsTick, so none runs after the screen is
    // gone.
    ui.removeCallbacksAndMessages(null);
    if (rumble != null) {
      rumble.stopAll();
    }
    PadMotion padMotion = this.padMotion;
    if (padMotion != null) {
      padMotion.release();
      this.padMotion = null;
    }
    InputManager inputManager = this.inputManager;
    if (inputManager != null) {
      inputManager.unregisterInputDeviceListener(this);
    }
    AudioManager audio = this.audio;
    if (audio != null) {
      AudioFocusRequest focus = this.focus;
      if (focus != null) {
        audio.abandonAudioFocusRequest(focus);
      }
      AudioManager.OnModeChangedListener audioMode = this.audioMode;
      if (audioMode != null) {
        this.audio.removeOnModeChangedListener(audioMode);
        this.audioMode = null;
      }
      if (route != null) {
        this.audio.unregisterAudioDeviceCallback(route);
        route = null;
      }
    }
    // super comes last, after every listener and request this screen registered has been released.
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String newTitleId = intent.getStringExtra("title_id");
    String runningTitleId = getIntent().getStringExtra("title_id");
    // Only one game runs at a time: another title is refused with a note.
    if (newTitleId != null && !newTitleId.equals(runningTitleId)) {
      new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra("name") + " is running")
          .setMessage("Stop it first (the in-game panel \u203a Stop the game), then start "
          + intent.getStringExtra("name") + ". One game runs at a time.").setPositiveButton("OK", null).show();
    }
  }

  static File runSave() {
    return saveLocked;
  }

  /** Holds the lock on the given save, giving up the one held before; keeps a lock it already holds. */
  private static synchronized void holdLock(File saveLocked) throws IOException {
    // A lock already held on the same save is kept as it is, not taken again.
    if (GameActivity.saveLock != null && SaveStore.same(GameActivity.saveLocked, saveLocked)) {
      return;
    }
    // The new lock is taken before the old one is closed, so when the save is busy the old lock
    // stays held and the static fields are unchanged.
    SaveStore.Lock lock = SaveStore.tryLock(saveLocked);
    if (lock == null) {
      throw new IOException("The save " + saveLocked
          + " is in use: a backup or restore of it is working. Try again when it is done.");
    }
    SaveStore.Lock saveLock = GameActivity.saveLock;
    if (saveLock != null) {
      saveLock.close();
    }
    GameActivity.saveLock = lock;
    GameActivity.saveLocked = saveLocked;
  }

  /**
   * The env lines without those that set a protected name; those are noted in refused. A DM_SAVE line is
   * taken as the test save instead when allowed.
   */
  private List<String> guard(List<String> lines, String source, boolean allowSave) {
    List<String> kept = new ArrayList<>();
    for (String line : lines) {
      // Each line must hold '=' after its first character, as envLines keeps; without one,
      // substring throws.
      String name = line.substring(0, line.indexOf('=')).trim();
      // Tested before PROTECTED, so an allowed DM_SAVE becomes the test save instead of being
      // refused. When several DM_SAVE lines are present, the last one wins.
      if (name.equals("DM_SAVE") && allowSave) {
        testSave = line.substring(line.indexOf('=') + 1).trim();
        continue;
      }
      if (PROTECTED.contains(name)) {
        refused.add(name + " (" + source + ")");
        continue;
      }
      kept.add(line);
    }
    return kept;
  }

  private static File mkdirs(File dir) throws IOException {
    // The mkdirs result is consulted only when the directory is missing, so an existing directory
    // is never reported as an error.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cannot create " + dir);
    }
    return dir;
  }

  /** Links the pack's DLC into the given directory; problems go to aocProblems. */
  private File aocLinks(File aocDir, File gameFile, Pack pack, int pickIndex) {
    List<String> problems = new ArrayList<>();
    Map<String, String> links = pack.aocLinks(gameFile, problems);
    for (String problem : problems) {
      aocProblems.add("[RED] [nxlaunch] DLC: " + problem);
    }
    for (String problem : Pack.makeAocLinks(aocDir, links, path -> {
      // A negative pickIndex means the paths are used as they are.
      if (pickIndex >= 0) {
        return PickedPath.forHost(path, gameFile, pickIndex);
      }
      return path;
    }, (target, link) -> {
      try {
        Os.symlink(target, link);
      } catch (ErrnoException e) {
        // ErrnoException is not an IOException. It is rethrown as one, carrying the errno name
        // (for example EEXIST), to fit the callback.
        throw new IOException(OsConstants.errnoName(e.errno) + " (" + e.getMessage() + ")");
      }
    })) {
      aocProblems.add("[RED] [nxlaunch] DLC: " + problem);
    }
    aocLine = new StringBuilder("[nxlaunch] DLC: ").append(links.size()).append(" link")
        .append(links.size() == 1 ? "" : "s").append(" in DM_AOC_DIR ").append(aocDir)
        .append(!links.isEmpty() ? " " + links.keySet() : "").toString();
    // versionNotes reads this map, so the DLC links only show in its notes once aocLinks has run.
    aocMap = links;
    return aocDir;
  }

  /** The log lines naming the versions of the game, the pack and each DLC. */
  private List<String> versionNotes(File gameFile, Pack pack, String profileName) {
    List<String> notes = new ArrayList<>();
    try {
      Profile profile = Profile.of(profileName);
      LongFunction<String> label = version -> DumpLayout.versionLabel(profile, version);
      notes.add(RunVersions.game(DumpLayout.versions(gameFile), pack.gameVersion(gameFile), label));
      notes.add(RunVersions.pack(pack.version, label, pack.builds, pack.madeBy, pack.packer, "0.1.11"));
      List<RunVersions.Dlc> dlcs = new ArrayList<>();
      if (Nup.isNup(gameFile)) {
        List<File> nupFiles = new ArrayList<>();
        nupFiles.add(gameFile.getAbsoluteFile());
        for (Nup companion : Nup.companions(gameFile)) {
          // Absolute paths keep the same file from being listed twice, whichever way its
          // companions name it. The game file stays first.
          if (!nupFiles.contains(companion.file.getAbsoluteFile())) {
            nupFiles.add(companion.file.getAbsoluteFile());
          }
        }
        for (String path : aocMap.values()) {
          File absoluteFile = new File(path).getAbsoluteFile();
          if (Nup.isNup(absoluteFile) && !nupFiles.contains(absoluteFile)) {
            nupFiles.add(absoluteFile);
          }
        }
        for (File nupFile : nupFiles) {
          Nup nup;
          try {
            nup = Nup.open(nupFile);
          } catch (IOException e) {
            continue;
          }
          for (Nup.Pkg pkg : nup.of(2)) {
            // no RomFS in this package
            if (pkg.romfsDir == 0xFFFFFFFFL) {
              continue;
            }
            String dlcTitle = null;
            try {
              byte[] meta = nup.metaBlock(pkg);
              if (meta != null) {
                dlcTitle = Nup.Meta.parse(meta).title;
              }
            } catch (IOException | RuntimeException e) {
              // the DLC is listed without its name
            }
            dlcs.add(new RunVersions.Dlc(pkg.titleId, pkg.version, dlcTitle, nupFile.getName()));
          }
        }
      } else {
        Set<String> seen = new HashSet<>();
        for (String row : pack.aoc.values()) {
          RunVersions.Dlc dlc = RunVersions.fromRow(row);
          // A pack row is listed only when its directory exists under the game.
          if (dlc != null && new File(gameFile, row).isDirectory()) {
            dlcs.add(dlc);
            // Kept as upper-case hex so the dlc directory names below match it case-insensitively.
            seen.add(RunVersions.hex(dlc.titleId));
          }
        }
        File[] dirs = new File(gameFile, "dlc").listFiles(File::isDirectory);
        if (dirs != null) {
          for (File dir : dirs) {
            // Sixteen hex digits fit 64 bits. parseUnsignedLong accepts ids whose top bit is set,
            // such as F000000000000000.
            if (dir.getName().matches("[0-9A-Fa-f]{16}")
                && !seen.contains(dir.getName().toUpperCase(Locale.ROOT))) {
              String[] names = dir.list();
              long version = -1L;
              if (names != null) {
                for (String name : names) {
                  // The version is the highest numeric subdirectory name, or -1 when there is
                  // none. In that case the label has no version part.
                  if (name.matches("\\d+")) {
                    version = Math.max(version, Long.parseLong(name));
                  }
                }
              }
              dlcs.add(new RunVersions.Dlc(Long.parseUnsignedLong(dir.getName(), 16), version, null,
                  new StringBuilder().append("dlc/").append(dir.getName())
                  .append(version >= 0L ? "/" + version : "").toString()));
            }
          }
        }
      }
      notes.addAll(RunVersions.dlc(dlcs, aocMap, pack.aoc.keySet()));
    } catch (RuntimeException e) {
      notes.add("[nxlaunch] versions: not all read (" + e + ")");
    }
    return notes;
  }

  /** The env lines of the user's env file; none when it is missing or cannot be read. */
  private List<String> userEnv(File file) {
    // A missing file gives no lines and leaves envProblem null. Only a file that exists but cannot
    // be read sets envProblem.
    if (!file.exists()) {
      return new ArrayList<>();
    }
    try {
      return envLines(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | SecurityException e) {
      envProblem = file + " exists but cannot be read (" + e
          + "): no switches from it this run; after writing it with adb, chmod 666 it";
      return new ArrayList<>();
    }
  }

  /** The NAME=value lines of a text, without blank and # comment lines. */
  static List<String> envLines(String text) {
    List<String> lines = new ArrayList<>();
    // Splits on \n only; the trim below also removes a trailing \r, so CRLF files read the same.
    String[] rawLines = text.split("\n");
    for (String rawLine : rawLines) {
      String line = rawLine.trim();
      // indexOf > 0 drops lines with no '=' and lines with an empty name such as "=1".
      if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') > 0) {
        lines.add(line);
      }
    }
    return lines;
  }

  /** Deletes the oldest logs of the given prefix, with their digests, so that nine are left. */
  private void pruneLogs(String prefix) {
    File[] files = LogProvider.dir(this).listFiles((dir, name) -> name.startsWith(prefix + "-") && name.endsWith(".log"));
    // listFiles gives null when the directory cannot be listed; nothing is pruned then. Fewer than
    // ten matching logs are all kept.
    if (files != null && files.length >= 10) {
      Arrays.sort(files, Comparator.comparingLong(File::lastModified));
      // Files are sorted oldest first, so this deletes the first length - 9 of them. With 12 logs,
      // i runs 0..2, three are deleted and nine remain.
      for (int i = 0; i <= files.length - 10; i++) {
        files[i].delete();
        ExitWatch.digestOf(files[i]).delete();
      }
    }
  }
}
