package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.View;

/**
 * A popped tile of the banana backdrop drawn as a peanut cracking: the seam runs down, the halves
 * part and shake off, the kernels drop. With motion off the backdrop keeps its own pop.
 */
public final class Crack {
    private static final long SEAM_MS = 300, SPLIT_MS = 250, SHAKE_MS = 450;
    /** The whole crack; well inside the time a popped tile stays gone. */
    static final long TOTAL_MS = SEAM_MS + SPLIT_MS + SHAKE_MS;
    /** Drawn on the main thread only, like the view that asks. */
    private static PeanutArt art;

    private Crack() {}

    /**
     * Draws the crack of a tile popped {@code ms} ago, centred on the canvas origin, {@code size}
     * px wide and turned by {@code deg}. True while it handles the frame (and asks for the next),
     * false once done or when motion is off.
     */
    public static boolean draw(View v, Canvas c, float size, long ms, int alpha, int deg) {
        if (ms < 0 || ms >= TOTAL_MS || !Motion.on() || !ValueAnimator.areAnimatorsEnabled()) return false;
        if (art == null) art = new PeanutArt();
        float strain = part(ms, 0, SEAM_MS);
        float split = part(ms, SEAM_MS, SPLIT_MS);
        float shake = part(ms, SEAM_MS + SPLIT_MS, SHAKE_MS);
        // The kernels start to fall as the halves shake off, the lower one a little later.
        float k1 = part(ms, SEAM_MS + SPLIT_MS - 50, SHAKE_MS);
        float k2 = part(ms, SEAM_MS + SPLIT_MS + 50, SHAKE_MS);
        float s = size / 108f;
        c.save();
        c.rotate(deg);
        c.scale(s, s);
        c.translate(-54f, -55f);
        art.draw(c, strain, split, 14f * split, alpha, shake, k1, k2);
        c.restore();
        v.postInvalidateOnAnimation();
        return true;
    }

    /** 0..1 through the stretch of {@code len} ms that starts at {@code from}. */
    private static float part(long ms, long from, long len) {
        return Math.max(0f, Math.min(1f, (ms - from) / (float) len));
    }
}
