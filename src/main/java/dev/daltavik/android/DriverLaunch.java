package dev.daltavik.android;

/**
 * Which Vulkan driver a game draws with, as one testable rule.
 *
 *   - DM_VK_DRIVER = system (or an absent or empty value) = the system
 *     Vulkan driver, no override
 *   - anything else names a driver the user installed
 */
final class DriverLaunch {
    private DriverLaunch() {}

    /** True when the game draws with the system Vulkan driver: the
       value is absent entirely, empty, or "system". The last
       DM_VK_DRIVER line wins. */
    static boolean usesSystem(Iterable<String> profileLines) {
        String v = "";
        for (String l : profileLines) {
            int eq = l.indexOf('=');
            // This skips lines with no '=' and lines whose key is empty.
            if (eq <= 0) {
                continue;
            }
            if (l.substring(0, eq).trim().equals("DM_VK_DRIVER")) {
                v = l.substring(eq + 1).trim();
            }
        }
        // The match is case-sensitive: "System" names an installed driver.
        return v.isEmpty() || v.equals("system");
    }
}
