/*
 * Holds the fixed list of Smooth Experience items, each a key, a title and a one-line description,
 * with lookup by key and the umbrella row's summary wording. The list cannot be changed at run
 * time, so its size is the total that rowLine counts picked parts against.
 */
package dev.peanuts.smooth;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What Smooth Experience decides, one entry each: key, title and line. */
public final class SmoothItems {
    private SmoothItems() {}

    public static final String NAME = "Smooth Experience";

    public static final class Item {
        public final String key, title, line;
        Item(String key, String title, String line) {
            this.key = key; this.title = title; this.line = line;
        }
    }

    /**
     * The keys are what of compares against; they need to stay distinct, since of returns the
     * first item whose key matches.
     */
    public static final String START_LOG = "start_log", WARM = "warm", SKIP = "skip";

    public static final List<Item> ALL = Collections.unmodifiableList(Arrays.asList(
        new Item(START_LOG, "Start screen",
                "The game's cover and a peanut instead of log lines, until the game shows."),
        new Item(WARM, "Preparing graphics notice",
                "No notice while the game makes graphics in the background. On a first run parts of the picture may be missing for a moment."),
        new Item(SKIP, "Graphics driver notice",
                "No notice when the graphics driver left out parts of the picture.")
    ));

    /**
     * This is a linear scan over three items, and it returns null for an unknown key; a null key
     * also gives null, because String.equals is false for null.
     */
    public static Item of(String key) {
        for (Item it : ALL) if (it.key.equals(key)) return it;
        return null;
    }

    /** The umbrella row's own words, per count of picked parts. */
    public static String rowLine(boolean on, int picked) {
        // Checks run in order. With on true and 2 of 3 picked, none of the earlier cases match, so
        // the result is "On. 2 of 3 parts below picked."
        if (!on) return "Off. Turn it on for a start and play without logs and notices.";
        // This test comes before the zero test. If ALL were ever empty, a count of 0 would take
        // this line rather than the next.
        if (picked == ALL.size()) return "On. A calm start and no notices over the game. Pick each part below.";
        if (picked == 0) return "On, but nothing below is picked.";
        return "On. " + picked + " of " + ALL.size() + " parts below picked.";
    }
}
