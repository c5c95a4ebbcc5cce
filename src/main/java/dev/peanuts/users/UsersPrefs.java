package dev.peanuts.users;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences about who is playing, kept in their own file.
 */
public final class UsersPrefs {

    private UsersPrefs() { }

    static SharedPreferences of(Context c) {
        // A separate file, so these keys cannot clash with other preferences.
        return c.getSharedPreferences("peanuts_users", Context.MODE_PRIVATE);
    }

    /** 0 asks who is playing, 1 (the default) does not ask. */
    public static int whoMode(Context c) {
        // With no stored value the mode is 1, so no one is asked.
        return of(c).getInt("who_plays", 1);
    }

    public static void whoMode(Context c, int mode) {
        of(c).edit().putInt("who_plays", mode).apply();
    }

    /** The user last stored for a key, or null. */
    public static String last(Context c, String key) {
        // The "last_" and "always_" prefixes keep the two kinds of entry apart, even for the same
        // key.
        return of(c).getString("last_" + key, null);
    }

    public static void last(Context c, String key, String uid) {
        of(c).edit().putString("last_" + key, uid).apply();
    }

    /** The value always used for a game, or null if none is set. */
    public static String always(Context c, String game) {
        return of(c).getString("always_" + game, null);
    }

    /** Stores the value for a game; null clears it. */
    public static void always(Context c, String game, String uid) {
        SharedPreferences.Editor e = of(c).edit();
        // A null removes the entry, so the getter returns null again.
        if (uid == null) {
            e.remove("always_" + game);
        } else {
            e.putString("always_" + game, uid);
        }
        e.apply();
    }
}
