package dev.peanuts.ui;

/**
 * The game page's hook to the running session. Null means no session has registered a host.
 */
public final class GameControls {

    /** The running session's answers. */
    public interface Host {
        /** The set frame-rate cap. */
        int cap();

        /** Sets the frame-rate cap. */
        void cap(int rate);

        /** The label a cap shows as. */
        String capLabel(int rate);

        /** The frame-rate caps on offer. */
        int[] caps();

        /** The rate a cap resolves to. */
        int capRate(int cap);

        /** The rate the session runs at. */
        int capRunning();

        /** Whether this cap is offered. */
        boolean capOffered(int cap);

        /** The frame-rate caps' note. */
        String capNote();

        /** Why a cap is not offered, or null. */
        default String capWhy(int cap) {
            // By default no reason is given.
            return null;
        }

        /** The console mode. */
        int consoleMode();

        /** Sets the console mode. */
        boolean consoleMode(int mode);

        /** Whether the session is held back for heat. */
        default boolean heldForHeat() {
            // By default the session is never reported as held for heat.
            return false;
        }
    }

    /**
     * volatile because the host is set and read from different threads.
     */
    private static volatile Host host;

    private GameControls() {
    }

    public static void host(Host host) {
        GameControls.host = host;
    }

    public static Host host() {
        return host;
    }

    /** Clears only {@code owner}'s host, so one page letting go cannot unhook another's. */
    public static void clear(Host owner) {
        // Compares identity, so a host registered since then by someone else stays hooked.
        if (host == owner) {
            host = null;
        }
    }
}
