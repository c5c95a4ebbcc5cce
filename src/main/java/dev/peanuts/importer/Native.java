package dev.peanuts.importer;

/**
 * JNI entry points of the importer of console game files, held in the host library. When the
 * library cannot be loaded, the class does not initialise and its callers take their own path.
 * A failed call returns a negative code or null, and lastError tells why.
 */
public final class Native {
    static {
        System.loadLibrary("nxhost");
    }

    private Native() {}

    /** Progress of a long call: a phase such as "unpack/…" or "check/…", and its counts. */
    @FunctionalInterface
    public interface Progress {
        void on(String phase, long done, long total);
    }

    /** Loads the keys file; 0 when it is good. */
    public static native int keys(String prodKeysPath);

    /** The file's parts as a JSON array, or null. */
    public static native String probe(String path);

    /** Why the last call failed, or "". */
    public static native String lastError();

    public static native void cancel(boolean force);

    /** Writes the chosen parts to a .nup; update -1 takes any, 0 none. 0 on success. */
    public static native int writeNup(String out, String[] inputs, String appId, long update,
                                      String[] withoutDlcIds, Progress progress);

    /** Extracts the title's exefs into outDir; 0 on success. */
    public static native int extractExefs(String outDir, String[] inputs, String appId,
                                          Progress progress);

    /** One file of the romfs the spec names, or null. */
    public static native byte[] readRomfsFile(String nspSpec, String entry, int index);

    public static native int icon(String namespace, String name, String color);

    public static native int firmwareFonts(String directory, String codePage);
}
