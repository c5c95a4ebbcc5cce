package dev.peanuts.build;

import java.io.File;

/**
 * Per-build notes for a game, kept in a {@code peanuts-pack.tsv} sidecar next to the
 * built pack ({@code pack.tsv}).
 *
 * <p>Two independent notes: whether the pack is out of date with the game files,
 * and how many add-ons the pack was built without and how many bytes they hold.
 */
public final class PackNote {

    /**
     * Notes file kept in the pack directory.
     */
    public static final String FILE = "peanuts-pack.tsv";

    private static final String STALE = "stale";
    private static final String WITHOUT = "without";

    private PackNote() {}

    private static java.util.Map<String, String> read(File packDir) {
        java.util.Map<String, String> notes = new java.util.LinkedHashMap<>();
        File file = packDir == null ? null : new File(packDir, FILE);
        if (file == null || !file.isFile()) return notes;
        try {
            for (String line : java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Only the first tab splits the line, so a value may itself hold tabs, as the
                // without note does. Lines with no key are dropped, and a repeated key keeps the
                // last value.
                if (tab > 0) notes.put(line.substring(0, tab), line.substring(tab + 1));
            }
        } catch (java.io.IOException ex) {
            notes.clear();   // an unreadable note file counts as no notes
        }
        return notes;
    }

    private static void write(File packDir, java.util.Map<String, String> notes) throws java.io.IOException {
        File file = new File(packDir, FILE);
        File part = new File(packDir, FILE + ".part");
        // With no notes left, the file is removed instead of written empty.
        if (notes.isEmpty()) { java.nio.file.Files.deleteIfExists(file.toPath()); return; }
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, String> note : notes.entrySet())
            out.append(note.getKey()).append('\t').append(note.getValue()).append('\n');
        // Contents go to a .part file first and are moved over the note file only once fully
        // written.
        java.nio.file.Files.write(part.toPath(), out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.nio.file.Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // ----- the pack is out of date --------------------------------------------------------

    /** Whether the pack has been marked out of date since its last build. */
    public static boolean stale(File packDir) {
        // Only the key matters. The stored text is informational.
        return read(packDir).containsKey(STALE);
    }

    /**
     * Note that the files the pack was built from have changed. No-op returning
     * {@code false} when there is no built pack ({@code pack.tsv}).
     */
    public static boolean markStale(File packDir) throws java.io.IOException {
        // With no built pack there is nothing to go stale.
        if (packDir == null || !new File(packDir, "pack.tsv").isFile()) return false;
        java.util.Map<String, String> notes = read(packDir);
        notes.put(STALE, "the game file was imported again");
        write(packDir, notes);
        return true;
    }

    /**
     * Note that a build just finished: clears the stale note and records what the
     * pack leaves out, {@code without} add-ons adding up to {@code withoutBytes}.
     * Zero records nothing.
     */
    public static void built(File packDir, long without, long withoutBytes) throws java.io.IOException {
        if (packDir == null || !packDir.isDirectory()) return;
        java.util.Map<String, String> notes = read(packDir);
        notes.remove(STALE);
        // The value is stored as "count<TAB>bytes", e.g. "2\t1048576".
        if (without > 0) notes.put(WITHOUT, without + "\t" + withoutBytes);
        else notes.remove(WITHOUT);
        write(packDir, notes);
    }

    // ----- without ------------------------------------------------------------------------

    /**
     * What a built pack leaves out: {@code {missing add-ons, their total bytes}},
     * or {@code null} when there is no such note.
     */
    public static long[] without(File packDir) {
        String raw = read(packDir).get(WITHOUT);
        if (raw == null) return null;
        String[] cells = raw.split("\t");
        try {
            long without = Long.parseLong(cells[0].trim());
            // A note without a byte count reads as 0 bytes.
            long bytes = cells.length > 1 ? Long.parseLong(cells[1].trim()) : 0;
            // A count of zero or below is read as no note.
            return without > 0 ? new long[]{ without, bytes } : null;
        } catch (NumberFormatException ex) { return null; }   // a torn note leaves no claim
    }
}
