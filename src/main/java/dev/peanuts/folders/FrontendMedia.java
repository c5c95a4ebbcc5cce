package dev.peanuts.folders;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a frontend's scraped pictures, ES-DE and Cocoon layouts, without changing
 * them, and finds the picture for a title by its ID or its name.
 */
public final class FrontendMedia {

    private FrontendMedia() {}

    /** The subfolders a game's cover is looked for in, in preference order. */
    public static final List<String> COVER = Arrays.asList(
            "icon", "covers");

    /** The subfolders a game's banner is looked for in, in preference order. */
    public static final List<String> BANNER = Arrays.asList(
            "hero", "fanart", "screenshot_title", "titlescreens", "screenshot_gameplay", "screenshots");

    /** Subfolders that mark an ES-DE and a Cocoon picture folder. */
    private static final List<String> ESDE = Arrays.asList(
            "covers", "fanart", "titlescreens", "screenshots", "marquees", "miximages");
    private static final List<String> COCOON = Arrays.asList(
            "icon", "hero", "screenshot_title", "screenshot_gameplay", "logo");

    /** A 16 hex digit title ID starting with 01, not part of a longer hex run. */
    private static final Pattern ID = Pattern.compile("(?i)(?<![0-9a-f])(01[0-9a-f]{14})(?![0-9a-f])");

    /**
     * Finds the Switch picture folder from whatever level the user picked:
     * {@code downloaded_media}'s parent, {@code downloaded_media} itself, or the
     * system folder. Null when none of them has a known layout.
     */
    public static File systemDir(File downloadedMedia) {
        // Checked from the deepest guess outward, and the first level with a known layout wins.
        for (File root : new File[]{new File(new File(downloadedMedia, "downloaded_media"), "switch"),
                new File(downloadedMedia, "switch"),
                downloadedMedia}) {
            if (layout(root)  !=  null) return root;
        }
        return null;
    }

    /** Which frontend these pictures came from, or null if neither. */
    public static String layout(File root) {
        if (root  ==  null) return null;
        // Cocoon is checked first, so a folder with subfolders of both layouts counts as Cocoon.
        for (String d : COCOON) if (new File(root, d).isDirectory()) return "Cocoon";
        for (String d : ESDE) if (new File(root, d).isDirectory()) return "ES-DE";
        return null;
    }

    /** How deep the walk goes below a picture folder. */
    private static final int MAX_DEPTH = 4;

    private static void walk(File dir, List<File> out, int depth) {
        // Depth 0 is the subfolder itself, so five levels are listed. listFiles gives null for a
        // missing or unreadable folder, which is skipped.
        File[] entries = depth > MAX_DEPTH ? null : dir.listFiles();
        if (entries  ==  null) return;
        for (File f : entries) {
            if (f.isDirectory()) walk(f, out, depth + 1);
            else if (picture(f.getName()) && f.length() > 0) out.add(f);
        }
    }

    static boolean picture(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".webp");
    }

    /**
     * Walks a frontend's picture folder once and keeps the non-empty pictures
     * grouped by subfolder, in the order given, each group sorted by path.
     */
    public static final class Index {
        /** {@code null} when the folder has no known layout. */
        public final String layout;
        final List<List<File>> byType = new ArrayList<List<File>>();

        public Index(File root, List<String> folders) {
            layout = layout(root);
            for (String folder : folders) {
                List<File> out = new ArrayList<File>();
                if (root != null) walk(new File(root, folder), out, 0);
                // listFiles has no set order; sorting by path makes equal ranks pick the same file
                // each time.
                out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
                byType.add(out);
            }
        }
    }

    /**
     * The picture for one title, from the first group of the {@link Index} that
     * has a match, or null.
     *
     * @param titles names accepted as the whole file stem, ignoring case
     */
    public static File find(Index index, String id, String title, List<String> titles) {
        String upper = id.toUpperCase(Locale.ROOT);
        String normalized = plain(title);
        for (List<File> files : index.byType) {
            File winner = null;
            // Starting at 4 keeps a file with no match from winning; strict < keeps the first file
            // in path order among equal ranks.
            int winnerRank = 4;
            for (File file : files) {
                int r = rank(stem(file.getName()), upper, normalized, titles);
                if (r < winnerRank) {
                    winner = file;
                    winnerRank = r;
                }
            }
            // A match in an earlier group wins over a better one later: an icon found by name
            // beats a cover with the exact ID.
            if (winner != null) return winner;
        }
        return null;
    }

    /**
     * 0 for the title's own ID, 1 for an ID of the same base title, 2 for a listed
     * name, 3 for the same plain title, 4 for no match. A stem with only other IDs
     * in it does not match by name.
     */
    private static int rank(String name, String upper, String normalized, List<String> titles) {
        int skin = 4;
        boolean other = false;
        Matcher ids = ID.matcher(name);
        // Every ID in the stem is looked at; the title's own ID returns at once.
        while (ids.find()) {
            String found = ids.group(1).toUpperCase(Locale.ROOT);
            if (found.equals(upper)) return 0;
            // For example 0100ABCD12341800 has the base 0100ABCD12340000.
            if (owner(found).equals(upper)) skin = 1;
            else other = true;
        }
        // Any other title's ID in the stem blocks matching by name.
        if (skin < 4 || other) return skin;
        for (String title : titles) if (title != null && title.equalsIgnoreCase(name)) return 2;
        // An empty plain title never matches, so a name of only symbols does not match every stem
        // that is empty too.
        if (!normalized.isEmpty() && normalized.equals(plain(name))) return 3;
        return 4;
    }

    /** The base title ID: the 0x1000 bit and the low twelve bits cleared. */
    static String owner(String id) {
        // Unsigned parsing takes all 16 hex digits without a sign check.
        long bits = Long.parseUnsignedLong(id, 16);
        if ((bits & 0x1000L) != 0L) bits -= 0x1000L;
        // %016X keeps the leading zeros and upper case, so the result compares with the
        // upper-cased ID.
        return String.format(Locale.ROOT, "%016X", bits & ~0xFFFL);
    }

    /** The name without its extension. */
    public static String stem(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".png" whole instead of giving an empty stem.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * A title without bracketed and parenthesized parts and diacritics, lower
     * case, letters and digits only.
     */
    static String plain(String title) {
        if (title == null) return "";
        // "Pokémon Sword (EU) [v1]" ends as "pokemonsword": brackets go first, then the accents,
        // then everything but letters and digits.
        String out = title.replaceAll("\\([^)]*\\)|\\[[^\\]]*\\]", " ");
        return java.text.Normalizer.normalize(out, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }

    /** A cache key that changes when the file does. */
    public static String signature(File f) {
        // Size or modification time changing changes the key; the path keeps two files with the
        // same size and time apart.
        return f.length() + " " + f.lastModified() + " " + f.getPath();
    }
}
