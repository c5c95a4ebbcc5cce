package dev.peanuts.local;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

/**
 * The local-play games: title id -> play kind, read from the native Profile
 * class by reflection. When the class, method or field is missing, every
 * game offers nothing.
 *
 * <p>A port line is "IN|OUT|OULONG", optionally after the word "tested", or
 * absent.
 */
public final class LdnGames {

    /** Package-private seam for the test. */
    static Function<String, String> profile = LdnGames::localPlayOf;

    private LdnGames() {}

    /**
     * Reads Profile.of(id).localPlay by reflection. Anything short of a
     * present value is the empty string.
     */
    private static String localPlayOf(String id) {
        try {
            // Catching Throwable also covers a missing class, a linkage error or an exception
            // thrown inside of(). All of these read as "".
            Class<?> profile = Class.forName("dev.daltavik.android.Profile");
            Method of = profile.getDeclaredMethod("of", String.class);
            of.setAccessible(true);
            Object got = of.invoke(null, id);
            if (got == null) return "";
            Field field = got.getClass().getDeclaredField("localPlay");
            field.setAccessible(true);
            Object value = field.get(got);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String value(String titleId) {
        if (titleId == null) return "";
        String got = profile.apply(titleId.toUpperCase(Locale.ROOT));
        return got == null ? "" : got.trim();
    }

    /**
     * The three port lines, or null when the game offers no local play ("0",
     * no profile) or the entry is not three fields.
     */
    public static String[] play(String titleId) {
        String v = value(titleId);
        if (v.equals("0")) return null;
        // "tested IN|OUT|OULONG" keeps the three port lines after the word.
        if (v.equals("tested") || v.startsWith("tested ")) v = v.substring("tested".length()).trim();
        if (v.isEmpty()) return null;
        // The -1 limit keeps trailing empty fields, so "a|b|" has three fields and "a|b" is
        // rejected.
        String[] ports = v.split("\\|", -1);
        for (int i = 0; i < ports.length; i++) ports[i] = ports[i].trim();
        return ports.length == 3 ? ports : null;
    }

    /**
     * Whether this title is not switched off AND its patched image imports
     * the ldn service.
     */
    public static boolean offered(String titleId, File patchedDir) throws IOException {
        if (titleId == null || patchedDir == null) return false;
        if (value(titleId).equals("0")) return false;
        File main = new File(patchedDir, "main.patched.bin");
        return main.isFile() && importsLdn(main);
    }

    /** Whether the profile entry is marked "tested". */
    public static boolean tested(String titleId) {
        String v = value(titleId);
        return v.equals("tested") || v.startsWith("tested ");
    }

    /**
     * Walks the dynamic symbol table of a patched image and reports whether
     * any undefined symbol starts with _ZN2nn3ldn.
     */
    public static boolean importsLdn(File main) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(main, "r")) {
            long n = f.length();
            // The u32 at byte 4 is the offset of the MOD0 header. Dynamic-table values below are
            // used directly as file offsets.
            long mod = u32(read(f, 4, 4, n), 0);
            if (!"MOD0".equals(new String(read(f, mod, 4, n).array(), StandardCharsets.ISO_8859_1)))
                throw new IOException("no MOD0 header");
            // The dynamic section offset is a signed int relative to the MOD0 header.
            long dyn = mod + read(f, mod + 4, 4, n).getInt(0);
            long sym = -1, str = -1, hash = -1, strSz = -1;
            // Reads at most 4096 entries of 16 bytes each, keeping only the first occurrence of
            // each tag.
            for (int i = 0; i < 4096; i++) {
                ByteBuffer e = read(f, dyn + 16L * i, 16, n);
                long tag = e.getLong(0), val = e.getLong(8);
                if (tag == 0) break; // DT_NULL
                if (tag == 4 && hash < 0) hash = val; // DT_HASH: nchain = dynsym count
                else if (tag == 5 && str < 0) str = val; // DT_STRTAB
                else if (tag == 6 && sym < 0) sym = val; // DT_SYMTAB
                else if (tag == 10 && strSz < 0) strSz = val; // DT_STRSZ
            }
            if (str < 0 || sym < 0) throw new IOException("no dynamic symbol table");
            // The second word of DT_HASH is nchain. Without it, the code assumes the string table
            // directly follows the 24-byte symbols: sym=0x1000, str=0x1600 gives 64 symbols.
            long syms = hash >= 0 ? u32(read(f, hash + 4, 4, n), 0) : (str - sym) / 24;
            // Without DT_STRSZ, the string table runs to the end of the file, capped at 16 MiB.
            long strLen = strSz >= 0 ? strSz : Math.min(n - str, 16L << 20);
            // These caps keep the int casts below in range: 2^20 symbols at 24 bytes is
            // 25,165,824.
            if (syms < 0 || syms > (1 << 20) || strLen > (64L << 20)) throw new IOException("a dynamic table out of range");
            ByteBuffer se = read(f, sym, (int) syms * 24, n), st = read(f, str, (int) strLen, n);
            byte[] pre = "_ZN2nn3ldn".getBytes(StandardCharsets.ISO_8859_1);
            // Index 0 is the reserved null symbol.
            for (int i = 1; i < syms; i++) {
                int off = i * 24;
                long name = u32(se, off);
                // st_shndx == 0: the symbol is undefined, i.e. imported
                boolean undef = (se.getShort(off + 6) & 0xffff) == 0;
                // Keeps the whole prefix inside the string table before indexing it.
                if (undef && pre.length + name <= strLen) {
                    boolean ldn = true;
                    for (int j = 0; j < pre.length && ldn; j++)
                        ldn = st.get((int) name + j) == pre[j];
                    if (ldn) return true;
                }
            }
            return false;
        }
    }

    private static long u32(ByteBuffer b, int at) {
        return ((long) b.getInt(at)) & 0xffff_ffffL;
    }

    private static ByteBuffer read(RandomAccessFile f, long at, int len, long n) throws IOException {
        // Every read is bounds-checked against the file length. A bad offset becomes an
        // IOException rather than a seek past the end.
        if (at < 0 || len < 0 || at + len > n) throw new IOException("past the end of the image");
        byte[] b = new byte[len];
        f.seek(at);
        f.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }
}
