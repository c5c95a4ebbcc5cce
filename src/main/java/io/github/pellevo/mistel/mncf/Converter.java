/*
 * Converts Atmosphère cheat text to an MNcf document, and MNcf cheats back to Atmosphère codes for
 * one build. fromAtmosphere parses each build's text, turns each code through core() into hold,
 * when, patch and write keys or keeps it as raw code, joins same-named codes with equal results
 * across builds into one cheat, and builds nested maps that Writer.dumps serializes. toAtmosphere
 * goes per cheat: it either copies the raw lines for the build or rebuilds code words from the
 * operations through place(), stores() and conditionWords(), wrapping them in condition and button
 * blocks, and turns each failure into a reason string rather than an exception. All state lives in
 * the maps and lists passed along within a single call.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Converts Atmosphère cheat files to MNcf and MNcf cheats back to Atmosphère codes for one build.
 * A code whose writes can be read through becomes core operations: patches found by a byte
 * pattern when the main module is at hand, fixed offsets otherwise. Any other code is kept as raw
 * Atmosphère code for its build.
 */
public final class Converter {

    private Converter() {
    }

    /** What a conversion is for: the game the files belong to and the file's name. */
    public static final class Options {
        final String gameId;
        final String name;

        private Options(String gameId, String name) {
            this.gameId = gameId;
            this.name = name;
        }

        /**
         * The only way to make Options; the file's name is "Cheats for " followed by the game id.
         */
        public static Options forGame(String gameId) {
            return new Options(gameId, "Cheats for " + gameId);
        }
    }

    /** Atmosphère text for one build, and per cheat id the reason a cheat got no code. */
    public static final class Export {
        private final String text;
        private final Map<String, String> reasons;

        /**
         * The map is wrapped, not copied; toAtmosphere hands over a fresh map it no longer touches
         * afterwards.
         */
        Export(String text, Map<String, String> reasons) {
            this.text = text;
            this.reasons = Collections.unmodifiableMap(reasons);
        }

        public String text() {
            return text;
        }

        public Map<String, String> reasons() {
            return reasons;
        }
    }

    // ------------------------------------------------------------ from Atmosphère

    /** One MNcf file from the Atmosphère texts of one or more builds. */
    public static Conversion fromAtmosphere(List<Source> sources, Options options)
            throws ConvertException {
        // LinkedHashMaps keep insertion order, so the written document lists format, name, origin,
        // game, builds, then extensions if any, then cheat.
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("format", Mncf.FORMAT);
        doc.put("name", options.name);
        Map<String, Object> origin = new LinkedHashMap<>();
        origin.put("format", "atmosphere");
        doc.put("origin", origin);
        Map<String, Object> game = new LinkedHashMap<>();
        game.put("platform", "switch");
        game.put("id", options.gameId);
        doc.put("game", game);
        Map<String, Object> builds = new LinkedHashMap<>();
        doc.put("builds", builds);
        List<Map<String, Object>> cheats = new ArrayList<>();
        // byName lists every cheat made so far by its name, across all builds, so a later build
        // can find an equal code to join.
        Map<String, List<Map<String, Object>>> byName = new HashMap<>();
        // Identity maps are used because the cheat maps gain raw and requires entries after being
        // put in; a hash-based map keyed on their changing contents would lose them.
        Map<Map<String, Object>, Map<String, Object>> coreOf = new IdentityHashMap<>();
        List<CheatReport> reports = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<String> unreadable = new ArrayList<>();
        for (Source source : sources) {
            // The build key is the source's own key or, without one, the upper-cased build id; the
            // modules entry keeps the build id as given.
            String key = source.buildKey() != null ? source.buildKey()
                    : source.buildId().toUpperCase(Locale.ROOT);
            Map<String, Object> build = new LinkedHashMap<>();
            if (source.version() != null) {
                build.put("version", source.version());
            }
            Map<String, Object> modules = new LinkedHashMap<>();
            modules.put("main", source.buildId());
            build.put("modules", modules);
            builds.put(key, build);
            List<Atmosphere.Note> read = new ArrayList<>();
            List<Atmosphere.Entry> entries = Atmosphere.parse(source.text(), read);
            for (Atmosphere.Note note : read) {
                // Each parser note is kept as "KEY:line: text".
                notes.add(key + ":" + note.line() + ": " + note.text());
            }
            String group = null;
            String master = null;
            List<Map<String, Object>> made = new ArrayList<>();
            // Cheats this file has already made or joined, so two codes of one file with the same
            // name and code stay two cheats.
            Map<Map<String, Object>, Boolean> touched = new IdentityHashMap<>();
            for (Atmosphere.Entry entry : entries) {
                // A name with no code heads the codes after it.
                if (entry.wordsShared().length == 0 && entry.broken().isEmpty()) {
                    group = entry.name();
                    // Groups are listed once each, in the order first seen.
                    if (!groups.contains(group)) {
                        groups.add(group);
                    }
                    continue;
                }
                List<String> cheatNotes = new ArrayList<>();
                String outcome;
                String why = "";
                // Filled by core: [0] patches found by pattern, [1] patches at fixed offsets, [2]
                // other writes.
                int[] counts = new int[3];
                Map<String, Object> core = null;
                if (!entry.broken().isEmpty()) {
                    outcome = CheatReport.UNREADABLE;
                    why = "lines mix code with other text";
                    for (String line : entry.broken()) {
                        unreadable.add(key + ":" + entry.name() + ": " + line);
                    }
                } else {
                    try {
                        // An Unclear while deriving leaves core null and keeps its reason, so the
                        // code is carried over raw.
                        core = core(Atmosphere.derive(entry), source.module(), counts);
                    } catch (Atmosphere.Unclear e) {
                        why = e.why;
                    }
                    if (core == null) {
                        outcome = CheatReport.RAW;
                    } else if (core.isEmpty()) {
                        outcome = CheatReport.RESTORE;
                        why = "the code writes back the bytes the build already has";
                    } else {
                        // PATTERN only when at least one patch was found by pattern and none sits
                        // at a fixed offset: counts {2,0,1} give PATTERN, {2,1,0} and {0,0,3} give
                        // BUILD.
                        outcome = counts[0] > 0 && counts[1] == 0 ? CheatReport.PATTERN
                                : CheatReport.BUILD;
                    }
                }
                String id = null;
                // Only these three outcomes make or join a cheat; RESTORE and UNREADABLE codes are
                // reported with a null id.
                if (outcome.equals(CheatReport.RAW) || outcome.equals(CheatReport.PATTERN)
                        || outcome.equals(CheatReport.BUILD)) {
                    // A code of another build that says the same joins the cheat of that name.
                    Map<String, Object> cheat = null;
                    for (Map<String, Object> other : byName.getOrDefault(entry.name(),
                            Collections.<Map<String, Object>>emptyList())) {
                        // Objects.equals compares the core maps by content, and two raw codes both
                        // have a null core, so same-named raw codes of different builds also join
                        // one cheat, each adding its own raw entry for its build.
                        if (!touched.containsKey(other) && Objects.equals(coreOf.get(other), core)) {
                            cheat = other;
                            cheatNotes.add("the same code as in another build");
                            break;
                        }
                    }
                    if (cheat == null) {
                        cheat = new LinkedHashMap<>();
                        // The number is the count of cheats in the whole file so far, so the
                        // suffix makes the id unique across builds.
                        cheat.put("id", id(entry.name(), cheats.size()));
                        cheat.put("name", entry.name());
                        if (group != null) {
                            cheat.put("group", group);
                        }
                        if (entry.master()) {
                            cheat.put("master", true);
                        }
                        if (core != null) {
                            // The core keys sit beside id, name, group and master in the cheat
                            // itself.
                            cheat.putAll(core);
                        }
                        coreOf.put(cheat, core);
                        byName.computeIfAbsent(entry.name(), k -> new ArrayList<>()).add(cheat);
                        cheats.add(cheat);
                        made.add(cheat);
                    }
                    // A joined cheat is marked too, so a later same-named code in this file cannot
                    // join it a second time.
                    touched.put(cheat, Boolean.TRUE);
                    if (core == null) {
                        Map<String, Object> raw = new LinkedHashMap<>();
                        raw.put("syntax", "atmosphere");
                        raw.put("build", key);
                        raw.put("code", entry.code());
                        addTo(cheat, "raw", raw);
                    }
                    id = (String) cheat.get("id");
                    // Only the first master code of a file becomes the one the others require.
                    if (entry.master() && master == null) {
                        master = id;
                    }
                }
                // Every code entry gets a report, including those that made no cheat; group
                // headings do not.
                reports.add(new CheatReport(id, entry.name(), key, outcome, why,
                        counts[0], counts[1], counts[2], cheatNotes));
            }
            // The master code runs with every other code of its file.
            for (Map<String, Object> cheat : made) {
                if (master != null && !cheat.containsKey("master")) {
                    cheat.put("requires", new ArrayList<Object>(Collections.singletonList(master)));
                }
            }
        }
        // E.g. a text with only group headings, restoring codes or unreadable lines ends here.
        if (cheats.isEmpty()) {
            throw new ConvertException("the text has no code that can be carried over");
        }
        // The optional raw/1 extension is declared once as soon as any cheat carries raw code.
        for (Map<String, Object> cheat : cheats) {
            if (cheat.containsKey("raw")) {
                Map<String, Object> extensions = new LinkedHashMap<>();
                extensions.put("optional", new ArrayList<Object>(Collections.singletonList("raw/1")));
                doc.put("extensions", extensions);
                break;
            }
        }
        doc.put("cheat", cheats);
        String text = Writer.dumps(doc);
        // The third and fourth lists of the report are always empty in this direction.
        return new Conversion(doc, text,
                new ConversionReport(reports, groups, Collections.<String>emptyList(),
                        Collections.<String>emptyList(), notes, unreadable));
    }

    /** An id from a name: lower-case letters, digits and dashes, made unique by its number. */
    private static String id(String name, int number) {
        // Runs of other characters become one dash and edge dashes are dropped: "Infinite Health!"
        // with number 0 gives "infinite-health-1".
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        // Ids must start with a letter: "99 Lives" with number 4 gives "c-99-lives-5", and an
        // empty slug gives "c-1".
        if (slug.isEmpty() || !Character.isLetter(slug.charAt(0))) {
            slug = "c-" + slug;
        }
        // Cut to 40 characters before the number is added, dropping any dash left at the cut.
        if (slug.length() > 40) {
            slug = slug.substring(0, 40).replaceAll("-+$", "");
        }
        return slug.replaceAll("-+$", "") + "-" + (number + 1);
    }

    @SuppressWarnings("unchecked")
    private static void addTo(Map<String, Object> cheat, String key, Map<String, Object> op) {
        // The key is assumed to hold a list that addTo itself made, or nothing.
        List<Object> list = (List<Object>) cheat.get(key);
        if (list == null) {
            list = new ArrayList<>();
            cheat.put(key, list);
        }
        list.add(op);
    }

    /**
     * The cheat keys that say what a derived code does; empty when it only writes back the bytes
     * the module has, null when MNcf's core cannot say it. {@code counts} gets the patches found
     * by pattern, those at fixed offsets and the other writes.
     */
    private static Map<String, Object> core(Atmosphere.Derived derived, CodeModule module, int[] counts) {
        // An else branch for released buttons has no core form.
        if (derived.released != null || derived.stores.isEmpty()) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // A key mask of 0 means no button has to be held.
        if (derived.keys != 0) {
            String buttons = Atmosphere.keysToButtons(derived.keys);
            // Buttons the MNcf core cannot name also force raw code.
            if (buttons == null) {
                return null;
            }
            out.put("hold", buttons);
        }
        if (derived.condition != null) {
            Atmosphere.Cond cond = derived.condition;
            Map<String, Object> when = new LinkedHashMap<>();
            when.put("at", at(cond.place));
            // The width is in bytes, so 4 gives "u32".
            when.put("type", "u" + cond.width * 8);
            when.put("op", cond.op);
            when.put("value", Values.unsigned(cond.value));
            addTo(out, "when", when);
        }
        boolean restore = true;
        for (Atmosphere.Store store : derived.stores) {
            byte[] data = store.data();
            // A store becomes a patch only when the module is known, the place is main with no
            // pointer path, and the whole store lies inside the image: offset 0x100 with width 4
            // needs an image at least 0x104 bytes long.
            boolean code = module != null && store.place.region.equals("main") && !store.place.hasPath()
                    && store.place.offset + store.width <= module.image().length;
            if (code) {
                byte[] expect = Arrays.copyOfRange(module.image(), (int) store.place.offset,
                        (int) store.place.offset + store.width);
                // restore stays true only while every store so far is a patch that writes the same
                // bytes the image already holds.
                restore &= Arrays.equals(expect, data);
                Patterns.Found found = Patterns.make(module, store.place.offset, store.width);
                Map<String, Object> patch = new LinkedHashMap<>();
                // A found pattern gives a location that can move between builds; otherwise the
                // fixed offset is used.
                patch.put("at", found != null ? found.location("main") : at(store.place));
                patch.put("expect", Values.hexBytes(expect));
                patch.put("bytes", Values.hexBytes(data));
                addTo(out, "patch", patch);
                counts[found != null ? 0 : 1]++;
            } else {
                // Any plain write is a real change, so the code is no longer a mere restore.
                restore = false;
                Map<String, Object> write = new LinkedHashMap<>();
                write.put("at", at(store.place));
                write.put("type", "u" + store.width * 8);
                write.put("value", Values.unsigned(store.value));
                addTo(out, "write", write);
                counts[2]++;
            }
        }
        // A restoring code has only the patch key; with a hold or when key the size is larger and
        // the patches are kept.
        if (restore && out.size() == 1) {
            return Collections.emptyMap();
        }
        return out;
    }

    /** The location of an Atmosphère place: main is the main module, the rest are regions. */
    private static Map<String, Object> at(Atmosphere.Place place) {
        Map<String, Object> at = new LinkedHashMap<>();
        // The main region is named as a module, every other one as a region.
        at.put(place.region.equals("main") ? "module" : "region", place.region);
        at.put("offset", place.offset);
        if (place.hasPath()) {
            List<Object> path = new ArrayList<>();
            for (long step : place.path) {
                path.add(step);
            }
            at.put("path", path);
        }
        return at;
    }

    // ------------------------------------------------------------ to Atmosphère

    /**
     * The cheats of one build as Atmosphère codes, each named by its cheat's name. {@code uses}
     * says per cheat id whether its "raw" code or its "core" operations are written, with
     * {@code defaultUse} for the others. A pattern is looked up in {@code runtime}'s main module
     * when it is given; without one, only fixed offsets can be written.
     */
    public static Export toAtmosphere(MncfFile file, String buildKey, Runtime runtime,
            String defaultUse, Choices choices, Map<String, String> uses) {
        List<Atmosphere.Out> outs = new ArrayList<>();
        Map<String, String> reasons = new LinkedHashMap<>();
        Choices chosen = choices == null ? Choices.none() : choices;
        for (Cheat cheat : file.cheats()) {
            // A cheat id missing from uses, or uses being null, falls back to defaultUse.
            String use = uses == null || !uses.containsKey(cheat.id()) ? defaultUse : uses.get(cheat.id());
            List<String> lines;
            try {
                // A cheat with a problem is skipped with a reason, like any other that cannot be
                // written.
                if (cheat.problem() != null) {
                    throw new Atmosphere.Unclear("invalid");
                }
                lines = "raw".equals(use) ? rawLines(cheat, buildKey)
                        : coreLines(cheat, buildKey, runtime, chosen);
            } catch (Atmosphere.Unclear e) {
                // The reason is "atmosphere:" plus the Unclear's code, or "atmosphere:code" when
                // it has none.
                reasons.put(cheat.id(), "atmosphere:" + (e.code != null ? e.code : "code"));
                continue;
            }
            // E.g. a cheat whose only operations are reads gives no lines and is skipped with a
            // reason.
            if (lines.isEmpty()) {
                reasons.put(cheat.id(), "atmosphere:empty");
                continue;
            }
            // The code is named by the cheat's name, or by its id when it has none.
            outs.add(new Atmosphere.Out(cheat.name() != null ? cheat.name() : cheat.id(),
                    cheat.isMaster(), lines));
        }
        return new Export(Atmosphere.writeFile(outs), reasons);
    }

    /**
     * Takes the first raw entry in atmosphere syntax whose build matches the key exactly; lines
     * are stripped and blank ones dropped.
     */
    private static List<String> rawLines(Cheat cheat, String buildKey) throws Atmosphere.Unclear {
        for (Model.Raw raw : cheat.raw()) {
            if ("atmosphere".equals(raw.syntax) && raw.build.equals(buildKey)) {
                List<String> lines = new ArrayList<>();
                for (String line : Py.splitLines(raw.code)) {
                    if (!Py.strip(line).isEmpty()) {
                        lines.add(Py.strip(line));
                    }
                }
                return lines;
            }
        }
        throw new Atmosphere.Unclear("no raw code for the build", "build-unknown");
    }

    private static List<String> coreLines(Cheat cheat, String buildKey, Runtime runtime,
            Choices choices) throws Atmosphere.Unclear {
        // Only cheats that are simply on can be codes; toggles and presses are refused next.
        if (!"on".equals(cheat.run())) {
            throw new Atmosphere.Unclear("a run mode codes cannot say", "run");
        }
        if (cheat.toggle() != null || cheat.press() != null) {
            throw new Atmosphere.Unclear("buttons that are not held", "buttons");
        }
        List<Long> words = new ArrayList<>();
        Model.Condition condition = null;
        for (Model.Op op : cheat.ops()) {
            if (op instanceof Model.Condition) {
                if (condition != null) {
                    throw new Atmosphere.Unclear("more than one condition", "when");
                }
                condition = (Model.Condition) op;
            } else if (op instanceof Model.Patch) {
                Model.Patch patch = (Model.Patch) op;
                byte[] data = patch.bytes;
                // An encoded patch replaces its bytes by an arm64 immediate built from a literal
                // value or one chosen by the user; a null from either step counts as out of range.
                if (patch.encode != null) {
                    Model.Encoding e = patch.encode;
                    Object value = e.value instanceof Model.ValueRef
                            ? Evaluator.chosenValue(cheat, (Model.ValueRef) e.value, choices) : e.value;
                    data = value == null ? null : Encode.arm64Imm(e.insn, e.width, e.rd, value);
                    if (data == null) {
                        throw new Atmosphere.Unclear("a value out of range", "value");
                    }
                }
                // The data length is passed so place can check the store's size.
                stores(words, place(patch.at, buildKey, runtime, data.length), data);
            } else if (op instanceof Model.Write) {
                Model.Write write = (Model.Write) op;
                byte[] data;
                if (write.type.equals("bytes")) {
                    data = (byte[]) write.value;
                } else {
                    Object value = write.value instanceof Model.ValueRef
                            ? Evaluator.chosenValue(cheat, (Model.ValueRef) write.value, choices)
                            : write.value;
                    // Booleans are stored as 1 or 0 before the range check.
                    if (value instanceof Boolean) {
                        value = (Boolean) value ? 1L : 0L;
                    }
                    if (value == null || !Values.fits(write.type, value)) {
                        throw new Atmosphere.Unclear("a value out of range", "value");
                    }
                    data = Values.encode(write.type, value, false);
                }
                stores(words, place(write.at, buildKey, runtime, data.length), data);
            } else if (op instanceof Model.Override) {
                // Overrides are refused; op kinds not handled above are left out.
                throw new Atmosphere.Unclear("a function override", "override");
            }
            // A read only shows a value, which codes cannot do; it is left out.
        }
        if (words.isEmpty()) {
            return Collections.emptyList();
        }
        // The condition block is its condition words, then the stores, then 0x20000000 closing the
        // block.
        if (condition != null) {
            List<Long> block = new ArrayList<>(conditionWords(condition, cheat, buildKey, runtime, choices));
            block.addAll(words);
            block.add(0x20000000L);
            words = block;
        }
        // The button block goes outside the condition block, so a cheat with both comes out as
        // button word, condition words, stores, then two closing words.
        if (cheat.hold() != null) {
            List<Long> block = new ArrayList<>();
            // The hold buttons' mask is ORed into a word starting with 8.
            block.add(0x80000000L | Atmosphere.keyMask(cheat.hold()));
            block.addAll(words);
            block.add(0x20000000L);
            words = block;
        }
        return Atmosphere.formatWords(words);
    }

    private static List<Long> conditionWords(Model.Condition c, Cheat cheat, String buildKey,
            Runtime runtime, Choices choices) throws Atmosphere.Unclear {
        // Only comparison ops Atmosphère knows, on integer types, can become a condition.
        if (!Atmosphere.isConditionOp(c.op) || !Values.isIntType(c.type)) {
            throw new Atmosphere.Unclear("a condition codes cannot say", "when");
        }
        Object value = c.value instanceof Model.ValueRef
                ? Evaluator.chosenValue(cheat, (Model.ValueRef) c.value, choices) : c.value;
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1L : 0L;
        }
        // After the boolean step the value must be an integer; anything else is refused.
        if (!Values.isInt(value)) {
            throw new Atmosphere.Unclear("a condition on another place", "when");
        }
        int width = Values.typeSize(c.type);
        Atmosphere.Place place = place(c.at, buildKey, runtime, width);
        // Conditions cannot go through a pointer path, though stores can.
        if (place.hasPath()) {
            throw new Atmosphere.Unclear("a condition through a pointer", "when");
        }
        return Atmosphere.conditionWords(place, width, c.op, Values.bits(value));
    }

    /** Stores of the data at a place, in pieces of 8, 4, 2 and 1 bytes, little-endian. */
    private static void stores(List<Long> words, Atmosphere.Place place, byte[] data)
            throws Atmosphere.Unclear {
        // Splits the data into the widest pieces that fit: 7 bytes at offset 0x10 become 4 bytes
        // at 0x10, 2 at 0x14 and 1 at 0x16.
        int at = 0;
        while (at < data.length) {
            int width = 8;
            while (width > data.length - at) {
                width /= 2;
            }
            long value = 0;
            // Reads from the last byte down, so data[at] ends as the lowest byte: bytes 01 02 03
            // 04 give 0x04030201.
            for (int i = width - 1; i >= 0; i--) {
                value = (value << 8) | (data[at + i] & 0xFF);
            }
            words.addAll(Atmosphere.storeWords(place.plus(at), width, value));
            at += width;
        }
    }

    /** The Atmosphère place of a location for the build. */
    private static Atmosphere.Place place(Model.Location at, String buildKey, Runtime runtime, int size)
            throws Atmosphere.Unclear {
        long offset;
        String region;
        // Absolute addresses have no Atmosphère form.
        if (at.kind.equals("address")) {
            throw new Atmosphere.Unclear("an absolute address", "address");
        } else if (at.kind.equals("module") || at.kind.equals("module-builds") || at.kind.equals("pattern")) {
            if (!"main".equals(at.module)) {
                throw new Atmosphere.Unclear("a module other than main", "no-module");
            }
            region = "main";
            if (at.kind.equals("pattern")) {
                // A pattern needs the runtime's main module; with no runtime, no match or more
                // than one match, the size check below fails.
                Module main = runtime == null ? null : runtime.modules().get("main");
                List<Long> found = main == null ? Collections.<Long>emptyList()
                        : Evaluator.findAll(main, at.find, at.section, 2);
                if (found.size() != 1) {
                    throw new Atmosphere.Unclear("a pattern not found once", "find");
                }
                // The location's own offset is added to where the pattern was found.
                offset = found.get(0) + at.offset;
            } else {
                offset = offset(at, buildKey);
            }
        } else {
            // A negative region code means Atmosphère has no name for the region.
            if (Atmosphere.regionCode(at.region) < 0) {
                throw new Atmosphere.Unclear("a region codes cannot name", "region");
            }
            region = at.region;
            offset = offset(at, buildKey);
        }
        // E.g. a pattern found at 0x10 with an offset of -0x20 lands before the start and is
        // refused.
        if (offset < 0) {
            throw new Atmosphere.Unclear("a place before its start", "outside");
        }
        // The path is cloned so the place does not share the location's array.
        return new Atmosphere.Place(region, offset, at.hasPath() ? at.path.clone() : null);
    }

    /**
     * Per-build offsets, when present, take the place of the single offset; a build key missing
     * from them is refused.
     */
    private static long offset(Model.Location at, String buildKey) throws Atmosphere.Unclear {
        if (at.offsets == null) {
            return at.offset;
        }
        Long offset = at.offsets.get(buildKey);
        if (offset == null) {
            throw new Atmosphere.Unclear("no offset for the build", "build-unknown");
        }
        return offset;
    }
}
