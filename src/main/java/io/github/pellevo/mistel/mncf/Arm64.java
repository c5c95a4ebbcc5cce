package io.github.pellevo.mistel.mncf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Bit-level AArch64 decoding. */
final class Arm64 {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Arm64() {
    }

    /** The little-endian 32-bit word at {@code pos}, zero-padded past the end. */
    static long word(byte[] data, int pos) {
        // Bytes past the end add nothing, so a two-byte array at pos 0 yields only the low 16
        // bits.
        long w = 0;
        for (int i = 0; i < 4; i++) {
            int p = pos + i;
            if (p >= data.length) break;
            w |= (long) (data[p] & 0xFF) << (8 * i);
        }
        return w;
    }

    /**
     * The absolute address a PC-relative instruction reads, or null if it is not one: {@code B} and
     * {@code BL}, {@code CBZ} and {@code CBNZ}, {@code TBZ} and {@code TBNZ}, {@code B.cond},
     * {@code LDR} literal and {@code ADR} and {@code ADRP}. {@code pc} is the instruction's own
     * address; offsets are relative to it.
     */
    static Long pcRelativeTarget(long w, long pc) {
        // The mask ignores bit 31, so both B and BL match. Offsets count words, so imm26 0x3FFFFFF
        // is -1 and gives pc - 4.
        if ((w & 0x7C000000L) == 0x14000000L) return pc + signed(w & 0x03FFFFFF, 26) * 4; // B, BL
        if ((w & 0xFF000010L) == 0x54000000L) return pc + signed((w >> 5) & 0x7FFFF, 19) * 4; // B.cond
        if ((w & 0x7E000000L) == 0x34000000L) return pc + signed((w >> 5) & 0x7FFFF, 19) * 4; // CBZ, CBNZ
        if ((w & 0x7E000000L) == 0x36000000L) return pc + signed((w >> 5) & 0x3FFF, 14) * 4; // TBZ, TBNZ
        if ((w & 0x3B000000L) == 0x18000000L) return pc + signed((w >> 5) & 0x7FFFF, 19) * 4; // LDR literal
        if ((w & 0xFF000000L) == 0xD8000000L) return pc + signed((w >> 5) & 0x7FFFF, 19) * 4; // LDR literal x
        if ((w & 0x1F000000L) == 0x10000000L) { // ADR, ADRP
            // The 21-bit immediate puts immlo (bits 29-30) below immhi (bits 5-23).
            long imm = signed(((w >> 29) & 0x3) | ((w >> 5) & 0x7FFFF) << 2, 21);
            // ADRP (bit 31 set) counts in 4 KiB pages from pc with its low 12 bits cleared.
            if ((w & 0x80000000L) != 0) return (pc & ~0xFFFL) + (imm << 12);
            return pc + imm;
        }
        return null;
    }

    /**
     * The bytes of {@code [lo, hi)} that depend on where the code is placed: the fields of
     * PC-relative instructions, and the immediates of an add or a load/store (unsigned immediate)
     * that goes through a register an earlier {@code ADRP} set.
     */
    static Set<Integer> movingBytes(byte[] oldSection, int lo, int hi) {
        TreeSet<Integer> out = new TreeSet<>();
        // register -> offset of the adrp that last wrote it
        Map<Integer, Integer> pending = new HashMap<>();
        // The scan starts up to 32 bytes (eight words) before lo, word aligned, so that an ADRP
        // just ahead of the range still marks its register. For example, lo 0x45 starts at 0x24.
        for (int i = Math.max(0, (lo - 32) & ~3); i < ((hi + 3) & ~3); i += 4) {
            // A trailing partial word is never read.
            if (i + 4 > oldSection.length) break;
            long w = word(oldSection, i);
            int[] head;
            // ADR and ADRP keep immlo in the top byte, so all four bytes move.
            if (isAdrp(w) || (w & 0x9F000000L) == 0x10000000L) {
                head = new int[]{0, 1, 2, 3};
            } else if (pcRelativeTarget(w, i) != null) {
                // B and BL keep imm26 bits 24-25 in the top byte as well.
                head = (w & 0x7C000000L) == 0x14000000L ? new int[]{0, 1, 2, 3} : new int[]{0, 1, 2};
            } else {
                int d = lowTermBase(w);
                if (d >= 0 && pending.containsKey(d)) {
                    // The 12-bit immediate of add or load/store sits in bits 10-21, which are
                    // bytes 1 and 2.
                    head = new int[]{1, 2};
                    // Once the destination equals the base, the ADRP value is gone, so later uses
                    // are not counted.
                    if ((w & 0x1F) == d) pending.remove(d); // overwritten: stop reading this load
                } else head = new int[0];
            }
            // This runs after classifying, so a newer ADRP to the same register replaces the older
            // entry.
            if (isAdrp(w)) pending.put((int) (w & 0x1F), i);
            for (int b : head) {
                int pos = i + b;
                // Bytes before lo are scanned for context but never reported.
                if (lo <= pos && pos < hi) out.add(pos);
            }
        }
        return out;
    }

    /**
     * True when an instruction of the section has a PC-relative target outside
     * {@code [address, address + size)}. An address that is not 4-byte aligned is not walked.
     */
    static boolean relativeOutside(byte[] section, long address, int size) {
        // A misaligned address is never walked and counts as not outside.
        if (Math.floorMod(address, 4) != 0) return false;
        // A trailing partial word is skipped.
        for (int i = 0; i < size - (size % 4); i += 4) {
            Long target = pcRelativeTarget(word(section, i), address + i);
            // A target equal to address + size lies outside.
            if (target != null && (address <= target ? target >= address + size : target < address))
                return true;
        }
        return false;
    }

    static boolean isAdrp(long w) {
        return (w & 0x9F000000L) == 0x90000000L;
    }

    /** The base register of an add (immediate) or a load/store (unsigned immediate), or -1 for anything else. */
    private static int lowTermBase(long w) {
        // This matches add (immediate) without flags, or load/store with an unsigned immediate.
        if ((w & 0x7F800000L) != 0x11000000L && (w & 0x3B000000L) != 0x39000000L)
            return -1;
        return (int) ((w >> 5) & 0x1F);
    }

    /**
     * This sign-extends a bits-wide field. For example, signed(0x7FFFF, 19) is -1.
     */
    private static long signed(long value, int bits) {
        long sign = 1L << (bits - 1);
        return (value & sign) != 0 ? value - (1L << bits) : value;
    }
}
