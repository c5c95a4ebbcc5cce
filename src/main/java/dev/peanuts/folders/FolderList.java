package dev.peanuts.folders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The rules every piece of code that handles folder lists agrees on: how paths
 * are cleaned and compared, added, removed and matched to the files in them.
 */
public final class FolderList {

    private FolderList() {}

    /** What happened when somebody asked to add a folder. */
    public enum Added { ADDED, ALREADY, FULL, NOT_A_PATH }

    /**
     * Trims a folder path and drops trailing slashes, keeping a lone "/".
     * Returns null for null or empty input.
     */
    public static String clean(String dir) {
        if (dir  ==  null) return null;
        // "///" becomes "/", and blank input becomes null.
        String p = dir.trim();
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? null : p;
    }

    /** Whether two folder paths name the same folder after {@link #clean}, ignoring case. */
    public static boolean same(String a, String b) {
        String x = clean(a);
        String y = clean(b);
        // Locale.ROOT keeps the comparison independent of the device's locale.
        return x  !=  null && y  !=  null && x.toLowerCase(Locale.ROOT).equals(y.toLowerCase(Locale.ROOT));
    }

    /** Both lists joined, cleaned and without repeats, in order. */
    public static List<String> read(Collection<String> games, Collection<String> addons) {
        List<String> all = new ArrayList<>();
        if (games  !=  null) for (String s : games) put(all, s);
        if (addons  !=  null) for (String s : addons) put(all, s);
        return all;
    }

    private static void put(List<String> out, String raw) {
        String dir = clean(raw);
        if (dir == null) return;
        // The first spelling wins: "/A" then "/a/" keeps "/A".
        for (String have : out) if (same(have, dir)) return;
        out.add(dir);
    }

    /**
     * Fills {@code result} with the list plus the folder when it is an absolute
     * path, not already in the list and the list is not full (0 is no limit).
     */
    public static Added add(List<String> have, String dir, int max, List<String> result) {
        String path = clean(dir);
        // result starts as a copy of have in every outcome, so a caller can save it whatever is
        // returned.
        result.clear();
        result.addAll(have);
        // Relative or blank paths are refused before the repeat and limit checks.
        if (path  ==  null || !path.startsWith("/")) return Added.NOT_A_PATH;
        // Repeats are checked before the limit, so a folder already in a full list reports
        // ALREADY, not FULL.
        for (String f : have) if (same(f, path)) return Added.ALREADY;
        if (max > 0 && have.size() >= max) return Added.FULL;
        result.add(path);
        return Added.ADDED;
    }

    /** Removal, by the same rule of equality. */
    public static List<String> remove(List<String> have, String dir) {
        List<String> kept = new ArrayList<>();
        // same cleans dir, so a null or blank dir matches nothing and the whole list is kept.
        for (String f : have) if (!same(f, dir)) kept.add(f);
        return kept;
    }

    /** The list with the preferred folder moved to the front, the rest in their order. */
    public static List<String> first(List<String> have, String preferred) {
        List<String> out = new ArrayList<>();
        // Every entry equal to the preferred folder moves, repeats included.
        for (String f : have) if (same(f, preferred)) out.add(f);
        for (String f : have) if (!same(f, preferred)) out.add(f);
        return out;
    }

    /**
     * The folder that is the file or contains it, never a sibling sharing a prefix
     * ("/a" does not hold "/ab"). The longest match wins.
     */
    public static String holding(List<String> folders, String file) {
        String base = clean(file);
        if (base == null) return null;
        String lower = base.toLowerCase(Locale.ROOT);
        String best = null;
        for (String f : folders) {
            String canonical = clean(f);
            if (canonical == null) continue;
            String root = canonical.toLowerCase(Locale.ROOT);
            // Case is ignored. "/a" holds "/a" and "/a/b" but not "/ab"; a root of "/" holds every
            // absolute path.
            if (!lower.equals(root) && !lower.startsWith(root.equals("/") ? "/" : root + "/")) continue;
            // "/a" and "/a/b" both hold "/a/b/c", and "/a/b" wins; on equal length the first
            // folder stays.
            if (best  ==  null || canonical.length() > best.length()) best = canonical;
        }
        return best;
    }

    /** The folder holding the file, else the first folder, else null. */
    public static java.io.File home(List<String> folders, String file) {
        String owner = holding(folders, file);
        // The first folder is cleaned too, so a blank first entry gives null.
        if (owner  ==  null && !folders.isEmpty()) owner = clean(folders.get(0));
        return owner == null ? null : new java.io.File(owner);
    }
}
