package dev.daltavik.android;

/**
 * The notice shown once when the host reports draws it skipped. Native.skipStatus gives "" while
 * nothing was skipped, else a kind and the share of draws skipped, as in "skip 12" or "nomesh 30"
 * (the driver lacks mesh shaders).
 */
final class SkipNotice {
    private SkipNotice() {}

    /** The share of draws skipped, in percent; 0 for an empty or unreadable status. */
    static int percent(String status) {
        if (status == null) return 0;
        String[] words = status.trim().split("\\s+");
        try {
            return Math.max(0, Integer.parseInt(words[words.length - 1].replace("%", "")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the draws were skipped for want of mesh shaders. */
    static boolean noMesh(String status) {
        return status != null && status.trim().startsWith("nomesh");
    }

    static String text(int percent, String driver) {
        return "The GPU driver (" + (driver == null ? "the system's" : driver) + ") skipped "
                + percent + " % of the game's draws, so parts of the picture may be missing. "
                + "Another GPU driver in the game's settings may draw them.";
    }

    static String textNoMesh(int percent) {
        return percent + " % of the game's draws were skipped: this GPU driver has no mesh "
                + "shaders. Parts of the picture may be missing.";
    }
}
