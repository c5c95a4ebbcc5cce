/*
 * Runs one mod-enabled game build at a time on a background thread while the service holds a
 * foreground progress notification. A request arrives flattened into intent extras by intent(...)
 * and is rebuilt by request(...). onStartCommand then does one of three things: it cancels the
 * running build, turns away a second build through ModBuildPipeline.finish, or goes foreground and
 * starts the worker. The worker fetches the kit, runs Prepare.runModded, then keeps and marks the
 * variant. It logs start and end lines and posts the outcome to the main thread, which reports it,
 * clears worker and stops the service. The volatile cancelled and prepare fields are how a cancel
 * on the main thread reaches the running step.
 */
package dev.peanuts.build;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** Builds a game with mods turned on, in the background. */
public final class ModBuildService extends Service
{
    /**
     * ACTION_BUILD comes with a request packed by intent(...); ACTION_CANCEL is what the Cancel
     * button in the progress notification sends.
     */
    public static final String ACTION_BUILD = "dev.peanuts.build.MOD_BUILD";
    public static final String ACTION_CANCEL = "dev.peanuts.build.MOD_CANCEL";

    private static final String TAG = "peanuts.build";
    private static final String CHANNEL = "peanuts_mod_build";
    /**
     * NOTE is the ongoing progress notification; the result uses NOTE + 1, so it stays up after
     * stopForeground(STOP_FOREGROUND_REMOVE) removes NOTE.
     */
    private static final int NOTE = 7101;

    /**
     * These keys are written by intent(...) and read back by request(...), so both must use the
     * same set.
     */
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TITLE = "title_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_DUMP = "dump";
    private static final String EXTRA_NORMAL_PACK = "normal_pack";
    private static final String EXTRA_VARIANT_ID = "variant_id";
    private static final String EXTRA_WORK_DIR = "work_dir";
    private static final String EXTRA_PACK_DIR = "pack_dir";
    private static final String EXTRA_MOD_ARGS = "mod_args";

    /**
     * Lets the worker hand its end-of-build bookkeeping to the main thread, where onStartCommand
     * reads and writes worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * cancelled is reset for each new build and later read by done() to pick the end channel;
     * prepare is non-null only while runModded runs.
     */
    private volatile boolean cancelled;
    private volatile Prepare prepare;
    /**
     * A non-null worker marks a build as running; it is assigned in onStartCommand and cleared by
     * the main-thread post at the end of run.
     */
    private Thread worker;
    private NotificationManager nm;
    private int id;
    private String name = "";

    /** The build request, saved into the intent so it reaches this service as an Intent and not as
     *  an object. */
    static Intent intent(Context context, int id, ModBuildRequest request)
    {
        // A null modArgs is stored as "", so the rebuilt request carries "" instead of null; files
        // travel as path strings.
        return new Intent(context, ModBuildService.class).setAction(ACTION_BUILD)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_TITLE, request.titleId)
            .putExtra(EXTRA_NAME, request.name)
            .putExtra(EXTRA_DUMP, request.dump.getPath())
            .putExtra(EXTRA_NORMAL_PACK, request.normalPack.getPath())
            .putExtra(EXTRA_VARIANT_ID, request.variantId)
            .putExtra(EXTRA_WORK_DIR, request.workDir.getPath())
            .putExtra(EXTRA_PACK_DIR, request.packDir.getPath())
            .putExtra(EXTRA_MOD_ARGS, request.modArgs == null ? "" : request.modArgs);
    }

    /**
     * Inverse of intent(...); every path extra must be present, since new File(null) throws
     * NullPointerException.
     */
    private static ModBuildRequest request(Intent intent)
    {
        ModBuildRequest request = new ModBuildRequest();
        request.titleId = intent.getStringExtra(EXTRA_TITLE);
        request.name = intent.getStringExtra(EXTRA_NAME);
        request.dump = new File(intent.getStringExtra(EXTRA_DUMP));
        request.normalPack = new File(intent.getStringExtra(EXTRA_NORMAL_PACK));
        request.variantId = intent.getStringExtra(EXTRA_VARIANT_ID);
        request.workDir = new File(intent.getStringExtra(EXTRA_WORK_DIR));
        request.packDir = new File(intent.getStringExtra(EXTRA_PACK_DIR));
        request.modArgs = intent.getStringExtra(EXTRA_MOD_ARGS);
        return request;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
            "Building games with mods", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With no intent there is no request to run, so only this start is stopped.
        if (intent == null)
        {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Cancel sets the flag, stops the Prepare step and interrupts the worker; the worker's own
        // end post then stops the service. With no build running, only this start is stopped.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            // Read once into a local because the worker can set prepare to null between the check
            // and the call.
            Prepare current = prepare;
            if (current != null) current.cancel();
            if (worker != null) worker.interrupt();
            else stopSelf(startId);
            return START_NOT_STICKY;
        }

        ModBuildRequest request = request(intent);
        int buildId = intent.getIntExtra(EXTRA_ID, 0);

        // Checked before id, name and cancelled are assigned, so the running build's state stays
        // intact while the new request is answered as failed with code "other".
        if (worker != null)
        {
            ModBuildPipeline.finish(buildId, false,
                name + " is being built with mods now. Wait for it to finish.",
                "other");
            return START_NOT_STICKY;
        }

        id = buildId;
        // Falls back to the title id when the name is null or empty, e.g. name "" with titleId "X"
        // gives "X".
        name = request.name != null && !request.name.isEmpty() ? request.name : request.titleId;
        cancelled = false;

        try
        {
            // Going foreground must succeed before the thread starts; if the system refuses, the
            // build is reported failed and nothing runs.
            startForeground(NOTE, note(0, "Starting"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "startForeground refused (modded): " + e);
            ModBuildPipeline.finish(id, false,
                "Android did not let the build with mods start in the background."
                    + " Open the app and try again.",
                "other");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        worker = new Thread(() -> run(request), "peanuts-mod-build");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread; ok becomes true as soon as runModded returns a variant.
     */
    private void run(ModBuildRequest request)
    {
        boolean ok = false;
        String message;
        String code = "other";
        long started = System.currentTimeMillis();

        BuildLogShare.line(this, request.titleId, "[start] build of " + name + " ("
            + request.titleId + ") with mods, variant " + request.variantId
            + ", " + Upstream.buildTag(this) + ", engine native"
            + "\ngame file: " + request.dump
            + "\nwork folder: " + request.workDir
            + "\npack: " + request.packDir);
        BuildLogShare.remember(this, request.titleId, request.workDir);

        try
        {
            // The kit-progress callback ignores done and total and always shows 0%.
            Kits.fetch(this, request.titleId, name,
                (done, total) -> progress(0, "Getting the build kit"),
                line -> BuildLogShare.line(this, request.titleId, line));

            File normalShaders = ModdedBuild.normalShadersDir(request.normalPack);
            Prepare prepare = new Prepare(this);
            // Published so a cancel can reach the step; the finally clears it on success or
            // failure, so a later cancel does not touch a finished Prepare.
            this.prepare = prepare;
            File variant;
            try
            {
                variant = prepare.runModded(request.dump, request.titleId, request.workDir,
                    request.packDir, request.modArgs, normalShaders,
                    (percent, text) -> progress(percent, text));
            }
            finally
            {
                this.prepare = null;
            }
            ok = true;

            if (!Kits.remote())
            {
                GenericProfile.forget(variant);
            }

            // Failing to keep the kit's play files is only logged and does not fail the build.
            try
            {
                Kits.keep(this, request.titleId, variant);
            }
            catch (IOException upload)
            {
                BuildLogShare.line(this, request.titleId, "build kit: its play files were"
                    + " not kept in the pack (" + upload.getMessage()
                    + ")");
            }

            ModdedBuild.markVariant(variant, request.variantId);
            message = name + " is ready to play with mods.";
            BuildLogShare.line(this, request.titleId, "mods: the build is " + variant);
            progress(100, message);
        }
        catch (IOException e)
        {
            message = e.getMessage() == null ? e.toString() : e.getMessage();
            // A Failure carries its own code, e.g. "cancelled", which picks the "stopped" wording
            // in the end log and is passed to finish; other IOExceptions keep "other".
            if (e instanceof BuildListener.Failure)
                code = ((BuildListener.Failure) e).code;
            Log.w(TAG, "modded build " + name + ": " + message);
        }
        catch (RuntimeException e)
        {
            // The exception text follows a newline, so the result notification, which shows only
            // the first line, leaves it out.
            message = "The build with mods stopped because of a problem in the app. Try again"
                + " from the game's Mods section. If it stops again, share the build log"
                + " with a bug report.\n" + e;
            Log.e(TAG, "modded build " + name, e);
        }

        // Worked example: 125 s logs as "2 min 5 s"; newlines in the message are replaced so the
        // end entry stays on one log line.
        long seconds = (System.currentTimeMillis() - started) / 1000;
        BuildLogShare.line(this, request.titleId, "[end] "
            + (ok ? "ready"
                : ("cancelled".equals(code) ? "stopped (" : "failed (") + code
                    + ")") + ": "
            + String.valueOf(message).replace('\n', ' ')
            + " (after " + seconds / 60 + " min " + seconds % 60 + " s)");

        // Copied into effectively final locals so the lambda can capture them.
        boolean success = ok;
        String text = message;
        String errorCode = code;
        // The result notification is posted before stopForeground removes the progress one, and
        // worker is cleared on the same thread that onStartCommand checks it on.
        main.post(() ->
        {
            nm.notify(NOTE + 1, done(success, text));
            ModBuildPipeline.finish(id, success, text, errorCode);
            worker = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    /**
     * Called from the worker thread; the notification is updated only while a worker is set, but
     * the pipeline always gets the update under stage "rewrite".
     */
    private void progress(int percent, String text)
    {
        if (worker != null) nm.notify(NOTE, note(percent, text));
        ModBuildPipeline.progress(id, "rewrite", percent, text);
    }

    /**
     * percent is clamped to 0..100, e.g. 130 shows as 100 and -5 as 0; the Cancel PendingIntent
     * uses request code 1 and the tap action uses 0.
     */
    private Notification note(int percent, String text)
    {
        Intent cancel = new Intent(this, ModBuildService.class).setAction(ACTION_CANCEL);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Building " + name + " with mods")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, Math.max(0, Math.min(100, percent)), false)
            .addAction(new Notification.Action.Builder(null, "Cancel",
                PendingIntent.getService(this, 1, cancel,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());

        // If the package has no launch intent, the notification gets no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
        {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * The channel comes from BuildPipeline.endChannel, whose flag is true only for a failed build
     * after a cancel; only the first line of text is shown, e.g. "A\nB" shows "A".
     */
    private Notification done(boolean ok, String text)
    {
        Notification.Builder builder = new Notification.Builder(this,
            BuildPipeline.endChannel(nm, CHANNEL, !ok && cancelled))
            .setSmallIcon(ok ? android.R.drawable.stat_sys_download_done
                : android.R.drawable.stat_notify_error)
            .setContentTitle((ok ? name + " is ready to play with mods"
                : "Building " + name + " with mods stopped"))
            .setContentText(text.split("\n", -1)[0])
            .setStyle(new Notification.BigTextStyle().bigText(text.split("\n", -1)[0]))
            .setAutoCancel(true);

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
        {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
