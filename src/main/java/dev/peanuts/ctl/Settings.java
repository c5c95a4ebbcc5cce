/*
 * Validates one cmd=set key and value into a Change and leaves storing it to the caller. parse
 * lowercases both, switches on the key, and each branch checks whether the key may be set per
 * game, globally or both, maps the value to its stored form (a list index, a count of quarters, a
 * Boolean, a driver name, or null to clear a per-game value) and tags it with when it takes
 * effect. Bad input raises Request.Bad: bad_args for the wrong scope, bad_value for a value,
 * unknown_key for a key. The five-argument overload passes no driver list, so then gpu_driver only
 * takes system or default.
 */
package dev.peanuts.ctl;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** cmd=set: the settings this command changes. */
public final class Settings {

    private Settings() {}

    public static final List<String> KEYS = Arrays.asList(
            "console_mode", "res_scale", "upscaler", "fps_cap",
            "overlay", "keep_screen_on", "gpu_driver", "fast_cores", "hold60",
            "bottom_screen_games", "display");

    /** Values of bottom_screen_games. */
    static final List<String> GAMES_PAGES =
            Arrays.asList("android", "stats", "cover");
    /** Display modes; the index is the stored code, default is fit. */
    static final List<String> DISPLAYS = Arrays.asList("fit", "stretch", "fill");
    /** Resolution upscalers; the index is the stored code. */
    static final List<String> UPSCALERS = Arrays.asList("nearest", "bilinear", "fsr1", "native", "sgsr1");
    /** res_scale factors; QUARTERS holds the stored code (the factor in quarters). */
    static final String[] SCALES = {"0.5", "0.75", "1", "1.25", "1.5", "2"};
    /**
     * QUARTERS runs parallel to SCALES by index: "1.25" at index 3 is stored as 5 and "2" at index
     * 5 as 8.
     */
    static final int[] QUARTERS = {2, 3, 4, 5, 6, 8};
    /** fps_cap steps for the global setting (-1 and 0 are special). */
    static final int[] GLOBAL_CAPS = {-1, 0, 60, 30, 20, 15};

    /** One validated setting, ready for the caller to store. */
    public static final class Change {
        public final String key;
        public final boolean perGame;
        /** Integer code, Boolean, String, or null for the per-game default. */
        public final Object value;
        /** When the change takes effect: "now" or "next_start". */
        public final String effective;

        Change(String key, boolean perGame, Object value, String effective) {
            this.key = key;
            this.perGame = perGame;
            this.value = value;
            this.effective = effective;
        }
    }

    /**
     * Validate one setting. For a per-game fps_cap, globalCaps are the allowed
     * steps and dockedNow selects the docked profile's spelling.
     */
    public static Change parse(String keyRaw, String valueRaw, boolean perGame,
                               int[] globalCaps, boolean dockedNow) throws Request.Bad {
        return parse(keyRaw, valueRaw, perGame, globalCaps, dockedNow, null);
    }

    /**
     * Same, with the installed driver names gpu_driver's value must match.
     */
    public static Change parse(String keyRaw, String valueRaw, boolean perGame,
                               int[] globalCaps, boolean dockedNow,
                               List<String> drivers) throws Request.Bad {
        // Every branch below compares these lowercase copies; only gpu_driver goes back to
        // valueRaw, so its result keeps the installed driver's own spelling.
        String key = keyRaw.toLowerCase(Locale.ROOT);
        String value = valueRaw.toLowerCase(Locale.ROOT);
        // Per game, default clears the stored value (null). Globally some keys turn it into a
        // concrete value (fast_cores false, gpu_driver system, console_mode -1, res_scale 4,
        // fps_cap -1) and the rest refuse it.
        boolean isDefault = value.equals("default");

        switch (key) {
            case "hold60": {
                if (!perGame) throw new Request.Bad("bad_args",
                        key + " is one game's setting: give a title_id");
                // hold60 exists only per game, so default here always means clearing it.
                if (isDefault) return new Change(key, true, null, "next_start");
                Boolean v = onOff(value);
                if (v == null) throw bad(key, "on, off or default", value);
                return new Change(key, true, v, "next_start");
            }
            case "keep_screen_on":
            case "overlay": {
                if (perGame) throw new Request.Bad("bad_args",
                        key + " is one setting for every game: give no title_id");
                // These global switches take the same words as onOff, but default is refused
                // because there is no per-game value to clear.
                if (value.equals("on") || value.equals("true") || value.equals("1")) {
                    return new Change(key, false, true, "now");
                }
                if (value.equals("off") || value.equals("false") || value.equals("0")) {
                    return new Change(key, false, false, "now");
                }
                throw bad(key, "on or off", value);
            }
            case "fast_cores": {
                if (isDefault) {
                    if (perGame) return new Change(key, true, null, "next_start");
                    // Global default turns fast_cores off rather than clearing it.
                    return new Change(key, false, false, "next_start");
                }
                Boolean v = onOff(value);
                if (v == null) throw bad(key, "on, off or default", value);
                return new Change(key, perGame, v, "next_start");
            }
            case "gpu_driver": {
                if (isDefault) {
                    if (perGame) return new Change(key, true, null, "next_start");
                    return new Change(key, false, "system", "next_start");
                }
                if (value.equals("system")) {
                    return new Change(key, perGame, "system", "next_start");
                }
                if (drivers != null) {
                    for (String d : drivers) {
                        // The trimmed raw value is compared case-insensitively and the list's own
                        // entry is returned, so a different casing still stores the installed
                        // name. An empty or null list falls through to the error.
                        if (d.equalsIgnoreCase(valueRaw.trim())) {
                            return new Change(key, perGame, d, "next_start");
                        }
                    }
                }
                throw new Request.Bad("bad_value", key
                        + " is system, an installed driver or default, not " + valueRaw
                        + (drivers == null || drivers.isEmpty() ? ". No driver is installed."
                        : ". Installed: " + String.join(", ", drivers) + "."));
            }
            case "bottom_screen_games": {
                if (perGame) throw new Request.Bad("bad_args",
                        key + " is one setting for every game: give no title_id");
                if (!GAMES_PAGES.contains(value)) {
                    throw bad(key, String.join(", ", GAMES_PAGES), value);
                }
                return new Change(key, false, value, "next_start");
            }
            case "display": {
                if (!perGame) throw new Request.Bad("bad_args",
                        key + " is one game's setting: give a title_id");
                // display's default stores code 0, which is fit, not null; an unknown word gives
                // indexOf -1 and is refused.
                int code = isDefault ? 0 : DISPLAYS.indexOf(value);
                if (code < 0) throw bad(key,
                        String.join(", ", DISPLAYS) + " or default", value);
                return new Change(key, true, code, "next_start");
            }
            case "upscaler": {
                // Globally, default is not an upscaler name, so it reaches indexOf, gets -1 and is
                // refused; the error lists "or default" only per game.
                if (isDefault && perGame) return new Change(key, true, null, "next_start");
                int code = UPSCALERS.indexOf(value);
                if (code < 0) throw bad(key,
                        String.join(", ", UPSCALERS) + (perGame ? " or default" : ""), value);
                return new Change(key, perGame, code, "next_start");
            }
            case "console_mode": {
                if (isDefault) {
                    if (perGame) return new Change(key, true, null, "next_start");
                    return new Change(key, false, -1, "next_start");
                }
                if (value.equals("docked")) return new Change(key, perGame, 0, "next_start");
                if (value.equals("handheld")) return new Change(key, perGame, 1, "next_start");
                throw bad(key, "docked, handheld or default", value);
            }
            case "res_scale": {
                if (isDefault && perGame) return new Change(key, true, null, "next_start");
                // A trailing x is dropped, so "1.5x" matches "1.5". The match is on the string, so
                // "1.0" is refused. Global default means factor 1, stored as 4.
                String factor = isDefault ? "1"
                        : (value.endsWith("x") ? value.substring(0, value.length() - 1) : value);
                for (int i = 0; i < SCALES.length; i++) {
                    if (SCALES[i].equals(factor)) {
                        // The stored value is the factor's code in quarters.
                        return new Change(key, perGame, QUARTERS[i], "next_start");
                    }
                }
                throw bad(key, String.join(", ", SCALES) + " or default", value);
            }
            case "fps_cap": {
                if (isDefault && perGame) return new Change(key, true, null, "next_start");
                // The docked spelling applies only per game; globally the fixed GLOBAL_CAPS are
                // used and own is always step 0.
                boolean dockedProfile = perGame && dockedNow;
                int[] steps = perGame ? globalCaps : GLOBAL_CAPS;
                // The global default is the -1 step.
                Integer cap = -1;
                if (!isDefault) {
                    // own is step 0, or -2 in the docked per-game profile. A value that is not a
                    // number leaves cap null, and the check below refuses it.
                    if (value.equals("own")) cap = dockedProfile ? -2 : 0;
                    else {
                        cap = null;
                        try {
                            cap = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                // In the docked profile step 0 is spelled 60: 60 is stored as
                // 0 and a bare 0 is refused.
                if (cap != null && dockedProfile && cap == 60) cap = 0;
                else if (cap != null && dockedProfile && cap == 0) cap = null;
                // Refused when the value did not parse, is an explicit -1 (that step is reached
                // only through default) or is not among the steps. Example: global "45" lists
                // "own, 60, 30, 20, 15 or default", with -1 skipped and 0 shown as own.
                if (cap == null || value.equals("-1") || !contains(steps, cap)) {
                    StringBuilder allowed = new StringBuilder();
                    for (int s : steps) {
                        if (s == -1) continue;
                        String name = s == 0 ? (dockedProfile ? "60" : "own")
                                : (s == -2 ? "own" : String.valueOf(s));
                        allowed.append(allowed.length() > 0 ? ", " : "").append(name);
                    }
                    throw bad(key, allowed + " or default", value);
                }
                return new Change(key, perGame, cap, "next_start");
            }
            default:
                throw new Request.Bad("unknown_key", keyRaw
                        + " is not a setting this command changes ("
                        + String.join(", ", KEYS) + ")");
        }
    }

    /**
     * Anything other than the six words gives null, so each caller can throw with its own list of
     * allowed words.
     */
    private static Boolean onOff(String v) {
        if (v.equals("on") || v.equals("true") || v.equals("1")) return true;
        if (v.equals("off") || v.equals("false") || v.equals("0")) return false;
        return null;
    }

    private static Request.Bad bad(String key, String allowed, String got) {
        return new Request.Bad("bad_value", key + " is " + allowed + ", not " + got);
    }

    /**
     * A plain linear scan, since the steps array is unsorted and may hold -1, 0 and -2 in any
     * order.
     */
    private static boolean contains(int[] steps, int cap) {
        for (int s : steps) if (s == cap) return true;
        return false;
    }
}
