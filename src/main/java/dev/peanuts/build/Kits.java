package dev.peanuts.build;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * The build kits: the per-game tables the encoder needs, downloaded from the releases, checked
 * against a signed manifest and cached under their SHA-256.
 *
 * <p>A build without downloads reads its own {@code pack/tools.zip}; a remote build reads the
 * cached kit, or reports what is missing.
 */
public final class Kits {
    /** Where the releases live. */
    static final String BASE = "https://github.com/example-user/peanuts-native/releases/download/kits/";
    /** The manifest baked with this app version. */
    static final String BAKED = "kits/manifest.tsv";
    /** The version history baked with the app. */
    static final String BAKED_HISTORY = "kits/history.tsv";
    /** The history fetched from the releases, preferred to the baked one. */
    static final String HISTORY = "history.tsv";
    /** The manifest fetched from the releases, if it was. */
    static final String FETCHED = "manifest.tsv";
    /** The title index fetched from the releases, laid over the baked one. */
    static final String INDEX = "index.tsv";
    static final String UNCHECKED_PREFIX = "unchecked-";
    static final String ALLOWED = "allowed";
    private static final String HOST = "github.com";
    /**
     * The host a request ends on, after redirects, must be one of these.
     */
    static final List<String> HOSTS = Arrays.asList(HOST, "objects.githubusercontent.com",
            "release-assets.githubusercontent.com");
    /**
     * Timeouts for the kits themselves, which are larger than the signed lists.
     */
    private static final int CONNECT_MS = 8_000;
    private static final int READ_MS = 20_000;
    /** Connect and read timeout for the small signed lists. */
    private static final int MANIFEST_MS = 4_000;
    /** The largest kit a manifest may list. */
    static final long MAX_KIT = 64L << 20;
    /** The largest single declared entry read out of an imported kit. */
    static final long MAX_HELD = 16L << 20;
    /** The most an imported kit may unpack to. */
    static final long MAX_UNPACKED = 256L << 20;
    /** The folder a made file keeps its kit tables in, and the names of what it keeps there. */
    public static final String PACK_KIT = "kit";
    public static final String PAIRS = "pairs.bin";
    public static final String PROFILE = "profile.bin";
    public static final String SEED = "seed.bin";
    public static final String PROGRAMS = "programs.bin";
    public static final String RECORD = "kit.tsv";

    private Kits() {}

    /** Whether downloads are compiled in: the remote flavour only. */
    public static boolean remote() {
        return "remote".equals("remote");
    }

    /**
     * Whether downloads may start: compiled in (or mod kits fetch) and allowed by the player,
     * which is a file the switch in Settings writes.
     */
    public static boolean allowed(Context context) {
        return (remote() || ModKits.fetches())
                && new File(dir(context), ALLOWED).isFile();
    }

    /** Sets the consent, and returns what allows afterwards. */
    public static boolean allow(Context context, boolean on) {
        File flag = new File(dir(context), ALLOWED);
        try {
            // An empty file is the flag; allowed only asks whether it exists.
            if (on) replace(flag, new byte[0]);
            else Files.deleteIfExists(flag.toPath());
        } catch (IOException ignore) {
            // the value returned reads back what was actually written
        }
        return allowed(context);
    }

    /** One row of the manifest: a kit, the game it serves, and the bytes to fetch it by. */
    static final class Kit {
        final String titleId, version, file, sha256, build, play;
        final long size;

        Kit(String titleId, String version, String file, long size, String sha256,
                String build, String play) {
            this.titleId = titleId;
            this.version = version;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
            this.build = build;
            this.play = play;
        }
    }

    /** What {@link #fix} answers: the game needs building again, or only its play files. */
    public static final String FIX_BUILD = "build", FIX_PLAY = "play";

    /**
     * Parses a manifest, all of it or none of it: null when the header does not name this app
     * version or any row does not fit.
     */
    static Map<String, Kit> parse(String tsv, String app) {
        if (tsv == null) return null;
        String[] lines = tsv.split("\n");
        // An empty text splits to one empty line whose header names nothing, so it parses to null.
        List<String> head = Arrays.asList(lines[0].split("\t"));
        if (!head.contains("# build kits") || !head.contains("format 1")
                || !head.contains("app " + app)) return null;
        Map<String, Kit> kits = new HashMap<>();
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\t");
            // The header starts with "#", so it is skipped here. The size regex allows 1 to 10
            // digits, so Long.parseLong below cannot overflow. A bad row fails the whole manifest
            // rather than being dropped, and a title listed twice keeps its last row.
            if (c.length < 5 || !c[0].matches("[0-9A-F]{16}") || !KitNotes.VERSION.matcher(c[1]).matches()
                    || !c[2].matches("kit-[0-9A-F]{16}-[0-9a-f]{12}\\.zip") || !c[3].matches("[1-9][0-9]{0,9}")
                    || !c[4].matches("[0-9a-f]{64}")) return null;
            // two optional trailing fingerprint columns, read only when both are there
            String build = c.length > 6 ? c[5] : "";
            String play = c.length > 6 ? c[6] : "";
            if (c.length > 6 && (!build.matches("[0-9a-f]{64}") || !play.matches("[0-9a-f]{64}"))) return null;
            // The file name must equal "kit-" + title id + "-" + the first 12 hex digits of the
            // SHA-256 + ".zip". For example, title 0100000000010000 with SHA-256 3f2a9c01b4de…
            // must name kit-0100000000010000-3f2a9c01b4de.zip. Any other name, or a size above
            // MAX_KIT (67,108,864 bytes), refuses the whole manifest.
            if (!c[2].equals("kit-" + c[0] + "-" + c[4].substring(0, 12) + ".zip")
                    || Long.parseLong(c[3]) > MAX_KIT) return null;
            kits.put(c[0], new Kit(c[0], c[1], c[2], Long.parseLong(c[3]), c[4], build, play));
        }
        return kits;
    }

    static File dir(Context context) {
        return new File(context.getFilesDir(), "peanuts/kits");
    }

    /**
     * The title index: the given baked one, overlaid with the one fetched from the releases when
     * there is one (see {@link #attach}).
     */
    public static String index(String asset) {
        // Before attach, only the baked index is used.
        if (Kits.remote() && app != null) {
            File fetched = new File(dir(app), INDEX);
            if (fetched.isFile()) {
                try {
                    return overlay(asset,
                            new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8),
                            "0.1.11");
                } catch (IOException ignore) {
                    // the baked index stays
                }
            }
        }
        return asset;
    }

    /**
     * Merges a fetched index over the baked one: the fetched line where it names a game and has
     * as many fields as the baked line, the baked line otherwise, rows ordered as baked. A fetched
     * index for another app version leaves the baked one as it is.
     */
    static String overlay(String baked, String fetched, String app) {
        String[] fetchedLines = fetched.split("\n");
        List<String> head = Arrays.asList(fetchedLines[0].split("\t"));
        if (!head.contains("# build kit index") || !head.contains("format 1")
                || !head.contains("app " + app)) return baked;
        Map<String, String> usable = new HashMap<>();
        for (String line : fetchedLines) {
            if (line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            // Fetched rows need at least five fields and a 16-digit uppercase hex id. A later row
            // for the same id wins.
            if (c.length >= 5 && c[0].matches("[0-9A-F]{16}")) usable.put(c[0], line);
        }
        StringBuilder merged = new StringBuilder();
        // A baked line without a tab, or whose id the fetched index lacks, is kept as it is. The
        // baked header is also kept, since no fetched row is keyed by it.
        for (String line : baked.split("\n")) {
            int tab;
            String found = usable.get((tab = line.indexOf('\t')) > 0 ? line.substring(0, tab) : "");
            // A fetched row replaces the baked one only when it has the same number of fields.
            // split with -1 counts trailing empty fields too.
            if (found == null
                    || found.split("\t", -1).length != line.split("\t", -1).length) found = line;
            // Lines are joined by "\n" with no trailing newline.
            merged.append(merged.length() > 0 ? "\n" : "").append(found);
        }
        return merged.toString();
    }

    /** The application context, for {@link #index}; the first call wins. */
    private static volatile Context app;

    public static void attach(Context context) {
        // Only the application context is held, so this static never keeps an activity referenced.
        if (app == null && context != null) app = context.getApplicationContext();
    }

    /**
     * Parses the version history, per title, newest first, keeping only versions with notes; null
     * when the header is not a history's.
     */
    static Map<String, List<KitNotes.Version>> parseHistory(String tsv) {
        if (tsv == null) return null;
        String[] lines = tsv.split("\n");
        List<String> head = Arrays.asList(lines[0].split("\t"));
        if (!head.contains("# build kit history") || !head.contains("format 1")) return null;
        Map<String, List<KitNotes.Version>> games = new HashMap<>();
        for (String line : lines) {
            String[] c = line.split("\t", -1);
            if (c.length < 6 || !c[1].matches("[0-9A-F]{16}") || !KitNotes.VERSION.matcher(c[3]).matches()) continue;
            // A list is made for every valid row, note rows included. After the pruning below, a
            // title with notes but no version rows has an empty list.
            List<KitNotes.Version> list = games.computeIfAbsent(c[1], k -> new ArrayList<>());
            // A version row also needs a yyyy-mm-dd date, or it is not listed.
            if (c[0].equals("version") && c[4].matches("\\d{4}-\\d{2}-\\d{2}")) {
                list.add(new KitNotes.Version(c[3], c[4], c[5]));
            }
            KitNotes.Note n = c[0].equals("note") ? KitNotes.note(c) : null;
            // a note joins the first listed version it names
            if (n != null) {
                // A note attaches only to a version row that came earlier in the file. A note with
                // no such row is dropped.
                for (KitNotes.Version v : list) if (v.version.equals(n.version)) { v.notes.add(n); break; }
            }
        }
        for (List<KitNotes.Version> list : games.values()) {
            list.removeIf(v -> v.notes.isEmpty());
            // newest first
            list.sort((a, b) -> KitNotes.compare(b.version, a.version));
        }
        return games;
    }

    /**
     * The version history of a title, newest first: the fetched {@link #HISTORY} if it parses,
     * else the baked one; empty when neither has the title.
     */
    public static List<KitNotes.Version> history(Context context, String titleId) {
        Map<String, List<KitNotes.Version>> games = null;
        File fetched = new File(dir(context), HISTORY);
        if (fetched.isFile()) {
            try {
                games = parseHistory(
                        new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8));
            } catch (IOException ignore) {
                // the baked file is read below
            }
        }
        // Null covers both a missing fetched file and one whose header is not a history's.
        if (games == null) {
            try (InputStream in = context.getAssets().open(BAKED_HISTORY)) {
                games = parseHistory(text(in));
            } catch (IOException ignore) {
                // no history
            }
        }
        List<KitNotes.Version> list = games == null ? null : games.get(titleId);
        // When the title is absent, the caller gets a fresh list; otherwise it gets the parsed
        // list itself.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The version in a made file's kept kit.tsv, or "" when there is none to read (an unchecked
     * kit writes "").
     */
    public static String keptVersion(File keptDir) {
        File tsv = kept(keptDir, "kit.tsv");
        if (tsv == null) return "";
        try {
            for (String line : new String(Files.readAllBytes(tsv.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("version\t")) return line.substring("version\t".length());
            }
        } catch (IOException ignore) {
            // an unreadable kit.tsv means no version
        }
        return "";
    }

    /** The manifest in use: the one the app fetched if it parses, else the one baked with it. */
    static Map<String, Kit> manifest(Context context) {
        File fetched = new File(dir(context), FETCHED);
        if (fetched.isFile()) {
            try {
                Map<String, Kit> kits = parse(
                        new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8),
                        "0.1.11");
                if (kits != null) return kits;
            } catch (IOException ignore) {
                // the baked one is used
            }
        }
        return baked(context);
    }

    /** The manifest baked with the app, freshly parsed; empty when there is none. */
    static Map<String, Kit> baked(Context context) {
        try (InputStream in = context.getAssets().open(BAKED)) {
            Map<String, Kit> kits = parse(text(in), "0.1.11");
            return kits != null ? kits : new HashMap<>();
        } catch (IOException ignore) {
            return new HashMap<>();
        }
    }

    /** Where a kit imported by hand, and not matched by any manifest, is kept for a title. */
    static File unchecked(Context context, String titleId) {
        return new File(dir(context), UNCHECKED_PREFIX + titleId + ".zip");
    }

    /** Whether a title builds with an unchecked kit. */
    public static boolean isUnchecked(Context context, String titleId) {
        return remote() && unchecked(context, titleId).isFile();
    }

    /** How many unchecked kit files sit on this phone. */
    public static int uncheckedCount(Context context) {
        // The same name pattern that unchecked() writes.
        File[] held = dir(context).listFiles(
                (d, name) -> name.startsWith(UNCHECKED_PREFIX) && name.endsWith(".zip"));
        return held != null ? held.length : 0;
    }

    /** Deletes every unchecked kit file, and returns how many went. */
    public static int removeUnchecked(Context context) {
        File[] held = dir(context).listFiles(
                (d, name) -> name.startsWith(UNCHECKED_PREFIX) && name.endsWith(".zip"));
        if (held == null) return 0;
        int removed = 0;
        for (File file : held) {
            if (file.delete()) removed++;
        }
        return removed;
    }

    /** A kit or a mod kit taken in (see {@link #importFile(Context, InputStream)}). */
    public static final class Taken {
        /** The title the kit belongs to. */
        public final String titleId;
        /** Whether it was checked: a mod kit, or a kit whose SHA-256 a manifest lists. */
        public final boolean checked;
        /** The mod kit, for one; else null. */
        public final ModKits.Kit mod;

        Taken(String titleId, boolean checked) { this(titleId, checked, null); }

        Taken(String titleId, boolean checked, ModKits.Kit mod) {
            this.titleId = titleId;
            this.checked = checked;
            this.mod = mod;
        }
    }

    /**
     * Takes in a kit file the player brought by hand: a mod kit, a build kit whose SHA-256 a
     * manifest lists (checked), or a build kit that proves it holds no code and only the app's
     * own files of one game (unchecked). Anything else is refused.
     */
    public static Taken importFile(Context context, InputStream bytes) throws IOException {
        return importFile(context, bytes, null);
    }

    /** {@code appFiles} gives the app's own files of a title; null reads them from the APK. */
    static Taken importFile(Context context, InputStream bytes,
            Function<String, Map<String, byte[]>> appFiles) throws IOException {
        File tmp = partOf(dir(context), "import");
        String sha;
        try (OutputStream out = new FileOutputStream(tmp)) {
            // More than MAX_KIT bytes makes copy throw Mismatch, which becomes this refusal. The
            // SHA-256 comes from the same pass.
            sha = copy(bytes, out, MAX_KIT, null);
        } catch (IOException e) {
            tmp.delete();
            throw new IOException("This file is not a kit this app knows, so it was not used.", e);
        }
        ModKits.Kit mod;
        try {
            // Files over 1 MiB (1,048,576 bytes) are never tried as mod kits, so a large build kit
            // is not read into memory here.
            mod = tmp.length() > 1L << 20 ? null
                    : ModKits.importBytes(context, Files.readAllBytes(tmp.toPath()));
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (mod != null) {
            tmp.delete();
            return new Taken(mod.titleId, true, mod);
        }
        if (!remote()) {
            tmp.delete();
            throw new IOException("This file is not a mod kit this app knows, so it was not used. "
                    + "Download it from the Peanuts Native releases page, or connect once so the "
                    + "app can check newer kits.");
        }
        // checked when a manifest knows the bytes
        Kit known = null;
        // The fetched manifest is searched before the baked one, and the first match wins.
        for (Map<String, Kit> manifest : new Map[] {manifest(context), baked(context)}) {
            for (Kit kit : manifest.values()) {
                if (kit.sha256.equals(sha) && known == null) known = kit;
            }
        }
        if (known != null) {
            // The import part sits in the kit folder, so this move stays within one file system.
            Files.move(tmp.toPath(), cached(context, known).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // a checked kit supersedes an unchecked one of the same title
            unchecked(context, known.titleId).delete();
            return new Taken(known.titleId, true);
        }
        String[] titleId = new String[1];
        // This default stands when uncheckedProblem throws. An unreadable zip, a malformed entry
        // name, or an APK without the title's game.tsv all refuse the file this way.
        String refused = "it is not a build kit";
        try {
            refused = uncheckedProblem(context, tmp, titleId, appFiles);
        } catch (IOException | IllegalArgumentException ignore) {
            // an unreadable zip is not a build kit
        }
        if (refused != null) {
            tmp.delete();
            throw new IOException("This file does not match a build kit this app knows, so it "
                    + "was not used: " + refused + ". Download the kit from the Peanuts Native "
                    + "releases page, or connect once so the app can check newer kits.");
        }
        Files.move(tmp.toPath(), unchecked(context, titleId[0]).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return new Taken(titleId[0], false);
    }

    /**
     * The reason a zip is not an unchecked build kit, or null when it is one and its title id is
     * put in {@code titleId}. A build kit holds a kit.tsv of format 1 naming a game this app
     * version knows, files of that game only, no code, and profile files equal to the app's own.
     */
    static String uncheckedProblem(Context context, File zip, String[] titleId,
            Function<String, Map<String, byte[]>> appFiles) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buf = new byte[65536];
            long left = MAX_UNPACKED;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                boolean declared = name.equals("kit.tsv") || name.endsWith("/game.tsv")
                        || name.startsWith("profiles/");
                // Declared entries are held in memory. Each is capped by MAX_HELD and by what is
                // left of MAX_UNPACKED, and readAll answers null beyond the cap, which refuses the
                // kit.
                byte[] data = declared ? readAll(in, Math.min(left, MAX_HELD)) : null;
                if (declared) {
                    if (data == null) {
                        return "its " + name.substring(name.lastIndexOf('/') + 1)
                                + " is too large";
                    }
                    left -= data.length;
                } else {
                    // other entries are only counted against the unpacked limit
                    int n;
                    // Other entries are read only to count them, stopping as soon as the budget
                    // drops below zero. Their names are still recorded, with empty contents, so
                    // the name checks below cover every entry.
                    do {
                        n = in.read(buf);
                        if (n > 0) left -= n;
                    } while (n > 0 && left >= 0);
                    if (left < 0) return "it unpacks to more than 256 MB";
                    data = new byte[0];
                }
                entries.put(name, data);
            }
        }
        byte[] kitTsv = entries.get("kit.tsv");
        if (kitTsv == null) return "it is not a build kit";
        Map<String, String> kit = new HashMap<>();
        for (String line : new String(kitTsv, StandardCharsets.UTF_8).split("\n")) {
            int tab = line.indexOf('\t');
            // key-value rows; file rows are not read
            if (tab > 0 && !line.startsWith("file\t")) {
                kit.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        String id = kit.getOrDefault("title_id", "");
        // format must be exactly "1", and title_id exactly 16 uppercase hex digits.
        if (!"1".equals(kit.get("format"))
                || !id.matches("[0-9A-F]{16}")) return "it is not a build kit of a format this app knows";
        // Either manifest knowing the title is enough.
        if (!manifest(context).containsKey(id) && !baked(context).containsKey(id)) {
            return "this app version has no game " + id;
        }
        String scope = "dm/games/" + id + "/";
        String profiles = "profiles/" + id + ".";
        for (String name : entries.keySet()) {
            // The code check runs first, so a .py file is refused as code even when it also lies
            // outside the game's folder.
            if (name.endsWith(".py")) return "it holds code (" + name + ")";
            if (!(name.equals("kit.tsv") || name.startsWith(scope) || name.startsWith(profiles))) {
                return "it holds a file of another game (" + name + ")";
            }
            if (name.contains("..")) return "it holds a file outside its folder (" + name + ")";
        }
        // apkFiles throws when the APK has no game.tsv for the title. importFile catches that and
        // reports "it is not a build kit".
        Map<String, byte[]> app = appFiles != null ? appFiles.apply(id) : apkFiles(context, id);
        for (Map.Entry<String, byte[]> file : app.entrySet()) {
            // a profile file the kit leaves out is fine; every other app file must be there, equal
            if (file.getKey().startsWith(profiles) && !entries.containsKey(file.getKey())) continue;
            // entries.get answers null for a missing file, which never equals the app's bytes. So
            // a kit without the game's game.tsv is refused.
            if (!Arrays.equals(file.getValue(), entries.get(file.getKey()))) {
                return "its " + file.getKey().substring(
                        file.getKey().lastIndexOf('/') + 1) + " is not the app's own";
            }
        }
        // A kit may leave out profile files but never add one the APK does not have.
        for (String name : entries.keySet()) {
            if (name.startsWith(profiles) && !app.containsKey(name)) {
                return "it adds " + name.substring(name.lastIndexOf('/') + 1);
            }
        }
        titleId[0] = id;
        return null;
    }

    /** The APK's own game.tsv of one game and its profile files (name to contents). */
    static Map<String, byte[]> apkFiles(Context context, String titleId) throws IOException {
        Map<String, byte[]> app = new HashMap<>();
        try (ZipInputStream in =
                new ZipInputStream(context.getAssets().open("pack/tools.zip"))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // The scan stops at this entry, so only one game.tsv is read from the bundled zip.
                if (entry.getName().equals("dm/games/" + titleId + "/game.tsv")) {
                    app.put(entry.getName(), readAll(in));
                    break;
                }
            }
        }
        // These asset names become the "profiles/<id>.<suffix>" names that the imported kit's
        // entries are compared against.
        for (String suffix : new String[] {"profile.bin", "seed", "programs"}) {
            try (InputStream in =
                    context.getAssets().open("profiles/" + titleId + "." + suffix)) {
                app.put("profiles/" + titleId + "." + suffix, readAll(in));
            } catch (FileNotFoundException ignore) {
                // not every game has every profile file
            }
        }
        if (!app.containsKey("dm/games/" + titleId + "/game.tsv")) {
            throw new IOException("no game.tsv of " + titleId + " in this APK");
        }
        return app;
    }

    /** Reads a stream to its end. */
    private static byte[] readAll(InputStream in) throws IOException {
        return readAll(in, Long.MAX_VALUE);
    }

    /** {@link #readAll(InputStream)} with a cap; null when the stream is bigger than the cap. */
    private static byte[] readAll(InputStream in, long cap) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            // Exactly cap bytes are accepted; one byte more answers null.
            if (all.size() + (long) n > cap) return null;
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    /** The tables of a title: the APK's own without downloads, else its kit on this phone. */
    public static InputStream tables(Context context, String titleId) throws IOException {
        // Without downloads, every title reads the bundled zip.
        if (!remote()) return context.getAssets().open("pack/tools.zip");
        File kit = kit(context, titleId);
        if (kit == null) throw new FileNotFoundException(
                "no build kit for " + titleId + " on this phone");
        return new FileInputStream(kit);
    }

    /**
     * The kit file of a title on this phone, or null: an unchecked kit first, then the pinned
     * kit if cached, then the manifest's kit if cached. No network.
     */
    public static File kit(Context context, String titleId) {
        if (!remote()) return null;
        File unchecked = unchecked(context, titleId);
        // No kit is hashed here; fetch does that before a build.
        if (unchecked.isFile()) return unchecked;
        Kit pinned = pinned(context, titleId);
        if (pinned != null && cached(context, pinned).isFile()) {
            return cached(context, pinned);
        }
        Kit kit = manifest(context).get(titleId);
        if (kit == null) return null;
        File held = cached(context, kit);
        return held.isFile() ? held : null;
    }

    /** Where a kit lives in the cache, under its SHA-256. */
    static File cached(Context context, Kit kit) {
        return new File(dir(context), kit.sha256 + ".zip");
    }

    /** Records the kit a title last built with, as a one-row manifest. */
    static void pin(Context context, Kit kit) throws IOException {
        // Written as a one-row manifest with this app version's header, so that pinned reads it
        // back through parse. The fingerprint columns are written only when build is set, since
        // parse reads them only as a pair.
        replace(new File(dir(context), "pin-" + kit.titleId + ".tsv"), ("# build kits\tformat 1\tapp 0.1.11\n"
                + kit.titleId + "\t" + kit.version + "\t" + kit.file + "\t" + kit.size + "\t"
                + kit.sha256 + (kit.build.isEmpty() ? "" : "\t" + kit.build + "\t" + kit.play)
                + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The kit a title is pinned to (see {@link #pin}), or null. */
    static Kit pinned(Context context, String titleId) {
        File file = new File(dir(context), "pin-" + titleId + ".tsv");
        if (!file.isFile()) return null;
        try {
            Map<String, Kit> one = parse(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    "0.1.11");
            // A pin that does not parse, or names another title, reads as none. prune deletes such
            // pins.
            return one != null ? one.get(titleId) : null;
        } catch (IOException corrupt) {
            return null;
        }
    }

    /**
     * The kit of a title for a build, downloaded and checked if it is not cached yet; null when
     * the build has no downloads. When the newest kit cannot be had, a pinned older kit still in
     * the cache is used instead; otherwise the build fails with a message for the player.
     */
    public static File fetch(Context context, String titleId, String titleName,
            Progress progress, Log log) throws IOException {
        if (!remote()) return null;
        // An unchecked kit wins over everything and needs no network. It goes only when a checked
        // kit of the same title is imported, or through removeUnchecked.
        if (unchecked(context, titleId).isFile()) {
            log.line("build kit: a kit file that is not checked (no code, the app's own game.tsv), "
                    + "picked on this phone");
            return unchecked(context, titleId);
        }
        // refresh also answers false when downloads are not allowed, so "offline" here covers
        // missing consent too. The messages below tell the two cases apart.
        boolean offline = !refresh(context, log);
        Kit kit = manifest(context).get(titleId);
        if (kit == null) throw new BuildListener.Failure("This app version has no build kit for "
                + titleName + ". Update the app, then build it again.", "other");
        File held = cached(context, kit);
        // A cached kit is hashed again on every build. One that no longer matches is deleted and
        // downloaded afresh.
        if (held.isFile() && matches(held, kit.sha256)) {
            log.line("build kit: " + kit.file + " (" + kit.version + ") in the cache, checked");
            FELL_BACK.remove(titleId);
            pin(context, kit);
            return held;
        }
        if (held.isFile()) {
            log.line("build kit: " + kit.file + " in the cache does not match its SHA-256: "
                    + "downloading it again");
            held.delete();
        }
        // Cleared here so that a title counts as fallen back only when this fetch ends in
        // olderKit.
        FELL_BACK.remove(titleId);
        Kit pinned = pinned(context, titleId);
        // A fallback needs a pinned kit that differs from the manifest's, is still cached and
        // still hashes to its pinned SHA-256.
        boolean pinFallback = pinned != null && !pinned.sha256.equals(kit.sha256)
                && cached(context, pinned).isFile() && matches(cached(context, pinned), pinned.sha256);
        if (offline) {
            if (pinFallback) {
                return olderKit(context, pinned, log, !allowed(context)
                        ? "downloads are not allowed" : "there is no internet");
            }
            throw new BuildListener.Failure(!allowed(context)
                    ? "Building " + titleName + " needs its build kit ("
                        + BuildLogBundle.size(kit.size) + ") from Peanuts Native's releases on "
                        + "GitHub. Nothing is downloaded until you allow it, so nothing was "
                        + "started. Tap Allow build kit downloads, or use a kit file."
                    : "Building " + titleName + " needs its build kit (" + BuildLogBundle.size(kit.size)
                        + ") once. There is no internet now, so nothing was started. "
                        + "Connect and tap Try again, or use a kit file.",
                    "no_kit");
        }
        log.line("build kit: downloading " + kit.file + ", " + kit.size + " bytes");
        try {
            // a checksum mismatch is tried once more before giving up
            try {
                download(context, kit, progress);
            } catch (Mismatch ex) {
                log.line("build kit: " + ex.getMessage() + ", downloading it once more");
                download(context, kit, progress);
            }
        } catch (Busy busy) {
            log.line("build kit: " + busy.getMessage());
            if (pinFallback) return olderKit(context, pinned, log, "GitHub is busy");
            throw new BuildListener.Failure("GitHub is busy, so the build kit was not downloaded. "
                    + "Nothing was changed. Try again in a few minutes.", "no_kit");
        } catch (Mismatch ex) {
            log.line("build kit: " + ex.getMessage());
            if (pinFallback) {
                return olderKit(context, pinned, log, "it did not match its checksum");
            }
            throw new BuildListener.Failure("The build kit for " + titleName + " did not match "
                    + "its checksum, so it was not used. Nothing was changed. Try again later.",
                    "no_kit");
        } catch (IOException ex) {
            log.line("build kit: " + ex);
            if (pinFallback) {
                return olderKit(context, pinned, log, offline(ex)
                        ? "there is no internet" : "it could not be downloaded");
            }
            throw new BuildListener.Failure("Building " + titleName + " needs its build kit ("
                    + BuildLogBundle.size(kit.size) + ") once. "
                    + (offline(ex) ? "There is no internet now" : "It could not be downloaded")
                    + ", so nothing was started. Connect and tap Try again, or use a kit file.",
                    "no_kit");
        }
        log.line("build kit: " + kit.file + " checked (SHA-256 " + kit.sha256 + ")");
        // The pin names the kit actually built with, which a later failed download can fall back
        // to.
        pin(context, kit);
        // download moved the part file to cached(context, kit), which is this file.
        return held;
    }

    /** Builds with the pinned older kit, and remembers that this title fell back. */
    private static File olderKit(Context context, Kit pinned, Log log, String reason) {
        log.line("build kit: the newer kit was not downloaded (" + reason + "): building with "
                + "the previous one, " + pinned.file + " (" + pinned.version + ")");
        FELL_BACK.add(pinned.titleId);
        return cached(context, pinned);
    }

    /** The titles whose last {@link #fetch} fell back to an older kit. */
    private static final Set<String> FELL_BACK = ConcurrentHashMap.newKeySet();

    /** Whether the title's last {@link #fetch} fell back to an older kit. */
    public static boolean fellBack(String titleId) {
        return FELL_BACK.contains(titleId);
    }

    /** What a made file's status adds about its kit: unchecked, or the previous one. */
    public static String builtWith(Context context, String titleId) {
        return (isUnchecked(context, titleId) ? " Built with a build kit that is not checked." : "")
                + (fellBack(titleId) ? " Built with the previous build kit. The newer one could not be downloaded." : "");
    }

    /**
     * Deletes every cached kit that neither manifest lists and no pin names, drops pins that do
     * not parse, and deletes parts older than an hour; returns how many kits went.
     */
    static int prune(Context context) {
        Set<String> keep = new HashSet<>();
        for (Map<String, Kit> manifest : new Map[] {manifest(context), baked(context)}) {
            // Kits of both the fetched and the baked manifest are kept, so falling back to the
            // baked manifest still finds its kits cached.
            for (Kit kit : manifest.values()) keep.add(kit.sha256 + ".zip");
        }
        File[] pins = dir(context).listFiles((d, n) -> n.startsWith("pin-") && n.endsWith(".tsv"));
        if (pins != null) {
            for (File pin : pins) {
                // The title id sits between "pin-" and ".tsv", four characters off each end.
                Kit kit = pinned(context, pin.getName().substring(4, pin.getName().length() - 4));
                if (kit != null) keep.add(kit.sha256 + ".zip");
                else pin.delete();
            }
        }
        int removed = 0;
        // Only names of 64 hex digits plus ".zip" are cached kits. Unchecked kits and pins never
        // match here.
        File[] kits = dir(context).listFiles((d, n) -> n.matches("[0-9a-f]{64}\\.zip") && !keep.contains(n));
        if (kits != null) for (File kit : kits) if (kit.delete()) removed++;
        long now = System.currentTimeMillis();
        File[] parts = dir(context).listFiles((d, n) -> n.startsWith("part-") && n.endsWith(".part"));
        if (parts != null) for (File part : parts) {
            // Parts younger than an hour (3,600,000 ms) are left alone, as a download or import
            // may still be writing them.
            if (part.lastModified() < now - 3_600_000L) part.delete();
        }
        return removed;
    }

    /** Downloads the title's kit if it is not cached, and pins it; false when there is none. */
    static boolean ensure(Context context, String titleId, Log log) throws IOException {
        // Unlike fetch, an already cached kit is not hashed again here.
        Kit kit = manifest(context).get(titleId);
        if (kit == null) return false;
        File held = cached(context, kit);
        if (!held.isFile()) {
            download(context, kit, null);
            log.line("build kits: " + kit.file + " downloaded");
        }
        pin(context, kit);
        return true;
    }

    /** Progress of a batch of kit downloads, read by the screens. */
    public static class Tally implements Kits.Progress {
        public volatile int have, of, failed;
        public volatile long haveBytes, ofBytes, part;
        public volatile String now;
        public volatile boolean stop;
        public enum End { ALL, FAILED, OFFLINE, METERED, STOPPED, OFF }
        public volatile End end;

        /** The bytes held so far, the kit in progress included. */
        public long bytes() { return haveBytes + part; }
        public int permille() {
            if (ofBytes <= 0) return 0;
            // For example, 30 MiB held of 60 MiB wanted gives 500. The result is capped at 1000
            // and is 0 while nothing is wanted.
            return (int) Math.min(1000, bytes() * 1000 / ofBytes);
        }

        /**
         * The counts come in status order: cached kits, wanted kits, cached bytes, wanted bytes.
         */
        void plan(long[] counts) {
            have = (int) counts[0]; of = (int) counts[1];
            haveBytes = counts[2]; ofBytes = counts[3];
            changed();
        }

        void got(long size) {
            // part resets because the finished kit's size now counts in haveBytes.
            have++; haveBytes += size; part = 0; now = null;
            changed();
        }

        void missed() {
            failed++; part = 0; now = null;
            changed();
        }

        void end(End why) {
            part = 0; now = null; end = why;
            changed();
        }

        @Override public void at(long got, long total) { part = got; changed(); }
        @Override public boolean stopped() { return stop; }

        /** Called on every change. */
        protected void changed() {}

        /** Whether downloads may go on over the current network. */
        protected boolean network() { return true; }

        public Tally() {}
    }

    static void ahead(Context c, Collection<String> ids, Log log) {
        ahead(c, ids, log, new Tally());
    }

    /**
     * Downloads ahead the kits of the given titles that are not cached yet, after refreshing the
     * manifest, and reports through the tally. Stops when asked to, when downloads are no longer
     * allowed, on a metered network, or when the phone goes offline.
     */
    static void ahead(Context c, Collection<String> ids, Log log, Tally tally) {
        if (!allowed(c) || !remote()) { tally.end(Tally.End.OFF); return; }
        if (!refresh(c, log)) {
            log.line("build kits ahead: no internet: the next check"); tally.end(Tally.End.OFFLINE);
            return;
        }
        Map<String, Kit> manifest = manifest(c);
        tally.plan(status(c, ids));
        int got = 0, err = 0; Tally.End stop = null;
        for (String id : ids) {
            Kit kit = manifest.get(id);
            // Titles without a kit, or already cached, are skipped before the stop checks, so they
            // never end a batch.
            if (kit == null || cached(c, kit).isFile()) continue;
            if (tally.stop || Thread.currentThread().isInterrupted()) { stop = Tally.End.STOPPED; break; }
            if (!allowed(c)) { stop = Tally.End.OFF; break; }
            if (!tally.network()) { stop = Tally.End.METERED; break; }
            tally.now = id; tally.at(0, kit.size);
            try { download(c, kit, tally); ++got; tally.got(kit.size); }
            catch (IOException ex) {
                // A failure after a stop was asked counts as stopped, not as a failed kit.
                if (tally.stop) { stop = Tally.End.STOPPED; break; }
                ++err; tally.missed(); log.line("build kits ahead: " + kit.file + ": " + ex.getMessage());
                // No connection ends the batch; any other failure moves on to the next title.
                if (offline(ex)) { stop = Tally.End.OFFLINE; break; }
            }
        }
        log.line("build kits ahead: " + got + " downloaded"
                + (err > 0 ? ", " + err + " not now" : "")
                + (stop != null ? ", " + stop : ""));
        // A batch that ran through ends FAILED if any kit failed.
        if (stop == null) stop = err > 0 ? Tally.End.FAILED : Tally.End.ALL;
        tally.end(stop);
    }

    /** Cached kits, wanted kits, cached bytes and wanted bytes of the given titles. */
    public static long[] status(Context c, Collection<String> ids) {
        Map<String, Kit> manifest = manifest(c);
        long[] st = new long[4]; // cached kits, wanted kits, cached bytes, wanted bytes
        for (String id : ids) {
            Kit kit = manifest.get(id);
            if (kit == null) continue;
            ++st[1]; st[3] += kit.size;
            if (cached(c, kit).isFile()) { ++st[0]; st[2] += kit.size; }
        }
        return st;
    }

    /** Every title the manifest in use has a kit for. */
    public static Set<String> all(Context context) {
        return manifest(context).keySet();
    }

    /**
     * Fetches the signed manifest, history and index from the releases, keeping each that fits
     * this app version. Returns false when downloads are off or the manifest could not be
     * reached for lack of internet, true otherwise.
     */
    static boolean refresh(Context context, Log log) {
        if (!remote()) return false;
        if (!allowed(context)) {
            log.line("build kits: downloads are not allowed (Settings \u203a App \u203a Build kits): nothing fetched");
            return false;
        }
        try {
            // The manifest is capped at 1 MiB, the history and index at 4 MiB each. Only a
            // manifest failure caused by no connection makes refresh return false. Any other
            // failure keeps the lists in hand and still returns true.
            byte[] tsv = fetchSigned("kits-0.1.11.tsv", 1 << 20);
            Map<String, Kit> kits = parse(new String(tsv, StandardCharsets.UTF_8), "0.1.11");
            // A fetched manifest for another app version is logged and not stored, so the last
            // stored one stays.
            if (kits == null) log.line("build kits: the releases' manifest is not one for 0.1.11: kept the one in hand");
            else replace(new File(dir(context), FETCHED), tsv);
        } catch (IOException ex) {
            log.line("build kits: manifest not fetched (" + ex.getMessage() + "): the one in hand");
            if (offline(ex)) return false;
        }
        try {
            byte[] tsv = fetchSigned("kits-history.tsv", 4 << 20);
            if (parseHistory(new String(tsv, StandardCharsets.UTF_8)) == null)
                log.line("build kits: the releases' history is not one: kept the one in hand");
            else replace(new File(dir(context), HISTORY), tsv);
        } catch (IOException ex) {
            log.line("build kits: history not fetched (" + ex.getMessage() + ")");
        }
        try {
            byte[] tsv = fetchSigned("kits-index-0.1.11.tsv", 4 << 20);
            String text = new String(tsv, StandardCharsets.UTF_8);
            // Only the header is checked here; overlay checks it again, with "format 1", when
            // merging.
            if (text.startsWith("# build kit index")
                    && Arrays.asList(text.split("\n")[0].split("\t")).contains("app 0.1.11")) {
                replace(new File(dir(context), INDEX), tsv);
            } else log.line("build kits: the releases' index is not one for 0.1.11: kept the one in hand");
        } catch (IOException ex) {
            log.line("build kits: index not fetched (" + ex.getMessage() + ")");
        }
        return true;
    }

    /** A release file and its signature; throws when the signature does not check. */
    static byte[] fetchSigned(String entry, int cap) throws IOException {
        byte[] body = get(entry, cap);
        // The signature is fetched separately as the entry's name plus ".sig", capped at 1024
        // bytes. The body is returned only when it verifies under this Base64 X.509 public key.
        if (!signed(body, get(entry + ".sig", 1024),
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqiFdh7Ic5uuyMd0tgHXulOuZ6wxem+5QKSmoWn/CqFn4naBB2gByWWcYMVR2Ot5JiLeIFB4pKC32Puf2FTp31g=="))
            throw new IOException(entry + " is not signed with the releases' key");
        return body;
    }

    /** A small release file, past any cache, with the short timeouts. */
    private static byte[] get(String file, int cap) throws IOException {
        // The time query makes every request a new URL, so no cache on the way serves an older
        // list. fresh also turns off local caching.
        HttpsURLConnection con = open(BASE + file + "?t=" + System.currentTimeMillis(),
                MANIFEST_MS, MANIFEST_MS, true);
        try (InputStream in = con.getInputStream()) {
            byte[] bytes = readAll(in, cap);
            if (bytes == null) throw new IOException(file + " is larger than " + cap + " bytes");
            return bytes;
        } finally {
            con.disconnect();
        }
    }

    /** A release file, up to a cap. */
    static byte[] fetch(String file, int cap) throws IOException {
        HttpsURLConnection con = open(BASE + file, CONNECT_MS, READ_MS, false);
        try (InputStream in = con.getInputStream()) {
            byte[] bytes = readAll(in, cap);
            if (bytes == null) throw new IOException(file + " is larger than its list says");
            return bytes;
        } finally {
            con.disconnect();
        }
    }

    /** Whether an ECDSA P-256 signature over SHA-256 vouches for the data under the given key. */
    static boolean signed(byte[] data, byte[] sig, String key) {
        // Any missing input reads as not signed. A key that is not Base64 raises
        // IllegalArgumentException, which is also answered false.
        if (data == null || sig == null || key == null || key.isEmpty()) return false;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
            verifier.update(data);
            return verifier.verify(sig);
        } catch (GeneralSecurityException | IllegalArgumentException unchecked) {
            return false;
        }
    }

    /** Downloads a kit into the cache through a part file, checking its size and SHA-256. */
    private static void download(Context context, Kit kit, Progress progress) throws IOException {
        // Consent is checked again right before every download, so turning it off halts a running
        // batch at the next kit.
        if (!allowed(context)) throw new IOException("downloads of build kits are not allowed");
        // The part file lives in the kit folder, so the move below stays on one file system. A
        // half-written kit never appears under its SHA-256 name.
        File tmp = partOf(dir(context), kit.sha256);
        HttpsURLConnection con = open(BASE + kit.file, CONNECT_MS, READ_MS, false);
        try (InputStream in = con.getInputStream();
                OutputStream out = new FileOutputStream(tmp)) {
            String sha = copy(in, out, kit.size, progress);
            if (!sha.equals(kit.sha256)) {
                throw new Mismatch(kit.file + " has SHA-256 " + sha
                        + ", the manifest says " + kit.sha256);
            }
        } catch (IOException ex) {
            // Any failure, a Mismatch included, drops the part file before rethrowing.
            tmp.delete();
            throw ex;
        } finally {
            con.disconnect();
        }
        // The move comes only after both streams are closed and the hash has matched.
        Files.move(tmp.toPath(), cached(context, kit).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Opens an HTTPS connection to the releases, following redirects; refuses one that ends on a
     * host outside {@link #HOSTS}, answers 403/429 with {@link Busy} and any other non-200 with
     * an IOException.
     */
    private static HttpsURLConnection open(String url, int connect, int read, boolean fresh)
            throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent", "PeanutsNative-kits");
        if (fresh) {
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setUseCaches(false);
        }
        con.setConnectTimeout(connect); con.setReadTimeout(read);
        con.setInstanceFollowRedirects(true);
        int status = con.getResponseCode();
        String host = con.getURL().getHost().toLowerCase(Locale.ROOT);
        // The host is read after getResponseCode has followed any redirects, so this checks where
        // the request ended, not where it began.
        if (!HOSTS.contains(host)) {
            con.disconnect();
            throw new IOException("a download from " + host + ", not the releases");
        }
        // Checked before the other statuses so that 403/429 reach callers as Busy. fetch answers
        // Busy with a pinned older kit or "try again in a few minutes".
        if (status == 403 || status == 429) {
            con.disconnect();
            throw new Busy("GitHub answered HTTP " + status);
        }
        if (status != 200) {
            con.disconnect();
            throw new IOException("GitHub answered HTTP " + status);
        }
        return con;
    }

    /** Whether a failure comes from having no connection. */
    private static boolean offline(IOException ex) {
        // The whole cause chain is walked, since connection errors may arrive wrapped. A timeout
        // counts as no connection.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException
                    || t instanceof SocketTimeoutException) return true;
        }
        return false;
    }

    /**
     * Copies a stream to its end and returns its SHA-256 in hex; more bytes than the cap is a
     * {@link Mismatch}. Progress is reported every 64 KiB and at the end.
     */
    static String copy(InputStream in, OutputStream out, long cap, Progress progress) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("no SHA-256", ex);
        }
        byte[] buf = new byte[65536];
        long got = 0, beat = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            // A stop request surfaces as the IOException "stopped"; ahead turns it into STOPPED.
            if (progress != null && progress.stopped()) throw new IOException("stopped");
            got += n;
            // The cap is checked before writing, so the output never holds more than cap bytes. A
            // short stream is caught by the SHA-256 comparison instead, since it hashes
            // differently.
            if (got > cap) throw new Mismatch("more bytes than the manifest's " + cap);
            out.write(buf, 0, n);
            sha.update(buf, 0, n);
            // Progress is reported at most once per 64 KiB of new bytes, plus once at the end.
            if (progress != null && got - beat >= 65536) { beat = got; progress.at(got, cap); }
        }
        if (progress != null) progress.at(got, cap);
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give the 64 characters that the manifest regex and the
        // cached file names expect.
        for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /** Unpacks the title's kit into its game folder under {@code root}, keeping the app's code files. */
    public static void place(Context context, File root, String titleId) throws IOException {
        if (!remote()) return;
        File kit = kit(context, titleId);
        if (kit == null) {
            throw new IOException("The build kit for this game is not on this phone. Build the game again, so it is downloaded.");
        }
        String prefix = "dm/games/" + titleId + "/";
        File game = new File(root, prefix);
        // The kit is unpacked into a sibling staging folder first. The game folder is replaced
        // only once the kit has been read through and holds a game.tsv.
        File staging = new File(root, "dm/games/" + titleId + ".kit");
        // A staging folder left by an earlier attempt is cleared first.
        deleteTree(staging);
        // The separator is appended so that a sibling such as "<id>.kitx" does not pass the prefix
        // check.
        String inside = staging.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(kit))) {
            byte[] buf = new byte[65536];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only the title's own folder is unpacked; every other entry is ignored.
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                if (entry.getName().endsWith(".py")) {
                    deleteTree(staging);
                    throw new IOException("build kit: " + kit.getName() + " holds code ("
                            + entry.getName() + "), which only the app brings");
                }
                File out = new File(staging, entry.getName().substring(prefix.length()));
                if (!out.getCanonicalPath().startsWith(inside)) {
                    throw new IOException("build kit: an entry outside its folder: " + entry.getName());
                }
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot make " + parent);
                }
                try (OutputStream o = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
                }
            }
        }
        if (!new File(staging, "game.tsv").isFile()) {
            deleteTree(staging);
            throw new IOException("build kit: " + kit.getName() + " holds no game.tsv of " + titleId);
        }
        // the app's own code files of the game go along
        File[] code = game.listFiles((d, name) -> name.endsWith(".py"));
        if (code != null) {
            for (File py : code) {
                Files.copy(py.toPath(), new File(staging, py.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The old folder is deleted first so that the staging folder can be renamed into its
        // place.
        deleteTree(game);
        if (!staging.renameTo(game)) {
            throw new IOException("cannot rename " + staging + " to " + game);
        }
    }

    /** Keeps the tables of the title's kit, and a record of the kit, beside a made file. */
    public static void keep(Context context, String titleId, File keptDir) throws IOException {
        if (!remote() || keptDir == null) return;
        Kit kit = pinned(context, titleId);
        // The record describes the pinned kit when it is still cached, and the manifest's kit
        // otherwise.
        if (kit == null || !cached(context, kit).isFile()) kit = manifest(context).get(titleId);
        // The tables come from whatever kit() picks, an unchecked kit first.
        File source = kit(context, titleId);
        if (kit == null || source == null) return;
        boolean unchecked = isUnchecked(context, titleId);
        File kitDir = new File(keptDir, PACK_KIT);
        if (!kitDir.isDirectory() && !kitDir.mkdirs()) throw new IOException("cannot make " + kitDir);
        try (FileInputStream in = new FileInputStream(source)) {
            write(new File(kitDir, PAIRS),
                    ProfilePairs.fromZip(in.getChannel(), 0L, source.length(), titleId));
        }
        // zip entry, kept name
        String[][] wanted = {
                {"profiles/" + titleId + ".profile.bin", PROFILE},
                {"profiles/" + titleId + ".seed", SEED},
                {"profiles/" + titleId + ".programs", PROGRAMS}};
        Map<String, byte[]> found = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                for (String[] w : wanted) {
                    if (entry.getName().equals(w[0])) found.put(w[1], readAll(in));
                }
            }
        }
        for (String[] w : wanted) {
            File out = new File(kitDir, w[1]);
            // When the kit lacks a profile file, any copy kept from an earlier build is deleted,
            // so the folder reflects this kit only.
            if (found.containsKey(w[1])) write(out, found.get(w[1]));
            else out.delete();
        }
        // An unchecked kit records an empty version and empty fingerprints, "unchecked" as its
        // SHA-256, and an "unchecked\t1" row. keptVersion then reads "", and fix counts the made
        // file as due once a checked kit exists.
        write(new File(kitDir, RECORD), ("title_id\t" + titleId
                + "\nversion\t" + (unchecked ? "" : kit.version)
                + "\nsha256\t" + (unchecked ? "unchecked" : kit.sha256)
                + "\nbuild\t" + (unchecked ? "" : kit.build)
                + "\nplay\t" + (unchecked ? "" : kit.play)
                + "\n" + (unchecked ? "unchecked\t1\n" : "")).getBytes(StandardCharsets.UTF_8));
    }

    /** A file kept beside a made file (see {@link #keep}), or null when it is not there. */
    public static File kept(File keptDir, String name) {
        File file = keptDir == null ? null : new File(new File(keptDir, PACK_KIT), name);
        return file != null && file.isFile() ? file : null;
    }

    /**
     * Whether a made file should be redone for a newer checked kit: {@link #FIX_PLAY} when the
     * build fingerprint is unchanged, {@link #FIX_BUILD} otherwise, null when nothing is due.
     */
    public static String fix(Context context, String titleId, File keptDir) {
        if (!remote()) return null;
        File record = kept(keptDir, RECORD);
        Kit kit = record == null ? null : manifest(context).get(titleId);
        if (kit == null) return null;
        Map<String, String> fields = new HashMap<>();
        try {
            for (String line : new String(Files.readAllBytes(record.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                int tab = line.indexOf('\t');
                if (tab > 0) fields.put(line.substring(0, tab), line.substring(tab + 1));
            }
        } catch (IOException ex) {
            return null;
        }
        // A fix is due only when no unchecked kit is in use, the manifest's SHA-256 differs from
        // the kept one, and the manifest is newer or the kept kit was unchecked. For example, a
        // kept older version with build fingerprint X against a manifest kit with X gives
        // FIX_PLAY. With Y, or with no fingerprint, it gives FIX_BUILD.
        if (!isUnchecked(context, titleId) && !kit.sha256.equals(fields.get("sha256"))
                && (KitNotes.compare(kit.version, fields.get("version")) > 0
                        || fields.containsKey("unchecked"))) {
            return !kit.build.isEmpty() && kit.build.equals(fields.get("build")) ? FIX_PLAY : FIX_BUILD;
        }
        return null;
    }

    /** The manifest's kit version of a title, or "". */
    public static String version(Context context, String titleId) {
        Kit kit = manifest(context).get(titleId);
        return kit == null ? "" : kit.version;
    }

    /** The kit file name of a title, or null without downloads or without a kit. */
    public static String fileName(Context context, String titleId) {
        Kit kit = remote() ? manifest(context).get(titleId) : null;
        return kit == null ? null : kit.file;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        replace(file, bytes);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    public interface Progress {
        void at(long got, long of);
        /** Whether the download should stop now. */
        default boolean stopped() { return false; }
    }

    public interface Log { void line(String message); }

    /** The bytes did not match the manifest's size or SHA-256. */
    private static final class Mismatch extends IOException {
        Mismatch(String message) { super(message); }
    }

    /** GitHub turned the request away (HTTP 403/429). */
    private static final class Busy extends IOException {
        Busy(String message) { super(message); }
    }

    /** A new temporary part file in a folder, made if need be. */
    static File partOf(File dir, String sha) throws IOException {
        // isDirectory is asked again after mkdirs fails, since another thread may have made the
        // folder in between.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot make " + dir);
        }
        // createTempFile adds a random middle, so two parts for the same kit never share a file.
        // The "part-"/".part" name is what prune clears.
        return File.createTempFile("part-" + sha + ".", ".part", dir);
    }

    /** Replaces a file atomically through a part file beside it, which never stays behind. */
    static void replace(File dest, byte[] bytes) throws IOException {
        File tmp = partOf(dest.getParentFile(), dest.getName());
        try {
            Files.write(tmp.toPath(), bytes);
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the part is gone and this does nothing; after a failure it
            // removes the part.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    static boolean matches(File file, String sha256) {
        try (InputStream in = new FileInputStream(file)) {
            // The bytes are only hashed, with no cap, so a file of any size is read through.
            return copy(in, new OutputStream() {
                @Override public void write(int b) {}
                @Override public void write(byte[] buf, int off, int len) {}
            }, Long.MAX_VALUE, null).equals(sha256);
        } catch (IOException ex) {
            return false;
        }
    }

    /** Reads a UTF-8 text, every line ended with a newline. */
    private static String text(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // readLine strips "\n", "\r\n" or "\r", so baked assets with any line ending parse with
        // the split on "\n".
        for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
        return out.toString();
    }
}
