package dev.peanuts.ctl;

import android.content.Context;
import android.util.Log;

import dev.peanuts.GameReturn;
import dev.peanuts.Installer;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.ModdedBuild;
import dev.peanuts.settings.CompanionSection;
import dev.peanuts.ui.CtlPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the state of the device into the "ctl" folder of the app's external
 * files dir.
 *
 * <p>Two files: {@code status.json} carries the moment-to-moment state (app,
 * screen, job, build, queue, game, results) along with the library;
 * {@code library.json} carries only the titles and their companions.
 */
final class Status {

    /** Schema version of the written files. */
    static final int SCHEMA = 1;

    /** Commit the APK was built from; written as null when empty. */
    private static final String COMMIT = "663e598b3c93";

    /** How long a library read is reused by {@link #write} before it is read again. */
    private static final long LIBRARY_MAX_AGE_MS = 30_000L;

    /**
     * These cached rows are shared by status.json and library.json and are never changed in place;
     * building() copies any row it relabels.
     */
    private static List<Map<String, Object>> library;
    private static long libraryAt;

    /** Counts the status writes; written as "seq". */
    private static long seq;

    /**
     * The device is busy: a build, a job, or the game is running. Set by
     * {@link #write}; volatile because other threads read it.
     */
    static volatile boolean busy;

    /** The "ctl" folder under the external files dir; null without storage. */
    static File dir(Context context) {
        File ext = context.getExternalFilesDir(null);
        return ext == null ? null : new File(ext, "ctl");
    }

    /**
     * Writes a fresh snapshot to status.json.
     *
     * @param results the buffer of finished launches, newest first
     * @param fresh read the library now instead of reusing what's cached
     */
    static void write(Context context, Map<String, Object> screen, List<Map<String, Object>> results,
            boolean fresh) {
        File d = dir(context);
        if (d == null) {
            return;
        }
        // Read once: the library rows and the job/build fields must agree.
        Map<String, Object> job = job(context);
        Map<String, Object> rebuild = BuildPipeline.snapshot();
        Map<String, Object> game = game(context);
        long now = System.currentTimeMillis();
        // The library is read again only when asked, on the first call, or when the cached read is
        // older than 30 s. For example, rows read at t=0 are reused by every write up to t=30000
        // and read again after that.
        if (fresh || library == null || now - libraryAt > LIBRARY_MAX_AGE_MS) {
            library = library(context);
            libraryAt = now;
        }

        Map<String, Object> status = new LinkedHashMap<>();
        status.put("schema", SCHEMA);
        status.put("written", now);
        // The counter lives in a static field, so it starts again from 1 in each new process.
        status.put("seq", ++seq);
        status.put("app", app(context));
        // What the UI shows right now.
        status.put("screen", screen);
        status.put("library", building(library, job, rebuild));
        // This can be older than "written", because the rows may come from the cache.
        status.put("library_read", libraryAt); // when the rows above were read
        status.put("job", job);
        status.put("build", rebuild);
        status.put("queue", BuildPipeline.queueSnapshot());
        status.put("game", game);
        // The results are newest first, so the first entry is the latest launch; an empty buffer
        // gives null.
        status.put("last_result", results.isEmpty() ? null : results.get(0));
        status.put("results", results);
        // A job counts as busy only when its file says running and the :pack process is alive;
        // paused or pending jobs and a job whose process died do not.
        busy = (rebuild != null && Boolean.TRUE.equals(rebuild.get("running")))
                || (job != null && "running".equals(job.get("state")) && Boolean.TRUE.equals(
                        job.get("process_alive")))
                || (game != null && Boolean.TRUE.equals(game.get("running")));
        save(new File(d, "status.json"), Json.write(status));
    }

    /**
     * Rewrites just library.json from the cached library; nothing is written
     * before the library has been read.
     */
    static void writeLibrary(Context context) {
        // This writes only what write() has already cached; it never reads the library itself.
        File d = dir(context);
        if (d == null || library == null) {
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("schema", SCHEMA);
        out.put("written", System.currentTimeMillis());
        out.put("library", library);
        save(new File(d, "library.json"), Json.write(out));
    }

    // Atomic: a client may read the file any time.
    private static void save(File target, String text) {
        // The text goes to a sibling ".tmp" file first, so a reader opening the target sees either
        // the old file or the whole new one, never a partly written file.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            // The ctl folder may not exist yet on the first write.
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename keeps a crash from leaving a renamed file whose bytes
                // never reached storage.
                out.getFD().sync();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("rename to " + target.getName());
            }
        } catch (IOException e) {
            // On any failure the previous target file stays as it was and the temp file is
            // removed, so a failed write costs one snapshot and leaves no stray file.
            Log.w("peanuts-ctl", "status not written: " + e);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    private static Map<String, Object> app(Context context) {
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("package", context.getPackageName());
        app.put("version", "0.1.11");
        try {
            app.put("build_id", Up.buildId());
        } catch (ReflectiveOperationException | RuntimeException e) {
            app.put("build_id", null);
        }
        app.put("commit", COMMIT.isEmpty() ? null : COMMIT);
        app.put("keys", PeanutsPrefs.hasKeys(context));
        app.put("firmware", PeanutsPrefs.hasFonts(context));
        Map<String, Object> folders = new LinkedHashMap<>();
        folders.put("game", folder(PeanutsPrefs.gameDir(context)));
        List<String> addons = PeanutsPrefs.addonDirs(context);
        // The first add-on folder is reported as "update" and the second as "dlc". With one
        // folder, "dlc" is null.
        folders.put("update", folder(addons.isEmpty() ? null : addons.get(0)));
        folders.put("dlc", folder(addons.size() < 2 ? null : addons.get(1)));
        folders.put("build", folder(PeanutsPrefs.buildDir(context)));
        // Every configured folder of each kind, in order.
        List<Map<String, Object>> games = new ArrayList<>();
        List<Map<String, Object>> updates = new ArrayList<>();
        for (String d : PeanutsPrefs.gameDirs(context)) {
            games.add(folder(d));
        }
        for (String d : addons) {
            updates.add(folder(d));
        }
        folders.put("game_folders", games);
        folders.put("addon_folders", updates);
        List<Map<String, Object>> builds = new ArrayList<>();
        for (String d : PeanutsPrefs.buildDirs(context)) {
            builds.add(folder(d));
        }
        folders.put("build_folders", builds);
        File ext = context.getExternalFilesDir(null);
        folders.put("app", ext == null ? null : folder(ext.getPath()));
        app.put("folders", folders);
        try {
            app.put("gpu_driver", Up.gpuDriver(context));
        } catch (ReflectiveOperationException | RuntimeException e) {
            app.put("gpu_driver", null);
        }
        app.put("gate", "dump_permission");
        return app;
    }

    private static Map<String, Object> folder(String dir) {
        // An unset or empty path gives null instead of a folder entry.
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        File path = new File(dir);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("path", dir);
        // No space report where the directory isn't there: null, not zero.
        f.put("free", path.isDirectory() ? path.getUsableSpace() : null);
        return f;
    }

    private static List<Map<String, Object>> library(Context context) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            // If a RuntimeException occurs partway through, the rows read so far are returned, and
            // the library is cached as that partial list.
            for (CtlPort.Row r : CtlPort.rows(context)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("title_id", r.titleId);
                m.put("name", r.name);
                m.put("state", r.state);
                m.put("listed", r.listed);
                m.put("game", r.game);
                m.put("pack", r.pack);
                Map<String, Object> c = companion(r.companionRoot, r.titleId);
                m.put("has_companion", c != null);
                m.put("companion", c);
                rows.add(m);
            }
        } catch (RuntimeException e) {
            Log.w("peanuts-ctl", "library not read: " + e);
        }
        return rows;
    }

    private static Map<String, Object> companion(File root, String titleId) {
        String pkg = CompanionSection.packageFor(root, titleId);
        if (pkg == null) {
            return null;
        }
        String version = Installer.installedVersion(root, pkg);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("package", pkg);
        // "?" is an unknown version; report null rather than a string that
        // looks like a version.
        c.put("version", version == null || version.equals("?") ? null : version);
        return c;
    }

    /**
     * Marks the row of the title the job or the rebuild is working on as
     * "building", and rows of queued titles as "queued", on copies of those rows.
     * The rows are returned as they are when nothing is building or queued.
     */
    private static List<Map<String, Object>> building(List<Map<String, Object>> rows, Map<String, Object> job,
            Map<String, Object> rebuild) {
        // Only running, paused and pending jobs mark a row; a failed or finished job leaves the
        // rows alone.
        String working = job == null || !("running".equals(job.get("state"))
                || "paused".equals(job.get("state")) || "pending".equals(job.get("state")))
                        ? null
                        : String.valueOf(job.get("title_id"));
        String relinking = rebuild != null && Boolean.TRUE.equals(rebuild.get("running"))
                ? String.valueOf(rebuild.get("title_id"))
                : null;
        // With nothing to mark, the cached list itself is returned, not a copy.
        if (working == null && relinking == null && BuildPipeline.queueNow() == null) {
            return rows;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String id = String.valueOf(r.get("title_id"));
            Map<String, Object> row = r;
            // equalsIgnoreCase returns false for a null argument, so a missing job or rebuild
            // matches no row.
            if (id.equalsIgnoreCase(working) || id.equalsIgnoreCase(relinking)) {
                row = new LinkedHashMap<>(r);
                row.put("state", "building");
            } else if (BuildPipeline.queued(id) != null) {
                row = new LinkedHashMap<>(r);
                row.put("state", "queued");
            }
            out.add(row);
        }
        return out;
    }

    private static Map<String, Object> job(Context context) {
        Object j = Up.job(context);
        if (j == null) {
            return null;
        }
        Map<String, Object> job = new LinkedHashMap<>();
        try {
            File file = (File) Up.get(j, "file");
            JSONObject doc = new JSONObject(
                    new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            String state = doc.optString("state");
            String step = doc.optString("step");
            // The state file saying "running" is not the worker running: the
            // process can die mid-job and the file then stays "running". So
            // liveness is asked of the :pack process.
            boolean alive = GameReturn.processAlive(context, ":pack", -1);
            job.put("title_id", doc.optString("title_id"));
            job.put("name", doc.optString("name"));
            job.put("state", state);
            job.put("process_alive", alive);
            // A file still saying "running" while the process is gone is flagged as interrupted.
            if (state.equals("running") && !alive) {
                job.put("interrupted", true);
            }
            if (state.equals("paused")) {
                job.put("paused_reason", doc.optString("reason"));
            }
            job.put("step", step);
            Map<String, Object> counts = new LinkedHashMap<>();
            JSONObject counts0 = doc.optJSONObject("steps");
            if (counts0 != null) {
                for (java.util.Iterator<String> it = counts0.keys(); it.hasNext();) {
                    String k = it.next();
                    JSONObject v = counts0.optJSONObject(k);
                    if (v == null) {
                        continue;
                    }
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("state", v.optString("state"));
                    c.put("done", v.optLong("done"));
                    c.put("total", v.optLong("total"));
                    counts.put(k, c);
                }
            }
            job.put("counts", counts);
            // The result of "overall" is scaled by 100 and rounded, so 0.374 is reported as 37. A
            // result that is not a Number fails the cast and lands in the catch below.
            job.put("percent", Math.round(((Number) Up.call(j, "overall")).doubleValue() * 100));
            long shadersEta = ((Number) Up.call(j, "shadersEta")).longValue();
            String eta = Up.str(
                    Up.call(Up.k("Job"), null, "etaText",
                            new Class<?>[]{long.class}, shadersEta));
            // A negative estimate is reported as null, not as a negative number of seconds.
            job.put("eta_s", shadersEta >= 0 ? shadersEta : null);
            job.put("eta", eta.isEmpty() ? null : eta);
            // The job's own status line.
            job.put("text", Up.str(
                    Up.call(j.getClass(), j, "statusText", new Class<?>[]{boolean.class}, alive)));
            if (state.equals("failed")) {
                job.put("error", doc.optString("error"));
                // The filled-in texts, taken from the job object.
                job.put("error_detail", Up.jobText(j, "errorDetail"));
                job.put("fix", Up.jobText(j, "fix"));
                // null when the file has no cause.
                job.put("cause", doc.has("cause") ? doc.optString("cause") : null);
            }
            // An absent flag reads as false.
            job.put("try_anyway", doc.optBoolean("try_anyway", false));
            job.put("updated", doc.optLong("updated"));
            // Paths to the job file and the current step's log, for fetching.
            job.put("job_file", file.getPath());
            // The log sits in a "logs" folder next to the job file, named after the current step;
            // it is reported only when that file exists.
            File log = new File(new File(file.getParentFile(), "logs"), step + ".log");
            job.put("log", log.isFile() ? log.getPath() : null);
        } catch (IOException | JSONException | ReflectiveOperationException | RuntimeException e) {
            // A live Job we can't read is still worth reporting as missing
            // info, not as the absence of a job.
            job.put("unreadable", String.valueOf(e.getMessage()));
        }
        return job;
    }

    /** The exit record as last written, parsed; an unreadable file parses as no record. */
    static java.util.Map<String, String> record(Context context) {
        File f = new File(context.getFilesDir(), "last-exit.txt");
        String text = null;
        try {
            // Both a missing file and a read error pass null text to the parser.
            if (f.isFile()) {
                text = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException ignored) {
            // treat as no record
        }
        return ExitRecord.parse(text);
    }

    /**
     * The game as the exit record shows it, judged alive by its process.
     */
    private static Map<String, Object> game(Context context) {
        Map<String, String> record = record(context);
        int pid = ExitRecord.pid(record);
        // A pid of zero or below means the record names no process, so the game is taken as not
        // running without asking.
        boolean alive = pid > 0 && GameReturn.processAlive(context, ":game", pid);
        Map<String, Object> shown = ExitRecord.game(record, alive);

        // The running game is paired with the last launch when it is the same
        // title and its since-timestamp falls within a minute after the launch.
        Ctl.Launch launched = Ctl.launched;
        // The pairing requires launch time <= since and since - launch time < 60000 ms. For
        // example, a launch at 1000 pairs with since=30000 but not with since=61000.
        if (shown != null && alive && launched != null && launched.titleId.equalsIgnoreCase(
                String.valueOf(shown.get("title_id"))) && shown.get("since") instanceof Long
                && launched.time <= (Long) shown.get("since") && (Long) shown.get("since") - launched.time < 60_000L) {
            shown.put("pack", launched.pack);
            shown.put("mods_pack", ModdedBuild.isVariantPack(new File(launched.pack)));
        }
        return shown;
    }
}
