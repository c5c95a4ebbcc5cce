/*
 * Keeps the registry of UI theme ids and maps each to a display name, a description, a style
 * resource name and a badge drawable. The selected id is read through PeanutsPrefs, resolved
 * through known, and cached in a volatile field that choose replaces. Limited themes appear only
 * once their flag is set in a separate preference file. start must run with the Application so
 * that the colour styles reach each activity's theme before it is created. Resources are looked up
 * by name at runtime, and a result of 0 means the resource is absent and that step is skipped.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dev.peanuts.PeanutsPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Themes {

    public static final String CLASSIC = "classic";
    public static final String BLACK = "black";
    public static final String AURORA = "aurora";
    public static final String CONTOURS = "contours";
    public static final String HORIZON = "horizon";
    public static final String PAPER = "paper";
    public static final String MONO = "mono";
    public static final String FROST = "frost";
    public static final String IRIDESCENT = "iridescent";
    public static final String GAMEART = "gameart";
    public static final String CUSTOM = "custom";
    public static final String WINTER = "winter";

    /**
     * The themes always offered; WINTER is kept out of this list and sits in LIMITED instead.
     */
    public static final String[] ALL = {
            CLASSIC, BLACK, AURORA, CONTOURS, HORIZON, PAPER, MONO, FROST,
            IRIDESCENT, GAMEART, CUSTOM,
    };

    static final String[] LIMITED = {WINTER};

    private Themes() { }

    /**
     * Unlocked limited themes come first, then ALL in declared order; with winter unlocked the
     * list starts "winter", "classic".
     */
    static List<String> shown(Context c) {
        List<String> out = new ArrayList<>();
        for (String t : LIMITED) if (unlocked(c, t)) out.add(t);
        out.addAll(Arrays.asList(ALL));
        return out;
    }

    /**
     * Unlock flags are kept in their own preference file, keyed by theme id, apart from the
     * selected theme.
     */
    private static SharedPreferences unlocks(Context c) {
        return c.getSharedPreferences("peanuts_unlocks", Context.MODE_PRIVATE);
    }

    static boolean unlocked(Context c, String theme) {
        return unlocks(c).getBoolean(theme, false);
    }

    static void unlock(Context c, String theme) {
        // commit writes synchronously, and its boolean result is ignored.
        unlocks(c).edit().putBoolean(theme, true).commit();
    }

    /**
     * Cached resolved theme id; it is null until current first loads it, and after that only
     * choose replaces it.
     */
    private static volatile String key;

    public static String current(Context c) {
        String k = key;
        if (k == null) {
            k = known(PeanutsPrefs.theme(c));
            // A stored winter selection without its unlock flag falls back to classic, and that
            // fallback is what gets cached.
            if (WINTER.equals(k) && !unlocked(c, k)) k = CLASSIC;
            key = k;
        }
        return k;
    }

    /**
     * known maps an unknown id to classic before it is stored. Only the application context's
     * theme is restyled here, without bars.
     */
    public static void choose(Context c, String id) {
        String k = known(id);
        PeanutsPrefs.theme(c, k);
        key = k;
        Context app = c.getApplicationContext();
        apply(app, app.getTheme(), false);
    }

    /**
     * Any id that known does not recognise, null included, reaches the default and gives
     * "Classic".
     */
    public static String name(String id) {
        switch (known(id)) {
            case BLACK: return "Black";
            case MONO: return "Monochrome";
            case FROST: return "Liquid frost";
            case AURORA: return "Aurora";
            case IRIDESCENT: return "Iridescent";
            case CONTOURS: return "Contours";
            case HORIZON: return "Horizon";
            case PAPER: return "Paper";
            case GAMEART: return "Game art";
            case CUSTOM: return "Custom";
            case WINTER: return "Winter";
            default: return "Classic";
        }
    }

    public static String line(String id) {
        switch (known(id)) {
            case BLACK: return "True black, and nothing moves.";
            case MONO: return "Only greys, from white to black. Nothing moves.";
            case FROST: return "Frosted glass, with light shapes flowing slowly behind it.";
            case AURORA: return "Northern lights moving slowly over both screens.";
            case IRIDESCENT: return "Colours that shift like a soap bubble, slowly.";
            case CONTOURS: return "The lines of a map, standing still.";
            case HORIZON: return "Sky above, hills below. Small stars drift slowly.";
            case PAPER: return "Light and calm, the same day and night.";
            case GAMEART: return "The game you are on fills both screens, softly blurred.";
            case CUSTOM: return "Your own picture or colour, with your accent.";
            case WINTER: return "Limited edition, winter 2026. Snow falls softly over both screens.";
            default: return "Peanuts drifting across both screens. Follows Android’s dark mode.";
        }
    }


    /**
     * Never returns null, so the switches on its result cannot throw on a null id; anything
     * unrecognised becomes CLASSIC.
     */
    static String known(String id) {
        if (id != null) {
            for (String t : ALL)
                if (t.equals(id)) return t;
            for (String t : LIMITED)
                if (t.equals(id)) return t;
        }
        return CLASSIC;
    }

    /**
     * The id is compared as given, not passed through known. && binds tighter than ||, so custom
     * counts as light only when CustomTheme.light says so.
     */
    public static boolean light(Context c, String id) {
        return PAPER.equals(id) || FROST.equals(id)
                || CUSTOM.equals(id) && CustomTheme.light(c);
    }

    /**
     * Gives the suffix for PeanutsColors.<suffix>: "aurora" becomes "Aurora", so
     * PeanutsColors.Aurora. GAMEART and FROST need their own cases because their display names
     * contain spaces.
     */
    static String style(String id) {
        switch (known(id)) {
            case GAMEART: return "GameArt";
            case FROST: return "Frost";
            default: return name(id);
        }
    }

    /**
     * When markOf finds no drawable (classic, or no pn_icon_<id>), the default PUi badge is
     * returned. Otherwise the view is a square of dp by dp, hidden from accessibility.
     */
    public static ImageView badge(Context c, int dp) {
        int mark = markOf(c);
        if (mark == 0) return PUi.badge(c, dp);
        ImageView v = new ImageView(c);
        v.setImageDrawable(c.getDrawable(mark));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(PUi.dp(c, dp), PUi.dp(c, dp)));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return v;
    }

    /**
     * Only the first ImageView child with a GradientDrawable background is changed: it gets the
     * theme mark and loses that background. With no such child, nothing changes.
     */
    static void markIn(ViewGroup head) {
        int mark = markOf(head.getContext());
        if (mark == 0) return;
        for (int i = 0; i < head.getChildCount(); i++) {
            View v = head.getChildAt(i);
            if (v instanceof ImageView && v.getBackground() instanceof GradientDrawable) {
                ((ImageView) v).setImageDrawable(head.getContext().getDrawable(mark));
                v.setBackground(null);
                return;
            }
        }
    }

    /**
     * For "aurora" this looks up the drawable pn_icon_aurora and gives 0 if it is absent; classic
     * skips the lookup.
     */
    private static int markOf(Context c) {
        String id = current(c);
        return CLASSIC.equals(id) ? 0 : id(c, "pn_icon_" + id, "drawable");
    }

    public static void apply(Context c) {
        apply(c, c.getTheme(), false);
    }

    /**
     * The bars style is applied only after the colours succeed, and never for classic. Applying it
     * last with force true lets it override values the colour style set.
     */
    private static void apply(Context c, Resources.Theme t, boolean bars) {
        if (t == null) return;
        String id = current(c);
        if (colours(c, t, id) && bars && !CLASSIC.equals(id)) {
            int s = id(c, light(c, id) ? "PeanutsBars.Light" : "PeanutsBars.Dark", "style");
            if (s != 0) t.applyStyle(s, true);
        }
    }

    /**
     * Returns whether anything was applied. A custom theme needs both its ground style and its
     * accent style, which carries a Light or Dark suffix. If either is missing, neither is
     * applied.
     */
    static boolean colours(Context c, Resources.Theme t, String id) {
        if (CUSTOM.equals(id)) {
            int g = id(c, "PeanutsGround." + CustomTheme.style(CustomTheme.ground(c)), "style");
            int a = id(c, "PeanutsAccent." + CustomTheme.style(CustomTheme.accent(c))
                    + (CustomTheme.light(c) ? "Light" : "Dark"), "style");
            if (g == 0 || a == 0) return false;
            t.applyStyle(g, true);
            t.applyStyle(a, true);
            return true;
        }
        int s = id(c, "PeanutsColors." + style(id), "style");
        if (s == 0) return false;
        t.applyStyle(s, true);
        return true;
    }

    @SuppressWarnings("StaticFieldLeak")
    static volatile Context app;

    /**
     * Applies the colours to the application theme, then resolves Theme.Banana once; the callback
     * captures that id for every activity.
     */
    static void start(Application a) {
        app = a;
        apply(a, a.getTheme(), false);
        int banana = id(a, "Theme.Banana", "style");
        a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // onActivityPreCreated runs before the activity's own onCreate, so the styles are in
            // its theme before any layout is inflated.
            @Override
            public void onActivityPreCreated(Activity act, Bundle b) {
                // System bars are only restyled for activities declared with Theme.Banana.
                apply(act, act.getTheme(), banana != 0 && themeOf(act) == banana);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Reads the theme declared for the activity in its manifest entry. A failed lookup, or no
     * declared theme, gives 0, which never equals a non-zero banana.
     */
    private static int themeOf(Activity a) {
        try {
            return a.getPackageManager().getActivityInfo(
                    a.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) { return 0; }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and kind exists in this package; every
     * caller above treats 0 as absent.
     */
    static int id(Context c, String name, String kind) {
        return c.getResources().getIdentifier(name, kind, c.getPackageName());
    }
}
