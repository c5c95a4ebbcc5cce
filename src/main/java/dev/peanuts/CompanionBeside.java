/*
 * Places a companion page beside the running game while a controller is in use, the setting allows
 * it and Companion.besideFree permits it. apply shrinks the game's surface and controls views into
 * one rectangle and shows the page in another; full returns the game to the whole window. All
 * state is static and tied to one game activity at a time. attach resets it, gamepad input and
 * size changes trigger apply, and stop goes back to full screen and drops the references.
 */
package dev.peanuts;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

// The companion page placed beside the game instead of over it, while a controller is in use.
public final class CompanionBeside {

    private static Activity game;
    private static FrameLayout root;
    private static View surface, controls;
    private static FrameLayout box;
    private static CompanionPage page;
    /**
     * pad follows the controller state reported through gamepad; started is true between
     * page.start and the matching page.stop.
     */
    private static boolean pad, started;
    private static int[] shown; // the bounds in force, null while the game shows alone

    private CompanionBeside() {}

    // The arrangement is applied again whenever the root's size changes.
    public static void attach(Activity g, FrameLayout host, View s, View c) {
        // Every field is reset, so a previous game's box and page are never reused.
        game = g;
        root = host;
        surface = s;
        controls = c;
        box = null;
        page = null;
        pad = false;
        started = false;
        shown = null;
        host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only a change in width or height rearranges the views; a move alone does not. apply
            // is posted to run after the current layout pass rather than inside it.
            if (r - l == orr - ol && b - t == ob - ot) return;
            host.post(CompanionBeside::apply);
        });
    }

    public static void gamepad(Activity g, boolean on) {
        // Calls for other activities, and repeats of the current controller state, are ignored.
        if (g != game || pad == on) return;
        pad = on;
        apply();
    }

    static void update() { apply(); }

    static void stop() {
        full();
        game = null;
        root = null;
        surface = null;
        controls = null;
        box = null;
        page = null;
    }

    public static boolean on() {
        return shown != null;
    }

    /**
     * Returns null when the companion is beside the game right now, and a short reason otherwise.
     * The checks run in order, so the first one that fails is reported.
     */
    public static String notArrangeable(Activity g) {
        if (g != game) return "Not now";
        if (!PeanutsPrefs.beside(g)) return "Off in Settings";
        if (!pad) return "Needs a controller";
        if (on()) return null;
        return Companion.besideFree(g) ? "Not now" : "Not beside the game";
    }

    private static boolean wanted() {
        return game != null && pad && PeanutsPrefs.beside(game) && Companion.besideFree(game);
    }

    // The player's saved arrangement for this window shape if there is one, the automatic
    // one otherwise.
    static int[] layout(int w, int h) {
        // The saved arrangement is looked up per title and per window shape, and the shape is
        // computed from the size and the screen density. A null result falls back to the automatic
        // layout.
        int[] manual = BesideLayout.load(
                PeanutsPrefs.besideLayout(game, titleId(),
                        BesideLayout.shape(w, h, game.getResources().getDisplayMetrics().density)),
                w, h);
        return manual != null ? manual : BesideLayout.auto(w, h);
    }

    static String titleId() {
        if (game == null) return "";
        // String.valueOf turns a missing extra into the text "null" rather than a null reference.
        return String.valueOf(game.getIntent().getStringExtra("title_id"));
    }

    static int width() {
        return root == null ? 0 : root.getWidth();
    }

    static int height() {
        return root == null ? 0 : root.getHeight();
    }

    // The player edited the arrangement: drop the applied window so the new one is moved to.
    static void relayout() {
        shown = null;
        apply();
    }

    private static void apply() {
        // Does nothing before attach or after stop.
        if (game == null || root == null || surface == null || controls == null) return;
        int w = root.getWidth(), h = root.getHeight();
        if (!wanted() || w <= 0 || h <= 0) { full(); return; }
        // b holds two rectangles as left, top, width and height: indexes 0 to 3 for the game and 4
        // to 7 for the companion.
        int[] b = layout(w, h);
        // Unchanged bounds skip the work, which is why relayout clears shown first.
        if (Arrays.equals(b, shown)) return;
        boolean resize = shown != null;
        shown = b;

        place(surface, b, 0);
        place(controls, b, 0);

        // The page and its box are built once per attach and then reused, because full only hides
        // the box.
        if (box == null) {
            // The area left uncovered stays black.
            root.setBackgroundColor(0xFF000000);
            page = new CompanionPage(game, null, game.getIntent().getStringExtra("name"), true);
            box = (FrameLayout) page.create();
            // Added right after the controls.
            root.addView(box, root.indexOfChild(controls) + 1, new FrameLayout.LayoutParams(0, 0));
        }
        place(box, b, 4);
        box.setVisibility(View.VISIBLE);

        if (!started) {
            started = true;
            page.start();
        }
        Log.i("peanuts", "the companion " + (resize ? "moves" : "goes") + " beside the game:"
                + " the game " + b[2] + "x" + b[3] + " at " + b[0] + "," + b[1]
                + ", the companion " + b[6] + "x" + b[7] + " at " + b[4] + "," + b[5]
                + " in a " + w + "x" + h + " window");
    }

    private static void full() {
        // There is nothing to undo when the game already fills the window.
        if (shown == null) return;
        shown = null;
        // Both views cover the root again.
        if (surface != null) surface.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (controls != null) controls.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (box != null) box.setVisibility(View.GONE);
        if (started) {
            started = false;
            page.stop();
        }
        Log.i("peanuts", "the game is full screen again: the companion is not beside it");
    }

    /**
     * Gives v a top-start box of b[i+2] by b[i+3], offset by the margins b[i] and b[i+1] inside
     * root.
     */
    private static void place(View v, int[] b, int i) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                b[i + 2], b[i + 3], Gravity.TOP | Gravity.START);
        lp.leftMargin = b[i];
        lp.topMargin = b[i + 1];
        v.setLayoutParams(lp);
    }
}
