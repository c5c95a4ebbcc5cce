package dev.peanuts.shaders;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import dev.peanuts.Bridge;
import dev.peanuts.build.ShaderCapture;

import java.util.List;

/**
 * The shader watch backend that reads its counts from the host engine through {@link Bridge}.
 */
public final class HostWatch implements ShaderWatch.Backend
{
    /** Added to the emulator's environment when the title is watched. */
    static final String LINE = "PN_SHADERWATCH=1";

    /** Minimum time between two reads of the host's counters. */
    static final long READ_MS = 500;

    /**
     * A single instance, so env and ShaderWatch share one throttle and one snapshot.
     */
    private static final HostWatch INSTANCE = new HostWatch ();

    private final int[]  snapshot = new int[4];
    // Half of Long.MIN_VALUE so the first "now - readAt" cannot overflow
    private       long   readAt   = Long.MIN_VALUE / 2;
    private       boolean ok;

    private HostWatch () {}

    /**
     * Installs this backend and sets the watch flag in the launch environment: any old flag is removed,
     * and LINE is added only when the title is watched and no shader capture is active.
     */
    public static void env (Activity activity, String rom, List<String> args)
    {
        ShaderWatch.backend (INSTANCE);
        // Any earlier flag is removed first, so the list never carries two flags or a stale one.
        args.removeIf (s -> s.startsWith ("PN_SHADERWATCH="));
        if (rom != null && ShaderWatch.on (activity, rom)
            && ! ShaderCapture.active (activity))
            args.add (LINE);
    }

    private synchronized int[] read ()
    {
        long now = SystemClock.elapsedRealtime ();
        // Within 500 ms the cached result is returned, including a failed read, which stays failed
        // until the next window.
        if (now - readAt >= READ_MS)
        {
            int[] fresh = new int[4];
            // The host fills a fresh array. The snapshot is only overwritten on success, so the
            // last good counts are kept.
            if (ok = Bridge.shaderWatchSafe (fresh))
                System.arraycopy (fresh, 0, snapshot, 0, 4);
            // Set even after a failure, so a failing bridge is asked at most once every 500 ms.
            readAt = now;
        }
        // A copy, so callers cannot change the snapshot outside the lock.
        return ok ? snapshot.clone () : null;
    }

    @Override
    public boolean available (Context context, String rom)
    {
        // available, learned and ready each read separately. If 500 ms pass between the calls,
        // they can see different snapshots.
        return HostCounts.available (read ());
    }
    @Override
    public int learned ()
    {
        return HostCounts.learned (read ());
    }
    @Override
    public int ready (Context context, String rom)
    {
        return HostCounts.ready (read ());
    }
    /** Tells the host to start or stop learning. */
    @Override
    public void learning (Context context, String rom, boolean on)
    {
        Bridge.shaderWatchLearnSafe (on);
    }
}
