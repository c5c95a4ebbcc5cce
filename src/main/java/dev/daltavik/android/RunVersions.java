package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongFunction;

/**
 * Version and DLC lines printed in the [nxlaunch] output.
 */
final class RunVersions {

    private RunVersions() {
    }

    /** A value as 16 hex digits, constant width so the lines line up. */
    static String hex(long version) {
        // For example, 65536 gives "0000000000010000". A negative value prints its two's
        // complement, so -1 gives "FFFFFFFFFFFFFFFF".
        return String.format(Locale.ROOT, "%016X", version);
    }

    /** The version with its display label when that differs; "0 (base)" for the base game, "?" when missing. */
    private static String withLabel(String version, LongFunction<String> display) {
        try {
            long v = Long.parseLong(version.trim());
            String label = display == null ? null : display.apply(v);
            if (v == 0) {
                return "0 (base)";
            }
            // A label that equals the number is not repeated: "65536" with label "65536" prints
            // just "65536".
            return label == null || label.equals(version.trim())
                    ? version.trim() : version.trim() + " (" + label + ")";
        } catch (NumberFormatException | NullPointerException notNumeric) {
            return version == null || version.isEmpty() ? "?" : version;
        }
    }

    /** The game versions found, and the version that runs. */
    static String game(List<Long> found, String run, LongFunction<String> display) {
        StringBuilder sb = new StringBuilder("[nxlaunch] game versions: ");
        if (found.isEmpty()) {
            sb.append("none with game code found");
        }
        for (int i = 0; i < found.size(); i++) {
            long v = found.get(i);
            String label = display == null ? null : display.apply(v);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(v == 0 ? "base" : "update " + v
                    + (label == null || label.equals(String.valueOf(v))
                    ? "" : " (" + label + ")"));
        }
        return sb.append("; runs ").append(withLabel(run, display)).toString();
    }

    /** A pack's summary: the version it is made for, its builds, what made it and with which tools. */
    static String pack(String madeFor, LongFunction<String> display, List<String> ids,
                       String madeBy, String tool, String installedTool) {
        StringBuilder sb = new StringBuilder("[nxlaunch] pack: made for version ")
                .append(withLabel(madeFor, display));
        List<String> present = new ArrayList<>();
        for (String b : ids) {
            // The "main=" prefix is dropped. Other ids are kept whole.
            present.add(b.startsWith("main=") ? b.substring("main=".length()) : b);
        }
        sb.append(present.isEmpty() ? ", no build row"
                : (present.size() == 1 ? ", main build " : ", builds ") + String.join(" ", present));
        if (madeBy == null || madeBy.isEmpty()) {
            sb.append(", made by other tools (no made_by row)");
        } else {
            sb.append(", made by ").append(madeBy);
            // A pack made by this app: say whether by this version of it.
            if (madeBy.startsWith("app ")) {
                // Only the text after "app " is compared with the installed tool.
                sb.append(madeBy.substring("app ".length()).equals(installedTool)
                        ? " (this app)" : " (another app version: this one is " + installedTool + ")");
            }
        }
        return sb.append(tool == null || tool.isEmpty() ? "" : ", tools " + tool).toString();
    }

    /**
     * A DLC entry from a path containing "dlc/<16 hex digit title id>[/<version>]",
     * or null when the path has no such part.
     */
    static Dlc fromRow(String spec) {
        // Backslashes become slashes, so Windows-style paths split the same way.
        String[] parts = spec.replace('\\', '/').split("/");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals("dlc") && parts[i + 1].matches("[0-9A-Fa-f]{16}")) {
                // The version is -1 when no all-digit part follows the title id.
                long version = i + 2 < parts.length && parts[i + 2].matches("\\d+")
                        ? Long.parseLong(parts[i + 2]) : -1;
                // Parsed unsigned because a 16-digit id starting with 8–F does not fit a signed
                // long.
                return new Dlc(Long.parseUnsignedLong(parts[i + 1], 16), version, null, spec);
            }
        }
        return null;
    }

    /**
     * Whether the pack gives this entry to the game: an aoc row for its add-on
     * (key "index" or "index.n") points at this entry's path.
     */
    static boolean linked(Dlc dlc, Map<String, String> aoc) {
        for (Map.Entry<String, String> e : aoc.entrySet()) {
            // A key "3.1" names add-on 3, the same as "3".
            String idx = e.getKey().contains(".") ? e.getKey().substring(0, e.getKey().indexOf('.')) : e.getKey();
            // A row matches on the entry's whole path, or on a row path ending in "/" plus that
            // path. Backslashes in both paths are turned into slashes.
            if (idx.equals(String.valueOf(dlc.index)) && (e.getValue().replace('\\', '/').equals(dlc.from.replace('\\', '/'))
                    || e.getValue().replace('\\', '/').endsWith("/" + dlc.from.replace('\\', '/')))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A summary line, then one line per DLC file saying whether the pack gives it to the game and, when not, why.
     */
    static List<String> dlc(List<Dlc> found, Map<String, String> aoc, Set<Integer> named) {
        List<String> lines = new ArrayList<>();
        int given = 0;
        for (Dlc dlc : found) {
            if (linked(dlc, aoc)) {
                given++;
            }
        }
        lines.add("[nxlaunch] DLC files: "
                + (found.isEmpty() ? "none" : found.size() + ", " + given + " given to the game")
                + (named.isEmpty() ? "; the pack names no DLC" : "; the pack names add-on " + joinInts(named)));
        for (Dlc dlc : found) {
            String verdict;
            if (linked(dlc, aoc)) {
                verdict = "given to the game";
            } else if (!named.contains(dlc.index)) {
                verdict = "not given: the pack has no aoc row for add-on " + dlc.index + " (Build again after adding DLC)";
            } else {
                // The pack names this add-on, but its row points elsewhere. If a key for the index
                // exists, another copy took it.
                boolean firstEntry = aoc.keySet().stream()
                        .anyMatch(k -> k.equals(String.valueOf(dlc.index)) || k.startsWith(dlc.index + "."));
                verdict = firstEntry ? "not given: another copy of add-on " + dlc.index + " was" : "not given";
            }
            lines.add("[nxlaunch] DLC " + hex(dlc.titleId)
                    + (dlc.version >= 0 ? " v" + dlc.version : "")
                    + (dlc.name == null || dlc.name.isEmpty() ? "" : " \"" + dlc.name + "\"")
                    + " (add-on " + dlc.index + ") in " + dlc.from + ": " + verdict);
        }
        return lines;
    }

    private static String joinInts(Set<Integer> values) {
        List<String> parts = new ArrayList<>();
        // Sorted ascending so the line reads the same on every run.
        for (int value : new TreeSet<>(values)) {
            parts.add(String.valueOf(value));
        }
        return String.join(", ", parts);
    }

    /** One DLC file: title, version, name when known, and where it sits. */
    static final class Dlc {
        final long titleId;
        final long version;
        final String name;
        final String from;
        final int index;

        Dlc(long titleId, long version, String name, String from) {
            this.titleId = titleId;
            this.version = version;
            this.name = name;
            this.from = from;
            // The add-on index is the title id's low 12 bits: an id ending in 1005 hex gives 0x005
            // = 5.
            this.index = (int) (titleId & 0xfff);
        }
    }
}
