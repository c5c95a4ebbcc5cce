package dev.daltavik.android;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Build rules for GPU drivers known to draw broken on matching hardware.
 */
final class KnownDrivers {
    private KnownDrivers() {}

    /**
     * @param build   build id looked for in driver.info, lowercased.
     * @param gpu     GPU conditions matched against the Vulkan facts.
     * @param name    how the driver is called in notices.
     * @param where   what the defect hits in short.
     * @param instead the driver suggested instead.
     */
    static final class Bad {
        final String build;
        final String gpu;
        final String name;
        final String where;
        final String instead;

        Bad(String build, String gpu, String name, String where, String instead) {
            // Lowercased once here, so has() matches case-insensitively against a lowercased
            // haystack.
            this.build = build.toLowerCase(Locale.ROOT);
            this.gpu = gpu;
            this.name = name;
            this.where = where;
            this.instead = instead;
        }
    }

    /** GPU condition for the Adreno 7xx family: vendor id and device family byte. */
    static final String ADRENO_7XX =
            "gpu.vendor=0x5143,gpu.device&0xff000000=0x43000000";

    static final String NOTICE_TITLE = "GPU driver problem";

    /**
     * Rules are checked in list order, and the first one that hits wins.
     */
    static final List<Bad> BAD = Collections.unmodifiableList(Arrays.asList(
            new Bad(
                    "c5ef4bdfab",
                    ADRENO_7XX,
                    "Turnip v27.0.0-R3",
                    "Adreno 7xx",
                    "Turnip 27.0.0-R2")));

    /**
     * The rule hitting this driver, or null. The build is identified by
     * driver.info from the driver's facts, with the meta names as the
     * fallback only when that is empty; the GPU is then checked by
     * gpuMatches().
     */
    static Bad find(Map<String, String> driverFacts, Map<String, String> systemFacts,
                    String... metaNames) {
        String info = "";
        // driver.info is trimmed, so a whitespace-only value counts as empty and falls back to the
        // meta names.
        if (driverFacts != null) info = driverFacts.getOrDefault("driver.info", "").trim();
        for (Bad rule : BAD) {
            boolean hit = info.isEmpty() ? metaHas(metaNames, rule.build)
                    : has(info, rule.build);
            if (hit && gpuMatches(rule, driverFacts, systemFacts)) return rule;
        }
        return null;
    }

    /**
     * A null haystack never matches. The needle must already be lowercase.
     */
    private static boolean has(String haystack, String lowercasedNeedle) {
        return haystack != null
                && haystack.toLowerCase(Locale.ROOT).contains(lowercasedNeedle);
    }

    private static boolean metaHas(String[] candidates, String lowercasedNeedle) {
        if (candidates != null) {
            for (String candidate : candidates) {
                if (has(candidate, lowercasedNeedle)) return true;
            }
        }
        return false;
    }

    /* The first snapshot (driver's own, then system) carrying a known GPU
     * decides the match; without one, the custom-driver readiness check of
     * the driver's facts (or the system facts when those lack a vendor)
     * decides. */
    static boolean gpuMatches(Bad rule, Map<String, String> driverFacts,
                              Map<String, String> systemFacts) {
        for (Map<String, String> facts : Arrays.asList(driverFacts, systemFacts)) {
            // A snapshot decides only when it has gpu.device and its GPU is known. Driver facts
            // are tried before system facts.
            if (facts != null && facts.containsKey("gpu.device") && Recommend.known(facts)) {
                return Recommend.matches(rule.gpu, facts);
            }
        }
        // A driver snapshot without gpu.vendor falls back to the system facts, which may be null.
        Map<String, String> fallback = driverFacts != null
                && driverFacts.containsKey("gpu.vendor") ? driverFacts : systemFacts;
        return Readiness.customDriversFit(fallback);
    }

    static String pickerText(Bad rule) {
        return rule.name + ": draws broken on this phone (striped picture, broken menus). Use another driver.";
    }

    static String notice(Bad rule) {
        return "This GPU driver draws broken on this phone: the picture and the app's own screens can be striped or blink. "
                + rule.instead + " or another driver works.";
    }

    static String logLine(Bad rule, String driverLabel) {
        // A null label drops the "<label> is " part, so the line starts with "a known broken
        // build".
        return "[RED] GPU driver: " + (driverLabel == null ? "" : driverLabel + " is ")
                + "a known broken build, " + rule.name + " (Mesa git-" + rule.build + ") on " + rule.where
                + ": the picture and the app's own screens can be striped or blink; "
                + rule.instead + " or another driver works";
    }
}
