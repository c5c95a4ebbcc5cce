package dev.peanuts.build;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The build log, on the screen and in a zip.
 *
 * <p>Collects a game's build logs, its jobs and their logs, the app's own logcat lines, Android's
 * record of the app's process exits and a summary of the phone and the build into one zip that
 * can be attached to an issue.
 */
public final class BuildLogShare {

    private static final String TAG = "peanuts.build";
    private static final String PREFS = "peanuts_buildlog";

    /** logcat lines kept in the zip. */
    static final int LOGCAT_LINES = 3000;
    /** process exits per process written down. */
    static final int EXITS_PER_PROCESS = 5;

    private BuildLogShare() {}

    /**
     * Where the build's logs are kept: the app's external files dir, or its private files dir
     * when there is none.
     */
    public static File dir(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir(); // no shared storage mounted
        return new File(base, "build-logs");
    }

    /** Where a log bundle is zipped: the app's cache. */
    public static File outDir(Context ctx) {
        return new File(ctx.getCacheDir(), "build-log");
    }

    // --- writing lines --------------------------------------------------------------------------

    /** Write one line of a title's build log. */
    public static void line(Context ctx, String titleId, String text) {
        BuildLog.append(dir(ctx), titleId, text);
    }

    /**
     * Note the work folder of a title's build, so a bundle of the game includes it. The last
     * eight folders of a title are kept, newest first.
     */
    public static void remember(Context ctx, String titleId, File workDir) {
        String id = BuildLog.title(titleId);
        if (id == null || workDir == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An empty preference splits to [""], which is dropped. The path is removed before being
        // put first, so it appears only once. For example, with eight paths already stored, noting
        // a new one drops the oldest.
        List<String> dirs = new ArrayList<>(Arrays.asList(p.getString(id, "").split("\n")));
        dirs.remove("");
        dirs.remove(workDir.getPath());
        dirs.add(0, workDir.getPath());
        while (dirs.size() > 8) dirs.remove(dirs.size() - 1);
        p.edit().putString(id, String.join("\n", dirs)).apply();
    }

    private static List<File> remembered(Context ctx, String titleId) {
        List<File> out = new ArrayList<>();
        String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(titleId, "");
        // Empty pieces from an empty or unset preference are skipped, so no File("") is returned.
        for (String path : s.split("\n"))
            if (!path.isEmpty()) out.add(new File(path));
        return out;
    }

    // --- making a bundle ------------------------------------------------------------------------

    /** What make reports; zip is null when there was nothing to include at all. */
    public static final class Made {
        public File zip;
        public boolean anything; // something worth attaching existed at all
        public boolean cut;      // something was cut or left out (the summary notes which)
        public int files;        // files in the zip
        public int jobs;         // plain jobs found
        public int modJobs;      // jobs with mods found
        public long raw;         // bytes before compression
        public long bytes;       // size of zip
        public String name = ""; // the game's name
    }

    /**
     * Make one game's build log bundle in out: its build logs, its jobs with their env.txt and
     * logs, logcat, the process exits and a summary. Old bundles in out are cleaned first.
     * Throws when there is no title ID or the zip cannot be written.
     */
    public static Made make(Context ctx, String titleId, String gameName, File out)
            throws IOException {
        String id = BuildLog.title(titleId);
        if (id == null) throw new IOException("No title ID.");
        long now = System.currentTimeMillis();
        // bundles older than a day go, at most four are kept
        BuildLogBundle.clean(out, now, 86400000L, 4);
        Made made = new Made();
        File logDir = dir(ctx);
        File buildLog = BuildLog.file(logDir, id);
        File prevLog = BuildLog.older(logDir, id);
        List<String> where = new ArrayList<>();
        // where is filled with each place looked in and is printed under Jobs in the summary.
        List<BuildLogBundle.Job> jobs = BuildLogBundle.jobs(id, workDirs(ctx, id, where), jobFiles(ctx));
        for (BuildLogBundle.Job j : jobs) {
            if (j.mods) made.modJobs++;
            else made.jobs++;
        }
        // Logcat and process exits alone never make a zip. It takes a build log, an older log or a
        // job.
        made.anything = buildLog.isFile() || prevLog.isFile() || !jobs.isEmpty();
        made.name = gameName != null && !gameName.isEmpty() ? gameName : nameOf(jobs, buildLog, id);
        // An early return leaves zip null and the counts 0.
        if (!made.anything) return made;
        File zipFile = new File(out, BuildLogBundle.zipName(id, now));
        try (BuildLogBundle.Zip zip = new BuildLogBundle.Zip(zipFile)) {
            zip.file("build/" + prevLog.getName(), prevLog);
            zip.file("build/" + buildLog.getName(), buildLog);
            for (BuildLogBundle.Job j : jobs) {
                String prefix = (j.mods ? "mods/" : "job/") + j.label + "/";
                zip.file(prefix + "job.json", j.file);
                File env = new File(j.dir, "env.txt");
                if (env.isFile()) {
                    // 64 << 10 is 65536 bytes. Only the head of env.txt is taken, and it is
                    // redacted before it goes into the zip.
                    String text = BuildLogBundle.head(env, 64 << 10);
                    if (text != null) zip.text(prefix + "env.txt", BuildLogBundle.redactEnvText(text));
                }
                // listFiles returns null when the logs folder does not exist or cannot be listed.
                File[] logs = j.logs().listFiles((d, n) -> n.endsWith(".log"));
                if (logs != null) {
                    // newest first
                    Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
                    for (File l : logs) zip.file(prefix + "logs/" + l.getName(), l);
                }
            }
            // The summary goes in last because it reports zip.files, cut, left and unreadable.
            // Anything added to the zip after it would be missing from its counts.
            zip.text("logcat.txt", logcat());
            List<String> exitLines = new ArrayList<>();
            Map<String, String> exitFiles = new LinkedHashMap<>();
            exits(ctx, exitLines, exitFiles);
            for (Map.Entry<String, String> e : exitFiles.entrySet())
                zip.text("exits/" + e.getKey(), e.getValue());
            zip.text("summary.txt",
                    summary(ctx, id, made.name, buildLog, prevLog, jobs, where, exitLines, zip));
            // The zip has to be finished before its length is read, so bytes is the size on disk.
            made.zip = zip.finish();
            made.files = zip.files;
            made.raw = zip.raw;
            made.bytes = made.zip.length();
            made.cut = !zip.cut.isEmpty() || !zip.left.isEmpty();
        }
        Log.i(TAG, "build log of " + id + ": " + made.zip + " (" + made.files + " files, "
                + made.bytes + " bytes)");
        return made;
    }

    /** The work folders where a game's jobs may be; each place looked in is noted in plan. */
    private static List<File> workDirs(Context ctx, String id, List<String> plan) {
        // The LinkedHashSet keeps the first-seen order (noted folders first) and drops repeats of
        // the same path.
        Set<File> dirs = new LinkedHashSet<>();
        // the folders this app's own builds noted
        List<File> noted = remembered(ctx, id);
        dirs.addAll(noted);
        if (!noted.isEmpty())
            plan.add("the work folders this app's builds noted: " + noted.size());
        // the launcher's list of games
        try {
            for (String[] g : Upstream.listedGames(ctx, id)) {
                dirs.add(Upstream.workOf(new File(g[1]), id));
                plan.add("the launcher's list: " + g[1]);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            plan.add("the launcher's list could not be read: " + e);
        }
        for (File outer : PeanutsPrefs.buildGameDirs(ctx, id)) {
            // For a title ID T the work folder is named "T-work".
            dirs.add(new File(outer, id + "-work"));
            plan.add("a build folder: " + outer);
        }
        // each game folder and the folders directly below it
        for (String shown : PeanutsPrefs.gameDirs(ctx)) {
            File inner = new File(shown);
            // The game folder's own T-work is added even when absent. The ones in its subfolders
            // are added only when they exist.
            dirs.add(new File(inner, id + "-work"));
            // This is null when the game folder is missing or cannot be listed, and then only the
            // folder's own T-work is tried.
            File[] grain = inner.listFiles(File::isDirectory);
            if (grain != null) for (File f : grain) {
                File w = new File(f, id + "-work");
                if (w.isDirectory()) dirs.add(w);
            }
            plan.add("a game folder and its folders: " + shown);
        }
        return new ArrayList<>(dirs);
    }

    /** The job file the on-device build noted last, if any. */
    private static List<File> jobFiles(Context ctx) {
        List<File> job = new ArrayList<>();
        // At most one job file is returned: the last one the on-device build stored.
        String per = Upstream.prefs(ctx, "ondevice").getString("job", null);
        if (per != null) job.add(new File(per));
        return job;
    }

    private static String nameOf(List<BuildLogBundle.Job> jobs, File log, String id) {
        for (BuildLogBundle.Job j : jobs) {
            // 1 << 20 is 1 MiB of job.json. The first job with a non-empty name wins.
            String state = BuildLogBundle.head(j.file, 1 << 20);
            String n = state == null ? null : BuildLogBundle.field(state, "name");
            if (n != null && !n.isEmpty()) return n;
        }
        // else the name in the log's newest begin line, else the title ID
        Matcher m = null;
        // Only the last 1 << 18 bytes (256 KiB) of the log are searched.
        String last = BuildLog.lastStart(BuildLog.tail(log, 1 << 18));
        if (last != null)
            m = Pattern.compile("build of (.*) \\(" + id + "\\)").matcher(last);
        // The greedy group runs up to the last " (id)" on the line. Without a match the title ID
        // itself is the name.
        return m != null && m.find() ? m.group(1) : id;
    }

    // --- inputs: logcat, exits ------------------------------------------------------------------

    /** The app's own logcat lines of TAGS, the newest LOGCAT_LINES of them kept. */
    static String logcat() {
        Process p = null;
        try {
            // threadtime so each line names its process and thread
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime")
                    .redirectErrorStream(true).start();
            Deque<String> ring = new ArrayDeque<>();
            long total = 0;
            // logcat is stopped after ten seconds in case it does not end on its own
            Process running = p;
            // With -d, logcat dumps the buffer and exits, so waitFor normally returns true and
            // this thread destroys nothing. After ten seconds, or if the thread is interrupted,
            // the process is destroyed.
            new Thread(() -> {
                try {
                    if (!running.waitFor(10, TimeUnit.SECONDS)) running.destroy();
                } catch (InterruptedException e) {
                    running.destroy();
                }
            }, "peanuts-logcat-limit").start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String a;
                while ((a = r.readLine()) != null) {
                    total++;
                    Matcher m = LOGCAT.matcher(a);
                    // lines of the kept tags, and the header of the crash buffer
                    boolean keep = m.matches() ? TAGS.contains(m.group(1).trim())
                            : a.startsWith("--------- beginning of crash");
                    if (keep) {
                        ring.addLast(a);
                        // This keeps a ring of the newest LOGCAT_LINES matching lines, while total
                        // counts every line read. For example, 9000 lines read with 4000 of them
                        // matching keeps the last 3000 matches.
                        if (ring.size() > LOGCAT_LINES) ring.removeFirst();
                    }
                }
            }
            StringBuilder out = new StringBuilder("# The app's own logcat lines (Android shows an app"
                    + " only its own) of the tags " + String.join(", ", TAGS) + ": the newest "
                    + ring.size() + " of " + total + " lines read. Android's buffer is shared by every"
                    + " app and on a busy phone reaches back only minutes; the build's own log"
                    + " (build/) is the full record.\n");
            for (String a : ring) out.append(a).append('\n');
            return out.toString();
        } catch (IOException | RuntimeException e) {
            return "# logcat could not be read: " + e + "\n";
        } finally {
            if (p != null) p.destroy();
        }
    }
    // a threadtime line: date, time, pid, tid, level, then the tag before the colon
    private static final Pattern LOGCAT =
            Pattern.compile("^\\S+ \\S+\\s+\\d+\\s+\\d+ [VDIWEF] ([^:]*?)\\s*: .*");

    // the tags whose lines go into the zip
    private static final Set<String> TAGS = new LinkedHashSet<>(Arrays.asList(
            "peanuts.build",
            "nxpack",
            "peanuts", "peanuts-ctl",
            "AndroidRuntime",
            "DEBUG",
            "libc", "System.err"));

    /**
     * Android's own record of this app's process exits: per process, the newest
     * EXITS_PER_PROCESS of them as summary lines, and the trace of the newest ANR as a file.
     */
    static void exits(Context ctx, List<String> inSummary, Map<String, String> asFiles) {
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        List<ApplicationExitInfo> ended;
        if (am == null) {
            // No ActivityManager is treated like an empty history, so the summary still gets a
            // line.
            ended = null;
        } else {
            try {
                // pid 0 and max 0: every process of this app, every record Android kept
                ended = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0);
            } catch (RuntimeException e) {
                inSummary.add("Android did not say: " + e);
                return;
            }
        }
        if (ended == null || ended.isEmpty()) {
            inSummary.add("Android has no record of an ended process of this app.");
            return;
        }
        Map<String, List<ApplicationExitInfo>> byProcess = new LinkedHashMap<>();
        for (ApplicationExitInfo e : ended)
            byProcess.computeIfAbsent(e.getProcessName() == null ? "?" : e.getProcessName(),
                    k -> new ArrayList<>()).add(e);
        for (Map.Entry<String, List<ApplicationExitInfo>> en : byProcess.entrySet()) {
            List<ApplicationExitInfo> list = new ArrayList<>(en.getValue());
            // The records are sorted newest first here rather than relying on the order Android
            // returns them in.
            list.sort(Comparator.comparingLong(ApplicationExitInfo::getTimestamp).reversed());
            // the process's name without the package (main, :game, :pack) and its full name
            String full = en.getKey(), short_ = full.startsWith(ctx.getPackageName())
                    ? full.substring(ctx.getPackageName().length()) : full;
            inSummary.add((short_.isEmpty() ? "main" : short_) + " (" + full + "), "
                    + list.size() + " kept by Android:");
            boolean traced = false;
            for (int i = 0, n = Math.min(EXITS_PER_PROCESS, list.size()); i < n; i++) {
                ApplicationExitInfo e = list.get(i);
                String why = BuildLogBundle.meaning(e.getReason(), e.getStatus());
                inSummary.add("  " + BuildLogBundle.time(e.getTimestamp()) + ": "
                        + BuildLogBundle.reason(e.getReason())
                        + (why.isEmpty() ? "" : " (" + why + ")")
                        + " status " + e.getStatus() + ", importance "
                        + BuildLogBundle.importance(e.getImportance())
                        + ", pss " + e.getPss() / 1024 + " MB"
                        + ", rss " + e.getRss() / 1024 + " MB"
                        + ", pid " + e.getPid()
                        + (e.getDescription() == null || e.getDescription().isEmpty() ? ""
                                : ", \"" + e.getDescription().replace('\n', ' ') + "\""));
                // only the newest ANR of a process has its trace read
                if (traced || e.getReason() != ApplicationExitInfo.REASON_ANR) continue;
                // This is set before the trace is read, so a failed read does not make an older
                // ANR of the same process be tried instead.
                traced = true;
                try (InputStream in = e.getTraceInputStream()) {
                    if (in != null) {
                        // the trace's head only
                        byte[] head = new byte[512 << 10];
                        int h = 0;
                        while (h < head.length) {
                            int read = in.read(head, h, head.length - h);
                            // read returns -1 at the end of the stream. The loop stops there or
                            // when the buffer is full.
                            if (read <= 0) break;
                            h += read;
                        }
                        // The colon is dropped from the file name, so ":game" gives
                        // "anr-game.txt".
                        asFiles.put("anr-" + (short_.isEmpty() ? "main" : short_.replace(":", ""))
                                + ".txt", new String(head, 0, h, StandardCharsets.UTF_8));
                    }
                } catch (IOException | RuntimeException ex) {
                    inSummary.add("    its trace could not be read: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The bundle's summary: the failed job's error, the app, the phone, the build in this
     * process, the build log, every job, the worker plan, free space, the process exits and
     * what the zip holds.
     */
    private static String summary(Context ctx, String id, String name, File log, File prevLog,
            List<BuildLogBundle.Job> jobs, List<String> where, List<String> exits,
            BuildLogBundle.Zip zip) {
        long now = System.currentTimeMillis();
        String mem = BuildMemory.readMeminfo();
        long ramMb = BuildMemory.meminfoMb(mem, "MemTotal");
        long availMb = BuildMemory.meminfoMb(mem, "MemAvailable");

        BuildLogBundle.Text s = new BuildLogBundle.Text();
        s.line("Peanuts Native build log of " + name + " (" + id + ")");
        s.kv("made", BuildLogBundle.time(now));
        s.line("Attach this .zip to the issue as it is. It holds logs and this summary only: "
                + "no keys, game files, saves or packs.");
        // the error block of the first failed job comes first
        String tail = BuildLog.tail(log, 1 << 18);
        for (BuildLogBundle.Job j : jobs) {
            String state = BuildLogBundle.head(j.file, 1 << 20);
            if (state != null && "failed".equals(BuildLogBundle.field(state, "state"))) {
                BuildLogBundle.errorBlock(s, state, tail);
                break;
            }
        }

        s.head("App");
        s.kv("package", ctx.getPackageName());
        s.kv("version", "0.1.11 (101100)");
        s.kv("build tag", Upstream.buildTag(ctx));
        s.kv("commit", "663e598b3c93 (release-0.1.11)");
        s.kv("pack engine", "native"
                + ("fake".equals("native") ? " (simulated: a test build, its step logs"
                        + " are made up)" : ""));
        s.kv("shader chains", "f36b2a1bcf19 / 67daf7a35f16, translator d8620367e2650772");
        try {
            s.kv("installed", BuildLogBundle.time(ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime));
        } catch (Exception e) {
            s.kv("installed", "?");
        }

        s.head("Phone");
        s.kv("model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")");
        s.kv("chip", Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
        s.kv("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        s.kv("memory", "total " + ramMb + " MB, available " + availMb + " MB, swap "
                + BuildMemory.meminfoMb(mem, "SwapFree") + " of "
                + BuildMemory.meminfoMb(mem, "SwapTotal") + " MB free");
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // threshold is in bytes, so shifting right by 20 gives MB.
            s.kv("low memory now", mi.lowMemory
                    + " (Android's threshold " + (mi.threshold >> 20) + " MB)");
            boolean pack = false, gameProc = false; // which processes exist now
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs != null) for (ActivityManager.RunningAppProcessInfo pi : procs) {
                // Processes are matched by name suffix, ":pack" or ":game".
                if (pi.processName.endsWith(":pack")) pack = true;
                if (pi.processName.endsWith(":game")) gameProc = true;
            }
            s.kv("processes now", "main" + (pack ? ", :pack (the packer)" : "")
                    + (gameProc ? ", :game" : ""));
        }

        Map<String, Object> snap = BuildPipeline.snapshot();
        s.head("Build in this app process");
        if (snap == null) {
            s.line("None since the app started (a build before it ended with the app's process,"
                    + " or was in an earlier start of the app).");
        } else {
            // Only started and ended are epoch millis turned into times. Every other value is
            // printed as it is.
            for (Map.Entry<String, Object> e : snap.entrySet()) s.kv(e.getKey(),
                    e.getKey().equals("started") || e.getKey().equals("ended")
                            ? BuildLogBundle.time(((Number) e.getValue()).longValue())
                            : e.getValue());
        }

        s.head("Build log");
        String logTxt = BuildLog.tail(log, 1 << 18);
        s.kv("file", log.isFile()
                ? log.getName() + ", " + BuildLogBundle.size(log.length())
                        + (prevLog.isFile() ? "; older runs in " + prevLog.getName() : "")
                : "none (no build of this game since the app had build logs)");
        String newest = BuildLog.lastStart(logTxt);
        String end = BuildLog.lastEnd(logTxt);
        if (newest != null) {
            s.kv("newest run", newest);
            // a run without an end line is open only while this process's build of the game runs
            boolean mine = snap != null && Boolean.TRUE.equals(snap.get("running"))
                    && id.equalsIgnoreCase(String.valueOf(snap.get("title_id")));
            s.kv("its end", end != null ? end
                    : mine ? "none yet: it runs now"
                    : "NONE: the app's process ended during this build"
                            + " (see Process exits below)");
        }

        s.head("Jobs (" + jobs.size() + ")");
        s.kv("looked in", where.isEmpty() ? "-" : String.join("\n", where));
        if (jobs.isEmpty()) {
            s.line("No job folder was found: the build stopped before Prepare,"
                    + " or the job's working files were deleted.");
        }

        int memLevel = 0; // the highest memory level of the jobs, for the worker plan below
        for (BuildLogBundle.Job j : jobs) {
            s.line("");
            s.kv((j.mods ? "job with mods" : "job") + " in zip", (j.mods ? "mods/" : "job/") + j.label);
            s.kv("folder", j.dir);
            String state = BuildLogBundle.head(j.file, 1 << 20);
            if (state == null) {
                s.kv("job.json", j.file.isFile() ? "could not be read"
                        : "missing (only its logs are there)");
                continue;
            }
            try {
                JSONObject o = new JSONObject(state);
                s.kv("game", o.optString("name") + ", version " + o.optLong("version")
                        + (o.optBoolean("try_anyway") ? ", Try anyway" : ""));
                s.kv("state", o.optString("state")
                        + (o.optString("reason").isEmpty() ? "" : " (" + o.optString("reason") + ")")
                        + ", step " + o.optString("step"));
                if (!o.optString("error").isEmpty()) s.kv("error", o.optString("error"));
                if (!o.optString("error_detail").isEmpty())
                    s.kv("error detail", o.optString("error_detail"));
                if (o.has("fix")) s.kv("fix offered", o.optString("fix"));
                if (o.has("cause")) s.kv("cause", o.optString("cause"));
                if (!o.optString("reason_detail").isEmpty())
                    s.kv("pause readings", o.optString("reason_detail"));
                s.kv("memory level", o.optInt("mem_level")
                        + " (each time Android ended the job's process the workers were halved)");
                // The plan below uses the worst level of any job, not the first job's level.
                memLevel = Math.max(memLevel, o.optInt("mem_level"));
                JSONObject steps = o.optJSONObject("steps");
                if (steps != null) for (String key : new String[]{"identify", "rewrite", "split",
                        "shaders", "pack"}) {
                    JSONObject st = steps.optJSONObject(key);
                    if (st != null) s.kv("  " + key, st.optString("state") + ", "
                            + st.optLong("done") + " of " + st.optLong("total")
                            + (st.optInt("starts") > 1 ? ", started " + st.optInt("starts")
                                    + " times" : ""));
                }
                // a job made by another engine or shader chain than this app's
                JSONObject apk = o.optJSONObject("apk");
                // These must equal the engine and chain values printed under "App" above. Any
                // job.json that differs is reported as made by another app version.
                int packerOff = apk != null
                        && (!"native".equals(apk.optString("engine"))
                            || !"67daf7a35f16".equals(apk.optString("dmsh_vk_chain"))
                            || !"f36b2a1bcf19".equals(apk.optString("dmsh_chain"))
                            || !"d8620367e2650772".equals(apk.optString("xlate_source")))
                        ? 1 : 0;
                s.kv("made by", apk == null ? "an older app"
                        : "engine " + apk.optString("engine")
                                + ", version code " + apk.optInt("version_code")
                                + (packerOff != 0 ? " (ANOTHER app version: its shaders"
                                    + " are made again)" : " (this app version)"));
                s.kv("created", BuildLogBundle.time(o.optLong("created")));
                s.kv("updated", BuildLogBundle.time(o.optLong("updated"))
                        + " (" + Math.max(0, (now - o.optLong("updated")) / 60000) + " min ago)");
                if (!o.optString("mod_args").isEmpty())
                    s.kv("mod arguments", o.optString("mod_args").split("\n").length
                            + " (the job's own job.json has them)");
                s.kv("game file", o.optString("dump"));
                s.kv("pack", o.optString("pack"));
            } catch (JSONException e) {
                s.kv("job.json", "damaged: " + e.getMessage());
            }
            if (new File(j.dir, "env.txt").isFile())
                s.kv("env.txt", "in the zip beside job.json (its lines change the packer's"
                        + " settings)");
        }

        // the worker plan as it would be made now
        s.head("Worker plan now");
        for (BuildLogBundle.Job j : jobs) {
            String cfg = BuildLogBundle.head(new File(j.dir, "env.txt"), 64 << 10);
            if (cfg != null) for (String k : cfg.split("\n")) {
                // BUILD_RAM_MB in env.txt stands in for the phone's memory
                if (k.startsWith("BUILD_RAM_MB=")) try {
                    ramMb = Long.parseLong(k.substring(13).trim());
                    s.kv("BUILD_RAM_MB", ramMb + " (env.txt stands in for the phone's memory)");
                } catch (NumberFormatException ex) { /* not written down */ }
            }
        }
        // ramMb may be the env.txt value rather than MemTotal. memLevel is the highest level over
        // all jobs.
        s.kv("plan", BuildMemory.plan(ramMb, availMb, memLevel, Upstream.cpuWorkers()).why);

        s.head("Free space");
        for (String gs : PeanutsPrefs.gameDirs(ctx)) free(s, "game folder", gs);
        for (String bs : PeanutsPrefs.buildDirs(ctx)) free(s, "build folder", bs);
        File base = ctx.getExternalFilesDir(null);
        // No external files dir is reported as "not set".
        free(s, "app storage", base != null ? base.getPath() : null);
        free(s, "app private storage", ctx.getFilesDir().getPath());
        for (BuildLogBundle.Job j : jobs)
            free(s, "work folder " + j.label, j.dir.getParent());

        s.head("Process exits (newest first)");
        for (String l : exits) s.line(l);

        s.head("In this zip");
        // the summary itself is not in the zip yet, hence the one added
        s.kv("files", zip.files + 1 + ", " + BuildLogBundle.size(zip.raw) + " before compression");
        if (!zip.cut.isEmpty()) s.kv("cut", String.join("\n", zip.cut));
        if (!zip.left.isEmpty()) s.kv("left out", String.join("\n", zip.left));
        if (!zip.unreadable.isEmpty())
            s.kv("could not be read", String.join("\n", zip.unreadable));
        return s.toString();
    }

    /** One free-space line: the volume's numbers beside the path. */
    private static void free(BuildLogBundle.Text s, String label, String path) {
        if (path == null) {
            s.kv(label, "not set");
            return;
        }
        File f = new File(path);
        s.kv(label, path + ": " + (f.isDirectory()
                ? BuildLogBundle.size(f.getUsableSpace()) + " free of "
                        + BuildLogBundle.size(f.getTotalSpace())
                : "cannot be read now (not there, its volume is out, or no access)"));
    }

    // --- reading state --------------------------------------------------------------------------

    /** What found reports: a game's log tail and its newest job. */
    public static final class Found {
        public String titleId;
        public String log;       // the log's last bytes, null when there is no log file
        public long logChanged;  // the log file's mtime; 0 when there is none
        public boolean job;      // some job of this game was found
        public String jobState, jobStep;
        public long jobCreated, jobUpdated; // 0 for a job that never stamped them
    }

    /** The game's name: from the launcher's list, else from its log, else the title ID. */
    public static String gameName(Context ctx, String titleId) {
        String id = BuildLog.title(titleId);
        // A title that does not parse is shown as given, and null becomes "null".
        if (id == null) return String.valueOf(titleId);
        try {
            for (String[] g : Upstream.listedGames(ctx, id))
                if (!g[0].isEmpty()) return g[0];
        } catch (ReflectiveOperationException | RuntimeException e) { /* fall through */ }
        // An empty job list means only the build log and the title ID are consulted.
        return nameOf(new ArrayList<>(), BuildLog.file(dir(ctx), id), id);
    }

    /** Is there a build log of the game, the current one or the older runs? */
    public static boolean has(Context ctx, String titleId) {
        String id = BuildLog.title(titleId);
        return id != null && (BuildLog.file(dir(ctx), id).isFile()
                || BuildLog.older(dir(ctx), id).isFile());
    }

    /**
     * What this app knows of the game (the newest game when titleId is null): its log tail and
     * its newest job; null when there is neither.
     */
    public static Found found(Context ctx, String titleId) {
        // A null titleId means the newest title. If there is none, this returns null.
        String id = titleId != null ? BuildLog.title(titleId) : newestTitle(ctx);
        if (id == null) return null;
        Found f = new Found();
        f.titleId = id;
        // the older runs' log when there is no current one
        File log = BuildLog.file(dir(ctx), id);
        // When there is no current log, the older runs' log is used. If neither exists, log stays
        // null and logChanged 0.
        if (!log.isFile()) {
            File old = BuildLog.older(dir(ctx), id);
            log = old.isFile() ? old : null;
        }
        if (log != null) {
            f.log = BuildLog.tail(log, 64 << 10);
            f.logChanged = log.lastModified();
        }
        // -1 lets a job whose stamps are both 0 still be taken.
        long newest = -1;
        for (BuildLogBundle.Job j : BuildLogBundle.jobs(
                id, workDirs(ctx, id, new ArrayList<>()), jobFiles(ctx))) {
            // job is set even when job.json is unreadable, so Found is returned with its job
            // fields unset.
            f.job = true;
            String s = BuildLogBundle.head(j.file, 1 << 20);
            if (s == null) continue;
            JSONObject o;
            try {
                o = new JSONObject(s);
            } catch (JSONException e) {
                continue;
            }
            long t = Math.max(o.optLong("updated"), o.optLong("created"));
            // On equal times the first job seen is kept.
            if (t <= newest) continue; // an older job never overwrites a newer one
            newest = t;
            f.jobState = o.optString("state");
            f.jobStep = o.optString("step");
            f.jobCreated = o.optLong("created");
            f.jobUpdated = o.optLong("updated");
        }
        return f.log != null || f.job ? f : null;
    }

    // the title ID of the newest build log or noted job
    private static String newestTitle(Context ctx) {
        String newest = BuildLog.newest(dir(ctx));
        // The log's mtime is compared with a job's updated or created time. A job wins only when
        // strictly newer.
        long newestT = newest == null ? -1
                : BuildLog.file(dir(ctx), newest).lastModified();
        for (File job : jobFiles(ctx)) {
            String s = BuildLogBundle.head(job, 1 << 20);
            if (s == null) continue;
            try {
                JSONObject o = new JSONObject(s);
                String id = BuildLog.title(o.optString("title_id"));
                long t = Math.max(o.optLong("updated"), o.optLong("created"));
                if (id != null && t > newestT) {
                    newest = id;
                    newestT = t;
                }
            } catch (JSONException e) { /* a damaged job.json is skipped */ }
        }
        return newest;
    }
}
