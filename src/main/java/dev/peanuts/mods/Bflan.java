/*
 * Parses the pai1 section of a BFLAN animation into editable lists, edits them, and splices a
 * rebuilt pai1 back into the original bytes. read walks the section chain, copies each entry's
 * 32-byte head, each tag's 8-byte head and each target's 12-byte head plus key bytes, and keeps
 * the raw file and the pai1 offset. patternKey and movePane change only these in-memory lists, and
 * write serializes them with fresh offsets and replaces the old pai1 bytes. Other sections are
 * never parsed, so their bytes keep whatever offsets they had.
 */
package dev.peanuts.mods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reader and writer for little-endian BFLAN (layout animation) files, limited
 * to the pai1 section: the texture name list, the entry/tag/target chain, and
 * each target's key data.
 *
 * <p>Writing rebuilds the pai1 section from what was read and edited, and
 * copies every other part of the file through unchanged.
 */
final class Bflan {

    private static final int STEP_KEY = 0x08;

    /**
     * Frame count from pai1 offset 8; patternKey only ever raises it, and write stores it back as
     * an unsigned 16-bit value.
     */
    private int frames;
    private int flags;
    /**
     * List position is the texture index stored in each pattern key, so entries must never be
     * reordered or removed while keys refer to them.
     */
    private final List<String> textures = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    /**
     * The whole file as read, kept so that write can copy the bytes before and after pai1 around
     * the rebuilt section.
     */
    private final byte[] file;
    private final int paiOffset;

    /**
     * The 32-byte head holds the entry name in its first 28 bytes and the tag count at byte 28;
     * write copies it back verbatim.
     */
    private static final class Entry {
        byte[] head;
        final List<Tag> tags = new ArrayList<>();
    }

    private static final class Tag {
        byte[] head;
        /**
         * Key data arrays are replaced, not resized, by patternKey, and the key count in the
         * matching head is rewritten to agree.
         */
        final List<byte[][]> targets = new ArrayList<>();   // {12-byte head, key data}
    }

    private Bflan(byte[] file, int paiOffset) {
        this.file = file;
        this.paiOffset = paiOffset;
    }

    static Bflan read(byte[] data) throws IOException {
        ByteBuffer b = littleEndian(data);
        // Needs at least 0x14 bytes for the header fields read below, the expected magic, and the
        // byte-order mark read as 0xFEFF in little-endian order.
        if (data.length < 0x14 || b.getInt(0) != 0x4E41_4C46 || (b.getShort(4) & 0xFFFF) != 0xFEFF)
            throw new IOException("not a little-endian BFLAN file");
        int sections = b.getShort(0x10) & 0xFFFF;
        int pos = b.getShort(0x06) & 0xFFFF;
        // Sections are chained by their size at offset 4; the header gives the section count at
        // 0x10 and the first section's offset at 0x06.
        for (int s = 0; s < sections; s++, pos += b.getInt(pos + 4)) {
            // A size below 8 would leave pos in place or move it backwards, so the walk would
            // never end or would reread the same bytes.
            if (pos + 8 > data.length || b.getInt(pos + 4) < 8)
                throw new IOException("BFLAN: a section outside the file");
            if (b.getInt(pos) != 0x3169_6170) continue;     // pai1
            Bflan f = new Bflan(data, pos);
            f.frames = b.getShort(pos + 8) & 0xFFFF;
            f.flags = b.getShort(pos + 10) & 0xFFFF;
            int tables = b.getShort(pos + 12) & 0xFFFF;
            int targets = b.getShort(pos + 14) & 0xFFFF;
            int tagTable = b.getInt(pos + 16);
            for (int t = 0; t < tables; t++)
                f.textures.add(readCString(data, pos + 20 + b.getInt(pos + 20 + t * 4)));
            for (int i = 0; i < targets; i++) {
                // Entry offsets are relative to the section start, tag offsets to their entry, and
                // target head offsets to their tag.
                int entry = pos + b.getInt(pos + tagTable + i * 4);
                Entry e = new Entry();
                e.head = Arrays.copyOfRange(data, entry, entry + 32);
                int tagCount = data[entry + 28] & 0xFF;
                for (int g = 0; g < tagCount; g++) {
                    int tag = entry + b.getInt(entry + 32 + g * 4);
                    Tag tg = new Tag();
                    tg.head = Arrays.copyOfRange(data, tag, tag + 8);
                    int targetCount = data[tag + 4] & 0xFF;
                    for (int k = 0; k < targetCount; k++) {
                        int head = tag + b.getInt(tag + 8 + k * 4);
                        int keys = b.getShort(head + 4) & 0xFFFF;
                        // Pattern targets (byte 2 equal to 1) use 8-byte keys and others 12-byte
                        // keys; the key count is at head + 4, and the key data offset at head + 8
                        // is relative to the head.
                        int step = data[head + 2] == 1 ? 8 : 12;
                        tg.targets.add(new byte[][] {
                            Arrays.copyOfRange(data, head, head + 12),
                            Arrays.copyOfRange(data, head + b.getInt(head + 8),
                                               head + b.getInt(head + 8) + keys * step) });
                    }
                    e.tags.add(tg);
                }
                f.entries.add(e);
            }
            // Only the first pai1 section is read; the method returns as soon as it is parsed.
            return f;
        }
        throw new IOException("BFLAN: no pai1 section");
    }

    /** Inserts a pattern key at the given frame, or replaces the key already there. */
    boolean patternKey(String anim, int frame, String texture) {
        boolean set = false;
        for (Entry e : entries) {
            // The name is cut to the 28 name bytes, so a name with no terminator there still ends
            // at byte 28.
            if (!readCString(Arrays.copyOf(e.head, 28), 0).equals(anim)) continue;
            for (Tag t : e.tags) {
                if (!new String(t.head, 0, 4, StandardCharsets.US_ASCII).equals("FLTP")) continue;
                for (byte[][] tg : t.targets) {
                    if (tg[0][2] != 1) continue;    // pattern keys only
                    // A new texture is appended once; every later matching target finds it through
                    // indexOf and reuses the same index.
                    int index = textures.indexOf(texture);
                    if (index < 0) {
                        index = textures.size();
                        textures.add(texture);
                    }
                    ByteBuffer k = littleEndian(tg[1]);
                    int keys = tg[1].length / 8;
                    int at = 0;
                    while (at < keys && k.getFloat(at * 8) < frame) at++;
                    // An equal frame overwrites that key in place, so the array keeps its length;
                    // otherwise it grows by one 8-byte key.
                    boolean replace = at < keys && k.getFloat(at * 8) == frame;
                    byte[] insert = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(frame).putShort((short) index).array();
                    byte[] next = new byte[tg[1].length + (replace ? 0 : 8)];
                    System.arraycopy(tg[1], 0, next, 0, at * 8);
                    System.arraycopy(insert, 0, next, at * 8, 8);
                    // Copies the remaining keys after the new one, skipping the overwritten key
                    // when replacing.
                    System.arraycopy(tg[1], (at + (replace ? 1 : 0)) * 8, next, (at + 1) * 8,
                                     tg[1].length - (at + (replace ? 1 : 0)) * 8);
                    tg[1] = next;
                    littleEndian(tg[0]).putShort(4, (short) (next.length / 8));
                    // Keeps the animation at least long enough to reach the new key.
                    frames = Math.max(frames, frame);
                    set = true;
                }
            }
        }
        return set;
    }

    /**
     * Copies the donor's entry for the named pane, head and tags, onto every
     * matching entry here, unless the donor's entry has a pattern (FLTP) tag.
     */
    boolean movePane(Bflan donor, String anim) {
        boolean moved = false;
        for (Entry de : donor.entries) {
            // Byte 29 must be zero in both the donor entry and this entry before anything is
            // copied.
            if (de.head[29] != 0) continue;                 // only entries whose byte 29 is zero
            for (Entry e : entries) {
                if (e.head[29] != 0) continue;
                if (!readCString(Arrays.copyOf(de.head, 28), 0).equals(anim)
                        || !readCString(Arrays.copyOf(e.head, 28), 0).equals(anim)) continue;
                boolean hasTrack = false;
                for (Tag t : de.tags)
                    hasTrack |= new String(t.head, 0, 4, StandardCharsets.US_ASCII).equals("FLTP");
                if (hasTrack) continue;                     // donor has its own pattern track
                e.head = de.head.clone();
                e.tags.clear();
                // The donor's Tag objects are added as they are, so later patternKey edits through
                // either Bflan change both.
                e.tags.addAll(de.tags);
                moved = true;
            }
        }
        return moved;
    }

    byte[] write() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Running offset from the pai1 start: the 20-byte header, then the texture offset table,
        // the names, the entry offset table, and the entries.
        int table = 20;
        int texTable = textures.size() * 4;
        table += texTable;
        ByteArrayOutputStream texs = new ByteArrayOutputStream();
        int[] texOffsets = new int[textures.size()];
        for (int i = 0; i < textures.size(); i++) {
            // Name offsets count from the start of the texture offset table, matching how read
            // resolves them from pos + 20.
            texOffsets[i] = texTable + texs.size();
            byte[] name = textures.get(i).getBytes(StandardCharsets.UTF_8);
            texs.write(name, 0, name.length);
            texs.write(0);
        }
        while ((table + texs.size()) % 4 != 0) texs.write(0);
        table += texs.size();
        ByteArrayOutputStream entryBlock = new ByteArrayOutputStream();
        int[] entryOffsets = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // Entry offsets count from the pai1 start and skip the whole entry offset table before
            // the entry bytes.
            entryOffsets[i] = table + entries.size() * 4 + entryBlock.size();
            ByteArrayOutputStream entryOut = new ByteArrayOutputStream();
            int tagTable = 32 + e.tags.size() * 4;
            ByteArrayOutputStream tagBlock = new ByteArrayOutputStream();
            int[] tagOffsets = new int[e.tags.size()];
            for (int g = 0; g < e.tags.size(); g++) {
                Tag tg = e.tags.get(g);
                // Tag offsets count from the start of the entry, past its 32-byte head and its tag
                // offset table.
                tagOffsets[g] = tagTable + tagBlock.size();
                ByteArrayOutputStream tagOut = new ByteArrayOutputStream();
                int headTable = 8 + tg.targets.size() * 4;
                ByteArrayOutputStream heads = new ByteArrayOutputStream();
                for (byte[][] target : tg.targets) {
                    // Target head offsets count from the start of the tag; each head is followed
                    // directly by its key data.
                    put(tagOut, headTable + heads.size());
                    heads.write(target[0], 0, 12);
                    heads.write(target[1], 0, target[1].length);
                }
                tagBlock.write(tg.head, 0, 8);
                tagBlock.write(tagOut.toByteArray(), 0, tagOut.size());
                tagBlock.write(heads.toByteArray(), 0, heads.size());
            }
            entryOut.write(e.head, 0, 32);
            for (int offset : tagOffsets) put(entryOut, offset);
            entryOut.write(tagBlock.toByteArray(), 0, tagBlock.size());
            entryBlock.write(entryOut.toByteArray(), 0, entryOut.size());
        }
        ByteBuffer pai = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // The section size covers everything written below; the last field is the offset of the
        // entry offset table, which read takes as tagTable.
        pai.putInt(0x3169_6170).putInt(20 + texTable + texs.size()
                + entries.size() * 4 + entryBlock.size())
           .putShort((short) frames).putShort((short) flags)
           .putShort((short) textures.size()).putShort((short) entries.size())
           .putInt(20 + texTable + texs.size());
        body.write(pai.array(), 0, 20);
        for (int offset : texOffsets) put(body, offset);
        body.write(texs.toByteArray(), 0, texs.size());
        for (int offset : entryOffsets) put(body, offset);
        body.write(entryBlock.toByteArray(), 0, entryBlock.size());

        byte[] pane = body.toByteArray();
        // The replaced span is the old pai1 size, so later sections shift by the difference
        // between the new and the old size.
        int oldSize = littleEndian(file).getInt(paiOffset + 4);
        byte[] out = new byte[file.length - oldSize + pane.length];
        System.arraycopy(file, 0, out, 0, paiOffset);
        System.arraycopy(pane, 0, out, paiOffset, pane.length);
        System.arraycopy(file, paiOffset + oldSize, out, paiOffset + pane.length,
                         file.length - paiOffset - oldSize);
        // Offset 0x0C of the file header holds the total file size and is updated for the new
        // length.
        littleEndian(out).putInt(0x0C, out.length);
        return out;
    }

    /**
     * Writes the low 32 bits of value as four little-endian bytes; ByteArrayOutputStream.write
     * keeps only the low 8 bits of each argument.
     */
    private static void put(ByteArrayOutputStream boas, int value) {
        boas.write(value);
        boas.write(value >>> 8);
        boas.write(value >>> 16);
        boas.write(value >>> 24);
    }

    private static String readCString(byte[] data, int offset) {
        int end = offset;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static ByteBuffer littleEndian(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }
}
