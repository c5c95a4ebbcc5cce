/*
 * Reads and writes the app's settings through Android SharedPreferences, mostly in the private
 * "peanuts" file, with the pad-layout, Amiibo and tab settings in "peanuts_panel" and side-by-side
 * layouts in "peanuts_beside". Folder lists are kept as one or more fixed scalar keys plus a JSON
 * array of extras; writers split a list across those keys and readers join them again. Per-title,
 * per-folder and per-store settings share one key scheme built by key(), which upper-cases its
 * first argument. A few readers migrate older stored values the first time they run. String
 * writers go through put(), which deletes the key for null or empty input instead of storing an
 * empty string.
 */
package dev.peanuts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import dev.peanuts.folders.FolderList;
import dev.peanuts.ui.StatsConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static accessors; every method takes a Context so it can open the preferences file
 * itself, and nothing is cached between calls.
 */
public final class PeanutsPrefs {

    /** Pad layouts returned by {@link #menuLayout}. */
    public static final int LAYOUT_TWO = 0, LAYOUT_RIGHT = 1, LAYOUT_BOTTOM = 2;

    /** Values for {@link #amiiboWhen}: how an Amiibo scan is handled. */
    public static final int AMIIBO_SUGGEST = 0, AMIIBO_LIGHT = 1, AMIIBO_AUTO = 2;

    /**
     * Exactly sixteen hex digits in either case; because callers use matches(), the whole string
     * must fit, so a longer or padded id is rejected.
     */
    private static final Pattern TITLE_ID = Pattern.compile("[0-9A-Fa-f]{16}");
    /**
     * Group 1 is a base title id and group 2 a hex mod id of any length after "-mod-", e.g.
     * "0100ABCD00000000-mod-Ff" gives "0100ABCD00000000" and "Ff".
     */
    private static final Pattern VARIANT_ID = Pattern.compile("([0-9A-Fa-f]{16})-mod-([0-9A-Fa-f]+)");

    private PeanutsPrefs() {}

    /**
     * The main preferences file; every accessor that does not name "peanuts_panel" or
     * "peanuts_beside" reads and writes here.
     */
    static SharedPreferences of(Context c) {
        return c.getSharedPreferences("peanuts", Context.MODE_PRIVATE);
    }

    public static File keysFile(Context c) {
        // Resolves to <filesDir>/keys/prod.keys; only the path is built, and nothing is created on
        // disk.
        return new File(new File(c.getFilesDir(), "keys"), "prod.keys");
    }

    public static File fontsDir(Context c) {
        return new File(new File(c.getFilesDir(), "firmware"), "fonts");
    }

    /** The Mii model folder, next to the firmware fonts. */
    public static File miiModelDir(Context c) {
        // The parent of fontsDir is <filesDir>/firmware, so this resolves to
        // <filesDir>/firmware/miimodel.
        return new File(fontsDir(c).getParentFile(), "miimodel");
    }

    /** Where custom icons are stored. */
    public static File iconsDir(Context c) {
        return new File(c.getFilesDir(), "icons");
    }

    public static boolean hasKeys(Context c) {
        // A zero-length file counts as missing, so an empty keys file reads the same as no file.
        return keysFile(c).isFile() && keysFile(c).length() > 0;
    }

    public static boolean hasFonts(Context c) {
        // Only the presence of standard.ttf is tested; other font files are not checked.
        return new File(fontsDir(c), "standard.ttf").isFile();
    }

    public static String firmwareDir(Context c) {
        return of(c).getString("firmware_dir", null);
    }

    public static void firmwareDir(Context c, String path) {
        // Passing null or "" deletes the key, so the reader then returns null again.
        put(c, "firmware_dir", path);
    }

    /** The firmware version last read (0 = nothing read yet). */
    public static int firmwareRead(Context c) {
        return of(c).getInt("firmware_read", 0);
    }

    public static void firmwareRead(Context c, int version) {
        of(c).edit().putInt("firmware_read", version).apply();
    }

    public static String gameDir(Context c) {
        List<String> dirs = gameDirs(c);
        // The first folder of the joined list counts as the main game folder; null when no folder
        // is stored.
        return dirs.isEmpty() ? null : dirs.get(0);
    }

    public static List<String> gameDirs(Context c) {
        // The single scalar "game_dir" (possibly null) is handed to FolderList.read as the fixed
        // part, and the parsed "game_dirs_extra" array as the rest.
        return FolderList.read(Collections.singletonList(of(c).getString("game_dir", null)), extra(c, "game_dirs_extra"));
    }

    public static void gameDirs(Context c, List<String> dirs) {
        // Element 0 goes to "game_dir" and everything after it to the extras array, mirroring how
        // gameDirs reads them back.
        list(c, new String[]{"game_dir"}, "game_dirs_extra", dirs);
    }

    /** The folders for updates and DLC, plus any extras. */
    public static List<String> addonDirs(Context c) {
        SharedPreferences p = of(c);
        // Two fixed keys in this order; the writer below fills them by position, so [A, B, C]
        // stores update_dir=A, dlc_dir=B and extras ["C"].
        return FolderList.read(Arrays.asList(p.getString("update_dir", null), p.getString("dlc_dir", null)), extra(c, "addon_dirs_extra"));
    }

    public static void addonDirs(Context c, List<String> dirs) {
        // A one-element list stores update_dir, removes dlc_dir and removes the extras key.
        list(c, new String[]{"update_dir", "dlc_dir"}, "addon_dirs_extra", dirs);
    }

    /** The extra media folders, stored only as a list. */
    public static List<String> mediaDirs(Context c) {
        // No scalar keys exist for media, so the whole list lives in the JSON array.
        return FolderList.read(Collections.<String>emptyList(), extra(c, "media_dirs"));
    }

    public static void mediaDirs(Context c, List<String> dirs) {
        list(c, new String[0], "media_dirs", dirs);
    }

    /**
     * Parses the stored JSON array and keeps each non-empty entry in order; a missing key parses
     * as "[]", and malformed JSON fails in the constructor, so the result is then empty.
     */
    private static List<String> extra(Context c, String key) {
        List<String> extra = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(of(c).getString(key, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                String path = stored.optString(i, "");
                if (!path.isEmpty()) {
                    extra.add(path);
                }
            }
        } catch (JSONException ignored) {
        }
        return extra;
    }

    /**
     * Shared writer for the folder lists: the first scalars.length entries go to the named scalar
     * keys in order and the rest to a JSON array under extraKey.
     */
    private static void list(Context c, String[] scalars, String extraKey, List<String> dirs) {
        SharedPreferences.Editor edit = of(c).edit();
        // A scalar with no matching list entry is removed, so shrinking the list clears stale
        // values instead of leaving old folders behind.
        for (int i = 0; i < scalars.length; i++) {
            if (i < dirs.size()) {
                edit.putString(scalars[i], dirs.get(i));
            } else {
                edit.remove(scalars[i]);
            }
        }
        JSONArray extra = new JSONArray();
        // Extras start right after the scalars, e.g. with one scalar and four folders, entries 1
        // to 3 land in the array.
        for (int i = scalars.length; i < dirs.size(); i++) {
            extra.put(dirs.get(i));
        }
        // An empty remainder deletes the key rather than storing "[]"; extra() reads both the same
        // way.
        if (extra.length() == 0) {
            edit.remove(extraKey);
        } else {
            edit.putString(extraKey, extra.toString());
        }
        // All scalar and extras changes go through one editor, so they are applied together.
        edit.apply();
    }

    /** The game folder a path lies under, as resolved by FolderList.home. */
    public static File homeFor(Context c, File path) {
        // A null path reaches FolderList.home as null; otherwise the absolute path is matched
        // against the current game folders.
        return FolderList.home(gameDirs(c), path == null ? null : path.getAbsolutePath());
    }

    /** Use .nsp files directly. */
    public static boolean directNsp(Context c) {
        return of(c).getBoolean("direct_nsp", false);
    }

    public static void directNsp(Context c, boolean on) {
        of(c).edit().putBoolean("direct_nsp", on).apply();
    }

    public static String buildDir(Context c) {
        return of(c).getString("build_dir", null);
    }

    /** The primary build folder followed by the extras, de-duplicated in order. */
    public static List<String> buildDirs(Context c) {
        SharedPreferences p = of(c);
        List<String> out = new ArrayList<>();
        String primary = p.getString("build_dir", null);
        // A null or empty primary is skipped, so the list may start with an extra.
        if (primary != null && !primary.isEmpty()) {
            out.add(primary);
        }
        try {
            JSONArray extra = new JSONArray(p.getString("build_dirs_extra", "[]"));
            for (int i = 0; i < extra.length(); i++) {
                String dir = extra.optString(i, "");
                // Entries already in the list, including a copy of the primary, are dropped, so a
                // repeated folder appears once at its first position.
                if (!dir.isEmpty() && !out.contains(dir)) {
                    out.add(dir);
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public static void buildDirs(Context c, List<String> dirs) {
        SharedPreferences.Editor edit = of(c).edit();
        // An empty list removes the primary but still stores "[]" for the extras, which reads back
        // as no folders.
        if (dirs.isEmpty()) {
            edit.remove("build_dir");
        } else {
            edit.putString("build_dir", dirs.get(0));
        }
        JSONArray extra = new JSONArray();
        // Entries from index 1 on become extras without de-duplication; buildDirs drops repeats
        // when reading.
        for (int i = 1; i < dirs.size(); i++) {
            extra.put(dirs.get(i));
        }
        edit.putString("build_dirs_extra", extra.toString()).apply();
    }

    public static String frontendDir(Context c) {
        return of(c).getString("frontend_dir", null);
    }

    public static void frontendDir(Context c, String path) {
        put(c, "frontend_dir", path);
    }

    /** A newline-separated list of packages, de-duplicated in order. */
    public static List<String> frontendClear(Context c) {
        List<String> out = new ArrayList<>();
        // An unset key splits into a single empty string, which is skipped, giving an empty list.
        for (String pkg : of(c).getString("frontend_clear", "").split("\n")) {
            if (!pkg.isEmpty() && !out.contains(pkg)) {
                out.add(pkg);
            }
        }
        return out;
    }

    public static void frontendClear(Context c, List<String> pkgs) {
        // Joining an empty list gives "", which put treats as a removal.
        put(c, "frontend_clear", TextUtils.join("\n", pkgs));
    }

    /** The build folder chosen for a title; null when unset or no longer listed. */
    public static String chosenBuildDir(Context c, String titleId) {
        String dir = of(c).getString(key(titleId, "build_dir"), null);
        // A stored folder counts only while it is still listed by buildDirs, so removing a build
        // folder makes this read null without deleting the per-title key.
        return dir != null && buildDirs(c).contains(dir) ? dir : null;
    }

    public static void chosenBuildDir(Context c, String titleId, String dir) {
        // The titleId must be non-null because key() upper-cases it.
        put(c, key(titleId, "build_dir"), dir);
    }

    public static boolean validTitleId(String id) {
        return id != null && TITLE_ID.matcher(id).matches();
    }

    /** A title's folder inside the primary build folder (null without one or for an invalid id). */
    public static File buildGameDir(Context c, String titleId) {
        return buildGameDir(buildDir(c), titleId);
    }

    public static File buildGameDir(String buildDir, String titleId) {
        // Null when no primary build folder is set or the id is not sixteen hex digits.
        if (buildDir == null || buildDir.isEmpty() || !validTitleId(titleId)) {
            return null;
        }
        // The id is upper-cased, so lower- and upper-case spellings of one title share one folder.
        return new File(buildDir, titleId.toUpperCase(Locale.ROOT));
    }

    /** A title's folder in every build folder. */
    public static List<File> buildGameDirs(Context c, String titleId) {
        List<File> out = new ArrayList<>();
        if (validTitleId(titleId)) {
            // The id is already validated and buildDirs never yields empty entries, so each call
            // here returns a folder; the order follows buildDirs.
            for (String dir : buildDirs(c)) {
                out.add(buildGameDir(dir, titleId));
            }
        }
        return out;
    }

    /** A converter pack dir: either a base-game dir (<title>/pack) or a variant dir (<base>/mod-<id>/pack). */
    public static File buildPackDir(Context c, String packageId) {
        // A null id becomes "", which matches neither pattern and fails validTitleId, so the
        // result is null.
        Matcher variant = VARIANT_ID.matcher(packageId == null ? "" : packageId);
        if (variant.matches()) {
            File gameDir = buildGameDir(c, variant.group(1));
            // The base id is upper-cased by buildGameDir and the mod id lower-cased here, e.g.
            // "0100abcd00000000-mod-FF" gives <build>/0100ABCD00000000/mod-ff/pack.
            return gameDir == null ? null : new File(gameDir, "mod-" + variant.group(2).toLowerCase(Locale.ROOT) + "/pack");
        }
        // A plain title id maps to <build>/<ID>/pack; anything that is neither a variant nor a
        // valid id gives null.
        File gameDir = buildGameDir(c, packageId);
        return gameDir == null ? null : new File(gameDir, "pack");
    }

    public static boolean buildOnlyCharging(Context c) {
        return of(c).getBoolean("build_only_charging", false);
    }

    public static void buildOnlyCharging(Context c, boolean on) {
        of(c).edit().putBoolean("build_only_charging", on).apply();
    }

    public static boolean buildOvernight(Context c) {
        return of(c).getBoolean("build_overnight", false);
    }

    public static void buildOvernight(Context c, boolean on) {
        of(c).edit().putBoolean("build_overnight", on).apply();
    }

    /** Setup wizard state: the completed flag, the current step, and per-step marks. */
    public static boolean setupDone(Context c) {
        return of(c).getBoolean("setup_done", false);
    }

    public static void setupDone(Context c, boolean done) {
        of(c).edit().putBoolean("setup_done", done).apply();
    }

    public static String setupStep(Context c) {
        return of(c).getString("setup_step", null);
    }

    public static void setupStep(Context c, String step) {
        put(c, "setup_step", step);
    }

    /** The furthest step the wizard reached. Cleared by {@link #setupClear}. */
    public static String setupFurthest(Context c) {
        return of(c).getString("setup_furthest", null);
    }

    public static void setupFurthest(Context c, String step) {
        put(c, "setup_furthest", step);
    }

    public static boolean setupMark(Context c, String step) {
        // Per-step marks use the key "setup_" plus the step name, e.g. step "keys_later" reads
        // "setup_keys_later".
        return of(c).getBoolean("setup_" + step, false);
    }

    public static void setupMark(Context c, String step, boolean done) {
        of(c).edit().putBoolean("setup_" + step, done).apply();
    }

    public static void setupClear(Context c) {
        // Clears the step, the furthest step and three named marks, but leaves "setup_done" and
        // any other step marks untouched.
        of(c).edit().remove("setup_step").remove("setup_furthest").remove("setup_keys_later").remove("setup_firmware_later").remove("setup_addons_skipped").apply();
    }

    public static boolean developerReadout(Context c) {
        return of(c).getBoolean("developer_readout", false);
    }

    public static void developerReadout(Context c, boolean on) {
        of(c).edit().putBoolean("developer_readout", on).apply();
    }

    /** Use the bottom screen. On by default. */
    public static boolean bottomScreen(Context c) {
        return of(c).getBoolean("bottom_screen", true);
    }

    public static void bottomScreen(Context c, boolean on) {
        of(c).edit().putBoolean("bottom_screen", on).apply();
    }

    /** Use the bottom screen in games; turning it on picks the stats page when no page was stored yet. */
    public static boolean bottomScreenInGames(Context c) {
        return of(c).getBoolean("bottom_screen_games", true);
    }

    public static void bottomScreenInGames(Context c, boolean on) {
        // The flag is staged first so the default page, when needed, is written in the same apply.
        SharedPreferences.Editor edit = of(c).edit().putBoolean("bottom_screen_games", on);
        // An existing page is kept; only a first enable stores the stats page, which also stops
        // the migration below from ever choosing the cover for this install.
        if (on && !of(c).contains("bottom_screen_games_page")) {
            edit.putString("bottom_screen_games_page", GAMES_STATS);
        }
        edit.apply();
    }

    public static final String GAMES_STATS = "stats", GAMES_COVER = "cover";

    /** What the in-game bottom screen shows. Without a stored page, an explicitly enabled
        "bottom_screen_games" setting is migrated to the cover. */
    public static String bottomScreenGamesPage(Context c) {
        SharedPreferences p = of(c);
        // The false default means only an explicitly stored true is migrated; an unset flag, which
        // bottomScreenInGames reads as true, falls through to the stats default.
        if (!p.contains("bottom_screen_games_page") && p.getBoolean("bottom_screen_games", false)) {
            // Writing the page makes the migration run once, since later reads find the key.
            p.edit().putString("bottom_screen_games_page", GAMES_COVER).apply();
            return GAMES_COVER;
        }
        // Any stored value other than "cover", including unknown ones, reads as stats.
        return GAMES_COVER.equals(p.getString("bottom_screen_games_page", GAMES_STATS)) ? GAMES_COVER : GAMES_STATS;
    }

    public static void bottomScreenGamesPage(Context c, String page) {
        of(c).edit().putString("bottom_screen_games_page", page).apply();
    }

    /** What the stats screen shows, in the format of {@link dev.peanuts.ui.StatsConfig}. */
    public static String statsShown(Context c) {
        // Runs the migration before every read; after the first run it returns at once on the
        // stored flag.
        statsMigrate(c);
        return of(c).getString("stats_shown", null);
    }

    public static void statsShown(Context c, String csv) {
        of(c).edit().putString("stats_shown", csv).apply();
    }

    /** An auto-protection toggle (unset = ON). */
    public static boolean statsGuard(Context c, String key) {
        statsMigrate(c);
        // Each guard has its own key, "stats_guard_" plus the given name, and an unset guard reads
        // as on.
        return of(c).getBoolean("stats_guard_" + key, true);
    }

    public static void statsGuard(Context c, String key, boolean on) {
        of(c).edit().putBoolean("stats_guard_" + key, on).apply();
    }

    /** One-time migration of the old stats keys. */
    private static void statsMigrate(Context c) {
        SharedPreferences p = of(c);
        if (p.getBoolean("stats_migrated", false)) {
            return;
        }
        // The done flag is staged in the same editor as the migrated values, so they are written
        // together and the migration is not repeated.
        SharedPreferences.Editor edit = p.edit().putBoolean("stats_migrated", true);
        // A non-null result from StatsConfig.migrateShown replaces the stored list; null leaves it
        // as it is.
        String shown = StatsConfig.migrateShown(p.getString("stats_shown", null));
        if (shown != null) {
            edit.putString("stats_shown", shown);
        }
        // An enabled old auto-off guard turns on auto-dim; the old key itself is not removed.
        if (p.getBoolean("stats_guard_auto_off", false)) {
            edit.putBoolean("stats_guard_auto_dim", true);
        }
        edit.apply();
    }

    /** Live graph view on the stats screen. */
    public static boolean statsGraphLive(Context c) {
        return of(c).getBoolean("stats_graph_live", false);
    }

    public static void statsGraphLive(Context c, boolean live) {
        of(c).edit().putBoolean("stats_graph_live", live).apply();
    }

    /** Stats screen brightness, clamped to 30..100 (default = full). */
    public static int statsBrightness(Context c) {
        // The stored value is clamped only on read, e.g. 10 reads as 30 and 150 as 100, while the
        // writer below stores whatever it is given.
        return Math.max(30, Math.min(100, of(c).getInt("stats_brightness", 100)));
    }

    public static void statsBrightness(Context c, int pct) {
        of(c).edit().putInt("stats_brightness", pct).apply();
    }

    /** Global haptics kill-switch. */
    public static boolean hapticsOff(Context c) {
        return of(c).getBoolean("haptics_off", false);
    }

    public static void hapticsOff(Context c, boolean off) {
        of(c).edit().putBoolean("haptics_off", off).apply();
    }

    /** The color theme id (default classic). */
    public static String theme(Context c) {
        return of(c).getString("theme", "classic");
    }

    public static void theme(Context c, String theme) {
        // Uses commit, so the write finishes synchronously before the method returns, unlike most
        // setters here, which use apply.
        of(c).edit().putString("theme", theme).commit();
    }

    /** Which game the current picture was generated for. */
    public static String pictureFor(Context c) {
        return of(c).getString("picture_for", null);
    }

    public static void pictureFor(Context c, String title) {
        of(c).edit().putString("picture_for", title).apply();
    }

    /** Reduce motion. */
    public static boolean motionReduced(Context c) {
        return of(c).getBoolean("motion_reduced", false);
    }

    public static void motionReduced(Context c, boolean reduced) {
        of(c).edit().putBoolean("motion_reduced", reduced).apply();
    }

    /** Smoothing master switch, default off. */
    public static boolean smooth(Context c) {
        return of(c).getBoolean("smooth", false);
    }

    public static void smooth(Context c, boolean on) {
        of(c).edit().putBoolean("smooth", on).commit();
    }

    /** A per-item smoothing toggle, default on. */
    public static boolean smoothItem(Context c, String name) {
        // Each item's key is "smooth_" plus its name, separate from the "smooth" master key.
        return of(c).getBoolean("smooth_" + name, true);
    }

    public static void smoothItem(Context c, String name, boolean on) {
        of(c).edit().putBoolean("smooth_" + name, on).commit();
    }

    /** Mix other playback with the game's audio. Default off. */
    public static boolean mixAudio(Context c) {
        return of(c).getBoolean("mix_audio", false);
    }

    public static void mixAudio(Context c, boolean on) {
        of(c).edit().putBoolean("mix_audio", on).commit();
    }

    public static boolean swapScreens(Context c) {
        return of(c).getBoolean("swap_screens", false);
    }

    public static void swapScreens(Context c, boolean on) {
        of(c).edit().putBoolean("swap_screens", on).apply();
    }

    /** The library's sort key (default "last") and whether it is grouped (default on). */
    public static String librarySort(Context c) {
        return of(c).getString("library_sort", "last");
    }

    public static void librarySort(Context c, String key) {
        of(c).edit().putString("library_sort", key).apply();
    }

    public static boolean librarySortGrouped(Context c) {
        return of(c).getBoolean("library_sort_grouped", true);
    }

    public static void librarySortGrouped(Context c, boolean grouped) {
        of(c).edit().putBoolean("library_sort_grouped", grouped).apply();
    }

    /** The library view (default grid). */
    public static String homeView(Context c) {
        return of(c).getString("home_view", "grid");
    }

    public static void homeView(Context c, String key) {
        of(c).edit().putString("home_view", key).apply();
    }

    /** Zoom level per view (0 = base). */
    public static int homeZoom(Context c, String view) {
        return of(c).getInt("home_zoom_" + view, 0);
    }

    public static void homeZoom(Context c, String view, int level) {
        of(c).edit().putInt("home_zoom_" + view, level).apply();
    }

    public static boolean tvPlay(Context c) {
        return of(c).getBoolean("tv_play", false);
    }

    public static void tvPlay(Context c, boolean on) {
        of(c).edit().putBoolean("tv_play", on).apply();
    }

    public static boolean tvCompanion(Context c) {
        return of(c).getBoolean("tv_companion", false);
    }

    public static void tvCompanion(Context c, boolean on) {
        of(c).edit().putBoolean("tv_companion", on).apply();
    }

    /** Side-by-side companion mode, on by default. */
    public static boolean beside(Context c) {
        return of(c).getBoolean("companion_beside", true);
    }

    public static void beside(Context c, boolean on) {
        of(c).edit().putBoolean("companion_beside", on).apply();
    }

    /** A stored side-by-side layout, kept in its own preferences file. */
    public static String besideLayout(Context c, String compaction, String rungDp) {
        // The layout key reuses key(), so compaction is upper-cased, e.g. "wide" and "400" give
        // "t.WIDE.400".
        return besidePrefs(c).getString(key(compaction, rungDp), null);
    }

    public static void besideLayout(Context c, String compaction, String rungDp, String tokens) {
        SharedPreferences.Editor edit = besidePrefs(c).edit();
        String key = key(compaction, rungDp);
        // A null token string deletes the stored layout instead of storing null.
        if (tokens == null) {
            edit.remove(key);
        } else {
            edit.putString(key, tokens);
        }
        // Written with commit, so the layout is on disk when the call returns.
        edit.commit();
    }

    private static SharedPreferences besidePrefs(Context c) {
        // Kept in a separate file opened with MODE_MULTI_PROCESS, apart from the main preferences.
        return c.getSharedPreferences("peanuts_beside", Context.MODE_MULTI_PROCESS);
    }

    public static List<File> roots(Context c) {
        // Game folders come first, then update and DLC folders, then build folders, and this order
        // is what FolderList.read receives.
        List<String> dirs = new ArrayList<>(gameDirs(c));
        dirs.addAll(addonDirs(c));
        dirs.addAll(buildDirs(c));
        List<File> out = new ArrayList<>();
        // The combined list is passed with null extras, and each resulting path becomes a File.
        for (String path : FolderList.read(dirs, null)) {
            out.add(new File(path));
        }
        return out;
    }

    private static String key(String titleId, String field) {
        // Builds "t.<FIRST>.<field>", e.g. ("0100abcd00000000", "update") gives
        // "t.0100ABCD00000000.update"; folder paths and store keys are upper-cased the same way,
        // and a null first argument throws NullPointerException.
        return "t." + titleId.toUpperCase(Locale.ROOT) + "." + field;
    }

    public static long firstSeen(Context c, String titleId) {
        // 0 means the title has no stored first-seen time.
        return of(c).getLong(key(titleId, "first_seen"), 0L);
    }

    /**
     * Writes every entry in one editor so the whole batch is applied at once; each value must be
     * non-null because it is unboxed for putLong.
     */
    public static void firstSeen(Context c, Map<String, Long> seen) {
        SharedPreferences.Editor edit = of(c).edit();
        for (Map.Entry<String, Long> e : seen.entrySet()) {
            edit.putLong(key(e.getKey(), "first_seen"), e.getValue());
        }
        edit.apply();
    }

    public static String chosenUpdate(Context c, String titleId) {
        return of(c).getString(key(titleId, "update"), null);
    }

    public static void chosenUpdate(Context c, String titleId, String updatePath) {
        put(c, key(titleId, "update"), updatePath);
    }

    public static long takeUpdate(Context c, String titleId) {
        // -1 means no version is stored.
        return of(c).getLong(key(titleId, "update_version"), -1L);
    }

    public static void takeUpdate(Context c, String titleId, long version) {
        SharedPreferences.Editor edit = of(c).edit();
        String key = key(titleId, "update_version");
        // Any negative version removes the key, so it reads back as -1, e.g. storing -5 then
        // reading gives -1.
        if (version < 0) {
            edit.remove(key);
        } else {
            edit.putLong(key, version);
        }
        edit.apply();
    }

    /** The DLC marked to be left out. */
    public static List<String> skipDlc(Context c, String folder) {
        return strings(c, key(folder, "dlc_out"));
    }

    public static void skipDlc(Context c, String folder, List<String> names) {
        // An empty list is stored as "[]" rather than removed; strings() reads both as empty.
        of(c).edit().putString(key(folder, "dlc_out"), new JSONArray(names).toString()).apply();
    }

    /** The newest DLC already acknowledged; empty when unset. */
    public static String foundSeen(Context c, String folder) {
        // Unlike the null-default readers, an unset value reads as "", which matches what put
        // leaves behind for empty input.
        return of(c).getString(key(folder, "found_seen"), "");
    }

    public static void foundSeen(Context c, String folder, String newest) {
        put(c, key(folder, "found_seen"), newest);
    }

    public static List<String> chosenDlc(Context c, String titleId) {
        return strings(c, key(titleId, "dlc"));
    }

    /**
     * Reads a stored JSON array of strings; malformed JSON gives an empty list, and a failure on
     * one element stops the loop while keeping the entries read before it.
     */
    private static List<String> strings(Context c, String key) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(of(c).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static void chosenDlc(Context c, String titleId, List<String> raws) {
        // Strings are copied one by one into a fresh array, and an empty list is stored as "[]".
        JSONArray array = new JSONArray();
        for (String raw : raws) {
            array.put(raw);
        }
        of(c).edit().putString(key(titleId, "dlc"), array.toString()).apply();
    }

    public static String companion(Context c, String storeKey) {
        return of(c).getString(key(storeKey, "companion"), null);
    }

    public static void companion(Context c, String storeKey, String vpkPath) {
        put(c, key(storeKey, "companion"), vpkPath);
    }

    public static boolean installCompanion(Context c, String storeKey) {
        String key = key(storeKey, "install_companion");
        // A stored choice wins; without one the default comes from Companion.hasSecondDisplay, so
        // the true fallback in getBoolean is never used.
        return of(c).contains(key) ? of(c).getBoolean(key, true) : Companion.hasSecondDisplay(c);
    }

    public static void installCompanion(Context c, String storeKey, boolean install) {
        of(c).edit().putBoolean(key(storeKey, "install_companion"), install).apply();
    }

    public static String packImportPick(Context c) {
        return of(c).getString("pack_import_pick", null);
    }

    public static void packImportPick(Context c, String uri) {
        put(c, "pack_import_pick", uri);
    }

    public static boolean modsTab(Context c, String storeKey) {
        // Per-store toggle under "t.<KEY>.mods_tab", separate from the global "mods_tab" read by
        // modsTabAll.
        return of(c).getBoolean(key(storeKey, "mods_tab"), true);
    }

    public static void modsTab(Context c, String storeKey, boolean on) {
        of(c).edit().putBoolean(key(storeKey, "mods_tab"), on).apply();
    }

    public static String kitsAhead(Context c) {
        String ahead = of(c).getString("kits_ahead", "mine");
        // Only "all" and "build" are kept; any other stored value, e.g. "everything", reads as
        // "mine".
        return ahead.equals("all") || ahead.equals("build") ? ahead : "mine";
    }

    public static void kitsAhead(Context c, String ahead) {
        of(c).edit().putString("kits_ahead", ahead).apply();
    }

    public static long kitFixSeen(Context c, String titleId) {
        // -1 means no track has been acknowledged for the title.
        return of(c).getLong(key(titleId, "kit_fix_seen"), -1L);
    }

    public static void kitFixSeen(Context c, String titleId, long trackId) {
        of(c).edit().putLong(key(titleId, "kit_fix_seen"), trackId).apply();
    }

    /** Kit downloads over mobile data, and the separate beta updates toggle. */
    public static boolean kitsMobile(Context c) {
        return of(c).getBoolean("kits_mobile", false);
    }

    public static void kitsMobile(Context c, boolean on) {
        of(c).edit().putBoolean("kits_mobile", on).apply();
    }

    public static boolean betaUpdates(Context c) {
        return of(c).getBoolean("beta_updates", false);
    }

    public static void betaUpdates(Context c, boolean on) {
        of(c).edit().putBoolean("beta_updates", on).apply();
    }

    public static boolean modsTabAll(Context c) {
        return of(c).getBoolean("mods_tab", true);
    }

    public static void modsTabAll(Context c, boolean on) {
        of(c).edit().putBoolean("mods_tab", on).apply();
    }

    /** The selected quick-key set. */
    public static int quickKey(Context c) {
        return of(c).getInt("quick_key", 0);
    }

    public static void quickKey(Context c, int slot) {
        of(c).edit().putInt("quick_key", slot).apply();
    }

    /** How Amiibo scans are handled ("amiibo_when" in peanuts_panel); out-of-range values read as SUGGEST. */
    public static int amiiboWhen(Context c) {
        int when = panel(c).getInt("amiibo_when", AMIIBO_SUGGEST);
        // Values outside 0..2, e.g. 5 or -1, read as AMIIBO_SUGGEST; the writer stores any int.
        return when >= AMIIBO_SUGGEST && when <= AMIIBO_AUTO ? when : AMIIBO_SUGGEST;
    }

    public static void amiiboWhen(Context c, int when) {
        panel(c).edit().putInt("amiibo_when", when).apply();
    }

    private static SharedPreferences panel(Context c) {
        return c.getSharedPreferences("peanuts_panel", Context.MODE_PRIVATE);
    }

    /** The pad layout: the panel's choice or the pick, whichever was written last. Unknown values read as
        LAYOUT_TWO. */
    public static int menuLayout(Context c) {
        SharedPreferences panelPrefs = panel(c);
        SharedPreferences prefs = of(c);
        int layout;
        // The panel value is used when present and not older than the pick; a missing timestamp
        // reads as 0 and a tie goes to the panel, e.g. panel at 1000 and pick at 2000 selects the
        // pick.
        if (panelPrefs.contains("menu_layout")
                && panelPrefs.getLong("menu_layout_at", 0) >= prefs.getLong("menu_layout_pick_at", 0)) {
            layout = panelPrefs.getInt("menu_layout", LAYOUT_TWO);
        } else {
            // With neither value stored this reads LAYOUT_TWO.
            layout = prefs.getInt("menu_layout_pick", LAYOUT_TWO);
        }
        // Anything other than LAYOUT_RIGHT or LAYOUT_BOTTOM, including unknown stored ints, reads
        // as LAYOUT_TWO.
        return layout == LAYOUT_RIGHT || layout == LAYOUT_BOTTOM ? layout : LAYOUT_TWO;
    }

    public static void menuLayout(Context c, int layout) {
        // The layout and its wall-clock time are written in one apply, so menuLayout can compare
        // this choice with the pick.
        panel(c).edit().putInt("menu_layout", layout).putLong("menu_layout_at", System.currentTimeMillis()).apply();
    }

    /** The layout pick stored in the main preferences, with the time it was made. */
    public static void menuLayoutPick(Context c, int layout) {
        // The time stored here competes with the panel's time in menuLayout.
        of(c).edit().putInt("menu_layout_pick", layout).putLong("menu_layout_pick_at", System.currentTimeMillis()).apply();
    }

    /** Whether a pad layout has ever been chosen. */
    public static boolean menuLayoutPicked(Context c) {
        // True once either the main-file pick or the panel layout exists, whatever its value.
        return of(c).contains("menu_layout_pick") || panel(c).contains("menu_layout");
    }

    /** Whether the layout question was asked (0 = not asked). */
    public static int menuLayoutAsked(Context c) {
        return of(c).getInt("menu_layout_asked", 0);
    }

    public static void menuLayoutAsked(Context c, int asked) {
        of(c).edit().putInt("menu_layout_asked", asked).apply();
    }

    /** The floating menu's remembered tab. */
    public static String panelTab(Context c) {
        // Opens the same file that panel() returns.
        return c.getSharedPreferences("peanuts_panel", Context.MODE_PRIVATE).getString("tab", "");
    }

    public static void panelTab(Context c, String tab) {
        // tab must be non-null, since equals is called on it.
        SharedPreferences sp = c.getSharedPreferences("peanuts_panel", Context.MODE_PRIVATE);
        // Skip the write when nothing changed.
        if (!tab.equals(sp.getString("tab", ""))) {
            sp.edit().putString("tab", tab).apply();
        }
    }

    private static void put(Context c, String key, String value) {
        SharedPreferences.Editor edit = of(c).edit();
        // Null and empty strings both delete the key, so readers that default to null never see
        // "".
        if (value == null || value.isEmpty()) {
            edit.remove(key);
        } else {
            edit.putString(key, value);
        }
        edit.apply();
    }
}
