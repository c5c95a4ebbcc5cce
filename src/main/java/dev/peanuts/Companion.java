package dev.peanuts;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dev.peanuts.pack.PackUpgrade;
import dev.peanuts.settings.CompanionSection;
import dev.peanuts.ui.GameScreen;

import java.io.File;
import java.util.List;

// Decides where a running game's companion goes: a presentation on a
// second display, a window on the built-in screen, or the game's own
// page on the second screen when no companion is loaded.
public final class Companion {
    static final String TAG = "peanuts";
    private static final Handler ui = new Handler(Looper.getMainLooper());

    // Broadcast to this package whenever the companion's state changes,
    // with the state and the display the game is on.
    public static final String STATE = "dev.peanuts.COMPANION_STATE";

    private Companion() {}

    /**
     * Does nothing for a null context. game_display is -1 when c is not an Activity or has no
     * display. Send failures are swallowed so a state report never breaks the caller.
     */
    private static void tell(Context c, String state) {
        if (c == null) {
            return;
        }
        Display from = c instanceof Activity ? ((Activity) c).getDisplay()
                                             : null;
        try {
            c.sendBroadcast(new Intent(STATE)
                    .setPackage(c.getPackageName())
                    .putExtra("state", state)
                    .putExtra("game_display", from == null ? -1 : from.getDisplayId()));
        } catch (RuntimeException ignored) {
        }
    }

    // The page the second screen starts with: 0 the companion's, 1 the
    // game's page, -1 none.
    private static int firstPage(Activity a) {
        // The companion's page needs the title's second screen not "off" and a package present;
        // otherwise the game's page if the settings want it in games.
        if (!PeanutsPrefs.bottomScreen(a)) {
            return -1;
        }
        String title = titleId(a);
        if (!CompanionSection.secondScreen(a, title).equals("off")
                && companionInstalled(a, title)) {
            return 0;
        }
        if (PeanutsPrefs.bottomScreenInGames(a)) {
            return 1;
        }
        return -1;
    }

    // Whether a companion package for this title sits in the "peanuts"
    // folder next to the pack.
    private static boolean companionInstalled(Activity a, String title) {
        // No pack extra means no companion. The package is looked up in the "peanuts" folder
        // beside the pack file.
        String pack = a.getIntent().getStringExtra("pack");
        File titleDir = pack == null ? null
                                     : new File(pack)
                                           .getAbsoluteFile()
                                           .getParentFile();
        return titleDir != null
                && CompanionSection.packageFor(
                       new File(titleDir, "peanuts"), title)
                   != null;
    }

    // The runtime reports whether the companion is still preparing.
    public static void preparing(boolean on) {
        preparing = on;
        if (on) {
            preparedSeen = true;
        }
    }

    /**
     * volatile, so a write from another thread is seen when loadingLimit runs on the main looper.
     */
    private static volatile boolean preparing;
    private static boolean preparedSeen;

    // Falls back to the game's page on the second screen, if the
    // settings want one there.
    private static void settle(Activity a) {
        // Only the game's page or nothing, never 0, since the companion is not coming. While away
        // the page is not opened here; back() opens it.
        wanted = PeanutsPrefs.bottomScreen(a) && PeanutsPrefs.bottomScreenInGames(a)
                     ? 1 : -1;
        if (wanted < 0) {
            GameScreen.close();
        } else if (!away) {
            openPage(a);
        }
        tellPage(a, "none");
    }

    private static int wanted = -1;

    private static void openPage(Activity a) {
        // Nothing happens when hidden, when no page is wanted, or before start() has set
        // listenerDm. The page only goes on a display other than the built-in one.
        if (hidden || wanted < 0 || listenerDm == null) {
            return;
        }
        Display second = secondDisplay(a, listenerDm);
        if (second != null && second.getDisplayId() != Display.DEFAULT_DISPLAY) {
            GameScreen.open(a, second, titleId(a), decidingGameName, wanted);
        }
    }

    private static void tellPage(Activity a, String fallback) {
        // Mode 0 and 1 become loading and playing; any other mode gives the fallback.
        int mode = GameScreen.mode();
        tell(a, mode == 0 ? "loading"
                : mode == 1 ? "playing" : fallback);
    }

    static String runningTitleId() {
        return decidingGame != null ? titleId(decidingGame) : null;
    }

    private static String titleId(Activity a) {
        // Never null: a missing extra gives the string "null".
        return String.valueOf(a.getIntent().getStringExtra("title_id"));
    }

    // Gives up on the companion's page when loading takes too long,
    // waiting longer while the companion says it is preparing.
    private static final Runnable loadingLimit = new Runnable() {
        @Override
        public void run() {
            // Ends for good once the companion is allowed, the run has stopped or no game runs; it
            // is not posted again.
            if (allowed || stopped || decidingGame == null) {
                return;
            }
            // preparing is read once so both checks below see the same value. While the companion
            // prepares, this polls every second. The first run that finds preparing over waits 60
            // s more, and only a run that finds it neither preparing nor seen preparing settles.
            // Example: preparing until 75 s means polls up to 76 s, then a wait to about 136 s,
            // then settle.
            boolean busy = preparing;
            if (busy) {
                ui.postDelayed(this, 1000);
            } else if (preparedSeen) {
                preparedSeen = false;
                ui.postDelayed(this, 60_000);
            } else {
                settle(decidingGame);
            }
            if (busy) {
                // Marks that preparing was seen, so the first run that finds it over waits once
                // more instead of settling.
                preparedSeen = true;
            }
        }
    };

    // The game left the foreground: everything on the other screens is
    // put away until it is back.
    public static void away() {
        away = true;
        closeHere();
        CompanionBeside.update();
        tell(decidingGame, "away");
        if (screenUp) {
            // screenUp is cleared so cover() or show() open the window again once the game is
            // back.
            screenUp = false;
            CompanionScreen.close();
            Log.i(TAG,
                  "the game left the foreground: the companion's screen is "
                          + "closed until it is back");
        }
        GameScreen.away();
        // Hidden, not dismissed, so placeCompanion can show the same presentation again. present()
        // failing to link is tolerated.
        if (shown != null) {
            try {
                shown.hide();
            } catch (RuntimeException ignored) {
            }
            try {
                Bridge.present(false);
            } catch (UnsatisfiedLinkError ignored) {
            }
            Log.i(TAG, "the game left the foreground: the companion is "
                        + "off the second display until it is back");
        }
    }

    // The game is in the foreground again: what away() put away comes back.
    public static void back(Activity a) {
        // Acts only after away(), so repeated calls do nothing. away is cleared even for a stopped
        // run.
        if (!away) {
            return;
        }
        away = false;
        if (stopped) {
            return;
        }
        tellPage(a, "free");
        if (wanted >= 0 && !hidden) {
            // A negative mode means there is no page to bring back, so one is opened.
            if (GameScreen.mode() < 0) {
                openPage(a);
            } else {
                GameScreen.back();
            }
        }
        place(a);
    }

    // The game came to the top: the screens are placed again.
    public static void gameOnTop(Activity a) {
        if (a != decidingGame || stopped || away) {
            return;
        }
        place(a);
    }

    private static int displayOf(Activity a) {
        Display d = a.getDisplay();
        return d != null ? d.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    private static void place(Activity game) {
        placeCompanion(game);
        cover(game);
        TvPicture.fit(game);
        CompanionBeside.update();
    }

    private static void placeCompanion(Activity game) {
        if (listenerDm == null) {
            return;
        }
        if (stopped || away || game.isFinishing() || game.isDestroyed()) {
            return;
        }
        int gameDisplay = displayOf(game);
        // A start display that is gone or invalid is forgotten, so the game is not moved back to
        // it.
        if (homeDisplay != -1) {
            Display home = listenerDm.getDisplay(homeDisplay);
            if (home == null || !home.isValid()) {
                homeDisplay = -1;
            }
        }
        // a move back to the start display is given time to take effect
        // before the game's display is trusted again
        boolean moved = false;
        // Within MOVE_HOME_MS of a move back, a game not yet on its start display is left alone.
        // After that, moved tells ScreenPlace.decide the move did not take. Once the game is on
        // its start display, or there is none, the timestamp is cleared.
        if (movedHomeAt != 0 && homeDisplay != -1
                && gameDisplay != homeDisplay) {
            if (SystemClock.uptimeMillis() - movedHomeAt < MOVE_HOME_MS) {
                return;
            }
            moved = true;
        } else {
            movedHomeAt = 0;
        }
        Display companion = shown != null ? shown.getDisplay() : null;
        int companionDisplay =
                companion != null ? companion.getDisplayId() : -1;
        switch (ScreenPlace.decide(gameDisplay, homeDisplay, moved,
                                   game.isTaskRoot(), allowed, screenUp,
                                   companionDisplay)) {
            case 1:
                // the game came to the front away from where it was
                // started: it is moved back, and placed again once the
                // move has had time to happen.
                movedHomeAt = SystemClock.uptimeMillis();
                // true only means the start request did not throw, not that the game moved; the
                // delayed place() below checks that.
                if (moveHome(game, homeDisplay)) {
                    Log.i(TAG, "the game came to the front on display "
                                  + gameDisplay + ", not on display "
                                  + homeDisplay
                                  + " where it was started: it goes back there");
                    // 3100 ms, just past MOVE_HOME_MS, so the wait above has run out by then.
                    // Skipped if the run stopped or another game took over.
                    ui.postDelayed(() -> {
                        if (decidingGame == game) {
                            place(game);
                        }
                    }, MOVE_HOME_MS + 100);
                    return;
                }
                // the move was refused: the game stays where it is
            case 2:
                Log.i(TAG, "the game stays on display " + gameDisplay
                              + " (display " + homeDisplay
                              + " refused it or is gone, or the game shares Home's task): "
                              + "the companion takes the other display");
                // Reached also by falling through from case 1. Clearing the start display and the
                // move time stops further attempts to move the game back.
                homeDisplay = -1;
                movedHomeAt = 0;
                if (allowed) {
                    closeWindows();
                    show(game, decidingGameName, listenerDm);
                }
                break;
            case 3:
                Log.i(TAG, "the companion was on the game's display "
                              + gameDisplay
                              + ": it moves to the other one");
                closeWindows();
                show(game, decidingGameName, listenerDm);
                break;
            case 4:
                if (hidden) {
                    break;
                }
                // A presentation hidden by away() or the four-finger tap is shown again rather
                // than made anew. If showing throws, it is dropped so show() below makes a new
                // one.
                if (shown != null) {
                    if (shown.isShowing()) {
                        break;
                    }
                    try {
                        shown.show();
                        try {
                            Bridge.present(true);
                        } catch (UnsatisfiedLinkError ignored) {
                        }
                        break;
                    } catch (RuntimeException e) {
                        Log.w(TAG, "companion not shown again: " + e);
                        shown = null;
                    }
                }
                // Here the companion's page is already on the built-in screen, so show() would do
                // nothing.
                if (screenUp && screenPage) {
                    // the window is already up; it only comes back to the
                    // front if another window covers it after it had time
                    // to open
                    if (!CompanionScreen.inFront()
                            && SystemClock.uptimeMillis() - screenOpenedAt
                                    > CHASE_GRACE_MS) {
                        Log.i(TAG, "the companion's screen was behind "
                                      + "another one on its display: it "
                                      + "comes to the front");
                        screenToFront();
                    }
                    break;
                }
                show(game, decidingGameName, listenerDm);
                break;
            default:
                break;
        }
    }

    // how long a window on the built-in screen gets to open before it is
    // brought to the front
    private static final long CHASE_GRACE_MS = 1_500;

    // how long a move back to the start display gets to take effect
    private static final long MOVE_HOME_MS = 3_000;

    // when the game was last moved back to its start display, 0 if not
    private static long movedHomeAt;

    /**
     * Relaunches the game's own activity, reordered to the front, on the given display. It returns
     * false only when the start throws.
     */
    private static boolean moveHome(Activity game, int displayId) {
        try {
            game.startActivity(
                    new Intent(game, game.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ActivityOptions.makeBasic()
                            .setLaunchDisplayId(displayId)
                            .toBundle());
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "the game could not go back to display " + displayId
                          + ": " + e);
            return false;
        }
    }

    // closes the companion's windows wherever they are
    private static void closeWindows() {
        // Unlike away(), the presentation is dismissed and dropped, so the next show() makes a new
        // one.
        if (screenUp) {
            screenUp = false;
            CompanionScreen.close();
        }
        if (shown != null) {
            try {
                shown.dismiss();
            } catch (RuntimeException ignored) {
            }
            shown = null;
            try {
                Bridge.present(false);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    // whether the window on the built-in screen should be up
    static boolean screenWanted() {
        return screenUp && !stopped && !away;
    }

    // whether the window on the built-in screen shows the companion
    // rather than a black screen
    static boolean screenPage() {
        return screenPage;
    }

    private static void startScreen(Activity a, String pageTitle) {
        a.startActivity(
                new Intent(a, CompanionScreen.class)
                        .putExtra("name", pageTitle)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                ActivityOptions.makeBasic().setLaunchDisplayId(0)
                        .toBundle());
    }

    // While the game plays on the TV, the built-in screen is covered by a
    // black window; it goes once the game is on a screen of the device.
    private static void cover(Activity game) {
        if (stopped || away || game.isFinishing() || game.isDestroyed()) {
            return;
        }
        // The black cover is only for a TV run with the game on the TV. If a window is already up,
        // black or companion, none is added.
        if (tvRun && Screens.onTv(game)) {
            if (screenUp) {
                if (!screenPage && !CompanionScreen.inFront()
                        && SystemClock.uptimeMillis() - screenOpenedAt
                                > CHASE_GRACE_MS) {
                    screenToFront();
                }
                return;
            }
            Display builtIn = listenerDm != null
                    ? listenerDm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (builtIn == null || !builtIn.isValid()) {
                return;
            }
            if (builtIn.getState() == Display.STATE_OFF) {
                Log.i(TAG, "the game is on the TV and the system has turned "
                              + "the built-in screen off: nothing of Peanuts "
                              + "goes there");
                return;
            }
            try {
                // State is set before the start so placing meanwhile sees a window up; it is reset
                // if the start throws.
                screenUp = true;
                screenPage = false;
                screenOpenedAt = SystemClock.uptimeMillis();
                startScreen(game, decidingGameName);
                Log.i(TAG, "the game is on the TV: the built-in screen is "
                              + "black meanwhile");
            } catch (RuntimeException e) {
                screenUp = false;
                Log.w(TAG, "the built-in screen was not made black: " + e);
            }
        } else if (screenUp && !screenPage) {
            screenUp = false;
            CompanionScreen.close();
            Log.i(TAG, "the game is on a screen of the device "
                        + "again: the black screen goes");
        }
    }

    // With TV Play on, a TV or monitor that comes takes the game.
    private static void toTv(Activity game, int displayId) {
        if (listenerDm == null || stopped || away || game.isFinishing()
                || !PeanutsPrefs.tvPlay(game) || Screens.onTv(game)) {
            return;
        }
        Display tv = listenerDm.getDisplay(displayId);
        if (tv == null || !tv.isValid() || Screens.role(game, tv) != 1) {
            return;
        }
        // The move is a relaunch into its own task, which needs the game to be its task's root.
        if (!game.isTaskRoot()) {
            Log.i(TAG, "a TV or monitor came: the game shares Home's task, "
                          + "so it stays on this screen and starts on the "
                          + "TV next time");
            return;
        }
        if (moveHome(game, displayId)) {
            Log.i(TAG, "a TV or monitor came: the game moves there ("
                          + Screens.describe(game, tv) + ")");
            // The TV becomes the start display, so placeCompanion moves the game back there.
            // movedHomeAt holds placing off for MOVE_HOME_MS, as after any move.
            tvRun = true;
            homeDisplay = displayId;
            movedHomeAt = SystemClock.uptimeMillis();
            GameReturn.startedOn(game, displayId);
            ui.postDelayed(() -> {
                if (decidingGame == game) {
                    place(game);
                }
            }, MOVE_HOME_MS + 100);
        }
    }

    // whether the built-in screen has a window of Peanuts up
    private static boolean screenUp;

    // whether screenUp is the companion rather than a black screen
    private static boolean screenPage;

    // when the built-in window was last opened; see placeCompanion
    private static long screenOpenedAt;

    // when the current run was started; see the public startedAt()
    private static long startedAt;

    public static long startedAt() {
        return startedAt;
    }

    // Gives the focus back to the game's display, where displays keep
    // their own focus.
    static void refocusGame() {
        Display d = decidingGame != null ? decidingGame.getDisplay() : null;
        // Only where each display keeps its own focus.
        if (!perDisplay || decidingGame == null || d == null || stopped
                || away || decidingGame.isFinishing()) {
            return;
        }
        try {
            decidingGame.startActivity(
                    new Intent(decidingGame, decidingGame.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ActivityOptions.makeBasic()
                            .setLaunchDisplayId(d.getDisplayId())
                            .toBundle());
        } catch (RuntimeException e) {
            Log.w(TAG, "the game's display did not take the focus "
                          + "back: " + e);
        }
    }

    // the window on the built-in screen was closed from outside
    static void screenGone() {
        if (!screenUp) {
            return;
        }
        // Not reopened here. With screenUp false, the next cover() or placing opens it again.
        screenUp = false;
        Log.i(TAG, "the companion's screen was closed on its display: it "
                      + "opens again when the game is back in front");
    }

    // keys received by the companion's screen, handed to the game
    static boolean gameKey(KeyEvent e) {
        if (decidingGame == null || stopped || decidingGame.isFinishing()) {
            return false;
        }
        return decidingGame.dispatchKeyEvent(e);
    }

    // motion events received by the companion's screen, handed to the game
    static boolean gameMotion(MotionEvent e) {
        if (decidingGame == null || stopped || decidingGame.isFinishing()) {
            return false;
        }
        return decidingGame.dispatchGenericMotionEvent(e);
    }

    // Without per-display focus, a touch on the built-in screen brings
    // the companion's window back to the top.
    static void screenTouched() {
        CompanionScreen window = CompanionScreen.current;
        // Only without per-display focus, when the window is wanted, exists and is not already on
        // top.
        if (perDisplay || !screenWanted() || window == null
                || CompanionScreen.onTop() == true
                || window.isFinishing()) {
            return;
        }
        screenToFront();
    }

    private static void screenToFront() {
        CompanionScreen window = CompanionScreen.current;
        if (window == null || window.isFinishing()) {
            return;
        }
        try {
            window.startActivity(
                    new Intent(window, CompanionScreen.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ActivityOptions.makeBasic().setLaunchDisplayId(0)
                            .toBundle());
        } catch (RuntimeException e) {
            Log.w(TAG, "the built-in display did not come to the "
                          + "top: " + e);
        }
    }

    // BACK received by the companion's screen, handed to the game
    static void gameBack() {
        if (decidingGame == null || stopped || decidingGame.isFinishing()) {
            return;
        }
        decidingGame.onBackPressed();
    }

    // whether the system gives each display its own focus
    private static boolean perDisplayFocus() {
        try {
            Resources r = Resources.getSystem();
            int id = r.getIdentifier("config_perDisplayFocusEnabled",
                                     "bool", "android");
            // A missing resource counts as no per-display focus.
            return id != 0 ? r.getBoolean(id) : false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // set by the four-finger tap: the second screen is left to Android
    private static boolean hidden;

    // The four-finger tap: hides what is on the second screen, or brings
    // it back. null when it cannot be toggled, otherwise whether it is
    // shown now.
    public static Boolean toggleScreen(Activity a) {
        if (!canToggle(a)) {
            return null;
        }
        if (!hidden) {
            if (screenIsUp()) {
                // The presentation is hidden, not dismissed, and the companion's page on the
                // built-in screen is closed; the black cover stays. false means hidden now.
                hidden = true;
                GameScreen.away();
                if (shown != null) {
                    try {
                        shown.hide();
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        Bridge.present(false);
                    } catch (UnsatisfiedLinkError ignored) {
                    }
                }
                if (screenUp && screenPage) {
                    screenUp = false;
                    screenPage = false;
                    CompanionScreen.close();
                }
                tell(a, "none");
                Log.i(TAG, "four-finger tap: the second screen is Android's "
                              + "until the next one");
                return false;
            }
            // When neither the companion nor the game's page was up, the tap asks for the game's
            // page.
            if (!allowed && wanted < 0) {
                // nothing was up: the game's page is asked for
                wanted = 1;
            }
        }
        hidden = false;
        Log.i(TAG, "four-finger tap: the " + (allowed ? "companion" : "game's page")
                      + " is back on the second screen");
        if (allowed) {
            place(a);
        } else {
            if (GameScreen.mode() < 0) {
                openPage(a);
            } else {
                GameScreen.back();
            }
            tellPage(a, "none");
        }
        return true;
    }

    private static boolean canToggle(Activity a) {
        return a == decidingGame && !stopped && !away && listenerDm != null
                && secondDisplay(a, listenerDm) != null;
    }

    private static boolean screenIsUp() {
        // The black cover does not count as up.
        return (shown != null && shown.isShowing())
                || GameScreen.mode() >= 0
                || (screenUp && screenPage);
    }

    // the state the next four-finger tap acts on, null if it cannot
    public static Boolean screenShown(Activity a) {
        return canToggle(a) ? Boolean.valueOf(!hidden && screenIsUp()) : null;
    }

    public static void start(Activity game, String pageTitle) {
        // listener doubles as the running flag. stop() clears it, so a later start() acts only
        // after stop().
        if (listener != null) {
            return; // already running for this game
        }
        try {
            PackUpgrade.atGameStart(game);
        } catch (RuntimeException e) {
            Log.w(TAG, "pack upgrade: " + e);
        }
        stopped = false;
        startedAt = SystemClock.elapsedRealtime();
        preparedSeen = false;
        allowed = false;
        away = false;
        hidden = false;
        screenUp = false;
        screenPage = false;
        tvRun = game.getIntent().getBooleanExtra("peanuts_tv", false);
        // the display the game was started on
        homeDisplay = displayOf(game);
        movedHomeAt = 0;
        perDisplay = perDisplayFocus();
        Screens.log(game, "the game starts on display " + homeDisplay);
        DisplayManager dm =
                (DisplayManager) game.getSystemService(Context.DISPLAY_SERVICE);
        listener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Screens.log(game, "display " + displayId + " came");
                toTv(game, displayId);
                Display arrived = dm.getDisplay(displayId);
                // with "Companion on a TV", a TV that comes takes the
                // companion
                if (allowed && shown != null
                        && companionOnTv(game)
                        && arrived != null
                        && Screens.role(game, arrived) == 1
                        && !Screens.onTv(game)) {
                    Log.i(TAG, "a TV or monitor came: the companion moves "
                                  + "there (Companion on a TV)");
                    closeWindows();
                }
                if (allowed) {
                    show(game, pageTitle, dm);
                } else if (!away) {
                    openPage(game);
                }
                CompanionBeside.update();
            }
            @Override
            public void onDisplayRemoved(int displayId) {
                Log.i(TAG, "display " + displayId + " went away");
                if (displayId == homeDisplay && screenUp) {
                    screenUp = false;
                    CompanionScreen.close();
                    Log.i(TAG, "the game's display went away: the built-in "
                                  + "screen is cleared before Android moves "
                                  + "the game there");
                }
                if (displayId == homeDisplay) {
                    homeDisplay = -1;
                }
                if (allowed && shown != null
                        && shown.getDisplay().getDisplayId() == displayId) {
                    // Dropped without dismiss, so show() can make one on a display that is still
                    // there.
                    shown = null;
                    show(game, pageTitle, dm);
                }
                if (!allowed) {
                    GameScreen.close();
                    if (!away) {
                        openPage(game);
                    }
                }
                CompanionBeside.update();
                // placed again once the displays have settled
                ui.postDelayed(() -> {
                    if (decidingGame == game) {
                        place(game);
                    }
                }, DISPLAY_SETTLE_MS);
            }
            @Override
            public void onDisplayChanged(int displayId) {
            }
        };
        // listenerDm and decidingGame are set before openPage, decide and cover, which return
        // early or read them.
        dm.registerDisplayListener(listener, null);
        listenerDm = dm;
        decidingGame = game;
        decidingGameName = pageTitle;
        wanted = firstPage(game);
        openPage(game);
        tellPage(game, "free");
        // The loading limit only runs when the companion's page comes first, and gives it 60 s.
        if (wanted == 0) {
            ui.postDelayed(loadingLimit, 60_000);
        }
        decide(dm);
        cover(game);
        // with TV Play on and a TV already there, the game moves to it
        Display tv = PeanutsPrefs.tvPlay(game) && !Screens.onTv(game)
                     ? Screens.tv(game, homeDisplay) : null;
        if (tv != null) {
            toTv(game, tv.getDisplayId());
        }
        GameHold.start(game, pageTitle);
        held = game.getApplicationContext();
    }

    // the game's application context, for stop()
    private static Context held;

    public static void stop() {
        // Sent while held is still set. It is the application context, so game_display is -1.
        tell(held, "stopped");
        closeHere();
        CompanionBeside.stop();
        stopped = true;
        wanted = -1;
        GameScreen.close();
        decidingGame = null;
        // pending work belonged to this game
        ui.removeCallbacksAndMessages(null);
        if (held != null) {
            GameHold.stop(held);
            held = null;
        }
        if (shown != null) {
            try {
                shown.dismiss();
            } catch (RuntimeException ignored) {
            }
            shown = null;
        }
        screenUp = false;
        screenPage = false;
        tvRun = false;
        CompanionScreen.close();
        if (listener != null && listenerDm != null) {
            try {
                listenerDm.unregisterDisplayListener(listener);
            } catch (RuntimeException ignored) {
            }
        }
        listener = null;
        listenerDm = null;
    }

    private static void decide(DisplayManager dm) {
        Activity game = decidingGame;
        if (game == null || stopped || game.isFinishing()
                || game.isDestroyed()) {
            return;
        }
        int rtState = Bridge.rtStateSafe();
        boolean readout = PeanutsPrefs.developerReadout(game);
        // 0: the runtime has not decided yet; asked again shortly,
        // unless the developer readout is on
        if (rtState == 0 && !readout) {
            ui.postDelayed(() -> decide(dm), DECIDE_POLL_MS);
            return;
        }
        if (CompanionSection.secondScreen(game, String.valueOf(
                    game.getIntent().getStringExtra("title_id")))
                .equals("off")) {
            Log.i(TAG, "second screen is Off in this title's settings: "
                          + "companion not shown");
            settle(game);
            return;
        }
        // only a loaded companion (1) takes the second display, unless
        // the developer readout is on
        if (rtState != 1 && !readout) {
            Log.i(TAG, "no companion loaded for this title (state="
                          + rtState + "): the second display is left to "
                          + "Android, not taken over");
            settle(game);
            return;
        }
        // 3: a companion package was found but the runtime refused it
        if (rtState == 3) {
            Log.w(TAG, "a companion package was found but the runtime "
                          + "refused it (see earlier \"peanuts\" logs); "
                          + (readout ? "showing the developer readout instead"
                                     : "second display left to Android"));
        }
        // Set before show(), so later placing and display events may move the companion too.
        allowed = true;
        show(game, decidingGameName, dm);
        CompanionBeside.update();
    }

    private static void show(Activity game, String pageTitle,
                             DisplayManager dm) {
        // One companion window at a time: an existing presentation or the companion's page on the
        // built-in screen makes this a no-op, so callers that want it moved call closeWindows()
        // first. The black cover (screenUp without screenPage) does not block.
        if (shown != null || screenUp && screenPage || away || hidden) {
            return;
        }
        if (game.isFinishing() || game.isDestroyed()) {
            return;
        }
        Display target = companionDisplay(game, dm);
        if (target == null) {
            Log.i(TAG, "no second display: companion not shown");
            tell(game, "none");
            return;
        }
        if (target.getDisplayId() == Display.DEFAULT_DISPLAY) {
            try {
                // Whether the black cover was up, used only for the log.
                boolean over = screenUp;
                // State is set before the start, so screenUp can be reset if it throws.
                screenUp = true;
                screenPage = true;
                screenOpenedAt = SystemClock.uptimeMillis();
                startScreen(game, pageTitle);
                Log.i(TAG, "companion on the built-in display (the game "
                              + "is on another one"
                              + (over ? ", the black screen gives way" : "")
                              + "; per-display focus "
                              + (perDisplay ? "on" : "off: this display "
                                 + "stays on top, the controller goes to "
                                 + "the game through it") + ")");
                // wanted -1 keeps openPage from bringing the game's page back while the companion
                // is up.
                wanted = -1;
                GameScreen.close();
                tell(game, "shown");
            } catch (RuntimeException e) {
                screenUp = false;
                Log.w(TAG, "companion not shown on the built-in "
                              + "display: " + e);
                settle(game);
            }
            return;
        }
        try {
            shown = new CompanionPresentation(game, target, pageTitle);
            shown.show();
            Log.i(TAG, "companion on display " + target.getDisplayId()
                          + " \"" + target.getName() + "\"");
            wanted = -1;
            GameScreen.closeSoon();
            tell(game, "shown");
        } catch (RuntimeException e) {
            Log.w(TAG, "companion not shown on display "
                          + target.getDisplayId() + ": " + e);
            // Cleared so a presentation that failed to show does not block the next show().
            shown = null;
            settle(game);
        }
    }

    // The device's other screen next to the game's; when the game is not
    // on the built-in display and there is none, the built-in display.
    static Display secondDisplay(Activity game, DisplayManager dm) {
        int gameDisplay = displayOf(game);
        Display d = Screens.deviceScreen(game, dm, gameDisplay);
        // The built-in display is the fallback only when the game is not on it, and only while it
        // is valid.
        if (gameDisplay != Display.DEFAULT_DISPLAY && d == null) {
            d = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (d == null || !d.isValid()) {
                d = null;
            }
        }
        return d;
    }

    // Where the companion goes: a TV when "Companion on a TV" is on and
    // one is there, otherwise the second display.
    private static Display companionDisplay(Activity game, DisplayManager dm) {
        Display tv = companionOnTv(game) && !Screens.onTv(game)
                ? Screens.tv(game, displayOf(game)) : null;
        return tv != null ? tv : secondDisplay(game, dm);
    }

    private static boolean companionOnTv(Activity game) {
        // Only with TV Play off, so the game and the companion never both claim the TV.
        return PeanutsPrefs.tvCompanion(game) && !PeanutsPrefs.tvPlay(game);
    }

    public static Display second(Activity game, DisplayManager dm) {
        return secondDisplay(game, dm);
    }

    // whether the companion is allowed but has no screen of its own, so
    // it can go beside the game
    static boolean besideFree(Activity game) {
        return game == decidingGame && allowed && !stopped && !away
                && shown == null && !(screenUp && screenPage)
                && !Screens.onTv(game) && !hasSecondDisplay(game);
    }

    // whether the in-game menu offers the companion
    public static boolean inMenu(Activity game) {
        String title = titleId(game);
        return !hasSecondDisplay(game)
                && !CompanionSection.secondScreen(game, title).equals("off")
                && companionInstalled(game, title);
    }

    // null where the companion can open over the game, otherwise the
    // reason it cannot
    public static String notHere(Activity game) {
        // The first matching reason wins, so the order decides the text.
        if (game != decidingGame || stopped || away || game.isFinishing()) {
            return "Not now";
        }
        if (shown != null) {
            return "On the TV";
        }
        if (CompanionBeside.on()) {
            return "Beside the game";
        }
        if (screenUp && screenPage) {
            return "On the device's screen";
        }
        if (!allowed) {
            // State 0 reads as still loading; any other state of a companion not allowed reads as
            // not loaded.
            return Bridge.rtStateSafe() == 0 ? "Still loading"
                                             : "Did not load";
        }
        return null;
    }

    private static CompanionDialog here;

    // opens the companion's page in a dialog over the game
    public static void openHere(Activity game) {
        // One dialog at a time; the dismiss listener clears here so it can open again.
        if (here != null || notHere(game) != null) {
            return;
        }
        here = new CompanionDialog(game, decidingGameName);
        here.setOnDismissListener(d -> here = null);
        try {
            here.show();
        } catch (RuntimeException e) {
            Log.w(TAG, "the companion's page did not open over the "
                          + "game: " + e);
            here = null;
            return;
        }
        Log.i(TAG, "the companion's page is open over the game "
                      + "(in-game menu)");
    }

    private static void closeHere() {
        if (here == null) {
            return;
        }
        try {
            here.dismiss();
        } catch (RuntimeException ignored) {
        }
        here = null;
    }

    // Whether the device has a second screen; when it cannot be told,
    // the answer is yes.
    public static boolean hasSecondDisplay(Context c) {
        try {
            DisplayManager dm = (DisplayManager)
                    c.getSystemService(Context.DISPLAY_SERVICE);
            // false only when the DisplayManager answered and found no device screen. A failure or
            // a missing DisplayManager gives true.
            if (dm != null && Screens.deviceScreen(c, dm,
                        Display.DEFAULT_DISPLAY) == null) {
                return false;
            }
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    // With the second screen off for the title, the game's environment
    // gets PN_COMPANION=off unless it sets PN_COMPANION already.
    public static void env(Context gameContext, String title, List<String> env) {
        if (!CompanionSection.secondScreen(gameContext, title)
                .equals("off")) {
            return;
        }
        // An existing PN_COMPANION entry wins, matched on its "PN_COMPANION=" prefix. Otherwise
        // the entry is added, so env must be modifiable.
        for (String v : env) {
            if (v.startsWith("PN_COMPANION=")) {
                return;
            }
        }
        env.add("PN_COMPANION=off");
    }

    // whether this run plays on a TV
    private static boolean tvRun;
    /**
     * -1 when there is no start display; set at start, moved by toTv, cleared when it goes away or
     * refuses the game.
     */
    private static int homeDisplay = -1;

    // whether displays keep their own focus; read at start
    private static boolean perDisplay = true;

    // whether the companion was loaded and may take the second display
    private static boolean allowed;

    // how often decide() asks the runtime again while it has not decided
    private static final long DECIDE_POLL_MS = 200;

    // how long the displays get to settle after one went away
    private static final long DISPLAY_SETTLE_MS = 700;

    private static DisplayManager.DisplayListener listener;
    private static DisplayManager listenerDm;
    private static CompanionPresentation shown;
    private static boolean stopped;
    private static boolean away;

    // the running game
    private static Activity decidingGame;

    // the running game's name, passed to the companion's windows
    private static String decidingGameName;
}
