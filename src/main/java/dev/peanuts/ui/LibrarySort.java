package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/// The library's sort modes and the order they put titles in.
final class LibrarySort {

    private LibrarySort() {}

    static final String LAST = "last";
    static final String AZ = "az";
    static final String ADDED = "added";
    static final String TIME = "time";

    /// The order the picker offers its rows in. Values are the strings stored
    /// in prefs.
    static final String[] MODES = {LAST, AZ, ADDED, TIME};

    /// In MODES' order: what the picker shows for each mode.
    static final String[] LABELS = {"Last played", "Name A–Z", "Recently added", "Play time"};

    /// The picker's sub-line for each mode, parallel to MODES; null where the
    /// mode's name already says it.
    static final String[] HINTS = {
            "Most recent first", null, "Newest in the library first", "Most hours first",
    };

    /// The mode's position in MODES; an unknown mode is the first.
    static int index(String mode) {
        // A null or unknown mode falls back to index 0, so it shows and sorts as Last played.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) return i;
        }
        return 0;
    }

    static String label(String mode) {
        return LABELS[index(mode)];
    }

    /// The comparator for a mode. Every mode but A–Z sorts its key highest
    /// first, with ties broken by name ignoring case.
    static <T> Comparator<T> order(String mode,
                                   Function<T, String> name,
                                   ToLongFunction<T> lastPlayed,
                                   ToLongFunction<T> whenAdded,
                                   ToLongFunction<T> timeToBeat) {
        Comparator<T> byName = (a, b) -> name.apply(a).compareToIgnoreCase(name.apply(b));
        // A mode this build does not recognise orders by last played.
        switch (MODES[index(mode)]) {
            case AZ: return byName;
            // reversed makes the key descend, so play time 300 sorts above 200; equal keys fall
            // back to name.
            case TIME: return Comparator.<T>comparingLong(timeToBeat).reversed().thenComparing(byName);
            case ADDED: return Comparator.<T>comparingLong(whenAdded).reversed().thenComparing(byName);
            default: return Comparator.<T>comparingLong(lastPlayed).reversed().thenComparing(byName);
        }
    }

    /// The library in display order: pins first as given, then the three
    /// groups, each sorted. With keepGroups false the groups are merged and
    /// sorted as one.
    static <T> List<T> all(List<T> pins, List<T> first, List<T> second,
                           List<T> third, Comparator<T> order, boolean keepGroups) {
        // The three lists are sorted in place, so the caller's lists come back reordered. Pins
        // keep the order given.
        first.sort(order);
        second.sort(order);
        third.sort(order);
        List<T> sorted = new ArrayList<>(first.size() + second.size() + third.size());
        sorted.addAll(first);
        sorted.addAll(second);
        sorted.addAll(third);
        // List.sort is stable, so when the groups are merged, items the comparator ties keep their
        // group order.
        if (!keepGroups) sorted.sort(order);
        List<T> out = new ArrayList<>(pins.size() + sorted.size());
        out.addAll(pins);
        out.addAll(sorted);
        return out;
    }

    /// When a find first arrived: its modified time when that is set and not
    /// in the future, else now.
    static long firstSeen(long modified, long now) {
        // Worked: with now 400, modified 0 or 500 gives 400, and modified 300 gives 300.
        return modified > 0 && modified <= now ? modified : now;
    }
}
