package dev.peanuts.mii;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The editor's state as bytes: a Mii as CharInfo, and its undo history as packed
 *  field values, at most {@link #UNDO_KEPT} snapshots. */
final class MiiEditState {

    /** The most undo snapshots kept. */
    static final int UNDO_KEPT = 100;

    /**
     * Static helpers only.
     */
    private MiiEditState() {}

    /** A Mii as CharInfo bytes. */
    static byte[] mii(MiiStore.Mii mii) {
        return MiiStore.charInfo(mii);
    }

    /** CharInfo bytes back as a Mii; null unless they are exactly one CharInfo. */
    static MiiStore.Mii mii(byte[] charInfo) {
        // A CharInfo is 88 bytes; any other length, or null, gives null.
        if (charInfo == null || charInfo.length != 88) return null;
        return MiiImport.fromCharInfo(charInfo, 0);
    }

    /** Undo snapshots as bytes: each one's fields in {@link MiiStore#FIELDS} order, the
     *  first {@link #UNDO_KEPT} only; a missing field is written as its minimum. */
    static byte[] undo(Iterable<Map<String, Integer>> sections) {
        int width = MiiStore.FIELDS.size();
        List<Map<String, Integer>> kept = new ArrayList<>();
        int seen = 0;
        for (Map<String, Integer> section : sections) {
            // Stops once UNDO_KEPT sections have been taken, so only the first 100 are packed.
            if (seen++ == UNDO_KEPT) break;
            kept.add(section);
        }
        // One byte per field per snapshot. For example, 3 snapshots take 3 × FIELDS.size() bytes.
        byte[] out = new byte[kept.size() * width];
        for (int s = 0; s < kept.size(); s++) {
            for (int f = 0; f < width; f++) {
                Integer value = kept.get(s).get(MiiStore.FIELDS.get(f).key);
                // The cast keeps the low 8 bits, and unpacking reads them back as 0..255. Values
                // outside that range do not come back unchanged.
                out[s * width + f] = (byte) (value != null ? value
                        : MiiStore.FIELDS.get(f).min);
            }
        }
        return out;
    }

    /** Undo snapshots back from bytes, each value clamped to its field's range; bytes of
     *  the wrong length give no snapshots. */
    static List<Map<String, Integer>> undo(byte[] packed) {
        List<Map<String, Integer>> out = new ArrayList<>();
        int width = MiiStore.FIELDS.size();
        // A length that is not a whole number of snapshots gives an empty list rather than partial
        // data.
        if (packed == null || packed.length % width != 0) return out;
        for (int s = 0; s < packed.length; s += width) {
            Map<String, Integer> section = new LinkedHashMap<>();
            for (int f = 0; f < width; f++) {
                MiiStore.Field field = MiiStore.FIELDS.get(f);
                section.put(field.key,
                        Math.max(field.min, Math.min(field.max, packed[s + f] & 0xff)));
            }
            out.add(section);
        }
        return out;
    }
}
