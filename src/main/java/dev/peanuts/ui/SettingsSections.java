package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The settings tree: sections, the groups inside them and the rows inside those, plus the
 * lookups that find a row, a group or a section by its title or heading.
 */
public final class SettingsSections {

    /**
     * Section and Group lists are read-only views of the arguments; a section given no groups, as
     * About is, holds an empty list, so groupOrder gives it only MORE.
     */
    private SettingsSections() {}

    /** One section of the settings and the groups it holds. */
    public static final class Section {

        public final String key;
        public final String label;
        public final String icon;
        /** One line, shown under the heading. */
        public final String line;
        /** The rows, grouped. */
        public final List<Group> groups;

        Section(String key, String label, String icon, String line, Group... groups) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.line = line;
            this.groups = Collections.unmodifiableList(Arrays.asList(groups));
        }
    }

    /** A run of rows under one heading. */
    public static final class Group {

        public final String label;
        public final List<Row> rows;

        Group(String label, Row... rows) {
            this.label = label;
            this.rows = Collections.unmodifiableList(Arrays.asList(rows));
        }
    }

    /** A setting: its title and its icon. */
    public static final class Row {

        public final String title;
        public final String icon;

        Row(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /** Where a setting lives: its section, its group and its icon. */
    public static final class Place {

        public final Section section;
        /**
         * The group the row sits under. {@link #MORE} when the row is not in the tree, and null
         * when the place is a whole section.
         */
        public final String group;
        /** The row's own icon, when it has one. */
        public final String icon;

        Place(Section section, String group, String icon) {
            this.section = section;
            this.group = group;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // A whole-section place prints with "null" as its group, for example "about/null".
            return section.key + "/" + group;
        }
    }

    /** The group a row falls under when the tree does not name it. */
    public static final String MORE = "More";

    /** The line shown by the sections whose settings apply to every game. */
    private static final String DEFAULTS = "For every game. A game's own settings come first.";

    /**
     * The order here is the order names() lists. If a title appeared in two sections, place()
     * would resolve it to the earlier one. Keys must stay in step with SUMMARY, HEADINGS and the
     * "screens" and "app" literals below.
     */
    public static final List<Section> ALL = Collections.unmodifiableList(Arrays.asList(

        // LIBRARY.
        new Section("library", "Library", "library",
            "Where the app finds your games, the space they take and the time you played.",

            new Group("Folders",
                row("Game folder", "folder-games"),
                row("Update and DLC folder", "addons"),
                row("Build folder", "folder-build"),
                row("Frontend pictures", "picture"),
                row("Frontend folder", "external"),
                row("Add folder", "add"),
                row("Folders", "folder"),
                row("Rescan", "search")),

            new Group("Builds",
                row("Only while charging", "battery"),
                row("Overnight", "sleep")),

            new Group("Space",
                row("Load NSP / XCI directly", "storage"),
                row("Free up space", "trash"),
                row("Storage", "storage")),

            new Group("Play time",
                row("Played", "clock"))),

        // CONSOLE.
        new Section("console", "Console", "console",
            "What games find on a console of their own: its keys, its firmware and its clock.",
            new Group("Keys and firmware",
                row("Keys", "key"),
                row("Firmware", "firmware")),

            new Group("Clock",
                row("Time of day", "clock"))),

        // GRAPHICS.
        new Section("graphics", "Graphics", "driver",
            "For every game. A game's own settings come first.",
            new Group("Driver",
                row("GPU driver", "driver")),

            new Group("Picture",
                row("Console mode", "docked"),
                row("Resolution", "resolution"),
                row("Resolution scale", "scale"),
                row("Upscaler", "upscale"),
                row("FSR sharpness", "contrast"),
                row("CRT filter", "crt"),
                row("CRT filter on the bottom screen", "crt"),
                row("Dynamic resolution", "dynamic")),

            new Group("Speed",
                row("Frame rate cap", "gauge"),
                row("Frame generation", "frame-gen"),
                row("Use fast cores", "cores"),
                row("Overlay", "list"))),

        // CONTROLS.
        new Section("controls", "Controls", "controller",
            "For every game. A game's own settings come first.",
            new Group("Buttons",
                row("Button mapping", "buttons")),
            new Group("Touch",
                row("On-screen controls", "touch-controls"),
                row("Show / hide button", "eye")),

            new Group("Controller",
                row("Controller: in-game panel", "controller"),
                row("Quick menu button", "menu"),
                row("Rumble", "rumble"))),

        // SCREENS. Its summary and icon depend on the device's screens.
        new Section("screens", "Screens", "companion",
            "What each screen shows, where the companion goes, and when the screen stays on.",

            new Group("Second screen",
                row("Bottom screen", "companion"),
                row("Games without a companion", "screens-cover"),
                row("Swap screens", "swap-off")),

            new Group("Companion",
                row("Companion beside the game", "beside"),
                row("Companion on a TV", "tv-companion"),
                row("Dual-screen companions", "companion")),

            new Group("TV",
                row("TV and monitors", "tv")),

            new Group("Display",
                row("Screen rotation", "screen-landscape"),
                row("Keep the screen on while preparing", "awake"))),

        // USERS.
        new Section("users", "Users", "user",
            "Who plays, and the Miis and amiibo games can use.",
            new Group("Users",
                row("Users", "user")),

            new Group("Miis",
                row("Miis", "mii")),

            new Group("amiibo",
                row("amiibo", "amiibo"),
                row("amiibo pictures", "amiibo"))),

        // APP.
        new Section("app", "App", "settings",
            "How the app looks and feels, its pop-ups, its in-game panel, and its updates.",
            new Group("Look",
                row("Home view", "library"),
                row("Theme", "contrast")),
            new Group("Feel",
                row("Haptics", "haptics"),
                row("Motion", "motion"),
                row("Sounds", "sound")),

            new Group("Pop-ups",
                row("Pop-ups", "info"),
                row("Pop-up place", "aim"),
                row("Pop-up time", "clock"),
                row("Pop-up size", "scale"),
                row("Pop-ups at once", "layers"),
                row("Pop-up sound", "sound")),

            new Group("In-game panel",
                row("Mods tab", "mods")),

            new Group("Updates",
                row("App update", "download"),
                row("Check for updates", "update"),
                row("Changelog", "log"),
                row("Beta updates", "update"),
                row("Build kits", "kit"),
                row("Mod kits", "kit")),

            new Group("Extras",
                row("Smooth Experience", "peanut"),
                row("Start screen", "play"),
                row("Preparing graphics notice", "hourglass"),
                row("Graphics driver notice", "driver"),
                row("Play with other apps' sound", "audio"))),

        // HELP.
        new Section("help", "Help", "info",
            "Checks for this device, the log, and answers to common questions.",
            new Group("Checks",
                row("Readiness check", "check"),
                row("Graphics self-test", "self-test")),
            new Group("Questions and logs",
                row("Questions and answers", "question"),
                row("Share log", "share"))),

        // DEVELOPER.
        new Section("developer", "Developer", "developer",
            "For testing and for adb. Leave these as they are unless you were asked to change one.",
            new Group("Testing",
                row("Advanced", "settings"),
                row("Tester settings", "flask"),
                row("ADB control (debug)", "usb"),
                row("Developer view", "terminal"))),

        // ABOUT.
        new Section("about", "About", "peanut",
            "The app, the games in it and the people who made it.")));

    /** Section key and the summary its tile shows. */
    private static final String[][] SUMMARY = {
        {"library", "Game, update and DLC folders, builds, space and play time"},
        {"console", "Keys, firmware and the clock"},
        {"graphics", "GPU driver, picture and speed"},
        {"controls", "Buttons, touch controls and the controller"},
        {"screens", "Both screens, the companion, a TV, rotation, keeping the screen on"},
        {"users", "Users, Miis and amiibo"},
        {"app",
            "Home view, theme, haptics, motion, sounds, pop-ups, the in-game panel, updates, Smooth Experience and other apps' sound"},
        {"help", "Readiness check, self-test, log and answers"},
        {"developer", "Advanced, tester settings, adb and Developer view"},
        {"about", "The app, its games, credits, licenses and Peanuts cracked"}};

    /**
     * Rows whose icon follows their value: the title, then pairs of a value's first word and the
     * icon shown for it. Pairs are read in order and matched as whole words.
     */
    static final String[][] BY_VALUE = {
        {"Bottom screen", "On", "companion", "Off", "screens-android"},
        {"Games without a companion", "The game's cover", "screens-cover", "Stats", "gauge", "Android's",
            "screens-android", "Needs", "screens-android"},
        {"Swap screens", "On", "swap-on", "Off", "swap-off"},
        {"Companion beside the game", "on", "beside", "off", "screen-landscape"},
        {"Companion on a TV", "on", "tv-companion", "off", "tv"},
        {"Screen rotation", "Automatic", "screen-rotate", "Landscape", "screen-landscape"},
        {"Keep the screen on while preparing", "on", "awake", "off", "sleep"},
        {"Console mode", "Docked", "docked", "Handheld", "console"},
        {"Show / hide button", "on", "eye", "off", "eye-off"}};

    /** A heading and the key of the section it belongs to. */
    private static final String[][] HEADINGS = {
        {"Library", "library"}, {"Updates", "app"}, {"Display", "screens"},
        {"Controls", "controls"}, {"Performance and picture", "graphics"}, {"Game defaults", "graphics"},
        {"System", "console"}, {"Help", "help"}, {"About", "about"}};

    /** A row, by the title it is drawn with, and its icon. */
    private static Row row(String title, String icon) {
        return new Row(title, icon);
    }

    /** What a section's tile reads. */
    public static String summary(Section section, DeviceScreens.Kind kind) {
        // Only a two-screen device gets the SUMMARY text that opens with "Both screens". A null
        // kind also takes this branch.
        if (section.key.equals("screens") && kind != DeviceScreens.Kind.TWO_SCREENS) {
            return "The companion beside the game, a TV, rotation, keeping the screen on";
        }
        // Keys match case-sensitively; a key missing from SUMMARY falls back to the section's own
        // line.
        for (String[] s : SUMMARY) {
            if (s[0].equals(section.key)) return s[1];
        }
        return section.line;
    }

    /** The section's icon: Screens takes the device's own. */
    public static String icon(Section section, DeviceScreens.Kind kind) {
        // For Screens, kind must not be null because its icon is read from it.
        return section.key.equals("screens") ? kind.icon : section.icon;
    }

    /** Whether the row with this title takes its icon from its value. */
    public static boolean followsValue(String value) {
        // Compares against each entry's title, the first element of its BY_VALUE row.
        for (String[] p : BY_VALUE) if (p[0].equals(value)) return true;
        return false;
    }

    /**
     * The icon a row shows for its value, read out of {@link #BY_VALUE}: the switch state when
     * {@code on} is given, else the shown text. Falls back to the place's icon, or null.
     */
    public static String icon(Place place, String value, CharSequence text, Boolean on) {
        for (String[] p : BY_VALUE) {
            if (!p[0].equals(value)) continue;
            // The switch state wins over the text and reads as lowercase "on"/"off". With a
            // switch, only pairs written in lowercase can match; the capitalised "On"/"Off" pairs
            // match shown text only, since matching is case-sensitive.
            String shown = on != null ? (on ? "on" : "off") : (text == null ? "" : text.toString());
            // Pairs start at index 1, and an unpaired last element is skipped. For example, text
            // "Stats, 60 fps" matches "Stats" and gives "gauge".
            for (int i = 1; i + 1 < p.length; i += 2) {
                if (startsWord(shown, p[i])) return p[i + 1];
            }
        }
        // Also reached when the title matches but none of its pairs do.
        return place == null ? null : place.icon;
    }

    /** Whether {@code shown} begins with {@code word} as a whole word. */
    private static boolean startsWord(String shown, String word) {
        if (!shown.startsWith(word)) return false;
        // "Onward" does not start with the word "On" because 'w' is a letter; "On" and "On, 2x"
        // do. The apostrophe in "Android's" belongs to the pattern, so it is matched as written.
        return shown.length() == word.length() || !Character.isLetter(shown.charAt(word.length()));
    }

    /** The section with this key, or null. */
    public static Section section(String key) {
        for (Section section : ALL) {
            // Exact, case-sensitive match; a null key finds nothing and gives null.
            if (section.key.equals(key)) {
                return section;
            }
        }
        return null;
    }

    /** Where a row with this title lives; rows not in the tree go under {@link #MORE} of their heading's section. */
    public static Place place(String title, String heading) {
        // The first match in section, group, row order wins.
        for (Section section : ALL) {
            for (Group group : section.groups) {
                for (Row row : group.rows) {
                    if (row.title.equals(title)) {
                        return new Place(section, group.label, row.icon);
                    }
                }
            }
        }
        // Rows outside the tree get a null icon, so icon(Place, ...) gives null for them unless
        // BY_VALUE matches.
        return new Place(ofHeading(heading), MORE, null);
    }

    /** The section a heading belongs to; App when the heading is unknown. */
    static Section ofHeading(String heading) {
        if (heading != null) {
            for (String[] h : HEADINGS) {
                // The heading is trimmed and case is ignored. The key it maps to must name a
                // section in ALL, or the place gets a null section.
                if (h[0].equalsIgnoreCase(heading.trim())) {
                    return section(h[1]);
                }
            }
        }
        return section("app");
    }

    /** A section or group by its name, key or heading, ignoring case; null when none matches. */
    public static Place find(String name) {
        if (name == null) {
            return null;
        }
        String wanted = name.trim();
        // The order of the three searches matters. "Library", "Controls", "Help" and "About"
        // resolve as sections, and "Updates" and "Display" as groups, before HEADINGS is read.
        // Only the remaining headings reach the last loop.
        for (Section section : ALL) {
            if (!section.label.equalsIgnoreCase(wanted) && !section.key.equalsIgnoreCase(wanted)) {
                continue;
            }
            return new Place(section, null, section.icon);
        }
        for (Section section : ALL) {
            for (Group group : section.groups) {
                if (group.label.equalsIgnoreCase(wanted)) {
                    // A group place carries its section's icon, not any row's.
                    return new Place(section, group.label, section.icon);
                }
            }
        }
        for (String[] h : HEADINGS) {
            if (h[0].equalsIgnoreCase(wanted)) {
                // A heading place has no icon.
                return new Place(section(h[1]), null, null);
            }
        }
        return null;
    }

    /** The section labels, in order. */
    public static List<String> names() {
        // A new list each call, so the caller may change it.
        List<String> list = new ArrayList<>();
        for (Section section : ALL) {
            list.add(section.label);
        }
        return list;
    }

    /** The section's group labels in order, with {@link #MORE} last. */
    public static List<String> groupOrder(Section section) {
        List<String> list = new ArrayList<>();
        for (Group group : section.groups) {
            list.add(group.label);
        }
        // Added even when the section has no groups or no row falls under it.
        list.add(MORE);
        return list;
    }

    /** A row's position within its group; rows not in the tree sort last. */
    public static int order(Section section, String group, String title) {
        for (Group g : section.groups) {
            // The group must match exactly. A null group (a whole-section place) or MORE matches
            // no group and gives MAX_VALUE.
            if (!g.label.equals(group)) continue;
            for (int i = 0; i < g.rows.size(); i++) {
                if (g.rows.get(i).title.equals(title)) return i;
            }
        }
        // All rows outside the tree tie here, so their order among themselves is left to the sort.
        return Integer.MAX_VALUE;
    }
}
