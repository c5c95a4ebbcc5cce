/*
 * Bridges the UI to the companion's Catalog and Installer classes, looking up each class, method
 * or field by name with reflection on every call, so nothing from the companion loads until a
 * method here runs. Catalog data is copied into the local Item mirror, which keeps the companion's
 * own object so install can hand it back unchanged. Query-style methods log failures and return an
 * empty, null or false result, while install, remove, activateLocalVersion and forgetLocalVersion
 * unwrap the companion's exception and rethrow it as an IOException. The title-name map is cached
 * in a static field and in a JSON file under the app's files directory.
 */
package dev.peanuts.ui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Call the companion's Catalog/Installer by reflection. Does not load any
 * companion class until first use.
 */
final class CompanionPort {

    /**
     * Both names are resolved with Class.forName inside each method and never cached, so a missing
     * companion class only surfaces when a method is called.
     */
    private static final String CATALOG = "dev.peanuts.Catalog";
    private static final String INSTALLER = "dev.peanuts.Installer";

    // Mirror of Catalog.Item (same fields).
    static final class Item {
        /**
         * Filled by item(): a null string field in the companion becomes "", and titleId is
         * upper-cased with Locale.ROOT so forTitle and the fetchVersions keys match regardless of
         * case.
         */
        final String titleId, packageName, version, gameName, date, notes;
        final String sha256, sha256Url;       // may be null
        final long size;
        /**
         * install passes this object unchanged as the companion's Catalog$Item argument.
         */
        final Object raw;                     // the real Catalog.Item for the Installer
        Item(String tid, String pkg, String ver, String game, long size, String date, String notes,
             String sha256, String sha256Url, Object raw) {
            this.titleId = tid; this.packageName = pkg; this.version = ver; this.gameName = game;
            this.size = size; this.date = date; this.notes = notes;
            this.sha256 = sha256; this.sha256Url = sha256Url; this.raw = raw;
        }
    }

    /** Fetch the catalog; on any failure logs it and returns what was read so far. */
    @SuppressWarnings("unchecked")
    static java.util.List<Item> fetch() {
        // Returned even after an exception, so items converted before a failure are kept; if the
        // third raw item fails, the first two are still returned.
        java.util.List<Item> out = new java.util.ArrayList<>();
        try {
            Class<?> catalog = Class.forName(CATALOG);
            Method fetch = catalog.getDeclaredMethod("fetch");
            fetch.setAccessible(true);
            Class<?> itemClass = Class.forName(CATALOG + "$Item");
            // fetch is static, hence the null receiver; a result that is not a List fails with a
            // ClassCastException that the catch below logs.
            java.util.List<Object> raws = (java.util.List<Object>) fetch.invoke(null);
            for (Object raw : raws) {
                out.add(item(itemClass, raw));
            }
        } catch (Throwable e) {
            // Without a network/index the library is just the local one: not an error.
            android.util.Log.w("peanuts", "catalog: " + cause(e));
        }
        return out;
    }

    /** TitleID -> [Item] from the companion's version index. */
    @SuppressWarnings("unchecked")
    static java.util.Map<String, java.util.List<Item>> fetchVersions(String[] err) {
        // Items added before a failure stay in the returned map, and err reports the failure
        // separately.
        java.util.Map<String, java.util.List<Item>> out = new java.util.HashMap<>();
        try {
            Class<?> catalog = Class.forName(CATALOG);
            Method m = catalog.getDeclaredMethod("fetchVersions");
            m.setAccessible(true);
            Class<?> itemClass = Class.forName(CATALOG + "$Item");
            java.util.Map<Object, java.util.List<Object>> raw = (java.util.Map<Object, java.util.List<Object>>) m.invoke(null);
            for (java.util.Map.Entry<Object, java.util.List<Object>> e : raw.entrySet()) {
                java.util.List<Item> list = new java.util.ArrayList<>();
                for (Object r : e.getValue())
                    list.add(item(itemClass, r));
                // Keys are upper-cased, so two companion keys differing only in case collapse into
                // one, and whichever the iteration reaches last replaces the other's list.
                out.put(e.getKey().toString().toUpperCase(java.util.Locale.ROOT), list);
            }
        } catch (Throwable e) {
            // Report the error to the caller through err[0].
            Throwable c = cause(e);
            android.util.Log.w("peanuts", "catalog versions: " + c);
            // err is an out-parameter; a caller passes a one-element array and reads err[0], which
            // holds the message, or toString when the message is null.
            if (err != null && err.length > 0)
                err[0] = c.getMessage() == null ? c.toString() : c.getMessage();
        }
        return out;
    }

    private static Item item(Class<?> itemClass, Object raw) throws ReflectiveOperationException {
        // Hash fields use getStrOrNull so absence stays null rather than "", letting callers tell
        // a missing checksum from an empty one.
        return new Item(getStr(itemClass, raw, "titleId").toUpperCase(java.util.Locale.ROOT),
                getStr(itemClass, raw, "packageName"), getStr(itemClass, raw, "version"),
                getStr(itemClass, raw, "gameName"), getLng(itemClass, raw, "size"),
                getStr(itemClass, raw, "date"), getStr(itemClass, raw, "notes"),
                getStrOrNull(itemClass, raw, "sha256"), getStrOrNull(itemClass, raw, "sha256Url"), raw);
    }

    /** First catalog item for that TitleID, or null. */
    static Item forTitle(java.util.List<Item> catalog, String titleId) {
        // Linear scan, case-insensitive, first match wins; a null titleId never matches because
        // equalsIgnoreCase(null) is false.
        for (Item it : catalog)
            if (it.titleId.equalsIgnoreCase(titleId))
                return it;
        return null;
    }

    /** Versions listed for the TitleID; empty if none. */
    static java.util.List<Item> forTitle(java.util.Map<String, java.util.List<Item>> versions, String titleId) {
        // The stored list itself is returned when present, so changes made by the caller show up
        // in the map; only a missing title gets a fresh empty list.
        java.util.List<Item> v = versions.get(titleId.toUpperCase(java.util.Locale.ROOT));
        return v == null ? new java.util.ArrayList<>() : v;
    }

    /** Installed version of a title, or null. */
    static String installedVersion(File dir, String titleId) {
        // A null directory returns before any companion class is loaded.
        if (dir == null)
            return null;
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method m = installer.getDeclaredMethod("installedVersion", File.class, String.class);
            m.setAccessible(true);
            Object v = m.invoke(null, dir, titleId);
            return v == null ? null : v.toString();
        } catch (Throwable e) {
            android.util.Log.w("peanuts", "installedVersion: " + cause(e));
            return null;
        }
    }

    /**
     * UI-side callback; install adapts it to the companion's Installer$Progress through a dynamic
     * proxy, since this code cannot name that interface directly.
     */
    interface Progress {
        void on(String phase, long done, long total);
    }

    /** Install into the companion's NAND. */
    static String install(Item it, File nandDir, File contentSource,
                          Progress p, String titleId, android.content.Context ctx) throws IOException {
        // The NAND directory must exist before the companion runs; if it is neither present nor
        // creatable, installation stops here.
        if (!nandDir.isDirectory() && !nandDir.mkdirs())
            throw new IOException("cannot create " + nandDir);
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Class<?> progressIf = Class.forName(INSTALLER + "$Progress");
            // The proxy is built on the installer's class loader so the companion's interface is
            // visible to it; a null p passes null to the companion.
            Object proxy = p == null ? null : java.lang.reflect.Proxy.newProxyInstance(
                    installer.getClassLoader(), new Class<?>[]{progressIf},
                    (pr, method, args) -> {
                        // Only a three-argument "on" is forwarded, with any boxed Number widened
                        // to long; toString, hashCode and equals get identity-based answers so the
                        // proxy can be logged, hashed or compared.
                        if (method.getName().equals("on") && args != null && args.length == 3)
                            p.on(String.valueOf(args[0]), ((Number) args[1]).longValue(), ((Number) args[2]).longValue());
                        else if (method.getName().equals("toString"))
                            return "CompanionPort.Progress";
                        else if (method.getName().equals("hashCode"))
                            return System.identityHashCode(pr);
                        else if (method.getName().equals("equals"))
                            return pr == args[0];
                        // "on" is void on this side, so returning null after forwarding suffices.
                        return null;
                    });
            Method install = installer.getDeclaredMethod("install",
                    Class.forName(CATALOG + "$Item"), File.class, File.class, progressIf, String.class, android.content.Context.class);
            install.setAccessible(true);
            Object result = install.invoke(null, it.raw, nandDir, contentSource, proxy, titleId, ctx);
            return result == null ? null : result.toString();
        } catch (ReflectiveOperationException e) {
            // An InvocationTargetException wraps what the companion threw; it is unwrapped one
            // level, an IOException is rethrown as-is, and anything else becomes an IOException
            // carrying its message, or its toString when that is null.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            if (c instanceof IOException) throw (IOException) c;
            throw new IOException(c.getMessage() == null ? c.toString() : c.getMessage(), c);
        }
    }

    /** Uninstall a title. */
    static void remove(File nandDir, String titleId, android.content.Context ctx) throws IOException {
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method remove = installer.getDeclaredMethod("remove", File.class, String.class, android.content.Context.class);
            remove.setAccessible(true);
            remove.invoke(null, nandDir, titleId, ctx);
        } catch (ReflectiveOperationException e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            if (c instanceof IOException) throw (IOException) c;
            throw new IOException(c.getMessage() == null ? c.toString() : c.getMessage(), c);
        }
    }

    /** Whether the companion verifies the TitleID as installed; false on any failure. */
    static boolean installedVerified(File nandDir, String titleId) {
        if (nandDir == null)
            return false;
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method m = installer.getDeclaredMethod("installedVerified", File.class, String.class);
            m.setAccessible(true);
            // A null result fails the Boolean unboxing, and the catch turns that into false too.
            return (Boolean) m.invoke(null, nandDir, titleId);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Versions of the TitleID present locally. */
    static java.util.List<String> localVersions(File nandDir, String titleId) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (nandDir == null)
            return out;
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method m = installer.getDeclaredMethod("localVersions", File.class, String.class);
            m.setAccessible(true);
            // Each version is stringified; a failure midway keeps the versions collected before
            // it.
            for (Object v : (java.util.List<Object>) m.invoke(null, nandDir, titleId))
                out.add(v.toString());
        } catch (Throwable e) {
            android.util.Log.w("peanuts", "localVersions: " + cause(e));
        }
        return out;
    }

    /** Switch the active version of the TitleID to an installed one. */
    static String activateLocalVersion(File nandDir, String titleId, String version,
                                       String gameName, android.content.Context ctx) throws IOException {
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method m = installer.getDeclaredMethod("activateLocalVersion",
                    File.class, String.class, String.class, String.class, android.content.Context.class);
            m.setAccessible(true);
            Object result = m.invoke(null, nandDir, titleId, version, gameName, ctx);
            return result == null ? null : result.toString();
        } catch (ReflectiveOperationException e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            if (c instanceof IOException) throw (IOException) c;
            throw new IOException(c.getMessage() == null ? c.toString() : c.getMessage(), c);
        }
    }

    /** Repair damaged content of the installed TitleID. */
    static void repair(File nandDir, String titleId, android.content.Context ctx) {
        // Best-effort: a null directory is ignored and any failure is only logged.
        if (nandDir == null)
            return;
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method m = installer.getDeclaredMethod("repair", File.class, String.class, android.content.Context.class);
            m.setAccessible(true);
            m.invoke(null, nandDir, titleId, ctx);
        } catch (Throwable e) {
            android.util.Log.w("peanuts", "repair: " + cause(e));
        }
    }

    /** Remove a downloaded version of the TitleID. */
    static void forgetLocalVersion(File nandDir, String titleId, String version) throws IOException {
        try {
            Class<?> installer = Class.forName(INSTALLER);
            Method m = installer.getDeclaredMethod("forgetLocalVersion", File.class, String.class, String.class);
            m.setAccessible(true);
            m.invoke(null, nandDir, titleId, version);
        } catch (ReflectiveOperationException e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            if (c instanceof IOException) throw (IOException) c;
            throw new IOException(c.getMessage() == null ? c.toString() : c.getMessage(), c);
        }
    }

    /** Comparison of versions; falls back to string order. Negative: a older. */
    static int compareVersions(String a, String b) {
        try {
            Class<?> catalog = Class.forName(CATALOG);
            Method m = catalog.getDeclaredMethod("compareVersions", String.class, String.class);
            m.setAccessible(true);
            return (Integer) m.invoke(null, a, b);
        } catch (Throwable e) {
            // Plain lexicographic order: "1.10".compareTo("1.9") compares '1' with '9' and is
            // negative, so 1.10 counts as older.
            return a.compareTo(b);
        }
    }

    /** TitleID -> title name from the catalog (cached 24h in the companion's files/). */
    private static final long NAMES_TTL = 86_400_000L;
    /**
     * Guarded by the class lock through the synchronized names and resetNames; null means not
     * loaded yet.
     */
    private static java.util.Map<String, String> names;

    static synchronized java.util.Map<String, String> names(android.content.Context ctx) {
        // Once set, the map is returned even if empty, so a failed first load stays empty until
        // resetNames is called.
        if (names != null)
            return names;
        java.io.File file = new java.io.File(ctx.getFilesDir(), "catalog-names.json");
        String body = null;
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < NAMES_TTL)
            body = read(file);
        if (body == null) {
            try {
                Class<?> catalog = Class.forName(CATALOG);
                // The companion's static NAMES field supplies the URL passed to its get method.
                String url = (String) catalog.getDeclaredField("NAMES").get(null);
                Method get = catalog.getDeclaredMethod("get", String.class);
                get.setAccessible(true);
                body = (String) get.invoke(null, url);
                // Parsing throws before the write, so an invalid body never replaces the cached
                // file.
                new org.json.JSONArray(body);   // validate before caching
                file.getParentFile().mkdirs();
                java.nio.file.Files.write(file.toPath(), body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Throwable e) {
                android.util.Log.w("peanuts", "catalog names: " + cause(e));
                // Falls back to the cached file regardless of its age, so a stale list beats none.
                body = file.isFile() ? read(file) : null;
            }
        }
        java.util.Map<String, String> out = new java.util.HashMap<>();
        if (body != null) {
            try {
                org.json.JSONArray list = new org.json.JSONArray(body);
                for (int i = 0; i < list.length(); i++) {
                    org.json.JSONObject o = list.getJSONObject(i);
                    // optString yields "" for a missing key, so an entry without titleId is stored
                    // under ""; a duplicate titleId replaces the earlier name, and a non-object
                    // element stops the loop while keeping earlier entries.
                    out.put(o.optString("titleId").toUpperCase(java.util.Locale.ROOT), o.optString("name"));
                }
            } catch (org.json.JSONException e) {
                android.util.Log.w("peanuts", "catalog names: " + e);
            }
        }
        names = out;
        return names;
    }

    /** Forget the cached map so the next call parses again. */
    static synchronized void resetNames() {
        // The next names() call rebuilds the map, reusing the file if it is still within the
        // 24-hour window.
        names = null;
    }

    /**
     * Returns null on an I/O error so callers treat an unreadable file like a missing one.
     */
    private static String read(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * getDeclaredField sees only fields declared on itemClass itself, not inherited ones.
     */
    private static String getStr(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true);
        Object v = f.get(o); return v == null ? "" : v.toString();
    }
    private static String getStrOrNull(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true);
        Object v = f.get(o); return v == null ? null : v.toString();
    }
    /**
     * Field.getLong also accepts byte, short, char and int fields; any other type throws, and the
     * catch in fetch or fetchVersions handles that.
     */
    private static long getLng(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true);
        return f.getLong(o);
    }
    /**
     * Unwraps one level, so an InvocationTargetException is logged as the companion's own
     * exception.
     */
    private static Throwable cause(Throwable e) {
        return e.getCause() != null ? e.getCause() : e;
    }

    /**
     * Static helpers only; no instances.
     */
    private CompanionPort() {}
}
