/*
 * Parses a tab-separated profile table into Profile objects, one per line whose first field is a
 * 16-digit upper-case hex title id, and caches the list on the first call to all(). Each profile
 * keeps most columns as raw delimited strings and decodes them on demand in query methods that
 * return labels, chosen values or lists of KEY=value environment lines. The resolution column has
 * three shapes with separate method families: "window", "scale:" rows chosen through scalePick,
 * and colon-separated "render:" fields that drive output size, percentage and pool selection.
 * Options and option groups are parsed once per profile and then resolved against a
 * caller-supplied isOn predicate into env lines. Every static lookup by title id goes through
 * all(), so whichever is called first triggers the parse.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** One game's profile, parsed from a tab-separated line of the build's profile table. */
final class Profile {

    /**
     * Fallback used by renderSetting when a stored percentage is not in RENDER_PCTS; 50 is itself
     * one of the listed values.
     */
    static final int RENDER_PCT_DEFAULT = 50;
    /** Mask keeping the low 56 bits of a title id. */
    static final long TITLE_NUMBER = 0xFFFFFFFFFFFFFFL;

    /**
     * Null until all() fills it; all() is synchronized on the class, so the table is parsed once
     * even with concurrent first calls.
     */
    private static List<Profile> all;

    /**
     * Indexed by the mode numbers 0 and 1 that modeOf returns and modeLabel accepts.
     */
    static final String[] MODE_NAMES = {"Docked", "Handheld"};
    /**
     * Ordered by descending height; renderOutputs walks them in this order, so its result lists
     * larger outputs first.
     */
    static final String[] SIZES = {
        "2560x1440", "1920x1080", "1280x720", "960x540", "848x480"
    };
    /**
     * Parallel to the labels array passed to renderPctLabel, so labels[i] must describe
     * RENDER_PCTS[i]; renderSize special-cases 100, 67, 50 and 33.
     */
    static final int[] RENDER_PCTS = {100, 67, 59, 50, 33};

    /**
     * These flags are set in parse and are true only when their column holds exactly "1"; a
     * missing column leaves them false.
     */
    boolean aspectUntested;
    boolean cheats;
    boolean decoupled;
    boolean dlss;
    boolean drs;
    boolean elapsedFrameStep;
    /**
     * Clamped to zero or more by parse, with 0 for an empty or unparseable column;
     * optInPresentRate requires it to be 0.
     */
    int fpsLimit;
    int fpsTarget;
    boolean linkPlay;
    boolean ownedByDefault;
    boolean presentOnly;
    boolean steps;
    boolean thermalCap;
    boolean timeOfDay;
    boolean vegetationDetail;
    /**
     * String columns default to "" so the decoders can test isEmpty or split without null checks.
     */
    String delta = "";
    String stamp = "";
    String resolution = "";   // "scale:...", "window", or "render:..." (empty = none)
    /**
     * Kept as "submission" when column 11 is missing or empty.
     */
    String gpuTs = "submission";
    /**
     * renderSetting falls back to this output when the requested one is not offered.
     */
    String window = "";
    List<Option> options = Collections.emptyList();
    List<OptionGroup> optionGroups = Collections.emptyList();
    String scenes = "";
    String presets = "";
    /**
     * ';'-separated entries, each starting with a key followed by ','; fpsLockerPlanMatches tests
     * those prefixes.
     */
    String fpsLockerPlan = "";
    /**
     * Comma-separated refresh rates decoded by fpsModeCaps; empty means no mode selection.
     */
    String fpsModes = "";
    String fpsPlan120 = "";
    String fpsLocker = "";
    /**
     * parse sets it to 30 only when column 34 is exactly "30"; otherwise it stays 20.
     */
    int fpsLimitMin = 20;
    /**
     * parse keeps only 90 or 120 here; any other value, a missing column or a bad number gives 60.
     */
    int fpsLimitMax = 60;
    /**
     * ';'-separated "deviceKey|rate" entries that threadTuningMatches compares exactly.
     */
    private String threadTuning = "";
    String fpsRates = "";
    String recommend = "";
    String skipLayers = "";
    String presetFrom = "";
    String localPlay = "";
    String cameraAspects = "";
    String variants = "";     // "label=value,label=value"
    /**
     * ';'-separated entries whose key is followed by ','; read by aspectPlanMatches.
     */
    String aspectPlan = "";
    String romfsChecks = "";
    /**
     * Columns 5 and 6, or "" when the line is shorter.
     */
    final String reqs;
    final String status;
    final String titleId;
    final String name;
    final int shaderTotal;
    final String shaderInputs;
    final String builds;       // "N key=hash ... @name;..." one entry per build

    /**
     * Takes only the leading columns; parse assigns the remaining mutable fields right after
     * construction.
     */
    Profile(String titleId, String name, int shaderTotal, String shaderInputs, String builds,
            String reqs, String status) {
        this.reqs = reqs;
        this.status = status;
        this.titleId = titleId;
        this.name = name;
        this.shaderTotal = shaderTotal;
        this.shaderInputs = shaderInputs;
        this.builds = builds;
    }

    /**
     * True only for a present-only profile with no FPS limit that is not decoupled; for example
     * presentOnly with fpsLimit 30 gives false.
     */
    boolean optInPresentRate() {
        return presentOnly && fpsLimit == 0 && !decoupled;
    }

    /**
     * The selectable FPS modes: -2 (automatic) first, then the listed rates in reverse
     * order, with 60 written as 0.
     */
    int[] fpsModeCaps() {
        // With no modes there are no caps, not even the automatic -2; a non-numeric entry makes
        // Integer.parseInt throw to the caller.
        if (fpsModes.isEmpty()) return new int[0];
        String[] parts = fpsModes.split(",");
        int[] caps = new int[parts.length + 1];
        caps[0] = -2;
        for (int i = 0; i < parts.length; i++) {
            // Reads the list from the end; for example "30,60,120" yields {-2, 120, 0, 30}.
            int hz = Integer.parseInt(parts[parts.length - 1 - i]);
            caps[i + 1] = hz == 60 ? 0 : hz;
        }
        return caps;
    }

    /**
     * Normalizes 60 and -1 to 0, then keeps the value only if it is one of fpsModeCaps; anything
     * else falls back to 0. With modes "30,60" the caps are {-2, 0, 30}, so fpsMode(45) is 0 and
     * fpsMode(-2) is -2; without modes any value passes after normalizing.
     */
    int fpsMode(int fps) {
        if (fps == 60 || fps == -1)
            fps = 0;
        if (fpsModes.isEmpty())
            return fps;
        for (int cap : fpsModeCaps())
            if (cap == fps)
                return fps;
        return 0;
    }

    /**
     * Any camera aspect list makes the title fillable; otherwise a plan must exist and match, and
     * aspectPlanMatches treats a null title as a match.
     */
    boolean fillable(String title) {
        if (!cameraAspects.isEmpty()) return true;
        return !aspectPlan.isEmpty() && aspectPlanMatches(title);
    }

    /** True when no aspect plan applies or one of its entries starts with the key. */
    boolean aspectPlanMatches(String selectedFps) {
        if (aspectPlan.isEmpty() || selectedFps == null) return true;
        for (String part : aspectPlan.split(";")) {
            // The appended comma keeps keys from matching by prefix: with "60,a;30,b", key "60"
            // matches but "6" does not.
            if (part.startsWith(selectedFps + ",")) return true;
        }
        return false;
    }

    boolean threadTuningMatches(String deviceKey, String fpsRate) {
        // Unlike the plan matchers, a missing rate or an empty tuning list gives false, and
        // entries must equal "deviceKey|fpsRate" in full; with "a|60;b|30", ("b", "30") matches
        // and ("b", "60") does not.
        if (fpsRate == null || threadTuning.isEmpty()) return false;
        String match = deviceKey + "|" + fpsRate;
        for (String part : threadTuning.split(";"))
            if (part.equals(match)) return true;
        return false;
    }

    boolean fpsLockerPlanMatches(String target) {
        // Same prefix rule as aspectPlanMatches: an empty plan or a null target counts as a match,
        // otherwise some entry must start with the target and a comma.
        if (fpsLockerPlan.isEmpty() || target == null) return true;
        for (String part : fpsLockerPlan.split(";"))
            if (part.startsWith(target + ",")) return true;
        return false;
    }

    /** Crossing the automatic mode, or 120 Hz when a 120 Hz plan exists, needs a restart. */
    boolean fpsRestart(int current, int selected) {
        boolean currentAuto = current == -2;
        boolean targetAuto = selected == -2;
        // Values are in fpsMode terms, where 0 is 60 Hz; 0 to -2 always needs a restart, while 120
        // to 0 needs one only when fpsPlan120 is set.
        return (currentAuto != targetAuto)
                || (!fpsPlan120.isEmpty() && (current == 120) != (selected == 120));
    }

    boolean usesFpsModeTarget() {
        // True whenever a 120 Hz plan exists; otherwise only when modes are listed and neither
        // locker field is set.
        return !fpsPlan120.isEmpty() || (!fpsModes.isEmpty()
                && fpsLocker.isEmpty() && fpsLockerPlan.isEmpty());
    }

    /** Renderer target for a selected rate: 0 for 120 Hz, else 30 or 60. */
    int fpsModeTarget(int selected) {
        int shown = fpsMode(selected);
        // The rate is normalized first, so an unlisted rate such as 45 with modes "30,60" becomes
        // 0 and gives 60, and the automatic -2 also gives 60.
        return shown == 120 ? 0 : (shown == 30 ? 30 : 60);
    }

    List<String> fpsModeEnv(int rate) {
        List<String> env = new ArrayList<String>();
        // fpsMode runs before comparing, so a rate not among the listed modes is treated as 60 Hz.
        boolean two20 = fpsMode(rate) == 120;
        int cap = two20 ? 120 : (fpsMode(rate) == 30 ? 30 : 60);
        // Every call returns the same eight variables; only a 120 Hz mode carries the plan and
        // locker strings and interval 1, and other modes get empty values and 0. Rate 30 with 30
        // listed gives target 30, limit 30 and present and vsync rates of 60.
        env.add("DM_FPSLOCKER_PLAN=" + (two20 ? fpsPlan120 : ""));
        env.add("DM_FPSLOCKER=" + (two20 ? fpsLocker : ""));
        env.add("DM_FPSLOCKER_INTERVAL=" + (two20 ? 1 : 0));
        env.add("DM_FPS_TARGET=" + fpsModeTarget(rate));
        env.add("DM_FPS_LIMIT=" + cap);
        env.add("DM_PRESENT_INTERVAL=game");
        env.add("DM_PRESENT_HZ=" + (two20 ? 120 : 60));
        env.add("DM_VSYNC_HZ=" + (two20 ? 120 : 60));
        return env;
    }

    /** The variant label whose value is {@code value}, or null. */
    String aspectVariant(String value) {
        // The first pair whose value matches wins; pairs without '=' or with an empty label are
        // skipped, and an empty variants string yields null.
        for (String pair : variants.split(",")) {
            int equal = pair.indexOf('=');
            if (equal > 0 && pair.substring(equal + 1).equals(value))
                return pair.substring(0, equal);
        }
        return null;
    }

    /** The variant label for a "&lt;fps&gt;fps" value, or null. */
    String fpsVariant(int fps) {
        for (String pair : variants.split(",")) {
            int equal = pair.indexOf('=');
            // For example "smooth=60fps" makes fpsVariant(60) return "smooth"; values are compared
            // as text, so "060fps" does not match 60.
            if (equal > 0 && pair.substring(equal + 1).equals(fps + "fps"))
                return pair.substring(0, equal);
        }
        return null;
    }

    boolean hasFpsVariant() {
        for (String pair : variants.split(","))
            if (pair.matches("[^=]+=[0-9]+fps"))
                return true;
        return false;
    }

    boolean hasResolution() {
        // "render:" profiles do not count here; they use the render family of methods.
        return resolution.equals("window") || resolution.startsWith("scale:");
    }

    List<String> resolutionEnv(String tier) {
        List<String> env = new ArrayList<>();
        // A window profile passes the tier through as the window size, with no scale lines.
        if (resolution.equals("window")) {
            env.add("DM_WINDOW_SIZE=" + tier);
            return env;
        }
        // For "render:" or empty resolutions both scaleRow and gateSize return null, so the list
        // comes back empty.
        int[] row = scaleRow(tier);
        if (row != null) {
            env.add("DM_GRAPHICS_SCALE=" + row[0]);
            env.add("DM_OPMODE=" + row[1]);
        }
        // The graphics size is added only when gateSize finds a larger row with the same scale
        // suffix.
        int[] gate = gateSize(scalePick(tier));
        if (gate != null)
            env.add("DM_GRAPHICS_SIZE=" + gate[0] + "x" + gate[1]);
        return env;
    }

    /** Groups as "name|label|description" records separated by ';'. */
    static List<OptionGroup> parseOptionGroups(String field) {
        if (field == null || field.trim().isEmpty())
            return Collections.emptyList();

        List<OptionGroup> groups = new ArrayList<>();
        for (String line : field.split(";")) {
            // The -1 limit keeps trailing empty fields, so "name|label|" still counts as three
            // fields with an empty description.
            String[] fields = line.trim().split("\\|", -1);
            // Records with fewer than three fields or a blank name are dropped silently; fields
            // past the third are ignored.
            if (fields.length < 3 || fields[0].trim().isEmpty())
                continue;
            groups.add(new OptionGroup(fields[0].trim(), fields[1].trim(),
                    fields[2].trim()));
        }
        return Collections.unmodifiableList(groups);
    }

    /** Options of a group, in list order. Null or empty ids match nothing. */
    static List<Option> groupMembers(List<Option> options, String group) {
        List<Option> members = new ArrayList<>();
        // Always returns a new list, empty for missing input, so callers can test isEmpty without
        // a null check.
        if (options == null || group == null || group.isEmpty())
            return members;
        for (Option option : options)
            if (group.equals(option.group))
                members.add(option);
        return members;
    }

    /** A group's effective selection: the first member that is on. */
    static Option groupChoice(List<Option> options, String group, Predicate<String> isOn) {
        for (Option option : groupMembers(options, group))
            if (isOn.test(option.env))
                return option;
        return null;
    }

    /** Groups that have at least one option. */
    List<OptionGroup> shownGroups() {
        List<OptionGroup> shown = new ArrayList<>();
        for (OptionGroup group : optionGroups)
            if (!groupMembers(options, group.name).isEmpty())
                shown.add(group);
        return shown;
    }

    /**
     * Options as "env|label|description[|live|implies|needs|patches|group=name]" records
     * separated by ';'.
     */
    static List<Option> parseOptions(String field) {
        if (field == null || field.trim().isEmpty())
            return Collections.emptyList();

        List<Option> options = new ArrayList<>();
        for (String line : field.split(";")) {
            String spec = line.trim();
            if (spec.isEmpty())
                continue;

            String[] f = spec.split("\\|", -1);
            if (f.length < 3 || f[0].trim().isEmpty())
                continue;

            // Only a fourth field equal to "live", in any case, marks the option live; "restart"
            // or anything else leaves it off.
            boolean live = f.length > 3 && "live".equalsIgnoreCase(f[3].trim());
            String implies = f.length > 4 ? f[4].trim() : "";
            String needs = f.length > 5 ? f[5].trim() : "";
            String patches = f.length > 6 ? f[6].trim() : "";
            String group = "";
            // Any field from the eighth on that starts with "group=" sets the group, and the last
            // one wins; other trailing fields are ignored.
            for (int i = 7; i < f.length; i++) {
                String suffix = f[i].trim();
                if (suffix.startsWith("group="))
                    group = suffix.substring("group=".length()).trim();
            }
            // For example "X|Label|Text|live|Y||p1~p2|group=g" gives a live option X implying Y,
            // with no needs, patches "p1~p2" and group g.
            options.add(new Option(f[0].trim(), f[1].trim(), f[2].trim(), live,
                    implies, needs, patches, group));
        }
        return Collections.unmodifiableList(options);
    }

    /** Another option that is on and implies {@code option}, or null. */
    static Option findImpliedBy(List<Option> options, Option option, Predicate<String> isOn) {
        if (options == null || option == null)
            return null;
        for (Option controller : options)
            if (controller != option && controller.hasImplies()
                    && controller.implies.equals(option.env)
                    && isOn.test(controller.env))
                return controller;
        return null;
    }

    /**
     * Env lines of every active option: on or implied by an option that is on, or for
     * grouped options the group's choice. Their patches are joined into DM_OPTION_PATCHES.
     */
    static List<String> buildOptionsEnv(List<Option> options, Predicate<String> isOn) {
        List<String> env = new ArrayList<>();
        if (options == null || options.isEmpty())
            return env;

        List<String> patches = new ArrayList<>();
        for (Option o : options) {
            // isOn is tested with the env name, not with the env line.
            boolean on = isOn.test(o.env);
            boolean active = on;
            if (!active) {
                active = findImpliedBy(options, o, isOn) != null;
            }
            // For grouped options the group choice replaces the on or implied result, so an option
            // that is on but not the first one on in its group is dropped, and implication alone
            // never activates a grouped option.
            if (!o.group.isEmpty()) {
                active = groupChoice(options, o.group, isOn) == o;
            }
            if (!active)
                continue;
            env.add(o.envLine());
            if (!o.patches.isEmpty())
                patches.add(o.patches.replace('~', ';'));
        }
        if (!patches.isEmpty())
            env.add("DM_OPTION_PATCHES=" + String.join(";", patches));
        return env;
    }

    List<String> optionsEnv(Predicate<String> isOn) {
        return buildOptionsEnv(options, isOn);
    }

    /** Whether main.fixups.tsv in the directory has a "# marker" line whose third field is 1. */
    static boolean hasFixupMarker(File romfs, String markerPath) {
        if (romfs == null || !romfs.isDirectory()
                || markerPath == null || markerPath.trim().isEmpty())
            return false;

        File fixups = new File(romfs, "main.fixups.tsv");
        if (!fixups.isFile())
            return false;

        // The prefix test is only a quick filter; the field comparison below decides.
        String wanted = "# " + markerPath.trim();
        try (BufferedReader reader = Files.newBufferedReader(
                fixups.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(wanted))
                    continue;
                // Splits on runs of whitespace, so "# a/b 1" gives fields "#", "a/b", "1" and
                // matches marker "a/b", while "# a/bc 1" passes the prefix test but fails the
                // exact compare.
                String[] fields = line.split("\\s+");
                if (fields.length >= 3 && fields[1].equals(markerPath.trim())
                        && "1".equals(fields[2]))
                    return true;
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    boolean resolutionLive() {
        // Only "scale:" profiles can apply a size while running; "window" and "render:" profiles
        // give false.
        return resolution.startsWith("scale:");
    }

    /**
     * {scale, opmode, gate width, gate height} for a tier, {-1, -1, 0, 0} without a scale
     * row, or null when the resolution is not live.
     */
    int[] resolutionLive(String autoProposed) {
        if (!resolutionLive())
            return null;
        int[] row = scaleRow(autoProposed);
        int[] gate = gateSize(scalePick(autoProposed));
        // Without a larger row sharing the scale suffix the gate size stays {0, 0}, which tells
        // the caller not to apply one.
        return row == null ? new int[] { -1, -1, 0, 0 }
                : new int[] { row[0], row[1], gate != null ? gate[0] : 0,
                        gate != null ? gate[1] : 0 };
    }

    /**
     * The picked row's size when another row with the same scale value is larger in both
     * dimensions, else null.
     */
    private int[] gateSize(String tier) {
        // The tier argument here is a picked row such as "1280x720=1/console", not a plain size.
        if (tier == null || !resolution.startsWith("scale:"))
            return null;
        int equal = tier.indexOf('=');
        int[] picked = size(tier.substring(0, equal));
        if (picked == null)
            return null;
        // The suffix from '=' on includes the mode, so only rows with the same scale value and the
        // same mode compete; with "scale:1920x1080=1/console,1280x720=1/console", picking 1280x720
        // returns {1280, 720}.
        String rest = tier.substring(equal);
        // substring(6) drops the six characters of "scale:".
        for (String pair : resolution.substring(6).split(",")) {
            int peq = pair.indexOf('=');
            if (peq <= 0 || pair.equals(tier) || !pair.substring(peq).equals(rest))
                continue;
            int[] candidate = size(pair.substring(0, peq));
            if (candidate != null && candidate[0] > picked[0] && candidate[1] > picked[1])
                return picked;
        }
        return null;
    }

    /** {scale value, opmode} of the row picked for a tier; opmode is 0 for handheld, else 1. */
    private int[] scaleRow(String tier) {
        String pick = scalePick(tier);
        if (pick == null)
            return null;
        // scalePick only returns rows with '/' after '=', so the scale value lies between them;
        // "1280x720=2/handheld" gives {2, 0}, and a non-numeric value gives null.
        int equal = pick.indexOf('=');
        int slash = pick.indexOf('/');
        try {
            return new int[] { Integer.parseInt(pick.substring(equal + 1, slash)),
                    pick.substring(slash + 1).equals("handheld") ? 0 : 1 };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the ladder name unchanged when the tier has its own row or no row can be picked;
     * otherwise appends the row actually drawn, as in "Name · draws 1280x720 here".
     */
    String windowLabel(String tier, String ladderName) {
        String pick = scalePick(tier);
        if (pick == null || pick.startsWith(tier + "="))
            return ladderName;
        String derived = pick.substring(0, pick.indexOf('='));
        if (size(derived) == null)
            return ladderName;
        return ladderName + " \u00b7 draws " + derived + " here";
    }

    /** The window sizes of the "console" and "handheld" rows, or null unless exactly those two exist. */
    String[] modes() {
        if (!resolution.startsWith("scale:"))
            return null;
        String[] pairs = resolution.substring(6).split(",");
        if (pairs.length != 2)
            return null;
        String[] byMode = new String[2];
        for (String pair : pairs) {
            int equal = pair.indexOf('=');
            int slash = pair.indexOf('/');
            // Both rows must name a valid size before the '=' and have '/' after it;
            // "scale:1920x1080=1/console,1280x720=2/handheld" gives {"1920x1080", "1280x720"}.
            if (equal <= 0 || slash < equal || size(pair.substring(0, equal)) == null)
                return null;
            String mode = pair.substring(slash + 1);
            int index = mode.equals("console") ? 0
                    : mode.equals("handheld") ? 1 : -1;
            // A mode other than console or handheld, or the same mode twice, rejects the whole
            // list.
            if (index < 0 || byMode[index] != null)
                return null;
            byMode[index] = pair.substring(0, equal);
        }
        return byMode;
    }

    /**
     * Gives null unless modes() finds both rows; mode must be 0 or 1, and for the rows above mode
     * 1 gives "Handheld (720p)".
     */
    String modeLabel(int mode) {
        String[] windows = modes();
        if (windows == null)
            return null;
        return MODE_NAMES[mode] + " ("
                + size(windows[mode])[1] + "p)";
    }

    /** The mode a stored/requested window belongs to: 0 Docked, 1 Handheld, -1 neither. */
    int modeOf(String tier) {
        String[] windows = modes();
        if (windows == null)
            return -1;
        String pick = scalePick(tier);
        // A tier that is neither a row name nor a WxH size picks no row, because scalePick skips
        // its fallbacks; "original" then counts as Docked.
        if (pick == null)
            return tier.equals("original") ? 0 : -1;
        String row = pick.substring(0, pick.indexOf('='));
        if (row.equals(windows[0]))
            return 0;
        if (row.equals(windows[1]))
            return 1;
        return -1;
    }

    /**
     * Outside "scale:" profiles the tier is returned as given; inside, it is replaced by the
     * picked row's size, or null when none can be picked.
     */
    String windowRow(String tier) {
        if (tier == null || !resolution.startsWith("scale:"))
            return tier;
        String pick = scalePick(tier);
        if (pick == null)
            return null;
        return pick.substring(0, pick.indexOf('='));
    }

    /**
     * The scale row for a tier: the exact size match, else the largest row that fits
     * inside it, else the smallest row.
     */
    private String scalePick(String tier) {
        if (!resolution.startsWith("scale:"))
            return null;
        int[] wanted = size(tier);
        String smallerFallback = null;
        long bestPixels = -1;
        String largerFallback = null;
        long smallestPixels = Long.MAX_VALUE;
        // Rows without '=' before '/' are skipped, and an exact name match returns at once, before
        // any size parsing.
        for (String pair : resolution.substring(6).split(",")) {
            int equal = pair.indexOf('=');
            int slash = pair.indexOf('/');
            if (equal <= 0 || slash < equal)
                continue;
            String derived = pair.substring(0, equal);
            if (derived.equals(tier))
                return pair;
            int[] size = size(derived);
            // A tier that is not a WxH size gets only exact matches; no fallback is recorded for
            // it.
            if (size == null || wanted == null)
                continue;
            long pixels = (long) size[0] * size[1];
            // With rows 1920x1080, 1280x720 and 848x480, tier 1600x900 picks 1280x720, the largest
            // that fits in both dimensions.
            if (size[0] <= wanted[0] && size[1] <= wanted[1] && pixels > bestPixels) {
                bestPixels = pixels;
                smallerFallback = pair;
            }
            // Tracks the row with the fewest pixels, used only when no row fits: tier 640x360 with
            // the rows above picks 848x480.
            if (pixels < smallestPixels) {
                smallestPixels = pixels;
                largerFallback = pair;
            }
        }
        return smallerFallback != null ? smallerFallback : largerFallback;
    }

    /**
     * Parses "WxH"; "1280x720" gives {1280, 720}, while "x720" or a non-numeric side gives null.
     */
    private static int[] size(String value) {
        int x = value.indexOf('x');
        if (x <= 0)
            return null;
        try {
            return new int[] { Integer.parseInt(value.substring(0, x)),
                    Integer.parseInt(value.substring(x + 1)) };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    boolean renderCfg() { return resolution.startsWith("render:"); }

    private String renderField(int index) {
        // The render spec is colon-separated: field 1 minimum height, 2 original size, 3 base cap,
        // 4 floor pool, 5 tiers, 6 origin height, going by the callers; the -1 limit keeps empty
        // fields, and a missing index reads as "".
        String[] f = resolution.split(":", -1);
        return f.length > index ? f[index] : "";
    }

    /**
     * A missing or unparseable minimum height counts as 720.
     */
    private int renderMin() {
        try { return Integer.parseInt(renderField(1)); }
        catch (NumberFormatException e) { return 720; }
    }

    /**
     * A missing or invalid original size counts as 1920x1080.
     */
    private int[] renderOriginal() {
        int[] s = size(renderField(2));
        return s != null ? s : new int[] { 1920, 1080 };
    }

    /**
     * A missing or invalid cap counts as 1280x720.
     */
    private int[] renderCap() {
        int[] s = size(renderField(3));
        return s != null ? s : new int[] { 1280, 720 };
    }

    /** Pool tiers as "pool=WIDTHxHEIGHT" separated by '/'. */
    private String[] renderTiers() {
        // An empty tier field gives no tiers, which turns off restart notes and the tier search in
        // renderPool.
        return renderField(5).isEmpty() ? new String[0] : renderField(5).split("/");
    }

    /** The sizes at or above the minimum height, with "original" placed by its height. */
    String[] renderOutputs() {
        int orig = renderOriginal()[1];
        List<String> outs = new ArrayList<>();
        boolean placedOriginal = false;
        // With minimum 720 and original 1920x1080, 2560x1440 is added, then "original" at 1080
        // replaces 1920x1080, then 1280x720 follows: {"2560x1440", "original", "1280x720"}.
        for (String name : SIZES) {
            int[] s = size(name);
            if (s[1] >= renderMin()) {
                if (!placedOriginal && s[1] <= orig) {
                    outs.add("original");
                    placedOriginal = true;
                }
                if (s[1] != orig)
                    outs.add(name);
            }
        }
        // When every listed size is taller than the original, "original" goes last, so the list
        // always holds at least one entry.
        if (!placedOriginal)
            outs.add("original");
        return outs.toArray(new String[0]);
    }

    int[] renderOut(String out) {
        // Maps "original" to the spec's original size; any other string is parsed as WxH and gives
        // null if invalid.
        return out.equals("original") ? renderOriginal() : size(out);
    }

    String renderOutLabel(String o, String sizeFmt, String originalFmt, String aboveOriginalFmt) {
        if (o.equals("original"))
            return String.format(Locale.ROOT, originalFmt, renderOriginal()[1]);
        int[] s = size(o);
        String label = String.format(Locale.ROOT, sizeFmt, s[1]);
        // Sizes taller than the original get wrapped by aboveOriginalFmt; with sizeFmt "%dp" and
        // original 1080, "2560x1440" is formatted as "1440p" and then wrapped.
        return s[1] > renderOriginal()[1]
                ? String.format(Locale.ROOT, aboveOriginalFmt, label) : label;
    }

    static String renderPctLabel(int clamped, String[] labels, String percentFmt) {
        // Labels are indexed in RENDER_PCTS order, and only 100 is passed through percentFmt;
        // values outside the table become plain text such as "75 %".
        for (int i = 0; i < RENDER_PCTS.length; i++)
            if (RENDER_PCTS[i] == clamped)
                return clamped == 100 ? String.format(Locale.ROOT, percentFmt, labels[i]) : labels[i];
        return clamped + " %";
    }

    /**
     * A stored setting snapped to what this profile offers. A negative quality means
     * unset: quality is then on only for the original size with an unset percentage.
     */
    Render renderSetting(String out, int pct, int quality) {
        List<String> outputs = Arrays.asList(renderOutputs());
        if (out == null)
            out = "";
        int[] original = renderOriginal();
        int[] asked = size(out);
        // A size equal to the original is treated as "original", and this flag is set before out
        // is rewritten, so the quality default below sees it.
        boolean isOriginal = out.equals("original")
                || (asked != null && asked[0] == original[0] && asked[1] == original[1]);
        if (isOriginal)
            out = "original";
        else if (asked != null && asked[1] < renderMin())
            out = outputs.get(outputs.size() - 1);
        else if (!outputs.contains(out))
            out = outputs.contains(window) ? window : "1920x1080";
        int snapped = RENDER_PCT_DEFAULT;
        for (int p : RENDER_PCTS)
            if (p == pct)
                snapped = pct;
        // With an unset quality, original output and unset percentage give true, while original
        // with 67 gives false; 0 or 1 is taken as stated.
        boolean q = quality < 0 ? isOriginal && pct < 0 : quality == 1;
        return new Render(out, snapped, q);
    }

    /**
     * Immutable selection of output, percentage and quality; equals compares all three so
     * renderLive can tell a no-op change.
     */
    static final class Render {
        final String out;
        final int pct;
        final boolean quality;

        Render(String out, int pct, boolean quality) {
            this.out = out;
            this.pct = pct;
            this.quality = quality;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Render r && r.out.equals(out) && r.pct == pct
                    && r.quality == quality;
        }

        @Override public int hashCode() { return out.hashCode() * 31 + pct * 2 + (quality ? 1 : 0); }
        @Override public String toString() {
            return out + "@" + pct + (quality ? "/quality" : "/performance");
        }
    }

    /**
     * The output may be the literal "original" rather than a size.
     */
    static List<String> renderEnv(Render r) {
        return List.of("DM_WINDOW_SIZE=" + r.out, "DM_RENDER_PCT=" + r.pct,
                "DM_GFX_QUALITY=" + (r.quality ? "quality" : "performance"));
    }

    /** The output height of a selection, 0 for the original size. */
    int renderOutH(Render r) {
        return r.out.equals("original") ? 0 : renderOut(r.out)[1];
    }

    /**
     * The live changes from prev to next: {outH or -1, pct or -1, quality 0/1 or -1},
     * or null when nothing changed.
     */
    int[] renderLive(Render prev, Render next) {
        if (next.equals(prev))
            return null;
        // For prev 1280x720@50/performance and next 1280x720@67/performance the result is {-1, 67,
        // -1}.
        return new int[] {
                next.out.equals(prev.out) ? -1 : renderOutH(next),
                next.pct == prev.pct ? -1 : next.pct,
                next.quality == prev.quality ? -1 : (next.quality ? 1 : 0) };
    }

    /** The draw size: the output size scaled by the percentage, rounded to even. */
    int[] renderSize(Render r) {
        int[] origin = renderOut(r.out);
        if (r.pct == 100)
            return origin;
        // 33 is divided by three without even rounding: 1920x1080 gives 640x360.
        if (r.pct == 33)
            return new int[] { origin[0] / 3, origin[1] / 3 };
        // 67 and 50 are exact fractions; any other percentage, such as 59, is scaled over 100.
        int num = r.pct == 67 ? 2 : (r.pct == 50 ? 1 : r.pct);
        int den = r.pct == 67 ? 3 : (r.pct == 50 ? 2 : 100);
        return new int[] { even(origin[0], num, den), even(origin[1], num, den) };
    }

    /**
     * Rounds value*num/den to the nearest even number, halves rounding up, never below 2: 1920 at
     * 2/3 gives 1280, 1080 at 1/2 gives 540, 1920 at 59/100 gives 1132.
     */
    private static int even(int value, int num, int den) {
        long v = ((long) value * num + den) / (2L * den) * 2;
        return (int) Math.max(2, v);
    }

    /**
     * The pool a selection resolves to: the default pool when the draw size fits the cap,
     * otherwise the first tier bounding the draw size, or the last tier.
     */
    int renderPool(Render r, boolean fps60) {
        String[] tiers = renderTiers();
        int floor;
        try {
            // An unparseable floor makes the pool 0, whatever the draw size.
            floor = Integer.parseInt(renderField(4));
        } catch (NumberFormatException e) {
            return 0;
        }
        int origin = 0;
        try {
            origin = Integer.parseInt(renderField(6));
        } catch (NumberFormatException ignored) {
        }
        int[] draw = renderSize(r);
        int[] cap = renderCap();
        // -1 means the draw fits the base cap; otherwise the search starts from the last tier,
        // which stays the answer when no tier bounds the draw. With no tiers at all that start is
        // also -1, so the floor is used.
        int winner = draw[0] <= cap[0] && draw[1] <= cap[1] ? -1 : tiers.length - 1;
        if (winner >= 0)
            for (int i = 0; i < tiers.length; i++) {
                String tier = tiers[i];
                int[] bound = size(tier.substring(tier.indexOf('=') + 1));
                if (bound != null && draw[0] <= bound[0] && draw[1] <= bound[1]) {
                    winner = i;
                    break;
                }
            }
        // An output at least as tall as the origin height moves even a fitting draw to the first
        // tier.
        if (origin > 0 && renderOut(r.out)[1] >= origin && winner < 0)
            winner = 0;
        // Without 60 FPS, a fitting draw also moves to the first tier when tiers exist.
        if (!fps60 && winner < 0 && tiers.length > 0)
            winner = 0;
        return winner < 0 ? floor
                : Integer.parseInt(tiers[winner].substring(0, tiers[winner].indexOf('=')));
    }

    /** The size cap of a pool: the last tier whose pool it reaches, else the base cap. */
    int[] renderPoolCap(int pool) {
        // Relies on tiers listed in ascending pool order; with the tiers above, pool 2 gives
        // 1920x1080 and pool 1 keeps the base cap.
        int[] widest = renderCap();
        for (String tier : renderTiers()) {
            int eq = tier.indexOf('=');
            if (eq > 0 && pool >= Integer.parseInt(tier.substring(0, eq)))
                widest = size(tier.substring(eq + 1));
        }
        return widest;
    }

    /** Whether changing to {@code at} needs a restart because its pool differs. */
    boolean renderRestartNote(Render at, Render prev, Render uprung, boolean fps60) {
        if (renderTiers().length == 0)
            return false;
        // With a previous selection, a restart is needed when the new draw size exceeds the cap of
        // the pool the previous one landed in.
        if (prev != null) {
            int[] landed = renderPoolCap(renderPool(prev, fps60));
            int[] asked = renderSize(at);
            return asked[0] > landed[0] || asked[1] > landed[1];
        }
        // Without a previous selection, the pools of the target and of uprung are compared
        // instead.
        return uprung != null
                && renderPool(at, fps60) != renderPool(uprung, fps60);
    }

    /**
     * Calling this triggers the table parse if it has not run.
     */
    static boolean anyResolution() {
        for (Profile p : all())
            if (p.hasResolution())
                return true;
        return false;
    }

    static List<Profile> parse(String tsv) {
        List<Profile> profiles = new ArrayList<>();
        // Lines shorter than five fields or without a 16-digit upper-case hex id are skipped, so
        // comment or header lines cost nothing.
        for (String line : tsv.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length < 5 || !f[0].matches("[0-9A-F]{16}"))
                continue;
            int total;
            try {
                total = Integer.parseInt(f[2]);
            } catch (NumberFormatException e) {
                total = 0;
            }
            // An empty name column falls back to the title id, which notIncluded then detects.
            Profile p = new Profile(
                    f[0],
                    f[1].isEmpty() ? f[0] : f[1],
                    total,
                    f[3],
                    f[4],
                    f.length > 5 ? f[5] : "",
                    f.length > 6 ? f[6] : "");
            p.delta = f.length > 7 ? f[7] : "";
            p.stamp = f.length > 8 ? f[8] : "";
            p.resolution = f.length > 9 ? f[9] : "";
            p.romfsChecks = f.length > 10 ? f[10] : "";
            if (f.length > 11 && !f[11].isEmpty())
                p.gpuTs = f[11];
            p.window = f.length > 12 ? f[12] : "";
            p.decoupled = f.length > 13 && f[13].equals("1");
            p.drs = f.length > 14 && f[14].equals("1");
            try {
                // Negative limits become 0; an empty or invalid column also gives 0.
                p.fpsLimit = f.length > 15 && !f[15].isEmpty()
                        ? Math.max(0, Integer.parseInt(f[15])) : 0;
            } catch (NumberFormatException e) {
                p.fpsLimit = 0;
            }
            p.dlss = f.length > 16 && f[16].equals("1");
            p.presentOnly = f.length > 17 && f[17].equals("1");
            p.steps = f.length > 18 && f[18].equals("1");
            p.vegetationDetail = f.length > 19 && f[19].equals("1");
            p.options = parseOptions(f.length > 20 ? f[20] : "");
            p.scenes = f.length > 21 ? f[21] : "";
            p.presets = f.length > 22 ? f[22] : "";
            p.skipLayers = f.length > 23 ? f[23] : "";
            p.recommend = f.length > 24 ? f[24] : "";
            p.variants = f.length > 25 ? f[25] : "";
            p.presetFrom = f.length > 26 ? f[26] : "";
            p.linkPlay = f.length > 27 && f[27].equals("1");
            p.cameraAspects = f.length > 28 ? f[28] : "";
            p.timeOfDay = f.length > 29 && f[29].equals("1");
            p.cheats = f.length > 30 && f[30].equals("1");
            try {
                // Only 90 and 120 are kept as ceilings; for example "144" becomes 60.
                int ceiling = f.length > 31 ? Integer.parseInt(f[31]) : 60;
                p.fpsLimitMax = ceiling == 90 || ceiling == 120 ? ceiling : 60;
            } catch (NumberFormatException e) {
                p.fpsLimitMax = 60;
            }
            p.fpsLocker = f.length > 32 ? f[32] : "";
            p.fpsLockerPlan = f.length > 33 ? f[33] : "";
            p.fpsLimitMin = f.length > 34 && "30".equals(f[34]) ? 30 : 20;
            p.fpsModes = f.length > 35 ? f[35] : "";
            p.fpsPlan120 = f.length > 36 ? f[36] : "";
            p.elapsedFrameStep = f.length > 37 && f[37].equals("1");
            p.ownedByDefault = f.length > 38 && f[38].equals("1");
            p.aspectPlan = f.length > 39 ? f[39] : "";
            p.aspectUntested = f.length > 40 && f[40].equals("1");
            try {
                p.fpsTarget = f.length > 41 && !f[41].isEmpty()
                        ? Math.max(0, Integer.parseInt(f[41])) : 0;
            } catch (NumberFormatException e) {
                p.fpsTarget = 0;
            }
            p.fpsRates = f.length > 42 ? f[42] : "";
            p.thermalCap = f.length > 43 && f[43].equals("1");
            p.optionGroups = parseOptionGroups(f.length > 44 ? f[44] : "");
            p.localPlay = f.length > 45 ? f[45] : "";
            p.threadTuning = f.length > 46 ? f[46] : "";
            profiles.add(p);
        }
        // The list cannot be changed, but the profiles in it keep their mutable fields.
        return Collections.unmodifiableList(profiles);
    }

    /**
     * Lazily parses the table from kitIndex on first use and returns the same list afterwards.
     */
    static synchronized List<Profile> all() {
        if (all == null)
            all = parse(kitIndex(BuildConfig.NX_PROFILES));
        return all;
    }

    /**
     * The profile table from the optional Kits class when present and parseable,
     * else the one built in.
     */
    private static String kitIndex(String declared) {
        try {
            // Calls the optional class's static index(String) with the built-in table; a missing
            // class or method, a thrown exception or a non-String result all land in the catch.
            String verified = (String) Class.forName("dev.peanuts.build.Kits")
                    .getMethod("index", String.class).invoke(null, declared);
            // Parsed only to check it: a result that throws here, such as null, falls back to the
            // built-in table; all() parses the returned text again.
            parse(verified);
            return verified;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return declared;
        }
    }

    /** The profile of a supported title, or null. */
    static Profile of(String titleId) {
        // Linear, case-sensitive scan; parse only accepts upper-case ids, so a lower-case id never
        // matches.
        for (Profile p : all())
            if (p.titleId.equals(titleId))
                return p;
        return null;
    }

    /**
     * List.get throws IndexOutOfBoundsException when the table yielded no profiles.
     */
    static Profile first() {
        return all().get(0);
    }

    /**
     * @return null when the app includes the game; otherwise text saying why not
     */
    static String missing(String titleId, String version) {
        // Checked in order: an included title gives null, then a base id whose other programs have
        // profiles gets a message naming the lowest-indexed one, then the generic text.
        if (of(titleId) != null)
            return null;
        Profile program = otherPrograms(titleId).isEmpty()
                ? null : otherPrograms(titleId).get(0);
        if (program != null)
            return "These game files hold only the Switch game. This app version runs "
                    + program.name
                    + ", which they do not hold. Dump the game again with its"
                    + " Nintendo Switch 2 Edition upgrade, then add the new game files.";
        return notIncluded(titleId, version);
    }

    /**
     * Names the game by name unless it is blank or just the title id.
     */
    static String notIncluded(String titleId, String name) {
        String what = (name == null || name.isEmpty() || name.equals(titleId))
                ? "this game, " + titleId : name;
        return "This app version does not include " + what
                + ". Install an app version that includes it.";
    }

    /** The program index: the low byte of the title id, 0 when unparseable. */
    static int program(String titleId) {
        try {
            return (int) (Long.parseUnsignedLong(titleId, 16) & 0xFF);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** For a base title id, the profiles of its other programs, ordered by program index. */
    static List<Profile> otherPrograms(String titleId) {
        List<Profile> among = new ArrayList<>();
        long wanted;
        try {
            wanted = Long.parseUnsignedLong(titleId, 16);
            // Only base ids, whose low byte is zero, can have other programs.
            if ((wanted & 0xFF) != 0)
                return among;
        } catch (NumberFormatException e) { return among; }
        for (Profile p : all()) {
            try {
                long other = Long.parseUnsignedLong(p.titleId, 16);
                // The profile's id drops its low and top bytes, and the masked base id has a zero
                // low byte, so bits 8 to 55 are compared: a base id ending in 00 matches profiles
                // with the same id ending in 01 or 02, sorted by that last byte.
                if ((other & 0xFF) != 0
                        && (other & 0xFFFFFFFFFFFF00L)
                        == (wanted & TITLE_NUMBER))
                    among.add(p);
            } catch (NumberFormatException ignored) { }
        }
        among.sort((a, b) -> Integer.compare(program(a.titleId), program(b.titleId)));
        return among;
    }

    /**
     * Version 0 is worded as the base game, other versions as numbered updates.
     */
    static String versionName(long version) {
        return version == 0 ? "the base game" : "update " + version;
    }

    static String shownVersion(String titleId, long version) {
        Profile p = of(titleId);
        String name = p == null ? null : p.display(version);
        return name == null ? "" : "version " + name;
    }

    /**
     * Lists every build in table order through buildName, joined with " or ".
     */
    String supported() {
        List<String> names = new ArrayList<>();
        for (long v : buildMap().keySet())
            names.add(buildName(v));
        return "This app supports " + name + " (" + titleId + ") "
                + String.join(" or ", names) + " only.";
    }

    String supportedShort() {
        List<String> names = new ArrayList<>();
        for (long v : buildMap().keySet()) {
            String name = display(v);
            if (name == null)
                name = versionName(v);
            names.add(name);
        }
        return String.join(" or ", names);
    }

    /** One build: its known version name, update and main-binary hash prefix. */
    String buildName(long version) {
        String name = display(version);
        String main = buildMap().getOrDefault(version, Map.of()).get("main");
        String module = main == null ? ""
                : "main " + main.substring(0, Math.min(16, main.length())) + "\u2026";
        if (name != null) {
            String update = version == 0 ? "the base game, version 0"
                    : "update " + version;
            return name + " (" + update
                    + (module.isEmpty() ? "" : ", " + module) + ")";
        }
        return versionName(version)
                + (module.isEmpty() ? "" : " (" + module + ")");
    }

    /** The "@name" token of a build entry, or null. */
    String display(long version) {
        for (String entry : builds.split(";")) {
            // Entries split on single spaces; the first token must equal the decimal version, at
            // least two tokens are needed, and the first "@" token wins: "3 main=ab @1.2.0" gives
            // "1.2.0" for version 3.
            String[] f = entry.trim().split(" ");
            if (f.length > 1 && f[0].equals(String.valueOf(version)))
                for (String tok : f)
                    if (tok.startsWith("@"))
                        return tok.substring(1);
        }
        return null;
    }

    /** Builds by version, each with its lower-cased key=value tokens. */
    Map<Long, Map<String, String>> buildMap() {
        Map<Long, Map<String, String>> map = new LinkedHashMap<>();
        for (String entry : builds.split(";")) {
            String[] f = entry.trim().split(" ");
            // Entries with a non-numeric version are skipped; tokens without '=' before a key are
            // ignored.
            if (f.length < 2 || !f[0].matches("\\d+"))
                continue;
            Map<String, String> keys = new LinkedHashMap<>();
            for (int i = 1; i < f.length; i++) {
                int equal = f[i].indexOf('=');
                if (equal > 0)
                    keys.put(f[i].substring(0, equal),
                            f[i].substring(equal + 1).toLowerCase(Locale.ROOT));
            }
            // A repeated version replaces the earlier token map but keeps its first position in
            // the LinkedHashMap.
            map.put(Long.parseLong(f[0]), keys);
        }
        return map;
    }

    /**
     * Null parts become "" so callers can compare and display them without null checks.
     */
    public static final class OptionGroup {
        public final String name;
        public final String label;
        public final String description;

        public OptionGroup(String name, String label, String description) {
            this.name = name == null ? "" : name;
            this.label = label == null ? "" : label;
            this.description = description == null ? "" : description;
        }
    }

    /**
     * Every constructor chains to the eight-argument one, which turns nulls into "" so equals,
     * hashCode and the isEmpty checks never see null.
     */
    public static final class Option {
        public final String group;
        public final String env;
        public final String label;
        public final String description;
        public final boolean live;
        public final String implies;
        public final String needs;
        public final String patches;

        public Option(String env, String label, String description, boolean live,
                String implies, String needs) {
            this(env, label, description, live, implies, needs, "");
        }

        public Option(String env, String label, String description, boolean live,
                String implies, String needs, String patches) {
            this(env, label, description, live, implies, needs, patches, "");
        }

        public Option(String env, String label, String description, boolean live,
                String implies, String needs, String patches, String group) {
            this.group = group == null ? "" : group;
            this.env = env == null ? "" : env;
            this.label = label == null ? "" : label;
            this.description = description == null ? "" : description;
            this.live = live;
            this.implies = implies == null ? "" : implies;
            this.needs = needs == null ? "" : needs;
            this.patches = patches == null ? "" : patches;
        }

        public Option(String env, String label, String description, boolean live) {
            this(env, label, description, live, "", "");
        }

        public boolean hasImplies() {
            return !implies.isEmpty();
        }

        public boolean hasNeeds() {
            return !needs.isEmpty();
        }

        /**
         * Options that are off produce no line at all rather than "=0", because buildOptionsEnv
         * skips them.
         */
        public String envLine() {
            return env + "=1";
        }

        /**
         * An option without needs is supported; otherwise needs is the marker path looked up in
         * main.fixups.tsv under romfs.
         */
        public boolean isSupported(File romfs) {
            return needs.isEmpty() || hasFixupMarker(romfs, needs);
        }

        /**
         * Compares all eight fields; findImpliedBy and buildOptionsEnv use identity instead.
         */
        @Override public boolean equals(Object other) {
            if (this == other)
                return true;
            if (!(other instanceof Option))
                return false;
            Option option = (Option) other;
            return live == option.live
                    && env.equals(option.env)
                    && label.equals(option.label)
                    && description.equals(option.description)
                    && implies.equals(option.implies)
                    && needs.equals(option.needs)
                    && patches.equals(option.patches)
                    && group.equals(option.group);
        }

        @Override public int hashCode() {
            return Objects.hash(env, label, description, live, implies, needs,
                    patches, group);
        }

        @Override public String toString() {
            // Unlike the positional layout parseOptions reads, optional parts are labelled and
            // left out when empty, and a non-live option is written as "restart".
            return env + "|" + label + "|" + description + "|"
                    + (live ? "live" : "restart")
                    + (hasImplies() ? "|implies=" + implies : "")
                    + (hasNeeds() ? "|needs=" + needs : "")
                    + (patches.isEmpty() ? "" : "|patches=" + patches)
                    + (group.isEmpty() ? "" : "|group=" + group);
        }
    }
}
