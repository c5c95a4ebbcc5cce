/*
 * Keeps a flat folder of mods, each described by a small mod.json, and turns the enabled ones into
 * the inputs a launch needs. list reads every manifest, sorts by stored order and then folder
 * name, and renumbers in memory. Callers edit Mod fields and write back through save or saveOrder,
 * which compare order with savedOrder so only manifests whose position changed are rewritten.
 * Removal first renames a folder to a dot-name so listings never show a half-deleted mod, and
 * sweepDeleted clears what is left. The planning helpers filter the ordered list, and codeModsHash
 * and variantId fingerprint a code-mod list so callers can tell which variant folder matches it.
 */
package dev.peanuts.mods;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reads, writes and composes mods on disk.
 *
 * <p>A mod is a folder with a {@code mod.json} manifest holding its display name, version,
 * enabled flag, priority order and kind. Folders whose name starts with a dot are skipped when
 * listing.
 *
 * <p>The on-disk layout of one mod:
 *
 * <pre>{@code
 * Name/
 *   mod.json
 *   romfs/            file replacements
 *   exefs/            code files (code mod only)
 *   exefs_patches/    code patches (code mod only)
 *   sdcard/           loose SD-card files
 *   cheats/           cheat codes
 *   aoc/<addonId>/romfs/  add-on content files
 * }</pre>
 */
public final class ModStore {
    /**
     * Starts with a dot, so list skips renamed folders. sweepDeleted finds them by this prefix;
     * remove appends the original folder name, a dash and the current time in milliseconds.
     */
    private static final String DELETING = ".deleting-";
    /** Marker file that flags an unfinished install; such folders are swept. */
    static final String INSTALLING = ".installing";
    /**
     * Above this many code mods, {@link #reachableVariantIds} gives up instead of listing all
     * 2^N - 1 subsets.
     */
    private static final int REACHABLE_MAX = 12;
    /**
     * The only kind hasCode recognises. read turns a missing kind into KIND_FILES, and any other
     * text is treated as not code.
     */
    public static final String KIND_CODE = "code";
    public static final String KIND_FILES = "files";

    /**
     * Holds only static methods; never instantiated.
     */
    private ModStore() {
    }

    /**
     * False both for a missing folder, where list() returns null, and for an empty one. Any entry
     * counts, so a single hidden file makes the folder non-empty.
     */
    private static boolean nonEmpty(File dir) {
        String[] entries = dir.list();
        return entries != null && entries.length > 0;
    }

    // ---- listing / manifest ----

    /** Lists the mods for one game, in priority order (order 0 first). */
    public static List<Mod> list(File modRoot, String titleId) {
        List<Mod> out = new ArrayList<>();
        File[] dirs = gameDir(modRoot, titleId).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                // A mod needs a non-dot directory name and a regular mod.json file. This skips
                // trash folders and hidden folders. Folders whose manifest cannot be read are
                // dropped silently, because read returns null.
                if (d.isDirectory() && !d.getName().startsWith(".") && new File(d, "mod.json").isFile()) {
                    Mod m = read(d);
                    if (m != null) {
                        out.add(m);
                    }
                }
            }
        }
        // Ties on stored order are broken by folder name, so mods that all lack an order (all read
        // as 0) still get a stable position. Example: stored orders A:3, B:0, C:0 sort to B, C, A.
        out.sort(Comparator.comparingInt((Mod m) -> m.order).thenComparing(m -> m.dir.getName()));
        // Renumbering happens only in memory. savedOrder still holds each file's value, which lets
        // saveOrder later rewrite just the manifests that moved. In the example above, A goes from
        // 3 to 2 and is the only one that differs.
        normalizeOrder(out);
        return out;
    }

    /** Reads one mod folder, or null when its {@code mod.json} cannot be read. */
    static Mod read(File dir) {
        Mod m = new Mod(dir);
        try {
            // Only I/O failures reach the catch, including a missing file. Malformed content never
            // throws; readJson just leaves the affected fields null, false or 0.
            readJson(new File(dir, "mod.json"), m);
        } catch (IOException e) {
            return null;
        }
        // An empty or absent display name falls back to the folder name.
        if (m.name == null || m.name.isEmpty()) {
            m.name = dir.getName();
        }
        if (m.kind == null) {
            m.kind = KIND_FILES;
        }
        // Snapshot of the on-disk order. It is compared after normalizeOrder and after caller
        // edits.
        m.savedOrder = m.order;
        return m;
    }

    /** Renumbers priorities to 0..n-1 in list order. */
    private static void normalizeOrder(List<Mod> mods) {
        for (int i = 0; i < mods.size(); i++) {
            mods.get(i).order = i;
        }
    }

    /** Rewrites one mod's manifest. Does not renumber the other mods. */
    public static void save(Mod m) throws IOException {
        // savedOrder is updated only after the write succeeds. If writeJson throws, the mod still
        // looks changed and a later saveOrder retries it.
        writeJson(new File(m.dir, "mod.json"), m);
        m.savedOrder = m.order;
    }

    /** Renumbers the list, then saves the manifests whose order changed since last read or saved. */
    static void saveOrder(List<Mod> mods) throws IOException {
        // Normalising first turns the gaps and duplicates left by edits into 0..n-1. Example:
        // after B is removed from A(saved 0), B, C(saved 2), C becomes 1 and only C's manifest is
        // rewritten.
        normalizeOrder(mods);
        for (Mod m : mods) {
            if (m.order != m.savedOrder) {
                save(m);
            }
        }
    }

    /**
     * Re-prioritises a game's mods to match {@code dirNames} (first name first). Mods the list
     * does not mention keep their relative order and sort after the named ones.
     */
    public static void setOrder(File modRoot, String titleId, List<String> dirNames) throws IOException {
        List<Mod> mods = list(modRoot, titleId);
        // List.sort is stable, so every unnamed mod shares the key dirNames.size() and keeps its
        // listed order behind the named ones. A name repeated in dirNames takes its first index.
        // Example: dirNames [C, A] with mods A, B, C gives C, A, B.
        mods.sort(Comparator.comparingInt(m -> dirNames.contains(m.dir.getName())
                ? dirNames.indexOf(m.dir.getName()) : dirNames.size()));
        saveOrder(mods);
    }

    /**
     * Installs {@code folderName} (already under the game's folder) in the place of
     * {@code replacedName}: the replaced mod's folder is deleted and the newcomer takes its
     * enabled flag and position. The folder is renamed to the sanitized {@code desiredName}
     * when that name is free. Returns the final folder name.
     *
     * @throws IOException when the folder lacks a readable manifest
     */
    public static String takePlace(File modRoot, String titleId, String folderName,
            String replacedName, String desiredName, DeleteProgress progress) throws IOException {
        // Read before remove, because removal deletes this manifest. old is null when replacedName
        // has no readable manifest; then the newcomer keeps its own flag and position.
        Mod old = read(new File(gameDir(modRoot, titleId), replacedName));
        // Does nothing when the replaced folder does not exist.
        remove(modRoot, titleId, replacedName, progress);
        File dir = new File(gameDir(modRoot, titleId), folderName);
        // Computed after the removal, so a desiredName equal to the replaced mod's folder name is
        // free again.
        File target = new File(gameDir(modRoot, titleId), freeName(modRoot, titleId, desiredName));
        // Renames only when the folder is not already so named and freeName returned the exact
        // sanitized name, with no " (2)" suffix. Example: if "My Mod" is taken by another mod,
        // freeName gives "My Mod (2)" and the folder keeps folderName. A failed rename also leaves
        // it as it was.
        if (!sanitizeName(desiredName).equals(folderName)
                && target.getName().equals(sanitizeName(desiredName)) && dir.renameTo(target)) {
            dir = target;                                     // folder name follows the mod's name
        }
        Mod m = read(dir);
        if (m == null) {
            throw new IOException("the mod's folder has no manifest");
        }
        // The display name is overwritten with the final folder name, whatever the manifest said.
        m.name = dir.getName();
        if (old != null) {
            m.enabled = old.enabled;                          // keeps the replaced mod's enabled flag
        }
        // Persists name and enabled flag. The position is still the newcomer's own until setOrder
        // below.
        save(m);
        if (old != null) {
            List<Mod> all = list(modRoot, titleId);
            List<String> order = new ArrayList<>();
            for (Mod other : all) {
                if (!other.dir.getName().equals(dir.getName())) {
                    order.add(other.dir.getName());
                }
            }
            // Inserts the newcomer at the replaced mod's index, clamped to the list size. Example:
            // old.order 5 with only 3 other mods appends it at index 3.
            order.add(Math.min(old.order, order.size()), dir.getName());  // same slot
            // setOrder lists the folder again, so it sees the renamed folder and the removal, then
            // renumbers.
            setOrder(modRoot, titleId, order);
        }
        return dir.getName();
    }

    /** Flips one mod's enabled flag. */
    public static void setEnabled(File modRoot, String titleId, String dirName, boolean enabled) throws IOException {
        // An unknown dirName matches nothing and changes nothing, without any error.
        List<Mod> mods = list(modRoot, titleId);
        for (Mod m : mods) {
            if (m.dir.getName().equals(dirName)) {
                m.enabled = enabled;
                save(m);
                // save just set m.savedOrder, so saveOrder rewrites m again only if its position
                // changes during renumbering.
                saveOrder(mods);                              // compact the priorities too
                break;
            }
        }
    }

    /** Deletes one mod's folder. */
    public static void remove(File modRoot, String titleId, String dirName) throws IOException {
        // Same removal without progress reports.
        remove(modRoot, titleId, dirName, null);
    }

    /**
     * Deletes one mod's folder. {@code progress} is called on the calling thread with
     * (done, total) entries.
     */
    public static void remove(File modRoot, String titleId, String dirName, DeleteProgress progress)
            throws IOException {
        File dir = gameDir(modRoot, titleId);
        File d = new File(dir, dirName);
        // A missing folder is a quiet no-op.
        if (!d.exists()) {
            return;
        }
        // Two steps: first leave the mod list (rename to a dot-name), then delete the tree —
        // the listing skips dot folders, so a crash mid-delete leaves garbage that
        // sweepDeleted collects.
        File trash = new File(dir, DELETING + dirName + "-" + System.currentTimeMillis());
        if (d.renameTo(trash)) {
            d = trash;
        } else {
            // With the manifest gone, list no longer shows the folder even if deleting the rest
            // stops partway.
            new File(d, "mod.json").delete();      // cannot step aside: drop the manifest
        }
        if (progress != null) {
            // Counting a large tree takes time, so (0, 0) is reported before countTree runs.
            progress.on(0, 0);                     // report the start before counting and deleting
        }
        // The array is shared by the whole recursion: slot 0 counts deleted entries, slot 1 holds
        // the total from countTree. A failure throws midway and leaves the rest of the trash
        // folder in place.
        deleteTree(d, progress, new long[] {0, countTree(d)});
    }

    /** Collects folders left behind by an interrupted removal or install. */
    public static void sweepDeleted(File modRoot, String titleId) {
        File dir = gameDir(modRoot, titleId);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A folder holding the .installing marker is swept whatever its name, and so are trash
            // folders.
            if (child.isDirectory()
                    && (child.getName().startsWith(DELETING) || new File(child, INSTALLING).isFile())) {
                // Failures are swallowed, so one stuck folder does not stop the rest of the sweep.
                deleteQuietly(child);
            }
        }
    }

    /** Best-effort recursive delete; what it cannot remove is left for a later sweep. */
    public static void deleteQuietly(File file) {
        try {
            deleteTree(file);
        } catch (IOException ignored) {
        }
    }

    /** Total entries (files and directories), including {@code dir} itself. */
    private static long countTree(File dir) {
        // A plain file has null children and counts as 1. Example: a folder with two files gives
        // 3.
        File[] children = dir.listFiles();
        long n = 1;
        if (children != null) {
            for (File child : children) {
                n += countTree(child);
            }
        }
        return n;
    }

    /**
     * Deletes the tree bottom-up, counting deleted entries in {@code counts[0]} and reporting
     * (done, total) every 32 entries.
     */
    private static void deleteTree(File file, DeleteProgress progress, long[] counts) throws IOException {
        // Children go first because a directory can be deleted only once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child, progress, counts);
            }
        }
        // A false delete() on an entry that no longer exists counts as success. Only an entry
        // still present raises the error.
        if (!file.delete() && file.exists()) {
            throw new IOException("could not delete " + file);
        }
        // Reports when the done count is a multiple of 32. Example: total 70 reports at 32 and 64,
        // and nothing is reported at 70.
        if (progress != null && ((++counts[0]) & 31) == 0) {
            progress.on(counts[0], counts[1]);
        }
    }

    /**
     * Variant used by deleteQuietly: no progress, and it tolerates a null or missing root.
     */
    private static void deleteTree(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("could not delete " + file);
        }
    }

    // ---- planning ----

    /** True when any enabled mod is of kind code (see {@link Mod#hasCode}). */
    public static boolean needsBuild(List<Mod> mods) {
        for (Mod m : mods) {
            // Looks only at the kind, not at whether the mod has exefs, patch or nro content;
            // enabledCodeMods also checks those.
            if (m.enabled && m.hasCode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code dir} is a variant this list plays: the variant folder itself, a
     * {@code pack} folder under {@code mod-<codeModsHash>}, or a folder whose {@code .variant}
     * file names the variant id.
     */
    public static boolean playsVariant(String titleId, List<Mod> mods, File dir) {
        // A null dir returns false before any hash is computed. An empty mod list has no variant
        // id, so it returns false too.
        String id = dir == null ? null : variantId(titleId, mods);
        if (id == null) {
            return false;
        }
        if (dir.getName().equals(id)) {
            return true;
        }
        File parent = dir.getParentFile();
        // The hash covers the list exactly as passed, so the same mods in another order or subset
        // name a different mod- folder.
        if (dir.getName().equals("pack") && parent != null
                && parent.getName().equals("mod-" + codeModsHash(mods))) {
            return true;
        }
        try {
            // The file's trimmed UTF-8 text must equal the id exactly. A read failure counts as no
            // match.
            File source = new File(dir, ".variant");
            return source.isFile() && new String(java.nio.file.Files.readAllBytes(
                    source.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim().equals(id);
        } catch (IOException e) {
            return false;
        }
    }

    /** The enabled mods, leaving out code mods unless {@code includesCode}. */
    public static List<Mod> contributing(List<Mod> mods, boolean includesCode) {
        List<Mod> out = new ArrayList<>();
        for (Mod m : mods) {
            // With includesCode false, code mods are dropped even when enabled.
            if (m.enabled && (includesCode || !m.hasCode())) {
                out.add(m);
            }
        }
        return out;
    }

    /** romfs folders of the enabled mods, in priority order. */
    public static List<File> enabledRomfsDirs(List<Mod> mods) {
        List<File> out = new ArrayList<>();
        for (Mod m : mods) {
            if (m.enabled && m.hasRomfs()) {
                out.add(m.romfs());
            }
        }
        return out;
    }

    /** Add-on romfs folders of the enabled mods, grouped by add-on id, in priority order. */
    public static SortedMap<Integer, List<File>> enabledAddOnRomfsDirs(List<Mod> mods) {
        SortedMap<Integer, List<File>> out = new TreeMap<>();
        for (Mod m : mods) {
            if (!m.enabled) {
                continue;
            }
            for (int id : m.addOns()) {
                // computeIfAbsent keeps mods in priority order inside each add-on's list, and the
                // TreeMap orders add-on ids ascending.
                out.computeIfAbsent(id, k -> new ArrayList<>()).add(m.addOnRomfs(id));
            }
        }
        return out;
    }

    /** sdcard folders of the enabled mods, in priority order. */
    public static List<File> enabledSdcardDirs(List<Mod> mods) {
        List<File> out = new ArrayList<>();
        for (Mod m : mods) {
            if (m.enabled && m.hasSdcard()) {
                out.add(m.sdcard());
            }
        }
        return out;
    }

    /** Cheat dirs of the enabled mods, in priority order. */
    public static List<File> enabledCheatsDirs(List<Mod> mods) {
        List<File> out = new ArrayList<>();
        for (Mod m : mods) {
            if (m.enabled && m.hasCheats()) {
                out.add(m.cheats());
            }
        }
        return out;
    }

    /** The enabled code mods that carry any of exefs, exefs patches, or nros. */
    public static List<Mod> enabledCodeMods(List<Mod> mods) {
        List<Mod> out = new ArrayList<>();
        for (Mod m : mods) {
            // The filter uses the same content test as reachableVariantIds, so hashing this result
            // gives one of the ids that method lists.
            if (m.enabled && m.hasCode() && (m.hasExefs() || m.hasExefsPatches() || m.hasNros())) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * Identity of a mod list in its order: the first 6 bytes of SHA-256, as hex, over each
     * mod's folder name, version and position. File contents are not hashed.
     */
    public static String codeModsHash(List<Mod> mods) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < mods.size(); i++) {
            Mod m = mods.get(i);
            // Each mod adds name NUL version NUL index newline; a null version hashes like an
            // empty one. The index means the same mods in another order hash differently. Example:
            // A v1 then B gives "A\0v1\00\nB\0\01\n".
            key.append(m.dir.getName()).append('\0')
                    .append(m.version == null ? "" : m.version).append('\0')
                    .append(i).append('\n');
        }
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(key.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Six bytes give a 12-character lowercase hex string.
            for (int i = 0; i < 6; i++) {
                out.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);                      // SHA-256 is always available
        }
    }

    /**
     * The variant id for this title and mod list: {@code TITLEID-mod-<codeModsHash>}, or null
     * when the list is empty.
     */
    public static String variantId(String titleId, List<Mod> mods) {
        if (mods.isEmpty()) {
            return null;
        }
        // The title id is upper-cased, so its case does not change the id.
        return titleId.toUpperCase(Locale.ROOT) + "-mod-" + codeModsHash(mods);
    }

    /**
     * Every variant id that turning mods on or off could produce: one per non-empty subset of
     * the code mods that carry exefs, exefs patches or nros, or null when there are more than
     * {@link #REACHABLE_MAX} of them.
     */
    public static Set<String> reachableVariantIds(String titleId, List<Mod> mods) {
        List<Mod> code = new ArrayList<>();
        for (Mod m : mods) {
            // Ignores the enabled flag, because every on/off combination is enumerated.
            if (m.hasCode() && (m.hasExefs() || m.hasExefsPatches() || m.hasNros())) {
                code.add(m);
            }
        }
        // At 12 code mods the loop already produces 4095 subsets, and each one is hashed.
        if (code.size() > REACHABLE_MAX) {
            return null;
        }
        Set<String> ids = new HashSet<>();
        // Bit i selects code mod i, so each subset keeps priority order, as enabledCodeMods does.
        // Example: mods A, B give bits 1={A}, 2={B}, 3={A,B}, which is three ids.
        for (int bits = 1; bits < 1 << code.size(); bits++) {
            List<Mod> subset = new ArrayList<>();
            for (int i = 0; i < code.size(); i++) {
                if ((bits >> i & 1) != 0) {
                    subset.add(code.get(i));
                }
            }
            ids.add(variantId(titleId, subset));
        }
        return ids;
    }

    // ---- naming ----

    /** A folder name free inside the game's mod folder (base, then "base (2)"…). */
    public static String freeName(File modRoot, String titleId, String base) {
        String name = sanitizeName(base);
        File dir = gameDir(modRoot, titleId);
        String candidate = name;
        int n = 2;
        // exists() also counts files and dot folders, so a name is skipped if anything at all has
        // it. Example: with "Foo" and "Foo (2)" taken, the result is "Foo (3)".
        while (new File(dir, candidate).exists()) {
            candidate = name + " (" + n + ")";
            n++;
        }
        return candidate;
    }

    /** Replaces characters not allowed in file names, trims dots at both ends; empty becomes "Mod". */
    static String sanitizeName(String name) {
        String n = name == null ? "" : name.trim();
        // Each run of forbidden characters becomes one space, then the ends are trimmed. Example:
        // "a:/b" gives "a b".
        n = n.replaceAll("[\\\\/:*?\"<>|]+", " ").trim();
        // Trailing and leading dots are stripped, trimming again each time. Example: " ..x. "
        // gives "x".
        while (n.endsWith(".")) {
            n = n.substring(0, n.length() - 1).trim();
        }
        while (n.startsWith(".")) {
            n = n.substring(1).trim();                        // no hidden (dot) mod folders
        }
        return n.isEmpty() ? "Mod" : n;
    }

    // ---- manifest io ----

    private static void readJson(File json, Mod m) throws IOException {
        String text = new String(java.nio.file.Files.readAllBytes(json.toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
        m.name = jsonString(text, "name");
        m.version = jsonString(text, "version");
        // Only the exact raw text true enables a mod. A missing key, "true" written in quotes, or
        // any other value reads as disabled.
        m.enabled = "true".equals(jsonRaw(text, "enabled"));
        String order = jsonRaw(text, "order");
        try {
            // A missing or non-numeric order reads as 0; list then breaks ties by folder name.
            m.order = order == null ? 0 : Integer.parseInt(order.trim());
        } catch (NumberFormatException e) {
            m.order = 0;
        }
        m.kind = jsonString(text, "kind");
    }

    private static void writeJson(File json, Mod m) throws IOException {
        File parent = json.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Keys are written in a fixed order. A null version is written as "" and a null kind as
        // files, so the result always reads back with every field present.
        StringBuilder sb = new StringBuilder("{\n  \"name\": ").append(jsonQuote(m.name)).append(",\n");
        sb.append("  \"version\": ").append(jsonQuote(m.version == null ? "" : m.version)).append(",\n");
        sb.append("  \"enabled\": ").append(m.enabled ? "true" : "false").append(",\n");
        sb.append("  \"order\": ").append(m.order).append(",\n");
        sb.append("  \"kind\": ").append(jsonQuote(m.kind == null ? KIND_FILES : m.kind)).append("\n}\n");
        // Write-then-rename: a crash mid-write must not leave a truncated manifest.
        File tmp = new File(json.getPath() + ".tmp");
        // The temporary file sits next to the manifest. REPLACE_EXISTING is needed because the
        // move usually lands on an existing mod.json.
        java.nio.file.Files.write(tmp.toPath(), sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.nio.file.Files.move(tmp.toPath(), json.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** String value of "key" in a shallow single-level JSON object (first occurrence). */
    private static String jsonString(String text, String key) {
        // Takes the first place the quoted key appears anywhere in the text.
        String raw = jsonRaw(text, key);
        // Numbers, booleans and missing keys all give null here.
        if (raw == null || raw.isEmpty() || raw.charAt(0) != '"') {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') {
                break;
            }
            // A backslash keeps the next character literally, except that \n becomes a newline.
            // This undoes jsonQuote's escaping of quote, backslash and newline.
            if (c == '\\' && i + 1 < raw.length()) {
                char next = raw.charAt(++i);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Raw value text (quotes included, for strings) after "key":. */
    private static String jsonRaw(String text, String key) {
        String needle = "\"" + key + "\"";
        int k = text.indexOf(needle);
        if (k < 0) {
            return null;
        }
        // The value starts after the first colon that follows the key.
        int colon = text.indexOf(':', k + needle.length());
        if (colon < 0) {
            return null;
        }
        int v = colon + 1;
        while (v < text.length() && Character.isWhitespace(text.charAt(v))) {
            v++;
        }
        // For a string, the scan skips each escaped character and stops at the closing quote. The
        // result keeps both quotes, or runs to the end of the text if the string is never closed.
        if (v < text.length() && text.charAt(v) == '"') {
            int end = v + 1;
            while (end < text.length() && text.charAt(end) != '"') {
                if (text.charAt(end) == '\\') {
                    end++;
                }
                end++;
            }
            return text.substring(v, Math.min(end + 1, text.length()));
        }
        // Other values end at a comma, closing brace or newline and are trimmed. Example: "order":
        // 3, gives "3".
        int end = v;
        while (end < text.length() && text.charAt(end) != ',' && text.charAt(end) != '}'
                && text.charAt(end) != '\n') {
            end++;
        }
        return text.substring(v, end).trim();
    }

    /**
     * Escapes only quote, backslash and newline, which is exactly what jsonString decodes. A null
     * value is written as an empty string.
     */
    private static String jsonQuote(String s) {
        if (s == null) {
            s = "";
        }
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\');
            }
            if (c == '\n') {
                out.append("\\n");
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** The folder holding a game's mods; mods are kept directly in the mod root. */
    public static File gameDir(File modRoot, String titleId) {
        // titleId is not used: every game shares the one mod root.
        return modRoot;
    }

    // ---- model ----

    /** One mod on disk: the in-memory editing state plus the folder accessors. */
    public static final class Mod {
        public final File dir;               // the mod folder
        public String name;                  // manifest display name
        public String version;               // manifest free-form version label
        public boolean enabled;
        public int order;                    // position in the priority order (0 first)
        public String kind;                  // KIND_CODE or KIND_FILES

        /**
         * The order last read from or written to mod.json. saveOrder compares it with order to
         * decide which manifests to rewrite.
         */
        int savedOrder;

        /**
         * Package-private; read is where mods are built from disk.
         */
        Mod(File dir) {
            this.dir = dir;
        }

        /**
         * These accessors only build paths and never check that the folders exist; the has*
         * methods do that through nonEmpty.
         */
        public File romfs() { return new File(dir, "romfs"); }
        public File exefs() { return new File(dir, "exefs"); }
        public File exefsPatches() { return new File(dir, "exefs_patches"); }
        public File cheats() { return new File(dir, "cheats"); }
        public boolean hasRomfs() { return nonEmpty(romfs()); }
        public boolean hasCheats() { return nonEmpty(cheats()); }
        public boolean hasCode() { return KIND_CODE.equals(kind); }
        /** Non-empty exefs folder. */
        public boolean hasExefs() { return nonEmpty(exefs()); }
        /** Non-empty exefs_patches folder. */
        public boolean hasExefsPatches() { return nonEmpty(exefsPatches()); }

        /** aoc/&lt;id&gt;/romfs: content files of one add-on. */
        public File addOnRomfs(int addOnId) {
            return new File(new File(new File(dir, "aoc"), Integer.toString(addOnId)), "romfs");
        }

        /** Add-on ids with a non-empty romfs in this mod, in ascending order. */
        public List<Integer> addOns() {
            // Accepts folder names 1 to 9999 with no leading zero, whose romfs is non-empty.
            // Example: "12" counts, while "012", "0" and "12345" do not.
            List<Integer> ids = new ArrayList<>();
            String[] entries = new File(dir, "aoc").list();
            if (entries != null) {
                for (String e : entries) {
                    if (e.matches("[1-9][0-9]{0,3}") && nonEmpty(addOnRomfs(Integer.parseInt(e)))) {
                        ids.add(Integer.parseInt(e));
                    }
                }
            }
            // Natural Integer order, so "100" sorts after "20".
            ids.sort(null);
            return ids;
        }
        /** Loose SD-card files. */
        public File sdcard() { return new File(dir, "sdcard"); }
        public boolean hasSdcard() { return nonEmpty(sdcard()); }

        /**
         * Whether the sdcard folder holds the game's own layout: a {@code contents} folder with
         * a 16-hex-digit subfolder, searched a few levels down.
         */
        public boolean misplaced() {
            // Depth 3 lets contents sit at sdcard/contents or up to three folders deeper, such as
            // sdcard/a/b/c/contents.
            return gameFolderIn(sdcard(), 3);
        }

        private static boolean gameFolderIn(File dir, int depth) {
            // Only subfolders are looked at, and an unreadable folder counts as no match.
            File[] entries = dir.listFiles(File::isDirectory);
            if (entries == null) {
                return false;
            }
            for (File e : entries) {
                // The name contents matches in any case, and it needs at least one subfolder named
                // with exactly 16 hex digits.
                if (e.getName().equalsIgnoreCase("contents")) {
                    File[] ids = e.listFiles(f -> f.isDirectory()
                            && f.getName().matches("[0-9A-Fa-f]{16}"));
                    if (ids != null && ids.length > 0) {
                        return true;
                    }
                }
                if (depth > 0 && gameFolderIn(e, depth - 1)) {
                    return true;
                }
            }
            return false;
        }

        /** .nro files of this mod: under sdcard (except switch/) and romfs/skyline/plugins. */
        public List<File> nros() {
            List<File> out = new ArrayList<>();
            File[] top = sdcard().listFiles();
            if (top != null) {
                // Sorting makes the result the same on every call, whatever order the filesystem
                // lists entries in.
                java.util.Arrays.sort(top);                  // deterministic order
                for (File fs : top) {
                    if (fs.isDirectory()) {
                        // the switch/ folder is skipped
                        if (!fs.getName().equalsIgnoreCase("switch")) {
                            // Only a top-level switch folder is skipped, matched in any case.
                            // switch folders deeper down are searched, and .nro files lying
                            // directly in sdcard are included.
                            addNros(fs, out);
                        }
                    } else if (fs.getName().toLowerCase(Locale.ROOT).endsWith(".nro")) {
                        out.add(fs);
                    }
                }
            }
            // Searched recursively as well; a missing plugins folder adds nothing.
            addNros(new File(new File(romfs(), "skyline"), "plugins"), out);
            return out;
        }

        /**
         * Walks both trees on every call, and enabledCodeMods and reachableVariantIds may call it
         * once per mod.
         */
        public boolean hasNros() { return !nros().isEmpty(); }

        private static void addNros(File dir, List<File> out) {
            File[] fs = dir.listFiles();
            if (fs == null) {
                return;
            }
            // Sorted entries give a depth-first walk in path order.
            java.util.Arrays.sort(fs);
            for (File f : fs) {
                if (f.isDirectory()) {
                    addNros(f, out);
                } else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".nro")) {
                    out.add(f);
                }
            }
        }
    }

    /** Progress callback for a mod removal (see {@link #remove(File, String, String, DeleteProgress)}). */
    public interface DeleteProgress {
        /**
         * done counts deleted entries and total is the number counted before deleting. A call with
         * (0, 0) marks the start.
         */
        void on(long done, long total);
    }
}
