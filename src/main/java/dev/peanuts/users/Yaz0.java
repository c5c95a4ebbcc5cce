/*
 * Expands a Yaz0 buffer into a new array whose size comes from its header, refusing headers
 * announcing more than max bytes. Each flag byte, read high bit first, marks the next eight items:
 * a set bit copies one literal byte, a clear bit is a back-reference into the output produced so
 * far. Malformed, truncated or out-of-range input ends in an IOException.
 */
package dev.peanuts.users;

import java.io.IOException;

/** Yaz0 decompression. Decodes only. */
final class Yaz0 {

    private Yaz0() {}

    static byte[] decode(byte[] data, int max) throws IOException {
        if (data.length < 16 || data[0] != 'Y' || data[1] != 'a' || data[2] != 'z' || data[3] != '0') {
            throw new IOException("not Yaz0");
        }
        // Big-endian size at bytes 4 to 7; the long mask on the top byte keeps sizes of 2^31 or
        // more positive so the max check catches them.
        long len = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        // Checked before allocating.
        if (len > max) throw new IOException("Yaz0 of " + len + " bytes, more than " + max);

        byte[] out = new byte[(int) len];
        // Input starts after the 16-byte header; bytes 8 to 15 are ignored.
        int src = 16, dst = 0;
        while (dst < out.length) {
            try {
                int flags = data[src++] & 0xFF;
                for (int bit = 7; bit >= 0 && dst < out.length; bit--) {
                    if (((flags >> bit) & 1) != 0) {
                        out[dst++] = data[src++];
                        continue;
                    }
                    int b = data[src++] & 0xFF;
                    // For 0x10 0x05: n is 1 and dist is 5, so 3 bytes are copied from 6 back.
                    int n = (b >> 4), dist = ((b & 0x0F) << 8) | (data[src++] & 0xFF);
                    // A zero nibble means a third byte gives the length plus 18, covering 18 to
                    // 273.
                    int copy = n == 0 ? (data[src++] & 0xFF) + 18 : n + 2;
                    int at = dst - dist - 1;
                    if (at < 0) throw new IOException("Yaz0 reference before the start");
                    // Copies byte by byte, so a source overlapping the output repeats data; dist 0
                    // repeats the last byte copy times.
                    for (int i = 0; i < copy && dst < out.length; i++) out[dst++] = out[at + i];
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Running out of input is a malformed file, reported like any other.
                throw new IOException("Yaz0 ends early");
            }
        }
        return out;
    }
}
