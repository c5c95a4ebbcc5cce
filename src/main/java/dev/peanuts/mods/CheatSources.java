/*
 * Stores cheat sources on disk, each in its own directory under "sources", holding one TXT per
 * sixteen-hex-digit build id, a tab-separated state file and a check folder of results. list
 * re-reads every state file on each call, and the other methods are built on it: add, enabled,
 * remove, migrate and dropDuplicates change sources, while record and prepare check them against
 * the pack's main module under one shared lock. prepare also carries results over to builds a
 * source has no file for. blocks turns the sources into Blocks, merge gives every cheat a unique
 * name and writes the enabled blocks into one text, and exportZip and exportSource write the
 * sources as zips.
 */
package dev.peanuts.mods;

import io.github.pellevo.mistel.mncf.CodeModule;
import io.github.pellevo.mistel.mncf.ConvertException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Cheat sources, each kept in its own directory under "sources": its cheat
 * files per build, its state, and the results of checking it against the
 * game's own code. Only the sources that are on are written into the merged
 * text.
 */
public final class CheatSources {

    /**
     * Values for a source's "from" state; list falls back to FROM_FILE when a state file has none,
     * and migrate files its sources as FROM_EARLIER.
     */
    public static final String FROM_FOLDER = "folder";
    public static final String FROM_ZIP = "zip";
    public static final String FROM_FILE = "file";
    public static final String FROM_MOD = "mod";
    public static final String FROM_EARLIER = "earlier";
    /** The cheats that come with the app. */
    public static final String FROM_APP = "app";

    /** State of the app's own cheats, under the sources folder. */
    public static final String APP_STATE = ".app.tsv";

    /** Block id of the app's own cheats. */
    public static final String APP = ".app";

    /** Folder inside a source that holds its check results. */
    public static final String CHECK = "check";
    /** File inside the check folder listing own-only keys. */
    public static final String OWN_ONLY = "own-only.txt";
    /** A source's state file. */
    public static final String STATE = "source.tsv";

    /** Only one check runs at a time. */
    private static final Object CHECKING = new Object();

    /**
     * Holds no instances; every member is static and works on the directory passed in.
     */
    private CheatSources() {
    }

    /**
     * The directory holding every source plus the app's state file; all source paths are resolved
     * under it.
     */
    static File root(File root) {
        return new File(root, "sources");
    }

    /**
     * Each line is split at its first tab into key and trimmed value, so the trim also drops a
     * trailing "\r". Lines without a tab, or starting with one, are skipped, and a repeated key
     * keeps its last value. A missing or unreadable file gives an empty map, so callers see their
     * defaults. Insertion order is kept so writeState rewrites entries in file order.
     */
    static Map<String, String> readState(File state) {
        Map<String, String> values = new LinkedHashMap<>();
        if (state.isFile()) {
            try {
                for (String line : new String(Files.readAllBytes(state.toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        values.put(line.substring(0, tab), line.substring(tab + 1).trim());
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return values;
    }

    static void writeState(File state, Map<String, String> values) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Tabs and line breaks in a value become spaces so each entry stays on one line and
            // readState splits it back at the first tab.
            text.append(entry.getKey()).append('\t')
                    .append(entry.getValue().replaceAll("[\t\r\n]", " ")).append('\n');
        }
        write(state, text.toString());
    }

    /**
     * Writes to a sibling ".tmp" file and renames it over the target. When the rename fails, for
     * example because the target already exists where renameTo will not replace it, the target is
     * deleted and the rename retried. Only if that also fails is the temporary file removed and an
     * IOException thrown.
     */
    static void write(File target, String text) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(target.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(target)) {
            if (!target.delete() || !tmp.renameTo(target)) {
                tmp.delete();
                throw new IOException("cannot write " + target);
            }
        }
    }

    /**
     * Hidden directories and directories left holding only their check folder are not listed. A
     * missing sources folder gives an empty list. A bad "added" value counts as 0, a missing name
     * falls back to the directory name, and a source counts as on unless its state says "0".
     */
    public static List<Source> list(File root) {
        List<Source> sources = new ArrayList<>();
        File[] dirs = root(root).listFiles(f -> f.isDirectory()
                && !f.getName().startsWith(".") && !leftOver(f));
        if (dirs == null) {
            return sources;
        }
        for (File dir : dirs) {
            Map<String, String> state = readState(new File(dir, STATE));
            long added = 0;
            try {
                added = Long.parseLong(state.getOrDefault("added", "0"));
            } catch (NumberFormatException ignored) {
            }
            sources.add(new Source(dir.getName(),
                    state.getOrDefault("name", dir.getName()),
                    state.getOrDefault("from", FROM_FILE), dir, added,
                    !"0".equals(state.get("enabled"))));
        }
        // Oldest first, then by id.
        sources.sort((a, b) -> {
            if (a.added != b.added) {
                return Long.compare(a.added, b.added);
            }
            // Ids that differ only in case are ordered without regard to case.
            return a.id.compareToIgnoreCase(b.id);
        });
        return sources;
    }

    /** A directory that holds nothing but its check folder. */
    private static boolean leftOver(File dir) {
        // A null listing, from an unreadable directory, does not count as left over, so such a
        // directory is still listed.
        String[] names = dir.list();
        return names != null && names.length == 1 && names[0].equals(CHECK);
    }

    /**
     * Searches a fresh listing, so each call re-reads every state file; the match on id is
     * case-sensitive, and the result is null when nothing matches.
     */
    public static Source find(File root, String id) {
        for (Source source : list(root)) {
            if (source.id.equals(id)) {
                return source;
            }
        }
        return null;
    }

    /** Null when no state has been written for the app's cheats yet. */
    public static Boolean appEnabled(File root) {
        // Three states: null when the file or its "enabled" key is missing, false for "0" and true
        // for any other value.
        String value = readState(new File(root(root), APP_STATE)).get("enabled");
        if (value == null) {
            return null;
        }
        return !"0".equals(value);
    }

    public static boolean appKnown(File root) {
        return appEnabled(root) != null;
    }

    public static void appEnabled(File root, boolean enabled) throws IOException {
        // The existing state is read first so other keys in the app state survive the rewrite.
        Map<String, String> state = readState(new File(root(root), APP_STATE));
        state.put("enabled", enabled ? "1" : "0");
        writeState(new File(root(root), APP_STATE), state);
    }

    /**
     * Names are compared without case. A blank wanted name becomes "Cheats" and is cut to 60
     * characters, then " 2", " 3" and so on are appended until the name is free. For example, with
     * "Cheats" and "cheats 2" taken, a wanted "CHEATS" becomes "CHEATS 3".
     */
    static String uniqueName(List<Source> sources, String wanted) {
        Set<String> taken = new HashSet<>();
        for (Source source : sources) {
            taken.add(source.name.toLowerCase(Locale.ROOT));
        }
        String base;
        if (wanted.trim().isEmpty()) {
            base = "Cheats";
        } else {
            base = wanted.trim();
        }
        if (base.length() > 60) {
            base = base.substring(0, 60).trim();
        }
        String name = base;
        int n = 2;
        while (taken.contains(name.toLowerCase(Locale.ROOT))) {
            name = base + " " + n;
            n++;
        }
        return name;
    }

    /**
     * Any character outside letters, digits, space, dot, underscore and hyphen becomes "_", so
     * "Mario Kart: DX!" gives "Mario Kart_ DX_". Leading dots are stripped because list skips
     * directories whose names start with a dot. The id is then suffixed "-2", "-3" and so on until
     * nothing of that name exists under sources.
     */
    static String idFor(File root, String name) {
        String id = name.replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
        while (id.startsWith(".")) {
            id = id.substring(1);
        }
        if (id.isEmpty()) {
            id = "cheats";
        }
        if (id.length() > 60) {
            id = id.substring(0, 60).trim();
        }
        String free = id;
        int n = 2;
        while (new File(root(root), free).exists()) {
            free = id + "-" + n;
            n++;
        }
        return free;
    }

    /**
     * The text of a cheat file without a leading build line, so two copies
     * of the same cheats compare equal whatever build they are stamped with.
     */
    static String body(String text) {
        // Only the first line is tested, case-insensitively, for "build" followed by at least
        // sixteen hex digits. For example, "build 0123456789ABCDEF\r\n[Inf]\r\n" gives "[Inf]",
        // and a text that is only a build line gives "".
        String normalized = text.replace("\r\n", "\n").trim();
        int eol = normalized.indexOf('\n');
        String first = eol < 0 ? normalized : normalized.substring(0, eol);
        if (first.trim().matches("(?i)build\\s+[0-9a-f]{16,}")) {
            return eol < 0 ? "" : normalized.substring(eol + 1).trim();
        }
        return normalized;
    }

    /** The source that already holds this text for the build, if any. */
    public static Source sameAs(File root, String build, String text) {
        // Bodies are compared, so the build stamp, CRLF line endings and outer whitespace are
        // ignored. The first match in list order, oldest first, wins, and sources that cannot be
        // read are skipped.
        String wanted = body(text);
        for (Source source : list(root)) {
            try {
                String given = source.text(build);
                if (given != null && body(given).equals(wanted)) {
                    return source;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Files an arrival as its own source. {@code texts} maps each build it
     * came with to its content.
     */
    public static Source add(File root, String name, String from,
            Map<String, String> texts, long added) throws IOException {
        // The id is derived from the already-unique name. mkdirs returns false when the directory
        // exists, so an id taken since idFor checked it is reported as an error rather than
        // shared.
        String unique = uniqueName(list(root), name);
        String id = idFor(root, unique);
        File dir = new File(root(root), id);
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try {
            for (Map.Entry<String, String> entry : texts.entrySet()) {
                // Each file is named by its upper-cased build key and stored with LF line endings.
                write(new File(dir, entry.getKey().toUpperCase(Locale.ROOT) + ".txt"),
                        entry.getValue().replace("\r\n", "\n"));
            }
            Map<String, String> state = new LinkedHashMap<>();
            state.put("name", unique);
            state.put("from", from);
            state.put("added", String.valueOf(added));
            state.put("enabled", "1");
            writeState(new File(dir, STATE), state);
        } catch (IOException fail) {
            // A failed write removes the whole directory so no half-made source is listed later.
            deleteTree(dir);
            throw fail;
        }
        // Returns the source as re-read from disk through list.
        return find(root, id);
    }

    public static void enabled(File root, String id, boolean enabled) throws IOException {
        // Throws when the source has no state file, so this never creates a source; other state
        // keys are kept.
        File state = new File(new File(root(root), id), STATE);
        if (!state.isFile()) {
            throw new IOException("no source " + id);
        }
        Map<String, String> values = readState(state);
        values.put("enabled", enabled ? "1" : "0");
        writeState(state, values);
    }

    public static boolean remove(File root, String id) {
        // The id must name a direct, non-hidden child of sources. An empty id would otherwise
        // resolve to the sources folder itself.
        if (id == null || id.isEmpty() || id.startsWith(".")
                || id.contains("/") || id.contains("\\")) {
            return false;
        }
        File dir = new File(root(root), id);
        // Only a directory with a state file is treated as a source.
        if (!new File(dir, STATE).isFile()) {
            return false;
        }
        deleteTree(dir);
        // deleteTree ignores failures, so the result reports whether the directory is actually
        // gone.
        return !dir.exists();
    }

    /**
     * Deletes depth first, since a directory can only be deleted once it is empty; any failed
     * delete is ignored and leaves part of the tree.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    /**
     * Turns each file in the "imported" folder that has a build line into a
     * source of its own, then removes it.
     *
     * @param when the added time of the first source; each next one is one later
     */
    public static List<Source> migrate(File root, long when) throws IOException {
        List<Source> done = new ArrayList<>();
        File[] files = new File(root, "imported").listFiles(
                (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".txt"));
        if (files == null) {
            return done;
        }
        // Files are sorted by name, ignoring case, so added times follow name order.
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        int n = 0;
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
            CheatFile.Parsed parsed = CheatFile.parse(text, -1);
            // Files without a build line are skipped and stay in the imported folder.
            if (parsed.build == null) {
                continue;
            }
            Map<String, String> texts = new LinkedHashMap<>();
            texts.put(parsed.build, text);
            // The name is the file name without its ".txt", whatever its case.
            String name = file.getName().replaceFirst("(?i)\\.txt$", "");
            // n counts only migrated files: with a.txt and c.txt carrying build lines and b.txt
            // not, a gets when and c gets when + 1.
            done.add(add(root, name, FROM_EARLIER, texts, when + n));
            if (!file.delete()) {
                throw new IOException("cannot remove " + file);
            }
            n++;
        }
        // This delete succeeds only on an empty folder, so skipped files keep it in place.
        new File(root, "imported").delete();
        return done;
    }

    /**
     * Removes the fresh sources whose text for the build matches another
     * source's, and returns how many of them are kept.
     */
    public static int dropDuplicates(File root, List<Source> fresh, String build) {
        // Each fresh source is compared with every listed source except itself and fresh sources
        // added later than it, so within a batch the earliest copy survives. For example, with
        // fresh A (added 5) and B (added 6) holding the same body, A skips B and is kept, while B
        // compares with A and is removed. With equal added times, the one processed first is
        // removed, and the other, no longer seeing it, is kept.
        Set<String> just = new HashSet<>();
        for (Source source : fresh) {
            just.add(source.id);
        }
        int kept = 0;
        for (Source source : fresh) {
            boolean dup = false;
            try {
                // A source without a file for the build, or one that cannot be read, stays and
                // counts as kept.
                String mine = source.text(build);
                if (mine != null) {
                    // The listing is re-read for every fresh source, so sources removed earlier in
                    // this loop are no longer compared against.
                    for (Source other : list(root)) {
                        if (other.id.equals(source.id)) {
                            continue;
                        }
                        if (just.contains(other.id) && other.added > source.added) {
                            continue; // later arrivals of the same batch are not compared against
                        }
                        String theirs = other.text(build);
                        if (theirs != null && body(theirs).equals(body(mine))) {
                            dup = true;
                            break;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
            if (dup) {
                remove(root, source.id);
            } else {
                kept++;
            }
        }
        return kept;
    }

    // -- recording -------------------------------------------------------

    /** Whether the source has a file for the build that has not been checked yet. */
    public static boolean toRecord(Source source, String build) {
        // A ".none" result counts as checked, so a failed check is not retried. Result files are
        // named by the upper-cased build.
        if (build == null || !source.files().containsKey(build.toUpperCase(Locale.ROOT))) {
            return false;
        }
        File check = new File(source.dir, CHECK);
        String k = build.toUpperCase(Locale.ROOT);
        return !new File(check, k + ".mncf").isFile()
                && !new File(check, k + ".none").isFile();
    }

    /** The newest check result of another build, when the source has no file for this one. */
    static File moveFrom(Source source, String build) {
        // Only consulted when the source has no file for the build. The strict comparison keeps
        // the first of equally new results in ascending build order. checks lists only ".mncf"
        // files, so ".none" results are never carried over.
        File writtenUnder = null;
        if (build != null && !source.files().containsKey(build.toUpperCase(Locale.ROOT))) {
            for (Map.Entry<String, File> check : source.checks().entrySet()) {
                if (check.getKey().equalsIgnoreCase(build)) {
                    continue;
                }
                if (writtenUnder == null
                        || check.getValue().lastModified() > writtenUnder.lastModified()) {
                    writtenUnder = check.getValue();
                }
            }
        }
        return writtenUnder;
    }

    /** Returns how many check results were written. */
    public static int record(File root, String titleId, String build, File pack) {
        synchronized (CHECKING) {
            // The Main reads the pack lazily, at most once, and only when some source needs a
            // check.
            return record(root, titleId, build, new Main(pack, build));
        }
    }

    /**
     * A successful check writes a ".mncf" result and is counted; a ConvertException writes a
     * ".none" result holding its code, which is not counted. An IO or runtime failure leaves no
     * result, so toRecord picks the source up again on the next call.
     */
    private static int record(File root, String titleId, String build, Main module) {
        String want = build == null ? null : build.toUpperCase(Locale.ROOT);
        int made = 0;
        for (Source source : list(root)) {
            if (!toRecord(source, want)) {
                continue;
            }
            try {
                // Only the first call reads the pack. A null module means no source can be checked
                // for this build, so the loop stops.
                CodeModule mod = module.get();
                if (mod == null) {
                    break; // no module for this build
                }
                File check = new File(source.dir, CHECK);
                try {
                    String result = MncfConvert.check(titleId, want,
                            source.text(want), mod);
                    // The file may have been removed while the check ran.
                    if (!source.files().containsKey(want)) {
                        continue;
                    }
                    write(new File(check, want + ".mncf"), result);
                    made++;
                } catch (ConvertException explains) {
                    write(new File(check, want + ".none"), explains.code() + "\n");
                }
            } catch (IOException ignored) {
            } catch (RuntimeException ignored) {
            }
        }
        return made;
    }

    /**
     * Checks the sources against this build, and carries the check results
     * of sources without a file for it over from another build.
     */
    public static boolean prepare(File root, String titleId, String build, File pack) {
        synchronized (CHECKING) {
            // One Main is shared by the checks and the carry-overs, so the pack is read at most
            // once per call.
            Main module = new Main(pack, build);
            // The private record is called directly because this thread already holds the lock.
            boolean made = record(root, titleId, build, module) > 0;

            MncfBuild.Game game = new MncfBuild.Game(titleId, build, pack);
            for (Source source : list(root)) {
                // Only sources without a file for this build but with a result from another build
                // get a carry-over.
                File file = moveFrom(source, build);
                if (file == null) {
                    continue;
                }
                try {
                    // The result may have been removed since the listing.
                    if (!file.isFile()) {
                        continue;
                    }
                    if (MncfBuild.kept(file, game) != null) {
                        continue; // already carried over to this build
                    }
                    // Without a module for this build nothing can be carried over; later get calls
                    // return the cached null without reading again.
                    if (module.get() != null) {
                        // The non-short-circuit "|" ensures MncfBuild.of runs even when made is
                        // already true.
                        made = MncfBuild.of(file, game, module.get(), module.changed) != null | made;
                    }
                } catch (IOException ignored) {
                } catch (RuntimeException ignored) {
                }
            }
            return made;
        }
    }

    /** Adds or removes a key in the source's own-only list. */
    public static void ownOnly(File root, String id, String key, boolean on)
            throws IOException {
        // Returns without writing when adding a key already present or removing one that is
        // absent.
        Source source = find(root, id);
        if (source == null) {
            throw new IOException("no source " + id);
        }
        Set<String> keys = source.ownOnly();
        if (on ? !keys.add(key) : !keys.remove(key)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String name : keys) {
            // Line breaks in a key become spaces so each key stays one line of the file; keys keep
            // their file order, with new ones at the end.
            text.append(name.replaceAll("[\r\n]", " ")).append('\n');
        }
        write(new File(new File(source.dir, CHECK), OWN_ONLY), text.toString());
    }

    // -- export ----------------------------------------------------------

    /**
     * Writes one TXT per source that has a file for the build, each opening
     * with its build line, and a toggles.json with what is switched on.
     *
     * @return how many cheat files were written
     */
    public static int exportZip(OutputStream out, String titleId, String build,
            File root, boolean preferMncf, Set<String> mncfOn) throws IOException {
        // Every source with a file for the build is written, whether it is on or off. With a null
        // build only toggles.json is written.
        int files = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (build != null) {
                for (Source source : list(root)) {
                    String text = source.text(build);
                    if (text == null) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry("cheats/" + source.id + ".txt"));
                    // withBuild stamps each file with the requested build, replacing any build
                    // line at its top.
                    zip.write(withBuild(text, build).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                    files++;
                }
            }
            StringBuilder toggles = new StringBuilder("{\"title_id\": ")
                    .append(json(titleId)).append(", \"build\": ")
                    .append(json(build == null ? "" : build))
                    .append(", \"cheats\": ").append(preferMncf).append(", \"on\": [");
            // shown only decides where commas go: keys "a" and "b" give ["a", "b"].
            int shown = 0;
            for (String key : mncfOn) {
                toggles.append(shown++ == 0 ? "" : ", ").append(json(key));
            }
            toggles.append("]}\n");
            zip.putNextEntry(new ZipEntry("toggles.json"));
            zip.write(toggles.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return files;
    }

    /**
     * Writes each of a source's files under the title's Atmosphere cheats
     * folder, without a leading build line.
     */
    public static int exportSource(OutputStream out, String titleId, Source source)
            throws IOException {
        // Entries go under "atmosphere/contents/<title>/cheats/<BUILD>.txt", one per cheat file.
        int files = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, File> file : source.files().entrySet()) {
                byte[] original = Files.readAllBytes(file.getValue().toPath());
                String text = new String(original, StandardCharsets.UTF_8);
                String body = body(text);
                zip.putNextEntry(new ZipEntry("atmosphere/contents/" + titleId
                        + "/cheats/" + file.getKey() + ".txt"));
                // When removing the build line changes nothing beyond line endings and outer
                // whitespace, the original bytes are kept; otherwise the body plus a newline is
                // written as UTF-8.
                zip.write(body.equals(text.replace("\r\n", "\n").trim())
                        ? original : (body + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                files++;
            }
        }
        return files;
    }

    /** The text with the given build line first, in place of any build line at its top. */
    static String withBuild(String text, String build) {
        // Leading blank lines are dropped, and so is a build line when it is the first non-empty
        // line; later build lines stay, and trailing newlines collapse to one. For example,
        // "\nbuild 0011223344556677\n[A]\n04\n\n" with build X gives "build X\n[A]\n04\n".
        StringBuilder out = new StringBuilder("build ").append(build).append('\n');
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        boolean prologue = true;
        for (String line : lines) {
            if (prologue && line.trim().isEmpty()) {
                continue;
            }
            // Only a build line that is the first non-empty line is dropped.
            if (!prologue || !line.trim().matches("(?i)build\\s+[0-9a-f]{16,}")) {
                out.append(line).append('\n');
            }
            prologue = false;
        }
        // The split keeps trailing empty strings, so the text ends in several newlines before this
        // collapses them.
        return out.toString().replaceAll("\n+$", "\n");
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    // -- merging -----------------------------------------------------------

    /** The app's cheats and each source's cheats for the build, as blocks to merge. */
    public static List<Block> blocks(File root, String builtIn, boolean appEnabled,
            String build, long added) {
        // The app block comes first when there are built-in cheats, then one block per source in
        // list order. A null build finds no file and no carried-over result, so only the app block
        // is returned. Sources with neither a file nor a result from another build are left out,
        // and a source that cannot be read is skipped.
        List<Block> blocks = new ArrayList<>();
        if (builtIn != null && !builtIn.isEmpty()) {
            blocks.add(new Block(APP, "Comes with the app", appEnabled,
                    CheatFile.parse(builtIn, added)));
        }
        for (Source source : list(root)) {
            try {
                String text = source.text(build);
                if (text != null) {
                    blocks.add(new Block(source.id, source.name, source.enabled,
                            CheatFile.parse(text, added)));
                } else {
                    // No file for this build: use what was carried over from another one.
                    File moved = moveFrom(source, build);
                    if (moved == null) {
                        continue;
                    }
                    // checks only lists names starting with sixteen hex digits, so this is the
                    // build the result was made for.
                    String from = moved.getName().substring(0, 16)
                            .toUpperCase(Locale.ROOT);
                    // Only the build is given, which is all this lookup is passed.
                    MncfBuild.Ready ready = MncfBuild.kept(moved, new MncfBuild.Game(null, build, null));
                    if (ready == null) {
                        // Not carried over yet.
                        blocks.add(new Block(source.id, source.name, source.enabled,
                                new CheatFile.Parsed(), from, true));
                        continue;
                    }
                    String old = source.text(from);
                    Set<String> ownOnly = source.ownOnly();
                    // The source's own text for the earlier build, when it still has one, is
                    // passed along with its own-only keys to fromMncf.
                    CheatFile.Parsed earlier = old == null ? null : CheatFile.parse(old, -1);
                    CheatFile.Parsed made = CheatFile.fromMncf(ready, added, ownOnly, earlier);
                    blocks.add(new Block(source.id, source.name, source.enabled,
                            made, from, false));
                }
            } catch (IOException ignored) {
            }
        }
        return blocks;
    }

    /** A cheat name without brackets, braces or line breaks, at most 127 characters. */
    static String safe(String key) {
        // Brackets, braces, tabs and line breaks become "_" because merge writes each name inside
        // "[...]" or "{...}" on a single line; for example, "[Max] HP" becomes "_Max_ HP".
        String safe = key.replaceAll("[\\[\\]{}\r\n\t]", "_").trim();
        return safe.length() > 127 ? safe.substring(0, 127).trim() : safe;
    }

    /** The key with the suffix kept whole, shortening the key to stay within 127 characters. */
    static String fit(String key, String suffix) {
        // A suffix over 60 characters is cut to 59 and closed with ")". The key is then shortened
        // so the result fits in 127 characters: a 125-character key with " (Mine)" is cut to 120
        // characters, trailing space trimmed, before the suffix is added.
        if (suffix.length() > 60) {
            suffix = suffix.substring(0, 59) + ")";
        }
        String base = key.length() + suffix.length() > 127
                ? key.substring(0, 127 - suffix.length()).trim() : key;
        return base + suffix;
    }

    /** One cheat in the merge, and where it came from. */
    public static final class Row {
        public final Block block;
        public final CheatFile.Cheat cheat;
        /**
         * The name written in the merged text, unique across the whole merge regardless of case.
         */
        public final String key;

        Row(Block block, CheatFile.Cheat cheat, String key) {
            this.block = block;
            this.cheat = cheat;
            this.key = key;
        }
    }

    /** The merged text, and which cheat each row is. */
    public static final class Merged {
        public final String text;
        public final List<Row> rows;
        /**
         * Count only what was written, so masters and cheats of disabled blocks are left out,
         * though their rows are kept.
         */
        public final int cheats;
        public final int masters;
        public final List<Block> blocks;

        Merged(String text, List<Row> rows, int cheats, int masters, List<Block> blocks) {
            this.text = text;
            this.rows = rows;
            this.cheats = cheats;
            this.masters = masters;
            this.blocks = blocks;
        }

        /** The merged key of a block's cheat. */
        public String key(String source, String name) {
            // Linear search for the first row whose block id and the cheat's own key match. The
            // result is null for cheats that were not written, such as ones that only carry a
            // reason.
            for (Row row : rows) {
                if (row.block.id.equals(source) && row.cheat.key.equals(name)) {
                    return row.key;
                }
            }
            return null;
        }

        /** The keys of the switchable cheats of enabled blocks. */
        public List<String> keys() {
            List<String> out = new ArrayList<>();
            for (Row row : rows) {
                // Masters are left out even when switchable; only rows of enabled blocks count.
                if (row.block.enabled && !row.cheat.master && row.cheat.switchable()) {
                    out.add(row.key);
                }
            }
            return out;
        }
    }

    /** The section name for a block and group, or null when there is none. */
    static String section(String module, String group) {
        // For example, module "Mine" and group "Speed" give "Mine: Speed", and a null module with
        // an empty group gives null, so those cheats are written outside any section. The result
        // is passed through safe, and each "--" becomes "-".
        String joined;
        if (module == null || module.isEmpty()) {
            joined = group;
        } else {
            joined = module;
            if (!group.isEmpty()) {
                joined = module + ": " + group;
            }
        }
        return joined == null || joined.isEmpty() ? null
                : safe(joined).replace("--", "-");
    }

    /** Merges the given blocks into one cheat text. */
    public static Merged merge(List<Block> blocks) {
        // With no kept values, each cheat is written with its own lines.
        return merge(blocks, Collections.emptyMap());
    }

    public static Merged merge(List<Block> blocks, Map<String, CheatValues.Kept> kept) {
        // keys holds lower-cased names already taken, so names are unique regardless of case. The
        // identity map gives each cheat object its own name even when two cheats compare equal.
        Set<String> keys = new HashSet<>();
        Map<CheatFile.Cheat, String> naming = new IdentityHashMap<>();
        // Blocks with their own file for the build claim names first, carried-over ones after.
        for (boolean claiming : new boolean[]{false, true}) {
            for (Block block : blocks) {
                // The first pass takes blocks with their own file, the second the carried-over
                // ones. Disabled blocks claim names too, so names do not change when a block is
                // switched on or off.
                if ((block.movedFrom != null) != claiming) {
                    continue;
                }
                List<CheatFile.Cheat> all = new ArrayList<>(block.parsed.masters);
                all.addAll(block.parsed.cheats);
                for (Iterator<CheatFile.Cheat> it = all.iterator(); it.hasNext();) {
                    CheatFile.Cheat cheat = it.next();
                    // Only masters and switchable cheats are written; a cheat with a
                    // reason still takes up its name.
                    boolean use = cheat.master || cheat.switchable();
                    // A cheat that only carries a reason takes its name but gets no entry in
                    // naming, so it gets no row and is not written.
                    if (!use && cheat.reason == null) {
                        continue;
                    }
                    String base = safe(cheat.key);
                    if (base.isEmpty()) {
                        base = "Cheat";
                    }
                    // The first cheat with a name gets it bare, later ones get the block name
                    // appended and then a number. For example, "Inf HP" in blocks "Mine" and
                    // "Yours" gives "Inf HP" and "Inf HP (Yours)", and a second one in "Yours"
                    // gives "Inf HP (Yours 2)".
                    String key = keys.contains(base.toLowerCase(Locale.ROOT))
                            ? fit(base, " (" + safe(block.name) + ")") : base;
                    for (int n = 2; keys.contains(key.toLowerCase(Locale.ROOT)); n++) {
                        key = fit(base, " (" + safe(block.name) + " " + n + ")");
                    }
                    keys.add(key.toLowerCase(Locale.ROOT));
                    if (use) {
                        naming.put(cheat, key);
                    }
                }
            }
        }

        // Rows follow block order, masters before cheats, unlike the naming passes where
        // carried-over blocks came last.
        List<Row> order = new ArrayList<>();
        for (Block block : blocks) {
            List<CheatFile.Cheat> all = new ArrayList<>(block.parsed.masters);
            all.addAll(block.parsed.cheats);
            for (CheatFile.Cheat cheat : all) {
                String key = naming.get(cheat);
                if (key != null) {
                    order.add(new Row(block, cheat, key));
                }
            }
        }

        // When more than one enabled block has cheats, the block name leads each section name so
        // the same group from different sources stays apart.
        int sources = 0;
        for (Block block : blocks) {
            if (block.enabled && block.parsed.any()) sources++;
        }
        StringBuilder text = new StringBuilder();
        int cheats = 0, masters = 0;
        for (Block block : blocks) {
            // Disabled blocks write nothing, though their rows stay in the result.
            if (!block.enabled) {
                continue;
            }
            // Masters first and outside any section, then the cheats grouped into sections.
            String open = null; // the section currently open
            for (boolean groups : new boolean[]{false, true}) {
                for (Row row : order) {
                    if (row.block != block
                            || row.cheat.master != (!groups)) {
                        continue;
                    }
                    String group = groups ? section(sources > 1 ? block.name : null,
                            row.cheat.group) : null;
                    if (groups && !Objects.equals(group, open)) {
                        if (open != null) {
                            text.append("[--SectionEnd:").append(open).append("--]\n");
                        }
                        if (group != null) {
                            text.append("[--SectionStart:").append(group).append("--]\n");
                        }
                        open = group;
                    }
                    text.append(row.cheat.master ? '{' : '[').append(row.key)
                            .append(row.cheat.master ? '}' : ']').append('\n');
                    // Kept values are looked up by the lower-cased merged key. A null result means
                    // the cheat's own lines are written.
                    List<String> lines = CheatValues.apply(row.cheat,
                            kept.get(row.key.toLowerCase(Locale.ROOT)));
                    if (lines == null) {
                        lines = row.cheat.lines;
                    }
                    for (String line : lines) {
                        text.append(line).append('\n');
                    }
                    if (row.cheat.master) {
                        masters++;
                    } else {
                        cheats++;
                    }
                }
            }
            // The block's last section is closed here, so no section spans two blocks.
            if (open != null) {
                text.append("[--SectionEnd:").append(open).append("--]\n");
            }
        }
        return new Merged(text.toString(), order, cheats, masters, blocks);
    }

    /** One source's cheats, and whether it is on. */
    public static final class Block {
        public final String id;
        public final String name;
        public final boolean enabled;
        public final CheatFile.Parsed parsed;
        /** The build the cheats were carried over from, or null. */
        public final String movedFrom;
        /** Whether the carry-over has not been done yet. */
        public final boolean pending;

        /**
         * For a block whose cheats come from its own file for the build, not carried over.
         */
        public Block(String id, String name, boolean enabled, CheatFile.Parsed parsed) {
            this(id, name, enabled, parsed, null, false);
        }

        Block(String id, String name, boolean enabled, CheatFile.Parsed parsed,
                String movedFrom, boolean pending) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.parsed = parsed;
            this.movedFrom = movedFrom;
            this.pending = pending;
        }
    }

    /**
     * Reads the pack's main module once, and keeps it only when it belongs
     * to the build.
     */
    static final class Main {
        private final File pack;
        private final String build;
        /**
         * Whether the pack has been read; once set, get returns the cached module, even when that
         * is null.
         */
        private boolean read;
        private CodeModule main;
        /**
         * The changed runs read along with the module, passed to MncfBuild.of during carry-over.
         */
        private List<CodeModule.Run> changed;

        Main(File pack, String build) {
            this.pack = pack;
            this.build = build;
        }

        CodeModule get() throws IOException {
            if (!read) {
                // Set before reading, so when a read throws, later calls return null without
                // reading again.
                read = true;
                // The key is read again afterwards so a module that changed while
                // being read is not used.
                String built = MncfMain.key(pack);
                CodeModule mod = built == null ? null : MncfMain.of(pack);
                List<CodeModule.Run> runs = mod == null ? null : MncfMain.changed(pack);
                // The module is kept only when it was read, a build was given, the module is for
                // that build and the key did not change during the read.
                if (mod != null && build != null
                        && MncfConvert.sameBuild(mod, build)
                        && built.equals(MncfMain.key(pack))) {
                    main = mod;
                    changed = runs;
                }
            }
            return main;
        }
    }

    /**
     * One source as list found it: the fields are a snapshot of its state file, while files,
     * checks and ownOnly read the disk on every call.
     */
    public static final class Source {
        public final String id;
        public final String name;
        public final String from;
        public final File dir;
        public final long added;
        public final boolean enabled;

        Source(String id, String name, String from, File dir, long added, boolean enabled) {
            this.id = id;
            this.name = name;
            this.from = from;
            this.dir = dir;
            this.added = added;
            this.enabled = enabled;
        }

        /** The source's cheat files, keyed by their sixteen-digit build id. */
        public Map<String, File> files() {
            // Only names of exactly sixteen hex digits plus ".txt", in any case, count. Keys are
            // upper-cased and kept in ascending order.
            Map<String, File> builds = new TreeMap<>();
            File[] files = dir == null ? null
                    : dir.listFiles((d, n) -> n.matches("(?i)[0-9a-f]{16}\\.txt"));
            if (files != null) {
                for (File file : files) {
                    builds.put(file.getName().substring(0, 16).toUpperCase(Locale.ROOT), file);
                }
            }
            return builds;
        }

        public String text(String build) throws IOException {
            // The build is upper-cased to match the keys of files; a null build or a missing file
            // gives null. The text is read as UTF-8 with its line endings unchanged.
            File file = build == null ? null
                    : files().get(build.toUpperCase(Locale.ROOT));
            if (file == null) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }

        /** The source's check results, keyed by build id. */
        public Map<String, File> checks() {
            // Only ".mncf" results are listed, so builds whose check ended in ".none" are absent.
            Map<String, File> checks = new TreeMap<>();
            File[] files = dir == null ? null : new File(dir, CHECK)
                    .listFiles((d, n) -> n.matches("(?i)[0-9a-f]{16}\\.mncf"));
            if (files != null) {
                for (File file : files) {
                    checks.put(file.getName().substring(0, 16)
                            .toUpperCase(Locale.ROOT), file);
                }
            }
            return checks;
        }

        /** The keys listed in the source's own-only file. */
        public Set<String> ownOnly() {
            // One key per line, with empty lines skipped; a read failure gives whatever was read
            // so far. A fresh set is returned each call, so the caller may change it.
            Set<String> keys = new LinkedHashSet<>();
            File file = dir == null ? null : new File(new File(dir, CHECK), OWN_ONLY);
            if (file != null && file.isFile()) {
                try {
                    for (String line : new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8).split("\n")) {
                        if (!line.isEmpty()) {
                            keys.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
            return keys;
        }

        @Override
        public String toString() {
            // A disabled source with id "x" and name "Y" prints as "x(Y, off)".
            return id + "(" + name + (enabled ? "" : ", off") + ")";
        }
    }
}
