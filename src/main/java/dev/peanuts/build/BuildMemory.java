package dev.peanuts.build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sizes a build's worker count and concurrent translator calls to the device's memory.
 */
public final class BuildMemory {
    /** Workers and concurrent translator calls. */
    public static final class Plan {
        public final int workers;
        public final int xlate;
        /** What was read, to put in the log: the numbers, not a verdict. */
        public final String why;

        Plan(int workers, int xlate, String why) {
            this.workers = workers;
            this.xlate = xlate;
            this.why = why;
        }
    }

    private BuildMemory() {}

    /**
     * @param deviceMb total physical memory
     * @param freeMb   memory free right now
     * @param kills    how many translator calls were already killed for memory; each halves the
     *                 plan, at most three times
     * @param filesCeiling the most workers the file ceiling allows; never raised above
     */
    public static Plan plan(long deviceMb, long freeMb, int kills, int filesCeiling) {
        // A reading of zero or less, or of 14000 MB and up, counts as unknown.
        boolean known = deviceMb > 0 && deviceMb < 14000;
        int workers = Math.max(1, filesCeiling);
        int xlate;
        // No usable reading: plan as for a large device.
        if (!known) {
            xlate = 4;
        } else if (deviceMb < 6500) {
            workers = 1;
            xlate = 1;
        } else if (deviceMb < 10000) {
            workers = Math.min(workers, 2);
            xlate = 2;
        } else {
            xlate = 3;
        }
        // Little free memory right now narrows the plan further.
        if (freeMb > 0) {
            // Reached only with a reading: meminfoMb gives 0 for an absent label, and 0 narrows
            // nothing.
            if (freeMb < 1500) { workers = 1; xlate = 1; }
            else if (freeMb < 2500) { workers = Math.min(workers, 2); xlate = Math.min(xlate, 2); }
        }
        // Negative kill counts act as none, more than three as three. Example: 4 workers and 3
        // calls become 2 and 1 after one kill, 1 and 1 after two.
        int n = Math.min(Math.max(kills, 0), 3);
        for (int i = 0; i < n; i++) { workers = Math.max(1, workers / 2); xlate = Math.max(1, xlate / 2); }
        return new Plan(workers, xlate,
                "memory " + deviceMb + " MB, free " + freeMb + " MB, " + n + " earlier kills: "
                        + workers + " workers, " + xlate + " translator calls");
    }

    /** A memory reading in MiB out of /proc/meminfo, by its label; 0 when it is absent. */
    public static long meminfoMb(String meminfo, String key) {
        for (String line : meminfo.split("\n")) {
            if (!line.startsWith(key + ":")) continue;
            // The first whitespace-separated token after the colon is the number.
            String[] parts = line.substring(key.length() + 1).trim().split("\\s+");
            // /proc/meminfo gives kB; "MemTotal: 8000000 kB" reads as 7812 MiB.
            try { return Long.parseLong(parts[0]) / 1024; } catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }

    public static String readMeminfo() {
        try {
            return new String(Files.readAllBytes(new File("/proc/meminfo").toPath()), StandardCharsets.US_ASCII);
        } catch (Exception ignored) {
            // An unreadable file gives an empty text, which every meminfoMb lookup reads as 0.
            return "";
        }
    }
    /** The lower of a requested count and the ceiling; a value that is not a number comes back unchanged. */
    public static String cap(String requested, int filesCeiling) {
        try {
            int n = Integer.parseInt(requested.trim());
            // Example: "8" with a ceiling of 4 gives "4".
            return String.valueOf(Math.min(n, filesCeiling));
        } catch (NumberFormatException ignored) {
            return requested;
        }
    }
}
