package dev.peanuts.build;

import java.io.File;
import java.util.Locale;

/**
 * Helpers for compressed game files (NSZ, XCZ): recognising them, naming the import steps,
 * computing progress, and turning pipeline errors into messages for the user.
 */
public final class Compressed {

    // The pipeline's wording for a file whose checksums do not match: "<file> is damaged: ".
    static final String DAMAGED = " is damaged: ";

    private Compressed() {
    }

    /** Whether a file of this name is a compressed game file. */
    public static boolean is(File file) {
        if (file == null) {
            return false;
        }
        final String name = file.getName().toLowerCase(Locale.ROOT);
        // Decided by the name alone, in any case. An XCI is not compressed.
        return name.endsWith(".nsz") || name.endsWith(".xcz");
    }

    /** The format name of a file, or an empty string when it is none of NSZ, XCZ and XCI. */
    public static String kind(File file) {
        final String name = file == null ? "" : file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".nsz")) {
            return "NSZ";
        }
        if (name.endsWith(".xcz")) {
            return "XCZ";
        }
        if (name.endsWith(".xci")) {
            return "XCI";
        }
        return "";
    }

    /** Whether a step is one of the preparing steps, unpacking or checking. */
    static boolean prep(String step) {
        return step != null && (step.startsWith("unpack/") || step.startsWith("check/"));
    }

    /** The text shown for a step, with its percentage when the total is known. */
    public static String stepText(String step, long done, long total) {
        final String bytes = total > 0
                ? String.format(Locale.ROOT, ": %d %%", Math.min(100, done * 100 / total))
                : "";
        if (step != null && step.startsWith("unpack/")) {
            return "Unpacking " + step.substring("unpack/".length()) + bytes;
        }
        if (step != null && step.startsWith("check/")) {
            return "Checking " + step.substring("check/".length()) + bytes;
        }
        if ("probe".equals(step)) {
            return "Reading the game files" + bytes;
        }
        return "Importing the game files" + bytes;
    }

    /**
     * The overall progress in {@code parts - 1} units. The preparing steps take a share in
     * proportion to the bytes to unpack against those to check; the import takes the rest.
     */
    public static int percent(String step, long done, long total,
                              long unpackBytes, long checkBytes, int parts) {
        // split is the preparing share. With no unpacking it is 0. With nothing to check it is a
        // third, 33 of 100. Otherwise it is in proportion, 300 to unpack against 100 to check
        // giving 75 of 100, and kept between 1 and parts - 2 so each phase gets at least one unit.
        final int split = unpackBytes <= 0 ? 0 : checkBytes <= 0
                ? (parts - 1) / 3 : (int) Math.min(parts - 2,
                Math.max(1, (long) (parts - 1) * unpackBytes / (unpackBytes + checkBytes)));
        // done is clamped to [0, total], and t is at least 1 so the division never fails.
        final long d = total > 0 ? Math.max(0, Math.min(total, done)) : 0;
        final long t = Math.max(1, total);
        if (prep(step)) {
            return (int) (split * d / t);
        }
        if ("probe".equals(step)) {
            return 0;
        }
        // An unknown total holds the bar at split. With split 75, parts 101 and half done, this
        // gives 75 + 25 / 2 = 87.
        return total <= 0 ? split : split + (int) ((parts - 1 - split) * d / t);
    }

    /**
     * A message for a failed import of a cut-off, damaged or compressed file, or {@code null}
     * when the error is none of those.
     */
    public static String failure(String error, String currentFile, boolean keepsRest) {
        if (error == null) {
            return null;
        }
        final String low = error.toLowerCase(Locale.ROOT);
        final String file = fileIn(error);
        if (currentFile == null || currentFile.isEmpty()) {
            currentFile = "the game";
        }
        final String rest = keepsRest ? " Nothing was changed." : "";
        // A file cut short is reported first, compressed or not
        if (low.contains("lies outside its file")) {
            return fileIn(error, "A game file") + " is cut off, so " + currentFile + " was not imported."
                    + rest + " The file is shorter than its own contents say, so it was not copied"
                    + " or downloaded completely."
                    + " Copy the file again, then build the game again.";
        }
        // Decided only by words in the error text, so an error naming an NCZ counts as compressed
        // too.
        final boolean compressed = low.contains(".ncz") || low.contains(".nsz")
                || low.contains(".xcz") || low.contains("compressed");
        // A damaged compressed file falls through to the compressed messages below.
        if (!compressed && low.contains(DAMAGED)) {
            return fileIn(error, "A game file") + " is damaged, so " + currentFile
                    + " was not imported." + rest
                    + " Its contents do not match the checksums inside it,"
                    + " so it changed when it was copied or downloaded."
                    + " Copy the file again, or dump it again from your console,"
                    + " then build the game again.";
        }
        if (!compressed) {
            return null;
        }
        // The checks run in this order because one error may hold several of these words. Keys
        // come before settings, and settings before damage.
        if (low.contains("keys inside")) {
            return file + " does not match your keys, so " + currentFile + " was not imported." + rest
                    + " Compress the game again from your own dump,"
                    + " or build from the uncompressed file.";
        }
        if (low.contains("zstd window") || low.contains("ncz layout")
                || low.contains("block layout") || low.contains("blocks, more than")) {
            return file + " was compressed with settings the app cannot read, so " + currentFile + " was not imported." + rest
                    + " Compress it again with nsz's default settings,"
                    + " or build from the uncompressed file.";
        }
        if (low.contains("checksum") || low.contains("cut off") || low.contains("damaged")
                || low.contains("does not decompress") || low.contains("not a compressed nca")) {
            return file + " is damaged or incomplete, so " + currentFile + " was not imported." + rest
                    + " Copy or compress the file again, or build from the uncompressed file.";
        }
        return null;
    }

    // A message for an error naming a key missing from prod.keys, or null.
    public static String keys(String error, String currentFile, boolean keepsRest) {
        if (error == null) {
            return null;
        }
        final int at = error.indexOf(KEYS_MISSING);
        if (at < 0) {
            return null;
        }
        // The key runs from after the marker to the first whitespace or '('. For example,
        // "prod.keys has no abc (x)" gives "abc".
        final String key = error.substring(at + KEYS_MISSING.length()).split("[\\s(]", 2)[0];
        if (currentFile == null || currentFile.isEmpty()) {
            currentFile = "the game";
        }
        return fileIn(error, "A game file") + " needs a key your prod.keys does not have (" + key + ")," +
                " so " + currentFile + " was not imported." + (keepsRest ? " Nothing was changed." : "")
                + " Your keys come from an older firmware than this file needs."
                + " Dump the keys again from your console after updating it,"
                + " pick them in Settings \u203a Console \u203a Keys, then tap Retry.";
    }

    /**
     * The file name an error message begins with, when it is a game file; otherwise
     * {@code fallback}.
     */
    static String fileIn(String error) {
        return fileIn(error, "The compressed game file");
    }

    static String fileIn(String error, String fallback) {
        int cut = error.indexOf(": ");
        final int is = error.indexOf(" is ");
        // The name ends at the earlier of ": " and " is ". For example, "a.nsz is damaged: x"
        // gives "a.nsz". A name that starts at index 0 leaves it empty and gives the fallback.
        cut = cut < 0 ? is : is < 0 ? cut : Math.min(cut, is);
        final String name = cut > 0 ? error.substring(0, cut).trim() : "";
        final String low = name.toLowerCase(Locale.ROOT);
        if (low.endsWith(".nsz") || low.endsWith(".xcz")
                || low.endsWith(".nsp") || low.endsWith(".xci")) {
            return name;
        }
        return fallback;
    }

    // The pipeline's wording before the name of a key missing from prod.keys.
    private static final String KEYS_MISSING = "prod.keys has no ";
}
