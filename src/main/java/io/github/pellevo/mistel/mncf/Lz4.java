/*
 * Decodes a raw LZ4 block into an array of exactly the stated size. Each sequence is a token whose
 * high nibble counts literals and low nibble counts match bytes less 4, with nibble 15 extended by
 * readLength. Literals are copied, then a 2-byte little-endian offset names where the match copy
 * starts. Any read past the input, write past the output, or final size mismatch throws
 * Lz4Exception.
 */
package io.github.pellevo.mistel.mncf;

/** LZ4 block format decoder, no frame, no dictionary. */
final class Lz4 {

    private Lz4() {
    }

    /** Decompresses a block whose uncompressed size is known; the end must match exactly. */
    static byte[] decompress(byte[] src, int uncompressedSize) throws Lz4Exception {
        byte[] dst = new byte[uncompressedSize];
        int s = 0;
        int d = 0;
        int length = src.length;
        while (s < length) {
            int token = src[s++] & 0xFF;
            long literals = token >>> 4;
            if (literals == 15) {
                long[] extra = readLength(src, s, literals);
                s = (int) extra[0];
                literals = extra[1];
            }
            // literals is a long, so these sums cannot overflow int before the check.
            if (s + literals > length) {
                throw new Lz4Exception("the block ends inside literals");
            }
            if (d + literals > uncompressedSize) {
                throw new Lz4Exception("the block is longer than its segment");
            }
            System.arraycopy(src, s, dst, d, (int) literals);
            s += (int) literals;
            d += (int) literals;
            // Input that ends right after literals marks the final sequence, which has no offset
            // or match.
            if (s >= length) {
                break; // the last sequence has no match
            }
            if (s + 2 > length) {
                throw new Lz4Exception("the block ends inside an offset");
            }
            int offset = (src[s] & 0xFF) | ((src[s + 1] & 0xFF) << 8);
            s += 2;
            long matchLength = token & 0x0F;
            if (matchLength == 15) {
                long[] extra = readLength(src, s, matchLength);
                s = (int) extra[0];
                matchLength = extra[1];
            }
            matchLength += 4;
            // An offset of zero or one reaching before the output start is rejected.
            int matchStart = d - offset;
            if (offset == 0 || matchStart < 0) {
                throw new Lz4Exception("a match points before the start");
            }
            if (d + matchLength > uncompressedSize) {
                throw new Lz4Exception("the block is longer than its segment");
            }
            // The copy goes byte by byte because a match may overlap its own output. Offset 1 with
            // length 6 repeats the last byte six times.
            for (int i = 0; i < matchLength; i++) {
                dst[d + i] = dst[matchStart + i];
            }
            d += (int) matchLength;
        }
        if (d != uncompressedSize) {
            throw new Lz4Exception("the block holds " + d + " bytes, the segment " + uncompressedSize);
        }
        return dst;
    }

    /** Reads an extended length after a run of 0xFF bytes; returns {pos, value}. */
    private static long[] readLength(byte[] src, int pos, long value) throws Lz4Exception {
        // The value accumulates while bytes are 255 and stops after the first other byte. Nibble
        // 15 followed by bytes 255 and 10 gives 280.
        while (true) {
            if (pos >= src.length) {
                throw new Lz4Exception("the block ends inside a length");
            }
            int b = src[pos++] & 0xFF;
            value += b;
            if (b != 255) {
                break;
            }
        }
        return new long[] {pos, value};
    }
}
