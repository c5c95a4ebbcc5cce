package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacking ONE driver package into the installed-drivers folder.
 */
final class DriverZip {
    private DriverZip() {}

    /** The folder where one zip unpacks before it is judged: hidden,
       which an installed driver's folder never is (safe() strips
       leading dots), so recover() can tell it apart from a driver. */
    static final String INSTALLING = ".installing";
    /* Prefix of an earlier install parked aside while a new one
       takes its name */
    static final String REPLACED = ".replaced-";
    /** The largest meta.json that is read. */
    static final int MAX_META = 64 * 1024;
    /** Most files one zip may hold: a driver package is a handful of
       files, not hundreds. */
    static final int MAX_FILES = 256;
    /** What one install may write over those files in total. */
    static final long MAX_BYTES = 512L << 20;

    /* One package at a time: the staging folder name is always the
       same. */
    private static final Object LOCK = new Object();

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** A driver name turned into a folder name: foreign characters
       out, leading dots and underscores out, capped at 64 characters. */
    static String safe(String raw) {
        // For example, "..My Driver v2!" becomes "My_Driver_v2_". A name made only of dots and
        // underscores becomes empty.
        String s = raw.replaceAll("[^A-Za-z0-9._-]+", "_")
                .replaceAll("^[._]+", "");
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    /** Crash recovery: an install that died left its unfinished folder
       or a REPLACED folder with the old copy still parked - restore
       the old copy when the new one never landed, otherwise drop the
       leftover. */
    static void recover(File root) {
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String n = f.getName();
            if (n.equals(INSTALLING)) {
                deleteTree(f);
            } else if (n.startsWith(REPLACED)) {
                File orig = new File(root, n.substring(REPLACED.length()));
                // If the original exists, the new install landed and the parked copy goes.
                // Otherwise the parked copy is renamed back, and it is deleted only if that rename
                // fails.
                if (orig.exists() || !f.renameTo(orig)) {
                    deleteTree(f);
                }
            }
        }
    }

    /** meta.json, only read from a regular file that is not larger
       than the bound; null otherwise or when it cannot be read. */
    static byte[] readMeta(File f) {
        // isFile() is false for a missing file, so a missing meta.json gives null here.
        if (!f.isFile() || f.length() > MAX_META) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            return Streams.readAll(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** How one driver package's meta.json turns into (title, library),
       supplied by the caller. */
    interface MetaReader {
        /** {title, library}, or null when the bytes say nothing. */
        String[] read(byte[] meta);
    }

    /** Stages ONE zip and moves it last, so a driver under its final
       name is always a complete one and one already installed under
       that name is never touched before there is something to take
       its place. A zip that is not a driver touches nothing. Blocks
       and does file IO: call off the UI thread. */
    static File install(File root, InputStream zip, String fallbackName,
            MetaReader meta) throws IOException {
         // The whole install holds the lock, so two installs never share the staging folder.
         synchronized (LOCK) {
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("cannot create " + root);
            }
            // Recovery runs before the mkdirs below. A .installing left by a crash would otherwise
            // already exist, mkdirs would return false, and every later install would fail.
            recover(root);
            File tmp = new File(root, INSTALLING);
            if (!tmp.mkdirs()) {
                throw new IOException("cannot create " + tmp);
            }
            try {
                return unpack(root, tmp, zip, fallbackName, meta);
            } catch (IOException e) {
                // Our own IOExceptions carry a message and pass through as is. Messageless ones,
                // such as a stream cut short, are given a readable reason.
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    throw e;
                }
                throw new IOException("the zip cannot be read "
                        + "(damaged or cut short: "
                        + e.getClass().getSimpleName() + ")", e);
            } catch (RuntimeException e) {
                throw new IOException("the zip cannot be read "
                        + "(damaged, or a file name in it is not UTF-8): "
                        + (e.getMessage() != null ? e.getMessage()
                        : e.getClass().getSimpleName()), e);
            } finally {
                // This runs on success too. By then the folder has been renamed to its final name,
                // so there is nothing left at this path.
                deleteTree(tmp);
            }
        }
    }

    /* Staged fully before anything is judged. Only the last part of
       each entry name is used, so no write can escape the staging
       folder. The package must carry a meta.json that names a library
       present in it. */
    private static File unpack(File root, File tmp, InputStream zip,
            String fallbackName, MetaReader meta) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(zip)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            long written = 0;
            int files = 0;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                // Backslashes count as separators, so "a\b\lib.so" stages as "lib.so". A later
                // entry with the same last part overwrites an earlier one.
                String name = new File(e.getName().replace('\\', '/')).getName();
                if (name.isEmpty() || name.startsWith(".")) {
                    /* Empty and hidden names are skipped */
                    continue;
                }
                // Only entries that are written count; skipped directories and hidden names do
                // not.
                if (++files > MAX_FILES) {
                    throw new IOException("more than 256 files: not a driver zip");
                }
                try (OutputStream os = new FileOutputStream(new File(tmp, name))) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        // The total counts bytes across all entries, not per file.
                        if ((written += n) > MAX_BYTES) {
                            throw new IOException("more than 512 MB unpacked: not a driver zip");
                        }
                        os.write(buf, 0, n);
                    }
                }
            }
        }
        byte[] raw = readMeta(new File(tmp, "meta.json"));
        String[] m = raw == null ? null : meta.read(raw);
        if (m == null) {
            throw new IOException("no meta.json in the zip: not a driver package (or not a zip)");
        }
        String lib = m[1] == null ? "" : m[1];
        // The library must be a plain name, since every entry was flattened into the staging
        // folder.
        if (lib.isEmpty() || lib.contains("/") || lib.contains("\\")
                || !new File(tmp, lib).isFile()) {
            throw new IOException("meta.json names "
                    + (lib.isEmpty() ? "no library" : lib + ", which is not in the zip"));
        }
        /* The zip's own title ranks above the file name. */
        String dirName = safe(m[0] != null ? m[0] : "");
        if (dirName.isEmpty()) {
            dirName = safe(fallbackName);
        }
        if (dirName.isEmpty()) {
            dirName = "driver";
        }
        /* Move the existing install aside before committing; if the
           commit fails it is moved back, and recover() handles a crash
           between the two renames. */
        File dest = new File(root, dirName);
        File replaced = new File(root, REPLACED + dirName);
        // A stale parked copy is cleared first, so the rename below has a free name.
        deleteTree(replaced);
        if (dest.exists() && !dest.renameTo(replaced)) {
            throw new IOException("cannot replace the installed " + dirName);
        }
        if (!tmp.renameTo(dest)) {
            // This puts the earlier install back under its name when the commit fails.
            if (replaced.exists() && !replaced.renameTo(dest)) {
                throw new IOException("cannot move the driver to " + dest
                        + " (the earlier one is kept as " + replaced + ")");
            }
            throw new IOException("cannot move the driver to " + dest);
        }
        deleteTree(replaced);
        return dest;
    }
}
