/*
 * Decodes texture blocks into tightly packed per-pixel bytes. decode picks the channel count from
 * the format number and walks the 4x4 blocks in row order. For each block it calls bc4 (once or
 * twice, interleaved) or bc7 to fill a 16-pixel scratch buffer. It then copies the in-bounds
 * pixels of that buffer into the output image. bc7 reads its 128-bit block through the Bits
 * reader, which consumes bits from the low end. Endpoints, p-bits and indices must therefore be
 * read in exactly the order the code uses.
 */
package dev.peanuts.mii;

import java.util.Arrays;

/**
 * Block-compressed texture decoding to per-pixel bytes: BC4 (one channel), BC5 (two channels)
 * and BC7 (RGBA). Formats 0-2 are already uncompressed and are returned as they are.
 */
public final class MiiPixels {
    private MiiPixels() {
    }

    /** Channel count of the output pixels for a format, or 0 for an unknown format. */
    public static int channels(int fmt) {
        return switch (fmt) {
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 1;
            case 4 -> 2;
            case 5 -> 4;
            default -> 0;
        };
    }

    /** Decode a texture to channels() bytes per pixel; null for an unknown format. */
    public static byte[] decode(MiiParts.Texture t) {
        // Unknown formats map to 0 channels, and that 0 is what makes decode return null here.
        int c = channels(t.format);
        if (c == 0)
            return null;
        // Formats 0-2 return the texture's own array, not a copy, so writes to the result change
        // the texture.
        if (t.format <= 2)
            return t.data; // already raw pixels
        // The block counts round up, so a 10-pixel-wide texture gives bx = 3 and its last block
        // column is only half used.
        int w = t.width, h = t.height, bx = (w + 3) / 4, by = (h + 3) / 4;
        int bs = MiiParts.bytesPerBlock(t.format);
        byte[] out = new byte[w * h * c];
        // The scratch block holds 16 pixels at c bytes each, for example 32 bytes for two-channel
        // format 4.
        byte[] blk = new byte[16 * c];
        for (int j = 0; j < by; j++) {
            for (int i = 0; i < bx; i++) {
                // Blocks are stored consecutively in row-major order, each bs bytes long.
                int off = (j * bx + i) * bs;
                if (t.format == 3)
                    bc4(t.data, off, blk, 0, 1);
                else if (t.format == 4) {
                    // In two-channel blocks the first 8 bytes fill channel 0 and the next 8 fill
                    // channel 1, interleaved with stride 2.
                    bc4(t.data, off, blk, 0, 2);
                    bc4(t.data, off + 8, blk, 1, 2);
                } else
                    bc7(t.data, off, blk);
                for (int py = 0; py < 4; py++) {
                    int y = j * 4 + py;
                    // Edge blocks that extend past the image are clipped here and at the x check
                    // below, so only real pixels are copied.
                    if (y >= h)
                        break;
                    for (int px = 0; px < 4; px++) {
                        int x = i * 4 + px;
                        if (x >= w)
                            break;
                        System.arraycopy(blk, (py * 4 + px) * c, out, (y * w + x) * c, c);
                    }
                }
            }
        }
        return out;
    }

    // ---- BC4: 8-byte block, plane stride 1 (single channel) or 2 (BC5 R/G) -----------------

    private static long le64(byte[] d, int o) {
        // Assembles 8 bytes little-endian: the byte at o ends up in the lowest 8 bits.
        long v = 0;
        for (int i = 7; i >= 0; i--)
            v = (v << 8) | (d[o + i] & 0xFF);
        return v;
    }

    static void bc4(byte[] data, int off, byte[] dst, int dstOff, int stride) {
        long blk = le64(data, off);
        // The first two bytes are the endpoints, and the remaining 48 bits hold sixteen 3-bit
        // indices.
        int a0 = (int) (blk & 0xFF), a1 = (int) ((blk >>> 8) & 0xFF);
        int[] r = new int[8];
        r[0] = a0;
        r[1] = a1;
        // When a0 > a1, the palette is eight evenly spaced values; with a0 = 200 and a1 = 100,
        // r[2] = (6*200 + 100)/7 = 185. Otherwise there are six interpolated values plus fixed 0
        // and 255.
        if (a0 > a1) {
            for (int i = 1; i < 7; i++)
                r[i + 1] = ((7 - i) * a0 + i * a1) / 7;
        } else {
            for (int i = 1; i < 5; i++)
                r[i + 1] = ((5 - i) * a0 + i * a1) / 5;
            r[6] = 0;
            r[7] = 255;
        }
        long idx = blk >>> 16;
        for (int i = 0; i < 16; i++) {
            // Pixel i takes the 3 bits at position 16 + 3*i as its palette index.
            dst[dstOff + i * stride] = (byte) r[(int) (idx & 7)];
            idx >>>= 3;
        }
    }

    // ---- BC7: 128-bit LSB-first bit stream ---------------------------------------------------

    private static final class Bits {
        /**
         * Together lo and hi hold the unread remainder of the 128-bit block, and the next bit to
         * read is at bit 0 of lo.
         */
        long lo, hi;

        int read(int n) {
            if (n == 0)
                return 0;
            long mask = (1L << n) - 1;
            long lower = lo;
            // Shifts the 128-bit value right by n, carrying the low n bits of hi into the top of
            // lo.
            lo = (lo >>> n) | ((hi & mask) << (64 - n));
            hi = hi >>> n;
            return (int) (lower & mask);
        }
    }

    // 64 shapes x 16 pixels. A digit is the pixel's subset; a letter ('A' + subset) marks an
    // anchor pixel of that subset, whose index is stored with one bit fewer.
    private static final String P2 = "A01100110011001BA00100010001000BA11101110111011BA00100110011011BA00000010001001BA01101110111111BA00100110111111BA00000010011011BA00000000001001BA01101111111111BA00000010111111BA00000000001011BA00101111111111BA00000001111111BA00011111111111BA00000000000111BA00010001110111BA1B1000100000000A0000000B0001110A1B1001100010000A0B1000100000000A0001000B1001110A0000000B0001100A11100110011000BA0B1000100010000A0001000B0001100A1B0011001100110A0B1011001101100A0010111B1101000A0001111B1110000A1B1000110001110A0B1100110011100A10101010101010BA00011110000111BA10110B001011010A0110011B1001100A0B1110000111100A1010101B0101010A11010010110100BA10110101010010BA1B1001111001110A0010011B1001000A0B1001001001100A0B1101111011100A1B0100110010110A01111001100001BA11001101001100BA00001B001100000A10011B001000000A0B0011100100000A00000B001110010A0000100B1100100A11011001001001BA01101101100100BA1B0001110011100A0B1100111000110A11011001100100BA11000110011100BA11111101000000BA00110001110011BA00011110011001BA0B1001111110000A0B0001011101110A10001000111011B";
    private static final String P3 = "A01B00110221222CA00B0011C2112221A0002001C211221BA22C00220011011BA0000000B122112CA01B00110022002CA02C00221111111BA0110011C211221BA0000000B111222CA0001111B111222CA00011B12222222CA01200B20012001CA11201B20112011CA1220B220122012CA01B01121122122CA01B2001C2002220A00B00110112112CA11B0011C0012200A0001122B122112CA02C00220022111BA11B01110222022CA00B0001C2212221A00000B10122012CA0001100C2B02210A12C0B2200110000A0120012B122222CA11012C1B2210110A00001B012C11221A0221102B102002CA1100B102002222CA011012201C2001BA0002000C211222BA0000002B122122CA22C00220012001BA01B00120022022CA1200B2001C00120A00011B122C20000A1201201C0B20120A1202012BC010120A011220011C2001BA01111C22200001BA10B01012222222CA0000000C121212BA0221B220022112CA02C00110022001BA22012C10220122BA10122C22222010BA0002121C121212BA10B01010101222CA22C01110222011BA0021B120002111CA0002B122112211CA2220B110111022CA0021112B112000CA1100B100110222CA000000021B2211CA1100B102222222CA022001100B1002CA0221122B122002CA000000000002B1CA00C00010002000BA22212220222B22CA10B22222222222CA11B2011C2012220";
    private static final int[] BITS_RGB = { 4, 6, 5, 7, 5, 7, 7, 5 };
    private static final int[] BITS_A = { 0, 0, 0, 0, 6, 8, 7, 5 };
    private static final int[] W2 = { 0, 21, 43, 64 };
    private static final int[] W3 = { 0, 9, 18, 27, 37, 46, 55, 64 };
    private static final int[] W4 = { 0, 4, 9, 13, 17, 21, 26, 30, 34, 38, 43, 47, 51, 55, 60, 64 };

    // Subset of the pixel in the low bits; 0x80 flags an anchor pixel.
    private static int partition(int nsub, int shape, int i) {
        // A single-subset block has only pixel 0 as its anchor.
        if (nsub == 1)
            return i == 0 ? 0x80 : 0;
        int v = (nsub == 2 ? P2 : P3).charAt(shape * 16 + i);
        // The result is the subset number, with 0x80 added for an anchor letter.
        return v >= 'A' ? (v - 'A' | 0x80) : v - '0';
    }

    private static int lerp(int a, int b, int[] ws, int i) {
        // Weights are out of 64 and the sum is rounded; for a = 0, b = 255 and weight 21, (255*21
        // + 32) >> 6 = 84.
        return (a * (64 - ws[i]) + b * ws[i] + 32) >> 6;
    }

    static void bc7(byte[] data, int off, byte[] out) { // 64 bytes RGBA
        Bits br = new Bits();
        br.lo = le64(data, off);
        br.hi = le64(data, off + 8);
        int mode;
        // The mode is the number of zero bits before the first 1 bit, and those bits are consumed.
        for (mode = 0; mode < 8; mode++)
            if (br.read(1) == 1)
                break;
        if (mode >= 8) {
            // A block with no 1 bit in its first 8 bits decodes to transparent black.
            Arrays.fill(out, 0, 64, (byte) 0);
            return;
        }
        boolean part = mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 7;
        // Modes 0 and 2 use three subsets and the other partitioned modes use two. Each subset has
        // two endpoints, so ep is sized for at most six.
        int nsub = part ? ((mode == 0 || mode == 2) ? 3 : 2) : 1;
        int shape = part ? br.read(mode == 0 ? 4 : 6) : 0;
        int eps = nsub * 2, rot = 0, sel = 0;
        if (mode == 4 || mode == 5) {
            // Modes 4 and 5 carry a 2-bit channel rotation, and mode 4 also carries a selector bit
            // choosing which index set drives colour.
            rot = br.read(2);
            if (mode == 4)
                sel = br.read(1);
        }
        int[][] ep = new int[6][4];
        // Endpoints are stored channel by channel: all reds, then all greens, then all blues.
        for (int c = 0; c < 3; c++)
            for (int e = 0; e < eps; e++)
                ep[e][c] = br.read(BITS_RGB[mode]);
        if (BITS_A[mode] > 0)
            for (int e = 0; e < eps; e++)
                ep[e][3] = br.read(BITS_A[mode]);
        // p-bits
        if (mode == 0 || mode == 1 || mode == 3 || mode == 6 || mode == 7) {
            // Each component makes room for a low p-bit.
            for (int e = 0; e < eps; e++)
                for (int c = 0; c < 4; c++)
                    ep[e][c] <<= 1;
            if (mode == 1) {
                // Mode 1 has one shared p-bit per subset, applied to both of that subset's
                // endpoints.
                int p1 = br.read(1), p2 = br.read(1);
                for (int c = 0; c < 3; c++) {
                    ep[0][c] |= p1;
                    ep[1][c] |= p1;
                    ep[2][c] |= p2;
                    ep[3][c] |= p2;
                }
            } else if (((1 << mode) & HAS_PBITS) != 0) {
                for (int e = 0; e < eps; e++) {
                    int p = br.read(1);
                    for (int c = 0; c < 4; c++)
                        ep[e][c] |= p;
                }
            }
        }
        // pb adds the p-bit to the component width for modes listed in HAS_PBITS.
        int pb = (HAS_PBITS >> mode) & 1;
        for (int e = 0; e < eps; e++) {
            int nb = BITS_RGB[mode] + pb;
            for (int c = 0; c < 3; c++) {
                // The component is widened to 8 bits by repeating its top bits in the low bits;
                // 5-bit 22 becomes 176 | 5 = 181.
                ep[e][c] <<= 8 - nb;
                ep[e][c] |= ep[e][c] >> nb;
                ep[e][c] &= 0xFF;
            }
            nb = BITS_A[mode] + pb;
            ep[e][3] <<= 8 - nb;
            ep[e][3] |= ep[e][3] >> nb;
            ep[e][3] &= 0xFF;
        }
        // Modes without alpha bits get opaque endpoints, replacing whatever the widening above
        // left in the alpha slot.
        if (BITS_A[mode] == 0)
            for (int e = 0; e < eps; e++)
                ep[e][3] = 255;
        // Primary indices are 3 bits in modes 0 and 1, 4 in mode 6, and 2 otherwise. Only modes 4
        // and 5 have a second index set, of 3 and 2 bits.
        int ib = (mode == 0 || mode == 1) ? 3 : (mode == 6 ? 4 : 2);
        int idb2 = (mode == 4 ? 3 : (mode == 5 ? 2 : 0));
        int[] iw = ib == 2 ? W2 : (ib == 3 ? W3 : W4);
        int[] iw2 = idb2 == 2 ? W2 : W3;
        int[] ix = new int[16];
        for (int i = 0; i < 16; i++) {
            boolean anchor = (partition(nsub, shape, i) & 0x80) != 0;
            // All sixteen primary indices come first in the stream, and the secondary indices
            // follow them in the next loop.
            ix[i] = br.read(anchor ? ib - 1 : ib);
        }
        for (int i = 0; i < 16; i++) {
            // Masking with 3 drops the anchor flag, leaving the subset that selects the endpoint
            // pair.
            int s = partition(nsub, shape, i) & 3;
            int idx = ix[i];
            int a0 = ep[s * 2][0], a1 = ep[s * 2][1], a2 = ep[s * 2][2], a3 = ep[s * 2][3];
            int b0 = ep[s * 2 + 1][0], b1 = ep[s * 2 + 1][1], b2 = ep[s * 2 + 1][2], b3 = ep[s * 2 + 1][3];
            int r, g, b, al;
            if (idb2 == 0) {
                r = lerp(a0, b0, iw, idx);
                g = lerp(a1, b1, iw, idx);
                b = lerp(a2, b2, iw, idx);
                al = lerp(a3, b3, iw, idx);
            } else {
                // Secondary indices are read pixel by pixel here, after all primary indices, and
                // pixel 0's index is one bit shorter.
                int ai = br.read(i != 0 ? idb2 : idb2 - 1); // alpha index; anchor has 1 fewer bit
                // With sel 0 the primary indices drive colour and the secondary ones drive alpha.
                // With sel 1 the two roles swap.
                if (sel == 0) {
                    r = lerp(a0, b0, iw, idx);
                    g = lerp(a1, b1, iw, idx);
                    b = lerp(a2, b2, iw, idx);
                    al = lerp(a3, b3, iw2, ai);
                } else {
                    r = lerp(a0, b0, iw2, ai);
                    g = lerp(a1, b1, iw2, ai);
                    b = lerp(a2, b2, iw2, ai);
                    al = lerp(a3, b3, iw, idx);
                }
            }
            // The rotation swaps alpha with red, green or blue after interpolation.
            switch (rot) {
                case 1 -> {
                    int t = al;
                    al = r;
                    r = t;
                }
                case 2 -> {
                    int t = al;
                    al = g;
                    g = t;
                }
                case 3 -> {
                    int t = al;
                    al = b;
                    b = t;
                }
            }
            int o = i * 4;
            out[o] = (byte) r;
            out[o + 1] = (byte) g;
            out[o + 2] = (byte) b;
            out[o + 3] = (byte) al;
        }
    }

    /**
     * Bit m is set when mode m stores p-bits: modes 0, 1, 3, 6 and 7.
     */
    private static final int HAS_PBITS = (1 << 0) | (1 << 1) | (1 << 3) | (1 << 6) | (1 << 7);
}
