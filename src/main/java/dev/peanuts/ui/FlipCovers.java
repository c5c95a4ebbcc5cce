package dev.peanuts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Cover flights: the bounds of each tile are captured before a data change, and after the next layout a
 * drawable copy of its cover is flown in the overlay from the old bounds to the new ones while the real
 * tile is hidden.
 */
final class FlipCovers {
    private static final long DURATION_MS = 300;
    /** The most flights started in one pass. */
    private static final int MAX_TILES = 30;

    private FlipCovers() { }

    /** Before the data change: each tile's bounds in {@code ground}, keyed as in {@code porches}. */
    static Map<String, Rect> capture(FrameLayout ground, Map<String, ? extends View> porches) {
        Map<String, Rect> rects = new HashMap<>();
        // An empty map makes run() a no-op.
        if (ground == null || !Motion.on()) return rects; // motion off: nothing will fly
        for (Map.Entry<String, ? extends View> e : porches.entrySet()) {
            Rect r = boundsIn(ground, e.getValue());
            if (r != null) rects.put(e.getKey(), r);
        }
        return rects;
    }

    /** After the data change: on the next draw, fly each moved, visible tile from its captured bounds. */
    static void run(FrameLayout ground, Map<String, Rect> rects, Map<String, ? extends View> porches,
                    Map<String, Bitmap> bitmaps, float radius) {
        if (ground == null || rects == null || rects.isEmpty() || !Motion.on()) return;
        ViewTreeObserver vto = ground.getViewTreeObserver();
        // A one-shot pre-draw after the next layout, when the tiles have their new bounds.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Removed on its first pass. Returning true lets that frame draw.
                if (vto.isAlive()) vto.removeOnPreDrawListener(this);
                int flown = 0;
                // Same coordinates as boundsIn: ground's own top-left is 0,0.
                Rect screen = new Rect(0, 0, ground.getWidth(), ground.getHeight());
                for (Map.Entry<String, ? extends View> e : porches.entrySet()) {
                    Rect from = rects.get(e.getKey());
                    Rect to = boundsIn(ground, e.getValue());
                    Bitmap art = bitmaps.get(e.getKey());
                    // Skip tiles that did not move or stay entirely off screen.
                    if (from == null || to == null || art == null || from.equals(to)
                            || !Rect.intersects(from, screen) && !Rect.intersects(to, screen)) continue;
                    // The counter is checked before it grows, so at most 30 tiles fly and the 31st
                    // ends the loop.
                    if (flown++ >= MAX_TILES) break;
                    fly(ground, e.getValue(), art, from, to, radius);
                }
                return true;
            }
        });
    }

    private static void fly(ViewGroup ground, View anchor, Bitmap art, Rect from, Rect toAbs, float rPx) {
        Cover ghost = new Cover(art, rPx);
        ghost.setBounds(from);
        ground.getOverlay().add(ghost);
        // The real view is hidden for the flight and shown again when it ends.
        anchor.setAlpha(0f);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(DURATION_MS);
        a.setInterpolator(Motion.OUT);
        a.addUpdateListener(an -> {
            float f = (float) an.getAnimatedValue();
            // Each edge is interpolated on its own, so size changes too. For example, left 100 to
            // 300 at f 0.5 gives 200.
            ghost.setBounds(Math.round(from.left + (toAbs.left - from.left) * f),
                            Math.round(from.top + (toAbs.top - from.top) * f),
                            Math.round(from.right + (toAbs.right - from.right) * f),
                            Math.round(from.bottom + (toAbs.bottom - from.bottom) * f));
        });
        // End and cancel both remove the ghost and restore the tile, so a cut-short flight never
        // leaves the tile invisible.
        AnimatorListenerAdapter cleanup = new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator anim) {
                ground.getOverlay().remove(ghost);
                anchor.setAlpha(1f);
            }
            @Override public void onAnimationCancel(Animator anim) {
                ground.getOverlay().remove(ghost);
                anchor.setAlpha(1f);
            }
        };
        a.addListener(cleanup);

        // A detached tile ends its flight.
        View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override
            public void onViewDetachedFromWindow(View v) {
                a.cancel();
            }
        };
        anchor.addOnAttachStateChangeListener(detach);
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator anim) {
                anchor.removeOnAttachStateChangeListener(detach);
            }
        });
        a.start();
    }

    /**
     * A game is being opened: fly its cover from the pressed tile's window bounds to the view tagged
     * {@code peanuts.gamecover} on the page.
     */
    static void toPage(ViewGroup page, Rect from, Bitmap bitmap, float rPx) {
        if (page == null || from == null || bitmap == null || !Motion.on()) return;
        View cover = page.findViewWithTag("peanuts.gamecover");
        if (cover == null) return;
        // The page is the ground: the overlay and all bounds are relative to it.
        ViewGroup ground = page;
        cover.setAlpha(0f);
        // Show the cover anyway if no flight started in time.
        boolean[] took = {false};
        // After 700 ms the cover is shown if no flight took over by then.
        cover.postDelayed(() -> { if (!took[0]) cover.setAlpha(1f); }, 700);
        ViewTreeObserver vto = cover.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Returning true still draws this frame. The listener stays until the cover has a
                // width.
                if (cover.getWidth() == 0) return true; // not laid out yet, ask again next frame
                cover.getViewTreeObserver().removeOnPreDrawListener(this);
                Rect to = boundsIn(ground, cover);
                int[] o = new int[2];
                ground.getLocationInWindow(o);
                // A copy moved from window to page coordinates, leaving the caller's rect
                // unchanged. For example, from.left 500 with the page at window x 40 gives 40...
                // 460.
                Rect fromHere = new Rect(from);
                fromHere.offset(-o[0], -o[1]);
                took[0] = true;
                if (to == null) { cover.setAlpha(1f); return true; }
                fly(ground, cover, bitmap, fromHere, to, rPx);
                return true;
            }
        });
    }

    /** A View's bounds in window coordinates, or null if not attached or zero-width. */
    static Rect inWindow(View v) {
        if (v == null || !v.isAttachedToWindow() || v.getWidth() == 0) return null;
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    /** A View's bounds relative to {@code ground}, or null if not attached or zero-width. */
    private static Rect boundsIn(ViewGroup ground, View v) {
        if (v == null || !v.isAttachedToWindow() || v.getWidth() == 0) return null;
        int[] a = new int[2], b = new int[2];
        ground.getLocationInWindow(a);
        v.getLocationInWindow(b);
        int l = b[0] - a[0], t = b[1] - a[1];
        return new Rect(l, t, l + v.getWidth(), t + v.getHeight());
    }

    /** The cover drawn in the overlay during a flight: center-cropped to its bounds, with rounded corners. */
    private static final class Cover extends Drawable {
        private final Bitmap bitmap;
        private final float radius;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix m = new Matrix();
        private final RectF dst = new RectF();

        Cover(Bitmap bitmap, float radius) {
            this.bitmap = bitmap;
            this.radius = radius;
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // Scale to fill the bounds and center the art.
            float s = Math.max(b.width() / (float) bitmap.getWidth(), b.height() / (float) bitmap.getHeight());
            m.setScale(s, s);
            m.postTranslate(b.left + (b.width() - bitmap.getWidth() * s) / 2f,
                            b.top + (b.height() - bitmap.getHeight() * s) / 2f);
            paint.getShader().setLocalMatrix(m);
            dst.set(b);
            // Never more corner than half the shorter side.
            float r = Math.min(radius, Math.min(b.width(), b.height()) / 2f);
            c.drawRoundRect(dst, r, r, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
