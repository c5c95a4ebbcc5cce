/*
 * Merges each enabled mod's copy of a game file into the variant's copy, counting only the values
 * a mod changed from the original and the variant left as the original has them. merge walks every
 * file of the variant and collects the mods that carry it. For each such file, one Merger per mod
 * diffs the original, the variant and the mod and writes the mod's changes into a shared output
 * buffer. A Merger descends into SARC archives by entry name, into BYML documents by value path,
 * and otherwise compares same-size files byte by byte. Span, Sarc and Byml read those formats in
 * place, and every outcome lands in the notes.
 */
package dev.peanuts.mods;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges the enabled mods' changes into a variant's own game data, value by value,
 * wherever the variant leaves the same values as the original has them.
 */
public final class VariantMerge {

    /**
     * Only the static merge is used; no instance is ever made.
     */
    private VariantMerge() {}

    /**
     * Holds what merge hands back: the merged tree's root, plus one note per variant file that any
     * mod carries.
     */
    public static final class Result {
        /** The merged copy, or null when no merged file was written. */
        public final File root;
        /**
         * Each note starts with the file's label, then either one summary per mod or the reason
         * the mods' copies are hidden.
         */
        public final List<String> notes;

        Result(File root, List<String> notes) {
            this.root = root;
            this.notes = notes;
        }
    }

    /**
     * @param defaults the variant's game data
     * @param gameDir the original game data the changes are read against, or null when
     *     there is none
     * @param mods    the enabled mods' copies, applied from the last to the first
     * @param out     where the merged files are written (recreated from scratch)
     * @param variant the variant's name, used in the notes
     */
    public static Result merge(File defaults, File gameDir, List<File> mods, File out, String variant) {
        // Cleared first so that files merged on an earlier run cannot survive into this one.
        deleteTree(out);

        List<String> notes = new ArrayList<String>();
        // Set only once a file is written, so Result.root stays null when no mod changed anything
        // the variant keeps.
        boolean wrote = false;
        // Only files the variant has are looked at, so a mod file with no counterpart in the
        // variant is never merged.
        for (String rel : files(defaults)) {
            // Kept in the order of mods, which the reverse loop below and the notes both rely on.
            List<File> overriders = new ArrayList<File>();
            for (File mod : mods) {
                if (new File(mod, rel).isFile()) {
                    overriders.add(mod);
                }
            }
            if (overriders.isEmpty()) {
                continue;
            }

            String name = "[nxlaunch] mods: " + rel + " (the " + variant + " variant's game data)";
            // The original is needed as the common base; with no game directory the file is
            // handled like one missing from it.
            File original = gameDir == null ? null : new File(gameDir, rel);
            if (original == null || !original.isFile()) {
                // Without the original no side's changes can be told apart.
                notes.add(name + ": " + names(overriders) + "'s copy is hidden: "
                        + "this pack has no original to merge it against (prepare the game again)");
                continue;
            }

            Merger merger;
            try {
                // The original and the variant stay untouched; every Merger writes into the bytes
                // clone, so each mod applied later overwrites earlier ones where both changed the
                // same value.
                byte[] pristine = Files.readAllBytes(original.toPath());
                byte[] ours = Files.readAllBytes(new File(defaults, rel).toPath());
                byte[] bytes = ours.clone();

                // Applied in reverse, so the first mod in the list writes last.
                List<String> merged = new ArrayList<String>();
                // Each Merger still compares against ours, not against bytes, so a mod's change
                // only counts as a clash when the variant itself changes it, never when another
                // mod does.
                for (int i = overriders.size() - 1; i >= 0; i--) {
                    merger = new Merger(pristine, ours, bytes);
                    merger.merge(Files.readAllBytes(new File(overriders.get(i), rel).toPath()));
                    // Inserting at the front makes the notes read in list order even though the
                    // mods are applied from the end.
                    merged.add(0, modName(overriders.get(i)) + ": " + merger.summary());
                }
                notes.add(name + ": " + String.join("; ", merged));
                // A file whose merge changed nothing is left out of the output.
                if (!Arrays.equals(bytes, ours)) {
                    File target = new File(out, rel);
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("cannot make " + parent);
                    }
                    // Written beside the target first, then moved over it.
                    File partial = new File(target.getPath() + ".partial");
                    // Because walk skips names ending in .partial, a half-written file never
                    // counts as a file of a tree.
                    Files.write(partial.toPath(), bytes);
                    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    wrote = true;
                }
            } catch (IOException | RuntimeException ex) {
                // A file that fails is left out of the merged copy.
                new File(out, rel).delete();
                notes.add(name + ": " + names(overriders) + "'s copy is hidden: not merged (" + ex + ")");
            }
        }

        // The notes come back even when nothing was written, so a caller can still report clashes
        // and hidden copies.
        return new Result(wrote ? out : null, notes);
    }

    /** The file paths under a root, relative and slash-separated, sorted. */
    static List<String> files(File root) {
        List<String> out = new ArrayList<String>();
        walk(root, "", out);
        // Sorting gives a stable file order whatever order the file system lists in, so the notes
        // come out the same each run.
        Collections.sort(out);
        return out;
    }

    /**
     * Builds paths with forward slashes whatever the platform separator, and silently skips a
     * directory that cannot be listed.
     */
    private static void walk(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // At the root the prefix is empty, so a top-level file is named without a leading
            // slash, for example "a/b.byml" rather than "/a/b.byml".
            String rel = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
            if (child.isDirectory()) {
                walk(child, rel, out);
            } else if (child.isFile() && !child.getName().endsWith(".partial")) {
                out.add(rel);
            }
        }
    }

    /**
     * Names a mod after its copy's parent directory; for a copy at mods/Foo/romfs this gives
     * "Foo", and a copy with no parent is named by its path.
     */
    private static String modName(File mod) {
        File parent = mod.getParentFile();
        return parent == null ? mod.getPath() : parent.getName();
    }

    private static String names(List<File> mods) {
        List<String> out = new ArrayList<String>();
        for (File mod : mods) {
            out.add(modName(mod));
        }
        return String.join(", ", out);
    }

    /**
     * Deletes children before their directory, since a non-empty directory cannot be deleted; a
     * failed delete is not reported.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Diffs one mod's copy against the original (base) and the variant (ours), and writes the
     * ported values into out at ours' offsets.
     */
    static final class Merger {
        final byte[] base;
        final byte[] ours;
        /**
         * out is the shared buffer of merge; offsets into ours are valid in it because it starts
         * as a clone of ours and keeps its length.
         */
        final byte[] out;

        /**
         * ported counts merged values or byte runs, clashes counts those the variant also changed,
         * and unmerged counts places that could not be compared.
         */
        int ported;
        int clashes;
        int unmerged;
        /**
         * Keeps at most four reasons so a note stays short; summary adds "..." when more were
         * counted.
         */
        final List<String> why = new ArrayList<String>();

        Merger(byte[] base, byte[] ours, byte[] out) {
            this.base = base;
            this.ours = ours;
            this.out = out;
        }

        /** @param mod is a mod's copy of the same file. */
        void merge(byte[] mod) {
            // Starts at depth zero with an empty path, so a top-level mismatch is reported as "the
            // file".
            walk("", new Span(base, 0, base.length), new Span(ours, 0, ours.length),
                    new Span(mod, 0, mod.length), 0);
        }

        /**
         * For example, 3 ported and 1 clash read "3 values merged, 1 kept as the variant has them
         * (it changes them too)".
         */
        String summary() {
            if (ported == 0 && clashes == 0 && unmerged == 0) {
                return "no change against the original";
            }
            String s = ported + " value" + (ported == 1 ? "" : "s") + " merged";
            if (clashes > 0) {
                s += ", " + clashes + " kept as the variant has them (it changes them too)";
            }
            if (unmerged > 0) {
                s += ", " + unmerged + " not merged (" + String.join(", ", why)
                        + (unmerged > why.size() ? ", ..." : "") + ")";
            }
            return s;
        }

        private void miss(String path) {
            unmerged++;
            if (why.size() < 4) {
                why.add(path);
            }
        }

        /**
         * The byte comparison with base comes first, so an untouched file or archive entry costs
         * nothing and is never parsed.
         */
        private void walk(String path, Span base, Span ours, Span mod, int depth) {
            if (base.equalTo(mod)) {
                return; // the mod never touched it
            }
            // Nesting deeper than eight archives is not unpacked; such data falls through to the
            // BYML or same-size checks below.
            if (depth < 8 && Sarc.is(base) && Sarc.is(ours) && Sarc.is(mod)) {
                Map<String, Span> baseMap = Sarc.entries(base);
                Map<String, Span> ourMap = Sarc.entries(ours);
                // Only the mod's entries are visited, so an entry the mod drops is not looked at,
                // and the variant keeps it.
                for (Map.Entry<String, Span> e : Sarc.entries(mod).entrySet()) {
                    String sub = path + "/" + e.getKey();
                    Span baseSub = baseMap.get(e.getKey());
                    Span oursSub = ourMap.get(e.getKey());
                    if (baseSub == null || oursSub == null) {
                        // An entry the original or the variant lacks stays as the variant has it.
                        miss(sub + " is not in the " + (baseSub == null ? "original" : "variant"));
                        continue;
                    }
                    walk(sub, baseSub, oursSub, e.getValue(), depth + 1);
                }
                return;
            }
            // Checked only after SARC, so an archive is split into entries before any of them is
            // read as BYML.
            if (Byml.is(base) && Byml.is(ours) && Byml.is(mod)) {
                mergeByml(path, base, ours, mod);
                return;
            }
            // The byte-level diff needs all three sides the same length, because an offset must
            // mean the same place in each.
            if (base.len == ours.len && base.len == mod.len) {
                mergeRuns(path, base, ours, mod);
                return;
            }
            // A file of another size stays as the variant has it; the note tells of it.
            miss((path.isEmpty() ? "the file" : path) + " has another size");
        }

        /**
         * Values are compared slot by slot under the same path; the paths arrive with a leading
         * "/" or "[" from Byml.walk, so they join directly onto the archive path.
         */
        private void mergeByml(String path, Span base, Span ours, Span mod) {
            Byml b = new Byml(base);
            Byml o = new Byml(ours);
            Byml v = new Byml(mod);
            Map<String, Byml.Slot> bs = b.slots();
            Map<String, Byml.Slot> os = o.slots();
            for (Map.Entry<String, Byml.Slot> e : v.slots().entrySet()) {
                Byml.Slot vs = e.getValue();
                Byml.Slot sb = bs.get(e.getKey());
                Byml.Slot so = os.get(e.getKey());
                // A slot the original lacks, or whose type the mod changed, has no base value to
                // diff against.
                if (sb == null || sb.type != vs.type) {
                    miss(path + e.getKey() + " is added or retyped");
                    continue;
                }
                if (so == null || so.type != vs.type) {
                    miss(path + e.getKey() + " is not in the variant's file");
                    continue;
                }
                byte[] bbytes = b.value(sb);
                byte[] obytes = o.value(so);
                byte[] vbytes = v.value(vs);
                // Comparing decoded values, not raw slot bytes, makes string slots compare by text
                // rather than by table index.
                if (Arrays.equals(vbytes, bbytes)) {
                    continue; // the mod never touched it
                }
                if (!Arrays.equals(obytes, bbytes)) {
                    clashes++; // the variant changes it too and keeps its value
                    continue;
                }
                if (vs.type == Byml.STRING) {
                    // A string slot holds a table index, not a value: port what it names,
                    // by text, into the file it will be written against.
                    int index = o.stringIndex(new String(vbytes, StandardCharsets.UTF_8));
                    // Only text already in the variant's string table can be named, since the
                    // table is not rebuilt.
                    if (index < 0) {
                        miss(path + e.getKey() + " is a string the variant's file lacks");
                        continue;
                    }
                    // Writes the index as four little-endian bytes, the same order Span.u32 reads.
                    vbytes = new byte[] {
                        (byte) index, (byte) (index >> 8), (byte) (index >> 16), (byte) (index >>> 24)
                    };
                }
                // The target offset comes from the variant's own tree, so the value lands where
                // the variant stores it even when its layout differs from the mod's.
                System.arraycopy(vbytes, 0, out, ours.off + o.valueAt(so), vbytes.length);
                ported++;
            }
        }

        /**
         * Works on runs of consecutive bytes where the mod differs from base; each run is ported
         * whole or kept whole.
         */
        private void mergeRuns(String path, Span base, Span ours, Span mod) {
            int n = base.len;
            int i = 0;
            while (i < n) {
                if (mod.at(i) == base.at(i)) {
                    i++;
                    continue;
                }
                int s = i;
                while (i < n && mod.at(i) != base.at(i)) {
                    i++;
                }
                // Adjacent differing bytes share a word or a float's pieces; one decision.
                boolean conflict = false;
                // The window also spans three bytes on each side; for base 00 00 00 00 00 and mod
                // 00 05 06 00 00, the run covers bytes 1 and 2, and bytes 0 to 4 of ours are
                // checked against base.
                for (int j = Math.max(0, s - 3); j < Math.min(n, i + 3) && !conflict; j++) {
                    conflict = ours.at(j) != base.at(j);
                }
                if (conflict) {
                    clashes++;
                    continue;
                }
                // A run that clashes advances i past itself too, so the loop never revisits it.
                System.arraycopy(mod.a, mod.off + s, out, ours.off + s, i - s);
                ported++;
            }
        }
    }

    /** One slice of an archive, read but never copied. */
    static final class Span {
        /**
         * The shared backing array; off and len mark this span's window, and every index below is
         * relative to off.
         */
        final byte[] a;
        final int off;
        final int len;

        Span(byte[] a, int off, int len) {
            // The off + len < 0 test catches int overflow when the sum wraps around.
            if (off < 0 || len < 0 || off + len > a.length || off + len < 0) {
                throw new IllegalArgumentException("a slice past the file's end");
            }
            this.a = a;
            this.off = off;
            this.len = len;
        }

        /**
         * Masked so bytes read as 0 to 255 rather than as signed values.
         */
        int at(int i) {
            return a[off + i] & 0xff;
        }

        /**
         * Reads little-endian: bytes 34 12 give 0x1234.
         */
        int u16(int i) {
            return at(i) | at(i + 1) << 8;
        }

        /**
         * A value with the top bit set comes out negative as a Java int.
         */
        int u32(int i) {
            return u16(i) | u16(i + 2) << 16;
        }

        int u24(int i) {
            return at(i) | at(i + 1) << 8 | at(i + 2) << 16;
        }

        /**
         * Spans of unequal length are never equal, even when one is a prefix of the other.
         */
        boolean equalTo(Span o) {
            if (len != o.len) {
                return false;
            }
            for (int i = 0; i < len; i++) {
                if (a[off + i] != o.a[o.off + i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Requires a terminating zero inside the span; a name that runs to the end throws instead
         * of being cut short.
         */
        String cstr(int at) {
            int end = at;
            while (end < len && a[off + end] != 0) {
                end++;
            }
            if (end >= len) {
                throw new IllegalArgumentException("a name past the file's end");
            }
            return new String(a, off + at, end - at, StandardCharsets.UTF_8);
        }
    }

    /**
     * SARC: a flat archive with an offset table by name. Only what an edit needs to name
     * an entry and find its bytes is read.
     */
    static final class Sarc {

        /**
         * Besides the magic, the byte-order mark must read 0xFEFF little-endian, the only byte
         * order the readers here handle.
         */
        static boolean is(Span span) {
            return span.len >= 0x28
                    && span.at(0) == 'S' && span.at(1) == 'A' && span.at(2) == 'R' && span.at(3) == 'C'
                    && span.u16(6) == 0xFEFF;
        }

        static Map<String, Span> entries(Span span) {
            // Entry offsets in the table are relative to this data start, not to the archive
            // start.
            int base = span.u32(0x0C);
            if (span.at(0x14) != 'S' || span.at(0x15) != 'F' || span.at(0x16) != 'A' || span.at(0x17) != 'T') {
                throw new IllegalArgumentException("a SARC without SFAT");
            }
            // Entries start at 0x20, sixteen bytes each: hash, name field, data start and data
            // end.
            int count = span.u16(0x1A);
            // Skips the table and an eight-byte header that follows it; with 2 entries, names
            // start at 0x48.
            int nameBase = 0x28 + count * 16;
            Map<String, Span> out = new LinkedHashMap<String, Span>();
            for (int i = 0; i < count; i++) {
                int e = 0x20 + i * 16;
                int hash = span.u32(e);
                int nameAt = span.u32(e + 4);
                int rel = span.u32(e + 8);
                int relEnd = span.u32(e + 12);
                String name;
                // A non-zero top byte marks a stored name; its low 16 bits give the offset in
                // four-byte units.
                if (nameAt >>> 24 != 0) {
                    name = span.cstr(nameBase + (nameAt & 0xFFFF) * 4);
                } else {
                    // Entries with no stored name are keyed by their hash in eight hex digits, so
                    // they still match across the three copies.
                    name = String.format("%08x", hash);
                }
                if (relEnd < rel) {
                    throw new IllegalArgumentException("a SARC entry that ends before it starts");
                }
                // Shares the archive's array, so nested entries are sliced without copying any
                // bytes.
                out.put(name, new Span(span.a, span.off + base + rel, relEnd - rel));
            }
            return out;
        }
    }

    /** BYML: a typed tree over two string tables. Walked to the scalar slots, never copied. */
    static final class Byml {
        /** A string slot holds a table index, not a value. */
        static final int STRING = 0xA0;

        /**
         * at is the absolute offset of the slot's four value bytes inside the span; type is the
         * node type byte.
         */
        static final class Slot {
            final int at;
            final int type;

            Slot(int at, int type) {
                this.at = at;
                this.type = type;
            }
        }

        /**
         * keys hold dictionary key names, strings hold the values that string slots point to.
         */
        final Span span;
        final String[] keys;
        final String[] strings;

        /**
         * Accepts version 2 and above; the header must be at least 16 bytes, the offsets read by
         * the constructor and slots.
         */
        static boolean is(Span span) {
            return span.len >= 16
                    && span.at(0) == 'Y' && span.at(1) == 'B'
                    && span.u16(2) >= 2;
        }

        /**
         * The constructor reads both string tables up front, so a bad table makes construction
         * throw.
         */
        Byml(Span span) {
            this.span = span;
            this.keys = table(span.u32(4));
            this.strings = table(span.u32(8));
        }

        /**
         * An offset of zero means the document has no such table.
         */
        private String[] table(int at) {
            if (at == 0) {
                return new String[0];
            }
            if (span.at(at) != 0xC2) {
                throw new IllegalArgumentException("not a BYML string table");
            }
            // The count takes three bytes after the 0xC2 tag, and each string's offset is relative
            // to the table's start.
            int count = span.u24(at + 1);
            String[] out = new String[count];
            for (int i = 0; i < count; i++) {
                out[i] = span.cstr(at + span.u32(at + 4 + i * 4));
            }
            return out;
        }

        /**
         * A linear scan that returns the first index holding exactly this text, or -1.
         */
        int stringIndex(String text) {
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(text)) {
                    return i;
                }
            }
            return -1;
        }

        /** Every scalar slot addressed by a readable JSON-pointer-like path. */
        Map<String, Slot> slots() {
            Map<String, Slot> out = new HashMap<String, Slot>();
            // An empty document, with root offset zero, yields no slots.
            int root = span.u32(12);
            if (root != 0) {
                walk(root, "", out, 0);
            }
            return out;
        }

        /**
         * The depth limit stops a looped or very deep tree from overflowing the stack.
         */
        private void walk(int at, String path, Map<String, Slot> out, int depth) {
            if (depth > 64) {
                throw new IllegalArgumentException("a BYML nested too deep");
            }
            int type = span.at(at);
            int count = span.u24(at + 1);
            List<Object[]> children = new ArrayList<Object[]>();
            // Arrays list one type byte per item, then the four-byte values from the next
            // four-byte boundary.
            if (type == 0xC0) {
                // With 3 items at offset 0x40, types end at 0x47, so values start at 0x48.
                int items = align4(at + 4 + count);
                for (int i = 0; i < count; i++) {
                    children.add(new Object[] {path + "[" + i + "]", span.at(at + 4 + i), items + i * 4});
                }
            } else if (type == 0xC1) {
                // Dictionary entries are eight bytes: a three-byte key index, a type byte, then a
                // four-byte value.
                int entry = at + 4;
                for (int i = 0; i < count; i++, entry += 8) {
                    int key = span.u24(entry);
                    if (key >= keys.length) {
                        throw new IllegalArgumentException("a BYML key past its table");
                    }
                    children.add(new Object[] {path + "/" + keys[key], span.at(entry + 3), entry + 4});
                }
            } else {
                return;
            }
            // Each child records its path, type and value offset; containers recurse through their
            // offset, and scalars become slots.
            for (Object[] child : children) {
                int childType = (Integer) child[1];
                int childAt = (Integer) child[2];
                if (childType == 0xC0 || childType == 0xC1) {
                    walk(span.u32(childAt), (String) child[0], out, depth + 1);
                } else if (childType == STRING || (childType >= 0xD0 && childType <= 0xD6)) {
                    // Other node types are not collected, so they are never merged or reported.
                    out.put((String) child[0], new Slot(childAt, childType));
                }
            }
        }

        /** Where a slot's value lives: inline for a small scalar, behind an offset for a wide one. */
        int valueAt(Slot slot) {
            // Types 0xD4 and up store an offset to their data; smaller ones hold it inline.
            return slot.type >= 0xD4 ? span.u32(slot.at) : slot.at;
        }

        /**
         * Returns the bytes to compare; a string slot yields its text in UTF-8, not its index.
         */
        byte[] value(Slot slot) {
            if (slot.type == STRING) {
                // The value is an index, not in the file; name it so a port can look it up.
                int index = span.u32(slot.at);
                if (index >= 0 && index < strings.length) {
                    return strings[index].getBytes(StandardCharsets.UTF_8);
                }
                throw new IllegalArgumentException("a BYML string past its table");
            }
            int at = valueAt(slot);
            // Wide values are eight bytes, inline ones four.
            int width = slot.type >= 0xD4 ? 8 : 4;
            // The check runs against this span's length, so a value cannot be read from beyond the
            // document's slice.
            if (at < 0 || at + width > span.len) {
                throw new IllegalArgumentException("a BYML value past the file's end");
            }
            return Arrays.copyOfRange(span.a, span.off + at, span.off + at + width);
        }

        /**
         * Rounds up to a multiple of four: 5 becomes 8, and 8 stays 8.
         */
        private static int align4(int n) {
            return (n + 3) & ~3;
        }
    }
}
