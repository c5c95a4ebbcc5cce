/*
 * Holds the constant string tables behind the About and Contributors cards. Each table is an array
 * of rows in which an entry's position alone gives its meaning: MADE_BY rows have three entries
 * and BUILT_ON and THIRD_PARTY rows have four, each ending in a page link. Nothing here checks row
 * lengths, so a new row must keep the same entry count and order as its siblings. Several links
 * are built from REPO, so one change there moves all of them.
 */
package dev.peanuts.ui;

/** The strings behind the About / Contributors cards, in one place. */
final class AboutData {
    /**
     * The class has only static data, so it cannot be instantiated.
     */
    private AboutData() {}

    /**
     * This is the base for CONTRIBUTORS and for the page entries built by concatenation in
     * BUILT_ON and THIRD_PARTY.
     */
    static final String REPO = "https://peanutdev.example/peanuts-native";
    /**
     * The value is built by appending a path to REPO at class initialisation, so it always follows
     * REPO.
     */
    static final String CONTRIBUTORS = REPO + "/graphs/contributors";

    /** Who made what upstream: name, what they did, their page. */
    static final String[][] MADE_BY = {
        { "peanutdev", "Peanuts Native", "https://peanutdev.example" },
        { "bananadev", "Banana Native", "https://bananadev.example" },
        { "nxdev", "daltavik", "https://nxdev.example" },
    };

    /** Contributors' names. */
    static final String[] CONTRIBUTED = {
        "contrib-a", "contrib-b", "contrib-c", "contrib-d", "contrib-e",
        "contrib-f", "contrib-g", "contrib-h",
    };

    /** Projects this stands on: name, who built it, the terms, page. */
    static final String[][] BUILT_ON = {
        { "Banana Native", "bananadev", "GPL-3.0-or-later", "https://bananadev.example/BananaNative" },
        { "daltavik", "nxdev", "MIT", "https://nxdev.example/daltavik" },
        { "Eden Duo", "The companions' runtime", "Its notice", "https://peanutdev.example/eden-duo" },
        { "All notices", "This app's license notice", "Read", REPO + "/blob/main/android/NOTICE.md" },
    };

    /** Third-party code and tables: name, what it does, the terms, page. */
    static final String[][] THIRD_PARTY = {
        { "Frame generation", "From Eden and lsfg-vk", "GPL-3.0-or-later", REPO + "/blob/main/android/NOTICE.md" },
        { "FidelityFX FSR 1", "The FSR upscaler", "MIT", REPO + "/blob/main/dm/third_party/README.md" },
        { "libadrenotools", "Loads a custom GPU driver", "BSD-2", REPO + "/blob/main/dm/third_party/README.md" },
        { "Zstandard", "Unpacks the shader library", "BSD", REPO + "/blob/main/dm/third_party/README.md" },
        { "Noto Sans", "The font games fall back to", "OFL-1.1", REPO + "/blob/main/dm/third_party/README.md" },
        { "Ryujinx", "Shader translation, the default Miis", "MIT", REPO + "/blob/main/dm/third_party/README.md" },
        { "nx2android", "Some fixes, adapted", "MIT", "https://fixdev.example/nx2android" },
        { "vee", "The Miis' colours and face layout", "MIT", "https://veedev.example/vee" },
        { "bcdec", "Unpacks the Mii parts' textures", "MIT", "https://bcdecdev.example/bcdec" },
        { "AmiiboAPI", "Every amiibo's name, use and picture", "MIT", "https://amiibodev.example/AmiiboAPI" },
        { "ACNH 60 FPS + SpeedFix", "fpsdev's 60 fps for Animal Crossing", "CC BY-NC 4.0", "https://fpsdev.example/acnh-60fps" },
    };
}
