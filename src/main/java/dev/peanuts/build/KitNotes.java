package dev.peanuts.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The release notes kept with the build kits.
 *
 * <p>A change is one row split into columns: title id, port, version, kind and text in
 * columns one to five, and optionally the authors in column six, separated by commas.
 */
public final class KitNotes {

    /** The kinds of change a note may have. */
    public static final String NEW = "new";
    public static final String CHANGED = "changed";
    public static final String FIXED = "fixed";
    public static final String NOT = "not";

    public static final String GAME = "game";

    public static final String SHADERS = "shaders";

    public static final String ABOUT = "about";

    /**
     * Each part is 0 or one to three digits with no leading zero, so it is at most 999 and
     * parseInt in numbers cannot overflow. For example, "1.10.0" matches but "01.2.3" does not.
     */
    static final Pattern VERSION = Pattern.compile(
        "(0|[1-9]\\d{0,2})\\.(0|[1-9]\\d{0,2})\\.(0|[1-9]\\d{0,2})");

    /** One change, as a row of the notes gives it. */
    public static final class Note {
        public final String titleId;
        public final String port;
        public final String version;
        public final String kind;
        public final String text;
        public final List<String> authors;

        Note(String titleId, String port, String version, String kind, String text,
                List<String> authors) {
            this.titleId = titleId;
            this.port = port;
            this.version = version;
            this.kind = kind;
            this.text = text;
            this.authors = authors;
        }
    }

    /** A release heading: an app version, its date and app, and its changes. */
    public static final class Version {
        public final String version;
        public final String date;
        public final String app;
        public final List<Note> notes = new ArrayList<>();

        Version(String version, String date, String app) {
            this.version = version;
            this.date = date;
            this.app = app;
        }
    }

    private KitNotes() {
    }

    /**
     * One row, or null when it is not shaped like a change: the version must be
     * semantic, the kind lowercase letters, the text nonblank. Authors not shaped like
     * a login are dropped.
     */
    static Note note(String[] part) {
        // Column zero is never read, so a row needs at least six entries. The text is index 5 and
        // the authors are the optional index 6.
        if (part.length < 6 || !VERSION.matcher(part[3]).matches()
                || !part[4].matches("[a-z]{1,16}") || part[5].trim().isEmpty()) {
            return null;
        }
        List<String> authors = new ArrayList<>();
        if (part.length > 6) {
            // Names are not trimmed, so in "a, b" the " b" fails the pattern and is dropped.
            for (String name : part[6].split(",")) {
                if (name.matches("[A-Za-z0-9][A-Za-z0-9-]{0,38}")) {
                    authors.add(name);
                }
            }
        }
        return new Note(part[1], part[2], part[3], part[4], part[5].trim(),
            Collections.unmodifiableList(authors));
    }

    /** Negative when {@code a} is the older version, zero when they are the same. */
    public static int compare(String a, String b) {
        // An absent or unshaped version is all minus ones, so it sorts before every shaped
        // version, and two unshaped versions compare equal.
        int[] x = numbers(a), y = numbers(b);
        for (int i = 0; i < 3; i += 1) {
            if (x[i] != y[i]) return Integer.compare(x[i], y[i]);
        }
        return 0;
    }

    /**
     * Major, minor, and patch, an absent or unshaped value all minus ones, compared as
     * numbers.
     */
    private static int[] numbers(String version) {
        int[] n = new int[] { -1, -1, -1 };
        if (version == null || !VERSION.matcher(version).matches()) return n;
        String[] part = version.split("\\.");
        // The split always gives three parts here, because the pattern has already matched.
        for (int i = 0; i < 3; i += 1) n[i] = Integer.parseInt(part[i]);
        return n;
    }

    /** The byline the sheet prints, or nothing when nobody wrote it. */
    public static String by(List<String> authors) {
        int count = authors.size();
        if (count == 0) return "";
        // For example, ["a", "b", "c"] gives "By a, b and c", and ["a"] gives "By a".
        String names = count == 1 ? authors.get(0)
            : String.join(", ", authors.subList(0, count - 1)) + " and "
                + authors.get(count - 1);
        return "By " + names;
    }
}
