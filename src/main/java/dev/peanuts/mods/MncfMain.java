package dev.peanuts.mods;

import io.github.pellevo.mistel.mncf.CodeModule;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Assembles the main module of a game from the {@code main.*} files in the
 * bundle: the patched image, its fixups file with the layout header, the
 * rewritten runs with their original bytes, and the key.
 */
public final class MncfMain {
    private MncfMain() {}

    static final String KEY = "main.android.key";
    /**
     * The largest main that is read into a single byte array.
     */
    static final long MAX_IMAGE = 2147483583L;

    /**
     *  The {@code #KEY value} lines of a fixups file.
     */
    static Map<String, String> header(File file) throws IOException {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String line : new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8).split("\n")) {
            if (!line.startsWith("#")) {
                continue;
            }
            String[] split = line.substring(1).trim().split("\\s+");
            if (split.length >= 2) {
                // Names are stored in upper case, so lookups use upper-case names; a repeated name
                // keeps its last value. trim() also drops the carriage return of a CRLF line.
                keys.put(split[0].toUpperCase(Locale.ROOT), split[1].trim());
            }
        }
        return keys;
    }

    /**
     * Reads a decimal or 0x hex value with an optional leading minus, so "-0x10" gives -16. An
     * absent or unparseable value gives the fallback. Hex is read as unsigned, so a value with the
     * top bit set comes out negative.
     */
    static long num(Map<String, String> keys, String name, long fallback) {
        String raw = keys.get(name);
        if (raw == null) {
            return fallback;
        }
        try {
            boolean negative = raw.startsWith("-");
            String digits = negative ? raw.substring(1) : raw;
            long value = digits.startsWith("0x") || digits.startsWith("0X")
                    ? Long.parseUnsignedLong(digits.substring(2), 16)
                    : Long.parseLong(digits);
            return negative ? -value : value;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The runs listed in {@code main.changed.tsv}, as offset and length in
     * hex. A missing file is an empty list.
     */
    public static List<CodeModule.Run> changed(File dir) throws IOException {
        List<CodeModule.Run> runs = new ArrayList<>();
        File file = new File(dir, "main.changed.tsv");
        if (!file.isFile()) {
            return runs;
        }
        for (String line : new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8).split("\n")) {
            // Lines are split on "\n" only, so CRLF files leave a trailing "\r" that would break
            // the hex parse.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Columns after the second are ignored.
            String[] split = line.split("\t");
            if (split.length < 2) {
                throw new IOException("main.changed.tsv: a line that is not an offset and a length");
            }
            try {
                runs.add(new CodeModule.Run(hex(split[0]), hex(split[1])));
            } catch (NumberFormatException e) {
                throw new IOException("main.changed.tsv: a line that is not an offset and a length");
            }
        }
        return runs;
    }

    /**
     * Always base 16, with or without the 0x prefix: "1000" and "0x1000" both give 4096.
     */
    private static long hex(String s) {
        String t = s.trim();
        return Long.parseUnsignedLong(
                t.startsWith("0x") || t.startsWith("0X") ? t.substring(2) : t, 16);
    }

    /**
     * Whether the bundle carries an assembled main module.
     */
    public static boolean has(File dir) {
        return dir != null && new File(dir, "main.patched.bin").isFile()
                && new File(dir, "main.fixups.tsv").isFile();
    }

    /**
     * The contents of the bundle's key file, or null when it has none.
     */
    public static String key(File dir) throws IOException {
        File file = dir == null ? null : new File(dir, KEY);
        if (file != null && file.isFile()) {
            return new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Reads the bundle in, from {@code main.fixups.tsv} and
     * {@code main.patched.bin}, or returns null when it has no main module.
     * <p>
     * Only main's own range is placed into the {@link CodeModule}: the image
     * stops at the patch offset, the file image length or the end of the
     * file, and before the key page when that lies past main's data.
     */
    public static CodeModule of(File dir) throws IOException {
        if (!has(dir)) {
            return null;
        }
        Map<String, String> keys = header(new File(dir, "main.fixups.tsv"));
        long textEnd = num(keys, "TEXT_END", -1);
        long roOff = num(keys, "RO_OFF", -1);
        long dataOff = num(keys, "DATA_OFF", -1);
        long patchOff = num(keys, "PATCH_OFF", 0);
        long fileImage = num(keys, "FILE_IMAGE_LEN", -1);
        long keyOff = num(keys, "KEY_PAGE_OFF", -1);
        // The layout must be ordered: text ends after zero, rodata starts no earlier than that,
        // and data starts no earlier than rodata.
        if (textEnd <= 0 || roOff < textEnd || dataOff < roOff) {
            throw new IOException("main.fixups.tsv has no layout (TEXT_END, RO_OFF, DATA_OFF)");
        }
        File module = new File(dir, "main.patched.bin");
        // A positive PATCH_OFF wins over FILE_IMAGE_LEN. When neither is positive, the whole file
        // is taken.
        long cut = patchOff > 0 ? patchOff : fileImage;
        if (cut <= 0) {
            cut = module.length();
        }
        // main stops no later than the file and no later than the key
        // page, when that lies past main's data.
        if (keyOff > dataOff && keyOff < cut) {
            cut = keyOff;
        }
        // The header can name an end past the file, so the file length caps it.
        long length = Math.min(cut, module.length());
        // The data region must hold at least one byte.
        if (length <= dataOff) {
            throw new IOException("main.patched.bin ends before main's data");
        }
        // Keeps the int cast and array size below in range.
        if (length > MAX_IMAGE) {
            throw new IOException("main is larger than the app reads (" + length + " bytes)");
        }
        byte[] data = new byte[(int) length];
        try (RandomAccessFile f = new RandomAccessFile(module, "r")) {
            f.readFully(data);
        }
        String buildId = null;

        // Put the original bytes back over the rewritten runs. Once they are
        // restored no runs are handed on; without main.orig.bin the runs are
        // handed on as they are.
        List<CodeModule.Run> changed = changed(dir);
        File source = new File(dir, "main.orig.bin");
        if (changed.isEmpty()) {
            changed = null;
        } else if (source.isFile()) {
            // main.orig.bin holds the runs' original bytes back to back, in list order. It is read
            // straight through, one run after another.
            long need = 0;
            for (CodeModule.Run r : changed) {
                need += r.length();
            }
            if (source.length() < need) {
                throw new IOException("main.orig.bin is shorter than the runs main.changed.tsv lists");
            }
            try (RandomAccessFile f = new RandomAccessFile(source, "r")) {
                for (CodeModule.Run r : changed) {
                    // Each run must lie inside the image just read, or the int casts and array
                    // write below would go out of range.
                    if (r.offset() < 0 || r.offset() + r.length() > length) {
                        throw new IOException("main.changed.tsv names a run past main's image");
                    }
                    f.readFully(data, (int) r.offset(), (int) r.length());
                }
            }
            changed = null;
        }

        Map<String, long[]> regions = new LinkedHashMap<>();
        // Code ends at TEXT_END rounded up to a 4 KiB page, but never past rodata. For example,
        // 0x12345 rounds to 0x13000, and with RO_OFF 0x12800 it stops at 0x12800.
        regions.put("code", new long[]{0, Math.min((textEnd + 0xFFFL) & ~0xFFFL, roOff)});
        regions.put("rodata", new long[]{roOff, dataOff});
        regions.put("data", new long[]{dataOff, length});
        String id = keys.get("BUILD_ID");
        // An empty BUILD_ID leaves the build id null.
        if (id != null && !id.isEmpty()) {
            buildId = id.toUpperCase(Locale.ROOT);
        }
        // changed is null both when there were no runs and when they were restored.
        return new CodeModule(data, regions, buildId, textEnd, changed);
    }
}
