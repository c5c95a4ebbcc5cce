package dev.peanuts.mods;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The cheat states reported by the game, and the words and looks the cheat list shows for them. */
public final class CheatStatus {

    private CheatStatus() {}

    /** Whether a state means the cheat did not work: refused or unsupported. */
    public static boolean bad(String state) {
        // A null state throws here, and the match is case-sensitive, so "Refused" does not count
        // as bad.
        return state.equals("refused") || state.equals("unsupported");
    }

    /**
     * Splits a status text into entries, one tab-separated line each, keyed by the lower-cased name.
     * Returns null for null text.
     */
    public static Map<String, Entry> parse(String text) {
        if (text == null) return null;
        Map<String, Entry> out = new HashMap<>();
        for (String row : text.split("\n")) {
            // Strips a trailing carriage return so text with CRLF line ends parses the same as LF
            // text.
            if (row.endsWith("\r")) row = row.substring(0, row.length() - 1);
            if (row.isEmpty()) continue;
            // The -1 limit keeps empty trailing fields, so a row with an empty flags field still
            // puts its reason in the fourth place.
            String[] f = row.split("\t", -1);
            // Rows with no state field or an empty name are skipped; they do not fail the whole
            // text.
            if (f.length < 2 || f[0].isEmpty()) continue;
            // Locale.ROOT keeps lower-casing independent of the device language. A repeated name,
            // in any case, replaces the earlier row.
            out.put(f[0].toLowerCase(Locale.ROOT),
                    new Entry(f[0], f[1], f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : ""));
        }
        return out;
    }

    /**
     * One cheat's state, already split apart.
     *
     * <p>Key is the cheat's name as written; flags and reason are empty when the line has no such
     * fields.
     */
    public static final class Entry {
        public final String key, state, flags, reason;

        Entry(String key, String state, String flags, String reason) {
            this.key = key; this.state = state; this.flags = flags; this.reason = reason;
        }

        /** Whether the cheat is in the game right now. */
        public boolean on() { return state.equals("on"); }

        /** Whether the cheat wanted to be on and could not be. */
        public boolean bad() { return CheatStatus.bad(state); }

        /** Whether the state is one a switch has: on, off, or refused. */
        public boolean switchState() {
            return state.equals("on") || state.equals("off") || state.equals("refused");
        }

        /** Whether the comma-separated flags contain {@code tag}. */
        public boolean flag(String tag) {
            // Blanks around each flag are ignored. Empty flags split into one empty piece, so no
            // non-empty tag matches them.
            for (String flag : flags.split(",")) if (flag.trim().equals(tag)) return true;
            return false;
        }
    }

    /** How the cheat list marks one cheat; {@link #chip} gives the words for it. */
    public enum Look { NOT_POSSIBLE, NEXT_START, HOLD, RUNNING, KIND }

    /**
     * The checks run in order and the first that holds wins: running, then not live, then a hold
     * label, then write. Otherwise the result is the cheat's kind.
     */
    public static Look look(CheatFile.Cheat c, boolean running, boolean live, boolean write) {
        if (running) return Look.NOT_POSSIBLE;
        if (!live) return Look.NEXT_START;
        if (c.holdLabel() != null) return Look.HOLD;
        if (write) return Look.RUNNING;
        return Look.KIND;
    }

    /** What the chip says. Derived from {@link #look} so the words and the colour cannot argue. */
    public static String chip(Look look, CheatFile.Cheat c) {
        switch (look) {
            case NOT_POSSIBLE: return "Not possible here";
            case NEXT_START: return "Next start";
            case HOLD: return c.holdLabel();
            case RUNNING: return "Running";
            // Covers KIND.
            default: return c.kind.label;
        }
    }

    public static String line(CheatFile.Cheat c, boolean switchOnline, boolean running, String status) {
        return line(c, switchOnline, running, status, c.value());
    }

    /**
     * What to read out for one cheat.
     *
     * <p>{@code value} is the value to describe; {@link #line(CheatFile.Cheat, boolean, boolean, String)}
     * uses the cheat's own value.
     */
    public static String line(CheatFile.Cheat c, boolean switchOnline, boolean running, String status, long value) {
        // An online switch gets only the reason text, and value and running are unused. Status may
        // be null here because why() accepts null.
        if (switchOnline) return why(status, c);
        String change = CheatFile.describe(c, value);
        if (!running) return change + " It is in the game from the next start.";
        // When running and not an online switch, status must not be null.
        if (status.startsWith("wait:"))
            return change + " Its change waits for a moment when the game can be stopped.";
        if (status.startsWith("access:"))
            return change + " It found nothing to change yet: the game has not made that part.";
        return change;
    }

    /** Why the cheat could not run, and what to do about it. */
    public static String why(String s, CheatFile.Cheat c) {
        // A reason on the cheat takes precedence over the status.
        if (c.reason != null) return MncfWords.reason(c.reason);
        // Only the text before the first colon picks the case, so "unsupported:x" matches
        // "unsupported". Null or an unknown prefix falls to the default.
        switch (s == null ? "" : s.contains(":") ? s.substring(0, s.indexOf(':')) : s) {
            case "region":
                return "It writes a part of the game's memory this host does not give it.";
            case "unsupported":
                return "It uses a part of the cheat format Peanuts does not run"
                        + (c.why != null ? " (" + c.why + ")" : "") + ".";
            case "rewritten":
                return "Peanuts rewrote this place of the game's code while building it, so this cheat "
                        + "cannot change it.";
            case "nolist":
                return "This build of the game does not list the places Peanuts rewrote. Build the game "
                        + "again to use code cheats.";
            default:
                return "The game stopped this cheat. The others go on.";
        }
    }
}
