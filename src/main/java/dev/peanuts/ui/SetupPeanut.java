package dev.peanuts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import dev.peanuts.setup.SetupSteps;

/**
 * The set-up's peanut. Its seam cracks open as set-up steps are done; when set-up completes it
 * swings, the shell falls away and the two kernels drop after it.
 */
final class SetupPeanut extends View {

    private final PeanutArt art = new PeanutArt();

    /** How much smaller than the view the peanut is drawn when no size is given. */
    static final float ROOM = 1.5f;

    private int disc;

    /** Where the seam is heading, and where it is drawn. */
    private float target;
    private float crackTo;

    private boolean open;

    // Timings of the ending.
    private static final float TOP_DEG = 24.5f;
    private static final long SEAM_MS = 560, DELAY_MS = 220, SWING_MS = 640, REST_MS = 60;
    private static final long FALL_MS = 620, KERNELS_LATER_MS = 260, TOP_LATER_MS = 140;
    private static final long SHELL_FALL_MS = FALL_MS;

    // How long the ending lasts without motion.
    private static final long STILL_END_MS = 900;

    private float swingAt, swingDeg, shellDrop, dropUpperValve, dropLowerValve;

    // Static so a new view picks up where the last one left off.
    private static float shownCrack;

    // When the ending started, and where the seam was then.
    private static long endStart;
    private static float endFrom;

    SetupPeanut(Context c) {
        super(c);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Starts at the last shown crack, so a recreated view does not replay the seam from
        // closed.
        crackTo = target = shownCrack;
    }

    static void reset() { shownCrack = 0f; endStart = 0L; endFrom = 0f; }

    private static boolean moves() { return Motion.on() && ValueAnimator.areAnimatorsEnabled(); }

    // Records the start of the ending once.
    private static void end(float from) {
        // 0 marks "not started". Only reset() clears it, so later calls keep the first start time
        // and seam position.
        if (endStart == 0L) { endStart = SystemClock.uptimeMillis(); endFrom = from; }
    }

    /** Time left of the ending, 0 when it has not started or is over. */
    static long endLeft() {
        return endStart == 0L ? 0L : Math.max(0L, endStart + endMs() - SystemClock.uptimeMillis());
    }

    /** The whole length of the ending. */
    static long endMs() {
        if (!moves()) return STILL_END_MS;
        // These steps sum to 1940 ms, the moment the upper kernel lands. From a half-open seam,
        // 1940 + 0.5 × 560 = 2220 ms.
        return DELAY_MS + SWING_MS + REST_MS + KERNELS_LATER_MS
                + TOP_LATER_MS + FALL_MS + (long) ((1f - endFrom) * SEAM_MS);
    }

    void disc(int sdp) {
        if (sdp != disc) { disc = sdp; invalidate(); }
    }

    /** Where the seam is: 0 closed, 1 fully cracked; {@code complete} plays the ending. */
    void to(float crack, boolean complete) {
        if (complete) {
            // Repeated completes do nothing, and the crack argument is ignored. Any non-complete
            // call reopens the way to a later ending.
            if (!open) {
                open = true;
                end(crackTo);
                shownCrack = 1f;
                if (isAttachedToWindow()) playEnd();
            }
            return;
        }
        open = false;
        shownCrack = crack;
        if (crack != target) {
            target = crack;
            if (isAttachedToWindow()) seam();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (open) playEnd();
        else if (crackTo != target) seam();
    }

    private void seam() {
        stop();
        shownCrack = target;
        // Without motion, or when closing, the seam jumps to its target.
        if (!moves() || target <= crackTo) { crackTo = target; invalidate(); return; }
        anim = ValueAnimator.ofFloat(crackTo, target);
        // The seam moves at one SEAM_MS per counted step, with a floor of 0.35 of a step. With 4
        // counted steps, a 0.25 advance takes 560 ms and a 0.05 advance takes 196 ms.
        anim.setDuration((long) (Math.max(0.35f, (target - crackTo) * SetupSteps.COUNTED.size())
                * SEAM_MS));
        anim.setStartDelay(180L);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> { crackTo = (float) a.getAnimatedValue(); invalidate(); });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (isAttachedToWindow()) Haptics.play(SetupPeanut.this, Haptics.Word.CLICK);
            }
        });
        anim.start();
    }

    private void playEnd() {
        stop();
        end(crackTo);
        shownCrack = 1f;

        long total = endMs();
        long elapsed = SystemClock.uptimeMillis() - endStart;
        if (!moves() || elapsed >= total) { at(total); return; }

        // Driven from the time already passed, so a view attached later resumes where the ending is.
        long from = elapsed;
        anim = ValueAnimator.ofFloat(from, total);
        anim.setDuration(total - from);
        anim.setInterpolator(new LinearInterpolator());
        // Already past the start of the swing on resume, so the DONE haptic is not played a second
        // time.
        boolean[] done = {from > DELAY_MS + (1f - endFrom) * SEAM_MS};
        anim.addUpdateListener(a -> {
            at((float) a.getAnimatedValue());
            // One haptic when the swing starts.
            if (swingAt > 0f && !done[0]) { done[0] = true; Haptics.play(this, Haptics.Word.DONE); }
        });
        anim.start();
    }

    /** The state of the ending at a given time into it. */
    private void at(float now) {
        if (!moves()) {
            crackTo = 1f; swingAt = 1f; swingDeg = TOP_DEG;
            shellDrop = 0f; dropLowerValve = 0f; dropUpperValve = 0f;
            invalidate();
            return;
        }
        float span = SEAM_MS * (1f - endFrom);
        float sub = now - DELAY_MS;
        // Stays within [endFrom, 1]. A seam already at 1 has no span and stays fully open.
        crackTo = span <= 0f ? 1f
                : Math.min(1f, Math.max(endFrom, endFrom + (1f - endFrom) * sub / span));

        // Ease out, so it arrives rather than stops.
        float t = sub - span;
        float g = 1f - Math.min(1f, Math.max(0f, t / SWING_MS));
        // Cubic ease-out: halfway through the swing time, the swing is at 0.875.
        swingAt = 1f - g * g * g;
        swingDeg = swingAt * TOP_DEG;

        t -= SWING_MS + REST_MS;
        shellDrop = Math.min(1f, Math.max(0f, t / SHELL_FALL_MS));
        t -= KERNELS_LATER_MS;
        dropLowerValve = Math.min(1f, Math.max(0f, t / FALL_MS));
        dropUpperValve = Math.min(1f, Math.max(0f, (t - TOP_LATER_MS) / FALL_MS));
        invalidate();
    }

    private void stop() {
        if (anim != null) {
            // Listeners go before cancel(), since cancel() fires onAnimationEnd; a cancelled seam
            // therefore gives no click.
            anim.removeAllListeners(); anim.removeAllUpdateListeners(); anim.cancel();
            anim = null;
        }
    }

    private ValueAnimator anim;

    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        // The art is drawn in a 108-unit square with its point (54, 56) at the view's centre. A
        // 300×240 view with no disc gives 160 px, a scale of about 1.48.
        float px = disc > 0 ? disc : Math.min(getWidth(), getHeight()) / ROOM;
        float local = px / 108f;
        canvas.save();
        canvas.translate(getWidth() / 2f - 54f * local,
                getHeight() / 2f - 56f * local);
        canvas.scale(local, local);
        art.draw(canvas, crackTo, swingAt, swingDeg, 0xFF, shellDrop, dropUpperValve, dropLowerValve);
        canvas.restore();
    }
}
