package dev.peanuts.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows that describe runs and builds from their logs, and which log to show.
 *
 * <p>Everything here is pure Java. The screens read the files and hand over their contents;
 * no decision lives in an Activity.
 */
public final class LogChoice {
    private LogChoice() {}

    /** There is no log to show. */
    public static final int NONE = 0;
    /** Show the run's log. */
    public static final int RUN = 1;
    /** Show the build's log. */
    public static final int BUILD = 2;
    /** Both logs exist. Ask, do not pick. */
    public static final int ASK = 3;

    /** The step names {@code prepare} writes, in order, with how each reads to a player. */
    static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};
    /**
     * STEP_WORDS, STEP_TEXT and OLD_STEP_TEXT are read at the same index as STEPS, so all four
     * must keep the same length and order.
     */
    static final String[] STEP_WORDS = {
            "checking the game files", "converting the game's code",
            "finding the shaders", "making shaders for this phone", "finishing up"};
    /** The headers progress messages start with, per step. */
    static final String[] STEP_TEXT = {
            "Checking the game files", "Converting the game's code",
            "Finding the shaders", "Making shaders for this phone", "Finishing up"};
    /** The headers older logs used, per step. Still read. */
    static final String[] OLD_STEP_TEXT = {
            "Checking the dump", "Rewriting the game's code",
            "Finding the shaders", "Translating shaders", "Finishing the pack"};

    /** A run's log is named to its start second, so a name carries its own moment. */
    private static final Pattern RUN_TIME = Pattern.compile("(\\d{8}-\\d{6})\\.log$");
    /**
     * A log line is a millisecond timestamp, one space, then the message in group 2; lines without
     * that prefix are skipped by buildLine.
     */
    private static final Pattern LINE_TIME =
            Pattern.compile("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}) (.*)$");
    private static final Pattern FAILED_AT = Pattern.compile("prepare: the job failed at (\\w+)");
    /**
     * The percent may be negative, and the trailing " (N s)" is left out of the message in group
     * 2.
     */
    private static final Pattern PROGRESS =
            Pattern.compile("^progress (\\w+) -?\\d+ %: (.*) \\(\\d+ s\\)$");

    /** How a moment reads on a row: today, yesterday or a date, with the time of day. */
    public static String when(long then, long now, TimeZone zone) {
        // Days are compared as calendar dates in the given zone, not as 24 hours back, so 23:59
        // the day before reads "yesterday".
        String time = format("HH:mm", then, zone);
        String day = format("yyyyMMdd", then, zone);
        if (day.equals(format("yyyyMMdd", now, zone))) return "today at " + time;
        // Going back one calendar date keeps "yesterday" right on days with 23 or 25 hours.
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(now);
        c.add(Calendar.DATE, -1);
        if (day.equals(format("yyyyMMdd", c.getTimeInMillis(), zone))) return "yesterday at " + time;
        boolean sameYear = format("yyyy", then, zone).equals(format("yyyy", now, zone));
        // Formatted with Locale.ENGLISH, so a date reads like "on 3 Mar at 14:05".
        return "on " + format(sameYear ? "d MMM" : "d MMM yyyy", then, zone) + " at " + time;
    }

    /** A duration in seconds, minutes, or hours and minutes. Never less than a second. */
    public static String took(long millis) {
        // Seconds are truncated and a negative duration counts as 0. For example, 400 ms gives "1
        // s", 119 s gives "1 min", 3600000 ms gives "1 h" and 5400000 ms gives "1 h 30 min".
        long s = Math.max(0, millis / 1000);
        if (s < 60) return Math.max(1, s) + " s";
        long m = s / 60;
        if (m < 60) return m + " min";
        long rest = m % 60;
        return (m / 60) + " h" + (rest == 0 ? "" : " " + rest + " min");
    }

    private static String format(String pattern, long millis, TimeZone zone) {
        // A new formatter on every call, since SimpleDateFormat keeps mutable state and is not
        // safe to share between threads.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    private static long parse(String pattern, String text, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(zone);
        // Strict parsing, so an out-of-range field such as month 13 fails instead of rolling over.
        // Failure gives -1, which callers test with > 0 or < 0.
        f.setLenient(false);
        try {
            return f.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Reads the key=value lines of a state file, such as {@code state}, {@code rc} and
     * {@code log}, so the screens read one shape instead of parsing the contents themselves.
     */
    public static Map<String, String> record(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null) return out;
        // Only the first '=' splits, so a value may hold '='. Lines without '=', or starting with
        // it, are skipped. A later duplicate key wins, and trim() also drops a trailing '\r'.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return out;
    }

    /** The moment a run started, read out of its own file name. */
    public static long runStart(String log, TimeZone zone) {
        // find() lets any path come before the name. A null name, a name without eight digits, a
        // dash and six digits before ".log", or an impossible time gives -1.
        Matcher m = RUN_TIME.matcher(log == null ? "" : log);
        if (!m.find()) return -1;
        return parse("yyyyMMdd-HHmmss", m.group(1), zone);
    }

    /**
     * How the run a log holds ended, or null when it is still running. The recorded
     * {@code state} only counts when the record names this log.
     */
    static String runHow(String log, String state, Map<String, String> info, boolean alive) {
        if (state == null) state = "";
        // A record about another log is ignored, and then only the log text decides.
        String written = log != null && log.equals(info.get("log")) ? info.get("state") : null;
        // The order matters. "stopped" wins over crash markers, and crash markers win over
        // "host_exit". A missing rc counts as 0.
        if ("running".equals(written) && alive) return null;
        if ("stopped".equals(written)) return "Stopped";
        if ("java".equals(written) || "native".equals(written) || crashed(state)) return "Crashed";
        if ("host_exit".equals(written)) {
            String rc = info.get("rc");
            return rc == null || rc.equals("0") ? "Ended" : "Ended with an error";
        }
        // "FATAL " is looked at only when the record gave none of the states above.
        if (state.contains("FATAL ")) return "Ended with an error";
        if ("running".equals(written)) {
            // The process is gone while the record still says running.
            return state.contains("graceful exit") ? "Ended" : "Closed";
        }
        return "Ended";
    }

    /** Markers a crashed run leaves in its log. */
    private static boolean crashed(String state) {
        return state.contains("CRASH sig=")
                || state.contains("[RED] crash:")
                || state.contains("GPU hang")
                || state.contains("VK_ERROR_DEVICE_LOST");
    }

    /** One row in the launcher's log list. */
    public static String runLine(String log, long modified, String state,
            Map<String, String> info, boolean alive, long now, TimeZone zone) {
        long start = runStart(log, zone);
        String how = runHow(log, state, info, alive);
        if (how == null) {
            // Still running: say when it started.
            long began = start > 0 ? start : modified;
            return "Running now, started " + when(began, now, zone);
        }
        // The duration is left out when modified is before start, so a clock change never shows a
        // negative time.
        String spent = start > 0 && modified >= start ? " after " + took(modified - start) : "";
        return how + " " + when(modified, now, zone) + spent;
    }

    /** A step name as a player reads it. Null for anything unknown. */
    static String stepWords(String step) {
        for (int i = 0; i < STEPS.length; i++) if (STEPS[i].equals(step)) return STEP_WORDS[i];
        return null;
    }

    /**
     * Where a build was when it ended, as a player reads it: from the step it failed at, else
     * from the phase and message of its last progress line.
     */
    static String where(String step, String phase, String message) {
        String known = stepWords(step);
        if (known != null) return known;
        // phase is the first word of the last progress line.
        if (phase == null) return null;
        switch (phase) {
            case "prepare": {
                String msg = message == null ? "" : message;
                // "Paused: reason. Converting…" reads as the step after the first ". ". With no ".
                // " the message becomes empty and falls through to "building the game".
                if (msg.startsWith("Trying anyway: ")) msg = msg.substring("Trying anyway: ".length());
                if (msg.startsWith("Paused: ")) {
                    int cut = msg.indexOf(". ");
                    msg = cut >= 0 ? msg.substring(cut + 2) : "";
                }
                for (int i = 0; i < STEP_TEXT.length; i++) {
                    if (msg.startsWith(STEP_TEXT[i]) || msg.startsWith(OLD_STEP_TEXT[i]))
                        return STEP_WORDS[i];
                }
                // Any other "Checking " message counts as the first step.
                if (msg.startsWith("Checking ")) return STEP_WORDS[0];
                if (msg.startsWith("Finishing graphics setup")
                        || msg.startsWith("Completing graphics setup"))
                    return "finishing graphics setup";
                return "building the game";
            }
            case "import":
                return "importing the game files";
            case "companion":
                return "installing the dual-screen companion";
            default:
                return null;
        }
    }

    /**
     * Why a build failed, as a player reads it: the reason code from the log's end line, and
     * what the phone was doing.
     */
    static String failed(String code, String got) {
        // code must not be null, since a switch on a null String throws. Unknown codes, including
        // "other", read as "Failed".
        switch (code) {
            case "cancelled":
                return "Stopped";
            case "invalid_dump":
                return "Failed because the game files cannot be used";
            case "wrong_version":
                return "Stopped at an untested game version";
            case "addon_missing":
                return "Stopped because it needs the DLC";
            case "file_missing":
                return "Failed because a game file is missing";
            case "file_damaged":
                return "Failed because a game file is damaged";
            case "out_of_space":
                return got == null ? "Ran out of space" : "Ran out of space while " + got;
            case "stalled":
                return got == null ? "Stopped responding" : "Stopped responding while " + got;
            default:
                return got == null ? "Failed" : "Failed while " + got;
        }
    }

    /**
     * One row for a build's log: how its last build ended, when, and how long it took, or that
     * it is still building.
     */
    public static String buildLine(String log, boolean alive, long now, TimeZone zone) {
        if (log == null) return null;
        String[] lines = log.split("\n");
        // Only the last build in the log counts, so reading starts at its "[start]" line.
        int last = -1;
        // The loop stops at the last "[start] " line. Without one, last stays -1 and the whole log
        // is read.
        for (int i = lines.length - 1; i >= 0 && last < 0; i--)
            if (lines[i].contains("[start] ")) last = i;
        long began = -1;
        long ended = -1;
        String ok = null;
        String bad = null;
        String step = null;
        String stepMessage = null;
        long when = -1;
        // when is set back to its old value after every line except an "[end] " line. So after the
        // loop it holds the time of the last "[end] " line, or -1. ended holds the last parseable
        // time, and began the time of the start line.
        for (int i = Math.max(0, last); i < lines.length; i++) {
            Matcher m = LINE_TIME.matcher(lines[i]);
            if (!m.matches()) continue;
            long at = when;
            when = parse("yyyy-MM-dd HH:mm:ss.SSS", m.group(1), zone);
            String message = m.group(2);
            if (when > 0) ended = when;
            if (i == last) began = when;
            if (message.startsWith("[end] ")) {
                ok = message.substring("[end] ".length()).trim();
                continue;
            }
            Matcher f = FAILED_AT.matcher(message);
            if (f.find()) bad = f.group(1);
            Matcher p = PROGRESS.matcher(message);
            if (p.matches()) {
                step = p.group(1);
                stepMessage = p.group(2);
            }
            when = at;
        }
        // No line carried a timestamp, so there is nothing to show.
        if (ended < 0) return null;
        if (last < 0) return "Ended " + when(ended, now, zone);
        String result;
        if (ok != null) {
            if (ok.startsWith("ready")) {
                result = "Finished";
            } else {
                // The reason code sits in parentheses on the end line.
                int open = ok.indexOf('(');
                int close = ok.indexOf(')');
                // The '(' must not be the first character. For example, "failed (out_of_space)"
                // gives the reason "out_of_space".
                String reason = open > 0 && close > open ? ok.substring(open + 1, close) : "other";
                // The step named by "failed at" wins over the last progress line.
                result = failed(reason, where(bad, step, stepMessage));
            }
        } else if (alive) {
            result = null;
        } else {
            result = "Stopped when the app closed";
        }
        if (result == null) return "Building now, started " + when(began > 0 ? began : ended, now, zone);
        // The end line's time, else the last timestamp seen.
        long end = when > 0 ? when : ended;
        return result + " " + when(end, now, zone)
                + (began > 0 && end >= began ? " after " + took(end - began) : "");
    }

    /** One row for a build that has no log yet, from its job state. */
    public static String jobLine(String state, String step, long updatedMs, long filesMs,
            long now, TimeZone zone) {
        String msg = stepWords(step);
        // filesMs wins over updatedMs, but a running job still reports updatedMs as its start when
        // that is known.
        long t = filesMs > 0 ? filesMs : updatedMs;
        if (state == null) state = "";
        // With no usable time, only the end states get words.
        if (t <= 0) {
            if (state.equals("done")) return "Finished";
            if (state.equals("failed")) return "Failed";
            return "Not started yet";
        }
        switch (state) {
            case "running": return "Building now, started " + when(updatedMs > 0 ? updatedMs : t, now, zone);
            case "paused": return (msg == null ? "Paused" : "Paused while " + msg) + " " + when(t, now, zone);
            case "done": return "Finished " + when(t, now, zone);
            case "failed": return (msg == null ? "Failed" : "Failed while " + msg) + " " + when(t, now, zone);
            default: return "Not started yet";
        }
    }

    /** Pick, or admit there is nothing to pick. */
    public static int choose(boolean run, boolean build) {
        if (run && build) return ASK;
        if (run) return RUN;
        if (build) return BUILD;
        return NONE;
    }
}
