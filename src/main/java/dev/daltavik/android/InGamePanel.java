package dev.daltavik.android;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.ArrangeScreens;
import dev.peanuts.Companion;
import dev.peanuts.CompanionBeside;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.amiibo.AmiiboTab;
import dev.peanuts.amiibo.AmiiboWatch;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.ingame.BottomMenu;
import dev.peanuts.ingame.BottomScreen;
import dev.peanuts.ingame.GameMenu;
import dev.peanuts.ingame.GameRows;
import dev.peanuts.ingame.Look;
import dev.peanuts.ingame.Rail;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.ui.BuildLogUi;
import dev.peanuts.ui.GamePictures;
import dev.peanuts.ui.MenuFeel;
import dev.peanuts.ui.PanelPolish;
import dev.peanuts.ui.QuickButton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * The menus inside a running game: the game menu at the left, the quick menu, and the
 * one-menu layouts at the right or on the bottom screen, with their controller handling.
 */
public final class InGamePanel {

    // Main-thread handler for all posted work.
    private static final Handler UI = new Handler(Looper.getMainLooper());

    // Each panel's rail, keyed by the panel.
    private static final Map<SidePanel, Rail> rails =
            new WeakHashMap<SidePanel, Rail>();

    /** The panel's tab last shown, so switching to another one can fade it in. */
    private static int shownTab = -1;

    // Cached rightMode(): -1 stale, 0 no, 1 yes.
    private static int layoutMode = -1;
    private static DisplayManager.DisplayListener displays;

    /**
     * Mark the cached right-mode stale so the next query recomputes it.
     */
    static void layoutChanged() {
        layoutMode = -1;
    }

    /**
     * Cached rightMode(). The value is kept until layoutChanged(); a DisplayListener registered
     * on the first call invalidates it whenever a display is added, removed or changed.
     */
    private static boolean cachedRightMode(Activity a) {
        // Registration happens once per process. The listener touches only static state, and it is
        // registered on the application context, not the activity.
        if (displays == null) {
            DisplayManager dm = (DisplayManager) a.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null) {
                displays = new DisplayManager.DisplayListener() {
                    @Override public void onDisplayAdded(int id) { layoutChanged(); }
                    @Override public void onDisplayRemoved(int id) { layoutChanged(); }
                    @Override public void onDisplayChanged(int id) { layoutChanged(); }
                };
                // Callbacks arrive on the main thread, where layoutMode is also read.
                dm.registerDisplayListener(displays, UI);
            }
        }
        if (layoutMode < 0) {
            layoutMode = rightMode(a) ? 1 : 0;
        }
        return layoutMode == 1;
    }

    // Claim the view's bounds from system gestures while it is visible; only write when the
    // rect actually changes.
    private static void exclude(View v) {
        // This runs on every global layout pass, so an unchanged rect is not written again.
        List<Rect> have = v.getSystemGestureExclusionRects();
        Rect want = new Rect(0, 0, v.getWidth(), v.getHeight());
        // A hidden view claims an empty rect, which gives its area back to system gestures.
        if (v.getVisibility() != View.VISIBLE) want.setEmpty();
        if (have.size() == 1 && have.get(0).equals(want)) {
            return;
        }
        v.setSystemGestureExclusionRects(Collections.singletonList(want));
    }

    // The handle that opens the in-game panel, found by its content description.
    private static View rightHandle(FrameLayout root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            CharSequence d = c.getContentDescription();
            // A missing description compares as empty, so it never matches.
            if ("Open the in-game panel".contentEquals(d == null ? "" : d)) {
                return c;
            }
        }
        return null;
    }

    private InGamePanel() {}

    /**
     * Build the game menu beside the quick panel, its swipe strip at the left edge, and the
     * hooks the one-menu layouts and the amiibo watch need.
     */
    static void attach(final Activity a, FrameLayout root, final SidePanel one) {
        // Drop whatever an earlier attach left behind.
        reset();
        panelOf = one;
        final float ps = PanelLook.textScale(Prefs.panelText(a));
        final int pIdx = Prefs.panelSize(a);
        int inW = a.getResources().getDisplayMetrics().widthPixels;
        final float rowPx = PanelLook.rowPx(pIdx, a.getResources().getDisplayMetrics().density);
        // Rows are 92% of the panel's row height. A 60 px row gives round(55.2) = 55.
        menu = new GameMenu(a, menuWidth(a, inW), Math.round(rowPx * 0.92f), ps);

        // A missing extra becomes the text "null", so the icon lookup and the log search still get
        // a string.
        String id = String.valueOf(a.getIntent().getStringExtra("title_id"));
        String title = a.getIntent().getStringExtra("name");
        menu.game(title, null, Companion::startedAt);

        List<GameMenu.Item> menuItems = new ArrayList<>();
        menuItems.add(new GameMenu.Item("play", "Back to the game", false, () -> menu.close(null)));
        menuItems.add(new GameMenu.Item("pause", "Pause the game", false,
                () -> menu.close(() -> { if (a instanceof GameActivity) ((GameActivity) a).pause(); })));
        if (Companion.inMenu(a)) {
            menuItems.add(companionRow = new GameMenu.Item("display", "Companion", false, () -> {
                String off = Companion.notHere(a);
                // The row shows why it cannot open, marked as an error only for "Did not load". A
                // null reason lets it open.
                companionRow.value(off, "Did not load".equals(off));
                if (off != null) return;
                SidePanel open = one();
                if (open != null) open.close();
                // The one menu closes first, then the game menu, and the companion opens after
                // that.
                menu.close(() -> Companion.openHere(a));
            }));
            menuItems.add(arrangeRow = new GameMenu.Item("panel", "Arrange screens", false, () -> {
                String off = CompanionBeside.notArrangeable(a);
                arrangeRow.value(off, false);
                if (off != null) return;
                SidePanel open = one();
                if (open != null) open.close();
                menu.close(() -> ArrangeScreens.open(a));
            }));
        }
        menuItems.add(quickRow = new GameMenu.Item("panel", "Quick menu", true,
                () -> quick(a, true, padOpened)));
        // The row names the quick-menu button when one is set.
        int held = PeanutsPrefs.quickKey(a);
        if (held != 0) quickRow.value(QuickButton.name(held), false);
        menuItems.add(backupRow = new GameMenu.Item("save-up", "Back up the save", false,
                () -> backup(a)));
        menuItems.add(new GameMenu.Item("buttons", "Button mapping", true, () ->
                PadMapUi.forGame(a, game(a), () -> {})));
        menuItems.add(new GameMenu.Item("log", "Share log", false, () -> menu.close(() -> shareLog(a, id, title))));
        // Stopping records its notes and play time and returns to the frontend before the process
        // is killed. Anything after the kill would not run.
        GameMenu.Item closeItem = new GameMenu.Item("stop", "Stop the game", false, () -> {
            Native.note("stopped by the user");
            ExitWatch.stopped();
            PlayTime.stopped(a);
            if (a instanceof GameActivity) ((GameActivity) a).backToFrontend();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        menu.items(menuItems, closeItem);
        InGamePanel.menuRows = menuItems;
        InGamePanel.menuStop = closeItem;

        // The bottom screen goes away when this activity pauses or is destroyed.
        final Activity owner = a;
        final SidePanel owned = one;
        a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity x, Bundle b) {}
            @Override public void onActivityStarted(Activity x) {}
            @Override public void onActivityResumed(Activity x) {}
            @Override public void onActivityStopped(Activity x) {}
            @Override public void onActivitySaveInstanceState(Activity x, Bundle b) {}
            @Override public void onActivityDestroyed(Activity x) {
                if (x == owner && panelOf == owned) closeBottom(true);
            }
            @Override public void onActivityPaused(Activity x) {
                if (x == owner && panelOf == owned) closeBottom(true);
            }
        });
        BottomMenu.opener = () -> { if (bottomMode(a)) openBottom(a, true, false); };
        AmiiboWatch.attach(a, root, new AmiiboWatch.Host() {
            @Override public boolean menuOpen() {
                SidePanel durable = panel(a);
                return one() != null || (durable != null && durable.isOpen())
                        || (menu != null && menu.isOpen());
            }
            @Override public void openTab() {
                AmiiboTab.openOnNext();
                if (oneMode(a)) openOne(a, false, padAttached());
                else quick(a, false, padAttached());
            }
            @Override public void closeMenus() {
                if (one() != null) one().close();
                SidePanel durable = panel(a);
                if (durable != null && durable.isOpen()) {
                    fromGame = false;
                    durable.close();
                }
                if (menu != null && menu.isOpen()) menu.close(null);
            }
            @Override public int[] keys() { return InGamePanel.keys(a); }
            @Override public void lit(boolean shown) { Rail.lit(shown ? "amiibo" : null); }
        });

        // Just above the quick panel.
        root.addView(menu, root.indexOfChild(one) + 1,
                new FrameLayout.LayoutParams(-1, -1));
        // The static menu is replaced or nulled by the next reset(). The layout listener keeps its
        // own reference to the menu it was built with.
        final GameMenu theMenu = menu;

        new Thread(() -> {
            // The file read and decode happen off the main thread. Only the finished bitmap is
            // posted back.
            File cached = new File(PeanutsPrefs.iconsDir(a), id + ".png");
            final Bitmap cover = cached.isFile() ? BitmapFactory.decodeFile(cached.getPath()) : null;
            if (cover != null) UI.post(() -> { menu.cover(cover); cover(cover); });
        }, "peanuts-menu-cover").start();

        String gamePath = a.getIntent().getStringExtra("game");
        if (gamePath != null) {
            // The loaded icon replaces the cover only when the user has not set their own picture
            // for this title.
            GameMeta.load(new File(gamePath), meta -> {
                if (meta != null && meta.icon != null && !GamePictures.ownCover(a, id))
                    UI.post(() -> { menu.cover(meta.icon); cover(meta.icon); });
                if (meta != null) UI.post(() -> { menu.version(meta.version); version(meta.version); });
            });
        }

        float dp = a.getResources().getDisplayMetrics().density;

        // The left edge's invisible open-on-swipe strip.
        View edge = new View(a);
        // This is an array so the lambda can change it. -1 means no swipe is armed.
        final float[] edgeX = {-1f};
        edge.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: edgeX[0] = ev.getRawX(); break;
                case MotionEvent.ACTION_MOVE:
                    // A rightward drag of more than 24 dp opens the menu, for example 66 px at
                    // density 2.75. Disarming right away makes one swipe open it only once.
                    if (edgeX[0] >= 0 && ev.getRawX() - edgeX[0] > 24 * dp) {
                        edgeX[0] = -1f; openGame(a, false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: edgeX[0] = -1f; break;
            }
            // Every touch is consumed, so the click listener below never fires from a touch. It
            // serves only performClick, such as from accessibility.
            return true;
        });
        edge.setContentDescription("Open the game menu");
        edge.setFocusable(false);
        edge.setDefaultFocusHighlightEnabled(false);
        edge.setOnClickListener(v -> openGame(a, false));
        // The strip goes just under the quick panel.
        root.addView(edge, root.indexOfChild(one), new FrameLayout.LayoutParams(
                Math.round(20 * dp), Math.round(140 * dp), Gravity.START | Gravity.TOP));
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // The strip's centre sits at 30% of the root's height, since 70 dp is half its 140 dp.
            // At density 2 and a height of 1080 px, the top lands at 324 - 140 = 184 px.
            float bob = (b - t) * 0.30f - 70 * dp;
            edge.setTranslationY(bob);
            int w = r - l;
            // A width change, such as a rotation, resizes the game menu and marks right mode
            // stale.
            if (w != orr - ol) { theMenu.width(menuWidth(a, w)); layoutChanged(); }
        });
        // Keep the strip matching the handle: visible while the handle shows, hidden in the
        // right-menu layout, and claimed from system gestures while visible.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            View handle = rightHandle(root);
            // With no handle found the strip stays visible. In right mode it is always gone.
            int vis = handle != null ? handle.getVisibility() : View.VISIBLE;
            if (cachedRightMode(a)) vis = View.GONE;
            if (edge.getVisibility() != vis) edge.setVisibility(vis);
            exclude(edge);
            if (handle != null) exclude(handle);
        });
    }

    // The panel size's width, at most 48% of the screen.
    private static int menuWidth(Activity c, int inW) {
        int pIdx = Prefs.panelSize(c);
        // Panel size 0 allows 280 dp, size 2 allows 340 dp, and any other size 300 dp. Example:
        // 300 dp at density 2 is 600 px, but a 1080 px screen caps it at round(518.4) = 518.
        float maxDp = pIdx == 0 ? 280f : pIdx == 2 ? 340f : 300f;
        return Math.round(Math.min(Look.dp(c, maxDp), inW * 0.48f));
    }

    // The static state outlives the activity, so every attach starts from empty.
    private static void reset() {
        // closeBottom runs before the fields are cleared, because it needs bottomPanel, topDim and
        // bottomScreen. The pending hold and repeat callbacks are removed so they cannot fire into
        // the next attach.
        closeBottom(true);
        if (holdRun != null) UI.removeCallbacks(holdRun);
        if (backRun != null) UI.removeCallbacks(backRun);
        release();
        menu = null;
        panelOf = null;
        backupRow = companionRow = arrangeRow = quickRow = menuStop = null;
        menuRows = null;
        rightPanel = bottomPanel = null;
        bottomScreen = null;
        topDim = null;
        rightRows = gameRows = null;
        cover = null;
        version = null;
        fromGame = false;
        padOpened = false;
        homeHeld = false;
        bottomKeys = false;
        backDown = false;
        backHeld = false;
        shownTab = -1;
        quickKey = -1;
        layoutMode = -1;
        heldDir = stickDir = 0;
        taken.clear();
    }

    // The quick panel of this run.
    private static SidePanel panel(Activity a) {
        // The activity is not used; the panel is the one set by attach.
        return panelOf;
    }

    private static Game game(Activity a) {
        Intent i = a.getIntent();
        return new Game(String.valueOf(i.getStringExtra("title_id")),
                String.valueOf(i.getStringExtra("name")),
                String.valueOf(i.getStringExtra("game")),
                String.valueOf(i.getStringExtra("pack")));
    }

    // Whether this press of the Mode button already fired its hold.
    private static boolean homeHeld;
    // Repeated steps while a direction is held. One loop serves the d-pad and the stick.
    private static int heldDir;                 // 1 to 4 as PadPanel gives them, 0 for none
    private static int repeats;                 // steps this hold has already taken
    private static int stickDir;                // the stick deflection already turned into steps
    private static Runnable repeat;
    private static Runnable holdRun;

    // Passes on what the combo returns; for the Mode button it returns 1 while pressed and
    // after a hold, and 2 when a tap is released. A hold of half a second calls held().
    static int key(Activity a, PadPanel.Combo padCombo, int code, boolean down, int repeat, long now) {
        int state = padCombo.key(code, down, repeat, now);
        // A state of 0 or any other key passes through unchanged. Only the Mode button gets the
        // hold timing.
        if (code != KeyEvent.KEYCODE_BUTTON_MODE || state == 0) return state;
        if (down) {
            // Only the first down of a press starts the half-second timer. Auto-repeats must not
            // restart it.
            if (repeat == 0) {
                homeHeld = false;
                if (holdRun != null) UI.removeCallbacks(holdRun);
                holdRun = () -> {
                    homeHeld = true;
                    held(a);
                };
                UI.postDelayed(holdRun, 500);
            }
            return 1;
        }
        if (holdRun != null) UI.removeCallbacks(holdRun);
        // After a hold fires, the release reports 1, so the caller does not also treat it as a
        // tap.
        if (homeHeld) {
            homeHeld = false;
            return 1; // the hold already acted
        }
        return 2;
    }

    // The user's quick-menu button, pressed on a controller, closes the open menu or opens the
    // quick menu (or the one menu). While a menu is open a button that also moves the cursor
    // is left to the menu.
    static boolean quickKey(Activity a, KeyEvent e) {
        // -1 means not read yet and 0 means no button set. reset() sets it back to -1, so a
        // changed preference is read on the next attach.
        if (quickKey < 0) quickKey = PeanutsPrefs.quickKey(a);
        if (quickKey == 0 || e.getKeyCode() != quickKey || !QuickButton.fromController(e)) return false;
        SidePanel durable = panel(a);
        if (one() != null || (durable != null && durable.isOpen())
                || (menu != null && menu.isOpen())) {
            // A button that also moves the cursor is left to the open menu.
            if (QuickButton.moves(quickKey)) return false; // let the panel have it
        }
        // Only the first down acts. Repeats and the key-up are still returned as taken, so the
        // game never sees this button.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() <= 0) {
            if (one() != null) {
                one().close();
            } else if (durable != null && durable.isOpen()) {
                fromGame = false;
                durable.close();
            } else if (menu != null && menu.isOpen()) {
                // With the game menu open, the button moves on to the quick menu.
                quick(a, true, true);
            } else if (oneMode(a)) {
                openOne(a, false, true);
            } else {
                quick(a, false, true);
            }
        }
        return true;
    }

    // A held Mode or Back button: opens the one menu, or the quick menu, unless a panel is open.
    private static void held(Activity a) {
        SidePanel pan = panel(a);
        if ((pan != null && pan.isOpen()) || one() != null) return;
        if (oneMode(a)) {
            if (menu != null && menu.isOpen()) menu.close(null);
            openOne(a, false, true);
            return;
        }
        // The quick menu counts as opened from the game menu when that menu is open.
        quick(a, menu != null && menu.isOpen(), true);
    }

    /**
     * A controller's Back: a tap toggles the menu, a hold calls held(). Returns true when the
     * key was taken.
     */
    static boolean backKey(Activity a, KeyEvent e, boolean held) {
        if (AmiiboWatch.key(e)) return true;
        if (!controllerBack(e)) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            // Repeats follow the first down: taken if that down was taken, left alone if not.
            if (e.getRepeatCount() > 0) return backDown; // swallow the repeats of a taken press
            SidePanel pan = panel(a);
            // Back is taken only when no panel or one menu is open and no one else owns it.
            // Otherwise false lets the open panel handle Back itself.
            backDown = !(pan != null && pan.isOpen()) && one() == null && !backBelongsElsewhere(a, held);
            if (!backDown) return false;
            backHeld = false;
            if (backRun != null) UI.removeCallbacks(backRun);
            backRun = () -> { backHeld = true; held(a); };
            UI.postDelayed(backRun, 500);
            return true;
        }
        if (e.getAction() == KeyEvent.ACTION_UP && backDown) {
            backDown = false;
            if (backRun != null) UI.removeCallbacks(backRun);
            // A cancelled key-up, or one after the hold already fired, is not a tap.
            boolean tap = !backHeld && !e.isCanceled();
            backHeld = false;
            if (tap) toggle(a, true);
            return true;
        }
        return false;
    }

    // Back belongs to someone else when the caller says so, during shader capture, or while
    // the controller applet is open.
    static boolean backBelongsElsewhere(Activity a, boolean held) {
        return held || ShaderCapture.active(a) || ctrlAppletOpen();
    }

    // Whether the native controller applet reports itself open.
    private static boolean ctrlAppletOpen() {
        try {
            byte[] s = Native.ctrlState();
            // Only a state starting with "open" counts.
            return s != null && new String(s, StandardCharsets.UTF_8).startsWith("open");
        } catch (UnsatisfiedLinkError ignored) {
            // The native library lacks this call.
            return false;
        }
    }

    // KEYCODE_BACK from a real gamepad: not a fallback key, not from the virtual keyboard
    // device (id -1), and not from a virtual device.
    private static boolean controllerBack(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if ((e.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) return false;
        if (e.getDeviceId() == -1) return false;
        InputDevice d = e.getDevice();
        return d != null && d.supportsSource(InputDevice.SOURCE_GAMEPAD) && !d.isVirtual();
    }

    // Keys whose down a menu took, so their key-up is taken too.
    private static final HashSet<Integer> taken = new HashSet<Integer>();

    /**
     * Close whatever menu is open; with none open, open the one menu or the game menu.
     */
    static void toggle(Activity a, boolean usePad) {
        SidePanel one = one();
        if (one != null) { one.close(); return; }
        SidePanel pan = panel(a);
        if (pan != null && pan.isOpen()) {
            fromGame = false;
            pan.close();
            return;
        }
        if (menu != null && menu.isOpen()) {
            menu.close(null);
            return;
        }
        if (oneMode(a)) {
            openOne(a, true, usePad);
        } else {
            openGame(a, usePad);
        }
    }

    /**
     * Unlike toggle, an open quick panel goes back through panelBack, which can return to the game
     * menu.
     */
    static void back(Activity a) {
        SidePanel one = one();
        if (one != null) { one.close(); return; }
        SidePanel pan = panel(a);
        if (pan != null && pan.isOpen()) { panelBack(pan); return; }
        if (menu != null && menu.isOpen()) { menu.close(null); return; }
        boolean usePad = padAttached();
        if (oneMode(a)) {
            openOne(a, true, usePad);
        } else {
            openGame(a, usePad);
        }
    }

    // Whether a real gamepad is connected now.
    private static boolean padAttached() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d != null && !d.isVirtual() && d.supportsSource(InputDevice.SOURCE_GAMEPAD)) return true;
        }
        return false;
    }

    // Whether the game menu was last opened for a controller.
    private static boolean padOpened;

    // Open the game menu and refresh the backup row's time.
    private static void openGame(Activity a, boolean usePad) {
        SidePanel pan = panel(a);
        if (menu == null) return;
        if (one() != null) one().close();
        // The quick panel's open hook runs before the game menu opens.
        if (pan != null && pan.onOpen != null) pan.onOpen.run();
        padOpened = usePad;
        menu.open(usePad);
        // Read the backups off the UI thread.
        if (backupRow == null || backingUp) return;
        new Thread(() -> { String at = lastBackup(a); UI.post(() -> backupRow.value(at, false)); }, "peanuts-menu-backups").start();
    }

    /**
     * Opens the quick panel, from the game menu or from the game: the open one menu and the game
     * menu close first; in right mode the right menu opens in its place.
     */
    static void quick(Activity a, boolean fromGame, boolean usePad) {
        InGamePanel.fromGame = fromGame;
        if (one() != null) one().close();
        if (menu != null && menu.isOpen()) menu.close(null);
        if (panelOf == null || instead(panelOf)) return;
        if (usePad) panelOf.padToggle();
        else panelOf.open();
    }

    // Set when the quick menu was opened from the game menu, so Back returns there.
    private static boolean fromGame;
    private static GameMenu menu;
    private static SidePanel panelOf;
    private static GameMenu.Item backupRow;
    // Present only when Companion.inMenu allowed the row.
    private static GameMenu.Item companionRow;
    // The Arrange screens row; its value tells why it cannot open.
    private static GameMenu.Item arrangeRow;
    private static GameMenu.Item quickRow;
    private static List<GameMenu.Item> menuRows;
    private static GameMenu.Item menuStop;
    private static SidePanel rightPanel, bottomPanel;
    private static BottomScreen bottomScreen;
    private static GameRows rightRows, gameRows;
    private static Bitmap cover;
    private static String version;
    private static boolean backingUp;
    private static int quickKey = -1;

    // Copy the running save on a background thread, trying up to three times.
    private static void backup(Activity a) {
        // backingUp is only read and set on the main thread, so a second tap while copying does
        // nothing.
        if (backingUp) return;
        File save = GameActivity.runSave();
        if (save == null) {
            backupRow.value("No save yet", false);
            return;
        }
        File backupTarget = SaveUi.target(a, game(a));
        backingUp = true;
        backupRow.value("Backing up", false);
        menu.note(null, false);
        new Thread(() -> {
            SaveStore.Backup made = null;
            String missing = null;
            // This makes at most three attempts, 400 ms apart. The loop stops at the first
            // success. It also stops early on a missing save folder or on an interrupt.
            for (int i = 0; i < 3 && made == null; i++) {
                try {
                    made = SaveStore.backupRunning(save, backupTarget, SaveUi.stamp());
                    // A success after a failed try clears the earlier error, so the log and the
                    // row report the success.
                    missing = null;
                } catch (IOException | RuntimeException e) {
                    missing = String.valueOf(e.getMessage());
                    // A missing save folder does not appear on a retry.
                    if (missing.contains("no save folder")) break;
                    // An interrupt ends the retries.
                    try { Thread.sleep(400); } catch (InterruptedException stop) { break; }
                }
            }
            // The loop runs at least once, and each pass either makes a backup or sets missing. So
            // missing is null only when made holds a finished backup.
            if (missing != null) Native.note("[RED] [peanuts] in-game save backup: " + missing);
            else Native.note("save backed up from the game menu: " + made.files + " files, " + made.bytes + " bytes");
            final SaveStore.Backup outcome = made;
            final String failed = missing;
            UI.post(() -> {
                backingUp = false;
                if (outcome != null) backupRow.value("Just now", false);
                else {
                    backupRow.value("Not backed up", true);
                    // The message shown is chosen by matching text in the error.
                    menu.note(failed.contains("no save folder")
                                    ? "This game has no save yet."
                                    : failed.contains("changed while")
                                    ? "The game kept saving while it was copied. Try again in a moment."
                                    : "The backup did not finish. The save was only read, never changed.",
                            true);
                }
            });
        }, "peanuts-menu-backup").start();
    }

    // When the newest backup was made, as short text, or null if there is none.
    private static String lastBackup(Activity a) {
        try {
            long newest = 0;
            for (SaveStore.Backup b : SaveStore.list(SaveUi.target(a, game(a)))) {
                // The newest backup folder's modification time wins. A time of 0 means there are
                // no backups.
                newest = Math.max(newest, b.dir.lastModified());
            }
            if (newest == 0) return null;
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            then.setTimeInMillis(newest);
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(newest));
            if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return "Today " + time;
            }
            // Calendar rolls back over year ends. On the first of January, yesterday is the last
            // day of the year before.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return "Yesterday " + time;
            }
            // Older backups show only the day and month, such as "3 Mar", with no time.
            return new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(newest));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Share the newest log of this title, or say there is none.
    private static void shareLog(Activity a, String title, String name) {
        BuildLogUi.shareLog(a, title, name, null, () -> {
            File log = newestRun(a, title);
            if (log == null) {
                Toast.makeText(a, "No log of this game yet.", Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = LogProvider.uri(log);
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "daltavik log " + log.getName());
            // The clip data carries the read grant to the receiver.
            share.setClipData(ClipData.newRawUri(log.getName(), uri));
            // The read grant applies to the stream's URI and to the clip data.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(share, "Share " + log.getName()));
        });
    }

    private static File newestRun(Activity a, String title) {
        return BuildLogUi.newestRunLog(a, title);
    }

    /**
     * Give a panel its rail and a focus listener that polishes focus moves inside the host.
     */
    static void frame(SidePanel p, LinearLayout host, LinearLayout column, ScrollView scroll) {
        Rail rail = new Rail(p.getContext(), host, column, scroll, () -> panelBack(p), makingBottom);
        // The weak map lets a dropped panel and its rail be collected.
        rails.put(p, rail);
        Look.focusListener(p, (from, to) -> {
            // Only focus moves inside the host of an open panel driven by keys are handled.
            if (to == null || !p.isOpen() || p.isInTouchMode() || !within(to, host)) return;
            final View press = PanelPolish.chosen(from, to);
            if (press != null) {
                // This is posted so the polished focus comes after the current move finishes. It
                // applies only if the panel is still open and focus has not moved on.
                press.post(() -> { if (p.isOpen() && to.isFocused()) press.requestFocus(); });
                return;
            }
            // The first focus, with nothing before it, gets no feedback.
            if (from != null) MenuFeel.move(to);
        });
    }

    // True when the view sits under the given ancestor.
    private static boolean within(View v, View ancestor) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == ancestor) return true;
        return false;
    }

    /**
     * Show the tabs on a panel's rail with the given one chosen; false when the panel has no rail.
     */
    static boolean rail(SidePanel p, int tab, IntConsumer onTab) {
        Rail rail = rails.get(p);
        if (rail == null) return false;
        // Clear any earlier action first.
        rail.action(null, null, null);
        rail.tabs(SidePanel.TAB_NAMES, tab, onTab);
        return true;
    }

    // Set the action on a panel's rail, if it has one.
    static void action(SidePanel p, String word, String status, Runnable act) {
        Rail rail = rails.get(p);
        if (rail != null) rail.action(word, status, act);
    }

    // Whether any rail holds focus.
    static boolean railFocused() {
        for (Rail rail : rails.values()) {
            if (rail.focused()) return true;
        }
        return false;
    }

    // Slide a panel in from the right edge, or straight up on the bottom screen.
    static void slideIn(SidePanel p, View host) {
        MenuFeel.open(host);
        View drawer = p.getChildAt(0);
        host.animate().cancel();
        if (p == bottomPanel) {
            bottomSheet(p, host);
            if (p.getContext() instanceof Activity) dimTop((Activity) p.getContext(), true);
            host.setTranslationX(0f);
            // The sheet starts a full display height down, out of sight.
            host.setTranslationY(p.getResources().getDisplayMetrics().heightPixels);
            host.animate().translationY(0f).setDuration(280).setInterpolator(Look.OUT).withLayer().start();
            if (drawer != null && drawer != host) {
                drawer.animate().cancel();
                drawer.setAlpha(0f);
                drawer.animate().alpha(1f).setDuration(280).setInterpolator(Look.OUT).start();
            }
            shownTab = -1;
            return;
        }
        // The panel starts shifted right by its own width.
        host.setTranslationX(host.getLayoutParams().width);
        host.animate().translationX(0f).setDuration(240).setInterpolator(Look.OUT).withLayer().start();
        if (drawer != null && drawer != host) {
            drawer.animate().cancel();
            drawer.setAlpha(0f);
            drawer.animate().alpha(1f).setDuration(240).setInterpolator(Look.OUT).start();
        }
        // A fresh open does not animate its first tab.
        shownTab = -1;
    }

    static void slideOut(SidePanel p, View host, Runnable done) {
        MenuFeel.back(host);
        View drawer = p.getChildAt(0);
        host.animate().cancel();
        if (p == bottomPanel) {
            if (p.getContext() instanceof Activity) dimTop((Activity) p.getContext(), false);
            // A height of at least 1 gives the slide a target even before the sheet has been
            // measured.
            host.animate().translationY(Math.max(host.getHeight(), 1)).setDuration(220)
                    .setInterpolator(Look.IN).withLayer().withEndAction(() -> {
                        // done runs before closeBottom(false), which dismisses the screen only
                        // once the panel no longer reports open.
                        done.run();
                        closeBottom(false);
                    }).start();
            if (drawer != null && drawer != host) {
                drawer.animate().alpha(0f).setDuration(220).setInterpolator(Look.IN).start();
            }
            return;
        }
        host.animate().translationX(host.getLayoutParams().width).setDuration(180)
                .setInterpolator(Look.IN).withLayer().withEndAction(done).start();
        if (drawer != null && drawer != host) {
            drawer.animate().alpha(0f).setDuration(180).setInterpolator(Look.IN).start();
        }
    }

    static void panelBack(SidePanel p) {
        // The one-menu panels just close. The quick panel returns to the game menu when it was
        // opened from there.
        if (p == bottomPanel || p == rightPanel) { p.close(); return; }
        // fromGame is read and cleared before close(), so anything close() triggers sees it as
        // false.
        boolean fromGame = InGamePanel.fromGame;
        InGamePanel.fromGame = false;
        p.close();
        if (fromGame && p.getContext() instanceof Activity) {
            // The game menu reopens for a controller if it was opened that way, or if the panel is
            // not in touch mode.
            openGame((Activity) p.getContext(), padOpened || !p.isInTouchMode());
            if (menu != null && quickRow != null) {
                // The cursor lands back on the Quick menu row.
                menu.at(quickRow);
            }
        }
    }

    // After a tab is laid out: trim and extend its rows, and fade in a newly chosen tab.
    static void laid(SidePanel p, LinearLayout column, int tab) {
        // An out-of-range tab gets an empty name, which matches no tab.
        String name = tab >= 0 && tab < SidePanel.TAB_NAMES.length ? SidePanel.TAB_NAMES[tab] : "";
        if (p == bottomPanel) bottomSheet(p, p.getChildAt(1));

        // General: drop the game actions, rename Panel, head the per-game part, and add the
        // feel and layout settings.
        if ("General".equals(name)) {
            // The loop walks backwards, so removing a row or inserting a heading at i never shifts
            // a row still to be visited.
            for (int i = column.getChildCount() - 1; i >= 0; i--) {
                View c = column.getChildAt(i);
                if (!(c instanceof TextView)) continue;
                String t = String.valueOf(((TextView) c).getText());
                if (t.equals("Pause the game") || t.equals("Stop the game")
                        || t.equals("Back to the game")
                        || t.startsWith("The game runs on behind this panel")) {
                    column.removeViewAt(i);
                } else if (t.equalsIgnoreCase("Panel")) {
                    ((TextView) c).setText("Menu");
                } else if (t.startsWith("Pause when the game comes back") && i > 0) {
                    column.addView(head(p, "This game"), i);
                }
            }
            feelSwitches(p, column);
            layoutSetting(p, column);
        } else if ("Controls".equals(name)) {
            View stick = column.findViewById(5300);
            // The view is removed only when it is a direct child. If the "Next start" heading is
            // then left last with nothing under it, that heading goes too.
            if (stick != null && stick.getParent() == column) {
                int at = column.indexOfChild(stick);
                column.removeViewAt(at);
                View previous = at > 0 ? column.getChildAt(at - 1) : null;
                if (previous instanceof TextView && "Next start".contentEquals(((TextView) previous).getText())
                        && at - 1 == column.getChildCount() - 1) {
                    column.removeViewAt(at - 1);
                }
            }
        }
        PanelPolish.apply(column);

        // The fade runs only when switching tabs in an open panel. A fresh open sets shownTab to
        // -1 and skips it.
        if (InGamePanel.shownTab >= 0 && InGamePanel.shownTab != tab && p.isOpen()) {
            MenuFeel.tab(column);
            // The new tab fades in and settles into place.
            column.setAlpha(0f);
            column.setTranslationY(Look.dp(p.getContext(), 8f));
            column.animate().alpha(1f).translationY(0f).setStartDelay(60).setDuration(100)
                    .setInterpolator(Look.OUT).withLayer().start();
        }
        InGamePanel.shownTab = tab;
    }

    // Vibration and sound switches, placed before the "This game" heading (or at the end).
    private static void feelSwitches(SidePanel p, LinearLayout column) {
        Context c = p.getContext();
        int at = column.getChildCount();
        for (int i = 0; i < column.getChildCount(); i++) {
            View v = column.getChildAt(i);
            // Check boxes are skipped, so a switch labelled "This game" cannot be taken for the
            // heading.
            if (!(v instanceof TextView) || v instanceof CompoundButton) continue;
            if ("This game".contentEquals(((TextView) v).getText())) {
                at = i;
                break;
            }
        }
        CheckBox haptic = new CheckBox(c);
        CheckBox sound = new CheckBox(c);
        haptic.setText("Vibrate on each step");
        haptic.setChecked(MenuFeel.haptics(c));
        haptic.setOnCheckedChangeListener((b, on) -> {
            MenuFeel.haptics(c, on);
            if (on) MenuFeel.select(b);
        });
        sound.setText("Menu sounds");
        sound.setChecked(MenuFeel.sounds(c));
        sound.setOnCheckedChangeListener((b, on) -> {
            MenuFeel.sounds(c, on);
            if (on) MenuFeel.select(b);
        });
        column.addView(haptic, at);
        // The sound switch goes right after the vibration switch.
        column.addView(sound, at + 1);
        ModsPanel.style(c, haptic);
        ModsPanel.style(c, sound);
    }

    private static TextView head(SidePanel p, String text) {
        TextView v = new TextView(p.getContext());
        v.setText(text);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextSize(15);
        v.setPadding(0, Math.round(18 * p.getResources().getDisplayMetrics().density), 0, 0);
        return v;
    }

    // The open one-menu panel, the bottom one first.
    private static SidePanel one() {
        // The bottom panel takes precedence when both report open.
        if (bottomPanel != null && bottomPanel.isOpen()) return bottomPanel;
        if (rightPanel != null && rightPanel.isOpen()) return rightPanel;
        return null;
    }

    // Any layout other than two menus.
    static boolean oneMode(Activity a) {
        // Layouts are 0 for two menus, 1 for one menu at the right and 2 for the bottom screen.
        return PeanutsPrefs.menuLayout(a) != 0;
    }

    // The bottom-screen layout, and only while a second display is there.
    static boolean bottomMode(Activity a) {
        // The bottom layout without a second display counts as right mode.
        if (PeanutsPrefs.menuLayout(a) != 2) return false;
        DisplayManager dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
        return dm != null && Companion.second(a, dm) != null;
    }

    // The one menu at the right.
    static boolean rightMode(Activity a) {
        return oneMode(a) && !bottomMode(a);
    }

    private static void openOne(Activity a, boolean fromGame, boolean usePad) {
        if (bottomMode(a)) openBottom(a, fromGame, usePad);
        else openRight(a, fromGame, usePad);
    }

    // In right mode the quick panel opens the right menu in its place.
    static boolean instead(SidePanel durable) {
        // Only this run's quick panel is redirected.
        if (durable == panelOf && durable.getContext() instanceof Activity
                && rightMode((Activity) durable.getContext())) {
            openRight((Activity) durable.getContext(), false, !durable.isInTouchMode());
            return true;
        }
        return false;
    }

    /**
     * The owner is a supplier because the panel is created after its rows.
     */
    private static GameRows gameRows(Activity a, Supplier<SidePanel> owner) {
        GameRows rows = new GameRows(a, PanelLook.rowPx(Prefs.panelSize(a),
                a.getResources().getDisplayMetrics().density));
        rows.game(a.getIntent().getStringExtra("name"), version,
                Companion.startedAt());
        if (cover != null) rows.cover(cover);
        List<GameMenu.Item> items = new ArrayList<>();
        // The one menu copies the game menu's rows. Quick menu is dropped. Back and Pause are
        // rebuilt so they close the one menu that owns them rather than the game menu.
        for (GameMenu.Item item : menuRows) {
            if ("Quick menu".equals(item.title())) continue;
            if ("Back to the game".equals(item.title()))
                items.add(new GameMenu.Item(item.icon(), item.title(), false, () -> {
                    if (owner.get() != null) owner.get().close();
                }));
            else if ("Pause the game".equals(item.title()))
                items.add(new GameMenu.Item(item.icon(), item.title(), false, () -> {
                    if (owner.get() != null) owner.get().close();
                    if (a instanceof GameActivity) ((GameActivity) a).pause();
                }));
            else items.add(item);
        }
        rows.items(items, menuStop);
        return rows;
    }

    private static void cover(Bitmap art) {
        cover = art;
        if (gameRows != null) gameRows.cover(art);
        if (rightRows != null) rightRows.cover(art);
    }

    private static void version(String value) {
        version = value;
        if (gameRows != null) gameRows.version(value);
        if (rightRows != null) rightRows.version(value);
    }

    // The game rows handed to the rail while a one-menu panel is being built.
    private static GameRows makingBottom;

    /**
     * The rows are handed over through makingBottom while the panel is constructed, because
     * frame() builds the rail then. The finally clears it even when the constructor throws.
     */
    private static SidePanel oneMenu(Activity a, GameRows rows) {
        SidePanel panel;
        makingBottom = rows;
        try {
            panel = new SidePanel(a, panelOf.rows());
        } finally {
            makingBottom = null;
        }
        panel.padButtons(keys(a));
        // The one menu shares the quick panel's open hook.
        panel.onOpen = panelOf.onOpen;
        return panel;
    }

    // Refresh the rows and open the panel; from the game it shows the game tab, and for a
    // controller it focuses the first game row.
    private static void show(SidePanel panel, GameRows rows, boolean fromGame, boolean usePad) {
        rows.refresh();
        if (usePad) panel.padToggle();
        else panel.open();
        Rail rail = rails.get(panel);
        if (fromGame && rail != null) {
            rail.game();
            // This is posted so the rail's game rows exist before focus moves there.
            if (usePad) panel.post(() -> {
                View row = rail.firstGameRow();
                if (row != null) row.requestFocusFromTouch();
            });
        }
    }

    static void openRight(Activity a, boolean fromGame, boolean usePad) {
        // The panel is added beside panelOf, so it needs panelOf attached to a parent and the menu
        // rows built.
        if (panelOf == null || !(panelOf.getParent() instanceof ViewGroup) || menuRows == null) return;
        if (rightPanel == null) {
            rightRows = gameRows(a, () -> rightPanel);
            rightPanel = oneMenu(a, rightRows);
            ViewGroup root = (ViewGroup) panelOf.getParent();
            root.addView(rightPanel, root.indexOfChild(panelOf) + 1,
                    new FrameLayout.LayoutParams(-1, -1));
        }
        if (rightPanel.isOpen()) return;
        // Every other menu closes first, so only one is open at a time.
        if (panelOf.isOpen()) panelOf.close();
        if (menu != null && menu.isOpen()) menu.close(null);
        if (bottomPanel != null && bottomPanel.isOpen()) bottomPanel.close();
        show(rightPanel, rightRows, fromGame, usePad);
    }

    static void openBottom(Activity a, boolean fromGame, boolean usePad) {
        DisplayManager dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
        Display second = dm == null ? null : Companion.second(a, dm);
        // Without a second display the menu opens at the right instead.
        if (second == null || panelOf == null || menuRows == null) {
            openRight(a, fromGame, usePad);
            return;
        }
        if (bottomPanel == null) {
            gameRows = gameRows(a, () -> bottomPanel);
            bottomPanel = oneMenu(a, gameRows);
        }
        if (bottomPanel.isOpen()) return;
        if (panelOf.isOpen()) panelOf.close();
        if (menu != null && menu.isOpen()) menu.close(null);
        if (rightPanel != null && rightPanel.isOpen()) rightPanel.close();
        if (bottomScreen == null) {
            try {
                bottomScreen = new BottomScreen(a, second, bottomPanel, InGamePanel::bottomTouched);
                bottomScreen.show();
            } catch (RuntimeException e) {
                Native.note("[RED] [peanuts] the bottom screen's menu could not open: " + e);
                bottomScreen = null;
                openRight(a, fromGame, usePad);
                return;
            }
        }
        // Touching the bottom screen makes touch the input again; see bottomTouched.
        bottomKeys = usePad;
        show(bottomPanel, gameRows, fromGame, usePad);
    }

    // Whether the bottom menu is driven by keys rather than touch.
    private static boolean bottomKeys;

    static boolean keyDriven(SidePanel panel) {
        return bottomKeys && panel != null && panel == bottomPanel;
    }

    private static void bottomTouched() {
        if (!bottomKeys) return;
        bottomKeys = false;
        // Clear the focus highlight once touch takes over.
        View held = bottomPanel == null ? null : bottomPanel.findFocus();
        // Removing the foreground drops the key-focus highlight that touch no longer uses.
        if (held != null) held.setForeground(null);
    }

    private static View topDim;

    // Dim the top screen while the bottom sheet is open; a tap on the dim closes the sheet.
    private static void dimTop(Activity a, boolean in) {
        // The dim is added beside panelOf, so it needs panelOf attached to a parent.
        if (panelOf == null || !(panelOf.getParent() instanceof ViewGroup)) return;
        if (topDim == null) {
            topDim = new View(a);
            // This is black at alpha 0x66, about 40%.
            topDim.setBackgroundColor(0x66000000);
            topDim.setAlpha(0f);
            topDim.setVisibility(View.GONE);
            topDim.setFocusable(false);
            topDim.setOnClickListener(v -> {
                if (bottomPanel != null && bottomPanel.isOpen()) bottomPanel.close();
            });
            ViewGroup root = (ViewGroup) panelOf.getParent();
            // The dim goes just under the quick panel, so it covers the game but not the panels.
            root.addView(topDim, root.indexOfChild(panelOf), new FrameLayout.LayoutParams(-1, -1));
        }
        View shade = topDim;
        shade.animate().cancel();
        if (in) {
            shade.setVisibility(View.VISIBLE);
            shade.animate().alpha(1f).setDuration(280).setInterpolator(Look.OUT).start();
        } else {
            shade.animate().alpha(0f).setDuration(220).setInterpolator(Look.IN)
                    .withEndAction(() -> {
                        // The dim is hidden only if it is still transparent, so a reopen that
                        // raised the alpha keeps it.
                        if (shade.getAlpha() == 0f) shade.setVisibility(View.GONE);
                    }).start();
        }
    }

    /**
     * Dismiss the bottom screen's menu. With panelToo the panel and the dim close at once;
     * without it the screen stays while the panel is still open.
     */
    static void closeBottom(boolean panelToo) {
        if (panelToo && bottomPanel != null && bottomPanel.isOpen()) bottomPanel.close();
        if (panelToo && topDim != null) {
            topDim.animate().cancel();
            topDim.setAlpha(0f);
            topDim.setVisibility(View.GONE);
        }
        if (bottomScreen == null) return;
        // Without panelToo the screen is dismissed only once the panel no longer reports open.
        if (panelToo || bottomPanel == null || !bottomPanel.isOpen()) {
            bottomScreen.release();
            BottomScreen gone = bottomScreen;
            // The field is cleared before dismissing, so a nested call finds nothing left to
            // close. A failed dismiss is ignored.
            bottomScreen = null;
            try {
                gone.dismiss();
            } catch (RuntimeException e) {
            }
        }
    }

    // On the bottom screen the panel is a full-width sheet at the bottom with rounded top corners.
    private static void bottomSheet(SidePanel p, View sheet) {
        if (sheet == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        int top = Look.dp(p.getContext(), 18);
        // Layout parameters are written only when they differ. This runs each time a tab is laid
        // out.
        if (lp.width != -1 || lp.topMargin != top) {
            lp.width = -1;
            lp.topMargin = top;
            lp.gravity = Gravity.BOTTOM;
            sheet.setLayoutParams(lp);
        }
        // A GradientDrawable background means the sheet is already styled.
        if (sheet.getBackground() instanceof GradientDrawable) return;
        float r = Look.dp(p.getContext(), 18);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF202124);
        // Radii come in x,y pairs: top-left, top-right, bottom-right, bottom-left. Only the top
        // two corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(bg);
        sheet.setClipToOutline(true);
    }


    // The Layout choice: two menus, one menu at the right, or the bottom screen.
    private static void layoutSetting(SidePanel p, LinearLayout column) {
        Activity a = (Activity) p.getContext();
        column.addView(head(p, "Layout"));

        // The bottom-screen choice is offered only with a second display.
        boolean second = Companion.hasSecondDisplay(a);
        String[] labels = {"Two menus", "One menu at the right", "Bottom screen"};
        String[] hints = {
                "Home or Back opens the game menu at the left, held the quick menu at the right.",
                "Home or Back opens one menu at the right with Game first; held, on the tab shown last.",
                "Home or Back opens one menu on the bottom screen, and the game stays in full view on top."};
        RadioGroup group = new RadioGroup(a);
        int[] ids = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // The bottom-screen choice is skipped without a second display, so ids[2] stays 0. The
            // listener below relies on that: it only matches a non-zero id.
            if (i == 2 && !second) continue;
            ids[i] = View.generateViewId();
            RadioButton radio = new RadioButton(a);
            radio.setId(ids[i]);
            radio.setText(labels[i]);
            group.addView(radio);
        }
        // Without a second display a saved bottom-screen choice shows as one menu at the right;
        // the preference itself is kept.
        int shown = PeanutsPrefs.menuLayout(a);
        // For display only, a saved bottom-screen choice shows as one menu at the right when there
        // is no second display.
        if (shown == 2 && !second) shown = 1;
        group.check(ids[shown]);
        column.addView(group);

        TextView hint = new TextView(a);
        hint.setText(hints[shown]);
        hint.setTextSize(12);
        hint.setTextColor(0xFFCCCCCC);
        column.addView(hint);
        group.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < ids.length; i++) {
                // A generated view id is never 0, so the skipped slot cannot match. A cleared
                // group reports -1 and matches nothing either.
                if (ids[i] == id && id != 0) {
                    PeanutsPrefs.menuLayout(a, i);
                    hint.setText(hints[i]);
                    layoutChanged();
                }
            }
        });
    }

    // Back press state: a taken down, a fired hold, and the pending hold.
    private static boolean backDown, backHeld;
    private static Runnable backRun;

    // This game's mapped confirm and back keys.
    private static int[] keys(Activity a) {
        // The first entry is the confirm key and the second the back key.
        return PadPanel.confirmBack(Prefs.padMap(a,
                String.valueOf(a.getIntent().getStringExtra("title_id"))), 0);
    }

    /**
     * Controller keys for the open menus; true when the key was taken. Back is left to backKey.
     */
    static boolean menuKey(Activity a, KeyEvent e, boolean usePad) {
        if (usePad && AmiiboWatch.key(e)) return true;
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = e.getAction() == KeyEvent.ACTION_UP;
        // The confirm key gives feedback on the focused row of an open panel.
        SidePanel open = shownPanel(a);
        // Feedback plays on the first down only, not on repeats.
        if (open != null && usePad && down && e.getRepeatCount() == 0 && code == keys(a)[0]) {
            MenuFeel.select(open.findFocus());
        }
        SidePanel one = one();
        // While a one menu is open, every key except Back goes to it. Downs and ups are tracked in
        // taken.
        if (usePad && one != null && code != KeyEvent.KEYCODE_BACK) {
            if (down) taken.add(code);
            else if (up) taken.remove(code);
            // A key on the bottom menu makes keys its input.
            if (down && one == bottomPanel) bottomKeys = true;
            // Leave touch mode at the focused view on a key press.
            if (down && one.isInTouchMode()) {
                // The first key press moves from touch mode to the focused view.
                View pick = one.findFocus();
                if (pick != null) pick.requestFocusFromTouch();
            }
            if (code == KeyEvent.KEYCODE_BUTTON_R1 || code == KeyEvent.KEYCODE_BUTTON_L1) {
                Rail rail = rails.get(one);
                if (rail != null) {
                    // The shoulder buttons step the rail's tabs once per press. Repeats and
                    // key-ups are still taken.
                    if (down && e.getRepeatCount() == 0) rail.step(code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1);
                    return true;
                }
            }
            one.padKey(e);
            return true;
        }
        // The up of a key whose down a menu took is taken too, even if the menu closed in between,
        // so the game never gets a lone key-up. A held direction's repeat stops with it.
        if (usePad && up && taken.remove(code)) {
            int d = PadPanel.ofKey(code);
            if (d == heldDir) release();
            return true;
        }
        if (menu == null || !menu.isOpen() || !usePad || code == KeyEvent.KEYCODE_BACK) return false;
        // Keys are recorded on down, so their up is taken even after the menu closes.
        if (down) taken.add(code);
        if (down && e.getRepeatCount() <= 0) {
            int dir = PadPanel.ofKey(code);
            if (dir != 0) {
                press(dir);
                return true;
            }
            int[] km = keys(a);
            // Enter and d-pad centre confirm alongside the mapped confirm key.
            if (code == km[0]
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_DPAD_CENTER) menu.confirm();
            else if (code == km[1]) menu.back();
        }
        return true;
    }

    // Joystick motion: the open one menu handles its own; the game menu's cursor follows the
    // hat, or the left stick while the hat is centered.
    static boolean menuMotion(Activity a, MotionEvent e) {
        SidePanel one = one();
        if (one != null && (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            return one.padMotion(e);
        }
        if (menu == null || !menu.isOpen()) return false;
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
        // Joystick events other than moves are taken but do nothing.
        if (e.getAction() != MotionEvent.ACTION_MOVE) return true;
        int dir = PadPanel.stick(e.getAxisValue(MotionEvent.AXIS_HAT_X),
                e.getAxisValue(MotionEvent.AXIS_HAT_Y), stickDir);
        // The hat wins; the left stick counts only while the hat is centered.
        if (dir == 0) dir = PadPanel.stick(e.getAxisValue(MotionEvent.AXIS_X),
                e.getAxisValue(MotionEvent.AXIS_Y), stickDir);
        if (dir != stickDir) {
            // A new direction stops the repeat of the old one.
            if (stickDir != 0 && stickDir == heldDir) release();
            stickDir = dir;
            if (dir != 0) press(dir);
        }
        return true;
    }

    private static void press(int dir) {
        // Pressing the direction already held does not restart its repeat.
        if (dir == heldDir) return;
        heldDir = dir;
        repeats = 0;
        step(dir);
        if (repeat != null) UI.removeCallbacks(repeat);
        repeat = () -> {
            // The repeat stops itself once released or once the game menu closes.
            if (heldDir == 0 || menu == null || !menu.isOpen()) return;
            step(heldDir);
            // Each step reschedules itself with a delay chosen by how many steps this hold has
            // taken.
            UI.postDelayed(repeat, PadPanel.repeatDelay(++repeats));
        };
        UI.postDelayed(repeat, PadPanel.repeatDelay(0));
    }

    private static void release() {
        heldDir = 0;
        if (repeat != null) UI.removeCallbacks(repeat);
    }

    private static void step(int dir) {
        // Directions 1 to 4 set the four flags in order.
        menu.move(dir == 1, dir == 2,
                dir == 3, dir == 4);
    }

    private static SidePanel shownPanel(Activity a) {
        if (one() != null) return one();
        SidePanel pan = panel(a);
        return pan != null && pan.isOpen() ? pan : null;
    }

}
