/*
 * Shows a start screen for a game: a square tile holding the game's first letter or icon, a ring
 * around it, the game name, a status line and a small sweep bar. The pulsing ring and the moving
 * sweep are driven by Choreographer frame callbacks. setAnimating posts a callback only when
 * animating, not quiet, Motion.on() and attached to a window, and doFrame re-posts itself each
 * frame. The posted flag records whether a callback is pending, so it is never posted twice and
 * can be removed on detach. When motion is off, the ring holds a fixed alpha and the sweep is
 * parked at its centre.
 */
package dev.peanuts.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.R;

import java.util.Locale;

public final class StartView extends FrameLayout implements Choreographer.FrameCallback {

    private static final PathInterpolator EASE = new PathInterpolator(0.45f, 0f, 0.55f, 1f);

    private final View ring;
    private final TextView tile;
    private final LinearLayout info;
    private final TextView name;
    private final TextView status;
    private final Sweep sweep;

    private boolean quiet;
    private boolean animating;
    private boolean posted;

    public StartView(Context context) {
        super(context);

        Configuration cfg = context.getResources().getConfiguration();
        int screenW = cfg.screenWidthDp;
        int screenH = cfg.screenHeightDp;
        // A wide layout needs at least 600dp of width and a width of at least 1.25 times the
        // height: 800x600 gives 800 >= 750 and is wide, while 600x600 is not.
        boolean wide = screenW >= 600 && screenW >= screenH * 1.25f;
        boolean tall = screenH >= 340;

        int pad = PUi.dp(context, wide ? 24 : 16);
        // On screens at least 340dp tall, 56dp of extra bottom padding lifts the centred content
        // above the lower edge.
        setPadding(pad, pad, pad, pad + (tall ? PUi.dp(context, 56) : 0));
        setClipChildren(false);
        setClipToPadding(false);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setClipChildren(false);

        // tileW is a dp count, converted later by PUi.dp. Wide with height 480 gives 192, kept
        // within 140..300; narrow with a 360dp short side gives round(129.6) = 130, kept within
        // 96..200.
        int base = wide ? Math.round(screenH * 0.40f) : Math.round(Math.min(screenW, screenH) * 0.36f);
        int tileW = clamp(base, wide ? 140 : 96, wide ? 300 : 200);
        int pill = PUi.dp(context, 7);

        FrameLayout art = new FrameLayout(context);
        art.setClipChildren(false);
        ring = new View(context);
        ring.setBackground(
                PUi.round(0, PUi.dp(context, 16) + pill, PUi.col(context, R.color.bn_banana), PUi.dp(context, 2)));
        ring.setAlpha(0f);
        // The ring is the tile size plus pill on each side, so it surrounds the tile with a 7dp
        // gap.
        art.addView(ring, new FrameLayout.LayoutParams(PUi.dp(context, tileW) + pill * 2,
                PUi.dp(context, tileW) + pill * 2, Gravity.CENTER));
        tile = PUi.tile(context, "?", tileW);
        art.addView(tile, new FrameLayout.LayoutParams(PUi.dp(context, tileW), PUi.dp(context, tileW), Gravity.CENTER));
        // Runs after both views exist because, for any theme but classic, it replaces the ring
        // background and clips the tile to an oval.
        ThemeRing.apply(ring, tile);
        view.addView(art, PUi.wrap());

        info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);

        name = PUi.text(context, "", wide ? 26 : 22, R.color.bn_text, 800);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name, PUi.wrap());

        status = PUi.text(context, "", 14, R.color.bn_text_2, 600);
        status.setGravity(Gravity.CENTER);
        // A polite live region lets accessibility services announce each new status text.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        PUi.add(info, status, 6, PUi.wrap());

        sweep = new Sweep(context);
        PUi.add(info, sweep, 14, new LinearLayout.LayoutParams(PUi.dp(context, 128), PUi.dp(context, 4)));
        PUi.add(view, info, 20, PUi.wrap());

        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    TextView tile() {
        return tile;
    }

    View info() {
        return info;
    }

    public void bind(String game, Bitmap icon) {
        name.setText(game);
        String game2 = game == null ? "" : game.trim();
        // Shows the first code point of the trimmed name, uppercased with Locale.ROOT;
        // offsetByCodePoints keeps a surrogate pair whole. A null or blank name gives "?", and "
        // zelda " gives "Z".
        tile.setText(game2.isEmpty() ? "?" : game2.substring(0, game2.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        // Clears any earlier icon first, so binding without an icon falls back to the letter.
        PUi.tileIcon(tile, null);
        if (icon != null) PUi.tileIcon(tile, icon);
    }

    public void icon(Bitmap icon) {
        if (icon != null) Motion.cover(tile, icon);
    }

    public void status(CharSequence text) {
        status.setText(text);
    }

    /**
     * GONE collapses the sweep's space in the info column. Re-running setAnimating with the stored
     * flag starts or stops frame callbacks to match the new quiet state.
     */
    public void quiet(boolean quiet) {
        this.quiet = quiet;
        sweep.setVisibility(quiet ? View.GONE : View.VISIBLE);
        ring.setAlpha(0f);
        setAnimating(animating);
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        boolean motion = animating && !quiet && Motion.on() && isAttachedToWindow();
        if (motion && !posted) {
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        } else if (!motion && posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
        // Without motion the ring stays at a steady 0.6 while nominally animating, and is hidden
        // when quiet or stopped.
        if (!motion) {
            ring.setAlpha(animating && !quiet ? 0.6f : 0f);
            sweep.at(0.5f);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A delivered callback is used up, so the flag is cleared before deciding whether to post
        // again.
        posted = false;
        if (!animating || quiet) return;
        long now = SystemClock.uptimeMillis();
        // Ring alpha swings between 0.3 and 0.85. The 1300ms and 1100ms periods differ, so the
        // ring and the sweep drift in and out of phase.
        ring.setAlpha(0.3f + EASE.getInterpolation(pingPong(now, 1300)) * 0.55f);
        sweep.at(EASE.getInterpolation(pingPong(now, 1100)));
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isAttachedToWindow was false for any earlier setAnimating call, so the stored state is
        // applied again now.
        setAnimating(animating);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animating flag is kept, so reattaching resumes the animation.
        if (posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Triangle wave from 0 to 1 and back over 2*period: t=1950 with period 1300 gives 1950/1300 =
     * 1.5, folded to 0.5.
     */
    private static float pingPong(long t, long period) {
        float f = (t % (2 * period)) / (float) period;
        return f <= 1f ? f : 2f - f;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Draws a pill track with a bright band 32% of its width; t from 0 to 1 moves the band from
     * the left end to the right end. For w=128px the band is 40.96px, and t=0.5 puts it at
     * x=43.52, centred.
     */
    private static final class Sweep extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float t = 0.5f;

        Sweep(Context context) {
            super(context);
            track.setColor(PUi.col(context, R.color.bn_tint));
            light.setColor(PUi.col(context, R.color.bn_banana));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Redraws only when the position actually changes.
         */
        void at(float t) {
            if (t != this.t) {
                this.t = t;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float band = w * 0.32f;
            float x = t * (w - band);
            r.set(0, 0, w, h);
            canvas.drawRoundRect(r, h / 2, h / 2, track);
            r.set(x, 0, x + band, h);
            canvas.drawRoundRect(r, h / 2, h / 2, light);
        }
    }
}
