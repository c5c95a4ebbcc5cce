package dev.daltavik.android;

import android.content.Context;

import java.util.List;

/** Resolution scale: the game's picture at 0.5x-2x, globally or per title,
 *  handed over as DM_RES_SCALE. A title whose profile has its own render
 *  config does not show or send it. */
final class ResScale {
    /** the small explanation under every row */
    static final String NOTE = "The size the game's picture is drawn at. Above"
            + " 1x is sharper and heavier, below 1x is lighter. From the next"
            + " start.";

    /** Stored as quarters, never a float, so 0.75 stays exact. */
    static final String KEY = "res_scale";
    /**
     * VALUE, QUARTERS, NAMES and SHORT are parallel by index. Change all four together.
     */
    private static final String[] VALUE = {"0.5", "0.75", "1", "1.25", "1.5", "2"};
    /** the steps in quarters: 0.5x = 2/4, 2x = 8/4 */
    private static final int[] QUARTERS = {2, 3, 4, 5, 6, 8};
    static final int ONE = 4; // 1.0x
    private static final String[] NAMES = {
        "0.5x", "0.75x", "1x (the game's own)", "1.25x", "1.5x", "2x"
    };
    private static final String[] SHORT = {"0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"};

    private ResScale() {}

    private static int index(int quarters) {
        for (int i = 0; i < QUARTERS.length; i++) {
            if (QUARTERS[i] == quarters) return i;
        }
        // An unknown stored value, such as 7 quarters, falls back to 1x. This holds only while
        // QUARTERS[2] is 4.
        return 2; // the index of 1x
    }

    /** true for the titles that own this setting themselves. */
    static boolean hidden(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.renderCfg();
    }

    static int global(Context context) {
        return QUARTERS[index(Prefs.of(context).getInt(KEY, ONE))];
    }

    /** 1x is stored as no value at all. */
    static void global(Context context, int quarters) {
        // Removing the key means getInt falls back to ONE, and no stray 1x entry is left behind.
        if (quarters == ONE) {
            Prefs.of(context).edit().remove(KEY).commit();
            return;
        }
        Prefs.of(context).edit().putInt(KEY, quarters).commit();
    }

    static boolean own(Context context, String titleId) {
        // A title counts as having its own value whenever its key exists, even if that value
        // equals the global.
        return Prefs.of(context).contains(Prefs.gameKey(KEY, titleId));
    }

    /** The game's own quarters, or the global default while none is set. */
    static int quarters(Context context, String titleId) {
        // The global is the fallback, so a title with no value of its own follows later changes to
        // the global.
        return QUARTERS[index(Prefs.of(context).getInt(Prefs.gameKey(KEY, titleId), global(context)))];
    }

    /** null drops the game's own and falls back to the global. */
    static void set(Context context, String titleId, Integer scale) {
        if (scale == null) {
            Prefs.of(context).edit().remove(Prefs.gameKey(KEY, titleId)).commit();
        } else {
            Prefs.of(context).edit().putInt(Prefs.gameKey(KEY, titleId), (int) scale).commit();
        }
    }

    /** Adds DM_RES_SCALE unless the title is hidden or the scale is 1x. */
    static void env(Context context, String titleId, List<String> env) {
        if (hidden(titleId)) return;
        int quarters = quarters(context, titleId);
        // Example: 3 quarters adds "DM_RES_SCALE=0.75".
        if (quarters != ONE) env.add("DM_RES_SCALE=" + VALUE[index(quarters)]);
    }

    /** The game's row; null for a hidden title. */
    static Ui.Setting row(MainActivity activity, Game game, Runnable afterChange) {
        String titleId = game.titleId;
        if (hidden(titleId)) return null;
        return new Ui.Setting(activity, "🔍", "Resolution scale", v -> {
            String[] items = new String[NAMES.length + 1];
            // Item 0 is the global default, so every scale sits one place lower: the checked index
            // is index + 1, and which - 1 maps back.
            items[0] = "Default (Settings: " + SHORT[index(global(activity))] + ")";
            System.arraycopy(NAMES, 0, items, 1, NAMES.length);
            new PadFocus.Builder(activity).setTitle("Resolution scale · " + game.name)
                    .setSingleChoiceItems(items, own(activity, titleId) ? index(quarters(activity, titleId)) + 1 : 0,
                            (dialog, which) -> {
                                set(activity, titleId, which == 0 ? null : QUARTERS[which - 1]);
                                dialog.dismiss();
                                afterChange.run();
                            })
                    .setNegativeButton("Cancel", null).show();
        }).value(SHORT[index(quarters(activity, titleId))] + (own(activity, titleId) ? "" : " (default)")).chevron(activity).note(NOTE);
    }

    /** The global default's row on the settings screen. */
    static Ui.Setting defaultRow(MainActivity activity) {
        // The one-element array lets the click handler reach the Setting it is being built into.
        Ui.Setting[] holder = new Ui.Setting[1];
        holder[0] = new Ui.Setting(activity, "🔍", "Resolution scale", v ->
                new PadFocus.Builder(activity).setTitle("Resolution scale")
                        .setSingleChoiceItems(NAMES, index(global(activity)), (dialog, which) -> {
                            global(activity, QUARTERS[which]);
                            // The label is read back from what was stored, so 1x shows even though
                            // it was saved as a removed key.
                            holder[0].value(NAMES[index(global(activity))]);
                            dialog.dismiss();
                        }).setNegativeButton("Cancel", null).show()).chevron(activity);
        return holder[0].value(NAMES[index(global(activity))]).note(NOTE);
    }
}
