package dev.peanuts.ui;

import java.util.Map;

/**
 * The phone's own Mali driver, which has no placed memory maps, so nothing is drawn with it,
 * and the words for that black screen.
 */
public final class MaliDriver {
    private MaliDriver() {}

    /** ARM's GPU vendor ID. */
    static final long VENDOR_ARM = 0x13B5;

    /** Whether the props describe an ARM GPU, by vendor ID, else by the GPU's name. */
    public static boolean arm(Map<String, String> props) {
        if (props == null) return false;
        String id = props.get("gpu.vendor");
        if (id != null && !id.trim().isEmpty()) {
            try {
                // Long.decode takes "0x13B5", "#13B5" or decimal "5045"; a leading 0 reads as
                // octal.
                return Long.decode(id.trim()) == VENDOR_ARM;
            } catch (NumberFormatException e) {
                // Not a number: fall through to the GPU's name.
            }
        }
        // Reached when the vendor ID is missing, blank or not a number.
        return "mali".equals(DriverMatch.family(props.get("gpu.name")));
    }

    /**
     * Why the screen stayed black, and what to install from there.
     *
     * {@code picked} is the GPU driver the player chose, or null for the phone's own;
     * {@code drivers} tells whether the picked driver actually loaded.
     */
    public static String advice(String picked, Map<String, String> drivers) {
        if (picked == null) {
            return ".\n\nThe phone's own Mali driver has no placed memory maps, so nothing is"
                    + " drawn: the screen stays black while the game runs. Install a PanVK"
                    + " driver that has them (Settings › GPU driver › Add a driver) and pick"
                    + " it there, or in this game's Game settings.";
        }
        // The picked driver counts as loaded unless the props name a GPU and driver.custom is
        // empty. Props that are missing or have no "gpu.name" prove nothing, so they get the same
        // text as a driver that loaded.
        boolean picking = drivers != null
                && drivers.containsKey("gpu.name")
                && !drivers.getOrDefault("driver.custom", "").isEmpty();
        if (picking || drivers == null || !drivers.containsKey("gpu.name")) {
            return ".\n\nWith this GPU driver (" + picked + ") nothing is drawn: the screen"
                    + " stays black while the game runs. The phone's own Mali driver has no"
                    + " placed memory maps either. Pick a PanVK build that has them (Settings"
                    + " › GPU driver › Add a driver), there or in this game's Game settings.";
        }
        return ".\n\nThe picked GPU driver (" + picked + ") did not load, so the phone's own"
                + " Mali driver ran, and it has no placed memory maps: the screen stays black"
                + " while the game runs. Try another PanVK build (Settings › GPU driver ›"
                + " Add a driver), there or in this game's Game settings.";
    }

    /** The caveat on picking a PanVK build. */
    static String hint() {
        return "Games need a PanVK build with placed memory maps, and not every build has them."
                + " Check the release notes for your GPU model.";
    }
}
