package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Save backups kept as plain folders beside a manifest, and restores that swap the backed-up content
 * into a save through marker files, so that an interrupted restore can be finished later. Nothing of
 * the save is changed before the copy beside it matches the backup.
 *
 * The save folder and its sibling {@code <save>_device} are one unit: they are backed up and restored
 * together, and the manifest lists both under their part labels.
 */
final class SaveStore {
    private SaveStore() {}

    static final String MAIN = "main";
    static final String DEVICE = "device";
    static final String DEVICE_SUFFIX = "_device";
    static final String MANIFEST = ".manifest.tsv";
    static final String BEFORE_RESTORE = "-before-restore";
    /** Label of the automatic backup before the first start of a new build. */
    static final String BEFORE_UPDATE = "-before-update";
    /** The file in a staging folder that lists the save's entries a swap keeps. */
    static final String KEEP = ".dm-keep";
    /** Partial backups and orphaned manifests are cleaned only after a day. */
    static final long STALE_MS = 24L * 60L * 60L * 1000L;
    /** Prefix of a backup folder that is still being written. */
    static final String PARTIAL = ".partial-";
    static final String LOCK_SUFFIX = ".lock";
    /** Suffix of the staging folder a restore copies a part into, beside the part. */
    static final String RESTORE_SUFFIX = ".restore";
    /** Suffix of the record that names every staging folder of a restore. */
    static final String SET_SUFFIX = ".restore-set";

    /** One open channel per lock file path in this process. */
    private static final Map<String, FileChannel> CHANNELS = new HashMap<>();
    /** The lock files whose lock this process holds. */
    private static final Set<String> HELD = new HashSet<>();

    /** The held lock of one save folder. */
    static final class Lock implements AutoCloseable {
        private final String key;
        private final FileLock lock;

        private Lock(String key, FileLock lock) {
            this.key = key;
            this.lock = lock;
        }

        @Override
        public void close() {
            synchronized (CHANNELS) {
                try {
                    // The channel stays open in CHANNELS so the next tryLock can reuse it. The key
                    // is removed from HELD in the same synchronized block, so no taker sees the
                    // key free while the OS lock is still held.
                    lock.release();
                } catch (IOException ignored) {
                }
                HELD.remove(key);
            }
        }
    }

    /** The lock file sits beside the save folder. */
    static File lockFile(File save) {
        return new File(save.getAbsoluteFile().getPath() + LOCK_SUFFIX);
    }

    /**
     * Takes the save's lock without waiting. The channel of a lock file stays open in this process;
     * {@link #HELD} marks the locks held here, so a second taker in this process gets null as well.
     *
     * @return the held lock when taken, null when the save is in use
     */
    static Lock tryLock(File save) throws IOException {
        File lock = lockFile(save);
        String key = canon(lock);
        FileChannel channel;
        FileLock held;
        synchronized (CHANNELS) {
            // File locks belong to the whole process, so the OS lock cannot tell two takers in
            // this process apart. HELD refuses the second one here, before the channel's own
            // tryLock would throw for the overlap.
            if (HELD.contains(key)) return null;
            channel = CHANNELS.get(key);
            if (channel == null || !channel.isOpen()) {
                File dir = lock.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                // The channel is never closed, only its lock is released. On some platforms
                // closing any channel on a file releases every lock this process holds on that
                // file, so one channel per path is kept for the life of the process.
                channel = new RandomAccessFile(lock, "rw").getChannel();
                CHANNELS.put(key, channel);
            }
            try {
                held = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                return null;
            }
            if (held == null) return null;
            HELD.add(key);
            return new Lock(key, held);
        }
    }

    /** Takes the save's lock, or fails when its game or another backup or restore holds it. */
    static Lock lock(File save) throws IOException {
        Lock held = tryLock(save);
        if (held == null) {
            throw new IOException("the save " + save
                    + " is in use: its game is running (stop it first) or a backup or restore of it"
                    + " is working");
        }
        return held;
    }

    /** Whether someone holds the save's lock; false when the lock cannot be tested. */
    static boolean inUse(File save) {
        try {
            Lock held = tryLock(save);
            // Taking the lock for the test means that a lock() by another thread in this process
            // fails during that instant.
            boolean in = held == null;
            if (held != null) held.close();
            return in;
        } catch (IOException e) {
            return false;
        }
    }

    /** relative path -> {@code d} or {@code f <sha256> <size>}. */
    static final class Manifest {
        long bytes;
        int files;
        /**
         * A TreeMap keeps the paths sorted, so the written manifest and the first reported
         * difference do not depend on listing order.
         */
        final TreeMap<String, String> entries = new TreeMap<>();
        String source = "";
        /** 2: the parts sit under their labels; 1: an older manifest of the main save alone. */
        int layout = 2;
        /** The declared user folder id of the save. */
        String user = "";
        /** The declared user's name, for display only. */
        String who = "";

        String diff(Manifest other) {
            return diff(other, false);
        }

        /**
         * The first difference to {@code other}, or null. {@code caseless} compares the paths
         * without case, for file systems that do not keep the case of names.
         */
        String diff(Manifest other, boolean caseless) {
            // Both sides iterate in sorted order, so the reported difference is the first one in
            // path order. Missing and differing entries are reported before extra ones.
            Map<String, String> mine = keyed(caseless);
            Map<String, String> theirs = other.keyed(caseless);
            for (Map.Entry<String, String> entry : mine.entrySet()) {
                String theirEntry = theirs.get(entry.getKey());
                if (theirEntry == null) return entry.getKey() + " is missing";
                if (!theirEntry.equals(entry.getValue())) return entry.getKey() + " differs";
            }
            for (String key : theirs.keySet()) {
                if (!mine.containsKey(key)) return key + " is extra";
            }
            return null;
        }

        private Map<String, String> keyed(boolean caseless) {
            if (!caseless) return entries;
            Map<String, String> folded = new TreeMap<>();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Two paths that differ only in case fold to one key; the value of the later one
                // in sorted order is kept.
                folded.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
            }
            return folded;
        }

        /** The entries of one subtree, paths relative to it. */
        Manifest sub(String prefix) {
            Manifest out = new Manifest();
            String dir = prefix.isEmpty() ? "" : prefix + "/";
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Example: sub("main") maps "main/a/b" to "a/b". The entry "main" itself does not
                // start with "main/" and is left out.
                if (!entry.getKey().startsWith(dir) || entry.getKey().length() == dir.length()) continue;
                out.entries.put(entry.getKey().substring(dir.length()), entry.getValue());
                if (entry.getValue().startsWith("f ")) {
                    out.files++;
                    // The size is the last space-separated field. Example: "f <sha> 4096" adds
                    // 4096 bytes.
                    out.bytes += Long.parseLong(
                            entry.getValue().substring(entry.getValue().lastIndexOf(' ') + 1));
                }
            }
            return out;
        }

        /** Adds {@code other} under {@code name}/, one part of the unit. */
        void add(String name, Manifest other) {
            // The part's own folder gets a "d" entry, so a scan of a backup folder, which sees
            // "main" and "device" as folders, compares equal.
            entries.put(name, "d");
            for (Map.Entry<String, String> entry : other.entries.entrySet()) {
                entries.put(name + "/" + entry.getKey(), entry.getValue());
            }
            files += other.files;
            bytes += other.bytes;
        }
    }

    /** One backup folder with its manifest, as shown in lists. */
    static final class Backup {
        final File dir;
        final String name;
        final String source;
        /** The user whose save this is: declared in the manifest, otherwise read from the source path. */
        final String user;
        /** The declared user's name; empty when none was declared. */
        final String who;
        final long bytes;
        final int files;
        /** Layout 2 with a device part beside the main save. */
        final boolean device;

        Backup(File dir, Manifest manifest) {
            this.dir = dir;
            this.name = dir.getName();
            this.source = manifest.source;
            this.user = SaveStore.userOf(manifest);
            this.who = manifest.who;
            this.bytes = manifest.bytes;
            this.files = manifest.files;
            this.device = manifest.layout >= 2 && manifest.entries.containsKey(DEVICE);
        }

        boolean beforeRestore() {
            return name.contains(BEFORE_RESTORE);
        }
    }

    /** The device part beside a save folder. */
    static File device(File save) {
        return new File(save.getPath() + DEVICE_SUFFIX);
    }

    /** The parts of one unit: the save and, when it exists, its device part. */
    static Map<String, File> parts(File save) {
        Map<String, File> parts = new LinkedHashMap<>();
        parts.put(MAIN, save);
        if (device(save).isDirectory()) parts.put(DEVICE, device(save));
        return parts;
    }

    /** Walks a folder and hashes every file in it. */
    static Manifest scan(File dir) throws IOException {
        Manifest manifest = new Manifest();
        if (!dir.isDirectory()) throw new IOException(dir + " is not a folder");
        scan(dir, "", manifest);
        return manifest;
    }

    /** One manifest over every part of the unit, paths prefixed with the part labels. */
    static Manifest scanParts(Map<String, File> parts) throws IOException {
        Manifest manifest = new Manifest();
        for (Map.Entry<String, File> part : parts.entrySet()) {
            manifest.add(part.getKey(), part.getValue().isDirectory()
                    ? scan(part.getValue()) : new Manifest());
        }
        return manifest;
    }

    private static void scan(File dir, String rel, Manifest manifest) throws IOException {
        String[] names = dir.list();
        if (names == null) throw new IOException("cannot list " + dir);
        Arrays.sort(names);
        for (String name : names) {
            File child = new File(dir, name);
            String sub = rel.isEmpty() ? name : rel + "/" + name;
            // Links are checked first; the NOFOLLOW checks below would otherwise classify a link
            // as neither a file nor a folder.
            if (Files.isSymbolicLink(child.toPath())) {
                throw new IOException(sub + " is a link: a save folder holds files and folders only");
            }
            if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                manifest.entries.put(sub, "d");
                scan(child, sub, manifest);
            } else if (Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                long size = child.length();
                manifest.entries.put(sub, "f " + sha256(child) + " " + size);
                manifest.bytes += size;
                manifest.files++;
            } else {
                throw new IOException(sub + " is neither a file nor a folder");
            }
        }
    }

    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // cannot happen: SHA-256 is mandatory in Java
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        for (byte b : digest.digest()) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private static final String HEAD = "# daltavik save backup 1";

    /** Writes the manifest durably: a synced temporary file, then a rename. */
    static void writeManifest(Manifest manifest, File dst) throws IOException {
        StringBuilder sb = new StringBuilder(HEAD).append('\n');
        // The header lines: layout, the folder the save was read from, and the totals of all parts.
        sb.append("layout\t").append(manifest.layout).append('\n');
        sb.append("source\t").append(manifest.source).append('\n');
        sb.append("files\t").append(manifest.files).append('\n');
        sb.append("bytes\t").append(manifest.bytes).append('\n');
        if (!manifest.user.isEmpty()) {
            sb.append("user\t").append(manifest.user)
                    .append('\t').append(manifest.who.replaceAll("\\p{Cntrl}", " ")).append('\n');
        }
        for (Map.Entry<String, String> entry : manifest.entries.entrySet()) {
            // Example: "f <sha> 120" for "a/b" is written as "f\t<sha>\t120\ta/b", with the path
            // as the last field.
            sb.append(entry.getValue().replace(' ', '\t'))
                    .append('\t').append(entry.getKey()).append('\n');
        }
        File tmp = new File(dst.getPath() + ".tmp");
        writeSynced(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        // The rename replaces any earlier manifest in one step, so a reader sees either the old
        // file or the complete new one.
        if (!tmp.renameTo(dst)) throw new IOException("cannot write " + dst);
    }

    /** Reads a manifest; a foreign format is rejected. */
    static Manifest readManifest(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).equals(HEAD)) {
            throw new IOException(file + " is not a save backup manifest");
        }
        Manifest manifest = new Manifest();
        // A layout line later in the file overrides this default.
        manifest.layout = 1; // a manifest without a layout line is the main-save-only predecessor
        for (String line : lines.subList(1, lines.size())) {
            // The limit -1 keeps trailing empty fields. A "source" line with an empty path still
            // has two fields, and a "user" line with an empty name still has three.
            String[] f = line.split("\t", -1);
            if (f[0].equals("source") && f.length == 2) {
                manifest.source = f[1];
            } else if (f[0].equals("layout") && f.length == 2) {
                manifest.layout = Integer.parseInt(f[1]);
            } else if (f[0].equals("user") && f.length == 3) {
                manifest.user = f[1];
                manifest.who = f[2];
            } else if (f[0].equals("f") && f.length == 4) {
                manifest.entries.put(f[3], "f " + f[1] + " " + f[2]);
                manifest.files++;
                // The totals are summed from the entries. The header's files and bytes lines match
                // no branch and are ignored.
                manifest.bytes += Long.parseLong(f[2]);
            } else if (f[0].equals("d") && f.length == 2) {
                manifest.entries.put(f[1], "d");
            }
        }
        return manifest;
    }

    /** The backups in the folder, newest name first; partial and unreadable ones are skipped. */
    static List<Backup> list(File backupsDir) {
        List<Backup> backups = new ArrayList<>();
        // Partial backups start with a dot and are never listed.
        File[] dirs = backupsDir.listFiles(dir -> dir.isDirectory() && !dir.getName().startsWith("."));
        if (dirs != null) {
            // Names are compared as strings, descending. Names that start with a timestamp such as
            // "20260530-210530" therefore list newest first.
            Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
            for (File dir : dirs) {
                try {
                    Manifest manifest = readManifest(new File(backupsDir, dir.getName() + MANIFEST));
                    backups.add(new Backup(dir, manifest));
                } catch (IOException | RuntimeException ignored) {
                    // without a readable manifest it is not a backup
                }
            }
        }
        return backups;
    }

    /** {@code base}, or {@code base-2} onwards, that no backup, manifest or partial backup uses. */
    static String freeName(File backupsDir, String base) {
        String name = base;
        int i = 2;
        // Example: with "x" and "x-2" taken, "x-3" is returned. A name counts as taken by its
        // folder, its manifest or its partial folder.
        while (new File(backupsDir, name).exists()
                || new File(backupsDir, name + MANIFEST).exists()
                || new File(backupsDir, PARTIAL + name).exists()) {
            name = base + "-" + i;
            i++;
        }
        return name;
    }

    /**
     * Sweeps the backups folder of entries older than {@link #STALE_MS}: a partial backup whose
     * manifest is written and matches it is renamed to its final name; other partial backups,
     * manifests without their backup folder and temporary manifests are deleted. Returns the
     * entries that were renamed or deleted.
     */
    static List<File> cleanStale(File backupsDir, long now) {
        List<File> removed = new ArrayList<>();
        File[] entries = backupsDir.listFiles();
        if (entries == null) return removed;
        for (File entry : entries) {
            String name = entry.getName();
            // Two passes: complete partial backups are first renamed to their final names. The
            // folder is then listed again, so a renamed entry is no longer seen as a partial to
            // delete.
            if (name.startsWith(PARTIAL) && entry.isDirectory()
                    && now - entry.lastModified() >= STALE_MS) {
                // A crash between the manifest write and the rename leaves a complete backup.
                String base = name.substring(PARTIAL.length());
                File manifestFile = new File(backupsDir, base + MANIFEST);
                File final_ = new File(backupsDir, base);
                try {
                    // The rename happens only into a free name and only when the folder matches
                    // its manifest exactly. An existing backup is never replaced.
                    if (manifestFile.isFile() && !final_.exists()
                            && readManifest(manifestFile).diff(scan(entry)) == null
                            && entry.renameTo(final_)) {
                        removed.add(entry);
                        continue;
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        entries = backupsDir.listFiles();
        if (entries == null) return removed;
        for (File entry : entries) {
            String name = entry.getName();
            // Entries younger than a day are left alone; a partial folder may belong to a backup
            // still being written.
            if (now - entry.lastModified() < STALE_MS) continue;
            boolean orphanPartial = name.startsWith(PARTIAL) && entry.isDirectory();
            boolean orphanManifest = entry.isFile()
                    && ((name.endsWith(MANIFEST) && !new File(backupsDir,
                            name.substring(0, name.length() - MANIFEST.length())).isDirectory())
                    || name.endsWith(MANIFEST + ".tmp"));
            if (orphanPartial || orphanManifest) {
                deleteTree(entry);
                removed.add(entry);
            }
        }
        return removed;
    }

    /**
     * Backs up a save: the whole unit is copied into a partial folder, verified against the scan
     * of the save, and only then renamed to its final name. Holds the save's lock for the whole
     * backup and first finishes an interrupted restore.
     */
    static Backup backup(File save, File backupsDir, String label) throws IOException {
        try (Lock ignored = lock(save)) {
            return backupLocked(save, backupsDir, label);
        }
    }

    private static Backup backupLocked(File save, File backupsDir, String label) throws IOException {
        recoverLocked(save);
        return copyLocked(save, backupsDir, label, false);
    }

    /**
     * Backs up a save while its game runs, without its lock. The copy is accepted only when the
     * save did not change while it was copied and no restore swap is pending; otherwise it fails
     * and the save is left as it is.
     */
    static Backup backupRunning(File save, File backupsDir, String label) throws IOException {
        return copyLocked(save, backupsDir, label, true);
    }

    private static Backup copyLocked(File save, File backupsDir, String label, boolean midCopy)
            throws IOException {
        // Pending markers or a set record mean a restore swap is unfinished. A copy of a
        // half-swapped save is refused, both here and again after the copy.
        if (midCopy && pending(save)) {
            throw new IOException("the save changed while it was copied"
                    + " (the game is saving it)");
        }
        Map<String, File> parts = new LinkedHashMap<>(parts(save));
        if (!save.isDirectory() && !parts.containsKey(DEVICE)) {
            throw new IOException("there is no save folder at " + save);
        }
        // Without a main save folder only the device part is backed up.
        if (!save.isDirectory()) parts.remove(MAIN);
        if (!backupsDir.isDirectory() && !backupsDir.mkdirs()) {
            throw new IOException("cannot create " + backupsDir);
        }
        // A backups folder inside a part, or a part inside it, would copy into itself.
        for (File part : parts.values()) {
            if (inside(backupsDir, part) || inside(part, backupsDir)) {
                throw new IOException("the backups folder " + backupsDir + " and the save folder "
                        + part + " overlap");
            }
        }
        // This runs before freeName, so names held by stale leftovers become free again.
        cleanStale(backupsDir, System.currentTimeMillis());
        String name = freeName(backupsDir, label);
        File partial = new File(backupsDir, PARTIAL + name);
        File final_ = new File(backupsDir, name);
        // This first scan is the reference for both the copy check and the check that the save did
        // not change.
        Manifest before = scanParts(parts);
        before.source = save.getAbsolutePath();
        before.user = userOf(save);
        before.who = userName(before.user);
        try {
            if (!partial.mkdirs()) throw new IOException("cannot create " + partial);
            for (Map.Entry<String, File> part : parts.entrySet()) {
                copyTree(part.getValue(), new File(partial, part.getKey()));
            }
            String differ = before.diff(scan(partial));
            // Running mode: when the save itself no longer matches the first scan, the mismatch is
            // blamed on the game saving, not on the copy.
            if (differ != null && midCopy && before.diff(scanParts(parts)) != null) {
                // The running game changed the save during the copy.
                throw new IOException("the save changed while it was copied (" + differ + ")");
            }
            if (differ != null) {
                throw new IOException("the copy does not match the save (" + differ + ")");
            }
            // The copy matches the first scan; a difference now means the save changed meanwhile.
            String moved = before.diff(scanParts(parts));
            if (moved != null) {
                throw new IOException("the save changed while it was copied (" + moved + "):"
                        + " is the game running?");
            }
            if (midCopy && pending(save)) {
                throw new IOException("the save changed while it was copied"
                        + " (the game started saving it)");
            }
            // The manifest is written before the rename. A crash in between leaves a partial
            // folder with a matching manifest, which cleanStale later renames to the final name.
            writeManifest(before, new File(backupsDir, name + MANIFEST));
            if (!partial.renameTo(final_)) {
                new File(backupsDir, name + MANIFEST).delete();
                throw new IOException("cannot name the backup " + final_);
            }
        } finally {
            // After a successful rename the partial folder no longer exists. On every failure path
            // it is deleted, so nothing half written stays under its final name.
            if (partial.exists()) deleteTree(partial);
        }
        return new Backup(final_, before);
    }

    /** The part folders of a backup and the manifest to verify them against. */
    static final class Source {
        final Map<String, File> parts = new LinkedHashMap<>();
        Manifest manifest;
    }

    /**
     * Resolves a picked folder to its parts and the manifest to verify against. A folder with a
     * layout-2 manifest holds its parts under their labels; with a layout-1 manifest the folder is
     * the main part. A folder without a manifest is taken with its device sibling, if any, as they
     * are. A folder that does not match its manifest is damaged and refused.
     */
    static Source source(File picked) throws IOException {
        Source out = new Source();
        // The manifest sits beside the backup folder, not inside it.
        File manifestFile = new File(picked.getParentFile(), picked.getName() + MANIFEST);
        if (manifestFile.isFile()) {
            Manifest manifest = readManifest(manifestFile);
            String diff = manifest.diff(scan(picked));
            if (diff != null) {
                throw new IOException("the backup " + picked + " does not match its manifest"
                        + " (" + diff + "): it is damaged, so it is not restored");
            }
            if (manifest.layout < 2) {
                // Layout 1: the picked folder is the main part.
                out.parts.put(MAIN, picked);
                // A layout-1 manifest is wrapped under the main label, so sub(MAIN) and the final
                // check see the same paths as with layout 2.
                out.manifest = new Manifest();
                out.manifest.add(MAIN, manifest);
                return out;
            }
            for (String label : new String[]{MAIN, DEVICE}) {
                if (manifest.entries.containsKey(label)) {
                    out.parts.put(label, new File(picked, label));
                }
            }
            out.manifest = manifest;
            return out;
        }
        // Without a manifest the folders are verified against a scan of themselves.
        out.parts.put(MAIN, picked);
        if (device(picked).isDirectory()) out.parts.put(DEVICE, device(picked));
        out.manifest = scanParts(out.parts);
        return out;
    }

    /**
     * Refuses a restore source that overlaps a part of the save or is one of its working folders
     * beside it. Returns the reason, or null when the source is acceptable.
     */
    static String refuseSource(File picked, File save) {
        // The device part is checked even when it does not exist yet, since a restore may create
        // it.
        for (File part : new File[]{save, device(save)}) {
            if (inside(picked, part) || inside(part, picked)) {
                return "the folder to restore from (" + picked + ") and the save folder (" + part
                        + ") overlap";
            }
            for (String suffix : SIBLINGS) {
                if (same(picked, new File(part.getPath() + suffix))) {
                    return picked + " is a working folder of the save (" + suffix
                            + "), not a save to restore";
                }
            }
        }
        return null;
    }

    /** What one restore did: the backup made before it, the restored part labels and their scan after. */
    static final class Restored {
        Backup before;
        List<String> parts = new ArrayList<>();
        Manifest now;
    }

    /**
     * Restores a backup into a save: first an automatic {@code -before-restore} backup of the
     * current unit when it holds anything, then every part is copied beside the save and verified
     * before any part is changed, and then each part is swapped in through its markers. The result
     * is verified against the backup's manifest at the end.
     */
    static Restored restore(File source, File save, File backupsDir, String label) throws IOException {
        String refused = refuseSource(source, save);
        if (refused != null) throw new IOException(refused);
        Restored out;
        try (Lock ignored = lock(save)) {
            recoverLocked(save); // an interrupted restore is finished first
            Source from = source(source);
            if (accountOnly(save)) {
                // A user's own save folder has no device part of its own: the device save is every user's.
                from.parts.remove(DEVICE);
            }
            if (from.parts.isEmpty()) {
                throw new IOException(source + " holds only a device save, which is every"
                        + " user's: nothing of this user's save to restore");
            }
            // Restoring only the main save beside an existing device save would pair it with another
            // device save, unless the backup is of a user's own save.
            if (!from.parts.containsKey(DEVICE) && hasFiles(device(save))
                    && !fromUser(source, from.manifest)) {
                throw new IOException(source + " has no device save, but " + device(save)
                        + " has one: restoring only the main save would pair it with another"
                        + " device save, so it is not restored. A backup made by this app holds"
                        + " both");
            }
            out = new Restored();
            boolean hadData = false;
            // A part holding only empty folders still counts as data here, since any listed child
            // counts.
            for (File part : parts(save).values()) {
                String[] children = part.list();
                if (children != null && children.length > 0) hadData = true;
            }
            if (hadData) {
                // The lock taken above is not reentrant in this process, so the locked variant is
                // called. That call's recoverLocked finds nothing left, because recovery already
                // ran above.
                out.before = backupLocked(save, backupsDir, label + BEFORE_RESTORE);
            }

            // Every part is copied beside the save and verified against its manifest subtree before
            // any part is swapped in; on a failure the copies are deleted and the save is untouched.
            Map<File, File> staged = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, File> part : from.parts.entrySet()) {
                    File target = part.getKey().equals(MAIN) ? save : device(save);
                    File copy = new File(target.getAbsoluteFile().getParentFile(),
                            target.getName() + RESTORE_SUFFIX);
                    // deleteTree is best effort. The second check refuses to stage into a folder
                    // that still holds leftovers, which would then fail verification or be swapped
                    // in.
                    if (copy.exists()) deleteTree(copy);
                    if (copy.exists()) {
                        throw new IOException("cannot clear " + copy);
                    }
                    copyTree(part.getValue(), copy);
                    // Recorded before it is verified, so a copy that fails verification is deleted
                    // by the catch below as well.
                    staged.put(target, copy);
                    String differ = from.manifest.sub(part.getKey()).diff(scan(copy));
                    if (differ != null) {
                        throw new IOException("the copy beside the save does not match the backup"
                                + " (" + differ + "): the save was not changed");
                    }
                    // Stage two creates child folders with mkdir inside the target, so the target
                    // itself must exist before the swap.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                    out.parts.add(part.getKey());
                }
            } catch (IOException | RuntimeException first) {
                for (File copy : staged.values()) deleteTree(copy);
                throw first;
            }
            // The set record names every staging folder before the first marker is written, so a
            // crash between the markers still leaves every staging folder known to the recovery.
            StringBuilder setFile = new StringBuilder();
            for (Map.Entry<File, File> entry : staged.entrySet()) {
                setFile.append(entry.getKey().getAbsolutePath()).append('\t')
                        .append(entry.getValue().getAbsolutePath()).append('\n');
            }
            // The set record must be durable before the first marker. A crash partway through the
            // markers then still lets recoverLocked write the missing ones from this record.
            writeSynced(setFile(save), setFile.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<File, File> entry : staged.entrySet()) {
                writeSynced(marker(entry.getKey(), 1),
                        entry.getValue().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
                dirSync(marker(entry.getKey(), 1));
            }
            // Every marker now names its staging folder, so the set record can go.
            if (!setFile(save).delete()) throw new IOException("cannot remove " + setFile(save));
            for (Map.Entry<File, File> entry : staged.entrySet()) {
                // Marker one of this part was written above. A fresh apply runs stage one, writes
                // marker two, then moves the content in.
                apply(entry.getValue(), entry.getKey(), true);
                deleteTree(entry.getValue());
            }

            Map<String, File> now = new LinkedHashMap<>();
            for (String partLabel : out.parts) now.put(partLabel, partLabel.equals(MAIN) ? save : device(save));
            out.now = scanParts(now);
            Manifest expected = new Manifest();
            for (String partLabel : out.parts) expected.add(partLabel, from.manifest.sub(partLabel));
            // Caseless: the file system may not keep the case of the backup's names.
            String differ = expected.diff(out.now, true);
            if (differ != null) {
                throw new IOException("the save does not match the backup after the restore"
                        + " (" + differ + ")");
            }
        }
        return out;
    }

    /** Swap marker {@code step} (1 or 2) of a part; it holds the path of the staging folder. */
    static File marker(File target, int step) {
        return new File(target.getPath() + ".pend" + step);
    }

    /** The set record of a restore: target and staging path per line, separated by a tab. */
    static File setFile(File save) {
        return new File(save.getPath() + ".restore-set");
    }

    /** Whether a swap of any part of the unit, or a restore's set record, is pending. */
    static boolean pending(File save) {
        for (File part : new File[]{save, device(save)}) {
            if (marker(part, 1).exists() || marker(part, 2).exists()) return true;
        }
        return setFile(save).exists();
    }

    /**
     * Swaps a staging folder into a save: marker one is written and synced first, then the content
     * is applied and the staging folder removed.
     */
    static void swap(File staging, File save) throws IOException {
        writeSynced(marker(save, 1), staging.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        // This syncs the folder holding the marker, so the marker's existence is durable before
        // apply changes anything.
        dirSync(marker(save, 1));
        apply(staging, save, true);
        deleteTree(staging);
    }

    /**
     * Brings the save to the staging tree. A fresh apply first removes what the staging tree does
     * not have (or, with a keep file, what it does not list) and records that with marker two; then
     * marker one goes, the staged entries move in, and marker two goes.
     */
    private static void apply(File staging, File save, boolean fresh) throws IOException {
        // Marker two separates the two stages: stage one only deletes, stage two only moves in. A
        // recovery that finds marker two skips stage one (fresh is false) and finishes stage two
        // alone.
        if (fresh) {
            stage1(staging, save, keep(staging), "");
            writeSynced(marker(save, 2), staging.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            dirSync(marker(save, 2));
        }
        // Marker one goes only after marker two is durable. A recovery then sees marker two and
        // does not rerun stage one. By now stage one is done, and stage two empties the staging
        // tree as it moves entries out; a rerun of stage one would delete from the save every
        // entry that had already moved in.
        if (!marker(save, 1).delete() && marker(save, 1).exists()) {
            throw new IOException("cannot remove " + marker(save, 1));
        }
        // dirSync syncs the save's parent folder, where the markers sit, so marker one's removal
        // is durable before stage two moves content.
        dirSync(save);
        stage2(staging, save, true);
        // Marker two goes last. A crash anywhere in stage two leaves it in place, and the recovery
        // reruns only stage two.
        if (!marker(save, 2).delete() && marker(save, 2).exists()) {
            throw new IOException("cannot remove " + marker(save, 2));
        }
    }

    /** The suffixes of the staging folders a marker may name. */
    static final String[] SWAP_SOURCES = {".new", ".re", RESTORE_SUFFIX};
    private static final String[] SIBLINGS = {".new", ".re", ".work", ".old", RESTORE_SUFFIX};

    /** Whether a marker's staging folder is one of the save's swap sources in the same folder. */
    static boolean markerOk(File staging, File save) {
        boolean named = false;
        for (String suffix : SWAP_SOURCES) named |= staging.getName().equals(save.getName() + suffix);
        File stagingParent = staging.getAbsoluteFile().getParentFile();
        File saveParent = save.getAbsoluteFile().getParentFile();
        return named && stagingParent != null && saveParent != null && same(stagingParent, saveParent);
    }

    /**
     * Finishes an interrupted restore of the save under its lock. Returns whether anything was
     * recovered.
     */
    static boolean recover(File save) throws IOException {
        try (Lock ignored = lock(save)) {
            return recoverLocked(save);
        }
    }

    static boolean recoverLocked(File save) throws IOException {
        // A left set record names the staging folders of a restore; each one that no marker
        // names yet gets its marker one, then every part finishes its own swap.
        boolean acted = false;
        File setFile = setFile(save);
        if (setFile.isFile()) {
            for (String line : Files.readAllLines(setFile.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (fields.length != 2) continue;
                File target = new File(fields[0]);
                File staging = new File(fields[1]);
                // A set record is obeyed only when each line names this save or its device part,
                // together with that part's own .restore sibling in the same folder. Any other
                // line stops the recovery before anything is changed.
                if ((!same(target, save) && !same(target, device(save)))
                        || !staging.getName().equals(target.getName() + RESTORE_SUFFIX)
                        || !markerOk(staging, target)) {
                    throw new IOException(setFile + " names " + line.replace('\t', ' ')
                            + ", not this save's parts: the save is left as it is; move that file"
                            + " away to use the save");
                }
                // Marker two means stage one already ran for this part, so marker one is not
                // rewritten. An existing marker one that already names this folder is kept as it
                // is.
                if (staging.isDirectory() && !marker(target, 2).exists()
                        && !names(marker(target, 1), staging, target)) {
                    writeSynced(marker(target, 1), staging.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
                    dirSync(marker(target, 1));
                }
            }
            // Deleted only after the missing markers are written, so the parts below recover
            // through their markers.
            if (!setFile.delete()) throw new IOException("cannot remove " + setFile);
            acted = true;
        }
        // The device part is checked even when it does not exist. Its .old folder or markers may
        // still be left from a swap.
        for (File part : new File[]{save, device(save)}) acted |= recoverPart(part);
        return acted;
    }

    /** Whether the marker file names this staging folder of the save. */
    private static boolean names(File markerFile, File staging, File save) {
        try {
            if (!markerFile.isFile()) return false;
            File named = new File(new String(Files.readAllBytes(markerFile.toPath()),
                    StandardCharsets.UTF_8).trim());
            return markerOk(named, save) && same(named, staging);
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** Whether the folder holds anything but empty folders. */
    static boolean hasFiles(File dir) {
        String[] names = dir.list();
        if (names == null) return false;
        for (String name : names) {
            File entry = new File(dir, name);
            if (!Files.isDirectory(entry.toPath(), LinkOption.NOFOLLOW_LINKS) || hasFiles(entry)) return true;
        }
        return false;
    }

    /** Syncs the parent folder of a path, so that a file's creation or removal there is durable. */
    static void dirSync(File path) {
        File parent = path.getAbsoluteFile().getParentFile();
        if (parent == null) return;
        try (FileChannel channel = FileChannel.open(parent.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | RuntimeException notSupported) {
            // best effort: not every file system can sync a folder
        }
    }

    /**
     * Finishes one part's interrupted swap. A left {@code .old} folder is moved back when the save
     * is gone, otherwise deleted. Marker two always finishes forward; marker one with an empty
     * staging folder beside a save with files is dropped, otherwise the swap is finished.
     */
    private static boolean recoverPart(File save) throws IOException {
        boolean acted = false;
        File displaced = new File(save.getPath() + ".old");
        // NOFOLLOW_LINKS: a link at the .old path is itself handled, not its target.
        if (Files.exists(displaced.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.exists(save.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // The displaced folder is then the only copy of the save.
                if (!displaced.renameTo(save)) {
                    throw new IOException("cannot move " + displaced + " back to " + save);
                }
            } else {
                deleteTree(displaced);
            }
            acted = true;
        }
        // Marker two is checked first. A crash between writing marker two and deleting marker one
        // leaves both, and the forward-only apply must win, because stage one must not run against
        // a partly emptied staging tree.
        for (int step = 2; step >= 1; step--) {
            File markerFile = marker(save, step);
            if (!markerFile.isFile()) continue;
            String staging = new String(Files.readAllBytes(markerFile.toPath()), StandardCharsets.UTF_8).trim();
            // The empty marker is dropped without touching the save or any staging folder.
            if (staging.isEmpty()) { // an empty marker names nothing to finish
                markerFile.delete();
                acted = true;
                continue;
            }
            File named = new File(staging);
            if (!markerOk(named, save)) {
                throw new IOException(markerFile + " names " + staging + ", not " + save.getName()
                        + ".new / .re / .restore: the save is left as it is; move"
                        + " that marker away to use the save");
            }
            // With marker one the staging folder must still be there; the save is not emptied.
            if (step == 1 && !named.isDirectory()) {
                throw new IOException(markerFile + " names " + staging + ", which is gone: the save"
                        + " is left as it is; move that marker away to use the save");
            }
            // A staging folder with no files beside a save that has files is taken as a swap that
            // never got its content. The marker is dropped rather than emptying the save into it.
            if (step == 1 && !hasFiles(named) && hasFiles(save)) {
                // The marker goes durably before the staging folder does.
                if (!markerFile.delete()) throw new IOException("cannot remove " + markerFile);
                dirSync(save);
                deleteTree(named);
                return true;
            }
            // The save may be gone, for example after a crash; stage two needs the folder to move
            // entries into.
            if (!save.isDirectory() && !save.mkdirs()) throw new IOException("cannot create " + save);
            apply(named, save, step == 1);
            // Stage two leaves the top keep file and any folder it could not empty; whatever
            // remains is deleted here.
            if (named.exists()) deleteTree(named);
            return true;
        }
        return acted;
    }

    /** The paths listed in the staging tree's keep file, NUL-separated, folders ending in '/'; null without one. */
    private static Set<String> keep(File tree) throws IOException {
        File keepFile = new File(tree, KEEP);
        if (!keepFile.isFile()) return null;
        Set<String> set = new HashSet<>();
        // Example: the contents "a.dat\0dir/\0" keep the file "a.dat" and the folder "dir", plus
        // whatever the list names inside it.
        for (String path : new String(Files.readAllBytes(keepFile.toPath()), StandardCharsets.UTF_8).split("\0")) {
            if (!path.isEmpty()) set.add(path);
        }
        return set;
    }

    /**
     * Stage one: removes from the save what is not to stay. Without a keep list, an entry stays
     * when the staging tree has it of the same kind; with one, only the listed entries stay.
     */
    private static void stage1(File staging, File save, Set<String> kept, String rel) throws IOException {
        String[] names = save.list();
        if (names == null) return;
        for (String name : names) {
            File staged = new File(staging, name);
            File current = new File(save, name);
            String sub = rel.isEmpty() ? name : rel + "/" + name;
            boolean isDir = Files.isDirectory(current.toPath(), LinkOption.NOFOLLOW_LINKS);
            boolean on = Files.isDirectory(staged.toPath(), LinkOption.NOFOLLOW_LINKS);
            if (kept != null) {
                if (!isDir) {
                    if (kept.contains(sub)) continue;
                    deleteTree(current);
                } else if (kept.contains(sub + "/")) {
                    stage1(staged, current, kept, sub);
                } else {
                    deleteTree(current);
                }
            } else if (!Files.exists(staged.toPath(), LinkOption.NOFOLLOW_LINKS) || on != isDir) {
                deleteTree(current);
            } else if (isDir) {
                stage1(staged, current, null, sub);
            }
        }
    }

    /** Stage two: moves the staged entries into the save; at the top the keep file stays behind. */
    private static void stage2(File staging, File save, boolean keepTop) throws IOException {
        String[] names = staging.list();
        if (names == null) return;
        for (String name : names) {
            if (keepTop && name.equals(KEEP)) continue;
            File staged = new File(staging, name);
            File current = new File(save, name);
            boolean on = Files.isDirectory(current.toPath(), LinkOption.NOFOLLOW_LINKS);
            if (Files.isDirectory(staged.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // A file standing where a folder is staged is removed first.
                if (!on && Files.exists(current.toPath(), LinkOption.NOFOLLOW_LINKS)) deleteTree(current);
                if (!current.isDirectory() && !current.mkdir()) throw new IOException("cannot create " + current);
                stage2(staged, current, false);
                // delete only succeeds on an empty folder, so a folder with entries that failed to
                // move stays.
                staged.delete(); // removed only when everything in it moved
            } else {
                if (on) deleteTree(current);
                // The staging folder sits beside the save, so this rename stays within one folder
                // tree.
                if (!staged.renameTo(current)) throw new IOException("cannot move " + staged + " to " + current);
            }
        }
    }

    /** Copies a file or folder tree to {@code dst}, syncing every file; links are refused. */
    static void copyTree(File src, File dst) throws IOException {
        if (Files.isSymbolicLink(src.toPath())) {
            throw new IOException(src + " is a link");
        }
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("cannot create " + dst);
            String[] children = src.list();
            if (children == null) throw new IOException("cannot list " + src);
            for (String child : children) copyTree(new File(src, child), new File(dst, child));
            return;
        }
        try (InputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            // Every file is synced, so a verified copy is durable before markers refer to it.
            out.getFD().sync();
        }
    }

    /** Writes a small file and syncs it. */
    private static void writeSynced(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.getFD().sync();
        }
    }

    /** Deletes a tree without following links; best effort. */
    static void deleteTree(File path) {
        // NOFOLLOW_LINKS: a link to a folder is deleted as a link, never through into its target.
        if (Files.isDirectory(path.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] listed = path.listFiles();
            if (listed != null) {
                for (File child : listed) deleteTree(child);
            }
        }
        path.delete();
    }

    static String canon(File path) {
        try {
            return path.getCanonicalPath();
        } catch (IOException unresolved) {
            // Without a canonical form the absolute path is compared, so a link in the path may
            // make two names of one folder differ.
            return path.getAbsolutePath();
        }
    }

    static boolean same(File one, File other) {
        return canon(one).equals(canon(other));
    }

    static boolean inside(File path, File area) {
        // The trailing "/" keeps "/a/save2" from counting as inside "/a/save". A path counts as
        // inside itself.
        return (canon(path) + "/").startsWith(canon(area) + "/");
    }

    /** Display only: "12.3 MB" / "4.00 GB" with binary divisors. */
    static String size(long bytes) {
        if (bytes < 1024) return bytes + " bytes";
        // Example: 1536 bytes gives "1.5 KB"; 5368709120 gives "5.00 GB".
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** "20260530-210530-manual" becomes "2026-05-30 21:05:30", with a note for automatic backups. */
    static String when(String backupName) {
        if (!backupName.matches("\\d{8}-\\d{6}.*")) return backupName;
        // Index 8 is the dash between date and time, so the time starts at 9.
        String formatted = backupName.substring(0, 4) + "-" + backupName.substring(4, 6) + "-"
                + backupName.substring(6, 8) + " " + backupName.substring(9, 11) + ":"
                + backupName.substring(11, 13) + ":" + backupName.substring(13, 15);
        return formatted + (backupName.contains(BEFORE_RESTORE) ? " (automatic, before a restore)"
                : backupName.contains(BEFORE_UPDATE) ? " (automatic, before the first start of a new build)" : "");
    }

    /**
     * Before the first start of a new build: when the version file does not hold {@code version},
     * backs up the save and every folder of {@code restoreSources} that holds files and differs from
     * its newest backup, then writes {@code version} to the version file. An unreadable version file
     * counts as a different version.
     *
     * @return the backups that were created
     */
    static List<Backup> beforeNewBuild(File account, List<File> restoreSources, File backupsDir,
            String saveLabel, File versionFile, String version) throws IOException {
        List<Backup> made = new ArrayList<>();
        String before = null;
        try {
            if (versionFile.isFile()) {
                before = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException unreadable) {
            // counts as a different version
        }
        // A missing or unreadable file leaves before as null, which never equals the version.
        if (!version.trim().equals(before)) {
            if ((hasFiles(account) || hasFiles(device(account)))
                    && !sameAsNewest(account, backupsDir)) {
                made.add(backupLocked(account, backupsDir, saveLabel + BEFORE_UPDATE));
            }
            for (File part : restoreSources) {
                if (hasFiles(part) && !sameAsNewest(part, backupsDir)) {
                    made.add(backup(part, backupsDir, saveLabel + BEFORE_UPDATE));
                }
            }
            File parent = versionFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            File tmp = new File(versionFile.getPath() + ".tmp");
            writeSynced(tmp, (version.trim() + "\n").getBytes(StandardCharsets.UTF_8));
            // The version is written only after every backup succeeded. A failure leaves the old
            // version, so the next start tries again.
            if (!tmp.renameTo(versionFile)) throw new IOException("cannot write " + versionFile);
        }
        return made;
    }

    /** Whether the save's content is identical to the newest backup of it. */
    private static boolean sameAsNewest(File account, File backupsDir) throws IOException {
        for (Backup backup : list(backupsDir)) {
            // The list is newest first, so only the newest backup of this source is compared.
            if (backup.source.equals(account.getAbsolutePath())) {
                // A layout-1 manifest lacks the device part, so it never counts as the same.
                Manifest backed = readManifest(new File(backupsDir, backup.name + MANIFEST));
                // Any read or scan error propagates to the caller instead of counting as a
                // difference.
                return backed.layout >= 2 && scanParts(parts(account)).diff(backed) == null;
            }
        }
        return false;
    }

    /** The user folder id that a save of no user's own folder belongs to. */
    static final String FIRST_USER = "78626c000000000153574e4154495645";
    private static final Pattern UID = Pattern.compile("[0-9a-f]{32}");
    static final String USER_SUFFIX = "_user_";

    /** The user id at the end of a {@code ..._user_<uid>} folder name, otherwise {@link #FIRST_USER}. */
    static String userOf(File save) {
        String name = save.getName();
        // Example: "save_user_" followed by 32 hex digits gives at = 4. With at > 0 at least one
        // character must come before the suffix.
        int at = name.length() - USER_SUFFIX.length() - 32;
        if (at > 0 && name.startsWith(USER_SUFFIX, at)
                && UID.matcher(name.substring(at + USER_SUFFIX.length())).matches()) {
            return name.substring(at + USER_SUFFIX.length());
        }
        return FIRST_USER;
    }

    /** The manifest's declared user when valid, otherwise the user of its source path. */
    static String userOf(Manifest manifest) {
        // An empty or malformed declared user falls back to the one read from the source path.
        if (UID.matcher(manifest.user).matches()) return manifest.user;
        if (manifest.source.isEmpty()) return FIRST_USER;
        return userOf(new File(manifest.source));
    }

    /** Whether the save folder is a user's own, without a device part of its own. */
    static boolean accountOnly(File save) {
        return !FIRST_USER.equals(userOf(save));
    }

    /** Whether the save folder or the backup belongs to a user's own save. */
    static boolean fromUser(File folder, Manifest manifest) {
        return accountOnly(folder) || !FIRST_USER.equals(userOf(manifest));
    }

    /** User id to display name. */
    private static final Map<String, String> USER_NAMES = new ConcurrentHashMap<>();

    static void userNames(Map<String, String> names) {
        USER_NAMES.clear();
        USER_NAMES.putAll(names);
    }

    /** The user's name, empty when it is not known. */
    static String userName(String uid) {
        String who = USER_NAMES.get(uid);
        return who == null ? "" : who;
    }
}
