package dev.daltavik.android;

import android.content.Context;

import dev.peanuts.build.ShaderUpgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One prepare run's state: which step is next and what each one has done. */
final class Job {
    /**
     * read() refuses any job file whose format differs, so changing this makes every saved job
     * unreadable.
     */
    static final int FORMAT = 2;

    /**
     * The order is the run order. STEP_TEXT, WEIGHT, USES and the index constants are positional,
     * so any reorder must update them all.
     */
    static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};
    /** What the app tells the player it is doing for each step. */
    static final String[] STEP_TEXT = {"Checking the game files",
            "Converting the game's code", "Finding the shaders",
            "Making shaders for this phone", "Finishing up"};
    /** Relative weight of each step in the progress bar; making the shaders dominates. */
    private static final int[] WEIGHT = {1, 5, 12, 78, 4};
    /**
     * FIRST_CHAIN_STEP is the first step resetChainSteps sets back; split is one before it.
     */
    static final int REWRITE = 1, SHADERS = 3, PACK = 4, FIRST_CHAIN_STEP = SHADERS;
    // Indexed like STEPS; handed to Outputs.redo.
    private static final int[][] USES =
            {null, {PACK}, null, {PACK}, null};

    final File file;
    private JSONObject json;

    private Job(File file, JSONObject json) {
        this.file = file;
        this.json = json;
    }

    /**
     * The job file lives in work/ondevice, so dir() is that folder, which holds split, lib and
     * logs.
     */
    static File fileOf(File result) {
        return new File(new File(result, "ondevice"), "job.json");
    }

    /** A fresh job for a checked game, with every step pending. */
    static Job create(DumpCheck.Result check, File pack) throws JSONException {
        // The fake flavour keeps its pack inside the work folder.
        if ("fake".equals("native")) {
            pack = new File(check.work, "ondevice/fake-pack");
        }
        // The name falls back to the title id when no profile is known.
        JSONObject json = new JSONObject()
                .put("format", FORMAT)
                .put("title_id", check.titleId)
                .put("name", Profile.of(check.titleId) != null
                        ? Profile.of(check.titleId).name : check.titleId)
                .put("version", check.version)
                .put("dump", check.dump.getPath())
                .put("work", check.work.getPath())
                .put("apk", apk())
                .put("state", "pending")
                .put("reason", "")
                .put("error", "")
                .put("step", STEPS[0])
                .put("created", System.currentTimeMillis())
                .put("try_anyway", check.untested)
                .put("pack", pack.getPath())
                .put("own_pack", isNew(pack));
        // Every step gets a full record, so readers find done, total and stage from the start.
        JSONObject steps = new JSONObject();
        for (String step : STEPS) {
            steps.put(step, new JSONObject()
                    .put("state", "pending").put("done", 0).put("total", 0)
                    .put("stage", ""));
        }
        json.put("steps", steps);
        // The job file goes under the work folder, not the pack.
        return new Job(fileOf(check.work), json);
    }

    /**
     * A job for a build that already exists: the steps it does not need to redo are marked done.
     */
    static Job adopt(DumpCheck.Result check, File pack, boolean needsCode, boolean needsShaders)
            throws JSONException {
        // Starting from create keeps the same keys as a fresh job.
        Job job = create(check, pack);
        boolean fake = "fake".equals("native");
        // Nothing to redo: the build is complete as it is.
        boolean complete = !needsCode && !needsShaders;
        // create may have put the fake-flavour folder in place of the given pack. It is kept only
        // when that flavour still has steps to redo.
        if (complete || !fake) {
            job.json.put("pack", pack.getPath());
        }
        for (String step : STEPS) {
            // Split and shaders are skipped together, only when the shaders need no redo.
            boolean shaders = step.equals("split") || step.equals("shaders");
            // Identify is always done for an adopted build.
            if (complete || step.equals("identify")
                    || (!needsCode && step.equals("rewrite"))
                    || (!needsShaders && shaders)) {
                job.stepState(step, "done");
            }
        }
        // Shaders that need no redo are used from the build's own folder.
        if (!needsShaders && !complete && !fake) {
            // shaderCache() then reads from the build's shaders folder rather than the job's lib.
            job.json.put("shader_cache", new File(pack, "shaders").getPath());
        }
        // With every step done, next() returns -1.
        if (complete) {
            job.json.put("state", "done");
        }
        // A non-empty adopted value makes ownsPack() false, whatever own_pack says.
        job.json.put("adopted", pack.getPath());
        return job;
    }

    synchronized String modArgs() {
        return json.optString("mod_args", "");
    }

    synchronized void modArgs(String args) throws JSONException {
        json.put("mod_args", args);
    }

    /** Uses another shader folder instead of making its own, so the split and shaders steps are done. */
    synchronized void reuseShaders(File shaders) throws JSONException {
        json.put("shader_cache", shaders.getPath());
        stepState("split", "done");
        stepState("shaders", "done");
    }

    /** Reads a job file, refusing a format this app does not write. */
    static Job read(File file) throws IOException {
        try {
            // Read as UTF-8, matching how save() writes it.
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            // A missing format reads as 0 and is refused like any other mismatch.
            if (json.optInt("format") != FORMAT) {
                throw new IOException(file + ": job format " + json.optInt("format")
                        + ", this app writes " + FORMAT);
            }
            return new Job(file, json);
        } catch (JSONException e) {
            // A JSON error becomes an IOException, so callers handle a single exception type.
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    /** A job from JSON text; null when the text is not JSON. */
    static Job of(File file, String json) {
        try {
            // Unlike read(), this does not check the format.
            return new Job(file, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** What this app build is made of; a job records it to notice updates. */
    static JSONObject apk() {
        try {
            return new JSONObject()
                    .put("engine", "native")
                    .put("dmsh_chain", "f36b2a1bcf19")
                    .put("dmsh_vk_chain", "67daf7a35f16")
                    .put("xlate_source", "d8620367e2650772")
                    .put("version_code", 101100);
        } catch (JSONException e) { /* fixed keys, cannot happen */ throw new IllegalStateException(e); }
    }

    /** Whether the newest apk changed something the shaders were built with. */
    synchronized boolean apkChanged() {
        JSONObject saved = json.optJSONObject("apk"), now = apk();
        // A job with no apk record counts as changed.
        if (saved == null) return true;
        // version_code is not compared, so an app update that changes only it does not count as a
        // change.
        for (String key : new String[]{"engine", "dmsh_chain", "dmsh_vk_chain", "xlate_source"}) {
            if (!now.optString(key).equals(saved.optString(key))) return true;
        }
        return false;
    }

    /**
     * When a finished job's apk record differs from this apk only in the Vulkan chain, takes the
     * new record and says so.
     */
    boolean takeUpgrade() {
        synchronized (this) {
            JSONObject saved = json.optJSONObject("apk"), now = apk();
            // Only a finished job with a saved record is considered. After taking the new record,
            // apkChanged() sees no chain difference.
            if (!"done".equals(state()) || saved == null
                    || !ShaderUpgrade.onlyVkChainDiffers(saved::optString, now::optString)) {
                return false;
            }
            try { json.put("apk", now); } catch (JSONException e) { throw new IllegalStateException(e); }
            return true;
        }
    }

    /**
     * An adopted job without mod arguments whose first two steps are done is marked done through
     * all the chain steps, with this apk's record.
     */
    synchronized boolean doneByUpgrade() {
        // A job already done returns false, so the caller reports the upgrade only once.
        if ("done".equals(state())) return false;
        // Only an adopted job with no mod arguments and with identify and rewrite done qualifies.
        if (adopted().isEmpty() || !modArgs().isEmpty() || !"done".equals(stepState("identify"))
                || !"done".equals(stepState("rewrite"))) return false;
        try {
            // The chain steps are marked done without running. Recording this apk afterwards makes
            // apkChanged() return false for this job.
            for (String step : new String[]{"split", "shaders", "pack"}) stepState(step, "done");
            json.put("apk", apk());
        } catch (JSONException e) { throw new IllegalStateException(e); }
        state("done", null, null);
        return true;
    }

    /** Sets the chain steps back to pending, and the split step too unless its output is complete. */
    synchronized void resetChainSteps() throws JSONException {
        // A split whose output is incomplete is redone as well.
        boolean scanKept = Outputs.complete(new File(dir(), "split"));
        // With a complete split output, the reset starts at shaders (index 3); otherwise it starts
        // at split (index 2). Steps before that keep their state.
        for (int i = scanKept ? FIRST_CHAIN_STEP : FIRST_CHAIN_STEP - 1;
             i < STEPS.length; i++) {
            json.getJSONObject("steps").put(STEPS[i], new JSONObject()
                    .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
        }
        // Back to the job's own shader folder.
        json.remove("shader_cache");
        // Recording this apk now keeps apkChanged() from asking for the same reset again.
        json.put("apk", apk());
        // A finished job has steps to do again, so it is paused for the update.
        if ("done".equals(state())) json.put("state", "paused").put("reason", "apk");
    }

    /** Persists atomically: a crash mid-write leaves the previous file, not a torn one. */
    synchronized void save() throws IOException {
        try {
            // The stamp goes in before writing, so the file carries its own save time.
            json.put("updated", System.currentTimeMillis());
        } catch (JSONException e) { throw new IOException(e); }
        File dir = file.getParentFile();
        // An existing folder skips mkdirs, whose false result would otherwise read as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        // The temp file sits in the same folder, so the move is a rename within one file system;
        // ATOMIC_MOVE is used for that rename.
        File tmp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // The text is indented by one space, which read() ignores.
            out.write(json.toString(1).getBytes(StandardCharsets.UTF_8));
            // The bytes reach the disk before the rename, so the renamed file is never empty after
            // a crash.
            out.getFD().sync();
        } catch (JSONException e) { throw new IOException(e); }
        Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The job as JSON text. */
    synchronized String json() {
        return json.toString();
    }

    synchronized String state() {
        return json.optString("state");
    }

    synchronized String reason() {
        return json.optString("reason");
    }

    synchronized String error() {
        return json.optString("error");
    }

    synchronized String name() {
        return json.optString("name");
    }

    synchronized String titleId() {
        return json.optString("title_id");
    }

    synchronized long version() {
        return json.optLong("version");
    }

    /** The process a running build is in; 0 before the first start. */
    synchronized int packPid() {
        return json.optInt("pack_pid");
    }

    synchronized long updated() {
        return json.optLong("updated");
    }

    synchronized long created() {
        return json.optLong("created");
    }

    synchronized File dump() {
        return new File(json.optString("dump"));
    }

    synchronized File work() {
        return new File(json.optString("work"));
    }

    synchronized File pack() {
        return new File(json.optString("pack"));
    }

    /** Where the shaders are: the job dir's lib, or the folder recorded as shader_cache. */
    synchronized File shaderCache() {
        // A missing or empty shader_cache means the job's own lib folder.
        String cache = json.optString("shader_cache", "");
        return cache.isEmpty() ? new File(dir(), "lib") : new File(cache);
    }

    static boolean isNew(File shell) {
        String[] inside = shell.list();
        // && binds before ||. A missing folder is new, and an existing one only when it lists as
        // empty. A plain file lists as null and is not new.
        return !shell.exists() || inside != null && inside.length == 0;
    }

    /** Whether the pack folder was new when it was set and the job was not adopted. */
    synchronized boolean ownsPack() {
        return json.optBoolean("own_pack", false) && adopted().isEmpty();
    }

    /** Sets the pack folder, noting whether it was new. */
    synchronized void pack(File shell) {
        try {
            // Whether the folder is new is judged now, before anything is written into it.
            json.put("own_pack", isNew(shell));
            json.put("pack", shell.getPath());
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * file is final, so this needs no lock.
     */
    File dir() {
        return file.getParentFile();
    }

    /** The build folder this job was adopted from, otherwise empty. */
    synchronized String adopted() {
        return json.optString("adopted", "");
    }

    synchronized void state(String state, String reason, String error) {
        try {
            json.put("state", state)
                    .put("reason", reason == null ? "" : reason)
                    .put("error", error == null ? "" : error);
            if ("running".equals(state)) {
                // A running job records its process, which packPid() reports.
                json.put("pack_pid", android.os.Process.myPid());
            }
            // Details of the previous state do not carry over.
            json.remove("reason_detail");
            json.remove("go_on");
            json.remove("error_detail");
            json.remove("fix");
            json.remove("cause");
            json.remove("fail_apk");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** A failure recorded with what to do about it. */
    synchronized void fail(PrepareText.Failure failure) {
        // state() removes error_detail, fix and cause, so it runs first and the failure details
        // are written after it. Calling state() after fail() would erase them. error_id and
        // addon_missing are not among the keys state() clears, so they are set or removed here
        // instead.
        state("failed", null, failure.text);
        try {
            json.put("error_detail", failure.detail)
                    .put("fix", failure.fix);
            // An empty id removes the earlier one so it does not carry over.
            if (!failure.id.isEmpty()) {
                json.put("error_id", failure.id);
            } else {
                json.remove("error_id");
            }
            // state() has already removed any earlier cause, so an empty one leaves none.
            if (!failure.cause.isEmpty()) json.put("cause", failure.cause);
            // The missing addon pair is kept only for that cause.
            if ("addon_not_imported".equals(failure.cause))
                json.put("addon_missing", new JSONArray().put(failure.lacks).put(failure.of));
            else json.remove("addon_missing");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Records the install time of the apk the job failed on. */
    synchronized void failApk(long updated) {
        try {
            // state() clears fail_apk, so this is recorded after fail(). brokenApk compares it
            // with installed().
            json.put("fail_apk", updated);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Whether the job failed asking for an update while this same apk was installed. */
    synchronized boolean brokenApk(long installed) {
        return "failed".equals(state()) && "update".equals(fix())
                && json.optLong("fail_apk", -1L) == installed;
    }

    /** When the app was last installed or updated, or -1 when that is unknown. */
    static long installed(Context context) {
        try {
            // lastUpdateTime is in milliseconds since the epoch and changes with each install or
            // update.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .lastUpdateTime;
        } catch (Exception e) { return -1L; }
    }

    synchronized String fix() {
        // Retry when no fix was recorded.
        return json.optString("fix", "retry");
    }

    synchronized String failureSummary() {
        return PrepareText.failureSummary(
                STEP_TEXT[current()], error(), json.optString("error_detail"));
    }


    synchronized String errorDetail() {
        String diagnosis = "failed".equals(state())
                ? PrepareText.failedDetail(error(), json.optString("error_detail"), json.has("fix"))
                : "";
        return (diagnosis.isEmpty() ? "" : diagnosis + "\n\n")
                + "Game: " + name() + " (" + titleId() + "), " + Profile.versionName(version())
                + (tryAnyway() ? ", built with Try anyway" : "")
                + "\nGame files: " + dump()
                + "\nBuild: " + pack()
                + "\nWorking files: " + dir()
                + "\nLogs: " + new File(dir(), "logs");
    }

    /** Whether this build was started with Try anyway. */
    synchronized boolean tryAnyway() {
        return json.optBoolean("try_anyway", false);
    }

    synchronized void tryAnyway(boolean tried) {
        try {
            json.put("try_anyway", tried);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized long[] shadersMissing() {
        JSONArray a = json.optJSONArray("shaders_missing");
        // A missing record reads as two zeros.
        return a == null ? new long[]{0, 0} : new long[]{a.optLong(0), a.optLong(1)};
    }

    synchronized void shadersMissing(long first, long second) {
        try {
            json.put("shaders_missing", new JSONArray().put(first).put(second));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized void shadersFailed(long vk, long gl) {
        try {
            json.put("shaders_failed", new JSONArray().put(vk).put(gl));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * state() clears reason_detail and go_on, so this is called after the paused state is set.
     * Otherwise canGoOn() and the pause text lose it.
     */
    synchronized void reasonDetail(String text, boolean goOn) {
        try {
            json.put("reason_detail", text).put("go_on", goOn);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Extra words about the pause, shown after its reason. */
    synchronized String reasonDetail() {
        return json.optString("reason_detail");
    }

    /** How many times heat has paused this build. */
    synchronized void heatPauses(int count) {
        try {
            json.put("heat_pauses", count);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    synchronized int heatPauses() {
        return json.optInt("heat_pauses", 0);
    }

    /** Heat has paused this build at least twice. */
    synchronized boolean hotAgain() {
        // Two heat pauses change the pause text to the stronger warning.
        return heatPauses() >= 2;
    }

    /** Whether the pause offers Go on anyway. */
    synchronized boolean canGoOn() {
        return "paused".equals(state()) && json.optBoolean("go_on", false);
    }

    /**
     * A missing record yields a detached empty object, so writes to it are lost. Every writer goes
     * through step0 instead.
     */
    private JSONObject step(String name) {
        JSONObject steps = json.optJSONObject("steps");
        JSONObject step = steps == null ? null : steps.optJSONObject(name);
        return step != null ? step : new JSONObject();
    }

    // A step never recorded counts as pending.
    synchronized String stepState(String name) {
        return step(name).optString("state", "pending");
    }

    synchronized void stepState(String name, String state) {
        try {
            JSONObject step = step0(name).put("state", state);
            // Remember which step is running; pause, fail and the status read it.
            if (state.equals("running")) {
                // The job-level step is updated only on start, so after a pause or failure it
                // still names the step that stopped.
                json.put("step", name);
                // A note from before does not describe a step that just started.
                step.remove("note");
                step.remove("note_at");
                // The last contact from the step.
                step.put("seen", System.currentTimeMillis());
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Counts a step's starts and returns the count. */
    synchronized int start(String name) {
        try {
            JSONObject step = step0(name);
            // The count grows with each start until ended() sets it to 0.
            int starts = step.optInt("starts", 0) + 1;
            step.put("starts", starts);
            return starts;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Clears a step's start count. */
    synchronized void ended(String name) {
        try { step0(name).put("starts", 0); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The memory level, raised by memLevelUp. */
    synchronized int memLevel() {
        return json.optInt("mem_level", 0);
    }

    synchronized void memLevelUp() {
        try { json.put("mem_level", memLevel() + 1); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Clears the start count of every step. */
    synchronized void endedAll() {
        for (String step : STEPS) ended(step);
    }

    /** Records how far a step has got. */
    void stepProgress(String name, long done, long total, String stage) {
        synchronized (this) { try {
            long now = System.currentTimeMillis();
            JSONObject step = step0(name).put("done", done).put("total", total)
                    .put("stage", stage == null ? "" : stage)
                    // When a figure last moved.
                    .put("progress_at", now)
                    .put("seen", now);
            // Only the shader step gets an eta.
            if (name.equals(STEPS[SHADERS])) step.put("eta", shadersEta(done, total, stage));
        } catch (JSONException e) { throw new IllegalStateException(e); } }
    }

    /** A line to show instead of the step's count. */
    synchronized void stepNote(String name, String text) {
        try {
            long now = System.currentTimeMillis();
            step0(name).put("note", text).put("note_at", now).put("seen", now);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The step's note, until a progress report newer than it arrives. */
    private String note(int index) {
        JSONObject step = step(STEPS[index]);
        String note = step.optString("note");
        // The note wins while progress_at is not later than note_at, so equal times keep the note.
        // With a note at 1000, progress at 1000 still shows it, and progress at 1001 hides it.
        return !note.isEmpty() && step.optLong("progress_at") <= step.optLong("note_at")
                ? note : "";
    }

    /** How long the running step has been quiet, as text; empty when not running. */
    synchronized String quietText() {
        if (!"running".equals(state())) return "";
        // A step never seen gives no quiet text.
        long seen = step(STEPS[current()]).optLong("seen");
        // The elapsed time is passed in whole seconds.
        return seen <= 0 ? "" : PrepareText.quietText((System.currentTimeMillis() - seen) / 1000);
    }

    /**
     * Seconds left in the translate stage, from the pace since the measurement started; -1 until
     * at least 32 shaders and 15 seconds have been measured.
     */
    private long shadersEta(long done, long total, String stage) {
        // Any other stage ends the measurement.
        if (!"translate".equals(stage) || total <= 0) {
            // The measurement fields are not stored in the json. A job read again from its file
            // starts a fresh measurement.
            rateStartDone = -1;
            return -1;
        }
        long now = System.nanoTime();
        // A done count below the start means the count restarted, so measuring begins again from
        // here.
        if (rateStartDone < 0 || done < rateStartDone) {
            rateStartTime = now;
            rateStartDone = done;
            return -1;
        }
        long made = done - rateStartDone, elapsed = now - rateStartTime;
        // Needs 32 shaders and 15 s of measurement. For example, 64 made in 20 s with 320 left
        // gives 320 * 20 / 64 = 100 seconds.
        return made < 32 || elapsed < 15_000_000_000L ? -1
                : Math.max(0, Math.round((total - done) * (elapsed / 1e9) / made));
    }

    // Where the current pace measurement started; -1 when none is running.
    private long rateStartTime;
    private long rateStartDone = -1;

    /** The record a step writes into, created if missing. */
    private JSONObject step0(String name) throws JSONException {
        JSONObject steps = json.optJSONObject("steps");
        if (steps == null) {
            steps = new JSONObject();
            json.put("steps", steps);
        }
        JSONObject step = steps.optJSONObject(name);
        if (step == null) {
            // This is the same default record create() writes.
            step = new JSONObject().put("state", "pending").put("done", 0).put("total", 0)
                    .put("stage", "");
            steps.put(name, step);
        }
        return step;
    }

    /** Which code modules this build rewrites; just main when none are recorded. */
    synchronized List<String> codeModules() {
        JSONArray modules = json.optJSONArray("code_modules");
        List<String> out = new ArrayList<>();
        if (modules != null) for (int i = 0; i < modules.length(); i++) {
            if (!modules.optString(i).isEmpty()) out.add(modules.optString(i));
        }
        // An empty or missing list, or one with only empty names, gives just main.
        if (out.isEmpty()) out.add("main");
        return out;
    }

    synchronized void codeModules(List<String> names) {
        try { json.put("code_modules", new JSONArray(names)); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Sets back to pending the steps Outputs.redo picks from what is done and which outputs are
     * still complete. Returns the steps it reset, for the caller to report.
     */
    synchronized List<String> dropMissing() {
        // Steps with no output check count as present.
        boolean[] done = new boolean[STEPS.length];
        boolean[] exists = new boolean[STEPS.length];
        for (int i = 0; i < done.length; i++) {
            done[i] = "done".equals(stepState(STEPS[i]));
            exists[i] = true;
        }
        // The rewrite output is judged from the code modules found in the pack.
        exists[REWRITE] = Outputs.codeComplete(pack(), codeModules());
        // Titles that Pack.guestVulkan accepts count their shaders as present. Others are checked
        // against the same chain value apk() records as dmsh_vk_chain.
        exists[SHADERS] = Pack.guestVulkan(titleId()) || Outputs.libraryComplete(shaderCache(),
                "67daf7a35f16");
        // USES marks rewrite and shaders as feeding pack, for Outputs.redo to pick the steps to
        // reset.
        boolean[] redo = Outputs.redo(done, exists, USES);
        List<String> dropped = new ArrayList<>();
        for (int i = 0; i < STEPS.length; i++) try {
            if (redo[i]) {
                json.getJSONObject("steps").put(STEPS[i], new JSONObject()
                        .put("state", "pending").put("done", 0).put("total", 0)
                        .put("stage", ""));
                // Its saved files are gone, so nothing may still point at them.
                if (i == SHADERS) json.remove("shader_cache");
                dropped.add(STEPS[i]);
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return dropped;
    }

    /** The next step to run, or -1 when every step is done. */
    int next() {
        synchronized (this) {
            for (int i = 0; i < STEPS.length; i++) {
                if (!"done".equals(stepState(STEPS[i]))) return i;
            }
        }
        return -1;
    }

    /** The recorded step: the one in progress, or the one that stopped. */
    synchronized String currentStep() {
        return json.optString("step");
    }

    /** The step to show on screen: the recorded one, advanced past any step already done. */
    synchronized int current() {
        // A missing or unknown step reads as -1, which falls through to next.
        int recorded = Arrays.asList(STEPS).indexOf(json.optString("step"));
        int next = next();
        // When every step is done, the last step is shown.
        if (next < 0) return STEPS.length - 1;
        // A step in progress stays on screen.
        return recorded >= 0 && "running".equals(stepState(STEPS[recorded])) ? recorded : next;
    }

    /** Whole-job progress in 0..1; done steps weigh fully, the others by how far they are. */
    synchronized double overall() {
        // WEIGHT sums to 100. With identify, rewrite and split done (18) and shaders at 390 of 780
        // (39), the result is 0.57.
        double total = 0, done = 0;
        for (int i = 0; i < STEPS.length; i++) {
            total += WEIGHT[i];
            JSONObject s = step(STEPS[i]);
            if ("done".equals(s.optString("state"))) {
                done += WEIGHT[i];
            } else if (s.optLong("total") > 0 && !(i == SHADERS && keeping())) {
                // The ratio is capped at 1, so a done count above the total cannot push progress
                // past the step's weight.
                done += WEIGHT[i] * Math.min(1.0, s.optLong("done") / (double) s.optLong("total"));
            }
        }
        return done / total;
    }

    synchronized long stepDone(int index) {
        return step(STEPS[index]).optLong("done");
    }

    synchronized long stepTotal(int index) {
        return step(STEPS[index]).optLong("total");
    }

    /** How many shaders are made; all of them once the step is done. */
    synchronized long shadersDone() {
        return "done".equals(stepState(STEPS[SHADERS]))
                ? shadersTotal() : stepDone(SHADERS);
    }

    synchronized long shadersTotal() {
        long total = stepTotal(SHADERS);
        Profile pool = Profile.of(titleId());
        // While the step has no total yet, the profile's is used.
        return total > 1 || !step(STEPS[SHADERS]).optString("stage").isEmpty() ? total
                : pool != null ? pool.shaderTotal : 0;
    }

    /** Whether the step is only keeping shaders a previous build made. */
    synchronized boolean keeping() {
        return "keep".equals(step(STEPS[SHADERS]).optString("stage"))
                && !"done".equals(stepState(STEPS[SHADERS]));
    }

    synchronized long shadersLeft() {
        // Clamped at 0, so a done count above the total never shows a negative number.
        return Math.max(0, shadersTotal() - shadersDone());
    }

    /** How many of the profile's shaders are not in this step's total; zero while keeping. */
    synchronized long shadersKept() {
        // Nothing counts as kept while the step is only keeping.
        if (keeping()) return 0;
        Profile pool = Profile.of(titleId());
        long now = stepTotal(SHADERS);
        // Before the step has a stage, nothing counts as kept.
        return pool == null || step(STEPS[SHADERS]).optString("stage").isEmpty()
                ? 0 : Math.max(0, pool.shaderTotal - now);
    }

    /** The step's measured eta in seconds, -1 until there is one to show, and always -1 once stopped. */
    synchronized long shadersEta() {
        // Outside running, the eta is always -1, so no time is shown.
        return "running".equals(state()) ? step(STEPS[SHADERS]).optLong("eta", -1) : -1;
    }

    /** Time left as text; empty for a negative time. */
    static String etaText(long seconds) {
        if (seconds < 0) return "";
        // 0 to 59 seconds all read as under a minute.
        if (seconds < 60) return "under a minute left";
        // Minutes round up. 61 s shows 2 min, and 3661 s is 62 min, shown as "about 1 h 02 min
        // left".
        long minutes = (seconds + 59) / 60;
        return minutes < 60 ? "about " + minutes + " min left"
                : String.format(Locale.getDefault(),
                        "about %d h %02d min left", minutes / 60, minutes % 60);
    }

    /** The one line about shader counts: how many there are, and how many of those are still to make. */
    synchronized String shadersCountText() {
        String eta = etaText(shadersEta());
        // %,d groups digits the way the phone's locale does.
        return String.format(Locale.getDefault(), "%,d of %,d, %,d left",
                shadersDone(), shadersTotal(), shadersLeft())
                + (eta.isEmpty() ? "" : ", " + eta);
    }

    /** The line for the shader step. */
    synchronized String shadersStepText() {
        long done = shadersDone(), total = shadersTotal(),
                kept = shadersKept(), left = shadersLeft();
        String eta = etaText(shadersEta());
        // No shaders to make, with some kept or the step done, counts as up to date.
        if (total == 0 && (kept > 0 || "done".equals(stepState(STEPS[SHADERS])))) {
            return "Shaders are up to date: nothing to make";
        }
        if (kept > 0) {
            String text = String.format(Locale.getDefault(),
                    "Making %,d new shaders (%,d kept from before)", total, kept);
            if (done > 0) text += String.format(Locale.getDefault(), ": %,d of %,d, %,d left",
                    done, total, left);
            return eta.isEmpty() ? text : text + ", " + eta;
        }
        return STEP_TEXT[SHADERS] + ": " + shadersCountText();
    }

    /** The detail line under the progress bar. */
    synchronized String detailText() {
        // While keeping, only the percentage is shown.
        if (keeping()) return PrepareText.progressLine(Math.round(overall() * 100),
                false, 0, 0, "", 0);
        return PrepareText.progressLine(
                Math.round(overall() * 100),
                !"done".equals(stepState(STEPS[SHADERS]))
                        && !step(STEPS[SHADERS]).optString("stage").isEmpty(),
                shadersDone(), shadersTotal(), etaText(shadersEta()), shadersKept());
    }

    /** The sentence under the progress bar. */
    synchronized String stepText() {
        int step = current();
        String note = note(step);
        if (step == SHADERS) {
            String stage = step(STEPS[step]).optString("stage");
            if (!note.isEmpty()) return stage.equals("library") || stage.equals("check") || stage.equals("done")
                    ? PrepareText.capital(note) : PrepareText.withNote(STEP_TEXT[step], note, "");
            if (stage.equals("library") || stage.equals("done")) return "Saving the shaders";
            if (stage.equals("check")) return "Checking the saved shaders";
            return keeping() ? PrepareText.keepText(stepDone(step), stepTotal(step)) : shadersStepText();
        }
        if (step == REWRITE) {
            long done = stepDone(step), total = stepTotal(step);
            String stage = step(STEPS[step]).optString("stage"),
                    last = step(STEPS[step]).optString("note");
            String base = last.isEmpty() ? STEP_TEXT[step] + ", which takes a few minutes"
                    : PrepareText.withNote(STEP_TEXT[step], last, "");
            // Integer percent, capped at 100. 37 of 120 gives 30 %.
            return stage.equals("code") && total > 0
                    ? (last.isEmpty() ? STEP_TEXT[step] : base) + ", " + Math.min(100, done * 100 / total) + " %"
                    : base;
        }
        if (!note.isEmpty()) return PrepareText.withNote(STEP_TEXT[step], note, "");
        long done = stepDone(step), total = stepTotal(step);
        String stage = step(STEPS[step]).optString("stage"),
                last = step(STEPS[step]).optString("note");
        return last.isEmpty() ? PrepareText.stepCountText(STEP_TEXT[step],
                STEPS[step].equals("split"), done, total, stage)
                : PrepareText.withNote(STEP_TEXT[step], last, PrepareText.countText(
                        STEPS[step].equals("split"), done, total, stage));
    }

    /** The sentence the UI shows next to the state icon. */
    synchronized String statusText(boolean running) {
        String state = state();
        // Steps are counted from 1 for the player.
        String at = ", step " + (current() + 1) + " of " + STEPS.length;
        switch (state) {
            case "failed": return PrepareText.failedText(STEP_TEXT[current()], error(), json.has("fix"));
            case "done": return "Ready to play.";
            case "pending": return "Not started yet.";
            case "paused": return "Paused: " + reasonText(reason()) + ". " + stepText() + "."
                    + (reasonDetail().isEmpty() ? "" : "\n" + capital(reasonDetail()) + ".")
                    + (canGoOn() && running ? (hotAgain() ? "\nThe phone keeps getting hot; building on a charger heats it more. Go on anyway builds without pausing."
                    : "\nIf the phone does not feel hot, tap Go on anyway.") : "");
            // When running is false, a job still marked running is shown as stopped and
            // resumable.
            case "running": return running
                    ? stepText() + at + quietText() + "."
                    : "Stopped at " + PrepareText.lower(stepText()) + ". Tap Resume to go on from there.";
            default: return state;
        }
    }

    private static String capital(String text) {
        // Locale.ROOT keeps the first letter's case change independent of the phone's language.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /** Turns a pause reason into a sentence. */
    static String reasonText(String reason) {
        switch (reason) {
            case "battery": return "the battery is below 20 %. Plug in the charger to go on";
            case "thermal": return "the phone is too hot. It goes on from where it stopped when it has cooled down";
            case "timeout": return "Android allows only so much background work a day. Open the app and tap Resume";
            case "refused": return "Android did not let it start in the background. Open the app and tap Resume";
            case "hung": return "it made no progress, so it was stopped. Tap Resume to go on";
            case "ended": return "its process ended and was not started again. Tap Resume to go on";
            case "apk": return "the app was updated, so the shaders are made again";
            case "user": return "by you";
            // An unknown reason is shown as it is.
            default: return reason.isEmpty() ? "stopped" : reason;
        }
    }

    /** Where this title's split scan is kept. */
    synchronized File splitScan(Context context) {
        // The no-backup folder keeps this large data out of Android backups.
        return new File(context.getNoBackupFilesDir(), "split.scan/" + titleId());
    }

    /** Where this title's UE shaders are kept. */
    synchronized File ueShaders(Context context) {
        return new File(context.getNoBackupFilesDir(), "ue/" + titleId());
    }

    synchronized File results(Context context) {
        return Outputs.results(dir(), context.getNoBackupFilesDir(), titleId());
    }

    /** Removes this title's result folders. */
    synchronized void deleteResults(Context context) {
        for (File tmp : Outputs.resultFolders(dir(), context.getNoBackupFilesDir(), titleId())) deleteTree(tmp);
    }

    static void deleteTree(File tmp) { Outputs.deleteTree(tmp); }

    /** The job file remembered last, or null. */
    static File remembered(Context context) {
        String path = Prefs.open(context, "ondevice").getString("job", null);
        return path == null ? null : new File(path);
    }

    static void remember(Context context, File job) {
        Prefs.open(context, "ondevice").edit().putString("job", job == null ? null : job.getPath())
                .commit();
    }

}
