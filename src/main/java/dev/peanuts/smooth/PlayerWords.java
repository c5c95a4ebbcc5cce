package dev.peanuts.smooth;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On-device player words. Wording at the boundary, presentation only.
 * Test words are not for players: they are withheld, not reworded.
 */
public final class PlayerWords {
    private PlayerWords() {}

    /**
     * Filled only in the static block and only read afterwards. Keys are whole lines, so a line
     * that differs by one character shows dev's words.
     */
    private static final Map<String, String> PANEL = new HashMap<>();
    static {
        // `panel` matches whole lines only; a missing entry shows dev's words.
        PANEL.put("Applies at the next start (this run takes no live changes: DM_CTL is off).",
                "Applies at the next start.");
        PANEL.put("This build has no frame rate cap.", "This version of the app has no frame rate cap.");
        PANEL.put("Not in this build (built with -PnxLsfg=false).", "Not in this version of the app.");
        PANEL.put("Mode: performance (the only shader set Eden's LSFG uses)", "Mode: performance.");
    }

    /** On-device strings that only testers can act on: withheld entirely. */
    public static boolean forTesters(String s) {
        // Substring match, so the line is withheld wherever the phrase sits in it.
        return s != null && (s.contains(" is not a switch of this build: nothing reads it")
                || s.contains("DM_TEST_CRASH not taken"));
    }

    public static String panel(String l) {
        String p = l == null ? null : PANEL.get(l);
        return p != null ? p : l;
    }

    private static final Pattern HZ = Pattern.compile("^on, the display runs at (\\d+) Hz");

    /** Frame-gen mode wording at the boundary, by the status code and the
     *  text after it. Unknown lines render null: the dev line survives
     *  instead of a false sentence. */
    public static String frameGen(String line) {
        if (line == null) return null;
        // Example: "-2 not in this build" gives code "-2" and rest "not in this build". A line
        // with no space, or one starting with a space, is all code with an empty rest.
        int sp = line.indexOf(' ');
        String code = sp > 0 ? line.substring(0, sp) : line;
        String rest = sp > 0 ? line.substring(sp + 1).trim() : "";
        if (rest.equals("generating")) return "Now: adding frames.";
        if (rest.equals("on, waiting for a steady frame rate")) return "Now: waiting for a steady frame rate.";
        Matcher hz = HZ.matcher(rest);
        // Anchored at the start of rest. Digits are kept as they appear: "on, the display runs at
        // 60 Hz" renders "At 60 Hz".
        if (hz.find())
            return "Now: paused. At " + hz.group(1) + " Hz the screen has no room for extra frames.";
        if (rest.equals("off")) return "Now: off.";
        if (rest.startsWith("no Lossless.dll"))
            return "Now: needs your Lossless.dll. Pick it in Settings \u203a Graphics \u203a Frame generation.";
        if (rest.startsWith("the GPU lacks")) return "Now: this phone's GPU cannot run it.";
        if (rest.startsWith("the frame generation chain could not be made"))
            return "Now: could not start. Share log has the details.";
        // Order matters: the checks on rest run first, so a "-2" or "-1" line that one of them
        // matches never reaches the code checks.
        if (code.equals("-2") || rest.startsWith("not in this build") || rest.startsWith("not in this host"))
            return "Now: not in this version of the app.";
        if (code.equals("-1") && rest.contains("Lossless.dll"))
            return "Now: your Lossless.dll could not be read. Pick it again in Settings.";
        // Only a bare "0" means not running yet; "0" followed by unmatched text renders null.
        if (code.equals("0") && rest.isEmpty()) return "Now: not running yet.";
        return null;
    }
}
