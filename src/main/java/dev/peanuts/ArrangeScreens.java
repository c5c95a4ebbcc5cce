/*
 * Lets the player place the game and companion boxes in a full-screen dialog laid over the running
 * game. open first asks CompanionBeside for a reason not to arrange. The constructor copies the
 * current layout into boxes, an int array in window pixels, which the Board view draws scaled to
 * its own size and replaces through BesideLayout.moved and resized as the finger moves. Swap and
 * Reset replace the whole array. Only done stores anything, and it clears the setting when the
 * boxes equal the automatic layout. The gamepad B button cancels without storing.
 */
package dev.peanuts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.ingame.Look;

import java.util.Arrays;

/**
 * A full-screen dialog to arrange the two boxes — game and companion — in
 * the current window size.
 * <p>
 * Drag a box to move it, its corner to resize it. The buttons: Swap
 * exchanges the boxes, Reset goes back to the automatic layout, Done stores
 * the layout for the current screen shape ({@link BesideLayout#save}) and
 * applies it.
 */
public final class ArrangeScreens extends Dialog {

    /**
     * The game activity whose resources give the density for the screen shape in done.
     */
    private final Activity game;
    /**
     * Window size read once at construction; every box value and the scale in Board are relative
     * to it.
     */
    private final int w;
    private final int h;
    /** The boxes being edited: game at 0, companion at 4 (x, y, width, height each). */
    private int[] boxes;

    private ArrangeScreens(Activity game) {
        super(game, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.game = game;
        w = CompanionBeside.width();
        h = CompanionBeside.height();
        // Cloned so that edits change only this dialog's copy until done stores them.
        boxes = CompanionBeside.layout(w, h).clone();
    }

    /** Opens the screen unless {@link CompanionBeside#notArrangeable} gives a reason or the window size is unknown. */
    public static void open(Activity game) {
        String why = CompanionBeside.notArrangeable(game);
        // A width of zero or less means the window size is not known yet; Board's scale would then
        // divide by zero.
        if (why != null || CompanionBeside.width() <= 0) {
            Log.i("peanuts", "Arrange screens: not now (" + (why != null ? why : "no window size") + ")");
            return;
        }
        try {
            ArrangeScreens screens = new ArrangeScreens(game);
            screens.show();
            Log.i("peanuts", "Arrange screens is open");
        } catch (RuntimeException e) {
            // The game keeps running; the screen just stays closed.
            Log.w("peanuts", "Arrange screens did not open: " + e);
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Context c = getContext();
        // A transparent window background lets the game show through the Board's translucent
        // dimming.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The board also covers the display cutout.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // Together with hiding the system bars below, the board can use the whole display.
        getWindow().setDecorFitsSystemWindows(false);

        FrameLayout root = new FrameLayout(c);
        root.addView(new Board(c), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(c);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = Look.dp(c, 10);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackground(Look.round(0xf5202124, Look.dp(c, 20)));
        TextView hint = label(c, "Drag a box to move it, its corner to resize it", 0xffb0b3b8, 0);
        hint.setPadding(Look.dp(c, 8), 0, Look.dp(c, 14), 0);
        bar.addView(hint);
        bar.addView(button(c, "Swap", false, v -> {
            // root.getChildAt(0) is the Board, added first, so invalidating it redraws the boxes
            // with the new array.
            boxes = BesideLayout.swap(boxes);
            log("swapped");
            root.getChildAt(0).invalidate();
        }));
        bar.addView(button(c, "Reset", false, v -> {
            // Reset only changes the boxes being edited; nothing is stored until Done.
            boxes = BesideLayout.auto(w, h);
            log("reset");
            root.getChildAt(0).invalidate();
        }));
        bar.addView(button(c, "Done", true, v -> done()));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                -2, -2, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = Look.dp(c, 16);
        root.addView(bar, bp);

        setContentView(root);
        log("open");
        // The bars stay hidden; a swipe shows them for a moment only.
        WindowInsetsController insets = getWindow().getInsetsController();
        if (insets != null) {
            insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insets.hide(WindowInsets.Type.systemBars());
        }
    }

    private void done() {
        // The stored layout is keyed by the game's title id and this shape, so each game and each
        // screen shape keeps its own layout.
        String shape = BesideLayout.shape(w, h, game.getResources().getDisplayMetrics().density);
        // A layout equal to the automatic one is stored as no setting at all.
        boolean auto = Arrays.equals(boxes, BesideLayout.auto(w, h));
        PeanutsPrefs.besideLayout(game, CompanionBeside.titleId(), shape,
                auto ? null : BesideLayout.save(boxes, w, h));
        Log.i("peanuts", "Arrange screens: " + (auto ? "the automatic layout" : "the player's own layout")
                + " for the " + shape + " screen shape");
        // Apply the new layout right away.
        CompanionBeside.relayout();
        dismiss();
    }

    private void log(String what) {
        Log.i("peanuts", "Arrange screens " + what + ": " + java.util.Arrays.toString(boxes)
                + " in " + w + "x" + h);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // cancel closes the dialog without calling done, so the edited boxes are dropped.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            cancel(); // back without saving
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Draws the two boxes and moves or resizes them by touch. */
    private final class Board extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /** Which box a gesture started on (0 game, 4 companion), -1 none. */
        private int which = -1;
        private boolean resizing;
        private float lastX, lastY;
        /** The corner handle size in pixels. */
        private final float handle = Look.dp(ArrangeScreens.this.getContext(), 16);

        Board(Context c) {
            super(c);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Look.dp(c, 3));
            text.setColor(0xffe8eaed);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(Look.dp(c, 18));
            text.setFakeBoldText(true);
        }

        /** The scale from layout pixels to this view. */
        private float sx() { return (float) getWidth() / w; }
        private float sy() { return (float) getHeight() / h; }

        @Override
        protected void onDraw(Canvas cv) {
            cv.drawColor(0x99000000); // dims the game behind the boxes
            box(cv, 0, "Game", 0xff2d2e31);
            box(cv, 4, "Companion", 0xff4a3920);
        }

        private void box(Canvas cv, int i, String name, int color) {
            // Converts one box to view pixels: left and top are x and y scaled, right and bottom
            // are x plus width and y plus height scaled.
            r.set(boxes[i] * sx(), boxes[i + 1] * sy(),
                    (boxes[i] + boxes[i + 2]) * sx(), (boxes[i + 1] + boxes[i + 3]) * sy());
            // Keeps the colour's RGB but forces alpha 0xe6, so the boxes are slightly see-through.
            fill.setColor((color & 0xffffff) | 0xe6000000);
            cv.drawRoundRect(r, handle / 2, handle / 2, fill);
            line.setColor(which == i ? 0xffffd54f : 0xffcdb48c);
            cv.drawRoundRect(r, handle / 2, handle / 2, line);
            cv.drawText(name, r.centerX(), r.centerY() + text.getTextSize() / 3, text);
            // The corner handle.
            fill.setColor(which == i ? 0xffffd54f : 0xffcdb48c);
            // The handle sits one handle size in from the bottom-right corner, with a radius of
            // 0.6 handles.
            cv.drawCircle(r.right - handle, r.bottom - handle, handle * 0.6f, fill);
        }

        private boolean nearCorner(int i, float x, float y) {
            float cx = (boxes[i] + boxes[i + 2]) * sx(), cy = (boxes[i + 1] + boxes[i + 3]) * sy();
            // The hit area around the handle's centre is 2.2 handles wide in radius, far larger
            // than the drawn 0.6, so the corner is easy to grab.
            return Math.hypot(x - (cx - handle), y - (cy - handle)) < handle * 2.2;
        }

        private boolean inside(int i, float x, float y) {
            return x >= boxes[i] * sx() && x <= (boxes[i] + boxes[i + 2]) * sx()
                    && y >= boxes[i + 1] * sy() && y <= (boxes[i + 1] + boxes[i + 3]) * sy();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float x = ev.getX(), y = ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    which = -1;
                    // The corner is tried before the inside of each box, so a touch near the
                    // corner resizes. Returning false when no box was hit means the view gets no
                    // further events for that gesture.
                    for (int i : new int[]{4, 0}) { // the companion box is handled first (drawn on top)
                        if (nearCorner(i, x, y)) { which = i; resizing = true; break; }
                        if (inside(i, x, y)) { which = i; resizing = false; break; }
                    }
                    lastX = x; lastY = y;
                    invalidate();
                    return which >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (which < 0) return false;
                    if (resizing) {
                        // The corner follows the finger, offset by the handle.
                        boxes = BesideLayout.resized(boxes, which, Math.round(x / sx() + handle / sx()),
                                Math.round(y / sy() + handle / sy()), w, h);
                    } else {
                        // Moving uses the change since the previous event, while resizing uses the
                        // absolute finger position, which is why lastX and lastY only advance
                        // here.
                        boxes = BesideLayout.moved(boxes, which,
                                Math.round((x - lastX) / sx()), Math.round((y - lastY) / sy()), w, h);
                        lastX = x; lastY = y;
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only gestures that started on a box are logged; resetting which also clears
                    // the highlight.
                    if (which >= 0) log(resizing ? "resized" : "moved");
                    which = -1;
                    invalidate();
                    return true;
            }
            return true;
        }
    }

    private static TextView label(Context c, String s, int color, int bg) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(15);
        t.setGravity(android.view.Gravity.CENTER);
        // A background colour of 0 means no background, as the hint label uses.
        if (bg != 0) t.setBackground(Look.round(bg, Look.dp(c, 14)));
        return t;
    }

    private static TextView button(Context c, String text, boolean primary, View.OnClickListener click) {
        // The primary button gets dark text on yellow; the others get light text on grey.
        TextView t = label(c, text, primary ? 0xff2a1d0c : 0xffe8eaed, primary ? 0xffffd54f : 0xff3a3b3e);
        t.setPadding(Look.dp(c, 18), Look.dp(c, 10), Look.dp(c, 18), Look.dp(c, 10));
        t.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Look.dp(c, 8);
        t.setLayoutParams(lp);
        return t;
    }
}
