/*
 * Wraps reflective calls into core classes that this package does not link against, resolving each
 * class by simple name under PKG every time a wrapper runs. The static wrappers are grouped by
 * target class: zip staging and swap-in, pack fields and build checks, the game list, remembered
 * folder picks and dump-check jobs. Most go through call, which finds a declared method by exact
 * parameter types, makes it accessible and unwraps InvocationTargetException, while field reads
 * private fields the same way. Results come back as File, String, boolean or String arrays, except
 * stage, which returns the core's object unchanged.
 */
package dev.peanuts.pack;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls into the daltaVik core's classes by name at run time. Those types are
 * not linked into this package, so they are looked up and invoked through
 * reflection instead of being imported.
 */
final class Upstream {

    /**
     * Private constructor, because the class only holds static helpers.
     */
    private Upstream() {}

    /**
     * Each wrapper passes only a simple class name to cls, so this prefix is the single place that
     * ties the wrappers to the core package.
     */
    private static final String PKG = "dev.daltavik.android.";

    private static Class<?> cls(String name) throws ClassNotFoundException {
        // The full name is PKG plus the simple name, so "PackZip" becomes
        // "dev.daltavik.android.PackZip". If the class is not present, this throws
        // ClassNotFoundException.
        return Class.forName(PKG + name);
    }

    /** Run an upstream method, whatever it throws. */
    private static Object call(Class<?> cls, Object target, String name,
                               Class<?>[] argTypes, Object... args)
            throws IOException, ReflectiveOperationException {
        // getDeclaredMethod matches only methods declared on cls itself with exactly these
        // parameter types, not inherited ones; a mismatch throws NoSuchMethodException, which is a
        // ReflectiveOperationException.
        Method m = cls.getDeclaredMethod(name, argTypes);
        // Needed because the target methods may be private or package-private in the core classes;
        // without it invoke would throw IllegalAccessException.
        m.setAccessible(true);
        try {
            // target is null for static methods, which is how every wrapper calls it except job's
            // state and pack calls; primitive results arrive boxed, so booleans come back as
            // Boolean.
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrap the cause so callers see upstream's own IOException,
            // runtime exception or error; anything else is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException)         throw (IOException) cause;
            if (cause instanceof RuntimeException)    throw (RuntimeException) cause;
            if (cause instanceof Error)               throw (Error) cause;
            // Only checked exceptions other than IOException reach this line, and the new message
            // starts with the method name so the failing call can be told apart.
            throw new ReflectiveOperationException(name + ": " + cause, cause);
        }
    }

    /**
     * Looks only at fields declared on the object's runtime class itself, so a field inherited
     * from a superclass is not found and NoSuchFieldException is thrown.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Keeps an absent core value as null instead of turning it into the string "null".
     */
    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    // ---------------------------------------------------------------- PackZip

    static String titleOf(File zip) throws IOException, ReflectiveOperationException {
        // Static PackZip.titleOf(File); a null result stays null through text.
        return text(call(cls("PackZip"), null, "titleOf",
                new Class<?>[] { File.class }, zip));
    }

    /** @return the object upstream's PackZip.stage returns */
    static Object stage(File zip, File stagingDir, String title)
            throws IOException, ReflectiveOperationException {
        // The result is not converted or cast, so its type is whatever the core method returns.
        return call(cls("PackZip"), null, "stage",
                new Class<?>[] { File.class, File.class, String.class },
                zip, stagingDir, title);
    }

    static void swapIn(File staged, File installedFinal)
            throws IOException, ReflectiveOperationException {
        // Any IOException, runtime exception or error from the core method reaches the caller
        // unchanged through call.
        call(cls("PackZip"), null, "swapIn",
                new Class<?>[] { File.class, File.class }, staged, installedFinal);
    }

    /**
     * Unlike the other wrappers this declares only ReflectiveOperationException: an IOException is
     * swallowed, but runtime exceptions and errors from the core still escape.
     */
    static void deleteTree(File dir) throws ReflectiveOperationException {
        try {
            call(cls("SaveStore"), null, "deleteTree",
                    new Class<?>[] { File.class }, dir);
        } catch (IOException ignored) {
            // An IOException from deleteTree is ignored here.
        }
    }

    // ------------------------------------------------------------- Pack

    static File packDir(Object pack) throws ReflectiveOperationException {
        // Reads the private dir field straight off the pack object; the cast fails with
        // ClassCastException if that field holds something other than a File.
        return (File) field(pack, "dir");
    }

    static String packVersion(Object pack) throws ReflectiveOperationException {
        // The version field may be of any type; text yields its string form, or null.
        return text(field(pack, "version"));
    }

    /** @return [kindEnumName, message, detail]; detail may be null. */
    static String[] buildCheck(Object pack, File gameDir)
            throws IOException, ReflectiveOperationException {
        // The parameter type is the core Pack class resolved by name, so pack must be an instance
        // of it or invoke throws IllegalArgumentException.
        Object b = call(cls("BuildCheck"), null, "build",
                new Class<?>[] { cls("Pack"), File.class }, pack, gameDir);
        // kind is cast to Enum and reported by name(), so the first element is the constant's
        // declared name, not its toString.
        return new String[] {
            ((Enum<?>) field(b, "kind")).name(),
            text(field(b, "message")),
            text(field(b, "detail"))
        };
    }

    static String libraryProblem(File gameDir, String wanted) throws IOException, ReflectiveOperationException {
        // The core's problem text is returned as is; a null result comes back as null.
        return text(call(cls("Pack"), null, "libraryProblem",
                new Class<?>[] { File.class, String.class }, gameDir, wanted));
    }

    /**
     * True when either core lookup returns non-null; || short-circuits, so legacyLibrary runs only
     * when playableLibrary returned null.
     */
    static boolean olderLibrary(File gameDir, String wanted) throws IOException, ReflectiveOperationException {
        Class<?> pack = cls("Pack");
        return call(pack, null, "playableLibrary",
                new Class<?>[] { File.class, String.class }, gameDir, wanted) != null
            || call(pack, null, "legacyLibrary",
                new Class<?>[] { File.class, String.class }, gameDir, wanted) != null;
    }

    static boolean packUiBusy(String gameDir) throws IOException, ReflectiveOperationException {
        // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
        return Boolean.TRUE.equals(call(cls("PackUi"), null, "busy",
                new Class<?>[] { String.class }, gameDir));
    }

    // ---------------------------------------------------------------- Game

    private static Object game(String titleId, String name, String gameDir, String packDir)
            throws ReflectiveOperationException {
        // Builds a core Game through its declared four-String constructor, made accessible in case
        // it is not public; the argument order is titleId, name, gameDir, packDir.
        Class<?> c = cls("Game");
        Constructor<?> ctor =
                c.getDeclaredConstructor(String.class, String.class, String.class, String.class);
        ctor.setAccessible(true);
        return ctor.newInstance(titleId, name, gameDir, packDir);
    }

    static boolean gameRunning(Context ctx, String titleId, String name, String gameDir, String packDir)
            throws IOException, ReflectiveOperationException {
        // The Game passed in is a new instance built from the four strings, not one read from the
        // stored list.
        return Boolean.TRUE.equals(call(cls("SaveUi"), null, "gameRunning",
                new Class<?>[] { Context.class, cls("Game") },
                ctx, game(titleId, name, gameDir, packDir)));
    }

    /** One record per listed game, as [name, gameDir, packDir]. */
    static List<String[]> listed(Context ctx, String titleId)
            throws IOException, ReflectiveOperationException {
        List<String[]> out = new ArrayList<String[]>();
        // Game.load returns a List of core Game objects, and each is kept only when its titleId
        // field matches ignoring case, so "0100ABC" and "0100abc" both match.
        for (Object g : (List<?>) call(cls("Game"), null, "load",
                new Class<?>[] { Context.class }, ctx)) {
            // titleId is the receiver here and must not be null; a null field value simply fails
            // to match, because equalsIgnoreCase(null) is false.
            if (titleId.equalsIgnoreCase(text(field(g, "titleId"))))
                out.add(new String[] { text(field(g, "name")),
                                       text(field(g, "gameDir")),
                                       text(field(g, "packDir")) });
        }
        return out;
    }

    static void addGame(Context ctx, String titleId, String name, String gameDir, String packDir)
            throws IOException, ReflectiveOperationException {
        Class<?> c = cls("Game");
        // The Game class itself is the declared parameter type, so the core method must be exactly
        // put(Context, Game).
        call(c, null, "put", new Class<?>[] { Context.class, c },
                ctx, game(titleId, name, gameDir, packDir));
    }

    static boolean samePath(String a, String b) throws IOException, ReflectiveOperationException {
        // A null result from the core comparison reads as false.
        return Boolean.TRUE.equals(call(cls("GameList"), null, "samePath",
                new Class<?>[] { String.class, String.class }, a, b));
    }

    // ---------------------------------------------------------------- folders

    static String pickedPack(Context ctx, String key)
            throws IOException, ReflectiveOperationException {
        // The two-argument pickedPack reads the stored pick; the three-argument overload below
        // writes one.
        return text(call(cls("Folders"), null, "pickedPack",
                new Class<?>[] { Context.class, String.class }, ctx, key));
    }

    /** Stores null as the pick, which forgets it. */
    static void forgetPickedPack(Context ctx, String key)
            throws IOException, ReflectiveOperationException {
        // The overload is chosen by the explicit argTypes array, so passing null as the value
        // still selects pickedPack(Context, String, String).
        call(cls("Folders"), null, "pickedPack",
                new Class<?>[] { Context.class, String.class, String.class }, ctx, key, null);
    }

    static String lastPackFolder(Context ctx) throws IOException, ReflectiveOperationException {
        // Uses the fixed key "pack"; forgetLastPackFolder writes null under that same key.
        return text(call(cls("Prefs"), null, "folder",
                new Class<?>[] { Context.class, String.class }, ctx, "pack"));
    }

    static void forgetLastPackFolder(Context ctx) throws IOException, ReflectiveOperationException {
        call(cls("Prefs"), null, "folder",
                new Class<?>[] { Context.class, String.class, String.class }, ctx, "pack", null);
    }

    // -------------------------------------------------- dump checks

    /** The work folder of a dump check, as upstream's DumpCheck.workOf gives it. */
    static File workOf(File dumpRoot, String companionTitle)
            throws IOException, ReflectiveOperationException {
        return (File) call(cls("DumpCheck"), null, "workOf",
                new Class<?>[] { File.class, String.class }, dumpRoot, companionTitle);
    }

    /** The job file for a work folder. */
    static File jobFileOf(File work) throws IOException, ReflectiveOperationException {
        return (File) call(cls("Job"), null, "fileOf", new Class<?>[] { File.class }, work);
    }

    /** The job file upstream remembers, if any. */
    static File rememberedJob(Context ctx)
            throws IOException, ReflectiveOperationException {
        // A null result casts cleanly to File, so callers receive null when nothing is remembered.
        return (File) call(cls("Job"), null, "remembered",
                new Class<?>[] { Context.class }, ctx);
    }

    /** A job's state and pack path, as [state, path]. */
    static String[] job(File file) throws IOException, ReflectiveOperationException {
        // Job.read is static; state() and pack() are then invoked as instance methods looked up on
        // the returned job's own runtime class.
        Object j = call(cls("Job"), null, "read", new Class<?>[] { File.class }, file);
        // state passes through text and may be null, while pack is returned as its path string
        // from File.getPath.
        return new String[] {
            text(call(j.getClass(), j, "state", new Class<?>[0])),
            ((File) call(j.getClass(), j, "pack", new Class<?>[0])).getPath()
        };
    }
}
