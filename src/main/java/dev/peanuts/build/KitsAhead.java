package dev.peanuts.build;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds kits ahead in the background: a daily job, a job asked for now, and a run the
 * screen starts, each one pass on its own thread, for the games in the library or every
 * game, as the player chose.
 */
public final class KitsAhead extends JobService {

    private static final String TAG = "PeanutsKits";

    /** The job ids: the daily pass and the one asked for now. */
    static final int DAILY = 0x6B697401, NOW = 0x6B697402;

    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Listeners are read on the UI thread while others may add or remove them, so iteration works
     * on a snapshot.
     */
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean posted = new AtomicBoolean();

    /**
     * Volatile so run() can read it without the class lock. The worker and runningJobId are read
     * and written under that lock.
     */
    private static volatile Kits.Tally run;
    private static Thread worker;
    /** The id of the job that started the running pass, 0 for the screen, so a stop ends only its own. */
    private static int runningJobId;

    /** Whether this process already checked the library's fixes. */
    private static boolean fixesChecked;

    /** Callbacks told when the running pass ends. */
    private static final List<Runnable> ended = new ArrayList<>();

    public static void schedule(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs == null) return;
        // The "build" setting turns building ahead off, so both the daily job and any pending job
        // are withdrawn.
        if (!Kits.allowed(context) || PeanutsPrefs.kitsAhead(context).equals("build")) {
            jobs.cancel(DAILY);
            jobs.cancel(NOW);
            return;
        }
        // A job scheduled under another network type is replaced, so the setting applies.
        JobInfo daily = jobs.getPendingJob(DAILY);
        int network = network(context);
        // Scheduling the same id again replaces the pending job. It is rescheduled only when it is
        // absent or was scheduled under another network type.
        if (daily == null || daily.getNetworkType() != network) {
            // 86400000 ms is 24 hours.
            jobs.schedule(job(context, DAILY).setPeriodic(86400000L).build());
        }
    }

    /** Asks for one pass soon, under the same network condition as the daily one. */
    public static void now(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs == null || !Kits.allowed(context) || PeanutsPrefs.kitsAhead(context).equals("build")) {
            return;
        }
        jobs.schedule(job(context, NOW).build());
    }

    private static int network(Context context) {
        return PeanutsPrefs.kitsMobile(context) ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED;
    }

    private static JobInfo.Builder job(Context context, int id) {
        return new JobInfo.Builder(id, new ComponentName(context, KitsAhead.class))
            .setRequiredNetworkType(network(context));
    }

    /**
     * The upkeep once per process: removing kits of an earlier app version, and checking
     * the fixes for the given install sets, each on its own thread. Then the library is
     * remembered and the pass scheduled.
     */
    public static void library(Context context, List<String> library, Map<String, File> fixes) {
        // The flag is set before the thread runs, so prune is tried once per process even if it
        // throws.
        if (Kits.remote() && !pruned) {
            pruned = true;
            Context app = context.getApplicationContext();
            new Thread(() -> {
                try {
                    int removed = Kits.prune(app);
                    if (removed > 0) {
                        Log.i(TAG, "build kits: " + removed + " of an earlier app version removed");
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "build kits: prune: " + e);
                }
            }, "kits-prune").start();
        }
        // Fixes are checked only when kits are allowed and building ahead is not turned off.
        if (Kits.allowed(context) && !fixesChecked && !fixes.isEmpty()
                && !PeanutsPrefs.kitsAhead(context).equals("build")) {
            // Set before the check runs, so a failed check is not retried until the next process.
            fixesChecked = true;
            Context app = context.getApplicationContext();
            new Thread(() -> {
                try {
                    fixes(app, fixes);
                } catch (RuntimeException e) {
                    Log.w(TAG, "build kits: fixes not checked: " + e);
                }
            }, "kits-fixes").start();
        }
        library(context, library);
    }

    /**
     * Looks for a fix for each install set, and downloads and keeps the ones to play when
     * a download is allowed now; one that waits is tried again on a later start.
     */
    static void fixes(Context context, Map<String, File> sets) {
        Kits.Log log = line -> Log.i(TAG, line);
        Kits.refresh(context, log);
        // Read once for the whole loop, so a network change partway through is not seen.
        boolean open = mayDownload(context);
        for (Map.Entry<String, File> fix : sets.entrySet()) {
            String kit = Kits.fix(context, fix.getKey(), fix.getValue());
            if (kit == null) continue;
            log.line("build kits: a fix for " + fix.getKey() + " (" + kit + ")");
            // Only a "play" fix is downloaded. Any other kind is only logged.
            if (!"play".equals(kit) || !open) continue;
            try {
                if (Kits.ensure(context, fix.getKey(), log)) {
                    Kits.keep(context, fix.getKey(), fix.getValue());
                }
            } catch (IOException e) {
                log.line("build kits: the fix for " + fix.getKey() + " waits: " + e.getMessage());
            }
        }
    }

    /**
     * Whether a download may start now: always when mobile data is allowed, otherwise only
     * on an unmetered network. When the network cannot be read, the answer is no.
     */
    public static boolean mayDownload(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        try {
            return PeanutsPrefs.kitsMobile(context)
                || cm == null || !cm.isActiveNetworkMetered();
        } catch (SecurityException e) {
            return false;
        }
    }

    private static boolean pruned;

    /**
     * Remember the library, then schedule the pass. A pass runs now when the set gained
     * titles; the daily schedule is made either way.
     */
    static void library(Context context, List<String> titles) {
        if (!Kits.remote()) {
            schedule(context);
            return;
        }
        File file = new File(Kits.dir(context), "library.txt");
        // A missing or unreadable file reads as empty, so the first call with any titles counts as
        // growth.
        Set<String> previous = new LinkedHashSet<>(read(file));
        LinkedHashSet<String> next = new LinkedHashSet<>(titles);
        // The file is written only on a change. A failed write is logged, and the schedule is
        // still made.
        if (!next.equals(previous)) {
            try {
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot make " + parent);
                }
                Files.write(file.toPath(), String.join("\n", next).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "library: " + e);
            }
        }
        schedule(context);
        // Only a set that grew has anything new to build ahead.
        if (!previous.containsAll(next)) now(context);
    }

    /**
     * The titles the run has to cover: every game, none, or the remembered library.
     */
    public static Collection<String> wanted(Context context) {
        switch (PeanutsPrefs.kitsAhead(context)) {
            case "all":
                return Kits.all(context);
            case "build":
                return new ArrayList<>();
            default:
                // Any setting other than "all" or "build" uses the remembered library.
                return read(new File(Kits.dir(context), "library.txt"));
        }
    }

    private static List<String> read(File file) {
        try {
            return new ArrayList<>(Arrays.asList(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    // --- the surface the screen uses ------------------------------------------------

    /** The latest run's status, or null before any. */
    public static Kits.Tally run() {
        return run;
    }

    public static synchronized boolean running() {
        return worker != null;
    }

    /** Listeners are told on the UI thread; a burst of changes is told once. */
    public static void listen(Runnable l) {
        LISTENERS.addIfAbsent(l);
    }

    public static void unlisten(Runnable l) {
        LISTENERS.remove(l);
    }

    /** The run progressed: tell the listeners, through a queued post. */
    private static void changed() {
        // Only one post is queued at a time. The flag is cleared before the listeners run, so a
        // change made during them posts again.
        if (posted.compareAndSet(false, true)) {
            UI.post(() -> {
                posted.set(false);
                for (Runnable l : LISTENERS) l.run();
            });
        }
    }

    /** A run on demand; {@code mobile} lets it download over a metered network. */
    public static Kits.Tally start(Context context, boolean mobile) {
        return go(context, 0, mobile, null);
    }

    /**
     * Stop: the running pass is asked to end, and a pending job asked for now is
     * withdrawn.
     */
    public static void stop(Context context) {
        Kits.Tally current = run;
        // This only sets a flag, so the pass ends when it next checks it. The daily job stays
        // scheduled.
        if (current != null) current.stop = true;
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs != null) jobs.cancel(NOW);
    }

    /**
     * One pass on its own thread, started by the job and by the screen. While a pass
     * runs, another start joins it, its callback told when the pass ends.
     */
    private static synchronized Kits.Tally go(Context context, int jobId, boolean mobile,
        Runnable done) {
        // The callback is kept even when this start joins a running pass.
        if (done != null) ended.add(done);
        // A joining start gets the running tally. Its jobId and mobile flag are ignored, so a job
        // that joins the screen's pass cannot stop it.
        if (worker != null) return run;
        Context app = context.getApplicationContext();
        Kits.Tally pass = new Kits.Tally() {
            @Override
            protected void changed() {
                KitsAhead.changed();
            }

            @Override
            protected boolean network() {
                // `mobile` is captured, and mayDownload is asked again on each call.
                return mobile || KitsAhead.mayDownload(app);
            }
        };
        run = pass;
        runningJobId = jobId;
        worker = new Thread(() -> {
            Kits.Log log = line -> Log.i(TAG, line);
            try {
                // The network is checked once, before anything is refreshed.
                if (!pass.network()) {
                    pass.end(Kits.Tally.End.METERED);
                } else {
                    ModKits.refresh(app, log);
                    Kits.ahead(app, wanted(app), log, pass);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "build kits ahead: " + e);
            }
            // A pass that threw, or returned without an end, is marked FAILED.
            if (pass.end == null) pass.end(Kits.Tally.End.FAILED);
            List<Runnable> waiting;
            synchronized (KitsAhead.class) {
                // Cleared before the callbacks run, so a callback may start a new pass. The
                // callbacks run on this worker thread.
                worker = null;
                // Copied under the lock, told outside it.
                waiting = new ArrayList<>(ended);
                ended.clear();
            }
            for (Runnable call : waiting) call.run();
        }, "kits-ahead");
        worker.start();
        return pass;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The pass runs on its own thread and finishes the job when it ends.
        go(this, params.getJobId(), false, () -> jobFinished(params, false));
        // true tells the system the work goes on after this returns, until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Only the pass this job started is stopped.
        synchronized (KitsAhead.class) {
            // Returning true asks the system to reschedule the stopped job.
            if (worker != null && runningJobId == params.getJobId()) run.stop = true;
        }
        return true;
    }
}
