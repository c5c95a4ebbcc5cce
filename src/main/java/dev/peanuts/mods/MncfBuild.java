package dev.peanuts.mods;

import io.github.pellevo.mistel.mncf.Atmosphere;
import io.github.pellevo.mistel.mncf.AtmosphereException;
import io.github.pellevo.mistel.mncf.Build;
import io.github.pellevo.mistel.mncf.CheatResult;
import io.github.pellevo.mistel.mncf.Choices;
import io.github.pellevo.mistel.mncf.CodeModule;
import io.github.pellevo.mistel.mncf.Converter;
import io.github.pellevo.mistel.mncf.Evaluation;
import io.github.pellevo.mistel.mncf.Evaluator;
import io.github.pellevo.mistel.mncf.Mncf;
import io.github.pellevo.mistel.mncf.MncfException;
import io.github.pellevo.mistel.mncf.MncfFile;
import io.github.pellevo.mistel.mncf.Writer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Checks an .mncf cheat file against one build of a game: which cheats can
 * run there, with which Atmosphere lines, and why the others are refused.
 * Results are cached per build next to the cheat file.
 */
public final class MncfBuild {
    /** Version tag in the header of the cached result files. */
    static final String CACHE = "mncf-check/2";
    /** Where the per-build results land, next to the cheat files. */
    static final String DIR = "build";

    /** Capabilities the runtime offers to the evaluator. */
    static final List<String> CAPABILITIES = Collections.unmodifiableList(
            Arrays.asList("guest-read", "guest-write", "code-bytes", "buttons"));
    /** Features the runtime reports as unsupported. */
    static final List<String> UNSUPPORTED = Collections.unmodifiableList(Arrays.asList(
            "run.once", "run.timed", "toggle", "when.many",
            "match.any", "trigger.enter", "interval"));
    /**
     * Base handed to toModule for the main module. It lies below the first guest region, which
     * starts at REGION_SIZE.
     */
    static final long MAIN_BASE = 0x08000000L;
    /** Size of each guest memory region given to the runtime. */
    static final long REGION_SIZE = 0x10000000000L;

    private MncfBuild() {
    }

    static String sha256(final byte[] data) {
        try {
            final StringBuilder out = new StringBuilder();
            // SHA-256 is required on every Java platform, so the catch should not be reached. The
            // result is 64 lowercase hex characters.
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key of the file's build whose main module id matches the game's
     * build by prefix in either direction, or null.
     */
    static String buildKey(final MncfFile file, final String build) {
        if (build == null) {
            return null;
        }
        for (final Build b : file.builds().values()) {
            final String main = (String) b.modules().get("main");
            if (main == null) {
                continue;
            }
            final String m = main.toUpperCase(Locale.ROOT);
            final String g = build.toUpperCase(Locale.ROOT);
            // Ids are compared case-insensitively, and either one may be a prefix of the other, so
            // a shortened build id still matches a full one. The first matching build in map order
            // wins.
            if (m.startsWith(g) || g.startsWith(m)) {
                return b.key();
            }
        }
        return null;
    }

    // ---- Loading -------------------------------------------------------

    /** The cached result for this file and game; otherwise, when the build
     * and the code module are known, a fresh one, cached if it has no
     * error. Null when neither is possible. */
    public static Ready of(final File file, final Game game,
            final CodeModule module, final List<CodeModule.Run> rewritten)
            throws IOException {
        final byte[] raw = Files.readAllBytes(file.toPath());
        final File dir = new File(file.getParentFile(), DIR);
        final String key = sha256(raw);
        // The cache is looked up by build and by the hash of the raw bytes, so any edit to the
        // file makes the cached row stale.
        final Ready saved = game.build == null ? null : kept(dir, game.build, key);
        if (saved != null) {
            return saved;
        }
        if (module == null || game.build == null) {
            return null;
        }
        final Ready fresh = make(raw, game, module,
                rewritten == null ? Collections.<CodeModule.Run>emptyList() : rewritten);
        // Only results without a file-wide error are cached, so a file that fails to load is
        // loaded again each time.
        if (fresh.error == null) {
            keep(dir, game.build, key, fresh);
        }
        return fresh;
    }

    /** The cached result only, or null; never evaluates. */
    public static Ready kept(final File file, final Game game) throws IOException {
        return game.build == null ? null
                : kept(new File(file.getParentFile(), DIR), game.build,
                        sha256(Files.readAllBytes(file.toPath())));
    }

    // ---- Judging -------------------------------------------------------

    /** Evaluates the file against the game's main module and works out,
     * per cheat, its Atmosphere lines or the reason it is refused. */
    public static Ready make(final byte[] raw, final Game game,
            final CodeModule module, final List<CodeModule.Run> rewritten) {
        final MncfFile loaded;
        try {
            loaded = Mncf.load(raw);
        } catch (final MncfException e) {
            return new Ready(e.code(), Collections.<Cheat>emptyList(),
                    null, null, Collections.<String, Boolean>emptyMap());
        }
        // Working on a deep copy keeps addBuild and pin from changing the loaded document.
        final Map<String, Object> tree = copy(loaded.doc());
        // Add a build for the game when the file has no matching one.
        String key = buildKey(loaded, game.build);
        if (key == null) {
            // With no matching build, one is added with the game's build as its main module id.
            key = addBuild(tree, game.build);
        }
        final io.github.pellevo.mistel.mncf.Module main =
                module.toModule(MAIN_BASE);
        // Resolve unique symbol lookups to fixed offsets before evaluating.
        pin(tree, main);
        // The pinned tree is written out and loaded again, so the evaluator and converter see the
        // fixed offsets. A load failure here gets the "pinned:" prefix to tell it apart from a
        // failure of the original file.
        final String pinned = Writer.dumps(tree);
        final MncfFile file;
        try {
            file = Mncf.load(pinned.getBytes(StandardCharsets.UTF_8));
        } catch (final MncfException e) {
            return new Ready("pinned:" + e.code(), Collections.<Cheat>emptyList(),
                    null, null, Collections.<String, Boolean>emptyMap());
        }
        final Evaluation result =
                Evaluator.evaluate(file, runtime(game, main, rewritten));
        final Map<String, String> judged = new LinkedHashMap<>();
        final Map<String, Boolean> raws = new HashMap<>();
        for (final io.github.pellevo.mistel.mncf.Cheat c : file.cheats()) {
            final CheatResult r = result.cheat(c.id());
            // A cheat with no evaluator result counts as "invalid". A null entry means not
            // refused, so the cheat is offered to the converter.
            judged.put(c.id(), r == null ? "invalid"
                    : "refused".equals(r.state()) ? r.reason() : null);
            // Raw use is recorded for every cheat, refused ones included. keep writes it for each
            // row.
            raws.put(c.id(), r != null && "raw".equals(r.uses()));
        }
        // Only cheats the evaluator did not refuse go to the converter.
        final Map<String, Boolean> offer = new LinkedHashMap<>();
        for (final io.github.pellevo.mistel.mncf.Cheat c : file.cheats()) {
            if (judged.get(c.id()) == null) {
                // The value is the cheat's raw flag. The LinkedHashMap keeps file order, so
                // parts() splits in file order.
                offer.put(c.id(), raws.get(c.id()));
            }
        }
        // If the conversion fails, every offered cheat is left without lines.
        final Map<String, String> detail = new HashMap<>();
        Map<Integer, List<String>> picks;
        try {
            picks = lower(pinned, key, offer, detail);
        } catch (final MncfException | RuntimeException e) {
            picks = Collections.emptyMap();
            for (final String id : offer.keySet()) {
                detail.put(id, "");
            }
        }
        final List<Cheat> result2 = new ArrayList<>();
        for (final io.github.pellevo.mistel.mncf.Cheat c : file.cheats()) {
            String reason = judged.get(c.id());
            // The converter results are keyed by the number renamed() puts in each name, which is
            // the cheat's position in the document's cheat list. This lookup assumes c.index() is
            // that same position.
            final List<String> picked = picks.get(c.index());
            // This cheat was not refused by the evaluator but got no lines, so the converter's
            // reason applies.
            if (reason == null && picked == null) {
                reason = runtimeReason(detail.get(c.id()), c);
            }
            result2.add(new Cheat(c.index(), c, reason,
                    reason != null ? Collections.<String>emptyList() : picked));
        }
        return new Ready(null, Collections.unmodifiableList(result2),
                pinned, key, raws);
    }

    /** The Switch runtime the file is evaluated against: the main module,
     * three guest regions and the code runs already rewritten. */
    static io.github.pellevo.mistel.mncf.Runtime runtime(final Game game,
            final io.github.pellevo.mistel.mncf.Module main, final List<CodeModule.Run> rewritten) {
        final io.github.pellevo.mistel.mncf.Runtime.Builder builder =
                io.github.pellevo.mistel.mncf.Runtime.builder("switch")
                        .module("main", main)
                        .capabilities(CAPABILITIES)
                        .extensions(Mncf.KNOWN_EXTENSIONS)
                        .rawSyntaxes(new String[]{"atmosphere"})
                        .unsupported(UNSUPPORTED);
        if (game.titleId != null) {
            builder.gameId(game.titleId);
        }
        // Regions of REGION_SIZE each, with a gap of the same size between them.
        long base = REGION_SIZE;
        for (final String region : new String[]{"heap", "alias", "aslr"}) {
            builder.region(region, base, REGION_SIZE);
            base += 2 * REGION_SIZE;
        }
        for (final CodeModule.Run run : rewritten) {
            builder.rewritten("main", run.offset(), run.length());
        }
        return builder.build();
    }

    /** The reason shown for a cheat the converter gave no lines for, from
     * the converter's own reason. */
    static String runtimeReason(final String raw, final io.github.pellevo.mistel.mncf.Cheat cheat) {
        final String text = raw == null ? "" : raw;
        final String reason;
        switch (text) {
            case "atmosphere:empty":
                reason = "invalid";
                break;
            case "":
                // An empty reason comes from a missing export or a failed conversion. Null is
                // treated the same way.
                reason = "runtime:code";
                break;
            // This case maps to "runtime:no-main", not to "runtime:no-module" as the default
            // branch would.
            case "atmosphere:no-module":
                reason = "runtime:no-main";
                break;
            default:
                // Any other "atmosphere:" reason keeps its suffix under "runtime:". For example,
                // "atmosphere:x" becomes "runtime:x". Other reasons pass through unchanged.
                reason = text.startsWith("atmosphere:")
                        ? "runtime:" + text.substring("atmosphere:".length()) : text;
        }
        return reason;
    }

    // ---- Small structural helpers, all going through the model ----------

    static Object copyAny(final Object value) {
        if (value instanceof Map) {
            final Map<String, Object> out = new LinkedHashMap<>();
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys are cast to String, so a map with other keys throws ClassCastException.
                // Lists and maps are copied; other values are shared.
                out.put((String) e.getKey(), copyAny(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            final List<Object> out = new ArrayList<>();
            for (final Object v : (List<?>) value) {
                out.add(copyAny(v));
            }
            return out;
        }
        return value;
    }

    static Map<String, Object> copy(final Map<String, Object> doc) {
        return (Map<String, Object>) copyAny(doc);
    }

    static String addBuild(final Map<String, Object> doc, final String hash) {
        Map<String, Object> builds = (Map<String, Object>) doc.get("builds");
        if (builds == null) {
            builds = new LinkedHashMap<>();
            doc.put("builds", builds);
        }
        String key = hash;
        int n = 2;
        // Suffixes avoid clashing with an existing key. For example, with "ABC" taken, the next
        // keys tried are "ABC-2" and then "ABC-3".
        while (builds.containsKey(key)) {
            key = hash + "-" + n++;
        }
        final Map<String, Object> build = new LinkedHashMap<>();
        final Map<String, Object> modules = new LinkedHashMap<>();
        modules.put("main", hash);
        build.put("modules", modules);
        builds.put(key, build);
        return key;
    }

    static long longOf(final Object value) {
        // A missing value counts as 0.
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger) {
            // longValue keeps only the low 64 bits.
            return ((BigInteger) value).longValue();
        }
        String text = value.toString().trim();
        final boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        // Hex is parsed unsigned, so "0xFFFFFFFFFFFFFFFF" gives -1. Text that is neither decimal
        // nor 0x hex throws NumberFormatException.
        final long abs = text.startsWith("0x") || text.startsWith("0X")
                ? Long.parseUnsignedLong(text.substring(2), 16)
                : Long.parseLong(text);
        return negative ? -abs : abs;
    }

    /** Replaces each symbol lookup in main that matches exactly once with a
     * fixed module offset, plus the entry's own offset. */
    static void pin(final Map<String, Object> doc, final io.github.pellevo.mistel.mncf.Module main) {
        // Lookups are cached per symbol and section.
        final Object cheats = doc.get("cheat");
        if (!(cheats instanceof List)) {
            return;
        }
        final Map<String, List<Long>> lookups = new HashMap<>();
        for (final Object cheatValue : (List<?>) cheats) {
            if (!(cheatValue instanceof Map)) {
                continue;
            }
            final Map<?, ?> cheat = (Map<?, ?>) cheatValue;
            for (final String field : new String[]{"patch", "write", "override", "read", "when"}) {
                final Object entries = cheat.get(field);
                if (!(entries instanceof List)) {
                    continue;
                }
                for (final Object entryValue : (List<?>) entries) {
                    if (!(entryValue instanceof Map)) {
                        continue;
                    }
                    final Map<String, Object> entry = (Map<String, Object>) entryValue;
                    pinAt(entry, field.equals("override") ? "function" : "at", main, lookups);
                    // A when's value may hold an address as well.
                    if (field.equals("when") && entry.get("value") instanceof Map) {
                        pinAt((Map<String, Object>) entry.get("value"), "at", main, lookups);
                    }
                }
            }
        }
    }

    private static void pinAt(final Map<String, Object> entry, final String field,
            final io.github.pellevo.mistel.mncf.Module main, final Map<String, List<Long>> lookups) {
        final Object at = entry.get(field);
        if (!(at instanceof Map)) {
            return;
        }
        final Map<String, Object> ref = (Map<String, Object>) at;
        if (!(ref.get("find") instanceof String) || !"main".equals(ref.get("module"))) {
            return;
        }
        final String find = (String) ref.get("find");
        final String section = ref.get("section") instanceof String
                ? (String) ref.get("section") : null;
        final List<Long> matches;
        try {
            // findAll is asked for at most 2 matches, which is enough to tell a unique match from
            // an ambiguous one. If findAll throws, nothing is stored, so the lookup is tried again
            // for the next entry.
            matches = lookups.computeIfAbsent(find + "\n" + section,
                    key -> Evaluator.findAll(main, find, section, 2));
        } catch (final IllegalArgumentException e) {
            return;
        }
        // Symbols that are missing or ambiguous are left as they are, for the evaluator to judge.
        if (matches.size() != 1) {
            return;
        }
        final long pinned;
        try {
            pinned = matches.get(0) + longOf(ref.get("offset"));
        } catch (final NumberFormatException e) {
            return;
        }
        // A negative offset is not pinned, and the entry keeps its lookup.
        if (pinned < 0) {
            return;
        }
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("module", "main");
        // Only module, offset and path survive. find, section and the original offset are replaced
        // by the combined offset.
        out.put("offset", pinned);
        if (ref.containsKey("path")) {
            out.put("path", ref.get("path"));
        }
        entry.put(field, out);
    }

    // ---- The converter as oracle ----------------------------------------

    /** Most cheats handed to one converter run. */
    static final int LOWER_PART = 127;

    /** Converts the offered cheats to Atmosphere lines, in parts of at most
     * {@link #LOWER_PART} cheats: lines keyed by cheat index. Cheats the
     * converter gives no lines for get its reason in {@code detail}. */
    static Map<Integer, List<String>> lower(final String text, final String build,
            final Map<String, Boolean> rawFor, final Map<String, String> detail)
            throws MncfException {
        final Map<Integer, List<String>> picked = new HashMap<>();
        // Cheats are handed over in parts of at most LOWER_PART. For example, 300 offered cheats
        // make runs of 127, 127 and 46. An empty offer runs the converter not at all.
        for (final Map<String, Boolean> part : parts(rawFor)) {
            final MncfFile file = renamed(text, part.keySet());
            picked.putAll(pick(file, Converter.toAtmosphere(file, build, null,
                    "raw", Choices.none(), cores(part)), detail));
        }
        return picked;
    }

    /** Splits the cheats, in file order, into parts of at most
     * {@link #LOWER_PART}; raw flags stay with their cheat. */
    private static List<Map<String, Boolean>> parts(final Map<String, Boolean> rawFor) {
        final List<Map<String, Boolean>> out = new ArrayList<>();
        Map<String, Boolean> part = null;
        for (final Map.Entry<String, Boolean> e : rawFor.entrySet()) {
            if (part == null || part.size() >= LOWER_PART) {
                part = new LinkedHashMap<>();
                out.add(part);
            }
            part.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** Every cheat that does not use raw syntax, marked "core". */
    private static Map<String, String> cores(final Map<String, Boolean> rawFor) {
        final Map<String, String> out = new HashMap<>();
        for (final Map.Entry<String, Boolean> e : rawFor.entrySet()) {
            // A missing raw flag counts as core.
            if (!Boolean.TRUE.equals(e.getValue())) {
                out.put(e.getKey(), "core");
            }
        }
        return out;
    }

    /** The export's lines per renamed cheat, keyed by cheat index; for each
     * cheat without lines, the converter's reason goes into {@code detail}. */
    private static Map<Integer, List<String>> pick(final MncfFile local,
            final Converter.Export atm, final Map<String, String> detail) {
        final Map<String, List<String>> by = new HashMap<>();
        if (atm != null) {
            try {
                for (final Atmosphere.Entry e : Atmosphere.parse(atm.text())) {
                    by.put(e.name(), e.lines());
                }
            } catch (final AtmosphereException ignored) {
                // An unreadable export picks no lines.
            }
        }
        final Map<Integer, List<String>> out = new HashMap<>();
        for (final io.github.pellevo.mistel.mncf.Cheat c : local.cheats()) {
            final List<String> lines = by.get(c.name());
            if (lines != null && !lines.isEmpty()) {
                // Names are "n" plus the original position, so dropping the leading "n" gives back
                // the cheat index. For example, "n12" gives 12.
                out.put(Integer.parseInt(c.name().substring(1)), lines);
            } else {
                // A missing export gives "" for every cheat. Otherwise the converter's reason is
                // used, or "atmosphere:empty" when it gives none. An unreadable export falls into
                // this branch for all cheats.
                detail.put(c.id(), atm == null ? ""
                        : (String) atm.reasons().getOrDefault(c.id(), "atmosphere:empty"));
            }
        }
        return out;
    }

    /** The file with only the given cheats, each named n plus its position
     * in the original list, and without group and relation fields. */
    private static MncfFile renamed(final String text, final Set<String> ids)
            throws MncfException {
        final Map<String, Object> doc = copy(Mncf.load(
                text.getBytes(StandardCharsets.UTF_8)).doc());
        final List<Map<String, Object>> cheats =
                (List<Map<String, Object>>) doc.get("cheat");
        final List<Map<String, Object>> kept = new ArrayList<>();
        // n counts every cheat, kept or not, so a name keeps its position in the full list rather
        // than in the subset.
        int n = 0;
        for (final Map<String, Object> c : cheats) {
            if (ids.contains(c.get("id"))) {
                c.put("name", "n" + n);
                // Group and relation fields are dropped so that no kept cheat still names other
                // cheats.
                for (final String f : new String[]{"group", "master", "requires", "excludes", "radio"}) {
                    c.remove(f);
                }
                kept.add(c);
            }
            n++;
        }
        doc.put("cheat", kept);
        return Mncf.load(Writer.dumps(doc).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Keep -----------------------------------------------------------

    /** The cached result for this build and file hash, or null when it is
     * missing, stale or incomplete. */
    static Ready kept(final File dir, final String key, final String hash) {
        final File tsv = new File(dir, key + ".tsv");
        if (!tsv.isFile()) {
            return null;
        }
        try {
            final String[] lines = new String(Files.readAllBytes(tsv.toPath()),
                    StandardCharsets.UTF_8).split("\n");
            // The header is "# mncf-check/2", the file hash and the build key, separated by tabs.
            // Any other version or hash makes the cache stale.
            final String[] head = lines[0].split("\t", -1);
            if (head.length < 3 || !head[0].equals("# " + CACHE) || !head[1].equals(hash)) {
                return null;
            }
            final List<Cheat> cheats = new ArrayList<>();
            final Map<String, Boolean> raws = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].isEmpty()) {
                    continue;
                }
                // Each row has 7 fields: id, reason, raw/core, master as 1/0, group, name, and
                // lines joined by ';'.
                final String[] f = lines[i].split("\t", -1);
                if (f.length < 7) {
                    return null;
                }
                final String reason = f[1].isEmpty() ? null : f[1];
                final List<String> picked = new ArrayList<>();
                if (reason == null) {
                    for (final String line : f[6].split(";")) {
                        if (!line.trim().isEmpty()) {
                            picked.add(line.trim());
                        }
                    }
                }
                // A row with neither a reason nor lines is incomplete, so the whole cache is
                // rejected.
                if (reason == null && picked.isEmpty()) {
                    return null;
                }
                // The index is the row's position. pinned is null in a cached Ready.
                cheats.add(new Cheat(cheats.size(), f[0], f[5], f[4],
                        "1".equals(f[3]), reason, Collections.unmodifiableList(picked)));
                raws.put(f[0], "raw".equals(f[2]));
            }
            return new Ready(null, Collections.unmodifiableList(cheats),
                    null, head[2], raws);
        } catch (final IOException e) {
            return null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /** Writes the pinned file and the result table for this build; failures
     * are ignored, the file is then judged again next time. */
    static void keep(final File dir, final String key, final String hash, final Ready ready) {
        try {
            // If the directory cannot be made, nothing is cached and the file is judged again next
            // time.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            final StringBuilder out = new StringBuilder("# ").append(CACHE).append('\t').append(hash)
                    .append('\t').append(ready.key).append('\n');
            for (final Cheat c : ready.cheats) {
                out.append(one(c.id)).append('\t').append(c.reason == null ? "" : one(c.reason))
                        .append('\t').append(ready.usesRaw(c) ? "raw" : "core").append('\t')
                        .append(c.master ? "1" : "0").append('\t').append(one(c.group)).append('\t')
                        .append(one(c.name)).append('\t').append(String.join(";", c.lines)).append('\n');
            }
            // The .tsv, which kept() reads, is written after the pinned .mncf.
            CheatSources.write(new File(dir, key + ".mncf"), ready.pinned);
            CheatSources.write(new File(dir, key + ".tsv"), out.toString());
        } catch (final IOException | RuntimeException e) {
            // Not cached; the file is judged again on the next load.
        }
    }

    private static String one(final String value) {
        // Tabs and line breaks would split a field or a row, so they become spaces.
        return value.replaceAll("[\t\r\n]", " ");
    }

    // ---- Types -----------------------------------------------------------

    public static final class Game {
        public final String titleId;
        /** Uppercase build id, or null. */
        public final String build;
        public final File pack;

        public Game(final String titleId, final String build, final File pack) {
            this.titleId = titleId;
            // Uppercased here; the cache file names use this form.
            this.build = build == null ? null : build.toUpperCase(Locale.ROOT);
            this.pack = pack;
        }
    }

    /**
     * The result for one file and build: either a file-wide {@code error}
     * with no cheats, or the cheats, each with its lines or a
     * {@code reason}.
     */
    public static final class Ready {
        public final String error;
        public final List<Cheat> cheats;

        final String pinned;
        final String key;
        final Map<String, Boolean> raws;

        /**
         * When error is set, cheats is empty and pinned and key are null.
         */
        Ready(final String error, final List<Cheat> cheats, final String pinned,
                final String key, final Map<String,Boolean> raws) {
            this.error = error;
            this.cheats = cheats;
            this.pinned = pinned;
            this.key = key;
            this.raws = raws;
        }

        boolean usesRaw(final Cheat c) {
            return Boolean.TRUE.equals(raws.get(c.id));
        }
    }

    public static final class Cheat {
        /** Position in the cheat list. */
        public final int index;
        /** The cheat's id in the file. */
        public final String id;
        public final String name;
        public final String group;
        public final boolean master;
        /** null when the cheat is not refused. */
        public final String reason;
        /** Atmosphere lines; empty for refused cheats. */
        public final List<String> lines;

        Cheat(final int index, final String id, final String name, final String group,
                final boolean master, final String reason, final List<String> lines) {
            this.index = index;
            this.id = id;
            this.name = name;
            this.group = group;
            this.master = master;
            this.reason = reason;
            this.lines = lines;
        }

        Cheat(final int index, final io.github.pellevo.mistel.mncf.Cheat c,
                final String reason, final List<String> lines) {
            // The name falls back to the id, and the group to "".
            this(index, c.id(), c.name() != null ? c.name() : c.id(),
                    c.group() == null ? "" : c.group(), c.isMaster(), reason, lines);
        }

        public boolean refused() {
            return reason != null;
        }
    }
}
