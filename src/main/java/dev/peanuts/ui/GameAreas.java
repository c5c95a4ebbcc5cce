package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The game's options, grouped once: each title has an area, a group in it, an icon and an order.
 * A title nobody placed lands last under its area's More group.
 */
public final class GameAreas {

    /**
     * The keys are lowercase, so some of them also serve as heading keys in HEADINGS, which are
     * matched lowercased.
     */
    public static final String GRAPHICS = "graphics";
    public static final String MODS = "mods";
    public static final String OPTIONS = "options";
    public static final String CONTROLS = "controls";
    public static final String COMPANION = "companion";
    public static final String SAVES = "saves";
    public static final String BUILD = "build";
    public static final String FILES = "files";
    public static final String HELP = "help";
    public static final String ADVANCED = "advanced";
    public static final String AMIIBO = "amiibo";

    /** The group that gathers every title not placed elsewhere. */
    public static final String MORE = "More";

    /** The home, top to bottom. */
    public static final List<Area> ALL = Collections.unmodifiableList(Arrays.asList(
            new Area(GRAPHICS, "Graphics", "picture",
                    "How the game is drawn and how fast it runs. What is not set here follows Settings."),
            new Area("mods", "Mods & Cheats", "mods",
                    "Cheats and mods you added from this device. A cheat works at once in the game, "
                            + "a mod from its next start."),
            new Area(SAVES, "Saves", "saves",
                    "The game's saves: back one up, bring one back, or give it to another user."),
            new Area(OPTIONS, "Game options", "game",
                    "The game's own switches and its language. Most apply from the next start."),
            new Area(CONTROLS, "Controls", "controller",
                    "Rumble, buttons and motion for this game. What is not set here follows Settings."),
            new Area(AMIIBO, "amiibo", "amiibo",
                    "Your amiibo and every one this game uses: what each does here, the game's data on "
                            + "it, and Import."),
            new Area(COMPANION, "Companion", "companion",
                    "The second screen's page made for this game, and what that screen shows while it runs."),
            new Area(BUILD, "Build", "build",
                    "Makes the game from your files: the base, its update and DLC, where it goes and "
                            + "how long it takes."),
            new Area(FILES, "Files", "storage",
                    "The game's files, its pack, its folders and its shortcut."),
            new Area(HELP, "Help", "info",
                    "Your play time, the newest log for a bug report, and the game's details."),
            new Area(ADVANCED, "Advanced", "settings",
                    "For testing and troubleshooting. Each switch starts at Auto.")));

    private GameAreas() {
    }

    /** One home card. */
    public static final class Area {
        /**
         * Matched by area() and by the "area/" prefix in groups(), so it must not contain "/".
         */
        public final String key;
        public final String label;
        /** An icon name for the home. */
        public final String icon;
        public final String line;

        Area(String key, String label, String icon, String line) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.line = line;
        }
    }

    /** Where a title stands: its area, its group, its icon and its order in the group. */
    public static final class Place {
        public final String area;
        public final String group;
        public final String icon;
        public final int order;

        Place(String area, String group, String icon, int order) {
            this.area = area;
            this.group = group;
            this.icon = icon;
            this.order = order;
        }

        /**
         * Leaves out order.
         */
        @Override
        public String toString() {
            return area + "/" + group + "/" + icon;
        }
    }

    /**
     * Returns null for an unknown or null key.
     */
    public static Area area(String key) {
        for (Area area : ALL) {
            if (area.key.equals(key)) {
                return area;
            }
        }
        return null;
    }

    /**
     * The next or previous of a list of keys, wrapped both ways. -1 steps back, +1 steps on; a
     * key that is not in the list goes to its first, and an empty list stays put.
     */
    public static String step(List<String> keys, String current, int direction) {
        // An empty list returns current unchanged, even when current is null.
        if (keys.isEmpty()) {
            return current;
        }
        int at = keys.indexOf(current);
        if (at < 0) {
            return keys.get(0);
        }
        // floorMod keeps a step back from the first key in range. For 3 keys, at 0 with -1 gives
        // floorMod(-1, 3) = 2, the last key, where % would give -1.
        return keys.get(Math.floorMod(at + direction, keys.size()));
    }

    /** Title -> its place. */
    private static final Map<String, Place> ROWS = new HashMap<>();

    /** "area/group" in page order. */
    private static final List<String> GROUP_ORDER = new ArrayList<>();

    /** A heading, lowercased -> its area, for titles that are not placed. */
    private static final Map<String, String> HEADINGS = new HashMap<>();

    /** An option's emoji -> its icon, for unplaced titles under the game options. */
    private static final Map<String, String> OPTION_EMOJI = new HashMap<>();

    /** A title whose icon follows its value: the title, then value prefix and icon pairs. */
    static final String[][] BY_VALUE;

    // area, group, then title and icon pairs
    static {
        // The order of these calls is the page order of the groups. A title placed twice keeps its
        // last place.
        group(GRAPHICS, "Driver", "GPU driver", "driver");
        group(GRAPHICS, "Picture", "Resolution", "resolution", "Window", "window",
                "3D scene", "scene", "Upscaling quality", "pie", "Graphics quality", "quality",
                "Console mode", "docked", "Resolution scale", "scale", "Upscaler", "upscale",
                "Motion clarity", "clarity", "Sharpness", "contrast", "Temporal sharpness",
                "contrast", "FSR sharpness", "contrast", "Display", "display", "Aspect ratio",
                "aspect");
        group(GRAPHICS, "Speed", "Frame rate cap", "gauge", "Hold 60 fps", "lock",
                "Full game speed", "fast-forward", "Dynamic resolution", "dynamic");

        group(OPTIONS, "Game options", "Switch 2 Edition", "cartridge",
                "Full vegetation", "leaf", "Hidden layers off", "layers", "Cheats", "mods",
                "Cheat files", "folder", "Link Play", "link", "Game language", "language",
                "Time of day", "sun", "amiibo", "amiibo");

        group(CONTROLS, "Controls", "Rumble", "rumble", "Button mapping", "buttons",
                "Motion sensitivity", "aim");
        group(COMPANION, "Companion", "Dual-screen companion", "companion",
                "Install from file", "pack-in", "Second screen", "screens-cover");
        group(SAVES, "Saves", "Back up saves", "save-up", "Restore saves", "history",
                "Import save", "save-down", "Copy to another user", "users",
                "Delete save data", "trash");
        group(BUILD, "Prepare", "Prepare again", "prism", "Preparing", "hourglass");
        group(FILES, "Pack", "Export pack…", "pack-out", "Import pack…", "pack-in");
        group(FILES, "On this device", "Folders", "folder", "Add to home screen", "shortcut");
        group(HELP, "Help", "Played", "clock", "Share log…", "share", "Share log", "share",
                "Share build log", "log-build");
        group(ADVANCED, "Advanced", "GPU timing", "timing", "Instanced draws", "copies",
                "Classic render passes", "passes", "Background pipelines", "pipeline",
                "RAM saver", "memory", "Use fast cores", "cores", "Pause on return", "pause",
                "Advanced switches", "search", "Extra environment", "terminal");

        // Headings must be stored lowercase, because place() lowercases before it looks them up.
        String[] headings = {
                "picture", "speed"};
        for (int i = 0; i < headings.length; i++) {
            HEADINGS.put(headings[i], GRAPHICS);
        }
        String[] heading0 = {
                "game options", "mods & cheats", "mods"};
        for (int i = 0; i < heading0.length; i++) {
            HEADINGS.put(heading0[i], OPTIONS);
        }
        // These keys are already lowercase, so the area key is also its heading.
        HEADINGS.put(CONTROLS, CONTROLS);
        HEADINGS.put(COMPANION, COMPANION);
        HEADINGS.put(ADVANCED, ADVANCED);
        HEADINGS.put("whose save", SAVES);
        HEADINGS.put(SAVES, SAVES);
        String[] heading = {
                "game files", "pack"};
        for (int i = 0; i < heading.length; i++) {
            HEADINGS.put(heading[i], FILES);
        }
        // A "More" heading leads to the Help area.
        HEADINGS.put("more", HELP);

        // The keys are matched exactly after trimming, so an option's emoji must be the same code
        // points.
        OPTION_EMOJI.put("🔭", "resolution");
        OPTION_EMOJI.put("🧠", "memory");
        OPTION_EMOJI.put("⏩", "fast-forward");
        OPTION_EMOJI.put("🎚️", "settings");

        // Each row has the title, then pairs of a value prefix and an icon. The first prefix the
        // value starts with, ignoring case, wins.
        BY_VALUE = new String[][]{
                {"Console mode", "Docked", "docked", "Handheld", "console"},
                {"Second screen", "On", "screens-cover", "Off", "screens-android"},
        };
    }

    /** The groups register in page order, so the order of the calls above is both. */
    private static void group(String area, String label, String... rows) {
        GROUP_ORDER.add(area + "/" + label);
        // Rows come in pairs. An odd count reads past the array and fails this class's static
        // setup.
        for (int i = 0; i < rows.length; i += 2) {
            // The order is the pair's index, so a group's third title gets order 2.
            ROWS.put(rows[i], new Place(area, label, rows[i + 1], i / 2));
        }
    }

    /**
     * Where a title stands. An unplaced title is found by its heading, or under the game options
     * when its emoji is known; otherwise it lands last in its area's More group.
     */
    public static Place place(String title, String heading, String option) {
        // Titles match exactly after trimming, with case kept.
        Place placed = title == null ? null : ROWS.get(title.trim());
        if (placed != null) {
            return placed;
        }
        // A null or unknown heading falls back to the game options.
        String area = heading == null ? null : HEADINGS.get(heading.trim().toLowerCase(Locale.ROOT));
        if (area == null) {
            area = OPTIONS;
        }
        String icon = option == null ? null : OPTION_EMOJI.get(option.trim());
        // An emoji places a title only when its area is the game options. Order 2 ties it with
        // that group's third title, "Hidden layers off".
        if (area.equals(OPTIONS) && icon != null) {
            return new Place(OPTIONS, "Game options", icon, 2);
        }
        // 1000 is beyond any placed order; the largest group, Picture, has 14 titles, so orders
        // 0–13. A More title therefore sorts last. Its icon is null.
        return new Place(area, MORE, null, 1000);
    }

    /** The groups of one area in page order, with More always last. */
    public static List<String> groups(String area) {
        // An area with no group here (mods, amiibo) or an unknown key gives just [More].
        List<String> groups = new ArrayList<>();
        for (String key : GROUP_ORDER) {
            // The trailing "/" keeps one area key from matching another that starts with it.
            if (key.startsWith(area + "/")) {
                groups.add(key.substring(area.length() + 1));
            }
        }
        groups.add(MORE);
        return groups;
    }

    /**
     * The icon a slot should draw: for a title in {@link #BY_VALUE}, the icon its current value
     * starts with; anything else, the place's own icon. {@code onOff} wins over the value when
     * set.
     */
    public static String icon(Place place, String title, CharSequence value, Boolean onOff) {
        // A null place gives null even for a title in BY_VALUE.
        if (place == null) {
            return null;
        }
        for (String[] row : BY_VALUE) {
            if (!row[0].equals(title)) {
                continue;
            }
            // onOff true reads as "on", so it matches the "On" prefix regardless of case. An empty
            // value matches no prefix and falls through to the place's icon.
            String v = onOff != null ? (onOff ? "on" : "off")
                    : (value == null ? "" : value.toString().trim());
            // i + 1 < length skips a trailing prefix that has no icon.
            for (int i = 1; i + 1 < row.length; i += 2) {
                if (v.regionMatches(true, 0, row[i], 0, row[i].length())) {
                    return row[i + 1];
                }
            }
        }
        return place.icon;
    }

    /**
     * Cuts a value at the first of " (", ": ", "; ", ". " or " · ". Longer than 28 characters
     * ends in an ellipsis. Empty reads as null.
     */
    public static String shortValue(CharSequence value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        // Example: "High (slower): more" has " (" at 4 and ": " at 13, so the text is cut at 4 to
        // "High". A mark at 0 is ignored.
        int cut = text.length();
        String[] marks = {" (", ": ", "; ", ". ", " · "};
        for (String mark : marks) {
            int at = text.indexOf(mark);
            if (at > 0 && at < cut) {
                cut = at;
            }
        }
        text = text.substring(0, cut).trim();
        // 27 characters plus the ellipsis make at most 28. The trim can make the result shorter.
        if (text.length() > 28) {
            text = text.substring(0, 27).trim() + "…";
        }
        return text.isEmpty() ? null : text;
    }

    /**
     * Joins the pieces that are present with ", ", trimmed, each only once. Empty when none is.
     */
    public static String line(String... pieces) {
        List<String> out = new ArrayList<>();
        for (String piece : pieces) {
            // Duplicates are compared after trimming and with case kept: ("A", " A ", null, "B")
            // gives "A, B".
            if (piece == null || piece.trim().isEmpty() || out.contains(piece.trim())) {
                continue;
            }
            out.add(piece.trim());
        }
        return String.join(", ", out);
    }

    /** Every placed title. */
    static Set<String> titles() {
        // This is the live key set of ROWS, not a copy.
        return ROWS.keySet();
    }
}
