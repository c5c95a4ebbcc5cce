package dev.peanuts.build;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reuse check: the packer makes every shader again to compare with the ones a build kept. It starts
 * only while the phone is plugged in with MIN_PCT % or more and no game runs.
 */
public final class ReuseCheck
{
    private static final String TAG = "peanuts";

    /** The check's own folder, reuse/<title>. */
    static File reuseDir(File noBackup, String titleId) { return new File(noBackup, "reuse/" + titleId); }

    /** True while the game's reuse folder holds check.todo. */
    public static boolean due(File noBackup, String titleId)
    {
        // The title id must be 16 hex digits before it becomes part of a path.
        return noBackup != null && titleId != null && titleId.matches("[0-9A-Fa-f]{16}")
                && new File(reuseDir(noBackup, titleId), TODO).isFile();
    }

    /** A game is playing, in its own process (:game). */
    public static boolean gameRunning(Context context) { return running(context, ":game"); }

    /** Our app has a running process named its package name plus {@code suffix}. */
    private static boolean running(Context context, String suffix)
    {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // With no ActivityManager, or no process list, no game counts as running.
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs != null)
            for (ActivityManager.RunningAppProcessInfo p : procs)
                if (p.processName != null && p.processName.equals(context.getPackageName() + suffix))
                    return true;
        return false;
    }

    /** Intent extra telling the packer to check. */
    public static final String EXTRA_CHECK = "pn_check";
    /** The job file's name and the due record's name inside reuse/<title>/. */
    static final String JOB = "check.job", TODO = "check.todo";
    /** The battery level, in percent, the phone needs while plugged in. */
    static final int MIN_PCT = 40;
    /** How long startAny waits between tries. */
    private static final long EVERY_MS = 120000L;

    /**
     * Holds only static members and is never instantiated.
     */
    private ReuseCheck() {}

    public static String replacedText(File noBackup, String titleId, String kind, long bytes)
    {
        return CheckDue.replacedText(reuseDir(noBackup, titleId), kind, bytes);
    }

    static final String NOT_PLUGGED = "not plugged in with " + MIN_PCT + " % or more";
    public static final String NOTE =
            "Making every shader again, to compare with the ones kept from before."
            + " Starting a game stops this, and it goes on another time.";

    /**
     * Starts the packer's check with the given job file. Returns why it did not start, null when it did.
     */
    public static String start(Context c, File job, String titleId)
    {
        // The file checks come first, then the battery and process checks.
        if (!due(c.getNoBackupFilesDir(), titleId)) return "nothing due";
        if (job == null || !job.isFile()) return "no job";
        // Only a finished job is checked.
        String state = jobState(job);
        // Only the job's "state" field is read. A missing field counts the same as an unreadable
        // file.
        if (!"done".equals(state)) return "its job is " + (state == null ? "unreadable" : state);
        if (!charging(c)) return NOT_PLUGGED;
        if (gameRunning(c)) return "a game runs";
        try
        {
            c.startForegroundService(Upstream.packStart(c, job).putExtra(EXTRA_CHECK, true));
            Log.i(TAG, "reuse check: " + titleId + ": the packer checks the shaders the last build kept");
            return null;
        }
        catch (ClassNotFoundException | RuntimeException e)
        {
            // A failure to start is returned as the reason, not thrown.
            return "not started: " + e;
        }
    }

    /** A job file's state, or null when it is unreadable. */
    static String jobState(File job)
    {
        try
        {
            return new JSONObject(new String(Files.readAllBytes(job.toPath()),
                    StandardCharsets.UTF_8)).optString("state", null);
        }
        catch (IOException | JSONException e) { return null; }
    }

    /** Records the job file for a later start, when a check is due. */
    public static void remember(File noBackup, String titleId, File job)
    {
        if (!due(noBackup, titleId) || job == null) return;
        CheckDue.write(new File(reuseDir(noBackup, titleId), JOB), job.getPath());
    }

    /**
     * Tries, on its own thread and at most once every EVERY_MS, to start the check of a game that is due.
     * Stops at the first start, or when the phone is not charging or a game runs.
     */
    public static void startAny(Context c)
    {
        long now = System.currentTimeMillis();
        // lastTry is set under the lock before the thread starts, so a failed try still waits
        // EVERY_MS. The first call always runs, because lastTry starts at 0.
        synchronized (ReuseCheck.class) { if (now - lastTry < EVERY_MS) return; lastTry = now; }
        Context app = c.getApplicationContext();
        new Thread(() -> {
            // listFiles() is null when reuse/ does not exist.
            File[] dirs = new File(app.getNoBackupFilesDir(), "reuse").listFiles();
            if (dirs == null) return;
            for (File d : dirs)
            {
                // The folder name is the title id, and due() rejects anything that is not 16 hex
                // digits.
                if (!due(app.getNoBackupFilesDir(), d.getName())) continue;
                try
                {
                    // check.job holds the job file's path. It is trimmed, so a trailing newline
                    // does not matter.
                    File job = new File(new String(Files.readAllBytes(
                            new File(d, JOB).toPath()), StandardCharsets.UTF_8).trim());
                    String why = start(app, job, d.getName());
                    if (why == null) return;
                    // These two hold for every game, so the rest are not tried and nothing is logged.
                    if (why.equals(NOT_PLUGGED)) return;
                    if (why.equals("a game runs")) return;
                    Log.i(TAG, "reuse check: " + d.getName() + ": " + why);
                }
                catch (IOException e)
                {
                    Log.i(TAG, "reuse check: " + d.getName() + ": no job to check with (" + e.getMessage() + ")");
                }
            }
        }, "pn-reuse-check").start();
    }

    private static long lastTry;

    /** Plugged in with MIN_PCT % or more, or at an unknown level. */
    static boolean charging(Context c)
    {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent b = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b == null || b.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) == 0) return false;
        int level = b.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        // Level 80 on scale 200 is 40 % and passes. Integer division makes 79 on scale 200 count
        // as 39 %.
        return level < 0 || scale <= 0 || level * 100 / scale >= MIN_PCT;
    }

    /** Appends one dated line, prefixed "[pack]", to check.log in {@code dir}. */
    public static void log(File dir, String line)
    {
        try
        {
            // If the folder cannot be made, the write below fails and is only logged.
            dir.mkdirs();
            // Locale.ROOT keeps the date in ASCII digits whatever the phone's locale.
            Files.write(new File(dir, "check.log").toPath(),
                    ("[pack] " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + line + "\n")
                            .getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e) { Log.w(TAG, "reuse check: " + e); }
    }
}
