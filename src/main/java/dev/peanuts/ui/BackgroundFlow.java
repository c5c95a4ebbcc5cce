package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Drifts the background as one continuous image across two panels, a top and a bottom display.
 * The bottom panel is placed below the top one and centred under it; each view works out where
 * it sits in that combined space and draws the matching slice of the image.
 */
public final class BackgroundFlow {
    /** The gap between the panels, in dp. */
    private static final float GAP_DP = 0f;

    // The two panels and their sizes in dp, measured once per display pair.
    private static Display top, bottom;
    private static int topId = -1, bottomId = -1;
    private static float topW, topH, bottomW, bottomH;

    // The drift's phase in seconds, and scratch space for a view's screen position.
    private static double phase;
    /**
     * One array serves every call; its contents are only meaningful until the next drift or place
     * call.
     */
    private static final int[] AT = new int[2];

    /** Views that drift on the frame clock even when they are on neither panel. */
    private static final Set<View> CLOCK =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private BackgroundFlow() {}

    /** Sets the two panels and forces them to be measured again. */
    static void field(Display topDisplay, Display bottomDisplay) {
        top = topDisplay;
        bottom = bottomDisplay;
        stale(); // The next use re-measures even when the IDs happen to repeat.
    }

    /** Forgets the panels. */
    static void clear() {
        top = null;
        bottom = null;
    }

    /** Sets new panels and returns the previous ones, to be restored with {@link #pop}. */
    public static Display[] push(Display topDisplay, Display bottomDisplay) {
        // Either slot may be null; pop() then clears instead of restoring.
        Display[] had = {top, bottom};
        field(topDisplay, bottomDisplay);
        return had;
    }

    /** Restores panels from {@link #push}; a null or incomplete token clears them. */
    public static void pop(Display[] had) {
        if (had != null && had[0] != null && had[1] != null) field(had[0], had[1]);
        else clear();
    }

    /** Keeps the panels but measures them again on next use. */
    static void stale() {
        topId = -1;
        bottomId = -1;
    }

    /**
     * The image offset in pixels for a view: the view centre's distance from the top panel's
     * centre, rotated by {@code k} degrees, plus drift at velocity {@code (vx, vy)} dp per second.
     * Off the panels, falls back to {@link #clocked}, which may return {@code null}.
     */
    public static double[] drift(View view, float k, float vx, float vy) {
        Display topDisplay = top, bottomDisplay = bottom, host = view.getDisplay();
        if (topDisplay == null || bottomDisplay == null || host == null
                || !topDisplay.isValid() || !bottomDisplay.isValid()) return clocked(view, vx, vy);
        boolean onTop = host.getDisplayId() == topDisplay.getDisplayId();
        if (!onTop && host.getDisplayId() != bottomDisplay.getDisplayId()) {
            return clocked(view, vx, vy);
        }
        // Sizes are re-measured only when the display IDs differ from the last measured pair.
        if (topDisplay.getDisplayId() != topId || bottomDisplay.getDisplayId() != bottomId) measure(topDisplay, bottomDisplay);
        // The phase does not advance while animators are disabled.
        if (ValueAnimator.areAnimatorsEnabled()) phase = AnimationUtils.currentAnimationTimeMillis() / 1000.0;
        float density = view.getResources().getDisplayMetrics().density;
        view.getLocationOnScreen(AT);
        // The bottom panel is centred under the top one. With a top 400 dp wide and a bottom 320
        // dp wide, a bottom view shifts 40 dp right. It also shifts down by the top's height plus
        // GAP_DP.
        float dpX = (AT[0] + view.getWidth() / 2f) / density + (onTop ? 0 : (topW - bottomW) / 2f);
        float dpY = (AT[1] + view.getHeight() / 2f) / density + (onTop ? 0 : GAP_DP + topH);
        // Measured from the view centre to the top panel's centre, so a view there gets no offset
        // at k=0.
        double dx = topW / 2f - dpX;
        double dy = topH / 2f - dpY;
        double angle = Math.toRadians(k);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rotation by k degrees, then drift, converted from dp to pixels. At k=0 this is (dx +
        // vx·phase, dy + vy·phase)·density.
        return new double[]{
                (dx * cos + dy * sin + vx * phase) * density,
                (-dx * sin + dy * cos + vy * phase) * density};
    }

    /**
     * A view's place in the combined panel space, in dp: x, y, total width, total height and the
     * top panel's height; {@code null} when the view is on neither panel.
     */
    static float[] place(View view) {
        Display topDisplay = top, bottomDisplay = bottom, host = view.getDisplay();
        if (topDisplay == null || bottomDisplay == null || host == null
                || !topDisplay.isValid() || !bottomDisplay.isValid()) return null;
        boolean onTop = host.getDisplayId() == topDisplay.getDisplayId();
        if (!onTop && host.getDisplayId() != bottomDisplay.getDisplayId()) return null;
        if (topDisplay.getDisplayId() != topId || bottomDisplay.getDisplayId() != bottomId) measure(topDisplay, bottomDisplay);
        float density = view.getResources().getDisplayMetrics().density;
        view.getLocationOnScreen(AT);
        return new float[]{
                AT[0] / density + (onTop ? 0 : (topW - bottomW) / 2f),
                AT[1] / density + (onTop ? 0 : topH + GAP_DP),
                topW, topH + GAP_DP + bottomH, topH};
    }

    /** Marks a view that drifts on the frame clock regardless of which panel hosts it. */
    static void clock(View view) {
        CLOCK.add(view);
    }

    /** Plain drift without rotation for marked views; {@code null} for any other view. */
    private static double[] clocked(View view, float vx, float vy) {
        if (!CLOCK.contains(view)) return null;
        if (ValueAnimator.areAnimatorsEnabled()) phase = AnimationUtils.currentAnimationTimeMillis() / 1000.0;
        float density = view.getResources().getDisplayMetrics().density;
        return new double[]{vx * phase * density, vy * phase * density};
    }

    private static void measure(Display topDisplay, Display bottomDisplay) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including system bars.
        topDisplay.getRealMetrics(metrics);
        topW = metrics.widthPixels / metrics.density;
        topH = metrics.heightPixels / metrics.density;
        bottomDisplay.getRealMetrics(metrics);
        bottomW = metrics.widthPixels / metrics.density;
        bottomH = metrics.heightPixels / metrics.density;
        topId = topDisplay.getDisplayId();
        bottomId = bottomDisplay.getDisplayId();
    }
}
