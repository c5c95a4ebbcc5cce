/*
 * Turns a pack folder into a zip and brings a zip or folder back in as a pack. Export writes to a
 * .part file, reads every entry back against its source file by digest, and only then moves the
 * result to its final name. Import runs in order: titleOf reads the title from pack.tsv, stage
 * copies or unzips into <title>.partial and checks the title with Pack.read, then swapIn replaces
 * the live pack. recover finishes a swapIn that was cut off between its renames, using the
 * .replaced folder both of them share.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A pack as a zip, and the safe way back in: a zip (or a folder) is staged as
 * {@code <packs>/<title>.partial}, checked, then swapped in, the old pack kept as
 * {@code <pack>.replaced} until the new one is in place.
 */
final class PackZip {
    private PackZip() {}

    /**
     * Suffixes on sibling names beside the pack: the staging folder and the old pack parked during
     * a swap.
     */
    static final String PARTIAL = ".partial", REPLACED = ".replaced";

    /** The regular files under dir by their path relative to it, in path order; links are left out. */
    static Map<String, File> files(File dir) {
        // The TreeMap keeps keys in path order, whatever order the walk adds them in.
        Map<String, File> out = new TreeMap<>();
        files(dir, "", out);
        return out;
    }

    private static void files(File dir, String rel, Map<String, File> out) {
        File[] kids = dir.listFiles();
        // listFiles gives null for an unreadable or non-folder path, so that subtree is left out
        // without an error.
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) {
            // Links are skipped before the isDirectory test, so a linked folder is never walked
            // into.
            if (Files.isSymbolicLink(k.toPath())) continue;
            // Keys use "/" at every depth, so "img/a.png" is the same key on any platform and can
            // serve as a zip entry name.
            String name = rel + k.getName();
            if (k.isDirectory()) files(k, name + "/", out);
            else if (Files.isRegularFile(k.toPath(), LinkOption.NOFOLLOW_LINKS)) out.put(name, k);
        }
    }

    /** Writes the pack into dir as a zip, then reads the zip back against the pack file by file. */
    static File export(File pack, File dir) throws IOException {
        Pack p = Pack.read(pack);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // A titleId of ABC gives ABC-pack.zip, written first as ABC-pack.zip.part.
        File zip = new File(dir, p.titleId + "-pack.zip"), part = new File(dir, zip.getName() + ".part");
        Map<String, File> files = files(pack);
        byte[] buf = new byte[1 << 16];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
            for (Map.Entry<String, File> f : files.entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                try (InputStream in = new FileInputStream(f.getValue())) {
                    copy(in, out, buf);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            // On a failed write the partial zip is removed so no truncated .part file remains.
            part.delete();
            throw e;
        }
        // Each source file and its zip entry are hashed and the hex digests compared, so an entry
        // that is missing or altered fails the export.
        try (ZipFile z = new ZipFile(part)) {
            for (Map.Entry<String, File> f : files.entrySet()) {
                ZipEntry e = z.getEntry(f.getKey());
                if (e == null) throw new IOException(f.getKey() + " is missing from the zip");
                String want, have;
                try (InputStream in = new FileInputStream(f.getValue())) { want = sha(in, buf); }
                try (InputStream in = z.getInputStream(e)) { have = sha(in, buf); }
                if (!want.equals(have)) throw new IOException(f.getKey() + " differs in the zip");
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        // The move happens only after the check, so an earlier zip of the same name stays until a
        // verified one replaces it.
        Files.move(part.toPath(), zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return zip;
    }

    /** The title id in a pack zip's (or folder's) pack.tsv. */
    static String titleOf(File source) throws IOException {
        byte[] tsv;
        if (source.isDirectory()) {
            File f = new File(source, "pack.tsv");
            if (!f.isFile()) throw new IOException(source.getName() + " holds no pack.tsv: it is not a pack");
            tsv = Files.readAllBytes(f.toPath());
        } else {
            try (ZipFile z = new ZipFile(source)) {
                // top lets a zip with its pack one folder down be read the same as one with
                // pack.tsv at its root.
                ZipEntry e = z.getEntry(top(z) + "pack.tsv");
                if (e == null) throw new IOException(source.getName() + " holds no pack.tsv: it is not a pack");
                try (InputStream in = z.getInputStream(e)) { tsv = in.readAllBytes(); }
            } catch (java.util.zip.ZipException e) {
                throw new IOException(source.getName() + " is not a zip the app can read (" + e.getMessage() + ")");
            }
        }
        // Nine characters are cut for "title_id\t", and trim also drops a trailing \r, so
        // "title_id\tabc01\r" gives "ABC01". The first matching line wins.
        for (String line : new String(tsv, StandardCharsets.UTF_8).split("\n"))
            if (line.startsWith("title_id\t")) return line.substring(9).trim().toUpperCase(Locale.ROOT);
        throw new IOException("the pack's pack.tsv names no title");
    }

    /** The folder all entries sit in when the zip holds its pack one level down, else "". */
    private static String top(ZipFile z) {
        // A root pack.tsv wins over any nested one.
        if (z.getEntry("pack.tsv") != null) return "";
        for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
            String n = en.nextElement().getName();
            int slash = n.indexOf('/');
            // Only the first path segment counts: "MyPack/pack.tsv" gives "MyPack/", while
            // "a/b/pack.tsv" never matches.
            if (slash > 0 && n.equals(n.substring(0, slash + 1) + "pack.tsv")) return n.substring(0, slash + 1);
        }
        return "";
    }

    /** Copies a pack zip or folder to {@code <packs>/<title>.partial} and reads it there. */
    static Pack stage(File source, File packs, String titleId) throws IOException {
        File staged = new File(packs, titleId + PARTIAL);
        // Leftovers from an earlier failed stage are cleared so mkdirs below creates an empty
        // folder.
        Outputs.deleteTree(staged);
        if (!staged.mkdirs()) throw new IOException("cannot create " + staged);
        try {
            if (source.isDirectory()) {
                for (Map.Entry<String, File> f : files(source).entrySet()) {
                    File to = new File(staged, f.getKey());
                    // Parent folders are made per file because the map holds only files, not
                    // folder entries.
                    to.getParentFile().mkdirs();
                    Files.copy(f.getValue().toPath(), to.toPath());
                }
            } else {
                unzip(source, staged);
            }
            Pack p = Pack.read(staged);
            // The comparison ignores case because titleOf upper-cases the title it returns.
            if (!p.titleId.equalsIgnoreCase(titleId))
                throw new IOException("the pack is for " + p.titleId + ", not " + titleId);
            return p;
        } catch (IOException | RuntimeException e) {
            // Any failure, runtime ones included, removes the staging folder and reaches the
            // caller as an IOException.
            Outputs.deleteTree(staged);
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    private static void unzip(File zip, File into) throws IOException {
        byte[] buf = new byte[1 << 16];
        // The trailing separator stops a sibling such as "ABC.partialX" from passing the prefix
        // test.
        String canon = into.getCanonicalPath() + File.separator;
        try (ZipFile z = new ZipFile(zip)) {
            String top = top(z);
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                // Entries outside the top folder, and the top folder's own entry, are ignored.
                if (!e.getName().startsWith(top) || e.getName().equals(top)) continue;
                String rel = e.getName().substring(top.length());
                File to = new File(into, rel);
                // Each entry's canonical path must lie under into, so names holding ".." or a
                // leading "/" are rejected before anything is written.
                if (rel.startsWith("/") || !to.getCanonicalPath().startsWith(canon))
                    throw new IOException(zip.getName() + " names a file outside the pack: " + e.getName());
                if (e.isDirectory()) {
                    to.mkdirs();
                    continue;
                }
                to.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(e); OutputStream out = new FileOutputStream(to)) {
                    copy(in, out, buf);
                }
            }
        } catch (java.util.zip.ZipException e) {
            throw new IOException(zip.getName() + " is not a zip the app can read (" + e.getMessage() + ")");
        }
    }

    /** Puts the staged pack in target's place; the old pack is removed once the new one is in. */
    static void swapIn(File staged, File target) throws IOException {
        File replaced = new File(target.getPath() + REPLACED);
        // A .replaced left from an earlier swap is cleared so the old pack can be renamed onto
        // that name.
        Outputs.deleteTree(replaced);
        if (target.exists() && !target.renameTo(replaced))
            throw new IOException("cannot move the old pack " + target + " aside");
        if (!staged.renameTo(target)) {
            // If the new pack cannot move in, the old one is moved back before the error is
            // raised.
            if (replaced.exists()) replaced.renameTo(target);
            throw new IOException("cannot move the new pack into " + target);
        }
        Outputs.deleteTree(replaced);
    }

    /** Ends a swap that was cut short: the old pack comes back when no new one got in. */
    static void recover(File target) {
        File replaced = new File(target.getPath() + REPLACED);
        if (!replaced.exists()) return;
        // Without pack.tsv the target is treated as never filled, so it is removed and the old
        // pack returns. With pack.tsv the new pack got in and the old copy is dropped.
        if (!new File(target, "pack.tsv").isFile()) {
            Outputs.deleteTree(target);
            replaced.renameTo(target);
        } else {
            Outputs.deleteTree(replaced);
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
        // Stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private static String sha(InputStream in, byte[] buf) throws IOException {
        // The caller's buffer is reused here, so the stream is read in the same 64 KiB chunks as a
        // copy.
        MessageDigest md = Nup.sha256();
        for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        return Nup.hex(md.digest());
    }
}
