/*
 * Turns a host's reported capability facts and a game's requirement rules into a list of pass,
 * warning, fail or info lines, and formats those lines for display and logs. Host text is parsed
 * by facts and parseReqs, and merge adds the memory size and Android SDK level. Evaluate then
 * checks the built-in HOST rules followed by the game's rules against that map, and summary and
 * report render the result. Beside the verdict sit helpers for environment switches: they split
 * game variables from known switches, list unknown DM_ names and suggest the nearest known one by
 * edit distance.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The pre-run verdict table: each unmet requirement becomes an actionable
 *  line. Capability is judged from facts the host reported, never from the
 *  device's model name. Pure data in, verdict out: the facts and rules arrive
 *  as arguments. Stateless: no Android, no UI, no I/O -- every method is a pure
 *  function of what it is given. */
final class Readiness {

    /**
     * INFO comes only from status(); summary ranks FAIL over WARNING and ignores INFO and PASS
     * lines.
     */
    enum Status {PASS, WARNING, FAIL, INFO}

    /** One verdict line: what was checked, how it stands, why, and the fix the
     *  host can act on. fact names the requirement behind the line; it is null
     *  for lines without a requirement behind them. */
    static final class Check {
        final String title;
        final Status status;
        final String message;
        /**
         * Set only on FAIL and WARNING lines: "memory" when the missed fact is ram_gib, and
         * "driver" for other misses and for the GPU-probe error line.
         */
        final String fix; // "memory" | "driver" | null
        /**
         * Filled only through the five-argument constructor, which evaluate uses for missed rules
         * and the failed remap test; PASS lines and the single GPU features line leave it null,
         * and failed() searches on it.
         */
        final String fact;

        /**
         * PASS lines and other lines with no rule behind them use this form.
         */
        Check(String title, Status status, String message, String fix) {
            this(title, status, message, fix, null);
        }

        Check(String title, Status status, String message, String fix, String fact) {
            this.fact = fact;
            this.title = title; this.status = status; this.message = message; this.fix = fix;
        }

        /**
         * Used by report for each verdict line, e.g. "[FAIL] Swapchain: This device lacks it;
         * ...".
         */
        @Override public String toString() {
            return "[" + status + "] " + title + ": " + message;
        }
    }

    /** One rule: what the game needs, decided against a host fact. A missing
     *  fact does not satisfy the rule. The line is "title: reason". */
    static final class Req {
        final boolean required; // true: fail; false: warn
        /**
         * fact is a key into the merged facts map; min is a dotted version read by compare(), so
         * "1" means present or enabled for feature and extension facts.
         */
        final String fact, min, title, why;

        Req(boolean required, String fact, String min, String line) {
            this.required = required; this.fact = fact; this.min = min;
            // Splits at the first ": " only when it is not at position 0: "Swapchain: no picture"
            // gives title "Swapchain" and why "no picture", while a line without the separator
            // becomes the whole title with an empty why.
            int c = line.indexOf(": ");
            this.title = c > 0 ? line.substring(0, c) : line;
            this.why = c > 0 ? line.substring(c + 2) : "";
        }
    }

    /** The host's own floor, checked for every game before its own rules. */
    static final List<Req> HOST = List.of(
        new Req(true, "android.sdk", "33", "Android 13 or newer: games need it (the app itself runs on Android 12)"),
        new Req(true, "vk.instance", "1.3", "Vulkan 1.3 loader: the graphics replay is written for Vulkan 1.3"),
        new Req(true, "vk.api", "1.3", "Vulkan 1.3 GPU driver: the graphics replay is written for Vulkan 1.3"),
        new Req(true, "queue.graphicsCompute", "1", "A graphics and compute queue: everything is submitted to one such queue"),
        new Req(true, "feature.timelineSemaphore", "1", "Timeline semaphores: the game's fences are built on them"),
        new Req(true, "feature.dynamicRendering", "1", "Dynamic rendering: every render pass is recorded with it"),
        new Req(true, "ext.VK_KHR_swapchain", "1", "Swapchain: without it no picture reaches the screen"),
        new Req(true, "ext.VK_KHR_map_memory2", "1", "Memory map 2: placed memory maps need it"),
        // Placed memory maps: the extension and its feature share one title,
        // so a missing extension is reported once.
        new Req(true, "ext.VK_EXT_map_memory_placed", "1", "Placed memory maps: the game's GPU memory is mapped at the game's own addresses; without them nothing is drawn"),
        new Req(true, "feature.memoryMapPlaced", "1", "Placed memory maps: the game's GPU memory is mapped at the game's own addresses; without them nothing is drawn"),
        // Descriptor indexing features the game's texture pools rely on.
        new Req(true, "feature.descriptorBindingSampledImageUpdateAfterBind", "1", "Texture tables (update after bind): the game's texture pools live in them"),
        new Req(true, "feature.descriptorBindingPartiallyBound", "1", "Texture tables (partially bound): the game's texture pools live in them"),
        new Req(true, "feature.runtimeDescriptorArray", "1", "Texture tables (runtime arrays): the game's texture pools live in them"));

    /** Parse "class|fact|min|title: reason" entries, ';'-separated, where class
     *  is "required" or "degraded". Malformed entries are skipped, not fatal. */
    static List<Req> parseReqs(String text) {
        List<Req> out = new ArrayList<>();
        if (text == null) return out;
        for (String line : text.split(";")) {
            // The -1 limit keeps trailing empty fields, so "required|vk.api|1.3|" still has four
            // fields and falls back to the fact name as its line.
            String[] f = line.split("\\|", -1);
            // The class must match exactly, with no surrounding spaces; fact and min must be
            // non-empty, and only the fourth field is used as the line.
            if (f.length < 4 || !(f[0].equals("required") || f[0].equals("degraded"))
                    || f[1].isEmpty() || f[2].isEmpty()) continue;
            // Example: "degraded|ram_gib|6|Memory: textures stream in" becomes a non-required rule
            // on ram_gib with min 6, title "Memory" and reason "textures stream in".
            out.add(new Req(f[0].equals("required"), f[1].trim(), f[2].trim(),
                (f[3].trim().isEmpty() ? f[1] : f[3]).trim()));
        }
        return out;
    }

    /** Parse the host's fact lines: "key=value", one per line. */
    static Map<String, String> facts(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        // Lines without '=' or starting with it are dropped, and a value may itself contain '='
        // because only the first one splits. Trimming also removes a trailing carriage return. A
        // repeated key keeps its first position in the LinkedHashMap but takes the later value.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    /** Compare dotted numeric versions: negative/0/positive like compareTo.
     *  Missing components count as 0, so "1.2" vs "1.2.0" is equal; each
     *  component parses as a number or, with 0x, as hex. */
    static int compare(String a, String b) {
        // Example: "1.10" against "1.9" compares 10 with 9 and returns 1, unlike a string
        // comparison; "1.3.250" against "1.3" also returns 1, because the missing third component
        // counts as 0.
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            double xi = i < x.length ? num(x[i]) : 0, yi = i < y.length ? num(y[i]) : 0;
            if (xi != yi) return xi < yi ? -1 : 1;
        }
        return 0;
    }

    /** A dotted component as a number: decimal, hex ("0x8") or zero. */
    private static double num(String s) {
        try {
            // Any unparsable component, including the empty one in "1..2", becomes 0 instead of
            // failing the comparison.
            return s.startsWith("0x") || s.startsWith("0X")
                ? Long.parseLong(s.substring(2), 16) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The facts the verdict is decided on: the host's facts (or the unchecked
     *  marker when there are none), plus the platform's own: memory and the
     *  Android API level. */
    static Map<String, String> merge(String hostFacts, double ramGib, int androidSdk) {
        Map<String, String> facts = facts(hostFacts);
        // With no host text the map is empty, so the marker is always added then; evaluate reads
        // it to give one GPU features warning instead of a failure per GPU rule.
        if (hostFacts == null && !facts.containsKey("unchecked"))
            facts.put("unchecked", "this build's host cannot report the GPU's features");
        // Locale.ROOT keeps '.' as the decimal separator so compare() can read it back; e.g. 5.76
        // GiB is stored as "5.8". These puts come last, so the platform's values replace any the
        // host reported under the same keys.
        facts.put("ram_gib", String.format(Locale.ROOT, "%.1f", ramGib));
        facts.put("android.sdk", String.valueOf(androidSdk));
        return facts;
    }

    /** The verdict: every rule against the facts. Rules repeating an earlier
     *  fact or title after a required miss are skipped, so one cause counts once.
     *
     *  When the GPU could not be probed (an error or the unchecked marker), a
     *  missing GPU fact yields a single "GPU features" line instead of a
     *  failure per rule. Memory and the Android SDK level are the platform's
     *  own knowledge and always compare. */
    static List<Check> evaluate(Map<String, String> facts, List<Req> game) {
        List<Check> out = new ArrayList<>();
        String error = facts.get("error"), unchecked = facts.get("unchecked");
        // The host floor goes first, so a miss there trips its fact and title before any game rule
        // that repeats them.
        List<Req> reqs = new ArrayList<>(HOST);
        reqs.addAll(game);
        // tripped holds the facts and "title "-prefixed titles of required misses; seen holds
        // "error" once the GPU features line exists, plus one key per rule evaluated.
        Set<String> tripped = new HashSet<>(), seen = new HashSet<>();
        for (Req r : reqs) {
            String got = facts.get(r.fact);
            // Only GPU facts depend on the probe; platform facts always compare.
            boolean probe = !r.fact.equals("ram_gib") && !r.fact.startsWith("android.");
            // Only a missing GPU fact is folded into the single line; a reported one is still
            // compared normally even when the probe failed.
            if (got == null && probe && (error != null || unchecked != null)) {
                if (!seen.contains("error")) {
                    seen.add("error");
                    out.add(error != null
                        ? new Check("GPU features", Status.FAIL, "The GPU driver could not be used ("
                            + error + "): the game needs Vulkan 1.3.", "driver")
                        : new Check("GPU features", Status.WARNING, "Not checked (" + unchecked
                            + "): whether this GPU has what the game needs is not known.", null));
                }
                // The folded rule gets no line of its own and trips nothing, so later rules on the
                // same fact also fold here.
                continue;
            }
            // A degraded rule is dropped when a required rule on the same fact already missed, and
            // any rule is dropped once its title missed; the two placed-memory-map rules share a
            // title, so a missing extension hides the feature line.
            if ((!r.required && tripped.contains(r.fact)) || tripped.contains("title " + r.title)) continue;
            String key = r.fact + " " + r.min + " " + r.title;
            // A rule with the same fact, minimum and title as an earlier one gives no second line,
            // e.g. a game repeating a host rule verbatim.
            if (seen.contains(key)) continue;
            seen.add(key);
            // A tested exported-memory alias stands in for the placed-mapping
            // extensions and feature.
            if ("1".equals(facts.get("memory.fdAlias"))
                && compare("1", r.min) >= 0
                && (r.fact.equals("ext.VK_EXT_map_memory_placed")
                    || r.fact.equals("feature.memoryMapPlaced")
                    || r.fact.equals("ext.VK_KHR_map_memory2"))) {
                out.add(new Check(r.title, Status.PASS,
                    "Guest-address memory is available through a tested exported-memory alias (memory.fdAlias=1).",
                    null));
                continue;
            }
            // A failed remap test overrides the driver's reported support.
            if (r.fact.equals("feature.memoryMapPlaced")
                && "0".equals(facts.get("memory.placedUsable"))) {
                out.add(new Check(r.title, Status.FAIL,
                    "The driver reports placed memory maps, but its guest-buffer remap test failed. "
                        + facts.get("memory.placedProbe"), "driver", r.fact));
                // Tripping both keys keeps later rules with this fact or this title from adding
                // lines after the failure.
                tripped.add(r.fact);
                tripped.add("title " + r.title);
                continue;
            }
            // Example: got "1.3.250" with min "1.3" is met; a null got is never met, so an
            // unreported fact counts as missing.
            boolean met = got != null && compare(got, r.min) >= 0;
            String value = got != null ? "reports " + got : "not reported";
            if (met)
                out.add(new Check(r.title, Status.PASS,
                    "Present (" + label(r.fact) + " " + got + ", needs " + r.min + ").", null));
            else {
                // Only required misses trip; a degraded miss leaves later rules on the same fact
                // free to report.
                if (r.required) { tripped.add(r.fact); tripped.add("title " + r.title); }
                String cause = r.required
                    ? "This device lacks it; this game needs it. "
                    : "Missing: this game runs without it, with less. ";
                String fix = "driver";
                if (r.fact.equals("ram_gib")) fix = "memory";
                out.add(new Check(r.title, r.required ? Status.FAIL : Status.WARNING,
                    cause + (r.why.isEmpty() ? "" : r.why.substring(0, 1).toUpperCase(Locale.ROOT) + r.why.substring(1) + ". ")
                    + "(" + label(r.fact) + " " + value + ", needs " + r.min + ")", fix, r.fact));
            }
        }
        return out;
    }

    /** The title's status on Android. Returns null when there is nothing to
     *  say (no status, or "playable"), a warning for "bring-up", and the status
     *  text as information otherwise. */
    static Check status(String status) {
        // Any other non-empty text is passed through unchanged as the INFO message.
        if (status == null || status.isEmpty() || status.equals("playable")) return null;
        return status.equals("bring-up")
            ? new Check("Status on Android", Status.WARNING, "This game is still being brought up on Android: "
                + "it may stop or draw wrongly on any phone, this one included.", null)
            : new Check("Status on Android", Status.INFO, status, null);
    }

    /** The "name=value" entries whose name is not in the given set, for the
     *  game's environment. */
    static String[] gameEnv(List<String> names, Set<String> known) {
        List<String> out = new ArrayList<>();
        for (String kv : names) {
            int eq = kv.indexOf('=');
            // Entries with nothing before '=' are dropped, and kept entries are returned verbatim,
            // untrimmed.
            if (eq > 0 && !known.contains(kv.substring(0, eq).trim())) out.add(kv);
        }
        return out.toArray(new String[0]);
    }

    /** "DM_" switch names this build does not read, in first-seen order. */
    static List<String> unknownSwitches(List<String> names, Set<String> known) {
        List<String> out = new ArrayList<>();
        for (String kv : names) {
            int eq = kv.indexOf('=');
            // An entry without '=' gives an empty name, which never starts with DM_; out.contains
            // keeps each name once, in first-seen order.
            String k = eq > 0 ? kv.substring(0, eq).trim() : "";
            if (k.startsWith("DM_") && !known.contains(k) && !out.contains(k)) out.add(k);
        }
        return out;
    }

    /** The known switch nearest a misspelled name: the shortest edit distance
     *  within 2 wins, ties broken by the alphabetically earliest name. */
    static String closest(String name, Set<String> known) {
        String best = null;
        // Starting at 3 means only distances 0 to 2 can ever be accepted.
        int bestDist = 3;
        for (String k : known) {
            // The edit distance is never below the length difference, so names differing in length
            // by more than the current best distance are skipped without computing it.
            if (Math.abs(k.length() - name.length()) > bestDist) continue;
            int d = edits(name, k);
            // A tie replaces the best only with an alphabetically earlier name; e.g. "DM_VK_DRIVR"
            // against "DM_VK_DRIVER" is distance 1 and beats any distance-2 name.
            if (d < bestDist || (d == bestDist && best != null && k.compareTo(best) < 0)) {
                bestDist = d; best = k;
            }
        }
        // When nothing came within 2, best is still null here.
        return bestDist <= 2 ? best : null;
    }

    /** Levenshtein distance: transpositions cost 2 edits, so one
     *  transposed letter is 2, and the suggestion threshold above accepts
     *  exactly that and nothing further. */
    private static int edits(String a, String b) {
        // Two rows of the dynamic-programming table: previous holds distances for the first i-1
        // characters of a, and current is filled for i.
        int[] previous = new int[b.length() + 1], current = new int[b.length() + 1];
        // Row 0: turning an empty prefix of a into j characters of b takes j insertions.
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // Minimum of insertion, deletion and substitution, the last free when the
                // characters match; e.g. "ab" to "ba" ends at 2.
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                    previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            // After the swap, previous holds the row just finished, which is why the result is
            // read from previous; with an empty a the loop never runs and the result is b's
            // length.
            int[] swap = previous; previous = current; current = swap;
        }
        return previous[b.length()];
    }

    /** The line for a rejected switch: named, flagged, and -- when a known
     *  switch is near -- pointed at it. */
    static String unknownLine(String name, String value, Set<String> known) {
        String near = closest(name, known);
        // Example: name DM_VK_DRIVR with value 1 and known DM_VK_DRIVER gives "[RED] DM_VK_DRIVR
        // (1) is not a switch of this build: nothing reads it; did you mean DM_VK_DRIVER? (...)".
        return "[RED] " + name + " (" + value + ") is not a switch of this build: nothing reads it"
            + (near != null ? "; did you mean " + near + "?" : "")
            + " (docs/env_switches.tsv lists the switches)";
    }

    /** The driver switches (DM_VK_DRIVER, DM_VK_HOOKDIR) only, for the log. */
    static String[] driverEnv(List<String> names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            // The prefixes include '=', so only these exact names match, not longer names that
            // start the same way.
            if (n.startsWith("DM_VK_DRIVER=") || n.startsWith("DM_VK_HOOKDIR=")) out.add(n);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Labels the fact in verdict messages: ram_gib and android.sdk get readable words, and other
     * facts print as "key:".
     */
    private static String label(String fact) {
        if (fact.equals("ram_gib")) return "memory in GiB:";
        if (fact.equals("android.sdk")) return "Android SDK";
        return fact + ":";
    }

    /** Whether a check was made for the given requirement fact. */
    static boolean failed(List<Check> checks, String fact) {
        // Only FAIL and WARNING lines from evaluate carry a fact, so this is true exactly when a
        // rule on that fact missed or its remap test failed.
        for (Check c : checks) if (fact.equals(c.fact)) return true;
        return false;
    }

    /**
     * Used by summary to pick the overall word, where any FAIL wins over any WARNING.
     */
    static boolean any(List<Check> checks, Status status) {
        for (Check c : checks) if (c.status == status) return true;
        return false;
    }

    /**
     * Keeps the verdict lines in their original order.
     */
    static List<Check> of(List<Check> checks, Status status) {
        List<Check> out = new ArrayList<>();
        for (Check c : checks) if (c.status == status) out.add(c);
        return out;
    }

    /** Qualcomm's PCI vendor id, as the host's gpu.vendor fact spells it. */
    static final long VENDOR_QUALCOMM = 0x5143;

    /** Whether custom driver libraries suit this device: false only on an
     *  affirmative non-Qualcomm vendor id; a missing or unreadable vendor
     *  returns true. */
    static boolean customDriversFit(Map<String, String> facts) {
        String vendor = facts == null ? null : facts.get("gpu.vendor");
        // A missing or empty vendor gives true, as does one that does not parse.
        if (vendor == null || vendor.isEmpty()) return true;
        try {
            // Long.decode accepts the id in hex with 0x or # or in decimal, so "0x5143" and
            // "20803" both match.
            return Long.decode(vendor.trim()) == VENDOR_QUALCOMM;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** The driver this host presents, named from driver.id and driver.version.
     *  Null when the facts are absent or name another driver family. */
    static String driverWord(Map<String, String> facts) {
        if (facts == null) return null;
        long version;
        try {
            // A missing version decodes the empty string, which throws and returns null, so both
            // facts must be present.
            version = Long.decode(facts.getOrDefault("driver.version", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        switch (facts.getOrDefault("driver.id", "").trim()) {
            case "13": // MESA_TURNIP
                // Major is bits 22-31, minor bits 12-21 and patch bits 0-11; e.g. version 0x403005
                // gives "Turnip 1.3.5".
                return "Turnip " + ((version >> 22) & 0x3FF) + "."
                    + ((version >> 12) & 0x3FF) + "." + (version & 0xFFF);
            case "8": // QUALCOMM_PROPRIETARY -- Adreno bit layout
                // Only bits 12-21 and 0-11 are shown; e.g. version 0x200267 gives "Qualcomm
                // 512.615".
                return "Qualcomm " + ((version >> 12) & 0x3FF) + "."
                    + (version & 0xFFF);
            default:
                return null; // unknown family: keep the neutral wording
        }
    }

    /** The adapter name as the host reported it, with "(TM)" and "(R)"
     *  removed and whitespace collapsed; null when absent or empty. */
    static String gpuName(String raw) {
        if (raw == null) return null;
        // Example: "Foo (TM)  GPU" becomes "Foo GPU": the marks are removed first, then the double
        // space left behind collapses.
        String name = raw.replace("(TM)", "").replace("(R)", "")
            .replaceAll("\\s+", " ").trim();
        return name.isEmpty() ? null : name;
    }

    /** One-line device description from the host's facts. */
    static String gpu(Map<String, String> facts) {
        // Without a name, the error text is shown in preference to the unchecked marker.
        if (!facts.containsKey("gpu.name")) {
            StringBuilder g = new StringBuilder("GPU not reported");
            if (facts.containsKey("error")) g.append(" (").append(facts.get("error")).append(")");
            else if (facts.containsKey("unchecked")) g.append(" (").append(facts.get("unchecked")).append(")");
            return g.toString();
        }
        // Missing facts show as "?", and driver.info appears only when it is non-empty.
        StringBuilder g = new StringBuilder(facts.get("gpu.name")).append(", Vulkan ")
            .append(facts.getOrDefault("vk.api", "?"));
        g.append("; driver ").append(facts.getOrDefault("driver.name", "?"));
        String info = facts.getOrDefault("driver.info", "");
        if (!info.isEmpty()) g.append(" (").append(info).append(')');
        g.append(", driver ID ").append(facts.getOrDefault("driver.id", "?"))
            .append(", version ").append(facts.getOrDefault("driver.version", "?"));
        String custom = facts.getOrDefault("driver.custom", "");
        // An empty or absent driver.custom is reported as the system's driver.
        g.append(custom.isEmpty() ? ", the system's driver" : ", custom driver " + custom);
        return g.toString();
    }

    /** One-line verdict: "NAME: PASS; <gpu>; RAM x, Android SDK y; missing...". */
    static String summary(String name, Map<String, String> facts, List<Check> checks) {
        // ram_gib and android.sdk are the keys merge adds; a map built without merge prints them
        // as null.
        StringBuilder s = new StringBuilder("[readiness] ").append(name).append(": ")
            .append(any(checks, Status.FAIL) ? "FAIL" : any(checks, Status.WARNING) ? "WARN" : "PASS")
            .append("; ").append(gpu(facts)).append("; RAM ").append(facts.get("ram_gib"))
            .append(" GiB, Android SDK ").append(facts.get("android.sdk"));
        // Both lists in the one line: a required miss must not hide a degraded one.
        for (Status sev : new Status[] {Status.FAIL, Status.WARNING}) {
            List<Check> bad = of(checks, sev);
            if (bad.isEmpty()) continue;
            s.append("; ").append(sev == Status.FAIL ? "missing (required): " : "missing (degraded): ");
            // Titles are joined with commas, in verdict order.
            for (int i = 0; i < bad.size(); i++) s.append(i == 0 ? "" : ", ").append(bad.get(i).title);
        }
        return s.toString();
    }

    /** Compose the full diagnostic report: the verdict lines, then every fact
     *  in the order the map holds them. */
    static String report(String name, Map<String, String> facts, List<Check> checks) {
        // The header repeats gpu() and the platform facts, then one Check.toString line per check,
        // then the raw facts in map order, so host lines keep their order and keys merge added
        // come after them.
        StringBuilder r = new StringBuilder(name).append("\nGPU: ").append(gpu(facts))
            .append("\nRAM: ").append(facts.get("ram_gib")).append(" GiB; Android SDK ")
            .append(facts.get("android.sdk")).append('\n');
        for (Check c : checks) r.append(c).append('\n');
        r.append("-- facts --\n");
        for (Map.Entry<String, String> e : facts.entrySet()) {
            r.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return r.toString();
    }
}
