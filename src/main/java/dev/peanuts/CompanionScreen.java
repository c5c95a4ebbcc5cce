package dev.peanuts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * The companion page shown on the built-in screen while a game runs. The
 * activity itself is a black, untouchable cover; the page lives in a
 * full-screen panel dialog laid over it.
 */
public final class CompanionScreen extends Activity {
    /**
     * The one screen that the static inFront, onTop and close read. It is set in onCreate and
     * cleared by that instance's onDestroy or by close().
     */
    static CompanionScreen current;

    private CompanionPage page;
    private Dialog panel; //the page, in a full-screen panel window
    private boolean resumed;
    private boolean top;
    private boolean started;
    /**
     * This is true exactly between page.start() and page.stop(). run() is the only place that
     * changes it, so neither call is ever made twice in a row.
     */
    private boolean running; //whether the page has been started

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Finishing before current is set leaves the slot alone, so this instance's onDestroy
        // never calls screenGone.
        if (!Companion.screenWanted()) {
            finish();
            return;
        }
        current = this;

        //the cover takes no touches; they go to the panel above it
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setDecorFitsSystemWindows(false);
        edgeToEdge(window);
        View cover = new View(this);
        cover.setBackgroundColor(Color.BLACK);
        setContentView(cover);

        WindowInsetsController insets = window.getInsetsController();
        if (insets != null) { //hide the system bars over the cover too
            insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insets.hide(WindowInsets.Type.systemBars());
        }

        //every touch that starts on the panel is reported to the companion
        panel = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
            @Override
            public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
                // Only the first event of a gesture is reported, once per gesture. Every event,
                // including that one, is still dispatched as usual.
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    Companion.screenTouched();
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        Window panelWindow = panel.getWindow();
        // A panel window sits on the activity's window token above the untouchable cover, so
        // touches land here.
        panelWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        panelWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        panelWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //no window animation: the panel appears at once
        panelWindow.setWindowAnimations(0);
        panelWindow.setDecorFitsSystemWindows(false);
        edgeToEdge(panelWindow);
        // Back cannot dismiss the panel; key handling stays with dispatchKeyEvent and
        // onBackPressed.
        panel.setCancelable(false);

        content(getIntent());
        //shown after the first layout pass of the cover
        window.getDecorView().post(this::showPanel);
    }

    /** Lays the window out under the display cutout as well. */
    private static void edgeToEdge(Window window) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        window.setAttributes(attrs);
    }

    /**
     * Fills the panel once: with the companion page for the game named in the
     * intent, or with a plain black view when no page is wanted.
     */
    private void content(Intent intent) {
        // The first page stays; a later intent never replaces it or its game name. With a blank
        // panel, page stays null, so a later intent fills the panel again.
        if (page != null) { return; }
        Dialog panel = this.panel;
        if (panel == null) { return; } //an intent arriving after onDestroy
        Window window = panel.getWindow();
        if (!Companion.screenPage()) {
            // The blank panel never takes input focus.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            View blank = new View(this);
            blank.setBackgroundColor(Color.BLACK);
            blank.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            panel.setContentView(blank);
            return;
        }
        page = new CompanionPage(this, window, intent.getStringExtra("name"));
        panel.setContentView(page.create());
        // The page starts only once the activity is started and the panel is showing. Whichever of
        // showPanel and onStart comes last makes the call.
        if (started && panel.isShowing()) {
            run(true);
        }
        //otherwise showPanel() or onStart() starts the page later
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        content(intent);
    }

    private void showPanel() {
        // The posted call can run after finish() or onDestroy.
        if (panel == null || isFinishing() || isDestroyed()) { return; }
        try {
            panel.show();
        } catch (RuntimeException e) {
            Log.w("peanuts", "companion page not shown on the built-in display: " + e);
            return;
        }
        if (started) { run(true); }
    }

    private void run(boolean on) {
        // Repeated calls with the same value do nothing, so onStop followed by onDestroy stops the
        // page once.
        if (page == null || on == running) { return; }
        if (on && (panel == null || !panel.isShowing())) {
            return; //the page is only started while the panel is showing
        }
        running = on;
        if (on) { page.start(); } else { page.stop(); }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        run(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        //hand focus back to the game once this screen is up
        getWindow().getDecorView().post(Companion::refocusGame);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        top = isTopResumedActivity;
    }

    @Override
    protected void onStop() {
        // started is cleared first so a later showPanel cannot start the page while stopped.
        started = false;
        run(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        run(false);
        if (panel != null) {
            try { panel.dismiss(); } catch (RuntimeException ignored) { }
            panel = null;
        }
        //only the instance that still holds the slot reports the screen gone
        if (current == this) {
            current = null;
            Companion.screenGone();
        }
        super.onDestroy();
    }

    /** Routes keys to the game, to the game's back action, or swallows them. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (ScreenKeys.route(event.getKeyCode(), event.getSource(),
                event.getAction(), event.getFlags())) {
            // Route 1 goes to the game, and falls back to normal dispatch when the game does not
            // take the key. Route 2 is the game's back, route 3 is swallowed, and anything else
            // dispatches normally.
            case 1:
                if (Companion.gameKey(event)) {
                    return true;
                }
                break;
            case 2:
                Companion.gameBack();
                return true;
            case 3:
                return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Joystick motion goes to the game when it takes it. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (ScreenKeys.joystick(ev.getSource()) && Companion.gameMotion(ev)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    /** Joystick events are delivered unbuffered while this window has focus. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().requestUnbufferedDispatch(
                    InputDevice.SOURCE_CLASS_JOYSTICK);
        }
    }

    /** Back is the game's back. */
    @Override
    public void onBackPressed() {
        Companion.gameBack();
    }

    static boolean inFront() {
        CompanionScreen screen = current;
        // A screen that is already finishing never counts as in front.
        return screen != null && screen.resumed && !screen.isFinishing();
    }

    static boolean onTop() {
        CompanionScreen screen = current;
        return screen != null && screen.top;
    }

    static void close() {
        CompanionScreen screen = current;
        // The slot is emptied before finishing, so a screen created afterwards can take it without
        // this one's onDestroy clearing it.
        current = null;
        if (screen != null && !screen.isFinishing()) { screen.finish(); }
    }
}
