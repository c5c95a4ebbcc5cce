package dev.peanuts.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The recent builds, kept in a text file.
 *
 * <p>The file is {@code build-history.tsv}: a first line with the magic and the
 * format, then one build per line, the fields separated by tabs.
 * At most {@link #KEEP} builds are kept; past that the oldest goes out.
 */
public final class BuildHistory {
    /** the format written on the first line; another one is not read. */
    private static final int FORMAT = 1;

    /** the first line, and the check that it is this file and not another. */
    private static final String MAGIC = "peanuts-build-history";

    /** the file name. */
    static final String FILE = "build-history.tsv";

    /** the most builds it keeps; more than this and the oldest goes out. */
    public static final int KEEP = 40;

    /** the build came to the end. */
    public static final String READY = "ready";

    /** the build was left before the end. */
    public static final String STOPPED = "stopped";

    /** indexes into {@link Record#ms}, the steps the build goes through. */
    public static final int IMPORT = 0;
    /**
     * These indexes are also the order of the step times on each line at fields 14 onward, so
     * reordering them reads stored lines under the wrong step.
     */
    public static final int CODE = 1;
    public static final int FIND = 2;
    public static final int SHADERS = 3;
    public static final int FINISH = 4;
    public static final int COMPANION = 5;

    /** how many spots {@link Record#ms} has. */
    public static final int STEPS = 6;

    /** fields on one line: 14 fixed ones and one per step. */
    private static final int FIELDS = 14 + STEPS;

    /** one build: what it was, how it left, and how long each step took. */
    public static final class Record {
        /** build ID. */
        public int id;
        /** group ID. */
        public int batch;
        /** the title's ID. */
        public String titleId = "";
        /** its name, if it was known. */
        public String name = "";
        /** {@link #READY} or {@link #STOPPED}. */
        public String result = READY;
        /** the failure code, as BuildListener names it, empty without a code. */
        public String code = "";
        /** the engine's last message. */
        public String message = "";
        /** the last step seen, -1 if not even started. */
        public int stage = -1;
        /** the last percentage the engine reported. */
        public int percent;
        /** when it started and finished. */
        public long started;
        /**
         * Together with id, this picks the record that remove() takes out.
         */
        public long ended;
        /** the mods were included. */
        public boolean mods;
        /** shader count. */
        public int shaders;
        /** the bytes imported. */
        public long importBytes;
        /** how long each step held, in ms, by the index of the constants; -1 if unknown. */
        public final long[] ms = new long[STEPS];
        /** stopped because it was cancelled. */
        public boolean cancelled() {
            // Only a stopped build counts as cancelled; a ready one keeps whatever code it has.
            return STOPPED.equals(result) && BuildListener.CANCELLED.equals(code);
        }
        /** stopped at the companion step. */
        public boolean companionOnly() {
            return STOPPED.equals(result) && stage == COMPANION;
        }
        public boolean ready() {
            return READY.equals(result);
        }

        public boolean stopped() {
            return STOPPED.equals(result);
        }

        public Record() {
            // -1 marks each step as unknown until it is set.
            Arrays.fill(ms, -1);
        }

        /** what to show: the name, or without it, the ID. */
        public String name() {
            return name == null || name.isEmpty() ? titleId : name;
        }

        /** the sum of the recorded step times. */
        public long timed() {
            // Values of 0 or less add nothing. For example, {1200, -1, 300, 0, -1, -1} gives 1500.
            long sum = 0;
            for (long value : ms) {
                if (value > 0) {
                    sum += value;
                }
            }
            return sum;
        }
    }

    private final File file;
    private final List<Record> records = new ArrayList<>();
    /**
     * Set only while loading and never cleared.
     */
    private boolean damaged;

    /** why it could not be written last time, or null after a good save. */
    public volatile String saveFailed;

    /** reads the file; with no file it is empty. */
    public BuildHistory(File file) {
        this.file = file;
        load();
    }

    /** the builds, most recent first. */
    public synchronized List<Record> list() {
        // The stored list is oldest first so that trimming removes index 0. This is a reversed
        // copy of the list, but the Record objects in it are the same ones.
        List<Record> snapshot = new ArrayList<>(records);
        Collections.reverse(snapshot);
        return snapshot;
    }

    /** the file or some of its lines could not be read. */
    public synchronized boolean damaged() {
        return damaged;
    }

    /** the most recent build of this title, or null if it never appears. */
    public Record last(String titleId) {
        synchronized (this) {
            for (int i = records.size() - 1; i >= 0; i--) {
                // A null ID matches nothing here, so it returns null.
                if (records.get(i).titleId.equalsIgnoreCase(titleId)) {
                    return records.get(i);
                }
            }
            return null;
        }
    }

    /** remember a build that has ended, and drop the oldest once there are
     *  more than {@link #KEEP}. */
    public synchronized void add(Record record) {
        // A record without a title is dropped without a word, the same rule parse() applies.
        if (record == null || record.titleId == null || record.titleId.isEmpty()) {
            return;
        }
        if (record.ready()) {
            // a finished build replaces the stopped ones of the same title and mods
            records.removeIf(r -> r.stopped()
                    && r.mods == record.mods
                    && r.titleId.equalsIgnoreCase(record.titleId));
        }
        records.add(record);
        // add() appends, so index 0 is the oldest. The 41st build drops the first.
        while (records.size() > KEEP) {
            records.remove(0);
        }
        // A failed save does not throw. The record stays in memory and the cause goes to
        // saveFailed.
        save();
    }

    /** takes out the build with this ID and end time; false if not found. */
    public boolean remove(int id, long ended) {
        synchronized (this) {
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Both must match, and only the first such record is removed.
                if (record.id == id && record.ended == ended) {
                    records.remove(i);
                    save();
                    return true;
                }
            }
            return false;
        }
    }

    /** reads the file; if the first line is not the expected one, it is
     *  marked damaged. */
    private void load() {
        records.clear();
        if (file == null || !file.isFile()) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // The list stays empty, so the next save replaces the unreadable file with only the
            // new builds.
            damaged = true;
            return;
        }
        if (lines.isEmpty()) {
            damaged = true;
            return;
        }
        String[] first = lines.get(0).split("\t", -1);
        // Expects "peanuts-build-history", a tab, then "1". Extra fields are ignored; another
        // format reads nothing and is overwritten on the next save.
        if (first.length < 2
                || !MAGIC.equals(first[0])
                || !String.valueOf(FORMAT).equals(first[1])) {
            damaged = true;
            return;
        }
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            // Blank lines are skipped and do not mark the file damaged.
            if (line.isEmpty()) {
                continue;
            }
            Record record = parse(line);
            if (record != null) {
                records.add(record);
            } else {
                // Only the bad line is lost; the rest are kept.
                damaged = true;
            }
        }
        // A file with more than KEEP lines keeps only its newest ones.
        while (records.size() > KEEP) {
            records.remove(0);
        }
    }

    /** one line into a build; null if it is not one. */
    private static Record parse(String line) {
        String[] f = line.split("\t", -1);
        // FIELDS is 20. Shorter lines are rejected and extra fields are ignored.
        if (f.length < FIELDS) {
            return null;
        }
        try {
            Record r = new Record();
            r.id = Integer.parseInt(f[0]);
            r.batch = Integer.parseInt(f[1]);
            r.titleId = text(f[2]);
            r.name = text(f[3]);
            r.result = f[4];
            // result is written unescaped, so only the two known values are accepted.
            if (!READY.equals(r.result) && !STOPPED.equals(r.result)) {
                return null;
            }
            r.code = text(f[5]);
            r.message = text(f[6]);
            r.stage = Integer.parseInt(f[7]);
            r.percent = Integer.parseInt(f[8]);
            r.started = Long.parseLong(f[9]);
            r.ended = Long.parseLong(f[10]);
            // Anything other than "1" reads as false.
            r.mods = "1".equals(f[11]);
            r.shaders = Integer.parseInt(f[12]);
            r.importBytes = Long.parseLong(f[13]);
            for (int i = 0; i < STEPS; i++) {
                r.ms[i] = Long.parseLong(f[14 + i]);
            }
            if (r.titleId.isEmpty()) {
                return null;
            }
            return r;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String line(Record r) {
        StringBuilder sb = new StringBuilder();
        // This order must match the indexes parse() reads: 0 to 13, then 14 plus the step.
        sb.append(r.id).append('\t')
                .append(r.batch).append('\t')
                .append(esc(r.titleId)).append('\t')
                .append(esc(r.name)).append('\t')
                .append(r.result).append('\t')
                .append(esc(r.code)).append('\t')
                .append(esc(r.message)).append('\t')
                .append(r.stage).append('\t')
                .append(r.percent).append('\t')
                .append(r.started).append('\t')
                .append(r.ended).append('\t')
                .append(r.mods ? "1" : "0").append('\t')
                .append(r.shaders).append('\t')
                .append(r.importBytes);
        for (long m : r.ms) {
            sb.append('\t').append(m);
        }
        return sb.toString();
    }

    /**
     * Writes all records. Goes to a {@code .part} file first and moves it over,
     * so that a break in the middle does not leave half a file. A failure is
     * kept in {@link #saveFailed}.
     */
    private void save() {
        if (file == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(MAGIC).append('\t').append(FORMAT).append('\n');
        for (Record r : records) {
            text.append(line(r)).append('\n');
        }
        // The temp file sits in the same folder, so the move stays within one directory.
        File temp = new File(file.getPath() + ".part");
        try {
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            // atomically whenever it can
            try {
                // Falls back to a plain replace when an atomic move is refused or not supported.
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | UnsupportedOperationException atomicFailed) {
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after a complete save.
            saveFailed = null;
        } catch (IOException | RuntimeException e) {
            // A .part file may be left behind; the next save overwrites it.
            saveFailed = String.valueOf(e);
        }
    }

    /** free text with a tab or a line break in it would break the
     *  TSV; it comes back whole in {@link #text}. */
    private static String esc(String value) {
        // null is written as an empty field and reads back as "".
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Escaping the backslash itself keeps a literal backslash followed by t apart from a
            // tab: a tab becomes "\t", and a backslash then t becomes "\\t".
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String text(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A lone backslash at the end throws, and parse() turns that into a rejected line.
            if (++i >= value.length()) {
                throw new IllegalArgumentException("an escape cut off");
            }
            char next = value.charAt(i);
            if (next == 't') {
                next = '\t';
            } else if (next == 'n') {
                next = '\n';
            } else if (next == 'r') {
                next = '\r';
            }
            // anything else leaves only the character
            out.append(next);
        }
        return out.toString();
    }
}
