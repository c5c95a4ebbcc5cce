package dev.peanuts.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.ReuseCheck;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The app's self-update, held in one place so the choices are not bound to
 * the Settings page: the check runs at launch, the result shows wherever
 * the player is, and a download started there is still running here.
 *
 * The device work is behind interfaces: the check reads {@link Source}, the
 * stream reads {@link ApkDownload.Web}, the measurements read
 * {@link ApkDownload.Device}, and the one call per install answers to
 * {@link Install}.
 */
public final class Updates
{
    private static final String TAG = "nxupdate";

    /**
     * State changes and listener calls are posted here, so phase, offer and done change on the
     * main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread: queued downloads, clears and tidying run in order and never keep the
     * process alive.
     */
    private static final ExecutorService WORK =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "app-update");
            t.setDaemon(true);
            return t;
        });

    private static final String PREFS = "peanuts_update";
    private static final String KEY_SHOWN = "shown";
    private static final String KEY_SKIPPED = "skipped";
    private static final String KEY_INSTALLING = "installing";
    private static final String KEY_INSTALLING_VERSION = "installing_version";
    private static final String KEY_RUNNING = "running";

    public enum Phase
    {
        NONE, CHECKING, FOUND, RUNNING, PAUSED, READY, INSTALLING, FAILED
    }

    public interface Source
    {
        boolean beta();

        /**
         * The newest release, or null when there is none to offer. Throws
         * when the releaser cannot be asked.
         */
        Offer newest() throws IOException;

        /** The release notes. */
        String notes() throws IOException;

        void picture(Context context, String id, int width,
            Consumer<Bitmap> into);
    }

    public static void sample(Offer offer)
    {
    }

    private static volatile Phase phase = Phase.NONE;
    private static volatile Offer offer;
    private static volatile Problem problem;
    /** Which job the current failure belongs to. */
    private static volatile Phase failedIn = Phase.NONE;
    private static volatile long total;
    private static volatile long done;
    /** The byte count and the time the download rate is measured from. */
    private static long started;
    private static long startedAt;

    private static volatile AtomicBoolean job = new AtomicBoolean();

    private static volatile Intent confirm;
    /** The activity in front, to show the installer's confirmation on. */
    private static volatile WeakReference<Activity> front = new WeakReference<>(null);
    /** The player was sent to allow this app's sources; the install is
     *  tried again when they come back with it allowed. */
    private static boolean askedPermission;
    /** Whether the update page is open; a finished download installs
     *  right away then. */
    private static volatile boolean onPage;

    private static volatile boolean runningBeta;

    /** Whether the launch check already ran on this start of the app. */
    private static boolean checkedThisStart;

    /** A check asked while one was running is run again once afterwards. */
    private static boolean again;

    private static boolean resumed;
    /**
     * Copy-on-write lets a listener unlisten while the list is being run.
     */
    private static final CopyOnWriteArrayList<Runnable> LISTENERS =
        new CopyOnWriteArrayList<>();

    /** Answers from the installer. */
    private static final Install.Told TOLD = new Install.Told()
    {
        @Override
        public void ask(Intent intent)
        {
            confirm = intent;
            var activity = front.get();
            // With no resumed, live activity, the confirmation is held until the next
            // onActivityResumed shows it.
            if (!resumed || gone(activity)) waiting = true;
            else Updates.ask(activity);
        }

        @Override
        public void done()
        {
            confirm = null;
            Log.i(TAG, "update installed");
        }

        @Override
        public void failed(Problem how)
        {
            confirm = null;
            // A failure that arrives after the phase has moved on is ignored, so it cannot
            // overwrite a newer state.
            if (phase == Phase.INSTALLING) fail(Phase.INSTALLING, how);
        }
    };

    private static final class Phone implements ApkDownload.Device
    {
        private final Context c;
        private final boolean metered;
        private final AtomicBoolean stop;

        Phone(Context c, boolean metered, AtomicBoolean stop)
        {
            this.c = c;
            this.metered = metered;
            this.stop = stop;
        }

        public long free()
        {
            return c.getCacheDir().getUsableSpace();
        }

        public void network() throws Problem
        {
            var cm = c.getSystemService(ConnectivityManager.class);
            // Without a ConnectivityManager, or when it throws SecurityException, the download
            // goes ahead without these checks.
            if (cm != null) try
            {
                // A test release stands in for the network.
                if (cm.getActiveNetwork() == null && TestRelease.current == null)
                    throw new Problem(Problem.Why.OFFLINE, "no network");
                // Here metered is true when metered networks are allowed; otherwise a metered or
                // test-metered network stops the download.
                if (!metered && (cm.isActiveNetworkMetered() ||
                    TestRelease.metered()))
                    throw new Problem(Problem.Why.METERED, "");
            }
            catch (SecurityException e)
            {
                Log.w(TAG, "network: " + e);
            }
        }

        public void sleep(long ms) throws InterruptedException
        {
            // Sleeps in 100 ms slices so a set stop flag ends the wait within one slice. The time
            // is rounded up to whole slices: 250 ms sleeps 300 ms.
            for (long spent = 0; spent < ms && !stop.get(); spent += 100)
            {
                Thread.sleep(100);
            }
        }

        public long nowSeconds()
        {
            return System.currentTimeMillis() / 1000;
        }
    }

    private static final Application.ActivityLifecycleCallbacks FRONT =
        new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityCreated(Activity a, Bundle b)
            {
            }

            public void onActivityStarted(Activity a)
            {
            }

            public void onActivityResumed(Activity a)
            {
                // Every resumed activity becomes the front, so the confirmation opens over
                // whatever the player sees.
                front = new WeakReference<>(a);
                resumed = true;
                if (waiting)
                {
                    waiting = false;
                    if (asks()) ask(a);
                }
                else if (askedPermission)
                {
                    // The flag is cleared on the first resume after the settings page, so a
                    // refusal is not retried again and again.
                    askedPermission = false;
                    // Retry the install once the permission is granted.
                    if (phase == Phase.FAILED &&
                        problem.why == Problem.Why.NOT_ALLOWED &&
                        a.getPackageManager().canRequestPackageInstalls())
                        install(a);
                }
            }

            public void onActivityPaused(Activity a)
            {
                resumed = false;
            }

            public void onActivityStopped(Activity a)
            {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b)
            {
            }

            public void onActivityDestroyed(Activity a)
            {
            }
        };
    private static volatile boolean waiting;

    private Updates()
    {
    }

    public static Phase phase()
    {
        return phase;
    }

    public static Offer offer()
    {
        return offer;
    }

    public static Problem problem()
    {
        return problem;
    }

    public static Phase failedIn()
    {
        return failedIn;
    }

    public static long done()
    {
        return done;
    }

    public static long total()
    {
        return total;
    }

    public static boolean runningBeta()
    {
        return runningBeta;
    }

    /**
     * Seconds left at the rate since the download started, or -1 where that
     * is not known yet: before three seconds and one megabyte.
     */
    public static long left()
    {
        long seconds = SystemClock.elapsedRealtime() - startedAt;
        long got = done - started;
        // Rate is taken only over the bytes fetched in this run, not what was on disk before. For
        // example, with 50 MiB total, 20 MiB done, a baseline of 0 and 10 s elapsed, (30 MiB ×
        // 10000) / 20 MiB / 1000 gives 15 seconds. Multiplying before dividing keeps the fraction.
        if (phase != Phase.RUNNING || seconds < 3000 || got < 1 << 20) return -1;
        return (total - done) * seconds / got / 1000;
    }

    public static void listen(Runnable change)
    {
        // The same Runnable is never listed twice, so it runs once per change.
        LISTENERS.addIfAbsent(change);
    }

    public static void unlisten(Runnable change)
    {
        LISTENERS.remove(change);
    }

    private static void set(Phase to, Problem why)
    {
        phase = to;
        problem = why;

        for (var listener : LISTENERS)
            listener.run();
    }

    /** Logs a failure and shows it, remembering where it happened. */
    private static void fail(Phase where, Problem why)
    {
        Log.w(TAG, "update: " + why.getMessage());
        failedIn = where;
        set(Phase.FAILED, why);
    }

    private static File dir(Context ctx)
    {
        return new File(ctx.getCacheDir(), "app-update");
    }

    private static SharedPreferences prefs(Context ctx)
    {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean gone(Activity a)
    {
        return a == null || a.isFinishing() || a.isDestroyed();
    }

    /**
     * Once per start of the app: tidies what the last start left and, when
     * asked to, checks quietly and runs the callback for a new offer that
     * was neither skipped nor shown, unless a game is running.
     */
    public static void onStart(Activity host, Source web, boolean checkNow,
        Runnable picture)
    {
        // This runs once per process, so the lifecycle callbacks are registered only once.
        if (checkedThisStart) return;
        checkedThisStart = true;
        host.getApplication()
            .registerActivityLifecycleCallbacks(FRONT);
        front = new WeakReference<>(host);
        var app = host.getApplicationContext();
        WORK.execute(() ->
        {
            try
            {
                tidy(app);
            }
            catch (RuntimeException boom)
            {
                // A failed tidy is logged and the launch check still runs.
                Log.w(TAG, "update: " + boom);
            }
            if (!checkNow) return;
            Offer fresh;
            boolean beta;
            try
            {
                fresh = web.newest();
                beta = web.beta();
            }
            catch (Throwable why)
            {
                // A failed launch check is only logged; the phase stays NONE and nothing is shown.
                Log.w(TAG,
                    "update check failed: " + Problem.of(why, true)
                        .getMessage());
                return;
            }
            UI.post(() ->
            {
                // Any other phase means a check or download was started meanwhile. The launch
                // result then gives way to it.
                if (phase != Phase.NONE) return;
                runningBeta = beta;
                found(app, fresh);
                if (fresh == null || gone(host)) return;
                var p = prefs(app);
                // A skipped or already shown tag still becomes the offer through found; only the
                // announcement callback is held back.
                if (fresh.tag.equals(p.getString(KEY_SKIPPED, null)) ||
                    fresh.tag.equals(p.getString(KEY_SHOWN, null)))
                    return;
                // A running game holds back the announcement, but the offer stays set.
                if (ReuseCheck.gameRunning(app)) return;
                picture.run();
            });
        });
    }

    public static void check(Context ctx, Source web)
    {
        check(ctx, web, false);
    }

    /**
     * One question to the releaser. A check already underway is not
     * stacked. A quiet check that fails keeps what was shown before.
     */
    private static void check(Context ctx, Source web, boolean quiet)
    {
        if (phase == Phase.CHECKING || phase == Phase.RUNNING ||
            phase == Phase.INSTALLING)
            return;

        var app = ctx.getApplicationContext();
        // Kept so that a quiet check that fails can put back the phase and problem shown before
        // it.
        var kept = phase;
        var why = problem;
        set(Phase.CHECKING, null);

        // The check runs on its own thread, so it never waits behind a download or clear queued on
        // the single WORK thread.
        var worker = new Thread(() ->
        {
            Offer fresh = null;
            boolean beta = runningBeta;
            Problem trouble = null;
            try
            {
                fresh = web.newest();
                beta = web.beta();
            }
            catch (Throwable e)
            {
                trouble = Problem.of(e, true);
            }
            final var failed = trouble;
            final var branch = beta;
            var result = fresh;

            UI.post(() ->
            {
                // A result that arrives after the phase left CHECKING, for example through
                // discard, is dropped.
                if (phase != Phase.CHECKING) return;
                if (failed == null)
                {
                    runningBeta = branch;
                    found(app, result);
                }
                else if (quiet)
                {
                    Log.w(TAG, "update check failed: " + failed.getMessage());
                    // With no offer there is nothing earlier worth restoring.
                    if (offer == null) set(Phase.NONE, null);
                    else set(kept, why);
                }
                else
                {
                    fail(Phase.CHECKING, failed);
                }
                // A beta change during the check queues exactly one quiet rerun, started after
                // this result is applied.
                if (again)
                {
                    again = false;
                    check(app, web, true);
                }
            });
        }, "app-update-check");
        worker.setDaemon(true);
        worker.start();
    }

    private static void found(Context ctx, Offer fresh)
    {
        // A beta release is offered only when the player takes betas.
        if (fresh != null && fresh.beta && !PeanutsPrefs.betaUpdates(ctx))
            fresh = null;

        offer = fresh;
        if (fresh == null)
        {
            // Nothing to offer, so any download kept goes.
            total = done = 0;
            // The clear is queued on WORK, so it runs after any download task already there.
            WORK.execute(() -> ApkDownload.clear(dir(ctx)));
            set(Phase.NONE, null);
            return;
        }
        total = fresh.apk.size;
        // A kept file counts only when its hash is known.
        done = fresh.apk.sha256 == null
            ? 0
            : ApkDownload.have(dir(ctx), fresh.apk);
        // READY needs every byte and the file present. Partial bytes count as PAUSED, marked
        // CANCELLED so the page can offer to resume.
        boolean ready = done == total && ApkDownload.apk(dir(ctx)).isFile();
        set(ready ? Phase.READY : done > 0 ? Phase.PAUSED : Phase.FOUND,
            done > 0 && !ready ?
                new Problem(Problem.Why.CANCELLED, "from an earlier start") :
                null);
    }

    /** The player's beta setting changed: a beta offer goes when it was
     *  turned off, and the check runs again, after the one underway if
     *  there is one. */
    public static void betaChanged(Context ctx, Source web, boolean to)
    {
        if (phase == Phase.INSTALLING) return;

        if (!to && offer != null && offer.beta)
        {
            var app = ctx.getApplicationContext();
            // Stops a running download of the beta offer. Its final post then finds the phase
            // changed and does nothing.
            job.set(true);
            WORK.execute(() -> ApkDownload.clear(dir(app)));
            offer = null;
            total = done = 0;
            set(phase == Phase.CHECKING ? Phase.CHECKING : Phase.NONE,
                null);
        }

        if (phase == Phase.CHECKING)
        {
            again = true;
            return;
        }

        // A running download is not disturbed by a new check, because check returns while RUNNING
        // anyway.
        if (phase != Phase.RUNNING) check(ctx, web, true);
    }

    /** The offer was shown; it is not announced again at start. */
    public static void shown(Context ctx)
    {
        if (offer != null) prefs(ctx).edit()
            .putString(KEY_SHOWN, offer.tag).apply();
    }

    /** The player skipped this offer. */
    public static void skip(Context ctx)
    {
        if (offer != null) prefs(ctx).edit()
            .putString(KEY_SKIPPED, offer.tag).apply();
    }

    /** Whether there is an offer to hint at that was not skipped. */
    public static boolean hint(Context ctx)
    {
        return offer != null && phase != Phase.NONE &&
            phase != Phase.CHECKING &&
            !offer.tag.equals(prefs(ctx).getString(KEY_SKIPPED, null));
    }

    /**
     * Whatever the last start left behind goes before anything else: an
     * abandoned install, the old "updates" folder, and the download of the
     * release that was installed and now runs.
     */
    private static void tidy(Context app)
    {
        Install.abandon(app);
        var legacy = new File(app.getCacheDir(), "updates");
        File[] junk = legacy.listFiles();
        if (junk != null)
        {
            for (File leftover : junk)
                if (!leftover.delete())
                    Log.w(TAG, "could not delete " + leftover);
            legacy.delete();
        }
        // A download kept for any other release than the one handed to the
        // installer for this version stays.
        var fetched = ApkDownload.kept(dir(app));
        // The kept download is cleared only when it is the release recorded as handed to the
        // installer and the recorded version equals "0.1.11". It is also cleared when nothing
        // readable is kept. The same literal appears in notes, changelog and justUpdated, so they
        // must change together.
        if (fetched != null && (!fetched.tag.equals(prefs(app)
            .getString(KEY_INSTALLING, null)) || !"0.1.11".equals(
            prefs(app).getString(KEY_INSTALLING_VERSION, null))))
            return;
        ApkDownload.clear(dir(app));
    }

    /**
     * Downloads the offered APK. Unless {@code background} is set, a
     * metered network stops it.
     */
    public static void download(Context ctx, boolean background)
    {
        if (offer == null || phase == Phase.RUNNING ||
            phase == Phase.INSTALLING || phase == Phase.CHECKING)
            return;

        var app = ctx.getApplicationContext();
        var want = offer;
        // Each download gets its own flag. Its progress and final posts compare job with run, so a
        // paused, discarded or replaced job can no longer change the state.
        AtomicBoolean run = job = new AtomicBoolean();
        // The rate baseline starts from the bytes already on disk, so resumed bytes do not inflate
        // it.
        started = done;
        startedAt = SystemClock.elapsedRealtime();
        set(Phase.RUNNING, null);

        WORK.execute(() ->
        {
            Problem fail = null;
            try
            {
                ApkDownload.run(dir(app), want.apk, want.apkHost,
                    TestRelease.current != null ?
                        TestRelease.current : new HttpWeb(),
                    new Phone(app, background, run),
                    (got, of) ->
                    {
                        UI.post(() ->
                        {
                            if (phase != Phase.RUNNING || job != run) return;
                            // A count below the last one starts the rate
                            // over from there.
                            if (got < done)
                            {
                                started = got;
                                startedAt = SystemClock.elapsedRealtime();
                            }
                            done = got;
                            for (var listener : LISTENERS)
                                listener.run();
                        });
                    },
                    () -> run.get());
                // The file is checked before READY, so a download that passes here but fails
                // Install.check ends FAILED instead.
                Install.check(app, ApkDownload.apk(dir(app)));
            }
            catch (Problem why)
            {
                fail = why;
            }
            catch (RuntimeException boom)
            {
                fail = Problem.of(boom, false);
            }
            final var how = fail;

            UI.post(() ->
            {
                // done is re-read from disk before the phase settles, so a paused or failed
                // download shows what is really kept.
                if (job != run || phase != Phase.RUNNING) return;
                // The count on disk is the true one.
                done = ApkDownload.have(dir(app), want.apk);
                // READY is set before ready(), because install returns early unless the phase
                // allows it.
                if (how == null) { set(Phase.READY, null); ready(); }
                else if (how.why == Problem.Why.CANCELLED)
                    set(Phase.PAUSED, how);
                else
                    fail(Phase.RUNNING, how);
            });
        });
    }

    public static void pause()
    {
        if (phase != Phase.RUNNING) return;
        // The download sees the flag and returns. Its final post finds the phase no longer RUNNING
        // and leaves this PAUSED state as set here.
        job.set(true);
        set(Phase.PAUSED, new Problem(Problem.Why.CANCELLED, "by the player"));
    }

    public static void discard(Context ctx)
    {
        if (phase == Phase.INSTALLING) return;
        var app = ctx.getApplicationContext();
        job.set(true);
        // WORK runs one task at a time, so this delete waits until the stopped download task has
        // returned and cannot overlap its writes.
        WORK.execute(() -> ApkDownload.clear(dir(app)));
        done = 0;
        set(offer == null ? Phase.NONE : Phase.FOUND, null);
    }

    /** Throws for any answer but 200; 403 and 429 are read by
     *  {@link ApkDownload#limited}. */
    public static void listAnswer(HttpURLConnection answer)
        throws IOException
    {
        int status = answer.getResponseCode();
        if (status == 200) return;
        var issue = status == 403 || status == 429 ?
            ApkDownload.limited(HttpWeb.answer(answer, status),
                System.currentTimeMillis() / 1000) :
            new Problem(Problem.Why.SERVER, "HTTP " + status);
        // The connection is closed before the status is thrown as a Problem.
        answer.disconnect();
        throw issue;
    }

    /**
     * Hands the downloaded APK to the installer, or shows its confirmation
     * again when one is waiting.
     */
    public static void install(Activity host)
    {
        if (offer == null || phase == Phase.RUNNING ||
            phase == Phase.CHECKING)
            return;
        var app = host.getApplicationContext();
        // A second call while installing only shows the waiting confirmation again; it never
        // starts another commit.
        if (phase == Phase.INSTALLING)
        {
            if (confirm != null) ask(host);
            return;
        }
        var fresh = offer;

        try
        {
            Install.free(app);
        }
        catch (Problem why)
        {
            fail(Phase.INSTALLING, why);
            return;
        }

        // NOT_ALLOWED is the failure that onActivityResumed retries after openPermission sends the
        // player to the setting.
        if (!app.getPackageManager().canRequestPackageInstalls())
        {
            fail(Phase.INSTALLING,
                new Problem(Problem.Why.NOT_ALLOWED, ""));
            return;
        }

        set(Phase.INSTALLING, null);
        // Remembered so the next start can tell whether this install went
        // through.
        prefs(app).edit()
            .putString(KEY_INSTALLING, fresh.tag)
            .putString(KEY_INSTALLING_VERSION, fresh.version).apply();
        // The notes are kept before the commit, so the new version can show them on its first run.
        keepNotes(app, fresh);

        WORK.execute(() ->
        {
            File staged = ApkDownload.apk(dir(app));
            Problem why = null;
            try
            {
                // A file of the wrong length counts as MISMATCH and is deleted below, so the next
                // download starts clean.
                if (!staged.isFile() || staged.length() != fresh.apk.size)
                    throw new Problem(Problem.Why.MISMATCH,
                        "the file is gone");
                Install.check(app, staged);
                Install.commit(app, staged, fresh.apk.sha256, TOLD);
            }
            catch (Problem failure)
            {
                why = failure;
            }
            catch (RuntimeException boom)
            {
                why = new Problem(Problem.Why.INSTALLER, boom.toString());
            }
            // On success the phase stays INSTALLING; the outcome arrives later through TOLD.
            if (why == null) return;

            // A file that does not match is deleted.
            if (why.why == Problem.Why.MISMATCH)
                ApkDownload.clear(dir(app));
            final var failure = why;
            UI.post(() ->
            {
                // The failure is applied only if nothing changed the phase meanwhile.
                if (phase != Phase.INSTALLING) return;
                done = ApkDownload.have(dir(app), fresh.apk);
                fail(Phase.INSTALLING, failure);
            });
        });
    }

    private static void ask(Activity host)
    {
        try
        {
            host.startActivity(confirm);
        }
        catch (RuntimeException e)
        {
            // Clearing confirm makes asks() false, so the failed intent is not offered again.
            confirm = null;
            fail(Phase.INSTALLING,
                new Problem(Problem.Why.INSTALLER, e.toString()));
        }
    }

    /** Whether the installer's confirmation is waiting to be shown. */
    public static boolean asks()
    {
        return phase == Phase.INSTALLING && confirm != null;
    }

    /** Installs right away when the update page is open. */
    private static void ready()
    {
        var app = front.get();
        // Auto-install happens only when the update page is open and the front activity is still
        // alive.
        if (!gone(app) && onPage) install(app);
    }

    public static void onPage(boolean open)
    {
        onPage = open;
    }

    /** Opens the setting that lets this app install packages. */
    public static void openPermission(Activity host)
    {
        askedPermission = true;
        open(host, new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + host.getPackageName())));
    }

    public static void openStorage(Activity host)
    {
        open(host, new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
    }

    public static void openPage(Activity host)
    {
        // Without a release page nothing opens.
        if (offer == null || offer.page == null) return;
        open(host, new Intent(Intent.ACTION_VIEW, Uri.parse(
            offer.page + "/tag/" + Uri.encode(offer.tag))));
    }

    private static void open(Activity host, Intent intent)
    {
        try
        {
            host.startActivity(intent);
        }
        catch (RuntimeException e)
        {
            // Opening settings or a page can fail when no app handles the intent; the player then
            // sees a toast instead of a crash.
            Toast.makeText(host, "This device has no app for that.",
                Toast.LENGTH_LONG).show();
        }
    }

    // The notes of the release being installed, read again once it runs.
    private static final String NOTES_FILE = "next.md";

    private static File notesDir(Context ctx)
    {
        return new File(ctx.getFilesDir(), "peanuts/update");
    }

    /**
     * The notes file is read only up to 1 MiB (1 << 20 bytes); a larger one is treated as absent.
     */
    private static final long KEPT_MAX = 1 << 20;

    private static void keepNotes(Context ctx, Offer of)
    {
        keepNotes(ctx, of.version, of.notes);
    }

    private static void keepNotes(Context ctx, String version, String body)
    {
        try
        {
            var dir = notesDir(ctx);
            Files.createDirectories(dir.toPath());
            // The first line holds the version, and notes reads it back to match.
            Files.write(new File(dir, NOTES_FILE).toPath(),
                (version + "\n" + (body != null ? body : ""))
                    .getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Log.w(TAG, "notes not kept: " + e);
        }
    }

    /**
     * The kept notes when their first line is the running version, else
     * null.
     */
    public static String notes(Context ctx)
    {
        File kept = new File(notesDir(ctx), NOTES_FILE);
        try
        {
            // A missing, oversized or unreadable file gives null, and changelog then fetches the
            // notes.
            if (kept.isFile() && kept.length() <= KEPT_MAX)
            {
                var story = new String(Files.readAllBytes(kept.toPath()),
                    StandardCharsets.UTF_8);
                int line = story.indexOf('\n');
                // The version line must be non-empty and a body must follow it; otherwise the
                // notes count as absent.
                if (line > 0 && story.substring(0, line).equals("0.1.11") &&
                    story.length() > line + 1)
                    return story.substring(line + 1);
            }
        }
        catch (IOException e)
        {
        }
        return null;
    }

    public interface Changelog
    {
        void got(String story, Problem why);
    }

    /**
     * The notes of the running version: the kept ones, else fetched from
     * the source and kept. Answered on the UI thread.
     */
    public static void changelog(Context ctx, Source web, Changelog got)
    {
        var app = ctx.getApplicationContext();
        var worker = new Thread(() ->
        {
            var story = notes(app);
            Problem why = null;
            if (story == null && web != null)
                try
                {
                    // Blank notes are not kept, so they are fetched again next time.
                    story = web.notes();
                    if (story != null && !story.trim().isEmpty())
                        keepNotes(app, "0.1.11", story);
                }
                catch (Throwable e)
                {
                    why = Problem.of(e, true);
                    Log.w(TAG, "changelog: " + why.getMessage());
                }
            var day = story;
            var trouble = why;
            // Null story with null problem means neither kept notes nor a source existed.
            UI.post(() -> got.got(day, trouble));
        }, "app-update-notes");
        worker.setDaemon(true);
        worker.start();
    }

    public static boolean justUpdated(Context ctx)
    {
        var p = prefs(ctx);
        String ran = p.getString(KEY_RUNNING, null);
        // The very first run stores the version and returns false; only a change from a stored
        // version counts as an update.
        if ("0.1.11".equals(ran)) return false;
        p.edit().putString(KEY_RUNNING, "0.1.11").apply();
        // Only a version that ran before makes this an update.
        return ran != null;
    }

}
