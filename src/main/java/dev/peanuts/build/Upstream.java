/*
 * Reaches the app's own classes under PKG by simple name and drives them through reflection: k
 * resolves a class, call invokes a declared static or instance method after making it accessible,
 * and get, set and getStatic do the same for fields. The remaining helpers are thin wrappers that
 * fix each target's name and exact parameter types. Some wrappers let failures propagate as
 * ReflectiveOperationException or RuntimeException, while others swallow them and return a
 * fallback such as an empty list, 0, null, 4, "?" or plain string equality. addGame chains several
 * of them: it records the job, checks the game list, reads the pack, adds a Game and repoints the
 * picked pack.
 */
package dev.peanuts.build;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calls into the app's own classes by reflection, so this does not keep a second copy of them:
 * how a dump is read, how it is checked, how a pack is made.
 */
final class Upstream {

    private Upstream() {}

    /**
     * The name is appended to PKG as given, so a binary name such as "DumpCheck$Result" reaches a
     * nested class.
     */
    static Class<?> k(String name) throws ClassNotFoundException {
        return Class.forName(PKG + name);
    }

    /**
     * getDeclaredMethod finds only methods declared on c itself, not inherited ones, and the types
     * must match exactly: boolean.class and Boolean.class select different methods. Pass null as
     * instance for a static method.
     */
    static Object call(Class<?> c, Object instance, String name, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try { return m.invoke(instance, args); }
        catch (InvocationTargetException e) {
            // A failure inside the target arrives wrapped in InvocationTargetException, so it is
            // unwrapped here and callers see the target's own exception.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            // Any other cause, whether a checked exception or an Error, is wrapped so callers deal
            // with a single checked type. The message starts with the method name.
            throw new ReflectiveOperationException(name + ": " + cause, cause);
        }
    }

    static Object getStatic(Class<?> c, String field) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object o, String field) throws ReflectiveOperationException {
        // Uses the object's runtime class, so the field must be declared on that concrete class
        // and not on a superclass.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String field, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        try { f.set(o, value); } catch (IllegalAccessException e) { throw new ReflectiveOperationException(field, e); }
    }

    /**
     * Maps null to "", so callers test isEmpty rather than null.
     */
    static String str(Object o) { return o == null ? "" : o.toString(); }

    /* The packages a nup file holds, each by kind, title id and version. One that cannot be read
     * gives no parts at all. */
    static List<Reimport.Part> nupParts(File nup) {
        // Each package becomes a part with its kind, its title id as 16 upper-case hex digits (256
        // gives "0000000000000100") and its version. The version goes through Number, so an
        // Integer or a Long both work.
        List<Reimport.Part> parts = new ArrayList<>();
        try {
            Object pack = call(k("Nup"), null, "open", new Class[]{File.class}, nup);
            for (Object p : (List<?>) get(pack, "packages"))
                parts.add(new Reimport.Part(
                        (Integer) get(p, "kind"),
                        String.format(Locale.ROOT, "%016X", (long) (Long) get(p, "titleId")),
                        ((Number) get(p, "version")).longValue(), null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "nup " + nup + ": " + e);
            // A cast failure or a null title id mid-way would otherwise leave a partial list, so
            // the list is cleared and the caller gets nothing.
            parts.clear();
        }
        return parts;
    }

    static File appPack(Context c, String release) throws ReflectiveOperationException {
        return (File) call(k("AppStorage"), null, "pack", new Class[]{Context.class, String.class}, c, release);
    }

    static File packFor(Context c, File dump, String titleId) throws ReflectiveOperationException {
        return (File) call(k("Folders"), null, "packFor", new Class[]{Context.class, File.class, String.class}, c, dump, titleId);
    }

    /** The work folder a build of this dump writes in. */
    static File workOf(File dump, String ai) throws ReflectiveOperationException {
        return (File) call(k("DumpCheck"), null, "workOf", new Class[]{File.class, String.class}, dump, ai);
    }

    /** The shader total from the title's profile, or 0 when it cannot be read. */
    static int shaderTotal(String titleId) {
        try {
            Object p = call(k("Profile"), null, "of", new Class[]{String.class}, titleId);
            // A profile that comes back null counts as 0, the same as one that cannot be read.
            return p == null ? 0 : ((Number) get(p, "shaderTotal")).intValue();
        } catch (ReflectiveOperationException | RuntimeException e) { return 0; }
    }

    /** Checks a dump through the app's DumpCheck. */
    static Object dumpCheck(File dump, boolean keepShaders, boolean trust) throws ReflectiveOperationException {
        // The two flags travel boxed through varargs; the boolean.class types select the primitive
        // overload, and invoke unboxes them.
        return call(k("DumpCheck"), null, "check",
                new Class[]{File.class, boolean.class, boolean.class}, dump, keepShaders, trust);
    }

    static String titleIdOf(File dump) throws ReflectiveOperationException {
        return str(call(k("Pack"), null, "titleIdOf", new Class[]{File.class}, dump));
    }

    /** Reads a pack, or null when it cannot be read. */
    static Object packRead(File dir) {
        try { return call(k("Pack"), null, "read", new Class[]{File.class}, dir); }
        catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    /** The app's blocking check of a pack, as text; null when it gives none. */
    static String packBlocking(Context c, Object pack, File t) throws ReflectiveOperationException {
        // The second parameter type is the app's Pack class, resolved here, so pack must be an
        // instance of that class or invoke throws IllegalArgumentException.
        Object m = call(k("PackCheck"), null, "blocking",
                new Class[]{Context.class, k("Pack"), File.class}, c, pack, t);
        return m == null ? null : m.toString();
    }

    /** The app's code check of a pack; null when it does not answer with a Boolean. */
    static Boolean packCode(Context c, Object pack, File t) throws ReflectiveOperationException {
        Object m = call(k("PackCheck"), null, "code",
                new Class[]{Context.class, k("Pack"), File.class}, c, pack, t);
        // Gives three outcomes: true, false, or null for any other answer, including none.
        return m instanceof Boolean ? (Boolean) m : null;
    }

    static String packShaders(File dir, String release) throws ReflectiveOperationException {
        Object m = call(k("PackCheck"), null, "shaders",
                new Class[]{File.class, String.class}, dir, release);
        return m == null ? null : m.toString();
    }

    static File jobFileOf(File dir) throws ReflectiveOperationException {
        return (File) call(k("Job"), null, "fileOf", new Class[]{File.class}, dir);
    }

    /** Reads the job kept in [dir]. */
    static Object jobRead(File dir) throws ReflectiveOperationException {
        return call(k("Job"), null, "read", new Class[]{File.class}, dir);
    }

    static Object jobAdopt(Object check, File shaders, boolean saves, boolean modArgs)
            throws ReflectiveOperationException {
        // The parameter type is the nested DumpCheck$Result class, so check must be the result
        // object returned by dumpCheck.
        return call(k("Job"), null, "adopt",
                new Class[]{k("DumpCheck$Result"), File.class, boolean.class, boolean.class},
                check, shaders, saves, modArgs);
    }

    static Object jobCreate(Object check, File shaders) throws ReflectiveOperationException {
        return call(k("Job"), null, "create", new Class[]{k("DumpCheck$Result"), File.class}, check, shaders);
    }

    /**
     * new Class[0] selects the no-argument overload of each target method.
     */
    static void jobSave(Object job) throws ReflectiveOperationException { call(job.getClass(), job, "save", new Class[0]); }
    static void jobTryAnyway(Object job, boolean on) throws ReflectiveOperationException {
        call(job.getClass(), job, "tryAnyway", new Class[]{boolean.class}, on);
    }
    /**
     * Reads through the no-argument overload of tryAnyway, while the method above sets it through
     * the boolean one. A null answer counts as false.
     */
    static boolean jobTryAnyway(Object job) throws ReflectiveOperationException {
        return Boolean.TRUE.equals(call(job.getClass(), job, "tryAnyway", new Class[0]));
    }
    static void jobModArgs(Object job, String v) throws ReflectiveOperationException {
        call(job.getClass(), job, "modArgs", new Class[]{String.class}, v);
    }

    static void jobReuseShaders(Object job, File dir) throws ReflectiveOperationException {
        call(job.getClass(), job, "reuseShaders", new Class[]{File.class}, dir);
    }

    static String gameEnv(Context c, String titleId) throws ReflectiveOperationException {
        return str(call(k("Prefs"), null, "gameEnv", new Class[]{Context.class, String.class}, c, titleId));
    }
    static void gameEnv(Context c, String titleId, String v) throws ReflectiveOperationException {
        call(k("Prefs"), null, "gameEnv", new Class[]{Context.class, String.class, String.class}, c, titleId, v);
    }

    static String jobFix(Object job) throws ReflectiveOperationException { return str(call(job.getClass(), job, "fix", new Class[0])); }

    static File jobRemembered(Context c) throws ReflectiveOperationException {
        return (File) call(k("Job"), null, "remembered", new Class[]{Context.class}, c);
    }

    static String jobTitle(Object job) throws ReflectiveOperationException { return str(call(job.getClass(), job, "titleId", new Class[0])); }
    /**
     * The answer is unboxed through Number, so a null answer throws NullPointerException to the
     * caller.
     */
    static long jobUpdated(Object job) throws ReflectiveOperationException { return ((Number) call(job.getClass(), job, "updated", new Class[0])).longValue(); }

    static void jobRemember(Context c, File dir) throws ReflectiveOperationException {
        call(k("Job"), null, "remember", new Class[]{Context.class, File.class}, c, dir);
    }

    /**
     * Reads the field directly rather than calling a method, so it follows the rule in get about
     * the runtime class.
     */
    static File jobFile(Object job) throws ReflectiveOperationException { return (File) get(job, "file"); }

    static String jobState(Object job) throws ReflectiveOperationException { return str(call(job.getClass(), job, "state", new Class[0])); }
    static String jobName(Object job) throws ReflectiveOperationException { return str(call(job.getClass(), job, "name", new Class[0])); }
    static File jobDump(Object job) throws ReflectiveOperationException { return (File) call(job.getClass(), job, "dump", new Class[0]); }
    static File jobPack(Object job) throws ReflectiveOperationException { return (File) call(job.getClass(), job, "pack", new Class[0]); }
    static long jobVersion(Object job) throws ReflectiveOperationException { return ((Number) call(job.getClass(), job, "version", new Class[0])).longValue(); }
    static long jobCreated(Object job) throws ReflectiveOperationException { return ((Number) call(job.getClass(), job, "created", new Class[0])).longValue(); }

    /* The pack service is reached by class name too, as it is the app's own. */
    static Intent packStart(Context c, File job) throws ClassNotFoundException {
        // Gives an explicit intent for the service class with the start action and the job's path
        // as the "job" string extra.
        return new Intent(c, k("PackService"))
                .setAction(ACTION_START).putExtra(EXTRA_JOB, job.getPath());
    }

    static Intent packBind(Context c) throws ClassNotFoundException {
        return new Intent(c, k("PackService"));
    }

    /** Tells the pack service to go on, from the card. */
    static Intent packGoOn(Context c) throws ClassNotFoundException {
        return new Intent(c, k("PackService"))
                .setAction("dev.daltavik.android.pack.GO_ON").putExtra("from", "card");
    }

    static int cpuWorkers() {
        // Four workers is used when the app's count cannot be read.
        try { return ((Number) call(k("CpuCores"), null, "shaderWorkers", new Class[0])).intValue(); }
        catch (ReflectiveOperationException | RuntimeException e) { return 4; }
    }

    static boolean samePath(String a, String b) {
        // The fallback is exact string equality, so two null paths count as different. A null
        // Boolean answer fails on unboxing and also lands in the fallback.
        try { return (Boolean) call(k("GameList"), null, "samePath", new Class[]{String.class, String.class}, a, b); }
        catch (ReflectiveOperationException | RuntimeException e) { return a != null && a.equals(b); }
    }

    /** Adds a finished build to the game list unless it is listed already. Returns the game's
     *  name, or null when the pack cannot be read or is simulated. */
    static String addGame(Context c, Object job) throws ReflectiveOperationException {
        Object j = job;
        // The record is the job file's path, "@", then its creation time, and it is written before
        // any check. It is therefore kept even when the method later returns null or throws.
        prefs(c, "ondevice").edit()
                .putString("added", jobFile(j).getPath() + "@" + jobCreated(j)).apply();
        File dump = jobDump(j), out = jobPack(j);
        // An entry that already matches both dirs returns the job's name without reading the pack.
        if (listed(c, dump, out)) return jobName(j);
        Object pk = packRead(out);
        if (pk == null) return null;
        // Only an explicit true is treated as simulated; null or false go on to be listed.
        if (Boolean.TRUE.equals(get(pk, "simulated"))) return null;
        String name = str(get(pk, "name"));
        // The pack's own name and title id come first, and the job's values fill in whichever is
        // empty.
        if (name.isEmpty()) name = jobName(j);
        String titleId = str(get(pk, "titleId"));
        if (titleId.isEmpty()) titleId = jobTitle(j);
        Class<?> game = k("Game");
        // Assumes the four-String constructor with titleId, name, dump path and pack path, in the
        // order used below.
        Constructor<?> ctor = game.getDeclaredConstructor(
                String.class, String.class, String.class, String.class);
        ctor.setAccessible(true);
        call(game, null, "put", new Class[]{Context.class, game},
                c, ctor.newInstance(titleId, name, dump.getPath(), out.getPath()));
        // a pack picked for this title before is moved to the one just built
        try {
            Class<?> folders = k("Folders");
            Object held = call(folders, null, "pickedPack",
                    new Class[]{Context.class, String.class}, c, titleId);
            // Only a pack picked before that differs from the new one is replaced; a title with
            // none picked is left without one.
            if (held != null && !held.toString().equals(out.getPath()))
                call(folders, null, "pickedPack",
                        new Class[]{Context.class, String.class, String.class},
                        c, titleId, out.getPath());
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return name;
    }

    static boolean listed(Context c, File dump, File pack) throws ReflectiveOperationException {
        // Both the game dir and the pack dir must match through samePath. The same dump built into
        // another pack is not counted as listed.
        for (Object g : (List<?>) call(k("Game"), null, "load", new Class[]{Context.class}, c))
            if (samePath(str(get(g, "gameDir")), dump.getPath())
                    && samePath(str(get(g, "packDir")), pack.getPath())) return true;
        return false;
    }

    /** The listed games of a title: the name, then the game dir and the pack dir. */
    static List<String[]> listedGames(Context c, String titleId) throws ReflectiveOperationException {
        List<String[]> games = new ArrayList<>();
        // Title ids are compared without regard to case, so "0100ab" and "0100AB" match.
        for (Object g : (List<?>) call(k("Game"), null, "load", new Class[]{Context.class}, c))
            if (titleId.equalsIgnoreCase(str(get(g, "titleId"))))
                games.add(new String[]{str(get(g, "name")), str(get(g, "gameDir")), str(get(g, "packDir"))});
        return games;
    }
    /** The app's build tag, or "?" when it cannot be read. */
    static String buildTag(Context c) {
        try { return str(call(k("Prefs"), null, "buildTag", new Class[]{Context.class}, c)); }
        catch (ReflectiveOperationException | RuntimeException e) { return "?"; }
    }
    static SharedPreferences prefs(Context c, String name) {
        try {
            return (SharedPreferences) call(k("Prefs"), null, "open",
                    new Class[]{Context.class, String.class}, c, name);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // With the app's own Prefs unreachable, falls back to the Context's preferences of the
            // same name in multi-process mode.
            return c.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * Ends with a dot so k can append a simple class name, and the start action below is built
     * from it.
     */
    static final String PKG = "dev.daltavik.android.";
    static final String ACTION_START = PKG + "pack.START", EXTRA_JOB = "job";
    static final int MSG_REGISTER = 1, MSG_UNREGISTER = 2, MSG_STATE = 3;
}
