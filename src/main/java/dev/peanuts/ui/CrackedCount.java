package dev.peanuts.ui;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * What the cracked count is made of: the numbers, rewards and
 * thresholds. Points come from games built, shaders found, time
 * played, first starts and a Mii.
 */
public final class CrackedCount {

    private CrackedCount() {}

    public static final int BUILD = 25;
    public static final int FIRST_START = 10;
    public static final int PER_THOUSAND_SHADERS = 1;
    public static final int PER_HOUR = 5;
    public static final int FIRST_MII = 5;

    public static final class State {
        /** The running total. */
        public long points;
        /** Shaders since the last point, and the playtime since the last
         *  point: leftovers carried over to the next count. */
        public long shaders;
        public long playMs;
        public boolean mii;
        /** "TITLEID@version" of each game already rewarded, so a build
         *  cannot be earned twice. */
        public final Set<String> builds = new LinkedHashSet<>();
        public final Set<String> started = new LinkedHashSet<>();
    }

    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    static final long HOUR_MS = 3_600_000L;

    /** Runs {@code risky}; a RuntimeException goes to {@code onError}
     *  (when given) instead of propagating. */
    public static void never(Runnable risky, Consumer<RuntimeException> onError) {
        // Only a RuntimeException is caught; an Error or anything else still propagates. With a
        // null onError the exception is dropped silently.
        try {
            risky.run();
        } catch (RuntimeException e) {
            if (onError != null) onError.accept(e);
        }
    }

    /** A game was built: BUILD points once per title and version, plus
     *  PER_THOUSAND_SHADERS per thousand shaders, the rest carried over.
     *
     *  @return the points it was worth (0 if already counted) */
    public static long built(State s, String titleId, String version, long shaderBytes) {
        if (titleId == null || titleId.isEmpty()) return 0;
        // Title case and a missing version are folded: "0100ab" with null and "0100AB" with ""
        // both become "0100AB@?". Each version of a title counts as its own build.
        String id = titleId.toUpperCase(Locale.ROOT) + "@" + (version == null || version.isEmpty() ? "?" : version);
        // A repeat returns before its shaders are added, so they never reach the carry-over.
        if (!s.builds.add(id)) return 0;
        long pts = BUILD;
        s.shaders += Math.max(0, shaderBytes);
        // Example: 700 carried plus 2500 new gives 3200, worth 3 points, and 200 is kept.
        pts += s.shaders / 1000L * PER_THOUSAND_SHADERS;
        s.shaders %= 1000L;
        s.points += pts;
        return pts;
    }

    /** How much the shader ledger grew since before the build; never
     *  negative. */
    public static long fromLedger(long beforeBuild, long total) {
        return Math.max(0, total - beforeBuild);
    }

    /** The shaders already on disk, counted only when {@code fresh}. */
    public static long seenAtFirstLook(boolean fresh, long bytes) {
        return fresh ? Math.max(0, bytes) : 0;
    }

    /** Play time: every full hour is worth PER_HOUR points, the rest
     *  carries over. */
    public static long played(State s, long millis) {
        if (millis <= 0) return 0;
        s.playMs += millis;
        // Example: 40 minutes carried plus 2.5 hours gives 3 h 10 min, worth 15 points, with 10
        // minutes (600000 ms) kept.
        long pts = s.playMs / HOUR_MS * PER_HOUR;
        s.playMs %= HOUR_MS;
        s.points += pts;
        return pts;
    }

    /** A title's first start, counted once per title. */
    public static long started(State s, String titleId) {
        if (titleId == null || titleId.isEmpty()) return 0;
        // Keyed by the upper-cased title only, unlike builds, so a new version brings no second
        // first start.
        if (!s.started.add(titleId.toUpperCase(Locale.ROOT))) return 0;
        s.points += FIRST_START;
        return FIRST_START;
    }

    /** A Mii, counted once. */
    public static long mii(State s) {
        if (s.mii) return 0;
        s.mii = true;
        s.points += FIRST_MII;
        return FIRST_MII;
    }

    /** The count shown: the stored points plus a live amount not yet
     *  counted (negative counts as none). */
    public static long total(State s, long liveRunning) {
        return Math.max(0, liveRunning) + s.points;
    }

    // --- levels ----------------------------------------------------------

    static final long[] MILESTONES = {
            100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000
    };

    public static long next(long total) {
        for (long m : MILESTONES) if (m > total) return m;
        long top = MILESTONES[MILESTONES.length - 1];
        // Past the last milestone, this is the next multiple of 100000 strictly above the total:
        // 100000 gives 200000 and 234567 gives 300000.
        return (total / top + 1) * top;
    }

    public static long previous(long total) {
        // Stays 0 below the first milestone.
        long below = 0;
        for (long m : MILESTONES) if (m <= total) below = m;
        if (total >= MILESTONES[MILESTONES.length - 1]) {
            long top = MILESTONES[MILESTONES.length - 1];
            // Past the top, rounds down to a multiple of 100000: 234567 gives 200000.
            return total / top * top;
        }
        return below;
    }

    /** 0..1 within the current level. */
    public static float progress(long total) {
        long lo = previous(total);
        long hi = next(total);
        if (hi <= lo) return 1f;
        // Example: 400 lies between 250 and 500, which gives 0.6.
        return Math.min(1f, Math.max(0f, (float) (total - lo) / (hi - lo)));
    }

    /**
     * Four consecutive thresholds around the total, for the timeline;
     * past the last milestone they continue in steps of 100000.
     */
    public static long[] around(long total) {
        int i = 0;
        while (i < MILESTONES.length && MILESTONES[i] <= total) i++;
        if (i >= MILESTONES.length) {
            long lo = previous(total);
            long hi = next(total);
            // Example: 150000 gives {50000, 100000, 200000, 300000}; 250000 gives {100000, 200000,
            // 300000, 400000}.
            long prev = lo > MILESTONES[MILESTONES.length - 1] ? lo - 100000
                    : MILESTONES[MILESTONES.length - 2];
            return new long[]{prev, lo, hi, hi + 100000};
        }
        // i counts the milestones at or below the total. The window starts two before that and is
        // clamped so four entries fit: 1200 gives {500, 1000, 2500, 5000} and 60000 gives {10000,
        // 25000, 50000, 100000}.
        int start = Math.max(0, Math.min(i - 2, MILESTONES.length - 4));
        return new long[]{
                MILESTONES[start], MILESTONES[start + 1], MILESTONES[start + 2], MILESTONES[start + 3],
        };
    }

    // --- persistence -----------------------------------------------------

    /** One value: points;shaders;playMs;mii;builds;started. */
    public static String save(State s) {
        // Fields are split on ';' and set entries on ',', so an entry holding either character
        // would not read back as one entry. Empty sets leave empty fields.
        return s.points + ";" + s.shaders + ";" + s.playMs + ";" + (s.mii ? 1 : 0)
                + ";" + String.join(",", s.builds) + ";" + String.join(",", s.started);
    }

    /** Reads what {@link #save} wrote; anything unreadable gives a fresh state. */
    public static State load(String v) {
        State s = new State();
        if (v == null || v.isEmpty()) return s;
        // Limit -1 keeps trailing empty fields, so empty sets still yield six parts.
        String[] p = v.split(";", -1);
        // Fewer than four fields, or a field that is not a number, throws here and falls through
        // to the fresh state.
        try {
            s.points = Long.parseLong(p[0]);
            s.shaders = Long.parseLong(p[1]);
            s.playMs = Long.parseLong(p[2]);
            // Anything but "1" reads as no Mii.
            s.mii = "1".equals(p[3]);
            if (p.length > 4) for (String w : p[4].split(",")) if (!w.isEmpty()) s.builds.add(w);
            if (p.length > 5) for (String w : p[5].split(",")) if (!w.isEmpty()) s.started.add(w);
        } catch (RuntimeException e) {
            // A new State is returned, not the partly filled one, so nothing half-read survives.
            return new State();
        }
        return s;
    }
}
