/*
 * Indexes a BFLYT layout as a flat list of sections and builds edited copies of its bytes, leaving
 * the indexed array unchanged. read records each section's offset, magic and size. addText finds a
 * text pane in a donor layout, copies its material and, if needed, its font, then rebuilds the
 * file with an enlarged mat1, a possibly enlarged fnl1 and the new pane inserted just before a
 * closing child marker. placePane copies a fixed byte range between same-named panes. Lookups such
 * as pane, material and fonts read only the original bytes, so the result of one edit is a new
 * array that has to be read again before it can be edited further.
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
 * Targeted edits of little-endian BFLYT (layout) files.
 *
 * <p>{@link #addText} adds a text pane cloned from a text pane of another
 * layout, together with a copy of that pane's material and, if missing, its
 * font in this layout's fnl1.
 *
 * <p>{@link #placePane} copies a pane's placement from another layout's pane
 * of the same name.
 */
final class Bflyt {

    private static final int FNL1 = 0x316C_6E66;
    private static final int MAT1 = 0x3174_616D;
    private static final int NAME = 12;     // section-relative name offset
    private static final int NAME_LEN = 24;
    private static final int MAT_NAME_LEN = 28;
    private static final int PAE1 = 0x3165_6170;    // end of a pane's children
    private static final int TXT1 = 0x3174_7874;
    private static final int PAN1 = 0x316E_6170;
    private static final int PAS1 = 0x3173_6170;    // start of a pane's children
    /**
     * Each element is {offset, magic, size} in file order; the list is filled once by read, and
     * addText depends on that order to rebuild the file.
     */
    private final List<int[]> sections = new ArrayList<>();
    private final byte[] file;

    private Bflyt(byte[] file) {
        this.file = file;
    }

    static Bflyt read(byte[] data) throws IOException {
        ByteBuffer b = littleEndian(data);
        if (data.length < 20 || b.getInt(0) != 0x5459_4C46 || (b.getShort(4) & 0xFFFF) != 0xFEFF)
            throw new IOException("not a little-endian BFLYT file");
        Bflyt f = new Bflyt(data);
        int sections = b.getShort(0x10) & 0xFFFF;
        int pos = b.getShort(0x06) & 0xFFFF;
        for (int s = 0; s < sections; s++) {
            // Also checks that the section ends inside the file, so later copies of the full
            // section stay in bounds.
            if (pos + 8 > data.length || b.getInt(pos + 4) < 8 || pos + b.getInt(pos + 4) > data.length)
                throw new IOException("BFLYT: a section outside the file");
            f.sections.add(new int[] { pos, b.getInt(pos), b.getInt(pos + 4) });
            pos += b.getInt(pos + 4);
        }
        return f;
    }

    byte[] addText(Bflyt donor, String panePath, String newName, float width, float height,
                   float charScale, String text, boolean calibri) throws IOException {
        // Refuses a name that would leave no terminator in the 24-byte name field, or that matches
        // an existing pane name.
        if (newName.getBytes(StandardCharsets.UTF_8).length >= NAME_LEN || pane(newName) != null)
            return null;    // the name must fit and be new in this layout
        if (material(newName) >= 0) return null;
        int[] donorPane = donor.pane(panePath);
        if (donorPane == null || donorPane[1] != TXT1) return null;
        ByteBuffer db = littleEndian(donor.file);
        int paneStart = donorPane[0];
        int textLen = db.getShort(paneStart + 0x56) & 0xFFFF;
        int mat = db.getShort(paneStart + 0x58) & 0xFFFF;
        int font = db.getShort(paneStart + 0x5A) & 0xFFFF;
        int charsLen = db.getInt(paneStart + 0x64);
        // Accepts only a donor pane whose size equals charsLen plus its text length rounded up to
        // 4, which means the text must directly follow the first charsLen bytes.
        if (charsLen < 0x84 || db.getInt(paneStart + 0x80) != 0 || ((textLen + 3) & ~3) + charsLen != donorPane[2])
            return null;    // unfamiliar pane layout: refuse rather than corrupt
        byte[] donorMat = donor.materialEntry(mat);
        String donorFont = donor.fontName(font);
        int[] destMat = section(MAT1);
        int[] destPan = section(PAN1);
        int[] destFnl = section(FNL1);
        // Refuses donor materials that have either of the two low bits of the word at 0x1C set.
        if (donorMat == null || (littleEndian(donorMat).getInt(0x1C) & 3) != 0
                || donorFont == null || destFnl == null || destMat == null || destPan == null)
            return null;

        int fontIndex = fonts().indexOf(donorFont);
        // Builds the enlarged fnl1 only when the font is missing; the new font's index is then the
        // old font count.
        byte[] fnl1 = fontIndex < 0 ? withFont(destFnl, donorFont) : null;
        if (fontIndex < 0) fontIndex = fonts().size();
        // The new pane goes before the pae1 that closes the children of the first pan1; a pan1
        // with no following pas1 gives -1 and the edit is refused.
        int sibAt = end(destPan);
        if (sibAt < 0) return null;

        // Material: the donor's, renamed, appended to this layout's mat1.
        Arrays.fill(donorMat, 0, MAT_NAME_LEN, (byte) 0);
        byte[] nameBytes = newName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, donorMat, 0, nameBytes.length);
        ByteBuffer mdb = littleEndian(file);
        int matCount = mdb.getShort(destMat[0] + 8) & 0xFFFF;
        ByteArrayOutputStream mat1 = new ByteArrayOutputStream();
        mat1.write(file, destMat[0], 8);
        // Each old material offset grows by 4 because the offset table gains one entry; with 3
        // materials and a 0x100-byte mat1, the new entry's offset is 0x104, the end of the old
        // section data after the shift.
        put16(mat1, matCount + 1);
        put16(mat1, mdb.getShort(destMat[0] + 10));
        for (int i = 0; i < matCount; i++)
            put(mat1, mdb.getInt(destMat[0] + 12 + i * 4) + 4);
        put(mat1, destMat[2] + 4);
        // Copies the material data that follows the old offset table, then the renamed donor
        // material goes at the end.
        mat1.write(file, destMat[0] + 12 + matCount * 4, destMat[2] - 12 - matCount * 4);
        mat1.write(donorMat, 0, donorMat.length);
        byte[] matSection = mat1.toByteArray();
        littleEndian(matSection).putInt(4, matSection.length);

        // Pane: the donor's, grown by the padded text, name swapped.
        byte[] nameData = (text + "\0").getBytes(StandardCharsets.UTF_16LE);
        // Keeps the first charsLen bytes of the donor pane and replaces its text with the new one;
        // "Hi" with a terminator is 6 UTF-16LE bytes, padded to 8.
        byte[] pane = Arrays.copyOf(Arrays.copyOfRange(donor.file, paneStart,
                        paneStart + charsLen), charsLen + ((nameData.length + 3) & ~3));
        System.arraycopy(nameData, 0, pane, charsLen, nameData.length);
        ByteBuffer pb = littleEndian(pane);
        pb.putInt(4, pane.length);
        // Clears the whole 24-byte name field first so that no bytes of the donor's name remain
        // after the shorter new name.
        Arrays.fill(pane, NAME, NAME + NAME_LEN, (byte) 0);
        System.arraycopy(nameBytes, 0, pane, NAME, nameBytes.length);
        pane[8] |= 1;       // visible
        pane[9] = (byte) ((calibri ? 1 : 2) | 8);    // alignment flags
        // Scales the donor's value at 0x70 by the new scale relative to the old one; 20 at 0x70
        // with 16 at 0x74 and charScale 32 gives 40.
        float charWidth = pb.getFloat(0x70) * charScale / pb.getFloat(0x74);

        pb.putFloat(0x2C, width).putFloat(0x30, height);
        pb.putFloat(0x34, 0).putFloat(0x38, 0).putFloat(0x3C, 0).putFloat(0x40, 0)
          .putFloat(0x44, 1).putFloat(0x48, 1);
        int length = text.length();
        // In calibri mode at least 40 characters are counted, so 10 characters at charWidth 40
        // give 1600.
        pb.putFloat(0x4C, (calibri ? Math.max(length, 40) : length) * charWidth)
          .putFloat(0x50, 1.25F * charScale);
        // The value at 0x54 is kept at least as large as the new text's byte length, and 0x56 gets
        // the exact text byte length.
        pb.putShort(0x54, (short) Math.max(pb.getShort(0x54) & 0xFFFF, nameData.length)).putShort(0x56, (short) nameData.length);
        // The new material is the last one, so its index equals the old material count.
        pb.putShort(0x58, (short) matCount).putShort(0x5A, (short) fontIndex);
        pane[0x5C] = (byte) (calibri ? 1 : 2);
        pane[0x5D] = 0;
        pb.putInt(0x68, -1).putInt(0x6C, -1);
        pb.putFloat(0x70, charWidth).putFloat(0x74, charScale);

        // Rebuild.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the file header bytes that come before the first section unchanged.
        out.write(file, 0, sections.get(0)[0]);
        for (int[] sec : sections) {
            if (sec == destMat) out.write(matSection, 0, matSection.length);
            else if (sec == destFnl && fnl1 != null) out.write(fnl1, 0, fnl1.length);
            else {
                // Writes the new pane immediately before the closing pae1, which makes it the last
                // child at that level.
                if (sec[0] == sibAt) out.write(pane, 0, pane.length);
                out.write(file, sec[0], sec[2]);
            }
        }
        int[] last = sections.get(sections.size() - 1);
        // Keeps any bytes after the last section.
        out.write(file, last[0] + last[2], file.length - last[0] - last[2]);
        byte[] result = out.toByteArray();
        // Updates the total size at 0x0C and adds one to the section count at 0x10 for the
        // inserted pane.
        littleEndian(result).putInt(0x0C, result.length).putShort(0x10, (short) (sections.size() + 1));
        return result;
    }

    /**
     * Copies the 0x28 bytes at 0x2C of a pane (its placement) from another
     * layout's same-named pane into a copy of this layout.
     */
    byte[] placePane(Bflyt donor, String name) {
        int[] mine = pane(name);
        int[] theirs = donor.pane(name);
        // 0x54 is 0x2C + 0x28, so both panes must be long enough to hold the copied range.
        if (mine == null || theirs == null || mine[2] < 0x54 || theirs[2] < 0x54)
            return null;
        byte[] out = file.clone();
        System.arraycopy(donor.file, theirs[0] + 0x2C, out, mine[0] + 0x2C, 0x28);
        return out;
    }

    int[] pane(String name) {
        for (int[] sec : sections) {
            int type = sec[1];
            // Skips child markers and sections too small to hold the name field at 12 for 24
            // bytes.
            if (type == PAS1 || type == PAE1 || sec[2] < 0x24) continue; // child markers, too small
            if (!isPane(type)) continue;
            if (readCString(file, sec[0] + NAME, NAME_LEN).equals(name)) return sec;
        }
        return null;
    }

    /** Whether a section magic names a pane type. */
    private static boolean isPane(int type) {
        // Turns the magic back into its four ASCII characters in file order, so it can be compared
        // with the pane type names.
        return new String(allocateLittleEndian(4).putInt(type).array(), StandardCharsets.US_ASCII)
                .matches("pan1|pic1|txt1|wnd1|bnd1|prt1|scr1|ali1");
    }

    private int[] section(int type) {
        for (int[] sec : sections) if (sec[1] == type) return sec;
        return null;
    }

    private int end(int[] pane) {   // offset of the pae1 closing the children that follow the given section
        // Depth counting matches nested markers; for pan1, pas1, pic1, pas1, txt1, pae1, pae1 the
        // depth goes 1, 2, 1, 0 and the last pae1 is returned.
        int start = sections.indexOf(pane) + 1;
        if (start >= sections.size() || sections.get(start)[1] != PAS1) return -1;
        int depth = 0;
        for (int i = start; i < sections.size(); i++) {
            int type = sections.get(i)[1];
            if (type == PAS1) depth++;
            else if (type == PAE1 && --depth == 0) return sections.get(i)[0];
        }
        return -1;
    }

    /**
     * Returns the index of the first material whose name (at most 28 bytes) equals name, or -1.
     */
    private int material(String name) {
        int[] sec = section(MAT1);
        if (sec == null) return -1;
        ByteBuffer b = littleEndian(file);
        int count = b.getShort(sec[0] + 8) & 0xFFFF;
        for (int i = 0; i < count; i++)
            if (readCString(file, sec[0] + b.getInt(sec[0] + 12 + i * 4), MAT_NAME_LEN).equals(name))
                return i;
        return -1;
    }

    private byte[] materialEntry(int index) {
        int[] sec = section(MAT1);
        if (sec == null) return null;
        ByteBuffer b = littleEndian(file);
        int count = b.getShort(sec[0] + 8) & 0xFFFF;
        if (index >= count) return null;
        int begin = b.getInt(sec[0] + 12 + index * 4);
        // The last material runs to the end of mat1; every other material ends where the next one
        // begins.
        int after = index + 1 < count ? b.getInt(sec[0] + 12 + (index + 1) * 4) : sec[2];
        // Rejects an entry that starts inside the offset table, is empty, or goes past the
        // section.
        if (begin < 12 + count * 4 || after <= begin || after > sec[2]) return null;
        return Arrays.copyOfRange(file, sec[0] + begin, sec[0] + after);
    }

    private List<String> fonts() {
        List<String> out = new ArrayList<>();
        int[] sec = section(FNL1);
        if (sec == null) return out;
        ByteBuffer b = littleEndian(file);
        int count = b.getShort(sec[0] + 8) & 0xFFFF;
        for (int i = 0; i < count; i++)
            out.add(readCString(file, sec[0] + 12 + b.getInt(sec[0] + 12 + i * 4), sec[2]));
        return out;
    }

    private byte[] withFont(int[] sec, String font) {
        ByteBuffer b = littleEndian(file);
        int count = b.getShort(sec[0] + 8) & 0xFFFF;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        body.write(file, sec[0], 8);
        put16(body, count + 1);
        put16(body, b.getShort(sec[0] + 10));
        List<String> all = fonts();
        all.add(font);
        for (String f : all) {
            // Offsets are rebuilt past the enlarged table; adding "bc" to one font "a" gives
            // offsets 8 and 10.
            put(body, 4 * (count + 1) + names.size());
            byte[] bytes = f.getBytes(StandardCharsets.UTF_8);
            names.write(bytes, 0, bytes.length);
            names.write(0);
        }
        body.write(names.toByteArray(), 0, names.size());
        while (body.size() % 4 != 0) body.write(0);
        byte[] out = body.toByteArray();
        littleEndian(out).putInt(4, out.length);
        return out;
    }

    private String fontName(int index) {
        List<String> all = fonts();
        return index < all.size() ? all.get(index) : null;
    }

    private static String readCString(byte[] data, int offset, int max) {
        int end = offset;
        while (end < data.length && end < offset + max && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void put(ByteArrayOutputStream boas, int value) {
        boas.write(value);
        boas.write(value >>> 8);
        boas.write(value >>> 16);
        boas.write(value >>> 24);
    }

    private static void put16(ByteArrayOutputStream boas, int value) {
        boas.write(value);
        boas.write(value >>> 8);
    }

    private static ByteBuffer littleEndian(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer allocateLittleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
