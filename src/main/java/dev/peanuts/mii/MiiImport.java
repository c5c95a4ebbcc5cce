/*
 * Turns an import stream into a list of Miis. read() peeks at the first four bytes. A zip goes to
 * fromZip(), which picks one database entry. Anything else is read whole into memory. Both paths
 * end in parse(), which chooses a decoder by exact byte length: a 6808-byte database, a 68-byte
 * StoreData or an 88-byte CharInfo. newOnes() then filters the decoded Miis against what is
 * already held, by create id, with a cap of 100.
 */
package dev.peanuts.mii;

import dev.daltavik.android.Streams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads Miis from an import stream: a zip holding a {@code MiiDatabase.dat}, the raw database itself,
 * or a single StoreData or CharInfo Mii. Everything turns into the same list of {@link MiiStore.Mii},
 * so importing never cares where a Mii came from.
 */
public final class MiiImport {

    public static final int MAGIC = 0x4244464E;          // "NFDB" as stored little-endian
    public static final int DATABASE = 100 * 68 + 8;     // 4-byte magic, 100 StoreData entries, 4 trailing bytes
    /**
     * One StoreData entry, and also the exact length parse() accepts for a lone StoreData file.
     */
    public static final int STORE_DATA = 68;

    /** Cap on how many bytes are read from a stream or from a single zip entry. */
    private static final int ENTRY_MAX = 1024 * 1024;

    private MiiImport() {
    }

    /** What the importer found, with a word describing it. */
    public static final class Found {
        /**
         * Empty rather than null when nothing usable was found; kind then gives the reason as a
         * readable phrase.
         */
        public final List<MiiStore.Mii> miis;
        public final String kind;

        Found(List<MiiStore.Mii> miis, String kind) {
            this.miis = miis;
            this.kind = kind;
        }
    }

    /**
     * Reads a zip or raw Mii data from a stream. The stream may arrive without a size, which is why
     * this caps at {@link #ENTRY_MAX}.
     */
    public static Found read(InputStream in) throws IOException {
        // Buffering makes mark/reset available, so the four head bytes can be peeked and handed
        // back.
        BufferedInputStream b = new BufferedInputStream(in, 64 * 1024);
        b.mark(4);
        byte[] head = new byte[4];
        int got = Streams.readInto(b, head, 0, 4);
        // Rewinding puts the head bytes back, so fromZip() and readAtMost() both see the stream
        // from its start.
        b.reset();
        // The stream counts as a zip only when all four bytes came back and match the zip
        // local-header signature PK\3\4.
        if (got == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return fromZip(b);
        }
        byte[] all = readAtMost(b, ENTRY_MAX);
        if (all == null) {
            return new Found(new ArrayList<>(), "too large");
        }
        return parse(all);
    }

    /**
     * Walks every entry and keeps one valid database. An entry whose path contains the digit
     * string below wins over any other; otherwise the first valid one found is kept.
     */
    private static Found fromZip(InputStream in) throws IOException {
        byte[] db = null;
        boolean preferred = false;
        try (ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                // Backslashes are normalised and case is folded, so "Foo\MiiDatabase.DAT" still
                // matches.
                String name = e.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                if (e.isDirectory() || !name.endsWith("miidatabase.dat")) {
                    continue;
                }
                boolean isPreferred = name.contains("8000000000000030");
                // Once a database is held, later entries are skipped unread unless they are
                // preferred and the current pick is not.
                if (db != null && (preferred || !isPreferred)) {
                    continue;                    // we already have one and this is no better
                }
                byte[] bytes = readAtMost(z, ENTRY_MAX);
                // Oversized or wrongly sized entries are ignored and leave any earlier pick in
                // place.
                if (bytes != null && bytes.length == DATABASE) {
                    db = bytes;
                    preferred = isPreferred;
                }
                if (preferred) {
                    break;                       // the pick in this archive cannot be improved upon
                }
            }
        }
        if (db == null) {
            return new Found(new ArrayList<>(), "a zip without a Mii database");
        }
        return parse(db);
    }

    /**
     * Returns null as soon as more than max bytes have arrived; exactly max is still accepted.
     * Reading stops on end of stream.
     */
    private static byte[] readAtMost(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > max) {
                return null;
            }
        }
        return out.toByteArray();
    }

    /** Turn raw Mii bytes into Miis, whatever shape they arrived in. */
    public static Found parse(byte[] b) {
        List<MiiStore.Mii> out = new ArrayList<>();
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length == DATABASE && le.getInt(0) == MAGIC) {
            // Offset 6805 is the second of the four bytes after the 100 entries (4 + 6800 = 6804).
            // It is read unsigned and capped at 100.
            int count = Math.min(b[6805] & 0xFF, 100);
            for (int i = 0; i < count; i++) {
                // Entry i starts at 4 + 68·i, so entry 99 starts at 6736 and ends at 6804.
                MiiStore.Mii m = fromStoreData(b, 4 + i * STORE_DATA);
                if (m != null) {
                    out.add(m);
                }
            }
            return new Found(out, "a Mii database");
        }
        if (b.length == STORE_DATA) {
            MiiStore.Mii m = fromStoreData(b, 0);
            if (m != null) {
                out.add(m);
            }
            return new Found(out, "a Mii");
        }
        if (b.length == 88) {
            MiiStore.Mii m = fromCharInfo(b, 0);
            if (m != null) {
                out.add(m);
            }
            return new Found(out, "a Mii");
        }
        return new Found(out, "no Mii file");
    }

    /** Decode one 68-byte StoreData entry. Null means the slot held no Mii at all. */
    static MiiStore.Mii fromStoreData(byte[] b, int o) {
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        byte[] id = new byte[16];
        System.arraycopy(b, o + 0x30, id, 0, 16);
        // An all-zero create id marks an unused slot.
        if (empty(id)) {
            return null;
        }
        int w0 = d.getInt(o + 0x00), w1 = d.getInt(o + 0x04), w2 = d.getInt(o + 0x08),
                w3 = d.getInt(o + 0x0C), w4 = d.getInt(o + 0x10),
                w5 = d.getInt(o + 0x14), w6 = d.getInt(o + 0x18);
        // Ten UTF-16 chars take 20 bytes, running exactly up to the id at 0x30.
        MiiStore.Mii m = new MiiStore.Mii(MiiStore.cleanName(name(d, o + 0x1C, 10)), id);
        // Each field is a bit slice of a word. For example, with w0 = 0x00001234, bits(w0, 8, 7)
        // gives 0x12 = 18.
        m.set("hair_type", bits(w0, 0, 8));
        m.set("height", bits(w0, 8, 7));
        m.set("mole_type", bits(w0, 15, 1));
        m.set("build", bits(w0, 16, 7));
        m.set("hair_flip", bits(w0, 23, 1));
        m.set("hair_color", bits(w0, 24, 7));
        m.set("eye_color", bits(w1, 0, 7));
        m.set("gender", bits(w1, 7, 1));
        m.set("eyebrow_color", bits(w1, 8, 7));
        m.set("mouth_color", bits(w1, 16, 7));
        m.set("beard_color", bits(w1, 24, 7));
        m.set("glass_color", bits(w2, 0, 7));
        m.set("eye_type", bits(w2, 8, 6));
        m.set("mouth_type", bits(w2, 16, 6));
        m.set("eye_y", bits(w2, 24, 5));
        m.set("glass_scale", bits(w2, 29, 3));
        m.set("eyebrow_type", bits(w3, 0, 5));
        m.set("mustache_type", bits(w3, 5, 3));
        m.set("nose_type", bits(w3, 8, 5));
        m.set("beard_type", bits(w3, 13, 3));
        m.set("nose_y", bits(w3, 16, 5));
        m.set("mouth_aspect", bits(w3, 21, 3));
        m.set("mouth_y", bits(w3, 24, 5));
        m.set("eyebrow_aspect", bits(w3, 29, 3));
        m.set("mustache_y", bits(w4, 0, 5));
        m.set("eye_rotate", bits(w4, 5, 3));
        m.set("glass_y", bits(w4, 8, 5));
        m.set("eye_aspect", bits(w4, 13, 3));
        m.set("mole_x", bits(w4, 16, 5));
        m.set("eye_scale", bits(w4, 21, 3));
        m.set("mole_y", bits(w4, 24, 5));
        m.set("glass_type", bits(w5, 0, 5));
        m.set("favorite_color", bits(w5, 8, 4));
        m.set("faceline_type", bits(w5, 12, 4));
        m.set("faceline_color", bits(w5, 16, 4));
        m.set("faceline_wrinkle", bits(w5, 20, 4));
        m.set("faceline_make", bits(w5, 24, 4));
        m.set("eye_x", bits(w5, 28, 4));
        m.set("eyebrow_scale", bits(w6, 0, 4));
        m.set("eyebrow_rotate", bits(w6, 4, 4));
        m.set("eyebrow_x", bits(w6, 8, 4));
        // The stored eyebrow height is shifted up by 3, so a raw 0 becomes 3.
        m.set("eyebrow_y", bits(w6, 12, 4) + 3);
        m.set("nose_scale", bits(w6, 16, 4));
        m.set("mouth_scale", bits(w6, 20, 4));
        m.set("mustache_scale", bits(w6, 24, 4));
        m.set("mole_scale", bits(w6, 28, 4));
        return m;
    }

    /** CharInfo is already one byte per field, so this is a straight read. */
    static MiiStore.Mii fromCharInfo(byte[] b, int o) {
        byte[] id = new byte[16];
        System.arraycopy(b, o, id, 0, 16);
        if (empty(id)) {
            return null;
        }
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        MiiStore.Mii m = new MiiStore.Mii(MiiStore.cleanName(name(d, o + 0x10, 11)), id);
        for (MiiStore.Field f : MiiStore.FIELDS) {
            // Masking reads the byte unsigned, so 0xF0 gives 240, not -16.
            m.set(f.key, b[f.offset + o] & 0xFF);
        }
        return m;
    }

    /**
     * Decodes little-endian UTF-16 units, stopping at a 0 unit or after chars units, so a
     * full-length name needs no terminator.
     */
    private static String name(ByteBuffer d, int at, int chars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < chars; i++) {
            char c = (char) d.getShort(at + i * 2);
            if (c == 0) {
                break;
            }
            s.append(c);
        }
        return s.toString();
    }

    /**
     * Also true for a zero-length array.
     */
    private static boolean empty(byte[] b) {
        for (byte x : b) {
            if (x != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts the field down and keeps count bits. With count 5, the mask is 0x1F.
     */
    private static int bits(int word, int from, int count) {
        return (word >>> from) & ((1 << count) - 1);
    }

    /** Keep only the ones the database doesn't already know, up to 100 Miis in total. */
    public static List<MiiStore.Mii> newOnes(List<MiiStore.Mii> have, List<MiiStore.Mii> add) {
        List<MiiStore.Mii> fresh = new ArrayList<>();
        Set<String> known = new HashSet<>();
        for (MiiStore.Mii m : have) {
            known.add(MiiStore.hex(m.createId));
        }
        for (MiiStore.Mii m : add) {
            // The cap counts existing plus accepted Miis. With 98 held and 5 new ones offered,
            // only 2 are kept; with 100 or more held, the result is empty.
            if (have.size() + fresh.size() >= 100) {
                break;
            }
            // Set.add returns false for an id already seen, so the hex form of createId is the
            // sole identity test.
            if (known.add(MiiStore.hex(m.createId))) {
                fresh.add(m);
            }
        }
        return fresh;
    }
}
