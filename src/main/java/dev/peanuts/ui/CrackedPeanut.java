package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The cracked peanut at rest, rocking gently. It stays still with
 * animations off.
 */
final class CrackedPeanut extends View {

    private static final long BREATH_MS = 6000L;

    private final PeanutArt art = new PeanutArt();
    private float deg = 24.5f;
    private ValueAnimator anim;

    CrackedPeanut(Context c) {
        super(c);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Decorative: kept out of accessibility.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rocks only when both the app's motion setting and the system animator scale allow it;
        // otherwise deg stays at the 24.5 rest.
        if (Motion.on() && ValueAnimator.areAnimatorsEnabled()) {
            // One full sine period per 6 s cycle, so each repeat joins the last without a jump.
            // deg swings between 22 and 27, starting and ending at the 24.5 rest.
            anim = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
            anim.setDuration(BREATH_MS);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> {
                float t = (float) a.getAnimatedValue();
                // Rocks 2.5 degrees either side of the resting tilt.
                deg = 24.5f - (float) Math.sin(t) * 2.5f;
                invalidate();
            });
            anim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) {
            // Cancelled on detach so the endless animator stops redrawing a detached view;
            // attaching again starts a new one.
            anim.cancel();
            anim = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The art is drawn in a 108-unit box scaled to the shorter side: a 216 × 300 view gives s
        // = 2.
        float s = Math.min(getWidth(), getHeight()) / 108f;
        canvas.save();
        canvas.translate(getWidth() / 2f - 54f * s,
                getHeight() / 2f - 56f * s);
        canvas.scale(s, s);
        art.draw(canvas, 1f, 1f, deg, 255);
        canvas.restore();
    }
}
