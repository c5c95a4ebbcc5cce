package dev.peanuts.ui;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;
import dev.peanuts.Companion;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ingame.BottomMenu;
import dev.peanuts.overlay.Hud;

import java.io.File;

/** A presentation on a second display that shows the game's start screen or its stats. */
public final class GameScreen extends Presentation {
    /** The game is loading. */
    public static final int LOADING = 0;
    /** The game is running. */
    public static final int PLAYING = 1;

    /**
     * Posts from the icon thread and the delayed close land on the main thread, where all of the
     * static state below is read and written.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Static state outlives any one screen, so a screen made later picks up the last name, icon
     * and mode.
     */
    private static GameScreen shown;
    private static Bitmap icon;
    private static int mode = -1;
    private static String name = "";
    private static String iconOf = "";

    private BananaBackgroundView bg;
    private StartView start;
    private StatsView stats;
    private View grip;

    private GameScreen(Activity host, Display d) {
        super(host, d, R.style.Theme_Banana);
    }

    /** Shows the game screen on {@code d}, or swaps what it shows when one is up. */
    public static void open(Activity host, Display d, String iconPackage, String label, int kind) {
        if (d == null || host.isFinishing() || host.isDestroyed()) return;
        name = label != null ? label : "";
        // A different package drops the cached icon, so one game's icon is never shown under
        // another's name.
        if (!iconOf.equals(iconPackage)) { iconOf = iconPackage; icon = null; }
        // A screen on another display is taken down so a new one is built on d. This has to come
        // before mode is set, because close() resets mode to -1.
        if (shown != null && shown.getDisplay() != null && shown.getDisplay().getDisplayId() != d.getDisplayId()) close();
        mode = kind;
        if (shown == null) {
            Motion.refresh(host);
            try {
                // Presentation.show() can throw, for example when the display has gone away. The
                // screen is then forgotten, so the next open tries again.
                shown = new GameScreen(host, d);
                shown.show();
            }
            catch (RuntimeException e) {
                Log.w("peanuts", "game screen not shown on display " + d.getDisplayId() + ": " + e);
                shown = null;
                return;
            }
            // Runs only after a successful show. close() undoes it with BackgroundFlow.clear().
            BackgroundFlow.field(host.getDisplay(), d);
            // The icon is decoded in the background and handed to the views when it arrives, not
            // through apply().
            if (icon == null) loadIcon(host, iconPackage);
        }
        // A screen already up loads the icon of a game swapped in as well.
        else if (icon == null) loadIcon(host, iconPackage);
        shown.apply();
    }

    /** The kind of content on the game screen, or -1 when there is none. */
    public static int mode() { return shown != null ? mode : -1; }

    /** Stops the animations and hides the screen. */
    public static void away() {
        if (shown == null) return;
        // Animations are stopped first, so they stop even when hide() throws.
        shown.pause();
        try { shown.hide(); } catch (RuntimeException ignore) { }
    }

    /** Shows the screen again and re-applies its state. */
    public static void back() {
        if (shown == null) return;
        // A screen that cannot be shown again is dropped without dismiss(). The next open() builds
        // a new one.
        try { shown.show(); } catch (RuntimeException e) { shown = null; return; }
        shown.apply();
    }

    /** Takes the game screen down. */
    public static void close() {
        if (shown == null) return;
        GameScreen s = shown;
        // Cleared before dismiss(), so static calls made while it dismisses see no screen, and a
        // second close() returns at once.
        shown = null;
        mode = -1;
        BackgroundFlow.clear();
        try { s.dismiss(); } catch (RuntimeException ignore) { }
    }

    /** Whether the stats page is up on a display that is not off while the game plays. */
    public static boolean statsShowing() {
        if (shown == null || shown.stats == null) return false;
        Display d = shown.getDisplay();
        // A display that is gone counts as off.
        return GameStats.hidesTop(true, mode == PLAYING, shown.stats.getVisibility() == View.VISIBLE,
                shown.isShowing(), d != null && d.getState() != Display.STATE_OFF);
    }

    /** Whether the top overlay should be hidden right now: the stats asked for it and they are what is on the bottom screen. */
    public static boolean hidesOverlay(Context ctx) {
        return Hud.hideForStats(ctx) && statsShowing();
    }

    /** Passes a build tag on to the stats page. */
    public static void buildTag(CharSequence tag) {
        if (shown != null && shown.stats != null) shown.stats.buildTag(tag);
    }

    /** Re-applies the current state to the shown screen. */
    static void refresh() {
        if (shown != null) shown.apply();
    }

    /** Takes the game screen down after a short delay. */
    public static void closeSoon() {
        // Closes whatever screen is up when it runs, including one opened during the 250 ms.
        UI.postDelayed(GameScreen::close, 250);
    }

    private static void loadIcon(Activity host, String pkg) {
        File f = new File(PeanutsPrefs.iconsDir(host), pkg + ".png");
        // With no saved icon the views keep the icon they have.
        if (!f.isFile()) return;
        new Thread(() -> {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            if (b == null) return;
            UI.post(() -> {
                // A decode that finishes after the game changed is dropped.
                if (!pkg.equals(iconOf)) return;
                icon = b;
                // Set on the views directly, because apply() is not run again for a late icon.
                if (shown != null) { shown.start.icon(b); shown.stats.icon(b); }
            });
        }, "peanuts-game-icon").start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.apply(getContext());
        // The presentation window does not take input focus, so focus stays with the host's
        // window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(PUi.col(getContext(), R.color.bn_bg)));

        // Bottom menu mode: the content goes into the menu's edge root, with a grip on top.
        boolean edge = BottomMenu.on(getContext());
        FrameLayout root = edge ? BottomMenu.edgeRoot(getContext()) : new FrameLayout(getContext());
        root.setBackgroundColor(PUi.col(getContext(), R.color.bn_bg));
        bg = new BananaBackgroundView(getContext());
        root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        start = new StartView(getContext());
        root.addView(start, new FrameLayout.LayoutParams(-1, -1));
        stats = new StatsView(getContext());
        // Stays hidden until apply() picks the page.
        stats.setVisibility(View.GONE);
        root.addView(stats, new FrameLayout.LayoutParams(-1, -1));
        if (edge) {
            grip = BottomMenu.grip(getContext());
            // Added last, so it draws above the pages.
            root.addView(grip);
        }
        setContentView(root);
    }

    @Override
    protected void onStop() {
        pause();
        super.onStop();
    }

    private void pause() {
        if (bg != null) bg.setRunning(false);
        if (start != null) start.setAnimating(false);
        if (stats != null) stats.setRunning(false);
    }

    /** Binds the current state to the views and starts the animations that should run. */
    private void apply() {
        // Nothing to bind until onCreate has built the views.
        if (start == null) return;
        // The game has its mode, but the start cover is still waiting, so it is treated as still
        // starting.
        boolean launching = mode != LOADING && StartCover.waiting();
        boolean companion = mode == LOADING || launching;
        // The stats preference counts only once neither the game nor the companion is starting.
        boolean showStats = !companion && PeanutsPrefs.bottomScreenGamesPage(getContext()).equals("stats");

        start.setVisibility(showStats ? View.GONE : View.VISIBLE);
        stats.setVisibility(showStats ? View.VISIBLE : View.GONE);
        if (showStats) stats.bind(name, icon, Companion.startedAt());
        stats.setRunning(showStats);

        start.bind(name, icon);
        start.status(launching ? "Starting the game" : companion ? "Starting the companion" : "Now playing");
        if (grip != null) grip.setVisibility(companion || showStats ? View.GONE : View.VISIBLE);
        // Animations and the background run only while something is starting.
        start.quiet(!companion);
        start.setAnimating(companion);
        bg.setRunning(companion);
    }
}
