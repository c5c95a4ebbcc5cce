package dev.peanuts.smooth;

import android.content.Context;

import java.util.List;

/**
 * Peanuts's own UI mode: dev's plain words (on) versus player words (off).
 * Off renders player words for the panel and the frame-gen line, and
 * withholds words that only testers can act on. Default: on for builds
 * installed before, off for first installs.
 */
public final class DevView {
    public static final String NAME = "Developer view";
    private static final String FILE = "peanuts_devview";
    private static final String KEY = "on";

    private DevView() {}

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Dev view default on (null stays on). */
    public static boolean on(Context c) {
        // A null context reads as dev view on, so plain() is false for it and nothing is stored.
        if (c == null) return true;
        android.content.SharedPreferences p = prefs(c);
        if (p.contains(KEY)) return p.getBoolean(KEY, true);
        // First read decides by install history and stores it synchronously.
        boolean infer = installedBefore(c);
        // commit writes before returning, so the inferred default is fixed at first read; later
        // reads take the stored key and never look at install history again.
        p.edit().putBoolean(KEY, infer).commit();
        return infer;
    }

    public static void on(Context c, boolean on) {
        prefs(c).edit().putBoolean(KEY, on).commit();
    }

    public static boolean plain(Context c) {
        // Plain mode needs both a context and dev view off; a null context always gets dev words.
        return c != null && !on(c);
    }

    /** A release installed earlier was installed once, updated later:
     *  lastUpdateTime moves, firstInstallTime does not. Equal times infer a
     *  first install; a failed lookup counts as installed before. */
    static boolean installedBefore(Context c) {
        try {
            android.content.pm.PackageInfo pi = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            // A fresh install has equal times, so this is false and dev view starts off; any
            // update since makes it true.
            return pi.lastUpdateTime > pi.firstInstallTime;
        } catch (Exception e) { return true; }
    }

    // ── renderers at the boundary: presentation only ───────────────────────

    /** Start toast: in plain mode testers-only messages are withheld; the
     *  first remaining line wins. */
    public static String startToast(Context c, List<String> lines) {
        boolean plain = plain(c);
        // A null entry is returned as it is. Null comes back when the list is empty or every line
        // is withheld.
        for (String l : lines) if (!(plain && PlayerWords.forTesters(l))) return l;
        return null;
    }

    /** Panel lines route through here. */
    public static String panel(Context c, String l) {
        return plain(c) ? PlayerWords.panel(l) : l;
    }

    /** Frame-gen line for the row: player words when off. Null degrades to
     *  theirs. */
    public static String frameGen(Context c, String real, String theirs) {
        // A null from PlayerWords falls through to theirs, never to real.
        if (plain(c)) { String w = PlayerWords.frameGen(real); if (w != null) return w; }
        return theirs;
    }
}
