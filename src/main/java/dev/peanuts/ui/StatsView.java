/*
 * Shows a running game's live performance on a full-screen Android panel: frame rate, on-pace
 * share, frame time, 1% low, GPU, CPU, chip temperature, battery, RAM and run time. build() makes
 * the whole view tree from stored preferences and the screen size, choosing a bento, a simple or a
 * full layout, and it runs again whenever a setting changes. Two clocks feed the views. A 250 ms
 * Handler tick reads frame times and chip load, and on every eighth tick the slower system
 * figures. A Choreographer frame callback runs only while a number is easing or the graph is live.
 * The time of the last touch drives the dim and ember idle stages, and the popup field keeps at
 * most one explanation or control popup open over the panel.
 */
package dev.peanuts.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.Bridge;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ingame.BottomMenu;
import dev.peanuts.ingame.Look;
import dev.peanuts.overlay.FrameStats;
import dev.peanuts.overlay.Hud;
import dev.peanuts.overlay.SocTemp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntConsumer;

public final class StatsView extends FrameLayout {

    /**
     * Period of the tick runnable. Slow stats run every 8 ticks (2 s); chips and the Live dot
     * blink run every 4 ticks (1 s).
     */
    private static final long TICK_MS = 250;
    /** Minimum gap between two counting steps on the frame clock. */
    private static final long CLOCK_NS = 32_000_000L;
    /** Frames the on-pace share is taken over. */
    private static final int PACE_FRAMES = 150;
    /**
     * Capacity of the frames buffer handed to Bridge.frameTimes; the count it returns is clamped
     * to this, so reads past the array never happen.
     */
    private static final int WINDOW = 512;
    /**
     * Bars in the live graph. The long view draws BARS + 1 half-second buckets, which is 61 × 0.5
     * s, about the 30 s window.
     */
    private static final int BARS = 60;
    /** One binary gigabyte. */
    private static final float GIB = 1073741824f;

    /** Per-metric help: id, title, long text, short text. */
    private static final String[][] GUIDE = {
        {"fps", "FPS",
            "Frames each second. The pill under it sets the frame rate cap.",
            "Frames each second. The pill sets the cap."},
        {"pace", "On pace",
            "The share of the latest frames that came on time. 90 % or more feels smooth.",
            "Frames on time. 90 % or more feels smooth."},
        {"frame", "Frame",
            "How long one frame takes. 16.7 ms is 60 FPS; lower is faster.",
            "Time per frame. 16.7 ms is 60 FPS."},
        {"low", "1% low",
            "The frame rate of the slowest 1 % of frames. Close to the FPS means no stutter.",
            "Slowest 1 % of frames. Close to FPS: no stutter."},
        {"gpu", "GPU",
            "How busy the graphics chip is, its clock, and the video memory the game uses (VRAM).",
            "Graphics chip load, clock and VRAM."},
        {"cpu", "CPU",
            "The main cores' clock now and at most. CPU cap: how far the system lets them run.",
            "Main cores' clock. Cap: what the system allows."},
        {"soc", "Temp",
            "The chip's temperature. The ▲ number is the highest this run.",
            "Chip temperature; ▲ is this run's highest."},
        {"bat", "Power",
            "The battery's charge, or the power drawn in watts, and the time left.",
            "Charge or watts, and time left."},
        {"ram", "RAM",
            "The memory the game uses, and the phone's memory in use of all of it.",
            "Game memory, and the phone's in use."},
        {"run", "Time",
            "How long this game has been running.",
            "How long this game has run."},
    };

    /**
     * Main-thread handler that posts the tick; every view write in this class goes through it or
     * through the frame callback.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Read once from the system uiMode in the constructor; build() uses it to decide whether to
     * force a night configuration.
     */
    private final boolean night;
    /**
     * Scratch buffer refilled by frameStats() on each tick; the Graph reads frames into its own
     * buffers.
     */
    private final float[] frames = new float[WINDOW];
    /**
     * Source of GPU load and clock, CPU clocks and cap, and per-process memory readings.
     */
    private final DeviceStats device = new DeviceStats(new File("/"));
    /** Per-tile glyph views by id, so a health state can tint the icon. */
    private final Map<String, ImageView> tileIcons = new HashMap<>();
    /** Every tile view by id, so {@link #build()} can lay the shown subset out. */
    private final Map<String, View> tiles = new HashMap<>();
    /**
     * Ids of the parts to show. build() replaces any stored set other than the simple preset with
     * the full preset.
     */
    private Set<String> shown;
    /** Wide simple layout: the panel splits into rounded cards. */
    private boolean bento;

    /**
     * The panel body inside this view; the pixel shifter moves only this, leaving the sheet, dim
     * and ember in place.
     */
    private FrameLayout content;
    /**
     * dim is a black overlay whose alpha is the brightness veil, the dimmed level or 1; ember is
     * the small square left in stage 2; live is the blinking dot in the Live pill; thrDot is the
     * state pill's dot.
     */
    private View dim, ember, live, thrDot, sheet;
    /**
     * swallow is true from a waking ACTION_DOWN until its UP or CANCEL. frugal is switched by
     * chips() under heavy GPU load; it stops graph frame steps and number rolls.
     */
    private boolean sheetOpen, swallow, running, dark, black, shift, dimLabels, autoDim, autoOff, frugal;
    /**
     * elapsedRealtime of the last touch or popup action; burnIn() measures idle time from it.
     */
    private long touchedAt;
    /**
     * Set by sheet(); it hides the guide page and shows the sheet's list again.
     */
    private Runnable guideBack;
    /** Highest chip temperature seen this run, reset on a new run. */
    private int socPeak = Integer.MIN_VALUE;
    /**
     * Plug state from the previous battery read. A change resets the drain baseline and the
     * averaged current, and while charging the watts figure gets a "+" prefix.
     */
    private boolean wasCharging;
    /**
     * -1 until a GPU load reading arrives; reset by bind() on a new run.
     */
    private int gpuPeak = -1;
    /** Highest game memory seen this run, in bytes, reset on a new run. */
    private long ramPeak = -1;
    /** Shown cause; a new one is shown only once it was read twice in a row. */
    private int cause = -1, causeSeen = -2;
    /**
     * Share of on-time frames from 0 to 1, or NaN when frames are not fresh; state() also reads
     * it.
     */
    private float paceNow = Float.NaN;
    /**
     * Must be set before tileView() runs, since tile padding, text size and background depend on
     * it.
     */
    private boolean bigTiles;
    /** 0 on, 1 dimmed, 2 ember. */
    private int stage;
    /**
     * Every value view made by tileView() carries its caption TextView as its tag, so code can
     * reach the caption through getTag().
     */
    private TextView driver, target, thrText, vRun, vLow, capCaret, capUnit, buildTag;
    /**
     * The last tag given to buildTag(); kept even while no tag view exists, and compared by
     * content to skip repeated writes.
     */
    private CharSequence buildTagText;
    private TextView name, vCpu, vRam, vBat, modeText;
    /**
     * Each Num adds itself to nums when constructed, so the frame callback advances all of them.
     */
    private Num fps, gpu, pace, soc, watts, frame;
    private Meter mGpu, mCpu, mSoc, mBat, mRam;
    private Graph graph;
    private TextView graphNote;
    private ImageView paceIcon;

    /** Per-kind colours. */
    private int cFps, cMem, cBat, cSoc, cCpu, cGpu;

    /**
     * Palette filled by build(). iconTint() and the pace icon compare colours by value against
     * warnYellow and warnRed, so the per-kind colours must differ from those two.
     */
    private int warnYellow, warnRed, good, text, text2, tileBg, track, labelCol;
    /**
     * tile shows the game's first letter or cover; infoLine exists only in the bento layout and is
     * otherwise null.
     */
    private TextView tile, infoLine;
    /**
     * The one open popup scrim. While it is non-null, a second popup is refused and burnIn() does
     * not advance the idle stages.
     */
    private FrameLayout popup;
    private LinearLayout card;
    /**
     * Never null; bind() turns a null title into "".
     */
    private String gameName = "";
    private Bitmap cover;
    /**
     * Compared with SystemClock.elapsedRealtime() for the run clock and the pixel-shift orbit, so
     * callers pass a time on that clock.
     */
    private long startedAt;

    /**
     * busyRun counts consecutive reads that meet the frugal switch rule; stale counts consecutive
     * ticks whose frame tail did not change.
     */
    private int busyRun, stale;
    private float lastTail = Float.NaN;
    /**
     * batFrom and batFromAt are the battery percent and time that the drain per hour is measured
     * from.
     */
    private int batFrom = -1;
    private long batFromAt;
    /**
     * Exponential average of the battery current, weight 0.3 per read; NaN until the first real
     * reading or after a plug change.
     */
    private float ampsAvg = Float.NaN;
    /**
     * Last real thermal headroom; a NaN reading leaves it unchanged.
     */
    private float headroom = Float.NaN;
    /**
     * Result of GameStats.throttle, -1 before the first slow read; state() reads it.
     */
    private int thermal = -1;
    private int gpuBusy = -1;
    /**
     * Every Num of the current tree; build() clears it so the frame callback stops touching
     * discarded views.
     */
    private final List<Num> nums = new ArrayList<>();
    /**
     * True while clockCb is posted, so clock() never queues it twice.
     */
    private boolean clockPosted;
    /** Frame time of the last counting step. */
    private long clockAt;
    /**
     * Frame callback that steps the graph and the rolling numbers; it reposts itself only while
     * there is work, so it costs nothing when idle.
     */
    private final Choreographer.FrameCallback clockCb = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            // Cleared first so that the clock() call at the end can post the next frame.
            clockPosted = false;
            if (!running || !isAttachedToWindow()) return;
            // The graph counts as work only while graphRuns() holds and it is attached; in frugal
            // mode the tick steps it instead.
            boolean live = graphRuns() && graph.isAttachedToWindow();
            if (frameTimeNanos - clockAt >= CLOCK_NS) {
                clockAt = frameTimeNanos;
                if (live) graph.step(frameTimeNanos);
                // advance() returns true while that number is still easing, which keeps the
                // callback alive.
                for (Num n : nums) if (n.advance(frameTimeNanos)) live = true;
            } else {
                // Between steps a rolling number still keeps the clock going.
                for (Num n : nums) if (n.rolling) live = true;
            }
            // No reposting when nothing moves; the next Num.set() roll or graph.live(true) starts
            // the callback again through clock().
            if (live) clock();
        }
    };
    /**
     * The 250 ms poll; it reposts itself and is stopped by removeCallbacks in setRunning() and
     * onDetachedFromWindow().
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running || !isAttachedToWindow()) return;
            // In the ember stage no stats are read; only the ember blinks.
            if (stage < 2) {
                frameStats();
                // In frugal mode the graph takes a step at 4 Hz from here instead of from the
                // frame clock, and only in the awake stage.
                if (frugal && stage == 0 && graph.isAttachedToWindow()) graph.step(System.nanoTime());
                // ticks starts at 0, so the first tick after a start or rebuild reads the slow
                // stats at once.
                if (ticks % 8 == 0) slowStats();
                if (ticks % 4 == 0) {
                    chips();
                    // Toggles the Live dot between alpha 0.35 and 1 each second.
                    live.setAlpha(live.getAlpha() > 0.6f ? 0.35f : 1f);
                }
            } else if (ticks % 4 == 0) {
                ember.setAlpha(ember.getAlpha() > 0.6f ? 0.3f : 1f);
            }
            // Runs on every tick, even in the ember stage, so the idle timers and pixel shift keep
            // going.
            burnIn();
            ticks++;
            ui.postDelayed(this, TICK_MS);
        }
    };

    public StatsView(Context context) {
        super(context);
        // The night flag comes from the system configuration and is read only here.
        night = (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Children may draw past this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        build();
    }

    /** Builds the whole tree from scratch. */
    private void build() {
        // c may be replaced below by a night-configured context, and every view in the tree is
        // made with that context.
        Context c = getContext();
        // Anything but the simple preset shows the full preset.
        shown = StatsConfig.parse(PeanutsPrefs.statsShown(c));
        String manual = StatsConfig.match(shown);
        // Any stored set that does not match the simple preset shows as the full preset.
        if (!manual.equals("simple")) shown = StatsConfig.preset("full");
        black = PeanutsPrefs.statsGuard(c, "black");
        shift = PeanutsPrefs.statsGuard(c, "shift");
        dimLabels = false;
        autoDim = PeanutsPrefs.statsGuard(c, "auto_dim");
        autoOff = false;
        dark = true;
        // When the system is not in night mode, a copy of the configuration with the night bit set
        // gives a context whose resources resolve their night variants.
        if (!night) {
            // A light system theme still gets the dark panel.
            Configuration force = new Configuration(c.getResources().getConfiguration());
            force.uiMode = (force.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | Configuration.UI_MODE_NIGHT_YES;
            c = c.createConfigurationContext(force);
            Themes.apply(c);
        }
        // Captured before the teardown so the tick can be restarted for the new views at the end.
        boolean wasRunning = running;
        if (graph != null) graph.live(false);
        // Old Num objects are dropped with the old views; nums is refilled as the new Nums are
        // made.
        nums.clear();
        removeAllViews();
        tileIcons.clear();
        paceIcon = null;
        infoLine = null;
        popup = null;
        tiles.clear();
        // The state pill is made hidden, so cause is reset to let the next state() read show at
        // once.
        cause = -1; causeSeen = -2;
        warnYellow = dark ? 0xFFFF9F1A : 0xFFB25E00;
        warnRed    = dark ? 0xFFFF5A4E : 0xFFC62828;
        good       = dark ? 0xFF4CAF50 : 0xFF2E7D32;
        text       = 0xFFE8EAED;
        text2      = 0xFFB0B3B8;
        tileBg     = 0xFF2D2E31;
        track      = 0xFF3A3B3E;
        // With dimLabels, captions are mixed 35 % toward a dark colour.
        labelCol   = dimLabels ? blend(text2, 0xFF202124, 0.35f) : text2;
        cFps  = tone(0xFF7FD4FF);
        cMem = 0xFFFFD54F;
        cBat = 0xFFFFD54F;
        cSoc = 0xFFFFD54F;
        cCpu = 0xFFFFD54F;
        cGpu = 0xFFFFD54F;
        setBackgroundColor(black ? 0xFF000000 : 0xFF151618);

        // Layout follows the current screen size.
        Configuration sizeConfig = c.getResources().getConfiguration();
        // Compact when narrower than 600 dp or not clearly landscape. For example, 800 × 700 dp is
        // compact because 800 < 700 × 1.25 = 875.
        boolean compact = sizeConfig.screenWidthDp < 600
            || sizeConfig.screenWidthDp < sizeConfig.screenHeightDp * 1.25f;
        boolean simplePreset = StatsConfig.match(shown).equals("simple");
        // The simple preset splits by width: 720 dp gives the bento layout, 400 dp gives the
        // stacked "wide" one. The full preset sets neither flag.
        boolean wideBento = simplePreset && sizeConfig.screenWidthDp >= 480;
        boolean wide = simplePreset && !wideBento;
        bento = wideBento;
        // Set before any tileView() call, which reads it.
        bigTiles = simplePreset;
        int pad = PUi.dp(c, compact ? 16 : 24);
        content = new FrameLayout(c);
        content.setPadding(pad, pad, pad, pad);
        content.setClipChildren(false);
        content.setClipToPadding(false);

        card = PUi.card(c);
        card.setBackground(PUi.round(0xFF202124, PUi.dp(c, 20), 0xFF2A2B2E, PUi.dp(c, 1)));

        // Header tile size in dp: 88 in bento, 96 in the stacked simple layout, 44 in the full
        // layout.
        tile = PUi.tile(c, "?", wideBento ? 88 : wide ? 96 : 44);
        name = PUi.text(c, "", wide ? 20 : 17, R.color.bn_text, 500);
        name.setTextColor(text);
        if (simplePreset) name.setMaxLines(2); else name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);

        // Pill row under the game name: Live, driver and state pills, plus the info line in bento.
        LinearLayout thumb = PUi.row(c);
        // The Live pill opens the console mode picker.
        LinearLayout livePill = pill(c, live = dot(c, good), "Live");
        modeText = (TextView) livePill.getChildAt(1);
        livePill.setOnClickListener(v -> openControl(v, true));
        thumb.addView(livePill);
        driver = pillText(c, "");
        LinearLayout driverPill = pill(c, null, null);
        driverPill.addView(driver);
        thumb.addView(driverPill, gapLeft(c, 6));
        // The state pill stays hidden until state() reads a cause.
        LinearLayout statePill = pill(c, thrDot = dot(c, good), "");
        thrText = (TextView) statePill.getChildAt(1);
        statePill.setVisibility(GONE);
        thumb.addView(statePill, gapLeft(c, 6));
        // slowStats() and state() also check "pills" before showing these pills again.
        if (!shown.contains("pills")) { driverPill.setVisibility(GONE); statePill.setVisibility(GONE); }

        ImageView settings = PUi.iconButton(c, R.drawable.ic_settings, "Stats settings",
            PUi.Kind.QUIET, v -> { Haptics.play(v, Haptics.Word.TICK); openSheet(true); });
        Drawable gear = Look.icon(c, "settings", Look.Ink.MENU);
        // Without a themed icon, the stock drawable is tinted with the text colour.
        if (gear != null) settings.setImageDrawable(gear); else settings.setColorFilter(text);
        settings.setAlpha(0.8f);

        // The fps number and the cap pill under it both open the frame rate cap picker.
        LinearLayout metrics = PUi.row(c);
        metrics.setGravity(simplePreset ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM);

        // Size of the fps number in dp for bento, stacked simple and full layouts.
        int big = wideBento ? 72 : wide ? 100 : 52;
        TextView fpsView = PUi.text(c, "--", big, R.color.bn_accent, 500);
        // Re-set in dp units, which the system font scale does not enlarge.
        fpsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, big);
        fpsView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        fpsView.setIncludeFontPadding(false);
        // A change under 2 fps is written at once instead of rolled.
        fps = new Num(fpsView, f -> String.format(Locale.ROOT, "%.0f", f), "--", 2f);
        metrics.addView(fpsView);
        fpsView.setOnClickListener(v -> openControl(v, false));
        fpsView.setOnLongClickListener(v -> { explain(v, "fps"); return true; });

        LinearLayout capPill = pill(c, null, null);
        capPill.setGravity(Gravity.CENTER_VERTICAL);
        capPill.setPadding(PUi.dp(c, 10), PUi.dp(c, 4), PUi.dp(c, 10), PUi.dp(c, 4));
        target = PUi.text(c, "", 15, R.color.bn_text_2, 400);
        target.setTextColor(text2);
        target.setTypeface(Typeface.DEFAULT);
        // The caption colour replaces the text2 colour set two lines above.
        target.setTextColor(labelCol);
        target.setIncludeFontPadding(false);
        capPill.addView(target);
        capUnit = label(c, "FPS");
        if (simplePreset) capUnit.setTextSize(12);
        capPill.addView(capUnit, gapLeft(c, 6));
        capCaret = pillText(c, "▾");
        // The caret shows only when a GameControls host exists; frameStats() checks this again on
        // every tick.
        capCaret.setVisibility(GameControls.host() != null ? VISIBLE : GONE);
        capPill.addView(capCaret, gapLeft(c, 6));
        capPill.setOnClickListener(v -> openControl(v, false));

        TextView paceView = PUi.text(c, "", 20, R.color.bn_text, 500);
        paceView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paceView.setIncludeFontPadding(false);
        // NaN shows the em dash; changes under 3 points are written at once.
        pace = new Num(paceView, f -> Math.round(f) + "%", "—", 3f);
        paceView.setOnLongClickListener(v -> { explain(v, "pace"); return true; });

        LinearLayout fpsBox = column(c);
        // Bento fps card: cap pill on top, weighted spacers that centre the number, and the pace
        // row at the bottom.
        if (wideBento) {
            fpsBox.setGravity(Gravity.CENTER_HORIZONTAL);
            fpsBox.addView(capPill, PUi.wrap());
            fpsBox.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f));
            TextView fpsUnit = label(c, "FPS");
            fpsUnit.setTextSize(12);
            LinearLayout.LayoutParams unitP = gapLeft(c, 6);
            unitP.bottomMargin = PUi.dp(c, 8);
            metrics.addView(fpsUnit, unitP);
            fpsBox.addView(metrics, PUi.wrap());
            fpsBox.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f));
            LinearLayout paceRow = PUi.row(c);
            // The gauge icon is optional; the pace figure gets a left gap only when the icon is
            // there.
            Drawable gauge = Icons.get(c, "gauge", Icons.Ink.MENU);
            if (gauge != null) {
                paceIcon = new ImageView(c);
                paceIcon.setImageDrawable(gauge.mutate());
                paceRow.addView(paceIcon, new LinearLayout.LayoutParams(PUi.dp(c, 18), PUi.dp(c, 18)));
            }
            paceView.setTextSize(18);
            paceRow.addView(paceView, paceRow.getChildCount() > 0 ? gapLeft(c, 6) : PUi.wrap());
            paceRow.addView(label(c, "On pace"), gapLeft(c, 6));
            fpsBox.addView(paceRow, PUi.wrap());
        } else if (simplePreset) {
            fpsBox.setGravity(Gravity.CENTER_HORIZONTAL);
            fpsBox.addView(metrics);
            PUi.add(fpsBox, capPill, 8, PUi.wrap());
        } else {
            fpsBox.addView(metrics, PUi.wrap());
            PUi.add(fpsBox, capPill, 6, PUi.wrap());
        }

        // In the simple preset the pace figure sits beside the fps number.
        LinearLayout paceBox = null;
        // In the simple preset the pace column joins the metrics row and paceBox becomes null;
        // otherwise it stays for the full layout's stats pane.
        if (shown.contains("pace")) {
            paceBox = column(c);
                paceBox.setGravity(simplePreset ? Gravity.END : Gravity.START);
                if (!simplePreset) paceView.setTextSize(16);
                paceBox.addView(paceView, PUi.wrap());
                PUi.add(paceBox, label(c, "On pace"), 3, PUi.wrap());
                LinearLayout.LayoutParams slot =
                    gapLeft(c, 20);
                slot.bottomMargin = PUi.dp(c, 12);
                if (simplePreset) {
                    metrics.addView(paceBox, slot);
                    paceBox = null;
                }
        }

        graph = new Graph(c);
        // A stored false for the live graph means the 30 s view.
        graph.longView = !PeanutsPrefs.statsGraphLive(c);
        LinearLayout graphBox = null;
        // graphNote is written by frameStats() on every tick, so it must exist even when the graph
        // is hidden.
        if (shown.contains("graph")) {
            graphBox = column(c);
            graphBox.addView(graph, new LinearLayout.LayoutParams(-1, PUi.dp(c, 66)));
            graphNote = PUi.text(c, "", 11, R.color.bn_text_2, 400);
            graphNote.setSingleLine(true);
            graphNote.setTextColor(labelCol);
            PUi.add(graphBox, graphNote, 3, PUi.wrap());
            // A tap on the graph switches its span.
                graphBox.setOnClickListener(v -> {
                    Haptics.play(v, Haptics.Word.TICK);
                    graph.toggle(); frameStats();
                });
                graphBox.setContentDescription(
                    "Frame-time graph. Tap to switch between Live and Last 30 s.");
        } else graphNote = new TextView(c);  // detached sink for frameStats()'s note write

        mGpu = new Meter(c);
        mCpu = new Meter(c);
        mSoc = new Meter(c);
        mBat = new Meter(c);
        mRam = new Meter(c);
        // Frame time in ms with one decimal; changes under 1 ms are written at once.
        frame = new Num(tileView(c, "frame", "Frame", cFps, null),
            f -> unit(String.format(Locale.ROOT, "%.1f", f), " ms"), "—", 1f);
        vLow = tileView(c, "low", "1% low", cFps, null);
        // The GPU clock is read when the value is formatted, so each rolled step shows the current
        // MHz, with "/<max>" as the CPU tile has it. Changes under 5 points are written at once.
        gpu = new Num(tileView(c, "gpu", "GPU", cGpu, mGpu), f -> {
            int m = device.gpuMhz(), max = device.gpuMaxMhz();
            return unit(Math.round(f) + "%", m > 0 ? " " + m + (max > 0 ? "/" + max : "") + "MHz" : "");
        }, "—", 5f);
        vCpu = tileView(c, "cpu", "CPU", cCpu, mCpu);
        // Temperature in whole degrees; changes under 2° are written at once.
        soc = new Num(tileView(c, "soc", "Temp", cSoc, mSoc), f -> Math.round(f) + "°", "—", 2f);
        vBat = tileView(c, "bat", "Battery", cBat, mBat);
        // Shares the Battery tile's value view with the percent text. battery() either rolls a
        // wattage here or writes a percent through clear(). Changes under 0.5 W are written at
        // once.
        watts = new Num(vBat, f -> unit((wasCharging ? "+" : "") + String.format(Locale.ROOT, "%.1f", f), "W"), "—", 0.5f);
        vRam = tileView(c, "ram", "Game RAM", cMem, mRam);
        // The run tile keeps an invisible meter so its height matches the others.
        Meter runMeter = new Meter(c);
        vRun = tileView(c, "run", "This run", PUi.col(c, R.color.bn_banana), runMeter);
        runMeter.setVisibility(INVISIBLE);

        // Tile ids in display order; the device flags let StatsConfig leave out tiles the hardware
        // cannot feed.
        List<String> order = StatsConfig.tiles(shown, device.hasGpu(), device.cpuKHz() > 0);
        List<String> gridOrder = new ArrayList<>(order);
        if (!simplePreset) { gridOrder.remove("frame"); gridOrder.remove("low"); }  // the full layout carries them beside the graph
        LinearLayout grid = column(c);
        // Rows are cut from the list; for example 5 tiles at 2 per row give rows of 2, 2 and 1.
        int perRow = simplePreset ? 2 : 3;
        int gap = PUi.dp(c, simplePreset ? 8 : 7);
        List<List<String>> rowsOfTiles = new ArrayList<>();
        for (int i = 0; i < gridOrder.size(); i += perRow)
            rowsOfTiles.add(gridOrder.subList(i, Math.min(gridOrder.size(), i + perRow)));
        for (List<String> row : rowsOfTiles) {
            LinearLayout rowView = PUi.row(c);
            rowView.setGravity(Gravity.FILL_VERTICAL);
            for (int i = 0; i < row.size(); i++) {
                LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, -1, 1f);
                if (i > 0) p.leftMargin = gap;
                rowView.addView(tiles.get(row.get(i)), p);
            }
            // Short last row: cells keep the width of a full row.
            if (row.size() < perRow) rowView.setWeightSum(perRow);
            LinearLayout.LayoutParams rowP =
                PUi.fill();
            // A top margin only from the second row on, so the first row is flush with the grid's
            // top.
            if (grid.getChildCount() > 0) rowP.topMargin = gap;
            grid.addView(rowView, rowP);
        }

        // In the non-bento layouts the card itself is the shell.
        LinearLayout shell = card;
        if (wideBento) {
            // Bento: a header card on top; below it the fps card beside a two-column tile grid.
            int cardGap = PUi.dp(c, 10);
            shell = column(c);
            LinearLayout gaugePair = PUi.row(c);
            // The fps card and the stats column split the width 38 : 62 after the gap.
            LinearLayout side = bentoCard(c, black, 0xFF202124);
            side.addView(fpsBox, new LinearLayout.LayoutParams(-1, -1));
            gaugePair.addView(side, new LinearLayout.LayoutParams(0, -1, 38f));
            LinearLayout head = bentoCard(c, black, 0xFF202124);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(tile);
            LinearLayout headText = column(c);
            headText.addView(name);
            thumb.setGravity(Gravity.CENTER_VERTICAL);
            // Holds the driver name and, once a cause is known, the state text; chips() writes it.
            infoLine = label(c, "");
            infoLine.setSingleLine(true);
            infoLine.setEllipsize(TextUtils.TruncateAt.END);
            thumb.addView(infoLine, gapLeft(c, 10));
            PUi.add(headText, thumb, 4);
            LinearLayout.LayoutParams headP =
                PUi.weight();
            headP.leftMargin = PUi.dp(c, 12);
            head.addView(headText, headP);
            head.addView(settings, new LinearLayout.LayoutParams(
                PUi.dp(c, 36), PUi.dp(c, 36)));
            LinearLayout statsSide = column(c);
            LinearLayout innerRow = null;
            // Uses the full order, including frame and low, two per row; each row takes an equal
            // share of the height. An odd count leaves the last card at half width.
            for (int i = 0; i < order.size(); i++) {
                View cell = tiles.get(order.get(i));
                // A view can have one parent, so each tile is first taken out of the grid rows
                // built above.
                if (cell.getParent() != null) ((ViewGroup) cell.getParent()).removeView(cell);
                cell.setBackground(bentoBack(c, black, 0xFF202124));
                // Only the bat, ram, run and soc tiles are reshaped; others keep the plain tile
                // layout.
                bentoTile(c, order.get(i), (LinearLayout) cell);
                if (i % 2 == 0) {
                    innerRow = PUi.row(c);
                    LinearLayout.LayoutParams inP =
                        new LinearLayout.LayoutParams(-1, 0, 1f);
                    if (i > 0) inP.topMargin = cardGap;
                    statsSide.addView(innerRow, inP);
                }
                LinearLayout.LayoutParams cp =
                    new LinearLayout.LayoutParams(0, -1, 1f);
                if (i % 2 > 0) cp.leftMargin = cardGap;
                innerRow.addView(cell, cp);
            }
            LinearLayout.LayoutParams statsP =
                new LinearLayout.LayoutParams(0, -1, 62f);
            statsP.leftMargin = cardGap;
            gaugePair.addView(statsSide, statsP);
            // Header weight 0.5 against 1 for the body, so the header gets a third of the height.
            shell.addView(head, new LinearLayout.LayoutParams(-1, 0, 0.5f));
            LinearLayout.LayoutParams pairP = new LinearLayout.LayoutParams(-1, 0, 1f);
            pairP.topMargin = cardGap;
            shell.addView(gaugePair, pairP);
        } else {
            LinearLayout intro = PUi.row(c);
            intro.addView(tile);

            LinearLayout textColumn = column(c);
            textColumn.setPadding(PUi.dp(c, wide ? 16 : 12), 0, PUi.dp(c, 6), 0);
            textColumn.addView(name);
            PUi.add(textColumn, thumb, wide ? 8 : 5);
            intro.addView(textColumn, PUi.weight());

            LinearLayout.LayoutParams settingsP = new LinearLayout.LayoutParams(
                PUi.dp(c, 36), PUi.dp(c, 36));
            settingsP.gravity = Gravity.TOP;
            intro.addView(settings, settingsP);
            card.addView(intro);

            // Stacked simple layout: header, fps block, optional graph, then the tile grid.
            if (simplePreset) {
                // Simple preset: header / fps / graph / tile grid, stacked.
                PUi.add(card, fpsBox, 18);
                if (graphBox != null) PUi.add(card, graphBox, 10);
                if (grid.getChildCount() > 0) PUi.add(card, grid, 18);
            } else {
                // Full preset: header / [fps beside graph and the frame figures] / tile grid.
                LinearLayout middle = PUi.row(c);
                LinearLayout.LayoutParams copyColP =
                    PUi.wrap();
                copyColP.gravity = Gravity.CENTER_VERTICAL;
                middle.addView(fpsBox, copyColP);
                LinearLayout graphPane = column(c);
                if (graphBox != null) {
                    graph.setMinimumHeight(PUi.dp(c, 66));
                    LinearLayout.LayoutParams graphSlot =
                        new LinearLayout.LayoutParams(-1, 0, 1f);
                    graph.setLayoutParams(graphSlot);
                    graphPane.addView(graphBox, new LinearLayout.LayoutParams(-1, 0, 1f));
                }
                LinearLayout statsPane = PUi.row(c);
                // Null entries are skipped, so only the shown pace, frame and low figures share
                // the row equally.
                View[] simple = {
                    paceBox,
                    shown.contains("frame") ? tiles.get("frame") : null,
                    shown.contains("low") ? tiles.get("low") : null,
                };
                for (View leaf : simple) if (leaf != null)
                    statsPane.addView(leaf, new LinearLayout.LayoutParams(0, -2, 1f));
                if (statsPane.getChildCount() > 0) {
                    // A 6 dp gap only when the graph sits above.
                    PUi.add(graphPane, statsPane, graphBox != null ? 6 : 0);
                }
                LinearLayout.LayoutParams bodySlot =
                    PUi.weight();
                bodySlot.leftMargin = PUi.dp(c, 16);
                // The graph pane fills the middle row's height, and its weighted graph takes what
                // the stats row leaves.
                bodySlot.height = -1;
                middle.addView(graphPane, bodySlot);
                LinearLayout.LayoutParams bodyP =
                    new LinearLayout.LayoutParams(-1, 0, 1f);
                bodyP.topMargin = PUi.dp(c, 14);
                card.addView(middle, bodyP);
                // Hairline over the tile grid.
                if (grid.getChildCount() > 0) {
                View hair = new View(c);
                hair.setBackgroundColor(0xFF2A2B2E);
                PUi.add(card, hair, 14,

                    new LinearLayout.LayoutParams(-1, PUi.dp(c, 1)));
                PUi.add(card, grid, 10);
                }
            }
        }
        if (simplePreset && !wideBento) card.setGravity(Gravity.CENTER_VERTICAL);

        // The shell is capped at 560 dp wide (640 dp when not compact) and centred, and fills the
        // height.
        content.addView(new Capped(c, PUi.dp(c, compact ? 560 : 640), shell, true),
            new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        addView(content, new FrameLayout.LayoutParams(-1, -1));
        if (BottomMenu.on(getContext()))
            content.addView(BottomMenu.grip(getContext()));

        // Rebuilt each time, but sheetOpen survives, so a setting changed from the open sheet
        // leaves the new sheet open.
        sheet = sheet(c);
        sheet.setVisibility(sheetOpen ? VISIBLE : GONE);
        addView(sheet, new FrameLayout.LayoutParams(-1, -1));

        dim = new View(c);
        dim.setBackgroundColor(0xFF000000);
        // The alpha follows the current stage, so a rebuild during dim or ember keeps the screen
        // as it was.
        dim.setAlpha(stage == 0 ? veil() : stage == 1 ? dimAlpha() : 1f);
        dim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(dim, new FrameLayout.LayoutParams(-1, -1));

        ember = new View(c);
        ember.setBackground(PUi.round(0xFF5A4A2A, PUi.dp(c, 3), 0, 0));
        ember.setVisibility(stage == 2 ? VISIBLE : GONE);
        addView(ember, new FrameLayout.LayoutParams(PUi.dp(c, 6), PUi.dp(c, 6)));

        // Fills the new header from the stored name and cover.
        bindHeader();
        // Reset so the new tree's first frameStats() does not count toward staleness.
        lastTail = Float.NaN;
        // Restarts the tick with ticks at 0 so the new views get every reading, slow stats
        // included, on the first tick.
        if (wasRunning) {
            graph.live(graphRuns());
            ui.removeCallbacks(tick);
            ticks = 0;
            ui.post(tick);
        }
    }

    /** {@code null} hides the tag. */
    public void buildTag(CharSequence tag) {
        // Equal content, or both null, changes nothing; the comparison is by characters, not by
        // reference.
        if (tag == null ? buildTagText == null
                : buildTagText != null && tag.toString().contentEquals(buildTagText)) return;
        buildTagText = tag;
        if (buildTag != null) {
            buildTag.setText(tag);
            buildTag.setVisibility(tag == null ? GONE : VISIBLE);
        }
    }

    /** Game identity for the panel; a new start time resets the run's peaks. */
    public void bind(String title, Bitmap icon, long runStart) {
        // A null title becomes "", which bindHeader() shows as "?".
        gameName = title != null ? title : "";
        cover = icon;
        bindHeader();
        // Passing the same start time keeps the peaks and battery baseline; only a different start
        // begins a new run.
        if (runStart != startedAt) {
            startedAt = runStart;
            batFrom = -1;
            ampsAvg = Float.NaN;
            socPeak = Integer.MIN_VALUE;
            gpuPeak = -1;
            ramPeak = -1;
        }
    }

    private void bindHeader() {
        name.setText(gameName);
        // The first letter stands in until a cover is set.
        String trimmed = gameName.trim();
        // offsetByCodePoints keeps a surrogate pair whole, so a title starting with a character
        // outside the basic plane still shows that whole character.
        tile.setText(trimmed.isEmpty() ? "?" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1))
            .toUpperCase(Locale.ROOT));
        // The tile icon is cleared first, so the letter shows again when there is no cover.
        PUi.tileIcon(tile, null);
        if (cover != null) PUi.tileIcon(tile, cover);
    }

    public void icon(Bitmap scanned) {
        // A null scan keeps the current cover.
        if (scanned != null) {
            cover = scanned;
            Motion.cover(tile, scanned);
        }
    }

    public void setRunning(boolean on) {
        // Repeated calls with the same value do nothing, so a running tick is never doubled.
        if (on == running) return;
        running = on;
        ui.removeCallbacks(tick);
        if (on) {
            // Starting counts as activity, so the idle timer begins fresh and wake() lifts any
            // dim.
            touchedAt = SystemClock.elapsedRealtime();
            wake();
            ticks = 0;
            ui.post(tick);
        }
        // On stop this does not post; clockCb ends on its own because it checks running.
        graph.live(graphRuns());
    }

    @Override protected void onDetachedFromWindow() {
        // Nothing posts while detached; clockPosted is cleared so clock() can post again after
        // reattaching.
        ui.removeCallbacks(tick);
        if (clockPosted) { clockPosted = false; Choreographer.getInstance().removeFrameCallback(clockCb); }
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the tick after a reattach; onDetachedFromWindow() removed it.
        if (running) {
            ui.removeCallbacks(tick);
            ui.post(tick);
            graph.live(graphRuns());
        }
    }

    /**
     * A touch marks activity. On a dimmed panel the first touch only wakes it and is
     * swallowed up to its release.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Later events of a swallowed gesture are taken from the children, so a waking tap never
        // reaches a button.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return swallow;
        touchedAt = SystemClock.elapsedRealtime();
        // While awake, children get the touch normally; only the activity time is updated.
        if (stage == 0) return false;
        wake();
        swallow = true;
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (swallow) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) swallow = false;
            return true;
        }
        // Consuming ACTION_DOWN makes the rest of the gesture come to this view.
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
    }

    private void wake() {
        // Already awake: nothing to undo.
        if (stage == 0) return;
        stage = 0;
        graph.live(graphRuns());
        ember.setVisibility(GONE);
        // Back to the brightness veil in 180 ms, or instantly when motion is off.
        dim.animate().alpha(veil()).setDuration(Motion.on() ? 180 : 0).start();
        // Refreshes the frame figures at once instead of waiting for the next tick.
        frameStats();
    }

    private float dimAlpha() {
        // The dimmed level is never lighter than the veil: brightness 50 % gives veil 0.5, so dim
        // is 0.65; brightness 30 % gives veil 0.7, which stays 0.7.
        return Math.max(veil(), dark ? 0.65f : 0.55f);
    }

    /** Dim alpha for the chosen brightness. */
    private float veil() {
        // Brightness 100 gives alpha 0 and brightness 30 gives 0.7.
        return 1f - PeanutsPrefs.statsBrightness(getContext()) / 100f;
    }

    /**
     * The graph steps on the frame clock only while running, awake and not in frugal mode.
     */
    private boolean graphRuns() { return running && stage == 0 && !frugal; }

    /** Posts one frame callback, if none is pending. */
    private void clock() {
        // Also refuses when stopped or detached, so a Num.set() then cannot start the clock.
        if (clockPosted || !running || !isAttachedToWindow()) return;
        clockPosted = true;
        Choreographer.getInstance().postFrameCallback(clockCb);
    }

    private void frameStats() {
        int n = 0;
        // Without the native library n stays 0, so every frame figure shows its placeholder.
        try { n = Math.min(Bridge.frameTimes(frames), WINDOW); } catch (UnsatisfiedLinkError ignored) {}

        // The same last two frames read again and again means the source went still.
        float tail = n > 0 ? frames[n - 1] + frames[Math.max(0, n - 2)] * 7f : Float.NaN;
        stale = tail == lastTail ? stale + 1 : 0;
        lastTail = tail;
        boolean fresh = n > 0 && stale < 4;
        float rate = fresh ? GameStats.fps(frames, n) : Float.NaN;
        // The median needs at least 10 frames; below that frameMs is NaN until an aim replaces it.
        float frameMs = n >= 10 ? FrameStats.median(frames, n) : Float.NaN;

        GameControls.Host host = GameControls.host();
        int capRunning = host != null ? host.capRunning() : -1;
        boolean live = host != null && capRunning != -1;
        // The aim comes from the running cap when the host reports one, otherwise from the median
        // alone. A positive aim replaces the median with its exact frame time, for example aim 60
        // gives 16.67 ms.
        int aim = GameStats.aim(live ? host.capRate(capRunning) : 0, frameMs);
        if (aim > 0) frameMs = 1000f / aim;
        fps.set(rate);
        // Cap label when a cap is running, "/aim" when only an aim is known, otherwise empty.
        target.setText(live ? capText(host) : aim > 0 ? "/" + aim : "");
        // capText() carries its own unit, so the separate unit is hidden then.
        capUnit.setVisibility(live ? GONE : VISIBLE);
        capCaret.setVisibility(host != null ? VISIBLE : GONE);

        // The share of recent frames meeting frameMs, over PACE_FRAMES frames.
        paceNow = fresh ? GameStats.onPace(frames, n, PACE_FRAMES, frameMs) : Float.NaN;
        pace.set(paceNow * 100f);
        // 0.9 or more is good, 0.75 or more yellow, below that red; for example 0.8 shows yellow.
        pace.view.setTextColor(Float.isNaN(paceNow) ? text2
            : paceNow >= 0.9f ? good : paceNow >= 0.75f ? warnYellow : warnRed);
        // The gauge icon takes only the warning tints; any other colour clears it.
        if (paceIcon != null) {
            int tint = pace.view.getCurrentTextColor();
            if (tint == warnYellow || tint == warnRed) paceIcon.setColorFilter(tint);
            else paceIcon.clearColorFilter();
        }
        // The frame tile comes from the mean rate, not the median: 50 fps shows 20.0 ms.
        float frameTime = Float.isNaN(rate) ? Float.NaN : 1000f / rate;
        frame.set(frameTime);
        // Tinted by how far the frame time misses the aim; plain text when either is unknown.
        frame.view.setTextColor(!Float.isNaN(frameTime) && !Float.isNaN(frameMs)
            ? warn(FrameStats.level(frameTime, frameMs)) : text);
        float low = fresh ? FrameStats.onePercentLowFps(frames, n) : Float.NaN;
        vLow.setText(Float.isNaN(low)
            ? "—" : String.format(Locale.ROOT, "%.0f", low));
        vRun.setText(GameStats.clock(SystemClock.elapsedRealtime() - startedAt));
        // The graph gets the 1 % low as a frame time: a 40 fps low gives a 25 ms line.
        graph.aim(frameMs, !Float.isNaN(low) ? 1000f / low : Float.NaN);
        if (graph.longView) graphNote.setText("Last 30 s");
        else {
            // In the live view the note says "Waiting for frames" until any frame has been read.
            int visible = Math.min(BARS, n);
            graphNote.setText(visible == 0 ? "Waiting for frames"
                : "Live");
        }
    }

    /**
     * Counts ticks since the last start or rebuild; the modulo checks in tick and burnIn() use it.
     */
    private int ticks;
    private void chips() {
        gpuBusy = device.gpuBusy();
        // Frugal mode turns on after two reads at 85 % GPU or more, off after two below 75 %.
        busyRun = frugal ? (gpuBusy >= 0 && gpuBusy < 75 ? busyRun + 1 : 0)
            : (gpuBusy >= 85 ? busyRun + 1 : 0);
        // graph.live() restarts the frame clock when leaving frugal mode.
        if (busyRun >= 2) { frugal = !frugal; busyRun = 0; graph.live(graphRuns()); }
        gpu.set(gpuBusy < 0 ? Float.NaN : gpuBusy);
        // 95 % or more turns the number and meter yellow.
        gpu.view.setTextColor(gpuBusy >= 95 ? warnYellow : text);
        if (gpuBusy > gpuPeak) gpuPeak = gpuBusy;
        mGpu.set(gpuBusy < 0 ? 0f : gpuBusy / 100f, gpuBusy >= 95 ? warnYellow : cGpu);
        // A negative peak hides the meter's tick.
        mGpu.peak(gpuPeak < 0 ? -1f : gpuPeak / 100f);
        long cpu = device.cpuKHz(), cpuMax = device.cpuMaxKHz();
        float capRate = device.cpuCap();
        // kHz to GHz: 2,400,000 kHz shows "2.4", with "/3.2GHz" when the maximum is 3,200,000 kHz.
        vCpu.setText(cpu <= 0 ? "—" : unit(String.format(Locale.ROOT, "%.1f", cpu / 1e6f),
            cpuMax > 0 ? String.format(Locale.ROOT, "/%.1fGHz", cpuMax / 1e6f) : "GHz"));
        ((TextView) vCpu.getTag()).setText(
            Float.isNaN(capRate) || capRate >= 0.99f ? "CPU"
                : "CPU cap " + Math.round(capRate * 100f) + "%");
        mCpu.set(cpu > 0 && cpuMax > 0 ? (float) cpu / cpuMax : 0f, cCpu);
        int mode = Bridge.opModeSafe();
        // 1 is docked and 0 handheld; any other mode shows "Live". The caret appears only when the
        // host reports a console mode of 0 or more.
        modeText.setText((mode == 1 ? "Docked" : mode == 0 ? "Handheld" : "Live")
            + (GameControls.host() != null
                && GameControls.host().consoleMode() >= 0 ? " ▾" : ""));
        state();
        // The info line adds the state text only once a cause has been set.
        if (infoLine != null) infoLine.setText(
            cause >= 0 ? PUi.joined(driver.getText(), thrText.getText()) : driver.getText());
    }

    /** State pill; a new cause shows only once it was read twice in a row. */
    private void state() {
        // The first reading after a reset shows at once. Otherwise, with cause 0, a first read of
        // 2 only records causeSeen; a second read of 2 on the next call sets cause to 2.
        int read = GameStats.cause(thermal, gpuBusy, paceNow);
        boolean settled = read == causeSeen;
        causeSeen = read;
        if (read == cause || (!settled && cause != -1)) return;
        cause = read;
        ((View) thrText.getParent()).setVisibility(
            read >= 0 && shown.contains("pills") ? VISIBLE : GONE);
        if (read < 0) return;
        thrText.setText(read == 0 ? "Cool" : read == 1 ? "Warm"
            : read == 2 ? "Throttling" : "GPU-bound");
        // Cool is green, Throttling red, and Warm and GPU-bound yellow.
        int hue = read == 0 ? good : read == 2
            ? warnRed : warnYellow;
        thrDot.setBackground(PUi.round(
            hue, PUi.dp(getContext(), 3), 0, 0));
    }

    /** The slow lane: driver pill, thermal state, chip temperature, battery and RAM. */
    private void slowStats() {
        Context c = getContext();
        String drv = Hud.driverName();
        driver.setText(drv != null ? drv : "");
        ((View) driver.getParent()).setVisibility(drv != null && shown.contains("pills") ? VISIBLE : GONE);
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        int status = pm != null ? pm.getCurrentThermalStatus() : -1;
        // Only real values replace the stored headroom.
        float hr = pm != null ? pm.getThermalHeadroom(10) : Float.NaN;
        if (!Float.isNaN(hr)) headroom = hr;
        // The last known headroom is passed even when this read returned none.
        thermal = GameStats.throttle(status, headroom, Float.NaN);

        // Integer.MIN_VALUE means no temperature reading; the peak then stays as it was.
        int tSoc = SocTemp.celsius();
        if (tSoc != Integer.MIN_VALUE && (socPeak == Integer.MIN_VALUE || tSoc > socPeak)) socPeak = tSoc;
        // 80 °C or more is critical, 70 °C or more hot.
        soc.set(tSoc != Integer.MIN_VALUE ? tSoc : Float.NaN);
        // 74 °C gives level 1 (hot) and 82 °C gives level 2 (critical); no reading counts as 0.
        int heat = tSoc != Integer.MIN_VALUE ? (tSoc >= 80 ? 2 : tSoc >= 70 ? 1 : 0) : 0;
        soc.view.setTextColor(warn(heat));
        // The meter's full scale is 100 °C.
        mSoc.set(tSoc == Integer.MIN_VALUE ? 0f : tSoc / 100f,
            heat > 0 ? warn(heat) : cSoc);
        iconTint("soc", heat > 0 ? warn(heat) : cSoc);
        mSoc.peak(socPeak == Integer.MIN_VALUE ? -1f : socPeak / 100f);
        // The peak shows in the tag once it is at least 3° above the current reading.
        ((TextView) soc.view.getTag()).setText(bento
            ? (tSoc != Integer.MIN_VALUE && socPeak >= tSoc + 3 ? "▲" + socPeak + "° peak" : "Now")
            : (tSoc != Integer.MIN_VALUE && socPeak >= tSoc + 3
                ? "Temp ▲" + socPeak + "°" : "Temp"));
        battery(c);
        memory(c);
    }

    private void battery(Context c) {
        TextView tag = (TextView) vBat.getTag();
        Intent batt = null;
        // A null receiver only reads the sticky broadcast.
        try { batt = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); }
        catch (RuntimeException ignored) {}
        int pct = -1, mV = -1;
        float temp = Float.NaN;
        boolean charging = false;
        if (batt != null) {
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int tenthC = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            int status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Percent from level and scale: 150 of 200 gives 75; a missing level or a zero scale
            // gives -1.
            pct = level >= 0 && scale > 0 ? level * 100 / scale : -1;
            // The extra is in tenths of a degree: 315 gives 31.5 °C.
            temp = tenthC != Integer.MIN_VALUE ? tenthC / 10f : Float.NaN;
            mV = batt.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Full or any plug source also counts as charging.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        // No level: placeholders only, and the drain baseline and current average are left
        // untouched.
        if (pct < 0) {
            watts.set(Float.NaN);
            tag.setText("Battery");
            mBat.set(0f, good);
            iconTint("bat", good);
            return;
        }
        BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
        float amps = bm == null ? Float.NaN
            : GameStats.amps(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        long counter = bm == null ? -1 : bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        long now = SystemClock.elapsedRealtime();
        // A plug change drops the averaged current, since it belonged to the other direction.
        if (charging != wasCharging) ampsAvg = Float.NaN;
        // The drain is measured from the highest level since the last plug change.
        if (charging != wasCharging || batFrom < 0 || pct > batFrom) { batFrom = pct; batFromAt = now; }
        wasCharging = charging;
        // Average moves 30 % toward each reading: 1.0 A then 2.0 A gives 1.3 A.
        if (!Float.isNaN(amps)) ampsAvg = Float.isNaN(ampsAvg) ? amps : ampsAvg + (amps - ampsAvg) * 0.3f;
        float power = GameStats.watts(ampsAvg, mV);
        // 15 % or less is critical, 30 % or less low.
        mBat.set(pct / 100f, pct <= 15 ? warnRed : pct <= 30 ? warnYellow : cBat);
        iconTint("bat", pct <= 15 ? warnRed : pct <= 30 ? warnYellow : good);
        // Time left from the charge counter and current, else from the drain seen this run.
        int minutes = charging ? -1 : GameStats.minutesLeftAt(counter, ampsAvg);
        if (!charging && minutes < 0)
            minutes = GameStats.minutesLeft(pct, GameStats.drainPerHour(batFrom, batFromAt, pct, now));
        String eta = !charging && minutes >= 0 ? GameStats.shortDuration(minutes) : "";
        if (Float.isNaN(power)) {
            // Without a wattage the value shows the percent, and the caption shows "Charging",
            // "Battery" or "Bat" with the time left.
            watts.clear(pct + "%");
            tag.setText(charging ? "Charging"
                : minutes < 0 ? "Battery" : PUi.joined("Bat", eta));
        } else {
            watts.set(power);
            // With a wattage, the caption shows the percent, plus a bolt while charging or the
            // time left otherwise.
            tag.setText(charging ? pct + "% \u26a1\ufe0e"
                : PUi.joined(pct + "%", eta));
        }
        // The number is tinted by battery temperature.
        watts.view.setTextColor(warn(FrameStats.batteryLevel(temp)));
    }

    private void memory(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            if (mem.totalMem <= 0) vRam.setText("—");
            else {
                // Phone-wide memory in use, shown as the caption or as the fallback value.
                long used = mem.totalMem - mem.availMem;
                // The game's footprint: CPU-side plus GPU-side memory of this process.
                int appPid = android.os.Process.myPid();
                long appCpu = device.appCpuBytes(appPid);
                long appGpu = device.appGpuBytes(appPid);
                // A failed CPU-side read (-1) falls back to the phone-wide figure; a negative
                // GPU-side read counts as 0. For example, 1.5 GiB plus 0.5 GiB shows "2.0GB".
                long appBytes = appCpu < 0 ? -1 : appCpu + Math.max(0, appGpu);
                if (appBytes > ramPeak) ramPeak = appBytes;
                // Fallback text is used of total, e.g. "5.2/8GB".
                vRam.setText(appBytes < 0
                    ? unit(String.format(Locale.ROOT, "%.1f", used / GIB),
                        String.format(Locale.ROOT, "/%.0fGB", mem.totalMem / GIB))
                    : unit(String.format(Locale.ROOT, "%.1f", appBytes / GIB), "GB"));
                // Negative figures are spoken as 0 in the accessibility description.
                vRam.setContentDescription(String.format(Locale.ROOT,
                    "Game RAM %.1f GB, at most %.1f GB this run; the phone %.1f of %.1f GB in use",
                    Math.max(0, appBytes) / GIB, Math.max(0, ramPeak) / GIB, used / GIB, mem.totalMem / GIB));
                int ramWarn = FrameStats.ramLevel(used, mem.totalMem, mem.lowMemory);
                // With a game figure, the phone-wide figure moves to the caption.
                ((TextView) vRam.getTag()).setText(appBytes < 0 ? "RAM"
                    : String.format(Locale.ROOT, "%.1f/%.0fGB", used / GIB, mem.totalMem / GIB));
                ((TextView) vRam.getTag()).setTextColor(
                    appBytes >= 0 && ramWarn > 0 ? warn(ramWarn) : labelCol);
                // The value is tinted only in the phone-wide fallback; with a game figure the
                // warning goes to the caption.
                vRam.setTextColor(appBytes < 0 ? warn(ramWarn) : text);
                int rWarnCol = ramWarn > 0 ? warn(ramWarn) : cMem;
                // The main fill is the game's share and the dim fill behind it the phone's: 2 GiB
                // of game memory, 6 GiB in use and 8 GiB total give 0.25 over 0.75.
                mRam.set(appBytes < 0 ? used / (float) mem.totalMem : (float) appBytes / mem.totalMem, rWarnCol,
                    used / (float) mem.totalMem);
                mRam.peak(appBytes < 0 ? -1f : (float) ramPeak / mem.totalMem);
                // Whenever the game uses GPU memory, this caption replaces the GPU tile's caption.
                if (appGpu > 0) ((TextView) gpu.view.getTag()).setText(
                    String.format(Locale.ROOT, "VRAM %.1fGB", appGpu / GIB));
            }
        }
    }

    /**
     * Pixel shifter moves {@link #content} along an orbit; idle time dims the panel and
     * then leaves only a wandering ember.
     */
    private void burnIn() {
        long elapsed = SystemClock.elapsedRealtime();
        // With the shifter on, the offset follows the run time through GameStats.orbit; otherwise
        // it is zero.
        int[] off = shift ? GameStats.orbit(elapsed - startedAt) : new int[] {0, 0};
        // Translation is written only when the offset changes.
        if (content.getTranslationX() != off[0] || content.getTranslationY() != off[1]) {
            content.setTranslationX(off[0]);
            content.setTranslationY(off[1]);
        }

        // An open sheet or popup freezes the idle stages but not the pixel shift.
        if (sheetOpen || popup != null) return;
        long idle = elapsed - touchedAt;
        // Idle times are in ms: 600,000 is 10 min before dimming and 1,800,000 is 30 min before
        // the ember stage. Once in stage 2, only the dim branch is checked, and that needs stage
        // 0.
        if (stage >= 2 || !autoOff || idle < 1_800_000) {
            if (stage == 0 && autoDim && idle >= 600_000) {
                stage = 1;
                graph.live(false);
                dim.animate().alpha(dimAlpha()).setDuration(Motion.on() ? 1500 : 0).start();
            }
        } else {
            stage = 2;
            graph.live(false);
            dim.animate().alpha(1f).setDuration(Motion.on() ? 1500 : 0).start();
            ember.setVisibility(VISIBLE);
        }
        // The ember moves once every 240 ticks, i.e. every 60 s, and only in stage 2.
        if (stage != 2 || ticks % 240 != 0) return;
        int w = getWidth(), h = getHeight();
        int size = ember.getWidth();
        if (w <= 0 || h <= 0) return;
        // Seeded from the current time, so each move picks a new spot.
        Random r = new Random(elapsed);
        // Keeps the ember inside the middle 60 %: with a 1000 px width and a 12 px ember, x falls
        // between 200 and 788.
        ember.setTranslationX(w * 0.2f + r.nextFloat() * (w * 0.6f - size));
        ember.setTranslationY(h * 0.2f + r.nextFloat() * (h * 0.6f - size));
    }

    /** Shows the guide text for one metric in a popup. */
    private void explain(View hold, String id) {
        for (String[] g : GUIDE) {
            // An open popup makes every row skip, so a second popup never stacks; an unknown id
            // opens nothing.
            if (!g[0].equals(id) || popup != null) continue;
            Haptics.play(hold, Haptics.Word.TICK);
            Context c = getContext();
            FrameLayout scrim = new FrameLayout(c);
            scrim.setBackgroundColor(0x99000000);
            // closeControl() removes whatever popup is open, so it also closes this one.
            scrim.setOnClickListener(v -> closeControl());
            LinearLayout bubble = column(c);
            int pad = PUi.dp(c, 16);
            bubble.setPadding(pad, pad, pad, pad);
            bubble.setBackground(PUi.round(0xFF202124, PUi.dp(c, 16), track, PUi.dp(c, 1)));
            bubble.addView(section(c, g[1]));
            TextView line = PUi.text(c, g[2], 15, R.color.bn_text, 400);
            line.setTextColor(text);
            PUi.add(bubble, line, 8);
            // Up to 360 dp wide, but always leaving 24 dp on each side.
            scrim.addView(bubble, new FrameLayout.LayoutParams(
                Math.min(PUi.dp(c, 360), getWidth() - PUi.dp(c, 24) * 2),
                -2, Gravity.CENTER));
            popup = scrim;
            addView(scrim, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
    }

    // ── the in-panel control popup (console mode + frame rate cap) ───────────────

    private void openControl(View anchor, boolean mode) {
        GameControls.Host host = GameControls.host();
        // Without a host, or with a popup already open, nothing opens.
        if (host == null || popup != null) return;
        Haptics.play(anchor, Haptics.Word.TICK);
        // Opening counts as activity for the idle timer.
        touchedAt = SystemClock.elapsedRealtime();
        Context c = getContext();
        FrameLayout scrim = new FrameLayout(c);
        scrim.setBackgroundColor(0x99000000);
        // A clickable scrim takes taps outside the bubble as close; the clickable bubble keeps
        // taps inside from reaching it.
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> closeControl());
        LinearLayout bubble = column(c);
        int pad = PUi.dp(c, 16);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setBackground(
            PUi.round(0xFF202124, PUi.dp(c, 16), track, PUi.dp(c, 1)));
        bubble.setClickable(true);
        bubble.addView(section(c, mode ? "Console mode" : "Frame rate cap"));
        if (mode) {
            int activeMode = host.consoleMode();
            PUi.add(bubble, choices(c, new String[] {"Docked", "Handheld"}, activeMode,
                    new boolean[] { activeMode >= 0, activeMode >= 0 }, choice -> {
                host.consoleMode(choice);
                // The pill shows the picked mode at once; chips() rewrites it from the bridge each
                // second.
                modeText.setText((choice == 0 ? "Docked" : "Handheld") + " ▾");
                closeControl();
            }), 8);
            // A game that sets the mode itself gets a note instead of working choices.
            if (activeMode < 0) {
                TextView note = PUi.small(c,
                    "This game's Resolution sets the mode (Game settings).");
                note.setTextColor(labelCol);
                PUi.add(bubble, note, 8);
            }
        } else {
            int[] intents = host.caps();
            int active = host.cap();
            String[] labels = new String[intents.length];
            boolean[] available = new boolean[intents.length];
            // If the active cap is not in the list, selected stays -1 and no button is checked.
            int selected = -1;
            for (int i = 0; i < intents.length; i++) {
                labels[i] = host.capLabel(intents[i]);
                available[i] = host.capOffered(intents[i]);
                if (intents[i] == active) selected = i;
            }
            PUi.add(bubble, choices(c, labels, selected, available, choice -> {
                host.cap(intents[choice]);
                target.setText(capText(host));
                closeControl();
                // If the running cap still differs from the picked one, the picker opens again at
                // once, with the host's note.
                if (host.capRunning() != host.cap()) openControl(anchor, false);
            }), 8);
            String note = host.capNote();
            if (note != null) {
                TextView line = PUi.small(c, note);
                line.setTextColor(labelCol);
                PUi.add(bubble, line, 8);
            }
        }
        PanelPolish.apply(bubble);
        scrim.addView(bubble, new FrameLayout.LayoutParams(
            Math.min(PUi.dp(c, 360), getWidth() - PUi.dp(c, 24) * 2), -2, Gravity.CENTER));
        popup = scrim;
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    }

    /** The running cap, followed by the requested one when they differ. */
    private static String capText(GameControls.Host host) {
        // Holding for heat overrides both caps.
        if (host.heldForHeat()) return "30 FPS (hot)";
        int running = host.capRunning(), intent = host.cap();
        String live = host.capLabel(running).replace("fps", "FPS");
        // An intent equal to the running cap, or -1, shows just the running label.
        if (intent == running || intent == -1) return live;
        // For example, running "60 fps" and asking "30 fps" gives "60 → 30 FPS"; "Game owned" is
        // shortened to "Game" on both sides.
        String asked = host.capLabel(intent).replace("fps", "FPS").replace("Game owned", "Game");
        live = live.replace("Game owned", "Game");
        // The unit is written once, after the requested cap.
        if (live.endsWith(" FPS") && asked.endsWith(" FPS"))
            live = live.substring(0, live.length() - 4);
        return live + " → " + asked;
    }

    /** Drops the popup and restarts the idle timer. */
    private void closeControl() {
        // Safe to call with no popup open.
        if (popup == null) return;
        removeView(popup);
        popup = null;
        touchedAt = SystemClock.elapsedRealtime();
    }

    private RadioGroup choices(Context c, String[] labels, int active,
                                      boolean[] available, IntConsumer onPick) {
        RadioGroup group = new RadioGroup(c);
        for (int i = 0; i < labels.length; i++) {
            RadioButton row = new RadioButton(c);
            // RadioGroup tracks the checked button by id, so each button needs a unique one.
            row.setId(View.generateViewId());
            row.setText(labels[i]);
            row.setTextSize(15);
            row.setTextColor(available[i] ? text : text2);
            group.addView(row);
            // Checked after it joins the group, so the group keeps a single checked button.
            row.setChecked(i == active);
            row.setEnabled(available[i]);
            final int choice = i;
            // A click listener also fires for the button that is already checked, so picking the
            // current choice still calls onPick.
            row.setOnClickListener(v -> {
                Haptics.play(v, Haptics.Word.CLICK);
                onPick.accept(choice);
            });
        }
        return group;
    }

    private void openSheet(boolean open) {
        sheetOpen = open;
        // The sheet always returns to its list, not the guide page.
        if (guideBack != null) guideBack.run();
        sheet.setVisibility(open ? VISIBLE : GONE);
        touchedAt = SystemClock.elapsedRealtime();
    }

    /** The settings sheet, on a nearly opaque scrim in the page's colour. */
    private View sheet(Context c) {
        FrameLayout scrim = new FrameLayout(c);
        int page = black ? 0xFF000000 : 0xFF151618;
        // Mixes the page colour 10 % toward black, then replaces the opaque alpha from blend()
        // with 0xF7, so the scrim is nearly opaque.
        scrim.setBackgroundColor(blend(page, 0xFF000000, 0.1f) & 0xF7FFFFFF);
        scrim.setClickable(true);

        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout sheet = column(c);
        int pad = PUi.dp(c, 16);
        sheet.setPadding(pad + PUi.dp(c, 2), pad, pad + PUi.dp(c, 2), pad);
        sheet.addView(sheetHead(c, "Bottom Screen Stats", "Close", v -> openSheet(false)));

        PUi.add(sheet, section(c, "Preset"), 16);
        RadioGroup presetGroup = new RadioGroup(c);
        // Highlights the preset the current set matches; a set matching neither leaves both
        // unchecked.
        String active = StatsConfig.match(shown);
        String[] presetTitles = {"Simple", "Full"};
        String[] presetKeys = {"simple", "full"};
        for (int i = 0; i < 2; i++) {
            String key = presetKeys[i];
            RadioButton option = new RadioButton(c);
            option.setId(View.generateViewId());
            option.setText(presetTitles[i]);
            option.setTextSize(15);
            presetGroup.addView(option);
            option.setChecked(key.equals(active));
            option.setOnClickListener(v -> {
                Haptics.play(v, Haptics.Word.CLICK);
                // Stores the preset and rebuilds the whole view.
                setShown(StatsConfig.preset(key));
            });
        }
        PUi.add(sheet, presetGroup, 8);

        if (shown.contains("graph")) {
        PUi.add(sheet, section(c, "Graph"), 16);
        boolean graphLive = PeanutsPrefs.statsGraphLive(getContext());
        PUi.add(sheet, choices(c, new String[] {"Last 30 s", "Live"},
            graphLive ? 1 : 0, new boolean[] { true, true }, i -> {
                // The choice is stored first because build() reads it back into graph.longView.
                PeanutsPrefs.statsGraphLive(getContext(), i == 1);
                build();
            }), 8);
        }

        PUi.add(sheet, section(c, "Screen"), 16);
        // Brightness is a black veil over the panel, from 30 to 100 %.
        TextView level = PUi.text(c, "Brightness " + PeanutsPrefs.statsBrightness(getContext()) + " %", 16, R.color.bn_text, 400);
        level.setTextColor(text);
        PUi.add(sheet, level, 4);
        SeekBar slider = new SeekBar(c);
        // Progress 0 to 70 maps to brightness 30 to 100 %.
        slider.setMax(70);
        slider.setProgress(PeanutsPrefs.statsBrightness(getContext()) - 30);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only moves made by the user are stored.
                if (!user) return;
                PeanutsPrefs.statsBrightness(getContext(), 30 + p);
                level.setText("Brightness " + (30 + p) + " %");
                // Only the awake stage follows the slider live; a dimmed screen takes the new
                // brightness through dimAlpha() next time.
                if (stage == 0) dim.setAlpha(veil());
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        PUi.add(sheet, slider, 2);

        String[] guardKeys = {"black", "shift", "auto_dim"};
        String[] guardLabels = {"Black background", "Pixel shifter", "Dim after 10 min"};
        for (int i = 0; i < guardKeys.length; i++) {
            String key = guardKeys[i];
            View row = toggle(c, guardLabels[i],
                PeanutsPrefs.statsGuard(getContext(), key), v -> {
                    PeanutsPrefs.statsGuard(getContext(), key, !PeanutsPrefs.statsGuard(getContext(), key));
                    build();
                });
            half(c, sheet, row);
        }

        // The guide page swaps in place of the sheet's list.
        ScrollView guideScroll = guidePage(c);
        View rule = new View(c);
        rule.setBackgroundColor(0xFF2A2B2E);
        PUi.add(sheet, rule, 14, new LinearLayout.LayoutParams(-1, PUi.dp(c, 1)));
        LinearLayout guide = PUi.row(c);
        guide.setGravity(Gravity.CENTER_VERTICAL);
        guide.setMinimumHeight(PUi.dp(c, 44));
        TextView guideTitle = PUi.text(c, "Guide", 16, R.color.bn_text, 400);
        guideTitle.setTextColor(text);
        guide.addView(guideTitle, PUi.weight());
        TextView chevron = PUi.text(c, "›", 20, R.color.bn_text_2, 400);
        chevron.setTextColor(text2);
        guide.addView(chevron, PUi.wrap());
            // Opening the guide hides the list; guideBack swaps them back.
            guide.setOnClickListener(v -> {
            Haptics.play(v, Haptics.Word.CLICK);
            scroll.setVisibility(GONE);
            guideScroll.setVisibility(VISIBLE);
        });
        PUi.add(sheet, guide, 4);

        TextView note = PUi.small(c, "Tip: hold any number to see what it means. Kept for every game; a touch wakes a dimmed screen.");
        note.setTextColor(labelCol);
        PUi.add(sheet, note, 6);

        PanelPolish.apply(sheet);
        scroll.addView(sheet);
        scrim.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        guideScroll.setVisibility(GONE);
        scrim.addView(guideScroll, new FrameLayout.LayoutParams(-1, -1));
        // Set here because it captures both scroll views of this sheet.
        guideBack = () -> { guideScroll.setVisibility(GONE); scroll.setVisibility(VISIBLE); };
        return scrim;
    }

    /** A page head: back icon button and title. */
    private LinearLayout sheetHead(Context c, String title, String back, View.OnClickListener onBack) {
        LinearLayout head = PUi.row(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The back button plays its haptic before calling the given handler.
        ImageView near = PUi.iconButton(c, R.drawable.ic_back, back,
            PUi.Kind.QUIET, v -> { Haptics.play(v, Haptics.Word.TICK); onBack.onClick(v); });
        Drawable lane = Look.icon(c, "back", Look.Ink.MENU);
        if (lane != null) near.setImageDrawable(lane);
        else near.setColorFilter(text);
        near.setBackground(PUi.round(
            0xFF2D2E31, PUi.dp(c, 12), 0, 0));
        head.addView(near, new LinearLayout.LayoutParams(PUi.dp(c, 44), PUi.dp(c, 44)));
        TextView heading = PUi.text(c, title, 22, R.color.bn_text, 400);
        heading.setTextColor(text);
        LinearLayout.LayoutParams fill = PUi.weight();
        fill.leftMargin = PUi.dp(c, 14);
        head.addView(heading, fill);
        return head;
    }

    /** The guide page: every metric's title and short text, two to a row. */
    private ScrollView guidePage(Context c) {
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = column(c);
        int pad = PUi.dp(c, 16);
        page.setPadding(pad + PUi.dp(c, 2), pad, pad + PUi.dp(c, 2), pad);
        page.addView(sheetHead(c, "Guide", "Back",
            v -> { if (guideBack != null) guideBack.run(); }));

        LinearLayout row = null;
        // Ten entries give five rows of two; rows after the first get a 12 dp gap.
        for (int i = 0; i < GUIDE.length; i++) {
            if (i % 2 == 0) {
                row = PUi.row(c);
                // Cells align by their tops, not text baselines, so two-line texts line up.
                row.setBaselineAligned(false);
                PUi.add(page, row, i == 0 ? 16 : 12);
            }
            LinearLayout cell = column(c);
            TextView key = PUi.text(c, GUIDE[i][1], 15, R.color.bn_text, 500);
            key.setTextColor(text);
            cell.addView(key);
            TextView line = PUi.small(c, GUIDE[i][3]);
            line.setTextColor(text2);
            PUi.add(cell, line, 2);
            LinearLayout.LayoutParams slot =
                new LinearLayout.LayoutParams(0, -2, 1f);
            if (i % 2 > 0) slot.leftMargin = PUi.dp(c, 16);
            row.addView(cell, slot);
        }
        scroll.addView(page);
        return scroll;
    }

    private void setShown(Set<String> tiles) {
        // The new set is stored before the rebuild reads it back.
        PeanutsPrefs.statsShown(getContext(), StatsConfig.format(tiles));
        build();
    }

    /** Section header: small, bold, upper case. */
    private TextView section(Context c, String text) {
        TextView t = PUi.text(c, text, 12, R.color.bn_text_2, 700);
        t.setTextColor(0xFFCDB48C);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        return t;
    }

    private CheckBox toggle(Context c, String title, boolean on, View.OnClickListener when) {
        CheckBox box = new CheckBox(c);
        box.setText(title);
        box.setTextSize(16);
        box.setTextColor(text);
        box.setChecked(on);
        // The box toggles its own check mark; the handler flips the stored value separately, and
        // the rebuild redraws from storage.
        box.setOnClickListener(v -> {
            Haptics.play(v, Haptics.Word.CLICK);
            when.onClick(v);
        });
        PanelPolish.apply(box);
        return box;
    }

    /** Puts views two to a row: joins the last row if it holds one, else starts a new one. */
    private static void half(Context c, LinearLayout sheet, View cell) {
        // The first call starts a "pair" row and gives the cell a 24 dp right margin. The second
        // finds that row with one child, clears the first margin and gives the new cell a 24 dp
        // left margin. A third starts a new row.
        View last = sheet.getChildCount() > 0 ? sheet.getChildAt(sheet.getChildCount() - 1) : null;
        LinearLayout row;
        if (last instanceof LinearLayout && "pair".equals(last.getTag())
                && ((LinearLayout) last).getChildCount() == 1) {
            row = (LinearLayout) last;
        } else {
            row = PUi.row(c);
            row.setTag("pair");
            // A weight sum of 2 keeps a lone cell at half the row.
            row.setWeightSum(2f);
            sheet.addView(row, PUi.fill());
        }
        LinearLayout.LayoutParams slot =
            new LinearLayout.LayoutParams(0, -2, 1f);
        if (row.getChildCount() > 0) {
            ((LinearLayout.LayoutParams)
                row.getChildAt(0).getLayoutParams()).rightMargin = 0;
            slot.leftMargin = PUi.dp(c, 24);
        } else {
            slot.rightMargin = PUi.dp(c, 24);
        }
        row.addView(cell, slot);
    }

    /** Darkens a colour for a light panel. */
    private int tone(int v) {
        // Mixes 35 % toward black when the panel is not dark.
        return dark ? v : blend(v, 0xFF000000, 0.35f);
    }

    private static int blend(int a, int b, float t) {
        // Per channel, linear from a toward b: 255 toward 0 at 0.35 gives 166. Alpha is dropped,
        // so the result is always opaque.
        int r = Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.rgb(r, g, bl);
    }

    /** 2 and up red, 1 yellow, else plain text. */
    private int warn(int level) {
        return level >= 2 ? warnRed : level == 1 ? warnYellow : text;
    }

    /** The number with a smaller, dimmer unit after it. */
    private CharSequence unit(String num, String unit) {
        SpannableStringBuilder out = new SpannableStringBuilder(num);
        if (unit.isEmpty()) return out;
        int from = out.length();
        out.append(unit);
        out.setSpan(new RelativeSizeSpan(0.7f), from, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new ForegroundColorSpan(text2), from, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /** One stat tile: value, icon or dot with its tag, and an optional meter. Returns the value view. */
    private TextView tileView(Context c, String tag, String title, int dot, Meter draws) {
        LinearLayout cell = column(c);
        int pad = bigTiles ? 14 : 8;
        cell.setPadding(PUi.dp(c, pad), PUi.dp(c, pad + 1), PUi.dp(c, pad), PUi.dp(c, pad));
        // Only big tiles get a rounded background.
        if (bigTiles) cell.setBackground(PUi.round(tileBg, PUi.dp(c, 10), 0, 0));

        TextView value = PUi.text(c, "—", bigTiles ? 28 : 16, R.color.bn_text, 500);
        if (bigTiles) value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        value.setTextColor(text);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setSingleLine(true);
        cell.addView(value);

        LinearLayout tagLine = PUi.row(c);
        tagLine.setGravity(Gravity.CENTER_VERTICAL);
        // Tags without an icon name, or icons that fail to load, fall back to a coloured dot.
        Drawable glyph = Icons.get(c, tileIcon(tag), Icons.Ink.MENU);
        View mark;
        if (glyph != null) {
            // Mutated so tinting this tile's icon leaves other users of the same drawable
            // untouched.
            glyph = glyph.mutate();
            ImageView iv = new ImageView(c);
            mark = iv;
            iv.setImageDrawable(glyph);
            int px = PUi.dp(c, bigTiles ? 16 : 14);
            iv.setLayoutParams(new LinearLayout.LayoutParams(px, px));
            // Registered so iconTint() can reach it by tag.
            tileIcons.put(tag, iv);
        } else {
            mark = dot(c, dot);
            if (bigTiles) {
                mark.setLayoutParams(new LinearLayout.LayoutParams(
                    PUi.dp(c, 8), PUi.dp(c, 8)));
                mark.setBackground(PUi.round(dot, PUi.dp(c, 4), 0, 0));
            }
        }
        tagLine.addView(mark);

        TextView tagView = label(c, title);
        if (bigTiles) tagView.setTextSize(12);
        tagLine.addView(tagView, gapLeft(c, bigTiles ? 6 : 5));
        PUi.add(cell, tagLine, bigTiles ? 2 : 1);
        // The value view carries its tag view.
        value.setTag(tagView);

        // Without a meter the tile keeps just its value and caption.
        if (draws != null) PUi.add(cell, draws, bigTiles ? 8 : 6,

            new LinearLayout.LayoutParams(-1, PUi.dp(c, bigTiles ? 5 : 3)));

        // The layout code in build() picks tiles from this map by id, so each tag must be made
        // once per build.
        tiles.put(tag, cell);
        // A long press opens the GUIDE entry with the same id.
        cell.setOnLongClickListener(v -> { explain(v, tag); return true; });
        return value;
    }

    /**
     * Maps a tile tag to its icon name; unknown tags give null, which leads to the dot.
     */
    private static String tileIcon(String tag) {
        switch (tag) {
            case "bat": return "battery";
            case "cpu": return "cpu";
            case "gpu": return "gpu";
            case "low":
            case "frame": return "frame";
            case "ram": return "storage";
            case "run": return "clock";
            case "soc": return "temp";
            default: return null;
        }
    }

    /**
     * Reshapes a tile for the bento grid: an icon and title head on top, a spacer, then the
     * value, its tag line (without the dot) and the meter.
     */
    private void bentoTile(Context c, String tag, LinearLayout cell) {
        String label, icon;
        switch (tag) {
            case "bat": label = "Power"; icon = "battery"; break;
            case "ram": label = "RAM"; icon = "storage"; break;
            case "run":
                PUi.col(c, R.color.bn_banana);
                label = "Time"; icon = "clock"; break;
            case "soc": label = "Temp"; icon = "temp"; break;
            // Tiles other than bat, ram, run and soc keep their plain layout.
            default: return;
        }
        // Relies on tileView()'s child order: value, caption line, then the optional meter.
        View value = cell.getChildAt(0);
        View tagLine = cell.getChildAt(1);
        View meter = cell.getChildCount() > 2 ? cell.getChildAt(2) : null;
        ((LinearLayout) tagLine).getChildAt(0).setVisibility(GONE);
        cell.removeAllViews();

        LinearLayout head = PUi.row(c);
        Drawable glyph = Icons.get(c, icon, Icons.Ink.MENU);
        if (glyph != null) {
            ImageView iv = new ImageView(c);
            iv.setImageDrawable(glyph.mutate());
            head.addView(iv, new LinearLayout.LayoutParams(
                PUi.dp(c, 26), PUi.dp(c, 26)));
            // Replaces the tileIcons entry, so warning tints go to the head icon, not the hidden
            // one.
            tileIcons.put(tag, iv);
        }
        head.addView(PUi.spacer(c));
        TextView tagView = label(c, label);
        tagView.setTextSize(11);
        head.addView(tagView, PUi.wrap());
        cell.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // A weighted spacer pushes the value, caption and meter to the card's bottom.
        cell.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f));
        cell.addView(value);
        cell.addView(tagLine);
        if (meter != null) cell.addView(meter);
    }

    private static LinearLayout bentoCard(Context c, boolean blackOn, int card) {
        LinearLayout sec = column(c);
        sec.setBackground(bentoBack(c, blackOn, card));
        int pad = PUi.dp(c, 14);
        sec.setPadding(pad, pad, pad, pad);
        return sec;
    }

    private static Drawable bentoBack(Context c, boolean blackOn, int card) {
        return PUi.round(card,
            PUi.dp(c, 20),
            0xFF2A2B2E, PUi.dp(c, 1));
    }

    /** Tints a tile's icon in warning colours; any other colour clears the tint. */
    private void iconTint(String tag, int hue) {
        ImageView iv = tileIcons.get(tag);
        if (iv == null) return;
        // Only exact warning colours tint the icon; any other colour, including the per-kind ones,
        // clears it.
        if (hue == warnYellow || hue == warnRed) iv.setColorFilter(hue);
        else iv.clearColorFilter();
    }

    private static View dot(Context c, int color) {
        View dot = new View(c);
        // A 6 dp square with a 3 dp radius, so it draws as a circle.
        dot.setBackground(PUi.round(color, PUi.dp(c, 3), 0, 0));
        dot.setLayoutParams(new LinearLayout.LayoutParams(PUi.dp(c, 6), PUi.dp(c, 6)));
        return dot;
    }

    private static LinearLayout.LayoutParams gapLeft(Context c, int dp) {
        LinearLayout.LayoutParams lp =
            PUi.wrap();
        lp.leftMargin = PUi.dp(c, dp);
        return lp;
    }

    private TextView label(Context c, String text) {
        TextView tv = PUi.text(c, text, 11, R.color.bn_text_2, 400);
        tv.setSingleLine(true);
        tv.setTextColor(labelCol);
        return tv;
    }

    /** A rounded chip; with a dot it also gets a text after it. */
    private LinearLayout pill(Context c, View dot, String text) {
        LinearLayout chip = PUi.row(c);

        // A large radius gives the chip fully rounded ends at any height.
        chip.setBackground(PUi.round(track, PUi.dp(c, 999), 0, 0));
        chip.setPadding(PUi.dp(c, 8), PUi.dp(c, 3), PUi.dp(c, 8), PUi.dp(c, 3));
        // Callers that pass a dot read the text back as child 1; without a dot the chip starts
        // empty.
        if (dot != null) {
            chip.addView(dot);
            chip.addView(pillText(c, text), gapLeft(c, 5));
        }
        return chip;
    }

    private TextView pillText(Context c, String text) {
        TextView value = PUi.text(c, text, 11, R.color.bn_text_2, 400);
        value.setSingleLine(true);
        value.setTextColor(text2);
        return value;
    }

    private static LinearLayout column(Context c) {
        LinearLayout out = new LinearLayout(c);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    // ── counting numbers ──

    /**
     * A number that eases to a new value instead of jumping; the steps run on the
     * {@link Choreographer} clock.
     */
    private final class Num {
        final TextView view;
        private final Function<Float, CharSequence> fmt;
        private final String none;
        private final float step;
        /**
         * from and to are the roll's ends; shown is the value on screen, NaN after a placeholder
         * or clear().
         */
        private float from, to = Float.NaN, shown = Float.NaN;
        private long start;
        private boolean rolling;

        Num(TextView view, Function<Float, CharSequence> format, String placeholder, float minStep) {
            this.view = view;
            fmt = format;
            none = placeholder;
            step = minStep;
            view.setText(placeholder);
            // Registered with the current tree's nums list, so the frame callback advances it.
            nums.add(this);
        }

        /**
         * Eases from the shown value to {@code v}. A small change during a roll only moves
         * its end; a change below {@code step}, or one that cannot be animated, is written
         * at once.
         */
        void set(float v) {
            if (Float.isNaN(v)) {
                rolling = false;
                shown = Float.NaN;
                write(none);
                return;
            }
            // A small change during a roll moves only its end: rolling to 60 with step 2, a new 61
            // just becomes the new end.
            if (rolling && Math.abs(v - to) < step) {
                to = v;
            } else if (!Float.isNaN(shown) && Motion.on() && !frugal && stage == 0
                    && Math.abs(v - shown) >= step) {
                from = shown;
                to = v;
                start = System.nanoTime();
                rolling = true;
                // Starts the frame callback, which calls advance() until the roll ends.
                clock();
            } else {
                rolling = false;
                shown = v;
                write(fmt.apply(v));
            }
        }

        /** One eased step over 300 ms; returns whether the roll goes on. */
        boolean advance(long now) {
            if (!rolling) return false;
            // t is the fraction of the 300 ms roll that has passed, capped at 1.
            float t = Math.min(1f, (now - start) / 300_000_000f);
            float f = 1f - t;
            // Ease-out curve: halfway in time (t = 0.5) the value is 75 % of the way.
            shown = from + (to - from) * (1f - f * f);
            // The last step writes the exact target, not the eased value.
            write(fmt.apply(t >= 1f ? to : shown));
            if (t >= 1f) {
                shown = to;
                rolling = false;
            }
            return rolling;
        }

        /** Writes only when the text changes. */
        private void write(CharSequence text) {
            CharSequence old = view.getText();
            // Compares plain text, so a change only in spans is not written.
            if (old != null && TextUtils.equals(old.toString(), text.toString())) return;
            view.setText(text);
        }

        /**
         * Shows fixed text; shown becomes NaN, so the next set() writes at once instead of
         * rolling.
         */
        void clear(CharSequence text) {
            rolling = false;
            shown = Float.NaN;
            write(text);
        }

        void stop() {
            rolling = false;
        }
    }

    /** A bar meter: a fill, an optional dim fill behind it, and a tick at the run's peak. */
    private final class Meter extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint under = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * share is the main fill, behind the dim fill, and top the peak tick, where -1 hides it.
         */
        private float share, behind, top = -1f;

        Meter(Context c) {
            super(c);
            back.setColor(track);
            mark.setColor(text);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(float fraction, int color) { set(fraction, color, 0f); }

        /** {@code fogPos} is the dim fill drawn behind the main one. */
        void set(float fraction, int color, float fogPos) {
            fraction = Math.max(0f, Math.min(1f, fraction));
            fogPos = Math.max(0f, Math.min(1f, fogPos));
            // Skips the redraw when nothing changed; the dim fill always takes the main colour.
            if (fraction == share && fogPos == behind && fill.getColor() == color) return;
            share = fraction;
            behind = fogPos;
            fill.setColor(color);
            under.setColor(color);
            // Alpha is set after setColor, which would otherwise reset it from the colour.
            under.setAlpha(80);
            invalidate();
        }

        /** The peak tick; a negative value hides it. */
        void peak(float fraction) {
            fraction = fraction < 0 ? -1f : Math.min(1f, fraction);
            if (fraction == top) return;
            top = fraction;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            r.set(0, 0, width, height);
            canvas.drawRoundRect(r, height / 2f, height / 2f, back);
            // The dim fill is drawn only where it reaches past the main fill.
            if (behind > share) {
                r.set(0, 0, width * behind, height);
                canvas.drawRoundRect(r, height / 2f, height / 2f, under);
            }
            if (share > 0) {
                r.set(0, 0, width * share, height);
                canvas.drawRoundRect(r, height / 2f, height / 2f, fill);
            }
            // The tick shows only when the peak is more than 1 % past the fill, clamped so the 2
            // dp mark stays inside the track.
            if (top > share + 0.01f) {
                float d = PUi.dp(getContext(), 1);
                float x = Math.max(d, Math.min(width - d, width * top));
                r.set(x - d, 0, x + d, height);
                canvas.drawRect(r, mark);
            }
        }
    }

    /** Caps the width of its child at {@code max}. */
    private static final class Capped extends FrameLayout {
        private final int max;

        Capped(Context c, int max, View card, boolean fill) {
            super(c);
            this.max = max;
            setClipChildren(false);
            addView(card, new LayoutParams(-1, fill ? -1 : -2));
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            // Only a wider spec is narrowed: with a 640 dp cap, 900 dp becomes exactly 640 dp and
            // 500 dp passes through.
            if (w > max) wSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
            super.onMeasure(wSpec, hSpec);
        }
    }

    /**
     * The frame-time graph: live, the latest frames as bars; otherwise the slowest frame of
     * each half second over the last 30 s.
     */
    private final class Graph extends View {
        /**
         * Half-second buckets over a 30 s window give 60 slots.
         */
        private static final long BUCKET_NS = 500_000_000L;
        private static final long LONG_NS = 30_000_000_000L;
        /**
         * The newest BARS + 1 frame times for the live view, oldest first; n of them are filled.
         */
        private final float[] ms = new float[BARS + 1];
        /**
         * read is this step's bridge read and last the previous one; GameStats.newFrames compares
         * them to count the frames that are new.
         */
        private final float[] read = new float[READ];
        private final float[] last = new float[READ];
        private int n, hist, lastN;

        private static final int HISTORY = 4096;
        private static final int READ = 64;
        /**
         * Frame times with their end times on the System.nanoTime clock, for the long view; hist
         * entries are filled.
         */
        private final float[] histMs = new float[HISTORY];
        private final long[] histEnd = new long[HISTORY];
        private final float[] worst = new float[BARS + 1];
        /**
         * prevNs times the easing; arrivedNs is when new bars last came in, which starts the
         * slide-in.
         */
        private long prevNs, drawnNs, arrivedNs;
        /**
         * Smoothed latest frame time in ms; the slide-in lasts about this long.
         */
        private float pace = 33.3f;

        private float target = Float.NaN, scale = Float.NaN, low = Float.NaN;
        /** Requested values; {@link #target} and {@link #low} ease towards them. */
        private float aimTo = Float.NaN, lowTo = Float.NaN;

        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lowLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final int normal;
        private final float labelW;
        boolean longView = true;

        /**
         * Made in build() after cFps is set, which the low line's colour reads.
         */
        Graph(Context c) {
            super(c);
            normal = PUi.col(c, R.color.bn_accent);
            line.setColor(text2);
            line.setAlpha(150);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(PUi.dp(c, 1));
            line.setPathEffect(new DashPathEffect(new float[] { PUi.dp(c, 3), PUi.dp(c, 3) }, 0));
            lowLine.setColor(cFps);
            lowLine.setAlpha(190);
            lowLine.setStrokeWidth(PUi.dp(c, 1));
            num.setTypeface(Typeface.DEFAULT);
            num.setTextSize(PUi.dp(c, 11));
            num.setTextAlign(Paint.Align.RIGHT);
            labelW = 0;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /** Starts the frame clock when the graph should run. */
        void live(boolean on) {
            // Passing false does nothing here; the frame callback stops on its own because it
            // checks graphRuns().
            if (on) clock();
        }

        void toggle() {
            longView = !longView;
            invalidate();
        }

        /** The frame time to aim at and the 1 % low frame time. */
        void aim(float nextTarget, float nextLow) {
            // Only stored; step() eases the drawn values toward them.
            aimTo = nextTarget;
            lowTo = nextLow;
        }

        /** Takes in the new frames and eases the aim, scale and low line. */
        void step(long now) {
            drawnNs = now;
            int got = 0;
            try { got = Bridge.frameTimes(read); } catch (UnsatisfiedLinkError ignored) {}
            int appended = GameStats.newFrames(last, lastN, read, got);
            if (appended > 0) {
                // arrivedNs is set only after the first read, when part of the read was already
                // seen; onDraw then slides the new bars in.
                boolean smooth = lastN == 0 || appended == got;
                push(read, got - appended, appended);
                remember(read, got - appended, appended, now);
                if (!smooth) arrivedNs = now;
                // Each step moves pace 25 % toward the newest frame time.
                pace += (read[got - 1] - pace) * 0.25f;
            }
            // The read is kept for the next step's comparison, even when nothing new came.
            System.arraycopy(read, 0, last, 0, got);
            lastN = got;
            // Easing by elapsed time: 32 ms since the last step gives about 0.12, and the very
            // first step jumps fully.
            float eased = prevNs == 0 ? 1f : 1f - (float) Math.exp(-(now - prevNs) / 250_000_000.0);
            prevNs = now;
            if (aimTo > 0) target = Float.isNaN(target) ? aimTo : target + (aimTo - target) * eased;
            // The top of the scale is 2.1 × the target: 16.7 ms gives about 35 ms, and no target
            // gives about 70 ms.
            float nextScale = (target > 0 ? target : 33.3f) * 2.1f;
            scale = Float.isNaN(scale) ? nextScale : scale + (nextScale - scale) * eased;
            if (lowTo > 0) low = Float.isNaN(low) ? lowTo : low + (lowTo - low) * eased;
            else low = Float.NaN;
            invalidate();
        }

        private void push(float[] src, int from, int count) {
            // Keeps the newest frames that still fit: with 61 stored and 5 new, the oldest 5 drop.
            // With 100 new, only the last 61 of them are stored.
            int keep = Math.max(0, Math.min(n, ms.length - count));
            System.arraycopy(ms, n - keep, ms, 0, keep);
            int copied = Math.min(count, ms.length);
            System.arraycopy(src, from + count - copied, ms, keep, copied);
            n = keep + copied;
        }

        /**
         * Timestamped history for the long span: the newest frame ends now, each older one
         * ends where the next began. A full history drops its older part.
         */
        private void remember(float[] src, int from, int count, long now) {
            if (hist + count > HISTORY) {
                // Drops at least half the history, or more when needed: 4090 stored with 20 new
                // drops 2045.
                int shift = Math.min(hist, Math.max(hist / 2, hist + count - HISTORY));
                System.arraycopy(histMs, shift, histMs, 0, hist - shift);
                System.arraycopy(histEnd, shift, histEnd, 0, hist - shift);
                hist -= shift;
            }
            int kept = Math.min(count, HISTORY - hist);
            long t = now;
            // Walks backward from now: if the last two frames are 16 and 17 ms, the 17 ms frame
            // ends now and the 16 ms frame ends 17 ms earlier.
            for (int i = kept - 1; i >= 0; i--) {
                histMs[hist + i] = src[from + i];
                histEnd[hist + i] = t;
                t -= (long) (src[from + i] * 1e6f);
            }
            hist += kept;
        }

        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight(), graphW = getWidth() - labelW;
            // The negated test also catches NaN, so an unknown target falls back to 33.3 ms.
            float targetMs = !(target > 0) ? 33.3f : target;
            float scaleMs = !(scale > 0) ? 2.1f * targetMs : scale;
            // Horizontal pixels per live bar; each bar fills 70 % of its slot, at least 1 px.
            float ppm = graphW / BARS;
            float bw = Math.max(1f, ppm * 0.7f);
            float pill = Math.min(bw / 2, PUi.dp(getContext(), 1.2f));
            // Bars fade over the left 42 % of the width.
            float dim = graphW * 0.42f;
            canvas.save();
            canvas.clipRect(0, 0, graphW, h);

            // The 1 % low line, drawn under the bars.
            float lowMs = low;
            if (lowMs > 0) {
                // Clamped so a low line past the scale stays at the top edge.
                float ly = h - Math.min(h, lowMs / scaleMs * h);
                canvas.drawLine(0, ly, graphW, ly, lowLine);
            }

            if (!longView) {
                // New bars slide in from the right over about one frame.
                float remaining = 1f - (arrivedNs == 0 ? 1f : Math.min(1f, (System.nanoTime() - arrivedNs)
                    / (Math.max(8f, pace) * 1_000_000f)));
                float join = graphW + (1f - (1f - remaining * remaining)) * ppm;
                // Right-aligned: the newest bar sits just left of join, older ones one slot
                // further each.
                for (int i = 0; i < n; i++) {
                    drawBar(canvas, join - (n - i) * ppm + (ppm - bw) / 2, bw, pill, ms[i],
                        targetMs, scaleMs,
                        h, dim);
                }
            } else {
                long now = System.nanoTime();
                // Bucket index 60 buckets before the current one; worst gets the slowest frame of
                // each of the 61 buckets from there.
                long end = Math.floorDiv(now, Graph.BUCKET_NS) - BARS;
                GameStats.worst(histMs, histEnd, hist, end, BARS + 1, Graph.BUCKET_NS, worst);
                float windowNs = Graph.LONG_NS;
                // Each half-second bucket gets a sixtieth of the width.
                float slot = graphW * Graph.BUCKET_NS / windowNs;
                bw = slot * 0.7f;
                // Each bar stands at its half-second bucket's place, measured back from now.
                for (int i = 0; i <= BARS; i++) {
                    if (Float.isNaN(worst[i])) continue;
                    // Each bar is placed by its bucket's start time measured back from now, so the
                    // bars drift left between steps.
                    float left = graphW - (now - (end + i) * Graph.BUCKET_NS) / windowNs * graphW;
                    drawBar(canvas, left + (slot - bw) / 2, bw, pill, worst[i], targetMs, scaleMs,
                        h, dim);
                }
            }

            // Dashed target line, drawn over the bars.
            float ty = h - targetMs / scaleMs * h;
            canvas.drawLine(0, ty, graphW, ty, line);
            canvas.restore();

        }

        /** One bar, coloured by how far it misses the target and faded towards the left edge. */
        private void drawBar(Canvas canvas, float x, float w, float pill, float frameTimeMs,
                float targetMs, float maxMs, float h, float dim) {
            if (x + w < 0) return;
            // At least 1 dp tall, so a very short frame still shows.
            float bh = Math.max(PUi.dp(getContext(), 1), Math.min(h, frameTimeMs / maxMs * h));
            // The long view allows 30 % over the target before warning: a 16.7 ms target warns
            // from about 21.7 ms.
            int level = FrameStats.level(frameTimeMs, longView ? targetMs * 1.3f : targetMs);
            bar.setColor(level == 0 ? normal : level == 1 ? warnYellow : warnRed);
            // Alpha ramps from 0.12 at the left edge to full at the fade width.
            bar.setAlpha(Math.round(255 * Math.max(0.12f, Math.min(1f, x / dim))));
            r.set(x, h - bh, x + w, h);
            canvas.drawRoundRect(r, pill, pill, bar);
        }
    }
}
