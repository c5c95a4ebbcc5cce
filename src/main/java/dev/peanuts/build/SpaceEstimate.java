package dev.peanuts.build;

import java.io.File;
import java.util.Locale;

/**
 * The space estimates behind the free space warning.
 */
public final class SpaceEstimate {

    private SpaceEstimate() {
    }

    /**
     * The size of a file, or of all files under a folder; 0 when there is
     * nothing.
     */
    public static long onDiskBytes(File path) {

        // Sums file lengths, not allocated blocks; a folder that cannot be listed adds 0.
        if (path == null || !path.exists())
            return 0;

        if (!path.isDirectory())
            return path.length();

        long total = 0;
        var ds = path.listFiles();
        if (ds != null)
            for (var d : ds)
                total += onDiskBytes(d);

        return total;
    }

    /**
     * Usable space of the nearest folder at or above {@code path};
     * Long.MAX_VALUE when there is none.
     */
    public static long freeBytes(File path) {

        if (path == null)
            return Long.MAX_VALUE;

        // Starts at path itself when it is a folder. Long.MAX_VALUE when no folder exists above
        // it, so that part raises no warning.
        while (path != null && !path.isDirectory())
            path = path.getParentFile();

        return path == null ? Long.MAX_VALUE : path.getUsableSpace();
    }

    /**
     * The warning about too little free space in the game folder (only when
     * {@code sameDevice}) and for the build, or null when there is enough.
     */
    public static String warning(
            long obbBytes, long packBytes, boolean sameDevice, File pack, File workdir) {

        var sb = new StringBuilder();

        if (sameDevice) {

            var free = freeBytes(pack);
            // The game folder is checked only when sameDevice is set.
            if (free < obbBytes)
                sb.append("Needs about ").append(words(obbBytes))
                        .append(" free in the game folder, and ").append(words(free)).append(" is free there now.");
        }

        var need = packBytes(packBytes);
        var free = freeBytes(workdir);

        if (free < need) {

            // Both sentences are joined by one space.
            if (sb.length() > 0)
                sb.append(' ');

            sb.append("Needs about ").append(words(need))
                    .append(" free on this device for the build, and ").append(words(free)).append(" is free now.");
        }

        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * The space needed in all: the unpacked game when {@code sameDevice},
     * plus the build.
     */
    public static long totalNeeded(long obbBytes, long packBytes, boolean sameDevice) {
        return (sameDevice ? obbBytes : 0) + packBytes(packBytes);
    }

    /**
     * The sentence about the space needed only while the game is unpacked;
     * empty when there is none.
     */
    public static String unpackSentence(long obbBytes) {
        // The leading space lets this follow another sentence; 0 or less gives "".
        return obbBytes <= 0
                ? ""
                : " About " + words(obbBytes) + " of it only while the compressed game is unpacked.";
    }

    public static String words(long bytes) {

        // Long.MAX_VALUE is what freeBytes gives when no folder is found.
        if (bytes == Long.MAX_VALUE)
            return "an unknown amount";

        // Binary gigabytes with one decimal and a decimal point: 1610612736 bytes give "1.5 GB".
        return String.format(Locale.US, "%.1f GB", bytes / 1_073_741_824.0);
    }

    // The space the build needs: 1.3 times the input plus 500 MB.
    public static long packBytes(long obbBytes) {
        // The product is truncated: 2 GiB gives 2791728742 plus 524288000, that is 3316016742
        // bytes, shown as "3.1 GB".
        return (long) (obbBytes * 1.3) + (500L << 20);
    }
}
