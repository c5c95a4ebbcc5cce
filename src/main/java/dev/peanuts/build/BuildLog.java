package dev.peanuts.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The per title logs of the builds.
 *
 * Each title keeps its log named by its title ID. A build begins with a
 * {@link #START} line and ends with an {@link #END} line; a start without an
 * end is a build that did not finish.
 */
public final class BuildLog {
    /** what marks the beginning of a build. */
    public static final String START = "[start] ";
    /** what marks the end of a build. */
    public static final String END = "[end] ";

    /**
     * Exactly 16 hex digits, upper case only. title() uppercases before matching, but newest()
     * matches file names as they are.
     */
    private static final String TITLE = "[0-9A-F]{16}";

    private BuildLog() {}

    /** The title ID trimmed and in uppercase, or {@code null} if it is not
     *  a title ID. */
    public static String title(String titleId) {
        if (titleId == null) {
            return null;
        }
        String id = titleId.trim().toUpperCase(Locale.ROOT);
        return id.matches(TITLE) ? id : null;
    }

    /** The title's log file in the folder. */
    public static File file(File slimDump, String titleId) {
        // No check here; append() checks the ID with title() before it gets here.
        return new File(slimDump, title(titleId) + ".log");
    }

    /** The title's previous log file, the one a full log is rolled to. */
    public static File older(File slimDump, String titleId) {
        return new File(slimDump, title(titleId) + ".1.log");
    }

    /** The size at which the log is rolled over to {@link #older}. */
    static final long ROLL = 2L << 20;

    /**
     * Adds lines to the title's log, each stamped with the current time.
     */
    public static void append(File slimDump, String titleId, String content) {
        append(slimDump, titleId, content, System.currentTimeMillis());
    }

    /**
     * Adds lines to the title's log, each stamped with {@code when}. A log
     * past {@link #ROLL} is first moved to {@link #older}, replacing it.
     * Failures are ignored.
     */
    static synchronized void append(File slimDump, String titleId,
            String content, long when) {
        String id = title(titleId);
        if (slimDump == null || id == null || content == null) {
            return;
        }
        // Formatted in the JVM's default time zone.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                Locale.ROOT).format(new Date(when));
        StringBuilder out = new StringBuilder();
        // The -1 keeps trailing empty parts, so "a\n" writes two stamped lines, the second one
        // empty.
        for (String line : content.split("\n", -1)) {
            out.append(stamp).append(' ').append(line).append('\n');
        }
        try {
            if (!slimDump.isDirectory() && !slimDump.mkdirs()) {
                return;
            }
            File file = file(slimDump, titleId);
            // ROLL is 2 << 20 = 2,097,152 bytes. A missing file has length 0, so it never rolls.
            if (file.length() >= ROLL) {
                File second = older(slimDump, titleId);
                // Only one older log is kept. If it cannot be deleted or the rename fails, this
                // write is skipped.
                if (second.exists() && !second.delete()) {
                    return;
                }
                if (!file.renameTo(second)) {
                    return;
                }
            }
            // Opened in append mode, so earlier builds stay.
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException aLog) {
            // writing the log must never stop a build
        }
    }

    /** The title ID of the most recently modified log in the folder, or {@code null}. */
    public static String newest(File slimDump) {
        File[] titles = slimDump == null ? null : slimDump.listFiles(
                (dir, name) -> name.matches(TITLE + "\\.log"));
        if (titles == null || titles.length == 0) {
            return null;
        }
        File newest = titles[0];
        for (File title : titles) {
            // On equal times, the file listed first wins.
            if (title.lastModified() > newest.lastModified()) {
                newest = title;
            }
        }
        // The name matched 16 hex digits plus ".log", so its first 16 characters are the ID.
        // Rolled ".1.log" files never match.
        return newest.getName().substring(0, 16);
    }

    /**
     * The text of the end line of the last build, or {@code null} if the log
     * has no start or the last build has no end.
     */
    public static String lastEnd(String log) {
        if (log == null) {
            return null;
        }
        int start = log.lastIndexOf(START);
        if (start < 0) {
            return null;
        }
        // The end is searched only after the last start, so an earlier build's end is never taken.
        int end = log.indexOf(END, start);
        if (end < 0) {
            return null;
        }

        int lineEnd = log.indexOf('\n', end);
        String line = log.substring(
                end + END.length(), lineEnd < 0 ? log.length() : lineEnd);
        return line.trim();
    }

    /**
     * How many end lines in the log match {@code end}.
     */
    public static int sameEnds(String log, String end) {
        if (log == null || end == null) {
            return 0;
        }
        // a trailing "(after ...)" time is not part of the failure
        String plain = end.replaceFirst(" \\(after [^)]*\\)$", "");
        int count = 0;
        // Both sides lose the time the same way, so "stalled (after 3m)" and "stalled (after 9m)"
        // count as the same end.
        for (String line : log.split("\n")) {
            int at = line.indexOf(END);
            if (at >= 0 && line.substring(at + END.length()).trim()
                    .replaceFirst(" \\(after [^)]*\\)$", "")
                    .equals(plain)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The text of the start line of the last build, or {@code null} if there
     * is none.
     */
    public static String lastStart(String log) {
        if (log == null) {
            return null;
        }
        int start = log.lastIndexOf(START);
        if (start < 0) {
            return null;
        }
        int end = log.indexOf('\n', start);
        return log.substring(
                start + START.length(), end < 0 ? log.length() : end).trim();
    }

    /**
     * The last {@code maxBytes} of the file, or "" if it cannot be read.
     */
    public static String tail(File log, int maxBytes) {
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            long length = file.length();
            // For example, length 10,000 and maxBytes 4,096 read from byte 5,904. A cut through a
            // multi-byte character decodes to a replacement character.
            long from = Math.max(0, length - maxBytes);
            // At most maxBytes long, so the cast to int fits.
            byte[] bytes = new byte[(int) (length - from)];
            file.seek(from);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException noFile) {
            return "";
        }
    }
}
