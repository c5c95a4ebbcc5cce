/*
 * Holds the shared palette, animation timings and easing curves. Its helpers convert dp to pixels,
 * build rounded and focus-ring backgrounds, load icons styled by a named theme, and keep a global
 * focus listener registered across window attach and detach. Resource ids and icon themes are
 * looked up by name at runtime and cached in static maps, so each name is resolved through
 * Resources once per process.
 */
package dev.peanuts.ingame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import java.util.HashMap;
import java.util.Map;

public final class Look {
    /**
     * Each value names a style resource, found by name at runtime, that icon() applies on top of
     * the context theme when loading an icon.
     */
    public enum Ink {
        REST("PeanutsSolidRest"),
        SELECTED("PeanutsSolidSelected"),
        MENU("PeanutsSolidMenu");

        final String style;

        Ink(String style) {
            this.style = style;
        }
    }
    public static final int YELLOW = 0xFFFFD54F;
    public static final int PEANUT = 0xFF4A3920;
    public static final int ON_YELLOW = 0xFF2A1D0C;
    public static final int SCRIM = 0x66000000;
    public static final int SHEET = 0xF5202124;
    public static final int RAIL = 0xFF151618;
    public static final int RAIL_EDGE = 0xFF2A2B2E;
    public static final int TEXT = 0xFFE8EAED;
    public static final int QUIET = 0xFFB0B3B8;
    public static final int TAN = 0xFFCDB48C;
    public static final int HAIRLINE = 0xFF3A3B3E;
    public static final int CHIP = 0xFF3A3B3E;
    public static final int ROW = 0xFF2D2E31;
    public static final int BAD = 0xFFFF9670;
    public static final int UP_MS = 280;
    public static final int DOWN_MS = 220;
    public static final int OPEN_MS = 240;
    public static final int CLOSE_MS = 180;
    public static final int BLOCK_MS = 160;
    public static final int TAB_OUT_MS = 60;
    public static final int TAB_IN_MS = 100;
    /**
     * Cubic Bézier easing curves given as the two control points (x1, y1, x2, y2).
     */
    public static final Interpolator OUT = new PathInterpolator(0.2f, 0f, 0f, 1f);
    public static final Interpolator IN = new PathInterpolator(0.3f, 0f, 1f, 1f);

    private static final Map<String, Integer> IDS = new HashMap<>();
    private static final Map<Ink, Resources.Theme> THEMES = new HashMap<>();

    private Look() {
    }

    // Resource ids looked up by name, cached per "type/name".
    private static int id(Context c, String name, String type) {
        String key = type + "/" + name;
        Integer v = IDS.get(key);
        // getIdentifier returns 0 for an unknown name, and that 0 is cached too, so a missing
        // resource is not searched for again.
        if (v == null) {
            v = c.getResources().getIdentifier(name, type, c.getPackageName());
            IDS.put(key, v);
        }
        return v;
    }

    /**
     * Maps an icon name to a drawable named "pis_" plus the name with hyphens turned into
     * underscores, so "skip-next" becomes "pis_skip_next". The drawable is loaded with the theme
     * for the given Ink. Returns null when the drawable or the style does not exist, or the
     * drawable cannot be loaded.
     */
    public static Drawable icon(Context c, String name, Ink ink) {
        int drawable = id(c, "pis_" + name.replace('-', '_'), "drawable");
        if (drawable == 0) return null;
        Resources.Theme theme = THEMES.get(ink);
        // One theme per Ink is built on first use from that call's context theme plus the Ink
        // style. It is then reused for every later call, whatever context that call passes.
        if (theme == null) {
            int style = id(c, ink.style, "style");
            if (style == 0) return null;
            Resources r = c.getResources();
            theme = r.newTheme();
            theme.setTo(c.getTheme());
            theme.applyStyle(style, true);
            THEMES.put(ink, theme);
        }
        try {
            // mutate() gives the caller a drawable it can tint or resize without affecting other
            // copies of the same resource.
            return c.getResources().getDrawable(drawable, theme).mutate();
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Rounds to the nearest pixel: 44dp at density 2.75 gives 121px.
     */
    public static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is used as given, in pixels; the callers shown pass values already converted with
     * dp().
     */
    public static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(color);
        out.setCornerRadius(radiusDp);
        return out;
    }

    /**
     * Unlike round(), this converts the radius from dp itself; the ring is a 2.5dp YELLOW stroke
     * around a translucent fill.
     */
    public static GradientDrawable focus(Context c, float radiusDp) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(0x26FFD54F);
        out.setStroke(Math.round(2.5f * c.getResources().getDisplayMetrics().density), YELLOW);
        out.setCornerRadius(radiusDp * c.getResources().getDisplayMetrics().density);
        return out;
    }

    /**
     * Registers the listener now and again on each attach, because the observer a view returns
     * before it is attached can differ from the window's. Removing before adding keeps a single
     * registration, and detaching removes the listener so it does not stay on the old window's
     * observer.
     */
    public static void focusListener(View v, ViewTreeObserver.OnGlobalFocusChangeListener l) {
        ViewTreeObserver observer = v.getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(l);
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                ViewTreeObserver current = view.getViewTreeObserver();
                current.removeOnGlobalFocusChangeListener(l);
                current.addOnGlobalFocusChangeListener(l);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnGlobalFocusChangeListener(l);
            }
        });
    }
}
