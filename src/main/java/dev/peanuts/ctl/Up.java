package dev.peanuts.ctl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import dev.peanuts.PeanutsPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the dev.daltavik.android classes (MainActivity, GameSettings,
 * Prefs, GpuDriver and friends) through reflection only.
 */
final class Up {
    private Up() {}

    private static final String PKG = "dev.daltavik.android.";

    /** Loads a class of the dev.daltavik.android package by its simple name. */
    static Class<?> k(String simpleName) throws ClassNotFoundException {
        // Class.forName also initializes the class the first time it is loaded.
        return Class.forName(PKG + simpleName);
    }

    /** Invokes a declared method; a RuntimeException thrown by the method itself
     *  is rethrown as is, any other cause is wrapped with the method name. */
    static Object call(Class<?> cls, Object receiver, String name, Class<?>[] paramTypes, Object... args)
            throws ReflectiveOperationException {
        Method method = cls.getDeclaredMethod(name, paramTypes);
        // Lets methods of any access level be called; getDeclaredMethod finds only methods
        // declared on cls itself, not inherited ones.
        method.setAccessible(true);
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked failures pass through unchanged, so callers can catch the target's own
            // exception types; checked exceptions and Errors are wrapped with the method name.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new ReflectiveOperationException(name + ": " + cause, cause);
        }
    }

    static Object call(Object receiver, String name) throws ReflectiveOperationException {
        // Looks up on the receiver's runtime class, so a method declared only in a superclass is
        // not found here.
        return call(receiver.getClass(), receiver, name, new Class<?>[0]);
    }

    static Object get(Class<?> cls, Object receiver, String name) throws ReflectiveOperationException {
        // Like call, only fields declared on cls itself are found; static fields take a null
        // receiver.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(receiver);
    }

    static Object get(Object receiver, String name) throws ReflectiveOperationException {
        return get(receiver.getClass(), receiver, name);
    }

    static void set(Class<?> cls, Object receiver, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(receiver, value);
    }

    /** toString() of the value, or "" for null. */
    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    // ---- live MainActivity instance ----

    static boolean isMain(Activity act) {
        // Compares the class name, so no class needs loading; a null activity gives false.
        return act != null && act.getClass().getName().equals(PKG + "MainActivity");
    }

    static Intent mainIntent(Context ctx) throws ClassNotFoundException {
        return new Intent(ctx, k("MainActivity"));
    }

    static void page(Activity act, boolean key) throws ReflectiveOperationException {
        // close the advanced panel before switching pages
        if (Boolean.TRUE.equals(get(k("MainActivity"), act, "advancedOpen")))
            call(k("MainActivity"), act, "closeAdvanced", new Class<?>[0]);
        call(k("MainActivity"), act, "page", new Class<?>[]{boolean.class}, key);
    }

    /** Which screen the activity is on: advanced, game, settings or home. */
    static String pageOf(Activity act) throws ReflectiveOperationException {
        // Order matters: an open advanced panel wins over an open game screen, and the game screen
        // wins over the settingsPage flag.
        if (Boolean.TRUE.equals(get(k("MainActivity"), act, "advancedOpen"))) return "advanced";
        if (get(k("MainActivity"), act, "settingsGame") != null) return "game";
        if (Boolean.TRUE.equals(get(k("MainActivity"), act, "settingsPage"))) return "settings";
        return "home";
    }

    /** The game whose settings screen is open, or null. */
    static Object pageGame(Activity act) throws ReflectiveOperationException {
        return get(k("MainActivity"), act, "settingsGame");
    }

    // ---- GameSettings — its members used here are static

    static String tab() throws ReflectiveOperationException {
        // A null tab reads as "".
        return str(get(k("GameSettings"), null, "tab"));
    }

    static void openGame(Activity act, Object game, String tab) throws ReflectiveOperationException {
        // open runs first, so the tab compared below is the one open leaves set.
        call(k("GameSettings"), null, "open", new Class<?>[]{k("MainActivity"), k("Game")}, act, game);
        // switch to the requested tab only when it differs from the current one
        if (tab != null && !tab.equals(tab())) {
            set(k("GameSettings"), null, "tab", tab);
            call(k("MainActivity"), act, "gameSettingsTop", new Class<?>[0]);
        }
    }

    static void launch(Activity act, Object game) throws ReflectiveOperationException {
        call(k("MainActivity"), act, "launch", new Class<?>[]{k("Game")}, game);
    }

    static boolean needAccess(Activity act, File dir) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(call(k("MainActivity"), act, "needAccess", new Class<?>[]{File.class}, dir));
    }

    // ---- Game — copied fields of the app's Game, plus the raw instance

    static final class Game {
        final Object raw;
        final String titleId, name, gameDir, packDir;
        final long used;
        Game(Object raw) throws ReflectiveOperationException {
            this.raw = raw;
            titleId = str(get(raw, "titleId"));
            name = str(get(raw, "name"));
            gameDir = str(get(raw, "gameDir"));
            packDir = str(get(raw, "packDir"));
            // A null used field throws here; text fields that are null become "".
            used = ((Number) get(raw, "used")).longValue();
        }
    }

    static List<Game> games(Context ctx) throws ReflectiveOperationException {
        List<Game> out = new ArrayList<>();
        for (Object g : (List<?>) call(k("Game"), null, "load", new Class<?>[]{Context.class}, ctx))
            out.add(new Game(g));
        return out;
    }

    /** The most-used game with the given titleId (case-insensitive), or null. */
    static Game game(Context ctx, String titleId) throws ReflectiveOperationException {
        // Ties keep the first game found; a null titleId, an empty list or no match gives null.
        Game best = null;
        for (Game g : games(ctx))
            if (g.titleId.equalsIgnoreCase(titleId) && (best == null || g.used > best.used)) best = g;
        return best;
    }

    // ---- Profile

    static boolean hasProfile(String titleId) throws ReflectiveOperationException {
        Object p = call(k("Profile"), null, "of", new Class<?>[]{String.class}, titleId);
        return p != null;
    }

    // ---- Pack

    static boolean isDump(File f) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(call(k("Pack"), null, "isDump", new Class<?>[]{File.class}, f));
    }

    // ---- Ondevice's prepare panel; null when there is none for this activity

    static Object panel(Activity act) throws ReflectiveOperationException {
        Object pan = get(k("Ondevice"), null, "panel");
        // Identity check: a panel left over from another activity instance counts as none.
        if (pan == null || get(pan, "a") != act) return null;
        return pan;
    }

    static Object panelJob(Object pan) throws ReflectiveOperationException {
        return get(pan, "job");
    }

    /** The go button's label, or "" when the button is not visible. */
    static String panelButton(Object pan) throws ReflectiveOperationException {
        Button b = (Button) get(pan, "go");
        // An invisible button and an empty label both give "".
        return b.getVisibility() == View.VISIBLE ? str(b.getText()) : "";
    }

    static boolean panelOffersAnyway(Object pan) throws ReflectiveOperationException {
        return ((View) get(pan, "anyway")).getVisibility() == View.VISIBLE;
    }

    /** Runs the go button's own handler. */
    static void panelGoOrPause(Object pan) throws ReflectiveOperationException {
        call(pan, "goOrPause");
    }

    static void panelPrepareAgain(Object pan, File job) throws ReflectiveOperationException {
        call(pan.getClass(), pan, "picked", new Class<?>[]{File.class, boolean.class, File.class, boolean.class},
            job, true, null, true);
    }

    static void panelTryAnyway(Object pan, Object liveJob) throws ReflectiveOperationException {
        // The flag is set and saved before the panel is shown and the service is started with this
        // same job object.
        call(liveJob.getClass(), liveJob, "tryAnyway", new Class<?>[]{boolean.class}, true);
        call(liveJob, "save");
        call(pan, "show");
        call(pan.getClass(), pan, "startService", new Class<?>[]{liveJob.getClass()}, liveJob);
    }

    /** The remembered job, or null when there is none or it cannot be read. */
    static Object job(Context ctx) {
        try {
            File remembered = (File) call(k("Job"), null, "remembered", new Class<?>[]{Context.class}, ctx);
            // A remembered path that is missing or not a plain file counts as no job.
            if (remembered == null || !remembered.isFile()) return null;
            return call(k("Job"), null, "read", new Class<?>[]{File.class}, remembered);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any lookup or read failure is reported as no job rather than thrown.
            return null;
        }
    }

    /** The result of a no-argument method of the job, as a string. */
    static String jobText(Object job, String method) throws ReflectiveOperationException {
        return str(call(job, method));
    }

    // Asks PackService to pause, using its own action and extra names.

    static void pausePack(Context ctx) throws ReflectiveOperationException {
        Class<?> cls = k("PackService");
        // Action and extra names are read from PackService itself so they stay the ones it checks;
        // "adb" marks the request's source.
        ctx.startService(new Intent(ctx, cls)
            .setAction(str(get(cls, null, "ACTION_PAUSE")))
            .putExtra(str(get(cls, null, "EXTRA_FROM")), "adb"));
    }

    // ---- SharedPreferences and Prefs

    static SharedPreferences prefs(Context ctx, String name) {
        // MODE_MULTI_PROCESS asks Android to reload the file when another process has changed it.
        return ctx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    static String buildId() throws ReflectiveOperationException {
        return str(call(k("Prefs"), null, "buildId", new Class<?>[0]));
    }

    /** Calls a static boolean Prefs method taking a titleId. */
    static boolean prefsBool(String method, String titleId) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(call(k("Prefs"), null, method, new Class<?>[]{String.class}, titleId));
    }

    static boolean prefsBool(Context ctx, String method, String titleId) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(call(k("Prefs"), null, method,
            new Class<?>[]{Context.class, String.class}, ctx, titleId));
    }

    /** A copy of Prefs.PACE_CAPS or Prefs.FPS_CAPS. */
    static int[] caps(boolean pace) throws ReflectiveOperationException {
        // Cloned so callers cannot change the shared static array.
        return ((int[]) get(k("Prefs"), null, pace ? "PACE_CAPS" : "FPS_CAPS")).clone();
    }

    static int[] caps(boolean pace, String titleId) throws ReflectiveOperationException {
        // The pace branch returns paceCaps' array without copying it.
        return pace
            ? (int[]) call(k("Prefs"), null, "paceCaps", new Class<?>[]{String.class}, titleId)
            : caps(false);
    }

    /** A copy of Prefs.offeredCaps for the game. */
    static int[] offeredCaps(Context ctx, String titleId) throws ReflectiveOperationException {
        return ((int[]) call(k("Prefs"), null, "offeredCaps",
            new Class<?>[]{Context.class, String.class}, ctx, titleId)).clone();
    }

    /** Prefs.screenNote for a cap above 60 that the game's pace caps have but
     *  the offered caps don't; null otherwise or when c is not a number. */
    static String screenWhy(Context ctx, String titleId, String c, int[] offered) throws ReflectiveOperationException {
        int fps;
        // c must not be null; spaces around the number are allowed. Example: c " 90 " with pace
        // caps containing 90 and offered {30, 60} gives the note; offered {30, 60, 90} or c "60"
        // gives null.
        try { fps = Integer.parseInt(c.trim()); } catch (NumberFormatException e) { return null; }
        if (fps <= 60) return null;
        boolean grid = false, tier = false;
        for (int cap : caps(true, titleId)) grid |= cap == fps;
        for (int cap : offered) tier |= cap == fps;
        if (!grid || tier) return null;
        return (String) call(k("Prefs"), null, "screenNote",
            new Class<?>[]{Context.class, String.class}, ctx, titleId);
    }

    static String gameEnv(Context ctx, String titleId) throws ReflectiveOperationException {
        return str(call(k("Prefs"), null, "gameEnv",
            new Class<?>[]{Context.class, String.class}, ctx, titleId));
    }

    // ---- settings rows

    /** Why the game has no row for this key, or null when it has one. */
    static String rowMissing(Context ctx, String key, String titleId) throws ReflectiveOperationException {
        switch (key) {
            case "console_mode":
                Object fixed = call(k("ScreenMode"), null, "fixed", new Class<?>[]{String.class}, titleId);
                // A null fixed value means the row exists; an empty one gets the generic reason,
                // and any other text is itself the reason.
                if (fixed == null) return null;
                return str(fixed).isEmpty()
                    ? "this game's Resolution sets the console mode" : str(fixed);
            case "upscaler":
                // The DLSS check comes first, so its reason wins when both apply.
                if (prefsBool("dlssGame", titleId)) return "this game's Upscaler row is the DLSS stand-in's";
                if (prefsBool(ctx, "simpleRes", titleId)) return "this game's Resolution presets set the upscaler (Tester settings shows the row)";
                return null;
            case "hold60":
                return prefsBool("steps", titleId) ? null
                    : "only games that run whole steps a frame have Hold 60 fps";
            case "res_scale":
                return Boolean.TRUE.equals(call(k("ResScale"), null, "hidden",
                    new Class<?>[]{String.class}, titleId))
                    ? "this game has its own Resolution and Upscaling quality" : null;
            default:
                return null;
        }
    }

    /** Writes a settings change, per game when c.perGame is set. */
    static void apply(Context ctx, Settings.Change c, String titleId) throws ReflectiveOperationException {
        // The global setters take int, so c.value must be non-null on those paths; the per-game
        // ones take Integer and accept null.
        Class<?>[] twoArg = {Context.class, int.class};
        Class<?>[] threeArg = {Context.class, String.class, Integer.class};
        switch (c.key) {
            case "console_mode":
                if (c.perGame) call(k("ScreenMode"), null, "set", threeArg, ctx, titleId, c.value);
                else call(k("ScreenMode"), null, "global", twoArg, ctx, c.value);
                break;
            case "display":
                // display is always per game and takes int, so c.value must be non-null.
                call(k("GameSettings"), null, "setDisplay", new Class<?>[]{Context.class, String.class, int.class}, ctx, titleId, c.value);
                break;
            case "upscaler":
                if (c.perGame) call(k("GameUpscaler"), null, "mode", threeArg, ctx, titleId, c.value);
                else call(k("GameUpscaler"), null, "modeDefault", twoArg, ctx, c.value);
                break;
            case "res_scale":
                if (c.perGame) call(k("ResScale"), null, "set", threeArg, ctx, titleId, c.value);
                else call(k("ResScale"), null, "global", twoArg, ctx, c.value);
                break;
            case "hold60":
                // null removes the game's stored value
                if (c.value == null)
                    forget(ctx, "hold60", titleId);
                else
                    call(k("Prefs"), null, "hold60", new Class<?>[]{Context.class, String.class, boolean.class}, ctx, titleId, c.value);
                break;
            // The global default takes a boolean, so a null value only works per game.
            case "fast_cores":
                // the default and the per-game value are stored separately
                if (!c.perGame)
                    call(k("Prefs"), null, "pinThreadsDefault", new Class<?>[]{Context.class, boolean.class}, ctx, c.value);
                else if (c.value == null)
                    forget(ctx, "pin_threads", titleId);
                else
                    call(k("Prefs"), null, "pinThreads", new Class<?>[]{Context.class, String.class, boolean.class}, ctx, titleId, c.value);
                break;
            case "overlay":
                // overlay and keep_screen_on ignore perGame and titleId; each has one global
                // value.
                call(k("Prefs"), null, "overlay", new Class<?>[]{Context.class, boolean.class}, ctx, c.value);
                break;
            case "fps_cap":
                if (c.perGame) call(k("Prefs"), null, "fpsCap", threeArg, ctx, titleId, c.value);
                else call(k("Prefs"), null, "fpsCap", twoArg, ctx, c.value);
                break;
            case "keep_screen_on":
                call(k("Prefs"), null, "keepScreenPreparing", new Class<?>[]{Context.class, boolean.class}, ctx, c.value);
                break;
            case "gpu_driver":
                if (c.perGame) {
                    // "system" maps to GpuDriver.SYSTEM, anything else is passed as is
                    Object choice = "system".equals(c.value) ? get(k("GpuDriver"), null, "SYSTEM") : c.value;
                    call(k("GpuDriver"), null, "choice", new Class<?>[]{Context.class, String.class, String.class}, ctx, titleId, choice);
                    break;
                }
                // the global choice is the installed driver whose directory name matches
                Object info = null;
                // When several directories match, the last one wins; when none does, info stays
                // null and null is passed to select.
                for (Object i : (List<?>) call(k("GpuDriver"), null, "installed", new Class<?>[]{Context.class}, ctx))
                    if (((File) get(i, "dir")).getName().equals(c.value)) info = i;
                call(k("GpuDriver"), null, "select", new Class<?>[]{Context.class, k("GpuDriver$Info")}, ctx, info);
                break;
            case "bottom_screen_games":
                // "android" turns the in-game bottom screen off; otherwise it shows the cover or stats page
                if ("android".equals(c.value))
                    PeanutsPrefs.bottomScreenInGames(ctx, false);
                else {
                    PeanutsPrefs.bottomScreenInGames(ctx, true);
                    // Any value other than "cover", including null, selects the stats page.
                    PeanutsPrefs.bottomScreenGamesPage(ctx,
                        "cover".equals(c.value)
                            ? "cover" : "stats");
                }
                break;
            default:
                // An unknown key surfaces as a ReflectiveOperationException, like the other lookup
                // failures.
                throw new NoSuchMethodException(c.key);
        }
    }

    /** Removes the game's stored value for a per-game key from the launcher prefs. */
    private static void forget(Context ctx, String perGamePrefix, String titleId) throws ReflectiveOperationException {
        // The key is built by Prefs.gameKey so it matches the name Prefs stores under.
        String fullKey = str(call(k("Prefs"), null, "gameKey",
            new Class<?>[]{String.class, String.class}, perGamePrefix, titleId));
        // commit writes synchronously, so the removal is on disk when apply returns.
        prefs(ctx, "launcher").edit().remove(fullKey).commit();
    }

    /** Directory names of the installed GPU drivers. */
    static List<String> drivers(Context ctx) throws ReflectiveOperationException {
        List<String> out = new ArrayList<>();
        // These directory names are the values apply accepts for a global gpu_driver.
        for (Object i : (List<?>) call(k("GpuDriver"), null, "installed", new Class<?>[]{Context.class}, ctx))
            out.add(((File) get(i, "dir")).getName());
        return out;
    }

    static boolean fillable(Context ctx, String titleId) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(call(k("GameSettings"), null, "fillable",
            new Class<?>[]{Context.class, String.class}, ctx, titleId));
    }

    /** True when the game's profile marks its aspect as untested. */
    static boolean fillUntested(String titleId) throws ReflectiveOperationException {
        Object p = call(k("Profile"), null, "of", new Class<?>[]{String.class}, titleId);
        // A game with no profile counts as not untested.
        return p != null && Boolean.TRUE.equals(get(p, "aspectUntested"));
    }

    /** The current value of a setting, or null for keys not read here;
     *  a null titleId reads the global value where there is one. */
    static Object resolved(Context ctx, String key, String titleId) throws ReflectiveOperationException {
        switch (key) {
            case "display":
                String label = str(call(k("GameSettings"), null, "displayLabel",
                    new Class<?>[]{Context.class, String.class}, ctx, titleId));
                // Only the label prefix is mapped; every other label reads as "fit".
                if (label.startsWith("Fill")) return "fill";
                if (label.startsWith("Stretch")) return "stretch";
                return "fit";
            case "hold60":
                return prefsBool(ctx, "hold60", titleId) ? "on" : "off";
            case "fast_cores":
                boolean fast = titleId != null ? prefsBool(ctx, "pinThreads", titleId)
                    : Boolean.TRUE.equals(call(k("Prefs"), null, "pinThreads", new Class<?>[]{Context.class}, ctx));
                return fast ? "on" : "off";
            case "gpu_driver":
                Object driver = titleId != null
                    ? call(k("GpuDriver"), null, "selected", new Class<?>[]{Context.class, String.class}, ctx, titleId)
                    : call(k("GpuDriver"), null, "selected", new Class<?>[]{Context.class}, ctx);
                // Returns the directory name, matching the values apply takes, not the driver
                // label.
                return driver == null ? "system" : ((File) get(driver, "dir")).getName();
            case "bottom_screen_games":
                // Ignores titleId; the bottom-screen choice is global.
                if (!PeanutsPrefs.bottomScreenInGames(ctx)) return "android";
                return PeanutsPrefs.bottomScreenGamesPage(ctx);
            default:
                return null;
        }
    }

    static String displayLabel(Context ctx, String titleId) throws ReflectiveOperationException {
        return str(call(k("GameSettings"), null, "displayLabel",
            new Class<?>[]{Context.class, String.class}, ctx, titleId));
    }

    /** The label of the selected GPU driver, or "system" when none is selected. */
    static String gpuDriver(Context ctx) throws ReflectiveOperationException {
        Object driver = call(k("GpuDriver"), null, "selected", new Class<?>[]{Context.class}, ctx);
        if (driver == null) return "system";
        // Returns the driver's label, unlike resolved, which returns its directory name.
        return str(call(driver, "label"));
    }

}
