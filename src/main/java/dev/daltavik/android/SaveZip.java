package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One save backup of one game as a zip file, and a zip as the unit of
 * import.
 *
 * The zip holds the manifest under its own name and every file of the
 * backup under "backup_name/...", plus an entry for each folder.
 */
final class SaveZip {

    private SaveZip() {}

    /** The app's own save backups, under the app's files dir. */
    static File appBackups(File appFiles, String backupFolder) {
        return new File(appFiles, "save-backups/" + backupFolder);
    }

    /** Whether the export may go to `target`: always, or only inside the app when `inAppOnly`. */
    static boolean export(File target, File appDir, boolean inAppOnly) {
        // When inAppOnly is false every target passes, without looking at the path.
        return !inAppOnly || CopyPlan.inApp(appDir, target.getPath());
    }

    /** Whether the nearest existing folder at or above `file` can be written to. */
    static boolean writable(File file) {
        // Walks up from the absolute path: the first folder that exists decides, so a target whose
        // parents are not made yet still counts.
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (f.exists()) {
                return f.isDirectory() && f.canWrite();
            }
        }
        // Nothing on the path exists, not even the root.
        return false;
    }

    /** The zip's file name; characters outside [0-9A-Za-z._-] in the label become '_'. */
    static String zipName(String titleId, String label) {
        // For example, the label "my save 1" gives "save-<titleId>-my_save_1.zip". The titleId
        // goes in as it is.
        return "save-" + titleId + "-" + label.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /**
     * Write the backup and the manifest beside it as a zip to `out`.
     */
    static void write(File backup, java.io.OutputStream out) throws IOException {
        // The manifest sits beside the backup as "<name>.manifest.tsv". check() and importRoot()
        // look for the same suffix, so all three must change together.
        File manifest = new File(backup.getParentFile(), backup.getName() + ".manifest.tsv");
        if (!manifest.isFile()) {
            throw new IOException("the backup " + backup + " has no manifest");
        }
        // The manifest is the first entry, at the top level and under its own name. check() finds
        // it by that exact name.
        ZipOutputStream zip = new ZipOutputStream(out);
        byte[] buf = new byte[65536];
        put(zip, manifest.getName(), manifest, buf);
        // This entry is the backup's own folder. check() skips it because its name is the bare
        // prefix.
        zip.putNextEntry(new ZipEntry(backup.getName() + "/"));
        zip.closeEntry();
        for (Map.Entry<String, File> f : PackZip.files(backup).entrySet()) {
            put(zip, backup.getName() + "/" + f.getKey(), f.getValue(), buf);
        }
        // Folder entries keep empty folders in the zip. check() compares them as "d", so they must
        // match the manifest's folder rows.
        List<String> dirs = new ArrayList<String>();
        dirs(backup, "", dirs);
        for (String d : dirs) {
            zip.putNextEntry(new ZipEntry(backup.getName() + "/" + d + "/"));
            zip.closeEntry();
        }
        // finish() writes the central directory without closing `out`, which stays the caller's to
        // close.
        zip.finish();
        zip.flush();
    }

    /**
     * Depth first, so each folder comes before its subfolders. A folder that cannot be listed adds
     * nothing.
     */
    private static void dirs(File root, String rel, List<String> out) {
        File[] list = root.listFiles(f -> f.isDirectory());
        if (list == null) {
            return;
        }
        for (File f : list) {
            String path = rel.isEmpty() ? f.getName() : rel + "/" + f.getName();
            out.add(path);
            dirs(f, path, out);
        }
    }

    /**
     * One buffer is shared by all entries of a zip.
     */
    private static void put(ZipOutputStream zip, String name, File file, byte[] buf) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                zip.write(buf, 0, n);
            }
        }
        zip.closeEntry();
    }

    /**
     * Check a zip against the manifest beside the backup and return the
     * first mismatch, or null. Folders compare as "d", files as
     * "f sha256 size".
     */
    static String check(InputStream zip, File backup) throws IOException {
        File manifestFile = new File(backup.getParentFile(), backup.getName() + ".manifest.tsv");
        SaveStore.Manifest truth = SaveStore.readManifest(manifestFile);
        String selfName = backup.getName() + ".manifest.tsv";
        TreeMap<String, String> found = new TreeMap<String, String>();
        boolean selfFound = false;
        String prefix = backup.getName() + "/";
        ZipInputStream in = new ZipInputStream(zip);
        byte[] buf = new byte[65536];
        // Entries that are neither the manifest nor under "<backup>/" are ignored, not counted as
        // extra.
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (n.equals(selfName)) {
                selfFound = true;
            } else if (n.startsWith(prefix) && n.length() != prefix.length()) {
                String rel = n.substring(prefix.length());
                if (e.isDirectory()) {
                    // A folder entry's name ends in '/'. Dropping it turns "a/b/" into the
                    // manifest key "a/b".
                    found.put(rel.substring(0, rel.length() - 1), "d");
                } else {
                    MessageDigest md = Nup.sha256();
                    long size = 0;
                    // Reads to the end of this entry only; the size is the unpacked byte count.
                    for (int c; (c = in.read(buf)) > 0; ) {
                        md.update(buf, 0, c);
                        size += c;
                    }
                    // Must match the manifest's row exactly: "f", lowercase hex, decimal size,
                    // single spaces. If a name repeats in the zip, the later entry wins.
                    found.put(rel, "f " + hex(md.digest()) + " " + size);
                }
            }
        }
        if (!selfFound) {
            return "the manifest is missing";
        }
        // Missing and differing entries are reported before extras. Extras come in the TreeMap's
        // sorted order.
        for (Map.Entry<String, String> e : truth.entries.entrySet()) {
            String got = found.get(e.getKey());
            if (got == null) {
                return e.getKey() + " is missing";
            }
            if (!got.equals(e.getValue())) {
                return e.getKey() + " differs";
            }
        }
        for (String extra : found.keySet()) {
            if (!truth.entries.containsKey(extra)) {
                return extra + " is extra";
            }
        }
        return null;
    }

    /**
     * Two lowercase digits per byte, so a 32-byte SHA-256 gives 64 characters.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return sb.toString();
    }

    // --- import ----------------------------------------------------------------

    /** One import never unpacks to more than this many bytes. */
    static final long MAX_BYTES = 4294967296L;

    /**
     * Counts file entries only. Folder entries are not limited.
     */
    static final int MAX_FILES = 100000;

    /**
     * The entry name without a trailing '/', or an IOException where it is
     * empty, absolute, has a drive letter, a backslash, a NUL, or an empty,
     * "." or ".." part.
     */
    static String safeName(String name) throws IOException {
        String fail = "the zip has an entry outside its folder (" + name
                + "), so nothing of it is imported";
        // These tests run before the trailing '/' is removed, so "/" alone is refused as absolute.
        // "C:x" is refused by the drive-letter pattern.
        if (name.isEmpty() || name.indexOf('\\') >= 0 || name.startsWith("/")
                || name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*")) {
            throw new IOException(fail);
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // The -1 keeps trailing empty parts. "a//" becomes "a/", which splits into "a" and "", and
        // is refused.
        for (String seg : name.split("/", -1)) {
            if (seg.isEmpty() || seg.equals("..") || seg.equals(".")) {
                throw new IOException(fail);
            }
        }
        return name;
    }

    /**
     * Unpack a zip into `dest`: no entry may leave dest or repeat, and the
     * unpacking stops at the bounds. Returns the number of files.
     */
    static int unpack(InputStream zip, File dest) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("cannot make " + dest);
        }
        // The trailing separator stops a sibling such as "dest2" from passing as inside "dest".
        // The canonical path also resolves existing links along the way.
        String root = dest.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(zip);
        byte[] buf = new byte[65536];
        long total = 0;
        int files = 0;
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String name = safeName(e.getName());
            File out = new File(dest, name);
            if (!out.getCanonicalPath().startsWith(root)) {
                throw new IOException("the zip has an entry outside its folder ("
                        + e.getName() + "), so nothing of it is imported");
            }
            // Folder entries count toward neither MAX_FILES nor MAX_BYTES.
            if (e.isDirectory()) {
                if (!out.isDirectory() && !out.mkdirs()) {
                    throw new IOException("cannot make " + out);
                }
                continue;
            }
            files += 1;
            if (files > MAX_FILES) {
                throw new IOException("the zip has more than " + MAX_FILES
                        + " files: it is not a save");
            }
            File parent = out.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot make " + parent);
            }
            // Refuses a name that is already there: a repeated entry, a file already in dest, or a
            // file where a folder entry made a folder.
            if (out.exists()) {
                throw new IOException("the zip has " + name + " twice");
            }
            try (OutputStream os = new FileOutputStream(out)) {
                for (int c; (c = in.read(buf)) > 0; ) {
                    // The bound is checked before writing, on the bytes actually read rather than
                    // a declared size. The chunk that crosses 4 GiB is never written.
                    total += c;
                    if (total > MAX_BYTES) {
                        throw new IOException("the zip unpacks to more than 4 GiB: it is not a save");
                    }
                    os.write(buf, 0, c);
                }
            }
        }
        // A zip holding only folder entries passes if it made something in dest.
        if (files == 0 && list(dest).isEmpty()) {
            throw new IOException("the zip is empty");
        }
        return files;
    }

    /**
     * Sorted by name so importRoot's picks do not depend on listing order. A folder that cannot be
     * listed gives an empty list.
     */
    private static List<File> list(File dir) {
        List<File> out = new ArrayList<File>();
        File[] l = dir.listFiles();
        if (l != null) {
            for (File f : l) {
                out.add(f);
            }
        }
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /**
     * The folder to import from an unpacked zip:
     *
     *  - a single manifest with a folder of its name beside it: that folder
     *  - a single top folder, or a folder with a "_device" one beside it:
     *    that folder, laid out by backupLayout
     *  - else the unpacked folder itself, laid out by backupLayout
     */
    static File importRoot(File app) throws IOException {
        List<File> kids = list(app);
        List<File> manifests = new ArrayList<File>();
        List<File> dirs = new ArrayList<File>();
        for (File k : kids) {
            if (k.isFile() && k.getName().endsWith(".manifest.tsv")) {
                manifests.add(k);
            }
            if (k.isDirectory()) {
                dirs.add(k);
            }
        }
        // "x.manifest.tsv" with a folder "x" beside it means that folder is taken as it is, with
        // no backupLayout.
        if (manifests.size() == 1) {
            String m = manifests.get(0).getName();
            File named = new File(app, m.substring(0, m.length() - ".manifest.tsv".length()));
            if (named.isDirectory()) {
                return named;
            }
        }
        // Only a single folder and nothing else counts; a file beside it breaks the rule.
        if (kids.size() == 1 && dirs.size() == 1) {
            app = dirs.get(0);
        } else if (kids.size() == 2 && dirs.size() == 2 && dirs.get(1).getName().equals(dirs.get(0).getName() + "_device")) {
            app = dirs.get(0);
        }
        return backupLayout(app);
    }

    /**
     * A folder holding only "main" and maybe "device": moves them out to
     * "<name>.save" and its device folder and returns the former; else the
     * folder as it is.
     */
    private static File backupLayout(File set) throws IOException {
        boolean main = false;
        boolean other = false;
        // Anything besides a "main" folder and a "device" folder, including a file called
        // "device", leaves the folder as it is.
        for (File k : list(set)) {
            if (k.isDirectory() && k.getName().equals("main")) {
                main = true;
            } else if (!k.isDirectory() || !k.getName().equals("device")) {
                other = true;
            }
        }
        if (!main || other) {
            return set;
        }
        // For example, the folder "foo" gives "foo.save" beside it.
        File back = new File(set.getParentFile(), set.getName() + ".save");
        File device = SaveStore.device(back);
        // Never moves onto an existing path.
        if (back.exists() || device.exists()) {
            throw new IOException("cannot lay out " + set);
        }
        // "main" moves first. If moving "device" then fails, "main" stays moved.
        if (!new File(set, "main").renameTo(back)) {
            throw new IOException("cannot move " + new File(set, "main"));
        }
        File oldDevice = new File(set, "device");
        if (oldDevice.isDirectory() && !oldDevice.renameTo(device)) {
            throw new IOException("cannot move " + oldDevice);
        }
        return back;
    }
}
