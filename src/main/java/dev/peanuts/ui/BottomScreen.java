/*
 * Keeps a panel window on the device's second display in step with the launcher activity, app
 * pages and the companion game, all through static state shared by every method. Activity
 * lifecycle callbacks and two broadcast receivers track what is in front (started, pages, resumed)
 * and which display the game holds, while a display listener reacts to screens coming, going or
 * changing. Callers feed in content such as the focused card, build progress, explanations and a
 * launch, and each change funnels into show(), which picks one view by a fixed priority. home()
 * has to run first, because it sets the owner and registers every watcher.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;

import dev.daltavik.android.R;
import dev.peanuts.InternalBroadcast;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.Screens;
import dev.peanuts.launch.PlayLedger;
import dev.peanuts.mods.CheatsPage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** The panel on the device's second screen, shown while the launcher or one of its app pages is in
 *  front. A screen the companion game is running on is left to the game. */
public final class BottomScreen {

    /**
     * Holds only static state and is never instantiated.
     */
    private BottomScreen() {}

    /**
     * Every posted or delayed step (coalescing, launch timers, deferred redraws) goes through this
     * main-looper handler, so removeCallbacks can cancel it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    static final String TAG = "peanuts";
    private static final String MAIN = "dev.daltavik.android.MainActivity";

    private static Activity owner;
    private static BottomPanel panel;
    private static DisplayManager dm;
    private static DisplayManager.DisplayListener displays;
    private static Runnable openSettings;
    private static boolean started;             // the launcher is in front
    private static final Set<String> pages = new HashSet<>();   // app pages in front, by key
    /**
     * True between the owner's onResume and onPause, and used to tell a dialog over a resumed
     * launcher apart from the launcher going away.
     */
    private static boolean resumed;
    /**
     * The launch in progress, non-null from launching() until handOff, launchCancelled, the
     * owner's destruction or the launcher starting again.
     */
    private static Launch launch;

    /** The display the companion game is running on, -1 when none. */
    private static int activeGameDisplay = -1;

    /**
     * True only when the pref is on, a second display exists, it is not off and the game is not
     * running on it; with activeGameDisplay 2 and a second display of id 2 it gives false.
     */
    static boolean twoScreens(Activity window) {
        if (window == null || !PeanutsPrefs.bottomScreen(window)) return false;
        Display bottom = secondDisplay(window);
        return bottom != null && on(bottom) && bottom.getDisplayId() != activeGameDisplay;
    }

    private static void screensChanged() {
        // Deferred through the handler, so Library.screensChanged runs after the current callback
        // returns.
        UI.post(Library::screensChanged);
    }

    static Drawable keyGlyph(Context ctx, String face, int dp) {
        return new BottomPanel.KeyGlyph(ctx, face, PUi.col(ctx, R.color.bn_accent),
                PUi.col(ctx, R.color.bn_bg), dp);
    }

    public static Drawable settingsGlyph(Context ctx, int dp) {
        return new BottomPanel.KeyGlyph(ctx, "X", PUi.col(ctx, R.color.bn_accent),
                PUi.col(ctx, R.color.bn_bg), dp);
    }

    /**
     * Entry from the launcher: resets the other pages, adopts from as owner (dismissing a previous
     * owner's panel), stores the settings action that marks the home view, then posts a redraw.
     */
    public static void home(Activity from, Runnable openSettings) {
        SettingsPage.homeBuilt();
        CheatsPage.left();
        GamePage.left();
        watch(from);
        BottomScreen.openSettings = openSettings;
        // Drops an explanation left from before, so that show() cannot pick it up.
        explain = null;
        watchFocus(from);
        UI.post(BottomScreen::show);
    }

    /**
     * The owner's last reported window focus; it starts true so a fresh panel is not dimmed.
     */
    private static boolean ownerFocused = true;

    private static Activity focusOwner;

    /**
     * Adds one focus listener per activity, and the focusOwner check stops a repeated home() from
     * stacking listeners; events are ignored once another activity is owner.
     */
    private static void watchFocus(Activity from) {
        if (focusOwner == from) return;
        focusOwner = from;
        from.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
            if (from != owner) return;
            ownerFocused = focused;
            rooms();
            if (launch != null) {
                if (!focused) {
                    // Losing focus during a launch may be a dialog over the launcher; give it a moment.
                    launch.lostFocus = true;
                    UI.removeCallbacks(launchDialog);
                    UI.postDelayed(launchDialog, LAUNCH_DIALOG_MS);
                } else if (launch.lostFocus && started) launchCancelled();
            } else if (panel != null) panel.dim(!focused && resumed);
        });
    }

    private static Activity popsOf;
    private static Runnable pops;

    /**
     * Holds one handler; a later call replaces it, and it is cleared when that activity is
     * destroyed.
     */
    public static void onPop(Activity home, Runnable pop) {
        popsOf = home;
        pops = pop;
    }

    static void popped() {
        Activity home = popsOf;
        // Skips when the home activity is gone or finishing.
        if (home == null || pops == null || home.isFinishing() || home.isDestroyed()) return;
        pops.run();
    }

    /**
     * Puts the owner into a page view by dropping the settings action, card, focus and
     * explanation, so show() falls through to a page explanation or the plain logo.
     */
    public static void page(Activity from) {
        if (from != owner) return;
        openSettings = null;
        card = null;
        focused = null;
        building = null;
        explain = null;
        show();
    }

    static boolean showing() {
        return panel != null && panel.isShowing();
    }

    static boolean settings() {
        // Runs only from the home view, with no launch and no setup, and returns whether the
        // action ran.
        if (!showing() || openSettings == null || launch != null || setup) return false;
        openSettings.run();
        return true;
    }

    static boolean shows(String titleId) {
        // titleId must be non-null; a null focused gives false.
        return titleId.equals(focused);
    }

    static void playTime(String titleId, PlayLedger.Entry entry) {
        Card c = card;
        // Applies only to a ready card of the same title (case-insensitive), and skips the redraw
        // when both the time and the last run are unchanged.
        if (c == null || c.kind != Card.K_READY || !c.titleId.equalsIgnoreCase(titleId) || entry == null
                || (c.play != null && c.play.ms == entry.ms && c.play.lastRun == entry.lastRun)) return;
        c.play = entry;
        // During a launch the launch card stays, and the new entry is drawn at the next show().
        if (launch == null) show();
    }

    /**
     * Null clears a building card; otherwise the info must match the building card's title.
     */
    static void build(BuildInfo b) {
        Card c = card;
        if (b == null) {
            if (c == null || c.kind != Card.K_BUILDING) return;
            card = null;
            building = null;
            show();
            return;
        }
        if (c == null || c.kind != Card.K_BUILDING || !b.titleId.equalsIgnoreCase(c.titleId)) return;
        BuildInfo prev = building;
        building = b;
        // When a build was already recorded and the showing panel is on page 2, only the progress
        // is updated in place; otherwise the whole panel is redrawn.
        if (launch == null && prev != null && panel != null && panel.isShowing() && panel.page() == 2) {
            panel.updateBuild(b);
        } else show();
    }

    /**
     * A null explain ends setup and drops an explanation whose key starts with "setup:"; a
     * non-null one starts setup with that explanation.
     */
    static void setup(Activity from, Explain explain) {
        if (from != owner) return;
        // Cancels a coalesced card so that it cannot land after setup has begun.
        if (pendingCard != null) {
            UI.removeCallbacks(pendingCard);
            pendingCard = null;
        }
        card = null;
        building = null;
        setup = explain != null;
        if (explain == null && BottomScreen.explain != null && BottomScreen.explain.key instanceof String
                && ((String) BottomScreen.explain.key).startsWith("setup:")) BottomScreen.explain = null;
        else if (explain != null) {
            // The same key again only refreshes the explanation already on the panel.
            Explain was = BottomScreen.explain;
            BottomScreen.explain = explain;
            if (was != null && explain.key.equals(was.key) && showing() && panel.page() == 4) {
                panel.showExplain(explain);
                return;
            }
        }
        show();
    }

    /**
     * mayExit becomes the setup flag, which blocks settings() and lets show() prefer an
     * explanation over the logo.
     */
    static void idle(boolean mayExit) {
        setup = mayExit;
        if (pendingCard != null) {
            UI.removeCallbacks(pendingCard);
            pendingCard = null;
        }
        card = null;
        focused = null;
        building = null;
        show();
    }

    static void only(Set<String> keep) {
        Card c = card;
        // Goes idle, keeping the current setup flag, when the card's title is not among those
        // kept.
        if (c != null && !keep.contains(c.titleId)) idle(setup);
    }

    /**
     * Art that arrives late is stored on every holder of that title, so later redraws keep it, and
     * then goes to a showing panel.
     */
    static void icon(String titleId, Bitmap art) {
        if (card != null && card.titleId.equals(titleId)) card.icon = art;
        if (building != null && building.titleId.equals(titleId)) building.icon = art;
        if (launch != null && launch.titleId.equals(titleId)) launch.icon = art;
        if (showing()) panel.icon(titleId, art);
    }

    /**
     * Tracks a launch only while the launcher is started and the panel is showing; sawWindow
     * decides whether the launch card is drawn now. Either way the stuck timer is armed, and if
     * the launcher has not stopped within 5 s, launchStuck cancels the launch.
     */
    static void launching(String titleId, String name, Bitmap art, boolean sawWindow) {
        if (!showing() || !started) return;
        Launch l = new Launch();
        l.titleId = titleId;
        l.name = name;
        l.icon = art;
        l.window = sawWindow;
        launch = l;
        rooms();
        if (pendingCard != null) {
            UI.removeCallbacks(pendingCard);
            pendingCard = null;
        }
        if (sawWindow) {
            panel.dim(false);
            panel.showLaunch(titleId, name, art, "Starting the game");
        }
        // Removed before posting, so only one stuck timer is ever pending.
        UI.removeCallbacks(launchStuck);
        UI.postDelayed(launchStuck, LAUNCH_STUCK_MS);
    }

    /**
     * Clears the launch and all three of its timers, redraws, and then dims again according to the
     * owner's focus.
     */
    static void launchCancelled() {
        if (launch == null) return;
        launch = null;
        UI.removeCallbacks(launchStuck);
        UI.removeCallbacks(launchDialog);
        UI.removeCallbacks(launchEnd);
        show();
        if (panel != null) panel.dim(!ownerFocused);
    }

    /**
     * Delay before hiding after a handoff; if the launcher restarts or a new launch begins within
     * it, the panel stays.
     */
    private static final long COVERED_MS = 150;
    private static final long LAUNCH_STUCK_MS = 5000;
    private static final long LAUNCH_DIALOG_MS = 300;
    /**
     * The longest wait after the launcher stops for the companion to report before handOff runs
     * anyway.
     */
    private static final long HANDOFF_MAX_MS = 8000;
    // The launcher never stopped after a launch: the launch did not happen.
    private static final Runnable launchStuck = () -> {
        if (launch != null && started) launchCancelled();
    };
    // The launcher is still resumed but unfocused after a launch: a dialog is up instead of the game.
    private static final Runnable launchDialog = () -> {
        if (launch != null && resumed && !ownerFocused) launchCancelled();
    };
    private static final Runnable launchEnd = BottomScreen::handOff;

    /**
     * Ends a launch after the launcher has stopped. A report of loading, playing or shown hides
     * the panel after COVERED_MS, while any other report, or none when the 8 s timer fires, fades
     * it out through leave().
     */
    private static void handOff() {
        Launch l = launch;
        if (l == null) return;
        launch = null;
        UI.removeCallbacks(launchEnd);
        UI.removeCallbacks(launchStuck);
        UI.removeCallbacks(launchDialog);
        // Nothing is left to do when the launcher is in front again or no panel is showing.
        if (started || !showing()) return;
        if (!"loading".equals(l.said) && !"playing".equals(l.said) && !"shown".equals(l.said)) {
            leave();
            return;
        }
        UI.postDelayed(() -> {
            if (!started && launch == null) hide();
        }, COVERED_MS);
    }

    /**
     * What the focused tile shows; kind takes one of the K_ values, and show() draws a card only
     * on the home view.
     */
    static final class Card {
        static final int K_READY = 0;
        static final int K_NO_PROFILE = 2;
        static final int K_BUILD = 1;
        static final int K_BUILDING = 3;

        int kind;
        String titleId = "";
        String name = "";

        int pos = -1;
        int cols = 1;
        String state = "";
        String found = "";
        String space = "";

        boolean queued;

        long played;
        PlayLedger.Entry play;
        Bitmap icon;

        String companion;
        /**
         * A non-null together is what lets rooms() browse for this title.
         */
        Runnable primary;
        Runnable together;

        String update;
        int primaryIcon;
        String primaryLabel = "";
        Runnable second;

        String secondLabel = "";
    }

    private static final class Launch {
        String titleId;
        String name;
        Bitmap icon;
        String said;                   // the companion's last reported state
        boolean window;                // the launch card is shown on the panel
        /**
         * Set when the owner loses focus during this launch, so that regaining focus while the
         * launcher is started counts as a cancel.
         */
        boolean lostFocus;
    }

    /**
     * Assigned a card only by the coalesced runnable in focus(); every other path clears it.
     */
    private static Card card;
    /**
     * True during setup or idle-with-exit; it blocks settings() and lets an explanation win over
     * the logo.
     */
    private static boolean setup;
    private static Runnable pendingCard;

    /**
     * Content for an explanation view; an equal key refreshes the shown panel in place instead of
     * redrawing it.
     */
    public static final class Explain {
        public Object key;
        public String icon;
        public String title = "";
        public String place = "";
        public String text = "";
        public List<CharSequence[]> rows;
        public long cracked = -1;
        public Boolean on;
        public String deflt;
        public List<String[]> keys;
        public Runnable flip;
        public CharSequence value;
        public Function<Context, View> view;
    }

    private static long lastCardAt;
    private static long lastExplainAt;
    private static Runnable pendingExplain;
    private static Explain explain;
    /**
     * An explanation supplied by an app page, shown only while the launcher is not started.
     */
    private static Explain pageExplain;

    /**
     * Stored at once, while the drawing waits on the UI handler.
     */
    static void pageExplain(Explain e) {
        pageExplain = e;
        UI.post(BottomScreen::show);
    }

    public static void explain(Activity from, Explain e) {
        if (from != owner) return;
        if (pendingExplain != null) {
            UI.removeCallbacks(pendingExplain);
            pendingExplain = null;
        }
        Explain cur = explain;
        // The same key refreshes at once, skipping the coalescing, and only redraws on pages 4 or
        // 6.
        if (e != null && cur != null && e.key != null && e.key.equals(cur.key)) {
            explain = e;
            if (showing() && (panel.page() == 4 || panel.page() == 6)) panel.showExplain(e);
            return;
        }
        // Changes closer than 250 ms together are coalesced; the last one is shown after 90 ms.
        long now = SystemClock.uptimeMillis();
        // lastExplainAt moves on every call, so with calls 50 ms apart the first draws at once,
        // each later one cancels the pending one, and only the last draws, 90 ms after it.
        boolean quiet = now - lastExplainAt > 250;
        lastExplainAt = now;
        Runnable show = () -> {
            pendingExplain = null;
            explain = e;
            show();
        };
        pendingExplain = show;
        if (quiet) show.run();
        else UI.postDelayed(show, 90);
    }

    /**
     * Progress and actions of a build drawn on the panel; the current one is held in building.
     */
    static final class BuildInfo {
        String titleId = "";
        String name = "";
        Bitmap icon;
        boolean failed;
        int percent;
        boolean indeterminate;
        String body = "";
        CharSequence step = "";
        Runnable open;
        Runnable stop;
        Runnable screensOff;
    }

    private static BuildInfo building;

    static void focus(Card chosen, BuildInfo train) {
        // GameArt learns of the focus even when the card is not drawn, for example during a
        // launch.
        if (chosen != null) GameArt.focus(chosen.titleId);
        if (chosen == null || owner == null || launch != null) return;
        if (pendingCard != null) UI.removeCallbacks(pendingCard);
        // Focus moves closer than 250 ms together are coalesced; the last one is shown after 90 ms.
        long now = SystemClock.uptimeMillis();
        boolean quiet = now - lastCardAt > 250;
        lastCardAt = now;
        // Set at once, so shows() answers for the latest choice before the coalesced card is
        // drawn.
        focused = chosen.titleId;
        Runnable show = () -> {
            pendingCard = null;
            setup = false;
            card = chosen;
            // train is kept only for a building card.
            building = chosen.kind == Card.K_BUILDING ? train : null;
            show();
        };
        pendingCard = show;
        if (quiet) show.run();
        else UI.postDelayed(show, 90);
    }

    /**
     * The central redraw. It hides when there is no live owner, nothing of the app in front or the
     * pref is off, keeping a launch card. It reuses the panel's display while valid, else looks up
     * the second display, and hides if there is none or the game is on it. Then it picks one view
     * in order: launch card, page explanation, build, card, explanation, logo.
     */
    private static void show() {
        Activity from = owner;
        if (from == null || !inApp() || from.isFinishing() || from.isDestroyed()
                || !PeanutsPrefs.bottomScreen(from)) {
            if (launch == null) hide();
            return;
        }
        // Something is in front, so a pending leave check is dropped.
        UI.removeCallbacks(LATER);

        Display d = panel != null && panel.getDisplay() != null && panel.getDisplay().isValid()
                ? panel.getDisplay()
                : secondDisplay(from);
        if (d == null) { hide(); return; }
        if (d.getDisplayId() == activeGameDisplay) { hide(); return; }

        // A panel on another display is dismissed, so that a new one is made for d.
        if (panel != null && (panel.getDisplay() == null
                || panel.getDisplay().getDisplayId() != d.getDisplayId())) dismiss();

        // Taken before any creation, so appear() animates only a panel that was not already up.
        boolean raise = !showing();
        if (panel == null) {
            try { panel = new BottomPanel(from, d); }
            catch (RuntimeException e) {
                Log.w(TAG, "bottom screen: no window on display " + d.getDisplayId() + ": " + e);
                panel = null;
                return;
            }
            panel.dim(!ownerFocused && resumed && launch == null);
            panel.setPad(Pads.connected(from));
            BackgroundFlow.stale();
            BottomPanel made = panel;
            // The check against made stops an already replaced panel from clearing its successor;
            // a panel dismissed from elsewhere is rebuilt by the posted show().
            panel.setOnDismissListener(dlg -> {
                if (panel == made) {
                    panel = null;
                    UI.post(BottomScreen::show);
                }
            });
        }
        try { if (!panel.isShowing()) panel.show(); }
        catch (RuntimeException e) {
            Log.w(TAG, "bottom screen not shown on display " + d.getDisplayId() + ": " + e);
            dismiss();
            return;
        }
        // The panel is active only while its display is not off.
        panel.setActive(on(d));
        BackgroundFlow.field(from.getDisplay(), d);

        if (launch != null && launch.window) {
            panel.showLaunch(launch.titleId, launch.name, launch.icon, "Starting the game");
        } else if ((!started && pageExplain != null)) {
            panel.showExplain(pageExplain);
        } else if (started && building != null && card != null && card.kind == Card.K_BUILDING) {
            panel.showBuild(building);
        } else if (started && card != null && openSettings != null) {
            panel.showCard(card);
        } else if (started && explain != null && (openSettings == null || setup)) {
            panel.showExplain(explain);
        } else panel.showLogo(started && openSettings != null && !setup);
        if (raise) panel.appear();
        rooms();
    }

    /**
     * CardRooms gets the card's title only while the home view is in front and focused, with no
     * launch and a card with a together action, and null otherwise. Its callback redraws unless a
     * launch has started meanwhile.
     */
    private static void rooms() {
        Card c = card;
        boolean here = c != null && c.together != null && owner != null
                && started && ownerFocused && launch == null && openSettings != null
                && showing();
        CardRooms.browse(owner, here ? c.titleId : null, () -> {
            if (launch == null) show();
        });
    }

    /**
     * Hides but keeps the panel for reuse, whereas dismiss() drops it.
     */
    private static void hide() {
        if (panel != null && panel.isShowing()) { panel.setActive(false); try { panel.hide(); } catch (RuntimeException ignored) {} }
        BackgroundFlow.clear();
        rooms();
    }

    private static void dismiss() {
        if (panel != null) { try { panel.dismiss(); } catch (RuntimeException ignored) {} panel = null; }
        BackgroundFlow.clear();
        rooms();
    }

    private static boolean on(Display d) {
        // Any state other than off counts as on.
        return d.getState() != Display.STATE_OFF;
    }

    /**
     * A showing panel is thrown away and rebuilt by a posted show().
     */
    static void restyle() {
        if (!showing()) return;
        dismiss();
        UI.post(BottomScreen::show);
    }

    static void settingChanged() {
        Activity from = owner;
        if (from == null) return;
        if (PeanutsPrefs.bottomScreen(from)) show();
        else dismiss();
        screensChanged();
    }

    /**
     * Runs 300 ms after the last app screen left; a page or the launcher coming back, or a launch,
     * keeps the panel, and show() cancels this check.
     */
    private static final Runnable LATER = () -> { if (!inApp() && launch == null) leave(); };

    /** The launcher or an app page is in front. */
    static boolean inApp() {
        return started || !pages.isEmpty();
    }

    private static void leaveSoon() {
        UI.removeCallbacks(LATER);
        UI.postDelayed(LATER, 300);
    }

    /**
     * Fades out, then hides if nothing came back to front, or otherwise fades the same panel back
     * in.
     */
    private static void leave() {
        if (!showing()) return;
        BottomPanel p = panel;
        p.fadeOut(() -> {
            if (panel != p) return;            // replaced while fading
            if (!inApp()) hide();
            else p.appear();
        });
    }

    /**
     * The title last chosen in focus(), read by shows().
     */
    private static String focused;
    /**
     * Watchers are registered only once, on the first home().
     */
    private static boolean watching;

    private static void watch(Activity from) {
        if (owner != from) {
            if (owner != null) dismiss();
            owner = from;
            // A new owner counts as started and resumed only if its window already has focus.
            started = resumed = from.hasWindowFocus();
        }
        if (watching) return;
        watching = true;
        {
            // The receivers and the pad watcher are bound to the application context, not to any
            // one owner.
            InternalBroadcast.register(from.getApplicationContext(), companionState, new IntentFilter("dev.peanuts.COMPANION_STATE"));
            InternalBroadcast.register(from.getApplicationContext(), pageState, new IntentFilter("dev.peanuts.APP_PAGE"));
            Context appCtx = from.getApplicationContext();
            Pads.watch(appCtx, () -> { if (panel != null) panel.setPad(Pads.connected(appCtx)); });
            from.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityPaused(Activity a) { if (a == owner) resumed = false; }
                public void onActivityResumed(Activity a) {
                    // Reacts only to the launcher activity, and only while it is the owner.
                    if (isMain(a) && a == owner) {
                        resumed = true;
                        if (!showing()) UI.post(BottomScreen::show);
                    }
                }
                // A full reset when the owner goes: the launch and its timers, the panel, the
                // display listener and all per-owner state, with ownerFocused back at its default
                // true.
                public void onActivityDestroyed(Activity a) {
                    if (a == popsOf) { popsOf = null; pops = null; }
                    if (a != owner) return;
                    launch = null;
                    UI.removeCallbacks(launchEnd);
                    UI.removeCallbacks(launchStuck);
                    UI.removeCallbacks(launchDialog);
                    dismiss();
                    if (dm != null && displays != null) {
                        try { dm.unregisterDisplayListener(displays); } catch (RuntimeException ignored) {}
                    }
                    dm = null;
                    displays = null;
                    owner = null;
                    openSettings = null;
                    card = null;
                    focused = null;
                    building = null;
                    explain = null;
                    resumed = false;
                    started = false;
                    focusOwner = null;
                    ownerFocused = true;
                }
                public void onActivityCreated(Activity a, Bundle s) {}
                public void onActivitySaveInstanceState(Activity a, Bundle s) {}

                public void onActivityStarted(Activity a) {
                    // A page start adds its key and redraws; the launcher starting becomes owner,
                    // forgets all pages and any launch, and makes sure a display listener exists.
                    if (AppScreens.isPage(a)) {
                        pages.add(AppScreens.key(a));
                        UI.post(BottomScreen::show);
                        return;
                    }
                    if (!isMain(a)) return;
                    owner = a;
                    started = true;
                    pages.clear();
                    launch = null;
                    UI.removeCallbacks(launchEnd);
                    UI.removeCallbacks(launchStuck);
                    UI.removeCallbacks(launchDialog);
                    listen(a);

                    UI.post(BottomScreen::show);

                    Cracked.settle(a);
                }
                // A page stop leaves after 300 ms only if nothing else is in front.
                public void onActivityStopped(Activity a) {
                    if (AppScreens.isPage(a)) {
                        pages.remove(AppScreens.key(a));
                        if (inApp()) return;           // another page or the launcher is still in front
                        leaveSoon();
                        return;
                    }
                    if (a != owner) return;
                    started = false;
                    rooms();
                    // A launch in progress keeps the launch card up until the companion reports.
                    Launch l = launch;
                    // The launcher stopping means the launch went ahead, so the stuck and dialog
                    // checks go; with a report already in, the handoff runs now, or else it waits
                    // up to 8 s.
                    if (l != null && showing()) {
                        UI.removeCallbacks(launchStuck);
                        UI.removeCallbacks(launchDialog);
                        if (l.said != null) { handOff(); return; }
                        UI.postDelayed(launchEnd, HANDOFF_MAX_MS);
                        return;
                    }
                    // Without a showing launch, any launch is dropped, and a page in front is
                    // redrawn for, or else the panel leaves after 300 ms.
                    launch = null;
                    if (inApp()) {
                        show();
                        return;
                    }
                    leaveSoon();
                }
            });

            listen(from);
        }

        // Redraws only while the owner is in front.
        if (!started) return;
        UI.post(BottomScreen::show);
    }

    private static void listen(Activity from) {
        // At most one display listener is registered, and dm is assigned only when none exists
        // yet, because of the short-circuit.
        if (displays != null || (dm = (DisplayManager) from.getSystemService(Context.DISPLAY_SERVICE)) == null) return;
        Screens.log(from, "the launcher starts");
        displays = new DisplayManager.DisplayListener() {
            public void onDisplayAdded(int id) { if (owner != null) Screens.log(owner, "display " + id + " came"); show(); screensChanged(); }
            // A removed display that held the panel drops it, and show() then looks for another.
            public void onDisplayRemoved(int id) { if (panel != null && panel.getDisplay() != null && panel.getDisplay().getDisplayId() == id) dismiss(); show(); screensChanged(); }
            public void onDisplayChanged(int id) {
                BackgroundFlow.stale();
                screensChanged();
                Display pd = panel != null ? panel.getDisplay() : null;
                if (pd == null || pd.getDisplayId() != id) return;
                // Resized: a panel that no longer fits is rebuilt.
                if (!panel.fits()) { dismiss(); show(); return; }
                if (showing()) panel.setActive(on(pd));
            }
        };
        // Callbacks arrive on the main looper through UI.
        dm.registerDisplayListener(displays, UI);
    }

    public static Display secondDisplay(Activity ctx) {
        DisplayManager d = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        if (d == null) return null;
        // Measured from the activity's own display, falling back to the default display id when it
        // has none.
        int own = ctx.getDisplay() != null ? ctx.getDisplay().getDisplayId() : Display.DEFAULT_DISPLAY;
        return Screens.deviceScreen(ctx, d, own);
    }

    private static boolean isMain(Activity a) {
        return "dev.daltavik.android.MainActivity".equals(a.getClass().getName());
    }

    /**
     * Feeds the same page set as the lifecycle callbacks, for pages that report by broadcast; a
     * missing page extra is ignored.
     */
    private static final BroadcastReceiver pageState = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            String key = i.getStringExtra("page");
            if (key == null) return;
            if (i.getBooleanExtra("front", false)) {
                pages.add(key);
                show();
            } else {
                pages.remove(key);
                if (!inApp()) leaveSoon();
            }
        }
    };

    /**
     * "stopped" or "away" clears the game display, and any other state takes game_display, -1 when
     * absent; for example "playing" with 1 puts display 1 out of show()'s reach. A change redraws
     * so the panel leaves or reclaims that screen. During a launch the state is recorded, and once
     * the launcher has stopped the handoff runs at once.
     */
    private static final BroadcastReceiver companionState = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            String state = i.getStringExtra("state");
            int prior = activeGameDisplay;
            activeGameDisplay = "stopped".equals(state) || "away".equals(state)
                    ? -1 : i.getIntExtra("game_display", -1);
            if (prior != activeGameDisplay) {
                show();
                screensChanged();
            }
            Launch l = launch;
            if (l != null) {
                l.said = state;
                if (!started) handOff();
            }
        }
    };

}
