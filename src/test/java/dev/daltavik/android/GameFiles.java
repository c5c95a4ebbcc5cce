/*
 * Builds game inputs on disk for tests: NSO and NPDM headers as byte arrays, dump folders with
 * exefs and romfs under base or updates/<version>, a zipped build kit in the app's files folder,
 * and .nup containers. dump(File, Profile) reads the profile's first build entry and its romfs
 * checks, so the written modules and text files hold the ids and lines the profile looks for. Pkg
 * collects a package's files and optional meta; nup turns a list of them into a node tree, a table
 * of contents and a data area behind a 64-byte header holding a hash of that table. Every file is
 * written through write, which makes the parent folders first.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test input: a game's files made here, as a dump folder or a .nup in Nup's layout. */
final class GameFiles {
    /**
     * Sixteen hex digits; callers parse it with Long.parseUnsignedLong(TITLE, 16), which accepts
     * any 64-bit value, including one with the top bit set.
     */
    static final String TITLE = "0100000000010000";

    /** An NSO header whose build id starts with the given byte. */
    static byte[] nso(int id) {
        byte[] b = new byte[256];
        b[0] = 'N'; b[1] = 'S'; b[2] = 'O'; b[3] = '0';
        // The 32 id bytes at offset 64 run id, id+1, ...; for id 1 they are 1 through 32, and the
        // byte cast wraps any value above 127.
        for (int i = 0; i < 32; i++) b[64 + i] = (byte) (id + i);
        return b;
    }

    /** An NPDM naming the program id. */
    static byte[] npdm(long programId) {
        ByteBuffer b = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        // The absolute putInt writes 128, the offset where the ACI0 block starts below, without
        // moving the buffer's position past "META".
        b.put("META".getBytes(StandardCharsets.US_ASCII)).putInt(0x70, 128);
        b.position(128);
        // The program id goes at 128 + 16 = 144 and fills the last 8 of the 152 bytes.
        b.put("ACI0".getBytes(StandardCharsets.US_ASCII)).putLong(128 + 16, programId);
        return b.array();
    }

    /** A dump folder: base/exefs/{main,main.npdm} and base/romfs/data.txt. */
    static File dump(File dir) throws IOException {
        write(new File(dir, "base/exefs/main"), nso(1));
        write(new File(dir, "base/exefs/main.npdm"), npdm(Long.parseUnsignedLong(TITLE, 16)));
        write(new File(dir, "base/romfs/data.txt"), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** An NSO header carrying the build id given in hex (zero-padded). */
    static byte[] nso(String buildHex) {
        // Starts from nso(0) to keep the magic bytes, then zeroes the 32 id bytes so that a short
        // hex string leaves the rest at zero.
        byte[] b = nso(0);
        java.util.Arrays.fill(b, 64, 96, (byte) 0);
        // Reads two digits per byte and stops after 32 bytes; an odd trailing digit is dropped, so
        // "ab1" gives 0xab and then zeros.
        for (int i = 0; i + 1 < buildHex.length() && i / 2 < 32; i += 2)
            b[64 + i / 2] = (byte) Integer.parseInt(buildHex.substring(i, i + 2), 16);
        return b;
    }

    /**
     * A dump folder of the profile's first supported build: its modules with the build ids the
     * profile names, its main.npdm, and a RomFS holding what the profile's checks read. Returns the
     * version.
     */
    static long dump(File dir, Profile p) throws IOException {
        // Takes the first entry in the map's iteration order; an empty map would throw here, which
        // is why profile() only returns profiles with a non-empty build map.
        Map.Entry<Long, Map<String, String>> build = p.buildMap().entrySet().iterator().next();
        long version = build.getKey();
        // Version 0 goes to "base"; any other version, for example 3, goes to "updates/3".
        File root = new File(dir, version == 0 ? "base" : "updates/" + version);
        for (Map.Entry<String, String> m : build.getValue().entrySet())
            write(new File(root, "exefs/" + m.getKey()), nso(m.getValue()));
        write(new File(root, "exefs/main.npdm"), npdm(Long.parseUnsignedLong(p.titleId, 16)));
        write(new File(root, "romfs/data.txt"), "one\n".getBytes(StandardCharsets.UTF_8));
        // Rules are separated by ';' and each has the form path|line|text; the empty check is
        // needed because splitting "" returns one empty rule, not none.
        for (String rule : p.romfsChecks.isEmpty() ? new String[0] : p.romfsChecks.split(";")) {
            String[] f = rule.split("\\|", -1);
            if (f.length != 3) continue;
            StringBuilder text = new StringBuilder();
            // Writes line-1 blank lines first, so the text lands on that 1-based line: for
            // "data.txt|3|x" the file is two newlines, then "x". A rule naming data.txt replaces
            // the file written above.
            for (int i = 1; i < Integer.parseInt(f[1]); i++) text.append('\n');
            // The word "main" stands for the main module's build id from the build map, so a check
            // can compare it with what the NSO header holds.
            text.append(f[2].equals("main") ? build.getValue().get("main") : f[2]).append('\n');
            write(new File(root, "romfs/" + f[0]), text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return version;
    }

    /** The first profile the app plays with shaders it makes itself. */
    static Profile profile() {
        // The profile must not need guest Vulkan, and its first build must list a "main" module,
        // because the copy test reads base/exefs/main from the dump.
        for (Profile p : Profile.all())
            if (!Pack.guestVulkan(p.titleId) && !p.buildMap().isEmpty()
                    && p.buildMap().values().iterator().next().containsKey("main")) return p;
        throw new AssertionError("no profile to build");
    }

    /** The title's build kit as a player's unchecked one, holding its game.tsv and its shader table. */
    static void kit(android.content.Context c, String titleId, String gameTsv, String... shaderMap) throws IOException {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // The zip is built in memory: kit.tsv with format 1 and the title id, the game.tsv, and a
        // shader_map.tsv only when rows are given.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("kit.tsv"));
            out.write(("format\t1\ntitle_id\t" + titleId + "\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new java.util.zip.ZipEntry("dm/games/" + titleId + "/game.tsv"));
            out.write(gameTsv.getBytes(StandardCharsets.UTF_8));
            if (shaderMap.length > 0) {
                out.putNextEntry(new java.util.zip.ZipEntry("dm/games/" + titleId + "/shader_map.tsv"));
                // A header comment line comes first, then the rows joined by newlines, each
                // expected to hold the five tab-separated fields that header names.
                out.write(("# file\tstage\tindex\tkey\tpath\n" + String.join("\n", shaderMap) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        write(new File(c.getFilesDir(), "peanuts/kits/unchecked-" + titleId + ".zip"), zip.toByteArray());
    }

    static void write(File f, byte[] bytes) throws IOException {
        // mkdirs' result is not checked; if the folder cannot be made, Files.write fails with an
        // IOException instead.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** One package of a .nup being made: its kind, ids and files by path ("exefs/main"). */
    static final class Pkg {
        /**
         * Flags are always 0 from the constructor; meta stays null unless a caller assigns it.
         */
        final int kind, flags;
        final long titleId, version;
        /**
         * Insertion order is kept, so nodes are emitted in the order files were added; adding the
         * same path again replaces the bytes but keeps the first position.
         */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] meta;

        Pkg(int kind, long titleId, long version) {
            this.kind = kind; this.titleId = titleId; this.version = version; this.flags = 0;
        }

        Pkg file(String path, byte[] bytes) { files.put(path, bytes); return this; }
    }

    /** A control.nacp with a title and shown version, and an icon after it. */
    static byte[] meta(String title, String version, byte[] icon) {
        // Title at offset 0, shown version at 0x3060, a 1 at 0x302C, and the icon appended at
        // 0x4000; everything else stays zero.
        byte[] b = new byte[0x4000 + icon.length];
        byte[] t = title.getBytes(StandardCharsets.UTF_8), v = version.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, 0, t.length);
        System.arraycopy(v, 0, b, 0x3060, v.length);
        b[0x302C] = 1;
        System.arraycopy(icon, 0, b, 0x4000, icon.length);
        return b;
    }

    /** Writes the packages as a .nup in the layout Nup reads. */
    static File nup(File f, Pkg... pkgs) throws IOException {
        // Nodes from all packages share one list, and their indexes are the parent references
        // written into the table.
        List<Object[]> nodes = new ArrayList<>(); // parent, dir, name, bytes
        List<long[]> pkgRows = new ArrayList<>();
        for (Pkg p : pkgs) {
            // Row fields: kind, flags, title id, version, exefs root node, the other root node,
            // and the control node; 0xFFFFFFFF becomes -1 when cast to int.
            long[] row = {p.kind, p.flags, p.titleId, p.version, 0xFFFFFFFFL, 0xFFFFFFFFL, 0xFFFFFFFFL};
            Map<String, Integer> dirs = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> e : p.files.entrySet()) {
                String[] parts = e.getKey().split("/");
                String at = parts[0];
                // The first path segment becomes a root node with parent -1; "exefs" records its
                // index in slot 4 of the row and any other root name in slot 5.
                if (!dirs.containsKey(at)) {
                    dirs.put(at, nodes.size());
                    nodes.add(new Object[] {-1, true, at, null});
                    row[at.equals("exefs") ? 4 : 5] = nodes.size() - 1;
                }
                // Walks the remaining segments. Middle folders are made once per package, keyed by
                // their full path, and the last segment always adds a file node. For "exefs/main"
                // the nodes are exefs (parent -1) and main (parent exefs).
                for (int i = 1; i < parts.length; i++) {
                    String path = at + "/" + parts[i];
                    boolean last = i == parts.length - 1;
                    if (last || !dirs.containsKey(path)) {
                        nodes.add(new Object[] {dirs.get(at), !last, parts[i], last ? e.getValue() : null});
                        if (!last) dirs.put(path, nodes.size() - 1);
                    }
                    at = path;
                }
            }
            if (p.meta != null) {
                // Records the control node's index before adding it, so that the index equals its
                // place in the list.
                row[6] = nodes.size();
                nodes.add(new Object[] {-1, false, "control", p.meta});
            }
            pkgRows.add(row);
        }
        // Each package row takes 4+4+8+8+4+4+4+4 = 40 bytes, and each node takes a fixed 4+4+8+8+2
        // = 26 bytes plus its UTF-8 name.
        int tocSize = pkgRows.size() * 40;
        for (Object[] n : nodes) tocSize += 26 + ((String) n[2]).getBytes(StandardCharsets.UTF_8).length;
        ByteBuffer toc = ByteBuffer.allocate(tocSize).order(ByteOrder.LITTLE_ENDIAN);
        for (long[] r : pkgRows)
            toc.putInt((int) r[0]).putInt((int) r[1]).putLong(r[2]).putLong(r[3])
                    .putInt((int) r[4]).putInt((int) r[5]).putInt((int) r[6]).putInt(0);
        // Data starts right after the 64-byte header and the table, so file offsets are absolute
        // positions in the .nup.
        long offset = 64 + tocSize;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object[] n : nodes) {
            byte[] bytes = (byte[]) n[3], name = ((String) n[2]).getBytes(StandardCharsets.UTF_8);
            // Folders get offset and size 0; a file gets the current end of the data area, and its
            // bytes are then appended, so offsets rise in node order.
            toc.putInt((Integer) n[0]).putInt((Boolean) n[1] ? 1 : 0)
                    .putLong(bytes == null ? 0 : offset + data.size()).putLong(bytes == null ? 0 : bytes.length)
                    .putShort((short) name.length).put(name);
            if (bytes != null) data.write(bytes);
        }
        ByteBuffer head = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds magic, format 1, package count, node count, the table size as a long,
        // and a hash of the table: 56 bytes, with the last 8 left zero.
        head.put("NUP1".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(pkgRows.size())
                .putInt(nodes.size()).putLong(tocSize).put(Nup.sha256().digest(toc.array()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        out.write(toc.array());
        out.write(data.toByteArray());
        write(f, out.toByteArray());
        return f;
    }
}
