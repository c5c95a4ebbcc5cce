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
                    + " @1.0.0"
                    // reqs, status, delta, stamp, resolution (render sizes from 720p, of a 1080p original),
                    // romfs checks, GPU timing, window
                    + "\t\t\t\t\trender:720:1920x1080\t\t\t"
                    // decoupled, drs, fps limit, dlss, present only, steps, vegetation detail
                    + "\t1\t1\t0\t0\t0\t1\t0"
                    // options: one switch, "env|label|description"
                    + "\tDM_SAMPLE_SWITCH|Sample switch|The sample profile's own switch"
                    // scenes, presets, skip layers
                    + "\t\t\t"
                    // recommend: one rule that always holds
                    + "\tupscaler=fsr1"
                    // variants, preset from, Link Play, camera aspects, time of day, cheats
                    + "\t\t\t1\t\t1\t0"
                    // fps limit max, fps locker, fps locker plan, fps limit min, fps modes, 120 Hz plan
                    + "\t60\t\t\t20\t\t"
                    // elapsed frame step, owned by default, aspect plan, aspect untested, fps target
                    + "\t0\t0\t\t0\t0"
                    // fps rates, thermal cap, option groups, local play, thread tuning
                    + "\t\t0\t\t\t\n"
            // program 1 of Sample Game's dump: its Switch 2 Edition
            + "0100ABCD00000001\tSample Game - Nintendo Switch 2 Edition\t0\t\t"
                    + "0 main=00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
                    + " @1.0.0\n";
}
