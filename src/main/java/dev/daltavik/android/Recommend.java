package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The Recommended card's rules: what a profile recommends for this phone, and how the game's
 * settings stand against it.
 *
 * A profile's recommend column holds rules separated by ';'. A rule is "[conditions?]settings":
 * the conditions are fact terms separated by ',' that must all hold (none: the rule always
 * applies), the settings are key=value pairs separated by ','. Later rules override earlier
 * ones. A term is key[&amp;mask]OP value with OP one of = != &gt;= &lt; ~ (contains); numbers
 * (decimal or 0x hex) compare as numbers, dotted versions with &gt;= and &lt; as versions, text
 * without regard to case. Example: "upscaler=sgsr1;gpu.vendor=0x5143?driver=turnip&gt;=24,
 * fps_cap=30".
 */
final class Recommend {
    /** The stored value of each upscaler pick, parallel to GameUpscaler.MODES. */
    static final String[] UPSCALERS = {"nearest", "bilinear", "fsr1", "native", "sgsr1"};
    /** Parallel to DlssTune.MODE_NAMES. */
    static final String[] DLSS_MODES = {"gsr2", "fsr1", "bilinear", "fsr3"};
    /** Parallel to Prefs.DRS and Prefs.DRS_NAMES. */
    static final String[] DRS_VALUES = {"off", "80", "70", "60", "50", "40", "30"};

    private Recommend() {}

    /** One rule: its conditions and the settings it recommends. */
    static final class Rule {
        final String when;
        final Map<String, String> set;

        Rule(String when, Map<String, String> set) {
            this.when = when;
            this.set = set;
        }
    }

    /** One setting of the game against its recommendation (null: none). */
    static final class State {
        final String setting;
        final String label;
        final String current;
        final boolean own;
        final String recommended;

        State(String setting, String label, String current, boolean own, String recommended) {
            this.setting = setting;
            this.label = label;
            this.current = current;
            this.own = own;
            this.recommended = recommended;
        }

        /** The setting has a recommendation and differs from it. */
        boolean changed() {
            return recommended != null && !recommended.equals(current);
        }
    }

    static List<Rule> parse(String text) {
        List<Rule> out = new ArrayList<>();
        if (text == null) return out;
        for (String part : text.split(";")) {
            int q = part.indexOf('?');
            String when = q >= 0 ? part.substring(0, q).trim() : "";
            Map<String, String> set = new LinkedHashMap<>();
            for (String pair : part.substring(q + 1).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && !pair.substring(eq + 1).trim().isEmpty())
                    set.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            if (!set.isEmpty()) out.add(new Rule(when, set));
        }
        return out;
    }

    /** Every recommended value whose rule holds for the facts; a later rule wins. */
    static Map<String, String> values(List<Rule> rules, Map<String, String> facts) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Rule r : rules)
            if (matches(r.when, facts)) out.putAll(r.set);
        return out;
    }

    /** The driver the rules ask for on this host, or null. */
    static String driver(List<Rule> rules, Map<String, String> host) {
        return values(rules, host).get("driver");
    }

    /**
     * The driver choice meeting a need: ":system" when the need is "system" or the system driver
     * meets it, else the current global choice when it meets it, else the first installed driver
     * that does (an installed folder named like the need meets it). Null when none does.
     */
    static String resolveDriver(String need, Map<String, String> host,
            Map<String, Map<String, String>> installed, String current) {
        if (need == null) return null;
        if (need.equalsIgnoreCase("system") || fits(need, host)) return ":system";
        if (installed.containsKey(need)) return need;
        if (current != null && installed.containsKey(current)
                && fits(need, installed.get(current))) return current;
        for (Map.Entry<String, Map<String, String>> e : installed.entrySet())
            if (fits(need, e.getValue())) return e.getKey();
        return null;
    }

    /** A need is a driver family as Readiness names it, with an optional minimum version:
     *  "turnip" or "turnip>=24.1". */
    private static boolean fits(String need, Map<String, String> facts) {
        String word = Readiness.driverWord(facts);
        if (word == null) return false;
        int sp = word.indexOf(' ');
        String family = sp > 0 ? word.substring(0, sp) : word;
        String version = sp > 0 ? word.substring(sp + 1) : "0";
        int ge = need.indexOf(">=");
        String want = (ge >= 0 ? need.substring(0, ge) : need).trim();
        return family.equalsIgnoreCase(want)
                && (ge < 0 || Readiness.compare(version, need.substring(ge + 2)) >= 0);
    }

    /** Whether every term of a condition holds; an empty condition always does. */
    static boolean matches(String when, Map<String, String> facts) {
        if (when == null || when.trim().isEmpty()) return true;
        for (String term : when.split(","))
            if (!term.trim().isEmpty() && !term(term.trim(), facts)) return false;
        return true;
    }

    private static final String[] OPS = {"!=", ">=", "=", "<", "~"};

    private static boolean term(String term, Map<String, String> facts) {
        String op = null;
        int at = -1;
        for (String o : OPS) {
            int i = term.indexOf(o);
            if (i > 0 && (at < 0 || i < at)) { at = i; op = o; }
        }
        if (op == null || facts == null) return false;
        String key = term.substring(0, at).trim();
        String want = term.substring(at + op.length()).trim();
        Long mask = null;
        int amp = key.indexOf('&');
        if (amp > 0) {
            mask = number(key.substring(amp + 1));
            key = key.substring(0, amp).trim();
            if (mask == null) return false;
        }
        String have = facts.get(key);
        if (have == null) return false;
        Long h = number(have), w = number(want);
        if (mask != null) {
            if (h == null) return false;
            h = h & mask;
        }
        switch (op) {
            case "~":
                return have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
            case ">=":
                return Readiness.compare(h != null ? String.valueOf(h) : have,
                        w != null ? String.valueOf(w) : want) >= 0;
            case "<":
                return Readiness.compare(h != null ? String.valueOf(h) : have,
                        w != null ? String.valueOf(w) : want) < 0;
            default:
                boolean eq = h != null && w != null ? h.longValue() == w.longValue()
                        : have.equalsIgnoreCase(want);
                return op.equals("=") == eq;
        }
    }

    private static Long number(String s) {
        try {
            return Long.decode(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether a facts snapshot names its GPU: a vendor and a device id that read as numbers. */
    static boolean known(Map<String, String> facts) {
        if (facts == null) return false;
        Long vendor = number(facts.getOrDefault("gpu.vendor", ""));
        Long device = number(facts.getOrDefault("gpu.device", ""));
        return vendor != null && vendor != 0 && device != null;
    }

    /** The facts worth keeping for the rules: the GPU's and the driver's, without driver.info
     *  (kept apart) and nothing when the check did not answer. One key=value line each. */
    static String keep(String gpuInfo) {
        Map<String, String> facts = Readiness.facts(gpuInfo);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : facts.entrySet()) {
            String k = e.getKey();
            if (!(k.startsWith("gpu.") || k.startsWith("driver.") || k.startsWith("vk."))
                    || k.equals("driver.info")) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(k).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The driver choice the start-up GPU check ran with: the launcher's choice while the env's
     *  last driver line is its own (or there is none), else null (an env line chose another). */
    static String probedChoice(String loader, String silent, String choice) {
        if (loader == null ? silent == null : loader.equals(silent)) return choice;
        return null;
    }

    static String label(String setting) {
        switch (setting) {
            case "res_preset": return "Resolution";
            case "driver": return "GPU driver";
            case "upscaler": return "Upscaler";
            case "hold60": return "Hold 60";
            case "fps_cap": return "Frame rate cap";
            case "drs": return "Dynamic resolution";
            case "vegetation": return "Full vegetation";
            case "skip_layers": return "Hidden layers off";
            case "pso_async": return "Background pipelines";
            default: return setting;
        }
    }

    /** The game's preference keys behind a setting, cleared to take the recommendation. */
    static Iterable<String> prefKeys(String setting, boolean dlss) {
        switch (setting) {
            case "res_preset": return Arrays.asList("res_preset", "window", "scene_res");
            case "driver": return Collections.singletonList("gpu_driver");
            case "upscaler": return Collections.singletonList(dlss ? "dlss_mode" : "ndsr_choice2");
            case "hold60": return Collections.singletonList("hold60");
            case "fps_cap": return Collections.singletonList("fps_cap");
            case "drs": return Collections.singletonList("drs2");
            case "vegetation": return Collections.singletonList("full_vegetation");
            case "skip_layers": return Collections.singletonList("vk_skip_layers");
            case "pso_async": return Collections.singletonList("vk_pso_async");
            default:
                return setting.startsWith("option.")
                        ? Collections.singletonList("opt_" + setting.substring(7))
                        : Collections.emptyList();
        }
    }

    /** The card's line: every recommended value by its name, or null without any. */
    static String line(List<State> states, BiFunction<String, String, String> name) {
        StringBuilder sb = new StringBuilder();
        for (State s : states) {
            if (s.recommended == null) continue;
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(name.apply(s.setting, s.recommended));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    static int changedCount(List<State> states) {
        int n = 0;
        for (State s : states)
            if (s.changed()) n++;
        return n;
    }

    /** null for none. */
    static String changedLine(int n) {
        if (n <= 0) return null;
        return n == 1 ? "You changed 1 recommended setting."
                : "You changed " + n + " recommended settings.";
    }

    /** A row's tag: Changed, Recommended, or null without a recommendation. */
    static String tag(State s) {
        if (s.recommended == null) return null;
        return s.changed() ? "Changed" : "Recommended";
    }

    /** The start log's line. */
    static String logLine(List<State> states) {
        StringBuilder sb = new StringBuilder("[nxlaunch] recommended:");
        int n = 0;
        for (State s : states) {
            if (s.recommended == null) continue;
            sb.append(n++ == 0 ? " " : ", ").append(s.setting).append('=').append(s.recommended);
            if (s.changed()) sb.append(" (changed: ").append(s.current).append(')');
        }
        return n == 0 ? sb.append(" none").toString() : sb.toString();
    }

    static int index(String[] values, String v) {
        return v == null ? -1 : Arrays.asList(values).indexOf(v);
    }

    /** "on" or "off", else the default. */
    static boolean bool(String v, boolean dflt) {
        return "on".equals(v) || (!"off".equals(v) && dflt);
    }

    static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /** A cap as the rules spell it: "own" for the game's own rate (-2 when the game's rate is
     *  limited, 0 otherwise), a limited cap of 0 or less as 60. */
    static String capName(int cap, boolean limited) {
        if (limited ? cap == -2 : cap == 0) return "own";
        if (limited && cap <= 0) return "60";
        return String.valueOf(cap);
    }

    /** The cap a rule value stands for, or null for none or a value that is no cap. */
    static Integer cap(String v, boolean limited) {
        if (v == null) return null;
        if (v.equals("own")) return limited ? -2 : 0;
        try {
            int n = Integer.parseInt(v.trim());
            return n > 0 ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
