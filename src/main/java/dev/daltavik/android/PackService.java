/*
 * Runs build jobs in the foreground: each START runs the job file's remaining steps from
 * Job.next() on a runner thread, and the job is saved and reported to every registered Messenger
 * after each change. Before each step, waitPolicy holds the run while PackPolicy reports heat or a
 * low battery; the wake object ends a wait early. The rewrite, split and shaders steps go through
 * program(), which parses the tool's output into the job and is the process stopRun destroys;
 * identify and pack run in this process. A second run first stops and joins the first, and a
 * thread knows it was replaced when runner no longer names it. A HandlerThread serves client
 * messages, starting a thread for each upgrade or mod-shader request so that replies do not hold
 * up the message queue.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import dev.peanuts.build.BuildMemory;
import dev.peanuts.build.CheckDue;
import dev.peanuts.build.Kits;
import dev.peanuts.build.NspDirect;
import dev.peanuts.build.RuntimeShaderMap;
import dev.peanuts.build.ShaderUpgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The packer, in process :pack. START runs a job's steps (identify, rewrite, split, shaders,
 * pack) one after another, writing job.json after each change; bound clients get each state as
 * message 3 {job, file, alive}. The rewrite, split and shader steps run the packer program (a host
 * program named by PackEngine.ENV DM_PACKER, else the app's libnxpack.so); identify and pack are
 * done here. Message 4 asks for a shader upgrade (answered 5), 6 for a mod's shaders (answered 7,
 * cancelled by 8).
 */
public final class PackService extends Service {
    /**
     * onStartCommand matches any action ending in ".pack.START", so this string is one of the
     * forms it accepts.
     */
    static final String ACTION_START = "dev.daltavik.android.pack.START";
    static final String ACTION_GO_ON = "dev.daltavik.android.pack.GO_ON";
    public static final String ACTION_PAUSE = "dev.daltavik.android.pack.PAUSE";
    static final String EXTRA_JOB = "job";
    /**
     * Only written to the log, to show who asked for a pause or go-on.
     */
    public static final String EXTRA_FROM = "from";
    /**
     * Only produces a log line; a START run goes ahead whatever its value.
     */
    static final String EXTRA_CHECK = "pn_check";
    /**
     * Clients send 1, 2, 4, 6 and 8; the service sends 3 to every registered client, and 5 and 7
     * only to the replyTo of the request.
     */
    static final int MSG_REGISTER = 1, MSG_UNREGISTER = 2, MSG_STATE = 3, MSG_UPGRADE = 4,
            MSG_UPGRADED = 5, MSG_MOD_SHADERS = 6, MSG_MOD_DONE = 7, MSG_MOD_CANCEL = 8;
    /** The shader library chain this app plays. */
    static final String CHAIN = "67daf7a35f16";
    private static final String TAG = "nxpack", CHANNEL = "peanuts_pack";
    /**
     * One notification id, so each call to foreground() replaces the same notification instead of
     * adding another.
     */
    private static final int NOTE = 7101;

    /**
     * The runner thread iterates this list in report() while the handler thread adds and removes
     * entries, and tell() removes dead clients mid-iteration; a copy-on-write list allows both.
     */
    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    private HandlerThread thread;
    private Messenger messenger;
    /**
     * The job last read by steps(); tell() and the upgrade request read it from other threads,
     * hence volatile.
     */
    private volatile Job job;
    /**
     * Null when no run is active; a run thread compares it with itself to learn whether a newer
     * run has replaced it.
     */
    private volatile Thread runner;
    /**
     * stop is set only by stopRun and cleared by run(); goOn holds the player's choice to keep
     * building through heat and is read on each check in waitPolicy.
     */
    private volatile boolean stop, goOn;
    /**
     * The program of the running step, which stopRun destroys, and the mod-shader program, which
     * MSG_MOD_CANCEL destroys.
     */
    private volatile Process program, modProgram;

    @Override
    public void onCreate() {
        super.onCreate();
        // The profiles this process reads take the fetched kit index over the baked one.
        dev.peanuts.build.Kits.attach(this);
        // Client messages are handled on this thread, so a slow request never holds up the main
        // thread.
        thread = new HandlerThread("nxpack-messages");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command raises the foreground notification first; a command that leaves
        // nothing running then removes it again in idle().
        foreground();
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            Log.i(TAG, "pause asked from " + intent.getStringExtra(EXTRA_FROM));
            // The runner's finally block turns this into a "paused" state with reason "user", so a
            // later GO_ON resumes at the same step.
            stopRun("user");
        } else if (ACTION_GO_ON.equals(action)) {
            Log.i(TAG, "go on asked from " + intent.getStringExtra(EXTRA_FROM));
            // Set before waking so that waitPolicy, on its next check, passes the override to
            // PackPolicy.reason.
            goOn = true;
            if (runner != null) wake();
            else {
                // A paused job goes on, also after its process ended meanwhile.
                File f = job != null ? job.file : Job.remembered(this);
                // With no live run, the job in memory or the file remembered by steps() is
                // restarted; a missing file leaves nothing to do, and the idle() below ends the
                // service.
                if (f != null && f.isFile()) run(f);
            }
        } else if (action != null && action.endsWith(".pack.START")) {
            String path = intent.getStringExtra(EXTRA_JOB);
            if (intent.getBooleanExtra(EXTRA_CHECK, false))
                Log.i(TAG, "reuse check asked for " + path + ": this packer keeps no shader records to check");
            if (path != null) {
                // Go on anyway holds for the run it was chosen in.
                goOn = false;
                // run() does nothing when this same job file is already running, so a repeated
                // START does not restart it.
                run(new File(path));
            }
        }
        // Reached, for example, after a PAUSE with no run or a START without a job path; the
        // service then leaves the foreground and stops itself.
        if (runner == null) idle();
        // A service killed by the system is not recreated on its own; a paused job resumes only
        // through a new GO_ON or START.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Records the running job as paused with reason "ended" before the message thread quits.
        stopRun("ended");
        thread.quitSafely();
        super.onDestroy();
    }

    private void foreground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Building games",
                NotificationManager.IMPORTANCE_LOW));
        // Read once, so the title and the text come from the same job even if another run replaces
        // it meanwhile.
        Job j = job;
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(j == null ? "Building" : "Building " + j.name())
                .setContentText(j == null ? "" : j.stepText())
                .setOngoing(true)
                .build();
        startForeground(NOTE, n);
    }

    private void idle() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ---------------------------------------------------------------- the run

    private synchronized void run(File file) {
        // run() is synchronized, and so is the runner handover in the thread's finally block, so
        // two calls can never both see no old run.
        Thread old = runner;
        if (old != null && old.isAlive()) {
            // Same file, compared as absolute paths: the running job continues untouched.
            if (job != null && job.file.getAbsoluteFile().equals(file.getAbsoluteFile())) return;
            stopRun("user");
        }
        Thread t = new Thread(() -> {
            try {
                // Waiting for the old run to finish keeps two runs from writing one job file or
                // pack at once.
                if (old != null) old.join();
                steps(file);
            } catch (InterruptedException ignored) {
                // stopped before it began
            } finally {
                Job j = job;
                // A stopped run says why it stopped, so Resume goes on from the step it was at.
                if (stopped() && j != null && "running".equals(j.state())) {
                    j.state("paused", stopReason, null);
                    save(j);
                }
                boolean last;
                synchronized (this) {
                    // Only the newest run clears runner and stops the service; an older run that
                    // was replaced ends quietly.
                    last = runner == Thread.currentThread();
                    if (last) runner = null;
                }
                // Clients hear each run's end, so "alive" turns false once the last runner is
                // cleared.
                report();
                if (last) idle();
            }
        }, "nxpack-run");
        // runner is set before stop is cleared, so an older run that is still ending sees
        // stopped() through the runner check alone.
        runner = t;
        stop = false;
        t.start();
    }

    /**
     * Read by the ending run to label its pause: "user" for a pause or a replacing run, "ended"
     * when the service is destroyed.
     */
    private volatile String stopReason = "user";

    /** This run was stopped, or another run took its place. */
    private boolean stopped() {
        return stop || runner != Thread.currentThread();
    }

    /** Ends the running step's program and the run; the run itself records the pause. */
    private void stopRun(String reason) {
        Thread t = runner;
        if (t == null) return;
        // Set before stop so that the run, once it sees stop, finds the right reason.
        stopReason = reason;
        stop = true;
        Process p = program;
        // Ending the step's program makes its output close, so program() returns without waiting
        // for the tool to finish.
        if (p != null) p.destroy();
        t.interrupt();
        // Breaks a heat or battery wait at once instead of after up to 30 seconds.
        wake();
    }

    private void steps(File file) {
        Job j;
        try {
            j = Job.read(file);
        } catch (IOException e) {
            Log.w(TAG, "no job to run: " + e.getMessage());
            return;
        }
        job = j;
        // Remembered so that a GO_ON or an upgrade request after this process died can find the
        // job.
        Job.remember(this, file);
        // A run that Android ended for memory halves the shader workers from then on.
        ApplicationExitInfo end = j.packPid() > 0 && j.packPid() != android.os.Process.myPid()
                ? ExitWatch.exitInfo(this, getPackageName() + ":pack", j.packPid(), j.created()) : null;
        // The flag passed is true when the ended process was less important than visible; each
        // level added here is later passed to BuildMemory.plan in the shaders step.
        if (end != null && ExitNotice.reducePackWorkers(end.getReason(), end.getStatus(),
                end.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) j.memLevelUp();
        // A failed job runs again at a Retry, which counts its steps' starts anew.
        if ("failed".equals(j.state())) j.endedAll();
        // dropMissing runs before next() is consulted, so the steps it affects are picked up by
        // the loop below.
        j.dropMissing();
        // Shaders of an earlier app version are upgraded where the packer has a path, rather than
        // made again.
        Profile p = Profile.of(j.titleId());
        // Only a job already past the rewrite step looks for older shader libraries to upgrade.
        List<File> older = j.next() > Job.REWRITE ? ShaderUpgrade.candidates(j.pack(), j.titleId(), CHAIN,
                p == null ? null : p.shaderInputs) : new ArrayList<>();
        if (!older.isEmpty()) upgrade(j.titleId(), j.pack(), older, j);
        if (j.apkChanged()) {
            // A JSONException becomes an unchecked exception that ends the runner thread; its
            // finally block still reports and hands over the runner.
            try { j.resetChainSteps(); } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
        }
        // Nothing left to run: the job is marked done without any step running.
        if (j.next() < 0) {
            j.state("done", null, null);
            save(j);
            return;
        }
        j.state("running", null, null);
        save(j);
        // next() is read again after each step, so any step the job marks as undone in the
        // meantime runs in the same loop.
        for (int i; !stopped() && (i = j.next()) >= 0; ) {
            // The policy is checked before every step, never during one.
            if (!waitPolicy(j)) return;
            String step = Job.STEPS[i];
            j.stepState(step, "running");
            int starts = j.start(step);
            // The start count is saved before the step runs, so a step whose process dies midway
            // stays counted in job.json.
            save(j);
            // The fourth start of a step fails the job instead of running it; for example starts 4
            // reports 3 earlier starts that never finished.
            if (starts > 3) {
                fail(j, PrepareText.killed(Job.STEP_TEXT[i], starts - 1));
                return;
            }
            PrepareText.Failure failure;
            try {
                failure = step(j, i);
            } catch (IOException | RuntimeException e) {
                failure = PrepareText.crashed(Job.STEP_TEXT[i], String.valueOf(e));
            }
            // A stopped step records no failure; the finally block in run() marks the job paused
            // at this step instead.
            if (stopped()) return;
            if (failure != null) {
                j.ended(step);
                fail(j, failure);
                return;
            }
            j.stepState(step, "done");
            j.ended(step);
            save(j);
        }
        // A loop ended by stop leaves the state "running" for the finally block to change into
        // "paused".
        if (!stopped()) {
            j.state("done", null, null);
            save(j);
        }
    }

    /** Records the failure and the install time of the apk it happened on. */
    private void fail(Job j, PrepareText.Failure failure) {
        j.fail(failure);
        // The install time is saved with the failure, beside the failure itself.
        j.failApk(Job.installed(this));
        save(j);
    }

    /** Holds the run while heat or the battery says so; false when it was stopped meanwhile. */
    private boolean waitPolicy(Job j) {
        String had = null;
        // The time since the wait began is passed to PackPolicy.reason as the waited milliseconds.
        long since = System.currentTimeMillis();
        while (!stopped()) {
            IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent b = registerReceiver(null, f);
            int level = b == null ? -1 : b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = b == null ? 100 : b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Any plug type counts as charging, including when the battery is full on the charger.
            boolean charging = b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            PowerManager pm = getSystemService(PowerManager.class);
            // Without a PowerManager the status is NONE, so heat never causes a wait.
            int thermal = pm == null ? PowerManager.THERMAL_STATUS_NONE : pm.getCurrentThermalStatus();
            // For example level 45 of scale 100 gives 45; a missing level or scale gives -1, which
            // PackPolicy never treats as low.
            int pct = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            String why = PackPolicy.reason(pct, charging, thermal, had, goOn,
                    System.currentTimeMillis() - since);
            if (why == null) {
                // A wait just ended: the job returns to "running" before the step starts.
                if (had != null) {
                    j.state("running", null, null);
                    save(j);
                }
                return true;
            }
            // The job is changed only when the reason changes, so a 30-second recheck during the
            // same wait neither saves again nor adds another heat pause.
            if (!why.equals(had)) {
                if ("thermal".equals(why)) j.heatPauses(j.heatPauses() + 1);
                j.state("paused", why, null);
                // Tells the player whether a go-on button applies: only for heat below critical.
                j.reasonDetail("", PackPolicy.canOverride(why, thermal));
                save(j);
                had = why;
            }
            try {
                synchronized (wake) {
                    // Rechecks at least every 30 seconds; wake() ends the wait sooner after a
                    // pause, a go-on or a stop.
                    wake.wait(30_000);
                }
            } catch (InterruptedException e) {
                // An interrupt without a stop just rechecks the policy.
                if (stopped()) return false;
            }
        }
        return false;
    }

    /**
     * Field initialisers run before any method, so wake is set before waitPolicy or wake() can use
     * it even though it is declared below them.
     */
    private final Object wake = new Object();

    /** Ends a wait for heat or the battery early, to look again. */
    private void wake() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    /** Runs one step; null when it succeeded. */
    private PrepareText.Failure step(Job j, int index) throws IOException {
        File dump = j.dump(), pack = j.pack(), dir = j.dir();
        String version = String.valueOf(j.version());
        switch (Job.STEPS[index]) {
            case "identify": {
                DumpLayout.Found found = DumpLayout.find(dump);
                // An untested version goes on when the build was started with Try anyway.
                if (found.error != null && !(j.tryAnyway() && found.otherBuild))
                    return new PrepareText.Failure(found.error, found.detail, PrepareText.FIX_NONE);
                // The title id is compared only when the dump names one, ignoring case.
                if (found.titleId != null && !found.titleId.equalsIgnoreCase(j.titleId()))
                    return new PrepareText.Failure("These game files hold another game ("
                            + found.titleId + ") than the one being built (" + j.titleId() + ").",
                            "", PrepareText.FIX_NONE);
                j.stepProgress("identify", 1, 1, "");
                return null;
            }
            case "rewrite": {
                List<String> modules = j.codeModules();
                // The pack folder must exist before the tool writes each module's patched code
                // into it.
                if (!pack.isDirectory() && !pack.mkdirs()) throw new IOException("cannot create " + pack);
                Map<String, byte[]> tables;
                try {
                    // The tables are read once before any module, since each module's key is
                    // computed from them after its code is written.
                    tables = PackCheck.tables(this, j.titleId());
                } catch (IOException e) {
                    return new PrepareText.Failure("The game's build kit is not on this phone. Import it, or let the app fetch it, then build again.",
                            String.valueOf(e.getMessage()), PrepareText.FIX_RETRY);
                }
                for (int m = 0; m < modules.size(); m++) {
                    String module = modules.get(m);
                    // A module inside a .nup archive is first copied out into the job's tmp
                    // folder.
                    File in = moduleFile(dump, version, module, new File(dir, "tmp"));
                    // A build with mods hands the converter the mods' arguments, one per line.
                    List<String> args = new ArrayList<>(Arrays.asList(in.getPath(),
                            new File(pack, module + ".patched.bin").getPath()));
                    // Empty lines are skipped, so a job without mods adds no arguments.
                    for (String a : j.modArgs().split("\n")) if (!a.isEmpty()) args.add(a);
                    File key = new File(pack, module + ".android.key");
                    // The old key goes first, so a failed or stopped rewrite leaves no key, and
                    // Outputs.codeComplete and PackCheck.code then count the module as not done.
                    Files.deleteIfExists(key.toPath());
                    PrepareText.Failure f = program(j, "rewrite", index, args.toArray(new String[0]));
                    if (f != null) return f;
                    // The key says what the code was made from; it is written once the code is.
                    Files.write(key.toPath(), (PackCheck.keys(tables, j.titleId(), dump, version, module).get(0)
                            + "\n").getBytes(StandardCharsets.UTF_8));
                    // Progress is saved per module, for example 2 of 3 after the second.
                    j.stepProgress("rewrite", m + 1, modules.size(), "code");
                    save(j);
                }
                // Step results are cleared only after every module has its code and key.
                j.deleteResults(this);
                return null;
            }
            case "split": {
                File out = new File(dir, "split"), tables = new File(dir, "dm/games/" + j.titleId());
                // The split folder is emptied first, so no file from an earlier split survives
                // into this one.
                Outputs.deleteTree(out);
                // The title's tables from its build kit: the shaders the split looks for.
                if (Kits.kit(this, j.titleId()) != null) Kits.place(this, dir, j.titleId());
                List<String> args = new ArrayList<>(Arrays.asList(DumpLayout.path(dump, j.version(), "romfs"),
                        out.getPath(), j.splitScan(this).getPath(), tables.getPath()));
                // A direct NSP record's add-ons are read with its RomFS.
                if (DumpLayout.Direct.is(dump)) args.addAll(NspDirect.pythonAocPaths(dump));
                // Only when the tool succeeds are the shaders it found checked against the title's
                // table.
                PrepareText.Failure f = program(j, "split", index, args.toArray(new String[0]));
                return f != null ? f : shadersFound(j, tables, new File(out, "shader_map.tsv"));
            }
            case "shaders": {
                File lib = new File(j.shaderCache(), "v-" + CHAIN);
                Profile p = Profile.of(j.titleId());
                String meminfo = BuildMemory.readMeminfo();
                // The worker count comes from total and available memory in MB, the job's memory
                // level and CpuCores.shaderWorkers().
                int workers = BuildMemory.plan(BuildMemory.meminfoMb(meminfo, "MemTotal"),
                        BuildMemory.meminfoMb(meminfo, "MemAvailable"), j.memLevel(),
                        CpuCores.shaderWorkers()).workers;
                return program(j, "shaders", index, new File(dir, "split").getPath(), lib.getPath(),
                        CHAIN, j.titleId(), p == null ? "unknown" : p.shaderInputs,
                        String.valueOf(workers), j.ueShaders(this).getPath());
            }
            default:
                // Every step name other than the three program steps and identify ends up here as
                // the final pack step.
                return packStep(j);
        }
    }

    /**
     * The shaders the split found against the app's table of the title: null when the build goes
     * on, else what stops it. Shaders made while the game runs need not be in its files; the job
     * counts them for the capture.
     */
    private static PrepareText.Failure shadersFound(Job j, File tables, File map) throws IOException {
        File table = new File(tables, "shader_map.tsv");
        // No check when building with Try anyway or when either table is missing; the build simply
        // goes on.
        if (j.tryAnyway() || !table.isFile() || !map.isFile()) return null;
        Set<String> known = ShaderLibs.mapKeys(table), other = ShaderLibs.otherVersionKeys(tables, j.version());
        // Only logged: keys that belong to other game versions do not stop the build.
        if (!other.isEmpty()) Log.i(TAG, ShaderLibs.otherVersionsLine(other.size(), known.size(),
                ShaderLibs.otherVersions(tables, j.version()), j.version()));
        // An empty map fails the build unless all of the table's shaders are made at run time or
        // the title has no NVN shaders.
        if (ShaderLibs.mapKeys(map).isEmpty() && !RuntimeShaderMap.allRuntime(table)
                && !ShaderLibs.noNvnShaders(tables))
            return PrepareText.noShadersRead(j.name(), "no shader of " + table + " in the game files");
        SortedMap<String, String> missing = ShaderLibs.missingSources(table, map);
        // Sources the title's tables say this version may lack are not counted as missing.
        missing.keySet().removeAll(ShaderLibs.mayLack(tables, j.version()));
        List<String> runtime = RuntimeShaderMap.missingRuntime(table, map);
        // A null list leaves every missing shader counted; otherwise the runtime shaders are
        // counted for the job and removed from the missing set.
        if (runtime != null) {
            j.shadersMissing(runtime.size(), known.size());
            missing.keySet().removeAll(runtime);
        }
        if (missing.isEmpty()) return null;
        // The first missing shader that has a non-empty value is the example shown; with none, the
        // shorter message without an example is used.
        String example = missing.values().stream().filter(s -> !s.isEmpty()).findFirst().orElse("");
        String detail = "not in the game files: " + String.join(", ", missing.keySet());
        return example.isEmpty() ? PrepareText.shadersDifferUnread(j.name(), null, detail)
                : PrepareText.shadersDiffer(j.name(), null, missing.size(), known.size(), example, detail);
    }

    /** A module as a file the program can read: the dump's own, or a copy out of a .nup. */
    private static File moduleFile(File dump, String version, String module, File tmp) throws IOException {
        BuildCheck.Mod mod = BuildCheck.mod(dump, version, module);
        // An unreadable module or one the game lacks becomes an IOException, which the step loop
        // records as a crash.
        if (mod.error != null) throw new IOException(mod.error);
        if (!mod.exists()) throw new IOException("the game has no " + mod.label);
        if (mod.file != null) return mod.file;
        if (!tmp.isDirectory() && !tmp.mkdirs()) throw new IOException("cannot create " + tmp);
        File out = new File(tmp, module);
        // The whole entry is read into memory and written out to the copy.
        Files.write(out.toPath(), mod.nup.read(mod.node, -1));
        return out;
    }

    /** The last step: the shaders into the pack, then pack.tsv, written last. */
    private PrepareText.Failure packStep(Job j) throws IOException {
        File pack = j.pack(), shaders = new File(pack, "shaders");
        File lib = j.shaderCache();
        // When the shader cache already is the pack's shader folder nothing is copied, which also
        // keeps deleteTree from removing the source.
        if (!lib.getCanonicalFile().equals(shaders.getCanonicalFile())) {
            File from = new File(lib, "v-" + CHAIN), to = new File(shaders, "v-" + CHAIN);
            Outputs.deleteTree(to);
            // Each file is copied under its relative path, creating the parent folders first.
            for (Map.Entry<String, File> f : PackZip.files(from).entrySet()) {
                File t = new File(to, f.getKey());
                t.getParentFile().mkdirs();
                Files.copy(f.getValue().toPath(), t.toPath());
            }
        }
        File dump = j.dump();
        long version = j.version();
        String romfs;
        // For a .nup dump, romfs is a spec naming the holder file by name alone and the selector.
        if (Nup.isNup(dump)) {
            String selector = DumpLayout.selector(dump, version, true);
            romfs = Nup.spec(new File(Nup.holder(dump, selector).getName()), selector, "romfs");
        } else {
            String path = DumpLayout.path(dump, version, "romfs");
            String root = dump.getPath() + "/";
            // For example dump /g and RomFS /g/romfs gives "romfs"; a RomFS path outside the dump
            // stays absolute.
            romfs = path.startsWith(root) ? path.substring(root.length()) : path;
        }
        StringBuilder tsv = new StringBuilder()
                .append("format\t").append(Pack.FORMAT).append('\n')
                .append("target\tandroid\n")
                .append("title_id\t").append(j.titleId()).append('\n')
                .append("name\t").append(j.name()).append('\n')
                .append("version\t").append(version).append('\n')
                .append("romfs\t").append(romfs).append('\n')
                .append("shaders\tshaders\n")
                .append("modules\t").append(String.join(" ", j.codeModules())).append('\n');
        for (String module : j.codeModules()) {
            BuildCheck.Mod mod = BuildCheck.mod(dump, String.valueOf(version), module);
            // Each module's build id comes from the first 96 bytes of the module, lowercased.
            tsv.append("build\t").append(module).append('=')
                    .append(BuildCheck.nsoBuildId(mod.head(96), mod.label).toLowerCase(java.util.Locale.ROOT))
                    .append('\n');
        }
        tsv.append("packer\tPackService\n").append("made_by\tapp 0.1.11\n");
        File part = new File(pack, "pack.tsv.part");
        // Written under a temporary name and moved into place, so pack.tsv is never seen
        // half-written under its final name.
        Files.write(part.toPath(), tsv.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), new File(pack, "pack.tsv").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Reads the new pack back; an exception it throws reaches the step loop and fails the step
        // as a crash.
        Pack.read(pack);
        j.stepProgress("pack", 1, 1, "");
        return null;
    }

    /** The packer program to run, or null when there is none. */
    private String packer() {
        String named;
        // The environment map is locked on itself wherever it is read here.
        synchronized (PackEngine.ENV) {
            named = PackEngine.ENV.get("DM_PACKER");
        }
        if (named != null && !named.isEmpty()) return named;
        File own = new File(getApplicationInfo().nativeLibraryDir, "libnxpack.so");
        // The bundled program is used only when it can be executed; otherwise there is no packer
        // and program steps fail with a reason.
        return own.canExecute() ? own.getPath() : null;
    }

    /**
     * Runs the packer program for a step, its output in logs/<step>.log. Lines "progress D T"
     * move the step's count; the last other line is its error when it fails.
     */
    private PrepareText.Failure program(Job j, String step, int index, String... args) throws IOException {
        String packer = packer();
        File log = new File(j.dir(), "logs/" + step + ".log");
        if (packer == null)
            return new PrepareText.Failure(Job.STEP_TEXT[index] + " needs the packer program, which this app build does not have.",
                    "no DM_PACKER and no libnxpack.so in " + getApplicationInfo().nativeLibraryDir, PrepareText.FIX_NONE);
        // The log is appended to, so each start of a step adds to the same file.
        log.getParentFile().mkdirs();
        String last = "";
        PrepareText.StopReason reason = new PrepareText.StopReason();
        Process p = command(packer, step, args).start();
        // Published before the output is read, so stopRun can destroy it while the step is
        // running.
        program = p;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new FileOutputStream(log, true), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                out.println(line);
                String[] f = line.trim().split("\\s+");
                // For example "progress 3 10 shaders" sets the step to 3 of 10 with note
                // "shaders"; a count that is not a number makes the line the last line instead.
                if ((f.length == 3 || f.length == 4) && f[0].equals("progress")) {
                    try {
                        j.stepProgress(step, Long.parseLong(f[1]), Long.parseLong(f[2]), f.length == 4 ? f[3] : "");
                        save(j);
                    } catch (NumberFormatException ignored) { last = line; }
                } else if (reason.line(line.trim())) {
                    // The tool's [RED] line is what its step shows instead of the count.
                    j.stepNote(step, line.trim().substring("[RED] ".length()));
                    save(j);
                } else if (!line.trim().isEmpty()) {
                    last = line.trim();
                }
            }
            // Reached once the output has closed, which also happens when stopRun destroys the
            // program.
            int code = p.waitFor();
            // A stopped step returns no failure; the caller sees the stop itself.
            if (stopped()) return null;
            // A nonzero exit code fails the step with the tool's [RED] reason if it gave one, else
            // its last non-empty line, along with the log path.
            return code == 0 ? null : PrepareText.toolStopped(Job.STEP_TEXT[index], code,
                    reason.reason != null ? reason.reason : last, log.getPath());
        } catch (InterruptedException e) {
            // Only a stop interrupts the run, and the caller sees it stopped.
            p.destroy();
            return null;
        } finally {
            program = null;
        }
    }

    /** The packer program run for a step or script, in the packer's environment. */
    private static ProcessBuilder command(String packer, String step, String... args) {
        // A packer value containing spaces becomes a program and its leading arguments; the step
        // name and the step's arguments follow.
        List<String> cmd = new ArrayList<>(Arrays.asList(packer.trim().split("\\s+")));
        cmd.add(step);
        cmd.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so its lines also reach the log and can
        // become the last line.
        ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
        synchronized (PackEngine.ENV) {
            // The ENV entries are added on top of the app's own environment for the child.
            b.environment().putAll(PackEngine.ENV);
        }
        return b;
    }

    /**
     * Upgrades a pack's shader libraries of earlier app versions to this one with the packer's
     * upgrade script, which writes into the title's upgrade log. When it did, the job of that pack,
     * if given, takes this apk's record.
     */
    private ShaderUpgrade.Result upgrade(String titleId, File pack, List<File> libs, Job j) {
        Profile p = Profile.of(titleId);
        File out = ShaderUpgrade.target(pack, CHAIN), log = ShaderUpgrade.logFile(getFilesDir(), titleId);
        log.getParentFile().mkdirs();
        String packer = packer();
        ShaderUpgrade.Result r = ShaderUpgrade.run(libs, out, titleId, CHAIN, null,
                p == null ? null : p.shaderInputs, args -> {
                    if (packer == null) return ShaderUpgrade.ERROR;
                    // The run's own upgrade is its running program, which a stop ends.
                    boolean own = runner == Thread.currentThread();
                    // A stopped run gets no new upgrade program, so the upgrade ends with an error
                    // code.
                    if (own && stop) return ShaderUpgrade.ERROR;
                    try {
                        Process up = command(packer, ShaderUpgrade.TOOL, args)
                                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
                        // Only the run's own upgrade is made the program stopRun destroys;
                        // upgrades from client requests are left alone.
                        if (own) program = up;
                        try {
                            return up.waitFor();
                        } catch (InterruptedException e) {
                            up.destroy();
                            return ShaderUpgrade.ERROR;
                        } finally {
                            // Cleared only if no other program has taken the field since.
                            if (own && program == up) program = null;
                        }
                    } catch (IOException e) {
                        return ShaderUpgrade.ERROR;
                    }
                }, log);
        Log.i(TAG, "shader upgrade of " + pack + ": code " + r.code + ", "
                + (r.code == ShaderUpgrade.UPGRADED ? r.line : r.why));
        if (r.code == ShaderUpgrade.UPGRADED) {
            // copyMarker is called with the library the upgrade came from and the new library,
            // only after a successful upgrade.
            CheckDue.copyMarker(r.from, out);
            if (j != null && j.pack().getAbsoluteFile().equals(pack.getAbsoluteFile())
                    && (j.takeUpgrade() || j.doneByUpgrade())) save(j);
        }
        return r;
    }

    // ---------------------------------------------------------------- reports

    private void save(Job j) {
        try {
            j.save();
        } catch (IOException e) {
            Log.w(TAG, "job " + j.file + ": " + e.getMessage());
        }
        report();
    }

    private void report() {
        // Clients that cannot be reached are removed by tell() as it goes.
        for (Messenger m : clients) tell(m);
    }

    private void tell(Messenger client) {
        Job j = job;
        Message m = Message.obtain(null, MSG_STATE);
        Bundle b = new Bundle();
        if (j != null) {
            b.putString("job", j.json());
            b.putString("file", j.file.getPath());
        }
        Thread t = runner;
        // "alive" says whether a run thread is still going, whatever the job's state says.
        b.putBoolean("alive", t != null && t.isAlive());
        m.setData(b);
        try {
            client.send(m);
        } catch (RemoteException e) {
            // A failed send means the client is gone, so it is no longer told.
            clients.remove(client);
        }
    }

    private boolean handle(Message m) {
        switch (m.what) {
            case MSG_REGISTER:
                if (m.replyTo != null) {
                    clients.add(m.replyTo);
                    // A new client is told the current state at once instead of waiting for the
                    // next change.
                    tell(m.replyTo);
                }
                return true;
            case MSG_UNREGISTER:
                clients.remove(m.replyTo);
                return true;
            case MSG_UPGRADE: {
                Messenger to = m.replyTo;
                Bundle in = m.getData();
                // The upgrade runs on its own thread, so the message thread keeps handling cancels
                // and registrations.
                new Thread(() -> {
                    // A request without candidates has no upgrade path.
                    List<File> libs = new ArrayList<>();
                    ArrayList<String> asked = in.getStringArrayList(ShaderUpgrade.KEY_LIBS);
                    if (asked != null) for (String lib : asked) libs.add(new File(lib));
                    File remembered = Job.remembered(this);
                    Job j = job;
                    try {
                        // With no job in memory, the remembered job file, if readable, takes the
                        // upgrade; an unreadable one leaves j null.
                        if (j == null && remembered != null && remembered.isFile()) j = Job.read(remembered);
                    } catch (IOException unreadable) { /* no job takes the upgrade */ }
                    ShaderUpgrade.Result r = upgrade(in.getString(ShaderUpgrade.KEY_TITLE, ""),
                            new File(in.getString(ShaderUpgrade.KEY_PACK, "")), libs, j);
                    Bundle b = new Bundle();
                    b.putInt(ShaderUpgrade.KEY_CODE, r.code);
                    b.putString(ShaderUpgrade.KEY_FROM, r.from == null ? "" : r.from.getPath());
                    // The client gets the result line on success, else the reason.
                    b.putString(ShaderUpgrade.KEY_LINE, r.code == ShaderUpgrade.UPGRADED ? r.line : r.why);
                    reply(to, MSG_UPGRADED, b);
                }, "nxpack-upgrade").start();
                return true;
            }
            case MSG_MOD_SHADERS: {
                Messenger to = m.replyTo;
                Bundle in = m.getData();
                new Thread(() -> reply(to, MSG_MOD_DONE, modShaders(in)), "nxpack-mod-shaders").start();
                return true;
            }
            case MSG_MOD_CANCEL: {
                Process p = modProgram;
                // Ends the mod program; modShaders then replies with the exit code it ended with.
                if (p != null) p.destroy();
                return true;
            }
            default:
                // Unknown messages are left unhandled.
                return false;
        }
    }

    /** Makes the shaders of a mod's shader folders for a pack with the packer program. */
    private Bundle modShaders(Bundle in) {
        Bundle out = new Bundle();
        String packer = packer();
        ArrayList<String> dirs = in.getStringArrayList("mods");
        // Code 1 with a reason when there is no packer, no pack or no mod folder list.
        if (packer == null || in.getString("pack") == null || dirs == null) {
            out.putInt("code", 1);
            out.putString("line", packer == null ? "no packer program in this app build" : "nothing to make");
            return out;
        }
        List<String> args = new ArrayList<>(dirs);
        // The pack path goes first, followed by the mod folders.
        args.add(0, in.getString("pack"));
        String last = "";
        try {
            Process p = command(packer, "modshaders", args.toArray(new String[0])).start();
            modProgram = p;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // All output is read before waitFor, so a full pipe never blocks the program; only
                // the last non-empty line is kept.
                for (String line; (line = r.readLine()) != null; ) if (!line.trim().isEmpty()) last = line.trim();
            }
            out.putInt("code", p.waitFor());
        } catch (IOException | InterruptedException e) {
            out.putInt("code", 1);
            // A failure to start or an interrupt gives code 1 with the exception's message as the
            // line.
            last = String.valueOf(e.getMessage());
        } finally {
            modProgram = null;
        }
        out.putString("line", last);
        return out;
    }

    private static void reply(Messenger to, int what, Bundle data) {
        // A request without replyTo is carried out but answered to nobody.
        if (to == null) return;
        Message r = Message.obtain(null, what);
        r.setData(data);
        try {
            to.send(r);
        } catch (RemoteException ignored) { /* the asker is gone */ }
    }
}
