package dev.daltavik.android;

/** The one setting that answers how a game ended, when the app has one. */
final class FixFinder {
    private FixFinder() {}

    static final class Fix {
        final String id;
        /** The button's words. */
        final String label;
        /** What the app says once it is done. */
        final String done;

        Fix(String id, String label, String done) {
            this.id = id;
            this.label = label;
            this.done = done;
        }
    }

    static final Fix SYSTEM_DRIVER = new Fix("system_driver", "Use the system driver",
            "This game now starts with the phone's own GPU driver.");
    static final Fix RAM_SAVER = new Fix("ram_saver", "Turn on RAM saver",
            "RAM saver is on for this game from its next start.");

    /**
     * A lost driver while the game ran another driver than the system's: go back to the system
     * driver. Out of memory while RAM saver is off: turn it on. Anything else has no fix.
     */
    static Fix find(String kind, boolean customDriver, boolean ramSaver) {
        if ("driver_lost".equals(kind) && customDriver) return SYSTEM_DRIVER;
        if ("out_of_memory".equals(kind) && !ramSaver) return RAM_SAVER;
        return null;
    }
}
