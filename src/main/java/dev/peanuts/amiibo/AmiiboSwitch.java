package dev.peanuts.amiibo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The amiibo switch of each game, and a global one for games without their own.
 *
 * The default is off.
 */
public final class AmiiboSwitch {

    private AmiiboSwitch() {
    }

    static final String PREFS = "peanuts_amiibo";

    /** No amiibo: the game finds none, as before. */
    public static final String OFF = "No amiibo: the game finds none, as before";

    /** Your amiibo on Peanuts' stand, from the next start. */
    public static final String ON = "Your amiibo on Peanuts' stand, from the next start";

    /** The global switch. */
    static final String ALL = "all";

    /** The picture switch. */
    static final String PICTURES = "pictures";

    private static SharedPreferences prefs(Context ctx) {
        // All switches live in one preferences file shared by name.
        return ctx.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    private static String key(String tid) {
        // The "t." prefix marks game switches for picturesOn. Upper case makes case variants of a
        // TID share one key.
        return "t." + tid.toUpperCase(java.util.Locale.ROOT);
    }

    public static boolean all(Context ctx) {
        return prefs(ctx).getBoolean(ALL, false);
    }

    public static void all(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(ALL, on).apply();
    }

    /** The game's own switch, null when it was never set. */
    public static Boolean game(Context ctx, String tid) {
        if (tid == null) {
            return null;
        }
        SharedPreferences p = prefs(ctx);
        String key = key(tid);
        // contains() separates never set (null) from set to off.
        return p.contains(key) ? p.getBoolean(key, false) : null;
    }

    public static void game(Context ctx, String tid, boolean on) {
        if (tid == null) {
            return;
        }
        // apply() writes asynchronously, so a failure is not reported here.
        prefs(ctx).edit().putBoolean(key(tid), on).apply();
    }

    /** Whether pictures are on: off by default. */
    public static boolean pictures(Context ctx) {
        return prefs(ctx).getBoolean(PICTURES, false);
    }

    public static void pictures(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(PICTURES, on).apply();
    }

    /**
     * Whether pictures are on and the switch is on for all games or for at least one game.
     */
    public static boolean picturesOn(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean(PICTURES, false)) {
            return false;
        }
        if (p.getBoolean(ALL, false)) {
            return true;
        }
        // One game switched on is enough, even with the global switch off. Non-boolean values are
        // ignored.
        for (var e : p.getAll().entrySet()) {
            if (e.getKey().startsWith("t.") && Boolean.TRUE.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The switch that applies to a game: its own, else the global one. */
    public static boolean on(Context ctx, String tid) {
        Boolean own = game(ctx, tid);
        // A game's own false overrides a global true.
        return own != null ? own : all(ctx);
    }

    /**
     * Whether a game is offered the switch: its own switch was set, or it is known to ask for an
     * amiibo.
     */
    public static boolean offered(Context ctx, String tid) {
        // A game whose own switch was set to off is still offered the switch.
        return tid != null && (game(ctx, tid) != null || AmiiboStand.usesAmiibo(ctx, tid));
    }

    /** Adds PN_AMIIBO=1 when the switch is on for the game. */
    public static void env(Context ctx, String tid, List<String> out) {
        if (tid != null && on(ctx, tid)) {
            out.add("PN_AMIIBO=1");
        }
    }
}
