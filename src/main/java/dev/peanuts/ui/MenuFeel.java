package dev.peanuts.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

/** Sound, and when to buzz, in the menus. Either can be turned off on its own. */
public final class MenuFeel {
    private MenuFeel() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("peanuts_panel", Context.MODE_PRIVATE);
    }

    public static boolean haptics(Context c) {
        return prefs(c).getBoolean("menu_haptics", true);
    }

    public static boolean sounds(Context c) {
        return Sounds.on(c);
    }

    public static void haptics(Context c, boolean on) {
        prefs(c).edit().putBoolean("menu_haptics", on).apply();
        // Keeps the cached value in step at once, without waiting for refresh.
        haptics = on;
    }

    public static void sounds(Context c, boolean on) {
        Sounds.on(c, on);
    }

    /**
     * Cached so a focus move does not read the preferences. It starts true, like the preference's
     * default.
     */
    private static boolean haptics = true;

    /** Read the setting once. Call it where the setting can just have changed. */
    public static void refresh(Context c) {
        Haptics.refresh(c);
        haptics = haptics(c);
        ready = true;
    }

    private static boolean ready;

    /** Make sure the setting is read, whatever called first. */
    private static void ready(View v) {
        // With a null view nothing is read, and the default stays in force.
        if (!ready && v != null) refresh(v.getContext());
    }

    private static long lastMove;
    private static long lastOther;

    /**
     * A single focus move. Silent when it follows another move within 90 ms, or any other
     * feedback within 150 ms.
     */
    public static void move(View v) {
        ready(v);
        long now = SystemClock.uptimeMillis();
        // lastMove is updated even when silent, so a held key stays quiet while moves keep coming.
        // For example, with moves every 50 ms only the first is heard.
        boolean burst = now - lastMove < 90;
        lastMove = now;
        if (burst || now - lastOther < 150) return;
        if (haptics) Haptics.buzz(v, Haptics.Word.TICK);
        // v must not be null here, unlike the other calls.
        Sounds.play(v.getContext(), UiTones.MOVE);
    }

    /** The cursor tried to move and could not. */
    public static void edge(View v) {
        ready(v);
        if (haptics) Haptics.buzz(v, Haptics.Word.EDGE);
        if (v != null) Sounds.play(v.getContext(), UiTones.EDGE);
    }

    /** Activate, change, toggle. Takes precedence over a move that follows shortly. */
    public static void select(View v) {
        ready(v);
        lastOther = SystemClock.uptimeMillis();
        if (haptics) Haptics.buzz(v, Haptics.Word.CLICK);
        if (v != null) Sounds.play(v.getContext(), UiTones.SELECT);
    }

    /** Switching between tabs. */
    public static void tab(View v) {
        ready(v);
        lastOther = SystemClock.uptimeMillis();
        if (haptics) Haptics.buzz(v, Haptics.Word.TICK);
        if (v != null) Sounds.play(v.getContext(), UiTones.TAB);
    }

    public static void open(View v) {
        // Read the settings again each time a panel opens.
        if (v != null) refresh(v.getContext());
        // A move within 150 ms of opening a panel stays silent.
        lastOther = SystemClock.uptimeMillis();
        if (v != null) Sounds.play(v.getContext(), UiTones.OPEN);
    }

    public static void back(View v) {
        ready(v);
        // Only a tone, no buzz.
        if (v != null) Sounds.play(v.getContext(), UiTones.BACK);
    }
}
