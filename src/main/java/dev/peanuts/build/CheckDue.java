package dev.peanuts.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps track of the pending shader check of a game's pack directory: the check to do, whether
 * it is running, how many times it failed, and the marks left on libraries whose check was
 * dropped.
 */
public final class CheckDue {

    // The check to do, as JSON with the library and its version.
    static final String TODO = "check.todo";
    // Suffix of the file listing the ids of a library that was not checked.
    public static final String UNCHECKED = ".unchecked";
    // The record of a failed check, as JSON.
    static final String FAILED = "check.failed";
    // One line per checked library, starting with its id and a tab.
    static final String CHECKED = "checked.tsv";
    /**
     * Deleted, with the other files of the check, whenever the check is dropped.
     */
    static final String JOB = "check.job";

    // The library and the number of failed tries, separated by a tab.
    static final String TRIES = "check.tries";
    /**
     * With the counting in ended, the first two failures for one library are stored as 1 and 2,
     * and the third drops the check.
     */
    public static final int MAX_TRIES = 3;
    // Holds the library while a check runs; removed when the check ends.
    static final String RUNNING = "check.running";
    // Directory dropped together with the check.
    static final String KEPT = "library";
    // Directory of the shader records.
    static final String RECORDS = "shaders";
    // Directory the check works in.
    static final String DIR = "check";
    // The tail of the messages returned when the check is dropped.
    static final String DROPPED = "dropped, with the records of the kept shaders: the next build of this game translates every shader";

    private CheckDue() {
    }

    // The library of the check to do, or null.
    static String library(File packDir) {
        final String cached = read(new File(packDir, TODO));
        return cached == null ? null : text(cached, "library");
    }

    // The library and version of the check to do, or null when either is missing.
    public static String[] todo(File packDir) {
        final String cached = read(new File(packDir, TODO));
        final String library = cached == null ? null : text(cached, "library");
        final String version = cached == null ? null : text(cached, "version");
        return library == null || version == null
                ? null : new String[]{library, version};
    }

    /** The mark an unchecked library carries, at this path. */
    public static File marker(File cacheLib) {
        return new File(cacheLib.getPath() + UNCHECKED);
    }

    /** The distinct ids a mark holds, kept in the order they were made. */
    public static List<String> ids(String text) {
        final List<String> list = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\n")) {
                final String id = line.trim();
                // Only 32-character lowercase hex lines count. trim also strips a trailing '\r',
                // and other lines are skipped.
                if (id.matches("[0-9a-f]{32}") && !list.contains(id)) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /** Adds one id to a library's mark by an atomic rewrite; null when it could not be written. */
    static File addId(File cacheLib, String id) {
        final File marker = marker(cacheLib);
        final List<String> list = ids(read(marker));
        // An id already present leaves the file untouched.
        if (list.contains(id)) {
            return marker;
        }
        list.add(id);
        final StringBuilder out = new StringBuilder();
        for (String have : list) {
            out.append(have).append('\n');
        }
        // The temporary file sits next to the mark, so the move stays on one file system and can
        // be atomic. A reader then sees the old list or the new one, never part of one.
        final File tmp = new File(marker.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            // The bytes are forced to disk before the rename makes them the mark.
            stream.getFD().sync();
        } catch (IOException cant) {
            tmp.delete();
            return null;
        }
        try {
            Files.move(tmp.toPath(), marker.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return marker;
        } catch (IOException cant) {
            tmp.delete();
            return null;
        }
    }

    // Marks the library of the given version as unchecked under the given id, when that library exists.
    public static File markUnchecked(File filesDir, String libVersion, String id) {
        // The version is 12 lowercase hex characters and the id is 32. Neither can hold a
        // separator or "..", so the path stays under the records directory.
        if (filesDir == null || libVersion == null || !libVersion.matches("[0-9a-f]{12}")
                || id == null || !id.matches("[0-9a-f]{32}")) {
            return null;
        }
        final File lib = new File(new File(new File(filesDir, RECORDS), "v-" + libVersion), "dmsh_vk.lib");
        if (!lib.isFile()) {
            return null;
        }
        return addId(lib, id);
    }

    // Copies the ids of one library's mark into another library's mark; returns how many there were.
    public static int copyMarker(File cacheLib, File lib) {
        // The count is of the ids in the source mark, not of those written. A failed addId is not
        // reported.
        final List<String> list = ids(read(marker(cacheLib)));
        if (!lib.isFile()) {
            return 0;
        }
        for (String id : list) {
            addId(lib, id);
        }
        return list.size();
    }

    /** Drops the check and marks the library it was for as unchecked. */
    public static void drop(File packDir, File filesDir) {
        final String[] todo = todo(packDir);
        drop(packDir);
        if (todo != null) {
            markUnchecked(filesDir, todo[1], todo[0]);
        }
    }

    // Marks the library as unchecked when its check is gone without having passed or failed.
    public static File markIfDropped(File packDir, File filesDir, String[] todo) {
        if (todo == null || new File(packDir, TODO).isFile()) {
            return null;
        }
        final String splits = read(new File(packDir, CHECKED));
        if (splits != null) {
            for (String line : splits.split("\n")) {
                // The tab keeps an id from matching a longer id that starts with it.
                if (line.startsWith(todo[0] + "\t")) {
                    return null;
                }
            }
        }
        final String failure = read(new File(packDir, FAILED));
        if (failure != null && todo[0].equals(text(failure, "library"))) {
            return null;
        }
        return markUnchecked(filesDir, todo[1], todo[0]);
    }

    public static void drop(File packDir) {
        // The failure record and checked.tsv are left in place, and markIfDropped reads both.
        for (String dir : new String[]{RECORDS, "library"}) {
            deleteTree(new File(packDir, dir));
        }
        for (String file : new String[]{
                TODO, JOB, CheckDue.TRIES, RUNNING}) {
            new File(packDir, file).delete();
        }
        deleteTree(new File(packDir, DIR));
    }

    // Records the outcome of a check; returns a message when it failed, null otherwise.
    public static String ended(File packDir, String outcome) {
        // Removed before anything else, so died does not report this check again, whatever the
        // outcome.
        new File(packDir, RUNNING).delete();
        // These outcomes are not failures and leave the count as it is.
        if (outcome == null || outcome.equals("done") || outcome.equals("interrupted")
                || outcome.startsWith("waits")) {
            return null;
        }
        final String library = library(packDir);
        if (library == null) {
            return null;
        }
        // These two drop the check at once, however many tries are left.
        if (outcome.equals("no split to check with")
                || outcome.equals("the split holds another selection")) {
            drop(packDir);
            return "the check cannot be made with this job:"
                    + " dropped, with the records of the kept shaders:"
                    + " the next build of this game translates every shader";
        }
        // Failed tries are counted per library; a count for another library starts over.
        final File triesFile = new File(packDir, TRIES);
        final String text = read(triesFile);
        int tries = 1;
        if (text != null) {
            final String[] fields = text.trim().split("\t");
            if (fields.length == 2 && fields[0].equals(library)) {
                try {
                    // A count that does not parse starts over at 1. For example, "abc\t1" for
                    // library abc gives 2 tries.
                    tries = 1 + Integer.parseInt(fields[1]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // drop also deletes the tries file, so a later check starts from 1.
        if (tries >= MAX_TRIES) {
            drop(packDir);
            return "the check failed " + tries + " times:"
                    + " dropped, with the records of the kept shaders:"
                    + " the next build of this game translates every shader";
        }
        write(triesFile, library + "\t" + tries + "\n");
        return "the check failed (" + tries + " of " + MAX_TRIES + " tries)";
    }

    public static void begin(File packDir) {
        final String library = library(packDir);
        if (library != null) {
            // Written only when there is a check to do, so died reports nothing otherwise.
            write(new File(packDir, RUNNING), library + "\n");
        }
    }

    // Handles a check left running by a process that ended; null when no check was running.
    public static String died(File packDir) {
        if (!new File(packDir, RUNNING).isFile()) {
            return null;
        }
        final String logs = ended(packDir, "the packer's process ended during the check");
        // An empty string tells a check that was running apart from none at all (null).
        return logs == null ? "" : logs;
    }

    // The text for a library whose shaders the check replaced, when the failure record is at least that recent.
    public static String replacedText(File packDir, String library, long since) {
        final File failure = new File(packDir, FAILED);
        // A record older than since belongs to an earlier check.
        if (!failure.isFile() || failure.lastModified() < since) {
            return null;
        }
        final String text = read(failure);
        if (text == null || !Pattern.compile("\"replaced\"\\s*:\\s*true").matcher(text).find()) {
            return null;
        }
        final long differed = Math.max(0, number(text, "differ_count"))
                + Math.max(0, number(text, "missing_count"))
                + Math.max(0, number(text, "extra_count"));
        return text(library, differed, number(text, "of"));
    }

    static String text(String library, long differed, long of) {
        // For example, 1234 of 5000 reads "1,234 of its 5,000 shaders". Without both counts the
        // wording stays general.
        final String how = differed > 0 && of > 0
                ? String.format(Locale.ROOT, "%,d of its %,d shaders", differed, of)
                : "Some of its shaders";
        return how + " came out different when made again from the start."
                + " " + library + " now uses the ones made from the start, so there is nothing to do.";
    }

    // The string value of a JSON field, or null.
    private static String text(String json, String name) {
        // Matches the first field of that name anywhere in the text, nested or not, whose value
        // has no quote character.
        final Matcher m = Pattern.compile(
                "\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // The integer value of a JSON field, or -1.
    private static long number(String json, String name) {
        final Matcher m = Pattern.compile(
                "\"" + Pattern.quote(name) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static String read(File file) {
        try {
            // Null for a missing file as well as for a read error.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException cant) {
            return null;
        }
    }

    static void write(File file, String text) {
        final File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException cant) {
            // On failure the earlier file stays as it was and nothing is reported.
            tmp.delete();
        }
    }

    private static void deleteTree(File dir) {
        // listFiles gives null for a plain file or a missing path, so a plain file is deleted
        // directly.
        final File[] kids = dir.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                deleteTree(kid);
            }
        }
        dir.delete();
    }
}
