package dev.peanuts.shaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import dev.peanuts.ui.GameStats;

import java.util.Arrays;

/**
 * Stutter counting from frame times, plus the shader counts of an optional {@link Backend}.
 *
 * A stutter is a new frame slower than {@link #STUTTER_MS} and more than {@link #RATIO} times the
 * median of the current frame window.
 */
public final class ShaderWatch
{
    /**
     * Both tests must hold. With a 16.7 ms median the ratio alone would give 41.75 ms, but the 50
     * ms floor applies. With a 30 ms median a frame needs more than 75 ms.
     */
    static final float STUTTER_MS = 50f;
    static final float RATIO      = 2.5f;
    public static final int UNKNOWN = -1;

    /**
     * The previous window and its length, used to find which frames are new.
     */
    private static int prevN;
    private static int stutters;
    private static long lastStutterAt;
    private static float[] prev = new float[0];

    private ShaderWatch () {}

    public interface Backend
    {
        boolean available (Context context, String rom);
        int learned ();
        int ready (Context context, String rom);
        void learning (Context context, String rom, boolean on);
    }

    /**
     * Read once into a local by each caller, so a concurrent change cannot swap it between the
     * null check and the call.
     */
    private static volatile Backend backend;

    /** Sets the backend; until one is set, counts are unknown. */
    public static void backend (Backend b)
    {
        backend = b;
    }

    private static final String PREF      = "peanuts_panel";
    private static final String LEARN_KEY = "learn_";

    /** Whether learning is on for this title. */
    public static boolean on (Context context, String rom)
    {
        // Stored once per title under "learn_" plus the rom.
        return prefs (context).getBoolean (LEARN_KEY + rom, false);
    }

    public static void on (Context context, String rom, boolean on)
    {
        // The preference is saved before the backend is told, and a throwing backend does not undo
        // it.
        prefs (context).edit ().putBoolean (LEARN_KEY + rom, on).apply ();
        Backend b = backend;
        if (b != null)
            try
            {
                b.learning (context, rom, on);
            }
            catch (RuntimeException e) {}
    }

    private static SharedPreferences prefs (Context context)
    {
        return context.getSharedPreferences (PREF, Context.MODE_PRIVATE);
    }

    public static final class Status
    {
        public final int     stutters;   // frames far slower than the window's median
        public final int     learned;    // host: learned shaders, -1 when unknown
        public final int     ready;      // host: ready shaders, -1 when unknown
        public final long    lastStutterAt;
        Status (int s, int l, int r, long at)
        {
            stutters = s; learned = l; ready = r; lastStutterAt = at;
        }
    }

    /** Whether the backend has counts to show. */
    public static boolean available (Context context, String rom)
    {
        Backend b = backend;
        if (b != null)
            try
            {
                // A throwing backend counts as unavailable.
                if (b.available (context, rom))
                    return true;
            }
            catch (RuntimeException e) {}
        return false;
    }

    public static Status status (Context context, String rom)
    {
        // Both stay UNKNOWN without a backend. If ready throws after learned returned, learned
        // keeps its value.
        int learned = UNKNOWN, ready = UNKNOWN;
        Backend b = backend;
        if (b != null)
            try
            {
                learned = b.learned ();
                ready = b.ready (context, rom);
            }
            catch (RuntimeException e) {}
        // Backend calls run outside the lock; only the stutter fields are read under it. This is
        // the same class lock that frames and reset hold.
        synchronized (ShaderWatch.class)
        {
            return new Status (stutters, learned, ready, lastStutterAt);
        }
    }

    /** Takes the latest frame-time window and counts stutters among the frames that are new since the last one. */
    public static synchronized void frames (float[] frame, int n)
    {
        int fresh = GameStats.newFrames (prev, prevN, frame, n);
        if (fresh > 0 && prevN > 0)   // the first read seeds history, it must not vote
        {
            int slow = count (frame, n, fresh);
            if (slow > 0)
            {
                stutters += slow;
                lastStutterAt = SystemClock.elapsedRealtime ();
            }
        }
        // The buffer only grows, sized to the whole frame array rather than n.
        if (prev.length < n)
            prev = new float[frame.length];
        System.arraycopy (frame, 0, prev, 0, n);
        prevN = n;
    }

    /** How many of the last {@code fresh} frames were stutters against the median of the first {@code n}. */
    static int count (float[] frame, int n, int fresh)
    {
        if (n <= 0 || fresh <= 0)
            return 0;
        float[] sorted = Arrays.copyOf (frame, n);
        Arrays.sort (sorted);
        // For an even n this takes the upper middle: with n = 4 it is sorted[2].
        float median = sorted[n / 2];
        int slow = 0;
        for (int i = Math.max (0, n - fresh); i < n; ++i)   // only the frames that landed since the last read
        {
            float f = frame[i];
            if (f > STUTTER_MS && f > RATIO * median)
                ++slow;
        }
        return slow;
    }

    public static synchronized void reset ()
    {
        stutters = 0;
        lastStutterAt = 0;
        // prev is kept, but a zero prevN makes the next frames call only seed history.
        prevN = 0;
    }
}
