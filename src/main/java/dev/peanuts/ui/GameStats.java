package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Calculations behind the game stats page, and the orbit that shifts it on screen. */
public final class GameStats {
    private GameStats() {}

    /** Frames per second over roughly the last second of frame times, or NaN when there are none. */
    public static float fps(float[] frameMs, int count) {
        float total = 0;
        int n = 0;
        // Walks back from the newest frame and stops once 1000 ms add up. The frame that crosses
        // the mark still counts. `!(x > 0)` also skips NaN. Frames of 16.7 ms give about 60 fps.
        for (int i = count - 1; i >= 0 && total < 1000; i--) {
            if (!(frameMs[i] > 0)) continue;
            total += frameMs[i];
            n++;
        }
        if (n == 0 || total <= 0) return Float.NaN;
        return n * 1000f / total;
    }

    /**
     * A frame rate to cap at, or 0 to leave the target alone.
     * The rate already on is kept while the measurement stays within 15% of it, so a reading near a boundary does not flip between values.
     */
    public static int aim(int currentHz, float frameMs) {
        // Hysteresis example: at 58 ms (17.2 Hz) a current 15 stays, since it is 14.9% off.
        // target() alone would pick 20, which is 13.8% off.
        if (currentHz > 0 && frameMs > 0 && Math.abs(1000f / frameMs - currentHz) / currentHz <= 0.15f) return currentHz;
        return target(frameMs);
    }

    /** The target rate nearest the measured one, or 0 when none is within 15%. */
    public static int target(float frameMs) {
        if (!(frameMs > 0)) return 0;
        float rate = 1000f / frameMs;
        int best = 0;
        float bestErr = Float.MAX_VALUE;
        for (int hz : new int[]{ 15, 20, 30, 60 }) {
            // The error is relative, so 15% is ±9 Hz around 60 but ±2.25 Hz around 15.
            float err = Math.abs(rate - hz) / hz;
            if (err < bestErr) { bestErr = err; best = hz; }
        }
        return bestErr <= 0.15f ? best : 0;
    }

    /** Minutes left at the current drain, or -1 when there is neither a charge figure nor a rate to divide. */
    public static int minutesLeft(int percent, float percentPerHour) {
        if (!(percentPerHour > 0) || percent < 0) return -1;
        // 50% at 20% an hour gives 150 minutes.
        return Math.round(percent / percentPerHour * 60f);
    }

    /** {@code 2h 06m}, or the minutes alone under an hour. */
    public static String duration(int minutes) {
        if (minutes < 0) return "";
        if (minutes >= 60) return String.format(Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60);
        return minutes + "m";
    }

    /** {@code 4:21:05}, or {@code 21:05} under an hour. */
    public static String clock(long ms) {
        // Negative times read as 0:00, and part seconds are dropped.
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** The battery's live current in amps, or NaN when the reading is no use. */
    public static float amps(long currentNow) {
        // Zero and the two MIN_VALUE sentinels mean there is no reading.
        if (currentNow == 0 || currentNow == Integer.MIN_VALUE || currentNow == Long.MIN_VALUE) return Float.NaN;
        // Small readings are taken as milliamps, larger ones as microamps.
        long a = Math.abs(currentNow);
        // The sign is dropped, so charge and discharge read alike. 1500 gives 1.5 A, and so does
        // 1_500_000.
        return a / (a < 20_000 ? 1_000f : 1_000_000f);
    }

    /** Minutes left at the current draw, or -1 when there is no charge figure or no draw to speak of. */
    public static int minutesLeftAt(long chargeCounterUah, float amps) {
        if (chargeCounterUah <= 0 || chargeCounterUah == Long.MIN_VALUE || !(amps > 0.02f)) return -1;
        // µAh is turned into Ah. 3_000_000 µAh at 1.5 A gives 120 minutes. A draw of 0.02 A or
        // less gives -1.
        return Math.round(chargeCounterUah / 1_000_000f / amps * 60f);
    }

    /** {@code 2h06m} - the same reading in fewer letters. */
    public static String shortDuration(int minutes) {
        if (minutes < 0) return "";
        if (minutes >= 60) return String.format(Locale.ROOT, "%dh%02dm", minutes / 60, minutes % 60);
        return minutes + "m";
    }

    /**
     * The thermal state: the reported level folded with two further readings, so that either can raise it.
     * Returns -1 when none of the three is known.
     */
    public static int throttle(int level, float cpuError, float gpuError) {
        // The GPU reading counts the other way: a low value raises the state. NaN fails every
        // comparison, so an unknown reading never raises it.
        if (level < 0 && Float.isNaN(cpuError) && Float.isNaN(gpuError)) return -1;
        if (level >= 2 || cpuError >= 1.0f || gpuError < 0.65f) return THROTTLING;
        if (level >= 1 || cpuError >= 0.85f || gpuError < 0.85f) return WARM;
        return COOL;
    }

    /** Thermal states returned by {@link #throttle}. */
    public static final int THROTTLING = 2, WARM = 1, COOL = 0;

    /** Fills {@code out} with the highest value per time bucket, NaN where a bucket has none. */
    public static void worst(float[] values, long[] times, int count, long firstBucket, int buckets, long bucketMs, float[] out) {
        for (int k = 0; k < buckets; k++) out[k] = Float.NaN;
        for (int i = 0; i < count; i++) {
            // floorDiv puts negative times in the lower bucket. Samples outside the range are
            // skipped.
            long b = Math.floorDiv(times[i], bucketMs) - firstBucket;
            if (b < 0 || b >= buckets) continue;
            int slot = (int) b;
            if (Float.isNaN(out[slot]) || values[i] > out[slot]) out[slot] = values[i];
        }
    }

    /** The share of the latest frames that came in within 15% of the target time, or NaN when there is nothing to judge. */
    public static float onPace(float[] frameMs, int count, int window, float targetMs) {
        int n = Math.min(count, window);
        if (n <= 0 || !(targetMs > 0)) return Float.NaN;
        int onTime = 0;
        for (int i = count - n; i < count; i++) {
            // Frames faster than the target always count as on time. A NaN frame never does.
            if (frameMs[i] <= 1.15f * targetMs) onTime++;
        }
        return (float) onTime / n;
    }

    /** How many frames the previous read is compared on at most. */
    static final int OVERLAP = 12;

    /**
     * How many frames at the end of {@code current} are new since {@code previous}: the shortest tail whose removal lines the rest up with the end
     * of the previous read. All of them count as new when no overlap is found.
     */
    public static int newFrames(float[] previous, int previousCount, float[] current, int currentCount) {
        if (previousCount <= 0) return currentCount;
        for (int shift = 0; shift < currentCount; shift++) {
            int end = currentCount - shift;
            int overlap = Math.min(Math.min(end, previousCount), OVERLAP);
            // Gives up once fewer than 4 frames are left to compare, or fewer when either read is
            // shorter. So 3 shared frames still count as no overlap.
            if (overlap < Math.min(4, Math.min(currentCount, previousCount))) return currentCount;
            boolean match = true;
            for (int k = 1; k <= overlap && match; k++) {
                // Exact float equality: the same frames have to come back as the same values.
                match = current[end - k] == previous[previousCount - k];
            }
            if (match) return shift;
        }
        return currentCount;
    }

    /** The GPU is the thing holding the frame rate down: busy, and not on a core that has been cut. */
    public static final int GPU_BOUND = 3;

    /** What the frame rate is down to: throttling, the GPU, or otherwise the thermal state as it is. */
    public static int cause(int thermal, int gpuPct, float cpuError) {
        // Throttling wins over a busy GPU.
        if (thermal >= 2) return THROTTLING;
        if (gpuPct >= 95 && cpuError < 0.9f) return GPU_BOUND;
        return thermal;
    }

    /**
     * The drain since a baseline, in percent an hour, or NaN when it is not yet worth a number:
     * both the time and the drop have to reach a minimum.
     */
    static final long MIN_MS = 5 * 60_000;
    static final int MIN_DROP = 2;

    public static float drainPerHour(int fromPercent, long fromMs, int percent, long nowMs) {
        long dt = nowMs - fromMs;
        int ds = fromPercent - percent;
        if (dt < MIN_MS || fromPercent < 0 || percent < 0 || ds < MIN_DROP) return Float.NaN;
        // 80% to 76% over 30 minutes gives 4 × 3_600_000 / 1_800_000 = 8% an hour. A rising level
        // gives a negative drop, so NaN.
        return ds * 3_600_000f / dt;
    }

    /** Whether the top overlay gives way to the stats page: every condition has to hold. */
    public static boolean hidesTop(boolean wanted, boolean playing, boolean page, boolean shown, boolean screenOn) {
        return wanted && playing && page && shown && screenOn;
    }

    /** Power in watts from volts and milliamps, or NaN when either is missing. */
    public static float watts(float volts, int avgMilliAmps) {
        if (volts <= 0 || avgMilliAmps <= 0) return Float.NaN;
        // 3.8 V at 500 mA gives 1.9 W.
        return volts * avgMilliAmps / 1000f;
    }

    /** How far the orbit sits from its centre, in pixels. */
    public static final int ORBIT_PX = 8;

    /** How long the orbit holds each position before stepping to the next. */
    public static final long SHIFT_MS = 30_000;

    public static final long DIM_MS = 600_000;
    public static final long OFF_MS = 1_800_000;

    /** The orbit as offsets around the centre: a finely sampled circle with repeated points dropped, so each step moves at most a pixel. */
    private static final int[][] PATH = path();

    private static int[][] path() {
        List<int[]> out = new ArrayList<>();
        // An 8 px circle is about 50 px round, so 2048 samples step far less than a pixel. The
        // repeats are then dropped.
        final int n = 2048;
        for (int i = 0; i < n; i++) {
            double t = 2 * Math.PI * i / n;
            int[] p = { (int) Math.round(ORBIT_PX * Math.cos(t)), (int) Math.round(ORBIT_PX * Math.sin(t)) };
            int[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last == null || last[0] != p[0] || last[1] != p[1]) out.add(p);
        }
        // Drop a last point that repeats the first, so the loop closes without a pause.
        int[] first = out.get(0), end = out.get(out.size() - 1);
        if (first[0] == end[0] && first[1] == end[1]) out.remove(out.size() - 1);
        return out.toArray(new int[0][]);
    }

    /** The offset to draw at for this point in time. */
    public static int[] orbit(long elapsedMs) {
        // A negative time holds at the first position. A full loop takes orbitSteps() × 30 s. The
        // array returned is the shared one, so callers must not write to it.
        int step = (int) (Math.max(0, elapsedMs) / SHIFT_MS % PATH.length);
        return PATH[step];
    }

    /** The number of distinct positions on the orbit. */
    public static int orbitSteps() { return PATH.length; }
}
