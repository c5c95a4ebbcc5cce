/*
 * Builds a game's pack by driving a separate packer process and following its job until the job
 * ends. run and runModded check the game files through Upstream, then pick a job: they resume an
 * earlier one, adopt an existing pack, or create a new one. Next they bind to the packer service,
 * wait out any other game's build, start the service in the foreground, and poll the job file once
 * a second until it reports done, failed or a pause that stops the wait. The Link binding supplies
 * the packer's newest report and whether it is alive, which the poll loop and the watchdog (watch,
 * endPacker) use to end dead or hung runs. Both entry points sleep while waiting for the bind and
 * messages that arrive on the main looper, so calling them on the main thread would stall the very
 * bind they wait for.
 */
package dev.peanuts.build;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import dev.daltavik.android.PrepareText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Prepares a game's pack: starts its build job in the packer process and follows it until it ends. */
final class Prepare {

    /**
     * Log tag for logcat; the same lines also go to the game's shared build log through log.
     */
    static final String TAG = "peanuts.build";

    /**
     * Pause reasons: "hung" and "ended" are the reasons endPacker writes into the job, and stops
     * treats both as ending the wait.
     */
    static final String HUNG = "hung";
    static final String ENDED = "ended";
    /**
     * Added by pausedLine to a heat pause the player may override, once the job's heat_pauses
     * count reaches HOT_AGAIN_AT.
     */
    static final String HOT_AGAIN = "The phone keeps getting hot; building on a charger heats it more. "
            + "Go on anyway builds without pausing.";
    /**
     * With heat_pauses at 2 or more the line ends with HOT_AGAIN; at 0 or 1 it ends with the hint
     * to tap Go on anyway.
     */
    static final int HOT_AGAIN_AT = 2;
    /**
     * Appended to the failure text when run hits a reflection error in Upstream.
     */
    static final String RETRY_SHARE =
            "Tap Retry. If it stops again, share the build log with a bug report.";
    /**
     * Appended to every failure text of the build with mods, which has no Resume card of its own.
     */
    private static final String MODS_AGAIN =
            "Try again from the game's Mods section: hold the cover, then open the Game tab.";
    /**
     * Leads the failure thrown when the check reports an untested version and the player has not
     * chosen to build anyway.
     */
    private static final String UNTESTED =
            "This game version is untested. To try it anyway, open the game page and tap Build anyway.";
    /**
     * Step names as the job reports them in "step" and under "steps". Their order must match
     * STEP_TEXT, and stepText relies on index 2 being "split" and index 3 being "shaders".
     */
    private static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};
    /** What each step says while it works. */
    private static final String[] STEP_TEXT = {
            "Checking the game files",
            "Converting the game's code",
            "Finding the shaders",
            "Making shaders for this phone",
            "Finishing up",
    };

    /** How long after the failure the packer may still be running the job before we trust the relaxed check. */
    private static final long RUN_END_MS = 30_000;
    /**
     * Root that BuildWatch scans for the packer's processes, to count their CPU ticks and find the
     * pids to kill.
     */
    private static final File PROC = new File("/proc");
    /**
     * Clock ticks per second, handed to the watch to turn CPU tick counts into time.
     */
    private static final long TICKS = ticks();

    /**
     * Receives a percent and a line of text. It is called on the thread that runs run or
     * runModded.
     */
    interface Progress {
        void on(int percent, String step);
    }

    /**
     * Only the application context is kept, because it is used for the whole build, including
     * binds, foreground service starts and resources.
     */
    private final Context appContext;
    /**
     * bind and unbind post to this handler, so link changes happen on the main thread, which is
     * also where Link's messages arrive.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Checked by the poll loops, waitForPacker and runEnded; a cancel ends the poll loop within
     * about a second.
     */
    private volatile boolean cancelled;
    /** Set when the packer first answers. */
    private volatile boolean heard;
    /**
     * The current binding. It is null before bind has run, after a refused bind, and after unbind.
     */
    private volatile Link link;
    /** The last job JSON the packer sent. */
    private volatile String fromService;
    /**
     * Elapsed realtime when fromService was stored. A report is preferred over the file only when
     * this is later than the loop's last seen change.
     */
    private volatile long fromServiceAt;
    /**
     * Set only after startForegroundService returns without throwing.
     */
    private volatile boolean jobStarted;
    /**
     * The job file of this build. It is set before bind so that Link can tell this build's reports
     * from another job's.
     */
    private volatile File ownFile;
    /** Whether the packer still runs another job. */
    private volatile boolean otherRuns;
    /**
     * Name and state from the other job's report; each stays empty when that report lacks it or is
     * not JSON.
     */
    private volatile String otherName = "", otherState = "";
    /**
     * The other job's file, which waitForPacker hands to endPacker to mark it paused when it
     * hangs.
     */
    private volatile File otherFile;
    /**
     * The other job's last raw report, kept so that only a changed report moves otherChangedAt.
     */
    private volatile String otherJson;
    /** The uptime the other job last changed its report. */
    private volatile long otherChangedAt;
    /**
     * Every percent shown comes from this model. It starts as prepare-only until weigh replaces
     * it.
     */
    private volatile BuildPercent percent = BuildPercent.prepareOnly();
    /**
     * Set to the fallback title at the start of each build; it keys the lines written to the
     * shared build log.
     */
    private volatile String logId;

    Prepare(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /** Whether the packer was asked to start the job. */
    boolean jobStarted() {
        return jobStarted;
    }

    /**
     * Swaps in the progress model and returns this so the call can be chained before run.
     */
    Prepare weigh(BuildPercent percent) {
        this.percent = percent;
        return this;
    }

    /**
     * Before run or runModded sets logId, lines go to the shared log with a null id.
     */
    private void log(String line) {
        Log.i(TAG, line);
        BuildLogShare.line(appContext, logId, line);
    }

    /**
     * Only raises the flag. The loops notice it at their next check and end with a "cancelled"
     * Failure.
     */
    void cancel() {
        cancelled = true;
    }

    /**
     * Makes a game's pack, if not already made.
     *
     * @param gameFile the game's files
     * @param destination a folder chosen for this game's pack, or null
     * @return the pack's folder
     * @throws BuildListener.Failure with a text the player can act on
     */
    File run(File gameFile, String fallbackTitle, File destination, boolean tryAnyway,
            Progress progress) throws IOException {
        // Set first so that every log line of this build lands under the game's name.
        logId = fallbackTitle;
        // Only reflection errors are rewrapped here; IOExceptions, including the Failure texts
        // thrown inside, pass through unchanged.
        try {
            return run0(gameFile, fallbackTitle, destination, tryAnyway, progress);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "prepare: upstream reflection", e);
            BuildLogShare.line(appContext, logId, "prepare: upstream reflection: " + e);
            throw new IOException("The build could not start because of a problem in the app."
                    + " " + RETRY_SHARE);
        } finally {
            // However the build ends, the heat-pause marker is cleared and the unbind is posted,
            // so a later build binds afresh.
            BuildPipeline.heatPaused(null);
            unbind();
        }
    }

    private File run0(File gameFile, String fallbackTitle, File destination, boolean tryAnyway,
            Progress progress) throws IOException, ReflectiveOperationException {
        // hold gives the model's waiting percent at this moment, before anything is known about
        // the job.
        progress.on(percent.hold(SystemClock.elapsedRealtime()), STEP_TEXT[0]);

        // The title id read from the game files; the name given from outside stands in when it
        // cannot be read.
        String titleId;
        // Reading the title may fail through reflection or at run time; in either case, and when
        // the result is empty, the fallback title is used.
        try {
            titleId = Upstream.titleIdOf(gameFile);
        } catch (ReflectiveOperationException | RuntimeException e) {
            titleId = fallbackTitle;
        }
        if (titleId == null || titleId.isEmpty()) titleId = fallbackTitle;

        // An earlier job of this game, and whether the player chose to build it anyway.
        File oldJobFile = Upstream.jobFileOf(Upstream.workOf(gameFile, titleId));
        Object relaxed = null;
        boolean askedAnyway = false;
        // Any failure to read the earlier job makes it count as absent, and its "build anyway"
        // choice is then forgotten.
        if (oldJobFile.isFile()) {
            try {
                relaxed = Upstream.jobRead(oldJobFile);
                askedAnyway = Boolean.TRUE.equals(
                        Upstream.call(relaxed.getClass(), relaxed, "tryAnyway", new Class[0]));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                askedAnyway = false;
                relaxed = null;
            }
        }
        // Captured before relaxed may be dropped as stale, so that the old job's report time still
        // goes into the stale set below.
        final long relaxedUpdated = relaxed == null ? -1 : updatedOf(relaxed);
        final boolean startsFresh = relaxed == null;
        boolean anyway = askedAnyway;
        boolean packStale = false;
        // A game file imported again since its pack was made: everything made from it is made again.
        if (relaxed != null) {
            try {
                packStale = PackNote.stale(Upstream.jobPack(relaxed));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            if (packStale) {
                log("prepare: " + gameFile.getName() + " was imported again since its pack"
                        + " was made: the shaders and the pack are made again");
                anyway = false;
            }
        }
        // A first check with startsFresh true when there is no earlier job, and with the relaxed
        // checks only when anyway still holds.
        Object check = Upstream.dumpCheck(gameFile, startsFresh, anyway);

        String err = (String) Upstream.get(check, "error");
        // For an untested version: without Try anyway now or a remembered choice, the build fails
        // as "wrong_version". Otherwise it checks again relaxed. For example, a remembered choice
        // cancelled by a re-import gets a second check with anyway set to true. If that second
        // check is clean, its result replaces the first; if not, err stays and the block below
        // reports it.
        if (err != null && !anyway && Boolean.TRUE.equals(Upstream.get(check, "otherBuild"))) {
            if (!tryAnyway && !askedAnyway) {
                String detail = Upstream.str(Upstream.get(check, "detail"));
                throw new BuildListener.Failure(
                        UNTESTED + "\n" + err + (detail.isEmpty() ? "" : "\n" + detail)
                                + "\nBuild anyway may make a game that does not start or crashes,"
                                + " and its first build looks at every shader.", "wrong_version");
            }
            log("prepare: untested version (" + err + "), building anyway"
                    + " (the player chose Build anyway)");
            Object again = Upstream.dumpCheck(gameFile, startsFresh, true);
            if (Upstream.get(again, "error") == null) {
                progress.on(percent.percent(), "Untested game version, building it anyway");
                check = again;
                err = null;
                anyway = true;
            }
        }
        // Any error left ends the build. A known problem of the version folder is only looked up
        // when the error is not an untested version, and it then replaces both the head and the
        // error text.
        if (err != null) {
            boolean otherBuild = Boolean.TRUE.equals(Upstream.get(check, "otherBuild"));
            String detail = Upstream.str(Upstream.get(check, "detail"));
            // A game version folder with a known problem brings its own sentence.
            String known = otherBuild ? null : VersionFolder.why(gameFile);
            String head = known != null ? known
                    : otherBuild
                    ? "This game version is untested."
                    : "Checking the game files stopped. The app cannot use these game files as they are.";
            throw new BuildListener.Failure(head + (known != null ? "" : ("\n" + err))
                    + (detail.isEmpty() ? "" : ("\n" + detail)),
                    otherBuild ? "wrong_version" : "invalid_dump");
        }

        // The title id the check found in the game files wins over the one read before.
        String dumpTitle = Upstream.str(Upstream.get(check, "titleId"));
        if (!dumpTitle.isEmpty()) titleId = dumpTitle;

        // The dump path and version identify which game files a job was made from; the earlier job
        // is compared with them below.
        File dump = (File) Upstream.get(check, "dump");
        long dumpVersion = ((Number) Upstream.get(check, "version")).longValue();

        // A stale pack's job is not resumed; its pack may still be adopted below.
        if (packStale) relaxed = null;

        Object job = null;
        if (relaxed != null) {
            String state = Upstream.jobState(relaxed);
            // mine holds only when the earlier job used the same dump path and the same version.
            boolean mine = Upstream.jobDump(relaxed).getPath().equals(dump.getPath())
                    && Upstream.jobVersion(relaxed) == dumpVersion;
            // A different destination with unfinished work is ambiguous.
            if (destination != null && !destination.equals(Upstream.jobPack(relaxed))) {
                if (mine && !state.equals("done") && !state.isEmpty()) {
                    throw new BuildListener.Failure(
                            "This game has an unfinished build in another folder. To go on"
                                    + " with it, pick that folder as the game's Build destination,"
                                    + " then tap Build.\n" + Upstream.jobPack(relaxed),
                            "other");
                }
                mine = false;
            }
            // Only these four states are resumed. A "done" job goes on to the up-to-date check
            // instead.
            if (mine && (state.equals("running") || state.equals("paused")
                    || state.equals("failed") || state.equals("pending"))) {
                job = relaxed;
            } else {
                // A done job is reused as it is only when its pack folder still exists, can be
                // read, still matches the game files and kit, and keeps its original main. The
                // game is then registered and nothing is started.
                if (mine && state.equals("done") && Upstream.jobPack(relaxed).isDirectory()
                        && Upstream.packRead(Upstream.jobPack(relaxed)) != null
                        && current(Upstream.jobPack(relaxed), dump, titleId)
                        && !noOrig(Upstream.jobPack(relaxed))) {
                    progress.on(percent.prepared(SystemClock.elapsedRealtime()), "Already built");
                    Upstream.addGame(appContext, relaxed);
                    return Upstream.jobPack(relaxed);
                }
                // An unfinished job that is not resumed, such as one made from other game files,
                // blocks the build. An empty state does not.
                if (!state.equals("done") && !state.isEmpty()) {
                    throw new BuildListener.Failure(
                            "These game files already have an unfinished build of another version."
                                    + " Let that build finish, or delete its working files, then tap Retry.\n"
                                    + Upstream.jobPack(relaxed),
                            "other");
                }
            }
        }

        // Either there was no usable earlier job or the earlier one was done but outdated.
        if (job == null) {
            // A pack already made for this game is adopted: only the parts that no longer match
            // the game files are made again.
            File pack;
            // Without a chosen destination the app's usual pack folder is looked up; failing to
            // find it just means nothing is adopted.
            if (destination == null) {
                try {
                    pack = Upstream.packFor(appContext, dump, titleId);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    pack = null;
                }
            } else {
                pack = destination;
            }
            Object parsed = pack == null ? null : Upstream.packRead(pack);
            // A pack is adopted only when it reads back, is not a simulated pack, and belongs to
            // the same title.
            if (parsed != null
                    && !Boolean.TRUE.equals(Upstream.get(parsed, "simulated"))
                    && titleId.equals(Upstream.str(Upstream.get(parsed, "titleId")))) {
                String why = Upstream.packBlocking(appContext, parsed, dump);
                String shaderState = Upstream.packShaders(pack, titleId);
                boolean stale = packStale || PackNote.stale(pack);
                boolean kitStale = "build".equals(Kits.fix(appContext, titleId, pack));
                // A newer build kit forces both code and shaders to be made again. Code is also
                // redone when the pack is blocked, lacks the original main, or its code does not
                // match.
                boolean code = why != null || noOrig(pack)
                        || Boolean.FALSE.equals(Upstream.packCode(appContext, parsed, dump))
                        || kitStale;
                boolean shaders = shaderState != null || stale
                        || needsShaderRepair(pack, titleId) || kitStale;
                // The adopted job is saved and remembered even when nothing needs redoing, so the
                // game keeps a job record for its pack.
                job = Upstream.jobAdopt(check, pack, code, shaders);
                Upstream.jobSave(job);
                Upstream.jobRemember(appContext, Upstream.jobFile(job));
                if (!code && !shaders) {
                    progress.on(percent.prepared(SystemClock.elapsedRealtime()),
                            "The game's build is up to date, nothing to do");
                    Upstream.addGame(appContext, job);
                    return pack;
                }
                log("prepare: redoing " + (code ? "code " : "") + (shaders ? "shaders " : "")
                        + "of " + pack + (why != null ? " (" + why + ")" : "")
                        + (shaderState != null ? " (" + shaderState + ")" : "")
                        + (stale ? " (the game file was imported again)" : "")
                        + (kitStale ? " (a newer build kit)" : ""));
            }
        }

        // A new job goes into the chosen destination or, without one, into the app's own pack
        // folder for this title.
        if (job == null) {
            job = Upstream.jobCreate(check,
                    destination != null ? destination : Upstream.appPack(appContext, titleId));
            Upstream.jobSave(job);
            Upstream.jobRemember(appContext, Upstream.jobFile(job));
        }
        // The choice to build anyway is written into the job, so the packer runs the relaxed
        // checks.
        if (anyway && !Upstream.jobTryAnyway(job)) {
            Upstream.jobTryAnyway(job, true);
            Upstream.jobSave(job);
        }
        // Trying anyway changes only how the checks run, so a failed job goes on where it stopped.
        if (tryAnyway && job == relaxed && Upstream.jobState(job).equals("failed")
                && "anyway".equals(Upstream.jobFix(job))
                && !Upstream.jobTryAnyway(job)) {
            log("prepare: going on with the checks relaxed (the player chose Try anyway)");
            Upstream.jobTryAnyway(job, true);
            Upstream.jobSave(job);
        }
        File jobFile = Upstream.jobFile(job);
        log("prepare: job " + jobFile + " ("
                + (job == relaxed ? ("resumed, it was " + Upstream.jobState(job)) : "new")
                + "), pack " + Upstream.jobPack(job));
        // The folder two levels above the job file is remembered as this title's log folder, or
        // null when the job file has no parent.
        BuildLogShare.remember(appContext, titleId,
                jobFile.getParentFile() == null ? null : jobFile.getParentFile().getParentFile());

        // The model is told how far each step already got, so a resumed job does not start from
        // zero.
        percent.before(stepStates(job));
        // Report times of the job as saved now and of the earlier job; a report carrying one of
        // them reads as no state. For example, a job saved with updated 5000 that last failed
        // still shows "failed" with updated 5000 until the packer writes a new report, and the
        // loop keeps waiting instead of failing on it.
        final Set<Long> stale = earlier(updatedOf(job), relaxedUpdated);
        ownFile = jobFile;
        bind();
        // Runs after bind so that Link's reports can say whether the packer is busy with another
        // game. It blocks until the packer is free or throws when cancelled.
        waitForPacker(progress);
        // Wall-clock start, compared below with the reports' updated values and with Android's
        // exit records.
        final long started = System.currentTimeMillis();

        long hang = BuildService.hangMs(appContext);
        try {
            // Android may refuse a foreground start from the background and throw. The job on disk
            // is untouched, so the player is sent to Resume.
            appContext.startForegroundService(Upstream.packStart(appContext, jobFile));
            jobStarted = true;
        } catch (RuntimeException e) {
            log("PackService start refused: " + e);
            throw new BuildListener.Failure(
                    "Android did not let the build start in the background."
                    + " Nothing is lost. Open " + appName() + " and tap Resume on the game's card.",
                    "cancelled");
        }

        progress.on(percent.hold(SystemClock.elapsedRealtime()), STEP_TEXT[0]);
        long lastChange = SystemClock.elapsedRealtime();
        // The watch is built from uptime and the hang limit, and is fed each change and pause
        // below.
        BuildWatch.Watch clock = new BuildWatch.Watch(SystemClock.uptimeMillis(), hang);
        long lastRead = lastChange;
        // Trying anyway restarts the job once without the player.
        boolean relaxedRun = false;
        String lastJson = null;
        // Only cancel ends this loop normally; every other exit returns or throws from inside it.
        while (!cancelled) {
            SystemClock.sleep(1_000);

            // A report the packer sent after the last change is newer than the job file on disk.
            String json = read(jobFile);
            String sent = this.fromService;
            if (sent != null && fromServiceAt > lastChange) json = sent;
            // A missing or unreadable job file is tolerated for 30 s after the last good read,
            // which at first is the start of the run.
            if (json == null) {
                if (SystemClock.elapsedRealtime() - lastRead > 30_000) {
                    log("prepare: the job file went missing: " + jobFile);
                    throw new BuildListener.Failure("The build lost track of its progress. Tap Retry.",
                            "other");
                }
                continue;
            }
            lastRead = SystemClock.elapsedRealtime();
            // Any new text counts as progress for the watch, even text that then fails to parse.
            if (!json.equals(lastJson)) {
                clock.changed(SystemClock.uptimeMillis());
                lastJson = json;
                lastChange = lastRead;
            }

            JSONObject o;
            try {
                // A report that is not valid JSON is skipped until the next read.
                o = new JSONObject(json);
            } catch (JSONException e) {
                continue;
            }
            String state = o.optString("state");
            String reason = o.optString("reason");
            String step = o.optString("step");
            // A report from before this run is not this run's state.
            if (stale.contains(o.optLong("updated", -1))) state = "";

            // An unknown or missing step counts as step 0, since indexOf returns -1.
            int at = Math.max(0, Arrays.asList(STEPS).indexOf(step));
            JSONObject stepReport = o.optJSONObject("steps") == null ? null
                    : o.optJSONObject("steps").optJSONObject(STEPS[at]);
            long done = stepReport == null ? 0 : stepReport.optLong("done");
            long total = stepReport == null ? 0 : stepReport.optLong("total");
            String stage = stepReport == null ? "" : stepReport.optString("stage");

            // The finished job is read again from disk so that the pack and the game's record use
            // what the packer saved.
            if (state.equals("done")) {
                log("prepare: the job is done");
                progress.on(percent.prepared(SystemClock.elapsedRealtime()), "Build finished");
                Object finished = Upstream.jobRead(jobFile);
                note(Upstream.jobPack(finished), o);
                Upstream.addGame(appContext, finished);
                return Upstream.jobPack(finished);
            }
            // Failures are sorted in order: damaged game files, then a missing add-on the player
            // must supply, then any failure that may not be retried relaxed. Only what is left is
            // retried automatically.
            if (state.equals("failed")) {
                String error = o.optString("error");
                log("prepare: the job failed at " + step + ": " + error
                        + (o.optString("error_detail").isEmpty() ? ""
                        : (" (" + o.optString("error_detail").replace('\n', ' ') + ")")));
                String fix = o.optString("fix");
                String cause = o.optString("cause");
                if ("game_file_damaged".equals(cause)) {
                    throw new BuildListener.Failure(error, "file_damaged");
                }
                // AutoRelax.asks picks the failures that need something from the player; they end
                // the build as "addon_missing" with the packer's own text.
                if (AutoRelax.asks(fix, cause, o.optBoolean("try_anyway"))) {
                    String detail = o.optString("error_detail");
                    throw new BuildListener.Failure(
                            error + (detail.isEmpty() ? "" : ("\n" + detail)),
                            "addon_missing");
                }
                // relaxedRun is passed along, so whether a second automatic relaxed retry happens
                // is AutoRelax.auto's decision.
                if (!AutoRelax.auto(fix, cause, o.optBoolean("try_anyway"), relaxedRun)) {
                    String detail = o.optString("error_detail");
                    throw new BuildListener.Failure(
                            PrepareText.failureSummary(STEP_TEXT[at], error, detail),
                            BuildWatch.full(error, detail)
                                    ? "out_of_space" : "tool_stopped");
                }
                // The job is only changed once the packer no longer runs it.
                boolean runEnded = runEnded();
                if (cancelled) break;
                if (!runEnded) {
                    log("prepare: the packer still ran the failed job 30 s after it failed: not trying anyway now");
                    throw new BuildListener.Failure(
                            PrepareText.failureSummary(STEP_TEXT[at], error, o.optString("error_detail")), "tool_stopped");
                }
                log("prepare: failed with the Try anyway fix (" + error
                        + "): going on with the checks relaxed");
                // The failure report's time and the job's time before and after saving all go into
                // the stale set, so neither the failure nor the freshly saved file is read as the
                // new run's state.
                Object recorded = Upstream.jobRead(jobFile);
                add(stale, o.optLong("updated", -1));
                add(stale, updatedOf(recorded));
                Upstream.jobTryAnyway(recorded, true);
                Upstream.jobSave(recorded);
                add(stale, updatedOf(recorded));
                // Clearing lastJson makes the next read count as a change, and clearing
                // fromService keeps the failed report from being reused.
                lastJson = null;
                fromService = null;
                lastChange = SystemClock.elapsedRealtime();
                clock.changed(SystemClock.uptimeMillis());
                progress.on(percent.hold(SystemClock.elapsedRealtime()),
                        "Trying anyway: " + STEP_TEXT[at]);
                // Restarts the packer on the same job file; the failed step goes on with the
                // checks relaxed.
                try {
                    appContext.startForegroundService(Upstream.packStart(appContext, jobFile));
                    relaxedRun = true;
                } catch (RuntimeException e) {
                    throw new BuildListener.Failure(
                            "Android did not let the build start again."
                            + " Nothing is lost. Open " + appName() + " and tap Resume on the game's card.",
                            "cancelled");
                }
                continue;
            }
            BuildPipeline.prepareStage(at, done, total);
            // weigh returns a held percent when the state is empty, such as for a stale report.
            int now = weigh(o, at, state);
            // While the packer waits out heat and may be overridden, the pipeline is told which
            // build is heat-paused; any other state clears it.
            BuildPipeline.heatPaused(goOn(state, reason, o) ? logId : null);

            if (state.equals("paused")) {
                // A pause written before this run started is the old run's for its first 30 s.
                if (o.optLong("updated", 0) < started
                        && System.currentTimeMillis() - started < 30_000) {
                    progress.on(now, STEP_TEXT[at]);
                } else {
                    // Pauses such as "user", "hung" or "timeout" end the wait; thermal and battery
                    // pauses are waited out with the reason shown.
                    if (stops(reason)) {
                        log("prepare: the job paused at " + step + " (" + reason + ")");
                        throw new BuildListener.Failure(pausedText(reason)
                                + " Tap Resume on the game's card to go on.", "cancelled");
                    }
                    progress.on(now,
                            pausedLine(reason, o) + " " + stepText(at, done, total, stage));
                    // While the packer is bound and alive during a pause, lastChange keeps moving,
                    // so only reports sent from now on replace the file.
                    if (packerHolds()) lastChange = SystemClock.elapsedRealtime();
                    clock.paused(SystemClock.uptimeMillis(), packerHolds());
                    watch(clock, jobFile, step, stage, started, false);
                }
            } else {
                progress.on(now, stepText(at, done, total, stage));
                watch(clock, jobFile, step, stage, started, false);
            }
        }
        // Reached only when cancel was called; the job on disk is left as the packer last saved
        // it.
        throw new BuildListener.Failure(
                "Build cancelled. What it made so far is kept. Tap Resume on the game's card to go on.",
                "cancelled");
    }

    /** The report times of earlier runs; the unknown ones are left out. */
    private static Set<Long> earlier(long... values) {
        Set<Long> set = new HashSet<>();
        for (long value : values) if (value > 0) set.add(value);
        return set;
    }

    private static void add(Set<Long> set, long value) {
        if (value > 0) set.add(value);
    }

    /**
     * Makes a game's build with mods in its own work folder and pack.
     *
     * @return the mod pack's folder
     */
    File runModded(File gameFile, String fallbackTitle, File work, File mainPack, String modArgs,
            File pristinePack, Progress progress) throws IOException {
        logId = fallbackTitle;
        try {
            return runModded0(gameFile, fallbackTitle, work, mainPack, modArgs, pristinePack, progress);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "modded prepare: upstream reflection", e);
            BuildLogShare.line(appContext, logId, "modded prepare: upstream reflection: " + e);
            throw new IOException("The build with mods could not start because of a problem in"
                    + " the app. " + MODS_AGAIN);
        } finally {
            BuildPipeline.heatPaused(null);
            unbind();
        }
    }

    /** Writes the pack's note for a finished build. */
    private static void note(File pack, JSONObject status) {
        JSONArray addon = status.optBoolean("try_anyway")
                ? status.optJSONArray("addon_missing") : null;
        try {
            PackNote.built(pack, addon == null ? 0 : addon.optLong(0),
                    addon == null ? 0 : addon.optLong(1));
        } catch (IOException e) {
            Log.w(TAG, "prepare: the pack's note: " + e.getMessage());
        }
    }

    /** Whether a finished pack has nothing left to rebuild, answered the way {@link #run} answers it. */
    boolean upToDate(File pack, File dump, String titleId) {
        try {
            if (pack == null || !pack.isDirectory()) return true;
            return !PackNote.stale(pack) && !noOrig(pack)
                    && current(pack, dump, titleId);
        } catch (IOException | RuntimeException ignored) {
            return true;
        }
    }

    /** A pack whose main was changed but whose original main was not kept. */
    private static boolean noOrig(File pack) {
        return new File(pack, "main.changed.tsv").isFile()
                && !new File(pack, "main.orig.bin").isFile();
    }

    /** Whether a finished pack's code and shaders still match the game files and the build kit. */
    private boolean current(File pack, File dump, String titleId)
            throws IOException {
        try {
            Object info = Upstream.packRead(pack);
            return info != null
                    && Upstream.packBlocking(appContext, info, dump) == null
                    && !Boolean.FALSE.equals(Upstream.packCode(appContext, info, dump))
                    && Upstream.packShaders(pack, titleId) == null
                    && !needsShaderRepair(pack, titleId)
                    && !"build".equals(Kits.fix(appContext, titleId, pack));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }

    /** Whether the pack's shader library lacks static shaders that this game's build requires. */
    private boolean needsShaderRepair(File pack, String titleId) throws IOException {
        if (PackNote.without(pack) != null) return false;
        File dmsh = new File(pack, "shaders/v-67daf7a35f16/dmsh_vk.lib");
        if (!dmsh.isFile()) return false;
        boolean matches;
        try {
            // The pack's "builds" entry is read and cast to a list of names without checking its
            // element type.
            List<String> builds = (List<String>) Upstream.get(Upstream.packRead(pack), "builds");
            matches = RuntimeShaderMap.matchesBuild(Kits.tables(appContext, titleId), titleId, builds);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
        if (!matches) return false;
        int missing;
        try {
            // A library that cannot be read is treated as missing shaders, so the shaders are made
            // again.
            missing = RuntimeShaderMap.missingStatic(Kits.tables(appContext, titleId), titleId, dmsh);
        } catch (IOException e) {
            log("prepare: the shader library of " + titleId + " cannot be checked ("
                    + e.getMessage() + "): rebuilding shaders");
            return true;
        }
        if (missing > 0) {
            log("prepare: " + missing + " required static shaders are absent from " + titleId
                    + ": rebuilding shaders");
        }
        return missing > 0;
    }

    private File runModded0(File gameFile, String fallbackTitle, File work, File mainPack,
            String modArgs, File pristinePack, Progress progress)
            throws IOException, ReflectiveOperationException {
        progress.on(percent.hold(SystemClock.elapsedRealtime()), STEP_TEXT[0]);

        String titleId;
        try {
            titleId = Upstream.titleIdOf(gameFile);
        } catch (ReflectiveOperationException | RuntimeException e) {
            titleId = fallbackTitle;
        }
        if (titleId == null || titleId.isEmpty()) titleId = fallbackTitle;

        // The modded build always checks as a fresh start with the relaxed checks, so no
        // untested-version prompt is shown here.
        Object check = Upstream.dumpCheck(gameFile, true, true);
        String err = (String) Upstream.get(check, "error");
        if (err != null) {
            throw new BuildListener.Failure(
                    "The app cannot use these game files for a build with mods.\n" + err,
                    "invalid_dump");
        }
        String dumpTitle = Upstream.str(Upstream.get(check, "titleId"));
        if (!dumpTitle.isEmpty()) titleId = dumpTitle;

        // The build with mods has its own work folder; its job there is resumed only while it
        // is unfinished and made with the same mods.
        Upstream.set(check, "work", work);
        File oldJobFile = Upstream.jobFileOf(work);
        long staleJob = -1;
        Object current = null;
        if (oldJobFile.isFile()) {
            try {
                current = Upstream.jobRead(oldJobFile);
                staleJob = updatedOf(current);
                String state = Upstream.jobState(current);
                String args = Upstream.str(
                        Upstream.call(current.getClass(), current, "modArgs", new Class[0]));
                // A done job, or one made with other mod arguments, is not resumed; a null modArgs
                // compares as the empty string.
                if (state.equals("done") || !args.equals(modArgs == null ? "" : modArgs)) {
                    current = null;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                current = null;
            }
        }
        Object job = current;
        if (job == null) {
            // The new job writes into mainPack and takes the shaders from the pack without mods
            // instead of making them.
            job = Upstream.jobCreate(check, mainPack);
            Upstream.jobModArgs(job, modArgs == null ? "" : modArgs);
            // The shaders of the pack without mods are reused.
            Upstream.jobReuseShaders(job, pristinePack);
            Upstream.jobSave(job);
        }
        File jobFile = Upstream.jobFile(job);
        log("modded prepare: job " + jobFile + " ("
                + (current == job ? ("resumed, it was " + Upstream.jobState(job)) : "new")
                + "), pack " + mainPack);
        // The work folder itself is remembered as the log folder for this title.
        BuildLogShare.remember(appContext, titleId, work);

        percent.before(stepStates(job));
        // As in run, the job's current report time and the old job's time are ignored until the
        // packer writes anew.
        final Set<Long> stale = earlier(updatedOf(job), staleJob);
        ownFile = jobFile;
        bind();
        waitForPacker(progress);
        final long started = System.currentTimeMillis();

        long hang = BuildService.hangMs(appContext);
        try {
            appContext.startForegroundService(Upstream.packStart(appContext, jobFile));
            jobStarted = true;
        } catch (RuntimeException e) {
            log("PackService start refused (modded): " + e);
            throw new BuildListener.Failure(
                    "Android did not let the build with mods start in the background."
                    + " Nothing is lost. " + MODS_AGAIN, "cancelled");
        }

        progress.on(percent.hold(SystemClock.elapsedRealtime()), STEP_TEXT[0]);
        long lastChange = SystemClock.elapsedRealtime();
        BuildWatch.Watch clock = new BuildWatch.Watch(SystemClock.uptimeMillis(), hang);
        long lastRead = lastChange;
        String lastJson = null;
        while (!cancelled) {
            SystemClock.sleep(1_000);
            String json = read(jobFile);
            String sent = this.fromService;
            if (sent != null && fromServiceAt > lastChange) json = sent;
            if (json == null) {
                if (SystemClock.elapsedRealtime() - lastRead > 30_000) {
                    log("prepare: the modded build's job file went missing: " + jobFile);
                    throw new BuildListener.Failure(
                            "The build with mods lost track of its progress. " + MODS_AGAIN, "other");
                }
                continue;
            }
            lastRead = SystemClock.elapsedRealtime();
            if (!json.equals(lastJson)) {
                clock.changed(SystemClock.uptimeMillis());
                lastJson = json;
                lastChange = lastRead;
            }

            JSONObject o;
            try {
                o = new JSONObject(json);
            } catch (JSONException e) {
                continue;
            }
            String state = o.optString("state");
            String reason = o.optString("reason");
            String step = o.optString("step");
            if (stale.contains(o.optLong("updated", -1))) state = "";

            int at = Math.max(0, Arrays.asList(STEPS).indexOf(step));
            JSONObject stepReport = o.optJSONObject("steps") == null ? null
                    : o.optJSONObject("steps").optJSONObject(STEPS[at]);
            long done = stepReport == null ? 0 : stepReport.optLong("done");
            long total = stepReport == null ? 0 : stepReport.optLong("total");
            String stage = stepReport == null ? "" : stepReport.optString("stage");

            if (state.equals("done")) {
                progress.on(percent.prepared(SystemClock.elapsedRealtime()), "Build with mods finished");
                // The pack is read from the job object held here rather than re-read from disk.
                return (File) Upstream.call(job.getClass(), job, "pack", new Class[0]);
            }
            // Any failure ends the build with mods; unlike run, there is no relaxed retry.
            if (state.equals("failed")) {
                String error = o.optString("error");
                String detail = o.optString("error_detail");
                throw new BuildListener.Failure(PrepareText.failureSummary(STEP_TEXT[at], error, detail)
                        + "\n" + MODS_AGAIN,
                        BuildWatch.full(error, detail) ? "out_of_space" : "tool_stopped");
            }
            BuildPipeline.prepareStage(at, done, total);
            int now = weigh(o, at, state);
            BuildPipeline.heatPaused(goOn(state, reason, o) ? logId : null);

            // Unlike run, a pause from before this run is not given a 30 s grace.
            if (state.equals("paused")) {
                if (stops(reason)) {
                    throw new BuildListener.Failure(pausedText(reason) + " " + MODS_AGAIN,
                            "cancelled");
                }
                progress.on(now,
                        pausedLine(reason, o) + " " + stepText(at, done, total, stage));
                if (packerHolds()) lastChange = SystemClock.elapsedRealtime();
                clock.paused(SystemClock.uptimeMillis(), packerHolds());
                watch(clock, jobFile, step, stage, started, true);
            } else {
                progress.on(now, stepText(at, done, total, stage));
                watch(clock, jobFile, step, stage, started, true);
            }
        }
        // The job is left as it is on disk.
        throw new BuildListener.Failure("Build cancelled.", "cancelled");
    }

    /**
     * An empty state gives the held percent. Otherwise the state, done and total of each step go
     * to the model, together with the shader step's stage and its "eta", or -1 when the job gives
     * none.
     */
    private int weigh(JSONObject o, int at, String state) {
        long now = SystemClock.elapsedRealtime();
        if (state.isEmpty()) return percent.hold(now);
        JSONObject steps = o.optJSONObject("steps");
        String[] s = new String[STEPS.length];
        long[] d = new long[STEPS.length];
        long[] t = new long[STEPS.length];
        for (int i = 0; i < STEPS.length; i++) {
            JSONObject report = steps == null ? null : steps.optJSONObject(STEPS[i]);
            s[i] = report == null ? "" : report.optString("state");
            d[i] = report == null ? 0 : report.optLong("done");
            t[i] = report == null ? 0 : report.optLong("total");
        }
        JSONObject rep = steps == null ? null : steps.optJSONObject("shaders");
        return percent.job(at, s, d, t,
                rep == null ? "" : rep.optString("stage"),
                rep == null ? -1 : rep.optLong("eta", -1),
                state.equals("running"), now);
    }

    /**
     * Gives "" for each step the job lacks, and for all steps when the job's JSON cannot be
     * reached.
     */
    private static String[] stepStates(Object job) {
        String[] states = new String[STEPS.length];
        Arrays.fill(states, "");
        try {
            JSONObject lot = (JSONObject) Upstream.get(job, "json");
            lot = lot.optJSONObject("steps");
            for (int i = 0; i < STEPS.length; i++) {
                JSONObject report = lot == null ? null : lot.optJSONObject(STEPS[i]);
                if (report != null) states[i] = report.optString("state");
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return states;
    }

    /**
     * Examples: step 3 at stage "check" shows "Checking the saved shaders"; stage "code" with done
     * 37 of total 80 shows the step text with "(46 %)", since 3700 / 80 rounds down to 46. Step 2
     * with 1234 of 5000 shows "Finding the shaders: 1,234 of 5,000 files" in a locale that groups
     * digits with commas.
     */
    private static String stepText(int at, long done, long total, String stage) {
        if (at == 3) {
            if (stage.equals("library") || stage.equals("done")) return "Saving the shaders";
            if (stage.equals("check")) return "Checking the saved shaders";
        }
        if (stage.equals("code") && total > 0) {
            // For code the share done is shown instead of a count.
            return String.format(Locale.getDefault(), "%s (%d %%)",
                    STEP_TEXT[at], Math.min(100, done * 100 / total));
        }
        if (total > 0) {
            return String.format(Locale.getDefault(), "%s: %,d of %,d%s", STEP_TEXT[at], done, total,
                    at == 2 ? " files" : "");
        }
        return STEP_TEXT[at];
    }

    /** The pause reasons that end the wait instead of waiting the pause out. */
    private static boolean stops(String reason) {
        switch (reason) {
            case "timeout":
            case "apk":
            case "hung":
            case "user":
            case "ended":
            case "refused":
                return true;
            default:
                return false;
        }
    }

    /**
     * A user pause gets its own sentence; every other reason is worded by reasonText.
     */
    private static String pausedText(String reason) {
        if (reason.equals("user")) return "You paused the build.";
        return "Paused: " + reasonText(reason) + ".";
    }

    /**
     * True only for a thermal pause whose job allows the player to override it with "go_on".
     */
    static boolean goOn(String state, String reason, JSONObject job) {
        return state.equals("paused") && reason.equals("thermal")
                && job.optBoolean("go_on");
    }

    /**
     * Only an overridable heat pause gets one of the extra hints after the reason.
     */
    static String pausedLine(String reason, JSONObject job) {
        String line = "Paused: " + reasonText(reason) + ".";
        if (!goOn("paused", reason, job)) return line;
        return line + (job.optInt("heat_pauses") >= HOT_AGAIN_AT
                ? " " + HOT_AGAIN
                : " If the phone does not feel hot, tap Go on anyway.");
    }

    /**
     * An unknown reason is shown as it is, and an empty one as "stopped".
     */
    private static String reasonText(String reason) {
        switch (reason) {
            case "user":        return "you paused the build";
            case "thermal":     return "the phone is too hot. It goes on from where it stopped"
                                    + " when it has cooled down";
            case "battery":     return "the battery is below 20 %. Plug in the charger to go on";
            case "timeout":     return "Android allows only so much background work a day";
            case "apk":         return "the app was updated, so the shaders are made again";
            case "refused":     return "Android did not let it start in the background";
            case "hung":        return "it made no progress, so it was stopped";
            case "ended":       return "its process ended and was not started again";
            default:            return reason.isEmpty() ? "stopped" : reason;
        }
    }

    /**
     * The app's label from its resources, or "the app" when it cannot be read.
     */
    private String appName() {
        try {
            return appContext.getString(appContext.getApplicationInfo().labelRes);
        } catch (RuntimeException ignored) {
            return "the app";
        }
    }

    /**
     * -1 when the job has no readable "updated"; the stale sets never hold it.
     */
    private static long updatedOf(Object job) {
        try {
            return ((JSONObject) Upstream.get(job, "json")).optLong("updated", -1);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    /** Waits, at most {@link #RUN_END_MS}, until the packer no longer runs the job. */
    private boolean runEnded() {
        long giveUp = SystemClock.elapsedRealtime() + RUN_END_MS;
        while (true) {
            Link link = this.link;
            if (link == null || link.service == null || (link.heard && !link.alive)) return true;
            if (cancelled || SystemClock.elapsedRealtime() > giveUp) return false;
            SystemClock.sleep(100);
        }
    }

    /**
     * Android's record of how the packer's process last ended.
     *
     * @return the exit reason since {@code since}, or 0 where Android has none to give
     */
    private int packerEnd(long since) {
        try {
            ActivityManager am = appContext.getSystemService(ActivityManager.class);
            String process = appContext.getPackageName() + ":pack";
            if (am != null) {
                for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(
                            appContext.getPackageName(), 0, 16)) {
                    if (e.getTimestamp() < since) break;
                    if (!process.equals(e.getProcessName())) continue;
                    return e.getReason();
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "prepare: Android's record of the packer's end: " + e);
        }
        return 0;
    }

    /** Ends the build when the watch finds the packer gone, hung or stalled. */
    private void watch(BuildWatch.Watch clock, File jobFile, String step,
            String stage, long started, boolean library) throws BuildListener.Failure {
        long now = SystemClock.uptimeMillis();
        Link link = this.link;
        if (clock.cpuDue(now)) {
            clock.cpu(now, BuildWatch.cpuTicks(PROC, packName()), TICKS);
        }
        // The watch is told whether the bound packer says it is alive, and the uptime at which the
        // service disconnected, or 0 when unbound.
        final int verdict = clock.verdict(now, link != null && link.alive, link == null ? 0 : link.gone);
        if (verdict == 0) return;
        final String alive = library ? "The build with mods" : "The build";
        final String tail = library ? MODS_AGAIN : "Tap Resume on the game's card to go on.";
        String where = step + (stage.isEmpty() ? "" : (" (" + stage + ")"));
        if (verdict == 1) {
            // The packer's process ended.
            int why = packerEnd(started);
            log("prepare: the packer's process ended at " + where
                    + " and the job has not changed for " + BuildService.minutes(clock.backMs)
                    + " since (" + (why == 0 ? "Android has no record of why"
                    : BuildLogBundle.reason(why)) + "): the job is kept as paused");
            // hung is false here, unlike the hang case below, which asks for the packer's
            // processes to be ended.
            endPacker(jobFile, "ended", null, false);
            String ended = BuildWatch.endWords(why);
            throw new BuildListener.Failure(alive + " stopped because its process ended" + (ended.isEmpty() ? "" : " (" + ended + ")")
                    + " and Android did not start it again. What it made so far is"
                    + " kept. " + tail, "stalled");
        }
        if (verdict == 2) {
            // The packer runs but its job does not change.
            String quiet = BuildService.minutes(clock.quietMs(now));
            log("prepare: no change of the job for " + quiet + (clock.busy(now)
                    ? " while the packer used CPU time" : " and no CPU time used by the packer")
                    + ": it hangs at " + where + "; its processes are ended and the job is kept as paused");
            endPacker(jobFile, "hung", "no progress for " + quiet, true);
            throw new BuildListener.Failure(alive + " made no progress for " + quiet
                    + ", so it was stopped. What it made so far is kept. " + tail, "stalled");
        }
        log("prepare: no change of the job for " + BuildService.minutes(clock.stallMs)
                + " and the packer does not run it: stalled at " + where + "; the job is kept as paused");
        endPacker(jobFile, "ended", null, false);
        throw new BuildListener.Failure(alive + " stopped making progress. " + tail, "stalled");
    }

    /** Keeps the job paused and, when asked to, kills the packer's processes. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void endPacker(File jobFile, String reason, String detail, boolean hung) {
        Map ended = new LinkedHashMap<>();
        BuildWatch.end(new BuildWatch.Packer() {
            @Override
            public void pause() {
                keepPaused(jobFile, reason, detail);
            }

            @Override
            public void kill() {
                // The map is keyed by pid, and the key is cast to Integer for killProcess.
                ended.putAll(BuildWatch.running(PROC, packName()));
                if (!ended.isEmpty()) {
                    log("prepare: ending the packer's processes " + ended.keySet());
                }
                for (Object pid : ended.keySet()) {
                    android.os.Process.killProcess((Integer) pid);
                }
            }

            @Override
            public boolean gone() {
                return !BuildWatch.anyLeft(PROC, ended);
            }
        }, hung, () -> SystemClock.uptimeMillis(), 5000L, () -> SystemClock.sleep(50L));
    }

    /**
     * True only while a binding exists and the packer's last own report said it was alive.
     */
    private boolean packerHolds() {
        Link link = this.link;
        return link != null && link.alive;
    }

    /** Marks a running job, or one paused for heat or battery, as paused for the given reason. */
    private void keepPaused(File jobFile, String reason, String detail) {
        try {
            if (jobFile == null) return;
            Object job = Upstream.jobRead(jobFile);
            String state = Upstream.jobState(job);
            String was = "paused".equals(state)
                    ? Upstream.str(Upstream.call(job.getClass(), job, "reason", new Class[0]))
                    : "";
            boolean waiting = was.equals("thermal") || was.equals("battery");
            if ("running".equals(state) || waiting) {
                Upstream.call(job.getClass(), job, "state",
                        new Class[]{String.class, String.class, String.class}, "paused", reason, detail);
                Upstream.jobSave(job);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("prepare: the job could not be kept as paused: " + e);
        }
    }

    /**
     * The packer's process name; packerEnd matches Android's exit records against the same name.
     */
    private String packName() {
        return appContext.getPackageName() + ":pack";
    }

    /**
     * Falls back to 100 ticks per second when sysconf throws.
     */
    private static long ticks() {
        try {
            return Os.sysconf(OsConstants._SC_CLK_TCK);
        } catch (RuntimeException ignored) {
            return 100;
        }
    }

    /**
     * Returns null on any read error, including a missing file, which the poll loops count toward
     * their 30 s limit.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Runs on the main thread and does nothing if a binding exists. link is set before bindService
     * and cleared again when the bind is refused or throws.
     */
    private void bind() {
        main.post(() -> {
            if (link != null) return;
            link = new Link();
            try {
                if (!appContext.bindService(Upstream.packBind(appContext), link, Context.BIND_AUTO_CREATE)) {
                    Log.w(TAG, "PackService: bind refused");
                    link = null;
                }
            } catch (ClassNotFoundException | RuntimeException e) {
                Log.w(TAG, "PackService: bind " + e);
                link = null;
            }
        });
    }

    /**
     * link is cleared first, so the loops stop using it. Message 2, carrying this client, is sent
     * to a connected service before unbinding; failures of either step are ignored.
     */
    private void unbind() {
        main.post(() -> {
            if (link == null) return;
            Link l = link;
            link = null;
            if (l.service != null) {
                try {
                    Message m = Message.obtain(null, 2);
                    m.replyTo = l.client;
                    l.service.send(m);
                } catch (RemoteException ignored) {
                }
            }
            try {
                appContext.unbindService(l);
            } catch (RuntimeException ignored) {
            }
        });
    }

    /** Waits while the packer still runs another game's job, and ends that job if it hangs. */
    private void waitForPacker(Progress progress) throws IOException {
        // The bind is asynchronous: wait briefly for the packer's first answer.
        long grace = SystemClock.elapsedRealtime() + 3_000;
        while (!heard && !cancelled && SystemClock.elapsedRealtime() < grace) SystemClock.sleep(100);
        BuildWatch.Watch clock = new BuildWatch.Watch(SystemClock.uptimeMillis(), BuildService.hangMs(appContext));
        boolean waited = false;
        while (otherRuns && !cancelled && link != null) {
            if (!waited) {
                log("prepare: the packer still runs another job (" + otherName
                        + "): this one starts when it has ended");
                waited = true;
            }
            progress.on(percent.hold(SystemClock.elapsedRealtime()), otherName.isEmpty()
                    ? "Waiting for another game's build to finish"
                    : "Waiting for " + otherName + " to finish building");
            // Each report of a job that is not running counts as a change; a running job's clock
            // moves only when its report text changed.
            long now = SystemClock.uptimeMillis();
            // Only a running job can hang; any other state counts as a change.
            if (!"running".equals(otherState)) clock.changed(now);
            else clock.changed(otherChangedAt);
            if (clock.cpuDue(now)) clock.cpu(now, BuildWatch.cpuTicks(PROC, packName()), TICKS);
            // The packer is passed as alive with no disconnect time, so only the hang verdict, 2,
            // ends the other job.
            if (clock.verdict(now, true, 0) != 2) {
                SystemClock.sleep(1_000);
                continue;
            }
            log("prepare: the packer's other job (" + otherName + ") has not changed for "
                    + BuildService.minutes(clock.quietMs(now))
                    + (clock.busy(now) ? "" : " and the packer used no CPU time")
                    + ": it hangs; its processes are ended and it is kept as paused");
            endPacker(otherFile, "hung", "no progress for " + BuildService.minutes(clock.quietMs(now)), true);
            long until = now + 10_000;
            while (otherRuns && SystemClock.uptimeMillis() < until) SystemClock.sleep(100);
            // Cleared even if no new report arrived within 10 s, so this build goes on.
            otherRuns = false;
            break;
        }
        if (cancelled) {
            throw new BuildListener.Failure("Build cancelled.", "cancelled");
        }
        if (waited) log("prepare: the packer is free");
    }

    /**
     * One binding to the packer. Its fields are written by the main thread and read by the build's
     * thread.
     */
    private final class Link implements ServiceConnection {
        volatile Messenger service;
        volatile boolean alive;
        volatile boolean heard;
        /** The uptime at which the service disconnected. */
        volatile long gone;
        /**
         * Replies from the packer arrive on the main looper and go to onMessage.
         */
        final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), this::onMessage));

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            Message m = Message.obtain(null, 1);
            m.replyTo = client;
            try {
                service.send(m);
            } catch (RemoteException ignored) {
                service = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            alive = false;
            otherRuns = false;
            gone = SystemClock.uptimeMillis();
        }

        /** Main thread. */
        boolean onMessage(Message m) {
            if (m.what != 3) return false;
            Bundle b = m.getData();
            String json = b.getString("job");
            String busy = b.getString("file");
            boolean aliveNow = b.getBoolean("alive");
            // The outer flag is set for any report, so waitForPacker stops its 3 s wait even when
            // the report is about another job.
            Prepare.this.heard = true;
            // A report about another job file is another game's build.
            File mine = ownFile;
            // A report on another job file only updates the other job's fields; this binding's
            // alive and heard flags are left unchanged.
            if (busy != null && mine != null
                    && !new File(busy).getAbsolutePath().equals(mine.getAbsolutePath())) {
                otherRuns = aliveNow;
                String name = "";
                String stateNow = "";
                if (json != null) {
                    try {
                        JSONObject desc = new JSONObject(json);
                        name = desc.optString("name");
                        stateNow = desc.optString("state");
                    } catch (JSONException ignored) {
                    }
                }
                otherName = name;
                otherState = stateNow;
                otherFile = new File(busy);
                // Only a changed report counts as a change of the other job.
                if (json == null || !json.equals(otherJson)) {
                    otherJson = json;
                    otherChangedAt = SystemClock.uptimeMillis();
                }
                return true;
            }
            // A report on this build's job means no other job holds the packer; its JSON, when
            // present, is kept with its arrival time for the poll loop.
            otherRuns = false;
            if (json != null) {
                fromService = json;
                fromServiceAt = SystemClock.elapsedRealtime();
            }
            alive = aliveNow;
            heard = true;
            return true;
        }
    }

}
