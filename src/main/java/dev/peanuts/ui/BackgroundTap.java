package dev.peanuts.ui;

/**
 * Tracks whether a press on the background may still count as a tap: it must stay within the
 * slop and be released before a time limit.
 */
final class BackgroundTap {
    private float x, y;
    private boolean may;

    /** Arms a press at the given position; {@code live} says whether it can become a tap. */
    void down(float rawX, float rawY, boolean live) {
        x = rawX;
        y = rawY;
        may = live;
    }

    /** Cancels the tap once the finger strays beyond the slop. */
    void move(float rawX, float rawY, float slop) {
        // Straying on either axis cancels. Once cancelled, the press stays cancelled until the
        // next down().
        if (Math.abs(rawX - x) > slop || Math.abs(rawY - y) > slop) may = false;
    }

    /** Ends the press; true for a tap that stayed within the slop and was held less than {@code beat}. */
    boolean up(float rawX, float rawY, float slop, long held, long beat) {
        // The release point is checked against the slop too.
        move(rawX, rawY, slop);
        boolean park = may && held < beat;
        // Disarms, so a second up() without a down() never reports a tap.
        may = false;
        return park;
    }

    /** Drops the pending tap. */
    void cancel() {
        may = false;
    }
}
