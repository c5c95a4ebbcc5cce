package dev.peanuts.shaders;

/**
 * Reads the {@code int[4]} filled by {@code Bridge.shaderWatchSafe}: slot 0 is the state, slot 1 the
 * learned count, slot 2 the ready count.
 */
final class HostCounts
{
    /** The host has not given a count. */
    static final int UNKNOWN = -1;

    private HostCounts () {}

    /** True when the host filled the counts with a non-zero state. */
    static boolean available (int[] counts)
    {
        // Any non-zero state counts as available. The counts themselves are read only when the
        // state is exactly 1, so another state is available yet gives -1 counts.
        return counts != null && counts.length >= 4 && counts[0] != 0;
    }

    /** Shaders the host has learned, or -1 when it has not answered. */
    static int learned (int[] counts)
    {
        // Negative host values are clamped to 0, so -1 always means no answer.
        return read (counts) ? Math.max (0, counts[1]) : UNKNOWN;
    }

    /** Shaders ready to draw, or -1 when the host has not answered. */
    static int ready (int[] counts)
    {
        return read (counts) ? Math.max (0, counts[2]) : UNKNOWN;
    }

    private static boolean read (int[] counts)
    {
        return counts != null && counts.length >= 4 && counts[0] == 1;
    }
}
