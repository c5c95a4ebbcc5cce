package dev.daltavik.android;

/**
 * The build's constants, as a Gradle build would generate them. Only what the code reads.
 */
public final class BuildConfig {

    private BuildConfig() {}

    /**
     * The profile table of the titles this build runs, one tab-separated row per title in the
     * columns Profile.parse reads: title id, name, shader total, shader inputs, builds
     * ("version key=hash ... @name;..."), then the optional columns.
     */
    public static final String NX_PROFILES =
            "0100000000010000\tTest Game\t0\t\t"
                    + "0 main=0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
                    + " @1.0.0\n"
            + "0100ABCD00000000\tSample Game\t0\t\t"
                    + "0 main=fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210"
                    + " @1.0.0\n";
}
