package dev.peanuts.build;

import android.content.Context;

import dev.peanuts.mods.ModPort;
import dev.peanuts.mods.PortInstall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Mod kits: zips that each carry the mod port recipe of a game, listed
 * in modkits.tsv (baked into the assets, or fetched). */
public final class ModKits {
    private ModKits() {}

    public static final class Mod {
        public final String titleId;
        public final String port;
        public final String name;
        final List<String> match = new ArrayList<>();

        Mod(String titleId, String port, String name) {
            this.titleId = titleId;
            this.port = port;
            this.name = name;
        }

        /** True when every 'match' path of the mod exists under the
         * given directory. */
        public boolean is(File root) {
            for (String path : match)
                if (!new File(root, path).exists()) return false;
            // With no match paths the loop passes vacuously, so a mod without match lines is never
            // reported as installed.
            return !match.isEmpty();
        }

        /** The same, over a list of paths: each 'match' path ends one of
         * them or sits within one. */
        public boolean in(Collection<String> paths) {
            for (String m : match) {
                boolean found = false;
                // The leading slashes compare on whole path segments: "data/x/y.pak" holds
                // "x/y.pak" and "x", but "data/xx/y.pak" holds neither.
                for (String path : paths)
                    if (("/" + path).endsWith("/" + m)
                            || ("/" + path).contains("/" + m + "/")) {
                        found = true;
                        break;
                    }
                if (!found) return false;
            }
            // As in is(), a mod with no match paths matches nothing.
            return !match.isEmpty();
        }
    }

    public static final class Kit {
        public final String titleId;
        public final String port;
        public final String version;
        public final String date;
        public final int needs;
        public final String file;
        public final int size;
        public final String sha256;

        Kit(String titleId, String port, String version, String date,
            int needs, String file, int size, String sha256) {
            this.titleId = titleId;
            this.port = port;
            this.version = version;
            this.date = date;
            this.needs = needs;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
        }

        public boolean runs() {
            // needs is 1 to 99 in the list. A kit runs when it needs no more than this app's
            // ModPort.LEVEL.
            return needs <= ModPort.LEVEL;
        }

        @Override
        public String toString() {
            return port + " " + version;
        }
    }

    /**
     * Bumped whenever the saved list or a cached kit is replaced.
     */
    public static volatile int changes;

    static final String HEAD = "# mod kits\tformat 1";
    static final String BAKED = "kits/mods/";
    static final String LIST = "modkits.tsv";
    /**
     * 1 << 20 is 1,048,576 bytes, the cap on the list and on each kit and zip entry.
     */
    static final int MAX_LIST = 1 << 20;
    static final int MAX_KIT = 1 << 20;

    static final class Book {
        final List<Kit> kits = new ArrayList<>();
        final List<Mod> mods = new ArrayList<>();
        final List<KitNotes.Note> notes = new ArrayList<>();
    }

    /** Whether this build fetches mod kits at all. */
    public static boolean fetches() {
        // The answer depends only on this constant, so it is fixed for a build and cannot change
        // at run time.
        return !"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqiFdh7Ic5uuyMd0tgHXulOuZ6wxem+5QKSmoWn/CqFn4naBB2gByWWcYMVR2Ot5JiLeIFB4pKC32Puf2FTp31g=="
                .isEmpty();
    }

    /** The list: HEAD on the first line, then one tab-separated
     * record per line:
     *   mod    <title_id> <port> <name>
     *   match  <title_id> <port> <path under a game directory>
     *   kit    <title_id> <port> <version> <date> <needs>
     *          <file> <size> <sha256>
     *   note   <title_id> <port> <version> ...
     * Records of other kinds are skipped. */
    static Book parse(String text) {
        // The header must be followed by a newline. A list that is only the header line with no
        // newline is not a list.
        if (text == null || !text.startsWith(HEAD + '\n')) return null;
        Book book = new Book();
        // split drops trailing empty strings, so a final newline is harmless. An empty line in
        // between has one field, and it rejects the whole list.
        for (String line : text.substring(HEAD.length() + 1).split("\n")) {
            // The -1 limit keeps empty trailing fields, so a stray tab changes the field count and
            // fails the exact length checks below.
            String[] f = line.split("\t", -1);
            // Every record, of a known kind or not, must carry a kind, a 16-digit upper-case hex
            // title id, a port and a non-empty fourth field. One bad line rejects the whole list
            // rather than being skipped.
            if (f.length < 4 || !f[0].matches("[a-z]{1,16}")
                    || !f[1].matches("[0-9A-F]{16}")
                    || !f[2].matches("[a-z0-9-]{1,32}") || f[3].isEmpty())
                return null;
            if (f[0].equals("mod") && f.length == 4) {
                book.mods.add(new Mod(f[1], f[2], f[3]));
            } else if (f[0].equals("match") && f.length == 4) {
                // A match line belongs to the mod line just before it, with the same title id and
                // port.
                Mod last = book.mods.isEmpty() ? null
                        : book.mods.get(book.mods.size() - 1);
                // Absolute paths and ".." are refused so a match path stays under the game
                // directory it is resolved against.
                if (last == null || !last.titleId.equals(f[1])
                        || !last.port.equals(f[2]) || f[3].startsWith("/")
                        || f[3].contains(".."))
                    return null;
                last.match.add(f[3]);
            } else if (!Arrays.asList("kit", "note", "mod", "match")
                            .contains(f[0])) {
                continue; // a future kind: skipped
            } else if (!KitNotes.VERSION.matcher(f[3]).matches()) {
                // Kits and notes need a readable version. A mod or match line with the wrong field
                // count ends in rejection either way.
                return null; // an unreadable version
            } else if (f[0].equals("kit") && f.length == 9
                    && f[4].matches("\\d{4}-\\d{2}-\\d{2}")
                    && f[5].matches("[1-9]\\d?")
                    && f[8].matches("[0-9a-f]{64}")
                    && f[7].matches("[1-9]\\d{0,6}")
                    && Integer.parseInt(f[7]) <= MAX_KIT
                    && f[6].equals("modkit-" + f[1] + "-" + f[2] + "-"
                            + f[8].substring(0, 12) + ".zip")) {
                // Reached only with needs 1 to 99, a size of 1 to MAX_KIT bytes, a lower-case hex
                // sha256 and a file name built from the rest. For example, title 0100000000001000,
                // port abc and a digest starting 0123456789ab give
                // "modkit-0100000000001000-abc-0123456789ab.zip". A second kit with the same
                // title, port and version rejects the list.
                for (Kit k : book.kits)
                    if (k.titleId.equals(f[1]) && k.port.equals(f[2])
                            && k.version.equals(f[3]))
                        return null;
                book.kits.add(new Kit(f[1], f[2], f[3], f[4],
                        Integer.parseInt(f[5]), f[6],
                        Integer.parseInt(f[7]), f[8]));
            } else if (f[0].equals("note")
                    && KitNotes.note(f) != null) {
                book.notes.add(KitNotes.note(f));
            } else {
                return null;
            }
        }
        return book;
    }

    static Book book(Context ctx) {
        // Both lists are read and parsed again on every call, so each public lookup pays for a
        // parse.
        Book baked = parse(asset(ctx, LIST));
        Book fetched = fetched(ctx);
        // A list that fails to parse counts as absent. With neither list, the book is empty.
        if (baked == null) return fetched != null ? fetched : new Book();
        if (fetched == null) return baked;
        Book merged = new Book();
        // For the same title, port and version the baked kit wins, so a fetched list only adds
        // versions.
        merged.kits.addAll(baked.kits);
        for (Kit k : fetched.kits)
            if (find(baked, k.titleId, k.port, k.version) == null)
                merged.kits.add(k);
        Set<String> ports = new HashSet<>();
        // Mods and notes go the other way: a fetched mod replaces every baked mod of its title and
        // port, match paths included.
        for (Mod m : fetched.mods) {
            merged.mods.add(m);
            ports.add(m.titleId + m.port);
        }
        for (Mod m : baked.mods)
            if (!ports.contains(m.titleId + m.port)) merged.mods.add(m);
        Set<String> notes = new HashSet<>();
        for (KitNotes.Note n : fetched.notes) {
            merged.notes.add(n);
            notes.add(n.titleId + n.port + n.version);
        }
        for (KitNotes.Note n : baked.notes)
            if (!notes.contains(n.titleId + n.port + n.version))
                merged.notes.add(n);
        return merged;
    }

    /** Whether a list still names every version another one names: a
     * list may only be dropped when it is covered. */
    static boolean covers(Book newer, Book older) {
        // Only kits are compared, so mods and notes may change freely. With no list on disk, any
        // list covers it.
        if (older == null) return true;
        for (Kit k : older.kits)
            if (find(newer, k.titleId, k.port, k.version) == null)
                return false;
        return true;
    }

    private static Book fetched(Context ctx) {
        File f = new File(Kits.dir(ctx), LIST);
        if (!f.isFile()) return null;
        try {
            return parse(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static Kit find(Book book, String id, String port, String ver) {
        for (Kit k : book.kits)
            if (k.titleId.equals(id) && k.port.equals(port)
                    && k.version.equals(ver))
                return k;
        return null;
    }

    public static Kit find(Context ctx, String id, String port, String ver) {
        return find(book(ctx), id, port, ver);
    }

    /** The mods a game can run with, installed or not. */
    public static List<Mod> mods(Context ctx, String id) {
        List<Mod> result = new ArrayList<>();
        for (Mod m : book(ctx).mods)
            if (m.titleId.equals(id.toUpperCase(Locale.ROOT))) result.add(m);
        return result;
    }

    /** The mod of a title installed in a game: its paths all exist. */
    public static Mod of(Context ctx, String id, File gameDir) {
        for (Mod m : mods(ctx, id)) if (m.is(gameDir)) return m;
        return null;
    }

    public static Mod of(Context ctx, String id, Collection<String> paths) {
        for (Mod m : mods(ctx, id)) if (m.in(paths)) return m;
        return null;
    }

    public static int count(Context ctx) {
        return book(ctx).kits.size();
    }

    /** The newest kit of a mod that this app can run.
     * onDevice: only a kit whose bytes are on this device. */
    public static Kit newest(Context ctx, String id, String port,
                             boolean onDevice) {
        Kit best = null;
        // The strict comparison keeps the first of equal versions. With onDevice, every
        // candidate's bytes are read and hashed.
        for (Kit k : book(ctx).kits)
            if (k.titleId.equals(id) && k.port.equals(port) && k.runs()
                    && (best == null
                            || KitNotes.compare(k.version,
                                    best.version) > 0)
                    && (!onDevice || bytes(ctx, k) != null))
                best = k;
        return best;
    }

    /** The newest kit of a mod when it needs a newer app, else null. */
    public static Kit needsApp(Context ctx, String id, String port) {
        Kit best = null;
        for (Kit k : book(ctx).kits) {
            if (!k.titleId.equals(id) || !k.port.equals(port)) continue;
            if (best == null || KitNotes.compare(k.version,
                    best.version) > 0)
                best = k;
        }
        // Only the newest version decides. When it runs, this is null even if it is not on this
        // device.
        return best != null && !best.runs() ? best : null;
    }

    /** The mods' releases; newest first. */
    public static List<KitNotes.Note> notes(Context ctx, String id,
                                            String port) {
        List<KitNotes.Note> result = new ArrayList<>();
        for (KitNotes.Note n : book(ctx).notes)
            if (n.titleId.equals(id) && n.port.equals(port))
                result.add(n);
        // compare(b, a) sorts in descending order, newest first.
        result.sort((a, b) ->
                KitNotes.compare(b.version, a.version));
        return result;
    }

    /** A version's date (kit.tsv keeps it out), if known. */
    public static String date(Context ctx, String id, String port,
                              String ver) {
        Kit kit = find(ctx, id, port, ver);
        return kit == null ? null : kit.date;
    }

    /** The recipe of the newest kit of a mod whose bytes are on this
     * device and that this app can run, or null. Never touches the
     * network, and keeps the kit's bytes in kits/mods. */
    public static ModPort here(Context ctx, String id, String port,
                               Kits.Log log) {
        List<Kit> kits = new ArrayList<>();
        for (Kit k : book(ctx).kits)
            if (k.titleId.equals(id) && k.port.equals(port) && k.runs())
                kits.add(k);
        // Newest first. A kit whose bytes are present but whose recipe fails is logged, and the
        // next older one is tried.
        kits.sort((a, b) -> KitNotes.compare(b.version, a.version));
        for (Kit k : kits) {
            if (bytes(ctx, k) == null) continue;
            try {
                ModPort recipe = port(ctx, k);
                keep(ctx, k, log);
                return recipe;
            } catch (IOException e) {
                log.line("mod kit " + k + ": " + e.getMessage());
            }
        }
        return null;
    }

    /** The recipe a mod kit brings, after checking that its zip holds
     * only the recipe and a kit.tsv that matches the kit exactly. */
    public static ModPort port(Context ctx, Kit kit) throws IOException {
        if (!kit.runs())
            throw new IOException("it needs a newer app");
        byte[] data = bytes(ctx, kit);
        if (data == null) throw new IOException("it is not on this device");
        return recipe(data, kit);
    }

    static ModPort recipe(byte[] data, Kit kit) throws IOException {
        // The only recipe path the zip may hold. Any other entry, directories included, rejects
        // the kit.
        String prt = "dm/games/" + kit.titleId + "/mod_ports/"
                + kit.port + ".tsv";
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(
                new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String name = e.getName();
                if (!name.equals("kit.tsv") && !name.equals(prt))
                    throw new IOException("it holds more than its recipe"
                            + " (" + name + ")");
                // Each entry's uncompressed bytes are capped at MAX_KIT, whatever its compressed
                // size.
                byte[] fdata = read(in, MAX_KIT);
                if (fdata == null)
                    throw new IOException("its " + name + " is too large");
                if (files.put(name, fdata) != null)
                    throw new IOException("it holds " + name + " twice");
            }
        } catch (IllegalArgumentException e) { // a corrupt zip
            throw new IOException("it is not a zip this app reads", e);
        }
        byte[] kittsv = files.get("kit.tsv"),
                data2 = files.get(prt);
        if (kittsv == null || data2 == null)
            throw new IOException("it is not a mod kit");
        // kit.tsv must be exactly this.
        String line = "format\t1\nkind\tmod\ntitle_id\t" + kit.titleId
                + "\nport\t" + kit.port + "\nversion\t" + kit.version
                + "\nneeds\t" + kit.needs + "\nfile\t" + prt + "\t"
                + sha(data2) + "\n";
        // The comparison is byte for byte, trailing newline included. Since the text names the
        // recipe's own sha256, the recipe inside must hash to exactly that.
        if (!line.equals(new String(kittsv, StandardCharsets.UTF_8)))
            throw new IOException("its kit.tsv is not of " + kit);
        ModPort recipe = ModPort.parse(kit.port + ".tsv",
                new String(data2, StandardCharsets.UTF_8));
        // The recipe carries the list's version and digest, not anything read from the zip.
        recipe.version = kit.version;
        recipe.sha256 = kit.sha256;
        return recipe;
    }

    /** The kit's bytes (the ones sha256 names), wherever they are on
     * this device: an asset, or a cached download. */
    static byte[] bytes(Context ctx, Kit kit) {
        byte[] data = null;
        try (InputStream in =
                     ctx.getAssets().open(BAKED + kit.file)) {
            data = read(in, MAX_KIT);
        } catch (IOException e) {
            data = null;
        }
        // An asset whose digest does not match falls through to the cached copy rather than
        // failing.
        if (data != null && sha(data).equals(kit.sha256)) return data;
        File f = cached(ctx, kit);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            data = read(in, MAX_KIT);
        } catch (IOException e) {
            return null;
        }
        return data != null && sha(data).equals(kit.sha256) ? data : null;
    }

    public static boolean here(Context ctx, Kit kit) {
        return bytes(ctx, kit) != null;
    }

    static File cached(Context ctx, Kit kit) {
        // Named by digest, so every version keeps its own file and the name says which bytes it
        // must hold.
        return new File(new File(Kits.dir(ctx), "mods"),
                kit.sha256 + ".zip");
    }

    /** Fetches the list of mod kits, then the newest kit of each mod
     * that is not on this device yet. False when the list was not
     * fetched. */
    public static boolean refresh(Context ctx, Kits.Log log) {
        if (!Kits.allowed(ctx) || !fetches()) {
            log.line("mod kits: downloads are not allowed: nothing"
                    + " fetched");
            return false;
        }
        try {
            byte[] data = Kits.fetchSigned(LIST, MAX_LIST);
            Book fetched = parse(new String(data,
                    StandardCharsets.UTF_8));
            if (fetched == null)
                log.line("mod kits: the releases' list is not one: kept"
                        + " the one in hand");
            else if (!covers(fetched, fetched(ctx)))
                log.line("mod kits: the releases' list is older than"
                        + " the one in hand, which is kept");
            else {
                // The list is saved only when it still names every kit version of the one on disk,
                // so a fetched list never drops versions already known.
                Kits.replace(new File(Kits.dir(ctx), LIST), data);
                changes++;
            }
        } catch (IOException e) {
            log.line("mod kits: list not fetched (" + e.getMessage()
                    + "): the one in hand");
            return false;
        }
        // The newest kit of every mod, when not on this device yet: a
        // failure of one does not stop the rest.
        for (Kit d : book(ctx).kits) {
            Kit newest = newest(ctx, d.titleId, d.port, false);
            // A kit is fetched only when it is the newest runnable one of its mod and its bytes
            // are not on this device. newest() parses both lists again for every kit.
            if (newest == null || !newest.sha256.equals(d.sha256)
                    || bytes(ctx, d) != null)
                continue;
            try {
                download(ctx, d);
                log.line("mod kits: " + d + " downloaded");
            } catch (IOException e) {
                log.line("mod kits: " + d + ": " + e.getMessage());
            }
        }
        // True once the list was fetched, even when kit downloads failed.
        return true;
    }

    /** Downloads the kit and takes it in. */
    public static void download(Context ctx, Kit kit) throws IOException {
        if (!Kits.allowed(ctx) || !fetches())
            throw new IOException("downloads of kits are not allowed");
        take(ctx, kit, Kits.fetch(kit.file, kit.size));
    }

    /** Checks the kit's bytes against what its entry names and its
     * recipe, and keeps them in kits/mods. */
    static void take(Context ctx, Kit kit, byte[] data)
            throws IOException {
        // Size and digest are checked before the zip is opened, and the recipe is validated before
        // anything is written. The cache thus only receives kits that pass recipe().
        if (data.length != kit.size || !sha(data).equals(kit.sha256))
            throw new IOException(kit.file + " does not match its checksum");
        recipe(data, kit);
        Kits.replace(cached(ctx, kit), data);
        changes++;
    }

    /** Keeps the kit's bytes in kits/mods when they are not there yet.
     * Best effort: a failure is only logged. */
    public static void keep(Context ctx, Kit kit, Kits.Log log) {
        // A kit already in the cache is left as it is. Otherwise the bytes come from the asset or
        // not at all.
        if (kit == null || cached(ctx, kit).isFile()) return;
        byte[] data = bytes(ctx, kit);
        if (data == null) return;
        try {
            Kits.replace(cached(ctx, kit), data);
        } catch (IOException e) {
            log.line("mod kit " + kit + " not kept: " + e.getMessage());
        }
    }

    /** Downloads the kit when needed and applies its recipe to the
     * game, keeping the kit of the mod installed before. */
    public static void apply(Context ctx, File game, Kit kit,
                             ModPort.GameFiles files,
                             BooleanSupplier stop,
                             Kits.Log log) throws IOException {
        PortInstall.Receipt cur = PortInstall.receipt(game);
        // The installed kit is kept before the switch so the game can go back to it without the
        // network.
        if (cur != null)
            keep(ctx, find(ctx, cur.titleId, cur.port, cur.version), log);
        if (!here(ctx, kit)) try {
            download(ctx, kit);
        } catch (IOException e) {
            throw new IOException("Version " + kit.version
                    + " could not be downloaded (" + e.getMessage() + ").", e);
        }
        ModPort recipe;
        try {
            recipe = port(ctx, kit);
        } catch (IOException e) {
            throw new IOException("Version " + kit.version
                    + " cannot be used (" + e.getMessage() + ").", e);
        }
        // Kept before the game is changed, so the kit stays on the device even if the update stops
        // partway.
        keep(ctx, kit, log);
        PortInstall.update(game, recipe, files, stop);
    }

    /** The kit whose bytes are exactly these, taken in. Null when the
     * list does not know them. */
    static Kit importBytes(Context ctx, byte[] data)
            throws IOException {
        String sha = sha(data);
        for (Kit kit : book(ctx).kits)
            if (kit.sha256.equals(sha)) {
                // A matching kit that needs a newer app is refused rather than cached.
                if (!kit.runs())
                    throw new IOException("Version " + kit.version
                            + " of this mod kit"
                            + " needs a newer Peanuts Native.");
                take(ctx, kit, data);
                return kit;
            }
        return null;
    }

    private static String asset(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(BAKED + name)) {
            byte[] data = read(in, MAX_LIST);
            return data == null ? null
                    : new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The stream's bytes, or null past max. */
    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            // Exactly max bytes are allowed. One byte more returns null and leaves the rest of the
            // stream unread.
            if (out.size() + n > max) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String sha(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
