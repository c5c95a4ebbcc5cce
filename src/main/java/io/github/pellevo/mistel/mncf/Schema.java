package io.github.pellevo.mistel.mncf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The schema checks of an mncf/1 file: decides whether a parsed
 * document is a valid file and builds its parts. A broken cheat or
 * preset does not stop the file; it is kept with its problem or
 * reported as a warning.
 */
final class Schema {

    private Schema() { }

    /**
     * The extension names this reader knows. A listed extension that is
     * not here makes any key outside the core shape report
     * {@code extension-missing}.
     */
    static final List<String> KNOWN_EXTENSIONS =
            Values.list("raw/1", "arm64-imm/1");

    /** The top-level keys of a file. */
    private static final List<String> FILE_KEYS = Values.list(
            "format", "name", "id", "authors", "about", "file_version",
            "language", "origin", "extensions", "signers", "update",
            "changes", "game", "builds", "cheat", "choices", "preset",
            "i18n");

    /** The run values. */
    private static final List<String> RUNS =
            Values.list("on", "once", "action", "timed", "monitor");

    /** The comparison operators. */
    private static final List<String> OPS = Values.list(
            "==", "!=", "<", "<=", ">", ">=", "&", "!&", "between",
            "changed");

    /** The sections a pattern search can be restricted to. */
    private static final List<String> SECTIONS =
            Values.list("code", "rodata", "data");

    /** The actions of {@code override}. */
    private static final List<String> ACTIONS =
            Values.list("return", "skip");

    /** The operation array keys of a cheat table. */
    private static final List<String> OP_KEYS =
            Values.list("patch", "write", "override", "read", "when", "raw");

    /** Every integer type plus bool. */
    private static final List<String> WHOLE_VALUE_TYPES;

    static {
        // The bool types are accepted wherever a whole value is needed: as a return value and as
        // the partner of a bit operator.
        List<String> wholeTypes = new ArrayList<String>(Values.INT_TYPES);
        wholeTypes.add("bool");
        WHOLE_VALUE_TYPES = Collections.unmodifiableList(wholeTypes);
    }

    /** The value stored under the key, or the fallback when the key is absent. */
    private static Object get(Map<String, Object> map, String key, Object fallback) {
        // Checking containsKey keeps a key that is present with a null value apart from an absent
        // one. Only an absent key gets the fallback.
        if (map.containsKey(key)) {
            return map.get(key);
        }
        return fallback;
    }

    /** Checks a parsed document and builds the file's parts. */
    @SuppressWarnings("unchecked")
    static MncfFile.Parts buildFile(Map<String, Object> doc)
            throws MncfException {
        // The first key is whatever the map yields first. This only means "first in the file"
        // because the parsed map keeps document order.
        Object formatKey = doc.isEmpty() ? null : doc.keySet().iterator().next();
        if (doc.isEmpty() || !"format".equals(formatKey)) {
            throw new MncfException("format", "`format` must be the first key of the file");
        }
        if (!"mncf/1".equals(doc.get("format"))) {
            throw new MncfException("format",
                    "the format is " + Py.repr(doc.get("format"))
                            + ", this reader reads \"mncf/1\"");
        }

        MncfFile.Parts parts = new MncfFile.Parts();
        List<String> warnings = parts.warnings;
        // Unknown top-level keys only warn.
        for (String key : doc.keySet()) {
            if (!FILE_KEYS.contains(key)) {
                warnings.add("unknown-key:" + key);
            }
        }
        parts.doc = doc;

        parts.name = reqStr(doc, "name");
        if (doc.containsKey("about")) parts.about = reqStr(doc, "about");
        if (doc.containsKey("file_version")) parts.fileVersion = reqStr(doc, "file_version");
        if (doc.containsKey("language")) parts.language = reqStr(doc, "language");
        if (doc.containsKey("authors")) parts.authors = strList(doc.get("authors"), "authors");

        parts.signers = UpdateKeys.readSigners(doc, warnings);
        UpdateKeys.Keys keyParts = UpdateKeys.readKeys(doc, warnings, UpdateKeys.CHEAT_ID);
        parts.id = keyParts.id;
        parts.update = keyParts.update;
        parts.changes = keyParts.changes;

        if (doc.containsKey("origin")) {
            Object origin = doc.get("origin");
            if (!(origin instanceof Map)
                    || !(((Map<String, Object>) origin).get("format") instanceof String)
                    || !(get((Map<String, Object>) origin, "name", "") instanceof String)
                    || !(get((Map<String, Object>) origin, "site", "") instanceof String)) {
                throw new MncfException("schema:origin",
                        "`origin` must be a table with a `format` string and "
                                + "maybe `name` and `site` strings");
            }
            for (String k : ((Map<String, Object>) origin).keySet()) {
                if (!(k.equals("format") || k.equals("name") || k.equals("site"))) {
                    warnings.add("unknown-key:origin." + k);
                }
            }
            parts.origin = (Map<String, Object>) origin;
        }

        List<String> required = new ArrayList<String>();
        List<String> optional = new ArrayList<String>();
        if (doc.containsKey("extensions")) {
            Object extObj = doc.get("extensions");
            if (!(extObj instanceof Map)) {
                throw new MncfException("schema:extensions", "`extensions` must be a table");
            }
            Map<String, Object> ext = (Map<String, Object>) extObj;
            for (String k : ext.keySet()) {
                if (!k.equals("required") && !k.equals("optional")) {
                    warnings.add("unknown-key:extensions." + k);
                }
            }
            // An absent `required` or `optional` counts as an empty list.
            required = strList(get(ext, "required", new ArrayList<Object>()), "extensions.required");
            optional = strList(get(ext, "optional", new ArrayList<Object>()), "extensions.optional");
            List<String> all = new ArrayList<String>(required);
            all.addAll(optional);
            for (String item : all) {
                // Only the name-with-version form is checked here. A well-formed name this reader
                // does not know is not fatal. It later makes a cheat that uses a non-core key
                // report extension-missing.
                if (!Py.matches(Values.EXTENSION, item)) {
                    throw new MncfException("schema:extensions",
                            Py.repr(item) + " is not an extension name with its version");
                }
            }
        }
        parts.required = required;
        parts.optional = optional;

        Object gameObj = doc.get("game");
        if (!(gameObj instanceof Map)) {
            throw new MncfException("schema:game", "the `game` table is missing");
        }
        Map<String, Object> game = (Map<String, Object>) gameObj;
        for (String k : game.keySet()) {
            if (!(k.equals("platform") || k.equals("id") || k.equals("name"))) {
                warnings.add("unknown-key:game." + k);
            }
        }
        Object platformName = game.get("platform");
        if (!(platformName instanceof String)) {
            throw new MncfException("schema:game.platform", "`game.platform` must be a string");
        }
        Platform platform = Platform.forName((String) platformName);
        if (platform == null) {
            throw new MncfException("platform",
                    "the platform " + Py.repr(platformName) + " is not in Appendix A");
        }
        Object gameId = game.get("id");
        if (!(gameId instanceof String) || !platform.isValidGameId((String) gameId)) {
            throw new MncfException("schema:game.id",
                    "`game.id` is not a game ID of the " + platformName + " platform");
        }
        parts.platform = platform;
        parts.gameId = (String) gameId;
        if (game.containsKey("name")) {
            if (!(game.get("name") instanceof String)) {
                throw new MncfException("schema:game.name", "`game.name` must be a string");
            }
            parts.gameName = (String) game.get("name");
        }

        // --- builds table ---
        Object buildsObj = get(doc, "builds", new LinkedHashMap<String, Object>());
        if (!(buildsObj instanceof Map)) {
            throw new MncfException("schema:builds", "`builds` must be a table");
        }
        Map<String, Object> builds = (Map<String, Object>) buildsObj;
        for (Map.Entry<String, Object> entry : builds.entrySet()) {
            String key = entry.getKey();
            // An empty build key is rejected.
            if (key.isEmpty() || !(entry.getValue() instanceof Map)) {
                throw new MncfException("schema:builds",
                        "build " + Py.repr(key) + " must be a table with a non-empty key");
            }
            Map<String, Object> build = (Map<String, Object>) entry.getValue();
            for (String k : build.keySet()) {
                if (!(k.equals("version") || k.equals("modules"))) {
                    warnings.add("unknown-key:builds." + key + "." + k);
                }
            }
            Object modulesObj = build.get("modules");
            // A build needs at least one module.
            if (!(modulesObj instanceof Map) || ((Map<?, ?>) modulesObj).isEmpty()) {
                throw new MncfException("schema:builds",
                        "build " + Py.repr(key) + " needs a `modules` table");
            }
            Map<String, String> modules = new LinkedHashMap<String, String>();
            for (Map.Entry<?, ?> module : ((Map<?, ?>) modulesObj).entrySet()) {
                // When the platform lists no modules, any non-empty module name is accepted.
                // Otherwise the name must be one of the platform's modules.
                if ((!platform.modules().isEmpty() && !platform.modules().contains(module.getKey()))
                        || ((String) module.getKey()).isEmpty()) {
                    throw new MncfException("schema:builds",
                            "build " + Py.repr(key) + ": " + Py.repr(module.getKey())
                                    + " is not a module of the " + platformName + " platform");
                }
                if (!platform.isValidModuleId(module.getValue())) {
                    throw new MncfException("schema:builds",
                            "build " + Py.repr(key) + ": " + Py.repr(module.getValue())
                                    + " is not a module identity of " + platformName);
                }
                modules.put((String) module.getKey(), (String) module.getValue());
            }
            // `version` defaults to the build's key. For example, a build "1.2" with no `version`
            // has the version "1.2".
            Object version = get(build, "version", key);
            if (!(version instanceof String)) {
                throw new MncfException("schema:builds",
                        "build " + Py.repr(key) + ": `version` must be a string");
            }
            parts.builds.put(key, new Build(key, (String) version, modules));
        }

        // --- choices table ---
        Object choicesObj = get(doc, "choices", new LinkedHashMap<String, Object>());
        if (!(choicesObj instanceof Map)) {
            throw new MncfException("schema:choices", "`choices` must be a table");
        }
        Map<String, Object> choices = (Map<String, Object>) choicesObj;
        for (Map.Entry<String, Object> entry : choices.entrySet()) {
            Map<Number, String> list = choiceList(entry.getValue());
            if (list == null) {
                throw new MncfException("schema:choices",
                        "choice list " + Py.repr(entry.getKey())
                                + " must map whole numbers to names");
            }
            parts.choices.put(entry.getKey(), list);
        }

        // --- cheats, checked against each other ---
        Object cheatObj = doc.get("cheat");
        // A missing `cheat` key, an empty array or a non-table item fails the whole file. Only
        // problems inside a cheat table are kept per cheat.
        if (!(cheatObj instanceof List)
                || ((List<Object>) cheatObj).isEmpty()
                || !allMaps((List<?>) cheatObj)) {
            throw new MncfException("schema:cheat", "the file needs at least one [[cheat]]");
        }
        List<Object> cheatList = (List<Object>) cheatObj;
        // All ids are collected before the cheats are checked, so that a
        // cheat can name another one in its requires / excludes keys.
        List<String> allIds = new ArrayList<String>();
        // The first pass collects and checks every id before any cheat is checked, so a cheat can
        // name a later cheat in `requires` or `excludes`. A missing, invalid or duplicate id fails
        // the whole file, not just that cheat. Cheat numbers in the message start at 1.
        for (int i = 0; i < cheatList.size(); ++i) {
            Object id = ((Map<String, Object>) cheatList.get(i)).get("id");
            if (!(id instanceof String) || !Py.matches(Values.ID, id)) {
                throw new MncfException("schema:cheat.id",
                        "cheat " + (i + 1) + " has no valid `id`");
            }
            if (allIds.contains(id)) {
                throw new MncfException("duplicate-id:" + id,
                        "two cheats have the id " + Py.repr(id));
            }
            allIds.add((String) id);
        }

        // The extensions the file lists, required and optional.
        List<String> listed = new ArrayList<String>(required);
        listed.addAll(optional);

        Context context = new Context(platform, parts.builds,
                                      parts.choices, new HashSet<String>(allIds), listed);
        // checkCheat never throws. A broken cheat is kept with its problem, so parts.cheats has
        // one entry per [[cheat]].
        for (int i = 0; i < cheatList.size(); ++i) {
            parts.cheats.add(checkCheat(i, (Map<String, Object>) cheatList.get(i), context));
        }

        Object presetObj = get(doc, "preset", new ArrayList<Object>());
        if (!(presetObj instanceof List)) {
            throw new MncfException("schema:preset",
                    "`preset` must be an array of tables");
        }
        List<Object> presetList = (List<Object>) presetObj;
        List<String> presetIds = new ArrayList<String>();
        // presetIds only receives the ids of accepted presets. A preset whose id repeats a dropped
        // preset is therefore still accepted. A dropped preset warns as preset:<id>, or as
        // preset:<position from 1> when it has no string id.
        for (int i = 0; i < presetList.size(); ++i) {
            Object preset = presetList.get(i);
            // Presets are checked after the cheats because they look cheats up by id. Every cheat
            // in parts.cheats can be named here, whether or not it has a problem.
            Preset parsed = preset(preset, parts.cheats, presetIds);
            if (parsed == null) {
                Object identity = preset instanceof Map
                        ? ((Map<String, Object>) preset).get("id") : null;
                warnings.add("preset:"
                        + (identity instanceof String ? (String) identity : String.valueOf(i + 1)));
            } else {
                parts.presets.add(parsed);
                presetIds.add(parsed.id());
            }
        }

        // A malformed i18n table only warns and is dropped.
        Object i18nObj = get(doc, "i18n", Collections.emptyMap());
        boolean shapeOk = i18nObj instanceof Map;
        if (shapeOk) {
            // A single overlay that is not a table drops the whole i18n table, with one warning.
            for (Object overlay : ((Map<?, ?>) i18nObj).values()) {
                shapeOk &= overlay instanceof Map;
            }
        }
        if (!shapeOk) {
            warnings.add("i18n");
            i18nObj = Collections.emptyMap();
        }
        // When the shape is wrong, this is the empty map set above, never the dropped table.
        parts.i18n = (Map<String, Object>) i18nObj;

        return parts;
    }

    // --- check helpers ---

    private static boolean allMaps(List<?> list) {
        for (Object o : list) if (!(o instanceof Map)) return false;
        return true;
    }

    private static String reqStr(Map<String, Object> t, String k) throws MncfException {
        Object v = t.get(k);
        if (!(v instanceof String)) {
            throw new MncfException("schema:" + k, "`" + k + "` must be a string");
        }
        return (String) v;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strList(Object v, String at) throws MncfException {
        if (!(v instanceof List)) {
            throw new MncfException("schema:" + at, "`" + at + "` must be an array of strings");
        }
        List<String> out = new ArrayList<String>();
        for (Object s : (List<Object>) v) {
            if (!(s instanceof String)) {
                throw new MncfException("schema:" + at, "`" + at + "` must be an array of strings");
            }
            out.add((String) s);
        }
        return out;
    }

    /** Reads a choice key as a whole number (decimal or 0x hex, optionally negative). */
    private static Number choiceKey(String raw) {
        Matcher matcher = Py.match(CHOICE_KEY, raw);
        if (matcher == null) return null;
        BigInteger big = matcher.group(2) != null
                ? new BigInteger(matcher.group(2), 16)
                : new BigInteger(matcher.group(3));
        // Group 1 is the sign, group 2 the hex digits and group 3 the decimal digits. For example,
        // "-0x10" becomes -16, "255" becomes 255, and "-0" becomes 0.
        return Values.normalize(matcher.group(1).isEmpty() ? big : big.negate());
    }

    /**
     * Up to 16 hex digits cover every 64-bit pattern. Range limits are left to Values.normalize
     * and the later fits checks.
     */
    private static final Pattern CHOICE_KEY = Pattern.compile(
            "(-?)(?:0x([0-9A-Fa-f]{1,16})|([0-9]{1,20}))");

    static boolean inSpec(ValueSpec spec, Object v) {
        // min and max are inclusive. A null bound or null choices means no limit.
        return (spec.min() == null || !Values.less(v, spec.min()))
                && (spec.max() == null || !Values.less(spec.max(), v))
                && (spec.choices() == null || spec.choices().containsKey(v));
    }

    /**
     * Checks a choice list: a non-empty table from whole-number keys
     * ({@code 0x} hex or decimal) to names. Returns the map with the
     * keys' numeric values, or {@code null} when it is malformed.
     */
    @SuppressWarnings("unchecked")
    private static Map<Number, String> choiceList(Object v) {
        if (!(v instanceof Map) || ((Map<?, ?>) v).isEmpty()) {
            return null;
        }
        Map<Number, String> map = new LinkedHashMap<Number, String>();
        // One bad key or one non-string name rejects the whole list. Keys that differ in text but
        // not in number, such as "0x10" and "16", collapse into one entry: the later name wins,
        // and the entry keeps the first position.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) v).entrySet()) {
            Number key = choiceKey(entry.getKey());
            if (key == null || !(entry.getValue() instanceof String)) {
                return null;
            }
            map.put(key, (String) entry.getValue());
        }
        return map;
    }

    /**
     * Checks a preset entry against the already checked cheats. Any
     * failure drops the whole entry and returns {@code null}.
     */
    @SuppressWarnings("unchecked")
    private static Preset preset(Object value, List<Cheat> cheats, List<String> seenIds) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map<String, Object> table = (Map<String, Object>) value;
        Object id = table.get("id");
        Object name = table.get("name");
        Object cheatList = get(table, "cheats", new ArrayList<Object>());
        if (!(id instanceof String) || !Py.matches(Values.ID, id)
                || seenIds.contains(id) || !(name instanceof String)) {
            return null;
        }
        Map<String, Cheat> byId = new LinkedHashMap<String, Cheat>();
        for (Cheat cheat : cheats) {
            byId.put(cheat.id(), cheat);
        }
        if (!(cheatList instanceof List)) {
            return null;
        }
        List<String> ids = new ArrayList<String>();
        for (Object nameVal : (List<Object>) cheatList) {
            if (!(nameVal instanceof String) || !byId.containsKey(nameVal)) {
                return null;
            }
            ids.add((String) nameVal);
        }
        Object valueTable = get(table, "values", new LinkedHashMap<String, Object>());
        if (!(valueTable instanceof Map)) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) valueTable).entrySet()) {
            String fullName = entry.getKey();
            // A key is cheatId.valueName, split at the first dot. A key without a dot gets the
            // value name "", which names no declaration, so the preset is dropped.
            int dot = fullName.indexOf('.');
            String cheatId = dot < 0 ? fullName : fullName.substring(0, dot);
            String valueName = dot < 0 ? "" : fullName.substring(dot + 1);
            Cheat cheat = byId.get(cheatId);
            ValueSpec spec = cheat != null ? (ValueSpec) cheat.values().get(valueName) : null;
            Object coerced = spec != null ? valueNumber(spec.type(), entry.getValue()) : null;
            // The value must fit the declared type, its min, its max and its choices, just as a
            // default must.
            if (coerced == null || !inSpec(spec, coerced)) {
                return null;
            }
            values.put(fullName, coerced);
        }
        // Any key other than id, name, cheats or values drops the preset instead of warning,
        // unlike unknown keys elsewhere.
        for (String key : table.keySet()) {
            if (!key.equals("id") && !key.equals("name")
                    && !key.equals("cheats") && !key.equals("values")) {
                return null;
            }
        }
        return new Preset((String) id, (String) name, ids, values);
    }

    // -- Literal checks --------------------------------------------------------
    //
    // The checks of a cheat throw a Problem carrying the trigger string;
    // the cheat is then kept as broken with that reason.

    /**
     * The failure of a cheat check: its {@link #reason} is the trigger
     * string ("invalid" or "invalid:" followed by the key).
     */
    static final class Problem extends Exception {
        private static final long serialVersionUID = 1L;

        final String reason;

        Problem(String reason) {
            // No stack trace and no suppression, because this exception only carries a reason out
            // of nested checks and is thrown often.
            super(reason, null, false, false);
            this.reason = reason;
        }
    }

    private static Problem invalid(String where) {
        // An empty location gives the bare "invalid", which fillCheat uses for a cheat with
        // nothing to do.
        return new Problem(where.isEmpty() ? "invalid" : "invalid:" + where);
    }

    /** Is the value a NaN double? */
    static boolean isNan(Object v) {
        return v instanceof Double && Double.isNaN((Double) v);
    }

    /** False for a NaN or infinite double, true for anything else. */
    private static boolean finite(Object v) {
        // Anything that is not a Double counts as finite, so a Long always passes. Because &&
        // binds tighter than ||, a Double must be neither NaN nor infinite.
        return !(v instanceof Double) || !Double.isNaN((Double) v) && !Double.isInfinite((Double) v);
    }

    /**
     * The value as a value of the given type, or {@code null} when it
     * does not fit the type.
     */
    static Object valueNumber(String type, Object v) {
        // An unknown type name falls through every branch and yields null.
        if (type.equals("bool")) {
            return v instanceof Boolean ? v : null;
        }
        if (Values.isIntType(type)) {
            Number num = Values.integer(v);
            return num != null && Values.fits(type, num) ? num : null;
        }
        // A float value must be a number, not NaN, and must fit the float type. A bool is never
        // accepted as a number here.
        if (Values.isFloatType(type) && Values.isNumber(v)
                && !isNan(v) && Values.fits(type, v)) {
            return v;
        }
        return null;
    }

    // A declared player value of a cheat.
    @SuppressWarnings("unchecked")
    private static ValueSpec valueSpec(String name, Object value, Context context)
            throws Problem {
        String at = "values." + name;
        if (!Py.matches(Values.ID, name) || !(value instanceof Map)) {
            throw invalid(at);
        }
        Map<String, Object> table = (Map<String, Object>) value;
        Object typeObj = table.get("type");
        if (!Values.VALUE_TYPES.contains(typeObj)) {
            throw invalid(at + ".type");
        }
        String type = (String) typeObj;
        Number[] slots = new Number[3]; // min, max, step
        String[] keys = new String[] { "min", "max", "step" };
        for (int i = 0; i < 3; ++i) {
            String key = keys[i];
            if (!table.containsKey(key)) {
                continue;
            }
            // A bool value takes no min, max or step, even when the given number would fit.
            if (type.equals("bool")) {
                throw invalid(at + "." + key);
            }
            Object num = valueNumber(type, table.get(key));
            // step must be strictly positive. A step of 0 or below is reported at its own key.
            if (num == null || (key.equals("step") && Values.lessOrEqual(num, 0L))) {
                throw invalid(at + "." + key);
            }
            slots[i] = (Number) num;
        }
        Number min = slots[0];
        Number max = slots[1];
        // Equal bounds are allowed. When max is below min, the problem is reported at max.
        if (min != null && max != null && Values.less(max, min)) {
            throw invalid(at + ".max");
        }
        String unit = null;
        if (table.containsKey("unit")) {
            if (!(table.get("unit") instanceof String)) {
                throw invalid(at + ".unit");
            }
            unit = (String) table.get("unit");
        }
        String display = "dec";
        if (table.containsKey("display")) {
            Object shape = table.get("display");
            if (!("dec".equals(shape) || "hex".equals(shape))) {
                throw invalid(at + ".display");
            }
            display = (String) shape;
        }
        Map<Number, String> choices = null;
        if (table.containsKey("choices")) {
            Object cv = table.get("choices");
            // A string names a list from the file's top-level `choices` table, and a table is an
            // inline list. Choices are only allowed on integer types, and every key must fit the
            // type.
            choices = cv instanceof String ? context.choices.get(cv) : choiceList(cv);
            boolean ok = choices != null;
            if (ok) {
                for (Number k : choices.keySet()) {
                    ok &= Values.fits(type, k);
                }
            }
            if (!Values.isIntType(type) || !ok) {
                throw invalid(at + ".choices");
            }
        }
        Map<Number, String> flags = null;
        if (table.containsKey("flags")) {
            Object fv = table.get("flags");
            flags = fv instanceof Map ? choiceList(fv) : null;
            boolean ok = flags != null && Values.isIntType(type);
            if (ok) {
                // Flag keys are bit positions inside the type. For a 2-byte type, bits is 16, so
                // keys 0 to 15 pass and 16 fails.
                long bits = Values.typeSize(type) * 8L;
                for (Number k : flags.keySet()) {
                    ok &= Values.compare(k, 0L).intValue() >= 0 && Values.compare(k, bits).intValue() < 0;
                }
            }
            if (!ok) {
                throw invalid(at + ".flags");
            }
        }
        // Every declared value needs a default. It must fit the type, lie within min and max, and
        // be one of the choices when choices are given.
        if (!table.containsKey("default")) {
            throw invalid(at + ".default");
        }
        Object def = valueNumber(type, table.get("default"));
        if (def == null
                || (min != null && Values.less(def, min))
                || (max != null && Values.less(max, def))
                || (choices != null && !choices.containsKey(def))) {
            throw invalid(at + ".default");
        }
        return new ValueSpec(name, type, def, min, max, slots[2], unit, display, choices, flags);
    }

    // -- Operations ------------------------------------------------------------

    // A reference to a player value; the ref, or null if the value is no reference.
    private static Object ref(Object value, Cheat.Draft draft, String at, List<String> types)
            throws Problem {
        Matcher matcher = Py.match(Values.PLAYER_VALUE, value);
        if (matcher == null) {
            return null;
        }
        ValueSpec spec = draft.values.get(matcher.group(1));
        // A string that looks like a reference never falls back to a literal. An unknown name, or
        // a type outside `types`, is a problem. A null `types` accepts any declared type.
        if (spec == null || types != null && !types.contains(spec.type())) {
            throw invalid(at);
        }
        return new Model.ValueRef(matcher.group(1));
    }

    // A location: exactly one of module, region or address, with its offsets and pointer path.
    @SuppressWarnings("unchecked")
    private static Model.Location location(Object value, String at, Context context)
            throws Problem {
        if (!(value instanceof Map)) {
            throw invalid(at);
        }
        Map<String, Object> table = (Map<String, Object>) value;
        List<String> keys = new ArrayList<String>();
        for (String key : new String[] { "module", "region", "address" }) {
            if (table.containsKey(key)) {
                keys.add(key);
            }
        }
        // Exactly one of module, region and address must be present. Zero or two or more are
        // reported at the location itself.
        if (keys.size() != 1) {
            throw invalid(at);
        }
        String spaceKey = keys.get(0);
        Model.Location result = new Model.Location();
        result.kind = spaceKey;
        // `path` is read before the kind-specific checks, so it applies to every kind of location.
        // It must be a non-empty list of integers, and negative steps are allowed.
        if (table.containsKey("path")) {
            Object pathObj = table.get("path");
            if (!(pathObj instanceof List) || ((List<?>) pathObj).isEmpty()) {
                throw invalid(at + ".path");
            }
            List<Object> chain = (List<Object>) pathObj;
            long[] path = new long[chain.size()];
            for (int i = 0; i < path.length; ++i) {
                Number step = Values.integer(chain.get(i));
                if (step == null) {
                    throw invalid(at + ".path");
                }
                path[i] = step.longValue();
            }
            result.path = path;
        }
        if (spaceKey.equals("address")) {
            // Absolute addresses are only accepted on platforms that allow them, and then without
            // offsets, a pattern or a section. The address must not be negative.
            if (!context.platform.addresses()) {
                throw invalid(at + ".address");
            }
            for (String other : new String[] { "offset", "offsets", "find", "section" }) {
                if (table.containsKey(other)) {
                    throw invalid(at + "." + other);
                }
            }
            Number addr = Values.integer(table.get("address"));
            if (addr == null || Values.compare(addr, 0L).intValue() < 0) {
                throw invalid(at + ".address");
            }
            result.address = addr.longValue();
            return result;
        }
        Object space = table.get(spaceKey);
        if (!(space instanceof String) || ((String) space).isEmpty()) {
            throw invalid(at + "." + spaceKey);
        }
        if (spaceKey.equals("module")) {
            result.module = (String) space;
        } else {
            result.region = (String) space;
        }
        // A pattern search is only allowed inside a module and excludes per-build `offsets`. Its
        // `offset` may be any integer, negative included, unlike the offsets below.
        if (table.containsKey("find")) {
            if (!spaceKey.equals("module")) {
                throw invalid(at + ".find");
            }
            if (table.containsKey("offsets")) {
                throw invalid(at + ".offsets");
            }
            int[] needle = Values.parsePattern(table.get("find"));
            if (needle == null) {
                throw invalid(at + ".find");
            }
            result.kind = "pattern";
            result.find = needle;
            if (table.containsKey("offset")) {
                if (!Values.isInt(table.get("offset"))) {
                    throw invalid(at + ".offset");
                }
                result.offset = ((Number) table.get("offset")).longValue();
            }
            if (table.containsKey("section")) {
                if (!SECTIONS.contains(table.get("section"))) {
                    throw invalid(at + ".section");
                }
                result.section = (String) table.get("section");
            }
            return result;
        }
        // This is reached only without `find`, so `section` is only meaningful for a pattern
        // search.
        if (table.containsKey("section")) {
            throw invalid(at + ".section");
        }
        // Without `find`, exactly one of `offset` and `offsets` is required. Having both or
        // neither is reported at the location itself.
        if (table.containsKey("offset") == table.containsKey("offsets")) {
            throw invalid(at);
        }
        if (table.containsKey("offset")) {
            Number offset = Values.integer(table.get("offset"));
            if (offset == null || Values.compare(offset, 0L).intValue() < 0) {
                throw invalid(at + ".offset");
            }
            result.offset = offset.longValue();
            return result;
        }
        Object offsetsObj = table.get("offsets");
        if (!(offsetsObj instanceof Map) || ((Map<?, ?>) offsetsObj).isEmpty()) {
            throw invalid(at + ".offsets");
        }
        Map<String, Long> offsets = new LinkedHashMap<String, Long>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) offsetsObj).entrySet()) {
            Number offset = Values.integer(entry.getValue());
            // Each per-build offset must name a build from the `builds` table and must not be
            // negative. The kind becomes module-builds or region-builds.
            if (!context.builds.containsKey(entry.getKey()) || offset == null
                    || Values.compare(offset, 0L).intValue() < 0) {
                throw invalid(at + ".offsets");
            }
            offsets.put((String) entry.getKey(), offset.longValue());
        }
        result.offsets = offsets;
        result.kind = spaceKey + "-builds";
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Model.Patch patch(Map<String, Object> table, Cheat.Draft draft, Context context)
            throws Problem {
        Model.Location at = location(table.get("at"), "patch.at", context);
        byte[] expect = Values.parseBytes(table.get("expect"));
        if (expect == null) {
            throw invalid("patch.expect");
        }
        // Exactly one of `bytes` and `encode` is required. Both cases are reported at patch.bytes.
        if (table.containsKey("bytes") == table.containsKey("encode")) {
            throw invalid("patch.bytes");
        }
        Model.Patch result = new Model.Patch();
        result.at = at;
        result.expect = expect;
        if (table.containsKey("bytes")) {
            byte[] replace = Values.parseBytes(table.get("bytes"));
            if (replace == null) {
                throw invalid("patch.bytes");
            }
            // A replacement of a different length than `expect` is reported at expect.
            if (replace.length != expect.length) {
                throw invalid("patch.expect");
            }
            result.bytes = replace;
        } else {
            // arm64-imm/1: an encoded instruction instead of literal bytes,
            // as long as the expected bytes.
            Object rawEncode = table.get("encode");
            if (!(rawEncode instanceof Map)) {
                throw invalid("patch.encode");
            }
            Map<String, Object> encodeTable = (Map<String, Object>) rawEncode;
            Object insn = encodeTable.get("insn");
            Object widthValue = encodeTable.get("width");
            Object rdValue = encodeTable.get("rd");
            Object value = encodeTable.get("value");
            if (!(insn instanceof String) || !Encode.ARM64_IMM_INSNS.containsKey(insn)) {
                throw invalid("patch.encode.insn");
            }
            if (!Values.isInt(widthValue) || !(Values.same(widthValue, 32L) || Values.same(widthValue, 64L))) {
                throw invalid("patch.encode.width");
            }
            if (!Values.isInt(rdValue) || Values.compare(rdValue, 0L).intValue() < 0
                    || Values.compare(rdValue, 31L).intValue() > 0) {
                throw invalid("patch.encode.rd");
            }
            int width = ((Number) widthValue).intValue();
            int rd = ((Number) rdValue).intValue();
            Object valueRef = ref(value, draft, "patch.encode.value", Values.NUMBER_TYPES);
            // A referenced value is not encoded here. Only a literal must be a number that
            // Encode.arm64Imm accepts for this insn, width and rd.
            if (valueRef == null && (!Values.isNumber(value) || Encode.arm64Imm((String) insn, width, rd, value) == null)) {
                throw invalid("patch.encode.value");
            }
            Model.Encoding encode = new Model.Encoding();
            encode.insn = (String) insn;
            encode.width = width;
            encode.rd = rd;
            encode.value = valueRef != null ? valueRef : value;
            result.encode = encode;
            // The encoding is built before this check, but a length mismatch still throws, so an
            // inconsistent patch is never returned. `expect` must be exactly as long as the insn's
            // byte count.
            if (expect.length != Encode.ARM64_IMM_INSNS.get(insn).intValue()) {
                throw invalid("patch.expect");
            }
        }
        if (table.containsKey("asm")) {
            Object asmObj = table.get("asm");
            // `asm` is only checked for shape. Its strings are kept as given, and an absent
            // `expect` or `bytes` inside it passes.
            boolean ok = asmObj instanceof Map
                    && get((Map<String, Object>) asmObj, "expect", "") instanceof String
                    && get((Map<String, Object>) asmObj, "bytes", "") instanceof String;
            if (!ok) {
                throw invalid("patch.asm");
            }
            result.asm = (Map<String, Object>) asmObj;
        }
        return result;
    }

    private static Model.Write write(Map<String, Object> table, Cheat.Draft draft, Context context)
            throws Problem {
        Model.Location at = location(table.get("at"), "write.at", context);
        Object type = table.get("type");
        if (!Values.WRITE_TYPES.contains(type)) {
            throw invalid("write.type");
        }
        if (!table.containsKey("value")) {
            throw invalid("write.value");
        }
        Object raw = table.get("value");
        Model.Write result = new Model.Write();
        result.at = at;
        result.type = (String) type;
        // A bytes write takes literal bytes only, never a reference. Its optional `expect` must
        // have the same length.
        if (type.equals("bytes")) {
            byte[] bytes = Values.parseBytes(raw);
            if (bytes == null) {
                throw invalid("write.value");
            }
            byte[] guard = table.containsKey("expect") ? Values.parseBytes(table.get("expect")) : null;
            if (table.containsKey("expect") && (guard == null || guard.length != bytes.length)) {
                throw invalid("write.expect");
            }
            result.value = bytes;
            result.expect = guard;
            return result;
        }
        Object valueRef = ref(raw, draft, "write.value", Values.VALUE_TYPES);
        // An integer write may not take a float-typed value.
        if (valueRef != null && Values.isIntType(result.type)
                && Values.isFloatType(draft.values.get(((Model.ValueRef) valueRef).name).type())) {
            throw invalid("write.value");
        }
        Object value = valueRef != null ? valueRef : valueNumber(result.type, raw);
        if (value == null) {
            throw invalid("write.value");
        }
        result.value = value;
        if (table.containsKey("expect")) {
            Object expect = valueNumber(result.type, table.get("expect"));
            if (expect == null) {
                throw invalid("write.expect");
            }
            result.expect = expect;
        }
        return result;
    }

    private static Model.Override override(Map<String, Object> table, Cheat.Draft draft,
                                    Context context)
            throws Problem {
        Model.Location function = location(table.get("function"), "override.function", context);
        Object action = table.get("action");
        if (!ACTIONS.contains(action)) {
            throw invalid("override.action");
        }
        Model.Override result = new Model.Override();
        result.function = function;
        result.action = (String) action;
        if (action.equals("return")) {
            if (!table.containsKey("value")) {
                throw invalid("override.value");
            }
            Object valueRef = ref(table.get("value"), draft, "override.value", WHOLE_VALUE_TYPES);
            // A literal must be an integer between the lowest signed and the highest unsigned
            // 64-bit value. For example, both -1 and 0xFFFFFFFFFFFFFFFF pass. A reference may name
            // an integer or bool value.
            Number value = valueRef == null ? Values.integer(table.get("value")) : null;
            // A literal return value must fit a signed or unsigned 64-bit integer.
            if (valueRef == null && (value == null || !Values.inLongOrU64(Values.big(value)))) {
                throw invalid("override.value");
            }
            result.value = valueRef != null ? valueRef : value;
        } else if (table.containsKey("value")) {
            throw invalid("override.value");
        }
        if (table.containsKey("expect")) {
            result.expect = Values.parseBytes(table.get("expect"));
            if (result.expect == null) {
                throw invalid("override.expect");
            }
        }
        return result;
    }

    private static Model.Read read(Map<String, Object> table, Context context)
                        throws Problem {
        Model.Location at = location(table.get("at"), "read.at", context);
        Object type = table.get("type");
        // Only number types can be read.
        if (!Values.NUMBER_TYPES.contains(type)) {
            throw invalid("read.type");
        }
        Model.Read result = new Model.Read();
        result.at = at;
        result.type = (String) type;
        if (table.containsKey("label")) {
            if (!(table.get("label") instanceof String)) {
                throw invalid("read.label");
            }
            result.label = (String) table.get("label");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Model.Condition condition(Map<String, Object> table, Cheat.Draft draft, Context context)
            throws Problem {
        Model.Location at = location(table.get("at"), "when.at", context);
        Object type = table.get("type");
        if (!Values.NUMBER_TYPES.contains(type)) {
            throw invalid("when.type");
        }
        Object operator = table.get("op");
        if (!OPS.contains(operator)) {
            throw invalid("when.op");
        }
        // The bit operators need an integer type.
        if ((operator.equals("&") || operator.equals("!&")) && !Values.isIntType(type)) {
            throw invalid("when.type");
        }
        Model.Condition result = new Model.Condition();
        result.at = at;
        result.type = (String) type;
        result.op = (String) operator;
        // `changed` compares with the previous content, so it takes no value.
        if (operator.equals("changed")) {
            if (table.containsKey("value")) {
                throw invalid("when.value");
            }
            return result;
        }
        if (!table.containsKey("value")) {
            throw invalid("when.value");
        }
        Object raw = table.get("value");
        if (operator.equals("between")) {
            // An inclusive range of two values.
            if (!(raw instanceof List) || ((List<?>) raw).size() != 2) {
                throw invalid("when.value");
            }
            Object min = valueNumber(result.type, ((List<?>) raw).get(0));
            Object max = valueNumber(result.type, ((List<?>) raw).get(1));
            if (min == null || max == null || Values.less(max, min)) {
                throw invalid("when.value");
            }
            result.value = new Model.Between(min, max);
            return result;
        }
        if (raw instanceof Map) {
            // A location's current content as the comparison partner.
            Map<String, Object> place = (Map<String, Object>) raw;
            Object placeType = place.get("type");
            // `at` is required and parsed before `type`, so a location problem is reported before
            // a type problem.
            if (!place.containsKey("at")) {
                throw invalid("when.value.at");
            }
            Model.Location placeAt = location(place.get("at"), "when.value.at", context);
            if (!Values.NUMBER_TYPES.contains(placeType) || bits(result.op) && !Values.isIntType(placeType)) {
                throw invalid("when.value.type");
            }
            result.value = new Model.Place(placeAt, (String) placeType);
            return result;
        }
        Object value = ref(raw, draft, "when.value",
                bits(result.op) ? WHOLE_VALUE_TYPES : Values.VALUE_TYPES);
        // A non-reference value is coerced to the condition's own type.
        result.value = value != null ? value : valueNumber(result.type, raw);
        if (result.value == null) {
            throw invalid("when.value");
        }
        return result;
    }

    private static boolean bits(String operator) {
        return operator.equals("&") || operator.equals("!&");
    }

    private static Model.Raw raw(Map<String, Object> table, Context context)
            throws Problem {
        Object syntax = table.get("syntax");
        Object build = table.get("build");
        Object code = table.get("code");
        if (!(syntax instanceof String) || ((String) syntax).isEmpty()) {
            throw invalid("raw.syntax");
        }
        // `build` must be a key of the file's `builds` table.
        if (!(build instanceof String) || !context.builds.containsKey(build)) {
            throw invalid("raw.build");
        }
        if (!(code instanceof String) || Py.strip((String) code).isEmpty()) {
            throw invalid("raw.code");
        }
        if (syntax.equals("atmosphere")) {
            for (String word : Py.splitSpace((String) code)) {
                // For atmosphere code, each whitespace-separated word must be exactly 8 hex
                // digits. Counting code points makes a surrogate pair count once, and isHex still
                // rejects it.
                if (word.codePointCount(0, word.length()) != 8 || !isHex(word)) {
                    throw invalid("raw.code");
                }
            }
        }
        return new Model.Raw((String) syntax, (String) build, (String) code);
    }

    private static boolean isHex(String word) {
        for (int i = 0; i < word.length(); ++i) {
            if ("0123456789abcdefABCDEF".indexOf(word.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    // --- cheat table ---

    private static Cheat checkCheat(int index, Map<String, Object> table, Context context) {
        Cheat.Draft draft = new Cheat.Draft();
        draft.index = index;
        // The id was already checked in buildFile's first pass, so this cast always gets a valid
        // id string.
        draft.id = (String) table.get("id");
        draft.table = table;
        try {
            // The key check runs before fillCheat, so an unknown or unlisted extension key is
            // reported even when a value in the same cheat is also wrong. This is also why
            // fillCheat can only reach `encode` and [[raw]] when their extension is listed.
            checkKeys(table, CHEAT_TREE, Collections.<String>emptyList(), context);
            fillCheat(draft, table, context);
        } catch (Problem problem) {
            // A problem never stops the file. The cheat is still built and kept, with this reason.
            draft.problem = problem.reason;
        }
        return new Cheat(draft);
    }

    /**
     * The shape of a cheat table for the key check: the scalar keys,
     * the {@code values} map of value declarations and the operation
     * arrays with the keys of their tables.
     */
    private static final Node CHEAT_TREE;

    /** A scalar value: no keys below it are checked. */
    private static final Node VALUE = new Node(Node.VALUE, null, null);
    /** The keys of a location table. */
    private static final Node LOC = Node.values("module", "offset", "offsets",
            "find", "section", "region", "address", "path");
    static {
        Node valueSpecTree = Node.mapOf(Node.values("type", "min", "max",
                "step", "default", "unit", "display", "choices", "flags"));
        Node body = Node.values("id", "name", "about", "group", "tags", "default",
                "master", "run", "duration", "hold", "toggle", "press",
                "requires", "excludes", "radio", "match", "trigger", "interval")
                .with("values", valueSpecTree,
                        "patch", Node.arrayOf(Node.table(
                                "at", LOC, "expect", VALUE, "bytes", VALUE,
                                "asm", Node.values("expect", "bytes"),
                                "encode", Node.values("insn", "width", "rd", "value"))),
                        "write", Node.arrayOf(Node.table(
                                "at", LOC, "type", VALUE, "value", VALUE, "expect", VALUE)),
                        "override", Node.arrayOf(Node.table(
                                "function", LOC, "action", VALUE, "value", VALUE, "expect", VALUE)),
                        "read", Node.arrayOf(Node.table(
                                "at", LOC, "type", VALUE, "label", VALUE)),
                        "when", Node.arrayOf(Node.table(
                                "at", LOC, "type", VALUE, "op", VALUE, "value", Node.table(
                                        "at", LOC, "type", VALUE))),
                        "raw", Node.arrayOf(Node.values("syntax", "build", "code")));
        CHEAT_TREE = body;
    }

    /**
     * The extension a cheat key path belongs to, or null for a core key:
     * {@code raw} belongs to raw/1, {@code patch.encode} to arm64-imm/1.
     */
    private static String extension(List<String> path) {
        // The match is on the exact path, so only a top-level `raw` array and `encode` inside a
        // patch item belong to an extension.
        if (path.equals(Collections.singletonList("raw"))) return "raw/1";
        if (path.equals(Arrays.asList("patch", "encode"))) return "arm64-imm/1";
        return null;
    }

    /**
     * The key check of a cheat table: every key must be in the shape,
     * and a key belonging to an extension needs that extension listed.
     * The first key that fails is reported as {@code unknown-key}, or as
     * {@code extension-missing} when the file lists an extension this
     * reader does not know. Keys are walked in document order.
     */
    @SuppressWarnings("unchecked")
    private static void checkKeys(Map<String, Object> table, Node shape,
            List<String> path, Context context)
            throws Problem {
        // Array items reuse the array's key in the path, so an `encode` in any [[patch]] item
        // yields the path patch.encode, which extension() recognises.
        for (Map.Entry<String, Object> entry : table.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            List<String> here = new ArrayList<String>(path);
            here.add(key);
            String extension = extension(here);
            // When the file lists any extension this reader does not know, every failing key is
            // reported as extension-missing with the first such name instead of unknown-key,
            // because the key may belong to that extension.
            if (!shape.children.containsKey(key)
                    || (extension != null && !context.listed.contains(extension))) {
                if (!context.unknownListed.isEmpty()) {
                    throw new Problem("extension-missing:" + context.unknownListed.get(0));
                }
                throw new Problem("unknown-key:" + String.join(".", here));
            }
            Node node = shape.children.get(key);
            // A value of the wrong kind, such as a string where a table is expected, is not
            // descended here. The key check only reports unknown keys; fillCheat reports the wrong
            // kind afterwards.
            if (node.kind == Node.TABLE) {
                if (value instanceof Map) {
                    checkKeys((Map<String, Object>) value, node, here, context);
                }
            } else if (node.kind == Node.ARRAY) {
                if (value instanceof List) {
                    for (Object item : (List<Object>) value) {
                        if (item instanceof Map) {
                            checkKeys((Map<String, Object>) item, node.element, here, context);
                        }
                    }
                }
            } else if (node.kind == Node.MAP) {
                if (value instanceof Map) {
                    for (Map.Entry<String, Object> item : ((Map<String, Object>) value).entrySet()) {
                        if (item.getValue() instanceof Map) {
                            // The entry's own name joins the path, so a bad key inside a value
                            // declaration reads like values.speed.x.
                            List<String> nested = new ArrayList<String>(here);
                            nested.add(item.getKey());
                            checkKeys((Map<String, Object>) item.getValue(), node.element, nested, context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks one cheat table and fills the draft: its settings, its
     * value declarations and its operations, then whether the run mode
     * fits the operations.
     */
    @SuppressWarnings("unchecked")
    private static void fillCheat(Cheat.Draft draft, Map<String, Object> table, Context context)
            throws Problem {
        Platform platform = context.platform;
        draft.name = string(table, "name", true);
        draft.about = string(table, "about", false);
        if (table.containsKey("group")) {
            Object group = table.get("group");
            if (!(group instanceof String)
                    || ((String) group).isEmpty()
                    || Py.split((String) group, '/').contains("")) {
                throw invalid("group");
            }
            draft.group = (String) group;
        }
        if (table.containsKey("tags")) {
            draft.tags = stringList(table.get("tags"), "tags");
        }
        draft.defaultOn = bool(table, "default", false);
        draft.master = bool(table, "master", false);
        Object run = get(table, "run", "on");
        if (!RUNS.contains(run)) {
            throw invalid("run");
        }
        draft.run = (String) run;
        // `duration` is required exactly when run is timed. It is also rejected on any other run.
        // It must be a positive, finite number.
        if (table.containsKey("duration") || draft.run.equals("timed")) {
            Object duration = table.get("duration");
            if (!draft.run.equals("timed") || !Values.isNumber(duration) || !finite(duration) || Values.lessOrEqual(duration, 0L)) {
                throw invalid("duration");
            }
            draft.duration = (Number) duration;
        }
        if (table.containsKey("hold")) {
            draft.hold = buttons(table.get("hold"), "hold", platform);
        }
        if (table.containsKey("toggle")) {
            draft.toggle = buttons(table.get("toggle"), "toggle", platform);
        }
        if (table.containsKey("press")) {
            draft.press = buttons(table.get("press"), "press", platform);
        }
        // `press` is required for an action run and forbidden on every other run.
        if (draft.run.equals("action") != (draft.press != null)) {
            throw invalid("press");
        }
        if (table.containsKey("requires")) {
            draft.requires = others(table.get("requires"), "requires", draft, context);
        }
        if (table.containsKey("excludes")) {
            draft.excludes = others(table.get("excludes"), "excludes", draft, context);
        }
        if (table.containsKey("radio")) {
            Object group = table.get("radio");
            if (!(group instanceof String) || ((String) group).isEmpty()) {
                throw invalid("radio");
            }
            draft.radio = (String) group;
        }
        Object match = get(table, "match", "all");
        if (!("all".equals(match) || "any".equals(match))) {
            throw invalid("match");
        }
        draft.match = (String) match;
        Object trigger = get(table, "trigger", "while");
        if (!("while".equals(trigger) || "enter".equals(trigger))) {
            throw invalid("trigger");
        }
        draft.trigger = (String) trigger;
        // interval defaults to 1 and must be an integer of at least 1.
        Object interval = get(table, "interval", 1L);
        if (!Values.isInt(interval) || Values.less(interval, 1L)) {
            throw invalid("interval");
        }
        draft.interval = ((Number) interval).longValue();
        if (table.containsKey("values")) {
            Object value = table.get("values");
            if (!(value instanceof Map)) {
                throw invalid("values");
            }
            for (Map.Entry<String, ?> entry : ((Map<String, ?>) value).entrySet()) {
                draft.values.put((String) entry.getKey(), valueSpec(entry.getKey(), entry.getValue(), context));
            }
        }
        // Operations are collected in the table's key order, and each array in item order. The
        // `values` declarations are read above, before this loop, because a reference in an
        // operation looks its value up in draft.values.
        List<Model.Op> ops = new ArrayList<Model.Op>();
        for (Map.Entry<String, Object> operation : table.entrySet()) {
            String kind = operation.getKey();
            if (!OP_KEYS.contains(kind)) {
                continue;
            }
            Object array = operation.getValue();
            if (!(array instanceof List)
                    || !allMaps((List<?>) array)
                    || ((List<?>) array).isEmpty()) {
                throw invalid(kind);
            }
            for (Object item : (List<Object>) array) {
                Map<String, Object> body = (Map<String, Object>) item;
                Model.Op step;
                switch (kind) {
                case "patch":
                    step = patch(body, draft, context);
                    break;
                case "write":
                    step = write(body, draft, context);
                    break;
                case "override":
                    step = override(body, draft, context);
                    break;
                case "read":
                    step = read(body, context);
                    break;
                case "when":
                    step = condition(body, draft, context);
                    break;
                default:
                    // `[[raw]]` entries are kept apart from the operations.
                    draft.raw.add(raw(body, context));
                    continue;
                }
                ops.add(step);
            }
        }
        draft.ops = ops;
        boolean hasRead = false;
        boolean hasWrite = false;
        boolean hasOverride = false;
        boolean hasAction = false;
        for (Model.Op op : ops) {
            hasRead |= op instanceof Model.Read;
            // Patch, write and override all count as writing. Patch and override count for
            // hasOverride.
            hasWrite |= op instanceof Model.Patch || op instanceof Model.Write || op instanceof Model.Override;
            hasOverride |= op instanceof Model.Patch || op instanceof Model.Override;
            hasAction |= !(op instanceof Model.Condition);
        }
        // A monitor only reads: it needs a read and no write, patch or override. Every other run
        // forbids reads, and a once run also forbids patch and override.
        if (draft.run.equals("monitor")) {
            if (hasWrite || !hasRead) {
                throw invalid("run");
            }
        } else {
            if (draft.run.equals("once") && hasOverride) {
                throw invalid("run");
            }
            if (hasRead) {
                throw invalid("read");
            }
        }
        // A cheat needs at least one operation other than a condition, or raw code.
        if (!hasAction && draft.raw.isEmpty()) {
            throw invalid("");
        }
    }

    private static String string(Map<String, Object> table, String key, boolean required)
            throws Problem {
        if (!table.containsKey(key)) {
            if (required) throw invalid(key);
            return null;
        }
        if (!(table.get(key) instanceof String)) {
            throw invalid(key);
        }
        return (String) table.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<String> stringList(Object value, String at) throws Problem {
        if (!(value instanceof List)) {
            throw invalid(at);
        }
        List<String> out = new ArrayList<String>();
        for (Object s : (List<Object>) value) {
            if (!(s instanceof String)) {
                throw invalid(at);
            }
            out.add((String) s);
        }
        return out;
    }

    // Ids of other cheats of the file, for requires and excludes.
    @SuppressWarnings("unchecked")
    private static List<String> others(Object value, String at, Cheat.Draft draft, Context context)
            throws Problem {
        if (!(value instanceof List)) {
            throw invalid(at);
        }
        List<String> out = new ArrayList<String>();
        for (Object id : (List<Object>) value) {
            // Each entry must name a cheat of this file other than the cheat itself.
            if (!(id instanceof String) || !context.ids.contains(id) || id.equals(draft.id)) {
                throw invalid(at);
            }
            out.add((String) id);
        }
        return out;
    }

    private static boolean bool(Map<String, Object> table, String key, boolean def)
            throws Problem {
        if (!table.containsKey(key)) {
            return def;
        }
        if (!(table.get(key) instanceof Boolean)) {
            throw invalid(key);
        }
        return (Boolean) table.get(key);
    }

    // A non-empty '+'-joined set of distinct button names valid on the platform.
    private static String buttons(Object value, String at, Platform platform)
            throws Problem {
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw invalid(at);
        }
        List<String> names = Py.split((String) value, '+');
        for (String name : names) {
            if (!platform.isValidButton(name)) {
                throw invalid(at);
            }
        }
        // A repeated button, as in A+B+A, is rejected.
        Set<String> unique = new HashSet<String>(names);
        if (unique.size() != names.size()) {
            throw invalid(at);
        }
        return (String) value;
    }

    /** What the cheat checks need to know about the whole file. */
    private static final class Context {
        final Platform platform;
        final Map<String, Build> builds;
        final Map<String, Map<Number, String>> choices;
        final Set<String> ids;
        /** The file's extension listing, required + optional. */
        final List<String> listed;
        /** Listed extensions this reader does not know. */
        final List<String> unknownListed;

        Context(Platform platform, Map<String, Build> builds,
                Map<String, Map<Number, String>> choices, Set<String> ids, List<String> listed) {
            this.platform = platform;
            this.builds = builds;
            this.choices = choices;
            this.ids = ids;
            this.listed = listed;
            // This keeps the listing order, so the first unknown extension is the one reported.
            List<String> unknown = new ArrayList<String>();
            for (String name : listed) {
                if (!Schema.KNOWN_EXTENSIONS.contains(name)) {
                    unknown.add(name);
                }
            }
            this.unknownListed = unknown;
        }
    }

    /**
     * A node of the shape the key check descends: a table with its
     * child keys, an array or map whose items share one element shape,
     * or a scalar value whose contents are never checked.
     */
    private static final class Node {
        static final int VALUE = 0;
        static final int TABLE = 1;
        static final int ARRAY = 2;
        /** One shape applied to every value of a table. */
        static final int MAP = 3;

        final int kind;
        final Map<String, Node> children;
        final Node element;

        private Node(int kind, Map<String, Node> children, Node element) {
            this.kind = kind;
            this.children = children;
            this.element = element;
        }

        static Node table(Object... pairs) {
            Map<String, Node> children = new LinkedHashMap<String, Node>();
            // The arguments alternate a key and its node, so an odd count would fail on the
            // missing node.
            for (int i = 0; i < pairs.length; i += 2) {
                children.put((String) pairs[i], (Node) pairs[i + 1]);
            }
            return new Node(TABLE, children, null);
        }

        static Node values(String... keys) {
            Object[] pairs = new Object[keys.length * 2];
            for (int i = 0; i < keys.length; i++) {
                pairs[i * 2] = keys[i];
                pairs[i * 2 + 1] = new Node(VALUE, null, null);
            }
            return table(pairs);
        }

        static Node arrayOf(Node element) {
            return new Node(ARRAY, null, element);
        }

        static Node mapOf(Node element) {
            return new Node(MAP, null, element);
        }

        /**
         * This returns a new table node. The receiver's children are copied, not changed, and the
         * given pairs replace children of the same key.
         */
        Node with(Object... pairs) {
            Map<String, Node> merged = new LinkedHashMap<String, Node>(children);
            merged.putAll(table(pairs).children);
            return new Node(TABLE, merged, null);
        }
    }
}
