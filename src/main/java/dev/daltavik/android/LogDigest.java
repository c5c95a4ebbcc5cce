package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Short digest of a game log. Every line streams through: the CRASH line and the dump after it,
 * an uncaught Java exception, a verdict on how the run ended, the diagnosis rules that matched,
 * grouped error lines, stage milestones and the settings changed from the defaults.
 *
 * The bundled tables digest/log_rules.tsv (diagnosis rules) and digest/log_noise.tsv (lines kept
 * out of the context shown before a crash) define what is matched.
 */
final class LogDigest {
    static final String NOISE_ASSET = "digest/log_noise.tsv";
    static final String RULES_ASSET = "digest/log_rules.tsv";
    /** Base for the docs links of the rules. */
    static final String DOCS_BASE =
            "https://git.project.example/maker/app/src/branch/android/";
    /** Bytes read from the start of the log for [adv] lines before the tail. */
    static final int HEAD_BYTES = 64 * 1024;
    /** How much of the log's end is digested. */
    static final long TAIL_BYTES = 2L * 1024 * 1024;
    /** Default width redacted lines are cut to. */
    static final int CUT = 200;
    /**
     * Error groups shown in the digest; the rest are only counted.
     */
    static final int MAX_GROUPS = 15;
    /**
     * Setting lines kept; later ones are dropped.
     */
    static final int MAX_ADV = 300;
    /**
     * Distinct error groups tracked; lines of further new groups are only counted as untracked.
     */
    static final int TRACK_GROUPS = 4000;

    private static final String HEX = "[0-9a-fA-F]";
    // Desktop JVMs match \w, \b and \d by Unicode; the Android runtime runs the patterns without
    // the flag.
    private static final int FLAGS = "The Android Project".equals(
            System.getProperty("java.vendor")) ? 0 : Pattern.UNICODE_CHARACTER_CLASS;

    static final Pattern KEY_LINE = Pattern.compile(
            "(?i)key\\w*[\\s=:\"'\\[\\],]*" + HEX + "{32,}", FLAGS);
    static final Pattern KEY_LINE2 = Pattern.compile(
            "(?i)(?:title|master|prod|common|aes|kek|rights)[\\w ]*[=:]\\s*\"?" + HEX + "{32,}\\b",
            FLAGS);
    private static final Pattern HEX_RUN = Pattern.compile(HEX + "{32,}");
    private static final Pattern HEX_LONG = Pattern.compile(HEX + "{32}");

    /** Common path heads that get scrubbed. */
    private static final Pattern[] PATHS = {
            Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/Android/data/[\\w.]+/files", FLAGS),
            Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/files", FLAGS),
            Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/cache", FLAGS),
            Pattern.compile("/data/app/[^\\s/]*/[\\w.]+-[^\\s/]+/", FLAGS),
            Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/", FLAGS),
            Pattern.compile("/storage/[0-9A-F]{4}-[0-9A-F]{4}/", FLAGS),
            Pattern.compile("/(?:Users|home)/[^\\s/]+", FLAGS),
    };
    private static final String[] PATH_REP = {
            "<app files>", "<app internal>", "<app cache>", "<apk>/", "<sdcard>/",
            "<sd card>/", "~",
    };
    private static final String HOME = System.getProperty("user.home", "");

    /** Patterns error lines are normalised by for grouping. */
    private static final Pattern[] NORM = {
            Pattern.compile("(?:/[\\w.~@+%=,-]+)+/?", FLAGS),
            Pattern.compile("\\b0x[0-9a-fA-F]+\\b", FLAGS),
            Pattern.compile("\\b(?=[0-9a-fA-F]*\\d)[0-9a-fA-F]{6,}\\b", FLAGS),
            Pattern.compile("\\d+(?:\\.\\d+)?", FLAGS),
            Pattern.compile("\\s+", FLAGS),
    };
    private static final String[] NORM_REP = { "<path>", "#", "#", "#", " " };

    /** Startup stages, in order; each is marked once a line matches it. */
    private static final Pattern[] STAGES = {
            Pattern.compile("^\\[nxlaunch\\] (env |arg |hooks: )", FLAGS),
            Pattern.compile("^\\[dm\\] build: commit ", FLAGS),
            Pattern.compile("^\\[dm\\] thread slots: ", FLAGS),
            Pattern.compile("^\\[dm\\] (stubs=|sdk: NintendoSDK )", FLAGS),
            Pattern.compile("^\\[dm\\] (>>> nnosInitialize|guest AS )", FLAGS),
            Pattern.compile("^\\[dm\\] >>> nnMain", FLAGS),
            Pattern.compile("^\\[dm\\] \\[nvn\\] device API ", FLAGS),
            Pattern.compile("^\\[dm\\] (\\[nvn\\] (frame \\d+:|frame interval up to|timing up to)"
                    + "|\\[vk\\] fps: "
                    + "|\\[longframe\\] frame )", FLAGS),
            Pattern.compile("^\\[dm\\] \\[mark\\] frame ", FLAGS),
    };

    private static final Pattern ERROR_RX = Pattern.compile(
            "\\[RED\\]|\\bFATAL |CRASH sig=|terminating due to|Abort message|Fatal signal", FLAGS);
    /** "not yet on Android/Vulkan" stubs are expected noise, counted on their own. */
    private static final Pattern EXPECTED_RX = Pattern.compile(
            "not yet on (?:Android|Vulkan)", FLAGS);

    private static final Pattern CRASH_RX = Pattern.compile(
            "^\\[dm\\] CRASH sig=(\\d+)(.*)$", FLAGS);
    private static final Pattern CRASH_FIELD = Pattern.compile(
            "\\b(addr|pc|lr|sp)=(\\S+)", FLAGS);
    private static final Pattern STACK_SCAN = Pattern.compile("\\[[+-]\\d+\\](\\S+)", FLAGS);
    private static final Pattern GUEST_RX = Pattern.compile(
            "^thread \\S+ '(.*)', last svc (\\S+) from (\\S+), last svcs", FLAGS);
    private static final Pattern GAME_MOD = Pattern.compile(
            "^(main|sdk|subsdk\\d*|rtld)\\+0x[0-9a-f]+$", FLAGS);
    private static final Pattern JAVA_CRASH_RX = Pattern.compile(
            "\\[RED\\] crash: uncaught exception on thread (.+?), the game process ends", FLAGS);

    /** A CRASH line field with its optional "(module+0xoffset)" after it. */
    private static final Pattern ADDR_FIELD = Pattern.compile(
            "\\b(addr|pc|lr|sp)=(\\S+)(?: \\(([^()\\s+]+\\+0x[0-9a-f]+)\\))?", FLAGS);

    /** The fault line after a CRASH line: signal code name and access direction. */
    private static final Pattern FAULT_RX = Pattern.compile(
            "^\\[dm\\] fault: code -?\\d+ \\((?:SEGV_|BUS_)?(\\w+)[:)].*?, (read|write),", FLAGS);
    private static final Pattern GUEST_AS_RX = Pattern.compile(
            "^\\[dm\\] guest AS (0x[0-9a-f]+) \\+(0x[0-9a-f]+)", FLAGS);
    /** Module lines: "[dm] NRO <name> loaded" and "[dm] <name>: reloc / gates ...". */
    private static final Pattern MODULE_RX = Pattern.compile(
            "^\\[dm\\] (?:NRO (\\S+) loaded|(\\S+): (?:reloc |gates ))", FLAGS);
    private static final Pattern MOD_MODULE_RX = Pattern.compile(
            "^\\[dm\\] (\\S+) comes from a mod", FLAGS);
    private static final Pattern READY_RX = Pattern.compile(
            "\\[readiness\\] [0-9A-F]{16}: (PASS|WARN|FAIL)", FLAGS);
    /** A symbolified value, module+hex ("main+0x174a30"). */
    private static final Pattern SYM_RX = Pattern.compile("^([^+\\s]+)\\+0x[0-9a-f]+$", FLAGS);
    private static final Pattern GAME_NAME = Pattern.compile(
            "^(?:main|sdk|subsdk\\d*|rtld)$", FLAGS);
    private static final Pattern HOST_LIB = Pattern.compile("nxhost|nxlaunch|dmhost|^Java_|^JNI_",
            FLAGS);
    private static final Pattern DRIVER_LIB = Pattern.compile(
            "(?i)vulkan|freedreno|turnip|adreno|gsl|glnext|vklayer|mali|xclipse|sgpu|^vk[A-Z]",
            FLAGS);

    static final String CRASH_THREAD = "[dm] crash thread: ";

    static final String ADV_TITLE =
            "Settings changed from the defaults";
    static final Pattern ADV_RX = Pattern.compile("^(?:\\[nxlaunch\\] )*\\[adv\\] (.*)$");

    // Android's exit reason codes the verdict looks at.
    private static final int R_EXIT_SELF = 1, R_SIGNALED = 2, R_LOW_MEMORY = 3, R_CRASH = 4,
            R_CRASH_NATIVE = 5, R_ANR = 6, R_RESOURCES = 9;

    /** A table row: id, kind, regex, cause, meaning, doc. */
    static final class Row {
        final String id, kind, regex, cause, meaning, doc;
        final Pattern rx;

        Row(String id, String kind, String regex, String cause, String meaning, String doc) {
            this.id = id;
            this.kind = kind;
            this.regex = regex;
            this.cause = cause;
            this.meaning = meaning;
            this.doc = doc;
            // The regex compiles once per row with the same FLAGS as the built-in patterns, so a
            // bad regex throws while the table loads.
            rx = Pattern.compile(regex, FLAGS);
        }
    }

    final List<Row> rules, noise;

    /**
     * Parse one tab-separated table: blank lines and '#' comments are skipped, the first row must
     * name the given columns, short rows are padded with empty cells.
     */
    static List<Row> table(String text, String... cols) {
        List<Row> out = new ArrayList<>();
        String[] lines = text.split("\n", -1); // a trailing newline's "" field is dropped below
        int n = 0;
        boolean header = false;
        for (String raw : lines) {
            // n counts every line, skipped ones too, so the error names the file's own line
            // number.
            n++;
            if (raw.isEmpty() || raw.startsWith("#")) {
                continue;
            }
            String[] f = raw.split("\t", -1);
            // The first row that is neither blank nor a comment is the header. A table with no
            // such row yields no rows and no error.
            if (!header) {
                for (int i = 0; i < cols.length; i++) {
                    if (i >= f.length || !f[i].equals(cols[i])) {
                        throw new IllegalArgumentException("line " + n
                                + ": header is not " + String.join(" ", cols));
                    }
                }
                header = true;
                continue;
            }
            // Cells past the column count are ignored.
            String[] r = new String[cols.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = i < f.length ? f[i] : "";
            }
            // Six columns is the rules layout. In the three-column noise layout the note is kept
            // as cause.
            out.add(cols.length == 6 ? new Row(r[0], r[1], r[2], r[3], r[4], r[5])
                    : new Row(r[0], "", r[1], r[2], "", ""));
        }
        return out;
    }

    static List<Row> rules(String text) {
        return table(text, "id", "kind", "regex", "cause", "meaning", "doc");
    }

    static List<Row> noise(String text) {
        return table(text, "id", "regex", "note");
    }

    /** Index of the first row whose regex is found in the line, or -1. */
    static int search(List<Row> tab, String line) {
        // The first row in table order wins; an empty table gives -1.
        for (int i = 0; i < tab.size(); i++) {
            if (tab.get(i).rx.matcher(line).find()) {
                return i;
            }
        }
        return -1;
    }

    /** Lines that look like they carry keys; feed() drops them before anything keeps them. */
    static boolean keyLike(String ln) {
        // HEX_LONG is a cheap first test: both key patterns need a run of 32 hex digits, so a line
        // without one cannot match.
        return HEX_LONG.matcher(ln).find()
                && (KEY_LINE.matcher(ln).find() || KEY_LINE2.matcher(ln).find());
    }

    /** Cut to at most limit code points. */
    private static String cut(String s, int limit) {
        // length() is never below the code point count, so a short string skips the count.
        if (s.length() <= limit || s.codePointCount(0, s.length()) <= limit) {
            return s;
        }
        return s.substring(0, s.offsetByCodePoints(0, limit));
    }

    /** Strips trailing '\r' and '\n' only. */
    private static String rstripNl(String ln) {
        int end = ln.length();
        while (end > 0 && (ln.charAt(end - 1) == '\r' || ln.charAt(end - 1) == '\n')) {
            end--;
        }
        return ln.substring(0, end);
    }

    /**
     * Scrubs the home dir, known path heads and long hex runs, strips line ends and cuts to limit
     * code points; a cut line ends with a horizontal ellipsis.
     */
    static String redact(String line, int limit) {
        String ln = line;
        // "/" is skipped because it would turn every slash into "~".
        if (!HOME.isEmpty() && !HOME.equals("/") && ln.contains(HOME)) {
            ln = ln.replace(HOME, "~");
        }
        if (ln.indexOf('/') >= 0) {
            // Order matters: the app-specific heads come before the bare sdcard and storage heads,
            // which would otherwise take the start of the path first.
            // "/sdcard/Android/data/a.b/files/x" gives "<app files>/x".
            for (int i = 0; i < PATHS.length; i++) {
                ln = PATHS[i].matcher(ln).replaceAll(Matcher.quoteReplacement(PATH_REP[i]));
            }
        }
        // Hex runs are replaced after the path heads, on the line without its line end.
        String r = HEX_RUN.matcher(rstripNl(ln)).replaceAll("<hex>");
        if (r.codePointCount(0, r.length()) <= limit) {
            return r;
        }
        // limit - 1 leaves room for the ellipsis. A 250 code point line cut at 200 becomes 199
        // code points plus "…".
        return cut(r, limit - 1) + "\u2026";
    }

    static String redact(String line) {
        return redact(line, CUT);
    }

    /**
     * Group key: paths, 0x-literals, long hex runs and numbers map to one token each and
     * whitespace collapses, so repeats of one message share a key.
     */
    static String normalise(String line) {
        String k = line;
        // Order matters. Paths go first so their digits do not turn into '#', and 0x literals go
        // before plain numbers. "[RED] open /data/f1 failed 0x1f at 12.5" gives "[RED] open <path>
        // failed # at #". A hex run needs a digit and six characters, so a word like "decade"
        // stays.
        for (int i = 0; i < NORM.length; i++) {
            k = NORM[i].matcher(k).replaceAll(NORM_REP[i]);
        }
        int a = 0, b = k.length();
        while (a < b && Character.isWhitespace(k.charAt(a))) {
            a++;
        }
        while (b > a && Character.isWhitespace(k.charAt(b - 1))) {
            b--;
        }
        return k.substring(a, b);
    }

    /** Cheap substring check before the error regex: every alternative needs one of these. */
    static boolean errorLine(String line) {
        return (line.contains("[RED]") || line.contains("FATAL") || line.contains("CRASH")
                || line.contains("terminating") || line.contains("Abort")
                || line.contains("Fatal"))
                && ERROR_RX.matcher(line).find();
    }

    // ---------- results ----------

    static final class Java {
        int line;
        String thread;
        final List<String> trace = new ArrayList<>();
    }

    static final class Crash {
        int line;
        String text;
        Integer sig;
        String addr;
        String pc;
        String lr;
        final Map<String, String[]> fields = new HashMap<>(); // name -> [value, module-or-null]
        String fault = "-";
        String access = "-";
        final List<Object[]> before = new ArrayList<>(); // [lineNo(Int), rawLine(String)]
        String guest; // the crash thread line's text
        List<String> bt = new ArrayList<>();
        List<String> stackScan = new ArrayList<>();
    }

    static final class Group {
        int first, last, count;
        String example;
    }

    static final class Hit {
        int first, last, count;
        String example;

    }

    /**
     * How a run ended: kind and wording, the rule behind it (null when none) and the matched
     * error entry.
     */
    static final class Verdict {
        String kind, label, sentence, rule, cause, meaning, doc;
        int line;
        Errors.Error error;

        String docUrl() {
            return doc != null && !doc.isEmpty() ? DOCS_BASE + doc : null;
        }
    }

    // ---------- state ----------

    boolean advSeen;
    final List<String> adv = new ArrayList<>();

    List<Errors.Row> errors = new ArrayList<>();

    long bytes;
    int n;

    String name = ""; // log file name, for the header

    Crash crash;
    int crashN; // CRASH lines seen; only the first is kept
    /**
     * Lines left to check for the crash's follow-up lines; 0 when none are awaited.
     */
    int crashWait;
    int expectedN;
    int droppedKeys;
    /** Error lines past the TRACK_GROUPS bound, counted but not grouped. */
    int untracked;
    /**
     * Lines containing "graceful exit". Any one gives a normal exit when nothing earlier in the
     * verdict chain applies.
     */
    int graceful;
    Java java;

    /** Module names the log reports as mods, and as the game's own modules. */
    final Set<String> mods = new HashSet<>();
    final Set<String> gameMods = new HashSet<>();
    /** Guest address space from the "[dm] guest AS" line; base stays -1 when not seen. */
    long guestBase = -1, guestSize;
    /**
     * Last readiness result in lower case (pass, warn or fail), "-" until one is seen.
     */
    String ready = "-";

    /**
     * The last 12 kept lines, oldest first.
     */
    final ArrayDeque<Object[]> before = new ArrayDeque<>(); // [lineNo, rawLine]
    final boolean[] stage = new boolean[STAGES.length];

    /** Both keyed by normalised line. */
    final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
    final HashMap<String, Integer> expected = new HashMap<>();
    /**
     * Keyed by the rule's index in rules.
     */
    final Map<Integer, Hit> hits = new HashMap<>();

    // ---------- streaming ----------

    LogDigest(List<Row> rules, List<Row> noise) {
        this.rules = rules;
        this.noise = noise;
    }

    void feed(String raw) {
        // The count goes up before the key check, so dropped lines still keep later line numbers
        // in step with the file.
        n++;
        String line = rstripNl(raw);
        // key-like lines are dropped before anything keeps them
        if (keyLike(line)) {
            droppedKeys++;
            return;
        }

        // crashMore() runs before crash() below, so a CRASH line is never taken as one of its own
        // follow-up lines; the wait counts from the next line on. A later CRASH line inside the
        // window is only checked as a follow-up line.
        if (crashWait > 0) {
            crashMore(line);
        }
        advLine(line);
        for (int i = 0; i < STAGES.length; i++) {
            if (!stage[i] && STAGES[i].matcher(line).lookingAt()) {
                stage[i] = true;
            }
        }
        if (line.contains("graceful exit")) {
            graceful++;
        }

        // Only the first matching rule in table order counts a line. A line adds to one hit at
        // most, and the row order in log_rules.tsv decides between overlapping rules.
        int rule = search(rules, line);
        if (rule >= 0) {
            Hit h = hits.get(rule);
            if (h == null) {
                h = new Hit();
                h.first = n;
                h.example = line;
                hits.put(rule, h);
            }
            h.count++;
            h.last = n;
        }

        if (errorLine(line)) {
            error(n, line);
        }

        // These branches exclude each other: a CRASH line is never read as Java exception output,
        // and only the first uncaught exception starts a trace.
        if (line.startsWith("[dm] CRASH sig=")) {
            crash(n, line);
        } else if (line.contains("uncaught exception on thread") && java == null) {
            Matcher m = JAVA_CRASH_RX.matcher(line);
            if (m.find()) {
                java = new Java();
                java.line = n;
                java.thread = m.group(1);
            }
        } else if (java != null && java.trace.size() < 8
                && line.contains("[RED] crash: ")
                && n > java.line) {
            // 13 is the length of "[RED] crash: ". At most 8 such lines are kept after the
            // exception line.
            java.trace.add(redact(line.substring(line.indexOf("[RED] crash: ") + 13)));
        }

        // Added after crash() has run, so a crash's context holds up to 12 lines before the CRASH
        // line, not the CRASH line itself.
        before.addLast(new Object[] { n, line });
        if (before.size() > 12) {
            before.removeFirst();
        }
        context(line);
    }

    /**
     * Picks up the guest address space, module names and readiness; runs on every fed line and
     * on the lines before the tail.
     */
    void context(String line) {
        // Each line feeds at most one of these: the first pattern that matches returns.
        if (line.startsWith("[dm] ")) {
            Matcher ga = GUEST_AS_RX.matcher(line);
            if (ga.lookingAt()) {
                // The "0x" prefix is cut off before the unsigned hex parse.
                guestBase = Long.parseUnsignedLong(ga.group(1).substring(2), 16);
                guestSize = Long.parseUnsignedLong(ga.group(2).substring(2), 16);
                return;
            }
            Matcher md = MOD_MODULE_RX.matcher(line);
            if (md.lookingAt()) {
                mods.add(md.group(1));
                return;
            }
            Matcher mr = MODULE_RX.matcher(line);
            if (mr.lookingAt()) {
                gameMods.add(mr.group(1) != null ? mr.group(1) : mr.group(2));
                return;
            }
        }
        if (line.contains("[readiness] ")) {
            Matcher m = READY_RX.matcher(line);
            if (m.find()) {
                // The last readiness line in the log wins.
                ready = m.group(1).toLowerCase(Locale.ROOT);
            }
        }
    }

    private void advLine(String line) {
        if (!line.contains("[adv] ")) {
            return;
        }
        Matcher m = ADV_RX.matcher(line);
        if (!m.find()) {
            return;
        }
        advSeen = true;
        String body = m.group(1);
        // A "none" body still sets advSeen, so the section prints with "none". Bodies past MAX_ADV
        // are dropped without a count.
        if (body.startsWith("none") || adv.size() >= MAX_ADV) {
            return;
        }
        adv.add(redact(body));
    }

    /**
     * Expected stubs and other error lines go to separate maps. Known keys keep counting past
     * TRACK_GROUPS, but new keys past it are only counted, in expectedN or untracked.
     */
    private void error(int n, String line) {
        if (EXPECTED_RX.matcher(line).find()) {
            expectedN++;
            // bounded like the groups: new keys past the bound are only counted
            String key = cut(normalise(line), 160);
            if (expected.size() >= TRACK_GROUPS && !expected.containsKey(key)) {
                return;
            }
            expected.merge(key, 1, Integer::sum);
            return;
        }
        // Group keys are cut to 400 code points, so lines that differ only after that share a
        // group.
        String key = cut(normalise(line), 400);
        Group g = groups.get(key);
        if (g == null) {
            if (groups.size() >= TRACK_GROUPS) {
                untracked++;
                return;
            }
            g = new Group();
            g.first = n;
            g.example = line;
            // The map keeps first-seen order, so render() shows the groups that appeared first;
            // example is the group's first line.
            groups.put(key, g);
        }
        g.count++;
        g.last = n;
    }

    /**
     * The first CRASH line is kept; later ones only raise crashN for the "+N more" note.
     */
    private void crash(int n, String line) {
        crashN++;
        if (crash != null) {
            return; // keep the first CRASH line
        }
        Crash c = new Crash();
        Matcher cm = CRASH_RX.matcher(line);
        String fieldsText = "";
        // A CRASH line without a numeric sig leaves sig null and no fields.
        if (cm.lookingAt()) {
            c.sig = Integer.valueOf(cm.group(1));
            fieldsText = cm.group(2);
        }
        for (Matcher fm = CRASH_FIELD.matcher(fieldsText); fm.find();) {
            switch (fm.group(1)) {
                case "addr":
                    c.addr = fm.group(2);
                    break;
                case "pc":
                    c.pc = fm.group(2);
                    break;
                case "lr":
                    c.lr = fm.group(2);
                    break;
                default:
            }
        }
        // every field with its module, if the line names one
        for (Matcher fm = ADDR_FIELD.matcher(fieldsText); fm.find();) {
            // If a field name appears twice, its last value wins.
            c.fields.put(fm.group(1), new String[] { fm.group(2), fm.group(3) });
        }
        c.line = n;
        c.text = line;
        // the lines before the crash, without the noise table's lines
        for (Object[] r : before) {
            if (search(noise, (String) r[1]) < 0) {
                c.before.add(r);
            }
        }
        crash = c;
        // The next 80 fed lines are checked for the fault, crash thread, bt and stack scan lines.
        crashWait = 80;
    }

    /**
     * Collects the fault, crash thread, bt and stack scan lines that follow the CRASH line, until
     * both bt and stack scan are in or the wait runs out.
     */
    private void crashMore(String line) {
        crashWait--;
        Crash c = crash;
        if (c == null) {
            crashWait = 0;
            return;
        }
        // Each follow-up kind is taken from its first line only; later lines of the same kind are
        // ignored.
        if (line.startsWith("[dm] fault: ") && c.fault.equals("-")) {
            Matcher fm = FAULT_RX.matcher(line);
            if (fm.lookingAt()) {
                // The code name comes without its SEGV_ or BUS_ prefix, so "(SEGV_MAPERR)" gives
                // "maperr", which where() checks. "other" counts as unknown.
                c.fault = fm.group(1).equals("other") ? "-" : fm.group(1).toLowerCase(Locale.ROOT);
                c.access = fm.group(2);
            }
        }
        if (line.startsWith(CRASH_THREAD) && c.guest == null) {
            c.guest = line.substring(CRASH_THREAD.length());
        }
        if (line.startsWith("[dm] bt:") && c.bt.isEmpty()) {
            // 8 is the length of "[dm] bt:". At most 8 frames are kept.
            for (String t : line.substring(8).trim().split("\\s+")) {
                if (!t.isEmpty() && c.bt.size() < 8) {
                    c.bt.add(t);
                }
            }
        } else if (line.startsWith("[dm] stack scan") && c.stackScan.isEmpty()) {
            Matcher sm = STACK_SCAN.matcher(line);
            while (sm.find() && c.stackScan.size() < 6) {
                c.stackScan.add(sm.group(1));
            }
        }
        // Once both are in, the wait ends early instead of running the full 80 lines.
        if (!c.bt.isEmpty() && !c.stackScan.isEmpty()) {
            crashWait = 0;
        }
    }

    /**
     * Feeds text line by line, splitting on \n, \r\n and \r, with no trailing empty line.
     */
    void feedText(String text) {
        // "\r\n" counts as one break and a lone '\r' as a break of its own. Blank lines between
        // breaks are still fed as "" and counted. Empty text feeds nothing.
        int n = text.length(), start = 0;
        while (start < n) {
            int i = start;
            while (i < n && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
                i++;
            }
            feed(text.substring(start, i));
            // Example: "a\r\nb\rc\n" feeds "a", "b" and "c".
            start = i < n ? (text.charAt(i) == '\r' && i + 1 < n && text.charAt(i + 1) == '\n' ? i + 2 : i + 1)
                    : i;
        }
    }

    // ---------- verdict + rendering ----------

    private int firstRule(String kind) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).kind.equals(kind) && hits.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** How the run ended, from the log, the run's meta and Android's exit reason. */
    Verdict verdict(Map<String, String> meta, int reason, int status, String description,
            boolean background) {
        // The if-chain is the priority order. A stop beats a driver rule, which beats a Java
        // crash, then a watchdog hang on signal 14, then a native crash (oom, then fatal, then
        // plain), then the end states without a crash.
        String state = meta.get("state");
        String desc = lower(description);
        int rule = firstRule("driver");
        int oom = firstRule("oom");
        int fatal = firstRule("fatal");
        int hang = firstRule("hang");
        // Android's exit reason or its description points at memory
        boolean androidMem = reason == R_LOW_MEMORY || desc.contains("lmk")
                || desc.contains("low memory") || desc.contains("lowmemory") || desc.contains("oom");
        boolean crashed = crash != null || "native".equals(state) || reason == R_CRASH_NATIVE;

        Verdict out = new Verdict();
        // In REASON_NAMES, 10, 11, 15 and 16 are user_requested, user_stopped,
        // package_state_change and package_updated.
        if ("stopped".equals(state) || reason == 10 || reason == 11 || reason == 15 || reason == 16) {
            // a stop by the player or the system beats rule matching
            set(out, "stopped", "stopped by the player", null);
            rule = -1;
        } else if (rule >= 0) {
            set(out, "driver_lost", "driver lost",
                    "The GPU driver stopped responding, so the game had to close.");
        } else if ("java".equals(state) || reason == R_CRASH || java != null) {
            // an uncaught exception in the app itself
            set(out, "java_crash", "crashed (the app)", "The app ran into an error and had to close the game.");
            rule = firstRule("crash");
        } else if (crashed && hang >= 0 && crash != null && crash.sig != null && crash.sig == 14) {
            set(out, "hang", "hang (watchdog)", rules.get(hang).cause);
            rule = hang;
        } else if (crashed) {
            if (oom >= 0) {
                set(out, "out_of_memory", "out of memory",
                        "Android closed it: the phone ran out of memory. Closing other apps before playing can help.");
                rule = oom;
            } else if (fatal >= 0) {
                set(out, "host_fatal", "host FATAL",
                        "The game reached something the app cannot handle yet, so it was stopped.");
                rule = fatal;
            } else {
                set(out, "crashed", "crashed", "The game ran into an error and crashed.");
                rule = firstRule("crash");
            }
        } else if (hang >= 0 && rules.get(hang).id.equals("watchdog")) {
            set(out, "hang", "hang (watchdog)", rules.get(hang).cause);
            rule = hang;
        } else if ("host_exit".equals(state)) {
            // A missing rc counts as 0.
            if ("0".equals(meta.getOrDefault("rc", "0"))) {
                set(out, "normal_exit", "ran and exited normally", null);
                rule = -1;
            } else {
                set(out, "host_error", "host error", "The game ended with an error.");
                rule = fatal;
            }
        } else if (androidMem) {
            set(out, "out_of_memory", "out of memory", background
                    ? "Android closed it while it was in the background: the phone ran out of memory. "
                            + "Unsaved progress is lost."
                    : "Android closed it: the phone ran out of memory. Closing other apps before playing can help.");
            rule = oom;
        } else if (reason == R_ANR) {
            set(out, "anr", "not responding", "Android closed it because it stopped responding.");
            rule = -1;
        } else if (reason == R_RESOURCES) {
            set(out, "killed", "killed by Android",
                    "Android closed it for using too much of the phone's resources.");
            rule = -1;
        } else if (reason == R_SIGNALED) {
            String text;
            // Only status 9 is worded as a likely memory kill; any other status reads as a crash.
            if (background && status == 9) {
                text = "Android closed it while it was in the background: the phone ran out of "
                        + "memory. Unsaved progress is lost.";
            } else if (status == 9) {
                text = "Android closed it without saying why. This is often for memory: "
                        + "closing other apps before playing can help.";
            } else {
                text = "The game ran into an error and crashed.";
            }
            set(out, "killed", "killed by Android", text);
            rule = -1;
        } else if (fatal >= 0) {
            set(out, "host_fatal", "host FATAL",
                    "The game reached something the app cannot handle yet, so it was stopped.");
            rule = fatal;
        } else if (graceful > 0) {
            set(out, "normal_exit", "ran and exited normally", null);
            rule = -1;
        } else if (reason == R_EXIT_SELF && status != 0) {
            set(out, "host_error", "host error", "The game ended with an error.");
            rule = -1;
        } else {
            set(out, "cut_short", "log cut short",
                    "It closed without saying why. The log ends without an exit line "
                            + "(stopped from outside, or the log was cut).");
            rule = -1;
        }

        // firstRule() only returns indexes that have a hit, so hits.get(rule) is set here. The
        // line is the rule's first hit.
        if (rule >= 0) {
            Row r = rules.get(rule);
            out.rule = r.id;
            out.cause = r.cause;
            out.meaning = r.meaning;
            out.doc = r.doc;
            out.line = hits.get(rule).first;
        }

        // where it went quiet: the furthest stage reached
        int lastStage = -1;
        for (int i = 0; i < stage.length; i++) {
            if (stage[i]) {
                lastStage = i + 1;
            }
        }
        // This is added only from the first to the seventh stage. With stages 1 to 3 seen, the
        // sentence ends "It stopped before stage 4."; at stage 8 or 9 nothing is added.
        if (out.kind.equals("cut_short") && 0 < lastStage && lastStage < 8) {
            out.sentence += " It stopped before stage " + (lastStage + 1) + ".";
        }
        // matched after the verdict above: the fact depends on its kind
        out.error = error(out, reason, status, background);
        return out;
    }

    /**
     * Where a crash field's value points: a mod or game module, a library (host, driver or
     * system), null/zero, the stack, guest memory, or wild.
     */
    String where(String value, String modOrNull, boolean isAddr, String fault, Long sp) {
        if (value == null || value.isEmpty()) {
            return "-";
        }
        Matcher sym = SYM_RX.matcher(value);
        // A symbolised value names its module. A mod or game module returns here; any other module
        // falls through and is classed as a library.
        if (sym.matches()) {
            String module = sym.group(1);
            modOrNull = module; // not a game or mod module: classified as a library below
            if (mods.contains(module)) {
                return (isAddr ? "code:" : "mod:") + module;
            }
            if (gameMods.contains(module) || GAME_NAME.matcher(module).matches()) {
                return (isAddr ? "code:" : "game:") + module;
            }
        }
        if (modOrNull != null) {
            String libName = modOrNull;
            int plus = libName.indexOf('+');
            if (plus >= 0) {
                libName = libName.substring(0, plus);
            }
            if (isAddr) {
                return "lib:" + libName;
            }
            return (HOST_LIB.matcher(libName).find() ? "host:"
                    : DRIVER_LIB.matcher(libName).find() ? "driver:" : "system:") + libName;
        }
        Long a = hex(value);
        if (a == null) {
            return "wild";
        }
        // Values below 0x10000, compared unsigned, count as null for addr and as zero for pc and
        // lr. For example, addr 0x8 gives "null".
        if (Long.compareUnsigned(a, 0x10000L) < 0) {
            return isAddr ? "null" : "zero";
        }
        if (isAddr) {
            // A value within 64 KiB of sp, either way, counts as the stack.
            if (sp != null && Math.abs(a - sp) < 0x10000L) {
                return "stack";
            }
            // This checks base <= a < base + size, written as a - base < size so the sum cannot
            // overflow.
            if (guestBase >= 0 && Long.compareUnsigned(a, guestBase) >= 0
                    && Long.compareUnsigned(a - guestBase, guestSize) < 0) {
                return fault.equals("maperr") ? "guest-unmapped" : "guest";
            }
        }
        return "wild";
    }

    private static Long hex(String t) {
        if (t.startsWith("0x") || t.startsWith("0X")) {
            t = t.substring(2);
        }
        try {
            return t.isEmpty() ? null : Long.parseUnsignedLong(t, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String whereOf(Crash c, String which, Long sp) {
        String[] f = c.fields.get(which);
        return f == null ? "-" : where(f[0], f[1], which.equals("addr"), c.fault, sp);
    }

    /** One-line machine fact about the crash, matched against the error table. */
    String crashFact() {
        Crash c = crash;
        if (c == null) {
            return "crash sig=- fault=- access=- pc=- lr=- addr=- ready=" + ready;
        }
        String[] s = c.fields.get("sp");
        Long sp = null;
        // sp is used only when it is lowercase 0x hex; otherwise no value is classed as stack.
        if (s != null && s[0].matches("0x[0-9a-f]+")) {
            sp = hex(s[0]);
        }
        // Example: "crash sig=11 fault=maperr access=read pc=game:main lr=system:libc.so addr=null
        // ready=pass".
        return "crash sig=" + (c.sig != null ? c.sig : "-") + " fault=" + c.fault + " access="
                + c.access + " pc=" + whereOf(c, "pc", sp) + " lr=" + whereOf(c, "lr", sp)
                + " addr=" + whereOf(c, "addr", sp) + " ready=" + ready;
    }

    /** Names of Android's exit reason codes, by code. */
    private static final String[] REASON_NAMES = {
            "unknown", "exit_self", "signaled", "low_memory", "crash", "crash_native", "anr",
            "initialization_failure", "permission_change", "excessive_resource_usage",
            "user_requested", "user_stopped", "dependency_died", "other", "freezer",
            "package_state_change", "package_updated",
    };

    /** "none" for -1, the number itself for codes without a name. */
    static String reasonName(int reason) {
        if (reason == -1) {
            return "none";
        }
        return reason >= 0 && reason < REASON_NAMES.length ? REASON_NAMES[reason]
                : String.valueOf(reason);
    }

    private static String sigName(Integer sig) {
        if (sig == null) {
            // A CRASH line without a parsed signal shows as "signal None".
            return "signal None";
        }
        switch (sig) {
            case 4:  return "SIGILL";
            case 5:  return "SIGTRAP";
            case 6:  return "SIGABRT";
            case 7:  return "SIGBUS";
            case 11: return "SIGSEGV";
            case 14: return "SIGALRM";
            default: return "signal " + sig;
        }
    }

    /**
     * The error table's entry for the verdict, with its tech line filled in; null when nothing
     * matches or the run was stopped or ended normally.
     */
    private Errors.Error error(Verdict v, int reason, int status, boolean background) {
        // stopped and normal_exit get no entry. Only the "crashed" kind is matched by the crash
        // fact; out_of_memory, host_fatal and the rest use the end fact, even when there is a
        // CRASH line.
        if (errors.isEmpty() || v.kind.equals("stopped") || v.kind.equals("normal_exit")) {
            return null;
        }
        boolean crashed = v.kind.equals("crashed");
        Errors.Error e = Errors.match(errors, crashed ? crashFact()
                : endFact(v.kind, v.rule, reason, status, background));
        if (e == null) {
            return null;
        }
        StringBuilder d = new StringBuilder(e.id).append(": ");
        if (!crashed) {
            d.append(v.label);
            if (reason != -1) {
                d.append(", Android ").append(reasonName(reason)).append(" status ").append(status);
            }
            if (background) {
                d.append(", in the background");
            }
            // Appends the verdict's rule with its first hit line and example, cut to 160.
            for (int i = 0; i < rules.size(); i++) {
                if (rules.get(i).id.equals(v.rule) && hits.containsKey(i)) {
                    Hit h = hits.get(i);
                    d.append(", [").append(v.rule).append("]")
                            .append(h.first > 0 ? " L" + h.first : "").append(": ")
                            .append(redact(h.example, 160));
                    break;
                }
            }
        } else if (crash != null) {
            Crash c = crash;
            d.append(sigName(c.sig));
            String[] addr = c.fields.get("addr");
            // addr is worded with its access and fault when known, such as "read of 0x8 (maperr)".
            if (addr != null) {
                d.append(", ").append(c.access.equals("-") ? "address " : c.access + " of ")
                        .append(addr[0]).append(c.fault.equals("-") ? "" : " (" + c.fault + ")");
            }
            String[] pair = { "pc", "lr" };
            for (String wh : pair) {
                String[] f = c.fields.get(wh);
                if (f != null) {
                    // The module form is shown when the CRASH line gave one, else the raw value.
                    d.append(", ").append(wh).append(' ')
                            .append(f[1] != null ? f[1] : f[0]);
                }
            }
            // the first game-module frame, if it is not pc or lr itself
            List<String> frames = new ArrayList<>();
            frames.add(c.pc);
            frames.add(c.lr);
            frames.addAll(c.bt);
            String mod = null;
            for (String fr : frames) {
                if (fr != null && !fr.isEmpty() && GAME_MOD.matcher(fr).matches()) {
                    mod = fr;
                    break;
                }
            }
            String[] f1 = c.fields.get("pc"), f2 = c.fields.get("lr");
            // The game frame is left out when it is the raw value of pc or lr itself.
            if (mod != null && !mod.equals(f1 == null ? "" : f1[0])
                    && !mod.equals(f2 == null ? "" : f2[0])) {
                d.append(", game frame ").append(mod);
            }
            // the guest call from the crash thread line
            java.util.regex.Matcher ga = GUEST_RX.matcher(c.guest != null ? c.guest : "");
            if (ga.lookingAt()) {
                d.append(", guest call ").append(ga.group(3))
                        .append(" (svc ").append(ga.group(2))
                        .append(", thread '").append(ga.group(1)).append("')");
            }
        } else {
            d.append("no CRASH line in the log");
        }
        // The whole tech line is redacted, so paths and long hex runs in the rule example and the
        // guest line are scrubbed.
        e.tech = redact(d.toString(), 400);
        return e;
    }

    /** One-line machine fact about how the run ended, matched against the error table. */
    static String endFact(String kind, String rule, int reason, int status, boolean background) {
        // Example: "end kind=killed rule=- android=signaled status=9 bg=1".
        return "end kind=" + kind + " rule=" + (rule != null ? rule : "-")
                + " android=" + reasonName(reason) + " status=" + status
                + " bg=" + (background ? 1 : 0);
    }

    private static void set(Verdict v, String kind, String label, String sentence) {
        v.kind = kind;
        v.label = label;
        v.sentence = sentence;
    }

    /** The verdict's cause when there is one and it differs from the error's own, else null. */
    static String likely(Verdict v, String errorCause) {
        return v != null && v.cause != null && !v.cause.isEmpty()
                && !v.cause.equals(errorCause)
                ? v.cause : null;
    }

    private static String fmtLines(int first, int last) {
        // A single line shows as "L5", a range as "L5–L9".
        return "L" + first + (last != first ? "–L" + last : "");
    }

    /** The digest text. */
    String render(Verdict v) {
        StringBuilder out = new StringBuilder();
        // bytes is the whole file's size, in decimal MB: 2,500,000 bytes shows "2.5 MB".
        out.append("== log digest: ").append(name).append(" (").append(n)
                .append(" lines, ").append(String.format(Locale.ROOT, "%.1f", bytes / 1e6))
                .append(" MB)\n");

        Errors.Error err = v.error;
        if (err != null) {
            out.append("-- error\n  ").append(err.id).append(": ").append(err.player)
                    .append("\n  do: ").append(err.todo)
                    .append("\n  tech: ").append(err.tech)
                    .append("\n  fact: ").append(err.fact).append('\n');
        }

        if (advSeen) {
            if (adv.isEmpty()) {
                out.append("-- ").append(ADV_TITLE).append(": none\n");
            } else {
                out.append("-- ").append(ADV_TITLE).append(" (").append(adv.size()).append(")\n");
                for (String a : adv) {
                    out.append("  ").append(a).append('\n');
                }
            }
        }

        out.append("-- verdict\n  ").append(v.label)
                .append(v.sentence != null ? ": " + v.sentence : "").append('\n');
        if (v.rule != null) {
            out.append("  likely cause [").append(v.rule)
                    .append(v.line > 0 ? ", L" + v.line : "").append("]: ").append(v.cause)
                    .append(v.doc != null && !v.doc.isEmpty() ? " (" + v.doc + ")" : "")
                    .append('\n');
        }

        if (crash != null || java != null) {
            out.append("-- crash\n");
        }
        Crash c = crash;
        if (c != null) {
            int from = Math.max(0, c.before.size() - 3); // the last three lines before the crash
            for (int i = from; i < c.before.size(); i++) {
                out.append("  L").append(c.before.get(i)[0]).append(": ")
                        .append(redact((String) c.before.get(i)[1])).append('\n');
            }
            out.append("  L").append(c.line).append(": ").append(redact(c.text))
                    .append(crashN > 1 ? "  (+" + (crashN - 1) + " more CRASH lines)" : "")
                    .append('\n');
            List<String> frames = new ArrayList<>();
            frames.add(c.pc);
            frames.add(c.lr);
            frames.addAll(c.bt);
            String firstMod = null;
            for (String fr : frames) {
                if (fr != null && !fr.isEmpty() && GAME_MOD.matcher(fr).matches()) {
                    firstMod = fr;
                    break;
                }
            }
            if (firstMod != null) {
                out.append("  first game frame: ").append(firstMod).append('\n');
            }
            if (c.guest != null) {
                out.append("  guest: ").append(redact(c.guest)).append('\n');
            }
            if (!c.bt.isEmpty()) {
                out.append("  bt: ").append(String.join(" ", c.bt)).append('\n');
            }
            if (!c.stackScan.isEmpty()) {
                out.append("  stack scan: ").append(String.join(" ", c.stackScan)).append('\n');
            }
        }
        Java j = java;
        if (j != null) {
            out.append("  L").append(j.line).append(": uncaught exception on thread ")
                    .append(j.thread).append('\n');
            for (String tail : j.trace) {
                out.append("    ").append(tail).append('\n');
            }
        }

        if (!groups.isEmpty() || expectedN > 0) {
            int kept = 0;
            for (Group x : groups.values()) {
                kept += x.count;
            }
            // Example: 20 groups and 5 untracked lines give "in 21 groups" (15 shown, 5 hidden,
            // and one for all untracked lines together), then "+6 more groups".
            int total = kept + untracked;
            int rest = Math.max(0, groups.size() - MAX_GROUPS)
                    + (untracked > 0 ? 1 : 0);
            out.append("-- [RED] / error lines (").append(total).append(" in ")
                    .append(Math.min(groups.size(), MAX_GROUPS) + rest)
                    .append(" groups)\n");
            int shown = 0;
            for (Group g : groups.values()) {
                // Stops after MAX_GROUPS groups, in first-seen order.
                if (shown++ == MAX_GROUPS) {
                    break;
                }
                out.append("  ×").append(g.count).append(' ').append(fmtLines(g.first, g.last))
                        .append(": ").append(redact(g.example)).append('\n');
            }
            if (rest > 0) {
                out.append("  +").append(rest).append(" more groups\n");
            }
            if (expectedN > 0) {
                out.append("  expected stubs (\"not yet on Android/Vulkan\"): ")
                        .append(expectedN).append(" lines in ")
                        .append(expected.size()).append(" groups\n");
            }
        }

        // Rules hit, ordered by first line then id; the graceful-exit info rule is left out.
        List<Integer> rows = new ArrayList<>(hits.keySet());
        rows.removeIf(i -> rules.get(i).id.equals("graceful-exit")
                && rules.get(i).kind.equals("info"));
        rows.sort((a, b) -> {
            int cmp = Integer.compare(hits.get(a).first, hits.get(b).first);
            return cmp != 0 ? cmp : rules.get(a).id.compareTo(rules.get(b).id);
        });
        if (!rows.isEmpty()) {
            out.append("-- rules\n");
            // At most 12 rules are listed; the rest are only counted.
            for (int k = 0; k < Math.min(12, rows.size()); k++) {
                Row r = rules.get(rows.get(k));
                Hit h = hits.get(rows.get(k));
                out.append("  [").append(r.id).append("] ").append(r.kind)
                        .append(" ×").append(h.count).append(" L").append(h.first)
                        .append(": ").append(r.cause)
                        .append(r.doc.isEmpty() ? "" : " (" + r.doc + ")")
                        .append('\n');
            }
            if (rows.size() > 12) {
                out.append("  +").append(rows.size() - 12).append(" more rules\n");
            }
        }

        if (droppedKeys > 0) {
            out.append("(").append(droppedKeys).append(" key-like line(s) left out)\n");
        }
        out.append("(the launcher's short digest of the log's last 2 MB; python3 ")
                .append("scripts/log_digest.py on the log gives the whole digest)\n");
        return out.toString();
    }

    // ---------- run ----------

    /**
     * Digests the last tail bytes of the file, starting at a line start. Lines before the tail
     * are only counted and scanned for context, and the head window for [adv] lines.
     */
    void readTail(File f, long tail) throws IOException {
        name = f.getName();
        long size = f.length();
        bytes = size;
        long start = Math.max(0, size - tail);

        byte[] tailBytes;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Reading starts at the byte before start. If that byte is '\n', start is already a
            // line start; otherwise each byte read moves start on by one, so it stops just past
            // the next newline. With size 3000, tail 1000 and a newline at byte 2004, start ends
            // at 2005.
            if (start > 0) { // land on a line start (the byte before is the boundary's newline)
                raf.seek(start - 1);
                int b;
                while ((b = raf.read()) >= 0 && b != '\n') {
                    start++;
                }
                // With no newline up to the end, the tail is left empty and the whole file is only
                // scanned by scanBefore().
                if (b < 0) {
                    start = size;
                }
            }
            // size - start never exceeds tail, so this cast holds while tail fits an int, as
            // TAIL_BYTES does.
            tailBytes = new byte[(int) (size - start)];
            raf.seek(start);
            raf.readFully(tailBytes);
        }
        // Line numbers carry on from the lines before the tail, so the L numbers in the digest are
        // the file's own. start sits just past a newline, so every counted line is whole.
        n = start > 0 ? scanBefore(f, start) : 0;
        if (start > 0) {
            // The head is capped at start so it never overlaps the tail. [adv] lines inside the
            // tail are read by feed() instead, so none is added twice.
            byte[] head = new byte[(int) Math.min(HEAD_BYTES, start)];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.readFully(head);
            }
            String headText = new String(head, StandardCharsets.UTF_8);
            // The head window usually ends mid-line, which may also split a UTF-8 sequence;
            // cutting after the last newline drops both. A head with no newline at all yields no
            // lines.
            int last = headText.lastIndexOf('\n'); // drop the torn last line
            String headLines = last >= 0 ? headText.substring(0, last + 1) : "";
            String[] hl = headLines.split("\n");
            for (String raw : hl) {
                advLine(rstripNl(raw));
            }
        }
        // Fed after the head, so the tail's setting lines follow the head's in adv.
        feedText(new String(tailBytes, StandardCharsets.UTF_8));
    }

    /**
     * Counts the lines in the first before bytes and runs context() on each line of at most 400
     * bytes; longer lines are skipped.
     */
    private int scanBefore(File f, long before) throws IOException {
        byte[] chunk = new byte[64 * 1024];
        byte[] rec = new byte[400];
        int lines = 0, recLen = 0;
        boolean over = false;
        InputStream in = new FileInputStream(f);
        try {
            long left = before;
            while (left > 0) {
                // The int cast is bounded by the chunk length.
                int got = in.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (got < 0) {
                    break;
                }
                for (int i = 0; i < got; i++) {
                    byte b = chunk[i];
                    // Lines break at '\n' only; a '\r' before it stays in the record until
                    // rstripNl().
                    if (b == '\n') {
                        lines++; // every line counts, blank ones too
                        if (!over && recLen > 0) {
                            context(rstripNl(new String(
                                    rec, 0, recLen, StandardCharsets.UTF_8)));
                        }
                        recLen = 0;
                        over = false;
                    } else if (recLen < rec.length) {
                        rec[recLen++] = b;
                    } else {
                        over = true;
                    }
                }
                left -= got;
            }
        } finally {
            in.close();
        }
        return lines;
    }

    /**
     * True if the text has a CRASH line or a FATAL line outside game output. With includeHeader
     * the first line is a header and is skipped.
     */
    static boolean runFailed(String file, boolean includeHeader) {
        String body = file;
        if (includeHeader) {
            int nl = file.indexOf('\n');
            // Header-only text leaves an empty body, which never counts as failed.
            body = nl < 0 ? "" : file.substring(nl + 1);
        }
        // A FATAL inside a "[game] " line does not count; a CRASH line counts anywhere.
        for (String line : body.split("\n")) {
            if (line.contains("CRASH sig=")) {
                return true;
            }
            if (line.contains("FATAL") && !line.contains("[game] ")) {
                return true;
            }
        }
        return false;
    }
}
