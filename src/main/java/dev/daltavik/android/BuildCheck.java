package dev.daltavik.android;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks that a pack was made from the game build the dump holds, by comparing the module build IDs the
 * pack records against the modules in the dump.
 */
final class BuildCheck {
    /**
     * OK carries a null message and an empty detail. label() returns null for it.
     */
    static final Result OK = new Result(Kind.OK, null, "");

    private BuildCheck() {}

    /** Where a dump folder keeps a module: a program's {@code exefs/}, an update folder, or the base's. */
    static File module(File dump, String version, String module) {
        if (version.startsWith("program/")) {
            // "program/" is 8 characters, so "program/1" gives program 1. A non-numeric suffix
            // throws NumberFormatException from here.
            File programExefs = DumpLayout.programDir(dump, Integer.parseInt(version.substring(8)));
            // When DumpLayout has no folder for that program, the path under the dump is used as
            // written, e.g. "program/1/exefs/main".
            return new File(programExefs == null ? new File(dump, version) : programExefs, "exefs/" + module);
        }
        long titleId;
        try {
            titleId = Long.parseLong(version);
        } catch (NumberFormatException e) {
            // A non-numeric version names a folder under updates/.
            return new File(dump, "updates/" + version + "/exefs/" + module);
        }
        File baseExefs = new File(DumpLayout.path(dump, titleId, "exefs/" + module));
        // The base path is replaced only when it is missing and the dump's own exefs/ has the
        // module. Otherwise the base path is returned even if absent, and exists() reports it.
        if (!baseExefs.isFile() && new File(dump, "exefs/" + module).isFile()) {
            // Fall back to the module in the dump's own exefs/ folder.
            return new File(dump, "exefs/" + module);
        }
        return baseExefs;
    }

    /** {@link #module} for a dump that may be a single {@code .nup}. */
    static Mod mod(File dump, String version, String module) {
        if (!Nup.isNup(dump)) {
            File f = module(dump, version, module);
            return new Mod(f, null, null, rel(dump, f), null);
        }
        if (version.startsWith("program/")) {
            // A .nup holds program 0 only, so another program's module fails closed.
            return new Mod(null, null, null, version + "/exefs/" + module,
                    "a .nup holds program 0 only; this pack's " + version + " is read from a dump folder");
        }
        long title;
        try {
            title = Long.parseLong(version);
        } catch (NumberFormatException e) {
            title = -1;
        }
        // A non-numeric version is looked up as an update entry of that name.
        String base = title >= 0 ? DumpLayout.selector(dump, title, false) : "update/" + version;
        String name = base + "/exefs/" + module;
        try {
            Nup holder = Nup.open(Nup.holder(dump, base));
            Nup.Pkg pkg = holder.find(base);
            return new Mod(null, holder,
                    pkg == null ? null : holder.lookup(pkg, "exefs/" + module), name, null);
        } catch (java.io.IOException e) {
            return new Mod(null, null, null, name, e.getMessage());
        }
    }

    /** The path {@code f} carries under {@code dump}, for a message narrower than the whole absolute path. */
    private static String rel(File dump, File f) {
        // The trailing "/" keeps a dump "a/b" from matching a file under "a/bc".
        String r = dump.getPath() + "/", p = f.getPath();
        return p.startsWith(r) ? p.substring(r.length()) : p;
    }

    /** A mod module read in place — a dump folder's file or a nup entry, same shape. */
    static final class Mod {
        final File file;
        final Nup nup;
        final Nup.Node node;
        final String label;
        /** Non-null when the module cannot be read. */
        final String error;

        private Mod(File file, Nup nup, Nup.Node node, String label, String error) {
            this.file = file;
            this.nup = nup;
            this.node = node;
            this.label = label;
            this.error = error;
        }

        boolean exists() {
            if (file != null) return file.isFile();
            // A directory entry does not count as a module.
            return node != null && !node.dir;
        }

        /** The leading {@code n} bytes of the module. */
        byte[] head(int n) throws java.io.IOException {
            if (error != null) throw new java.io.IOException(error);
            if (nup != null) return nup.read(node, n);
            try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "r")) {
                // The length is clamped to the file, so a short file yields a short array instead
                // of an EOF from readFully.
                byte[] b = new byte[(int) Math.min((long) n, f.length())];
                f.readFully(b);
                return b;
            }
        }

        /** Stream the module's bytes into {@code sink}. */
        void hash(MessageDigest sink) throws java.io.IOException {
            if (error != null) throw new java.io.IOException(error);
            if (nup != null) {
                nup.hashTo(node, sink);
                return;
            }
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                byte[] b = new byte[1 << 16];
                // The loop ends when read returns -1 at end of stream.
                for (int n; (n = in.read(b)) > 0; ) {
                    sink.update(b, 0, n);
                }
            }
        }

        /** Size+mtime for a folder file, the archive identity and entry for a nup. */
        String stamp() {
            return file != null ? file.length() + ":" + file.lastModified()
                    : nup == null ? "none" : nup.identity + ":" + label;
        }
    }

    /** The verdict, in the words the UI shows; {@code detail} is a short technical summary. */
    static final class Result {
        final Kind kind;
        final String message;
        final String detail;

        Result(Kind kind, String message, String detail) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
        }

        boolean ok() {
            return kind == Kind.OK;
        }

        /** A short title for the verdict, or null for a pack this check passes. */
        String label() {
            return switch (kind) {
                case OTHER_BUILD -> "Pack is for another build";
                case MISSING -> "Pack is for another update";
                case UNREADABLE -> "Game file cannot be read";
                case UNSUPPORTED -> "Untested game version";
                case ROMFS -> "Game data of another version";
                default -> null;
            };
        }
    }

    /** Why the pack and the dump do not fit together. */
    enum Kind {
        OK,
        /** An embedded module build id disagrees with the dump's. */
        OTHER_BUILD,
        /** The pack names a module the dump does not have. */
        MISSING,
        /** The dump's module cannot be read. */
        UNREADABLE,
        /** The pack's build ids match no version {@link Profile} knows. */
        UNSUPPORTED,
        /** {@link RomfsCheck} rejects the game data. */
        ROMFS
    }

    /** Short form of a module build ID. */
    private static String shortId(String buildId) {
        // 16 hex digits show the first 8 bytes of the id.
        return buildId.length() > 16 ? buildId.substring(0, 16) : buildId;
    }

    /** The pack's {@code "module=buildid"} entries as {@code "module" -> "buildid"}, build ids lowercased. */
    static Map<String, String> builds(Pack pack) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String v : pack.builds) {
            int eq = v.indexOf('=');
            if (eq > 0) {
                // Entries without '=' or with an empty module name are skipped. For a repeated
                // module the later id wins. Lowercasing matches the lowercase hex from nsoBuildId.
                m.put(v.substring(0, eq), v.substring(eq + 1).toLowerCase(Locale.ROOT));
            }
        }
        return m;
    }

    /** Compare every module build ID the pack embeds against the module in {@code dump}. */
    static Result build(Pack pack, File dump) {
        Map<String, String> packBuilds = builds(pack);
        // The map is empty when the pack records no ids or none in "module=buildid" form.
        if (packBuilds.isEmpty()) {
            return OK; // no build ids recorded: nothing to compare
        }
        String game = pack.name.isEmpty() ? pack.titleId : pack.name;
        StringBuilder diff = new StringBuilder();
        String version = pack.gameVersion(dump);
        String firstJit = null, firstPack = null, firstDump = null;
        for (Map.Entry<String, String> e : packBuilds.entrySet()) {
            Mod installed = mod(dump, version, e.getKey());
            // The error is checked before exists(), so a .nup that fails to open is reported as
            // UNREADABLE rather than MISSING.
            if (installed.error != null) {
                return new Result(Kind.UNREADABLE, installed.error, installed.label + ": " + installed.error);
            }
            if (!installed.exists()) {
                return new Result(Kind.MISSING,
                        "The pack is for " + game + " " + Profile.versionName(parse(pack.version))
                                + ", but the game " + (installed.nup == null ? "folder" : ".nup")
                                + " has no " + installed.label + ". Pick the dump that has that update,"
                                + " or Prepare again from this one.",
                        "no " + installed.label + " (pack version " + pack.version + ")");
            }
            String have;
            try {
                // 96 bytes cover the build id at offset 64 plus its 32 bytes. A shorter module
                // fails in nsoBuildId and is reported as UNREADABLE.
                have = nsoBuildId(installed.head(96), installed.label);
            } catch (java.io.IOException e2) {
                return new Result(Kind.UNREADABLE,
                        installed.label + " cannot be read: " + e2.getMessage(),
                        installed.label + ": " + e2.getMessage());
            }
            String want = e.getValue();
            // The pack's build id may be a prefix of the full one.
            if (have.startsWith(want)) {
                continue;
            }
            diff.append(diff.length() == 0 ? "" : "; ").append(e.getKey())
                    .append(": pack ").append(shortId(want))
                    .append(", game ").append(shortId(have))
                    .append(" (").append(installed.label).append(')');
            // Only the first mismatch feeds the message. The detail lists every mismatch.
            if (firstJit == null) {
                firstJit = e.getKey();
                firstPack = want;
                firstDump = have;
            }
        }
        if (firstJit != null) {
            return new Result(Kind.OTHER_BUILD,
                    "The pack was made from another build of " + game + " ("
                            + firstJit + " " + shortId(firstPack) + "\u2026) than the one in the game "
                            + (Nup.isNup(dump) ? ".nup" : "folder") + " ("
                            + shortId(firstDump) + "\u2026, " + Profile.versionName(parse(pack.version))
                            + "). Its code would crash with this game: Prepare again rewrites the game's code"
                            + " from this dump (a few minutes; shaders are kept).\n\nBuild IDs that differ: "
                            + diff,
                    diff.toString());
        }
        // The pack's build ids must match at least one version the profile knows.
        Profile profile = Profile.of(pack.titleId);
        // With no profile, or a profile with no builds, the support check is skipped.
        Map<Long, Map<String, String>> known = profile == null ? Map.of() : profile.buildMap();
        if (!known.isEmpty()) {
            boolean covered = false;
            for (Map<String, String> buildIds : known.values()) {
                // |= does not stop early; every known version is still tested, and the result is
                // the same.
                covered |= sameBuild(buildIds, packBuilds);
            }
            if (!covered) {
                // A non-numeric pack version parses to -1. That key gives no entry, so the detail
                // lists the tested versions instead.
                Map<String, String> packedAt = known.get(parse(pack.version));
                StringBuilder diff2 = new StringBuilder();
                if (packedAt != null) {
                    for (Map.Entry<String, String> e : packedAt.entrySet()) {
                        String have = packBuilds.get(e.getKey());
                        if (have != null && !have.startsWith(e.getValue()) && !e.getValue().startsWith(have)) {
                            diff2.append(diff2.length() == 0 ? "" : "; ").append(e.getKey())
                                    .append(": pack ").append(shortId(have))
                                    .append(", app ").append(shortId(e.getValue()));
                        }
                    }
                }
                StringBuilder tested = new StringBuilder();
                for (Long v : known.keySet()) {
                    tested.append(tested.length() == 0 ? "" : ", ").append(v);
                }
                // profile is non-null here because known is only non-empty when a profile was
                // found.
                return new Result(Kind.UNSUPPORTED,
                        "The pack is for " + game + " (" + Profile.versionName(parse(pack.version))
                                + "), a version this app has not been tested with (it supports "
                                + profile.supportedShort() + ").",
                        (packedAt == null ? "pack version " + pack.version + ", app supports " + tested
                                : diff2.toString())
                                + "\n" + profile.supported());
            }
        }
        String romfsFile = null;
        try {
            romfsFile = pack.romfsPath(dump);
        } catch (java.io.IOException ignored) {
            // no romfs path: RomfsCheck gets null
        }
        // The version passed here comes from the dump, not from the pack. romfsFile stays null
        // when romfsPath failed.
        RomfsCheck.Bad romfs = RomfsCheck.check(profile, romfsFile, packBuilds.get("main"), parse(version));
        return romfs == null ? OK : new Result(Kind.ROMFS, romfs.text, romfs.detail);
    }

    private static boolean sameBuild(Map<String, String> supported, Map<String, String> pack) {
        if (supported.isEmpty()) {
            return false; // an empty build list matches nothing
        }
        for (Map.Entry<String, String> e : supported.entrySet()) {
            String have = pack.get(e.getKey());
            // Here a prefix in either direction counts as a match. A module the pack does not
            // record never rules a version out.
            if (have != null && !have.startsWith(e.getValue()) && !e.getValue().startsWith(have)) {
                return false;
            }
        }
        return true;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Extract the module build ID stored at offset 64 of an NSO header as 64 lowercase hex digits.
     */
    static String nsoBuildId(byte[] nso, String name) throws java.io.IOException {
        if (nso.length < 96 || nso[0] != 'N' || nso[1] != 'S' || nso[2] != 'O' || nso[3] != '0') {
            throw new java.io.IOException(name + " is not an NSO");
        }
        StringBuilder sb = new StringBuilder();
        // Each byte is masked with 0xff so a negative byte prints as two digits; byte -1 becomes
        // "ff", not "ffffffff". 32 bytes give 64 hex digits.
        for (int i = 0; i < 32; i++) {
            sb.append(String.format(Locale.ROOT, "%02x", nso[64 + i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * A token for "the same dump as last time": the title, the newest version and the first 32 hex digits
     * of the main NSO's build id. Null when no usable dump is found.
     */
    static String gameKey(File dump, String titleId) {
        try {
            long newest = DumpLayout.newest(dump);
            if (newest < 0) return null;
            String version = String.valueOf(newest);
            Mod main = mod(dump, version, "main");
            if (!main.exists()) return null;
            String buildId = nsoBuildId(main.head(96), main.label);
            // The title is uppercased so the key does not depend on its case. 32 of the 64 hex
            // digits are kept.
            return titleId.toUpperCase(Locale.ROOT) + ":" + version + ":"
                    + buildId.substring(0, 32);
        } catch (java.io.IOException | RuntimeException | OutOfMemoryError e) {
            // A damaged dump yields no token rather than failing the caller.
            return null;
        }
    }
}
