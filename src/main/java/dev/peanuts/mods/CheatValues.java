package dev.peanuts.mods;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The values chosen for cheats, kept between runs, and the rewriting of a cheat's lines so that they
 * write a chosen value.
 */
public final class CheatValues {

    /** The file, inside the given directory, that holds the kept values. */
    public static final String FILE = "values.tsv";

    private CheatValues() {}

    /**
     * Whether a cheat's value is a plain number that can be changed: a value cheat with a known word
     * and a width of one, two, four or eight bytes.
     */
    public static boolean plain(CheatFile.Cheat c) {
        // A negative word means the value's place in the lines is not known.
        if (c.kind != CheatFile.Kind.VALUE || c.valueWord < 0) return false;
        int w = c.valueWidth;
        if (w != 1 && w != 2 && w != 4 && w != 8) return false;
        // A four-byte value that looks like a float (exponent in a common range, low mantissa bits
        // clear) is not treated as a plain number.
        if (w == 4) {
            // Example: 1.0f is 0x3F800000, with exponent 0x7F and low twelve bits clear, so it is
            // not plain. The integer 100 has exponent 0, so it stays plain.
            long v = c.value();
            int exponent = (int) (v >>> 23 & 0xff);
            if (v != 0 && (v & 0xfff) == 0 && exponent >= 0x77 && exponent <= 0x9e) return false;
        }
        return true;
    }

    /**
     * The value stored at {@code word}: two words, high first, for eight bytes, otherwise one word
     * masked to the width. -1 if the words do not reach that far.
     */
    static long at(long[] words, int word, int width) {
        // An eight-byte value also needs the following word, so word + 1 must be in range.
        if (word < 0 || word + (width == 8 ? 1 : 0) >= words.length) return -1;
        // Example: words 0x1 then 0x2 give 0x100000002.
        if (width == 8) return words[word] << 32 | words[word + 1];
        if (width == 4) return words[word];
        return words[word] & max(width);
    }

    /**
     * The cheat's lines, with the value it would now write in place.
     *
     * <p>Only the value's words are replaced; every other word is put back as it was.
     */
    public static List<String> lines(CheatFile.Cheat c, long value) {
        return lines(c.lines, c.valueWord, c.valueWidth, value);
    }

    static List<String> lines(List<String> all, int word, int width, long value) {
        // Negative values become 0 and values above the width become its largest. For eight bytes
        // that is Long.MAX_VALUE, so the top bit is never set.
        value = Math.max(0, Math.min(value, max(width)));
        // The eight-digit words the value takes, most significant first.
        String[] halves = width == 8
                ? new String[] {hex(value >>> 32), hex(value & 0xffffffffL)}
                : new String[] {hex(value)};
        // Counts every full eight-character group across all lines and tokens. This running count
        // is the word index, and a sixteen-character token holds two words.
        int first = 0;
        List<String> out = new ArrayList<>();
        for (String line : all) {
            // Only changed lines are rejoined with single spaces. Unchanged lines go back exactly
            // as they were, spacing included.
            String[] t = line.trim().split("[ \t\r]+");
            boolean changed = false;
            for (int i = 0; i < t.length; i++) {
                StringBuilder s = new StringBuilder(t[i]);
                for (int at = 0; at + 8 <= t[i].length(); at += 8, first++) {
                    int h = first - word;
                    if (h >= 0 && h < halves.length) { s.replace(at, at + 8, halves[h]); changed = true; }
                }
                t[i] = s.toString();
            }
            out.add(changed ? String.join(" ", t) : line);
        }
        return out;
    }

    private static String hex(long v) {
        // Keeps the low 32 bits as eight upper-case hex digits, zero-padded.
        return String.format(Locale.ROOT, "%08X", v & 0xffffffffL);
    }

    /**
     * The cheat's lines with the kept value in place, or null if nothing is kept or the word no longer
     * holds what it held when the value was kept.
     */
    public static List<String> apply(CheatFile.Cheat c, Kept kept) {
        // If the cheat's word no longer holds the kept original, the cheat has changed since the
        // value was kept, and the kept value is dropped.
        if (kept == null || at(c.words, kept.word, kept.width) != kept.original) return null;
        return lines(c.lines, kept.word, kept.width, kept.number);
    }

    /**
     * The value to show for a cheat: the kept one, capped at the width's largest, if it still applies;
     * otherwise the cheat's own value.
     */
    public static long of(Map<String, Kept> keep, String key, CheatFile.Cheat c) {
        Kept kept = key == null ? null : keep.get(key.toLowerCase(Locale.ROOT));
        // Kept numbers read from the file are not capped on reading, so the cap is applied here.
        if (kept != null && apply(c, kept) != null) return Math.min(kept.number, max(kept.width));
        return c.value();
    }

    /**
     * The ini text with the lines under {@code [key]} rewritten to the given value, or null if that
     * block was not found or is too short.
     */
    public static String patch(String ini, String key, CheatFile.Cheat c, long value) {
        String[] l = ini.split("\n", -1);      // -1 keeps trailing empty lines
        String header = "[" + key + "]";
        for (int i = 0; i < l.length; i++) {
            // Only the first matching header is rewritten.
            if (!l[i].trim().equals(header)) continue;
            // The block needs room for all of the cheat's lines after the header.
            if (i + c.lines.size() >= l.length) return null;
            List<String> changed = lines(c, value);
            // Overwrites exactly as many lines as the cheat has after the header, whatever those
            // lines are.
            for (int j = 0; j < changed.size(); j++) l[i + 1 + j] = changed.get(j);
            return String.join("\n", l);
        }
        return null;
    }

    /** Every kept value, by cheat name lower-cased. */
    public static Map<String, Kept> read(File dir) {
        Map<String, Kept> out = new LinkedHashMap<>();
        File f = new File(dir, FILE);
        // A missing file means nothing is kept.
        if (!f.isFile()) return out;
        String text;
        try { text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (IOException e) { return out; }
        // Carriage returns are not stripped here. The trim on each number field absorbs them.
        for (String row : text.split("\n")) {
            String[] c = row.split("\t");
            // A row holds name, number, word, width and original, in that order; write() produces
            // the same order.
            if (c.length < 5 || c[0].isEmpty()) continue;
            try {
                int width = Integer.parseInt(c[3].trim());
                if (width != 1 && width != 2 && width != 4 && width != 8) continue;
                // A repeated name replaces the earlier row.
                out.put(c[0].toLowerCase(Locale.ROOT), new Kept(
                        Long.parseLong(c[1].trim()), Integer.parseInt(c[2].trim()), width,
                        Long.parseLong(c[4].trim())));
            } catch (NumberFormatException e) {
                // A malformed row loses that one value, not all of them.
            }
        }
        return out;
    }

    /**
     * Keep this value, or forget it: choosing the cheat's own value is the same as never having
     * chosen.
     */
    public static void keep(File dir, String name, CheatFile.Cheat c, long value) throws IOException {
        Map<String, Kept> all = read(dir);
        String key = name.toLowerCase(Locale.ROOT);
        // Removing the entry is what makes the cheat's own value the default again.
        if (value == c.value()) all.remove(key);
        else all.put(key, new Kept(Math.max(0, Math.min(value, max(c.valueWidth))), c.valueWord,
                c.valueWidth, c.value()));
        // The LinkedHashMap keeps file order, and new names go at the end.
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Kept> e : all.entrySet()) {
            Kept k = e.getValue();
            out.append(e.getKey()).append('\t').append(k.number).append('\t')
                    .append(k.word).append('\t').append(k.width).append('\t').append(k.original)
                    .append('\n');
        }
        write(new File(dir, FILE), out.toString());
    }

    /**
     * Replace {@code file}'s whole text at once: write beside it, and only then move the new file over
     * the old name.
     */
    public static void write(File file, String contents) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // The temporary file sits in the same directory so the move can be atomic. If the move
        // fails, the old file is left whole and the .tmp file remains.
        File part = new File(file.getPath() + ".tmp");
        Files.write(part.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** The largest value that fits the width in bytes. */
    public static long max(int width) { return width >= 8 ? Long.MAX_VALUE : (1L << (width * 8)) - 1; }

    /** One kept value, with the word and width it is written to. */
    public static final class Kept {
        /**
         * Kept within 0 and the width's largest when written by keep().
         */
        public final long number;
        public final int word;
        public final int width;
        /** The value the word held when the number was kept; see apply(). */
        public final long original;
        Kept(long number, int word, int width, long original) {
            this.number = number; this.word = word; this.width = width; this.original = original;
        }
    }
}
