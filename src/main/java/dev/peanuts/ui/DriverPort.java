package dev.peanuts.ui;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * All access to the app's driver-catalog classes ({@code GpuDriver}, {@code DriverZip}, {@code
 * DriverFetch}, {@code Prefs}, {@code GpuGl}) goes through this one class, by reflection. Callers use
 * these named operations instead of touching the catalog directly.
 */
final class DriverPort {
    /**
     * Every catalog class is looked up by name under this package prefix, so renaming or moving
     * those classes breaks these calls at run time, not at compile time.
     */
    private static final String PREFIX = "dev.daltavik.android.";

    private DriverPort() { }

    /** A snapshot of one installed driver. */
    static final class Driver {
        final Object info; // the app's GpuDriver.Info
        final File dir;
        final String name;
        final String version;
        final String vendor;
        final boolean recommended;
        /** Who packaged it, from meta.json in its folder, or "". */
        final String author;
        /** Its description, from meta.json, or "". */
        final String description;

        Driver(Object info) throws ReflectiveOperationException {
            this.info = info;
            this.dir = (File) get(info, "dir");
            this.name = str(get(info, "name"));
            this.version = str(get(info, "version"));
            this.vendor = str(get(info, "vendor"));
            // The lookup uses info's runtime class as the parameter type, so GpuDriver must
            // declare recommended with exactly that class.
            this.recommended = (boolean) method("GpuDriver", "recommended", info.getClass()).invoke(null, info);
            JSONObject m = meta(dir);
            // A missing or unreadable meta.json gives "" for author and description instead of
            // failing the snapshot.
            this.author = m == null ? "" : m.optString("author", "").trim();
            this.description = m == null ? "" : m.optString("description", "").trim();
        }
    }

    /** Installed driver packages, in the order the app returns them. */
    static List<Driver> installed(Context ctx) throws ReflectiveOperationException {
        List<Driver> out = new ArrayList<>();
        // One entry whose fields cannot be read fails the whole list, not just that entry.
        for (Object raw : (List<?>) method("GpuDriver", "installed", Context.class).invoke(null, ctx)) {
            out.add(new Driver(raw));
        }
        return out;
    }

    /** The folder of the selected global driver, or null when none is selected. */
    static File selected(Context ctx) throws ReflectiveOperationException {
        Object info = method("GpuDriver", "selected", Context.class).invoke(null, ctx);
        return info == null ? null : (File) get(info, "dir");
    }

    /** Make {@code driver} the global one, or clear the selection when null. */
    static void select(Context ctx, Driver driver) throws ReflectiveOperationException {
        // The Info type is loaded by name because it is not visible at compile time. A null driver
        // passes a null Info, which clears the selection.
        method("GpuDriver", "select", Context.class,
                Class.forName(PREFIX + "GpuDriver$Info")).invoke(null, ctx, driver == null ? null : driver.info);
    }

    /** A game's driver choice. */
    static String gameChoice(Context ctx, String launchDir) throws ReflectiveOperationException {
        return (String) method("GpuDriver", "choice", Context.class, String.class).invoke(null, ctx, launchDir);
    }

    /** Record a per-game driver choice. */
    static void gameChoice(Context ctx, String launchDir, String folder) throws ReflectiveOperationException {
        method("GpuDriver", "choice", Context.class, String.class, String.class)
                .invoke(null, ctx, launchDir, folder);
    }

    /** The app's caveat text about {@code driver}. */
    static String problem(Context ctx, Driver driver) throws ReflectiveOperationException {
        return (String) method("GpuDriver", "problemText", Context.class,
                Class.forName(PREFIX + "GpuDriver$Info")).invoke(null, ctx, driver.info);
    }

    /** The app's driver recommendation for a game. */
    static String gameRecommendation(Context ctx, String gameName) throws ReflectiveOperationException {
        return (String) method("Prefs", "recommendedDriver", Context.class, String.class).invoke(null, ctx, gameName);
    }

    /** The catalogue's {@code GpuDriver.SYSTEM} value. */
    static String systemChoice() throws ReflectiveOperationException {
        Field f = Class.forName(PREFIX + "GpuDriver").getDeclaredField("SYSTEM");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** Install a driver package from an open stream and return it. Throws IOException when the install fails. */
    static Driver install(Context ctx, InputStream in, String sourceName) throws IOException {
        // The lambda defers the reflective call so installed(Call) can turn its failures into
        // IOException.
        return installed(() -> method("GpuDriver", "install", Context.class, InputStream.class, String.class)
                .invoke(null, ctx, in, sourceName));
    }

    /** Install a driver package from a document URI and return it (see {@link #install(Context, InputStream, String)}). */
    static Driver install(Context ctx, Uri source) throws IOException {
        return installed(() -> method("GpuDriver", "install", Context.class, Uri.class).invoke(null, ctx, source));
    }

    /** Install a driver package from a local file and return it (see {@link #install(Context, InputStream, String)}). */
    static Driver install(Context ctx, File zip) throws IOException {
        return installed(() -> method("GpuDriver", "install", Context.class, File.class).invoke(null, ctx, zip));
    }

    /** Delete a driver package's folder. Clears the global pick if it was in use. */
    static void remove(Context ctx, Driver driver) throws ReflectiveOperationException {
        // Checked before deleting and cleared only after deleteTree returns, so a failed delete
        // keeps the selection. A null selected() never equals the folder.
        boolean wasSelected = driver.dir.equals(selected(ctx));
        method("DriverZip", "deleteTree", File.class).invoke(null, driver.dir);
        if (wasSelected) select(ctx, null);
    }

    /** The repositories the catalogue fetches releases from. */
    static String[][] sources() throws ReflectiveOperationException {
        Field f = Class.forName(PREFIX + "DriverFetch").getDeclaredField("REPOS");
        f.setAccessible(true);
        return (String[][]) f.get(null);
    }

    /** Driver zip files the app found. */
    static List<File> zips(Context ctx) throws ReflectiveOperationException {
        // Unchecked cast: the element type is not verified until an element is used.
        return (List<File>) method("GpuDriver", "found", Context.class).invoke(null, ctx);
    }

    /** The folder the app scans for driver zips. */
    static File zipFolder(Context ctx) throws ReflectiveOperationException {
        return (File) method("GpuDriver", "zipFolder", Context.class).invoke(null, ctx);
    }

    /** The app's detected GPU name; null if unknown. */
    static String gpu() {
        try {
            return (String) method("GpuGl", "name").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A reflective call that yields the installed driver's info. */
    private interface Call { Object run() throws ReflectiveOperationException; }

    /** Run an install primitive, unwrapping its IOException out of reflection. */
    private static Driver installed(Call c) throws IOException {
        try {
            return new Driver(c.run());
        } catch (InvocationTargetException e) {
            // Fall back to the wrapper itself when the install failure has no cause.
            Throwable t = e.getCause() != null ? e.getCause() : e;
            if (t instanceof IOException) throw (IOException) t;
            // Any other failure is wrapped. The message falls back to the class name, so it is
            // never null.
            throw new IOException(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName(), t);
        } catch (ReflectiveOperationException e) {
            // A lookup failure, such as a missing class, method or field, is reported as
            // IOException so callers handle one exception type.
            throw new IOException("the app's driver installer is missing: " + e, e);
        }
    }

    private static Method method(String cls, String name, Class<?>... params)
            throws ReflectiveOperationException {
        // getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
        // setAccessible lets non-public ones be called.
        Method m = Class.forName(PREFIX + cls).getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    private static Object get(Object o, String name) throws ReflectiveOperationException {
        // Only fields declared on the object's own runtime class are found; a superclass field is
        // not.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    /** The package's {@code meta.json} inside its folder, or null when absent or unreadable. */
    private static JSONObject meta(File driverDir) {
        try {
            return new JSONObject(new String(
                    Files.readAllBytes(new File(driverDir, "meta.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
