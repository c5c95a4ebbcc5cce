package dev.daltavik.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioDeviceCallback;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.Companion;
import dev.peanuts.CompanionBeside;
import dev.peanuts.TvPicture;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.ctl.GameLink;
import dev.peanuts.display.RotationWatch;
import dev.peanuts.display.RunningDisplayMode;
import dev.peanuts.launch.RecentGames;
import dev.peanuts.overlay.Hud;
import dev.peanuts.ui.GameControls;
import dev.peanuts.ui.PrepareCover;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameActivity extends Activity implements SurfaceHolder.Callback,
        InputManager.InputDeviceListener {

    private static boolean hostRunning;
    private static Boolean overlayEnv;
    private static int runPictureSize = 100;
    static final Set<String> PROTECTED = new HashSet<>(Arrays.asList("DM_SAVE", "DM_ROMFS", "DM_TEMP",
            "DM_ROOT", "DM_AOC_DIR", "DM_GUEST_VULKAN", "HOME"));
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
    private volatile boolean probeDone;
    private volatile String probeFacts;
    private String probedChoice;
    private List<Readiness.Check> rChecks;
    private Map<String, String> rFacts;
    private boolean readinessDone;
    private int readinessEnv;
    private String readinessLine;
    private boolean resumedNow;
    private FrameLayout rootView;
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
    private long tailSeen;
    private String testSave;
    private boolean triedAnyway;
    private boolean warmQuiet;
    private TextView warmView;
    private final RunningDisplayMode runningDisplayMode = new RunningDisplayMode();
    private final HashSet<Integer> pads = new HashSet<>();
    private PadPanel.Combo combo = new PadPanel.Combo(0);
    private final HashMap<Integer, HashSet<Integer>> gameKeys = new HashMap<>();
    private final HashSet<Integer> panelKeys = new HashSet<>();
    // Fires when the pad combo has been held long enough: toggles the in-game panel
    private final Runnable comboHeld = () -> {
        // fire decides from the hold time; with no panel yet the combo is ignored even when held.
        if (panel != null && combo.fire(SystemClock.uptimeMillis())) {
            InGamePanel.toggle(this, true);
        }
    };
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AudioFocus focusState = new AudioFocus();
    private final RotationWatch rotationWatch = new RotationWatch(this, ui, Native::motionRotation);
    private final Runnable prewarmPoll = this::prewarmTick;
    private final Runnable pinRun = this::pinTick;
    private boolean topResumed = true;
    private final float[] fourX = new float[4];
    private final float[] fourY = new float[4];
    private final int[] fourId = new int[4];
    private final Runnable skipRun = this::skipTick;
    private final Runnable warmRun = this::warmTick;
    private String saveHow = "new";
    private final List<String> unknownNotes = new ArrayList<>();
    private final List<String> quietNotes = new ArrayList<>();
    private List<String> advNotes = new ArrayList<>();
    private List<Cheats.Entry> cheatList = Collections.emptyList();
    private final List<String> refused = new ArrayList<>();
    private final List<String> aocProblems = new ArrayList<>();
    private Map<String, String> aocMap = new LinkedHashMap<>();
    private final HashMap<Integer, Integer> padPlayer = new HashMap<>();
    // Once a second: re-reads each pad's player slot and reroutes rumble when one moved
    private final Runnable padPlayers = new Runnable() {
        @Override
        public void run() {
            // Only pads already seen last round can set changed: a newly connected pad returns
            // null from put and does not trigger a reroute on its own.
            boolean changed = false;
            for (Integer pad : GameActivity.this.pads) {
                int deviceId = pad;
                int devicePlayer = Native.devicePlayer(deviceId);
                Integer previous = GameActivity.this.padPlayer.put(deviceId, devicePlayer);
                if (previous != null && previous.intValue() != devicePlayer) {
                    changed = true;
                }
            }
            // Drops slots of pads no longer connected, so a pad that reconnects starts fresh and
            // cannot be compared with a stale slot.
            GameActivity.this.padPlayer.keySet().retainAll(GameActivity.this.pads);
            if (changed && GameActivity.this.rumble != null) {
                GameActivity.this.rumble.reroute(GameActivity.this.pads);
            }
            // Reposts itself unconditionally, so this runs once a second until the callback is
            // removed from ui.
            GameActivity.this.ui.postDelayed(this, 1000L);
        }
    };
    private final HashMap<Integer, int[]> deviceAxes = new HashMap<>();
    /**
     * Holds one value per entry of AXES, at the same index.
     */
    private final float[] axisValues = new float[GameActivity.AXES.length];

    private boolean requestFocus() {
        // Any result other than granted, including a delayed grant, counts as not granted here,
        // and focusState records that outcome.
        boolean granted = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        focusState.requested(granted);
        return granted;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        controlsHost = peanutsControls();
        GameControls.host(controlsHost);
        peanutsCtl = GameLink.register(this);
        fitOrientation();
        boolean lockShow = getIntent().getBooleanExtra("show_when_locked", false);
        setShowWhenLocked(lockShow);   // let the game appear over a locked screen on demand
        setTurnScreenOn(lockShow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing extra becomes the string "null" rather than null, so title is never null
        // below.
        String title = String.valueOf(getIntent().getStringExtra("title_id"));
        // The last argument is true only on a fresh launch: no saved state and no game already
        // running in the host.
        ExitWatch.game(this, title, getIntent().getStringExtra("name"),
                saved == null && !hostRunning);
        // On a load failure only an empty layout is set and onCreate returns, so overlay, tag,
        // controls and the other views stay null for this instance.
        try {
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
        // This view's top margin is owned by the tag's layout listener below and its left and
        // bottom margins by insetOverlay; other code should not set them.
        root.addView(overlay = overlayText(Gravity.START | Gravity.BOTTOM, 1f), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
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
            // b is the tag's bottom in root coordinates; e.g. bottom 40px with a 12px top margin
            // gives an overlay top margin of 52px.
            int stacked = b + tp.topMargin;
            // Changes only on a real difference, and the relayout is posted because this fires
            // during a layout pass; together these keep it from looping.
            if (up.topMargin != stacked) { up.topMargin = stacked; overlay.post(overlay::requestLayout); }
        });
        // Top-right corner: the FPS readout
        root.addView(fps = overlayText(Gravity.TOP | Gravity.END, 0.85f),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        TextView tagText = overlayText(Gravity.TOP | Gravity.START, 1f);
        tagText.setTypeface(Typeface.DEFAULT_BOLD);
        tagBlock = new Overlay.Block(0, tagText);
        fpsBlock = new Overlay.Block(1, overlayText(Gravity.TOP | Gravity.END, 0.85f));
        stats = new Overlay(this);

        root.addView(panel = new SidePanel(this, new SidePanel.Rows() {
                @Override public void controls(LinearLayout rows) {
                    GameActivity.this.controls.controlRows(GameActivity.this, rows);
                }
                @Override public void position(LinearLayout rows) {
                    GameActivity.this.controls.positionRows(GameActivity.this, rows);
                }
            }), new FrameLayout.LayoutParams(-1, -1));
        controls.openSettings = () -> panel.open();
        // Replaces the placeholder combo built with 0 in the field initializer, which comboHeld
        // may have seen before this line.
        combo = new PadPanel.Combo(Prefs.panelPad(this));
        // The pad binding is per title
        panel.padButtons(PadPanel.confirmBack(Prefs.padMap(this, title), 0));
        // Releasing game input on open means a key held when the panel appears does not stay
        // pressed in the game.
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
                        // A leftward move of more than 24dp opens the panel; downX is reset so one
                        // swipe opens it only once.
                        if (downX >= 0 && downX - e.getRawX() > 24 * dp) {
                            downX = -1; panel.open(); break;
                        }
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        downX = -1; break;
                }
                return true;
            }
        });
        edgeTab.setContentDescription("Open the in-game panel");
        edgeTab.setOnClickListener(v -> panel.open());
        // Inserted at the panel's index, so the tab sits just below the panel and the open panel
        // covers it.
        root.addView(edgeTab, root.indexOfChild(panel),
                new FrameLayout.LayoutParams(Math.round(20 * dp), Math.round(140 * dp),
                        Gravity.TOP | Gravity.END));
        controls.onSwitch = on -> edgeTab.setVisibility(on ? View.VISIBLE : View.GONE);
        controls.setMode(TouchControls.mode(this));

        // Place the tab at 30% of the root's height, 70dp higher
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                edgeTab.setTranslationY((b - t) * 0.30f - 70 * dp));

        InGamePanel.attach(this, root, panel);
        // Shown while paused; tapping it resumes
        pausedView = new TextView(this);
        pausedView.setText("Paused\n\nTap to continue  (A or Start on a gamepad)");
        pausedView.setTextColor(Color.WHITE); pausedView.setTextSize(22);
        pausedView.setGravity(Gravity.CENTER);
        pausedView.setBackgroundColor(0x99000000);
        pausedView.setVisibility(View.GONE);
        pausedView.setOnClickListener(v -> unpause());
        // Inserted at the edge tab's index, giving the order pause screen, edge tab, panel from
        // bottom to top, so the tab stays reachable while paused.
        root.addView(pausedView, root.indexOfChild(edgeTab),
                new FrameLayout.LayoutParams(-1, -1));
        panelHint(root);
        ShaderCapture.cover(this, root);

        root.setOnApplyWindowInsetsListener((view, insets) -> {
            insetOverlay(insets);
            return insets;
        });
        setContentView(root);
        TvPicture.fit(this);
        immersive();

        // While a shader capture is active the companion is not started and the game is not
        // recorded as recent.
        if (!ShaderCapture.active(this)) {
            Companion.start(this, getIntent().getStringExtra("name"));
            // The list id, when present, is recorded instead of the title id.
            RecentGames.touch(this,
                    getIntent().getStringExtra("peanuts_list_id") != null
                        ? getIntent().getStringExtra("peanuts_list_id") : title,
                    getIntent().getStringExtra("name"));
        }
        TextInput.screen(this);
        CtrlScreen.screen(this);
        UserPicker.screen(this);
        if (hostRunning) { attach(); return; }   // returning to the backgrounded game
        // A restored instance has lost its native side: report it instead of booting again
        if (saved == null) start();
        else {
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
        view.setTextSize(8f);
        view.setGravity(gravity);
        view.setAlpha(alpha);
        float side = 3f * dp;
        float vertical = 1f * dp;
        view.setPadding(Math.round(side), Math.round(vertical), Math.round(side), Math.round(vertical));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x80000000);
        background.setCornerRadius(side);
        view.setBackground(background);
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
        int[] tl = OverlayInset.topLeft(topLeft == null ? 0 : topLeft.getRadius(), left, top);
        int[] tr = OverlayInset.topRight(topRight == null ? 0 : topRight.getRadius(), right, top);
        // The tag corner takes left and top insets, the FPS corner top and right; each block and
        // its visible view receive the same values.
        tagBlock.inset(tl[0], tl[1], 0);
        fpsBlock.inset(0, tr[1], tr[0]);
        margins(tag, tl[0], tl[1], 0);
        margins(fps, 0, tr[1], tr[0]);
        // Reuses the top-left calculation with a top inset of 0; its second value is applied as
        // the bottom margin.
        int[] bl = OverlayInset.topLeft(bottomLeft == null ? 0 : bottomLeft.getRadius(), left, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // Skipping unchanged margins matters here because this runs from the insets listener, and
        // an unconditional requestLayout would re-trigger insets dispatch.
        if (params.leftMargin == bl[0] && params.bottomMargin == bl[1]) {
            return;
        }
        params.leftMargin = bl[0];
        params.bottomMargin = bl[1];
        overlay.requestLayout();
    }

    private static void margins(View view, int leftMargin, int topMargin, int rightMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Compares before assigning so repeated calls with the same values cause no relayout.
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
        // Clears any pending poll first so that at most one tick is ever queued, even when this is
        // called directly while a poll is waiting.
        ui.removeCallbacks(prewarmPoll);
        long progress = Native.prewarmProgress();
        Companion.preparing(progress != 0L);
        if (progress == 0L) {
            PrepareCover cover = this.prewarmCover;
            if (cover != null) {
                rootView.removeView(cover);
                this.prewarmCover = null;
            }
            return;
        }
        // A negative value neither removes nor updates the cover; the poll simply carries on.
        if (progress > 0L) {
            // The high and low halves are packed counts; e.g. (3L << 32) | 10 gives high 3, low
            // 10, and the cover receives set(10, 3).
            int high = (int) (progress >>> 32);
            int low = (int) progress;
            if (prewarmCover == null) {
                GpuDriver.Info info = GpuDriver.selected(this, titleId());
                PrepareCover cover = prewarmCover = new PrepareCover(this, titleId(),
                        getIntent().getStringExtra("name"), info != null ? info.label() : null,
                        Native::prewarmSkip, this::end);
                // Inserted at pausedView's index so the pause screen, edge tab and panel all stay
                // drawn above the cover.
                rootView.addView(cover, rootView.indexOfChild(pausedView), new FrameLayout.LayoutParams(-1, -1));
            }
            prewarmCover.set(low, high);
        }
        // Only reached while progress is non-zero; the zero branch returns without reposting,
        // which ends polling.
        ui.postDelayed(prewarmPoll, 150L);
    }

    private boolean overlayOn() {
        Boolean forced = overlayEnv;
        // A non-null overlayEnv overrides the user preference in both directions.
        if (forced != null) {
            return forced;
        }
        return Prefs.overlay(this);
    }
}
