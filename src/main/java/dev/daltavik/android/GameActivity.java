/*
 * Runs one game inside an Android activity. It builds the launch environment from paths, the
 * user's env files, per-game settings, cheats, mods, and frame-rate and aspect choices, then hands
 * it to the native host through Native.start. After that it relays the surface, lifecycle codes,
 * audio focus, touch and gamepad input to the host. Start-up goes from onCreate to start, which
 * can return early twice: through readinessHold, a GPU probe whose answer re-enters start from
 * readinessDecide, and through LocalStart.hold. Repeating main-looper tasks (tail, fpsTick,
 * prewarmTick, pinTick, skipTick, warmTick, padPlayers) then poll the host and update the
 * overlays. Much of the run state is static, so an activity recreated in the same process
 * reattaches to the running host through attach instead of starting again.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import dev.peanuts.Companion;
import dev.peanuts.CompanionBeside;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.TvPicture;
import dev.peanuts.amiibo.AmiiboSwitch;
import dev.peanuts.build.GenericProfile;
import dev.peanuts.build.ModdedBuild;
import dev.peanuts.build.NspDirect;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.ctl.GameLink;
import dev.peanuts.display.RotationWatch;
import dev.peanuts.display.RunningDisplayMode;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.launch.RecentGames;
import dev.peanuts.local.LocalStart;
import dev.peanuts.mods.ModRuntime;
import dev.peanuts.mods.VariantMerge;
import dev.peanuts.overlay.Hud;
import dev.peanuts.settings.ModsSection;
import dev.peanuts.shaders.HostWatch;
import dev.peanuts.smooth.DevView;
import dev.peanuts.smooth.Smooth;
import dev.peanuts.ui.GameControls;
import dev.peanuts.ui.GameScreen;
import dev.peanuts.ui.MaliDriver;
import dev.peanuts.ui.Popups;
import dev.peanuts.ui.PrepareCover;
import dev.peanuts.ui.StartCover;
import dev.peanuts.ui.WarmNotice;
import dev.peanuts.users.WhoPlaysActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

/** Hosts the running game: its surface, input and lifecycle, and the in-game panel. */
public final class GameActivity extends Activity implements SurfaceHolder.Callback,
        InputManager.InputDeviceListener {

    /**
     * Set to true only after Native.start succeeds. Because it is static, it outlives this
     * activity instance, so onCreate can tell a recreated screen to reattach instead of starting a
     * second host. ExitWatch.game is told the launch is fresh only when there is no saved state
     * and this is false.
     */
    private static boolean hostRunning;
    /**
     * Null means the overlay follows Prefs.overlay. start sets it from the last DM_OVERLAY line of
     * the final environment: the value "0" turns the overlay off, and any other value turns it on.
     */
    private static Boolean overlayEnv;
    /**
     * The picture size in percent that the running host was started with or last sent. It stays
     * static so that attach can restore the touch layout's picture after the activity is
     * recreated.
     */
    private static int runPictureSize = 100;
    // The DM_* switches the host reads: the names in the advanced/env_switches.tsv table.
    static final Set<String> KNOWN_SWITCHES = new HashSet<>();
    /**
     * Names the launcher sets itself. guard drops them from every user-supplied env source and
     * records each drop in refused. The exception is a DM_SAVE line from a source where allowSave
     * is true: that line becomes testSave.
     */
    static final Set<String> PROTECTED = new HashSet<>(Arrays.asList("DM_SAVE", "DM_ROMFS", "DM_TEMP",
            "DM_ROOT", "DM_AOC_DIR", "DM_GUEST_VULKAN", "HOME"));
    /**
     * Candidate motion axes that axesOf probes on each device. axisValues is sized to this list.
     * Each device's cached array keeps, in this order, only the entries for which the device
     * reports a motion range.
     */
    private static final int[] AXES = {0, 1, 11, 14, 12, 13, 15, 16, 17, 18, 22, 23};
    private String aocLine;
    private AudioManager audio;
    private AudioManager.OnModeChangedListener audioMode;
    private String badDriverLine;
    private List<File> cheatMods;
    private String cheatNote;
    private boolean cheatsMerged;
    private TouchControls controls;
    private GameControls.Host controlsHost;
    private boolean drawing;
    private String envProblem;
    private boolean failed;
    private AudioFocusRequest focus;
    private long fourAt;
    private long fourFirst;
    private boolean fourHeld;
    private boolean fourSpoiled;
    private TextView fps;
    private Overlay.Block fpsBlock;   // state the top-right corner slot paints from
    private String fpsShown;
    private boolean input;
    private InputManager inputManager;
    private String langNote;
    private File log;
    private PadOrder order;
    private TextView overlay;
    private PadMotion padMotion;
    private SidePanel panel;
    private boolean paused;
    private TextView pausedView;
    private BroadcastReceiver peanutsCtl;
    private PrepareCover prewarmCover;
    /**
     * Written on the nxreadiness thread and read on the main thread by the timeout and by decide,
     * hence volatile. Once it is true, the timeout leaves probeFacts as the probe set it.
     */
    private volatile boolean probeDone;
    /**
     * The raw fact text from Native.readiness, or, when the probe has not answered within 8 s, an
     * "unchecked=" line that readinessDecide merges as it would any other answer.
     */
    private volatile String probeFacts;
    /**
     * The driver choice the probe ran with. readinessDecide files the probe's facts under it and
     * compares it with the selected driver's folder name before naming that driver in a bad-driver
     * line.
     */
    private String probedChoice;
    private List<Readiness.Check> rChecks;
    private Map<String, String> rFacts;
    private boolean readinessDone;
    private int readinessEnv;
    private String readinessLine;
    private boolean resumedNow;
    private FrameLayout rootView;
    /**
     * Volatile because the audio-route thread compares it with the callback it just registered.
     * Once it no longer matches, that thread unregisters its own callback.
     */
    private volatile AudioDeviceCallback route;
    private boolean routeReady;
    private volatile Rumble rumble;
    private String saveNote;
    private String shapeNote;
    private Profile.Render startRender;
    private boolean started;
    private Overlay stats;
    private boolean stopped;
    private TextView tag;
    private Overlay.Block tagBlock;   // state the top-left corner slot paints from
    /**
     * The log length at the last tail pass. The next pass scans for frame markers only in bytes
     * written after it, and the scan stops once drawing is set.
     */
    private long tailSeen;
    /**
     * The DM_SAVE value taken from the per-game env file when guard allows it. When set, saveDir
     * uses this folder as it is: no migration, no seeding and no build backup.
     */
    private String testSave;
    /**
     * True when the player pressed the forced "Try anyway" button. start then appends that choice
     * to the readiness line it writes to the log.
     */
    private boolean triedAnyway;
    private boolean warmQuiet;
    private TextView warmView;
    private final RunningDisplayMode runningDisplayMode = new RunningDisplayMode();
    private final HashSet<Integer> pads = new HashSet<>();
    /**
     * A placeholder with no pad combo, so key handling before onCreate finishes has a value.
     * onCreate replaces it with the combo picked in Prefs.panelPad.
     */
    private PadPanel.Combo combo = new PadPanel.Combo(0);
    /**
     * For each device, the keys whose press the host accepted. releaseGameInput sends a release
     * for every one of them when the panel opens, so that no button stays held inside the game.
     */
    private final HashMap<Integer, HashSet<Integer>> gameKeys = new HashMap<>();
    /**
     * Key codes whose press went to the panel. The matching release is swallowed, so the game
     * never sees a lone key-up for a press it did not get.
     */
    private final HashSet<Integer> panelKeys = new HashSet<>();
    // Fires when the pad combo has been held long enough: toggles the in-game panel
    private final Runnable comboHeld = () -> {
        // The panel is null when onCreate stopped early on a load failure. fire checks the hold
        // time against uptime, so a combo released before its due time does nothing.
        if (panel != null && combo.fire(SystemClock.uptimeMillis())) {
            InGamePanel.toggle(this, true);
        }
    };
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AudioFocus focusState = new AudioFocus();
    private final RotationWatch rotationWatch = new RotationWatch(this, ui, Native::motionRotation);
    private final Runnable prewarmPoll = this::prewarmTick;
    private final Runnable pinRun = this::pinTick;
    /**
     * Starts true and is updated from onTopResumedActivityChanged. pinTick keeps polling while the
     * activity is not the top resumed one, even with pinning off.
     */
    private boolean topResumed = true;
    /**
     * Four-finger gesture state: the pointer ids and the down positions of the four fingers,
     * recorded when the fourth finger lands. Moves are measured against these.
     */
    private final float[] fourX = new float[4];
    private final float[] fourY = new float[4];
    private final int[] fourId = new int[4];
    private final Runnable skipRun = this::skipTick;
    private final Runnable warmRun = this::warmTick;
    /**
     * How the save folder was picked ("new", "existing", "chosen", "migrated", "seeded",
     * "recovering", or a test note). It is written into the save line of the log, and "recovering"
     * makes beforeNewBuild skip its backup.
     */
    private String saveHow = "new";
    private final List<String> unknownNotes = new ArrayList<>();
    private final List<String> quietNotes = new ArrayList<>();
    private List<String> advNotes = new ArrayList<>();
    private List<Cheats.Entry> cheatList = Collections.emptyList();
    private final List<String> refused = new ArrayList<>();
    private final List<String> aocProblems = new ArrayList<>();
    /**
     * Link name to target path for each DLC that aocLinks set up, kept in insertion order.
     * versionNotes reads it to add linked .nup files and to match rows with links.
     */
    private Map<String, String> aocMap = new LinkedHashMap<>();
    /**
     * Each pad's last known player slot, used only to notice when the host moves a pad to another
     * player.
     */
    private final HashMap<Integer, Integer> padPlayer = new HashMap<>();
    // Once a second: re-reads each pad's player slot and reroutes rumble when one moved
    private final Runnable padPlayers = new Runnable() {
        @Override
        public void run() {
            boolean changed = false;
            for (Integer pad : GameActivity.this.pads) {
                int deviceId = pad;
                int devicePlayer = Native.devicePlayer(deviceId);
                // put returns the previous slot. A pad seen for the first time returns null, which
                // does not count as a change, so a new pad alone never causes a reroute.
                Integer previous = GameActivity.this.padPlayer.put(deviceId, devicePlayer);
                if (previous != null && previous.intValue() != devicePlayer) {
                    changed = true;
                }
            }
            // Forgets slots of pads that disconnected, so a pad that reconnects later starts again
            // without a stale previous value.
            GameActivity.this.padPlayer.keySet().retainAll(GameActivity.this.pads);
            if (changed && GameActivity.this.rumble != null) {
                GameActivity.this.rumble.reroute(GameActivity.this.pads);
            }
            // Reposts itself every second for as long as the activity lives. onDestroy's
            // removeCallbacksAndMessages(null) is what ends the loop.
            GameActivity.this.ui.postDelayed(this, 1000L);
        }
    };
    /**
     * Per-device cache of the axes that device reports. It is dropped whenever the device is
     * added, changed or removed, so the next motion event probes again.
     */
    private final HashMap<Integer, int[]> deviceAxes = new HashMap<>();
    /**
     * Scratch buffer reused by every joystick event: the values sit in the same order as that
     * device's cached axes, and only the first axes.length entries mean anything.
     */
    private final float[] axisValues = new float[GameActivity.AXES.length];

    /**
     * Records the grant in focusState, which decides through askAgain whether onStart asks again
     * after the app returns to the foreground.
     */
    private boolean requestFocus() {
        boolean granted = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        focusState.requested(granted);
        return granted;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The controls host is registered before anything else, so the shared game controls can
        // query frame-rate caps and console mode from this activity. onDestroy clears it again.
        controlsHost = peanutsControls();
        GameControls.host(controlsHost);
        peanutsCtl = GameLink.register(this);
        // The orientation is settled before any view exists, so the first layout already has the
        // fixed-landscape or unspecified orientation.
        fitOrientation();
        boolean lockShow = getIntent().getBooleanExtra("show_when_locked", false);
        setShowWhenLocked(lockShow);   // let the game appear over a locked screen on demand
        setTurnScreenOn(lockShow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // String.valueOf turns a missing extra into the text "null" rather than a null reference,
        // so the calls that follow always get a string.
        String title = String.valueOf(getIntent().getStringExtra("title_id"));
        ExitWatch.game(this, title, getIntent().getStringExtra("name"),
                saved == null && !hostRunning);
        try {
            // A load failure still needs a window for the failure dialog, which is why an empty
            // layout is set before fail runs. No host, overlay or controls are created on this
            // path.
            Native.load(title);
        } catch (IllegalStateException fatal) {
            setContentView(new FrameLayout(this));
            fail(fatal.getMessage());
            return;
        }

        FrameLayout root = new FrameLayout(this);
        rootView = root;
        SurfaceView glView = new SurfaceView(this);
        glView.getHolder().addCallback(this);
        root.addView(glView);
        // The bottom-left text shows the log tail and start-up messages. It spans the full width,
        // and insetOverlay later adjusts its left and bottom margins.
        root.addView(overlay = overlayText(Gravity.START | Gravity.BOTTOM, 1f), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        // The touch layout learns here whether the host takes input at all. start and attach
        // repeat the call with the answer they read later.
        controls = new TouchControls(this, Native.hasInput());
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        CompanionBeside.attach(this, root, glView, controls);

        tag = overlayText(Gravity.TOP | Gravity.START, 1f);
        tag.setText(Prefs.buildTag(this));
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setVisibility(overlayOn() && Hud.tagOn(this) ? View.VISIBLE : View.GONE);
        root.addView(tag, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        // Keep the overlay's top margin at the tag's laid-out bottom (plus the tag's own margin)
        tag.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            FrameLayout.LayoutParams up = (FrameLayout.LayoutParams) overlay.getLayoutParams();
            FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) tag.getLayoutParams();
            int stacked = b + tp.topMargin;
            // The listener runs during layout, so the relayout is posted rather than requested at
            // once. The equality check stops the listener from causing an endless layout loop.
            if (up.topMargin != stacked) { up.topMargin = stacked; overlay.post(overlay::requestLayout); }
        });
        // Top-right corner: the FPS readout
        root.addView(fps = overlayText(Gravity.TOP | Gravity.END, 0.85f),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // A second bold label that is not added to the view tree: it is handed to the corner Block
        // for slot 0, while the TextViews added above remain the plain fallback.
        TextView tagText = overlayText(Gravity.TOP | Gravity.START, 1f);
        tagText.setTypeface(Typeface.DEFAULT_BOLD);
        tagBlock = new Overlay.Block(0, tagText);
        // Slot 1 is the top-right corner. Its block gets the same 0.85 alpha label style as the
        // fps TextView it can take over from.
        fpsBlock = new Overlay.Block(1, overlayText(Gravity.TOP | Gravity.END, 0.85f));
        // Produces the fps readout text on each fpsTick, but only while the overlay is on.
        stats = new Overlay(this);

        root.addView(panel = new SidePanel(this, new SidePanel.Rows() {
                @Override public void controls(LinearLayout rows) {
                    GameActivity.this.controls.controlRows(GameActivity.this, rows);
                }
                @Override public void position(LinearLayout rows) {
                    GameActivity.this.controls.positionRows(GameActivity.this, rows);
                }
            }), new FrameLayout.LayoutParams(-1, -1));
        // The touch layout's settings button opens the same side panel as the edge tab and the
        // back key.
        controls.openSettings = () -> panel.open();
        // Which pad combo opens the panel comes from a launcher-wide preference. The confirm and
        // back buttons set just below come from this title's pad map.
        combo = new PadPanel.Combo(Prefs.panelPad(this));
        // The pad binding is per title
        panel.padButtons(PadPanel.confirmBack(Prefs.padMap(this, title), 0));
        panel.onOpen = this::releaseGameInput;          // an open panel never holds the pads
        // While the touch layout is being edited, the panel and the pause screen are hidden
        controls.onEditStart = () -> { panel.close(); pausedView.setVisibility(View.GONE); };
        controls.onEditEnd = () -> { if (paused) pausedView.setVisibility(View.VISIBLE); };
        // Edge tab: a tap or a leftward swipe on it opens the panel
        float dp = getResources().getDisplayMetrics().density;
        View edgeTab = new View(this);
        edgeTab.setOnTouchListener(new View.OnTouchListener() {
            // It owns every event that starts on it; -1 means no swipe in progress
            float downX = -1;
            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // A move counts as a swipe once the finger has travelled more than 24 dp
                        // to the left of its down point. For example, with a density of 2.75, that
                        // is 66 pixels. Resetting downX makes the panel open only once per
                        // gesture.
                        if (downX >= 0 && downX - e.getRawX() > 24 * dp) {
                            downX = -1; panel.open(); break;
                        }
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                        // A touch that ends without having swiped counts as a tap
                        if (downX >= 0) v.performClick();
                        downX = -1; break;
                    case android.view.MotionEvent.ACTION_CANCEL:
                        downX = -1; break;
                }
                // Returns true for every action, including those not listed, so the tab keeps the
                // whole gesture and no touch on it reaches the game layer.
                return true;
            }
        });
        edgeTab.setContentDescription("Open the in-game panel");
        edgeTab.setOnClickListener(v -> panel.open());
        // Inserting at the panel's index puts the tab just below the panel in drawing order: the
        // panel covers the tab when open, while the tab still sits above the touch controls.
        root.addView(edgeTab, root.indexOfChild(panel),
                new FrameLayout.LayoutParams(Math.round(20 * dp), Math.round(140 * dp),
                        Gravity.TOP | Gravity.END));
        // The tab is shown only while the touch controls report themselves switched on. setMode on
        // the next line applies the saved mode, which also sets the tab's first visibility.
        controls.onSwitch = on -> edgeTab.setVisibility(on ? View.VISIBLE : View.GONE);
        controls.setMode(TouchControls.mode(this));

        // Place the tab at 30% of the root's height, 70dp higher
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                edgeTab.setTranslationY((b - t) * 0.30f - 70 * dp));

        // Lets the shared in-game panel code use this root and panel for its own keys and toggles.
        // dispatchKeyEvent and onBackPressed route through it.
        InGamePanel.attach(this, root, panel);
        // Shown while paused; tapping it resumes
        pausedView = new TextView(this);
        pausedView.setText("Paused\n\nTap to continue  (A or Start on a gamepad)");
        pausedView.setTextColor(Color.WHITE); pausedView.setTextSize(22);
        pausedView.setGravity(Gravity.CENTER);
        pausedView.setBackgroundColor(0x99000000);
        pausedView.setVisibility(View.GONE);
        pausedView.setOnClickListener(v -> unpause());
        // Placed below the edge tab, so the tab can still open the panel while the game is paused
        // and the dim layer covers the rest.
        root.addView(pausedView, root.indexOfChild(edgeTab),
                new FrameLayout.LayoutParams(-1, -1));
        // Shows the one-time hint after the panel exists, because the hint is inserted below the
        // panel's index.
        panelHint(root);
        ShaderCapture.cover(this, root);

        // Each inset change moves the three corner labels clear of cutouts and rounded corners.
        // The insets are returned unconsumed, so the rest of the tree still sees them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            insetOverlay(insets);
            return insets;
        });
        setContentView(root);
        TvPicture.fit(this);
        // Hides the system bars and lets the layout run under the cutout. Window focus changes
        // call this again, because the bars can come back while focus is lost.
        immersive();

        // A shader capture run does not show the companion or count as a recent game. Everything
        // else in onCreate still runs for it.
        if (!ShaderCapture.active(this)) {
            Companion.start(this, getIntent().getStringExtra("name"));
            RecentGames.touch(this,
                    getIntent().getStringExtra("peanuts_list_id") != null
                        ? getIntent().getStringExtra("peanuts_list_id") : title,
                    getIntent().getStringExtra("name"));
        }
        // The text-input, control-screen and user-picker screens attach to this activity here.
        // onDestroy detaches the same three.
        TextInput.screen(this);
        CtrlScreen.screen(this);
        UserPicker.screen(this);
        if (hostRunning) { attach(); return; }   // returning to the backgrounded game
        // A restored instance has lost its native side: report it instead of booting again
        if (saved == null) start();
        else {
            // restoredCause can add a reason recorded for the lost process; when it has none, the
            // message ends without it.
            String why = ExitWatch.restoredCause(this);
            fail("The game was stopped while it was in the background "
                    + "(Android ended its process)." + (why != null ? " " + why : "")
                    + " Unsaved progress is lost; start it again from the launcher.");
        }
    }

    /** Small white label on a translucent rounded background; never takes touches or focus. */
    private TextView overlayText(int gravity, float alpha) {
        TextView view = new TextView(this);
        float dp = getResources().getDisplayMetrics().density;
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(2f, 0f, 0f, Color.BLACK);
        // The labels use a very small fixed text size with a shadow, so they stay readable over
        // any frame without covering much of it.
        view.setTextSize(8f);
        view.setGravity(gravity);
        view.setAlpha(alpha);
        float side = 3f * dp;
        float vertical = 1f * dp;
        view.setPadding(Math.round(side), Math.round(vertical), Math.round(side), Math.round(vertical));
        GradientDrawable background = new GradientDrawable();
        // The half-transparent black pill has a corner radius equal to the side padding, so the
        // ends stay round at any density.
        background.setColor(0x80000000);
        background.setCornerRadius(side);
        view.setBackground(background);
        // Neither clickable nor focusable, so touches and pad focus pass through to the game and
        // the controls below.
        view.setClickable(false);
        view.setFocusable(false);
        return view;
    }

    /** Moves the corner overlays clear of the display's rounded corners and cutout. */
    private void insetOverlay(WindowInsets insets) {
        RoundedCorner topLeft = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        RoundedCorner topRight = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
        RoundedCorner bottomLeft = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
        DisplayCutout cutout = insets.getDisplayCutout();
        int left = cutout == null ? 0 : cutout.getSafeInsetLeft();
        int top = cutout == null ? 0 : cutout.getSafeInsetTop();
        int right = cutout == null ? 0 : cutout.getSafeInsetRight();
        // OverlayInset returns two margins: a horizontal one (index 0) and a vertical one (index
        // 1). The top-left pair becomes left and top margins; the top-right pair becomes right and
        // top margins.
        int[] tl = OverlayInset.topLeft(topLeft == null ? 0 : topLeft.getRadius(), left, top);
        int[] tr = OverlayInset.topRight(topRight == null ? 0 : topRight.getRadius(), right, top);
        // The corner Blocks and the plain TextViews get the same margins, so whichever of them
        // shows the text sits in the same place.
        tagBlock.inset(tl[0], tl[1], 0);
        fpsBlock.inset(0, tr[1], tr[0]);
        margins(tag, tl[0], tl[1], 0);
        margins(fps, 0, tr[1], tr[0]);
        // The bottom-left corner goes through the same top-left helper with a vertical cutout
        // inset of 0, so only the corner radius and the left safe inset move the log text.
        int[] bl = OverlayInset.topLeft(bottomLeft == null ? 0 : bottomLeft.getRadius(), left, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // Skips the relayout when nothing changed. Insets are dispatched often, and requestLayout
        // on each one would relayout the overlay for no reason.
        if (params.leftMargin == bl[0] && params.bottomMargin == bl[1]) {
            return;
        }
        params.leftMargin = bl[0];
        params.bottomMargin = bl[1];
        overlay.requestLayout();
    }

    /**
     * Updates and relayouts the view only when one of the three margins differs; the bottom margin
     * is not touched.
     */
    private static void margins(View view, int leftMargin, int topMargin, int rightMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params.leftMargin == leftMargin && params.topMargin == topMargin
                && params.rightMargin == rightMargin) {
            return;
        }
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        view.requestLayout();
    }

    /** Polls the native prewarm: 0 means done (cover removed), positive packs two counts
     *  (high and low 32 bits) shown on the cover; repeats every 150ms until done. */
    private void prewarmTick() {
        // Removes any queued poll first, so a direct call from start or attach and an already
        // posted poll never run as two chains at once.
        ui.removeCallbacks(prewarmPoll);
        long progress = Native.prewarmProgress();
        // The companion is told whether preparation is still running on every poll, including the
        // last one that reports 0.
        Companion.preparing(progress != 0L);
        if (progress == 0L) {
            PrepareCover cover = this.prewarmCover;
            if (cover != null) {
                rootView.removeView(cover);
                this.prewarmCover = null;
            }
            return;
        }
        // A negative value changes nothing on screen, but the poll is still reposted below, so the
        // cover appears once progress turns positive.
        if (progress > 0L) {
            // For example, progress 0x0000000500000003 gives high = 5 and low = 3, and set
            // receives (3, 5): the low word first.
            int high = (int) (progress >>> 32);
            int low = (int) progress;
            if (prewarmCover == null) {
                GpuDriver.Info info = GpuDriver.selected(this, titleId());
                // The cover's skip action calls the host's prewarm skip, and its exit action ends
                // the run. It is inserted below the pause screen, so a pause stays visible above
                // it.
                PrepareCover cover = prewarmCover = new PrepareCover(this, titleId(),
                        getIntent().getStringExtra("name"), info != null ? info.label() : null,
                        Native::prewarmSkip, this::end);
                rootView.addView(cover, rootView.indexOfChild(pausedView), new FrameLayout.LayoutParams(-1, -1));
            }
            prewarmCover.set(low, high);
        }
        ui.postDelayed(prewarmPoll, 150L);
    }

    /**
     * The DM_OVERLAY line from the last start overrides the preference. Because overlayEnv is
     * static, the override also holds for a reattached screen.
     */
    private boolean overlayOn() {
        Boolean forced = overlayEnv;
        if (forced != null) {
            return forced;
        }
        return Prefs.overlay(this);
    }
    /** The game's threads were placed on the fast cores because Android no longer sees us as the top app */
    private static boolean pinnedAway;
    /** The main thread was pinned on its own core */
    private static boolean pinnedSeparateMain;
    /** The skipped-work notice is shown at most once per process */
    private static boolean skipShown;
    /**
     * Set by start when the title's profile says main-thread tuning fits this device model and
     * build. pinTick then asks Native.pinThreads to give the main thread its own core.
     */
    private static boolean tuneMainThread;

    /**
     * One polling step of thread placement. With the per-game pin option on, it pins at a 5 s
     * interval. With it off, it watches the cpu cgroup every second and pins only while the
     * process is out of "top-app". The chain ends when the option is off and the activity is
     * stopped, when nothing is left to watch, or when Native.pinThreads returns a negative result.
     */
    private void pinTick() {
        final boolean pinThreads = Prefs.pinThreads(this, titleId());
        if (!pinThreads && stopped) return;
        boolean separateMain = pinThreads && tuneMainThread;
        // Turning off the separate-main mode since the last tick undoes the earlier pinning before
        // the new mode is recorded.
        if (pinnedSeparateMain && !separateMain) Native.unpinThreads();
        pinnedSeparateMain = separateMain;
        // The cgroup is read only while the pin option is off. With it on, group stays null and
        // away stays false.
        String group = pinThreads ? null : cpuGroup();
        boolean away = group != null && !group.equals("top-app");
        if (!pinThreads && away != pinnedAway) {
            pinnedAway = away;
            if (!away) {
                // The native unpin is guarded against a missing native symbol, so a host library
                // without it does not crash the main thread.
                try {
                    Native.unpinThreads();
                } catch (UnsatisfiedLinkError e) {
                }
            }
            Log.i("peanuts", away
                    ? "not Android's top app (cpu group " + group
                    + "): the game's threads go to the fast cores while it lasts"
                    : "Android's top app again: thread placement ends");
        }
        // The chain continues only while the pin option is on, the process is away, or the
        // activity is not top-resumed. Native.pinThreads is called only when the option is on or
        // the process is away, and a negative result from it stops the chain.
        if ((pinThreads || away || !topResumed) && (!pinThreads && !away || Native.pinThreads(separateMain) >= 0))
            ui.postDelayed(pinRun, pinThreads ? 5000 : 1000);
    }

    private void pinStart() {
        ui.removeCallbacks(pinRun);
        // Nothing is scheduled when the pin option is off, the activity is top-resumed, and no
        // earlier pinning is still in place. Otherwise the first tick runs after 2 s.
        if (!Prefs.pinThreads(this, titleId()) && topResumed && !pinnedAway && !pinnedSeparateMain) return;
        ui.postDelayed(pinRun, 2000);
    }

    /** The process's cpu cgroup ("top-app", "foreground", ...), or null when it cannot be read */
    static String cpuGroup() {
        // Reads lines such as "3:cpu:/top-app". The text after the 6-character ":cpu:/" marker is
        // the group, so that line gives "top-app". With no cpu line or a read error, the result is
        // null.
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/cgroup"))) {
            for (String line; (line = r.readLine()) != null; ) {
                int c = line.indexOf(":cpu:/");
                if (c >= 0) return line.substring(c + 6).trim();
            }
        } catch (IOException | RuntimeException e) {
        }
        return null;
    }

    // ---- second screen toggle (four fingers) ---------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Every new gesture starts a fresh window. Its first-finger time is what the 350 ms
            // limit for the fourth finger is measured from.
            fourFirst = e.getEventTime();
            fourHeld = fourSpoiled = false;
        }
        // Four fingers only count when the fourth lands within 350 ms of the first. A slower
        // build-up passes through to the game as ordinary multi-touch.
        if (!fourHeld && action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 4
                && e.getEventTime() - fourFirst <= 350) {
            fourHeld = true;
            fourAt = e.getEventTime();
            for (int i = 0; i < 4; i++) {
                fourId[i] = e.getPointerId(i);
                fourX[i] = e.getX(i);
                fourY[i] = e.getY(i);
            }
            // the views below see the gesture as cancelled
            MotionEvent c = MotionEvent.obtain(e);
            c.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(c);
            c.recycle();
            // The fourth finger's down is consumed. After the cancel, the views get nothing more
            // of this gesture until the next ACTION_DOWN.
            return true;
        }
        if (!fourHeld) return super.dispatchTouchEvent(e);

        float density = getResources().getDisplayMetrics().density;
        // The slop is 40 dp; for example, 120 pixels at a density of 3. Any of the four fingers
        // moving farther than this from its down point spoils the tap.
        float slop = 40f * density;
        if (action == MotionEvent.ACTION_POINTER_DOWN) fourSpoiled = true;   // a fifth finger
        if (action == MotionEvent.ACTION_MOVE) for (int i = 0; i < 4; i++) {
            int k = e.findPointerIndex(fourId[i]);
            if (k < 0) continue;
            if (Math.hypot(e.getX(k) - fourX[i], e.getY(k) - fourY[i]) > slop) fourSpoiled = true;
        }
        if (action == MotionEvent.ACTION_CANCEL) fourHeld = false;
        else if (action == MotionEvent.ACTION_UP) {
            fourHeld = false;
            // ACTION_UP is the last finger leaving the screen. The tap fires only if nothing
            // spoiled it and that happens within 600 ms of the fourth finger landing.
            if (!fourSpoiled && e.getEventTime() - fourAt <= 600) fourFingerTap();
        }
        return true;
    }

    private void fourFingerTap() {
        // Null means there was no second screen to toggle. Then no haptic feedback and no popup
        // follow.
        Boolean shown = Companion.toggleScreen(this);
        if (shown == null) return;
        FrameLayout root = rootView;
        if (root != null) root.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        Popups.info(this,
                shown ? "Second screen back. Four-finger tap to hide it."
                        : "Second screen hidden. Four-finger tap to show it.", "second-screen");
    }

    /**
     * Checks the host's skip status only while running and unpaused. After the first positive
     * percent, the static flag stops all further checks for the rest of the process.
     */
    private void skipTick() {
        if (skipShown || rootView == null) return;
        if (!stopped && !paused) {
            int p = SkipNotice.percent(Native.skipStatus());
            if (p > 0) {
                skipShown = true;
                skipShow(p);
                return;
            }
        }
        ui.postDelayed(skipRun, 5000);
    }

    private void skipStart() {
        ui.removeCallbacks(skipRun);
        warmStart();
        // The first check runs 30 s after start or reattach, and later ones every 5 s. Warm-notice
        // polling is restarted at the same moment.
        if (!skipShown) ui.postDelayed(skipRun, 30000);
    }

    private void skipShow(int p) {
        // With the notice hidden by Smooth Experience, the percent is still written to the log,
        // but no view is created.
        if (Smooth.hides(this, "skip")) {
            Native.note("skipped work: " + p + " % of draws; the notice is off (Smooth Experience)");
            return;
        }
        GpuDriver.Info sel = GpuDriver.selected(this, titleId());
        String kind = Native.skipStatus();
        Native.note("skipped work: notice shown (" + p + " % of draws; driver: "
                    + (sel == null ? "system" : sel.label()) + ")");
        TextView v = new TextView(this);
        // The notice text depends on the kind of skipped work the host reports. Only the general
        // wording names the selected driver.
        v.setText(SkipNotice.noMesh(kind)
                  ? SkipNotice.textNoMesh(p)
                  : SkipNotice.text(p, sel == null ? null : sel.label()));
        v.setTextColor(Color.WHITE);
        v.setTextSize(13);
        float d = getResources().getDisplayMetrics().density;
        v.setPadding(Math.round(10 * d), Math.round(10 * d), Math.round(10 * d), Math.round(10 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * d);
        v.setBackground(bg);
        v.setMaxWidth(Math.round(460 * d));
        // The live region makes accessibility services read the notice aloud when it appears.
        v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Math.round(24 * d);
        // below the side panel, so the panel stays on top
        rootView.addView(v, panel != null ? rootView.indexOfChild(panel) : rootView.getChildCount(), lp);
        // fades out on a tap or after 20 seconds
        Runnable hide = () -> v.animate().alpha(0f).setDuration(600)
                        .withEndAction(() -> rootView.removeView(v)).start();
        v.setOnClickListener(x -> hide.run());
        v.postDelayed(hide, 20000);
    }

    private void warmStart() {
        // Restarting the warm poll drops any pending tick, so one chain polls every second after
        // start or attach.
        ui.removeCallbacks(warmRun);
        ui.postDelayed(warmRun, 1000);
    }

    private void warmTick() {
        if (rootView == null) return;
        // While stopped or paused, the count is forced to 0. The notice therefore hides without
        // asking the host.
        int n = stopped || paused ? 0 : Native.warmStatus();
        // With Smooth Experience hiding the notice, the wait is logged once per activity through
        // warmQuiet, and no view is shown.
        if (WarmNotice.shown(n) && Smooth.hides(this, "warm")) {
            if (!warmQuiet) {
                Native.note("preparing graphics: " + n + " pipelines waiting; the notice is off (Smooth Experience)");
            }
            warmQuiet = true;
        } else if (WarmNotice.shown(n)) {
            // The view is built only on the first tick that should show it. Later ticks only
            // update its text, so a single "notice shown" line reaches the log.
            if (warmView == null) {
                warmView = new TextView(this);
                warmView.setTextColor(Color.WHITE);
                warmView.setTextSize(13);
                float d = getResources().getDisplayMetrics().density;
                int pad = Math.round(8 * d);
                warmView.setPadding(pad, pad, pad, pad);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xCC000000);
                bg.setCornerRadius(10 * d);
                warmView.setBackground(bg);
                warmView.setMaxWidth(Math.round(460 * d));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                lp.topMargin = Math.round(16 * d);
                rootView.addView(warmView, panel != null ? rootView.indexOfChild(panel) : rootView.getChildCount(), lp);
                Native.note("preparing graphics: notice shown (" + n + " pipelines waiting)");
            }
            warmView.setText(WarmNotice.text(n));
        } else if (warmView != null) {
            rootView.removeView(warmView);
            warmView = null;
            Native.note("preparing graphics: notice hidden");
        }
        // WarmNotice.poll decides whether to keep polling for this count. When it says no, the
        // chain ends until warmStart runs again.
        if (WarmNotice.poll(n)) ui.postDelayed(warmRun, 1000);
    }

    /** Passes the display's presentation deadline to the native side (0 when there is no display) */
    private void presentationDeadlineUpdate() {
        Display d = getDisplay();
        Native.presentationDeadlineSet(d == null ? 0 : d.getPresentationDeadlineNanos());
    }

    private void fpsTick() {
        String game = titleId();
        // Play time counts a tick only while the host has started, the activity is resumed, not
        // stopped, not paused, and the prepare cover is gone.
        PlayTime.tick(this, game, started && resumedNow && !stopped && !paused
                && prewarmCover == null);
        // The running display mode is cleared whenever the game is not visibly running. Otherwise
        // it follows the host's fps cap status and whether frame generation is on.
        if (!started || !resumedNow || stopped || paused) runningDisplayMode.clear(this);
        else runningDisplayMode.update(this, Native.fpsCapStatus(), Native.frameGenEnabled());

        // While stopped or paused, the tick slows to every 2 s and skips the overlay work, but
        // keeps play time and the display mode current.
        if (stopped || paused) {
            ui.postDelayed(this::fpsTick, 2000);
            return;
        }
        if (started && resumedNow) presentationDeadlineUpdate();
        // The overlay can be off in settings or hidden by the game screen. Both fpsText and id are
        // then null, so both corners hide.
        boolean on = overlayOn() && !GameScreen.hidesOverlay(this);
        CharSequence fpsText = on ? stats.tick() : null;
        CharSequence id = on && Hud.tagOn(this) ? tag.getText() : null;
        // The game screen gets the build tag's text on each tick, even when the tag is hidden
        // here.
        GameScreen.buildTag(tag.getText());

        // both blocks are always given their text
        boolean hide = tagBlock.host(id) & fpsBlock.host(fpsText);
        // hide is true only when both corner blocks report true for the text they were given. The
        // non-short-circuit & is what makes sure both host calls run.
        fps.setVisibility(fpsText != null && !hide ? View.VISIBLE : View.GONE);
        tag.setVisibility(id != null && !hide ? View.VISIBLE : View.GONE);
        if (fpsText != null && !hide) {
            // Overlay.key gives a comparable form of the readout. setText runs only when it
            // differs from the last one shown, which spares a relayout twice a second.
            String key = Overlay.key(fpsText);
            if (!key.equals(fpsShown)) {
                fps.setText(fpsText);
                fpsShown = key;
            }
        }
        ui.postDelayed(this::fpsTick, 500);
    }

    // ---- save dir: user folder if chosen, else the real app-owned save -----
    private File saveDir(File configDir, File fs, String progress) throws IOException {
        // The fallback folder inside the config directory. It is used when a chosen or default
        // folder is unusable, and it is the source of the one-time "migrated" copy.
        File alt = new File(configDir, "save/" + progress);
        String user = Prefs.folder(this, "save_" + titleId());
        File dir;
        // The choice goes in this order: the test save from the per-game env file, then the folder
        // the player picked, then the default app storage.
        if (testSave != null) dir = new File(testSave);
        else if (user != null) dir = new File(user);
        else dir = defaultSave(fs, progress);
        // A picked folder that no longer exists is an error and is not recreated, so a missing
        // card or folder does not silently start a new save.
        if (testSave == null && user != null && !dir.isDirectory())
            throw new IOException(GameFile.saveGoneText(dir.getName()));
        // The save is locked before any recovery, so a backup or restore cannot start on this
        // folder while the swap is finished.
        holdLock(dir);
        try {
            // recoverUsers runs after recoverLocked; when it returns text, that text replaces the
            // note about the finished swap.
            if (SaveStore.recoverLocked(dir)) saveNote = "a save restore or swap that was stopped was finished first";
            String users = UserSaveDirs.recoverUsers(dir);
            if (users != null) saveNote = users;
        } catch (IOException e) {
            throw new IOException("The save folder has an unfinished restore that cannot be finished: " + e.getMessage());
        }
        // A test save is created if needed and used as it is: no leftover check, migration or
        // seeding.
        if (testSave != null) {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create the test save folder " + dir);
            saveHow = "DM_SAVE from env-" + progress + ".txt (test app)";
            return dir;
        }
        try {
            File parent = fs.getAbsoluteFile().getParentFile();
            // leftovers of an interrupted swap: the folder is used as it is
            for (String suffix : new String[]{".old", ".pend1", ".pend2"})
                if (new File(dir.getPath() + suffix).exists()) {
                    saveHow = "recovering";
                    return dir;
                }
            // Read as (not a directory and mkdirs failed) or not writable, so an existing
            // read-only folder also fails and lands in the catch below.
            if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite())
                throw new IOException("cannot create " + dir);
            // A picked folder is never filled. The default folder is kept if it has files;
            // otherwise it is filled from the private copy, and failing that from save-seed next
            // to the game.
            if (user != null) saveHow = isEmpty(dir) ? "chosen, new" : "chosen";
            else if (!isEmpty(dir)) saveHow = "existing";
            else if (!isEmpty(alt)) {
                copyTree(alt, dir);
                saveHow = "migrated";
            } else {
                File seed = new File(parent, "save-seed/" + progress);
                if (!isEmpty(seed)) {
                    copyTree(seed, dir);
                    saveHow = "seeded";
                }
            }
            return dir;
        } catch (IOException | RuntimeException e) {
            // Any failure here falls back to the private folder in configDir. The note records
            // why, and saveHow reflects whether that folder already holds files.
            saveNote = "save folder " + dir + " unusable (" + e.getMessage() + "), using the app's private folder";
            saveHow = isEmpty(alt) ? "new" : "existing";
            return mkdirs(alt);
        }
    }

    private File defaultSave(File fs, String progress) {
        File safe = AppStorage.save(this, progress);
        File old = Prefs.oldSaveDefault(fs, progress);
        // Migration is tried only while nothing has been recorded for this progress id. A
        // successful copy records the old path, so it never runs again.
        if (Prefs.migratedFrom(this, progress) == null) {
            SaveMigrate.Result r = SaveMigrate.migrate(old, safe);
            switch (r.state) {
                case COPIED:
                    Prefs.migratedFrom(this, progress, old.getPath());
                    saveNote = "copied once from " + old + " (" + r.copied.files + " files, "
                            + SaveStore.size(r.copied.bytes) + ", checked); that folder is kept as it was";
                    Toast.makeText(this, "Your save was copied into the app's storage (" + safe + "). The old folder "
                                   + old + " is kept as it was.", Toast.LENGTH_LONG).show();
                    return safe;
                // On failure, this run plays the save in the old folder. Since nothing was
                // recorded, the next start tries to copy it again.
                case FAILED:
                    saveNote = "not copied into the app's storage (" + r.message + "): this start plays the save in " + old + "; the next start tries again";
                    Toast.makeText(this, "Your save could not be copied into the app's storage (" + r.message
                                   + "). This start plays it where it is, " + old + ".", Toast.LENGTH_LONG).show();
                    return old;
                // Any other state keeps the app-storage folder without a note or toast.
                default:
                    break;
            }
        }
        return safe;
    }

    private static boolean isEmpty(File d) {
        // A missing or unreadable folder also counts as empty, because list returns null for it.
        String[] ls = d.list();
        return ls == null || ls.length == 0;
    }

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
        // No backup for a test save, for a folder in mid-recovery, or when code mods are not on
        // for this game and pack.
        if (testSave != null || "recovering".equals(saveHow) ||
                !ModsSection.codeModsOn(this, src, installed, backupRoot)) return;
        File backupDir = Prefs.backupsDir(installed, version);
        File app = AppStorage.root(this);
        // Writing outside app storage needs all-files access and a writable backup folder.
        // SaveZip.export then decides whether the standard app backups folder is used instead.
        boolean outside = Environment.isExternalStorageManager() && SaveZip.writable(backupDir);
        boolean standard = SaveZip.export(backupDir, app, outside);
        File dest = standard ? SaveZip.appBackups(app, version) : backupDir;
        // A tab-separated stamp whose last two fields are the backup root and the save folder; it
        // is passed along with the starts file.
        String stamp = "0.1.11 663e598b3c93\t" + backupRoot.getAbsolutePath() + "\t"
                + saveDir.getAbsolutePath();
        String note;
        try {
            File starts = new File(getFilesDir(), "save-starts/" + version + ".txt");
            List<SaveStore.Backup> before = SaveStore.beforeNewBuild(saveDir,
                    new ArrayList<>(UserSaveDirs.others(saveDir).values()), dest,
                    new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()),
                    starts, stamp);
            // An empty list means nothing was backed up on this start, so no note is added.
            if (before.isEmpty()) return;
            // For three backups the note names the first folder and adds " and 2 more".
            note = "backed up before the first start of this build: " + before.get(0).dir
                    + (before.size() > 1 ? " and " + (before.size() - 1) + " more" : "");
        } catch (IOException | RuntimeException e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            // A failed backup stops the start unless the pack is a variant pack, in which case the
            // start goes on with a toast and a note instead.
            if (!ModdedBuild.isVariantPack(backupRoot)) {
                throw new IOException("Your save could not be backed up (" + reason
                        + "), so the game does not start without its code mods: it could write over "
                        + "the save you made with them. Back up saves on the game's Saves tab, or "
                        + "wait for the build with mods.");
            }
            note = "not backed up before the first start after an update or a pack change ("
                    + reason + ")";
            Toast.makeText(this, "Your save could not be backed up before the first start after "
                    + "an update or a pack change: " + reason, Toast.LENGTH_LONG).show();
        }
        // Appended to any note saveDir already left, separated by "; ", so both reach the save
        // line of the log.
        saveNote = saveNote != null ? saveNote + "; " + note : note;
    }

    /** Recursively copy a file or directory tree. */
    private static void copyTree(File src, File dest) throws IOException {
        // A directory is created if needed and filled child by child; an unlistable directory ends
        // up empty rather than failing. Files overwrite what is at the destination.
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot create " + dest);
            File[] kids = src.listFiles();
            if (kids != null) for (File kid : kids) copyTree(kid, new File(dest, kid.getName()));
        } else {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The languages the game's NACP declares, or 0 when they cannot be read. */
    static int gameLanguages(String rom) {
        // A null path, an unreadable file or any parse error all give 0, which GameLanguage.env
        // receives as the declared-languages value.
        if (rom == null) return 0;
        File file = new File(rom);
        try {
            if (Nup.isNup(file)) return Nup.peek(file).gameMeta().languages;
            return Nacp.languages(DumpLayout.controlDir(file));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Where a tuning key came from. */
    private String switchFrom(String key, File system, String src) {
        // The per-game env file is checked first and wins, then the game's settings, and anything
        // else is credited to env.txt. Advanced settings and Link Play lines are not told apart
        // here.
        List<String> perGame = envLines(Prefs.gameEnv(this, src));
        boolean inGame = has(perGame, key);
        if (has(quietEnv(new File(system, "env-" + src + ".txt")), key)) return "env-" + src + ".txt";
        return inGame ? "the game's settings" : "env.txt";
    }

    private static boolean has(List<String> env, String key) {
        for (String line : env) {
            // Expects lines as envLines makes them, where '=' is present after at least one
            // character. A line without '=' would make substring fail.
            int eq = line.indexOf('=');
            if (line.substring(0, eq).trim().equals(key)) return true;
        }
        return false;
    }

    /** The display's refresh rate, rounded to whole Hz; 60 when there is no display or the
     * rate is outside 30..240 Hz. */
    private int displayHz() {
        Display d = getDisplay();
        // The rate is rounded to whole Hz, so 59.94 becomes 60 and 119.88 becomes 120.
        int hz = d == null ? 60 : Math.round(d.getRefreshRate());
        return hz >= 30 && hz <= 240 ? hz : 60;    // out-of-range = not a real refresh rate
    }

    /** A rate clamped to the display's highest rate, never below 60. */
    private int capDisplayHz(int cap) {
        // The ceiling is the higher of the current rate and the display's highest mode. For
        // example, with cap 144, current 120 and maximum 90: max(120, 90) = 120, min(144, 120) =
        // 120, max(60, 120) = 120. A cap of 30 comes out as 60.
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
        // A profile decides from the mode the run started in. Without one, a restart is needed
        // only when the change moves into or out of Game owned (-2).
        Profile p = Profile.of(titleId());
        if (p != null) return p.fpsRestart(fpsModeAtStart, onScreen(mode));
        return (mode == -2) != gameOwnedAtStart;
    }

    /** Adds the game's settings to the launch environment. Returns what GpuDriver.env
     *  returned. */
    private String settingsEnv(String src, Pack pack, List<String> args) {
        // Appends lines in order, so a key can appear more than once (DM_FPS_TARGET,
        // DM_PRESENT_INTERVAL, DM_PATCH_VARIANT), and start's own scan of the finished list takes
        // the last one. It runs twice per launch, once from readinessHold and once from start, so
        // the fields and static choices it sets are overwritten by the second pass.
        Profile profile = Profile.of(src);
        ScreenMode.env(this, src, args);
        ResScale.env(this, src, args);
        Companion.env(this, src, args);
        AmiiboSwitch.env(this, src, args);
        HostWatch.env(this, src, args);
        if (profile != null) args.addAll(profile.resolutionEnv(Prefs.startWindow(this, src)));
        if (profile != null && profile.renderCfg())
            args.addAll(Profile.renderEnv(startRender = Prefs.render(this, profile, src)));
        String timeOfDay = Prefs.timeOverride(this);
        if (!timeOfDay.isEmpty()) args.add("DM_TIME=" + timeOfDay);
        if (profile != null && profile.vegetationDetail && !Prefs.fullVegetation(this, src))
            args.add("DM_VK_VEGETATION=0");
        if (profile != null)
            args.addAll(profile.optionsEnv(key -> Prefs.gameOption(this, src, key)));
        // When the profile options asked to flush everything, the same request is passed on to the
        // Vulkan driver's own debug switch.
        if (args.contains("DM_VK_TU_FLUSHALL=1")) args.add("TU_DEBUG=flushall");
        Lsfg.env(this, args);
        GameUpscaler.env(this, src, args);

        args.add(CrtFilter.line(this, src));
        if (Prefs.drsGame(src)) {                        // dynamic resolution scale
            // The preference picks a row of Prefs.DRS, and the row's first two numbers are joined
            // as "a,b".
            int[] d = Prefs.DRS[Prefs.drs(this, src)];
            args.add("DM_DRS=" + d[0] + "," + d[1]);
        }
        // A profile with frame-rate variants starts the variant for the chosen rate when the
        // pack has its files; a variant without its files starts the game owning its frame
        // rate (mode -2) and says so in a note.
        fpsModeAtStart = onScreen(Prefs.paceCap(this, src));
        // Both variant fields are reset on every pass, so a variant chosen on the probe pass does
        // not linger into start.
        fpsVariantAtStart = null;
        fpsVariantMissing = false;
        // Variants apply only to titles in limited mode whose profile has them. A Game owned
        // choice (-2) never looks for a variant.
        if (profile != null && profile.hasFpsVariant() && Prefs.limited(src)) {
            if (fpsModeAtStart != -2) {
                String variant = profile.fpsVariant(FrameRateCaps.limitRate(
                        fpsModeAtStart, Prefs.displayMaxHz(getDisplay())));
                if (variant != null && pack != null && pack.variantReady(variant)) {
                    fpsVariantAtStart = variant;
                } else if (variant != null) {
                    fpsVariantMissing = true;
                    fpsModeAtStart = -2;
                    String owned = "[nxlaunch] frame rate: the build has no complete " + variant
                            + " variant (pack.tsv variant row and " + variant
                            + "/main.patched.bin): started Game owned";
                    // The note is shown more loudly when the player chose the cap. The contains
                    // check matters because this method runs twice per launch on the same lists.
                    List<String> seen = Prefs.chosenFpsCap(this, src) ? unknownNotes : quietNotes;
                    if (!seen.contains(owned)) seen.add(owned);
                }
            }
        }
        // A profile whose fps locker plan was made for another build of the game runs the
        // game owned.
        String mainBin = BuildCheck.builds(pack).get("main");
        boolean planFresh = profile == null || profile.fpsLockerPlanMatches(mainBin);
        // The run is game-owned when the profile's locker plan is for another build, or when a
        // limited title starts in mode -2, which includes the case of a missing variant.
        gameOwnedAtStart = !planFresh || (Prefs.limited(src) && fpsModeAtStart == -2);

        if (!gameOwnedAtStart && profile != null
                && profile.threadTuningMatches(Build.MODEL, mainBin)) {
            // The main-thread handoff notice is asked for only when the profile's thread tuning
            // fits this device model and build, and the game does not own its rate.
            args.add("DM_MAIN_HANDOFF_NOTIFY=1");
        }
        if (profile != null && profile.fpsPlan120.isEmpty()
                && (!profile.fpsLocker.isEmpty() || !profile.fpsLockerPlan.isEmpty())
                && !gameOwnedAtStart) {
            args.add("DM_FPSLOCKER_INTERVAL=1");
        }
        // The locker plan line depends only on the plan fitting the build, not on who owns the
        // rate.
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
            // A profile with 120 Hz plans supplies all the frame-rate lines for the mode itself.
            args.addAll(profile.fpsModeEnv(fpsModeAtStart));
        } else if (Prefs.paced(src)) {
            // Pace to the phone's own screen.
            cap = Prefs.paceCap(this, src);
            // In paced mode the present rate follows this screen's own refresh rate, and the cap
            // from the pace preference becomes the limit.
            args.add("DM_PRESENT_INTERVAL=display");
            args.add("DM_PRESENT_HZ=" + displayHz());
            args.add("DM_FPS_TARGET=0");
            args.add("DM_FPS_LIMIT=" + limitRate(cap));
            if (!Prefs.decouple(this, src)) args.add("DM_FPS_DECOUPLE=0");
        } else if (Prefs.limited(src)) {
            if (profile != null && profile.usesFpsModeTarget())
                args.add("DM_FPS_TARGET=" + profile.fpsModeTarget(fpsModeAtStart));
            // Read as gate > 60 or (a profile that opts in to a present rate), so a profile can
            // ask for a matched present and vsync rate at 60.
            int gate = Prefs.paceMax(src);
            if (gate > 60 || profile != null && profile.optInPresentRate()) {
                // Present and vsync at the same rate, clamped to the display.
                int hz = capDisplayHz(gate);
                args.add("DM_PRESENT_HZ=" + hz);
                args.add("DM_VSYNC_HZ=" + hz);
                // The zero target is skipped for profiles that step frames by elapsed time. Such a
                // profile may already have set its own target just above.
                if (profile == null || !profile.elapsedFrameStep) {
                    args.add("DM_FPS_TARGET=0");
                }
                if (profile != null && (profile.optInPresentRate() || profile.elapsedFrameStep))
                    args.add("DM_PRESENT_INTERVAL=display");
            }
            // The limit is sent only when the player chose a cap or the profile owned its rate
            // before, so an untouched setting sends no DM_FPS_LIMIT.
            if (Prefs.chosenFpsCap(this, src) || FrameRateCaps.ownedBefore(profile))
                args.add("DM_FPS_LIMIT=" + limitRate(Prefs.paceCap(this, src)));
        } else if (cap >= 0) {
            // In the plain target mode, a negative saved cap sends no target.
            args.add("DM_FPS_TARGET=" + cap);
        }
        if (profile != null && profile.thermalCap) args.add("DM_THERMAL_CAP=1");
        if (Prefs.steps(src) && Prefs.hold60(this, src)) args.add("DM_FPS_HOLD60=1");

        // Driver: the saved choice, shown on the HUD.
        String driverPropLog = GpuDriver.env(this, src, args);
        // With no selected driver, the HUD shows the driver word from the facts remembered for the
        // system driver.
        Hud.driver(GpuDriver.selected(this, src) != null ? GpuDriver.selected(this, src).label()
                : Readiness.driverWord(Prefs.facts(this, ":system")));
        // The GPU timestamp setting is passed only when the preference holds a value.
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
        // An aspect variant exists only when the profile maps the chosen aspect to one. Without a
        // choice or a profile, shape is null.
        String shape = aspect != null && Profile.of(src) != null
                ? Profile.of(src).aspectVariant(aspect) : null;

        // Aspect rows are bound to the build they were made for.
        boolean aspectOk = profile == null || profile.aspectPlanMatches(BuildCheck.builds(pack).get("main"));
        // The aspect plan line is sent only when the profile's aspect rows match the main build.
        if (profile != null && aspectOk && !profile.aspectPlan.isEmpty())
            args.add("DM_ASPECT_PLAN=" + profile.aspectPlan);
        // The run fills the screen when the screen's own shape is asked for and can be used.
        runFill = aspectOk && shape == null && "screen".equals(aspect)
                && GameSettings.fillable(Profile.of(src), BuildCheck.builds(pack).get("main"));
        if (fpsVariantAtStart != null) {
            // A frame-rate variant wins the patch slot; an aspect variant is not started.
            args.add("DM_PATCH_VARIANT=" + fpsVariantAtStart);
            args.add("DM_PRESENT_INTERVAL=display");
            if (shape != null) shapeNote = "[nxlaunch] aspect ratio: the "
                    + shape + " variant is not started with the frame rate's "
                    + fpsVariantAtStart + " variant";
            // Clearing shape makes the aspect branches below behave as if no variant were chosen.
            // The camera aspect and screen-shape branches can still add an aspect line.
            shape = null;
        }
        // The branches run in this order: an aspect variant, then rows for another build (16:9
        // kept with a note), then a camera aspect the profile lists, then the screen's own shape
        // when the game can fill it.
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
            // ScreenShape.ratio returns null when the window is close enough to 16:9. Then no
            // aspect line is sent and the note says so.
            String raw = ScreenShape.ratio(window.width(), window.height(), orientationFixed());
            if (raw != null) args.add("DM_VK_PICTURE_ASPECT=" + raw);
            shapeNote = "[nxlaunch] aspect ratio: screen shape, window " + window.width()
                    + "x" + window.height() + (orientationFixed() ? " (landscape)" : "")
                    + (raw == null ? ": about 16:9, nothing passed" : " -> " + raw);
        }
        int picture = Prefs.pictureSize(this, src);
        // 100 means the full picture, so the line is only sent for a smaller size.
        if (picture < 100) args.add("DM_VK_PICTURE_SIZE=" + picture);
        // Per-game language, bounded to the languages the game's NACP declares.
        int declared = gameLanguages(getIntent().getStringExtra("game"));
        // The language wanted by the player, or the phone's language, is narrowed to those the
        // game declares. A declared value of 0 is passed on to GameLanguage.env as it is.
        String langEnv = GameLanguage.env(Prefs.gameLang(this, src), GameSettings.phoneTag(), declared);
        if (langEnv != null) args.add(langEnv);
        // Noted when the declared languages changed the language asked for.
        langNote = langEnv != null && !langEnv.equals(GameLanguage.env(Prefs.gameLang(this, src), GameSettings.phoneTag()))
                ? "[nxlaunch] game language: " + langEnv + " (the game's NACP languages 0x"
                        + Integer.toHexString(declared) + " lack the one asked for)" : null;
        // Who is playing.
        args.addAll(Users.env(Users.list(this), WhoPlaysActivity.startUser(this, getIntent(), Users.defaultUid(this))));
        // The driver log line is the only value returned. Everything else goes into args or into
        // fields.
        return driverPropLog;
    }
    /**
     * Start-up readiness gate: returns true while the GPU check is pending, so
     * the caller must not start yet; the check's answer then starts the game
     * or shows a dialog.
     */
    private boolean readinessHold(String tid, Pack pack) {
        // After the probe has answered once, readinessDone is true, so every later start passes
        // straight through.
        if (readinessDone) return false;
        // Pin the prepared driver before the env is built.
        File ext = getExternalFilesDir(null);
        // The driver is pinned before the environment is built, so the probe sees the same
        // DM_VK_DRIVER choice the game will get.
        Prefs.pinDriver(this, tid);
        List<String> envLines = new ArrayList<>();
        // The probe's environment is the launcher lines, then Advanced, env.txt, the game's
        // settings and the per-game env file. Readiness.gameEnv then strips the protected names.
        settingsEnv(tid, pack, envLines);
        envLines.addAll(AdvancedSettings.lines(this, tid, PROTECTED));
        envLines.addAll(quietEnv(new File(ext, "env.txt")));
        envLines.addAll(envLines(Prefs.gameEnv(this, tid)));
        envLines.addAll(quietEnv(new File(ext, "env-" + tid + ".txt")));

        // The GPU check runs with the same env the game would get.
        String[] snapEnv = Readiness.gameEnv(envLines, PROTECTED);
        // Only the count is kept; start writes it to the log as the number of lines the probe ran
        // with.
        readinessEnv = snapEnv.length;
        probedChoice = probedChoice(snapEnv, tid);
        overlay.setText(getIntent().getStringExtra("name") + ": checking this phone's GPU…");
        // A one-element array, so both the probe's post and the timeout can flip the same flag
        // from inside their lambdas.
        final boolean[] decided = {false};
        Runnable decide = () -> {
            // First answer wins: the probe result or the timeout.
            if (decided[0] || isFinishing()) return;
            decided[0] = true;
            readinessDecide(tid, probeFacts);
        };
        // The probe runs off the main thread, because it creates a GPU device and may take seconds
        // or hang.
        new Thread(() -> {
            probeFacts = Native.readiness(snapEnv);
            probeDone = true;
            ui.post(decide);
        }, "nxreadiness").start();
        ui.postDelayed(() -> {
            // On a timeout, probeFacts is replaced only if the probe has not finished. A late
            // answer then finds decided already set and is dropped.
            if (!probeDone) probeFacts = "unchecked=the GPU check did not answer in 8 s";
            decide.run();
        }, 8000);
        // Returning true tells start to stop here; readinessDecide calls start again once the
        // answer or the timeout arrives.
        return true;
    }

    /** The driver choice the GPU check runs with: the env's last DM_VK_DRIVER line, the selected driver, the saved choice. */
    private String probedChoice(String[] snapEnv, String fallback) {
        // Of all DM_VK_DRIVER lines, the last is the one kept; Recommend.probedChoice then weighs
        // it against the selected driver and the saved choice.
        String loader = null;
        for (String e : snapEnv) {
            if (e.startsWith("DM_VK_DRIVER=")) loader = e;
        }
        GpuDriver.Info sel = GpuDriver.selected(this, fallback);
        String silent = sel != null ? "DM_VK_DRIVER=" + sel.dir.getPath() : null;
        return Recommend.probedChoice(loader, silent, Prefs.driverChoice(this, fallback));
    }

    /** Like envLines, but a missing or unreadable file means no lines, not a failure. */
    private List<String> quietEnv(File file) {
        // Unlike userEnv, it sets no envProblem, so a missing or unreadable file here stays out of
        // the log.
        try {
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
        // The facts are filed under the probed driver choice only when that choice is known.
        if (probedChoice != null) Prefs.rememberFacts(this, probedChoice, probed);
        // The first facts also stand as the system's, so the rules know the GPU before its own check.
        Prefs.rememberGlFacts(this, probed);
        List<Readiness.Check> checks = new ArrayList<>();
        // The profile's own status, when it maps to a check, goes first, so it is listed before
        // the requirement checks in every report.
        Readiness.Check prob = Readiness.status(p != null ? p.status : null);
        if (prob != null) checks.add(prob);
        checks.addAll(Readiness.evaluate(facts, Readiness.parseReqs(p != null ? p.reqs : null)));
        rFacts = facts;
        rChecks = checks;
        readinessLine = Readiness.summary(tid, facts, checks);

        // The driver's name only attaches when it is the driver that answered.
        GpuDriver.Info drv = GpuDriver.selected(this, tid);
        // The driver's name, description and version are passed only when the selected driver's
        // folder is the one the probe ran. Otherwise the lookup matches on the facts alone.
        boolean same = drv != null && drv.dir.getName().equals(probedChoice);
        KnownDrivers.Bad bad = same
                ? KnownDrivers.find(facts, null, drv.name, drv.description, drv.version)
                : KnownDrivers.find(facts, null);
        badDriverLine = bad == null ? null : KnownDrivers.logLine(bad, same ? drv.label() : null);

        String title = (p != null ? p.name + " " : "") + tid + " (start-up check)";
        String report = Readiness.report(ReadinessActivity.header(this, title), facts, checks);
        try {
            // The report file is best effort; a write failure still leaves the dialog and its copy
            // button working.
            Files.write(new File(getExternalFilesDir(null), "readiness-" + tid + ".txt").toPath(),
                    report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Best effort: the dialog still works without the file.
        }

        // Set before start is called from either branch, so the re-entered start passes
        // readinessHold.
        readinessDone = true;
        List<Readiness.Check> fails = Readiness.of(checks, Readiness.Status.FAIL);
        List<Readiness.Check> warns = Readiness.of(checks, Readiness.Status.WARNING);
        final String core = "GPU: " + Readiness.gpu(facts) + "\nMemory: " + facts.get("ram_gib") + " GiB as Android reports it.";
        // Only failures hold the start. Warnings alone start the game at once without a dialog.
        if (!fails.isEmpty()) {
            // A shader capture cannot show a dialog, so a failed check ends the capture with the
            // summary line.
            if (ShaderCapture.active(this)) {
                fail(readinessLine);
                return;
            }
            StringBuilder body = new StringBuilder("Missing: ");
            for (Readiness.Check c : fails) body.append(c.title).append(", ");
            // Drops the trailing ", " left after the last title, so "Missing: A, B, " becomes
            // "Missing: A, B".
            body.setLength(body.length() - 2);
            boolean postAndroid12 = Readiness.customDriversFit(facts);
            // Whether a placed memory map capability is among the failures.
            boolean memPlaced = false;
            // A failure on any of these three placed-memory facts changes the advice: without
            // placed maps nothing is drawn, so the warning is about a black screen.
            for (Readiness.Check c : fails) {
                if ("ext.VK_KHR_map_memory2".equals(c.fact)
                        || "ext.VK_EXT_map_memory_placed".equals(c.fact)
                        || "feature.memoryMapPlaced".equals(c.fact)) {
                    memPlaced = true;
                    break;
                }
            }
            GpuDriver.Info useDrv = GpuDriver.selected(this, tid);
            // The Android version note comes first when the SDK is below 33 and the SDK check
            // itself failed.
            if (Build.VERSION.SDK_INT < 33 && Readiness.failed(fails, "android.sdk")) {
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
            // The forced dialog offers no "don't show again" box. A placed-memory failure relabels
            // the start button so the player knows to expect a black screen.
            readinessDialog("Not ready for this game", body.toString(), details(fails, warns, core),
                    report, memPlaced ? "Start anyway (black screen)" : "Try anyway", /*forced=*/true);
        } else {
            start();
        }
    }

    /** The Android 12 line every refusal shares, ending in what still works. */
    static String android12Note(boolean preAndroid12) {
        // The parameter picks the sentence: true adds the custom-driver route, false says custom
        // drivers cannot help on this phone.
        return "\n\nAndroid 12: games need Android 13 or newer"
                + (preAndroid12
                        ? ", or a Snapdragon GPU driver that provides Vulkan 1.3 (Settings › GPU driver). Without one the game may stop at start or draw nothing."
                        : ". The custom GPU drivers are for Snapdragon (Adreno) GPUs only, so they cannot help on this phone.")
                + "\n\nThe rest of the app works on Android 12: library, settings, imports and saves.";
    }

    /** Plain-text detail block: icons, full wording, and what to copy along. */
    private static String details(List<Readiness.Check> fails,
                                  List<Readiness.Check> warns, String core) {
        // Failures are listed before warnings, each followed by a blank line, and the GPU and
        // memory lines close the block.
        StringBuilder b = new StringBuilder();
        for (Readiness.Check c : fails) b.append("✕ ").append(c.title).append(": ").append(c.message).append("\n\n");
        for (Readiness.Check c : warns) b.append("! ").append(c.title).append(": ").append(c.message).append("\n\n");
        return b.append(core).toString();
    }


    /** Seen-key for the yellow warnings: the GPU plus the warning titles. */
    private static String warnKey(Map<String, String> facts, List<Readiness.Check> warns) {
        // The key changes whenever the GPU or the set of warning titles changes, so a new warning
        // shows again even after "don't show again".
        StringBuilder b = new StringBuilder(Readiness.gpu(facts));
        for (Readiness.Check c : warns) b.append('|').append(c.title);
        return Integer.toHexString(b.toString().hashCode());
    }

    private void readinessDialog(String title, String body, String details, String report,
                                 String ok, boolean forced) {
        String tid = titleId();
        // Only a non-forced dialog gets the checkbox; its presence decides between a plain message
        // and the scrolling column.
        CheckBox dontAsk = forced ? null : new CheckBox(this);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
                .setNeutralButton("Details", null);
        if (dontAsk == null) {
            b.setMessage(body);
        } else {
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
            // The forced path marks that the player overrode a failure, so start's readiness log
            // line says so.
            b.setPositiveButton(ok, (d, w) -> { triedAnyway = true; start(); });
        } else {
            b.setPositiveButton(ok, (d, w) -> {
                // A ticked box stores the warning key for this title, in the launcher's
                // preferences under readiness_seen.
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
        // Back ends the run and then the process, the same as a failure dialog's OK.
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
        // The answer is read as space-separated numbers. When the first is non-negative and the
        // third positive, the own-rate flag is stored as (second == 0), and the second is stored
        // as the host rate. A short or malformed answer throws and is ignored. start posts this 30
        // s after the host starts.
        try {
            // Space-separated numbers; a short or malformed answer is ignored.
            String[] f = Native.fpsCapStatus().split(" ");
            if (Integer.parseInt(f[0]) >= 0 && Integer.parseInt(f[2]) > 0) {
                Prefs.ownRate(this, titleId(), Integer.parseInt(f[1]) == 0);
                Prefs.hostRates(this, titleId(), Integer.parseInt(f[1]));
            }
        } catch (RuntimeException ignored) {
        }
    }

    List<Cheats.Entry> cheats() {
        return cheatList;
    }

    /**
     * Installs the pack's cheat file for the main build, merged with imported
     * ones and the user's enabled set, and adds the cheat env; any failure is
     * noted and the start goes on without cheats.
     */
    private void cheatsEnv(String tid, Pack pack, File packDir, List<String> instEnv) {
        boolean cheatsGame = Prefs.cheatsGame(tid);
        boolean cheatsOn = Prefs.cheats(this, tid);
        if (!cheatsGame || !cheatsOn) return;
        // The first build id that Cheats.builds16 finds in the pack's build list is treated as the
        // main build.
        Set<String> builds16 = Cheats.builds16(String.join(" ", pack.builds));
        String build = builds16.isEmpty() ? null : builds16.iterator().next();
        if (build == null) {
            unknownNotes.add("[nxlaunch] Cheats: the pack names no main build; this start runs without cheats");
            return;
        }
        File cheatDir = CheatsUi.folder(this, tid);
        File bundled = Cheats.packFile(packDir, build);
        try {
            // install may add to the enabled set. The set is saved back only when its size
            // changed, so an unchanged set costs no write.
            Set<String> defaults = Prefs.cheatsOn(this, tid);
            int before = defaults.size();
            List<String> notes = new ArrayList<>();
            List<Cheats.Entry> installed = ModCheats.install(bundled, cheatDir, build, defaults,
                    cheatMods, notes);
            if (defaults.size() != before) Prefs.cheatsOn(this, tid, defaults);
            for (String note : notes) unknownNotes.add("[nxlaunch] Cheats: " + note);
            // Without a cheat file the start goes on with no cheat env, and the note says whether
            // the pack lacked one too.
            if (installed == null) {
                unknownNotes.add("[nxlaunch] Cheats: no cheat file for build " + build
                        + (bundled == null
                            ? " in the pack (Prepare again brings the game's own) and none imported" : ""));
                return;
            }
            instEnv.addAll(Cheats.env(true, true, cheatDir));
            // Marks that cheats are set up here, so start does not also add ModRuntime's separate
            // cheats line.
            cheatsMerged = true;
            cheatList = Cheats.panel(true, true, installed);
            cheatNote = "[nxlaunch] cheats: " + cheatList.size() + " cheats for build " + build
                    + (bundled == null ? " (imported only: the pack has no profile cheat file)" : "")
                    + ", " + Prefs.cheatsOn(this, tid).size() + " on";
        } catch (IOException e) {
            unknownNotes.add("[nxlaunch] Cheats: not set up (" + e.getMessage() + "); this start runs without cheats");
        }
    }
    /**
     * The control file of the running host, taken from the last DM_CTL line. live() and picture()
     * write to it, and it is static so a reattached screen can still reach it.
     */
    private static String runCtl;
    private static boolean runStretch;

  private void start() {
        // Builds the whole launch, starts the host, then writes the log notes and starts the
        // tickers. It may run several times per activity: readinessHold and LocalStart.hold both
        // return early and call it again later, so everything before those calls repeats on each
        // entry.
        String titleId = getIntent().getStringExtra("title_id");
        String gameName = getIntent().getStringExtra("name");
        // The start cover sits below the pause screen; its exit action ends the run.
        StartCover.add(this, rootView, rootView.indexOfChild(pausedView),
            overlay, this::end);
        // A missing game or pack extra makes new File throw, and the catch at the end turns that
        // into the failure dialog.
        File game = new File(getIntent().getStringExtra("game"));
        File pack = new File(getIntent().getStringExtra("pack"));
        File home = getExternalFilesDir(null);
        try {
            Pack p = Pack.read(pack);
            String romfs = p.romfsPath(game);
            // A game with no RomFS for the pack's selector fails here before any GPU check, with
            // wording that depends on whether it is a .nup.
            if (romfs == null) {
                throw new IOException(Nup.isNup(game)
                    ? game.getName() + " has no " + p.romfsSelector() + " with a RomFS"
                    : "no RomFS in " + game);
            }
            // On the first call this starts the GPU probe and returns. readinessDecide calls start
            // again once it has an answer.
            if (readinessHold(titleId, p)) return;
            // Link Play can hold the start too; it calls this method again when it is ready.
            if (LocalStart.hold(this, titleId, overlay, this::start)) return;
            // A picked .nup is handed to the host through a detached descriptor.
            int pickFd = PickedNup.is(this, game.getPath())
                ? PickedNup.detachedFd(this, game) : -1;
            // Only a .nup picked by the player is passed by descriptor. The RomFS path is
            // rewritten so the host opens it through that descriptor.
            if (pickFd >= 0) romfs = PickedPath.forHost(romfs, game, pickFd);

            // Each user source goes through guard, which drops the protected names into refused.
            // env holds every user line and is appended after the launcher's lines further down.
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
            List<String[]> notesFrom = new ArrayList<>();
            // Each line is paired with its source, so the Advanced notes can say whether env.txt
            // or the game's settings set it.
            for (String line : user) notesFrom.add(new String[] {line, "env.txt"});
            for (String line : settings)
                notesFrom.add(new String[] {line, "Extra environment"});
            advNotes = AdvancedSettings.notes(this, titleId, PROTECTED, notesFrom);

            // The per-game env file; for the test app it may also set DM_SAVE.
            List<String> testLines = guard(
                userEnv(new File(home, "env-" + titleId + ".txt")),
                "env-" + titleId + ".txt", testApp());
            // With allowSave true, a DM_SAVE line in the per-game file becomes testSave instead of
            // being refused.
            env.addAll(testLines);
            // The progress id used for the save folder is the pack's application id, or the title
            // id when the pack names none.
            String application = p.application.isEmpty() ? titleId : p.application;
            // A shader capture may bring its own save folder.
            File save = ShaderCapture.save(this);
            if (save == null) {
                save = saveDir(home, game, application);
                // A failed backup throws here and stops the start, unless beforeNewBuild only
                // warned for a variant pack.
                beforeNewBuild(save, game, titleId, application, pack);
            }
            File temp = mkdirs(new File(home, "temp/" + titleId));
            File root = mkdirs(new File(home, "root"));

            // Add-on content is linked under the app's private files.
            File aoc = mkdirs(new File(new File(getFilesDir(), "aoc"), titleId));
            // Problems found while linking are only collected here; they are written to the log
            // after the host starts.
            File aocLinked = aocLinks(aoc, game, p, pickFd);
            // The older folder in the external files is removed.
            Pack.removeDir(new File(home, "aoc/" + titleId));

            // The log is named "<title id>-<yyyyMMdd-HHmmss>.log" in local time.
            log = new File(LogProvider.dir(this), titleId + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                    .format(new Date()) + ".log");
            // Pruning runs before the host creates the new file, so nine old logs remain next to
            // the new one.
            pruneLogs(titleId);
            ExitWatch.log(log);
            // These paths are the launcher's own and cannot come from user files, because guard
            // has already dropped the same names from env.
            List<String> env2 = new ArrayList<>(List.of(
                "DM_ROMFS=" + romfs, "DM_SAVE=" + save, "DM_TEMP=" + temp,
                "DM_ROOT=" + root, "DM_AOC_DIR=" + aocLinked, "HOME=" + home,
                "TMPDIR=" + getCacheDir(),
                "DM_BUILD_COMMIT=663e598b3c93",
                "DM_CTL=" + new File(home, "ctl.txt"),
                "NX_EXIT_RECORD=" + ExitWatch.record(this)));
            env2.addAll(GenericProfile.envLines(this, titleId, pack));
            // A guest-Vulkan title checks its library first; a stale file fails the start with the
            // message from libraryProblem.
            if (Pack.guestVulkan(titleId)) {
                String staleFile = Pack.libraryProblem(pack, titleId);
                if (staleFile != null) throw new IOException(staleFile);
                env2.add("DM_GUEST_VULKAN=" + titleId);
            }

            // A direct NSP/XCI needs the player's prod.keys.
            if (romfs.startsWith("nsp:") || NspDirect.isDirect(game)) {
                File keys = PeanutsPrefs.keysFile(this);
                // An empty keys file counts as missing, so the host never starts a direct NSP/XCI
                // without keys.
                if (!keys.isFile() || keys.length() == 0)
                    throw new IOException("prod.keys is missing: add your keys"
                        + " in Settings \u203a Console before launching a direct"
                        + " NSP/XCI game.");
                env2.add("DM_NX_KEYS=" + keys.getPath());
            }
            // The first line reaching the host: the build tag and the signer id.
            env2.add(0, "NX_BUILD_TAG=" + Prefs.buildTag(this)
                + " \u00b7 signer " + Prefs.signerId(this));
            // One line per program index the pack maps to a RomFS path.
            for (Map.Entry<Integer, String> prog : p.romfsProgramPaths(game).entrySet())
                env2.add("DM_ROMFS_PROGRAM_" + prog.getKey() + "=" + prog.getValue());
            // The stand-in for the shared system font, placed from the APK's assets.
            try (InputStream in = getAssets().open("fonts/NotoSans-Regular-subset.ttf")) {
                // The font is placed under the app's files directory, and the env line points the
                // host at that folder.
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
            // The second run of settingsEnv; this one's lines reach the host, and its static
            // choices are the ones the panel reads.
            String settingsLine = settingsEnv(titleId, p, env2);
            // Reset before cheatsEnv, so a pass without cheats does not keep the flag from an
            // earlier one.
            cheatsMerged = false;
            File userRoot = NspDirect.gameHome(game);
            cheatMods = ModRuntime.cheatsDirs(userRoot, titleId, pack);
            cheatsEnv(titleId, p, pack, env2);

            // Main-thread tuning only where the profile matches this model and build.
            Profile prof = Profile.of(titleId);
            // Sets the static flag pinTick reads, per model and main build.
            tuneMainThread = prof != null
                && prof.threadTuningMatches(Build.MODEL, BuildCheck.builds(p).get("main"));

            List<SceneRes.Preset> presets = SceneRes.presets(prof);
            List<ResPresets.Preset> resPresets = ResPresets.presets(prof);
            String sceneNote = null;
            File sceneOverlay = null;
            String sceneArg = Prefs.startScene(this, titleId);
            ResPresets.Preset rp = ResPresets.of(resPresets, sceneArg);
            // A resolution preset takes precedence: it builds a scene overlay for its id.
            // Otherwise scene presets can give both an overlay and an argument line.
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
            // A null line means there is no RomFS mod overlay, so nothing is added.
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
            // The variant's RomFS is merged with the player's RomFS mods, and the new overlay line
            // is appended after the old one. For example, with a merge root /m, a variant folder
            // /v and a previous overlay /a, it reads "DM_ROMFS_OVERLAY=/m:/v:/a".
            if (fpsVariant != null) {
                // The previous overlay value comes from the last DM_ROMFS_OVERLAY line added so
                // far.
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
                for (String note : mr.notes) if (!quietNotes.contains(note))
                    quietNotes.add(note);
                env2.add("DM_ROMFS_OVERLAY=" + (mr.root != null
                    ? mr.root.getPath() + ":" : "") + fpsVariant.getPath()
                    + (prevOvl == null || prevOvl.isEmpty() ? "" : ":" + prevOvl));
            }
            String cheatsLine = ModRuntime.cheatsEnv(
                this, userRoot, titleId, pack);
            // ModRuntime's cheats line is used only when cheatsEnv did not set cheats up.
            if (cheatsLine != null && !cheatsMerged) env2.add(cheatsLine);
            String resNote = null;
            // The resolution note is written only for a profile with resolution presets.
            if (!resPresets.isEmpty())
                resNote = "[nxlaunch] resolution "
                    + Prefs.resolutionChoice(this, titleId)
                    + (Prefs.resPreset(this, titleId).isEmpty()
                        ? " (nothing chosen: the earlier settings' match or the default)" : "")
                    + ": window " + Prefs.startWindow(this, titleId) + ", scene "
                    + (sceneArg.isEmpty() ? "the game's own palette" : sceneArg);
            // Thread pinning and the skip and warm notices start polling here, before the host is
            // started.
            pinStart();
            skipStart();
            // The crash test switch is for the test app only.
            if (!testApp() && env.removeIf(
                    e -> e.startsWith("DM_TEST_CRASH="))) unknownNotes.add(
                "[nxlaunch] DM_TEST_CRASH not taken: the test app only");
            // LocalStart gets both lists before they are joined, so it can still adjust either.
            LocalStart.complete(this, env2, env);
            // The user's lines come after the launcher's, so they win.
            env2.addAll(env);
            // A shader capture gets its last say over the final environment.
            ShaderCapture.environment(this, env2);

            // The table of known switch names is loaded once per process, into a static set; a
            // read failure leaves it empty, and the next start tries again.
            if (KNOWN_SWITCHES.isEmpty()) {
                try (InputStream in = getAssets().open(AdvancedTable.MEANINGS_ASSET)) {
                    KNOWN_SWITCHES.addAll(AdvancedTable.meanings(
                        new String(Streams.readAll(in), StandardCharsets.UTF_8)).keySet());
                } catch (IOException ignored) { }
            }
            // Only the user's lines are checked for unknown switches. Each unknown one is noted
            // with the file switchFrom credits it to.
            for (String name : Readiness.unknownSwitches(env, KNOWN_SWITCHES))
                unknownNotes.add(Readiness.unknownLine(
                    name, switchFrom(name, home, titleId), KNOWN_SWITCHES));
            // These defaults hold when no matching line exists: a 16:9 picture, not stretched, at
            // full size.
            int aspectW = 16, aspectH = 9;
            boolean stretch = false;
            int pictureSize = 100;
            String ctlName = null;
            String testCrash = null;
            // The last occurrence of each key decides.
            for (String line : env2) {
                // Because the loop runs to the end, the last line of each key decides. The user's
                // lines come last in env2, so they win.
                if (line.startsWith("DM_OVERLAY="))
                    overlayEnv = !line.substring("DM_OVERLAY=".length()).trim()
                        .equals("0");
                if (line.startsWith("DM_VK_STRETCH="))
                    stretch = envOn(line.substring("DM_VK_STRETCH=".length()));
                if (line.startsWith("DM_VK_PICTURE_SIZE="))
                    pictureSize = PictureFit.size(
                        (int) envNum(line.substring("DM_VK_PICTURE_SIZE=".length())));
                // "21:9" gives 21 and 9. Values such as "screen", "4:3:1" or "0:9" leave 16:9.
                if (line.startsWith("DM_VK_PICTURE_ASPECT=")) {
                    String[] parts = line.substring(
                        "DM_VK_PICTURE_ASPECT=".length()).trim().split(":");
                    try {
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
            runCtl = ctlName == null || ctlName.isEmpty() ? null : ctlName;
            // The touch layout is told the picture's proportion, for example 16/9 ≈ 1.78.
            controls.setAspect((float) aspectW / aspectH);
            runStretch = stretch;
            runPictureSize = pictureSize;
            controls.setPicture(stretch, pictureSize);

            String[] args = {"nxhost", pack.getPath()};
            // The host gets the pack path as its argument, the whole environment, the log path and
            // the files directory. Any non-zero result is turned into an error that fails the
            // start.
            int rc = Native.start(
                args, env2.toArray(new String[0]), log.getPath(), home.getPath());
            if (rc != 0) throw new IOException("the host did not start ("
                + rc + (rc == -1 ? ": a start was already tried in this process" : "")
                + ")");
            // Rumble is set up only when it is on for this title. Pads seen so far are routed to
            // it, and a rumble that failed to start is dropped.
            if (Prefs.rumble(this, titleId)) {
                rumble = new Rumble(this);
                if (rumble.start()) for (int pad : pads) rumble.route(pad);
                else rumble = null;
            }
            // The host's own frame-rate answer is recorded 30 s into the run, after it has had
            // time to settle.
            ui.postDelayed(this::noteOwnRate, 30000);
            // From here on a recreated activity reattaches instead of starting again.
            hostRunning = true;
            prewarmTick();

            if ("java".equals(testCrash)) {
                Native.note("[RED] DM_TEST_CRASH=java: an exception on the main"
                    + " thread in 10 s");
                ExitWatch.testCrash(ui);
            }
            // From here to the end of the try, the start is described in the host's log through
            // Native.note, in a fixed order: readiness, driver warning, game, save, cheats, build,
            // device, env problems, DLC, versions, unknown switches, and then the rest of the
            // notes.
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
            // DevView decides whether the unknown-switch notes call for a toast. The log colour
            // tag is removed from the toast text.
            String variableHint = DevView.startToast(this, unknownNotes);
            if (variableHint != null)
                Toast.makeText(this, variableHint.replace("[RED] ", ""),
                    Toast.LENGTH_LONG).show();
            // Refused names are logged in red every time, and shown as a toast unless the plain
            // dev view is set.
            if (!refused.isEmpty()) {
                String rejected = "not taken: " + String.join(", ", refused)
                    + ": the launcher sets the game's paths (" + String.join(
                        ", ", List.of("DM_SAVE", "DM_ROMFS", "DM_TEMP",
                            "DM_ROOT", "DM_AOC_DIR", "HOME"))
                    + ")" + (testApp()
                        ? "; DM_SAVE is taken from env-<title ID>.txt only" : "");
                Native.note("[RED] env: " + rejected);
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
            // input and started are set only after all notes, and hostSetup runs last. Lifecycle
            // callbacks before this point forward nothing to the host.
            input = Native.hasInput();
            controls.input(input);
            started = true;
            hostSetup();
            overlay.setText(gameName + ": starting. Log: " + log);

            // The log tail and the fps overlay both start half a second after the host.
            ui.postDelayed(this::tail, 500);
            ui.postDelayed(this::fpsTick, 500);
        } catch (IOException | RuntimeException e) {
            // Any failure becomes the failure dialog; String.valueOf turns a null message into
            // "null" rather than throwing.
            fail(String.valueOf(e.getMessage()));
        }
    }

  /**
   * Set in onStop unless the stop is a configuration change, and cleared in onStart. attach reads
   * it to decide whether to pause on return.
   */
  private static boolean hostInBackground;
  /**
   * The save lock is held for the whole process, so a recreated activity keeps it across attach.
   */
  private static SaveStore.Lock saveLock;
  private static File saveLocked;

  static boolean envOn(String value) {
    // "1" and "2.5" count as on; "0", "0.0" and text that is not a number count as off.
    return envNum(value) != 0.0;
  }

  /** The number in an env value, or 0 when it is none. */
  static double envNum(String value) {
    try {
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }

  boolean live() {
    // A control file exists only after a start in this process parsed DM_CTL, so live changes need
    // the host running and a control file.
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

  /**
   * The choice is saved first, so it applies at the next start even when the running host cannot
   * take it.
   */
  void picture(boolean runStretch, int requested) {
    String titleId = titleId();
    int size = PictureFit.size(requested);
    Prefs.stretch(this, titleId, runStretch);
    Prefs.pictureSize(this, titleId, size);
    if (!live()) {
      return;
    }
    // The control file is opened in append mode, and two env commands are added for the host to
    // read.
    try (FileWriter writer = new FileWriter(runCtl, true)) {
      writer.write("env DM_VK_STRETCH=" + (runStretch ? 1 : 0) + "\nenv DM_VK_PICTURE_SIZE=" + size + "\n");
    } catch (IOException e) {
      Native.note("[RED] picture: the setting could not be sent to the game (" + e.getMessage()
          + "); it applies at the next start");
      return;
    }
    // The log line is written only when the values really changed; the fields are updated either
    // way.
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
      // A rumble is created on the first switch-on after start. One that fails to start is not
      // kept, and the next toggle tries again.
      if (this.rumble == null && on) {
        Rumble rumble = new Rumble(this);
        if (rumble.start()) {
          this.rumble = rumble;
          for (Integer deviceId : pads) {
            rumble.route(deviceId);
          }
        }
      }
      // Switching off mutes rather than stops, so a later switch-on unmutes without setting up
      // again.
      if (this.rumble != null) {
        this.rumble.mute(!on);
        Native.note(new StringBuilder("rumble: ").append(on ? "on" : "off").append(" (the in-game panel)")
            .toString());
      }
    }
  }

  List<PadOrder.Pad> gamepads() {
    // Before hostSetup there is no pad order, so the panel sees no pads.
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
    // The choice is saved even before the pad order exists; hostSetup then passes it to the new
    // PadOrder.
    Prefs.padFirst(this, descriptor);
    PadOrder order = this.order;
    if (order == null) {
      return;
    }
    order.choose(descriptor);
    PadOrder.Pad pad = this.order.first();
    // An empty descriptor is logged as automatic, and the pad that ends up first is named.
    Native.note(new StringBuilder("input: player 1 ").append(descriptor.isEmpty() ? "automatic" : "chosen")
        .append(" (the in-game panel): ").append(pad != null ? pad.name : "no gamepad").toString());
  }

  Game game() {
    Intent intent = getIntent();
    // Missing extras become the text "null" through String.valueOf rather than null fields.
    return new Game(titleId(), String.valueOf(intent.getStringExtra("name")),
        String.valueOf(intent.getStringExtra("game")), String.valueOf(intent.getStringExtra("pack")));
  }

  /** Joins this screen to a game that is already running. */
  private void attach() {
    Native.note("the game's screen opened again; the running game carries on");
    // A null log ends the tail loop, because the earlier run's log belongs to a previous screen.
    log = null;
    overlay.setVisibility(View.GONE);
    input = Native.hasInput();
    started = true;
    controls.setPicture(runStretch, runPictureSize);
    hostSetup();
    prewarmTick();
    // A negative answer from Native.paused leads to the same lifecycle code 5 that unpause sends.
    int paused = Native.paused();
    if (paused < 0) {
      Native.lifecycle(5);
    }
    // Read as (the host reports paused) or (the game went to the background, pause on return is
    // on, and no Link Play session is active).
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
    // A shader capture reports the failure and ends without a dialog.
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
    // The process is killed 300 ms after finish, giving the finish and the move back to the
    // frontend time to run first.
    ExitWatch.stopped();
    backToFrontend();
    finish();
    new Handler(Looper.getMainLooper())
        .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300L);
  }

  void backToFrontend() {
    // Only a launch marked as coming from a frontend moves the task back, so that app shows again.
    if (getIntent().getBooleanExtra("frontend", false)) {
      moveTaskToBack(true);
    }
  }

  @Override
  protected void onDestroy() {
    // Everything this activity registered is undone here. The host is not stopped, which is what
    // lets a recreated activity attach to it.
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
    // This ends every polling loop at once: tail, fpsTick, the pin and notice tickers, padPlayers
    // and the combo timer.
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
    // Keeps a lock on the same save. For another save, the new lock is taken before the old one is
    // released, so a failure leaves the old lock held.
    if (GameActivity.saveLock != null && SaveStore.same(GameActivity.saveLocked, saveLocked)) {
      return;
    }
    SaveStore.Lock lock = SaveStore.tryLock(saveLocked);
    // A null lock means a backup or restore holds this save; start turns the exception into the
    // failure dialog.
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
      // Expects '=' in every line, as envLines guarantees. The name is the trimmed text before the
      // first '='.
      String name = line.substring(0, line.indexOf('=')).trim();
      if (name.equals("DM_SAVE") && allowSave) {
        // When several DM_SAVE lines are allowed, the last one sets testSave.
        testSave = line.substring(line.indexOf('=') + 1).trim();
        continue;
      }
      if (PROTECTED.contains(name)) {
        // Each refusal is recorded with its source, for example "DM_ROOT (env.txt)", for the red
        // log line and the toast.
        refused.add(name + " (" + source + ")");
        continue;
      }
      kept.add(line);
    }
    return kept;
  }

  private static File mkdirs(File dir) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cannot create " + dir);
    }
    return dir;
  }

  /** Links the pack's DLC into the given directory; problems go to aocProblems. */
  private File aocLinks(File aocDir, File gameFile, Pack pack, int pickIndex) {
    List<String> problems = new ArrayList<>();
    // The pack maps each link name to a target path, and collects the problems it finds along the
    // way.
    Map<String, String> links = pack.aocLinks(gameFile, problems);
    for (String problem : problems) {
      aocProblems.add("[RED] [nxlaunch] DLC: " + problem);
    }
    // For a picked .nup, each target path is rewritten to reach the host through the same
    // descriptor as the game's RomFS.
    for (String problem : Pack.makeAocLinks(aocDir, links, path -> {
      if (pickIndex >= 0) {
        return PickedPath.forHost(path, gameFile, pickIndex);
      }
      return path;
    }, (target, link) -> {
      try {
        Os.symlink(target, link);
      } catch (ErrnoException e) {
        throw new IOException(OsConstants.errnoName(e.errno) + " (" + e.getMessage() + ")");
      }
    })) {
      aocProblems.add("[RED] [nxlaunch] DLC: " + problem);
    }
    // The count is pluralised: "1 link" or "3 links". The link names follow only when there are
    // any.
    aocLine = new StringBuilder("[nxlaunch] DLC: ").append(links.size()).append(" link")
        .append(links.size() == 1 ? "" : "s").append(" in DM_AOC_DIR ").append(aocDir)
        .append(!links.isEmpty() ? " " + links.keySet() : "").toString();
    aocMap = links;
    return aocDir;
  }

  /** The log lines naming the versions of the game, the pack and each DLC. */
  private List<String> versionNotes(File gameFile, Pack pack, String profileName) {
    List<String> notes = new ArrayList<>();
    try {
      Profile profile = Profile.of(profileName);
      // Version numbers are labelled through the profile, which may be null for a title without
      // one.
      LongFunction<String> label = version -> DumpLayout.versionLabel(profile, version);
      notes.add(RunVersions.game(DumpLayout.versions(gameFile), pack.gameVersion(gameFile), label));
      notes.add(RunVersions.pack(pack.version, label, pack.builds, pack.madeBy, pack.packer, "0.1.11"));
      List<RunVersions.Dlc> dlcs = new ArrayList<>();
      // For a .nup game, every distinct .nup file is read: the game's own, its companions and any
      // linked DLC. Absolute paths keep each file in the list once.
      if (Nup.isNup(gameFile)) {
        List<File> nupFiles = new ArrayList<>();
        nupFiles.add(gameFile.getAbsoluteFile());
        for (Nup companion : Nup.companions(gameFile)) {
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
            // A .nup that cannot be opened is skipped, so one bad file does not hide the DLC of
            // the others.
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
        // For a folder game, the pack's rows come first; then any dlc/ subfolder named by 16 hex
        // digits that no row covered.
        Set<String> seen = new HashSet<>();
        for (String row : pack.aoc.values()) {
          RunVersions.Dlc dlc = RunVersions.fromRow(row);
          if (dlc != null && new File(gameFile, row).isDirectory()) {
            dlcs.add(dlc);
            seen.add(RunVersions.hex(dlc.titleId));
          }
        }
        File[] dirs = new File(gameFile, "dlc").listFiles(File::isDirectory);
        if (dirs != null) {
          for (File dir : dirs) {
            if (dir.getName().matches("[0-9A-Fa-f]{16}")
                && !seen.contains(dir.getName().toUpperCase(Locale.ROOT))) {
              String[] names = dir.list();
              // The version is the largest all-digit child name, or -1 when there is none. A
              // folder ABCDEF0123456789 with children "0" and "65536" gives 65536 and the location
              // "dlc/ABCDEF0123456789/65536".
              long version = -1L;
              if (names != null) {
                for (String name : names) {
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
    // A missing file silently gives no lines; only a file that exists but cannot be read leaves
    // envProblem for the red log line.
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
    // "# x\n A=1 \n=2\nB" gives just ["A=1"]: comments, lines starting with '=', and lines without
    // '=' are dropped. trim also removes a '\r' left by Windows line ends.
    String[] rawLines = text.split("\n");
    for (String rawLine : rawLines) {
      String line = rawLine.trim();
      if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') > 0) {
        lines.add(line);
      }
    }
    return lines;
  }

  /** Deletes the oldest logs of the given prefix, with their digests, so that nine are left. */
  private void pruneLogs(String prefix) {
    File[] files = LogProvider.dir(this).listFiles((dir, name) -> name.startsWith(prefix + "-") && name.endsWith(".log"));
    // With twelve logs, i runs 0 to 2 and deletes the three oldest, leaving nine. With ten logs,
    // only the oldest goes. Each log's digest file is deleted with it.
    if (files != null && files.length >= 10) {
      Arrays.sort(files, Comparator.comparingLong(File::lastModified));
      for (int i = 0; i <= files.length - 10; i++) {
        files[i].delete();
        ExitWatch.digestOf(files[i]).delete();
      }
    }
  }

    /** Shows the last lines of the log on the overlay, polled on the main looper. */
    private void tail() {
        // Polls once a second while running and every 2 s while stopped or paused. A null log ends
        // the loop for good.
        if (log == null) return;
        if (stopped || paused) {
            ui.postDelayed(this::tail, 2000);
            return;
        }
        final long length;
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            length = f.length();
            // Only the last 2048 bytes are read for the overlay text.
            long from = Math.max(0, length - 2048);
            byte[] bytes = new byte[(int) (length - from)];
            f.seek(from);
            f.readFully(bytes);
            String all = new String(bytes, StandardCharsets.UTF_8);
            if (!drawing) {
                // Look for a frame marker in what was written since the last pass.
                long since = Math.max(tailSeen, from - 262144);
                if (since < from) {
                    byte[] more = new byte[(int) (from - since)];
                    f.seek(since);
                    f.readFully(more);
                    String earlier = new String(more, StandardCharsets.UTF_8);
                    if (earlier.contains("[nvn] frame ") || earlier.contains("[longframe]")
                            || earlier.contains("window frame rate") || earlier.contains("[vk] fps: ")) {
                        drawing = true;
                    }
                }
            }
            tailSeen = length;
            if (all.contains("[nvn] frame ") || all.contains("[longframe]")
                    || all.contains("window frame rate") || all.contains("[vk] fps: ")) {
                drawing = true;
            }
            // Once LogDigest sees a failure, failed stays true for the rest of the run, which
            // keeps the log visible.
            if (LogDigest.runFailed(all, from > 0)) failed = true;
            // The log stays visible until frames appear, after a failure, or when the player asked
            // to show it.
            overlay.setVisibility(!drawing || failed
                    || TouchControls.showLog(this) ? View.VISIBLE : View.GONE);
            StartCover.tail(this, overlay, drawing, failed,
                    TouchControls.showLog(this));
            // A tail that starts mid-file begins in the middle of a line, so that one is skipped.
            String[] lines = all.split("\n");
            StringBuilder shown = new StringBuilder();
            // The last eight lines are shown. When the window starts mid-file, its first partial
            // line is skipped even if fewer than eight lines remain.
            int start = Math.max(from > 0 ? 1 : 0, lines.length - 8);
            for (int i = start; i < lines.length; i++) shown.append(lines[i]).append('\n');
            overlay.setText(shown.toString().trim());
        } catch (IOException goneFile) {
            // The log could not be read this pass; try again on the next one.
        }
        // The start cover decides the next delay, starting from the 1000 ms default.
        ui.postDelayed(this::tail, StartCover.next(1000));
    }

    private void hostSetup() {
        // Used by start and attach alike. It connects pads, rotation, motion and audio to the
        // host, and what it does for lifecycle and motion depends on whether the activity is
        // resumed at that moment.
        presentationDeadlineUpdate();
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        inputManager.registerInputDeviceListener(this, ui);
        padMotion = new PadMotion();
        order = new PadOrder(new PadOrder.Host() {
            @Override public int add(PadOrder.Pad pad) {
                // A non-negative slot means the host took the pad, which then counts as connected
                // for controls, rumble and motion.
                int slot = Native.deviceAdded(pad.id, pad.name, false);
                if (slot >= 0) {
                    padConnected(pad.id);
                }
                return slot;
            }
            @Override public int first(PadOrder.Pad pad) {
                int slot = Native.deviceFirst(pad.id, pad.name);
                // When a pad becomes player one (slot 0), rumble is rerouted to follow it.
                if (slot == 0 && rumble != null) rumble.reroute(pads);
                return slot;
            }
            @Override public int player(int id) { return Native.devicePlayer(id); }
        }, Prefs.padFirst(this));
        // From here on, slot changes are checked every second.
        ui.postDelayed(padPlayers, 1000);
        // Pads already connected at start.
        List<PadOrder.Pad> existing = new ArrayList<>();
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (gamepadLike(device)) existing.add(pad(device));
        }
        order.start(existing);
        // The lifecycle code 3 and the rotation watch are sent only when resumed; otherwise only
        // the current rotation is passed once.
        if (resumedNow) {
            Native.lifecycle(3);
            rotationWatch.resume();
        } else {
            rotationWatch.now();
        }
        if (resumedNow && !paused) {
            Native.motionStart();
            padMotion.resume();
        }
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // With mixing on, no focus is requested; the audio mode alone drives the interruption
        // state, starting from the current mode.
        if (PeanutsPrefs.mixAudio(this)) {
            // No audio focus: the audio mode alone says when the game is interrupted.
            audioMode = mode -> Native.audioInterrupt(AudioFocus.interrupts(mode));
            audio.addOnModeChangedListener(getMainExecutor(), audioMode);
            Native.audioInterrupt(AudioFocus.interrupts(audio.getMode()));
            Native.note("audio: playing with other apps' sound, no audio focus"
                    + " (Settings \u203a App \u203a Extras)");
        } else {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .build())
                    .setOnAudioFocusChangeListener(
                            change -> Native.audioInterrupt(
                                    focusState.changed(change)), ui)
                    .build();
            // A granted request clears any interruption at once; a refusal is only logged, and
            // onStart may ask again.
            if (requestFocus()) Native.audioInterrupt(false);
            else Native.note("audio focus not granted at start");
        }
        // Device changes before registration completes are ignored through routeReady, so a late
        // first callback does not count as a route change.
        route = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) {
                if (routeReady) Native.audioRouteChanged();
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) {
                if (routeReady) Native.audioRouteChanged();
            }
        };
        AudioDeviceCallback made = route;
        // Registration runs on its own thread. If route was replaced meanwhile, the thread
        // unregisters its own callback instead of leaving it behind.
        new Thread(() -> {
            audio.registerAudioDeviceCallback(made, ui);
            // The route was replaced while this thread registered: undo it here.
            if (route != made) {
                audio.unregisterAudioDeviceCallback(made);
                return;
            }
            ui.post(() -> routeReady = true);
        }, "audio-route").start();
    }

    static boolean heldForHeat() {
        try {
            String[] s = Native.fpsCapStatus().split(" ");
            // A fifth field equal to "1" means the host holds the rate for heat. A missing host or
            // a short answer gives false.
            return s.length > 4 && s[4].equals("1");
        } catch (RuntimeException noGuest) { return false; }
    }

    /** The live rate from the cap status: 0 when no cap is active, -1 when unknown. */
    static int liveRates() {
        try {
            String[] s = Native.fpsCapStatus().split(" ");
            // "60 30 1" gives 30, "-1 …" gives 0, and "60 30 0" or a failed read gives -1.
            if (Integer.parseInt(s[0]) < 0) return 0;
            return s.length > 2 && Integer.parseInt(s[2]) > 0
                    ? Integer.parseInt(s[1]) : -1;
        } catch (RuntimeException noGuest) { return -1; }
    }

    private GameControls.Host peanutsControls() {
        GameActivity act = this;
        return new GameControls.Host() {
            @Override public int consoleMode() {
                // A title with a fixed screen mode reports -1 and refuses changes.
                if (ScreenMode.fixed(titleId()) != null) return -1;
                return ScreenMode.mode(act, titleId());
            }
            @Override public boolean consoleMode(int mode) {
                if (ScreenMode.fixed(titleId()) != null) return false;
                ScreenMode.set(act, titleId(), mode);
                // The host gets 1 - mode. A false answer means the change is saved but waits for
                // the next start.
                if (Native.graphicsModeSet(-1, 1 - mode)) return true;
                Native.note("Console mode: this host cannot change it while the game runs; it applies at the next start");
                return false;
            }
            @Override public int[] caps() {
                if (Prefs.limited(titleId())) return FrameRateCaps.menu();
                return FrameRateCaps.targetMenu();
            }
            @Override public String capLabel(int cap) {
                if (Prefs.limited(titleId())) {
                    if (cap == -2) return "Game owned";
                    // In limited mode, Game owned is -2, and any other value at or below 0 shows
                    // as 60 fps. Outside limited mode, 0 is Game owned.
                    return (cap <= 0 ? 60 : cap) + " fps";
                }
                if (cap == 0) return "Game owned";
                return cap + " fps";
            }
            @Override public boolean capOffered(int cap) {
                return FrameRateCaps.contains(Prefs.offeredCaps(act, titleId(),
                        GameActivity.liveRates()), cap);
            }
            @Override public String capWhy(int cap) {
                if (Prefs.limited(titleId())
                        && FrameRateCaps.contains(Prefs.paceCaps(titleId()), cap) && !capOffered(cap)) {
                    return Prefs.screenNote(act, titleId());
                }
                return null;
            }
            @Override public int cap() {
                // Limited titles report the pace choice. Otherwise the host's first field wins,
                // then the saved cap; anything still negative reads as 0.
                if (Prefs.limited(titleId())) return Prefs.paceCap(act, titleId());
                if (Prefs.ownRate(act, titleId())) return 0;
                int cap = Integer.parseInt(Native.fpsCapStatus().split(" ")[0]);
                if (cap < 0) cap = Prefs.fpsCap(act, titleId());
                if (cap < 0) return 0;
                return cap;
            }
            @Override public void cap(int cap) {
                Prefs.fpsCap(act, titleId(), Integer.valueOf(cap));
                noteCapPick(cap);
                // Outside limited mode, the cap is sent to the host at once; it is saved either
                // way.
                if (!Prefs.limited(titleId())) {
                    Native.fpsCapSet(cap);
                    return;
                }
                // Applied live only when no restart is needed for it.
                if (cap != -2 && !gameOwnedAtStart() && !fpsRestartRequired(cap)) {
                    Native.fpsLimitSet(limitRate(cap));
                    Profile profile = Profile.of(titleId());
                    if (profile != null && profile.usesFpsModeTarget()) {
                        Native.fpsCapSet(profile.fpsModeTarget(onScreen(cap)));
                    }
                }
            }
            @Override public int capRunning() {
                int cap = cap();
                if (!Prefs.limited(titleId())) return cap;
                // When the choice took effect live, it is the running rate. Otherwise the host's
                // fourth field, and failing that the mode the run started in.
                if (!fpsRestartRequired(cap) && (cap == -2) == gameOwnedAtStart()) {
                    return onScreen(cap);
                }
                String[] s = Native.fpsCapStatus().split(" ");
                int running = s.length > 3 ? Integer.parseInt(s[3]) : 0;
                if (running > 0) return running;
                return GameActivity.fpsModeAtStart;
            }
            @Override public int capRate(int cap) {
                if (Prefs.limited(titleId())) {
                    if (cap == -2) return 0;
                    if (cap <= 0) return 60;
                    return cap;
                }
                return Math.max(cap, 0);
            }
            @Override public boolean heldForHeat() {
                return GameActivity.heldForHeat();
            }
            @Override public String capNote() {
                // Heat takes precedence over every other note. Outside limited mode there is no
                // note.
                if (heldForHeat()) {
                    return "Held at 30 fps while the phone is hot; the chosen rate comes back 30 s after it has cooled.";
                }
                if (!Prefs.limited(titleId())) return null;
                int cap = cap();
                String restart = !fpsRestartRequired(cap) && (cap == -2) == gameOwnedAtStart()
                        ? "" : "Restart the game to apply " + Prefs.paceLabel(cap) + ". ";
                String above = FrameRateCaps.above60(Prefs.paceOffered(act, titleId()))
                        ? "Above 60 fps is experimental. " : "";
                String runsNote = Prefs.screenRunsNote(act, titleId());
                String screenNote = Prefs.screenNote(act, titleId());
                // A missing variant adds its own lead sentence before the restart hint.
                String lead = GameActivity.fpsVariantMissing
                        ? "60 fps is not in this game's build, so the game started at its own frame rate. Build the game again to add it. "
                        + restart : restart;
                String screen = runsNote != null ? runsNote + " "
                        : screenNote != null ? screenNote + " " : "";
                return lead + screen + above + "Switching to or from Game owned applies on the next start.";
            }
        };
    }

    /** Notes a cap picked while the game runs, and whether the saved settings hold it. */
    private void noteCapPick(int cap) {
        String id = titleId();
        boolean limited = Prefs.limited(id);
        // A limited cap waits for the next start when it needs a restart or changes who owns the
        // rate.
        boolean atNextStart = limited && (fpsRestartRequired(cap) || (cap == -2) != gameOwnedAtStart());
        String line = "frame rate cap: "
                + (limited ? Prefs.paceLabel(cap) : cap == 0 ? "Game owned" : cap + " fps")
                + " picked while the game runs, "
                + (atNextStart ? "it applies at the next start" : "applied now");
        File prefsFile = new File(getDataDir(), "shared_prefs/launcher.xml");
        String key = Prefs.gameKey("fps_cap", id);
        // The saved file is read off the main thread, and the line reports whether the value is
        // really in it after the write.
        new Thread(() -> {
            String saved = null;
            try {
                saved = new String(Files.readAllBytes(prefsFile.toPath()), StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                // Reported below as not saved.
            }
            Native.note(line + (FrameRateCaps.savedIn(saved, key, cap) ? "; saved for this game"
                    : "; [RED] not in the saved settings (" + prefsFile.getName() + ") after the write"));
        }, "cap-pick-note").start();
    }

    private String titleId() {
        // A missing extra becomes the text "null", which is then used as the title id.
        return String.valueOf(getIntent().getStringExtra("title_id"));
    }

    /** A one-time hint on how to open the side panel, faded out after a few seconds. */
    private void panelHint(FrameLayout layout) {
        // Shown once ever: the flag is set before the hint is built.
        if (Prefs.panelHinted(this)) return;
        Prefs.panelHinted(this, true);
        int panelPad = Prefs.panelPad(this);
        // Pad setting 3 adds no controller hint, 1 names Home, 2 names holding − and +, and any
        // other value names both.
        String padHint = panelPad == 3 ? ""
                : panelPad == 1 ? "\nController: press Home"
                : panelPad == 2 ? "\nController: hold \u2212 and +" : "\nController: press Home, or hold \u2212 and +";
        TextView hint = new TextView(this);
        hint.setText("Menu: swipe in from the right edge, or press Back".concat(padHint));
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(14.0f);
        float density = getResources().getDisplayMetrics().density;
        float radius = 10.0f * density;
        int padding = Math.round(radius);
        hint.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(radius);
        hint.setBackground(background);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        params.rightMargin = Math.round(density * 28.0f);
        // Inserted below the panel and faded out after 8 s, then removed from the layout.
        layout.addView(hint, layout.indexOfChild(panel), params);
        hint.postDelayed(() -> hint.animate().alpha(0.0f).setDuration(600).withEndAction(() -> layout.removeView(hint))
                .start(), 8000);
    }

    // Lets go of every key and axis the game still holds.
    private void releaseGameInput() {
        // Sends a release for every held key of every device, then zeroes the axes of each playing
        // pad with cached axes. With input off, nothing is sent.
        if (input) {
            for (Map.Entry<Integer, HashSet<Integer>> entry : gameKeys.entrySet()) {
                for (int key : entry.getValue()) Native.key(entry.getKey(), key, false);
            }
            gameKeys.clear();
            for (Map.Entry<Integer, int[]> entry : deviceAxes.entrySet()) {
                PadOrder order = this.order;
                if (order != null && order.plays(entry.getKey()) && entry.getValue().length > 0) {
                    Native.axes(entry.getKey(), entry.getValue(), new float[entry.getValue().length]);
                }
            }
        }
    }

    void pause() {
        // Does nothing before the host starts or when already paused. Otherwise it stops motion
        // and rumble and shows the pause screen with lifecycle code 4.
        if (started && !paused) {
            paused = true;
            Native.lifecycle(4);
            Native.motionStop();
            if (padMotion != null) padMotion.pause();
            if (rumble != null) rumble.stopAll();
            pausedView.setVisibility(View.VISIBLE);
        }
    }

    private void unpause() {
        // Motion resumes only when the activity is also resumed. The host still gets lifecycle
        // code 5 while the activity is in the background.
        if (paused) {
            paused = false;
            pausedView.setVisibility(View.GONE);
            Native.lifecycle(5);
            if (resumedNow) {
                Native.motionStart();
                if (padMotion != null) padMotion.resume();
            }
        }
    }

    private void fitOrientation() {
        int want = orientationFixed()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Changes the request only when it differs, since each change can restart the activity's
        // configuration.
        if (getRequestedOrientation() != want) setRequestedOrientation(want);
    }

    private boolean orientationFixed() {
        Display display = getDisplay();
        // A secondary display is never held in landscape.
        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) return false;
        Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
        return GameOrientation.fixedLandscape(bounds.width(), bounds.height(), getResources()
                .getDisplayMetrics().density, Prefs.rotationAuto(this));
    }

    private void immersive() {
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        if (c == null) return;
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // Losing focus resets the combo, so a combo held while a dialog or the shade appears
        // cannot fire later.
        if (f) immersive(); else combo.reset();
        // Joystick events are asked for unbuffered, so stick moves reach onGenericMotionEvent
        // without batching.
        if (f) getWindow().getDecorView().requestUnbufferedDispatch(InputDevice.SOURCE_CLASS_JOYSTICK);
    }

    @Override
    public void onTopResumedActivityChanged(boolean top) {
        super.onTopResumedActivityChanged(top);
        topResumed = top;
        // Losing top-resumed restarts pin polling, because pinTick keeps watching while not top.
        if (top) Companion.gameOnTop(this); else if (started) {
            pinStart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Nothing is forwarded before start or attach has run.
        if (!started) return;
        // Pauses on return only after a real stop, when not already paused, when the preference is
        // on, and when neither the no_pause extra nor Link Play is active.
        if (stopped && !paused && Prefs.pauseOnReturn(this, titleId())
                && !getIntent().getBooleanExtra("no_pause", false) && !LocalStart.active()) {
            paused = true;
            Native.lifecycle(4);
            if (!controls.editing()) pausedView.setVisibility(View.VISIBLE);
        }
        stopped = false;
        hostInBackground = false;
        pinStart();
        Companion.back(this);
        // Focus is asked for again only when the focus state says so, and only when focus is in
        // use.
        if (audio != null && focus != null && focusState.askAgain()) {
            if (requestFocus()) {
                Native.note("audio focus asked for again on the return: granted");
                Native.audioInterrupt(false);
            } else {
                Native.note("audio focus asked for again on the return: refused");
            }
        }
        // Reassert the interruption state for the current audio mode.
        if (audio != null && audioMode != null) {
            Native.audioInterrupt(AudioFocus.interrupts(audio.getMode()));
        }
        Native.lifecycle(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedNow = true;
        if (started) {
            // Lifecycle code 3 and motion reach the host only after start; motion also needs the
            // game unpaused.
            Native.lifecycle(3);
            rotationWatch.resume();
            if (!paused) {
                Native.motionStart();
                if (padMotion != null) padMotion.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause: the display mode is cleared, and motion and lifecycle code 0
        // go out only after start.
        runningDisplayMode.clear(this);
        resumedNow = false;
        rotationWatch.pause();
        if (started) {
            Native.motionStop();
            if (padMotion != null) padMotion.pause();
            Native.lifecycle(0);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (started) {
            stopped = true;
            // A configuration change still sends lifecycle code 1, but does not mark the game as
            // backgrounded for pause-on-return.
            if (!isChangingConfigurations()) hostInBackground = true;
            Native.lifecycle(1);
        }
        if (!isChangingConfigurations()) Companion.away();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // A new configuration may change whether landscape is fixed; the rotation watch gets the
        // new rotation once the host runs.
        fitOrientation();
        TvPicture.fit(this);
        if (started) rotationWatch.now();
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        // Both creation and changes pass the current surface, so the host always draws into the
        // one in use.
        Native.setSurface(h.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int f, int w, int height) {
        Native.setSurface(h.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // A null surface tells the host there is nothing to draw into until surfaceCreated runs
        // again.
        Native.setSurface(null);
    }

    private static boolean gamepadLike(InputDevice d) {
        // Virtual devices are excluded, so the on-screen controls never count as a pad.
        return d != null && !d.isVirtual()
                && (d.supportsSource(InputDevice.SOURCE_GAMEPAD) || d.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    private static PadOrder.Pad pad(InputDevice d) {
        // sticks is true only for a device with both A and B buttons and both main stick axes, as
        // PadOrder needs to tell full pads apart.
        boolean[] enter = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        // Both face buttons and both stick axes.
        boolean sticks = enter[0] && enter[1]
                && d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
        return new PadOrder.Pad(
                d.getId(), d.getDescriptor(), d.getName(), d.isExternal(), sticks, d.getVendorId());
    }

    private static boolean padKey(int key) {
        return KeyEvent.isGamepadButton(key) || key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    @Override
    public void onInputDeviceAdded(int id) {
        InputDevice d = InputDevice.getDevice(id);
        // Pads that connect before hostSetup are picked up by its scan of existing devices
        // instead.
        if (order != null && gamepadLike(d)) order.connected(pad(d));
        deviceAxes.remove(id);
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // The host is told first; then the axis cache, motion, pad order and rumble let go of the
        // device.
        Native.deviceRemoved(id);
        deviceAxes.remove(id);
        if (padMotion != null) padMotion.detach(id);
        if (order != null) order.removed(id);
        // Controls and rumble change only when the device was a known pad.
        if (pads.remove(id)) {
            controls.setGamepad(!pads.isEmpty());
            if (rumble != null) rumble.reroute(pads);
        }
        if (pads.isEmpty()) CompanionBeside.gamepad(this, false);
    }

    // Runs on every forwarded key; only a pad's first one does the work.
    private void padConnected(int id) {
        // Only the first key or registration for a pad changes anything, since add returns false
        // afterwards.
        if (pads.add(id)) {
            controls.setGamepad(true);
            CompanionBeside.gamepad(this, true);
            if (rumble != null) rumble.route(id);
            if (padMotion != null) padMotion.attach(id);
        }
    }

    @Override
    public void onInputDeviceChanged(int id) {
        deviceAxes.remove(id);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // During a shader capture, pad keys are dropped entirely.
        if (ShaderCapture.active(this) && gamepad(event.getSource())) return true;
        // The covers handle pad keys themselves.
        if (prewarmCover != null && gamepad(event.getSource())) return super.dispatchKeyEvent(event);
        if (StartCover.takesPad() && gamepad(event.getSource())) return super.dispatchKeyEvent(event);
        if (panel == null) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        if (InGamePanel.backKey(this, event, prewarmCover != null)) return true;
        if (InGamePanel.quickKey(this, event)) return true;
        if (gamepad(event.getSource()) || keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
            // InGamePanel.key returns 2 to toggle the panel and 1 when it consumed the key; any
            // other value goes on down the chain.
            int key = InGamePanel.key(this, combo, keyCode, down, event.getRepeatCount(), event.getEventTime());
            if (key == 2) {
                InGamePanel.toggle(this, true);
                return true;
            }
            if (key == 1) {
                if (up) panelKeys.remove(keyCode);
                return true;
            }
            // Re-arm the hold timer of the panel combo.
            long due = combo.due();
            // The combo timer is reposted for every pad key, at the uptime when the combo is due;
            // a negative due leaves no timer.
            ui.removeCallbacks(comboHeld);
            if (due >= 0L) ui.postAtTime(comboHeld, due);
        }
        if (InGamePanel.menuKey(this, event, gamepad(event.getSource()))) return true;
        // With the panel open, pad keys go to the panel. A press it takes is recorded, so its
        // release does not reach the game.
        if (panel.isOpen() && gamepad(event.getSource())) {
            boolean taken = panel.padKey(event);
            if (taken && down) panelKeys.add(keyCode);
            if (up) panelKeys.remove(keyCode);
            return taken || super.dispatchKeyEvent(event);
        }
        if (gamepad(event.getSource()) && panelKeys.contains(keyCode)) {
            if (up) panelKeys.remove(keyCode);
            return true;
        }
        // While paused, pad keys never reach the game; releasing A or Start unpauses.
        if (paused && gamepad(event.getSource())) {
            if (up && (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_START)) unpause();
            return true;
        }
        // A pad key reaches the game while its device plays, or when its press wakes an active pad.
        if (input && gamepad(event.getSource()) && event.getDevice() != null && !event.getDevice().isVirtual()
                && (down || up)
                && (order.plays(event.getDeviceId())
                        || down && padKey(keyCode) && order.active(pad(event.getDevice())))
                && Native.key(event.getDeviceId(), keyCode, down)) {
            // Held keys are tracked per device only after the host accepted the key, so
            // releaseGameInput releases exactly those.
            HashSet<Integer> held = gameKeys.computeIfAbsent(event.getDeviceId(), id -> new HashSet<>());
            if (down) held.add(keyCode); else held.remove(keyCode);
            padConnected(event.getDeviceId());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private int[] axesOf(InputDevice d, int source) {
        // Probes once per device and source, and caches the axes with a motion range. A device
        // that reports only the first two entries caches a two-element array.
        int[] cached = deviceAxes.get(d.getId());
        if (cached != null) return cached;
        int[] held = new int[AXES.length];
        int n = 0;
        for (int a : AXES)
            if (d.getMotionRange(a, source) != null) held[n++] = a;
        int[] m = Arrays.copyOf(held, n);
        deviceAxes.put(d.getId(), m);
        return m;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // During a shader capture, all generic motion is swallowed.
        if (ShaderCapture.active(this)) return true;
        if (InGamePanel.menuMotion(this, event)) return true;
        SidePanel panel = this.panel;
        if (panel != null && panel.isOpen()
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            // Joystick motion goes to the open panel for navigation; the game gets nothing while
            // it is open.
            return panel.padMotion(event);
        }
        // Stick motion reaches the game only with input on, the panel closed, the game unpaused,
        // and a known device.
        if (input && !this.panel.isOpen() && !paused
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE && event.getDevice() != null) {
            int[] axes = axesOf(event.getDevice(), event.getSource());
            for (int i = 0; i < axes.length; i++) axisValues[i] = event.getAxisValue(axes[i]);
            // A device that isn't playing only reaches the game if its motion wakes an active pad.
            if (!order.plays(event.getDeviceId()) && (!gamepadLike(event.getDevice())
                    || !PadOrder.wakes(axisValues, axes.length) || !order.active(pad(event.getDevice())))) {
                return super.onGenericMotionEvent(event);
            }
            return Native.axes(event.getDeviceId(), axes, axisValues) || super.onGenericMotionEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The prewarm cover swallows back.
        if (prewarmCover != null) return;
        // During a capture, back cancels it instead of opening the panel.
        if (ShaderCapture.active(this)) {
            ShaderCapture.cancel(this);
            return;
        }
        // With the panel closed, the control screen gets back first; the panel only handles it
        // when that screen did not.
        if (panel != null && !panel.isOpen() && CtrlScreen.back()) return;
        if (panel != null) {
            InGamePanel.back(this);
            return;
        }
        // Without a panel, because onCreate stopped early, back ends the run.
        end();
    }

    FrameLayout rootView() {
        return rootView;
    }

    View panelView() {
        return panel;
    }

    boolean gamepadConnected() {
        return !pads.isEmpty();
    }

    private static boolean gamepad(int source) {
        // Gamepad, joystick and D-pad sources all count, so D-pad keys from remotes follow the pad
        // path too.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    static boolean testApp() {
        // Gates the test-app paths: DM_SAVE taken from the per-game env file, and DM_TEST_CRASH
        // kept.
        return true;
    }
}
