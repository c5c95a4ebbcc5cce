package dev.peanuts.mods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a mod folder (or one extracted from a zip) for a chosen game into the
 * app's mod storage. A mod folder can follow any of these layouts:
 *
 * <ul>
 *   <li>a single mod: {@code romfs/}, {@code exefs/}, {@code cheats/} and
 *       {@code exefs_patches/} directly inside the folder, or inside exactly one
 *       of its subfolders;</li>
 *   <li>an Atmosph&egrave;re layout: {@code atmosphere/contents/<title ID>/...} (or
 *       {@code contents/} directly), maybe with
 *       {@code exefs_patches/<build id>/*.ips}. Add-on title folders of the game
 *       are imported as numbered add-ons, and other top-level folders are kept as
 *       SD card files;</li>
 *   <li>a Ryujinx layout: {@code mods/contents/<title ID>/<mod name>/...}, with
 *       add-ons under {@code mods/contents/<add-on id>/<mod name>/romfs/...}.</li>
 * </ul>
 *
 * <p>{@link #root} resolves the mod root of a folder, {@link #nameFromPickedDisplayName}
 * derives a mod name from a picked file name (stripping {@code .zip}), and
 * {@link #extractZip} extracts a zip safely (rejecting entries that escape the
 * destination). {@link #importFrom} detects the layout for a game's title ID, copies
 * the files into a fresh mod folder for the game, and records its kind:
 * {@code "code"} when it ships exefs, exefs patches or an NRO, {@code "files"} otherwise.
 *
 * <p>A mod for another title ID, one whose exefs/main.npdm is marked 32-bit, and
 * one whose patches are for a build the game doesn't have are not imported.
 */
public final class ModImporter {

    /** Per-file progress callback ({@code copied} of {@code total} bytes). */
    public interface Progress { void onProgress(long copied, long total, String current); }

    /**
     * A no-op callback, so the copy code never needs to check progress for null.
     */
    private static final Progress NONE = (c, t, n) -> {};

    /** Outcome of an import. */
    public static final class Result {
        public final boolean ok;
        /** Human-readable reason when !ok. */
        public final String error;
        /** Mod name the files were stored under. */
        public final String modName;
        /** Detected content kind when ok: "code" or "files". */
        public final String kind;
        private Result(boolean ok, String error, String modName, String kind) {
            this.ok = ok; this.error = error; this.modName = modName; this.kind = kind;
        }
        static Result fail(String e) { return new Result(false, e, null, null); }
        static Result ok(String name, String kind) { return new Result(true, null, name, kind); }
    }

    private ModImporter() {}

    /** Import without build ids and without ports. */
    public static Result importFrom(File sourceDir, File modsDir, String titleId, String suggestedName,
                                    Progress progress) {
        return importFrom(sourceDir, modsDir, titleId, suggestedName, null, progress);
    }

    /** Import without ports. */
    public static Result importFrom(File sourceDir, File modsDir, String titleId, String suggestedName,
                                    Map<String, String> buildIds, Progress progress) {
        return importFrom(sourceDir, modsDir, titleId, suggestedName, buildIds, null, null, progress);
    }

    /**
     * Copies a mod's contents into a new folder under
     * {@code ModStore.gameDir(modsDir, titleId)} and records its kind. A mod
     * recognized by one of {@code ports} is installed through that port's plan
     * instead. A mod made for another title ID, one whose exefs/main.npdm is marked
     * 32-bit, and one whose patches match none of {@code buildIds} are rejected.
     * On failure the partly created mod folder is removed.
     */
    public static Result importFrom(File sourceDir, File modsDir, String titleId, String suggestedName,
                                    Map<String, String> buildIds, List<ModPort> ports,
                                    ModPort.GameFiles gameFiles, Progress progress) {
        Progress prog = progress != null ? progress : NONE;
        File target = null;
        try {
            Layout layout = detect(sourceDir, titleId);
            if (layout == null) return Result.fail("No romfs, exefs or cheats folder found. Point to the mod's own folder (with romfs/exefs inside), an Atmosph\u00e8re-layout folder (atmosphere/contents/<title ID>/...), a Ryujinx-layout folder with one mod (mods/contents/<title ID>/<mod>/...), or its zip.");
            if (layout.mismatchedTitleId != null)
                return Result.fail("This mod is for title ID " + layout.mismatchedTitleId
                    + ", not this game (" + titleId.toUpperCase(Locale.ROOT) + "). Not imported.");
            // A readable exefs/main.npdm names the title the mod's code is for.
            String npdmId = layout.exefs == null ? null
                : npdmTitleId(new File(layout.exefs, "main.npdm"));
            // This check runs before the port lookup, so it applies to port mods as well.
            if (npdmId != null && !npdmId.equalsIgnoreCase(titleId))
                return Result.fail("This mod is for another game: its exefs/main.npdm is for"
                    + " title ID " + npdmId + ", not this game (" + titleId.toUpperCase(Locale.ROOT)
                    + "). Not installed.");
            ModPort port = ModPort.find(ports, layout.root);
            // A carried receipt is looked up only when no port matches. It supplies the version
            // and is copied into the new mod after the files.
            PortInstall.Receipt carriedWith = port == null
                ? PortInstall.carried(layout.root, titleId) : null;
            // Only 64-bit code runs here, so a mod whose main.npdm is marked 32-bit is refused.
            if (port == null && layout.exefs != null
                    && npdm32(new File(layout.exefs, "main.npdm")))
                return Result.fail("This mod's code is made for a 32-bit version of the game"
                    + " (its exefs/main.npdm says so). This app plays only the game's 64-bit"
                    + " versions, so that code cannot run here. Not installed.");
            // Patches must target one of the game's builds; a port mod is not checked.
            String buildError = port != null ? null : buildIdProblem(layout, buildIds);
            if (buildError != null) return Result.fail(buildError);
            // The name is chosen in this order: the port's name, then the name found in the
            // layout, then the caller's suggestion, then the source folder's name.
            String modName = ModStore.freeName(modsDir, titleId,
                port != null ? port.name
                    : layout.suggestedName != null && !layout.suggestedName.isBlank() ? layout.suggestedName
                    : suggestedName != null && !suggestedName.isBlank() ? suggestedName
                    : sourceDir.getName());
            File dir = new File(ModStore.gameDir(modsDir, titleId), modName);
            // target is set only after mkdirs succeeds. If the folder already exists, the
            // IOException leaves it alone, and rollback never deletes a folder this call did not
            // create.
            if (!dir.mkdirs()) throw new IOException("could not create " + dir);
            target = dir;
            boolean gen3 = false;
            // Marks the import as in progress until the mod is saved.
            Files.write(new File(target, ".installing").toPath(), new byte[0]);
            if (port != null) {
                // A recognized mod is installed through its port: the plan's files,
                // then the port's edits, then the install record.
                copyPlan(port.plan(layout.root), target, prog);
                // Edits are added to the set returned here, so that set must be modifiable.
                Set<String> carriedEdits = port.gamefiles(gameFiles, target);
                for (Map.Entry<String, byte[]> e : port.edits(layout.root, gameFiles).entrySet()) {
                    File f = new File(target, e.getKey());
                    Files.createDirectories(f.getParentFile().toPath());
                    Files.write(f.toPath(), e.getValue());
                    carriedEdits.add(e.getKey());
                }
                PortInstall.installed(target, titleId.toUpperCase(Locale.ROOT), port, layout.root,
                    port.plan(ModPort.files(layout.root).keySet()), carriedEdits);
            } else {
            if (layout.romfs == null || !layout.romfs.isDirectory()) {
                // no romfs folder of its own; the mod may still be just code or cheats
            } else {
                copyTree(layout.romfs, new File(target, "romfs"), prog);
            }
            if (layout.exefs != null && layout.exefs.isDirectory() && hasFiles(layout.exefs)) {
                copyTree(layout.exefs, new File(target, "exefs"), prog);
                gen3 = true;
            }
            if (layout.exefsPatches != null && layout.exefsPatches.isDirectory()
                    && hasIps(layout.exefsPatches)) {
                // exefs_patches holds one folder per build id, each with .ips/.pchtxt files
                copyTree(layout.exefsPatches, new File(target, "exefs_patches"), prog);
                gen3 = true;
            }
            if (layout.cheats != null && layout.cheats.isDirectory() && hasFiles(layout.cheats)) {
                copyTree(layout.cheats, new File(target, "cheats"), prog);
            }
            // The index is written in decimal, so index 5 becomes aoc/5/romfs.
            for (Map.Entry<Integer, File> addOn : layout.addOns.entrySet()) {
                copyTree(addOn.getValue(),
                    new File(target, "aoc/" + addOn.getKey() + "/romfs"), prog);
            }
            // loose top-level folders go under sdcard/
            for (File folder : layout.sdcard) {
                copyTree(folder, new File(new File(target, "sdcard"), folder.getName()), prog);
            }
                if (carriedWith != null) PortInstall.carry(layout.root, target);
            }
            // This checks only that the folders exist after copying. copyTree creates the
            // destination even for an empty romfs, so an empty romfs still counts.
            if (!new File(target, "romfs").isDirectory() && !new File(target, "exefs").isDirectory()
                    && !new File(target, "exefs_patches").isDirectory()
                    && !new File(target, "cheats").isDirectory()
                    && !new File(target, "aoc").isDirectory()
                    && !new File(target, "sdcard").isDirectory()) {
                deleteTree(target);
                return Result.fail("The mod's folders were all empty once copied; nothing was imported.");
            }
            ModStore.Mod mod = new ModStore.Mod(target);
            // a mod with NROs counts as code too
            boolean code = mod.hasNros() || gen3;
            mod.name = modName;
            mod.version = port != null ? port.version
                : carriedWith != null ? carriedWith.version : "";
            mod.enabled = true;
            List<ModStore.Mod> siblings = ModStore.list(modsDir, titleId);
            // The siblings' order is saved first. The new mod then takes order = their count,
            // which places it after them.
            ModStore.saveOrder(siblings); // new mods go last
            mod.order = siblings.size();
            mod.kind = code ? "code" : "files";
            // The marker is removed before saving. If save throws, the catch below still deletes
            // the whole folder.
            Files.deleteIfExists(new File(target, ".installing").toPath());
            ModStore.save(mod);
            return Result.ok(modName, mod.kind);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            if (target != null) deleteTree(target); // roll back a partial mod
            return Result.fail("Could not import the mod: "
                + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * The mod root found in a picked source, or null when nothing recognizable
     * for this title is inside.
     */
    public static File root(File sourceDir, String titleId) {
        Layout layout = detect(sourceDir, titleId);
        // A mod made for another title gives null, just as an unrecognized one does.
        return layout != null && layout.mismatchedTitleId == null ? layout.root : null;
    }

    private static final class Layout {
        File root;
        File romfs;
        File exefs;
        File cheats;
        File exefsPatches;
        /**
         * The TreeMap keeps add-ons in index order, and a repeated index keeps the last folder
         * put.
         */
        final TreeMap<Integer, File> addOns = new TreeMap<>();
        List<File> sdcard = new ArrayList<>();
        String suggestedName;
        String mismatchedTitleId;
    }

    /** Loose top-level folders with files, other than atmosphere, hidden and __MACOSX ones. */
    private static List<File> sdcardFolders(File dir) {
        List<File> out = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list.
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) for (File c : children) {
            String name = c.getName();
            if (name.equalsIgnoreCase("atmosphere") || name.startsWith(".")
                    || name.equalsIgnoreCase("__MACOSX")) continue;
            if (hasFiles(c)) out.add(c);
        }
        // Sorting by File's natural order makes the SD card folders come out in a fixed order.
        out.sort(null);
        return out;
    }

    /**
     * The add-on index (low 12 bits) of {@code addOnId} when it is an add-on id of
     * {@code baseId}, else 0.
     */
    static int addOnIndex(String addOnId, String baseId) {
        if (!addOnId.matches("[0-9A-Fa-f]{16}") || !baseId.matches("[0-9A-Fa-f]{16}")) return 0;
        long id = Long.parseUnsignedLong(addOnId, 16);
        // An add-on id keeps the base id's high bits and adds 0x1000 once the low 12 bits are
        // cleared. For example, base 0100ABCD12340000 with add-on 0100ABCD12341005 gives a
        // difference of 0x1000 and index 5. Index 0 (…1000) also returns 0, so callers that test
        // index > 0 never treat it as an add-on.
        long diff = (id & ~0xFFFL) - (Long.parseUnsignedLong(baseId, 16) & ~0xFFFL);
        return diff == 0x1000 ? (int) (id & 0xFFF) : 0;
    }

    /** Whether any subfolder's name is a 16-digit hex title id. */
    private static boolean hasTitleFolder(File dir) {
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) for (File c : children)
            if (c.getName().matches("[0-9A-Fa-f]{16}")) return true;
        return false;
    }

    /** Adds the romfs of every add-on folder of {@code titles} that belongs to {@code baseId}. */
    private static void addOnFolders(File[] titles, String baseId, Layout layout) {
        if (titles == null) return;
        for (File d : titles) {
            int index = addOnIndex(d.getName(), baseId);
            if (index > 0 && new File(d, "romfs").isDirectory())
                layout.addOns.put(index, new File(d, "romfs"));
        }
    }

    /**
     * Detects the mod's layout for {@link #root}/{@link #importFrom}, looking in
     * {@code source} and, for a single wrapping folder (eg a zip that unpacks
     * to one folder), one level inside it.
     */
    private static Layout detect(File source, String titleId) {
        Layout layout = detectHere(source, titleId);
        // The source is unwrapped only when it holds exactly one entry and that entry is a folder,
        // so any loose file beside it blocks the descent. Unwrapping recurses, so several
        // single-folder wrappers are all looked through.
        if (layout == null || layout.root == null && layout.exefsPatches == null
                && layout.addOns.isEmpty() && layout.mismatchedTitleId == null) {
            // nothing but loose folders here: try the single wrapped folder
            File[] all = source.listFiles();
            File[] children = source.listFiles(File::isDirectory);
            if (all != null && children != null && children.length == 1 && all.length == 1) {
                Layout inner = detect(children[0], titleId);
                if (inner != null && (inner.root != null || inner.exefsPatches != null
                        || !inner.addOns.isEmpty() || inner.mismatchedTitleId != null)) return inner;
            }
        }
        return layout;
    }

    private static Layout detectHere(File source, String titleId) {
        // atmosphere/contents, or contents/ directly under the source
        File at = new File(source, "atmosphere");
        // The flat form is used only when atmosphere/contents is absent and contents/ directly
        // under the source has a 16-digit hex title folder.
        boolean flat = !new File(at, "contents").isDirectory()
            && hasTitleFolder(new File(source, "contents"));
        if (flat) at = source;
        File contents = new File(at, "contents");
        if (contents.isDirectory()) {
            File[] titles = contents.listFiles(File::isDirectory);
            if (titles != null && titles.length > 0) {
                File match = null, other = null;
                for (File t : titles) {
                    // The title match ignores case. "other" is the first non-matching folder in
                    // listing order, and it is reported only when there is no match and no add-on
                    // of this title.
                    if (t.getName().equalsIgnoreCase(titleId)) match = t;
                    else if (other == null) other = t;
                }
                Layout layout = new Layout();
                addOnFolders(titles, titleId, layout);
                // Add-ons alone are enough. root, romfs, exefs and cheats then stay null and only
                // aoc/ is filled.
                if (match != null || !layout.addOns.isEmpty()) {
                    if (match != null) {
                        layout.root = match;
                        layout.romfs = new File(match, "romfs");
                        layout.exefs = new File(match, "exefs");
                        layout.cheats = new File(match, "cheats");
                    }
                    layout.exefsPatches = new File(at, "exefs_patches");
                    // loose folders beside atmosphere/ are SD card files; a flat layout has none
                    layout.sdcard = flat ? new ArrayList<>() : sdcardFolders(source);
                    return layout;
                }
                if (other != null) {
                    // a mod for a different title: note it so importFrom can reject it
                    layout.mismatchedTitleId = other.getName().toUpperCase(Locale.ROOT);
                    return layout;
                }
            }
        }
        File patches = new File(at, "exefs_patches");
        if (hasIps(patches)) { // a lone exefs_patches bundle, no contents folders
            Layout layout = new Layout();
            layout.exefsPatches = patches;
            layout.sdcard = sdcardFolders(source);
            return layout;
        }
        // Ryujinx's mods/contents/<title id>/<mod name>/{romfs,exefs,...}
        File ryujinx = new File(source, "mods");
        File[] titles = new File(ryujinx, "contents").listFiles(File::isDirectory);
        if (titles != null && titles.length > 0) {
            Layout layout = new Layout();
            File match = null;
            String other = null;
            for (File t : titles) {
                int index = addOnIndex(t.getName(), titleId);
                if (index > 0) {
                    // an add-on of this title with exactly one mod
                    File[] mods = t.listFiles(File::isDirectory);
                    // An add-on is taken only when it holds exactly one mod folder with a romfs.
                    // Each one found overwrites suggestedName, and a single base-title mod below
                    // replaces that name.
                    if (mods != null && mods.length == 1 && new File(mods[0], "romfs").isDirectory()) {
                        layout.addOns.put(index, new File(mods[0], "romfs"));
                        layout.suggestedName = mods[0].getName();
                    }
                } else if (t.getName().equalsIgnoreCase(titleId)) match = t;
                else if (other == null && t.getName().matches("[0-9A-Fa-f]{16}"))
                    other = t.getName().toUpperCase(Locale.ROOT);
            }
            File[] mods = match == null ? null : match.listFiles(File::isDirectory);
            // With zero mods, or more than one, under the matching title, detection falls through
            // to the checks below and may end with null.
            if (mods != null && mods.length == 1) {
                // exactly one mod for this title
                Layout full = new Layout();
                File mod = mods[0];
                full.root = mod;
                full.romfs = new File(mod, "romfs");
                full.exefs = new File(mod, "exefs");
                full.cheats = new File(mod, "cheats");
                full.exefsPatches = new File(mod, "exefs_patches");
                full.suggestedName = mod.getName();
                full.addOns.putAll(layout.addOns);
                return full;
            }
            if (match == null && !layout.addOns.isEmpty()) return layout; // add-ons only
            if (match == null && other != null) {
                layout.mismatchedTitleId = other;
                return layout;
            }
        }
        // otherwise the source might already be a single mod's folder
        File romfs = new File(source, "romfs");
        File exefs = new File(source, "exefs");
        File cheats = new File(source, "cheats");
        // romfs counts even when empty, but exefs and cheats must contain something.
        if (romfs.isDirectory() || exefs.isDirectory() && hasFiles(exefs)
                || cheats.isDirectory() && hasFiles(cheats) || hasIps(new File(source, "exefs_patches"))) {
            Layout layout = new Layout();
            layout.root = source;
            layout.romfs = romfs;
            layout.exefs = exefs;
            layout.cheats = cheats;
            layout.exefsPatches = new File(source, "exefs_patches");
            return layout;
        }
        // or exactly one subfolder (other than atmosphere, hidden and __MACOSX ones)
        // is the mod, while add-on folders may sit beside it
        File[] subdirs = source.listFiles(File::isDirectory);
        if (subdirs != null) {
            Layout layout = new Layout();
            addOnFolders(subdirs, titleId, layout);
            File only = null;
            int real = 0;
            for (File d : subdirs) {
                String name = d.getName();
                if (name.equalsIgnoreCase("atmosphere") || name.startsWith(".")
                        || name.equalsIgnoreCase("__MACOSX")) continue;
                // Add-on folders with a romfs were already taken by addOnFolders, so they are not
                // counted as candidate mod folders.
                if (addOnIndex(name, titleId) > 0 && new File(d, "romfs").isDirectory()) continue;
                File r = new File(d, "romfs");
                File e = new File(d, "exefs");
                File c = new File(d, "cheats");
                if (r.isDirectory() || e.isDirectory() && hasFiles(e)
                        || c.isDirectory() && hasFiles(c) || hasIps(new File(d, "exefs_patches"))) {
                    real++;
                    only = d;
                }
            }
            if (real == 1) {
                layout.root = only;
                layout.romfs = new File(only, "romfs");
                layout.exefs = new File(only, "exefs");
                layout.cheats = new File(only, "cheats");
                layout.exefsPatches = new File(only, "exefs_patches");
                layout.suggestedName = only.getName();
                return layout;
            }
            if (real == 0 && !layout.addOns.isEmpty()) return layout; // add-on-only pack
            // The assignment is intended: a pack of only loose folders is returned with a null
            // root, to be copied as SD card files.
            if (real == 0 && !(layout.sdcard = sdcardFolders(source)).isEmpty()) return layout;
        }
        return null;
    }

    /**
     * The title id an exefs/main.npdm belongs to: little-endian at offset 0x10 of
     * the ACI0 block, whose offset the META header holds at 0x70. Null when the
     * file is missing, not an NPDM, or truncated.
     */
    private static String npdmTitleId(File npdm) {
        // The 1 MiB cap keeps a large or unexpected file from being read into memory.
        if (!npdm.isFile() || npdm.length() > (1 << 20)) return null;
        try {
            byte[] b = Files.readAllBytes(npdm.toPath());
            if (b.length < 0x80 || b[0] != 'M' || b[1] != 'E' || b[2] != 'T' || b[3] != 'A') return null;
            long aci0 = le(b, 0x70, 4);
            // The ACI0 block must start past the 0x80-byte META header and hold at least 0x18
            // bytes, covering the 8-byte id at 0x10. The offset is read as an unsigned 32-bit
            // value, so this sum cannot overflow.
            if (aci0 < 0x80 || aci0 + 0x18 > b.length) return null;
            int o = (int) aci0;
            if (b[o] != 'A' || b[o + 1] != 'C' || b[o + 2] != 'I' || b[o + 3] != '0') return null;
            return String.format(Locale.ROOT, "%016X", le(b, o + 0x10, 8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether an exefs/main.npdm is marked 32-bit: bit 0 of the META header's flags
     * byte at 0x0C is clear. Absent or unreadable reads as not 32-bit.
     */
    private static boolean npdm32(File npdm) {
        // A length of at least 0x80 keeps the flags byte at 0x0C within range.
        if (!npdm.isFile() || npdm.length() < 0x80 || npdm.length() > (1 << 20)) return false;
        try {
            byte[] b = Files.readAllBytes(npdm.toPath());
            return b[0] == 'M' && b[1] == 'E' && b[2] == 'T' && b[3] == 'A'
                && (b[0x0C] & 1) == 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static long le(byte[] d, int off, int n) {
        long v = 0;
        // Bytes are read from highest to lowest address. For example, {0x34, 0x12} gives 0x1234.
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (d[off + i] & 0xFF);
        return v;
    }

    /**
     * The build-id gate for a pchtxt/IPS mod: null when there is nothing to check
     * (no build ids for the game, or no IPS/pchtxt files) or when one of the
     * game's builds matches; otherwise the rejection sentence.
     */
    private static String buildIdProblem(Layout layout, Map<String, String> buildIds) {
        if (buildIds == null || buildIds.isEmpty()) return null;
        List<String> ids = new ArrayList<>();
        // Patch files lying directly in exefs/ are checked as well as those in each exefs_patches
        // build folder.
        addIpsBuilds(layout.exefs, ids);
        File[] folders = layout.exefsPatches == null ? null
            : layout.exefsPatches.listFiles(File::isDirectory);
        if (folders != null) for (File folder : folders) addIpsBuilds(folder, ids);
        if (ids.isEmpty()) return null;
        for (String build : buildIds.values()) {
            String normalized = build32(build);
            for (String id : ids) {
                // A 16-digit id is matched as a prefix of the game's build. Any other length is
                // padded with zeros to 32 digits and must then equal it exactly. For example,
                // "ABCD1234" becomes "ABCD1234" followed by 24 zeros.
                if (id.length() == 16 ? normalized.startsWith(id) : build32(id).equals(normalized))
                    return null;
            }
        }
        // The "main" build is preferred in the message. Otherwise the map's first value is used.
        String expected = buildIds.containsKey("main")
            ? buildIds.get("main") : buildIds.values().iterator().next();
        return "This mod is for another game or another version of this game: its patches are"
            + " for build " + build32(ids.get(0)).substring(0, 16)
            + ", and this game's build is " + build32(expected).substring(0, 16)
            + ". Not installed. Use the mod made for this game and version.";
    }

    private static void addIpsBuilds(File dir, List<String> out) {
        String[] names = dir == null ? null : dir.list();
        if (names == null) return;
        for (String name : names) {
            if (!isIps(name)) continue;
            String id = name.toLowerCase(Locale.ROOT).endsWith(".pchtxt")
                ? pchtxtBuildId(new File(dir, name)) : name.substring(0, name.lastIndexOf('.'));
            // Ids need at least 8 hex digits. They are upper-cased here, and build32 upper-cases
            // the game's builds.
            if (id.matches("[0-9A-Fa-f]{8,}")) out.add(id.toUpperCase(Locale.ROOT));
        }
    }

    private static boolean isIps(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".ips") || n.endsWith(".ips32") || n.endsWith(".pchtxt");
    }

    /** The id on a pchtxt's @nsobid- line before any @stop line, or "". */
    private static String pchtxtBuildId(File f) {
        // An oversized pchtxt reports no id, just as an unreadable one does.
        if (f.length() > (1 << 20)) return "";
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
                // drop a UTF-8 byte order mark as read in ISO-8859-1
                line = line.replace("\u00ef\u00bb\u00bf", "").trim();
                if (line.startsWith("@nsobid-")) return line.substring(8).trim();
                if (line.startsWith("@stop")) return "";
            }
        } catch (IOException e) { /* no build id */ }
        return "";
    }

    private static String build32(String raw) {
        StringBuilder b = new StringBuilder(raw.trim().toUpperCase(Locale.ROOT));
        while (b.length() < 32) b.append('0');
        return b.substring(0, 32);
    }

    private static boolean hasFiles(File dir) {
        File[] files = dir.listFiles();
        return files != null && files.length > 0;
    }

    private static boolean hasIps(File dir) {
        File[] buildDirs = dir.listFiles(File::isDirectory);
        if (buildDirs == null) return false;
        for (File buildDir : buildDirs) {
            File[] ips = buildDir.listFiles((d, n) -> isIps(n));
            if (ips != null && ips.length > 0) return true;
        }
        return false;
    }

    private static void copyTree(File src, File dst, Progress prog) throws IOException {
        long total = estimateSize(src);
        long[] copied = {0};
        Path from = src.toPath();
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes a) throws IOException {
                Files.createDirectories(dst.toPath().resolve(from.relativize(p)));
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
                Files.copy(p, dst.toPath().resolve(from.relativize(p)),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                // copied and total are counted separately for each copyTree call, so progress
                // restarts for every copied folder.
                copied[0] += a.size();
                prog.onProgress(copied[0], total, p.getFileName().toString());
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Copies a port plan's files (relative path to source) into the mod folder, reporting progress. */
    private static void copyPlan(Map<String, File> plan, File dst, Progress prog) throws IOException {
        long total = 0, copied = 0;
        // total is measured before copying. A missing source file adds 0.
        for (File f : plan.values()) total += f.length();
        for (Map.Entry<String, File> e : plan.entrySet()) {
            File out = new File(dst, e.getKey());
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(e.getValue().toPath(), out.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            copied += e.getValue().length();
            prog.onProgress(copied, total, out.getName());
        }
    }

    private static long estimateSize(File f) {
        if (!f.exists()) return 0;
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += estimateSize(c);
        return sum;
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * A human-readable "not enough space" description when the source's size
     * (plus 10%) does not fit in the usable space at {@code modsDir}, else null.
     * The folder may not exist yet, so its nearest existing ancestor is measured
     * instead.
     */
    public static String freeSpaceProblem(File source, File modsDir) {
        // For example, 2,000,000,000 bytes needs 2,200,000,000 free. If no ancestor of modsDir
        // exists, free is Long.MAX_VALUE and no problem is reported.
        long need = (long) (estimateSize(source) * 1.10D); // 10% slack
        File probe = modsDir;
        while (probe != null && !probe.exists()) probe = probe.getParentFile();
        long free = probe == null ? Long.MAX_VALUE : probe.getUsableSpace();
        return free >= need ? null
            : "Needs about " + words(need) + " free; only " + words(free) + " is available.";
    }

    private static String words(long bytes) {
        double gb = bytes / 1e9D;
        // Sizes use decimal units. For example, 1,500,000,000 bytes gives "1.5 GB" and 900,000,000
        // gives "900 MB".
        return gb >= 0.95D
            ? String.format(Locale.ROOT, "%.1f GB", gb)
            : String.format(Locale.ROOT, "%.0f MB", bytes / 1e6D);
    }

    /**
     * A mod name from the display name reported for a picked file: the file
     * name minus a trailing {@code .zip}, or "Mod" when nothing is left.
     */
    public static String nameFromPickedDisplayName(String displayName) {
        if (displayName == null) return "Mod";
        // a trailing .zip, in any case, is the only thing dropped
        if (displayName.toLowerCase(Locale.ROOT).endsWith(".zip"))
            displayName = displayName.substring(0, displayName.length() - 4);
        return displayName.isBlank() ? "Mod" : displayName;
    }

    /**
     * Extracts {@code zipIn} into {@code dest}, reporting progress by
     * uncompressed bytes out. Rejects entries that would escape {@code dest}
     * ({@code ..} parts or paths resolving outside it). Directory structure is
     * preserved as-is; {@link #importFrom} locates the mod root and layout afterwards.
     */
    public static void extractZip(InputStream zipIn, File dest, long totalHint, Progress prog) throws IOException {
        Progress progress = prog != null ? prog : NONE;
        // The trailing separator stops a sibling such as "/x/mods2" from passing a prefix test
        // against "/x/mods". Canonical paths also resolve symlinks before the comparison.
        String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(zipIn)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            long written = 0;
            while ((e = zin.getNextEntry()) != null) {
                String rel = e.getName().replace('\\', '/');
                // Backslashes are turned into '/' first, so Windows-style separators are checked
                // too.
                for (String part : rel.split("/"))
                    if (part.equals("..")) throw new IOException("the zip has an unsafe entry name: " + e.getName());
                File out = new File(dest, rel);
                if (!(out.getCanonicalPath() + File.separator).startsWith(destPath))
                    throw new IOException("the zip has an unsafe entry name: " + e.getName());
                // An entry is treated as a folder when flagged as one or when its name ends in
                // '/'.
                if (e.isDirectory() || rel.endsWith("/")) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                // An existing file at this path is truncated and overwritten.
                try (OutputStream os = Files.newOutputStream(out.toPath())) {
                    int n;
                    // read returns -1 at the end of each entry. written keeps adding up across
                    // entries, and totalHint is passed through unchecked.
                    while ((n = zin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        written += n;
                        progress.onProgress(written, totalHint, rel);
                    }
                }
                zin.closeEntry();
            }
        }
    }
}
