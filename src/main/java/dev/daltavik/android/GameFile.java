/*
 * Builds user-facing messages and yes/no decisions about a game's file and save folder from plain
 * values. Callers pass in the stored entry, what is on disk and whether access exists.
 */
package dev.daltavik.android;

import java.util.List;

/** Texts and decisions about game files and save folders, free of Android types. */
final class GameFile {
    private GameFile() { }

    static String goneText(String gameDir) {
        return "The game file is gone: " + gameDir + ". Pick it again, or remove the game.";
    }

    /** null when the picked file is the stored entry's game; otherwise the text the relink
     * error shows. */
    static String relinkProblem(String storedTitleId, String storedName, String onDiskTitleId,
                                String onDiskName) {
        // A null on-disk title id means the file could not be read as a game; it is checked first
        // so the comparison below never sees null.
        if (onDiskTitleId == null) return onDiskName + " is not a game this app can read.";
        // Title ids compare ignoring case, so "ABC" and "abc" count as the same game.
        if (!onDiskTitleId.equalsIgnoreCase(storedTitleId))
            return onDiskName + " holds another game (" + onDiskTitleId + "), not " + storedName +
                " (" + storedTitleId + "). Pick " + storedName + "'s file, or add it with Add game.";
        return null;
    }

    /** The name to store instead of {@code storedName}, or null when nothing changes. */
    static String packFix(String storedName, boolean inStore, String packOriginal,
                          String onDiskName) {
        // Order matters: a file in the store never changes the name; otherwise a differing pack
        // original wins; otherwise a differing on-disk name is used. Example: stored a.nsp, no
        // original, on disk b.nsp gives b.nsp.
        if (inStore) return null;
        if (packOriginal != null && !packOriginal.equals(storedName)) return packOriginal;
        if (onDiskName.equals(storedName)) return null;
        return onDiskName;
    }

    static String saveGoneText(String saveDir) {
        return "The save folder " + saveDir + " is gone. Use the app's save, or pick the folder again.";
    }

    /** The position of the entry with that game dir, or -1 when there is none. */
    static <T extends GameList.View> int index(List<T> items, String firstDir) {
        // The first exact match on gameDir wins; a later duplicate is never returned.
        for (int i = 0; i < items.size(); i++) if (items.get(i).gameDir().equals(firstDir)) return i;
        return -1;
    }

    /** True only when there is access but the file is absent. */
    static boolean gone(boolean haveFile, boolean haveAccess) {
        // Without access a missing file cannot be told apart from an unreadable one, so it is not
        // reported as gone.
        return haveAccess && !haveFile;
    }

    /** True only when a save folder is set, there is access, and the folder is absent. */
    static boolean saveGone(String saveDir, boolean haveDir, boolean haveAccess) {
        // A null saveDir means no folder was set, so nothing can be gone.
        return saveDir != null && haveAccess && !haveDir;
    }
}
