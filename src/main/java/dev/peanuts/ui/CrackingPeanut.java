package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The peanut cracking once when attached: the seam opens, then the
 * peanut swings to its resting tilt. With animations off it starts
 * settled, as {@link CrackedPeanut} draws it.
 */
public final class CrackingPeanut extends View {

    private final PeanutArt art = new PeanutArt();
    private float crackT;
    private float swing;
    private float deg;
    private ValueAnimator anim;

    private static final long SWING_MS = 640L;
    /** The seam opens first; the swing follows. */
    private static final long SEAM_MS = 520L;

    public CrackingPeanut(Context c) {
        super(c);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without motion, the final frame is set at once, at the same 24.5 tilt that CrackedPeanut
        // rests at.
        if (!Motion.on() || !ValueAnimator.areAnimatorsEnabled()) {
            crackT = 1f;
            swing = 1f;
            deg = 24.5f;
            return;
        }
        // 1160 ms in all; t below is the elapsed time in milliseconds.
        final long total = SEAM_MS + SWING_MS;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(total);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue() * total;
            // The seam opens over the first SEAM_MS.
            crackT = Math.min(1f, t / SEAM_MS);
            // Ease-out cubic: quick at first, settling home.
            float p = 1f - Math.max(0f, (t - SEAM_MS) / (float) SWING_MS);
            // While t is within the seam, p stays 1 and swing stays 0. Example: t = 840 gives p =
            // 0.5, swing 0.875 and deg about 21.4.
            swing = 1f - p * p * p;
            deg = swing * 24.5f;
            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) {
            // The animator runs only once. Attaching again after this replays the crack from the
            // start.
            anim.cancel();
            anim = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = Math.min(getWidth(), getHeight()) / 108f;
        canvas.save();
        canvas.translate(getWidth() / 2f - 54f * s,
                getHeight() / 2f - 56f * s);
        canvas.scale(s, s);
        art.draw(canvas, crackT, swing, deg, 255);
        canvas.restore();
    }
}
