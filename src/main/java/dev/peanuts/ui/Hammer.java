/*
 * Animates an icon of a striking hammer over an anvil, drawn from fixed paths in a 24-unit square
 * scaled to the bounds. A looping ValueAnimator feeds a 0..1 phase into draw, where angle gives
 * the striker's rotation about the handle end, give gives a short downward jolt, and the sparks
 * fly and fade after impact. still freezes one fixed frame and stops the clock; start refuses to
 * run while still is set.
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

/**
 * The mark as motion: raise, hold, fall, and then the mark gives and four
 * sparks fly out along their rays.
 */
final class Hammer extends Drawable implements Animatable {

    /** The pivot, in the 24dp mark space: the handle's end. */
    private static final float PIVOT_X = 3.5f;
    private static final float PIVOT_Y = 12f;
    /**
     * One full loop of the phase, repeated indefinitely while running.
     */
    private static final long STRIKE_MS = 1900;

    /**
     * The sparks: {x, y, dx, dy, distance, endAt} in the 24dp mark space; each
     * flies along its ray and fades out by endAt.
     */
    private static final float[][] SPARKS = {
            {18.5f, 15.9f, 0.62f, -0.78f, 4.6f, 0.90f},
            {19.0f, 16.6f, 0.96f, -0.28f, 4.4f, 0.88f},
            {11.3f, 15.9f, -0.55f, -0.83f, 4.7f, 0.89f},
            {10.8f, 16.6f, -0.95f, -0.30f, 4.2f, 0.87f},
    };

    /** The striker's timeline easings. */
    private static final Interpolator LIFT = new PathInterpolator(0.45f, 0, 0.55f, 1);
    private static final Interpolator HOLD = new PathInterpolator(0f, 0, .58f, 1);
    private static final Interpolator FALL = new PathInterpolator(.75f, 0, 1, .45f);
    private static final Interpolator SETTLE = new PathInterpolator(.25f, .1f, .25f, 1);

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path anvil = new Path();
    private final Path handle = new Path();
    private final Path head = new Path();

    /**
     * clock is non-null only between start and stop; phase is the last animated value; still
     * overrides both in draw.
     */
    private ValueAnimator clock;
    private float phase;
    private boolean still;

    /**
     * Both paints are round-capped strokes in the given colour; the sparks get a thinner line.
     */
    Hammer(int color) {
        for (Paint p : new Paint[] {ink, spark}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(color);
        }
        ink.setStrokeWidth(1.75f);
        spark.setStrokeWidth(1.35f);
        anvil.moveTo(11, 17.25f);
        anvil.lineTo(21.5f, 17.25f);
        anvil.lineTo(20, 20.75f);
        anvil.lineTo(12.5f, 20.75f);
        anvil.close();
        handle.moveTo(3.5f, 12);
        handle.lineTo(12.3f, 12);
        head.moveTo(13, 8.4f);
        head.lineTo(16.6f, 8.4f);
        head.lineTo(17.7f, 16.4f);
        head.lineTo(11.9f, 16.4f);
        head.close();
    }

    /** Shows a still frame instead of animating. */
    void still(boolean still) {
        this.still = still;
        if (still) {
            stop();
        }
        invalidateSelf();
    }

    /** The striker's rotation in degrees at a point of the loop. */
    static float angle(float t) {
        // Rest until 0.24, lift to -36 degrees by 0.58, creep on to -39 by 0.66, then fall back to
        // 0 by 0.75, and rest for the remainder of the loop.
        if (t < 0.24f) {
            return 0;
        }
        if (t < 0.58f) {
            return -36 * LIFT.getInterpolation((t - 0.24f) / 0.34f);
        }
        if (t < 0.66f) {
            return -36 - 3 * HOLD.getInterpolation((t - 0.58f) / 0.08f);
        }
        if (t < 0.75f) {
            return -39 + 39 * FALL.getInterpolation((t - 0.66f) / 0.09f);
        }
        return 0;
    }

    /** The mark's downward give, in mark units, right after the strike. */
    static float give(float t) {
        // Drops linearly to 0.7 units between 0.745 and 0.760, then eases back to zero by 0.820;
        // zero outside that window.
        if (t < 0.745f || t >= 0.820f) {
            return 0;
        }
        if (t < 0.760f) {
            return 0.7f * (t - 0.745f) / 0.015f;
        }
        return 0.7f * (1 - SETTLE.getInterpolation((t - 0.760f) / 0.060f));
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = getBounds().height();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The still frame uses 0.80 only for the sparks; rotation and give are forced to zero, so
        // it shows the hammer down with sparks out.
        float t = still ? 0.80f : phase;
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Scales each axis separately, so bounds that are not square stretch the mark.
        canvas.scale(w / 24f, h / 24f);
        canvas.translate(0, still ? 0 : give(t));
        canvas.drawPath(anvil, ink);
        int inner = canvas.save();
        canvas.rotate(still ? 0 : angle(t), PIVOT_X, PIVOT_Y);
        canvas.drawPath(handle, ink);
        canvas.drawPath(head, ink);
        canvas.restoreToCount(inner);
        // Sparks start just before the give peaks, and each one is skipped once t reaches its own
        // end time.
        if (t >= 0.749f) {
            for (float[] p : SPARKS) {
                if (t >= p[5]) {
                    continue;
                }
                // Between 0.749 and 0.755 a spark fades in in place; afterwards span runs 0..1
                // toward its end time, pushing it out and fading it. For the first spark at
                // t=0.8275, span is 0.5, so life is 0.5, it has travelled 2.3 units and its length
                // is 1.5.
                float span = Math.max(0f, (t - 0.755f) / (p[5] - 0.755f));
                float life = t < 0.755f ? (t - 0.749f) / .006f : 1 - span;
                float distance = still ? 1.6f : p[4] * span;
                float length = 2 * (1 - span * 0.5f);
                float fromX = p[0] + p[2] * distance;
                float fromY = p[1] + p[3] * distance;
                // Spark alpha is multiplied by the ink alpha, so the drawable's alpha also dims
                // the sparks even though setAlpha sets only ink.
                spark.setAlpha(Math.round(Math.max(0f, Math.min(1f, life)) * 255f * ink.getAlpha() / 255f));
                canvas.drawLine(fromX, fromY, fromX + p[2] * length, fromY + p[3] * length, spark);
            }
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void start() {
        // A second start while running keeps the existing clock instead of restarting the loop.
        if (still || (clock != null && clock.isRunning())) {
            return;
        }
        clock = ValueAnimator.ofFloat(0, 1);
        clock.setDuration(STRIKE_MS);
        clock.setRepeatCount(ValueAnimator.INFINITE);
        clock.setInterpolator(new LinearInterpolator());
        clock.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        clock.start();
    }

    @Override
    public void stop() {
        if (clock != null) {
            clock.cancel();
            clock = null;
        }
        // Resetting the phase makes the next non-still draw show the rest pose.
        phase = 0;
    }

    @Override
    public boolean isRunning() {
        return clock != null && clock.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != ink.getAlpha()) {
            ink.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        ink.setColorFilter(filter);
        spark.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // No intrinsic size, so the mark always fills whatever bounds it is given.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }
}
