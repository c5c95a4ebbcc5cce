package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/** A prepared Android pack: the fields of its pack.tsv. */
final class Pack {
    static final int FORMAT = 1;

    final File dir;
    final String titleId, name, version, romfsRel, shadersRel;
    final boolean simulated;
    final String[] modules;
    final Map<Integer, String> aoc = new LinkedHashMap<>();
    final List<String> builds;
    /** The packer row, empty when absent. */
    final String packer;
    /** The made_by row, empty when absent; "app ..." when the app made the pack. */
    final String madeBy;
    /** Variants: pack subfolder -> romfs folder relative to the pack ("-" for none). */
    final Map<String, String> variants = new LinkedHashMap<>();
    /** The program to launch (0 for none) and its application id (empty when absent). */
    final int program;
    final String application;
    /** Per-program romfs folders relative to the dump, by program. */
    final Map<Integer, String> romfsProgram = new LinkedHashMap<>();

    private Pack(File dir, Map<String, List<String>> tsv) throws IOException {
        this.dir = dir;
        String format = one(tsv, "format");
        // The check is a string comparison, so "01" or " 1" is refused as well as another number.
        if (!String.valueOf(FORMAT).equals(format))
            throw new IOException("pack format " + format + ", this launcher reads " + FORMAT
                    + ": pack again with this commit's scripts/pack_android.py");
        if (!"android".equals(one(tsv, "target")))
            throw new IOException("not an Android pack (target " + one(tsv, "target") + ")");
        // Upper-cased once here, so later equality checks do not depend on the case written in
        // pack.tsv.
        titleId = one(tsv, "title_id").toUpperCase(Locale.ROOT);
        name = one(tsv, "name");
        version = one(tsv, "version");
        romfsRel = one(tsv, "romfs");
        List<String> shaders = tsv.get("shaders");
        // An empty shaders row counts as absent.
        shadersRel = shaders != null && !shaders.isEmpty() && !shaders.get(0).isEmpty()
                ? shaders.get(0) : null;
        simulated = tsv.containsKey("simulated");
        for (String row : tsv.getOrDefault("aoc", List.of())) {
            String[] f = row.split("\t", 2);
            // Rows without a second field are skipped. A non-numeric index throws
            // NumberFormatException out of read, not IOException.
            if (f.length == 2) aoc.put(Integer.parseInt(f[0]), f[1]);
        }
        // Every listed module must have <module>.patched.bin beside pack.tsv, or read fails.
        modules = one(tsv, "modules").split(" ");
        for (String module : modules)
            if (!new File(dir, module + ".patched.bin").isFile())
                throw new IOException("the pack has no " + module + ".patched.bin");
        builds = tsv.getOrDefault("build", List.of());
        List<String> packer = tsv.get("packer");
        this.packer = packer != null && !packer.isEmpty() ? packer.get(0) : "";
        List<String> madeBy = tsv.get("made_by");
        this.madeBy = madeBy != null && !madeBy.isEmpty() ? madeBy.get(0) : "";
        for (String row : tsv.getOrDefault("scene_res", List.of())) {
            String[] f = row.split("\t", 2);
            // scenes is declared below the constructor, but field initializers run before the
            // constructor body, so the map already exists here.
            if (f.length == 2) scenes.put(f[0], f[1]);
        }
        for (String row : tsv.getOrDefault("variant", List.of())) {
            String[] f = row.split("\t", 2);
            if (f.length == 2) variants.put(f[0], f[1]);
        }
        List<String> program = tsv.get("program");
        List<String> application = tsv.get("application");
        // A program row that is not a number after trimming throws NumberFormatException.
        this.program = program != null && !program.isEmpty() ? Integer.parseInt(program.get(0).trim()) : 0;
        this.application = application != null && !application.isEmpty()
                ? application.get(0).trim().toUpperCase(Locale.ROOT) : "";
        for (String row : tsv.getOrDefault("romfs_program", List.of())) {
            String[] f = row.split("\t", 2);
            if (f.length == 2) romfsProgram.put(Integer.parseInt(f[0]), f[1]);
        }
    }

    /** The scene_res rows: key -> value. */
    final Map<String, String> scenes = new LinkedHashMap<>();

    /** A variant's own patched main is present. */
    boolean variantReady(String variant) {
        // Both the variant row and the subfolder's own main.patched.bin are required.
        return variant != null && variants.containsKey(variant)
                && new File(new File(dir, variant), "main.patched.bin").isFile();
    }

    /** A variant's own romfs dir, if the pack ships one. */
    File variantRomfs(String variant) {
        String rel = variants.get(variant);
        File f = rel == null || rel.isEmpty() || rel.equals("-") ? null : new File(dir, rel);
        // an absolute row or one with .. must not leave the pack
        return f != null && !rel.startsWith("/") && !Arrays.asList(rel.split("/")).contains("..")
                && f.isDirectory() ? f : null;
    }

    /** The "-orig" folder beside a variant's romfs, when the pack kept one. */
    File variantOriginals(String variant) {
        File romfs = variantRomfs(variant);
        // Example: romfs at <pack>/v1/romfs gives <pack>/v1/romfs-orig.
        File orig = romfs == null ? null : new File(romfs.getParentFile(), romfs.getName() + "-orig");
        return orig != null && orig.isDirectory() ? orig : null;
    }

    /** The program selector to launch as; null for a pack without a program. */
    String programSelector() {
        return program > 0 ? "program/" + program : null;
    }

    /** The existing per-program romfs folders in dump, by program. Empty without a program or for
     *  a NUP/NSP source. */
    Map<Integer, String> romfsProgramPaths(File dump) {
        Map<Integer, String> paths = new LinkedHashMap<>();
        // A pack without a program, or a NUP/NSP source, yields an empty map. Folders missing from
        // the dump are left out.
        if (program == 0 || Nup.isNup(dump)) return paths;
        for (Map.Entry<Integer, String> set : romfsProgram.entrySet()) {
            File romfs = new File(dump, set.getValue());
            if (romfs.isDirectory()) paths.put(set.getKey(), romfs.getPath());
        }
        return paths;
    }

    boolean madeByApp() {
        return madeBy.startsWith("app ");
    }

    /** The pack's guest shader library, null when absent. */
    File library() {
        return libraryOf(dir);
    }

    /** dir's guest-shader library of the current version, null when absent. */
    static File libraryOf(File dir) {
        File l = new File(dir, "shaders/v-67daf7a35f16/dmsh_vk.lib");
        return l.isFile() ? l : null;
    }

    /** Restamps dir's shader library for the profile of romfs; null for an unknown title. */
    static String restamp(File dir, String romfs) {
        Profile p = Profile.of(romfs);
        return p == null ? null : ShaderLibs.restamp(dir, romfs, "67daf7a35f16", "288a138fa7d1", p.stamp);
    }

    /** Guest shaders still to translate beyond dir's older library (-1 for an unknown title). */
    static int deltaShaders(File dir, String romfs) {
        Profile p = Profile.of(romfs);
        return p == null ? -1 : ShaderLibs.toTranslate(p.delta, ShaderLibs.older(dir, romfs, "67daf7a35f16"));
    }

    /** A library that plays this build; null for guest Vulkan. */
    static File playableLibrary(File root, String romfs) {
        if (guestVulkan(romfs)) return null;
        return ShaderLibs.playable(root, romfs, "67daf7a35f16", "288a138fa7d1",
                "3d4e8bb1e1e8 cb5a89b39291 d9c33f6111c1 228b73bd10f6 674db0a4ff79");
    }

    /** The library does not fit, but a playable one exists and deltaShaders is negative. */
    static boolean shaderUpdateAvailable(File dir, String romfs) {
        // libraryProblem is checked first, so a fitting library never reports an update.
        return libraryProblem(dir, romfs) != null
                && playableLibrary(dir, romfs) != null
                && deltaShaders(dir, romfs) < 0;
    }

    /** Human statement for a guest-shader mismatch, or null when it fits. */
    static String libraryText(File dir, String romfs) {
        if (libraryProblem(dir, romfs) == null) return null;
        // Either a playable or a legacy library means the game still runs, so this text takes
        // priority over the rebuild texts.
        if (playableLibrary(dir, romfs) != null || legacyLibrary(dir, romfs) != null)
            return "Its shaders are from an earlier app version. The game plays with them until they are updated.";
        if (libraryOf(dir) != null)
            return "Its shaders were made from another version of the app's list for this game. Build makes them again.";
        return "It has no shaders for this app version yet. Build makes them.";
    }

    /** An older library that still matches this build; null for guest Vulkan. */
    static File legacyLibrary(File root, String romfs) {
        if (guestVulkan(romfs)) return null;
        return ShaderLibs.legacy(root, romfs, "67daf7a35f16");
    }

    /** True when the profile's shader inputs are guest ones (spirv: or vulkan:). */
    static boolean guestVulkan(String gameVersion) {
        Profile profile = Profile.of(gameVersion);
        return profile != null
                && (profile.shaderInputs.startsWith("spirv:")
                || profile.shaderInputs.startsWith("vulkan:"));
    }

    /** Checks a guest Vulkan pack against the profile: its main build and, for five-part inputs,
     *  the SHA-256 of the shader bank inside main.patched.bin. Null when it fits. */
    private static String embeddedShaders(File pack, Profile profile) {
        // Two-part inputs are "vulkan:<main build>" and check only the build. Five-part inputs are
        // kind, main build, hex offset, hex size and SHA-256 hex of the bank. Any other shape
        // fails in the check below.
        String[] expected = profile.shaderInputs.split(":");
        try {
            Pack candidate = Pack.read(pack);
            if (expected.length == 2 && expected[0].equals("vulkan")) {
                return candidate.titleId.equals(profile.titleId)
                        && Arrays.asList(candidate.modules).contains("main")
                        && expected[1].equals(BuildCheck.builds(candidate).get("main"))
                        && candidate.program == Profile.program(profile.titleId)
                        ? null : "This pack is not for the registered guest Vulkan build.";
            }
            if (expected.length != 5 || !candidate.titleId.equals(profile.titleId)
                    || !Arrays.asList(candidate.modules).contains("main")
                    || !expected[1].equals(BuildCheck.builds(candidate).get("main"))
                    || candidate.program != Profile.program(profile.titleId))
                return "This pack is not for the registered guest Vulkan shader build.";
            File main = new File(pack, "main.patched.bin");
            // try-with-resources closes the file on the early returns inside as well.
            long offset, size; try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(main, "r")) {
                // Offset and size are hex without a prefix. A malformed value throws
                // NumberFormatException, which the catch below turns into a "cannot verify" text.
                offset = Long.parseLong(expected[2], 16);
                size = Long.parseLong(expected[3], 16);
                // Written as offset > length - size rather than offset + size > length so that a
                // huge hex size cannot overflow the sum. A zero or negative size is refused.
                // Example: for a 100-byte main and size 0x28 (40), offsets 0 to 60 pass and 61 is
                // refused.
                if (offset < 0 || size <= 0 || offset > f.length() - size)
                    return "The guest Vulkan shader bank is outside the rewritten main.";
                f.seek(offset); MessageDigest hash = MessageDigest.getInstance("SHA-256");
                // The buffer is capped at 16 KiB so a large bank is hashed in chunks rather than
                // loaded whole. The int cast is safe because the value is at most 16384.
                byte[] b = new byte[(int) Math.min(size, 16384)];
                while (size > 0) {
                    int n = (int) Math.min(size, b.length); f.readFully(b, 0, n);
                    hash.update(b, 0, n); size -= n;
                }
                byte[] actual = hash.digest();
                // Compares the registered hex digest one nibble at a time. Character.digit accepts
                // either case and returns -1 for a non-hex character, which never equals a nibble,
                // so a bad digit counts as a mismatch. Example: byte 0xA7 matches "a7" or "A7".
                for (int i = 0; i < actual.length; i++)
                    if (Character.digit(expected[4].charAt(i * 2), 16) != (actual[i] & 255) >> 4
                            || Character.digit(expected[4].charAt(i * 2 + 1), 16) != (actual[i] & 15))
                        return "The rewritten main's guest Vulkan shader bank differs from the registered build.";
            }
            return null;
        } catch (IOException | java.security.NoSuchAlgorithmException | NumberFormatException e) {
            return "Cannot verify this pack's embedded Vulkan shaders: " + e.getMessage();
        }
    }

    /** The first module without an .android.key beside it, else null. */
    String unfinishedModule() {
        for (String module : modules)
            if (!new File(dir, module + ".android.key").isFile()) return module;
        return null;
    }

    /** The library versions dir ships, for a refusal naming them. */
    static List<String> libraryVersions(File dir) {
        List<String> found = new ArrayList<>();
        // listFiles returns null when "shaders" is missing, which yields an empty list. The
        // substring drops the "v-" prefix.
        File[] vs = new File(dir, "shaders").listFiles(f -> f.getName().startsWith("v-")
                && new File(f, "dmsh_vk.lib").isFile());
        if (vs != null) for (File v : vs) found.add(v.getName().substring(2));
        return found;
    }

    /** A named problem with the guest-shader library in dir, or null when it fits. */
    static String libraryProblem(File dir, String gameVersion) {
        Profile profile = Profile.of(gameVersion);
        // The guest Vulkan check comes before any dmsh_vk.lib lookup, so such packs need no
        // library file. Profile is non-null here because guestVulkan requires one.
        if (guestVulkan(gameVersion)) return embeddedShaders(dir, profile);
        String want = profile == null ? "unknown" : profile.shaderInputs;
        File lib = libraryOf(dir);
        if (lib == null) {
            List<String> have = libraryVersions(dir);
            return have.isEmpty()
                    ? "The pack folder " + dir + " has no shader library: this app needs shaders/v-"
                            + "67daf7a35f16/dmsh_vk.lib in it."
                    : "The pack folder " + dir + " has the shader library version "
                            + String.join(", ", have) + ", but this app needs version "
                            + "67daf7a35f16 (shaders/v-67daf7a35f16/dmsh_vk.lib).";
        }
        /* The library's inputs.tsv names the shader tables it was built from; without it, the
         * inputs field of the library header is read. */
        if ("unknown".equals(want)) return null;
        Map<String, String> have = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(new File(lib.getParentFile(), "inputs.tsv").toPath(),
                    StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Lines without a key before the tab, and lines starting with '#', are skipped. A
                // repeated key keeps its last value.
                if (tab > 0 && !line.startsWith("#"))
                    have.put(line.substring(0, tab), line.substring(tab + 1).trim());
            }
        } catch (IOException noSidecar) {
            try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(lib, "r")) {
                byte[] h = new byte[72];
                f.readFully(h);
                // Fallback when inputs.tsv cannot be read: bytes 56 to 71 of the header, as ASCII
                // with NULs dropped. A file shorter than 72 bytes makes readFully throw, which is
                // reported as unreadable.
                have.put("inputs", new String(h, 56, 16, java.nio.charset.StandardCharsets.US_ASCII).replace("\0", "").trim());
            } catch (IOException e) {
                return "The pack's shader library (" + lib + ") cannot be read: " + e.getMessage();
            }
        }
        // When neither source yields an "inputs" value, the lookup gives null. That never equals
        // want, so the library counts as mismatched.
        return want.equals(have.get("inputs")) ? null
                : "The pack's shader library was built from other shader tables (inputs "
                        + have.get("inputs") + ") than this app's (" + want
                        + "): its shaders need making again.";
    }

    /** The first value of key; an IOException when pack.tsv has none. */
    private static String one(Map<String, List<String>> tsv, String key) throws IOException {
        List<String> v = tsv.get(key);
        if (v == null || v.isEmpty()) throw new IOException("pack.tsv has no " + key);
        return v.get(0);
    }

    /** Load and validate: an honest error naming what is wrong beats a launch that misbehaves. */
    static Pack read(File dir) throws IOException {
        File tsv = new File(dir, "pack.tsv");
        if (!tsv.isFile()) throw new IOException(dir + " has no pack.tsv");
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Lines with no tab or an empty key are dropped. Repeated keys collect their values in
            // file order. The value keeps everything after the first tab, so rows like aoc carry
            // "index<TAB>path" as one value.
            if (tab > 0) rows.computeIfAbsent(line.substring(0, tab), k -> new ArrayList<>())
                    .add(line.substring(tab + 1));
        }
        return new Pack(dir, rows);
    }

    // --- what prepare starts from ---

    /** Shared preconditions: prepare can act on this folder. */
    static boolean isDump(File source) {
        return DumpLayout.preparable(source);
    }

    /** The program id {@code npdm} carries (little-endian at ACI0+16). */
    static String programId(File npdm) throws IOException {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(npdm, "r")) {
            byte[] head = new byte[128];
            f.readFully(head);
            if (head[0] != 'M' || head[1] != 'E' || head[2] != 'T' || head[3] != 'A')
                throw new IOException(npdm + ": not an NPDM");
            long aci = le32(head, 0x70);
            byte[] aciHead = new byte[24];
            // No bound check in the file variant: an ACI0 offset past the end makes readFully
            // throw EOFException.
            f.seek(aci);
            f.readFully(aciHead);
            return aciProgramId(aciHead, npdm.toString());
        }
    }

    /** The same NPDM parser over in-memory bytes. */
    static String programId(byte[] meta, String source) throws IOException {
        if (meta.length < 128 || meta[0] != 'M' || meta[1] != 'E' || meta[2] != 'T' || meta[3] != 'A')
            throw new IOException(source + ": not an NPDM");
        long aci = le32(meta, 0x70);
        // aci is read as unsigned 32 bits into a long, so the sum cannot overflow. Once it passes,
        // both int casts are within the array length.
        if (aci + 24 > meta.length) throw new IOException(source + ": no ACI0 section");
        return aciProgramId(Arrays.copyOfRange(meta, (int) aci, (int) aci + 24), source);
    }

    private static String aciProgramId(byte[] aci, String source) throws IOException {
        if (aci[0] != 'A' || aci[1] != 'C' || aci[2] != 'I' || aci[3] != '0')
            throw new IOException(source + ": no ACI0 section");
        // The low word at +16 and the high word at +20 form one 64-bit id, printed as 16
        // upper-case hex digits. Example: low 0x89ABCDEF and high 0x01234567 give
        // "0123456789ABCDEF".
        return String.format(Locale.ROOT, "%016X",
                le32(aci, 16) | le32(aci, 20) << 32);
    }

    /** The program id behind a source: a NUP/NSP's, or a dump tree's main.npdm's. Failures name
     *  the file. */
    static String titleIdOf(File source) throws IOException {
        if (Nup.isNup(source)) try {
            Nup nup = Nup.open(source);
            /* Only a base package or an update makes a game: a DLC-only .nsp is refused. */
            if (nup.base() == null && nup.newest() == null && source.getName().endsWith(".nsp"))
                throw new Nsp.Refused("This NSP holds only DLC, no game. Add the game's own NSP (or .nup); the DLC is found beside it when they are in the same folder.",
                        source.getName() + " has neither a base package nor an update");
            return nup.programId();
        } catch (Nsp.Refused e) {
            // A Refused keeps its plain text and gains the file name. Any other read failure
            // becomes an IOException naming the file.
            throw new Nsp.Refused(e.plain, source.getName() + " cannot be used: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOException(source.getName() + " cannot be used: " + e.getMessage(), e);
        }
        File npdm = npdmOf(source);
        if (npdm == null) throw new IOException(
                source + " has no main.npdm (base/exefs/, updates/<version>/exefs/ or exefs/).");
        return programId(npdm);
    }

    /**
     * A program id that has a profile, rather than the one stated at the front: for an unknown id,
     * another program of the same title whose main.npdm is in the source. Otherwise the stated id.
     */
    static String playableIdOf(File source) throws IOException {
        String id = titleIdOf(source);
        // Only an id without a profile looks further. The first other program whose own main.npdm
        // carries that program's id wins.
        if (Profile.of(id) == null) for (Profile p : Profile.otherPrograms(id)) {
            File programDir = DumpLayout.programDir(source, Profile.program(p.titleId));
            File npdm = programDir == null ? null : new File(programDir, "exefs/main.npdm");
            if (npdm != null && npdm.isFile() && programId(npdm).equals(p.titleId)) return p.titleId;
        }
        return id;
    }

    private static long le32(byte[] b, int at) {
        // The & 0xffL masks stop sign extension of negative bytes, so the result is an unsigned
        // value from 0 to 0xFFFFFFFF.
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16
                | (b[at + 3] & 0xffL) << 24;
    }

    /** main.npdm of a loose dump tree; null when no NPDM exists yet. */
    static File npdmOf(File source) {
        // Order: the base root's exefs, then a plain exefs. The newest update's exefs is the last
        // resort.
        for (File candidate : new File[] { new File(DumpLayout.root(new File(source, "base")), "exefs/main.npdm"),
                new File(source, "exefs/main.npdm") })
            if (candidate.isFile()) return candidate;
        long newest = DumpLayout.newest(source);
        // An update is tried only when DumpLayout reports a newest version above 0.
        File updateNpdm = newest > 0 ? new File(DumpLayout.dir(source, newest), "exefs/main.npdm") : null;
        return updateNpdm != null && updateNpdm.isFile() ? updateNpdm : null;
    }

    /**
     * The pack for {@code titleId}: <parent>/<title>-work/android-pack, then android-pack and
     * <title>-work/android-pack in the source, then any subfolder; the first with a pack.tsv.
     * Null: prepare has not been run on this source yet.
     */
    static File find(File source, String titleId) {
        List<File> places = new ArrayList<>();
        File parent = source.getParentFile();
        // The first folder holding a pack.tsv wins. Subfolders come last, in whatever order
        // listFiles gives them.
        if (parent != null) places.add(new File(parent, titleId + "-work/android-pack"));
        places.add(new File(source, "android-pack"));
        places.add(new File(source, titleId + "-work/android-pack"));
        File[] subs = source.listFiles(File::isDirectory);
        if (subs != null) for (File s : subs) places.add(s);
        for (File place : places) if (new File(place, "pack.tsv").isFile()) return place;
        return null;
    }

    /**
     * The romfs folder of a source: the program's, else the packed path, a plain romfs, the
     * newest update's, then the base's.
     */
    File romfs(File source) {
        // A program-addressed source has no fallback: a missing program romfs gives null.
        if (program > 0) { // program-addressed source: the selected program's folder
            File programDir = DumpLayout.programDir(source, program);
            File romfs = programDir == null ? null : new File(programDir, "romfs");
            return romfs != null && romfs.isDirectory() ? romfs : null;
        }
        File packed = new File(source, romfsRel);
        if (packed.isDirectory()) return packed;
        if (new File(source, "romfs").isDirectory()) return new File(source, "romfs"); // a cache tree
        File[] updates = new File(source, "updates").listFiles(File::isDirectory);
        File newest = null;
        // Only all-digit update folders that hold a romfs count. They are compared numerically, so
        // "10" beats "9".
        if (updates != null) for (File u : updates)
            if (u.getName().matches("\\d+") && new File(DumpLayout.root(u), "romfs").isDirectory()
                    && (newest == null || Long.parseLong(u.getName()) > Long.parseLong(newest.getName())))
                newest = u;
        if (newest != null) return new File(DumpLayout.root(newest), "romfs");
        File base = new File(DumpLayout.root(new File(source, "base")), "romfs");
        return base.isDirectory() ? base : null;
    }

    /** The romfs to launch with, as a path or a NUP spec; null when there is none. */
    String romfsPath(File source) throws IOException {
        if (DumpLayout.Direct.is(source)) {
            List<?> absent = DumpLayout.Direct.missing(source);
            if (!absent.isEmpty()) throw new IOException("missing NSP/XCI file for direct launch: " + absent.get(0));
            return DumpLayout.Direct.read(source).romfsSpec();
        }
        // A game version other than the packed one: that version's romfs.
        String version = gameVersion(source);
        // With program 0, a version different from the packed one can only come from versionWith,
        // so it is numeric.
        if (program == 0 && !version.equals(this.version)) {
            long update = Long.parseLong(version);
            return DumpLayout.hasRomfs(source, update) ? DumpLayout.path(source, update, "romfs") : null;
        }
        if (!Nup.isNup(source)) { // a source dir/dump root
            File romfs = romfs(source);
            return romfs == null ? null : romfs.getPath();
        }
        String selector = romfsSelector();
        File holder = Nup.holder(source, selector);
        Nup.Pkg pkg = Nup.open(holder).find(selector);
        if (pkg != null && pkg.romfsDir == 0xffffffffL && selector.startsWith("update/")) {
            // After the fallback, a missing or romfs-less package still gives null below.
            selector = DumpLayout.selector(source, pkg.version, true); // an update without romfs: the base's
            holder = Nup.holder(source, selector);
            pkg = Nup.open(holder).find(selector);
        }
        return pkg == null || pkg.romfsDir == 0xffffffffL ? null
                : Nup.spec(holder, selector, "romfs");
    }

    /** The program selector, else the source's version holding the pack's builds, else the
     *  packed version. */
    String gameVersion(File source) {
        if (program > 0) return programSelector();
        long newest = DumpLayout.versionWith(source, BuildCheck.builds(this));
        return newest >= 0 ? String.valueOf(newest) : version;
    }

    // --- add-ons ---

    /** The selector of the packed romfs, else the one for the packed version (0 when unparsable). */
    String romfsSelector() {
        Nup.Ref ref = null;
        // An unparsable romfs row is ignored. An unparsable packed version then falls back to 0.
        try { ref = Nup.parse(romfsRel); } catch (IllegalArgumentException ignored) { }
        if (ref != null && ref.selector != null) return ref.selector;
        long version = 0;
        try { version = Long.parseLong(this.version); } catch (NumberFormatException ignored) { }
        return Nup.versionSelector(version);
    }

    /** Does {@code source} ship add-on {@code index} with a romfs; false on any read trouble. */
    static boolean hasAddon(File source, int index) {
        try {
            for (Nup.Pkg pkg : Nup.open(source).of(2))
                if ((pkg.titleId & 0xfffL) == index && pkg.romfsDir != 0xffffffffL) return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    /** Makes one link at {@code link} pointing to {@code target}. */
    interface Linker {
        void link(String target, String link) throws IOException;
    }

    /**
     * Empties {@code dir}, then links each wanted entry to the source its value maps to. Returns a
     * line for every entry that could not be removed or linked; a failure does not stop the rest.
     */
    static List<String> makeAocLinks(File dir, Map<String, String> wanted,
                                     UnaryOperator<String> toSource, Linker linker) {
        List<String> problems = new ArrayList<>();
        File[] stale = dir.listFiles();
        // Only children are removed, and File.delete fails on a non-empty folder. Such failures
        // are reported, and linking still goes ahead.
        if (stale != null) for (File child : stale)
            if (!child.delete()) problems.add("cannot remove " + child + " (left from an earlier run)");
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            String target = toSource.apply(entry.getValue());
            String link = new File(dir, entry.getKey()).getPath();
            try {
                // One failing link is recorded and the remaining entries are still linked.
                linker.link(target, link);
            } catch (IOException e) {
                problems.add("cannot link " + link + " -> " + target + ": " + e.getMessage());
            }
        }
        return problems;
    }

    /** Delete one directory and its one-level children. */
    static void removeDir(File dir) {
        File[] children = dir.listFiles();
        // Only one level deep: a child folder that is not empty stays, and then the final delete
        // fails without any report.
        if (children != null) for (File f : children) f.delete();
        dir.delete();
    }

    /** The add-on links of a source, without reports. */
    Map<String, String> aocLinks(File source) {
        return aocLinks(source, null);
    }

    /**
     * The add-ons found for a source: link name -> file or folder. Missing ones are left out and,
     * when {@code warnings} is given, reported there.
     */
    Map<String, String> aocLinks(File source, List<String> warnings) {
        Map<String, String> out = new LinkedHashMap<>();
        if (DumpLayout.Direct.is(source)) {
            // A direct launch names its add-on files itself.
            try {
                for (DumpLayout.Direct.Aoc entry : DumpLayout.Direct.read(source).aoc.values()) {
                    // Direct add-ons are keyed "<index>.nsp" and point at the absolute file.
                    if (entry.file.isFile()) out.put(entry.index + ".nsp", entry.file.getAbsolutePath());
                    else if (warnings != null) warnings.add("add-on " + entry.index
                            + ": missing file " + entry.file + ": the game runs without it");
                }
            } catch (IOException e) {
                if (warnings != null) warnings.add("direct NSP add-ons unreadable (" + e.getMessage() + "): the game runs without them");
            }
            return out;
        }
        boolean nup = Nup.isNup(source);
        for (Map.Entry<Integer, String> entry : aoc.entrySet()) {
            if (!nup) {
                File folder = new File(source, entry.getValue()); // a plain folder dump
                if (folder.isDirectory()) out.put(String.valueOf(entry.getKey()), folder.getPath());
                else if (warnings != null) warnings.add("add-on " + entry.getKey()
                        + ": no folder " + entry.getValue() + " in " + source.getName()
                        + ": the game runs without it");
                continue;
            }
            // A NUP/NSP: the source itself, then its companions, then the file the row names
            // beside the source, whichever holds the add-on.
            File match = null;
            // Order: the source itself, then its companions, then the file the row names beside
            // the source.
            if (hasAddon(source, entry.getKey())) match = source.getAbsoluteFile();
            else for (Nup companion : Nup.companions(source))
                if (hasAddon(companion.file, entry.getKey())) { match = companion.file.getAbsoluteFile(); break; }
            if (match == null) try {
                Nup.Ref ref = Nup.parse(entry.getValue());
                File parent = source.getAbsoluteFile().getParentFile();
                // Only a row that parses, and a source with a parent folder, give a candidate
                // file.
                File cached = ref != null && parent != null ? new File(parent, ref.path) : null;
                if (cached != null && Nup.isNup(cached) && cached.isFile()
                        && hasAddon(cached, entry.getKey())) match = cached;
            } catch (IllegalArgumentException skip) { /* an unparsable row names no file */ }
            // The link name is the add-on index plus ".nsp" when the holder ends in .nsp, and
            // ".nup" otherwise.
            if (match != null) out.put(entry.getKey() + (match.getName().endsWith(".nsp") ? ".nsp" : ".nup"),
                    match.getPath());
            else if (warnings != null) warnings.add("add-on " + entry.getKey()
                    + " (pack.tsv aoc row " + entry.getValue()
                    + ") is in neither " + source.getName() + " nor the .nup the row names: the game runs without it");
        }
        return out;
    }
}
