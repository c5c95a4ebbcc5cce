package dev.peanuts.build;

import java.io.File;

/**
 * A folder that holds one version's exefs and romfs at its top rather than in a folder named
 * base, where Build looks for them.
 */
public final class VersionFolder {
    private VersionFolder() {}

    /** Whether [dir] is one version's own folder, with exefs/main at its top and no base or
     *  updates folder. */
    public static boolean is(File dir) {
        // exefs/main must be a file. A base or updates entry of any kind, file or folder, rules
        // the folder out.
        return dir != null && dir.isDirectory()
                && new File(dir, "exefs/main").isFile()
                && !new File(dir, "base").exists() && !new File(dir, "updates").exists();
    }

    /** Why [dir] cannot be built as it is laid out, or null when it is not such a folder. */
    public static String why(File dir) {
        // Null also for a null or missing dir, since is() gives false for both.
        if (!is(dir)) return null;
        String name = dir.getName();
        return name + " has one version's exefs and romfs folders at its top, and Build looks for them in a folder named base. "
                + "Make a folder named base in " + name + ", move exefs and romfs into it, then Rescan and build again.";
    }
}
