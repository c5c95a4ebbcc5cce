package dev.peanuts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import dev.peanuts.Screens;
import dev.peanuts.ctl.Ctl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blacks out every screen the app owns while a build runs: a dark
 * dialog on the activity's own screen, and a presentation over every
 * other valid display that {@link Screens#ownScreen} allows. Tapping
 * any cover, or pressing any key on it, brings the screens back. The
 * covers keep the screen on, so the build goes on.
 */
public final class ScreensOff {

    private static final List<Dialog> shown = new ArrayList<>();

    private ScreensOff() {
    }

    /** whether the covers are up. */
    public static boolean on() {
        return !shown.isEmpty();
    }

    /** black the screen out. No-op while it already is. */
    public static void show(Activity host) {
        // A second call would stack another full set of covers over the first.
        if (on()) return;
        Dialog cover = new Dialog(host,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        cover(cover, host, true);
        if (cover.isShowing()) shown.add(cover);
        var dm = (DisplayManager) host.getSystemService(Context.DISPLAY_SERVICE);
        // With no display of its own, the activity is taken to be on display 0, the default
        // display.
        int own = host.getDisplay() != null ? host.getDisplay().getDisplayId() : 0;
        // presentation displays first, then every other display, one entry per id
        Map<Integer, Display> targets = new LinkedHashMap<>();
        for (var d : dm.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            // Re-putting a key in a LinkedHashMap keeps its first place, so presentation displays
            // stay ahead of the rest.
            targets.put(d.getDisplayId(), d);
        }
        for (var d : dm.getDisplays()) {
            targets.put(d.getDisplayId(), d);
        }
        for (var display : targets.values()) {
            // The activity's own screen already has the dialog cover.
            if (display.getDisplayId() == own) continue;
            if (!display.isValid()) continue;
            // Displays that Screens.ownScreen refuses stay lit.
            if (!Screens.ownScreen(host, display)) continue;
            try {
                var cover2 = new Presentation(host, display,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                cover(cover2, host, false);
                if (cover2.isShowing()) shown.add(cover2);
            } catch (RuntimeException e) {
                Log.w("peanuts", "screens off: display "
                        + display.getDisplayId() + ": " + e);
            }
        }
        // This runs after the covers are listed, so on() is already true when Ctl.screen looks.
        Ctl.screen();
    }

    /** bring the screens back. The builds are not touched. */
    public static void hide() {
        if (shown.isEmpty()) return;
        // The list is emptied before anything is dismissed. Any hide() this sets off returns at
        // the check above, and Ctl.screen already sees on() false.
        var covers = new ArrayList<>(shown);
        shown.clear();
        Ctl.screen();
        for (var cover : covers) {
            try {
                // One cover that fails to dismiss still lets the others go.
                cover.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * hint is true only for the host's own dialog, so the text shows on one screen.
     */
    private static void cover(Dialog cover, Activity host, boolean hint) {
        var root = new FrameLayout(cover.getContext());
        root.setBackgroundColor(0xFF000000);
        if (hint) {
            // a short hint, faded out after three seconds
            var text = new TextView(cover.getContext());
            text.setText("The build goes on. Tap a screen to bring it back.");
            text.setTextColor(0xFF8A8A8A);
            text.setTextSize(16);
            text.setGravity(Gravity.CENTER);
            root.addView(text, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The text shows for 3000 ms and fades over 600 ms. It is then GONE, so only black is
            // left.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    text.animate().alpha(0f).setDuration(600)
                            .withEndAction(() -> text.setVisibility(View.GONE)),
                    3000);
        }
        // A tap on any cover brings back every screen, not just this one.
        root.setOnClickListener(v -> hide());
        // Keys reach the listener only while the root can hold focus; it asks for focus after
        // show().
        root.setFocusable(true);
        root.setOnKeyListener((v, code, ev) -> {
            // Acting on ACTION_UP alone makes one press hide once. Returning true keeps every key
            // from the app underneath.
            if (ev.getAction() == KeyEvent.ACTION_UP) hide();
            return true;
        });
        cover.setContentView(root);
        cover.setCancelable(true);
        // Back cancels the dialog, and that also goes through hide(), so the list stays in step.
        cover.setOnCancelListener(c -> hide());
        Window w = cover.getWindow();
        if (w != null) {
            var lp = w.getAttributes();
            // 0f asks for the lowest brightness, while FLAG_KEEP_SCREEN_ON below keeps the screen
            // from sleeping.
            lp.screenBrightness = 0f;
            lp.buttonBrightness = 0f;
            w.setAttributes(lp);
            // keep the screen on under the cover, full screen
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // A cover that fails to show is logged, and show() goes on with the next display.
        try {
            cover.show();
            root.requestFocus();
        } catch (RuntimeException e) {
            Log.w("peanuts", "screens off: " + e);
        }
    }
}
