package dev.daltavik.android;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the app keeps, in kinds.
 *
 * <p>The storage manager lists these and cleans them. No save is ever deleted, and a path is
 * resolved to its canonical form and checked against the folders the app may touch
 * ({@link Roots}), so no scan can produce a file outside them.
 *
 * <p>Each kind is enumerated into separate {@link Item}s the storage manager lists and lets be
 * picked.
 */
final class StorageScan {

    static final String DIGEST = ".digest.txt";
    static final String DRIVER_INSTALLING = ".installing";
    static final String DRIVER_REPLACED = ".replaced-";
    static final String PACK_PARTIAL = ".partial";
    static final String PACK_REPLACED = ".replaced";

    /** A title id: sixteen hex digits. */
    static final String TITLE = "[0-9A-Fa-f]{16}";

    private StorageScan() {}

    /** A path already made absolute and free of .. and symlinks, so two spellings of it compare
        equal and a link cannot hide where it points. */
    private static String canon(File f) throws IOException {
        return f.getCanonicalPath();
    }

    /** @p dir lies under @p parent, both as canonical strings. */
    private static boolean inside(String dir, String parent) {
        // The separator is appended so that "/a/bc" is not taken to lie under "/a/b". A parent
        // that already ends in one, such as "/", is used as it is.
        return dir.startsWith(parent.endsWith(File.separator) ? parent : parent + File.separator);
    }

    /**
     * Why @p f may not be deleted, or null when it is a path the app owns. A path resolving to
     * nothing, an app root itself, anything outside the roots, and anything that is, holds, or
     * sits beside and is named after a save is refused.
     */
    static String refuse(Roots roots, File f) {
        if (f == null) return "no path";
        String p;
        try { p = canon(f); } catch (IOException e) { return "cannot resolve " + f; }
        boolean inRoot = false;
        for (File rf : roots.all()) {
            try {
                String r = canon(rf);
                // A root itself is refused even though it holds only app files.
                if (p.equals(r)) return "an app folder itself: " + f;
                if (inside(p, r)) inRoot = true;
            } catch (IOException ignored) {}
        }
        if (!inRoot) return "outside the app's folders: " + f;
        String name = new File(p).getName();
        String parent = new File(p).getParent();
        for (File sf : roots.saves) {
            String s;
            // A save folder that cannot be resolved refuses the path, since there is then no way
            // to tell whether the path holds or touches that save.
            try { s = canon(sf); } catch (IOException e) { return "a save folder cannot be resolved: " + sf; }
            if (p.equals(s) || inside(p, s)) return "a save: " + f;
            // A folder that contains a save would take the save with it if deleted.
            if (inside(s, p)) return "holds a save: " + f;
            // A sibling of a save folder whose name starts with that folder's name.
            File sib = new File(s);
            // Because "save" is itself a save folder, any name in a root that starts with "save",
            // such as "saved" or "saves.old", is refused here.
            if (parent != null && parent.equals(sib.getParent()) && name.startsWith(sib.getName()))
                return "beside a save, named after it: " + f;
        }
        return null;
    }

    /** Bytes under @p f; a symlink counts as nothing and is not followed. */
    static long size(File f) {
        Path p = f.toPath();
        // walkFileTree without FOLLOW_LINKS does not follow links below this point, so their
        // attributes are not regular files and they add nothing.
        if (Files.isSymbolicLink(p)) return 0;
        if (!Files.isDirectory(p)) return f.length();
        long[] n = {0};
        try {
            Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) n[0] += attrs.size();
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path file, IOException err) {
                    // An entry that cannot be read counts as zero bytes instead of ending the
                    // walk.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {}
        return n[0];
    }

    /** Where on disk the app's files live. */
    final static class Roots {
        /** The external app folder. */
        final File ext;
        /** The app-internal folder. */
        final File files;
        /** The cache folder. */
        final File cache;
        /** The no-backup folder. */
        final File noBackup;
        /** Every folder a save lives under. */
        final List<File> saves = new ArrayList<>();

        Roots(File ext, File files, File cache, File noBackup) {
            this.ext = ext;
            this.files = files;
            this.cache = cache;
            this.noBackup = noBackup;
            // Both the external and the internal folders get the same four save subfolders. A null
            // root adds none.
            for (File root : new File[] { ext, files })
                if (root != null)
                    for (String s : new String[] { "saves", "save", "save-backups", "save-import" })
                        saves.add(new File(root, s));
        }

        /**
         * This returns the same Roots so that calls can be chained. A null folder is ignored.
         */
        Roots save(File dir) { if (dir != null) saves.add(dir); return this; }

        /** The roots that are set; {@link #refuse} keeps deletions inside them and off them. */
        List<File> all() {
            List<File> out = new ArrayList<>();
            for (File r : new File[] { ext, files, cache, noBackup }) if (r != null) out.add(r);
            return out;
        }
    }

    /** What a run freed, and what it could not. */
    final static class Result {
        long freed;
        final List<String> problems = new ArrayList<>();
    }

    /** The kinds, and which ones the storage manager ticks by default. */
    enum Kind {
        OLD_SHADERS("Old shader library versions", true,
                "Libraries of earlier app versions in packs that already have this version's library."),
        UNFINISHED("Unfinished copies and imports", true,
                "Left by a copy, pack import, driver install or restamp that was stopped part way."),
        DOWNLOADS("Downloads", true, "Update and driver downloads left in the cache."),
        FILEBACK("RAM saver files", true, "Memory files a game left behind when it was stopped."),
        OLD_LOGS("Old logs", true, "Run logs, except the newest of each game."),
        GAME_TEMP("Game temporary files", false,
                "Each game's temporary folder and pipeline cache. They come back as you play; the first minutes may stutter again."),
        BUILD_CACHES("Build caches", false,
                "What each game's builds keep, so that a Build after an update, an added DLC or an Import again makes only what changed. Without it the game's next build takes as long as its first."),
        UNUSED_PACKS("Packs of games not in your list", false,
                "Adding such a game again would need Prepare again."),
        UNUSED_COPIES("Game copies not in your list", false,
                "Copies made with Copy into the app that no game in the list uses."),
        GAME_DATA("Game data", false,
                "The game's pack with its shaders, temporary files, logs and DLC links. Play then needs Prepare again; saves stay.");

        final String title;
        final boolean preselected;
        final String about;
        Kind(String title, boolean preselected, String about) {
            this.title = title;
            this.preselected = preselected;
            this.about = about;
        }
    }

    /** Something the app keeps, enumerated alone so it can be listed and picked. */
    final static class Item {
        final Kind kind;
        final File file;
        /** The path relative to its root, for the list. */
        final String label;
        final long bytes;
        Item(Kind kind, File file, String label, long bytes) {
            this.kind = kind;
            this.file = file;
            this.label = label;
            this.bytes = bytes;
        }
        @Override public String toString() {
            return kind + " " + label + " " + bytes;
        }
    }

    /** The items that make up one game's data. */
    static List<Item> gameData(Roots roots, Listed g, List<Listed> all) {
        List<Item> out = new ArrayList<>();
        File packRoot = roots.ext == null ? null : new File(roots.ext, "packs");
        // A pack that another listed game with a different folder also uses is kept.
        if (packRoot != null && g.packDir != null && within(g.packDir, packRoot)) {
            boolean shared = false;
            for (Listed other : all)
                if (other != g && !other.gameDir.equals(g.gameDir) && same(new File(g.packDir), other.packDir))
                    shared = true;
            if (!shared)
                add(roots, out, Kind.GAME_DATA, new File(g.packDir), roots.ext);
        }
        if (roots.ext != null) {
            add(roots, out, Kind.GAME_DATA, new File(roots.ext, "temp/" + g.titleId), roots.ext);
            // Logs are found by the title id prefix of their names.
            for (File f : list(new File(roots.ext, "logs")))
                if (f.getName().startsWith(g.titleId + "-"))
                    add(roots, out, Kind.GAME_DATA, f, roots.ext);
        }
        if (roots.files != null)
            add(roots, out, Kind.GAME_DATA, new File(roots.files, "aoc/" + g.titleId), roots.files);
        return out;
    }

    static long total(List<Item> items) {
        long t = 0;
        for (Item i : items) t += i.bytes;
        return t;
    }

    /** A byte count as a person reads it. */
    static String bytes(long b) {
        if (b < 1024) return b + " B";
        // Locale.ROOT always uses a '.' for decimals. For example 1536 bytes gives "2 KB", 5 MiB
        // gives "5.0 MB" and 3 GiB gives "3.00 GB".
        if (b < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    /** The items grouped by kind, in the kinds' order. */
    static Map<Kind, List<Item>> byKind(List<Item> items) {
        Map<Kind, List<Item>> out = new EnumMap<>(Kind.class);
        // EnumMap iterates in the kinds' declaration order. A kind with no items has no entry.
        for (Item i : items) out.computeIfAbsent(i.kind, k -> new ArrayList<>()).add(i);
        return out;
    }

    /** The items with each absolute path only once, the first kept. */
    static List<Item> distinct(List<Item> items) {
        Set<String> seen = new HashSet<>();
        List<Item> out = new ArrayList<>();
        // Paths are compared in absolute form, not canonical form, so two spellings of one file
        // both stay.
        for (Item i : items) if (seen.add(i.file.getAbsolutePath())) out.add(i);
        return out;
    }

    private static void deleteTree(Path path) throws IOException {
        // A symlink is deleted itself, never followed.
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path)) { Files.deleteIfExists(path); return; }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException err) throws IOException {
                // A directory whose listing failed is not removed, and the throw stops the walk
                // for this item.
                if (err != null) throw err;
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes the items, each only if {@link #refuse} lets it. */
    static Result delete(Roots roots, List<Item> items) {
        Result r = new Result();
        for (Item item : items) {
            String why = refuse(roots, item.file);
            if (why != null) { r.problems.add("not removed (" + why + ")"); continue; }
            // A build cache is deleted only under its title's reuse lock, taken without waiting.
            ReuseLock lock = item.kind == Kind.BUILD_CACHES ? reuseLock(roots.noBackup, item.file.getName(), false) : null;
            if (item.kind == Kind.BUILD_CACHES && lock == null) {
                r.problems.add("not removed (a build of the game uses them now, or they cannot be locked): " + item.label);
                continue;
            }
            try {
                deleteTree(item.file.toPath());
                // Only a delete that completes adds the item's scanned bytes. A partial removal
                // adds nothing.
                r.freed += item.bytes;
            } catch (IOException | SecurityException e) {
                // Non-fatal: the rest are still tried.
                r.problems.add("not all of " + item.label + " could be removed: " + e.getMessage());
            } finally {
                // The lock is held until the delete attempt has ended, whether it succeeded or
                // failed.
                if (lock != null) lock.close();
            }
        }
        return r;
    }

    /** A held lock on a title's reuse cache; the lock file is per title. */
    final static class ReuseLock implements Closeable {
        private final FileChannel ch;
        private final FileLock lock;
        private ReuseLock(FileChannel ch, FileLock lock) { this.ch = ch; this.lock = lock; }
        @Override public void close() {
            // The lock is released before its channel is closed.
            try { lock.release(); } catch (IOException ignored) {}
            try { ch.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Takes a title's reuse cache lock, or returns null when the title id is not one or the lock
     * cannot be had.
     *
     * @p blocking waits for the lock; otherwise it is only tried.
     */
    static ReuseLock reuseLock(File noBackup, String titleId, boolean blocking) {
        // The title test also keeps the lock file name a plain name inside "reuse".
        if (noBackup == null || titleId == null || !titleId.matches(TITLE)) return null;
        FileChannel ch = null;
        try {
            File lockFile = new File(new File(noBackup, "reuse"), titleId + ".lock");
            File dir = lockFile.getParentFile();
            // mkdirs can fail when another thread or process creates the folder at the same
            // moment, so the folder is checked again.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) return null;
            ch = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock. A lock already held in
            // this JVM throws OverlappingFileLockException, which is caught below and also yields
            // null.
            FileLock lock = blocking ? ch.lock() : ch.tryLock();
            if (lock != null) return new ReuseLock(ch, lock);
        } catch (IOException | OverlappingFileLockException | SecurityException ignored) {}
        // The channel is closed whenever no lock was obtained, so only a returned ReuseLock keeps
        // it open.
        if (ch != null) try { ch.close(); } catch (IOException ignored) {}
        return null;
    }

    private static File[] list(File dir) {
        File[] f = dir == null ? null : dir.listFiles();
        if (f == null) return new File[0];
        // The entries are sorted by their path names, which gives the listing its order. A folder
        // that is missing or cannot be read yields an empty array.
        Arrays.sort(f);
        return f;
    }

    private static void add(Roots roots, List<Item> out, Kind kind, File f, File under) {
        // exists() follows links, so a dangling symlink reads as missing. The link check keeps it
        // listed so that it can still be deleted.
        if (!f.exists() && !Files.isSymbolicLink(f.toPath())) return;
        // Only what delete() would accept is listed.
        if (refuse(roots, f) != null) return;
        // The label drops the root and its separator only when the path starts with that root. For
        // example "/ext" and "/ext/logs/a.log" give "logs/a.log". Any other path is shown in full.
        String label = under != null && f.getPath().startsWith(under.getPath() + File.separator)
                ? f.getPath().substring(under.getPath().length() + 1) : f.getPath();
        // The size is taken at scan time, and delete() adds that figure to freed without measuring
        // again.
        out.add(new Item(kind, f, label, size(f)));
    }

    /** @p a and @p b name the same file, canonically if possible, else absolutely. */
    private static boolean same(File a, String b) {
        if (b == null) return false;
        try {
            return a.getCanonicalFile().equals(new File(b).getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(new File(b).getAbsoluteFile());
        }
    }

    /** @p path is @p dir itself or something inside it. */
    private static boolean within(String path, File dir) {
        if (path == null) return false;
        try {
            String p = canon(new File(path)), d = canon(dir);
            return p.equals(d) || inside(p, d);
        } catch (IOException e) {
            return false;
        }
    }

    /** A game in the library. */
    final static class Listed {
        final String titleId;
        final String gameDir;
        final String packDir;
        Listed(String titleId, String gameDir, String packDir) {
            this.titleId = titleId; this.gameDir = gameDir; this.packDir = packDir;
        }
    }

    /** Everything the storage manager lists, from what is on disk and the library. The folders
        are listed in the name's order. @p installedVersion is the version whose shader library
        the app carries; old libraries are only offered when that one is in the pack. */
    static List<Item> scan(Roots roots, List<Listed> known, String installedVersion, File running) {
        List<Item> out = new ArrayList<>();

        // Packs: unfinished imports and replaces, packs no listed game uses, old shader libraries.
        File packRoot = roots.ext == null ? null : new File(roots.ext, "packs");
        for (File pack : list(packRoot)) {
            String name = pack.getName();
            // Eight is the length of ".partial". For example "0100ABCD0100ABCD.partial" leaves
            // sixteen hex digits, so it counts as a stopped import.
            if (name.endsWith(".partial") && name.substring(0, name.length() - 8).matches(TITLE)) {
                add(roots, out, Kind.UNFINISHED, pack, roots.ext);     // a stopped pack import
                continue;
            }
            if (name.endsWith(".replaced")) {                          // a stopped replace
                // Nine is the length of ".replaced". Such a leftover is only offered when the
                // finished pack beside it has its pack.tsv. Otherwise the name fails the title
                // test below and is passed over.
                String final_ = name.substring(0, name.length() - 9);
                if (final_.matches(TITLE) && new File(new File(packRoot, final_), "pack.tsv").isFile()) {
                    add(roots, out, Kind.UNFINISHED, pack, roots.ext);
                    continue;
                }
            }
            if (!name.matches(TITLE) || !pack.isDirectory()) continue;
            // A pack is in use when a listed game has its title id or points into it.
            boolean isLive = false;
            for (Listed g : known)
                if (g.titleId.equalsIgnoreCase(name) || within(g.packDir, pack))
                    isLive = true;
            if (!isLive) {
                add(roots, out, Kind.UNUSED_PACKS, pack, roots.ext);
                continue;
            }
            File shaders = new File(pack, "shaders");
            // Old libraries are offered only when this version's library is there.
            boolean canBuild = installedVersion != null && !installedVersion.isEmpty()
                    && new File(new File(shaders, "v-" + installedVersion), "dmsh_vk.lib").isFile();
            for (File s : list(shaders)) {
                String sn = s.getName();
                // Restamp leftovers are offered whether or not this version's library is present.
                if (sn.startsWith(".restamp-")) { add(roots, out, Kind.UNFINISHED, s, roots.ext); continue; }
                // Any "v-" folder other than this version's is offered, but only when it is a
                // folder and this version's library exists.
                if (canBuild && sn.startsWith("v-") && !sn.equals("v-" + installedVersion) && s.isDirectory())
                    add(roots, out, Kind.OLD_SHADERS, s, roots.ext);
            }
        }

        // Game copies: a partially copied folder, then copies no game in the list uses.
        for (File copy : list(roots.ext == null ? null : CopyPlan.games(roots.ext))) {
            if (copy.getName().endsWith(".part")) {
                add(roots, out, Kind.UNFINISHED, copy, roots.ext);
                continue;
            }
            boolean wanted = false;
            // A copy is wanted when a listed game folder is the copy itself or lies inside it.
            for (Listed g : known) wanted |= within(g.gameDir, copy);
            if (!wanted) add(roots, out, Kind.UNUSED_COPIES, copy, roots.ext);
        }

        // Logs: the newest per game is kept; the older ones go with their digests.
        File logDir = roots.ext == null ? null : new File(roots.ext, "logs");
        Map<String, List<File>> byGame = new HashMap<>();
        for (File f : list(logDir)) {
            String n = f.getName();
            // A name starting with '-' has no game part and is skipped. The key is the text before
            // the first '-'.
            if (!n.endsWith(".log") || n.indexOf('-') <= 0) continue;
            byGame.computeIfAbsent(n.substring(0, n.indexOf('-')), k -> new ArrayList<>()).add(f);
        }
        for (List<File> group : byGame.values()) {
            group.sort(null);                                   // by name
            // The last log by name in each group is kept, so a game with a single log offers
            // nothing. A group is never empty, since a list is only made when a file is added to
            // it.
            for (File f : group.subList(0, group.size() - 1)) {
                add(roots, out, Kind.OLD_LOGS, f, roots.ext);
                // The digest shares the log's name with ".log" swapped for DIGEST, so "X-1.log"
                // pairs with "X-1.digest.txt". add() skips it when it does not exist.
                add(roots, out, Kind.OLD_LOGS, new File(f.getParentFile(),
                        f.getName().replaceFirst("\\.log$", "") + DIGEST), roots.ext);
            }
        }

        // Per-title temporary folders.
        for (File d : list(roots.ext == null ? null : new File(roots.ext, "temp")))
            if (d.getName().matches(TITLE) && d.isDirectory())
                add(roots, out, Kind.GAME_TEMP, d, roots.ext);

        // Per-title build caches.
        for (File d : list(roots.noBackup == null ? null : new File(roots.noBackup, "reuse")))
            if (d.getName().matches(TITLE) && d.isDirectory())
                add(roots, out, Kind.BUILD_CACHES, d, roots.noBackup);

        // Driver installs: an interrupted install, and a replaced one whose successor exists.
        File drivers = roots.files == null ? null : new File(roots.files, "gpu_drivers");
        for (File f : list(drivers)) {
            String n = f.getName();
            if (n.equals(DRIVER_INSTALLING)) {
                add(roots, out, Kind.UNFINISHED, f, roots.files);
            } else if (n.startsWith(DRIVER_REPLACED)) {
                // A replaced driver is offered only when the driver it was replaced by exists.
                if (new File(drivers, n.substring(DRIVER_REPLACED.length())).exists())
                    add(roots, out, Kind.UNFINISHED, f, roots.files);
            }
        }
        for (File f : list(roots.files == null ? null : new File(roots.files, "pack")))
            if (f.getName().endsWith(".tmp")) add(roots, out, Kind.UNFINISHED, f, roots.files);

        // Downloads in the cache: updates, driver packs, and ram-saver files.
        for (File f : list(roots.cache == null ? null : new File(roots.cache, "updates")))
            if (running == null || !same(f, running.getPath()))    // skip the one in use
                add(roots, out, Kind.DOWNLOADS, f, roots.cache);
        for (File f : list(roots.cache)) {
            String n = f.getName();
            if (n.startsWith("driver-") && n.endsWith(".zip")) add(roots, out, Kind.DOWNLOADS, f, roots.cache);
            else if (n.startsWith("dm_fileback_")) add(roots, out, Kind.FILEBACK, f, roots.cache);
        }
        return out;
    }
}
