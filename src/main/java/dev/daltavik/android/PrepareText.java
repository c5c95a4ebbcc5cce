package dev.daltavik.android;

import java.util.Locale;

/**
 * The strings the preparation shows, and how a raw tool error is turned into one the user can act on. Holds no Android type.
 */
public final class PrepareText {

    /** A failure: the text to show, the detail for the log, the fix offered, and an optional cause with shader counts. */
    static final class Failure {
        final String text, detail, fix, cause;
        final long lacks, of;
        /**
         * Empty until coded, crashed or killed sets it. Other failures keep the empty id.
         */
        String id = "";
        /**
         * No cause, and both shader counts are zero.
         */
        Failure(String text, String detail, String fix) { this(text, detail, fix, "", 0, 0); }
        Failure(String text, String detail, String fix, String cause, long lacks, long of) {
            this.text = text;
            // Only detail is made non-null. Text, fix and cause are kept as given.
            this.detail = detail == null ? "" : detail;
            this.fix = fix;
            this.cause = cause;
            this.lacks = lacks;
            this.of = of;
        }
    }


    private PrepareText() { }

    // --- failures -------------------------------------------------------------------------

    /** Cause codes a failure may carry. */
    public static final String CAUSE_DAMAGED = "game_file_damaged";
    static final String CAUSE_ADDON = "addon_not_imported";

    static final String FIX_NONE = "none", FIX_UPDATE = "update", FIX_RETRY = "retry",
            FIX_ANYWAY = "anyway";
    static final String ANYWAY_WARNING = "This goes on without the check that stopped it. The game may not start,"
            + " may crash, or may draw parts wrongly or not at all. It has not been tested this way. Your game files"
            + " and saves are not changed.";
    static final String RETRY_SHARE = "Tap Retry. If it stops again, share the build log with a bug report.";
    static final String XLATE_MISMATCH_TEXT = "This app version's shader maker does not match the rest of the app,"
            + " so Retry will not help. Install the latest release of the app, or share the build log with a bug report.";

    private static Failure coded(String id, String tool, int code, String detail, Failure f) {
        // Puts the tech line first in the detail, because failureSummary shows the first line of
        // the detail.
        Failure g = new Failure(f.text, tech(id, tool, code, detail) + "\n" + f.detail, f.fix, f.cause, f.lacks, f.of);
        g.id = id;
        return g;
    }

    // Failure ids, written as the first line of a failure's detail.
    static final String ID_READ = "build-read-error", ID_KILLED_AGAIN = "build-killed-repeatedly",
            ID_APP = "build-app-error";
    static final String ID_XLATE = "build-xlate-mismatch", ID_DAMAGED = "build-file-damaged",
            ID_SHADERS_ABSENT = "build-shaders-absent";
    static final String ID_EXCEPTION = "build-tool-error", ID_MEMORY = "build-memory",
            ID_SHADERS_FAILED = "build-shaders-failed";
    static final String ID_TOOL_BUG = "build-tool-bug", ID_PROFILE_KEY = "build-profile-key",
            ID_SPACE = "build-storage-full";
    static final String ID_KILLED = "build-killed", ID_STOPPED = "build-tool-stopped";

    static String tech(String id, String tool, int code, String detail) {
        // detail must not be null. toolStopped always passes a trimmed, non-null err.
        return id + ": " + tool + ", code " + code
                + (detail.isEmpty() ? "" : ", " + REPO_COPY.matcher(detail).replaceAll(""));
    }

    // --- what the tool said, as a user can read it ----------------------------------------------

    static final String XLATE_MISMATCH = "translator does not match the lock file: ";
    static final String DAMAGED = ": the game file is damaged: ";
    // The path of the app's private repo copy, cut from the tool's error before it goes into the detail.
    private static final java.util.regex.Pattern REPO_COPY =
            java.util.regex.Pattern.compile("/data/(?:data|user/\\d+)/[\\w.]+/files/pack/[0-9a-f]+/repo/");

    // A key the bundled game.tsv does not have.
    static final java.util.regex.Pattern PROFILE_KEY =
            java.util.regex.Pattern.compile("KeyError: '[^']*game\\.tsv has no key (\\w+)'");
    // Exceptions that point to a bug in the app's own tools, which Retry meets again.
    static final java.util.regex.Pattern BUG_EXCEPTION = java.util.regex.Pattern.compile(
            "^(KeyError|TypeError|AttributeError|AssertionError|NameError|UnboundLocalError"
                    + "|ZeroDivisionError|NotImplementedError|RecursionError|SyntaxError|LookupError)\\b");

    // Exceptions from a file that could not be read or written.
    static final java.util.regex.Pattern READ_EXCEPTION = java.util.regex.Pattern.compile(
            "^(OSError|IOError|EOFError|FileNotFoundError|PermissionError|IsADirectoryError"
                    + "|UnicodeDecodeError|BlockingIOError)\\b");

    /** A tool ended with an exit code: its last error line, turned into a failure the user can act on. */
    static Failure toolStopped(String tool, int code, String lastError, String logPath) {
        // Drops the "[RED]" marker that StopReason keeps on a reason, so the startsWith checks
        // below see the tool's own words.
        String err = lastError == null ? "" : lastError.replaceFirst("^\\[RED\\]\\s*", "").trim();
        String logLine = logPath != null ? "\nLog: " + logPath : "";
        String detail = tool + " ended with code " + code + "."
                + (err.isEmpty() ? "" : "\nLast error: " + err) + logLine;
        String p = tool + " stopped.";
        // The order of these checks decides the id. Each later test could also match errors that
        // an earlier one already claimed.
        if (err.startsWith(XLATE_MISMATCH))
            return coded(ID_XLATE, tool, code, err, new Failure(p + " " + XLATE_MISMATCH_TEXT, detail, FIX_UPDATE));
        if (err.contains(DAMAGED)) {
            // DAMAGED starts with ": ", so the text before it is the path. Example: "/a/b.bin: the
            // game file is damaged: x" shows "a › b.bin".
            String shown = shown(err.substring(0, err.indexOf(DAMAGED)));
            return coded(ID_DAMAGED, tool, code, err, new Failure(p + " A game file is damaged: " + shown
                            + ". Copy or dump the game again, then import it again.", detail, FIX_NONE,
                    CAUSE_DAMAGED, 0, 0));
        }
        // Exit code 137 is caught here, so such a stop is always reported as memory and never
        // reaches ID_KILLED below.
        if (err.contains("MemoryError") || err.contains("out of memory") || code == 137)
            return coded(ID_MEMORY, tool, code, err, new Failure(p + " The phone ran out of memory. "
                            + "Close other apps, then tap Retry.", detail, FIX_RETRY));
        if (err.contains("No space left") || err.contains("ENOSPC"))
            return coded(ID_SPACE, tool, code, err, new Failure(p + " The storage is full. Free some space,"
                            + " then tap Retry.", detail, FIX_RETRY));
        if (err.contains("did not build: no library written"))
            return coded(ID_SHADERS_FAILED, tool, code, err, new Failure(p + " Some shaders could not be made."
                            + " Try anyway builds the game without them, so some effects may not show.",
                    detail, FIX_ANYWAY));
        if (err.contains("are not in the package"))
            return coded(ID_SHADERS_ABSENT, tool, code, err, new Failure(p + " The game files do not have the"
                    + " shaders this app expects for this game version. If you dumped the game again, tap Retry.",
                    detail, FIX_RETRY));
        // Android killed the process.
        if (err.contains("Killed") || code == -9)
            return coded(ID_KILLED, tool, code, err, new Failure(p + " Android closed it."
                    + " Close other apps, then tap Retry.", detail, FIX_RETRY));
        // Must come before BUG_EXCEPTION. This error starts with "KeyError", so the tool-bug check
        // would take it first and the missing key would not be shown.
        java.util.regex.Matcher key = PROFILE_KEY.matcher(err);
        if (key.find()) {
            return coded(ID_PROFILE_KEY, tool, code, err, new Failure(
                    tool + " stopped: this app version's setup for this game lacks its '" + key.group(1)
                            + "' entry, so Retry will stop the same way. Check Settings › Updates for a newer"
                            + " version, or share the build log with a bug report.", detail, FIX_UPDATE));
        }
        java.util.regex.Matcher bug = BUG_EXCEPTION.matcher(err);
        if (bug.find()) {
            return coded(ID_TOOL_BUG, tool, code, err, new Failure(
                    tool + " stopped on a bug in the app's tools (" + bug.group(1) + ")," +
                            " so Retry will stop the same way. Check Settings › Updates for a newer version," +
                            " or share the build log with a bug report.", detail, FIX_UPDATE));
        }
        java.util.regex.Matcher read = READ_EXCEPTION.matcher(err);
        if (read.find()) {
            return coded(ID_READ, tool, code, err, new Failure(
                    tool + " stopped: a file could not be read or written (" + read.group(1)
                            + "). Tap Retry. If it stops again, share the build log with a bug report.",
                    detail, FIX_RETRY));
        }
        // Catches any other exception line, or a stack trace left in the text. EXCEPTION must
        // match the whole line.
        if (StopReason.EXCEPTION.matcher(err).matches() || err.contains("Traceback")
                || err.contains(".py:"))
            return coded(ID_EXCEPTION, tool, code, err, new Failure(
                    tool + " stopped on an unexpected error. Tap Retry. If it stops again, share the build log"
                            + " with a bug report.", detail, FIX_RETRY));
        // Whatever nothing above recognised. It still offers Retry.
        return coded(ID_STOPPED, tool, code, err, new Failure(
                p + " Tap Retry. If it stops again, share the build log with a bug report.", detail, FIX_RETRY));
    }

    /** A task stopped on a problem in the app itself rather than in a tool. */
    static Failure crashed(String task, String err) {
        Failure f = new Failure(task + " stopped because of a problem in the app."
                + " Tap Retry. If it stops again, share the build log with a bug report.",
                ID_APP + ": " + task + ", " + err, FIX_RETRY);
        f.id = ID_APP;
        return f;
    }

    /** Android ended the build the given number of times. */
    static Failure killed(String task, int n) {
        Failure f = new Failure("Android closed the build " + n + " times while " + lower(task) + ". Close other apps,"
                + " then tap Retry.", ID_KILLED_AGAIN + ": " + task + ", ended by Android " + n + " times"
                + "\nIf Android reported low memory, close other apps before retrying. If it stops again,"
                + " share the build log with a bug report.", FIX_RETRY);
        f.id = ID_KILLED_AGAIN;
        return f;
    }

    /** The shaders in the game files are not the ones this app knows for the game. */
    static Failure shadersDiffer(String game, String addon, String detail) {
        return new Failure("The shaders in your game files are not the ones this app knows for "
                + forGame(game, addon) + ", so the game files may be incomplete or changed. " +
                "Dump the game again and tap Retry, or tap Try anyway.", detail, FIX_ANYWAY);
    }

    /**
     * Grouped in the device locale, e.g. 12345 becomes "12,345" in a US locale.
     */
    private static String count(long n) { return String.format(Locale.getDefault(), "%,d", n); }

    private static String forGame(String game, String addon) {
        return game + (addon == null || addon.isEmpty() ? "" : ", " + addon);
    }

    /** A raw path as a sentence can show it: leading slashes dropped, folders joined by ›. */
    static String shown(String path) { return path.replaceFirst("^/+", "").replace("/", " › "); }

    /** The missing shaders all come from files that are not in the game files, as with DLC that was not imported. */
    static Failure addonNotImported(String game, long missing, long total, String example, boolean importing,
                                     String detail) {
        // Keeps the counts in the failure, so the cause can be shown with its numbers.
        return new Failure(count(missing) + " of the " + count(total) + " shaders this app knows for "
                + game + " are missing, all of them from files that are not in your game files, for example "
                + shown(example) + ". One possible reason is DLC that was not part of the " +
                (importing ? "import" : "dump") + ": if you have DLC for this game, " + (importing ?
                "set the DLC folder in Settings under Library, then tap Import again on the game page" :
                "dump the game again with its DLC and tap Retry") + ". Try anyway builds without them," +
                " so what those files hold may be drawn without its materials.",
                detail, FIX_ANYWAY, CAUSE_ADDON, missing, total);
    }

    /** Some of the shaders this app knows are not in the game files. */
    static Failure shadersDiffer(String game, String addon, long missing, long total, String example,
                                  String detail) {
        // The extra comma closes the addon aside: "for G, A, are not in your game files".
        return new Failure(count(missing) + " of the " + count(total) + " shaders this app knows for "
                + forGame(game, addon) + (addon == null || addon.isEmpty() ? "" : ",")
                + " are not in your game files" + (example.startsWith("/") ? ", for example one from "
                + shown(example) : "") + ". The game files may be incomplete or changed. " +
                "Dump the game again and tap Retry, or tap Try anyway.", detail, FIX_ANYWAY);
    }

    /** As shadersDiffer, with a hint that DLC may be missing from the game files. */
    static Failure shadersDifferUnread(String game, String addon, String detail) {
        Failure f = shadersDiffer(game, addon, detail);
        // Keeps only the text of the plain shadersDiffer failure, adds the DLC hint, and keeps the
        // Try anyway fix.
        return new Failure(f.text + " If you have DLC for this game, it may be missing from the game files.",
                detail, FIX_ANYWAY);
    }

    /** No shaders were found in the game files, so nothing was built. */
    static Failure noShadersRead(String game, String detail) {
        return new Failure("The app found no shaders in the game files of " + game + ", so the game could not"
                + " draw and was not built. Dump the game again, then tap Retry. If it stops again, share the"
                + " build log with a bug report.", detail, FIX_RETRY);
    }

    /** Something the build could not include: shown as it stands, with no fix offered. */
    static Failure notIncluded(String text) { return new Failure(text, "", FIX_NONE); }

    /** The line a failed status shows: the detail when the failure takes it and has one, else a generic line. */
    static String failedText(String step, String detail, boolean failureTakesIt) {
        // detail must not be null. An empty detail falls back to the generic line even when the
        // failure takes it.
        return failureTakesIt && !detail.isEmpty() ? detail :
                "The build stopped while " + lower(step) + ". Tap Retry. Details says why.";
    }

    /** The first line of a failure's detail, or a generic line when it has none. */
    public static String failureSummary(String step, String detail, String index) {
        // The limit of 2 splits only at the first newline, so the rest of the detail is kept
        // together in the unused half.
        String brief = detail.split("\n", 2)[0].trim();
        return brief.isEmpty() ? step + " stopped. Tap Retry. If it stops again, share the build log with a bug report." : brief;
    }

    static String lower(String s) {
        // Locale.ROOT keeps the case change the same on every device locale.
        return s.isEmpty() ? s : s.substring(0, 1).toLowerCase(Locale.ROOT) + s.substring(1);
    }

    static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    // --- progress lines, in the user's words ----------------------------------------------

    static String progressLine(long pct, boolean steam, long done, long total, String rate, long kept) {
        // Example: pct 42 gives "42 %", with a space before the sign.
        StringBuilder sb = new StringBuilder(String.format(Locale.getDefault(), "%d %%", pct));
        // With no braces, the "else if (kept > 0)" below belongs to this if. So "up to date" shows
        // only when total is 0.
        if (total > 0)
            if (steam)
                sb.append(String.format(Locale.getDefault(), ", %,d shaders left",
                        Math.max(0, total - done)));
            else if (done > 0)
                sb.append(String.format(Locale.getDefault(), ", %,d of %,d shaders", done, total));
            else
                sb.append(String.format(Locale.getDefault(), ", %,d shaders to make", total));
        else if (kept > 0)
            sb.append(", shaders are up to date");
        if (steam && rate != null && !rate.isEmpty()) sb.append(", ").append(rate);
        // Only with a total. When total is 0, "up to date" already covers kept shaders.
        if (kept > 0 && total > 0)
            sb.append(String.format(Locale.getDefault(), ", %,d kept from before", kept));
        return sb.toString();
    }

    /** "label: note, tail" with each piece dropped when empty. */
    static String withNote(String label, String note, String tail) {
        return label + (note == null || note.isEmpty() ? "" : ": " + note)
                + (tail == null || tail.isEmpty() ? "" : ", " + tail);
    }

    /** How long the current step has gone without any news, from a raw second count: quiet at the start, after an
     *  hour reported in hours. */
    static String quietText(long quiet) {
        // Less than a minute of quiet adds nothing to the line.
        if (quiet < 60) return "";
        long min = quiet / 60;
        // Example: 3725 s is 62 min, shown as "1 h 02 min".
        return min < 60 ? ", still working (no news for " + min + " min)"
                : String.format(Locale.getDefault(), ", still working (no news for %d h %02d min)",
                min / 60, min % 60);
    }

    /** What an ended build kept for the next start. */
    static String keepText(long done, long total) {
        // done is capped at total, so the line never reads "more of fewer".
        return "Keeping the shaders made before" + (total > 0
                ? String.format(Locale.getDefault(), ": %,d of %,d", Math.min(done, total), total) : "");
    }

    /** The 'of' numbers, with the word file or files when {@code of} is set, and the percentage of a still-large
     *  file. */
    static String countText(boolean of, long done, long total, String note) {
        String count = total > 0 ? String.format(Locale.getDefault(),
                of ? "%,d of %,d" + (total == 1 ? " file" : " files") : "%,d of %,d", done, total) : "";
        // Only a bare "digits%" note counts. Example: "45%" becomes "45 % of a large file".
        String part = note != null && note.matches("\\d+%") ? note.replace("%", " %") + " of a large file" : "";
        // Either piece may be empty. The comma joins them only when both are present.
        return count.isEmpty() ? part : part.isEmpty() ? count : count + ", " + part;
    }

    /** The label one step carries above its counts, the counts themselves, the percentage of a still-large file. */
    static String stepCountText(String label, boolean files, long done, long total, String note) {
        // Counts in file mode need a total. In plain mode, "d of t" needs t > 1. A total of 1, or
        // nothing done, shows no count. Done with no total shows just ": d".
        String of = files ? (total > 0 ? String.format(Locale.getDefault(), ": %,d of %,d %s", done,
                total, total == 1 ? "file" : "files") : "")
                : total > 1 ? String.format(Locale.getDefault(), ": %,d of %,d", done, total)
                : total == 1 || done == 0 ? "" : String.format(Locale.getDefault(), ": %,d", done);
        // With no count, the note follows the label after ": ", otherwise after ", ".
        return label + of + (note != null && note.matches("\\d+%")
                ? (of.isEmpty() ? ": " : ", ") + note.replace("%", " %") + " of a large file" : "");
    }

    /** What to say when the game has no finished build. */
    static String needsPreparing(boolean broken, boolean unfinished, boolean stopped) {
        // A stopped build wins over an unfinished one, and an unfinished one over a broken one.
        if (stopped) return "The build was not finished." +
                " Tap Continue preparing to go on from where it stopped.";
        if (unfinished) return "The game's build was left unfinished. Tap Prepare to finish it." +
                " It takes a few minutes, and the shaders are kept.";
        return broken ? "The game's build cannot be read. Tap Prepare to build it again."
                : "Not built yet. Tap Prepare to build it from your game files.";
    }

    // --- the shader tool's own lines ---------------------------------------------------------

    private static final java.util.regex.Pattern MISSING = java.util.regex.Pattern.compile(
            "^\\[RED\\] (\\d+) of the (\\d+) shaders to build are not in the package .*library is written"
                    + " without them");

    /** The two numbers of the tool's missing-shaders line. Null for every other status line. */
    static long[] missingShaders(String line) {
        // The line must still carry its "[RED] " prefix, since the pattern is anchored at the
        // start.
        java.util.regex.Matcher m = MISSING.matcher(line);
        // A count too long for a long throws NumberFormatException instead of returning null.
        return m.find() ? new long[]{ Long.parseLong(m.group(1)), Long.parseLong(m.group(2)) } : null;
    }

    /** The tool's missing-shaders line in the user's words: the game version instead of the package. */
    static String missingShadersText(long missing, long total, String game) {
        // Locale.US, so the grouping here is always a comma, unlike the device-locale counts
        // above.
        return String.format(Locale.US, "%,d of its %,d shaders are not in this game version," +
                " so some things may not draw. All of them are in %s.", missing, total, game);
    }

    /** The detail a failed status keeps: the log when the step takes it, else the user's text. */
    static String failedDetail(String user, String log, boolean step) { return step ? log : user; }

    /** The last reason a tool gave: a [RED] line, or the exception line that ends a traceback. */
    static final class StopReason {
        /**
         * volatile, so a reason written while lines are read is seen by a thread that reads it
         * later.
         */
        volatile String reason;
        private boolean inTrace;
        static final java.util.regex.Pattern EXCEPTION = java.util.regex.Pattern.compile(
                "^(?:[A-Za-z_][A-Za-z0-9_]*\\.)*[A-Za-z_][A-Za-z0-9_]*(?:Error|Exception|Exit|Interrupt)(?::\\s.*)?$");

        /**
         * Returns true only for a [RED] line. Traceback lines return false, even the one that sets
         * the reason.
         */
        boolean line(String s) {
            // A [RED] line always wins and ends any open trace.
            if (s.startsWith("[RED] ")) { reason = s; inTrace = false; return true; }
            if (s.startsWith("Traceback (most recent call last):")) inTrace = true;
            else if (inTrace && EXCEPTION.matcher(s).matches()) { reason = s; inTrace = false; }
            return false;
        }
    }
}
