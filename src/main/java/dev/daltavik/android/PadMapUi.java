package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;

/**
 * A game's button mapping: which controller button presses which Switch button. The map is
 * DM_PAD_MAP's "ANDROID_KEY=SWITCH_BUTTON" list; empty maps by position, as on the console.
 */
final class PadMapUi {
    /** The maps offered, parallel to NAMES. */
    static final String[] MAPS = {"", Prefs.PEANUTS_PAD_MAP, "BUTTON_A=A,BUTTON_B=B"};
    static final String[] NAMES = {
            "By position, as on the console",
            "By the letters on the controller",
            "A and B by letter, X and Y by position"};

    private PadMapUi() {}

    /** The name of a map; one of someone's own making is "Custom". */
    static String name(String map) {
        for (int i = 0; i < MAPS.length; i++)
            if (MAPS[i].equals(map)) return NAMES[i];
        return "Custom (" + map + ")";
    }

    /** The row's value: the game's own map, or the one of Settings. */
    static String label(Context c, String titleId) {
        String map = Prefs.padMap(c, titleId);
        return Prefs.ownPadMap(c, titleId) ? name(map) : "As in Settings (" + name(map) + ")";
    }

    /** Picks the game's map; Default removes its own. Runs done after a pick. */
    static void forGame(Activity a, Game g, Runnable done) {
        if (g == null) return;
        String[] items = new String[MAPS.length + 1];
        items[0] = "Default (Settings: " + name(Prefs.padMap(a)) + ")";
        System.arraycopy(NAMES, 0, items, 1, NAMES.length);
        int now = 0;
        if (Prefs.ownPadMap(a, g.titleId))
            for (int i = 0; i < MAPS.length; i++)
                if (MAPS[i].equals(Prefs.padMap(a, g.titleId))) now = i + 1;
        new PadFocus.Builder(a)
                .setTitle("Button mapping \u00b7 " + g.name)
                .setSingleChoiceItems(items, now, (d, w) -> {
                    Prefs.padMap(a, g.titleId, w == 0 ? null : MAPS[w - 1]);
                    d.dismiss();
                    done.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
