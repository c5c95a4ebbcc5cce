/*
 * Converts between linear byte rows and the block-linear layout of GOBs, 64 bytes by 8 rows (512
 * bytes), used for textures. offset maps one byte position to its swizzled address, size gives the
 * padded surface length, and deswizzle and swizzle use offset to copy 16-byte runs between the two
 * layouts. All sizes are in bytes per row (pitch), not pixels.
 */
package dev.peanuts.mii;

import java.io.IOException;

/** Tegra block-linear swizzling and de-swizzling of byte rows. */
final class Tegra {

    static final int GOB_W = 64, GOB_H = 8, GOB = GOB_W * GOB_H;

    private Tegra() {
    }

    /** Block height, in GOBs, for mip 0 of a texture of this height. */
    static int blockHeightMip0(int height) {
        // Picks from 1.5 times the height, e.g. height 64 gives 96 and so 8 GOBs; height 10 gives
        // 15 and so 1.
        int scaled = height + height / 2;
        if (scaled >= 128) return 16;
        if (scaled >= 64) return 8;
        if (scaled >= 32) return 4;
        if (scaled >= 16) return 2;
        return 1;
    }

    /** Byte offset of byte column x in row y inside the swizzled surface. */
    static int offset(int x, int y, int pitchBytes, int blockHeight) {
        // Row width in GOBs, rounding the pitch up to 64 bytes.
        int width = (pitchBytes + GOB_W - 1) / GOB_W;
        int blockRows = GOB_H * blockHeight;
        // Blocks run left to right, then down by block rows of 8 * blockHeight lines; GOBs stack
        // vertically inside a block.
        int block = y / blockRows * width + x / GOB_W;
        int gobInBlock = y % blockRows / GOB_H * GOB;
        int posX = x % GOB_W, posY = y % GOB_H;
        // Inside a GOB, e.g. x=20, y=3: 0 + 1*64 + 1*32 + 1*16 + 4 = 116.
        int within = posX / 32 * 256 + posY / 2 * 64
                + posX % 32 / 16 * 32 + posY % 2 * 16
                + posX % 16;
        return block * GOB * blockHeight + gobInBlock + within;
    }

    static int size(int pitchBytes, int height, int blockHeight) {
        int width = (pitchBytes + GOB_W - 1) / GOB_W;
        // Pads to whole GOB columns and whole block rows, e.g. pitch 100, height 20, blockHeight 2
        // gives 2 * 2 * 512 * 2 = 4096 bytes.
        return width * ((height + GOB_H * blockHeight - 1) / (GOB_H * blockHeight))
                * GOB * blockHeight;
    }

    static byte[] deswizzle(byte[] src, int pitch, int height, int blockHeight) throws IOException {
        // Checked up front so a short source fails with a clear message rather than an index error
        // in arraycopy.
        if (src.length < size(pitch, height, blockHeight)) {
            throw new IOException("block-linear texture: " + src.length + " bytes, "
                    + size(pitch, height, blockHeight) + " needed");
        }
        byte[] dst = new byte[pitch * height];
        for (int y = 0; y < height; y++) {
            // Steps 16 bytes because, per the posX % 16 term in offset, each 16-byte run starting
            // at a multiple of 16 is contiguous in the swizzled layout; the last run shrinks when
            // pitch is not a multiple of 16.
            for (int block = 0; block < pitch; block += GOB_W / 4) {
                int span = Math.min(GOB_W / 4, pitch - block);
                System.arraycopy(src, offset(block, y, pitch, blockHeight),
                        dst, y * pitch + block, span);
            }
        }
        return dst;
    }

    static byte[] swizzle(byte[] pixels, int pitch, int height, int blockHeight) {
        // Padding bytes that no row maps to stay zero.
        byte[] dst = new byte[size(pitch, height, blockHeight)];
        for (int y = 0; y < height; y++) {
            for (int block = 0; block < pitch; block += GOB_W / 4) {
                int span = Math.min(GOB_W / 4, pitch - block);
                System.arraycopy(pixels, y * pitch + block,
                        dst, offset(block, y, pitch, blockHeight), span);
            }
        }
        return dst;
    }
}
