package dev.peanuts.mods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a cheat collection one cheat at a time.
 *
 * <p>A cheat is a header line between [ ] or { } - {@code [name]} can be
 * switched, {@code {name}} is a master code that always runs - with its code
 * lines under it. Dmnt words are the groups of eight hex digits on each code
 * line.
 *
 * <p>Two forms are folders and never toggles: a name that only sets the next
 * group (marked {@code --SectionStart:Name--}, closed by
 * {@code --SectionEnd:Name--}) and a Dmnt no-op source header, where every
 * word starts 0x2.
 *
 * <p>Example | a small Dmnt collection:
 * <pre>
 * [Infinite Ammo]
 * 04000001 00000063
 *
 * {Keep Cheats On}
 * 04000002 00000005
 * </pre>
 * parses to two cheats - one switchable, one a master code.
 */
public final class CheatFile {
    /** Longest name kept on a cheat. */
    public static final int NAME_MAX = 127;

    private static final Pattern LINK = Pattern.compile(
            "(?i)(www\\.|https?://|\\b[a-z0-9-]+\\.(com|net|org|io|gg|de|fr|jp|co|me|xyz)\\b)");
    private static final Pattern CREDIT = Pattern.compile(
            "(?i)(credit|created by|made by|cheats? by|coded? by|ported by|thanks|author|enjoy)");
    private static final Pattern TITLE = Pattern.compile("(?i)(\\b(tid|bid|title ?id|build ?id)\\s*[=:])");
    private static final Pattern RESTORE = Pattern.compile(
            "(?i)(restore\\s+(the\\s+)?(original\\s+)?codes?|original\\s+codes?|codes?\\s+restore)");
    private static final Pattern BUILD_LINE = Pattern.compile("(?i)^build\\s+([0-9a-f]{16})[0-9a-f]*$");

    /** Button names, one per bit of a keypress mask. */
    static final String[] BUTTONS = {
            "A", "B", "X", "Y", "L stick", "R stick", "L", "R", "ZL", "ZR",
            "Plus", "Minus", "Left", "Up", "Right", "Down", "L stick left", "L stick up",
            "L stick right", "L stick down", "R stick left", "R stick up", "R stick right",
            "R stick down", "SL", "SR", "SL", "SR"
    };

    private CheatFile() {
    }

    /**
     * Header shape: one name between [ ] or { } and whatever sits after the
     * closing mark; the name is cut to {@link #NAME_MAX} characters.
     * Example: {@code [Infinite Ammo] 04000001 ...} returns
     * {@code ["[", "Infinite Ammo", " 04000001 ..."]}, {@code {Keep Cheats On}}
     * is the same with {@code "{"}.
     */
    static String[] header(String line) {
        String t = line.replaceFirst("^[ \t\ufeff]+", "");
        if (t.isEmpty() || t.charAt(0) != '[' && t.charAt(0) != '{') return null;
        char open = t.charAt(0);
        char close = open == '[' ? ']' : '}';
        int end = t.indexOf(close);
        // end is -1 when there is no closing mark and 1 for "[]"; both give no header. The first
        // closing mark ends the name: "[a]b]" gives "a".
        if (end <= 1) return null;
        String name = t.substring(1, end);
        if (name.length() > NAME_MAX) name = name.substring(0, NAME_MAX);
        // h[0] is the opening mark, which parse() uses to tell master codes from switchable ones.
        return new String[]{t.substring(0, 1), name, t.substring(end + 1)};
    }

    /** A code line is hex tokens whose lengths are multiples of eight, and nothing else. */
    static boolean codeLine(String s) {
        String[] parts = s.trim().split("[ \t\r]+");
        // Splitting an empty line yields one empty part, so blank text is not a code line.
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        for (String p : parts) {
            if (p.length() % 8 != 0 || !p.matches("[0-9A-Fa-f]+")) return false;
        }
        return true;
    }

    /** Cut one code line into its eight-digit words. */
    private static void words(String text, List<Long> out) {
        for (String token : text.trim().split("[ \t\r]+")) {
            // A 16-digit token gives two words, high half first.
            for (int i = 0; i + 8 <= token.length(); i += 8) {
                out.add(Long.parseLong(token.substring(i, i + 8), 16));
            }
        }
    }

    /** Who wrote this code: the line with lead-in words like "Credits:" or "Thanks to" cut. */
    public static String creditWords(String s) {
        String t = s.replaceFirst("(?i)^\\s*(credits?|thanks)\\s*(to)?\\s*[:=-]?\\s*", "").trim();
        // Example: "Credits: anon" gives "anon". A line that is only a lead-in word is kept whole.
        return t.isEmpty() ? s.trim() : t;
    }

    /** The file's credit: every credit line, shortened and listed once. */
    public static String credit(Parsed parsed) {
        List<String> out = new ArrayList<>();
        for (String c : parsed.credits) {
            String w = creditWords(c);
            // Repeats are dropped case-sensitively, and the first-seen order is kept.
            if (!out.contains(w)) out.add(w);
        }
        return String.join(", ", out);
    }

    /** A line that cites a source: a URL-looking host or a credit phrase. */
    static boolean credit(String text) {
        return LINK.matcher(text).find() || CREDIT.matcher(text).find();
    }

    /** A line that asks to restore the original code. */
    public static boolean restore(String text) {
        return RESTORE.matcher(text).find();
    }

    /** {@code marker(text, out)} is 0 for a cheat line, 1 for a section start
     * and 2 for a section end; out[0] is then the name between the dashes. */
    static int marker(String text, String[] out) {
        if (!text.endsWith("--")) return 0;
        int mark = text.startsWith("--SectionStart:") ? 1
                : text.startsWith("--SectionEnd:") ? 2 : 0;
        if (mark == 0) return 0;
        // 15 and 13 are the lengths of "--SectionStart:" and "--SectionEnd:".
        int cut = mark == 1 ? 15 : 13;
        // This keeps substring's end from falling before its start. "--SectionEnd:--" gives an
        // empty name.
        if (text.length() - 2 < cut) return 0;
        out[0] = text.substring(cut, text.length() - 2);
        return mark;
    }

    /** Trim separator runs from both ends of a folder name. */
    static String clean(String text) {
        // Example: "== Weapons ==" gives "Weapons". A name made only of separators, like "----",
        // is kept trimmed as it is.
        String t = text.replaceAll("^[\\s\\-=*~#_:.]+|[\\s\\-=*~#_:.]+$", "");
        return t.isEmpty() ? text.trim() : t;
    }

    /** Read a whole file's text into cheats, groups and credit. */
    public static Parsed parse(String text, long mremLimit) {
        Parsed parsed = new Parsed();
        List<Raw> raws = new ArrayList<>();
        Raw raw = null;
        boolean first = true;
        // All line endings become \n first, so CRLF and lone CR files split alike.
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            // A byte-order mark is removed wherever it sits, not only at the start of the file.
            String trimmed = line.replace("\ufeff", "").trim();
            if (trimmed.isEmpty()) continue;
            String[] h = header(trimmed);
            if (h != null) {
                raw = new Raw(h[0], h[1]);
                raws.add(raw);
                // A header may carry its first code line after the closing mark.
                if (codeLine(h[2])) {
                    raw.lines.add(h[2].trim());
                    words(h[2], raw.words);
                }
            } else if (raw != null && codeLine(trimmed)) {
                raw.lines.add(trimmed);
                words(trimmed, raw.words);
            } else if (first) {
                Matcher m = BUILD_LINE.matcher(trimmed);
                if (m.matches()) parsed.build = m.group(1).toUpperCase(Locale.ROOT);
            }
            first = false;
        }

        // A name can appear twice | two patch sets, say - and its key says
        // which one is meant, so the second keeps the count: the first stays
        // "Unlock All", the second becomes "Unlock All #2".
        Map<String, Integer> seen = new HashMap<>();
        String group = "";
        for (Raw r : raws) {
            // merge returns the new count, so n is 0 for the first use of a name. Every header
            // takes a number, folders and restores included.
            int n = seen.merge(r.name, 1, Integer::sum) - 1;
            String key = n == 0 ? r.name : r.name + " #" + (n + 1);
            long[] words = new long[r.words.size()];
            for (int i = 0; i < words.length; i++) words[i] = r.words.get(i);

            // Master codes skip the folder and restore checks. One without words is dropped.
            if (r.open.equals("{")) {
                if (words.length > 0) {
                    parsed.masters.add(new Cheat(r.name, key, group, true, r.lines, words,
                            classify(words, mremLimit)));
                }
                continue;
            }
            // A header with no code lines also counts as a no-op, so it becomes a folder, title,
            // credit or restore, never a cheat.
            if (noop(words)) {
                String[] cut = new String[1];
                // The order decides what a no-op header is: section marker, then title id, credit,
                // restore, and last a plain folder name.
                int mark = marker(r.name, cut);
                if (mark == 1) {
                    group = clean(cut[0]);
                    if (!parsed.groups.contains(group)) parsed.groups.add(group);
                } else if (mark == 2) {
                    group = "";
                } else if (TITLE.matcher(r.name).find()) {
                    parsed.titles.add(r.name);
                } else if (credit(r.name)) {
                    parsed.credits.add(r.name);
                } else if (restore(r.name)) {
                    parsed.restores.add(r.name);
                } else {
                    // a no-op line names a group; repeating the open group's name closes it
                    if (clean(r.name).equals(group)) {
                        group = "";
                        continue;
                    }
                    group = clean(r.name);
                    if (!parsed.groups.contains(group)) parsed.groups.add(group);
                }
                continue;
            }
            // A restore header with real code is still left out of the cheats.
            if (restore(r.name)) {
                parsed.restores.add(r.name);
                continue;
            }
            // The cheat joins whichever folder is open at this point in the file.
            parsed.cheats.add(new Cheat(r.name, key, group, false, r.lines, words,
                    classify(words, mremLimit)));
        }
        return parsed;
    }

    /**
     * Rebuild cheats from the cheats of a native MNCF build.
     *
     * @param own keys of cheats that are turned off as "own-only" unless they
     *            are master codes
     */
    public static Parsed fromMncf(MncfBuild.Ready built, long mremLimit, Set<String> own, Parsed source) {
        Parsed out = new Parsed();
        Map<String, Integer> seen = new HashMap<>();
        // Map every new cheat, in file order, onto the old parse's key by
        // (name, occurrence), so a rebuild keeps the keys it had.
        Map<String, List<String>> keys = new HashMap<>();
        if (source != null) {
            // Per name the old keys are listed masters first, then cheats. The nth occurrence in
            // the build takes the nth key.
            for (Cheat c : source.masters) keys.computeIfAbsent(c.name, k -> new ArrayList<>()).add(c.key);
            for (Cheat c : source.cheats) keys.computeIfAbsent(c.name, k -> new ArrayList<>()).add(c.key);
        }
        for (MncfBuild.Cheat mncfCheat : built.cheats) {
            // Cutting names as header() does keeps them equal to the names from parse().
            String name = mncfCheat.name.length() > NAME_MAX ? mncfCheat.name.substring(0, NAME_MAX) : mncfCheat.name;
            // Restore names are skipped before counting, so they take no occurrence number.
            if (restore(name)) {
                // listed once as a restore, never as a cheat
                if (!out.restores.contains(name)) out.restores.add(name);
                continue;
            }
            int n = seen.merge(name, 1, Integer::sum) - 1;
            List<String> mapped = keys.get(name);
            String key = mapped != null && n < mapped.size() ? mapped.get(n)
                    : n == 0 ? name : name + " #" + (n + 1);
            // A cheat with a reason keeps no code lines and stays off.
            String why = mncfCheat.reason != null ? mncfCheat.reason
                    : (!mncfCheat.master && own.contains(key) ? "own-only" : null);
            List<String> lines = why != null ? new ArrayList<>() : new ArrayList<>(mncfCheat.lines);
            List<Long> words = new ArrayList<>();
            for (String l : lines) {
                // Lines that are not code stay in lines but add no words.
                if (codeLine(l)) words(l, words);
            }
            long[] ww = new long[words.size()];
            for (int i = 0; i < ww.length; i++) ww[i] = words.get(i);
            // A cheat with a reason is UNSUPPORTED, so switchable() is false for it.
            Shape shape = why == null ? classify(ww, mremLimit) : new Shape();
            if (why != null) {
                shape.kind = Kind.UNSUPPORTED;
                shape.why = why;
            }
            Cheat cheat = new Cheat(name, key, mncfCheat.group, mncfCheat.master, lines, ww, shape, why);
            if (mncfCheat.master) {
                // A master with a reason is dropped, while a switchable cheat with one stays
                // listed, switched off.
                if (why == null) out.masters.add(cheat);
            } else {
                out.cheats.add(cheat);
                // Folders are listed in order of first appearance, and the empty group never is.
                if (!mncfCheat.group.isEmpty() && !out.groups.contains(mncfCheat.group)) out.groups.add(mncfCheat.group);
            }
        }
        return out;
    }

    /** True when every word has opcode 2 (or there are no words): the cheat writes nothing. */
    static boolean noop(long[] words) {
        for (long w : words) {
            if ((w >>> 28) != 2) return false;
        }
        return true;
    }

    /** Regions 0 and 5 and up count as the main program. */
    private static boolean mainRegion(long region) {
        return region == 0 || region >= 5;
    }

    /**
     * Sorts a cheat's words into a {@link Kind}: UNSUPPORTED with a reason at
     * the first word the app cannot run, CODE when a write lands in the
     * program's code, VALUE for exactly one plain value write, DATA otherwise.
     *
     * <p>{@code mremLimit} is the top of the program's code when known;
     * negative means unknown, and then only 4-byte writes count as code.
     */
    static Shape classify(long[] w, long mremLimit) {
        Shape s = new Shape();
        int n = w.length;
        Set<Long> hold = new LinkedHashSet<>();
        Set<Long> codeAddr = new HashSet<>();
        int writes = 0, valueWrites = 0, arithmetic = 0, tests = 0;
        // Each pass moves i forward by the words the instruction uses. A wrong count would make
        // the next word be read as an opcode.
        for (int i = 0; i < n; ) {
            long x = w[i];
            int op = op(x);
            // Bits 24-27 hold the width for single-nibble opcodes. For 0xC0 those bits belong to
            // the opcode, so that case reads its width from bits 20-23 instead.
            int width = (int) ((x >>> 24) & 0xF);
            String why = null;
            int used = 1;
            switch (op) {
                case 0 -> {
                    // a write to memory: code when the address lies in the program
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    used = width == 8 ? 4 : 3;
                    // This check comes before w[i + 1] is read, so a cut-off write ends as
                    // "truncated" rather than indexing past the array.
                    if (n - i < used) {
                        why = "truncated";
                        break;
                    }
                    long region = (x >>> 20) & 0xF;
                    // The address is 40 bits: the low byte of the first word above the whole
                    // second word. Example: 0x04000001 then 0x00001000 gives region 0, width 4 and
                    // address 0x0100001000.
                    long address = ((x & 0xFF) << 32) | w[i + 1];
                    if (codeAt(region, address, width, mremLimit)) {
                        // The region sits above the 40-bit address, so equal addresses in
                        // different regions stay apart. Repeated writes to one place count once in
                        // codePlaces.
                        codeAddr.add(region << 40 | address);
                    } else {
                        writes++;
                        valueWrites++;
                        // For width 8 the value spans words i + 2 and i + 3, which value() joins.
                        s.valueWord = i + 2;
                        s.valueWidth = width;
                    }
                }
                case 1 -> {
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    long operand = (x >>> 16) & 0xF;
                    if (operand < 1 || operand > 6) {
                        why = "condition";
                        break;
                    }
                    used = width == 8 ? 4 : 3;
                }
                case 2 -> used = 1;
                case 3 -> used = width == 0 ? 2 : 1;
                case 4 -> used = 3;
                case 5 -> {
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    if (((x >>> 12) & 0xF) > 3) {
                        why = "operand";
                        break;
                    }
                    s.pointers = true;
                    used = 2;
                }
                case 6 -> {
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    writes++;
                    valueWrites++;
                    // Width 8 puts the value at words i + 1 and i + 2; the other widths put it at
                    // i + 2.
                    s.valueWord = width == 8 ? i + 1 : i + 2;
                    s.valueWidth = width;
                    used = 3;
                }
                case 7 -> {
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    if (((x >>> 12) & 0xF) > 4) {
                        why = "arithmetic";
                        break;
                    }
                    arithmetic++;
                    used = 2;
                }
                case 8 -> {
                    // keypress mask
                    hold.add(x & 0xFFFFFFFL);
                }
                case 9 -> {
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    if (((x >>> 8) & 0xF) != 0) used = width == 8 ? 3 : 2;
                    arithmetic++;
                }
                case 0xA -> {
                    if (!widthOk(width)) {
                        why = "width";
                        break;
                    }
                    long sub = (x >>> 8) & 0xF;
                    if (sub > 5) {
                        why = "operand";
                        break;
                    }
                    if (sub == 2 || sub == 4 || sub == 5) used = 2;
                    tests++;
                    // An address test whose target lies in the code counts as a code place and not
                    // as a write; the break leaves the switch before writes++.
                    if (sub == 4 && n - i >= 2) {
                        long region = (x >>> 4) & 0xF;
                        long high = (x & 0xF) << 32;
                        if (codeAt(region, high | w[i + 1], width, mremLimit)) {
                            codeAddr.add(high | region << 40 | w[i + 1]);
                            break;
                        }
                    }
                    // Any other test counts as a write that is not a plain value write.
                    writes++;
                }
                default -> {
                    switch (op) {
                        case 0xC0 -> {
                            long w0 = (x >>> 20) & 0xF;
                            long op4 = (x >>> 16) & 0xF;
                            long sub = (x >>> 8) & 0xF;
                            if (!widthOk(w0)) {
                                why = "width";
                                break;
                            }
                            if (op4 < 1 || op4 > 6) {
                                why = "condition";
                                break;
                            }
                            if (sub == 0 || sub == 2) used = 2;
                            else if (sub == 4) used = w0 == 8 ? 3 : 2;
                            else if (sub != 1 && sub != 3 && sub != 5) why = "operand";
                        }
                        case 0xC1, 0xC2, 0xC3 -> used = 1;
                        case 0xC4 -> {
                            // The 64-bit mask is read only when both of its words exist. A short
                            // instruction still fails below as truncated.
                            if (n - i >= 3) hold.add(w[i + 1] << 32 | w[i + 2]);
                            used = 3;
                        }
                        default -> why = "opcode " + Integer.toHexString(op).toUpperCase(Locale.ROOT);
                    }
                }
            }
            // This one check covers the cases that never compared used with the words left.
            if (why == null && used > n - i) why = "truncated";
            // Classifying stops at the first instruction the app cannot run. Code places and masks
            // found before it are dropped.
            if (why != null) {
                s.kind = Kind.UNSUPPORTED;
                s.why = why;
                return s;
            }
            i += used;
        }
        for (long h : hold) {
            String label = buttons(h);
            if (!label.isEmpty() && !s.hold.contains(label)) s.hold.add(label);
        }
        s.codePlaces = codeAddr.size();
        // A code write outranks everything else. VALUE needs exactly one plain write and no test
        // or arithmetic.
        if (s.codePlaces > 0) {
            s.kind = Kind.CODE;
        } else if (valueWrites == 1 && writes == 1 && tests == 0 && arithmetic == 0) {
            s.kind = Kind.VALUE;
        } else {
            s.kind = Kind.DATA;
        }
        // Clearing these makes value() return -1 for every kind but VALUE.
        if (s.kind != Kind.VALUE) {
            s.valueWord = -1;
            s.valueWidth = 0;
        }
        return s;
    }

    /**
     * Bit i of the mask names BUTTONS[i], so 0x3 gives "A + B". Bits past the table are ignored,
     * and a name found at two bits is listed once.
     */
    static String buttons(long mask) {
        List<String> names = new ArrayList<>();
        for (int bit = 0; bit < BUTTONS.length; bit++) {
            if ((mask >>> bit & 1) == 0) continue;
            if (!names.contains(BUTTONS[bit])) names.add(BUTTONS[bit]);
        }
        return String.join(" + ", names);
    }

    private static String places(int n) {
        return n == 1 ? "1 place" : n + " places";
    }

    /** A sentence telling what a cheat does. */
    public static String describe(Cheat c) {
        return describe(c, c.value());
    }

    /** Same, with the given value. */
    public static String describe(Cheat cheat, long value) {
        // A reason from the build is shown before any kind, so such a cheat always reads as off.
        if (cheat.reason != null) {
            return MncfWords.reason(cheat.reason) + " It stays off.";
        }
        String hold = cheat.hold.isEmpty() ? null : String.join(" or ", cheat.hold);
        switch (cheat.kind) {
            case UNSUPPORTED:
                return "Peanuts cannot run this cheat: it uses a part of the "
                        + "cheat format the app does not run (" + cheat.why + "). It stays off.";
            case CODE:
                String place = places(cheat.codePlaces);
                return hold != null
                        ? "While you hold " + hold + ", it changes " + place + " in the game's code. "
                        + "Let go and the original code is back."
                        : "Changes " + place + " in the game's code. Off puts the original code back.";
            case VALUE: {
                String kind = cheat.pointers ? ", found through a chain of pointers" : "";
                return (hold != null ? "While you hold " + hold + ", it writes" : "Writes")
                        + " one number into the game's data" + kind + ": " + value + ". "
                        + "No code is changed.";
            }
            default: {
                String kind = cheat.pointers ? " through a chain of pointers" : "";
                return (hold != null ? "While you hold " + hold + ", it changes" : "Changes")
                        + " the game's data" + kind + ". No code is changed.";
            }
        }
    }

    /** Whether a write to this region and address lands in the program's code. */
    private static boolean codeAt(long region, long address, long width, long mremLimit) {
        // Only regions 0 and 5 and up can be code. Example: mremLimit 0x1234 rounds up to 0x2000,
        // so 0x1FFF is code and 0x2000 is not.
        if (!mainRegion(region)) return false;
        // With a known limit, code ends at the limit rounded up to a page;
        // without one, only 4-byte writes count as code.
        return mremLimit >= 0 ? address < ((mremLimit + 0xFFF) & ~0xFFFL) : width == 4;
    }

    static int op(long x) {
        int op = (int) (x >>> 28);
        // Opcodes from 0xC up take their second nibble too, and from 0xF up a third. Example:
        // 0xC4000000 gives 0xC4; 0xFF100000 gives 0xFF1, which no case handles and so is reported
        // by its hex name.
        if (op >= 0xC) op = op << 4 | (int) ((x >>> 24) & 0xF);
        if (op >= 0xF0) op = op << 4 | (int) ((x >>> 20) & 0xF);
        return op;
    }

    private static boolean widthOk(long w) {
        return w == 1 || w == 2 || w == 4 || w == 8;
    }

    public static final class Parsed {
        /** Build id from a "build" line at the top of the file, or null. */
        public String build;
        public final List<Cheat> cheats = new ArrayList<>();
        public final List<Cheat> masters = new ArrayList<>();
        public final List<String> groups = new ArrayList<>();
        public final List<String> credits = new ArrayList<>();
        /** Names that ask to restore the original code; never a cheat. */
        public final List<String> restores = new ArrayList<>();
        /** Names a title/build id; never a cheat. */
        public final List<String> titles = new ArrayList<>();

        public int switchable() {
            int count = 0;
            for (Cheat c : cheats) if (c.switchable()) count++;
            return count;
        }

        public int unsupported() {
            // cheats never holds masters, so this counts the cheats the app cannot run.
            return cheats.size() - switchable();
        }

        public boolean any() {
            return !cheats.isEmpty() || !masters.isEmpty();
        }
    }

    private static final class Raw {
        final String open;
        final String name;
        final List<String> lines = new ArrayList<>();
        final List<Long> words = new ArrayList<>();

        Raw(String open, String name) {
            this.open = open;
            this.name = name;
        }
    }

    /** One cheat. {@code key} is its name, plus {@code " #n"} when the name
     * alone is not unique. */
    public static final class Cheat {
        public final String name;
        public final String key;
        public final String group;
        public final boolean master;
        public final List<String> lines;
        public final long[] words;
        public final Kind kind;
        public final List<String> hold;
        public final String why;
        public final int codePlaces;
        public final boolean pointers;
        public final int valueWord;
        public final int valueWidth;
        /** Why the native build turned this cheat off, or null. */
        public final String reason;

        Cheat(String name, String key, String group, boolean master, List<String> lines, long[] words, Shape s) {
            this(name, key, group, master, lines, words, s, null);
        }

        Cheat(String name, String key, String group, boolean master, List<String> lines, long[] words,
              Shape s, String reason) {
            this.reason = reason;
            this.name = name;
            this.key = key;
            this.group = group;
            this.master = master;
            this.lines = Collections.unmodifiableList(lines);
            this.words = words;
            this.kind = s.kind;
            this.hold = Collections.unmodifiableList(s.hold);
            this.why = s.why;
            this.codePlaces = s.codePlaces;
            this.pointers = s.pointers;
            this.valueWord = s.valueWord;
            this.valueWidth = s.valueWidth;
        }

        /** A non-master cheat the app can run. */
        public boolean switchable() {
            return !master && kind != Kind.UNSUPPORTED;
        }

        /** The buttons to hold, or null when no button is needed. */
        public String holdLabel() {
            return hold.isEmpty() ? null : "Hold " + String.join(" or ", hold);
        }

        /**
         * The number the cheat writes, or -1 when it writes no single value.
         * An 8-byte value spans two words, high word first.
         */
        public long value() {
            if (valueWord < 0) return -1;
            // For width 8, a high word of 0x1 and a low word of 0x2 give 0x100000002.
            if (valueWidth == 8) return words[valueWord] << 32 | words[valueWord + 1];
            long v = words[valueWord];
            if (valueWidth == 4) return v;
            // Narrow widths keep only their low bytes. Width 2 turns 0x00012345 into 0x2345.
            return v & ((1L << (valueWidth * 8)) - 1);
        }

        @Override
        public String toString() {
            // Example: "Infinite Ammo/Value/Hold ZL@Weapons". A master's key is shown in braces.
            return (master ? "{" + key + "}" : key) + "/" + kind.label
                    + (hold.isEmpty() ? "" : "/" + holdLabel())
                    + (group.isEmpty() ? "" : "@" + group);
        }
    }

    /** What a cheat changes, with its label. */
    public enum Kind {
        CODE("Code"),
        DATA("Data"),
        VALUE("Value"),
        UNSUPPORTED("Not supported");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /** What classify found out about a cheat's words. */
    static final class Shape {
        Kind kind = Kind.DATA;
        final List<String> hold = new ArrayList<>();
        String why;
        int codePlaces;
        boolean pointers;
        /**
         * -1 means no single value; value() returns -1 for it.
         */
        int valueWord = -1;
        int valueWidth;
    }
}
