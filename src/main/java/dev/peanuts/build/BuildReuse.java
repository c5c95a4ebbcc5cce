package dev.peanuts.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what the builder said it kept from before: the shaders reused, the parts of the game's own
 * code kept, and the files copied in rather than rebuilt. The counts come from the session logs the
 * builder writes.
 */
public final class BuildReuse {

    /**
     * The outcome of the check of the reused shaders against a fresh translation. The second
     * number, the shaders kept, is the one reported.
     *
     * <p>A failed check writes a [RED] line instead, and that counts as nothing kept.
     */
    static final Pattern SHADERS =
            Pattern.compile("^reuse check: (\\d+) of \\d+ shaders translated to check are "
                    + "the older library's byte for byte; (\\d+) shaders kept");
    /**
     * A failure line has no count, so it gets its own pattern; in parse a later one clears any
     * count read before it.
     */
    static final Pattern SHADERS_FAILED = Pattern.compile("^\\[RED\\] reuse check: ");

    /** A line for each part of the game's code that was kept, named with that part. */
    static final Pattern MODULE_KEPT = Pattern.compile(
            "^\\s*([A-Za-z0-9_.-]+): "
                    + "(kept from the app's copy of its last rewrite"
                    + "|kept, its build and its part of the profile are unchanged"
                    + "|unchanged, kept)");

    /** The files copied in rather than rebuilt, as in 'split reuse: 14632 of 14893 files kept'. */
    static final Pattern SPLIT = Pattern.compile("^split reuse: (\\d+) of (\\d+) files kept");

    private BuildReuse() {}

    /**
     * The part of the log after the last line that starts a run ("== "), or {@code ""} when the
     * log is missing, unreadable or older than {@code oldestStamp}.
     */
    static String lastRun(File log, long oldestStamp) {
        // A log last written before oldestStamp counts as empty, so it adds nothing to the counts.
        if (log == null || !log.isFile() || log.lastModified() < oldestStamp) return "";
        String all;
        try {
            all = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
        // A mark is written as a run's start, so the last run is what comes after the last one. A
        // log with no mark at all is read whole.
        int start = all.lastIndexOf("\n== ");
        if (start >= 0) {
            // Step past the newline so start points at the '=' of the mark.
            start++;
        } else if (all.startsWith("== ")) {
            start = 0;
        } else {
            start = -1;
        }
        if (start < 0) return all;
        int eol = all.indexOf('\n', start);
        // A mark with no newline after it is a run that has written nothing yet, so it gives "".
        // For example "a\n== run 2\nx" gives "x".
        return eol < 0 ? "" : all.substring(eol + 1);
    }

    /**
     * The counts of what the builder says it kept, read off the last run of each log in the
     * session folder. Logs last written before {@code startedAt} are left out.
     */
    public static Kept read(File session, long startedAt) {
        return parse(
                lastRun(new File(session, "shaders.log"), startedAt),
                lastRun(new File(session, "rewrite.log"), startedAt),
                lastRun(new File(session, "split.log"), startedAt));
    }

    static Kept parse(String shaders, String rewrite, String split) {
        long shadersKept = 0;
        // Counted once each, however many ways the log says the same one.
        Set<String> modules = new TreeSet<>();
        long files = 0;
        // In each loop the last matching line wins. A [RED] line after a success sets the count
        // back to 0, and a later success sets it again. Trimming also drops a trailing '\r'. An
        // empty log splits to one empty line, which matches nothing and leaves 0.
        for (String l : shaders.split("\n")) {
            Matcher m = SHADERS.matcher(l.trim());
            if (m.find()) shadersKept = Long.parseLong(m.group(2));
            else if (SHADERS_FAILED.matcher(l.trim()).find()) shadersKept = 0;
        }
        for (String l : rewrite.split("\n")) {
            // This line is not trimmed because the pattern allows leading whitespace itself. There
            // is no end anchor, so text after the phrase is ignored.
            Matcher m = MODULE_KEPT.matcher(l);
            if (m.find()) modules.add(m.group(1));
        }
        for (String l : split.split("\n")) {
            Matcher m = SPLIT.matcher(l.trim());
            // Group 1 is the number kept, not the total. A count too large for a long makes
            // parseLong throw.
            if (m.find()) files = Long.parseLong(m.group(1));
        }
        // Only the number of distinct names is kept, not the names.
        return new Kept(shadersKept, modules.size(), files);
    }

    /**
     * A sentence for what it kept, led by how long the build took, or {@code ""} when nothing was
     * kept. {@code seconds} is how long the build took.
     */
    public static String text(Kept kept, long seconds) {
        // Null and all-zero both give "", so the result can always be appended as is.
        if (kept == null || !kept.any()) return "";
        List<String> kept_what = new ArrayList<>();
        if (kept.shaders > 0) {
            kept_what.add(String.format(Locale.ROOT, "%,d shader%s",
                    kept.shaders, kept.shaders == 1 ? "" : "s"));
        }
        if (kept.modules > 0) {
            kept_what.add(String.format(Locale.ROOT, "%,d part%s of the game's code",
                    kept.modules, kept.modules == 1 ? "" : "s"));
        }
        if (kept.files > 0) {
            kept_what.add(String.format(Locale.ROOT, "%,d game file%s",
                    kept.files, kept.files == 1 ? "" : "s"));
        }
        // One item stands alone; more are joined as "a, b and c".
        String parts = kept_what.size() == 1
                ? kept_what.get(0)
                : String.join(", ", kept_what.subList(0, kept_what.size() - 1))
                        + " and " + kept_what.get(kept_what.size() - 1);
        // A minute or more is said in minutes and seconds, less in seconds alone.
        String took = seconds >= 60
                ? (seconds / 60) + " min " + (seconds % 60)
                : String.valueOf(seconds);
        // The leading space lets this follow another sentence. For example 125 s with 1 shader and
        // 14632 files gives " It took 2 min 5 s, and 1 shader and 14,632 game files were kept from
        // before."
        return " It took " + took + " s, and " + parts + " were kept from before.";
    }

    /** What the builder says it kept in a build. */
    public static final class Kept {
        /** The shaders the reuse check confirmed as kept. */
        public final long shaders;
        /** The parts of the game's own code that were kept. */
        public final long modules;
        /** The files in the game's data that were copied in rather than rebuilt. */
        public final long files;

        Kept(long shaders, long modules, long files) {
            this.shaders = shaders;
            this.modules = modules;
            this.files = files;
        }

        public boolean any() {
            return shaders > 0 || modules > 0 || files > 0;
        }

        @Override
        public String toString() {
            return shaders + " shaders, " + modules + " modules, " + files + " files";
        }
    }
}
