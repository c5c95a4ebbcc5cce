package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The save directories of a game's other users, found beside the current user's save directory.
 */
final class UserSaveDirs {
    /** A user ID in a directory name: 32 lowercase hex digits. */
    private static final Pattern UID = Pattern.compile("[0-9a-f]{32}");

    private UserSaveDirs() {
    }

    /** Maps every other user's ID to their save directory, in stable order. */
    static Map<String, File> others(File current) {
        Map<String, File> out = new LinkedHashMap<>();
        File parent = current.getAbsoluteFile().getParentFile();
        // A null list (not a directory, or unreadable) yields an empty map.
        String[] names = parent == null ? null : parent.list();
        if (names == null) {
            return out;
        }
        // Sorted, so the map's order is the same on every boot rather than in filesystem order.
        Arrays.sort(names);
        // Only directories named <current>_user_<lowercase hex ID> count.
        String prefix = current.getName() + "_user_";
        for (String name : names) {
            if (name.startsWith(prefix) && name.length() == prefix.length() + 32
                && UID.matcher(name.substring(prefix.length())).matches()) {
                File dir = new File(parent, name);
                if (dir.isDirectory()) {
                    out.put(name.substring(prefix.length()), dir);
                }
            }
        }
        return out;
    }

    /** The users that hold a save but are not among the offered accounts. */
    static List<String> removed(File current, List<String> offered) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, File> e : others(current).entrySet()) {
            // IDs are compared as exact strings, so offered IDs must be lowercase to match.
            // Directories without files are not reported.
            if (!offered.contains(e.getKey()) && SaveStore.hasFiles(e.getValue())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * Finishes stopped restores in the other users' save directories.
     *
     * @return a report of what was finished or left, or null when nothing was pending
     */
    static String recoverUsers(File current) {
        List<String> recovered = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (File dir : others(current).values()) {
            if (!SaveStore.pending(dir)) {
                continue;
            }
            try {
                // A false return is neither recovered nor failed. If every return is false, the
                // result is null, as if nothing were pending.
                if (SaveStore.recoverLocked(dir)) {
                    recovered.add(dir.getName());
                }
            } catch (IOException | RuntimeException e) {
                failed.add(dir.getName() + " (" + e.getMessage() + ")");
            }
        }
        if (recovered.isEmpty() && failed.isEmpty()) {
            return null;
        }
        // When both lists are non-empty, the two parts are joined with "; ".
        return (recovered.isEmpty() ? ""
            : "a stopped restore into another user's save was finished first: " + String.join(", ", recovered))
            + (recovered.isEmpty() || failed.isEmpty() ? "" : "; ")
            + (failed.isEmpty() ? "" : "left as it is, its restore cannot be finished: "
            + String.join(", ", failed));
    }

    /**
     * Turns a name into a single file name component: characters outside {@code [0-9A-Za-z._-]} become
     * underscores, and the result is cut to 32 characters.
     */
    static String fileName(String nickname) {
        // The nickname must not be null. Trimming happens before replacement, and an all-space
        // name gives an empty result.
        String clean = nickname.trim().replaceAll("[^0-9A-Za-z._-]", "_");
        return clean.length() > 32 ? clean.substring(0, 32) : clean;
    }
}
