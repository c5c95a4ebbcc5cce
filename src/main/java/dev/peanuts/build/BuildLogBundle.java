package dev.peanuts.build;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collecting the job folders of a build, redacting environment listings and writing the
 * build log bundle as a zip.
 */
public final class BuildLogBundle {

    /** Default limits: per file, the kept head of a cut file, and the whole bundle. */
    public static final long PER_FILE = 1L << 20, HEAD = 256L << 10, TOTAL = 24L << 20;
    /** How many exports {@link #clean} keeps, and for how long. */
    public static final int KEEP = 5;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    public static final long MAX_AGE = 24L * 60 * 60 * 1000;

    /** What {@link #zipName} makes, so the listing and the cleanup recognize only their own files. */
    private static final Pattern NAME = Pattern.compile(
            "build-log-[0-9A-F]{16}-[0-9]{8}-[0-9]{6}(?:-[0-9a-f]{32})?\\.zip");
    /** Environment keys whose value is hidden. */
    private static final Pattern SECRET = Pattern.compile(".*(KEY|TOKEN|SECRET|PASS|AUTH|COOKIE|CREDENTIAL).*");

    private BuildLogBundle() {}

    /** The bundle name: title, time stamp and a random UUID so that two exports never collide. */
    public static String zipName(String title, long now) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(now));
        // validName accepts this only when BuildLog.title gives 16 characters of 0-9 and A-F; the
        // UUID without dashes gives the 32 lower-case hex characters of the last group.
        return "build-log-" + BuildLog.title(title) + "-" + stamp + "-"
                + UUID.randomUUID().toString().replace("-", "") + ".zip";
    }

    /** Whether a name comes from {@link #zipName} and so may be taken for this tool's own file. */
    public static boolean validName(String name) {
        // A null name is never valid.
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Deletes old bundles: the newest {@code keep} that are younger than {@code maxAge} stay,
     * and leftover part files go once they are an hour old.
     */
    public static void clean(File dir, long now, long maxAge, int keep) {
        File[] all = dir == null ? null : dir.listFiles((d, n) -> validName(n)
                || n.endsWith(".zip.part") && validName(n.substring(0, n.length() - 5)));
        // A null directory, or one that cannot be listed, leaves nothing to clean.
        if (all == null) return;
        // Newest first, so the ones that stay are the most recent.
        Arrays.sort(all, Comparator.comparingLong(File::lastModified).reversed());
        int kept = 0;
        for (File file : all) {
            boolean part = file.getName().endsWith(".part");
            // Part files never count towards keep; bundles beyond the newest keep, or at least
            // maxAge old, are deleted. A keep of 0 deletes every bundle.
            if (part || kept >= keep || now - file.lastModified() >= maxAge) {
                // A part file younger than an hour may still be written.
                if (!part || now - file.lastModified() >= 60 * 60 * 1000) file.delete();
            } else kept++;
        }
    }

    /** Hides the value of a secret-looking key on one environment line; the key stays. */
    public static String redactEnv(String line) {
        int equals = line.indexOf('=');
        // Comment lines, lines without '=' and lines whose first character is '=' are returned
        // unchanged.
        if (!line.trim().startsWith("#") && equals > 0) {
            String key = line.substring(0, equals).trim();
            // The key is upper-cased before matching, so "api_key = x" becomes "api_key=<hidden>";
            // the key loses its surrounding spaces.
            if (SECRET.matcher(key.toUpperCase(Locale.ROOT)).matches()) return key + "=<hidden>";
        }
        return line;
    }

    /** The same rule over a whole environment listing. */
    public static String redactEnvText(String text) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) out.append(redactEnv(line)).append('\n');
        // split with -1 keeps empty trailing parts, so a final line end survives: "A=1\n" gives
        // "A=1" and "", and back "A=1\n". An empty text stays empty.
        return out.substring(0, Math.max(0, out.length() - 1));
    }

    /**
     * The job folders that belong to this title: the parents of the given mods folders, the
     * <tt>ondevice</tt> folders of the given work trees and of their <tt>&lt;TITLE&gt;...-work</tt>
     * siblings. Plain jobs come first, mod jobs after them.
     */
    public static List<Job> jobs(String title, Collection<File> trees, Collection<File> modsDirs) {
        String prefix = BuildLog.title(title);
        List<Job> chosen = new ArrayList<>();
        // A title that BuildLog.title turns into null yields no jobs.
        if (prefix == null) return chosen;
        Set<File> candidates = new LinkedHashSet<>();
        if (modsDirs != null) for (File dir : modsDirs) {
            if (dir != null && dir.getParentFile() != null) candidates.add(dir.getParentFile());
        }
        if (trees != null) for (File work : trees) {
            if (work == null) continue;
            candidates.add(new File(work, "ondevice"));
            // Other work directories of the same title next to this one.
            File[] siblings = work.getAbsoluteFile().getParentFile() == null ? null
                    : work.getAbsoluteFile().getParentFile().listFiles(d ->
                        d.isDirectory()
                        && d.getName().toUpperCase(Locale.ROOT).startsWith(prefix)
                        && d.getName().endsWith("-work"));
            if (siblings == null) continue;
            // listFiles gives no order, so the siblings are sorted to keep the job order stable.
            Arrays.sort(siblings);
            for (File other : siblings) candidates.add(new File(other, "ondevice"));
        }
        Set<String> seen = new LinkedHashSet<>();
        List<Job> plain = new ArrayList<>(), mods = new ArrayList<>();
        for (File ondevice : candidates) {
            // Canonical paths catch one folder reached through both a mods folder and a work tree,
            // so it is listed once.
            if (!seen.add(canonical(ondevice))) continue;
            File descriptor = new File(ondevice, "job.json");
            // A folder counts as a job when it has a job.json or a logs folder.
            boolean isJob = descriptor.isFile(), hasLogs = new File(ondevice, "logs").isDirectory();
            if (!isJob && !hasLogs) continue;
            File parent = ondevice.getAbsoluteFile().getParentFile();
            // The label is the name of the folder that holds the job folder, not the job folder's
            // own name.
            String label = parent == null ? ondevice.getName() : parent.getName();
            boolean withMods = label.contains("-mod-");
            if (isJob) {
                // job.json is read only up to the per-file limit, 1 MB.
                String raw = head(descriptor, (int) PER_FILE);
                String labeled = raw == null ? null : field(raw, "title_id");
                // A descriptor with another title is skipped; one with no title_id or an empty one
                // stays.
                if (labeled != null && !labeled.isEmpty() && !prefix.equalsIgnoreCase(labeled)) continue;
                String args = raw == null ? null : field(raw, "mod_args");
                // A non-empty mod_args makes it a mod job even without "-mod-" in the label.
                if (args != null && !args.isEmpty()) withMods = true;
            } else if (!label.toUpperCase(Locale.ROOT).startsWith(prefix)) continue;
            (withMods ? mods : plain).add(new Job(ondevice, withMods, label));
        }
        // Plain jobs come before mod jobs; within each, the order of the candidates holds.
        chosen.addAll(plain); chosen.addAll(mods);
        // Repeated labels get a running number from the second one on.
        Map<String, Integer> left = new LinkedHashMap<>();
        List<Job> kept = new ArrayList<>();
        for (Job job : chosen) {
            // Plain and mod jobs count separately: two plain "A-work" become "A-work" and
            // "A-work-2", while a mod job labeled "A-work" keeps its name.
            int number = left.merge((job.mods ? "m/" : "j/") + job.label, 1, Integer::sum);
            kept.add(number == 1 ? job : new Job(job.dir, job.mods, job.label + "-" + number));
        }
        return kept;
    }

    private static String canonical(File dir) {
        try { return dir.getCanonicalPath(); } catch (IOException e) { return dir.getAbsolutePath(); }
    }

    /** One string field of the job descriptor, without a JSON library nobody here needs. */
    static String field(String json, String name) {
        // The first match anywhere wins, also one inside a nested object.
        Matcher found = Pattern.compile(
                "\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!found.find()) return null;
        String raw = found.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char next = raw.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else out.append(c);
        }
        return out.toString();
    }

    /** One integer field; -1 when it is missing. */
    static long number(String json, String name) {
        Matcher found = Pattern.compile(
                "\"" + Pattern.quote(name) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        // A missing field and a stored -1 look the same; digits beyond the long range throw
        // NumberFormatException.
        return found.find() ? Long.parseLong(found.group(1)) : -1;
    }

    /**
     * Summarises the top-level JSON objects in a log: kind, title id, version and, for a DLC, its
     * name. {@code null} when there are none.
     */
    public static String holds(String log) {
        if (log == null) return null;
        List<String> shown = new ArrayList<>();
        int start = -1, depth = 0;
        boolean text = false;
        for (int i = 0; i < log.length(); i++) {
            char c = log.charAt(i);
            if (text) {
                // A backslash inside a string skips the next character, so an escaped quote does
                // not end it.
                if (c == '\\') i++;
                else if (c == '"') text = false;
                continue;
            }
            // Quotes outside braces also open a string, so braces inside such text are not
            // counted.
            if (c == '"') { text = true; continue; }
            if (c == '{' && depth++ == 0) start = i;
            // A stray '}' at depth 0 is ignored, and an object not closed by the end of the log is
            // dropped.
            if (c == '}' && depth > 0 && --depth == 0 && start >= 0) shown.add(log.substring(start, i + 1));
        }
        List<String> lines = new ArrayList<>();
        for (String block : shown) {
            long kind = number(block, "kind"), version = number(block, "version");
            String id = field(block, "title_id"), label = field(block, "name");
            // {"kind":2,"title_id":"abc","version":3,"name":"Pack"} gives dlc ABC v3 "Pack"; a
            // missing kind reads as "kind -1".
            lines.add((kind == 0 ? "base" : kind == 1 ? "update" : kind == 2 ? "dlc" : "kind " + kind)
                    + (id == null ? "" : " " + id.toUpperCase(Locale.ROOT))
                    + (version < 0 ? "" : " v" + version)
                    + (kind == 2 && label != null && !label.isEmpty() ? " \"" + label + "\"" : ""));
        }
        return lines.isEmpty() ? null : String.join("; ", lines);
    }

    /** The first bytes of a text, read as UTF-8. {@code null} when it could not be read. */
    public static String head(File file, int bytes) {
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            // Only the length seen at opening is read; a file that shrinks meanwhile throws
            // EOFException and gives null. A cut may split a UTF-8 character, which decodes as a
            // replacement character.
            byte[] buffer = new byte[(int) Math.min(bytes, reader.length())];
            reader.readFully(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Only .log, .txt and .json files go into a bundle, and none whose name mentions keys,
     * packages, unpacked content or saves.
     */
    public static boolean allowed(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // These are substring tests, so "keyboard.log" and "autosave.txt" are refused too.
        return !lower.contains("key") && !lower.contains(".nup") && !lower.contains(".nsp")
                && !lower.contains(".xci") && !lower.contains(".nsz") && !lower.contains(".xcz")
                && !lower.contains(".ncz") && !lower.contains(".unpack") && !lower.contains("save")
                && (lower.endsWith(".log") || lower.endsWith(".txt") || lower.endsWith(".json"));
    }

    /** A byte count in readable units. */
    public static String size(long bytes) {
        // 10 GB and up round to whole GB, 1.5 MB gives "1.5 MB", and 1536 bytes give "1 KB"
        // because KB are rounded down.
        if (bytes >= 10L << 30) return String.format(Locale.ROOT, "%d GB", Math.round(bytes / (double) (1L << 30)));
        if (bytes >= 1L << 30) return String.format(Locale.ROOT, "%.1f GB", bytes / (double) (1L << 30));
        if (bytes >= 1L << 20) return String.format(Locale.ROOT, "%.1f MB", bytes / (double) (1L << 20));
        if (bytes >= 1L << 10) return String.format(Locale.ROOT, "%d KB", bytes >> 10);
        return bytes + " bytes";
    }

    /** The name of a process exit reason code. */
    public static String reason(int reason) {
        switch (reason) {
            case 1: return "exit_self";
            case 2: return "signaled";
            case 3: return "low_memory";
            case 4: return "crash";
            case 5: return "crash_native";
            case 6: return "anr";
            case 7: return "initialization_failure";
            case 8: return "permission_change";
            case 9: return "excessive_resource_usage";
            case 10: return "user_requested";
            case 11: return "user_stopped";
            case 12: return "dependency_died";
            case 13: return "other";
            case 14: return "freezer";
            case 15: return "package_state_change";
            case 16: return "package_updated";
            default: return "unknown";
        }
    }

    /** A short explanation of an exit reason; empty where none is given. */
    public static String meaning(int reason, int status) {
        switch (reason) {
            case 1: return "The process ended itself.";
            // status is read as a signal number only for reason 2.
            case 2: return status == 9 ? "Ended by signal 9 (SIGKILL): on many phones this is Android's low-memory killer." : "Ended by signal " + status + ".";
            case 3: return "Android ended it to free memory.";
            case 4: return "A Java crash.";
            case 5: return "A native crash.";
            case 6: return "Not responding (ANR).";
            case 9: return "Android ended it for using too many resources.";
            case 10: return "Stopped from the system (Force stop, a reinstall or adb).";
            case 11: return "Stopped by the user from the system.";
            case 14: return "Ended while frozen in the background.";
            case 16: return "The app was updated.";
            default: return "";
        }
    }

    /** The importance of the process as the system saw it. */
    public static String importance(int value) {
        switch (value) {
            case 100: return "foreground";
            case 125: return "foreground_service";
            case 150: return "top_sleeping";
            case 200: return "visible";
            case 230: return "perceptible";
            case 300: return "service";
            // 150 and 325 print the same name, so the text cannot tell them apart; values not
            // listed print as the number.
            case 325: return "top_sleeping";
            case 350: return "cant_save_state";
            case 400: return "cached";
            case 1000: return "gone";
            default: return String.valueOf(value);
        }
    }

    /**
     * The Error block of the export for a failed job, with a note when the build log ended the
     * same way more than once.
     */
    public static void errorBlock(Text text, String job, String buildLog) {
        // Only a job whose state is "failed" gets an Error block.
        if (job == null || !"failed".equals(field(job, "state"))) return;
        String detail = field(job, "error_detail");
        int repeats = BuildLog.sameEnds(buildLog, BuildLog.lastEnd(buildLog));
        text.head("Error").kv("code", field(job, "error_id")).kv("step", field(job, "step"))
            .kv("card", field(job, "error"))
            .kv("tech", detail == null ? null : detail.split("\n", 2)[0]);
        if (repeats > 1) text.kv("same end", repeats + " runs of the build log ended this way"
                + " (Retry did not change it)");
    }

    public static String time(long epochMillis) {
        // Times of zero or less print "-"; the offset shows the JVM's default time zone.
        return epochMillis <= 0 ? "-"
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date(epochMillis));
    }

    /** One job folder on the device. */
    public static final class Job {
        public final File dir, file;
        public final boolean mods;
        /** The folder name as it is shown, with a number when it repeats. */
        public final String label;
        Job(File dir, boolean mods, String label) {
            this.dir = dir; this.file = new File(dir, "job.json");
            this.mods = mods; this.label = label;
        }
        public File logs() { return new File(dir, "logs"); }
        @Override public String toString() { return (mods ? "mods " : "") + dir; }
    }

    /** A plain text report made of headings, key-value lines and free lines. */
    public static final class Text {
        private final StringBuilder sb = new StringBuilder();
        /**
         * Every heading but the first is preceded by a blank line.
         */
        public Text head(String name) { if (sb.length() > 0) sb.append('\n');
            sb.append("== ").append(name).append('\n'); return this; }
        public Text kv(String key, Object value) { sb.append(key).append(": ")
            .append(value == null ? "-" : String.valueOf(value).replace("\n", "\n    ")).append('\n'); return this; }
        public Text line(String text) { sb.append(text).append('\n'); return this; }
        @Override public String toString() { return sb.toString(); }
    }

    /**
     * The streaming zip writer. Files above the per-file limit are cut to their head and tail,
     * and files that no longer fit the total are left out and listed.
     */
    public static final class Zip implements Closeable {
        /** Files that were cut, with what of them was kept. */
        public final java.util.List<String> cut = new java.util.ArrayList<>(),
                /** Files left out, with the reason. */
                left = new java.util.ArrayList<>(),
                /** Files the tool could not read. Their reason is exported, the content is not. */
                unreadable = new java.util.ArrayList<>();
        public int files;
        public long raw;

        /** The names already in the zip. */
        private final Set<String> paths = new LinkedHashSet<>();
        private final File out, part;
        private final ZipOutputStream zip;
        private final long perFile, head, total;
        private boolean done;

        /** With the default limits. */
        public Zip(File out) throws IOException {
            this(out, PER_FILE, HEAD, TOTAL);
        }

        /**
         * Writes into {@code out} with a <tt>.part</tt> suffix until {@link #finish}. When the
         * constructor fails, no part file remains in the directory.
         */
        public Zip(File out, long perFile, long head, long total) throws IOException {
            this.out = out;
            this.part = new File(out.getPath() + ".part");
            // The head is clamped to the per-file limit so that the tail length perFile - head
            // cannot go negative.
            this.perFile = perFile; this.head = Math.min(head, perFile); this.total = total;
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("cannot make " + parent);
            // Creating the part file fails when another export is already writing it.
            if (!part.createNewFile()) throw new IOException("another export is writing " + out.getName());
            try {
                zip = new ZipOutputStream(new FileOutputStream(part));
            } catch (IOException | RuntimeException e) {
                // Leave no empty part file behind.
                part.delete(); throw e;
            }
            zip.setLevel(Deflater.BEST_COMPRESSION);
        }

        private ZipEntry entry(String path, long dated) throws IOException {
            // Zip allows two entries with one name; tools that pick out by name then only see one.
            if (!paths.add(path)) throw new IOException("twice in the zip: " + path);
            ZipEntry entry = new ZipEntry(path);
            // A time of zero or less leaves the entry its default time.
            if (dated > 0) entry.setTime(dated);
            return entry;
        }

        public void text(String path, String body) throws IOException {
            // Unlike file, a refused path throws here instead of being listed in left.
            if (!allowed(path)) throw new IOException("not a bundle file: " + path);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            zip.putNextEntry(entry(path, System.currentTimeMillis()));
            // Text entries count toward raw but are never refused for the total, so later file
            // calls may find rest below zero and leave every file out.
            zip.write(bytes); zip.closeEntry(); files++; raw += bytes.length;
        }

        /**
         * A file up to the per-file limit goes in whole; a bigger one keeps its head and its tail,
         * both cut at line ends, with a marker between them. A file that does not fit the total
         * any more is listed in {@link #left}, an unreadable one in {@link #unreadable}.
         */
        public boolean file(String path, File file) {
            if (file == null || !file.isFile()) return false;
            // Both the file's own name and its name in the zip must pass.
            if (!allowed(file.getName()) || !allowed(path)) {
                left.add(path + ": not a log file"); return false;
            }
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                long size = reader.length(),
                    keep = Math.min(size, perFile), rest = total - raw;
                // The check uses the kept size without the marker, so a cut file adds up to the
                // marker's length beyond what it reserved.
                if (keep > rest) {
                    left.add(path + " (" + size(size) + "): the bundle was full"); return false;
                }
                byte[] bytes;
                if (size <= perFile) {
                    bytes = new byte[(int) size]; reader.readFully(bytes);
                } else {
                    byte[] first = new byte[(int) head];
                    reader.readFully(first);
                    // The head is cut back to its last line end; with no line end at all the whole
                    // head stays and its last line is split.
                    int headLen = lastNewline(first);
                    // With the defaults a 5 MB file keeps at most 256 KB from its start and reads
                    // its last 768 KB, so head and tail together never pass 1 MB before the marker
                    // is added.
                    long tailRead = perFile - head;
                    byte[] last = new byte[(int) tailRead];
                    reader.seek(size - tailRead);
                    reader.readFully(last);
                    // A line end only in the last byte does not count, so a tail read of at least
                    // one byte keeps at least one byte; with no line end the whole tail read is
                    // kept.
                    int tailStart = firstNewline(last);
                    int tailLen = last.length - tailStart;
                    String marker = "\n[Share build log: " + size(size - headLen - tailLen)
                            + " cut here. The file has " + size(size) + "; its first "
                            + size(headLen) + " and its last " + size(tailLen) + " are kept]\n\n";
                    byte[] mark = marker.getBytes(StandardCharsets.UTF_8);
                    byte[] joined = new byte[headLen + mark.length + tailLen];
                    System.arraycopy(first, 0, joined, 0, headLen);
                    System.arraycopy(mark, 0, joined, headLen, mark.length);
                    System.arraycopy(last, tailStart, joined, headLen + mark.length, tailLen);
                    bytes = joined;
                    cut.add(path + ": " + size(size) + ", its first " + size(headLen)
                            + " and last " + size(tailLen) + " kept");
                }
                zip.putNextEntry(entry(path, file.lastModified()));
                // raw counts uncompressed bytes, not the zip's size.
                zip.write(bytes); zip.closeEntry(); files++; raw += bytes.length;
                return true;
            } catch (EOFException e) {
                // A file that gets smaller while being read is not an export either way.
                unreadable.add(path + ": it got shorter while it was read");
                return false;
            } catch (IOException | RuntimeException e) {
                // EOFException is an IOException, so its catch must stay above this one to keep
                // its own message.
                unreadable.add(path + ": " + (e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage()));
                return false;
            }
        }

        /** The length up to and including the last line end, or the whole length without one. */
        private static int lastNewline(byte[] bytes) {
            for (int i = bytes.length - 1; i >= 0; i--)
                if (bytes[i] == '\n') return i + 1;
            return bytes.length;
        }

        /** The index after the first line end, or 0 when there is none before the last byte. */
        private static int firstNewline(byte[] bytes) {
            for (int i = 0; i < bytes.length - 1; i++)
                if (bytes[i] == '\n') return i + 1;
            return 0;
        }

        /** Closes the zip and gives it its final name; never overwrites an existing bundle. */
        public File finish() throws IOException {
            // The zip is closed first so its central directory is written before the file takes
            // its final name.
            zip.close();
            if (out.exists()) throw new IOException("a bundle already exists: " + out);
            if (!part.renameTo(out)) throw new IOException("cannot name " + out);
            // done is set only after the rename, so close() after a failed finish still deletes
            // the part file.
            done = true;
            return out;
        }

        /** Closes and deletes everything still unfinished. */
        @Override public void close() {
            if (done) return;
            // Errors on close are dropped because the part file is deleted next either way.
            try { zip.close(); } catch (IOException ignored) { }
            part.delete();
        }
    }
}
