/*
 * Reads Mii face-part textures and shapes out of two memory-mapped files. open takes the first
 * non-empty file of each name list in a directory and maps both read-only. The constructor checks
 * each file's magic number and that it is long enough for its whole entry table. texture and shape
 * turn a kind and index into a flat entry number, read that entry's fixed-offset fields and
 * zlib-inflate its data with inflate, then decode it. Both buffers are shared by every call and
 * are read only at absolute offsets or through a duplicate, so their position never moves.
 */
package dev.peanuts.mii;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Mii face parts: textures and shapes read out of a texture file and a
 * shape file (ShapeMid.dat or ShapeHigh.dat and one of the four
 * NXTexture*.dat).
 *
 * The bytes are checked before they are used; a truncated or foreign
 * file, or an entry that points outside it, gives an IOException.
 */
public final class MiiParts {

    // Shape file: a 108-byte header, then one 88-byte entry per shape,
    // then the hair and faceline transform tables.
    static final int SHAPE_ENTRIES = 12*9;
    static final int SHAPE_ENTRY   = 88;
    static final int HAIR_TRANSFORM    = 18*4;      // bytes per hair transform
    static final int FACELINE_TRANSFORM = 9*4;      // bytes per faceline transform
    /**
     * Caps both the size of a file before it is mapped and the inflated size of any one entry: 64
     * MiB.
     */
    static final int MAX_FILE = 64*1024*1024;

    // Texture file: a 100-byte header, then one 28-byte entry per texture.
    static final int TEX_ENTRIES = 100;
    static final int TEX_ENTRY   = 28;
    // Texture formats.
    public static final int F_R8 = 0, F_RG8 = 1, F_RGBA8 = 2, F_BC4 = 3, F_BC5 = 4,
                     F_BC7 = 5, F_ASTC4X4 = 6;

    // Texture kinds, in file order.
    public static final int T_HAT = 0, T_EYE = 1, T_EYEBROW = 2, T_BEARD = 3,
            T_WRINKLE = 4, T_MAKEUP = 5, T_GLASS = 6, T_MOLE = 7,
            T_MOUTH = 8, T_MUSTACHE = 9, T_NOSELINE = 10;
    // Shape kinds, in file order.
    public static final int S_BEARD = 0, S_FACELINE = 1, S_MASK = 2, S_HAT_NORMAL = 3,
            S_HAT_CAP = 4, S_FOREHEAD_NORMAL = 5, S_FOREHEAD_CAP = 6,
            S_HAIR_NORMAL = 7, S_HAIR_CAP = 8, S_GLASS = 9, S_NOSE = 10,
            S_NOSELINE = 11;
    /**
     * Entries per texture kind, indexed by the T_ constants; 327 in all.
     */
    static final int[] TEX_COUNT = { 132, 62, 24, 2, 12, 12, 20, 2, 37, 6, 18 };
    /**
     * Entries per shape kind, indexed by the S_ constants; 857 in all.
     */
    static final int[] SHAPE_COUNT = { 4, 12, 12, 132, 132, 132, 132, 132, 132, 1, 18, 18 };
    static final int TEX_PARTS   = sum(TEX_COUNT);
    static final int SHAPE_PARTS = sum(SHAPE_COUNT);
    // 132 hair transforms follow the shape entries, then 12 faceline transforms.
    static final int HAIR_TRANSFORMS_AT    = SHAPE_ENTRIES + SHAPE_PARTS*SHAPE_ENTRY;
    static final int FACELINE_TRANSFORMS_AT = HAIR_TRANSFORMS_AT + 132*HAIR_TRANSFORM;
    static final int SHAPE_TABLES_END  = FACELINE_TRANSFORMS_AT + 12*FACELINE_TRANSFORM;

    // Tried in this order.
    static final String[] TEXTURE_FILES = {
        "NXTextureMidSRGB.dat", "NXTextureMidLinear.dat",
        "NXTextureLowSRGB.dat", "NXTextureLowLinear.dat",
    };
    static final String[] SHAPE_FILES = { "ShapeMid.dat", "ShapeHigh.dat" };

    public final String textureFile, shapeFile;
    private final ByteBuffer tex, shape;

    MiiParts(ByteBuffer tex, ByteBuffer shape, String textureFile, String shapeFile)
            throws IOException {
        // order() changes the passed buffer itself, so the getInt checks below already read
        // little-endian.
        this.tex   = tex.order(ByteOrder.LITTLE_ENDIAN);
        this.shape = shape.order(ByteOrder.LITTLE_ENDIAN);
        this.textureFile = textureFile;
        this.shapeFile   = shapeFile;
        // 327*28 + 100 = 9256 bytes covers every field texture() reads from any entry, so those
        // reads stay in bounds; where an entry's data lies is checked later by inflate.
        if (tex.capacity() < TEX_PARTS*TEX_ENTRY + 100
                || tex.getInt(0) != magic("NFTR"))
            throw new IOException(textureFile + ": not a Mii texture file");
        // SHAPE_TABLES_END covers every shape entry and both transform tables, so the clamped
        // reads in hairTransform and facelineTransform stay in bounds.
        if (shape.capacity() < SHAPE_TABLES_END
                || shape.getInt(0) != magic("NFSR"))
            throw new IOException(shapeFile + ": not a Mii shape file");
    }

    /** Both files from dir, mapped and checked, or null if either is not there. */
    public static MiiParts open(File dir) throws IOException {
        File texFile = first(dir, TEXTURE_FILES);
        File sh      = first(dir, SHAPE_FILES);
        if (texFile == null || sh == null) return null;
        return new MiiParts(map(texFile), map(sh), texFile.getName(), sh.getName());
    }

    /** Are both files there?  Nothing is parsed or mapped. */
    public static boolean present(File dir) {
        return first(dir, TEXTURE_FILES) != null && first(dir, SHAPE_FILES) != null;
    }

    /**
     * A missing or zero-length file is skipped and the next name is tried.
     */
    private static File first(File dir, String[] names) {
        for (String name : names) {
            File f = new File(dir, name);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    /**
     * The size is refused before mapping. The mapping stays valid after the try block closes the
     * channel and file, since a FileChannel mapping does not depend on its channel.
     */
    private static ByteBuffer map(File f) throws IOException {
        if (f.length() > MAX_FILE)
            throw new IOException(f.getName() + ": " + f.length() + " bytes, more than a Mii file has");
        try (RandomAccessFile raf = new RandomAccessFile(f, "r");
                FileChannel ch = raf.getChannel()) {
            return ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
        }
    }

    /**
     * Puts the first character in the low byte, so the value equals getInt on a little-endian
     * buffer whose four bytes hold the characters in order.
     */
    static int magic(String four) {
        return  (four.charAt(0) & 0xFF)       | ((four.charAt(1) & 0xFF) << 8)
             | ((four.charAt(2) & 0xFF) << 16)| ((four.charAt(3) & 0xFF) << 24);
    }

    private static int sum(int[] a) { int s = 0; for (int x : a) s += x; return s; }

    /**
     * Gives the flat entry number: the counts of all earlier kinds plus index, or -1 when either
     * is out of range. Example: T_EYEBROW index 5 gives 132 + 62 + 5 = 199.
     */
    static int entry(int[] counts, int kind, int index) {
        if (kind < 0 || kind >= counts.length || index < 0 || index >= counts[kind])
            return -1;
        int e = 0;
        for (int i = 0; i < kind; i++) e += counts[i];
        return e + index;
    }

    /**
     * Returns 0 for an unknown kind, so a loop up to textures(kind) then runs no times.
     */
    public static int textures(int kind) {
        return kind >= 0 && kind < TEX_COUNT.length ? TEX_COUNT[kind] : 0;
    }

    public static int shapes(int kind) {
        return kind >= 0 && kind < SHAPE_COUNT.length ? SHAPE_COUNT[kind] : 0;
    }

    // MARK: Texture

    public static final class Texture {
        public final int width, height, format, mips;
        /**
         * Holds only mip 0, even when mips is above one.
         */
        public final byte[] data;   // mip 0

        Texture(int width, int height, int format, int mips, byte[] data) {
            this.width  = width;  this.height = height;
            this.format = format; this.mips   = mips;
            this.data   = data;
        }
    }

    /** One texture, inflated and deswizzled; null for a part the file doesn't carry. */
    public Texture texture(int kind, int index) throws IOException {
        int e = entry(TEX_COUNT, kind, index);
        if (e < 0) return null;
        int at = e*TEX_ENTRY;
        // The entry starts at 100 + e*28. Relative to it: 0 data offset, 4 inflated length, 8
        // compressed length, 20 and 22 width and height, 24 format, 25 mip count, 26 bl.
        int infoOff  = tex.getInt(at + 100);
        int inflated = tex.getInt(at + 104);
        int dataLen  = tex.getInt(at + 108);
        int w   = tex.getShort(at + 120) & 0xFFFF;
        int h   = tex.getShort(at + 122) & 0xFFFF;
        int fmt = tex.get(at + 124) & 0xFF;
        int mips= tex.get(at + 125) & 0xFF;
        int bl  = tex.get(at + 126) & 0xFF;
        // A zero inflated length or size marks a part the file doesn't carry, so it returns null
        // rather than an error.
        if (inflated == 0 || w == 0 || h == 0) return null;
        if (fmt > F_ASTC4X4)
            throw new IOException("texture " + kind + "/" + index
                    + ": format " + fmt + " is none the app knows");

        byte[] raw = inflate(tex, infoOff, dataLen, inflated,
                "texture " + kind + "/" + index);

        // Example: a 100x60 BC7 texture gives bx 25 and by 15, rows of 25*16 = 400 bytes, and 6000
        // bytes in all. For R8, RG8 and RGBA8 per is 1, so bx is the width.
        int per   = blockSize(fmt);
        int bytes = bytesPerBlock(fmt);
        int bx = (w + per - 1)/per;
        int by = (h + per - 1)/per;
        byte[] data;
        // With bl zero the data goes to Tegra.deswizzle with the row size in bytes, the row count
        // and the block height that Tegra.blockHeightMip0 gives for by.
        if (bl == 0) data = Tegra.deswizzle(raw, bx*bytes, by, Tegra.blockHeightMip0(by));
        else {
            // The product is computed in long so it cannot wrap before the length check. Once
            // raw.length is at least size, the int cast is exact and only the first size bytes are
            // kept.
            long size = (long)bx*bytes*by;
            if (raw.length < size)
                throw new IOException("texture " + kind + "/" + index + ": "
                        + raw.length + " bytes for " + w + "x" + h);
            data = new byte[(int)size];
            System.arraycopy(raw, 0, data, 0, data.length);
        }
        return new Texture(w, h, fmt, mips, data);
    }

    // MARK: Shape

    public static final class Shape {
        public final float[] position;  // vertices*3
        public final float[] normal;    // vertices*3
        public final float[] uv;        // vertices*2; null when absent
        /**
         * Values are unsigned 16-bit; read them with & 0xFFFF.
         */
        public final short[] index;    // triangles
        public final float[] box;       // bounding box, six floats

        Shape(float[] position, float[] normal, float[] uv, short[] index, float[] box) {
            this.position = position; this.normal = normal;
            this.uv = uv; this.index = index; this.box = box;
        }

        public int vertices() { return position.length/3; }
    }

    /** One shape, inflated from the shape file.  null when the file doesn't carry it. */
    public Shape shape(int kind, int index) throws IOException {
        int e = entry(SHAPE_COUNT, kind, index);
        if (e < 0) return null;
        // The entry starts at 108 + e*88. Relative to it: 0 data offset, 4 inflated length, 8
        // compressed length, 16 five attribute starts, 36 five attribute lengths, 56 index offset,
        // 60 index byte count, 64 six box floats.
        int at = e*SHAPE_ENTRY;
        int infoOff  = shape.getInt(at + 108);
        int inflated = shape.getInt(at + 112);
        int dataLen  = shape.getInt(at + 116);
        if (inflated == 0) return null;

        // Attribute slot 0 is position, 1 is normal and 2 is uv.
        int[] start = new int[5], lens = new int[5];
        for (int i = 0; i < 5; i++) {
            start[i] = shape.getInt(at + 124 + 4*i);
            lens[i]  = shape.getInt(at + 144 + 4*i);
        }
        int indexOff  = shape.getInt(at + 164);
        int indexByte = shape.getInt(at + 168);
        float[] box = new float[6];
        for (int i = 0; i < 6; i++) box[i] = shape.getFloat(at + 172 + 4*i);

        ByteBuffer raw = ByteBuffer.wrap(inflate(shape, infoOff, dataLen, inflated,
                "shape " + kind + "/" + index)).order(ByteOrder.LITTLE_ENDIAN);
        // Each position takes 8 bytes, four halves of which the first three are read, so lens[0] =
        // 800 gives 100 vertices.
        int vertices = lens[0]/8;
        // Every range is checked against the inflated bytes before any read, so the loops below
        // cannot run off the buffer. Normal and uv sizes come from the position vertex count and
        // are checked only when their length is nonzero.
        if (!fits(raw, start[0], vertices*8) || !fits(raw, indexOff, indexByte)
                || (lens[1] != 0 && !fits(raw, start[1], vertices*4))
                || (lens[2] != 0 && !fits(raw, start[2], vertices*4)))
            throw new IOException("shape " + kind + "/" + index
                    + ": an attribute lies outside its " + inflated + " bytes");
        float[] position = new float[vertices*3];
        // Allocated even without normals; it then stays all zeros instead of being null.
        float[] normal   = new float[vertices*3];
        float[] uv       = lens[2] != 0 ? new float[vertices*2] : null;
        for (int v = 0; v < vertices; v++) {
            for (int i = 0; i < 3; i++)
                position[v*3 + i] = half(raw.getShort(start[0] + v*8 + i*2));
            if (lens[1] != 0) {
                // Packs x in bits 0-9, y in 10-19 and z in 20-29; snorm10 keeps only the low ten
                // bits of each shift.
                int n = raw.getInt(start[1] + v*4);
                normal[v*3]   = snorm10(n);
                normal[v*3+1] = snorm10(n >> 10);
                normal[v*3+2] = snorm10(n >> 20);
            }
            if (uv != null) {
                uv[v*2]   = half(raw.getShort(start[2] + v*4));
                uv[v*2+1] = half(raw.getShort(start[2] + v*4 + 2));
            }
        }
        // An odd byte count drops the last byte. Indices are compared unsigned, so a shape with
        // more than 32767 vertices still passes.
        short[] tri = new short[indexByte/2];
        for (int i = 0; i < tri.length; i++) {
            tri[i] = raw.getShort(indexOff + i*2);
            if ((tri[i] & 0xFFFF) >= vertices)
                throw new IOException("shape " + kind + "/" + index + ": index "
                        + (tri[i] & 0xFFFF) + " of " + vertices + " vertices");
        }
        return new Shape(position, normal, uv, tri, box);
    }

    // MARK: Transforms

    private static boolean fits(ByteBuffer b, int offset, int bytes) {
        // Adds in long so that an offset near Integer.MAX_VALUE cannot wrap negative and pass.
        return offset >= 0 && bytes >= 0 && (long)offset + bytes <= b.capacity();
    }

    /** The 18 floats the shape file holds for a hair; the index is clamped to 0..131. */
    public float[] hairTransform(int hair) {
        // Example: hair 5 starts at 75524 + 5*72 = 75884. An index of -3 reads hair 0 and 200
        // reads hair 131.
        return floats(shape, HAIR_TRANSFORMS_AT + clamp(hair, 131)*72, 18);
    }

    /** The 9 floats the shape file holds for a faceline; the index is clamped to 0..11. */
    public float[] facelineTransform(int faceline) {
        return floats(shape, FACELINE_TRANSFORMS_AT + clamp(faceline, 11)*36, 9);
    }

    private static int clamp(int x, int high) { return Math.max(0, Math.min(high, x)); }

    private static float[] floats(ByteBuffer b, int at, int n) {
        float[] m = new float[n];
        for (int i = 0; i < n; i++) m[i] = b.getFloat(at + i*4);
        return m;
    }

    // MARK: Inflate

    static byte[] inflate(ByteBuffer b, int offset, int length, int inflated, String name)
            throws IOException {
        // Rejects a zero or negative length or size, a range past the buffer's end, and an output
        // larger than MAX_FILE before any array is allocated.
        if (offset < 0 || length <= 0 || inflated <= 0
                || (long)offset + length > b.capacity() || inflated > MAX_FILE)
            throw new IOException(name + ": lies outside the file");
        byte[] deflate = new byte[length];
        // Reads through a duplicate, and sets its position through Buffer, so the shared buffer's
        // position is untouched. Buffer.position has the same signature on every Java release.
        ByteBuffer view = b.duplicate();
        ((Buffer) view).position(offset);
        view.get(deflate);
        // A default Inflater expects a zlib header and checksum around the deflate data.
        Inflater inf = new Inflater();
        try {
            inf.setInput(deflate);
            byte[] out = new byte[inflated];
            int done = 0;
            // Stops once inflated bytes are produced, so any further output of the stream is not
            // read.
            while (done < inflated && !inf.finished()) {
                int n = inf.inflate(out, done, inflated - done);
                // No progress while wanting input or a dictionary means the stream is truncated or
                // unusable. done then stays short, and the check below throws.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                done += n;
            }
            if (done != inflated)
                throw new IOException(name + ": " + done + " of " + inflated + " bytes inflated");
            return out;
        } catch (DataFormatException e) {
            throw new IOException(name + ": not a zlib stream (" + e.getMessage() + ")");
        } finally {
            // Frees the Inflater's native memory on every path, including the throws.
            inf.end();
        }
    }

    // MARK: the value formats

    static float half(short bits) {
        // Decodes IEEE 754 half precision. Adding 112 rebiases the exponent from 15 to 127, and
        // the mantissa moves up 13 bits. Examples: 0x3C00 gives 1.0, 0xC000 gives -2.0, and
        // subnormal 0x0001 gives 2^-24.
        int sign = (bits >> 15) & 1;
        int exp  = (bits >> 10) & 0x1F;
        int man  = bits & 0x3FF;
        float value;
        if (exp == 0)       value = man * (1f / (1 << 24));
        else if (exp == 31) value = man == 0 ? Float.POSITIVE_INFINITY : Float.NaN;
        else                value = Float.intBitsToFloat(((exp + 112) << 23) | (man << 13));
        return sign != 0 ? -value : value;
    }

    // The low ten bits as a signed normalized value.
    static float snorm10(int n) {
        // Shifting left 22 then right 22 sign-extends bit 9. 0x1FF gives 511/511 = 1.0, and 0x200
        // gives -512/511, which is clamped to -1.0.
        return Math.max(-1f, ((int)(n << 22) >> 22) / 511f);
    }

    /**
     * BC4 through ASTC4X4 store 4x4 pixel blocks; the uncompressed formats count single pixels.
     */
    public static int blockSize(int format) { return format >= F_BC4 ? 4 : 1; }

    /**
     * The default covers BC5, BC7 and ASTC4X4 at 16 bytes. Formats above ASTC4X4 fall there too,
     * but texture() rejects them before calling this.
     */
    public static int bytesPerBlock(int format) {
        switch (format) {
        case F_R8:    return 1;
        case F_RG8:   return 2;
        case F_RGBA8: return 4;
        case F_BC4:   return 8;
        default:      return 16;
        }
    }
}
