package dev.peanuts.mii;

import java.io.File;

/** Decides when a failed renderer setup is worth trying again: after a wait, or as
 *  soon as the Mii part files change. */
final class MiiGlRetry {
    /** How long after a failure no retry is made while the part files stay the same. */
    static final long WAIT_MS = 30_000;

    private boolean failed;
    private long failedAt;
    private String stamp;

    /**
     * Stamps the part files as they were at the failure.
     */
    void failed(long now, File parts) { failed = true; failedAt = now; stamp = stamp(parts); }
    /**
     * A success clears any failure, so the next one starts a fresh wait.
     */
    void ok() { failed = false; stamp = null; }

    /** True while a retry would be pointless: a recent failure, and the part files are
     *  exactly as they were. Otherwise the failure is forgotten. */
    boolean waiting(long now, File parts) {
        if (!failed) return false;
        // A retry waits only if both hold: under 30 s since the failure, and the stamp unchanged.
        // Any change to a file's name, size or time allows an immediate retry and forgets the
        // failure.
        if (now - failedAt < WAIT_MS && stamp(parts).equals(stamp)) return true;
        failed = false;
        return false;
    }

    /** Name, size and time of every texture and shape file present in the folder. */
    static String stamp(File parts) {
        StringBuilder s = new StringBuilder();
        // The order is fixed by the arrays, so the same files always give the same string.
        for (String[] group : new String[][]{MiiParts.TEXTURE_FILES, MiiParts.SHAPE_FILES})
            for (String name : group) {
                File f = new File(parts, name);
                // Absent files are skipped, so adding or removing a part file changes the stamp.
                if (f.isFile())
                    s.append(name).append(':').append(f.length()).append(':')
                            .append(f.lastModified()).append(';');
            }
        return s.toString();
    }
}
