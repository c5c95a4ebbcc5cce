package dev.peanuts.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A focus frame drawable that stays in place when its view scrolls: it draws the wrapped frame offset by
 * the view's scroll position.
 */
public final class FocusFrame extends Drawable {
    /** The focus listener registered per view. Re-watching a view replaces its previous listener. */
    private static final Map<View, WeakReference<ViewTreeObserver.OnGlobalFocusChangeListener>> WATCHERS = new WeakHashMap<>();

    /**
     * Keeps one listener per root. The previous one is removed from the current observer while it
     * is alive. The map holds both the view and the listener weakly; the observer holds the
     * listener strongly.
     */
    public static void watch(View root, ViewTreeObserver.OnGlobalFocusChangeListener got) {
        ViewTreeObserver o = root.getViewTreeObserver();
        WeakReference<ViewTreeObserver.OnGlobalFocusChangeListener> prev = WATCHERS.put(root, new WeakReference<>(got));
        ViewTreeObserver.OnGlobalFocusChangeListener g = prev == null ? null : prev.get();
        if (g != null && o.isAlive()) o.removeOnGlobalFocusChangeListener(g);
        o.addOnGlobalFocusChangeListener(got);
    }

    /** The view whose scroll offsets the frame. */
    private final View view;
    private final Drawable frame;

    private FocusFrame(View v, Drawable d) {
        view = v;
        frame = d;
    }

    /** Wraps {@code d} for {@code v}, or null when {@code d} is null. */
    public static Drawable at(View v, Drawable d) {
        return d == null ? null : new FocusFrame(v, d);
    }

    @Override public void draw(Canvas c) {
        // Offset by the view's scroll so the frame stays at the view's visible rect.
        int dx = view.getScrollX(), dy = view.getScrollY();
        if (dx == 0 && dy == 0) { frame.draw(c); return; }
        int n = c.save();
        // With scrollY 120 the frame is drawn 120 px further down in content coordinates, which is
        // the same place on screen.
        c.translate(dx, dy);
        frame.draw(c);
        c.restoreToCount(n);
    }

    @Override protected void onBoundsChange(Rect b) {
        frame.setBounds(b);
    }

    // Forwarded to the wrapped frame.
    @Override public void setAlpha(int a) { frame.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { frame.setColorFilter(f); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Declares focus state and statefulness so the view treats it as a state drawable.
     * onStateChange returns false, reporting that its look did not change.
     */
    @Override public boolean hasFocusStateSpecified() { return true; }
    @Override public boolean isStateful() { return true; }
    @Override protected boolean onStateChange(int[] s) { return false; }
}
