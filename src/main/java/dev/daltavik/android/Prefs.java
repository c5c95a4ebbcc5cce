/*
 * Stores the launcher's settings in one SharedPreferences file named "launcher" and commits every
 * write synchronously. Per-game values live under keys of the form key@game. Reads fall back first
 * to a recommendation computed from the game's profile rules and recorded GPU facts, then to a
 * global key or a built-in default. Frame-rate cap reads run migrateFpsCap before touching the
 * stored cap, so a value saved against an older cap list is remapped or dropped first. The class
 * also works out the screen's top refresh rate, lists each setting against its recommendation, and
 * keeps process-wide caches for a pinned driver and the app's signing hashes.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only static members; the private constructor keeps the class from being instantiated.
 */
final class Prefs {
    static final String HEAT_TEXT = "Held at 30 fps while the phone is hot; the chosen rate comes back 30 s after it has cooled.";
    static final String HOLD60_TEXT = "Off: the game drops to 30 fps when it cannot keep 60, as on the console. On: the game always runs its 60 fps mode and the app does not hold frames, so it never drops to 30; the frame rate is less even and the game runs a little slower while under 60. Only with the 60 fps cap";
    static final String PRESENT_ONLY_NOTE = "Experimental for this game. Changing the frame rate may change game speed or cause bugs.";
    static final String FPS_VARIANT_NOTE = "60 fps plays the game with its speed fixed for 60 fps. Your pick applies at the next start.";
    static final String FPS_VARIANT_MISSING = "60 fps is not in this game's build, so the game started at its own frame rate. Build the game again to add it.";
    /**
     * Base key for the marker of the cap list a per-game cap was saved under; fpsCap(c, game, v)
     * writes it and migrateFpsCap compares it.
     */
    static final String FPS_LIST = "fps_cap_list";
    /**
     * Index into DRS and DRS_NAMES, so the default is the {40, 100} row shown as "40%".
     */
    static final int DRS_DEFAULT = 5;

    static final String WINDOW_DEFAULT = "1920x1080";

    private Prefs() {
    }

    /**
     * Multi-process mode makes getSharedPreferences look at the file on disk again, which is why
     * every accessor calls of(c) afresh instead of keeping an instance.
     */
    static SharedPreferences open(Context c, String name) {
        return c.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    static SharedPreferences of(Context c) {
        return open(c, "launcher");
    }

    static boolean overlay(Context c) {
        return of(c).getBoolean("overlay", true);
    }

    static void overlay(Context c, boolean v) {
        of(c).edit().putBoolean("overlay", v).commit();
    }

    static long bananasPopped(Context c) {
        return of(c).getLong("bananas_popped", 0);
    }

    /**
     * Returns the new total, e.g. 4 after a stored 3; commit is synchronous, so the value is on
     * disk when this returns.
     */
    static long addBananaPopped(Context c) {
        long count = bananasPopped(c) + 1;
        of(c).edit().putLong("bananas_popped", count).commit();
        return count;
    }

    /**
     * Each overlay item has its own "overlay_" flag, and an item with no stored flag counts as
     * shown.
     */
    static boolean overlayItem(Context c, String key) {
        return of(c).getBoolean("overlay_" + key, true);
    }

    static void overlayItem(Context c, String key, boolean v) {
        of(c).edit().putBoolean("overlay_" + key, v).commit();
    }

    /**
     * WINDOWS, WINDOW_NAMES and WINDOW_SHORT are parallel arrays that share one index.
     */
    static final String[] WINDOWS = {
            "original", "2560x1440", "1920x1080", "1280x720", "960x540", "848x480"};
    static final String[] WINDOW_NAMES = {
            "Original (the game's own size)",
            "Phone 1440p (2560x1440)",
            "Phone 1080p (1920x1080)",
            "Phone 720p (1280x720)",
            "Phone 540p (960x540)",
            "Phone 480p (848x480)"};
    static final String[] WINDOW_SHORT = {
            "Original", "1440p", "1080p", "720p", "540p", "480p"};
    /**
     * A key not in WINDOWS, such as a custom "1600x900", comes back unchanged; "1280x720" becomes
     * "720p" when compact and "Phone 720p (1280x720)" otherwise.
     */
    static String windowName(String key, boolean compact) {
        int i = Arrays.asList(WINDOWS).indexOf(key);
        return i < 0 ? key : (compact ? WINDOW_SHORT : WINDOW_NAMES)[i];
    }

    static String window(Context c) {
        return of(c).getString("window", WINDOW_DEFAULT);
    }

    static void window(Context c, String v) {
        of(c).edit().putString("window", v).commit();
    }

    /**
     * Base keys that resetGame removes for one game; keys not listed here, such as rumble,
     * pad_map, stretch, picture_size and motion_pct, survive a reset.
     */
    static final String[] GAME_SETTINGS = {"window", "render_pct", "gfx_quality", "fps_cap",
            "gpu_driver", "gpu_ts", "pause_return", "ndsr_choice2", "ndsr_sharp", "drs2",
            "ram_saver", "decouple", "hold60", "full_vegetation", "gsr2_clarity",
            "dlss_sharp", "dlss_mode", "scene_res", "res_preset", "aspect", "cheats",
            "console_mode", "res_scale"};

    /**
     * For example ("fps_cap", "g1") gives "fps_cap@g1"; the game id is used as given.
     */
    static String gameKey(String key, String game) {
        return key + "@" + game;
    }

    static boolean rumble(Context c) {
        return of(c).getBoolean("rumble", true);
    }

    static void rumbleDefault(Context c, boolean v) {
        of(c).edit().putBoolean("rumble", v).commit();
    }

    /**
     * The per-game flag falls back to the global "rumble" flag, which itself defaults to true; the
     * global one is written through rumbleDefault.
     */
    static boolean rumble(Context c, String game) {
        return of(c).getBoolean(gameKey("rumble", game), rumble(c));
    }

    static void rumble(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("rumble", game), v).commit();
    }

    static boolean pinThreads(Context c) {
        return of(c).getBoolean("pin_threads", false);
    }

    static void pinThreadsDefault(Context c, boolean v) {
        of(c).edit().putBoolean("pin_threads", v).commit();
    }

    /**
     * Same layering as rumble, except the global default is false.
     */
    static boolean pinThreads(Context c, String game) {
        return of(c).getBoolean(gameKey("pin_threads", game), pinThreads(c));
    }

    static void pinThreads(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("pin_threads", game), v).commit();
    }

    /**
     * Converts the old button-swap keys, both the global one and the per-game "@" ones, into pad
     * maps and deletes them. It walks a copy of the key set.
     */
    static void dropXboxSwap(Context c) {
        SharedPreferences p = of(c);
        SharedPreferences.Editor out = null;
        for (String key : new ArrayList<>(p.getAll().keySet())) {
            if (!key.equals("xbox_buttons") && !key.startsWith("xbox_buttons@")) continue;
            // The editor is made only on the first matching key, so nothing is committed when no
            // old keys exist.
            if (out == null) out = p.edit();
            int mode = 0;
            // A value stored under another type reads as mode 0 instead of throwing, and its key
            // is still removed.
            try { mode = p.getInt(key, 0); } catch (ClassCastException ignored) {}
            // "xbox_buttons@g" yields game "g"; the plain key yields null and targets the global
            // pad_map.
            String game = key.startsWith("xbox_buttons@")
                    ? key.substring("xbox_buttons@".length()) : null;
            String map = game == null ? padMap(c) : padMap(c, game);
            // Mode 2 becomes an explicit A/B map only when the map that key resolves to is empty,
            // so an existing mapping is not overwritten. The read goes through p and not the
            // pending editor.
            if (mode == 2 && map.isEmpty()) {
                out.putString(game == null ? "pad_map" : gameKey("pad_map", game),
                        "BUTTON_A=A,BUTTON_B=B");
            }
            out.remove(key);
        }
        if (out != null) out.commit();
    }

    static String padFirst(Context c) {
        return of(c).getString("pad_first", "");
    }

    static void padFirst(Context c, String v) {
        // Null is stored as "", the same as the read default.
        of(c).edit().putString("pad_first", v == null ? "" : v).commit();
    }

    static final String PEANUTS_PAD_MAP = "BUTTON_A=A,BUTTON_B=B,BUTTON_X=X,BUTTON_Y=Y";
    static String padMap(Context c) {
        return of(c).getString("pad_map",
                !"peanuts-native-0.1.11".isEmpty() ? PEANUTS_PAD_MAP : "");
    }

    /**
     * Stores "" for null. Unlike padMapReset, which removes the key, this leaves a stored value
     * that overrides the read default.
     */
    static void padMapDefault(Context c, String v) {
        of(c).edit().putString("pad_map", v == null ? "" : v).commit();
    }

    static void padMapReset(Context c) {
        of(c).edit().remove("pad_map").commit();
    }

    /**
     * A per-game map falls back to the global padMap(c).
     */
    static String padMap(Context c, String game) {
        return of(c).getString(gameKey("pad_map", game), padMap(c));
    }

    /**
     * True whenever a per-game key exists, even one holding "".
     */
    static boolean ownPadMap(Context c, String game) {
        return of(c).contains(gameKey("pad_map", game));
    }

    /**
     * Null removes the per-game key through put, so the game falls back to the global map.
     */
    static void padMap(Context c, String game, String v) {
        put(c, gameKey("pad_map", game), v);
    }

    static final String[] ROTATION_NAMES = {"Landscape", "Automatic"};
    static final String[] DISPLAY_NAMES = {"Fit (keep aspect)", "Stretch to screen"};

    static boolean rotationAuto(Context c) {
        return of(c).getBoolean("rotation_auto", false);
    }

    static void rotationAuto(Context c, boolean v) {
        of(c).edit().putBoolean("rotation_auto", v).commit();
    }

    static boolean stretch(Context c, String game) {
        return of(c).getBoolean(gameKey("stretch", game), false);
    }

    static void stretch(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("stretch", game), v).commit();
    }

    /**
     * The stored value, default 100, passes through PictureFit.size on both read and write.
     */
    static int pictureSize(Context c, String game) {
        return PictureFit.size(of(c).getInt(gameKey("picture_size", game), 100));
    }

    static void pictureSize(Context c, String game, int v) {
        of(c).edit().putInt(gameKey("picture_size", game), PictureFit.size(v)).commit();
    }

    /**
     * Goes through PanelLook.of on read and write, with a default of 1; panelText below works the
     * same way.
     */
    static int panelSize(Context c) {
        return PanelLook.of(of(c).getInt("panel_size", 1));
    }

    static void panelSize(Context c, int v) {
        of(c).edit().putInt("panel_size", PanelLook.of(v)).commit();
    }

    /**
     * Goes through PadPanel.open on read and write, with a default of 0.
     */
    static int panelPad(Context c) {
        return PadPanel.open(of(c).getInt("panel_pad", 0));
    }

    static void panelPad(Context c, int v) {
        of(c).edit().putInt("panel_pad", PadPanel.open(v)).commit();
    }

    static boolean panelHinted(Context c) {
        return of(c).getBoolean("panel_hint", false);
    }

    static void panelHinted(Context c, boolean v) {
        of(c).edit().putBoolean("panel_hint", v).commit();
    }

    static int panelText(Context c) {
        return PanelLook.of(of(c).getInt("panel_text", 1));
    }

    static void panelText(Context c, int v) {
        of(c).edit().putInt("panel_text", PanelLook.of(v)).commit();
    }

    /**
     * Pace caps for limited games; paceLabel shows the 0 entry as "60 fps".
     */
    static final int[] PACE_CAPS = {0, 45, 40, 30, 20};
    static int paceMax(String game) { return FrameRateCaps.paceMax(Profile.of(game)); }
    static int[] paceCaps(String game) { return FrameRateCaps.paceCaps(Profile.of(game)); }

    /**
     * Takes the highest rounded refresh rate among the modes with the current mode's physical
     * size; when getMode gives null, every mode counts. For example, a current 60 Hz mode with
     * same-size modes at 90 and 120 and a 144 Hz mode at another size gives 120. A null display,
     * or a result outside 30..240, gives 60.
     */
    static int displayMaxHz(Display d) {
        if (d == null) return 60;
        int best = Math.round(d.getRefreshRate());
        Display.Mode cur = d.getMode();
        for (Display.Mode m : d.getSupportedModes())
            if (cur == null || m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight())
                best = Math.max(best, Math.round(m.getRefreshRate()));
        return best >= 30 && best <= 240 ? best : 60;
    }

    /**
     * Prefers the Activity's own display, since getDisplay may throw and is guarded; otherwise it
     * uses the default display from DisplayManager and passes null on when that service is
     * missing.
     */
    static int displayMaxHz(Context c) {
        Display d = null;
        try {
            if (c instanceof Activity) d = ((Activity) c).getDisplay();
        } catch (RuntimeException ignored) { }
        if (d == null) {
            DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
            d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
        }
        return displayMaxHz(d);
    }

    static int[] paceOffered(Context c, String game) {
        return FrameRateCaps.paceOffered(Profile.of(game), displayMaxHz(c));
    }

    /**
     * Null for games that are not limited; otherwise the note appears only when FrameRateCaps says
     * some of the game's pace caps lie above what this screen shows.
     */
    static String screenNote(Context c, String game) {
        if (!limited(game)) return null;
        int d = displayMaxHz(c);
        return FrameRateCaps.hidesAbove(paceCaps(game), d)
                ? "This screen shows up to " + FrameRateCaps.screenMax(d) + " fps." : null;
    }

    /**
     * Null when the chosen cap shows on this screen as it is; otherwise a cap of 0 or below is
     * reported as 60, e.g. "45 fps runs at …" with the rate FrameRateCaps.limitRate gives.
     */
    static String screenRunsNote(Context c, String game) {
        if (!limited(game)) return null;
        int t = paceCap(c, game);
        int d = displayMaxHz(c);
        if (FrameRateCaps.onScreen(t, d) == t) return null;
        return (t <= 0 ? 60 : t) + " fps runs at "
                + FrameRateCaps.limitRate(t, d) + " fps on this screen.";
    }

    /**
     * For limited games, own is ignored and the pace caps this screen offers are returned.
     * Otherwise a negative own is replaced by 0 when the game keeps its own rate, or by the stored
     * host rates, which are -1 when none have been recorded.
     */
    static int[] offeredCaps(Context c, String game, int own) {
        if (limited(game)) return paceOffered(c, game);
        if (own < 0) own = ownRate(c, game) ? 0 : hostRates(c, game);
        return FrameRateCaps.targetCaps(Profile.of(game), own);
    }

    static int[] offeredCaps(Context c, String game) {
        return offeredCaps(c, game, -1);
    }

    /**
     * Always -1 for limited games, whatever is stored.
     */
    static int hostRates(Context c, String game) {
        if (limited(game)) return -1;
        return of(c).getInt(gameKey("host_rates", game), -1);
    }

    /**
     * Writes only when the value changes, which avoids a disk commit on every call with the same
     * rates.
     */
    static void hostRates(Context c, String game, int rates) {
        if (of(c).getInt(gameKey("host_rates", game), -1) != rates)
            of(c).edit().putInt(gameKey("host_rates", game), rates).commit();
    }

    static boolean paced(String game) {
        Profile p = Profile.of(game);
        return p != null && p.decoupled;
    }

    /**
     * Per-game flag, on by default.
     */
    static boolean decouple(Context c, String game) {
        return of(c).getBoolean(gameKey("decouple", game), true);
    }

    static void decouple(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("decouple", game), v).commit();
    }

    static boolean steps(String game) {
        return FrameRateCaps.steps(Profile.of(game));
    }

    /**
     * A stored per-game value wins; otherwise the "vegetation" recommendation goes through
     * Recommend.bool with true as the fallback.
     */
    static boolean fullVegetation(Context c, String game) {
        return of(c).getBoolean(gameKey("full_vegetation", game),
                Recommend.bool(rec(c, game, "vegetation"), true));
    }

    static void fullVegetation(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("full_vegetation", game), v).commit();
    }

    static String sceneRes(Context c, String game) {
        return of(c).getString(gameKey("scene_res", game), "");
    }

    /**
     * Null or empty removes the key, so sceneRes reads "" and ownResolution no longer counts it.
     */
    static void sceneRes(Context c, String game, String v) {
        (v == null || v.isEmpty() ? of(c).edit().remove(gameKey("scene_res", game))
                : of(c).edit().putString(gameKey("scene_res", game), v)).commit();
    }

    /**
     * Stored under "opt_" + env, while the recommendation is looked up under "option." + env; both
     * prefixes must stay in step with resetGame and recStates.
     */
    static boolean gameOption(Context c, String game, String env) {
        return of(c).getBoolean(gameKey("opt_" + env, game),
                Recommend.bool(rec(c, game, "option." + env), false));
    }

    static void gameOption(Context c, String game, String env, boolean v) {
        of(c).edit().putBoolean(gameKey("opt_" + env, game), v).commit();
    }

    /**
     * Acts like a radio group: every member of the group is written, true only for the one whose
     * env equals chosen, so a chosen value outside the group turns them all off. Nothing is
     * written without a profile.
     */
    static void gameOptionGroup(Context c, String game, String group, String chosen) {
        Profile p = Profile.of(game);
        if (p == null) return;
        SharedPreferences.Editor out = of(c).edit();
        for (Profile.Option o : Profile.groupMembers(p.options, group))
            out.putBoolean(gameKey("opt_" + o.env, game), o.env.equals(chosen));
        out.commit();
    }

    static boolean hold60(Context c, String game) {
        return of(c).getBoolean(gameKey("hold60", game),
                Recommend.bool(rec(c, game, "hold60"), false));
    }

    static void hold60(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("hold60", game), v).commit();
    }

    static boolean limited(String game) {
        return FrameRateCaps.limited(Profile.of(game));
    }

    static int profileLimit(String game) {
        Profile p = Profile.of(game);
        return p == null ? 0 : p.fpsLimit;
    }

    /**
     * -2 is labelled "Game owned", and any other value of 0 or below reads as "60 fps"; 45 gives
     * "45 fps" and 90 gives "90 fps (experimental)".
     */
    static String paceLabel(int t) {
        if (t == -2) return "Game owned";
        return (t <= 0 ? 60 : t) + " fps" + (t > 60 ? " (experimental)" : "");
    }

    /**
     * Migration runs first, so the stored cap matches the current cap list. Fallback order: the
     * stored per-game value, then the recommendation, then the profile limit when it is positive
     * and the game is not owned-before, then the global value (the profile's default limit when
     * owned-before, else the global "fps_cap", else -1).
     */
    static int paceCap(Context c, String game) {
        migrateFpsCap(c, game);
        int def = profileLimit(game);
        Integer rec = recCap(c, game);
        Profile p = Profile.of(game);
        boolean owned = FrameRateCaps.ownedBefore(p);
        int global = owned ? FrameRateCaps.defaultLimit(p)
                : of(c).getInt("fps_cap", -1);
        SharedPreferences sp = of(c);
        String key = gameKey("fps_cap", game);
        int fallback = rec != null ? rec : def > 0 && !owned ? def : global;
        // The result is normalized against the game's paceMax before any snapping.
        int t = FrameRateCaps.normalize(sp.getInt(key, fallback), paceMax(game));
        // Profiles with fps modes snap to one of them; otherwise a positive cap below fpsLimitMin
        // is raised to it, e.g. 20 with a minimum of 30 gives 30, while 0 stays 0.
        if (p != null && !p.fpsModes.isEmpty()) return p.fpsMode(t);
        return t > 0 && p != null && t < p.fpsLimitMin ? p.fpsLimitMin : t;
    }

    static Integer recCap(Context c, String game) {
        return Recommend.cap(rec(c, game, "fps_cap"), limited(game));
    }

    /**
     * Removes every GAME_SETTINGS key, the lp_mode key and every profile option for the game in
     * one commit, so reads fall back to recommendations and globals.
     */
    static void resetGame(Context c, String game) {
        SharedPreferences.Editor out = of(c).edit();
        for (String key : GAME_SETTINGS)
            out.remove(gameKey(key, game));
        out.remove(gameKey("lp_mode", game));
        Profile p = Profile.of(game);
        if (p != null)
            for (Profile.Option o : p.options)
                out.remove(gameKey("opt_" + o.env, game));
        out.commit();
    }

    /**
     * Stores the kept facts and the "driver.info" line under "vk_facts@" and "vk_info@" plus the
     * key given. It skips the write when nothing is kept or both stored values already match, and
     * these are the values facts and driverFacts read back.
     */
    static void rememberFacts(Context c, String game, String gpuInfo) {
        String facts = Recommend.keep(gpuInfo);
        if (facts.isEmpty()) return;
        String line = Readiness.facts(gpuInfo).getOrDefault("driver.info", "");
        SharedPreferences sp = of(c);
        if (facts.equals(sp.getString("vk_facts@" + game, ""))
                && line.equals(sp.getString("vk_info@" + game, ""))) return;
        sp.edit().putString("vk_facts@" + game, facts)
                .putString("vk_info@" + game, line).commit();
    }

    /**
     * Records ":system" facts only while none are stored, so the first non-empty report wins and
     * later ones are ignored.
     */
    static void rememberGlFacts(Context c, String gpuInfo) {
        String facts = Recommend.keep(gpuInfo);
        if (!facts.isEmpty() && of(c).getString("vk_facts@:system", "").isEmpty())
            of(c).edit().putString("vk_facts@:system", facts).commit();
    }

    static Map<String, String> facts(Context c, String gpuKey) {
        return Readiness.facts(of(c).getString("vk_facts@" + gpuKey, ""));
    }

    /**
     * Adds the stored driver.info line on top of the parsed facts when it is not empty.
     */
    static Map<String, String> driverFacts(Context c, String gpuKey) {
        Map<String, String> f = facts(c, gpuKey);
        String line = of(c).getString("vk_info@" + gpuKey, "");
        if (!line.isEmpty()) f.put("driver.info", line);
        return f;
    }

    /**
     * Process-wide pin for one game: once pinned, recommendedDriver returns the pinned value for
     * that game, null included, without recomputing.
     */
    private static String pinnedDriver;
    private static String pinnedFor;

    /**
     * If this game is already pinned, recommendedDriver hands back the old pin, so pinning the
     * same game again keeps the first value.
     */
    static void pinDriver(Context c, String game) {
        pinnedDriver = recommendedDriver(c, game);
        pinnedFor = game;
    }

    /**
     * Parses the profile's recommend rules and evaluates them against the system facts to find the
     * needed driver. It then resolves that need among the installed drivers, keyed by folder name
     * with their stored facts in install order, passing the global "gpu_driver" value as the
     * current pick.
     */
    static String recommendedDriver(Context c, String game) {
        if (game == null) return null;
        if (game.equals(pinnedFor)) return pinnedDriver;
        Profile p = Profile.of(game);
        if (p == null || p.recommend.isEmpty()) return null;
        Map<String, String> host = facts(c, ":system");
        String need = Recommend.driver(Recommend.parse(p.recommend), host);
        if (need == null) return null;
        Map<String, Map<String, String>> installed = new LinkedHashMap<>();
        for (GpuDriver.Info d : GpuDriver.installed(c))
            installed.put(d.dir.getName(), facts(c, d.dir.getName()));
        return Recommend.resolveDriver(need, host, installed,
                of(c).getString("gpu_driver", ""));
    }

    /**
     * ":system" when no driver is selected for the game; the state builder shows this as "system".
     */
    static String driverChoice(Context c, String game) {
        GpuDriver.Info d = GpuDriver.selected(c, game);
        return d == null ? ":system" : d.dir.getName();
    }

    /**
     * Returns an empty map without a profile or rules. The resolved driver is added last, so it
     * replaces any "driver" value from the rules.
     */
    static Map<String, String> recommended(Context c, String game) {
        Profile p = game == null ? null : Profile.of(game);
        if (p == null || p.recommend.isEmpty()) return Collections.emptyMap();
        // Rules are gated by whichever stack the game resolves to as it would launch.
        Map<String, String> out = new LinkedHashMap<>(
                Recommend.values(Recommend.parse(p.recommend), facts(c, driverChoice(c, game))));
        String driver = recommendedDriver(c, game);
        if (driver != null) out.put("driver", driver);
        return out;
    }

    /**
     * Each call rebuilds the whole recommendation map, including the scan of installed drivers.
     */
    static String rec(Context c, String game, String setting) {
        return recommended(c, game).get(setting);
    }

    /**
     * Builds one row per setting shown for the game, each with its current value, whether the game
     * has its own stored value, and the recommendation. The resolution, hold-60, DRS, vegetation
     * and skip-layers rows appear only when the profile supports them. Without a profile the list
     * is empty.
     */
    static List<Recommend.State> recStates(Context c, String game) {
        List<Recommend.State> out = new ArrayList<>();
        Profile p = Profile.of(game);
        if (p != null) {
            Map<String, String> rec = recommended(c, game);
            if (!ResPresets.presets(p).isEmpty())
                out.add(state("res_preset", resolutionChoice(c, game),
                        ownResolution(c, game), rec));
            out.add(state("driver", driverChoice(c, game),
                    GpuDriver.choice(c, game) != null, rec));
            boolean dlss = dlssGame(game);
            out.add(state("upscaler",
                    dlss ? Recommend.DLSS_MODES[GameUpscaler.dlssMode(c, game)]
                            : Recommend.UPSCALERS[GameUpscaler.mode(c, game)],
                    dlss ? GameUpscaler.ownDlssMode(c, game) : GameUpscaler.ownMode(c, game), rec));
            if (steps(game))
                out.add(state("hold60", Recommend.onOff(hold60(c, game)),
                        own(c, "hold60", game), rec));
            boolean limited = limited(game);
            out.add(state("fps_cap",
                    Recommend.capName(limited ? paceCap(c, game) : fpsCap(c, game), limited),
                    ownFpsCap(c, game), rec));
            if (drsGame(game))
                out.add(state("drs", Recommend.DRS_VALUES[drs(c, game)],
                        ownDrs(c, game), rec));
            if (p.vegetationDetail)
                out.add(state("vegetation", Recommend.onOff(fullVegetation(c, game)),
                        own(c, "full_vegetation", game), rec));
            if (skipLayersGame(game))
                out.add(state("skip_layers", Recommend.onOff(skipLayers(c, game)),
                        own(c, "vk_skip_layers", game), rec));
            out.add(state("pso_async", Recommend.onOff(psoAsync(c, game)),
                    own(c, "vk_pso_async", game), rec));
            for (Profile.Option o : p.options) {
                String setting = "option." + o.env;
                out.add(new Recommend.State(setting, o.label,
                        Recommend.onOff(gameOption(c, game, o.env)),
                        own(c, "opt_" + o.env, game), rec.get(setting)));
            }
        }
        return out;
    }

    /**
     * For the driver row only, ":system" becomes "system" in both the current and the recommended
     * value, which is the spelling recName expects.
     */
    private static Recommend.State state(String setting, String current,
            boolean own, Map<String, String> rec) {
        return new Recommend.State(setting, Recommend.label(setting),
                setting.equals("driver") && ":system".equals(current) ? "system" : current,
                own, setting.equals("driver") && ":system".equals(rec.get(setting))
                        ? "system" : rec.get(setting));
    }

    /**
     * True when a per-game key exists, whatever value it holds.
     */
    private static boolean own(Context c, String key, String game) {
        return of(c).contains(gameKey(key, game));
    }

    /**
     * For each row that has a recommendation, removes the game's own keys for it so reads fall
     * back to the recommendation; rows with no recommendation keep the user's values.
     */
    static void backToRecommended(Context c, String game) {
        SharedPreferences.Editor out = of(c).edit();
        for (Recommend.State s : recStates(c, game)) {
            if (s.recommended == null) continue;
            for (String key : Recommend.prefKeys(s.setting, dlssGame(game)))
                out.remove(gameKey(key, game));
        }
        out.commit();
    }

    /**
     * Turns a stored or recommended value into display text. A driver folder that is not installed
     * falls through to the later checks and comes back as it is.
     */
    static String recName(Context c, String game, String setting, String v) {
        if (setting.equals("res_preset")) {
            ResPresets.Preset p = ResPresets.of(ResPresets.presets(Profile.of(game)), v);
            return p == null ? v : p.label;
        }
        if (setting.equals("driver")) {
            if (v.equals("system")) return "System";
            for (GpuDriver.Info d : GpuDriver.installed(c))
                if (d.dir.getName().equals(v)) return d.name;
        }
        if (v.equals("on") || v.equals("off")) return v.equals("on") ? "On" : "Off";
        if (setting.equals("upscaler")) {
            String[] values = dlssGame(game) ? Recommend.DLSS_MODES : Recommend.UPSCALERS;
            int i = Recommend.index(values, v);
            if (i >= 0) v = (dlssGame(game) ? DlssTune.MODE_NAMES : GameUpscaler.MODES)[i];
            // Text from " (" on is cut, so a name of the form "X (Y)" shows as "X".
            return v.contains(" (") ? v.substring(0, v.indexOf(" (")) : v;
        }
        if (setting.equals("drs")) {
            int i = Recommend.index(Recommend.DRS_VALUES, v);
            if (i >= 0) return DRS_NAMES[i];
        }
        // "own" shows as "the game's own", and "45" shows as "45 fps".
        if (setting.equals("fps_cap")) return v.equals("own") ? "the game's own" : v + " fps";
        return v;
    }

    /**
     * On/off values give the setting's label plus the raw value, e.g. "Hold 60 on". A cap of "45"
     * gives "45 fps cap", and the DRS value "60%" gives "Dynamic resolution 60%".
     */
    static String recCardName(Context c, String game, String setting, String v) {
        String name = recName(c, game, setting, v);
        if (v.equals("on") || v.equals("off")) {
            String label = setting.equals("hold60") ? "Hold 60"
                    : setting.startsWith("option.")
                            ? optionLabel(game, setting) : Recommend.label(setting);
            return label + " " + v;
        }
        if (setting.equals("fps_cap")) return name + " cap";
        if (setting.equals("drs")) return "Dynamic resolution " + name;
        return name;
    }

    /**
     * Falls back to the raw setting string when no option of the profile matches.
     */
    private static String optionLabel(String game, String setting) {
        Profile p = Profile.of(game);
        if (p != null)
            for (Profile.Option o : p.options)
                if (setting.equals("option." + o.env)) return o.label;
        return setting;
    }

    static boolean drsGame(String game) {
        Profile p = Profile.of(game);
        return p != null && p.drs;
    }

    /**
     * A profile that has an fps variant is never treated as present-only.
     */
    static boolean presentOnly(String game) {
        Profile p = Profile.of(game);
        return p != null && p.presentOnly && !p.hasFpsVariant();
    }

    static boolean fpsVariant(String game) {
        Profile p = Profile.of(game);
        return p != null && p.hasFpsVariant();
    }

    static boolean dlssGame(String game) {
        Profile p = Profile.of(game);
        return p != null && p.dlss;
    }

    /**
     * Each row pairs a percentage with 100, parallel to DRS_NAMES; row 0, {100, 100}, is "Off".
     */
    static final int[][] DRS = {
            {100, 100}, {80, 100}, {70, 100}, {60, 100},
            {50, 100}, {40, 100}, {30, 100}};
    static final String[] DRS_NAMES = {"Off", "80%", "70%", "60%", "50%", "40%", "30%"};

    /**
     * A stored index outside DRS falls back to DRS_DEFAULT.
     */
    static int drs(Context c) {
        int v = of(c).getInt("drs2", DRS_DEFAULT);
        return v < 0 || v >= DRS.length ? DRS_DEFAULT : v;
    }

    static void drsDefault(Context c, int v) {
        of(c).edit().putInt("drs2", v).commit();
    }

    static boolean ownDrs(Context c, String game) {
        return of(c).contains(gameKey("drs2", game));
    }

    /**
     * The default is the recommended DRS index, or the global index when there is none; a stored
     * per-game index outside 0..6, such as 9, also gives that default.
     */
    static int drs(Context c, String game) {
        int def = Recommend.index(Recommend.DRS_VALUES, rec(c, game, "drs"));
        if (def < 0) def = drs(c);
        int v = of(c).getInt(gameKey("drs2", game), def);
        return v < 0 || v >= DRS.length ? def : v;
    }

    /**
     * Null removes the per-game index so the recommendation or global value applies again.
     */
    static void drs(Context c, String game, Integer v) {
        SharedPreferences.Editor out = of(c).edit();
        String key = gameKey("drs2", game);
        (v == null ? out.remove(key) : out.putInt(key, v)).commit();
    }

    static String gameWindow(Context c, String game) {
        return of(c).getString(gameKey("window", game), defaultWindow(c, game));
    }

    /**
     * A global "window" value, once set, wins. Otherwise the profile's window is used when it is
     * one of WINDOWS, and 1920x1080 in any other case.
     */
    static String defaultWindow(Context c, String game) {
        if (of(c).contains("window")) return window(c);
        Profile p = Profile.of(game);
        return p != null && Arrays.asList(WINDOWS).contains(p.window)
                ? p.window : WINDOW_DEFAULT;
    }

    static void gameWindow(Context c, String game, String v) {
        put(c, gameKey("window", game), v);
    }

    static boolean ownWindow(Context c, String game) {
        return of(c).contains(gameKey("window", game));
    }

    static String resPreset(Context c, String game) {
        return of(c).getString(gameKey("res_preset", game), "");
    }

    static void resPreset(Context c, String game, String v) {
        put(c, gameKey("res_preset", game), v);
    }

    /**
     * Empty when the game has no presets. The stored preset is mapped through the profile's
     * presetFrom. The recommendation is used only when nothing is stored, the game has no own
     * resolution and the recommendation names a real preset. "advanced" is true whenever a window
     * or scene size was set by hand.
     */
    static String resolutionChoice(Context c, String game) {
        Profile p = Profile.of(game);
        List<ResPresets.Preset> presets = ResPresets.presets(p);
        if (presets.isEmpty()) return "";
        boolean advanced = ownWindow(c, game) || of(c).contains("window")
                || !sceneRes(c, game).isEmpty();
        String choice = ResPresets.mapStored(presets, p.presetFrom, resPreset(c, game));
        String rec = rec(c, game, "res_preset");
        if (choice.isEmpty() && !ownResolution(c, game)
                && ResPresets.of(presets, rec) != null) choice = rec;
        return ResPresets.current(presets, p, SceneRes.presets(p), choice, advanced,
                gameWindow(c, game), sceneRes(c, game));
    }

    static boolean testerRows(Context c) {
        return of(c).getBoolean("tester_rows", false);
    }

    static void testerRows(Context c, boolean v) {
        of(c).edit().putBoolean("tester_rows", v).commit();
    }

    static boolean simpleRes(Context c, String g) {
        return !testerRows(c) && !ResPresets.presets(Profile.of(g)).isEmpty();
    }

    /**
     * Any of a stored preset, a per-game window or a scene size counts as the game's own
     * resolution.
     */
    static boolean ownResolution(Context c, String g) {
        return !resPreset(c, g).isEmpty() || ownWindow(c, g) || !sceneRes(c, g).isEmpty();
    }

    static String startWindow(Context c, String game) {
        return ResPresets.window(ResPresets.presets(Profile.of(game)),
                resolutionChoice(c, game), gameWindow(c, game));
    }

    static String startScene(Context c, String game) {
        List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(game));
        return presets.isEmpty() ? sceneRes(c, game)
                : ResPresets.scene(presets, resolutionChoice(c, game), sceneRes(c, game));
    }

    /**
     * A missing percent or quality is passed as -1.
     */
    static Profile.Render render(Context c, Profile p, String game) {
        return p.renderSetting(gameWindow(c, game),
                of(c).getInt(gameKey("render_pct", game), -1),
                of(c).getInt(gameKey("gfx_quality", game), -1));
    }

    /**
     * Also writes the per-game window, so after this ownWindow and ownResolution report true.
     * Quality is stored as 1 or 0.
     */
    static void render(Context c, String game, Profile.Render r) {
        of(c).edit()
                .putString(gameKey("window", game), r.out)
                .putInt(gameKey("render_pct", game), r.pct)
                .putInt(gameKey("gfx_quality", game), r.quality ? 1 : 0)
                .commit();
    }

    /**
     * 12L << 30 is 12 GiB, so devices at or below that count as low on RAM; a missing
     * ActivityManager also counts as low.
     */
    static boolean lowRam(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return true;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.totalMem <= 12L << 30;
    }

    static final int[] FPS_CAPS = {0, 60, 30, 20, 15};

    /**
     * Returns the largest positive entry of FPS_CAPS not above cap: 45 gives 30, 100 gives 60, and
     * 10 gives 0 since no entry fits. A cap of 0 or below is returned as it is.
     */
    static int capOf(int cap) {
        if (cap <= 0) return cap;
        int best = 0;
        for (int s : FPS_CAPS)
            if (s > 0 && s <= cap && s > best) best = s;
        return best;
    }

    static int fpsCap(Context c) {
        return capOf(of(c).getInt("fps_cap", 60));
    }

    static void fpsCap(Context c, int v) {
        of(c).edit().putInt("fps_cap", v).commit();
    }

    /**
     * Recommendations apply only to games that are not limited. The profile default sees the
     * global cap only when one is stored. Limited games snap with capOf; the others are matched
     * against offeredCaps.
     */
    static int fpsCap(Context c, String game) {
        migrateFpsCap(c, game);
        Integer rec = limited(game) ? null : recCap(c, game);
        int def = FrameRateCaps.targetDefault(Profile.of(game),
                of(c).contains("fps_cap") ? fpsCap(c) : null);
        int v = of(c).getInt(gameKey("fps_cap", game), rec != null ? rec : def);
        if (limited(game)) return capOf(v);
        return FrameRateCaps.targetCap(v, offeredCaps(c, game));
    }

    static boolean chosenFpsCap(Context c, String game) {
        return ownFpsCap(c, game) || recCap(c, game) != null;
    }

    /**
     * Always false for limited or step games, whatever is stored.
     */
    static boolean ownRate(Context c, String game) {
        return !limited(game) && !steps(game)
                && of(c).getBoolean(gameKey("own_rate", game), false);
    }

    /**
     * Compares with the effective value, so for games where ownRate always reads false, a false is
     * never written.
     */
    static void ownRate(Context c, String game, boolean v) {
        if (ownRate(c, game) != v)
            of(c).edit().putBoolean(gameKey("own_rate", game), v).commit();
    }

    /**
     * The list marker is written with the cap, or with its removal, so migrateFpsCap can tell
     * which cap list the value belongs to.
     */
    static void fpsCap(Context c, String game, Integer v) {
        if (v == null)
            of(c).edit().remove(gameKey("fps_cap", game))
                    .putString(gameKey(FPS_LIST, game), fpsList(game)).commit();
        else
            of(c).edit().putInt(gameKey("fps_cap", game), v)
                    .putString(gameKey(FPS_LIST, game), fpsList(game)).commit();
    }

    static boolean ownFpsCap(Context c, String game) {
        migrateFpsCap(c, game);
        return of(c).contains(gameKey("fps_cap", game));
    }

    static String fpsList(String game) {
        return FrameRateCaps.list(Profile.of(game));
    }

    /**
     * Does nothing when FrameRateCaps finds nothing to migrate. Otherwise it stores the new marker
     * and then drops or rewrites the per-game cap, depending on whether the migrated cap is null.
     */
    static void migrateFpsCap(Context c, String game) {
        SharedPreferences sp = of(c);
        String key = gameKey("fps_cap", game), listKey = gameKey(FPS_LIST, game);
        boolean hasCap = sp.contains(key);
        FrameRateCaps.Saved saved = FrameRateCaps.migrateSaved(
                Profile.of(game), sp.getString(listKey, null),
                hasCap ? sp.getInt(key, -1) : null);
        if (saved == null) return;
        SharedPreferences.Editor out = sp.edit().putString(listKey, saved.marker);
        if (hasCap && saved.cap == null) out.remove(key);
        else if (hasCap) out.putInt(key, saved.cap);
        out.commit();
    }

    /**
     * Index 4 is 50%, the default sensitivity.
     */
    static final int MOTION_DEFAULT = 4;
    static final int[] MOTION_PCT = {10, 20, 30, 40, 50, 60, 75, 100, 125, 150};
    static final String[] MOTION_NAMES = {
            "10%", "20%", "30%", "40%", "50%", "60%", "75%", "100%", "125%", "150%"};

    static boolean ownMotionSens(Context c, String game) {
        return of(c).contains(gameKey("motion_pct", game));
    }

    /**
     * Picks the index whose percent is nearest the stored one. Ties keep the earlier winner: 55
     * stays at 50% and 15 gives 10%, while 90 gives 100%.
     */
    static int motionSens(Context c, String game) {
        SharedPreferences sp = of(c);
        int pct = sp.getInt(gameKey("motion_pct", game), MOTION_PCT[MOTION_DEFAULT]);
        int best = MOTION_DEFAULT;
        for (int i = 0; i < MOTION_PCT.length; i++)
            if (Math.abs(MOTION_PCT[i] - pct) < Math.abs(MOTION_PCT[best] - pct)) best = i;
        return best;
    }

    /**
     * For example, index 8 gives 1.25.
     */
    static float motionFactor(Context c, String game) {
        return MOTION_PCT[motionSens(c, game)] / 100f;
    }

    /**
     * v is an index into MOTION_PCT and the percent is what gets stored; null removes the key so
     * the 50% default applies again.
     */
    static void motionSens(Context c, String game, Integer v) {
        SharedPreferences.Editor out = of(c).edit();
        String key = gameKey("motion_pct", game);
        (v == null ? out.remove(key) : out.putInt(key, MOTION_PCT[v])).commit();
    }

    static boolean pauseOnReturn(Context c, String game) {
        return of(c).getBoolean(gameKey("pause_return", game), true);
    }

    static void pauseOnReturn(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("pause_return", game), v).commit();
    }

    static boolean skipLayersGame(String game) {
        Profile p = Profile.of(game);
        return p != null && !p.skipLayers.isEmpty();
    }

    static String skipLayersKeys(String game) {
        Profile p = Profile.of(game);
        return p == null ? "" : p.skipLayers;
    }

    static boolean skipLayers(Context c, String game) {
        return of(c).getBoolean(gameKey("vk_skip_layers", game),
                Recommend.bool(rec(c, game, "skip_layers"), false));
    }

    static void skipLayers(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("vk_skip_layers", game), v).commit();
    }

    /**
     * The stored flag, off by default, is passed through CheatsBridge.wanted, which gives the
     * final answer.
     */
    static boolean cheats(Context c, String game) {
        return CheatsBridge.wanted(c, game, of(c).getBoolean(gameKey("cheats", game), false));
    }

    static void cheats(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("cheats", game), v).commit();
    }

    static Set<String> cheatsOn(Context c, String game) {
        return Cheats.decodeOn(of(c).getString(gameKey("cheats_on", game), ""));
    }

    static void cheatsOn(Context c, String game, Set<String> on) {
        of(c).edit().putString(gameKey("cheats_on", game), Cheats.encodeOn(on)).commit();
    }

    /**
     * Reads the encoded set, adds or removes the one cheat, and writes the whole set back.
     */
    static void cheatOn(Context c, String game, String cheat, boolean v) {
        Set<String> on = cheatsOn(c, game);
        if (v) on.add(cheat);
        else on.remove(cheat);
        cheatsOn(c, game, on);
    }

    static boolean cheatsGame(String game) {
        return true;
    }

    static boolean instancedDraws(Context c, String game) {
        return of(c).getBoolean(gameKey("vk_instance", game), false);
    }

    static void instancedDraws(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("vk_instance", game), v).commit();
    }

    static boolean psoAsync(Context c, String game) {
        return of(c).getBoolean(gameKey("vk_pso_async", game),
                Recommend.bool(rec(c, game, "pso_async"), true));
    }

    static void psoAsync(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("vk_pso_async", game), v).commit();
    }

    static boolean ramSaver(Context c, String game) {
        return of(c).getBoolean(gameKey("ram_saver", game), false);
    }

    static void ramSaver(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("ram_saver", game), v).commit();
    }

    static boolean classicPasses(Context c, String game) {
        return of(c).getBoolean(gameKey("vk_classic_rp", game), false);
    }

    static void classicPasses(Context c, String game, boolean v) {
        of(c).edit().putBoolean(gameKey("vk_classic_rp", game), v).commit();
    }

    static String gpuTs(Context c, String game) {
        return of(c).getString(gameKey("gpu_ts", game), null);
    }

    static void gpuTs(Context c, String game, String v) {
        put(c, gameKey("gpu_ts", game), v);
    }

    static boolean adbControl(Context c) {
        return AdbControl.allowed(true, of(c).getBoolean("adb_control", false));
    }

    static void adbControl(Context c, boolean v) {
        of(c).edit().putBoolean("adb_control", v).commit();
    }

    static boolean keepScreenPreparing(Context c) {
        return of(c).getBoolean("keep_screen_preparing", true);
    }

    static void keepScreenPreparing(Context c, boolean v) {
        of(c).edit().putBoolean("keep_screen_preparing", v).commit();
    }

    static String gameLang(Context c, String game) {
        return of(c).getString(gameKey("lang", game), null);
    }

    static void gameLang(Context c, String game, String v) {
        put(c, gameKey("lang", game), v);
    }

    static String gameEnv(Context c, String game) {
        return of(c).getString(gameKey("env", game), "");
    }

    static void gameEnv(Context c, String game, String v) {
        // The value is trimmed before storing; null or blank text removes the key.
        put(c, gameKey("env", game), v == null || v.trim().isEmpty() ? null : v.trim());
    }

    /**
     * Null removes the key instead of storing a value, so contains checks report no own value
     * afterwards.
     */
    private static void put(Context c, String key, String v) {
        if (v == null) of(c).edit().remove(key).commit();
        else of(c).edit().putString(key, v).commit();
    }

    static String timeOverride(Context c) {
        return of(c).getString("time_override", "");
    }

    static void timeOverride(Context c, String v) {
        // Empty text removes the key, the same as null.
        put(c, "time_override", v == null || v.isEmpty() ? null : v);
    }

    static String folder(Context c, String key) {
        return of(c).getString("folder_" + key, null);
    }

    static void folder(Context c, String key, String v) {
        of(c).edit().putString("folder_" + key, v).commit();
    }

    /**
     * Resolves against the parent of the absolute external directory, e.g. /x/files with game "g"
     * gives /x/saves-test/g; backupsDir uses the same parent.
     */
    static File oldSaveDefault(File external, String game) {
        return new File(external.getAbsoluteFile().getParentFile(), "saves-test/" + game);
    }

    static String migratedFrom(Context c, String game) {
        return of(c).getString(gameKey("save_migrated", game), null);
    }

    static void migratedFrom(Context c, String game, String v) {
        put(c, gameKey("save_migrated", game), v);
    }

    static File backupsDir(File external, String game) {
        return new File(external.getAbsoluteFile().getParentFile(), "save-backups/" + game);
    }

    static String buildTag(Context c) {
        return Signer.tag(buildTag(), false, signers(c));
    }

    /**
     * Cached signing-certificate hashes, filled once per process.
     */
    private static String[] signers;

    /**
     * Synchronized so the cache is filled once. A missing package or null signing info caches an
     * empty array, and each entry is Signer.sha256 of one signer's certificate bytes.
     */
    static synchronized String[] signers(Context c) {
        if (signers != null) return signers;
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(
                    c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo si = pi.signingInfo;
            Signature[] sigs = si == null ? new Signature[0] : si.getApkContentsSigners();
            String[] out = new String[sigs.length];
            for (int i = 0; i < sigs.length; i++) out[i] = Signer.sha256(sigs[i].toByteArray());
            signers = out;
        } catch (PackageManager.NameNotFoundException e) {
            signers = new String[0];
        }
        return signers;
    }

    static String signerId(Context c) {
        return Signer.shortId(signers(c));
    }

    static String buildId() {
        if (!"peanuts-native-0.1.11".isEmpty()) return "peanuts-native-0.1.11";
        return Signer.buildId(false, "0.1.11", "663e598b3c93", "", "release-0.1.11");
    }

    private static String buildTag() {
        if (!"peanuts-native-0.1.11".isEmpty()) return "peanuts-native-0.1.11";
        return Signer.buildTag(false, buildId());
    }

    static String aspect(Context c, String game) {
        return of(c).getString(gameKey("aspect", game), null);
    }

    static void aspect(Context c, String game, String v) {
        put(c, gameKey("aspect", game), v);
    }

    /**
     * Values of 0 or below, and 60 or above, give 0; the rest round down to 45, 40, 30 or 20, e.g.
     * 50 gives 45, 35 gives 30 and 5 gives 20.
     */
    static int paceOf(int raw) {
        if (raw <= 0 || raw >= 60) return 0;
        return raw >= 45 ? 45 : raw >= 40 ? 40 : raw >= 30 ? 30 : 20;
    }
}
