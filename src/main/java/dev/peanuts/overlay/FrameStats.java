package dev.peanuts.overlay;

import java.util.Arrays;

/** Frame-statistics math and the glyph encoding used by the overlay's
 *  histograms. Plain Java, no Android dependencies. */
public final class FrameStats {
    private FrameStats() {}

    /** Median of the {@code n} leading entries; NaN when empty. Sorts
     *  a scratch copy — callers keep their ring untouched. */
    public static float median(float[] values, int n) {
        if (n <= 0) return Float.NaN;
        float[] s = Arrays.copyOf(values, n);
        Arrays.sort(s);
        // Odd n takes the middle entry. Even n averages the two middle ones, e.g. {10, 12, 14, 40}
        // gives 13.
        return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2f;
    }

    /** 1% low: the slow tail by count, reported as fps —
     *  1000 / the ceil(0.99·n)th smallest frametime. NaN below 10
     *  samples or when that frametime is not positive. */
    public static float onePercentLowFps(float[] values, int n) {
        if (n < 10) return Float.NaN;
        float[] s = Arrays.copyOf(values, n);
        Arrays.sort(s);
        // Zero-based index of the ceil(0.99·n)th smallest value. n = 10 gives 9, the largest. n =
        // 150 gives 148.
        int k = (n * 99 + 99) / 100 - 1;
        return s[k] > 0 ? 1000f / s[k] : Float.NaN;
    }

    public static final int MAX_DRIVER = 18;

    /** Condense a raw driver version string: the first bracketed group
     *  is kept only when the text before it has no digit, later
     *  bracketed groups are dropped, "Adreno"/"driver"/"Vulkan"/"@…"
     *  words are stripped, and the result is cut to MAX_DRIVER
     *  characters with an ellipsis. */
    public static String shortDriver(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        int open = s.indexOf('(');
        if (open >= 0) {
            int close = s.indexOf(')', open);
            String head = s.substring(0, open);
            String one = (close > open ? s.substring(open + 1, close)
                : s.substring(open + 1)).trim();
            String tail = close > open ? s.substring(close + 1) : "";
            // Drop every later bracketed group, including an unclosed one at the end.
            tail = tail.replaceAll("\\([^)]*\\)?", " ");
            // A head containing a digit, or an empty first group, discards that group.
            s = head.matches(".*\\d.*") || one.isEmpty()
                ? head + " " + tail
                : head + " " + one + " " + tail;
        }
        // Whole words only, case-insensitive. "@" removes any token starting with it.
        s = s.replaceAll("(?i)(^|\\s)(adreno|driver|vulkan|@\\S*)(?=\\s|$)",
            " ").replaceAll("\\s+", " ").trim();
        // Cut to MAX_DRIVER - 1 characters plus the ellipsis, so a long result is exactly
        // MAX_DRIVER characters.
        return s.length() > MAX_DRIVER
            ? s.substring(0, MAX_DRIVER - 1) + "…"
            : s;
    }

    public static final int BUCKETS = 8;

    /** Display colour per label group. */
    public static final int LABEL_FPS = 0xFF7FD4FF;
    public static final int LABEL_CPU = 0xFF5FA8FF;
    public static final int LABEL_GPU = 0xFFA5E37A;
    public static final int LABEL_SOC = 0xFFFF9E5E;
    public static final int LABEL_MEM = 0xFFE58CFF;
    public static final int LABEL_DEFAULT = 0xFFB0B0B0;

    /** Colour for a panel label. */
    public static int labelColor(String label) {
        // The label must not be null, since a switch on a null String throws NullPointerException.
        switch (label) {
            case "FT":
            case "1%L":
            case "FPS":
            case "THR":
                return LABEL_FPS;
            case "BAT":
            case "TEMP":
                return LABEL_SOC;
            case "CPU":
                return LABEL_CPU;
            case "GPU":
                return LABEL_GPU;
            case "RAM":
            case "GAME":
                return LABEL_MEM;
            default:
                return LABEL_DEFAULT;
        }
    }

    /** Bucket 0..7 of a value against a reference, where twice the
     *  reference fills the top bucket. */
    public static int bucket(float value, float reference) {
        // A non-positive value or reference gives the shortest column.
        if (reference <= 0 || value <= 0) return 0;
        // value / (2·reference) · 8, capped at 7. With a reference of 16.7, a value of 16.7 gives
        // 4, and 33.4 or more gives 7.
        return Math.min(BUCKETS - 1, (int) (value / (2 * reference)
            * BUCKETS));
    }

    /** Encode samples as one glyph each: 'A' plus level × BUCKETS plus
     *  bucket, both taken against the reference. */
    public static String placeholder(float[] p, int start, int absent,
            float reference) {
        // One char per sample, ranging 'A'..'X'. Level 1, bucket 3 gives 'A' + 11 = 'L'.
        StringBuilder s = new StringBuilder(absent);
        for (int i = start; i < start + absent; i++)
            s.append((char) ('A' + level(p[i], reference) * BUCKETS
                + bucket(p[i], reference)));
        return s.toString();
    }

    public static int bucketOf(char glyph) {
        // Chars below 'A' read as bucket 0.
        return Math.max(0, glyph - 'A') % BUCKETS;
    }

    public static int levelOf(char glyph) {
        // Chars below 'A' read as level 0, and anything past level 2 is clamped to a warning.
        return Math.min(2, Math.max(0, glyph - 'A') / BUCKETS);
    }

    /** Level from a reference value: up to 1.15× is ok, 2× or more is
     *  a warning, in between a caution. */

    public static int level(float value, float reference) {
        // With a reference of 10: 11.5 is ok, 15 is a caution, 20 is a warning.
        if (value <= reference * 1.15f) return 0;
        if (value >= 2 * reference) return 2;
        return 1;
    }

    /** Battery-temperature thresholds: above 42 °C caution, above
     *  45 °C warning. */
    public static int batteryLevel(float celsius) {
        if (celsius > 45) return 2;
        if (celsius > 42) return 1;
        return 0;
    }

    /** RAM: caution above 85 % of total, warning on a low-memory
     *  signal; total unknown degrades to ok. */
    public static int ramLevel(long used, long total, boolean lowMemory) {
        // The low-memory signal wins over the usage ratio.
        if (lowMemory) return 2;
        if (total <= 0) return 0;
        return used / (double) total > 0.85 ? 1 : 0;
    }
}
