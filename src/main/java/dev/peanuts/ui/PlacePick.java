package dev.peanuts.ui;

import java.util.List;

/**
 * Picks a position in a list of names by matching identical names and
 * counting occurrences, with a positional fallback.
 */
final class PlacePick {
    /**
     * Static helpers only.
     */
    private PlacePick() {}

    /**
     * How many entries in {@code names[0..index)} have the same name as
     * {@code names[index]}. {@code -1} when {@code index} is out of range.
     */
    static int nth(List<String> names, int index) {
        // An entry with a null or empty name matches nothing, so its count is 0.
        if (index < 0 || index >= names.size()) return -1;
        String name = names.get(index);
        int seen = 0;
        for (int i = 0; i < index; i++) if (same(name, names.get(i))) seen++;
        return seen;
    }

    /**
     * The position of the {@code myOccurrence}th entry named {@code key}, or
     * of the last such entry when there are fewer. With no name to match on,
     * falls back to {@code fallback}, clamped to the list. {@code -1} for an
     * empty list or a negative fallback.
     */
    static int pick(List<String> names, String key, int myOccurrence, int fallback) {
        // A negative fallback gives -1 even when the key would match.
        if (names.isEmpty() || fallback < 0) return -1;
        if (key != null && !key.isEmpty()) {
            int seen = 0;
            int last = -1;
            for (int i = 0; i < names.size(); i++) {
                if (!same(key, names.get(i))) continue;
                // The test compares before incrementing. For names [a, b, a], key a and occurrence
                // 1, this returns 2. A negative or too large occurrence falls through to the last
                // match.
                if (seen++ == myOccurrence) return i;
                last = i;
            }
            if (last >= 0) return last;
        }
        // For example, fallback 7 with three names gives 2.
        return Math.min(fallback, names.size() - 1);
    }

    private static boolean same(String a, String b) {
        return a != null && !a.isEmpty() && a.equals(b);
    }
}
