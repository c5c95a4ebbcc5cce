/*
 * Reaches a companion catalog and installer that are loaded by class name at runtime, so this code
 * has no compile-time link to either. Each public method looks up its class with Class.forName and
 * goes through call, which finds a declared static method by its exact parameter types, opens it
 * with setAccessible and invokes it with no receiver. Catalog entries come back as Item wrappers
 * that keep the raw object, which install later hands back to the installer unchanged.
 * installedVersion, installedVerified, repair and compareVersions swallow reflective and runtime
 * failures and return null, false, nothing or a fallback, while fetch, install and remove turn
 * reflective failures into IOExceptions with a message for the user.
 */
package dev.peanuts.build;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reaches the catalog and installer of the dual-screen companions. Every entry point is found
 * and called through reflection.
 */
public final class Companions {

    private static final String CATALOG = "dev.peanuts.Catalog";
    private static final String INSTALLER = "dev.peanuts.Installer";

    // A catalog entry, with its fields read through reflection.
    public static final class Item {
        /**
         * Kept because the installer's install takes the catalog's own Item type, not this
         * wrapper.
         */
        final Object raw;
        public final String titleId;
        public final String packageName;
        public final String version;
        public final String url;
        public final String tag;
        public final String gameName;
        public final long size;

        /**
         * Fields are looked up on the raw object's own class, so a field declared only in a
         * superclass raises NoSuchFieldException and the whole fetch fails.
         */
        Item(Object raw) throws ReflectiveOperationException {
            this.raw = raw;
            titleId = str(raw, "titleId");
            packageName = str(raw, "packageName");
            version = str(raw, "version");
            url = str(raw, "url");
            tag = str(raw, "tag");
            gameName = str(raw, "gameName");
            final Object sz = field(raw, "size");
            // A null or non-numeric size becomes 0 rather than failing the entry.
            size = sz instanceof Number ? ((Number) sz).longValue() : 0L;
        }
    }

    public interface Progress {
        void on(String step, long done, long total);
    }

    private Companions() {
    }

    /** The downloadable set, from the catalog. */
    public static List<Item> fetch() throws IOException {
        try {
            final List<Item> out = new ArrayList<>();
            final Class<?> catalog = Class.forName(CATALOG);
            // Runtime exceptions from the catalog, and a ClassCastException if the result is not a
            // List, are not caught below and reach the caller as they are.
            for (Object it : (List<?>) call(catalog, "fetch", new Class<?>[0])) {
                out.add(new Item(it));
            }
            return out;
        } catch (ReflectiveOperationException e) {
            // call wraps a checked exception from the catalog, such as a network IOException, as
            // the cause, so the user message ends with that cause; when the class or method is
            // missing there is no cause and the exception itself is appended.
            final Throwable cause = e.getCause();
            Log.w("peanuts", "companions: catalog: " + (e.getCause() != null ? e.getCause() : e));
            throw new IOException("The list of dual-screen companions could not be loaded."
                    + " Check the internet connection, then try again.\n"
                    + (cause != null ? cause : e), e);
        }
    }

    public static Item find(List<Item> items, String titleId) {
        for (Item it : items) {
            // Returns the first match ignoring case; titleId fields are never null because str
            // maps null to an empty string, and a null argument matches nothing.
            if (it.titleId.equalsIgnoreCase(titleId)) {
                return it;
            }
        }
        return null;
    }

    /** The installed version of a companion, or null. */
    public static String installedVersion(File dlcDir, String titleId) {
        if (dlcDir == null) {
            return null;
        }
        try {
            final Object version = call(Class.forName(INSTALLER), "installedVersion",
                    new Class<?>[]{File.class, String.class}, dlcDir, titleId);
            return version == null ? null : version.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** The names of the installed companion directories that hold a package.json, sorted. */
    public static List<String> installed(File dlcDir) {
        final List<String> out = new ArrayList<>();
        final File[] kids = dlcDir == null ? null : dlcDir.listFiles();
        if (kids == null) {
            return out;
        }
        for (File kid : kids) {
            // Directories whose names end in .new or .old are skipped even when they hold a
            // package.json.
            if (kid.isDirectory() && !kid.getName().endsWith(".new") && !kid.getName().endsWith(".old")
                    && new File(kid, "package.json").isFile()) {
                out.add(kid.getName());
            }
        }
        // Sorted ignoring case, so "beta" comes before "Gamma" although plain order would put
        // "Gamma" first.
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Whether the installer verifies an installed companion; false on any error. */
    public static boolean installedVerified(File dlcDir, String titleId) {
        if (dlcDir == null) {
            return false;
        }
        try {
            // A null result fails to unbox with a NullPointerException, which is caught and gives
            // false.
            return (Boolean) call(Class.forName(INSTALLER), "installedVerified",
                    new Class<?>[]{File.class, String.class}, dlcDir, titleId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /** Asks the installer to repair an installed companion; errors are ignored. */
    public static void repair(File dlcDir, String titleId) {
        repair(dlcDir, titleId, null);
    }

    /**
     * The context may be null and is passed to the installer as it is.
     */
    public static void repair(File dlcDir, String titleId, Context context) {
        if (dlcDir == null) {
            return;
        }
        try {
            call(Class.forName(INSTALLER), "repair",
                    new Class<?>[]{File.class, String.class, Context.class}, dlcDir, titleId, context);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Compares two versions through the catalog, falling back to string order. */
    public static int compareVersions(String a, String b) {
        try {
            final Class<?> catalog = Class.forName(CATALOG);
            return (Integer) call(catalog, "compareVersions",
                    new Class<?>[]{String.class, String.class}, a, b);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Plain string order, so "1.10" sorts before "1.9" because '1' is less than '9'.
            return a.compareTo(b);
        }
    }

    public static void install(Item item, File archiveDir, File dlcDir,
                               Progress progress) throws IOException {
        install(item, archiveDir, dlcDir, progress, null);
    }

    /** Installs a companion, passing progress through a proxy of the installer's own listener type. */
    public static void install(Item item, File archiveDir, File dlcDir,
                               Progress progress, Context context) throws IOException {
        try {
            final Class<?> installer = Class.forName(INSTALLER);
            // The proxy must implement the installer's nested listener type, because that is the
            // type its install method declares, and is made in the installer's class loader.
            final Class<?> progressType = Class.forName(INSTALLER + "$Progress");
            final Object listener = Proxy.newProxyInstance(installer.getClassLoader(),
                    new Class<?>[]{progressType}, (proxy, method, args) -> {
                        // Progress calls carry boxed numbers, unboxed through Number; with no
                        // Progress given they are accepted and ignored.
                        if (method.getName().equals("on") && args != null && args.length == 3) {
                            if (progress != null) {
                                progress.on(String.valueOf(args[0]),
                                        ((Number) args[1]).longValue(),
                                        ((Number) args[2]).longValue());
                            }
                            return null;
                        }
                        // Object methods are answered here so the proxy can be logged, hashed and
                        // compared by identity.
                        if (method.getName().equals("toString")) {
                            return "Companions.Progress";
                        }
                        if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        // Any other listener method gets null.
                        return null;
                    });
            // The String parameter is always passed null here.
            call(installer, "install",
                    new Class<?>[]{Class.forName(CATALOG + "$Item"), File.class, File.class,
                            progressType, String.class, Context.class},
                    item.raw, archiveDir, dlcDir, listener, null, context);
        } catch (ReflectiveOperationException e) {
            final Throwable cause = e.getCause();
            // An IOException thrown by the installer reaches the caller unwrapped, keeping the
            // installer's own message.
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            Log.w("peanuts", "companions: install: " + (e.getCause() != null ? e.getCause() : e));
            throw new IOException("The dual-screen companion could not be installed because of a problem in the app.\n"
                    + (cause != null ? cause : e), e);
        }
    }

    /**
     * As with install, runtime exceptions from the installer are not caught and reach the caller.
     */
    public static void remove(File dlcDir, String titleId) throws IOException {
        remove(dlcDir, titleId, null);
    }

    public static void remove(File dlcDir, String titleId, Context context) throws IOException {
        try {
            call(Class.forName(INSTALLER), "remove",
                    new Class<?>[]{File.class, String.class, Context.class}, dlcDir, titleId, context);
        } catch (ReflectiveOperationException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            Log.w("peanuts", "companions: remove: " + (e.getCause() != null ? e.getCause() : e));
            throw new IOException("The dual-screen companion could not be removed because of a problem in the app.\n"
                    + (cause != null ? cause : e), e);
        }
    }

    /** The game name followed by the tag, when there is one. */
    public static String label(String gameName, String tag) {
        if (tag == null) {
            return gameName;
        }
        // For example, "Zelda" with tag "v2" gives "Zelda v2".
        return String.format(Locale.ROOT, "%s %s", gameName, tag);
    }

    // Calls a static method, rethrowing its runtime exceptions as they are.
    private static Object call(Class<?> clazz, String name, Class<?>[] params,
                               Object... args) throws ReflectiveOperationException {
        // The match is by exact parameter types, so a method declared only in a superclass or with
        // a wider parameter type is not found and NoSuchMethodException results.
        final Method m = clazz.getDeclaredMethod(name, params);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            // Runtime exceptions pass through unwrapped; checked ones are wrapped with the method
            // name first, for example "install: java.io.IOException: ...", and callers read the
            // original through getCause.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new ReflectiveOperationException(name + ": " + cause, cause);
        }
    }

    private static Object field(Object obj, String name) throws ReflectiveOperationException {
        final Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    private static String str(Object obj, String name) throws ReflectiveOperationException {
        final Object v = field(obj, name);
        // A null field value becomes an empty string, never null.
        return v == null ? "" : v.toString();
    }
}
