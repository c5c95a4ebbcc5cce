package dev.peanuts.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * The popup notifications.
 *
 * <p>Model only: what is showing and what is waiting, in arrival order up to
 * a bound. The view does the drawing and animation.
 */
public final class PopupQueue {

    public enum Kind { INFO, SUCCESS, WARNING }

    /** On screen at once. */
    public static final int ON_SCREEN = 4;
    /** Waiting behind those; further messages are dropped. */
    public static final int WAITING = 32;
    /** Length of one move in or out. */
    public static final int MOVE_MS = 330;

    /** A message on its way through, or standing in the stack. */
    public static final class Item {
        public Kind kind;
        public String text;
        /** A message with the same key as one already queued or showing replaces it. */
        public final String key;

        long ms;
        long until;
        boolean leaving;

        /** True once it has begun leaving. */
        public boolean leaving() { return leaving; }

        Item(Kind kind, String text, String key, long ms) {
            this.kind = kind;
            this.text = text;
            this.key = key;
            this.ms = ms;
        }
    }

    /**
     * One thing for the view to animate: an item entering ({@code in}) or
     * starting to leave.
     */
    public static final class Step {
        public final Item item;
        public final boolean in;
        Step(Item item, boolean in) { this.item = item; this.in = in; }
    }

    private final List<Item> shown = new ArrayList<>();
    private final ArrayDeque<Item> waiting = new ArrayDeque<>();
    /**
     * Only one move runs at a time. It stays set from next() until still() is called; gone() does
     * not clear it.
     */
    private boolean moving;

    /**
     * Add a message, or for a keyed one update the existing one in place.
     * An updated on-screen item is returned so it can be redrawn; otherwise
     * null. Overflow is dropped.
     */
    public Item push(Kind kind, String text, String key, long ms, long now) {
        if (key != null) {
            for (Item it : shown) {
                // A leaving item is not updated. The same key then queues as a new message.
                if (!it.leaving && key.equals(it.key)) {
                    it.kind = kind; it.text = text; it.ms = ms;
                    // Leave time counted again from now, plus both moves.
                    it.until = now + ms + MOVE_MS * 2L;
                    return it;
                }
            }
            for (Item it : waiting) {
                if (key.equals(it.key)) {
                    // A waiting item has no leave time yet; it is set when the item is promoted.
                    it.kind = kind; it.text = text; it.ms = ms;
                    return null;
                }
            }
        }
        // A full line drops the message silently.
        if (waiting.size() < WAITING) {
            waiting.add(new Item(kind, text, key, ms));
        }
        return null;
    }

    /**
     * The next move: promote from the line while fewer than {@code cap} are
     * shown, or start the first expired on-screen item leaving. Null while a
     * move is in flight or when there is nothing to do.
     */
    public Step next(long now, int cap) {
        if (moving) return null;
        // Promotion goes before expiry. The cap comes from the caller, not from ON_SCREEN.
        if (!waiting.isEmpty() && shown.size() < cap) {
            Item it = waiting.poll();
            // Includes the move in and the move out. For example, ms 3000 leaves at now + 3660.
            it.until = now + it.ms + MOVE_MS * 2L;
            shown.add(it);
            moving = true;
            return new Step(it, true);
        }
        for (Item it : shown) {
            if (!it.leaving && now >= it.until) {
                it.leaving = true;
                moving = true;
                return new Step(it, false);
            }
        }
        return null;
    }

    /** A leave finished and the item comes out of the stack. */
    public void gone(Item item) { shown.remove(item); }

    /** The move reported by {@link #next} has ended. */
    public void still() { moving = false; }

    public boolean moving() { return moving; }

    /** When the next on-screen item expires: Long.MAX_VALUE if none. */
    public long wake() {
        long when = Long.MAX_VALUE;
        // Items already leaving are ignored.
        for (Item it : shown) if (!it.leaving) when = Math.min(when, it.until);
        return when;
    }

    /**
     * Returns a copy, so callers cannot change the stack.
     */
    public List<Item> shown() { return new ArrayList<>(shown); }

    /** How many are waiting behind the stack. */
    public int waiting() { return waiting.size(); }

    /** Nothing shown and nothing queued. */
    public boolean idle() {
        return shown.isEmpty() && waiting.isEmpty();
    }

    /**
     * Where an item sits up the stack: the heights of the non-leaving items
     * added after it plus a gap for each.
     */
    public float offset(Item it, ToDoubleFunction<Item> height, float gap) {
        // An item that is not shown gives -1, which sums over every non-leaving item.
        int i = shown.indexOf(it);
        float up = 0;
        for (int j = shown.size() - 1; j > i; j--) {
            Item o = shown.get(j);
            if (!o.leaving) up += (float) height.applyAsDouble(o) + gap;
        }
        return up;
    }

    /**
     * Breaks text that is wider than {@code maxW} onto two lines, at the last
     * space whose first line stays within three quarters of the full width
     * (or {@code maxW}, if smaller); at the first space if none does.
     */
    public static String wrap(String text, float maxW, ToDoubleFunction<String> width) {
        if (width.applyAsDouble(text) <= maxW) return text;
        // For example, a text 200 wide with maxW 180 gives idealW 150.
        double idealW = Math.min(maxW, width.applyAsDouble(text) * 0.75d);
        int best = -1;
        for (int i = text.indexOf(' '); i > 0;
                i = text.indexOf(' ', i + 1)) {
            // The first space is always taken. Later spaces replace it while the prefix stays
            // within idealW, and the loop stops at the first one that does not.
            if (best < 0
                    || !(width.applyAsDouble(text.substring(0, i)) > idealW))
                best = i;
            else break;
        }
        // Text with no usable space comes back unchanged, even when it is too wide.
        return best < 0 ? text
                : text.substring(0, best) + "\n" + text.substring(best + 1);
    }
}
