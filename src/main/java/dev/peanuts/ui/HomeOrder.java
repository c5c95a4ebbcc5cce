package dev.peanuts.ui;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The library index's ordering rules — which letter a title files under, where an A–Z jump lands,
 * and what reads as "new". Pure functions over values.
 */
final class HomeOrder {

    /** How long a newly added game counts as new: two weeks. */
    static final long NEW_FOR = 14L * 86_400_000L;
    static final long DAY = 86_400_000L;

    private HomeOrder() { }

    /** The section letter for {@code name}: its first letter with diacritics folded ("é" → "E"),
     * uppercased; "#" if a digit comes first, if the letter is not A–Z, or if there is no letter.
     * Characters that are neither letters nor digits are skipped. */
    static String letter(String name) {
        if (name == null) return "#";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only the first letter or digit decides; e.g. "...Zelda" files under Z, "Ωmega" under
            // "#".
            if (Character.isLetter(c)) {
                // normalize to NFD and read the base character ('É' → 'E')
                String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                // NFD splits "é" into "e" plus a combining accent, so index 0 is the base letter.
                char l = Character.toUpperCase(base.charAt(0));
                return l >= 'A' && l <= 'Z' ? String.valueOf(l) : "#";
            }
            if (Character.isDigit(c)) return "#";
        }
        return "#";
    }

    /**
     * The row a jump from {@code pos} lands on: {@code dir} > 0 → the first row of the next letter
     * group, {@code dir} ≤ 0 → the first row of the current group, or from a group's own first row
     * the first row of the group before. -1 when there is nowhere to go or {@code pos} is out of range.
     */
    static int jump(List<String> keys, int pos, int dir) {
        int n = keys.size();
        if (n == 0 || pos < 0 || pos >= n) return -1;
        String group = letter(keys.get(pos));
        if (dir > 0) {
            for (int i = pos + 1; i < n; i++)
                if (!letter(keys.get(i)).equals(group)) return i;
            return -1;
        }
        int first = pos;
        while (first > 0 && letter(keys.get(first - 1)).equals(group)) first--;
        if (first < pos) return first; // mid-group → back to this group's own first row
        // Already at the list's first group, there is nothing before it.
        if (first == 0) return -1;
        String prev = letter(keys.get(first - 1));
        int start = first - 1;
        while (start > 0 && letter(keys.get(start - 1)).equals(prev)) start--;
        return start;
    }

    /** The first row of each letter, in list order. */
    static LinkedHashMap<String, Integer> letters(List<String> keys) {
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        // putIfAbsent keeps the earliest row when a letter recurs later in the list.
        for (int i = 0; i < keys.size(); i++) out.putIfAbsent(letter(keys.get(i)), i);
        return out;
    }

    /** Whether a game added at {@code added} and never opened still counts as new at {@code now}. */
    static boolean isNew(long added, long opened, long now) {
        // added ≤ 0 or after now never counts; the window is 1,209,600,000ms, and exactly 14 days
        // old is no longer new.
        return added > 0 && opened <= 0 && now - added >= 0 && now - added < NEW_FOR;
    }
}
