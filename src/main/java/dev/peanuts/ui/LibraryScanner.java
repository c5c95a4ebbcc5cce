package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.NspDirect;
import dev.peanuts.folders.FolderList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Walks the library folders (games, then updates and DLC) into titles: each title's base, its
 * updates and DLC, the originals a build was made from, and how it stands (built, to build, not
 * in this app). Files are read through the importer's probe, .nup files through the .nup reader
 * and dump folders through their main.npdm.
 */
final class LibraryScanner {

    private static final String TAG = "peanuts.scan";

    /** How a title stands in this app. */
    enum Status { READY, BUILD, NO_PROFILE }

    /** How the chosen version stands against the versions this app builds. */
    enum VersionState { RECOMMENDED, SUPPORTED_OTHER, UNSUPPORTED, UNKNOWN }

    /** One part found in a file: a base (kind 0), an update (1) or a DLC (2). */
    static final class Source {
        final File file;
        final int kind;
        /** The part's own title id, upper case. */
        final String titleId;
        /** The id of the game the part belongs to, upper case. */
        final String appId;
        long version;
        String name;
        /** The version as the file names it, or "". */
        final String display;
        /** Bytes the import reads, and bytes it writes while unpacking; 0 when unknown. */
        long size, unpack;

        Source(File file, int kind, String titleId, String appId, long version, String name,
               String display) {
            this.file = file;
            this.kind = kind;
            this.titleId = titleId == null ? "" : titleId.toUpperCase(Locale.ROOT);
            this.appId = appId == null ? "" : appId.toUpperCase(Locale.ROOT);
            this.version = version;
            this.name = name == null ? "" : name;
            this.display = display == null ? "" : display;
        }

        boolean isNup() {
            return file.getName().toLowerCase(Locale.ROOT).endsWith(".nup");
        }

        /** A folder with the manifest of a game read from its original NSP / XCI files. */
        boolean isDirect() {
            return NspDirect.isDirect(file);
        }

        boolean isDump() {
            return file.isDirectory() && !isDirect();
        }

        /** An NSP, NSZ, XCI or XCZ file that is made into a .nup before a build. */
        boolean needsImport() {
            return !isNup() && !file.isDirectory();
        }

        long importBytes() {
            return size > 0 ? size : file.length();
        }

        String getName() {
            return file.getName();
        }
    }

    /** One game of the library. */
    static final class Title {
        final String titleId;
        String name = "";
        /** The game's own folder, where its .nup is made; null without a game folder. */
        File home;
        /** What the game list starts: the .nup or the dump folder; null before a build. */
        File launch;
        File packDir;
        Source base;
        final List<Source> updates = new ArrayList<>();
        final List<Source> dlcs = new ArrayList<>();
        /** The NSP / XCI files a built .nup was made from. */
        final List<Source> originals = new ArrayList<>();
        Status status = Status.BUILD;
        VersionState versionState = VersionState.UNKNOWN;
        /** The versions the app's profile names, with their names. */
        final Map<Long, String> profileBuilds = new LinkedHashMap<>();
        /** The versions this app builds; the newest is the recommended one. */
        final Map<Long, String> supportedBuilds = new LinkedHashMap<>();
        long recommendedVersion = -1;

        Title(String titleId) {
            this.titleId = titleId.toUpperCase(Locale.ROOT);
        }

        /** The "peanuts" folder beside the pack folder, where companions go; null without a pack. */
        File companionRoot() {
            File parent = packDir == null ? null : packDir.getParentFile();
            return parent == null ? null : new File(parent, "peanuts");
        }
    }

    private final Context context;

    LibraryScanner(Context context) {
        this.context = context;
    }

    /** Every title in the folders, plus the listed games the folders do not hold, by name. */
    List<Title> scan() {
        List<String> games = PeanutsPrefs.gameDirs(context);
        List<Source> found = new ArrayList<>();
        for (String dir : FolderList.read(games, PeanutsPrefs.addonDirs(context))) {
            LibraryWalk.walk(new File(dir), 0, new LibraryWalk.Sink() {
                @Override
                public void dump(File d) {
                    Source s = dumpSource(d);
                    if (s != null) found.add(s);
                }

                @Override
                public void file(File loose) {
                    if (NspDirect.MANIFEST.equals(loose.getName())) {
                        Source s = directSource(loose.getParentFile());
                        if (s != null) found.add(s);
                    } else {
                        found.addAll(probe(loose));
                    }
                }
            });
        }
        Map<String, Title> byId = new LinkedHashMap<>();
        for (Source s : found) {
            if (s.appId.isEmpty()) continue;
            Title t = byId.get(s.appId);
            if (t == null) byId.put(s.appId, t = new Title(s.appId));
            if (s.kind == 1) t.updates.add(s);
            else if (s.kind == 2) t.dlcs.add(s);
            else if (t.base == null || rank(s) > rank(t.base)) {
                if (t.base != null && t.base.needsImport()) t.originals.add(t.base);
                t.base = s;
            } else if (s.needsImport()) t.originals.add(s);
        }
        List<Upstream.Entry> listed = Upstream.games(context);
        for (Upstream.Entry e : listed) {
            if (e.titleId.isEmpty() || byId.containsKey(e.titleId)) continue;
            File dir = new File(e.gameDir);
            Title t = new Title(e.titleId);
            if (dir.exists()) t.base = new Source(dir, 0, e.titleId, e.titleId, 0L, e.name, "");
            byId.put(e.titleId, t);
        }
        List<Title> out = new ArrayList<>();
        for (Title t : byId.values()) {
            // Only updates or DLC without their game are not a title of their own.
            if (t.base == null && listedEntry(listed, t) == null) continue;
            finish(t, games, listed);
            out.add(t);
        }
        return out;
    }

    /** The parts a file holds, read through the importer, else through the .nup reader. */
    List<Source> probe(File file) {
        List<Source> out = new ArrayList<>();
        String lower = file.getName().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".nup")) {
            for (Upstream.NupPkg p : Upstream.nupPackages(file))
                out.add(new Source(file, p.kind, p.titleId, appOf(p.titleId, p.kind), p.version, "", ""));
            return out;
        }
        if (!(lower.endsWith(".nsp") || lower.endsWith(".nsz") || lower.endsWith(".xci")
                || lower.endsWith(".xcz"))) return out;
        try {
            if (ImporterPort.ensureKeys(context)) {
                String json = ImporterPort.get().probe(file.getPath());
                JSONArray parts = new JSONArray(json == null ? "[]" : json);
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject p = parts.getJSONObject(i);
                    int kind = p.optInt("kind");
                    String id = p.optString("title_id");
                    String app = p.optString("app_id", "");
                    Source s = new Source(file, kind, id, app.isEmpty() ? appOf(id, kind) : app,
                            p.optLong("version"), p.optString("name"), p.optString("display"));
                    s.size = p.optLong("size");
                    s.unpack = p.optLong("unpack");
                    out.add(s);
                }
            }
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "probe " + file + ": " + e);
        }
        if (out.isEmpty()) {
            // Without the importer, the .nup reader still names the game of an NSP.
            for (Upstream.NupPkg p : Upstream.nupPackages(file))
                out.add(new Source(file, p.kind, p.titleId, appOf(p.titleId, p.kind), p.version, "", ""));
        }
        return out;
    }

    /** A dump folder as a base, its version found from its main's build id. */
    private Source dumpSource(File dir) {
        String id = Upstream.titleIdOf(dir);
        if (id == null) return null;
        long version = LibraryWalk.versionOf(LibraryWalk.mainBuildId(dir), buildMap(id));
        return new Source(dir, 0, id, id, Math.max(0, version), "", "");
    }

    private static Source directSource(File dir) {
        try {
            NspDirect.Manifest m = NspDirect.read(dir);
            return new Source(dir, 0, m.titleId, m.titleId, m.version, "", "");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "direct " + dir + ": " + e);
            return null;
        }
    }

    /** The game an id belongs to: an update is base + 0x800, a DLC base + 0x1000 + n. */
    static String appOf(String titleId, int kind) {
        try {
            long id = Long.parseUnsignedLong(titleId, 16);
            long app = kind == 2 ? (id - 0x1000L) & ~0xFFFL : id & ~0xFFFL;
            return String.format(Locale.ROOT, "%016X", app);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** A built .nup first, then a direct or dump folder, then a file to import. */
    private static int rank(Source s) {
        return s.isNup() ? 3 : s.file.isDirectory() ? 2 : 1;
    }

    private static Upstream.Entry listedEntry(List<Upstream.Entry> listed, Title t) {
        for (Upstream.Entry e : listed) {
            if (!e.titleId.equals(t.titleId)) continue;
            if (t.base == null || FolderList.same(e.gameDir, t.base.file.getPath())) return e;
        }
        return null;
    }

    private void finish(Title t, List<String> games, List<Upstream.Entry> listed) {
        t.updates.sort((a, b) -> Long.compare(b.version, a.version));
        Upstream.Entry e = listedEntry(listed, t);
        String name = e != null && !e.name.isEmpty() ? e.name : null;
        if (name == null && t.base != null && !t.base.name.isEmpty()) name = t.base.name;
        if (name == null) name = Upstream.profiles().get(t.titleId);
        if (name == null && t.base != null) name = plainName(t.base.file);
        t.name = name == null ? t.titleId : name;
        if (t.base != null && !t.base.needsImport()) t.launch = t.base.file;
        if (e != null && !e.packDir.isEmpty()) t.packDir = new File(e.packDir);
        t.home = games.isEmpty() || t.base == null ? null : NspDirect.gameHome(t.base.file);
        for (Map.Entry<Long, Map<String, String>> b : buildMap(t.titleId).entrySet()) {
            String shown = display(t.titleId, b.getKey());
            t.profileBuilds.put(b.getKey(), shown == null ? "" : shown);
            t.supportedBuilds.put(b.getKey(), shown == null ? "" : shown);
            t.recommendedVersion = Math.max(t.recommendedVersion, b.getKey());
        }
        if (!Upstream.hasProfile(t.titleId)) t.status = Status.NO_PROFILE;
        else t.status = e != null && e.ready ? Status.READY : Status.BUILD;
        t.versionState = versionState(t, t.updates.isEmpty() ? baseVersion(t) : t.updates.get(0).version);
    }

    /** A file's name without extension and bracketed tags. */
    private static String plainName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        if (dot > 0 && !f.isDirectory()) n = n.substring(0, dot);
        n = n.replaceAll("\\[[^\\]]*\\]|\\([^)]*\\)", "").trim();
        return n.isEmpty() ? f.getName() : n;
    }

    /** The version of the base the title is built from: 0 without a base. */
    static long baseVersion(Title t) {
        return t.base == null || t.base.kind != 0 ? 0 : Math.max(0, t.base.version);
    }

    /** The stored update choice: a version, -1 for the newest or 0 for none. */
    static long takeUpdate(Activity a, Title t) {
        return PeanutsPrefs.takeUpdate(a, t.titleId);
    }

    /** The update part the stored choice names, or null for none. */
    static Source update(Activity a, Title t) {
        String path = PeanutsPrefs.chosenUpdate(a, t.titleId);
        if (path != null) {
            for (Source u : t.updates) if (u.file.getPath().equals(path)) return u;
        }
        long take = takeUpdate(a, t);
        if (take == 0) return null;
        for (Source u : t.updates) if (take < 0 || u.version == take) return u;
        return null;
    }

    static VersionState versionState(Activity a, Title t) {
        Source u = update(a, t);
        return versionState(t, u != null ? u.version : baseVersion(t));
    }

    static VersionState versionState(Title t, long version) {
        if (t.supportedBuilds.isEmpty()) return VersionState.UNKNOWN;
        if (!t.supportedBuilds.containsKey(version)) return VersionState.UNSUPPORTED;
        return version == t.recommendedVersion ? VersionState.RECOMMENDED : VersionState.SUPPORTED_OTHER;
    }

    /** The game's icon under files/icons, taken from its .nup when not there yet; null if none. */
    static File icon(Activity a, Title t) {
        File icon = new File(a.getFilesDir(), "icons/" + t.titleId + ".png");
        if (icon.isFile()) return icon;
        File nup = t.base != null && t.base.isNup() ? t.base.file : null;
        if (nup == null) return null;
        try {
            File beside = NupIcon.beside(nup);
            if (beside != null && NupIcon.copyPng(beside, icon)) return icon;
            byte[] art = NupIcon.inside(nup);
            if (NupIcon.isPng(art)) {
                icon.getParentFile().mkdirs();
                Files.write(icon.toPath(), art);
                return icon;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "icon " + t.titleId + ": " + e);
        }
        return null;
    }

    // The profile's builds, read from the app's Profile.

    private static Object profile(String titleId) throws ReflectiveOperationException {
        Method of = Class.forName("dev.daltavik.android.Profile").getDeclaredMethod("of", String.class);
        of.setAccessible(true);
        return of.invoke(null, titleId);
    }

    @SuppressWarnings("unchecked")
    static Map<Long, Map<String, String>> buildMap(String titleId) {
        try {
            Object p = profile(titleId);
            if (p == null) return Collections.emptyMap();
            Method m = p.getClass().getDeclaredMethod("buildMap");
            m.setAccessible(true);
            return (Map<Long, Map<String, String>>) m.invoke(p);
        } catch (Throwable e) {
            return Collections.emptyMap();
        }
    }

    private static String display(String titleId, long version) {
        try {
            Object p = profile(titleId);
            if (p == null) return null;
            Method m = p.getClass().getDeclaredMethod("display", long.class);
            m.setAccessible(true);
            return (String) m.invoke(p, version);
        } catch (Throwable e) {
            return null;
        }
    }
}
