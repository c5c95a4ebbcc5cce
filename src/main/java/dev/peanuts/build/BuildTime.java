package dev.peanuts.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What a build is expected to take, from the times this device's earlier builds recorded, with
 * the fallback weights standing in where there is nothing to learn from.
 */
public final class BuildTime {
    private BuildTime() {}

    /** What building will take, and how many earlier builds the figures came from. */
    public static final class Estimate {
        /** What each phase is expected to take, in milliseconds. Negative is no part. */
        public final long[] ms = new long[6];
        /** The whole build, in milliseconds. */
        public long total;
        /** How many earlier builds on this device the figures came from. */
        public int from;

        /** The whole build in words. */
        public String words() {
            return about(total);
        }

        /** The whole build in words, followed by what the estimate came from. */
        public String sentence() {
            String w = words();
            // For example "About 12 minutes, from 3 builds on this device".
            return w + (from == 0 ? ", a first guess"
                        : from == 1 ? ", from 1 build on this device"
                                    : ", from " + from + " builds on this device");
        }
    }

    /** What is known about the next build before it starts. */
    public static final class Plan {
        /** The size of the data to import, in bytes. Zero is no import part. */
        public long importBytes;
        /** How many shaders the game has. Zero is not known. */
        public int shaders;
        /** Whether the companion step runs. */
        public boolean companion;
    }

    /**
     * The expected timings of each phase: medians of this device's earlier builds where there are
     * any, the fallback guesses where not. Builds with mods are left out.
     */
    public static Estimate of(List<BuildHistory.Record> history, Plan plan) {
        Estimate e = new Estimate();
        // The loops and helpers below iterate history directly, so null is replaced here once.
        if (history == null) history = Collections.emptyList();
        // This counts builds without mods whose timed() is positive. The medians count each step
        // on its own, so a step can rest on fewer builds than from says.
        for (BuildHistory.Record r : history) if (!r.mods && r.timed() > 0) e.from++;

        // Slots are 0 import, 1 code, 2 find, 3 shaders, 4 finish, 5 companion, and -1 marks a
        // part that will not run. plan must not be null. Each record's ms is read up to index 5.
        e.ms[0] = plan.importBytes > 0 ? importMs(history, plan.importBytes) : -1;
        e.ms[1]  = median(history, 1, CODE_MS);
        e.ms[2]  = median(history, 2, FIND_MS);
        e.ms[3]  = shadersMs(history, plan.shaders);
        e.ms[4]  = median(history, 4, FINISH_MS);
        e.ms[5]  = plan.companion ? median(history, 5, COMPANION_MS) : -1;

        // Only positive phases are summed, so parts marked -1 add nothing.
        for (long v : e.ms) if (v > 0) e.total += v;
        return e;
    }

    /**
     * How long is left, in milliseconds, from {@code step} with {@code inStep} of it done, or -1
     * when not known.
     */
    public static long left(Estimate e, int step, double inStep) {
        if (e == null || step < 0) return -1;
        // inStep is clamped to 0..1. With ms[3] = 60,000 and inStep 0.25, step 3 adds 45,000 plus
        // every later positive phase. A step of 6 or more gives 0.
        double f = Math.max(0, Math.min(1, inStep));
        long total = 0;
        for (int s = step; s < 6; s++) {
            long t = e.ms[s];
            if (t <= 0) continue;
            total += s == step ? Math.round(t * (1 - f)) : t;
        }
        return total;
    }

    /** {@link #left} in words, or {@code ""} when not known. */
    public static String leftWords(long left) {
        if (left < 0) return "";
        // about() would round anything this short to "About a minute", so a separate wording is
        // used below 60,000 ms.
        if (left < 60_000) return "Less than a minute left";
        return about(left) + " left";
    }

    /**
     * A duration in rounded words: whole minutes under an hour, hours and minutes rounded to five
     * above that.
     */
    public static String about(long ms) {
        // Rounded to the nearest minute, never below 1. 89,999 ms is 1 minute and 90,000 ms is 2.
        long min = Math.max(1, Math.round(ms / 60_000.0));
        if (min < 2) return "About a minute";
        if (min < 60) return "About " + min + " minutes";
        // The rest rounds to five minutes. 90 min gives "About 1 hour 30 minutes", and 118 min
        // rounds to 60, which carries into "About 2 hours".
        long h = min / 60, rem = Math.round((min % 60) / 5.0) * 5;
        if (rem == 60) { h++; rem = 0; }
        if (rem == 0) return h == 1 ? "About an hour" : "About " + h + " hours";
        return String.format(Locale.ROOT, "About %d %s %d minutes", h, h == 1 ? "hour" : "hours", rem);
    }

    /**
     * What this device's history measured, laid out like {@link BuildPercent#NAMES}: seconds per
     * gigabyte imported, seconds per shader, and the median seconds of the other steps. NaN where
     * nothing was measured.
     */
    static double[] measured(List<BuildHistory.Record> history) {
        if (history == null) history = Collections.emptyList();
        double[] m = new double[BuildPercent.NAMES.length];
        Arrays.fill(m, Double.NaN);
        List<Double> importRate = new ArrayList<>();
        List<Double> shaderRate = new ArrayList<>();
        for (BuildHistory.Record r : history) {
            if (r.mods) continue;
            if (r.importBytes > 0 && r.ms[0] > 0)
                importRate.add((r.ms[0] / 1000.0) / (r.importBytes / 1E09));
            if (r.shaders >= SHADERS_ENOUGH && r.ms[3] > 0) shaderRate.add(r.ms[3] / 1000.0 / r.shaders);
        }
        // m[0] and m[4] are rates. The other filled slots are median seconds.
        if (importRate.size() >= ENOUGH) m[0] = mid(importRate);
        if (shaderRate.size() >= ENOUGH) m[4] = mid(shaderRate);
        // Record steps go into higher slots: step 1 to 2, 2 to 3, 4 to 5, and 5 to 7. Slots 1 and
        // 6 are always left NaN here.
        m[2] = seconds(history, 1);
        m[3] = seconds(history, 2);
        m[5] = seconds(history, 4);
        m[7] = seconds(history, 5);
        return m;
    }

    /** Builds needed before a measured figure replaces the guess. */
    static final int ENOUGH = 1;
    /** How many shaders a build must have had for its per-shader rate to be used. */
    static final int SHADERS_ENOUGH = 500;

    // Fallback times, in milliseconds, for a first build.
    static final long CODE_MS    = guessMs(1) + guessMs(2);
    /**
     * Fallback slots also run ahead of step numbers: find is slot 3, finish 5, companion 7, and
     * code sums slots 1 and 2.
     */
    static final long FIND_MS    = guessMs(3);
    static final long FINISH_MS  = guessMs(5);
    static final long COMPANION_MS = guessMs(7);

    /** The fallback time per shader, in milliseconds. */
    static final double SHADER_MS = BuildPercent.FALLBACK[4] * 1000.0;
    /** The fallback import time per gigabyte, in milliseconds. */
    static final double IMPORT_MS_PER_GB = BuildPercent.FALLBACK[0] * 1000.0;

    /** A fallback weight, in milliseconds. */
    private static long guessMs(int step) { return Math.round(BuildPercent.FALLBACK[step] * 1000.0); }

    /** The median seconds one step took in earlier builds, or NaN when none recorded it. */
    private static double seconds(List<BuildHistory.Record> history, int step) {
        // A fallback of -1 is never positive, so a step no build recorded comes back NaN instead
        // of a guess.
        long m = median(history, step, -1);
        return m > 0 ? m / 1000.0 : Double.NaN;
    }

    /**
     * How long importing {@code bytes} will take, in milliseconds: the median time per byte of
     * earlier builds, or the fallback rate per gigabyte.
     */
    private static long importMs(List<BuildHistory.Record> history, long bytes) {
        List<Double> perByte = new ArrayList<>();
        for (BuildHistory.Record r : history)
            if (!r.mods && r.importBytes > 0 && r.ms[0] > 0) perByte.add((double) r.ms[0] / r.importBytes);
        if (perByte.size() >= ENOUGH) return Math.round(mid(perByte) * bytes);
        return Math.round((bytes / 1E09) * IMPORT_MS_PER_GB);
    }

    /**
     * How long the shaders will take, in milliseconds. With a shader count, that count times the
     * median per-shader time of large enough earlier builds (or the fallback rate); without one,
     * the median shader time of earlier builds, or a fallback for a fixed count.
     */
    private static long shadersMs(List<BuildHistory.Record> history, int shaders) {
        List<Double> perShader = new ArrayList<>();
        List<Double> times = new ArrayList<>();      // every build's whole shader time
        for (BuildHistory.Record r : history) {
            // Every timed build without mods feeds times. Only builds of 500 or more shaders give
            // a per-shader rate, so small builds never set it.
            if (r.mods || r.ms[3] <= 0) continue;
            times.add((double) r.ms[3]);
            if (r.shaders >= SHADERS_ENOUGH) perShader.add((double) r.ms[3] / r.shaders);
        }
        // For example a median of 2.5 ms per shader over 10,000 shaders gives 25,000 ms.
        if (shaders > 0) return Math.round((perShader.size() >= ENOUGH ? mid(perShader) : SHADER_MS) * shaders);
        if (times.size() >= ENOUGH) return Math.round(mid(times));
        // With no count and no history, the fallback rate is applied to a fixed count.
        return Math.round(SHADER_MS * 22852);
    }

    /**
     * The median time of one step over earlier builds without mods, or {@code fallback} when none
     * recorded it.
     */
    private static long median(List<BuildHistory.Record> history, int step, long fallback) {
        List<Double> values = new ArrayList<>();
        for (BuildHistory.Record r : history)
            if (!r.mods && r.ms[step] > 0) values.add((double) r.ms[step]);
        if (values.size() >= ENOUGH) return Math.round(mid(values));
        return fallback;
    }

    /** The median of the values; the mean of the middle two for an even count. */
    private static double mid(List<Double> values) {
        // The sort works on a copy so the caller's list keeps its order. Callers pass at least
        // ENOUGH values, because an empty list would throw. For example [4, 1, 3, 2] gives 2.5.
        List<Double> a = new ArrayList<>(values);
        Collections.sort(a);
        int n = a.size();
        return n % 2 == 1 ? a.get(n / 2) : (a.get(n / 2 - 1) + a.get(n / 2)) / 2;
    }
}
