package dev.peanuts.mods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Installs converted mods (ports) into mod folders. Each converted mod keeps a
 * receipt and the originals it is built from in its own {@code .port} folder.
 *
 * <p>A change is written down as a journal first: every file that goes away is
 * moved aside, and the files are given their new names last, so an interrupted
 * change can be finished later.
 */
public final class PortInstall {

    static final String SRC = "src";

    static final String DIR = ".port", RECEIPT = "port.tsv";
    static final String NEXT = "next", HOLD = "hold", JOURNAL = "journal.tsv", JOURNAL2 = "journal2.tsv";
    static final String HEAD = "# port\tformat 1";

    private PortInstall() {
    }

    private static File dir(File mod) {
        return new File(mod, DIR);
    }

    /** the receipt of the port installed in a mod, or null if plain files are there */
    public static Receipt receipt(File mod) {
        File f = new File(dir(mod), RECEIPT);
        if (!f.isFile()) {
            return null;
        }
        try {
            return Receipt.parse(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /** the record it carries, if it carries one for this game and has no work unmade */
    static Receipt carried(File mod, String titleId) {
        Receipt r = receipt(mod);
        // Title ids are compared without regard to case. A mod with an unfinished change carries
        // nothing.
        return r != null && r.titleId.equalsIgnoreCase(titleId) && !pending(mod) ? r : null;
    }

    /** Copies a record and the originals it is built on from one mod to another. */
    static void carry(File from, File to) throws IOException {
        File old = dir(from), now = dir(to);
        for (Map.Entry<String, File> e : ModPort.files(new File(old, SRC)).entrySet()) {
            File dst = new File(new File(now, SRC), e.getKey());
            java.nio.file.Files.createDirectories(dst.getParentFile().toPath());
            java.nio.file.Files.copy(e.getValue().toPath(), dst.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        java.nio.file.Files.createDirectories(now.toPath());
        // The receipt is copied after the held originals, so a receipt never lists originals that
        // are not yet there.
        write(new File(now, RECEIPT), new String(
                java.nio.file.Files.readAllBytes(new File(old, RECEIPT).toPath()), StandardCharsets.UTF_8));
    }

    /** Whether a folder name is the mod's name, its sanitized form, or a numbered copy of it (" (1)"). */
    public static boolean named(String name, String modName) {
        String s = ModStore.sanitizeName(modName);
        // The sanitized name is quoted, so characters in it that mean something in a regex are
        // matched literally. Numbered copies count only for the sanitized form.
        return name.equals(modName) || name.equals(s)
                || name.matches(java.util.regex.Pattern.quote(s) + " \\(\\d+\\)");
    }

    /** Whether a mod is the same mod as the one being added - by its record if it has one,
     * otherwise by its name or the given test. */
    public static boolean same(ModStore.Mod mod, String port, String modName, java.util.function.Predicate<File> armored) {
        Receipt r = receipt(mod.dir);
        if (r != null) {
            return r.port.equals(port);
        }
        // Reads as (no code and named like the mod) or the given test.
        return !mod.hasCode() && named(mod.name, modName) || armored.test(mod.dir);
    }

    /** the result of {@link #merge}: the folder of the kept mod and those that went into it */
    public static final class Merged {
        /** the folder that carries the merged mod */
        public String keep;
        /** the names of the mods that went into it */
        public final List<String> gone = new ArrayList<>();
    }

    /**
     * Gathers the installed mods that are the same mod under another name into one.
     * The kept one is the mod in folder {@code top} if it carries a receipt, otherwise
     * the one whose receipt was written last; without any receipt nothing is merged.
     *
     * @return the given result, filled with the folder of the kept mod and the names of
     *         those that went into it
     */
    public static Merged merge(File store, String bit, String port, String name,
                               java.util.function.Predicate<File> armored, String top,
                               Merged result) throws IOException {
        List<ModStore.Mod> same = new ArrayList<>();
        ModStore.Mod carrier = null;
        long newest = Long.MIN_VALUE;
        for (ModStore.Mod c : ModStore.list(store, bit)) {
            if (pending(c.dir) || !same(c, port, name, armored)) {
                continue;
            }
            same.add(c);
            // The folder named top always wins with the largest value. Otherwise the receipt's
            // time decides, which is 0 when no receipt file exists.
            long used = c.dir.getName().equals(top) ? Long.MAX_VALUE
                    : new File(dir(c.dir), RECEIPT).lastModified();
            // The comparison is strictly greater, so on equal times the first mod listed is kept.
            if (receipt(c.dir) != null && used > newest) {
                carrier = c;
                newest = used;
            }
        }
        if (carrier != null) {
            result.keep = carrier.dir.getName();
            same.remove(carrier);
            // takePlace returns the folder name that now holds the kept mod, and the next round
            // works on that name.
            for (int i = same.size() - 1; i >= 0; i--) {
                result.keep = ModStore.takePlace(store, bit, result.keep, same.get(i).dir.getName(), name, null);
                result.gone.add(same.get(i).name);
            }
        }
        return result;
    }

    /** Whether an original is data the record keeps a copy of. */
    private static boolean keeps(String path) {
        return ModPort.data(path);
    }

    /** Writes the receipt a new version is built from. */
    static void installed(File mod, String title, ModPort conversion, File files,
                          Map<String, String> now, Set<String> macro) throws IOException {
        Receipt r = new Receipt();
        r.titleId = title;
        r.port = conversion.id();
        r.version = conversion.version;
        r.sha256 = conversion.sha256;
        Map<String, File> originals = ModPort.files(files);
        r.has.addAll(originals.keySet());
        /* files the port wrote are listed as made, not as files of the mod */
        r.made.addAll(macro);
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!macro.contains(e.getKey())) {
                r.files.put(e.getKey(), e.getValue());
            }
        }
        // Originals that already stand as a file of the mod are not copied again among the held
        // copies.
        Set<String> held = new HashSet<>(r.files.values());
        for (Map.Entry<String, File> e : originals.entrySet()) {
            if (!held.contains(e.getKey()) && keeps(e.getKey())) {
                File dst = new File(new File(dir(mod), SRC), e.getKey());
                java.nio.file.Files.createDirectories(dst.getParentFile().toPath());
                java.nio.file.Files.copy(e.getValue().toPath(), dst.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        java.nio.file.Files.createDirectories(dir(mod).toPath());
        write(new File(dir(mod), RECEIPT), r.text());
    }

    private static void put(File out, byte[] bytes) throws IOException {
        java.nio.file.Files.createDirectories(out.getParentFile().toPath());
        java.nio.file.Files.write(out.toPath(), bytes);
    }

    /**
     * Brings a converted mod to the given version of its conversion; a mod without a
     * receipt of that conversion must be added once more.
     *
     * @see #convert
     */
    public static void update(File mod, ModPort conversion, ModPort.GameFiles game,
                              java.util.function.BooleanSupplier running) throws IOException {
        // An interrupted change is completed before the receipt is read, so the check below sees
        // the current version.
        if (pending(mod)) {
            finish(mod);
        }
        Receipt r = receipt(mod);
        if (r == null || !r.port.equals(conversion.id())) {
            throw new IOException("This mod was added before its conversion could be updated. Add it once more.");
        }
        change(mod, r, new ArrayList<>(), conversion, game, running);
    }

    /**
     * Converts a mod into a port - its data files are kept as originals, its other
     * game files are set aside and dropped.
     *
     * @param game the game's own files the conversion reads
     * @param running returns whether the game is on
     */
    public static void convert(File mod, String title, ModPort conversion, ModPort.GameFiles game,
                               java.util.function.BooleanSupplier running) throws IOException {
        if (pending(mod)) {
            finish(mod);
        }
        if (receipt(mod) != null) {
            throw new IOException("This mod is converted already.");
        }
        Receipt r = new Receipt();
        r.titleId = title;
        r.port = conversion.id();
        List<String> macro = new ArrayList<>();
        for (String p : ModPort.files(mod).keySet()) {
            // Only files under these three folders are counted as the mod's originals. Of those,
            // data stays in place and the rest are set aside.
            if (p.startsWith("romfs/") || p.startsWith("exefs/") || p.startsWith("exefs_patches/")) {
                r.has.add(p);
                if (keeps(p)) {
                    r.files.put(p, p);
                } else {
                    macro.add(p);
                }
            }
        }
        change(mod, r, macro, conversion, game, running);
    }

    /** @param macro files of the mod that are set aside and dropped */
    private static void change(File mod, Receipt r, List<String> macro, ModPort conversion,
                               ModPort.GameFiles game, java.util.function.BooleanSupplier running) throws IOException {
        if (game == null) {
            throw new IOException("Build the game first. The conversion needs the game's own files.");
        }
        java.nio.file.Files.createDirectories(dir(mod).toPath());
        try {
            prepare(mod, r, macro, conversion, game, running);
        } finally {
            // Once a journal exists, the next and hold folders are what finish moves from, so they
            // must not be deleted.
            if (!pending(mod)) {
                clean(dir(mod));
            }
        }
        finish(mod);
    }

    static void prepare(File mod, Receipt r, List<String> macro, ModPort conversion,
                        ModPort.GameFiles game, java.util.function.BooleanSupplier running) throws IOException {
        // The version is checked against the originals the mod had when it was first converted.
        if (!conversion.matches(r.has)) {
            throw new IOException("This version is for another release of the mod.");
        }
        File dir = dir(mod), next = new File(dir, NEXT), src = new File(dir, SRC);
        // Drops leftovers of an earlier attempt that never wrote a journal.
        clean(dir);
        /* every original the version is built from: the mod's files first, then the held copies */
        Map<String, List<String>> uses = new HashMap<>();
        Map<String, File> sources = new TreeMap<>();
        for (Map.Entry<String, String> e : r.files.entrySet()) {
            // A missing mod file stops the change before anything is moved.
            if (new File(mod, e.getKey()).isFile()) {
                uses.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                // A file in the mod wins over a held copy of the same original. When several mod
                // files share one original, the first listed is used.
                sources.putIfAbsent(e.getValue(), new File(mod, e.getKey()));
                continue;
            }
            throw new IOException("A file of the mod is missing (" + e.getKey() + "). Add it once more.");
        }
        for (Map.Entry<String, File> e : ModPort.files(src).entrySet()) {
            sources.putIfAbsent(e.getKey(), e.getValue());
        }
        /* files the conversion writes itself go to the next folder */
        Set<String> made = new LinkedHashSet<>(conversion.gamefiles(game, next, conversion.plan(sources.keySet()).keySet()));
        for (Map.Entry<String, byte[]> e : conversion.edits(sources, game).entrySet()) {
            put(new File(next, e.getKey()), e.getValue());
            made.add(e.getKey());
        }
        Map<String, String> now = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : conversion.plan(sources.keySet()).entrySet()) {
            // A path the conversion writes itself takes precedence over the plan's copy of an
            // original.
            if (!made.contains(e.getKey())) {
                now.put(e.getKey(), e.getValue());
            }
        }
        if (now.isEmpty() && made.isEmpty()) {
            throw new IOException("This version would leave nothing of the mod.");
        }
        List<String[]> stash = new ArrayList<>(), apply = new ArrayList<>();
        Map<String, List<String>> gone = new HashMap<>();
        Set<String> stays = new HashSet<>();
        for (Map.Entry<String, String> e : r.files.entrySet()) {
            if (e.getValue().equals(now.get(e.getKey()))) {
                stays.add(e.getKey()); // built the same again: already where it belongs
                continue;
            }
            gone.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }
        int[] n = {0};
        // Originals of files that stay are already placed, so their held copies are not taken for
        // other outputs.
        Set<String> claimed = new HashSet<>(); // originals already given a place
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (stays.contains(e.getKey())) {
                claimed.add(e.getValue());
            }
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            String out = e.getKey(), base = e.getValue();
            if (stays.contains(out)) {
                continue;
            }
            List<String> free = gone.get(base);
            File held = new File(src, base);
            if (free != null && !free.isEmpty()) {
                // A mod file built from the same original is moved into the new place instead of
                // copied.
                hold(stash, apply, free.remove(free.size() - 1), out, n);
            } else if (held.isFile() && claimed.add(base)) {
                hold(stash, apply, DIR + "/" + SRC + "/" + base, out, n);
            } else {
                // Copies are made now, before the journal runs, so every source is still in place.
                File to = new File(next, out);
                java.nio.file.Files.createDirectories(to.getParentFile().toPath());
                java.nio.file.Files.copy(sources.get(base).toPath(), to.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            claimed.add(base);
        }
        for (Map.Entry<String, List<String>> e : gone.entrySet()) {
            // Only the first file of an unused original that nothing claimed is kept as a held
            // copy, and only if it is data. Later files of the same original are dropped.
            for (String from : e.getValue()) {
                /* an unused original is kept among the held copies if it is data, otherwise dropped */
                hold(stash, apply, from, claimed.add(e.getKey()) && keeps(e.getKey())
                        ? DIR + "/" + SRC + "/" + e.getKey() : null, n);
            }
        }
        // Files the previous version wrote that this version neither writes nor plans.
        for (String m : r.made) {
            if (!made.contains(m) && !now.containsKey(m)) {
                hold(stash, apply, m, null, n);
            }
        }
        for (String p : macro) {
            hold(stash, apply, p, null, n);
        }
        /* when the version needs originals the mod did not have, the mod's shaders are dropped */
        if (!r.files.values().containsAll(now.values())) {
            for (String name : ModPort.files(new File(mod, "shaders")).keySet()) {
                hold(stash, apply, "shaders/" + name, null, n);
            }
        }
        // Files from the next folder are applied after every held move, so they land on paths that
        // have been cleared or overwrite what is there.
        for (String p : ModPort.files(next).keySet()) {
            apply.add(new String[]{DIR + "/" + NEXT + "/" + p, p});
        }
        Receipt nextReceipt = new Receipt();
        nextReceipt.titleId = r.titleId;
        nextReceipt.port = r.port;
        nextReceipt.version = conversion.version;
        nextReceipt.sha256 = conversion.sha256;
        nextReceipt.before = r.version;
        nextReceipt.files.putAll(now);
        nextReceipt.made.addAll(made);
        nextReceipt.has.addAll(r.has);
        File open = new File(dir, RECEIPT + ".next");
        write(open, nextReceipt.text());
        // The receipt is the last file renamed. Until then the old receipt stays in force, and the
        // mod still reads as the old version.
        apply.add(new String[]{DIR + "/" + RECEIPT + ".next", DIR + "/" + RECEIPT});
        StringBuilder work = new StringBuilder();
        for (String[] s : stash) {
            work.append("1\t").append(s[0]).append('\t').append(s[1]).append('\n');
        }
        for (String[] s : apply) {
            work.append("2\t").append(s[0]).append('\t').append(s[1]).append('\n');
        }
        work.append("end\n");
        /* the journal is written only while the game is off */
        if (running != null && running.getAsBoolean()) {
            throw new IOException("A game was started. Close it and try again.");
        }
        write(new File(dir, JOURNAL), work.toString());
    }

    private static void hold(List<String[]> stash, List<String[]> apply, String from, String to, int[] n) {
        // The shared counter gives each parked file a distinct name within one journal. The array
        // lets this method advance the caller's count.
        String parked = DIR + "/" + HOLD + "/" + (n[0]++);
        stash.add(new String[]{from, parked});
        apply.add(new String[]{parked, to == null ? "" : to});
    }

    /** Whether a mod carries a journal of an unfinished change. */
    public static boolean pending(File mod) {
        return new File(dir(mod), JOURNAL).isFile() || new File(dir(mod), JOURNAL2).isFile();
    }

    /** Carries out a pending change, ignoring any failure; returns whether one was pending. */
    static boolean settle(File mod) {
        if (!pending(mod)) {
            return false;
        }
        try {
            finish(mod);
        } catch (IOException | RuntimeException ignored) {
        }
        return true;
    }

    /** Carries a recorded change out. */
    static synchronized void finish(File mod) throws IOException {
        File dir = dir(mod), nlog = new File(dir, JOURNAL), tlog = new File(dir, JOURNAL2);
        /* serializes sweeps: two of them running at once would finish a work twice */
        try (java.io.RandomAccessFile lock = new java.io.RandomAccessFile(new File(dir, "lock"), "rw")) {
            try {
                // A lock that cannot be taken is not waited for. The sweep then runs with only the
                // method's own synchronization.
                lock.getChannel().lock();
            } catch (IOException | java.nio.channels.OverlappingFileLockException ignored) {
            }
            if (nlog.isFile()) {
                List<String[]> work = read(nlog);
                if (work == null) {
                    java.nio.file.Files.deleteIfExists(nlog.toPath()); // unreadable means nothing was half done
                    return;
                }
                for (String[] s : work) {
                    // A stash move whose parked name already exists was done on an earlier run and
                    // is skipped, so this phase can be rerun after an interruption.
                    if (s[0].equals("1")) {
                        File from = new File(mod, s[1]), to = new File(mod, s[2]);
                        if (to.isFile() || !from.isFile()) {
                            continue;
                        }
                        move(from, to);
                    }
                }
                /* the stash is complete - only now may the sources be given away */
                java.nio.file.Files.move(nlog.toPath(), tlog.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            }
            // A second journal means the whole stash is done. Only the apply lines remain, and
            // they can be rerun from here.
            if (!tlog.isFile()) {
                return;
            }
            List<String[]> work = read(tlog);
            if (work == null) {
                throw new IOException("a port's change cannot be finished: " + tlog);
            }
            for (String[] s : work) {
                if (s[0].equals("2")) {
                    File from = new File(mod, s[1]);
                    // A missing parked or next file was already moved or deleted on an earlier
                    // run.
                    if (!from.isFile()) {
                        continue;
                    }
                    // An empty destination marks a file that is dropped, not placed.
                    if (s[2].isEmpty()) {
                        java.nio.file.Files.deleteIfExists(from.toPath());
                    } else {
                        move(from, new File(mod, s[2]));
                    }
                }
            }
            // The receipt was renamed into place last, so at this point it is the new version's
            // receipt.
            Receipt r = receipt(mod);
            if (r != null) {
                setVersion(mod, r.version);
            }
            java.nio.file.Files.deleteIfExists(tlog.toPath());
            clean(dir);
            // Removes folders the change left empty, deepest first, then the top folder itself if
            // nothing is left in it.
            for (String bit : new String[]{"romfs", "exefs", "exefs_patches"}) {
                empty(new File(mod, bit));
                File[] kept = new File(mod, bit).listFiles();
                if (kept != null && kept.length == 0) {
                    new File(mod, bit).delete();
                }
            }
        }
    }

    private static void move(File from, File to) throws IOException {
        java.nio.file.Files.createDirectories(to.getParentFile().toPath());
        java.nio.file.Files.move(from.toPath(), to.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** The lines of a journal, or null when it does not end with its end mark or has a
     * line that is malformed or leaves the mod's folder. */
    private static List<String[]> read(File f) throws IOException {
        List<String[]> work = new ArrayList<>();
        String all = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (!all.endsWith("end\n")) {
            return null;
        }
        // Strips the four characters of the end mark before splitting.
        for (String line : all.substring(0, all.length() - 4).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // The -1 limit keeps an empty last field, so a drop line still has three fields and
            // passes the check below.
            String[] s = line.split("\t", -1);
            if (s.length != 3 || !s[0].matches("[12]") || !inside(s[1]) || !inside(s[2])) {
                return null;
            }
            work.add(s);
        }
        return work;
    }

    /** Whether a path is relative and never steps up out of the mod's folder. */
    private static boolean inside(String p) {
        if (p.startsWith("/")) {
            return false;
        }
        for (String s : p.split("/", -1)) {
            if (s.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** Stores the port's version as the mod's version and marks the mod as plain files. */
    private static void setVersion(File mod, String version) throws IOException {
        ModStore.Mod m = ModStore.read(mod);
        // The mod is saved only when its version or kind actually changes.
        if (m != null && !(version.equals(m.version) && "files".equals(m.kind))) {
            m.version = version;
            m.kind = "files";
            ModStore.save(m);
        }
    }

    private static void clean(File dir) {
        ModStore.deleteQuietly(new File(dir, NEXT));
        ModStore.deleteQuietly(new File(dir, HOLD));
        ModStore.deleteQuietly(new File(dir, RECEIPT + ".next"));
    }

    private static void empty(File d) {
        File[] kids = d.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.isDirectory()) {
                    empty(k);
                    String[] left = k.list();
                    if (left != null && left.length == 0) {
                        k.delete();
                    }
                }
            }
        }
    }

    private static void write(File f, String text) throws IOException {
        // The text is synced and then renamed over the target in one step, so a reader sees either
        // the whole old file or the whole new one. A failed write can leave the temporary file
        // behind.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** Everything recorded about a port installed in a mod. */
    public static final class Receipt {
        public String titleId = "", port = "", version = "", sha256 = "", before = "";
        /** file of the mod -> the original it is built from */
        final Map<String, String> files = new LinkedHashMap<>();
        /** files the port wrote itself */
        final Set<String> made = new TreeSet<>();
        /** the mod's original files, matched against each version */
        final Set<String> has = new TreeSet<>();

        String text() {
            StringBuilder s = new StringBuilder(HEAD).append("\ntitle_id\t").append(titleId)
                    .append("\nport\t").append(port)
                    .append("\nversion\t").append(version)
                    .append("\nsha256\t").append(sha256)
                    .append("\nbefore\t").append(before).append('\n');
            for (Map.Entry<String, String> e : files.entrySet()) {
                s.append("file\t").append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            }
            for (String p : made) {
                s.append("made\t").append(p).append('\n');
            }
            for (String p : has) {
                s.append("has\t").append(p).append('\n');
            }
            return s.toString();
        }

        static Receipt parse(String text) throws IOException {
            // A receipt missing the header line is rejected as a whole instead of being read
            // partly.
            if (!text.startsWith(HEAD + "\n")) {
                throw new IOException("not a port's record");
            }
            Receipt r = new Receipt();
            // The trailing newline adds no entry, because split drops trailing empty strings. A
            // blank line in the middle has one field and is rejected. The -1 limit lets a key with
            // an empty value, such as before on a first install, parse with two fields.
            for (String line : text.substring(HEAD.length() + 1).split("\n")) {
                String[] s = line.split("\t", -1);
                if (s.length == 3 && s[0].equals("file")) {
                    r.files.put(s[1], s[2]);
                } else if (s.length == 2 && s[0].equals("made")) {
                    r.made.add(s[1]);
                } else if (s.length == 2 && s[0].equals("has")) {
                    r.has.add(s[1]);
                } else if (s.length == 2 && s[0].equals("title_id")) {
                    r.titleId = s[1];
                } else if (s.length == 2 && s[0].equals("port")) {
                    r.port = s[1];
                } else if (s.length == 2 && s[0].equals("version")) {
                    r.version = s[1];
                } else if (s.length == 2 && s[0].equals("sha256")) {
                    r.sha256 = s[1];
                } else if (s.length == 2 && s[0].equals("before")) {
                    r.before = s[1];
                } else {
                    throw new IOException("a port's record has a line it cannot have");
                }
            }
            return r;
        }
    }
}
