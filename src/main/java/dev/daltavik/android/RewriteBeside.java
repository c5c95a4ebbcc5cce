package dev.daltavik.android;

import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A rewrite worker process running beside the packer, with its pid taken
 *  from a pid file and its exit code written to a done file. */
final class RewriteBeside {
    private RewriteBeside(Process process, int pid, File log, File pidFile) {
        this.process = process;
        this.pid = pid;
        this.log = log;
        this.pidFile = pidFile;
    }

    final Process process;
    /** the worker's own pid, as it wrote it to the pid file */
    final int pid;
    final File log;
    final File pidFile;
    /** when the worker finished, stamped by its waiter thread */
    volatile long ended;
    /** when this object was made */
    final long began = SystemClock.elapsedRealtime();

    private static final String TAG = "nxpack";
    /** how long stop() waits for the worker after SIGINT */
    private static final long STOP_WAIT = 15_000;

    /** Starts the worker script in dir with args, its output appended to
     *  log. The environment is the app's own plus PackEngine.ENV. Waits up
     *  to about 2 s for the pid file; without a pid the process is ended and
     *  the start fails. A daemon thread writes the exit code to the done
     *  file. */
    static RewriteBeside start(File dir, String script, String[] args,
                               File log, File pidFile) throws IOException {
        Map<String, String> env;
        // ENV is copied under its own lock so other threads can change it while the worker starts.
        synchronized (PackEngine.ENV) {
            env = new LinkedHashMap<>(PackEngine.ENV);
        }
        // A stale done file is removed first, so an earlier run's exit code is never read as this
        // run's.
        Files.deleteIfExists(doneFile(pidFile).toPath());
        List<String> cmd = RewriteBesidePlan.command(
                env.get("DM_SPLIT_WORKER"), pidFile.getPath(),
                new File(dir, script).getPath(), args);
        if (cmd == null) {
            throw new IOException("no worker program");
        }
        // The old pid file must go before start, or readPid could return a previous worker's pid.
        Files.deleteIfExists(pidFile.toPath());
        ProcessBuilder builder = new ProcessBuilder(cmd)
                .directory(dir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        // the app's environment, then the engine's on top
        Map<String, String> workerEnv = builder.environment();
        // The environment is rebuilt from Os.environ(), the process's current environment. ENV
        // then overrides any name present in both.
        workerEnv.clear();
        for (String kv : Os.environ()) {
            int eq = kv.indexOf('=');
            // Entries without a name before '=' are skipped.
            if (eq > 0) {
                workerEnv.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        workerEnv.putAll(env);
        // Unbuffered output lets the log fill while the worker runs.
        workerEnv.put("PYTHONUNBUFFERED", "1");
        Process process = builder.start();
        int pid = -1;
        // 100 tries of 20 ms make about 2 s. The loop stops early once the process has exited.
        for (int i = 0; i < 100 && pid < 0; i++) { // ~2 s for the preamble
            pid = readPid(pidFile);
            if (pid < 0) {
                if (!process.isAlive()) break;
                SystemClock.sleep(20);
            }
        }
        if (pid < 0) {
            // Without a pid the process could not be signalled later, so it is not left running.
            process.destroyForcibly();
            throw new IOException("the rewrite process gave no pid (exit "
                    + (process.isAlive() ? "-" : process.exitValue()) + ")");
        }
        File done = doneFile(pidFile);
        RewriteBeside beside = new RewriteBeside(process, pid, log, pidFile);
        Thread waiter = new Thread(() -> {
            int ret;
            try {
                ret = process.waitFor();
            } catch (InterruptedException e) {
                // 130 is the shell's code for an exit on SIGINT (128 + 2).
                ret = 130;
            }
            // ended is stamped before the done file is written.
            beside.ended = SystemClock.elapsedRealtime();
            try {
                Files.write(done.toPath(), (ret + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "rewrite beside: " + done + ": " + e.getMessage());
            }
        }, "nxpack-rewrite-beside");
        // As a daemon thread the waiter never keeps the runtime alive.
        waiter.setDaemon(true);
        waiter.start();
        return beside;
    }

    /** Blocks for the worker or the stop flag, whichever comes first.
     *  Returns the exit code, or -1 when stopped before the worker ended. */
    int waitFor(BooleanSupplier stopped) throws InterruptedException {
        // Polling every 500 ms notices the stop flag within about half a second. A -1 return
        // leaves the worker running.
        while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
            if (stopped.getAsBoolean()) {
                return -1;
            }
        }
        return process.exitValue();
    }

    /** Sends the worker SIGINT and ends the process forcibly if it has not
     *  ended within STOP_WAIT; then removes the pid file. */
    void stop() {
        if (process.isAlive()) {
            // The shell execs the worker, so the pid it wrote is the worker's own.
            signal(pid, OsConstants.SIGINT);
            try {
                if (!process.waitFor(STOP_WAIT, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                // The interrupt is restored for the caller after the worker is ended.
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        try {
            Files.deleteIfExists(pidFile.toPath());
        } catch (IOException ignored) {
        }
    }

    /** Ends a worker that an earlier packer left running, if the pid file
     *  still names one: SIGINT, up to 15 s, then SIGKILL. */
    static void stopLeftover(File pidFile) {
        int pid = readPid(pidFile);
        if (pid > 0) {
            String cmdline = "";
            try {
                cmdline = new String(Files.readAllBytes(
                        new File("/proc/" + pid + "/cmdline").toPath()),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                // the process is gone; the pid file was the only trace
            }
            // Matching the command line means a pid since reused by another process is left alone.
            if (cmdline.contains("nxpack_worker")) {
                Log.i(TAG, "ending a rewrite process an earlier packer left: pid " + pid);
                signal(pid, OsConstants.SIGINT);
                // 75 waits of 200 ms make the 15 s.
                for (int i = 0; i < 75 && new File("/proc/" + pid).exists(); i++) {
                    SystemClock.sleep(200);
                }
                if (new File("/proc/" + pid).exists()) {
                    signal(pid, OsConstants.SIGKILL);
                }
            }
        }
        try {
            Files.deleteIfExists(pidFile.toPath());
        } catch (IOException ignored) {
        }
    }

    /** The file the worker's exit code is written to, beside the pid
     *  file. */
    static File doneFile(File pidFile) {
        // The name is fixed, so pid files in the same directory share one done file.
        return new File(pidFile.getParentFile(), "rewrite-beside.done");
    }

    private static int readPid(File pidFile) {
        try {
            String text = new String(Files.readAllBytes(pidFile.toPath()),
                    StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return -1;
            }
            // An empty or half-written file reads as -1, so the start loop simply retries.
            return Integer.parseInt(text);
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    private static void signal(int pid, int sig) {
        try {
            Os.kill(pid, sig);
        } catch (ErrnoException e) { // the worker died on its own meanwhile
            Log.w(TAG, "signal " + sig + " to " + pid + ": " + e.getMessage());
        }
    }
}
