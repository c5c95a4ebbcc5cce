package dev.peanuts.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Loads icons by name and tints them through a theme style per Ink. */
public final class Icons {
    private Icons() {
    }

    /** Cache of resource ids by "kind/name". */
    private static final Map<String, Integer> IDS = new HashMap<>();

    /**
     * Misses are cached as 0 too, so each unknown name is looked up only once per process.
     */
    private static int id(Context c, String name, String kind) {
        String key = kind + '/' + name;
        Integer hit = IDS.get(key);
        if (hit == null) {
            hit = c.getResources().getIdentifier(name, kind, c.getPackageName());
            IDS.put(key, hit);
        }
        return hit;
    }

    private static final Map<Ink, android.content.res.Resources.Theme> THEMES = new HashMap<>();
    private static int night = -1;
    private static String theme;

    /** Returns the icon tinted for the ink, or null when the icon or its style is unknown.
     *  The theme cache is dropped when night mode or the app theme changes. */
    public static Drawable get(Context c, String name, Ink ink) {
        if (name == null) return null;
        // Resource names cannot hold '-', so "view-row" is looked up as "pi_view_row".
        int drawable = id(c, "pi_" + name.replace('-', '_'), "drawable");
        if (drawable == 0) return null;
        int mode = c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        String chosen = dev.peanuts.ui.Themes.current(c);
        // Cached themes were built from the old configuration and would keep the old tint, so all
        // of them are rebuilt.
        if (mode != night || !chosen.equals(theme)) {
            THEMES.clear();
            night = mode;
            theme = chosen;
        }
        android.content.res.Resources.Theme themed = THEMES.get(ink);
        if (themed == null) {
            int style = id(c, ink.style, "style");
            if (style == 0) return null;
            themed = c.getResources().newTheme();
            // The themed copy starts from the context's theme, and the ink style is then forced
            // over it.
            themed.setTo(c.getTheme());
            themed.applyStyle(style, true);
            THEMES.put(ink, themed);
        }
        try {
            return c.getResources().getDrawable(drawable, themed);
        } catch (Resources.NotFoundException gone) {
            return null;
        }
    }

    /** Puts the icon as the view's inset foreground and clears its text.
     *  Returns false when the icon is unknown. */
    public static boolean tile(TextView view, String name) {
        Context c = view.getContext();
        Drawable glyph = get(c, name, Ink.NORMAL);
        if (glyph == null) return false;
        // MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit width is used. Otherwise
        // the size is 36dp.
        int size = view.getLayoutParams() != null && view.getLayoutParams().width > 0
                ? view.getLayoutParams().width : PUi.dp(c, 36f);
        // For example, a 36dp tile holds a 22dp glyph with 7dp inset on each side. Tiles under
        // 32dp hold an 18dp glyph.
        int pad = Math.max(0, (size - PUi.dp(c, size >= PUi.dp(c, 32f) ? 22f : 18f)) / 2);
        view.setText("");
        view.setForeground(new android.graphics.drawable.InsetDrawable(glyph, pad));
        return true;
    }

    /** The ink vocabulary. Each constant names a theme style. */
    public enum Ink {
        NORMAL("PeanutsIcon"),
        QUIET("PeanutsIconQuiet"),
        ON_BANANA("PeanutsIconOnBanana"),
        MENU("PeanutsIconMenu");

        final String style;

        Ink(String style) {
            this.style = style;
        }
    }
}
