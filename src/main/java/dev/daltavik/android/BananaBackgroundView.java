/*
 * Draws a slowly drifting, tilted grid of faint banana tiles behind other views and lets a tap
 * burst one banana, which grows back later. While the view is wanted, attached, animators are
 * enabled and Backdrop.moves allows it, a Choreographer callback advances phase in seconds and
 * invalidates. onDraw and popAt both derive the grid offset from phase, or from
 * BackgroundFlow.drift when it gives one, and both use BananaGrid for cell positions and keys. The
 * popped map is shared between them: popAt records burst times and onDraw animates and prunes
 * them.
 */
package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import dev.peanuts.ui.Backdrop;
import dev.peanuts.ui.BackgroundFlow;
import dev.peanuts.ui.Crack;

import java.util.HashMap;

public final class BananaBackgroundView extends View implements Choreographer.FrameCallback
{
    /**
     * A burst plays for POP_MS, the banana stays gone until RESPAWN_MS, then grows back over
     * GROW_MS, so one pop cycle lasts 5380 ms.
     */
    private static final long POP_MS = 260;
    private static final long RESPAWN_MS = 5000;
    private static final long GROW_MS = 380;
    private static final int SHARDS = 7;
    /**
     * Phase steps need at least 15 ms between frames; on a 120 Hz display with frames about 8.3 ms
     * apart, roughly every other frame advances.
     */
    private static final long MIN_FRAME_NS = 15_000_000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Grid cell key from BananaGrid.key mapped to the uptimeMillis of its burst; onDraw drops
     * entries whose cycle has ended.
     */
    private final HashMap<Long, Long> popped = new HashMap<>();
    private final Paint shard = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * 40 in night mode, 72 otherwise; every banana and shard alpha is scaled from this value.
     */
    private final int baseAlpha;
    private Bitmap banana;
    private Runnable onPop;

    private double phase;
    private long lastNs;
    private boolean attached;
    private boolean posted;
    /**
     * posted records whether a frame callback is pending, so update never posts twice and never
     * removes one that was not posted.
     */
    private boolean wanted;

    public BananaBackgroundView(Context context)
    {
        super(context);
        density = getResources().getDisplayMetrics().density;
        baseAlpha = (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? 40
                : 72;
        paint.setAlpha(baseAlpha);
        shard.setColor(getContext().getColor(R.color.bn_banana_deep));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Only stores the wish; frames also depend on attachment, animator settings and the backdrop.
     */
    public void setRunning(boolean running)
    {
        wanted = running;
        update();
    }

    /** Frames are drawn only while wanted, attached, animations are on
     *  and the backdrop moves. */
    private boolean running()
    {
        return wanted && attached && ValueAnimator.areAnimatorsEnabled()
            && Backdrop.moves(this);
    }

    private void update()
    {
        boolean run = running();
        if( run && !posted )
        {
            // A zero lastNs makes the first frame after a restart only set the base time, so the
            // paused time is not added to phase.
            lastNs = 0;
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
        else if( !run && posted )
        {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameNs)
    {
        // Choreographer callbacks fire once, so the flag is cleared here and set again at the
        // re-post.
        posted = false;
        if( !running() )
            return;
        if( lastNs == 0 )
            lastNs = frameNs;
        long dt = frameNs - lastNs;
        // Frames closer than MIN_FRAME_NS are skipped, and one step
        // advances the phase by at most 100 ms
        if( dt >= MIN_FRAME_NS )
        {
            // A 250 ms stall is capped to 100 ms and adds 0.1 to phase; at 9 and 6 dp per second
            // the grid then moves 0.9 dp and 0.6 dp.
            phase += Math.min(dt, 100_000_000L) / 1_000_000_000.0;
            lastNs = frameNs;
            invalidate();
        }
        // Re-posted even when this frame was skipped, so the loop keeps going until running()
        // turns false.
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        attached = true;
        update();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // attached is cleared before update, so the pending callback is removed before the view
        // leaves the window.
        attached = false;
        update();
        super.onDetachedFromWindow();
    }

    private Bitmap banana()
    {
        if( banana == null )
        {
            // Built once at the tile size, e.g. 76 dp at density 2.0 gives 152 px.
            int size = Math.max(1, Math.round(density * BananaGrid.TILE_DP));
            Drawable drawable = getContext().getDrawable(
                R.drawable.ic_banana);
            banana = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(banana));
        }
        return banana;
    }

    public void setOnPop(Runnable onPop)
    {
        this.onPop = onPop;
    }

    /**
     * Bursts the banana under the touch, if any; a banana that burst
     * is not hit again until it has grown back.
     * @return true when one burst
     */
    public boolean popAt(float x, float y)
    {
        if( !Backdrop.taps(this, x, y) )
            return false;
        // The same centre as in onDraw, so a touch maps to the banana actually painted there.
        double centerX = BananaGrid.SPEED_X_DP * phase * density;
        double centerY = BananaGrid.SPEED_Y_DP * phase * density;
        double[] drift = BackgroundFlow.drift(this, BananaGrid.GRID_DEG,
            BananaGrid.SPEED_X_DP, BananaGrid.SPEED_Y_DP);
        if( drift != null )
        {
            centerX = drift[0];
            centerY = drift[1];
        }
        long hit = BananaGrid.hit(x, y, getWidth(), getHeight(),
            centerX, centerY, density);
        if( hit == BananaGrid.NONE )
            return false;
        long stamp = SystemClock.uptimeMillis();
        Long last = popped.get(hit);
        // A banana still inside its 5380 ms cycle cannot burst again.
        if( last != null && stamp - last < RESPAWN_MS + GROW_MS )
            return false;
        popped.put(hit, stamp);
        invalidate();
        // Without frame callbacks, redraw once the banana is back
        if( !running() )
            postInvalidateDelayed(RESPAWN_MS + GROW_MS);
        if( onPop != null )
            onPop.run();
        return true;
    }

    /** One banana at its centre, in rotated grid coordinates: the
     *  burst (growth, shards, fade) while its pop runs, nothing while
     *  it is gone, the pop-in with overshoot when it returns, the
     *  steady tile otherwise. */
    private void drawBanana(Canvas canvas, Bitmap bm, float half,
        Long poppedAt, long now, boolean odd)
    {
        // When Crack.draw returns true it has drawn this banana, and nothing else is drawn for it.
        if( poppedAt != null && Crack.draw(this, canvas, 2 * half,
            now - poppedAt, baseAlpha, odd ? 28 : -8) )
            return;
        float f = 1;
        float alpha = 1;
        float ease = -1;
        if( poppedAt != null )
        {
            long dropAt = now - poppedAt;
            boolean animate = ValueAnimator.areAnimatorsEnabled();
            if( dropAt < POP_MS && animate )
            {
                // At 130 ms: r 0.5, alpha 0.5, ease 0.75, scale 1.3375; scale reaches 1.45 as the
                // burst ends.
                float r = dropAt / (float)POP_MS;
                alpha = 1 - r;
                ease = 1 - alpha * alpha;
                f = 1 + 0.45f * ease;
            }
            else if( dropAt >= RESPAWN_MS && (animate || dropAt >= RESPAWN_MS
                + GROW_MS) )
            {
                float g = Math.min(1, (dropAt - RESPAWN_MS) / (float)GROW_MS);
                float u = g - 1;
                f = Math.max(0, 1 + 2.2f * u * u * u + 1.2f * u * u);
                alpha = Math.min(1, g * 2);
            }
            else
                return;
        }
        // ease is only set during the burst, so shards show only then.
        if( ease >= 0 )
        {
            // Shards fly out to 44.2 dp times ease, shrink from 3.2 dp toward 1.28 dp, and fade
            // from three times baseAlpha (capped at 255) to zero.
            float reach = 34 * density * 1.3f * ease;
            float size = 3.2f * density * (1 - 0.6f * ease);
            shard.setAlpha((int)(Math.min(255, baseAlpha * 3) * (1 - ease)));
            for( int s = 0; s < SHARDS; s++ )
            {
                // Seven shards spaced 2π/7 apart, turned by 0.4 rad.
                double theta = 2 * s * Math.PI / SHARDS + 0.4;
                canvas.drawCircle((float)Math.cos(theta) * reach,
                    (float)Math.sin(theta) * reach, size, shard);
            }
        }
        paint.setAlpha(Math.round(baseAlpha * alpha));
        canvas.save();
        canvas.rotate(odd ? 28 : -8);
        canvas.scale(f, f);
        canvas.drawBitmap(bm, -half, -half, paint);
        canvas.restore();
        // Restores the shared paint for the next banana.
        paint.setAlpha(baseAlpha);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if( Backdrop.draw(this, canvas) )
            return;
        int width = getWidth();
        int height = getHeight();
        if( width == 0 || height == 0 )
            return;
        Bitmap bm = banana();
        float dy = BananaGrid.STEP_DP * density;
        float oy = BananaGrid.ROW_DP * density;
        float half = bm.getWidth() / 2f;
        double centerX = BananaGrid.SPEED_X_DP * phase * density;
        double centerY = BananaGrid.SPEED_Y_DP * phase * density;
        double[] drift = BackgroundFlow.drift(this, BananaGrid.GRID_DEG,
            BananaGrid.SPEED_X_DP, BananaGrid.SPEED_Y_DP);
        if( drift != null )
        {
            centerX = drift[0];
            centerY = drift[1];
        }
        // Whole steps the drift has covered; taking them off the loop indices keeps the painted
        // cells over the view. Rows shift in pairs so the half-step offset of odd rows does not
        // flip.
        int extraX = (int)Math.floor(centerX / dy);
        int extraY = (int)Math.floor(centerY / (oy * 2));
        // Rotation centre: the view centre
        float originX = width / 2f;
        float originY = height / 2f;
        // Half the diagonal plus one step, so the grid still covers the corners after rotation.
        float radius = (float)Math.hypot(width, height) / 2 + dy;
        int stepsCol = (int)Math.ceil(radius / dy) + 1;
        int stepsRow = ((int)Math.ceil(radius / oy / 2) + 1) * 2;
        long now = SystemClock.uptimeMillis();
        if( !popped.isEmpty() )
            popped.values().removeIf(t -> now - t >= RESPAWN_MS
                + GROW_MS);
        canvas.save();
        canvas.rotate(BananaGrid.GRID_DEG, originX, originY);
        for( int row = -stepsRow; row <= stepsRow; row++ )
        {
            // r and c are the same indices that BananaGrid.hit returns, so keys from taps match
            // the cells drawn here.
            int r = row - extraY * 2 - 1;
            for( int col = -stepsCol; col <= stepsCol; col++ )
            {
                int c = col - extraX - 1;
                canvas.save();
                canvas.translate(originX + (float) BananaGrid.centreX(r, c, dy, centerX), originY + (float) BananaGrid.centreY(r, oy, centerY));
                // Skipping the lookup when nothing has burst avoids boxing a key for every cell.
                drawBanana(canvas, bm, half, popped.isEmpty() ? null
                    : popped.get(BananaGrid.key(r, c)), now, BananaGrid.odd(r));
                canvas.restore();
            }
        }
        canvas.restore();
    }
}
