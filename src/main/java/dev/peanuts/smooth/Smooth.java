package dev.peanuts.smooth;

import android.content.Context;

import dev.peanuts.PeanutsPrefs;

/** Smooth Experience umbrella. Each item reads its own switch. */
public final class Smooth {
    private Smooth() {}

    public static boolean on(Context c) {
        return c != null && PeanutsPrefs.smooth(c);
    }

    /** An item hides only when the umbrella and the item's own switch are on. */
    public static boolean hides(Context c, String item) {
        // With the umbrella off nothing hides, whatever the item switches say.
        return on(c) && PeanutsPrefs.smoothItem(c, item);
    }

    /** Items switched on below the umbrella. */
    public static int picked(Context c) {
        // Counts item switches whether the umbrella is on or not.
        int n = 0;
        for (SmoothItems.Item it : SmoothItems.ALL) if (PeanutsPrefs.smoothItem(c, it.key)) n++;
        return n;
    }
}
