/*
 * Shows short pop-up cards stacked over an activity's content, and builds the settings rows that
 * choose whether pop-ups show, where, for how long, at what size, how many at once, and with what
 * sound. The info, success and warning calls go through show. It moves to the main thread, checks
 * the on-switch, and pushes an item into the PopupQueue held by the single static Screen.
 * Screen.pump asks the queue for one enter or leave step: enter adds a painted Card and slides it
 * in, and leave fades a card out and removes it. After each step, relayout restacks the remaining
 * cards, and settle lets the queue go on. A Screen reads its settings only when it is built, so
 * sample clears the current one before showing a new card.
 */
package dev.peanuts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Popups {

    /**
     * Indices line up with GRAVITY and EDGE; indices 0 to 2 are the top places, which gives Screen
     * a dir of 1, and 3 to 5 give -1.
     */
    static final String[] PLACES = { "Top center", "Top left", "Top right", "Bottom left", "Bottom center", "Bottom right" };
    private static final int[] GRAVITY = {
        Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
        Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT
    };
    // which screen edge the colour strip rides along: top, left, bottom or right
    private enum Edge { TOP, LEFT, BOTTOM, RIGHT }
    /**
     * Both top corners still slide along the top edge, while bottom left, bottom center and bottom
     * right come from the left, bottom and right edges.
     */
    private static final Edge[] EDGE = {
        Edge.TOP, Edge.TOP, Edge.TOP, Edge.LEFT, Edge.BOTTOM, Edge.RIGHT
    };

    static final String[] TIMES = { "2 seconds", "3 seconds", "5 seconds", "8 seconds" };
    /**
     * Matched to TIMES by index; the default index 1 gives 3 seconds.
     */
    private static final int[] SECONDS = { 2, 3, 5, 8 };

    static final String[] SIZES = { "Small", "Normal", "Large" };
    /**
     * Text sizes in sp, matched to SIZES by index.
     */
    private static final float[] SP = { 12f, 14f, 17f };

    static final String[] AT_ONCE = { "Up to four", "Up to two", "One at a time" };
    /**
     * The cap passed to the queue on how many items show together, matched to AT_ONCE.
     */
    private static final int[] MAX = { 4, 2, 1 };

    /**
     * Indexed by the kind's ordinal, so it needs one entry per PopupQueue.Kind constant.
     */
    private static final int[] TINT = { 0xFFFFD54F, 0xFF81C995, 0xFFFF9670 };

    private static final DecelerateInterpolator OUT = new DecelerateInterpolator(1f);
    // the mark's ring in a 64-unit box
    private static final Path RING = new Path();
    static {
        // With EVEN_ODD the inner circle cuts a hole, leaving a band 16 - 13.09 = 2.91 units wide.
        RING.setFillType(Path.FillType.EVEN_ODD);
        RING.addCircle(32f, 32f, 16f, Path.Direction.CW);
        RING.addCircle(32f, 32f, 13.09f, Path.Direction.CW);
    }

    /**
     * The one live Screen. show hops to the main thread first, so this is only read or replaced
     * there.
     */
    private static Screen now;

    private Popups() {}

    public static void info(Activity a, String title, String message) {
        show(a, PopupQueue.Kind.INFO, title, message);
    }

    public static void success(Activity a, String title, String message) {
        show(a, PopupQueue.Kind.SUCCESS, title, message);
    }

    public static void warning(Activity a, String title, String message) {
        show(a, PopupQueue.Kind.WARNING, title, message);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("peanuts", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Stored indices outside 0..length-1 fall back to dflt; for example, a stored 7 for four
     * options returns dflt.
     */
    private static int pick(Context c, String key, int length, int dflt) {
        int i = prefs(c).getInt(key, dflt);
        return i < 0 || i >= length ? dflt : i;
    }

    /**
     * Adds six rows in this order; their keys are the ones read back by show and by the Screen
     * constructor.
     */
    public static void rows(Activity a, LinearLayout container) {
        toggle(a, container, "Pop-ups", "popups_on",
            "Short messages over the game, like when the second screen hides or comes back.");
        choice(a, container, "Pop-up place", "popups_place", PLACES, 0);
        choice(a, container, "Pop-up time", "popups_time", TIMES, 1);
        choice(a, container, "Pop-up size", "popups_size", SIZES, 1);
        choice(a, container, "Pop-ups at once", "popups_at_once", AT_ONCE, 0);
        toggle(a, container, "Pop-up sound", "popups_sound",
            "The menus' soft open sound when a pop-up comes, while Sounds is on.");
    }

    /**
     * Switches default to on when unset; turning one on shows a sample, and a tap anywhere on the
     * row flips the switch.
     */
    private static void toggle(Activity a, LinearLayout container, String label, String key, String sub) {
        PUi.Setting row = new PUi.Setting(a, "", label, null).value(sub).toggle(a,
            prefs(a).getBoolean(key, true), (b, on) -> {
                Feel.toggled(b, on);
                prefs(a).edit().putBoolean(key, on).apply();
                if (on) sample(a);
            });
        row.view.setOnClickListener(v -> row.toggle.toggle());
        container.addView(row.view);
    }

    private static void choice(Activity a, LinearLayout container, String label, String key, String[] options,
                               int dflt) {
        // The row shows the saved option, and the dialog preselects that same index. Picking saves
        // the index, updates the row, closes the dialog and shows a sample.
        PUi.Setting row = new PUi.Setting(a, "", label, null).chevron(a)
            .value(options[pick(a, key, options.length, dflt)]);
        row.view.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> new AlertDialog.Builder(a)
            .setTitle(label)
            .setSingleChoiceItems(options, pick(a, key, options.length, dflt), (d, which) -> {
                prefs(a).edit().putInt(key, which).apply();
                row.value(options[which]);
                d.dismiss();
                sample(a);
            })
            .setNegativeButton("Cancel", null)
            .show()));
        container.addView(row.view);
    }

    private static void sample(Activity a) {
        // Clearing first means the sample builds a fresh Screen that reads the just-changed place,
        // size and count.
        if (now != null) now.clear();
        info(a, "Pop-ups look like this", "sample");
    }

    private static void show(Activity a, PopupQueue.Kind kind, String title, String message) {
        // A missing or empty title drops the call; a null message is passed on to the queue.
        if (a == null || title == null || title.isEmpty()) return;
        // Calls from other threads are reposted to the UI thread, so all Screen and card state
        // changes happen on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { a.runOnUiThread(() -> show(a, kind, title, message)); return; }
        if (a.isFinishing() || a.isDestroyed()) return;
        if (!prefs(a).getBoolean("popups_on", true)) return;

        // a layer from another activity or one already detached is dropped; the screen belongs to this one now
        if (now != null && (now.activity != a || now.layer.getParent() == null)) now.clear();
        // The layer is built lazily inside android.R.id.content; without a content view nothing is
        // shown.
        if (now == null) {
            ViewGroup content = a.findViewById(android.R.id.content);
            if (content == null) return;
            now = new Screen(a, content);
        }

        // With the default index 1 this is 3 * 1000 = 3000 ms before accessibility adjustment.
        int ms = SECONDS[pick(a, "popups_time", SECONDS.length, 1)] * 1000;
        // accessibility settings may lengthen the time a pop-up stays
        AccessibilityManager am = a.getSystemService(AccessibilityManager.class);
        if (am != null) ms = am.getRecommendedTimeoutMillis(ms, AccessibilityManager.FLAG_CONTENT_TEXT);
        // Push gets the current uptime. If the item it returns already owns a card, that card
        // re-lays out its text in place rather than a new card being added.
        PopupQueue.Item item = now.queue.push(kind, title, message, ms, SystemClock.uptimeMillis());
        Card card = item == null ? null : now.cards.get(item);
        if (card != null) card.retext();
        now.pump();
    }

    // runs the action on the count-th call
    private static Runnable after(int count, Runnable and) {
        // The count lives in a one-element array so the lambda can change it. Calls after the
        // count-th go below zero and never run the action again.
        int[] left = { count };
        return () -> { if (--left[0] == 0) and.run(); };
    }

    /**
     * Owns one full-size layer over one activity, plus the queue, the map from items to their
     * cards, and the single stack-move animator. All sizes are derived from the font spacing fixed
     * when the Screen is built.
     */
    private static final class Screen {
        final Activity activity;
        final PopupQueue queue = new PopupQueue();
        final Map<PopupQueue.Item, Card> cards = new HashMap<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so removeCallbacks in pump cancels exactly what postAtTime
         * scheduled.
         */
        final Runnable pump = this::pump;
        ValueAnimator move;
        /**
         * Actions waiting for the current stack move to end; relayout may replace the move but
         * keeps these.
         */
        final List<Runnable> afterMove = new ArrayList<>();

        final int gravity;
        final Edge edge;
        final boolean across;
        /**
         * The sign of the stacking offset: top stacks grow downward, bottom stacks upward.
         */
        final int dir;
        final int max;
        final TextPaint paint;
        final float one, two, line, lead, gap, margin, side, drop, radius, fontSpacing;
        final FrameLayout layer;

        Screen(Activity a, ViewGroup content) {
            activity = a;
            int place = pick(a, "popups_place", PLACES.length, 0);
            gravity = GRAVITY[place];
            edge = EDGE[place];
            across = edge == Edge.TOP || edge == Edge.BOTTOM;
            dir = place < 3 ? 1 : -1;
            max = MAX[pick(a, "popups_at_once", MAX.length, 0)];

            paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                SP[pick(a, "popups_size", SP.length, 1)], a.getResources().getDisplayMetrics()));
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, 500, false));
            paint.setColor(0xFFE8EAED);
            fontSpacing = paint.getFontSpacing();
            // Example with a font spacing of 20: one = round(38.4) = 38, two = round(76.8) = 77
            // and line = round(2.4) = 2.
            one = Math.round(1.92f * fontSpacing);
            two = Math.round(3.84f * fontSpacing);
            line = Math.max(1, Math.round(.12f * fontSpacing));
            lead = (edge == Edge.LEFT ? .384f : .3f) * fontSpacing;
            // Vertical space between stacked cards: 2 dp, never under 1 px.
            gap = Math.max(1, Math.round(2f * a.getResources().getDisplayMetrics().density));
            margin = 2.67f * fontSpacing;
            side = .56f * fontSpacing;
            drop = .96f * fontSpacing;
            radius = .4f * fontSpacing;

            layer = new FrameLayout(a);
            content.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        }

        /**
         * The text width left on one card: the root's width, or the display width before layout,
         * minus side padding on both sides and the text's start and end insets. Example at 1080 px
         * with a font spacing of 20, one line, top edge: 1080 - 22.4 - 47.32 - 21.4 = 988.88.
         */
        float room(boolean twoLines) {
            View root = (View) layer.getParent();
            int screen = root != null && root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            return screen - side * 2 - start(twoLines) - end(twoLines);
        }

        float start(boolean twoLines) {
            return lead + fontSpacing * (twoLines ? 3.886f : 2.066f);
        }

        float end(boolean twoLines) {
            // On the right edge the colour strip sits at the text's end, so its thickness is
            // added.
            return fontSpacing * (twoLines ? 1.17f : 1.07f) + (edge == Edge.RIGHT ? line : 0);
        }

        /**
         * Runs one queue step per call. It drops any pending wake, and it clears everything once
         * the activity is destroyed or the layer is detached.
         */
        void pump() {
            if (now != this) return;
            handler.removeCallbacks(pump);
            if (activity.isDestroyed() || layer.getParent() == null) { clear(); return; }
            long now = SystemClock.uptimeMillis();
            PopupQueue.Step step = queue.next(now, max);
            if (step != null) {
                // Each step starts an animation whose end reaches settle, which pumps again.
                if (step.in) enter(step.item); else leave(step.item);
                return;
            }
            if (queue.moving()) return; // a move's end callback pumps again
            if (queue.idle()) { clear(); return; }
            long wake = queue.wake();
            // No step is due: sleep until the queue's wake time. Long.MAX_VALUE means nothing is
            // timed.
            if (wake != Long.MAX_VALUE) handler.postAtTime(pump, wake);
        }

        // the stack settled; let the queue go on
        void settle() { queue.still(); pump(); }

        /**
         * Margins use the larger of the base margin and the cutout's safe inset plus side padding.
         * For example, a top inset of 80 with side padding 11.2 gives 91.2, which beats 53.4, so
         * the top margin is 91.
         */
        void enter(PopupQueue.Item item) {
            Card card = new Card(this, item);
            cards.put(item, card);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, gravity);
            WindowInsets insets = ((View) layer.getParent()).getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            lp.topMargin = Math.round(Math.max(margin, cutout == null ? 0 : cutout.getSafeInsetTop() + side));
            lp.bottomMargin = Math.round(Math.max(margin, cutout == null ? 0 : cutout.getSafeInsetBottom() + side));
            lp.leftMargin = Math.round(Math.max(side, cutout == null ? 0 : cutout.getSafeInsetLeft() + side));
            lp.rightMargin = Math.round(Math.max(side, cutout == null ? 0 : cutout.getSafeInsetRight() + side));

            // settle waits for two signals, the slide-in and the stack move. On top and bottom
            // edges the stack move itself slides the card in from off screen, so the first signal
            // is given at once.
            Runnable then = after(2, this::settle);
            switch (edge) {
                case TOP: card.setTranslationY(-(lp.topMargin + card.cardHeight)); then.run(); break;
                case BOTTOM: card.setTranslationY(lp.bottomMargin + card.cardHeight); then.run(); break;
                case LEFT: card.setTranslationX(-(lp.leftMargin + card.cardWidth)); break;
                case RIGHT: card.setTranslationX(lp.rightMargin + card.cardWidth); break;
            }
            layer.addView(card, lp);
            // Keeps the layer above content children added after it.
            layer.bringToFront();

            if (!across) card.animate().translationX(0).setDuration(330).setInterpolator(OUT).withEndAction(then);
            // Set on the next loop, once the card has joined the layer, so the polite live region
            // can report the text.
            card.post(() -> card.setContentDescription(item.text));

            relayout(then);

            if (prefs(activity).getBoolean("popups_sound", true)) {
                Sounds.refresh(activity);
                Sounds.play(activity, UiTones.OPEN);
            }
        }

        /**
         * Fades the card while nudging it by drop toward its own edge. Only then does it remove
         * the card, tell the queue it is gone, and close the gap. A missing card skips straight to
         * removal.
         */
        void leave(PopupQueue.Item item) {
            Card card = cards.get(item);
            Runnable remove = () -> { // remove the card, then close the gap
                if (card != null) layer.removeView(card);
                cards.remove(item);
                queue.gone(item);
                relayout(this::settle);
            };
            if (card == null) { remove.run(); return; }
            float dx = edge == Edge.LEFT ? -drop : edge == Edge.RIGHT ? drop : 0;
            float dy = edge == Edge.TOP ? -drop : edge == Edge.BOTTOM ? drop : 0;
            card.animate().translationXBy(dx).translationYBy(dy).alpha(0f)
                .setDuration(330).setInterpolator(OUT).withEndAction(remove);
        }

        /**
         * Moves every shown, non-leaving card from its current Y to the offset the queue computes,
         * times dir, all in one animator. A newer call cancels the old animator without its end
         * listener, so the waiting actions run once, when the newest move ends.
         */
        void relayout(Runnable and) {
            if (and != null) afterMove.add(and);
            if (move != null) { move.removeAllListeners(); move.cancel(); move = null; }

            List<View> moved = new ArrayList<>();
            List<float[]> from = new ArrayList<>();
            boolean any = false;
            for (PopupQueue.Item item : queue.shown()) {
                Card card = cards.get(item);
                if (card == null || item.leaving()) continue; // a leaving card holds its place
                float target = dir * queue.offset(item, i ->
                    cards.containsKey(i) ? cards.get(i).targetHeight : one, gap);
                moved.add(card);
                from.add(new float[] { card.getTranslationY(), target });
                any |= card.getTranslationY() != target;
            }
            if (!any) { // nothing moves: run the waiting actions on the next loop
                handler.post(this::moved);
                return;
            }

            // One fraction drives all cards; for example, from -58 to 0 at f = 0.5 gives -29.
            move = ValueAnimator.ofFloat(0, 1).setDuration(330);
            move.setInterpolator(OUT);
            move.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                for (int i = 0; i < moved.size(); i++) {
                    float[] p = from.get(i);
                    moved.get(i).setTranslationY(p[0] + (p[1] - p[0]) * f);
                }
            });
            move.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) { move = null; moved(); }
            });
            move.start();
        }

        void moved() {
            if (move != null) return; // a newer move owns the transforms now
            // Copied before running, because an action such as settle can pump into a relayout
            // that adds to afterMove again.
            List<Runnable> waiting = new ArrayList<>(afterMove);
            afterMove.clear();
            for (Runnable r : waiting) r.run();
        }

        /**
         * Stops timers, the stack move and all card animations, then detaches the layer, which
         * takes the cards with it. Only the current Screen resets now.
         */
        void clear() {
            handler.removeCallbacksAndMessages(null);
            if (move != null) { move.removeAllListeners(); move.cancel(); move = null; }
            for (Card card : cards.values()) card.animate().cancel();
            ViewGroup root = (ViewGroup) layer.getParent();
            if (root != null) root.removeView(layer);
            if (now == this) now = null;
        }
    }

    // ---- one pop-up: a painted rounded rect, the kind's mark and the text ----

    private static final class Card extends View {
        final Screen screen;
        final PopupQueue.Item item;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        StaticLayout text, old;
        ValueAnimator grow;
        /**
         * Crossfade progress from 0 to 1 between old and text; 1 means no swap is running.
         */
        float swap = 1f;
        /**
         * The final size for the current text, which relayout uses for stacking.
         */
        int targetWidth, targetHeight;
        /**
         * The size drawn and measured right now, animated toward the target by retext.
         */
        int cardWidth, cardHeight;

        Card(Screen screen, PopupQueue.Item item) {
            super(screen.activity);
            this.screen = screen;
            this.item = item;
            text = lay(item.text);
            cardWidth = targetWidth = width(text);
            cardHeight = targetHeight = height(text);
            setFocusable(false);
            setClickable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        }

        StaticLayout lay(String message) {
            // wrapped or too wide for one line: lay it out for two, then ellipsize
            String wrapped = PopupQueue.wrap(message, screen.room(false), screen.paint::measureText);
            // Either the queue's wrap broke the text, or the unbroken text is still too wide.
            boolean two = wrapped.indexOf('\n') >= 0 || screen.paint.measureText(wrapped) > screen.room(false);
            // Kept at least 1 px, since the room can go to zero or below on narrow screens.
            int textWidth = (int) Math.max(1, screen.room(two));
            return StaticLayout.Builder.obtain(wrapped, 0, wrapped.length(), screen.paint, textWidth)
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        }

        static boolean twoLines(StaticLayout layout) {
            return layout.getLineCount() > 1;
        }

        int width(StaticLayout layout) {
            float widest = 0;
            for (int i = 0; i < layout.getLineCount(); i++) widest = Math.max(widest, layout.getLineWidth(i));
            // The widest laid-out line plus the start and end insets, rounded up to whole pixels.
            return (int) Math.ceil(screen.start(twoLines(layout)) + widest + screen.end(twoLines(layout)));
        }

        int height(StaticLayout layout) {
            // On top and bottom edges the strip adds its thickness to the height; on the side
            // edges it is counted in the width.
            return (int) ((twoLines(layout) ? screen.two : screen.one) + (screen.across ? screen.line : 0));
        }

        // the size animates to the new text while the old text fades out
        void retext() {
            // The old animator is cancelled without its end listener, so the new size grows from
            // whatever mid-animation size the card has now.
            if (grow != null) { grow.removeAllListeners(); grow.cancel(); }
            old = text;
            text = lay(item.text);
            int fromWidth = cardWidth;
            int fromHeight = cardHeight;
            targetWidth = width(text);
            targetHeight = height(text);
            grow = ValueAnimator.ofFloat(0, 1).setDuration(330);
            grow.setInterpolator(OUT);
            grow.addUpdateListener(a -> {
                swap = (float) a.getAnimatedValue();
                cardWidth = Math.round(fromWidth + (targetWidth - fromWidth) * swap);
                cardHeight = Math.round(fromHeight + (targetHeight - fromHeight) * swap);
                requestLayout();
                invalidate();
            });
            grow.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) { old = null; swap = 1f; grow = null; invalidate(); }
            });
            grow.start();
            setContentDescription(item.text);
            // Restacks the other cards for the new target height, with no action waiting.
            screen.relayout(null);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Measured at the animated size, so each requestLayout in retext resizes the card step
            // by step.
            setMeasuredDimension(cardWidth, cardHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int tint = TINT[item.kind.ordinal()];
            float radius = screen.radius, hair = screen.line;
            // A strip on the top edge pushes the inner area down by its thickness.
            float top = screen.edge == Edge.TOP ? hair : 0;
            float height = cardHeight - (screen.across ? hair : 0);

            fill.setColor(0xF5202124); // the card's background
            // The strip below reuses the same rounded rect, clipped to a band one hair thick, so
            // it follows the card's corners.
            canvas.drawRoundRect(0, 0, cardWidth, cardHeight, radius, radius, fill);

            canvas.save(); // the colour strip along its screen edge
            switch (screen.edge) {
                case TOP -> canvas.clipRect(0, 0, cardWidth, hair);
                case BOTTOM -> canvas.clipRect(0, cardHeight - hair, cardWidth, cardHeight);
                case LEFT -> canvas.clipRect(0, 0, hair, cardHeight);
                default -> canvas.clipRect(cardWidth - hair, 0, cardWidth, cardHeight);
            }
            fill.setColor(tint);
            canvas.drawRoundRect(0, 0, cardWidth, cardHeight, radius, radius, fill);
            canvas.restore();

            canvas.save(); // the kind's mark: a 64-unit drawing scaled to the inner height
            canvas.translate(screen.lead, top);
            // For example, an inner height of 38 scales the 64-unit box by 0.59375.
            float scale = height / 64f;
            canvas.scale(scale, scale);
            // Warnings turn the mark upside down, so the bar sits above the dot.
            if (item.kind == PopupQueue.Kind.WARNING) canvas.rotate(180, 32f, 32f);
            canvas.drawPath(RING, fill);
            // A bar and a dot inside the ring, in the same 64-unit box.
            canvas.drawRect(30, 30, 34, 40, fill);
            canvas.drawRect(30, 24, 34, 28, fill);
            canvas.restore();

            canvas.save(); // the text, clipped to the inner area
            canvas.clipRect(screen.edge == Edge.LEFT ? hair : 0, top,
                cardWidth - (screen.edge == Edge.RIGHT ? hair : 0), top + height);
            // The old text slides down and fades while the new text comes from half a height
            // above. At swap 0.5 and height 38, both are shifted by 9.5 px in opposite directions
            // at alpha 0.5.
            if (old != null) drawText(canvas, old, top, height, swap * height / 2f, 1 - swap);
            drawText(canvas, text, top, height, (swap - 1f) * height / 2f, swap);
            canvas.restore();
        }

        private void drawText(Canvas canvas, StaticLayout layout, float top, float height, float shift, float alpha) {
            canvas.save();
            // Centres the layout vertically in the inner area, then adds the crossfade shift.
            canvas.translate(screen.start(twoLines(layout)), top + (height - layout.getHeight()) / 2f + shift);
            screen.paint.setAlpha(Math.round(alpha * 255));
            layout.draw(canvas);
            // The paint is shared with text measuring and with every other card, so alpha goes
            // back to opaque.
            screen.paint.setAlpha(255);
            canvas.restore();
        }
    }
}
