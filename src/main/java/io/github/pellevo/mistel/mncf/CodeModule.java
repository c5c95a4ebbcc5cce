package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A code module: its image, the limits of its sections, its build id, the size of its code and
 * the runs of the image to leave out.
 */
public final class CodeModule {
    private static final int PAGE = 0x1000;
    /**
     * Optional 0x then 1-16 hex digits, which always fit an unsigned 64-bit parse.
     */
    private static final Pattern HEX = Pattern.compile("(0x)?([0-9A-Fa-f]{1,16})");

    private final byte[] image;
    private final Map<String, long[]> sections;
    private final String buildId;
    private final Long textSize;
    private final List<Run> exclude;

    public CodeModule(byte[] image, Map<String, long[]> sections, String buildId, Long textSize, List<Run> exclude) {
        // The image array is kept as given, not copied. fromBytes clones before passing it in.
        this.image = image;
        Map<String, long[]> sectionsCopy = new LinkedHashMap<>();
        for (Map.Entry<String, long[]> e : sections.entrySet())
            sectionsCopy.put(e.getKey(), new long[]{e.getValue()[0], e.getValue()[1]});
        this.sections = sectionsCopy;
        this.buildId = buildId;
        this.textSize = textSize;
        // A null list becomes the empty list.
        this.exclude = exclude == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(exclude));
    }

    /** A copy with the given runs left out. */
    public CodeModule withExclude(List<Run> exclude) {
        // The copy shares the same image array.
        return new CodeModule(image, sections, buildId, textSize, exclude);
    }

    public byte[] image() {
        // This is the internal array, so writes to it change the module.
        return image;
    }

    public List<String> sectionNames() {
        return Collections.unmodifiableList(new ArrayList<>(sections.keySet()));
    }

    public long sectionStart(String name) {
        return section(name)[0];
    }

    /** One past the highest offset of {@code name}. */
    public long sectionEnd(String name) {
        return section(name)[1];
    }

    private long[] section(String name) {
        long[] s = sections.get(name);
        if (s == null) throw new IllegalArgumentException("the module has no section " + name);
        return s;
    }

    public boolean hasSection(String name) {
        return sections.containsKey(name);
    }

    /** The build id as uppercase hex, or null when the module has none. */
    public String buildId() {
        return buildId;
    }

    /** The size of the code, or null. */
    public Long textSize() {
        return textSize;
    }

    /** The runs of the image left out, empty when there are none. */
    public List<Run> exclude() {
        return exclude;
    }

    /** At most the first sixteen hex digits of the build id in uppercase, or null when there is none. */
    public String shortId() {
        String id = buildId;
        if (id == null || id.isEmpty()) return null;
        // A 64-digit id is cut to its first 16 digits.
        return id.substring(0, Math.min(16, id.length())).toUpperCase(Locale.ROOT);
    }

    /** The section that holds this offset, or null when none does. */
    public String sectionOf(long address) {
        for (Map.Entry<String, long[]> e : sections.entrySet())
            if (e.getValue()[0] <= address && address < e.getValue()[1]) return e.getKey();
        return null;
    }

    /** True when the span meets a run that is left out. */
    public boolean excluded(long offset, long length) {
        for (Run r : exclude) {
            // Two spans meet when each starts before the other ends, compared unsigned. Run
            // (0x100, 0x10) meets span (0x10F, 1) but not (0x110, 1).
            if (belowSum(r.offset, offset, length) && belowSum(offset, r.offset, r.length))
                return true;
        }
        return false;
    }

    /** {@code offset < start + length}, where a span reaching past the top of the space counts
        as overlapping. */
    private static boolean belowSum(long offset, long start, long length) {
        long end = start + length;
        // An end that wrapped below start means the span runs past 2^64, so it reaches everything
        // above start.
        return Long.compareUnsigned(end, start) < 0 || Long.compareUnsigned(offset, end) < 0;
    }

    /**
     * A module of this image at {@code base}, named by the short id, or by a SHA-256 of the image
     * when there is none.
     */
    public Module toModule(long base) {
        String id = shortId();
        if (id == null) {
            StringBuilder hex = new StringBuilder("sha256:");
            // The digest is lowercase hex: "sha256:" followed by 64 digits.
            for (byte b : Signatures.sha256(image)) hex.append(String.format("%02x", b & 0xFF));
            id = hex.toString();
        }
        Module.Builder b = Module.builder(id)
                .base(base)
                .image(image)
                .size(image.length);
        for (Map.Entry<String, long[]> e : sections.entrySet())
            b.section(e.getKey(), e.getValue()[0], e.getValue()[1]);
        return b.build();
    }

    /** A module of this image and its sections, with no id and no base. */
    Module toModuleWithoutId() {
        Module.Builder b = Module.builder(null).image(image).size(image.length);
        for (Map.Entry<String, long[]> e : sections.entrySet())
            b.section(e.getKey(), e.getValue()[0], e.getValue()[1]);
        return b.build();
    }

    /**
     * Reads an NSO by its signature; anything else becomes a module with one "code" section over
     * all of its bytes.
     *
     * @throws CodeModuleException for an NSO that cannot be read
     */
    public static CodeModule fromBytes(byte[] image) throws CodeModuleException {
        // Images shorter than four bytes, or without the NSO0 magic, become one plain section.
        if (image.length >= 4 && image[0] == 'N' && image[1] == 'S' && image[2] == 'O' && image[3] == '0')
            return parseNso(image);
        Map<String, long[]> sections = new LinkedHashMap<>();
        sections.put("code", new long[]{0L, image.length});
        // The image is cloned, so later writes by the caller do not reach the module. The single
        // section is [0, length).
        return new CodeModule(image.clone(), sections, null, null, null);
    }

    private static long readU32(byte[] b, int at) {
        // Little-endian unsigned; at + 3 must lie inside b.
        return b[at] & 0xFFL | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    private static final class Bytes {
        private byte[] buf;
        private int size;

        Bytes(int size) {
            this.buf = new byte[size];
            this.size = size;
        }

        /** Replaces the bytes from {@code pos} with {@code what}, growing the buffer where needed. */
        void assign(long pos, byte[] what) throws CodeModuleException {
            // The replaced span is [from, to) and anything beyond size grows the buffer. For
            // example, size 0x100 with 16 bytes at 0xF8 replaces 8 bytes and gives size 0x108.
            int from = (int) Math.min(pos, size);
            int to = (int) Math.min(pos + what.length, size);
            long newSize = (long) size - (to - from) + what.length;
            // The 8-byte margin keeps array lengths under the usual VM limit.
            if (newSize > Integer.MAX_VALUE - 8) throw new CodeModuleException("the module is too large");
            // When the size stays the same, the bytes are written in place.
            byte[] out = newSize == size ? buf : new byte[(int) newSize];
            if (out != buf) {
                System.arraycopy(buf, 0, out, 0, from);
                System.arraycopy(buf, to, out, from + what.length, size - to);
            }
            System.arraycopy(what, 0, out, from, what.length);
            buf = out;
            size = (int) newSize;
        }

        byte[] toArray() {
            // The array is trimmed only when its length differs from size.
            return buf.length == size ? buf : Arrays.copyOf(buf, size);
        }
    }

    /**
     * Reads the segment headers behind the NSO magic at the start of {@code image} (plain or
     * LZ4-compressed) and lays the segments out on their load addresses.
     *
     * @throws CodeModuleException for a file that cannot be read
     */
    public static CodeModule parseNso(byte[] image) throws CodeModuleException {
        // The header is 0x100 bytes, so every fixed read below stays inside it.
        if (image.length < 0x100 || image[0] != 'N' || image[1] != 'S' || image[2] != 'O' || image[3] != '0')
            throw new CodeModuleException("not an NSO file");
        // Bits 0-2 mark the code, rodata and data segments as LZ4-compressed.
        long flags = readU32(image, 0xC);
        long[] base = new long[3];
        byte[][] bytes = new byte[3][];
        for (int i = 0; i < 3; i++) {
            // Per segment, the header holds the file offset at 0x10 + 0x10*i, the load address at
            // +4 and the memory size at +8. Compressed file sizes sit at 0x60 + 4*i.
            long offset = readU32(image, 0x10 + 0x10 * i);
            long at = readU32(image, 0x14 + 0x10 * i);
            long memSize = readU32(image, 0x18 + 0x10 * i);
            long fileSize = readU32(image, 0x60 + 0x4 * i);
            boolean compressed = (flags & (1L << i)) != 0;
            // An uncompressed segment is read at its memory size.
            long bytesSize = compressed ? fileSize : memSize;
            // Both terms are u32 read into a long, so the sum cannot overflow. Passing the check
            // keeps the casts within the int range.
            if (offset + bytesSize > image.length)
                throw new CodeModuleException("segment " + i + " lies past the end of the file");
            byte[] raw = Arrays.copyOfRange(image, (int) offset, (int) (offset + bytesSize));
            if (compressed) {
                if (memSize > Integer.MAX_VALUE - 8)
                    throw new CodeModuleException("segment " + i + " is too large");
                // memSize is the expected decompressed length.
                raw = Lz4.decompress(raw, (int) memSize);
            }
            base[i] = at;
            bytes[i] = raw;
        }
        // The zero-filled tail after data is sized from the header at 0x3C.
        long bssSize = readU32(image, 0x3C);
        // This order is needed for the section limits below, each of which stops at the next
        // segment's base.
        if (!(base[0] <= base[1] && base[1] <= base[2]))
            throw new CodeModuleException("the segments are not in the order code, read-only data, data");
        // The bss tail needs no writing, since a new array is all zeros.
        long end = base[2] + bytes[2].length + bssSize;
        if (end > Integer.MAX_VALUE - 8) throw new CodeModuleException("the module is too large");
        Bytes assembled = new Bytes((int) end);
        // Segments are placed in order, so a later segment overwrites any overlap.
        for (int i = 0; i < 3; i++) assembled.assign(base[i], bytes[i]);
        byte[] out = assembled.toArray();
        Map<String, long[]> sections = new LinkedHashMap<>();
        // Each end is the segment end rounded up to 0x1000, capped at the next base. Code at 0
        // with 0x1234 bytes and rodata at 0x3000 ends at 0x2000.
        sections.put("code", new long[]{base[0], Math.min(align(base[0] + bytes[0].length), base[1])});
        sections.put("rodata", new long[]{base[1], Math.min(align(base[1] + bytes[1].length), base[2])});
        // Data runs to the end of the image, bss included.
        sections.put("data", new long[]{base[2], out.length});
        StringBuilder buildId = new StringBuilder();
        // The build id is the 32 header bytes 0x40-0x5F as 64 uppercase hex digits.
        for (int i = 0x40; i < 0x60; i++) buildId.append(String.format("%02X", image[i] & 0xFF));
        // textSize is the unaligned end of the code bytes.
        return new CodeModule(out, sections, buildId.toString(), base[0] + bytes[0].length, null);
    }

    /** One run of the image to leave out: an offset and a length. */
    public static final class Run {
        private final long offset;
        private final long length;

        public Run(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }

        public long offset() {
            return offset;
        }

        public long length() {
            return length;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Run && ((Run) o).offset == offset && ((Run) o).length == length;
        }

        @Override
        public int hashCode() {
            // This agrees with equals: equal runs hash alike.
            return 31 * Long.valueOf(offset).hashCode() + Long.valueOf(length).hashCode();
        }

        @Override
        public String toString() {
            return "(0x" + Long.toHexString(offset) + ", " + length + ")";
        }
    }

    /**
     * Reads run lines, an offset and a length in hex (with or without 0x) split by a tab. Blank
     * lines and lines starting with # are skipped.
     *
     * @throws CodeModuleException for a line that is not one
     */
    public static List<Run> readRuns(String text) throws CodeModuleException {
        List<Run> out = new ArrayList<>();
        List<String> lines = Py.splitLines(text);
        // n counts from 1, so errors name the line as a reader counts it.
        for (int n = 1; n <= lines.size(); n++) {
            String s = Py.strip(lines.get(n - 1));
            if (s.isEmpty() || s.startsWith("#")) continue;
            List<String> f = Py.split(s, '\t');
            // Fields past the second are ignored, and fewer than two fail.
            Matcher a = f.size() >= 2 ? Py.match(HEX, Py.strip(f.get(0))) : null;
            Matcher b = f.size() >= 2 ? Py.match(HEX, Py.strip(f.get(1))) : null;
            if (a == null || b == null)
                throw new CodeModuleException("line " + n + " is not an offset and a length");
            // Group 2 drops any 0x, and up to 16 digits fit an unsigned long.
            out.add(new Run(Long.parseUnsignedLong(a.group(2), 16), Long.parseUnsignedLong(b.group(2), 16)));
        }
        return out;
    }

    private static long align(long v) {
        // This rounds up to a page: 0x1001 becomes 0x2000 and 0x1000 stays 0x1000.
        return (v + PAGE - 1) & ~(PAGE - 1);
    }
}
