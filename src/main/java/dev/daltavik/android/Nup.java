package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a .nup game package in place. The importer writes it; no Java does. Layout, all numbers
 * little-endian:
 * <pre>
 * header, 64 bytes:
 *   0  "NUP1"
 *   4  u32 format, 1
 *   8  u32 package count
 *  12  u32 node count
 *  16  u64 table length (the bytes right after the header)
 *  24  32 bytes: SHA-256 of the table
 *  56  u64 0
 * table:
 *   packages, 40 bytes each: u32 kind (0 base, 1 update, 2 DLC), u32 flags, u64 title id,
 *     u64 version, u32 exefs node, u32 romfs node, u32 meta node, u32 0
 *     (a node of 0xFFFFFFFF: none)
 *   nodes, one after another: u32 parent (0xFFFFFFFF at the top), u32 1 for a folder else 0,
 *     u64 offset of its bytes in the file, u64 size, u16 name length, the name in UTF-8
 * data: the files' bytes at their offsets.
 * </pre>
 * A package's exefs and romfs nodes are folders; "exefs/x" and "romfs/x" are looked up under them.
 * The meta node holds the package's control.nacp (0x4000 bytes), then its icon if any.
 * A selector names a package: "base", "update/&lt;version&gt;" or "dlc/&lt;16 hex digits&gt;". A spec
 * names a folder in a package: "&lt;file&gt;.nup:&lt;selector&gt;:&lt;path&gt;", the last two parts optional.
 */
final class Nup {
    static final long NONE = 0xFFFFFFFFL;
    private static final int HEADER = 64, PKG = 40;

    final File file;
    /** The table's hash: the same for two copies of one package file. */
    final String identity;
    final List<Pkg> packages;
    private final List<Node> nodes;

    static final class Pkg {
        final int kind;
        final int flags;
        final long titleId, version, exefsDir, romfsDir, metaNode;

        Pkg(int kind, int flags, long titleId, long version, long exefsDir, long romfsDir, long metaNode) {
            this.kind = kind; this.flags = flags; this.titleId = titleId; this.version = version;
            this.exefsDir = exefsDir; this.romfsDir = romfsDir; this.metaNode = metaNode;
        }

        /** How a spec names this package. */
        String selector() {
            switch (kind) {
                case 0: return "base";
                case 1: return "update/" + version;
                case 2: return String.format(Locale.ROOT, "dlc/%016X", titleId);
                default: return null;
            }
        }
    }

    static final class Node {
        final int index, parent;
        final boolean dir;
        final String name;
        final long offset, size;
        int childCount;
        final Map<String, Node> children = new HashMap<>();

        Node(int index, int parent, boolean dir, String name, long offset, long size) {
            this.index = index; this.parent = parent; this.dir = dir; this.name = name;
            this.offset = offset; this.size = size;
        }
    }

    /** A parsed spec: the package file, its selector (null: the newest) and the path ("" none). */
    static final class Ref {
        final String path, selector, sub;

        Ref(String path, String selector, String sub) {
            this.path = path; this.selector = selector; this.sub = sub;
        }
    }

    /** What a package's meta block says. */
    static final class Meta {
        final String title, version, publisher;
        final byte[] icon;
        final int languages;

        Meta(String title, String version, String publisher, byte[] icon, int languages) {
            this.title = title; this.version = version; this.publisher = publisher;
            this.icon = icon; this.languages = languages;
        }

        static Meta parse(byte[] block) {
            Nacp.Control c = Nacp.parse(block, Nacp.phoneLanguage());
            byte[] icon = block.length > Nacp.SIZE ? Arrays.copyOfRange(block, Nacp.SIZE, block.length) : null;
            return new Meta(c.title, c.version, c.publisher, icon, c.languages);
        }
    }

    /** The file a package is read from, and a key that changes when it does. */
    static final class Source implements AutoCloseable {
        final String key;

        Source(String key) { this.key = key; }

        @Override public void close() {}
    }

    private Nup(File file, String identity, List<Pkg> packages, List<Node> nodes) {
        this.file = file;
        this.identity = identity;
        this.packages = packages;
        this.nodes = nodes;
    }

    // ---------------------------------------------------------------- names

    static boolean isNup(File f) {
        return f != null && extOf(f.getName()) != null && f.getName().endsWith(extOf(f.getName()));
    }

    /** A .NUP or .Nsp: the name's case keeps the game and the tools from reading it. */
    static boolean wrongCase(File f) {
        return f != null && extOf(f.getName()) != null && !isNup(f);
    }

    /** ".nup" or ".nsp" for a name ending so in any case, else null. */
    static String extOf(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".nup") ? ".nup" : n.endsWith(".nsp") ? ".nsp" : null;
    }

    /** A package picked with the file picker and read where it is. */
    static boolean picked(File f) {
        return PickedNup.known(f);
    }

    static String versionSelector(long version) {
        return version == 0 ? "base" : "update/" + version;
    }

    static String spec(File holder, String selector, String relative) {
        return holder.getPath() + ":" + selector + (relative == null || relative.isEmpty() ? "" : ":" + relative);
    }

    /** Null for a plain path; IllegalArgumentException for a package spec that is malformed. */
    static Ref parse(String spec) {
        if (spec == null) return null;
        int end = -1;
        for (String ext : new String[] {".nup", ".nsp"}) {
            for (int i = spec.indexOf(ext); i >= 0; i = spec.indexOf(ext, i + 1)) {
                int after = i + ext.length();
                if (after == spec.length() || spec.charAt(after) == ':') { end = after; break; }
            }
            if (end >= 0) break;
        }
        if (end < 0) return null;
        String path = spec.substring(0, end);
        if (end == spec.length()) return new Ref(path, null, "");
        String rest = spec.substring(end + 1);
        int colon = rest.indexOf(':');
        String selector = colon < 0 ? rest : rest.substring(0, colon);
        String sub = colon < 0 ? "" : rest.substring(colon + 1);
        if (!selector.matches("base|update/\\d{1,18}|dlc/[0-9A-Fa-f]{16}")
                || sub.startsWith("/") || sub.endsWith("/") || (colon >= 0 && sub.isEmpty()))
            throw new IllegalArgumentException("not a package spec: " + spec);
        return new Ref(path, selector, sub);
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Source source(File f) throws IOException {
        if (!f.isFile()) throw new IOException(f + " is not there");
        return new Source(f.getCanonicalPath() + ":" + f.length() + ":" + f.lastModified());
    }

    // ---------------------------------------------------------------- opening

    private static final Map<String, Nup> cache = new HashMap<>();

    /** The package's table, read and checked; kept while the file stays the same. */
    static Nup open(File f) throws IOException {
        if (!f.isFile()) {
            if (picked(f)) throw new PickedNup.Lost(f.getName() + " is no longer where it was picked");
            throw new IOException(f + " is not there");
        }
        String key = f.getAbsolutePath() + ":" + f.length() + ":" + f.lastModified();
        synchronized (cache) {
            Nup known = cache.get(key);
            if (known != null) return known;
        }
        Nup nup = f.getName().endsWith(".nsp") ? Nsp.open(f) : read(f);
        synchronized (cache) {
            if (cache.size() > 32) cache.clear();
            cache.put(key, nup);
        }
        return nup;
    }

    /** As open: the table is all that is read. */
    static Nup peek(File f) throws IOException {
        return open(f);
    }

    private static Nup read(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long length = in.length();
            if (length < HEADER) throw new IOException("too short for a .nup");
            byte[] head = new byte[HEADER];
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (h.getInt(0) != 0x3150554E) throw new IOException("not a .nup (no NUP1 at its start)");
            if (h.getInt(4) != 1) throw new IOException("a .nup of format " + h.getInt(4) + ", not 1");
            long pkgCount = h.getInt(8) & NONE, nodeCount = h.getInt(12) & NONE, tocLength = h.getLong(16);
            if (tocLength < pkgCount * PKG || tocLength > length - HEADER || tocLength > 256L << 20)
                throw new IOException("its table of contents is cut short");
            byte[] toc = new byte[(int) tocLength];
            in.readFully(toc);
            byte[] hash = sha256().digest(toc);
            if (!Arrays.equals(hash, Arrays.copyOfRange(head, 24, 56)))
                throw new IOException("its table of contents is damaged (hash differs)");
            ByteBuffer t = ByteBuffer.wrap(toc).order(ByteOrder.LITTLE_ENDIAN);
            List<Pkg> pkgs = new ArrayList<>();
            for (int i = 0; i < pkgCount; i++) {
                pkgs.add(new Pkg(t.getInt(), t.getInt(), t.getLong(), t.getLong(),
                        t.getInt() & NONE, t.getInt() & NONE, t.getInt() & NONE));
                t.getInt();
            }
            List<Node> nodes = new ArrayList<>();
            try {
                for (int i = 0; i < nodeCount; i++) {
                    int parent = t.getInt(), dir = t.getInt();
                    long offset = t.getLong(), size = t.getLong();
                    byte[] name = new byte[t.getShort() & 0xFFFF];
                    t.get(name);
                    if (dir == 0 && (offset < 0 || size < 0 || offset + size > length || offset + size < 0))
                        throw new IOException("entry " + i + " lies past the end of the file");
                    nodes.add(new Node(i, parent, dir != 0, new String(name, StandardCharsets.UTF_8), offset, size));
                }
            } catch (java.nio.BufferUnderflowException e) {
                throw new IOException("its table of contents is cut short");
            }
            for (Node n : nodes) {
                if (n.parent == -1) continue;
                if ((n.parent & NONE) >= nodes.size() || !nodes.get(n.parent).dir)
                    throw new IOException("entry " + n.index + " has no folder above it");
                Node p = nodes.get(n.parent);
                p.children.put(n.name, n);
                p.childCount++;
            }
            for (Pkg p : pkgs)
                for (long d : new long[] {p.exefsDir, p.romfsDir, p.metaNode})
                    if (d != NONE && d >= nodes.size()) throw new IOException("a package names entry " + d + ", which is not there");
            return new Nup(f, hex(hash), Collections.unmodifiableList(pkgs), nodes);
        }
    }

    /** Built by Nsp for a package file it has read. */
    static Nup of(File f, String identity, List<Pkg> packages) {
        return new Nup(f, identity, packages, new ArrayList<>());
    }

    /** The other package files beside this one that belong to the same game. */
    static List<Nup> companions(File f) {
        List<Nup> out = new ArrayList<>();
        File dir = f.getAbsoluteFile().getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return out;
        long app;
        try {
            app = open(f).app();
        } catch (IOException e) {
            return out;
        }
        Arrays.sort(files);
        for (File other : files) {
            if (!isNup(other) || other.getAbsoluteFile().equals(f.getAbsoluteFile())) continue;
            try {
                Nup n = open(other);
                if (n.app() == app) out.add(n);
            } catch (IOException ignored) { /* not one of this game's */ }
        }
        return out;
    }

    /** The file among f and its companions that holds the selector's package; f when none does. */
    static File holder(File f, String selector) {
        try {
            if (open(f).find(selector) != null) return f;
        } catch (IOException e) {
            return f;
        }
        for (Nup c : companions(f)) if (c.find(selector) != null) return c.file;
        return f;
    }

    // ---------------------------------------------------------------- packages

    /** The game's id that all its packages share: the base's. */
    private long app() {
        for (Pkg p : packages) return p.kind == 2 ? (p.titleId ^ 0x1000L) & ~0xFFFL : p.titleId & ~0xFFFL;
        return -1;
    }

    Pkg find(String selector) {
        if (selector == null) return null;
        for (Pkg p : packages) if (selector.equalsIgnoreCase(p.selector())) return p;
        return null;
    }

    Pkg base() {
        for (Pkg p : packages) if (p.kind == 0) return p;
        return null;
    }

    /** The newest update, else the base. */
    Pkg newest() {
        Pkg best = null;
        for (Pkg p : packages) if (p.kind == 1 && (best == null || p.version > best.version)) best = p;
        return best != null ? best : base();
    }

    List<Pkg> of(int kind) {
        List<Pkg> out = new ArrayList<>();
        for (Pkg p : packages) if (p.kind == kind) out.add(p);
        return out;
    }

    Node dir(long index) throws IOException {
        if (index == NONE || index < 0 || index >= nodes.size()) return null;
        return nodes.get((int) index);
    }

    /** The entry at "exefs/..." or "romfs/..." in a package, or null. */
    Node lookup(Pkg pkg, String path) throws IOException {
        String[] parts = path.split("/");
        Node at = parts[0].equals("exefs") ? dir(pkg.exefsDir) : parts[0].equals("romfs") ? dir(pkg.romfsDir) : null;
        for (int i = 1; at != null && i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            at = at.dir ? at.children.get(parts[i]) : null;
        }
        return at;
    }

    /** An entry's bytes, at most max of them (all for a negative max). */
    byte[] read(Node node, long max) throws IOException {
        if (node == null || node.dir) throw new IOException("not a file in " + file.getName());
        long n = max < 0 ? node.size : Math.min(max, node.size);
        if (n > Integer.MAX_VALUE - 8) throw new IOException(node.name + " is too big to read whole");
        byte[] out = new byte[(int) n];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(node.offset);
            in.readFully(out);
        }
        return out;
    }

    void hashTo(Node node, MessageDigest sink) throws IOException {
        if (node == null || node.dir) throw new IOException("not a file in " + file.getName());
        byte[] buf = new byte[1 << 16];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(node.offset);
            for (long left = node.size; left > 0; ) {
                int c = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (c < 0) throw new IOException(file.getName() + " ends inside " + node.name);
                sink.update(buf, 0, c);
                left -= c;
            }
        }
    }

    /** The package's meta block, or null when it has none. */
    byte[] metaBlock(Pkg pkg) throws IOException {
        Node n = dir(pkg.metaNode);
        return n == null || n.dir ? null : read(n, -1);
    }

    /** The program id in the newest main.npdm, else the base's title id. */
    String programId() throws IOException {
        Pkg p = newest();
        if (p == null) throw new IOException(file.getName() + " has neither a base package nor an update");
        Node npdm = lookup(p, "exefs/main.npdm");
        if (npdm == null || npdm.dir) return String.format(Locale.ROOT, "%016X", app());
        return Pack.programId(read(npdm, -1), file.getName() + ":" + p.selector() + "/exefs/main.npdm");
    }

    /** The newest meta block's title, version, publisher and icon; empty fields when none. */
    Meta gameMeta() throws IOException {
        List<Pkg> order = new ArrayList<>(of(1));
        order.sort((a, b) -> Long.compare(b.version, a.version));
        order.addAll(of(0));
        for (Pkg p : order) {
            byte[] block = metaBlock(p);
            if (block != null) return Meta.parse(block);
        }
        return new Meta(null, null, null, null, 0);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }
}
