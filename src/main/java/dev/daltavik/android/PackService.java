package dev.daltavik.android;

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
    static final String ACTION_START = "dev.daltavik.android.pack.START";
    static final String ACTION_GO_ON = "dev.daltavik.android.pack.GO_ON";
    public static final String ACTION_PAUSE = "dev.daltavik.android.pack.PAUSE";
    static final String EXTRA_JOB = "job";
    public static final String EXTRA_FROM = "from";
    static final String EXTRA_CHECK = "pn_check";
    static final int MSG_REGISTER = 1, MSG_UNREGISTER = 2, MSG_STATE = 3, MSG_UPGRADE = 4,
            MSG_UPGRADED = 5, MSG_MOD_SHADERS = 6, MSG_MOD_DONE = 7, MSG_MOD_CANCEL = 8;
    /** The shader library chain this app plays. */
    static final String CHAIN = "67daf7a35f16";
    private static final String TAG = "nxpack", CHANNEL = "peanuts_pack";
    private static final int NOTE = 7101;

    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    private HandlerThread thread;
    private Messenger messenger;
    private volatile Job job;
    private volatile Thread runner;
    private volatile boolean stop, goOn;
    private volatile Process program, modProgram;

    @Override
    public void onCreate() {
        super.onCreate();
        // The profiles this process reads take the fetched kit index over the baked one.
        dev.peanuts.build.Kits.attach(this);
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
        foreground();
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            Log.i(TAG, "pause asked from " + intent.getStringExtra(EXTRA_FROM));
            stopRun("user");
        } else if (ACTION_GO_ON.equals(action)) {
            Log.i(TAG, "go on asked from " + intent.getStringExtra(EXTRA_FROM));
            goOn = true;
            if (runner != null) wake();
            else {
                // A paused job goes on, also after its process ended meanwhile.
                File f = job != null ? job.file : Job.remembered(this);
                if (f != null && f.isFile()) run(f);
            }
        } else if (action != null && action.endsWith(".pack.START")) {
            String path = intent.getStringExtra(EXTRA_JOB);
            if (intent.getBooleanExtra(EXTRA_CHECK, false))
                Log.i(TAG, "reuse check asked for " + path + ": this packer keeps no shader records to check");
            if (path != null) {
                // Go on anyway holds for the run it was chosen in.
                goOn = false;
                run(new File(path));
            }
        }
        if (runner == null) idle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRun("ended");
        thread.quitSafely();
        super.onDestroy();
    }

    private void foreground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Building games",
                NotificationManager.IMPORTANCE_LOW));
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
        Thread old = runner;
        if (old != null && old.isAlive()) {
            if (job != null && job.file.getAbsoluteFile().equals(file.getAbsoluteFile())) return;
            stopRun("user");
        }
        Thread t = new Thread(() -> {
            try {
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
                    last = runner == Thread.currentThread();
                    if (last) runner = null;
                }
                report();
                if (last) idle();
            }
        }, "nxpack-run");
        runner = t;
        stop = false;
        t.start();
    }

    private volatile String stopReason = "user";

    /** This run was stopped, or another run took its place. */
    private boolean stopped() {
        return stop || runner != Thread.currentThread();
    }

    /** Ends the running step's program and the run; the run itself records the pause. */
    private void stopRun(String reason) {
        Thread t = runner;
        if (t == null) return;
        stopReason = reason;
        stop = true;
        Process p = program;
        if (p != null) p.destroy();
        t.interrupt();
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
        Job.remember(this, file);
        j.dropMissing();
        if (j.apkChanged()) {
            try { j.resetChainSteps(); } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
        }
        if (j.next() < 0) {
            j.state("done", null, null);
            save(j);
            return;
        }
        j.state("running", null, null);
        save(j);
        for (int i; !stopped() && (i = j.next()) >= 0; ) {
            if (!waitPolicy(j)) return;
            String step = Job.STEPS[i];
            j.stepState(step, "running");
            int starts = j.start(step);
            save(j);
            if (starts > 3) {
                j.fail(PrepareText.killed(Job.STEP_TEXT[i], starts - 1));
                save(j);
                return;
            }
            PrepareText.Failure failure;
            try {
                failure = step(j, i);
            } catch (IOException | RuntimeException e) {
                failure = PrepareText.crashed(Job.STEP_TEXT[i], String.valueOf(e));
            }
            if (stopped()) return;
            if (failure != null) {
                j.fail(failure);
                j.ended(step);
                save(j);
                return;
            }
            j.stepState(step, "done");
            j.ended(step);
            save(j);
        }
        if (!stopped()) {
            j.state("done", null, null);
            save(j);
        }
    }

    /** Holds the run while heat or the battery says so; false when it was stopped meanwhile. */
    private boolean waitPolicy(Job j) {
        String had = null;
        long since = System.currentTimeMillis();
        while (!stopped()) {
            IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent b = registerReceiver(null, f);
            int level = b == null ? -1 : b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = b == null ? 100 : b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            boolean charging = b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            PowerManager pm = getSystemService(PowerManager.class);
            int thermal = pm == null ? PowerManager.THERMAL_STATUS_NONE : pm.getCurrentThermalStatus();
            int pct = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            String why = PackPolicy.reason(pct, charging, thermal, had, goOn,
                    System.currentTimeMillis() - since);
            if (why == null) {
                if (had != null) {
                    j.state("running", null, null);
                    save(j);
                }
                return true;
            }
            if (!why.equals(had)) {
                if ("thermal".equals(why)) j.heatPauses(j.heatPauses() + 1);
                j.state("paused", why, null);
                j.reasonDetail("", PackPolicy.canOverride(why, thermal));
                save(j);
                had = why;
            }
            try {
                synchronized (wake) {
                    wake.wait(30_000);
                }
            } catch (InterruptedException e) {
                if (stopped()) return false;
            }
        }
        return false;
    }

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
                if (found.titleId != null && !found.titleId.equalsIgnoreCase(j.titleId()))
                    return new PrepareText.Failure("These game files hold another game ("
                            + found.titleId + ") than the one being built (" + j.titleId() + ").",
                            "", PrepareText.FIX_NONE);
                j.stepProgress("identify", 1, 1, "");
                return null;
            }
            case "rewrite": {
                List<String> modules = j.codeModules();
                if (!pack.isDirectory() && !pack.mkdirs()) throw new IOException("cannot create " + pack);
                Map<String, byte[]> tables;
                try {
                    tables = PackCheck.tables(this, j.titleId());
                } catch (IOException e) {
                    return new PrepareText.Failure("The game's build kit is not on this phone. Import it, or let the app fetch it, then build again.",
                            String.valueOf(e.getMessage()), PrepareText.FIX_RETRY);
                }
                for (int m = 0; m < modules.size(); m++) {
                    String module = modules.get(m);
                    File in = moduleFile(dump, version, module, new File(dir, "tmp"));
                    // A build with mods hands the converter the mods' arguments, one per line.
                    List<String> args = new ArrayList<>(Arrays.asList(in.getPath(),
                            new File(pack, module + ".patched.bin").getPath()));
                    for (String a : j.modArgs().split("\n")) if (!a.isEmpty()) args.add(a);
                    File key = new File(pack, module + ".android.key");
                    Files.deleteIfExists(key.toPath());
                    PrepareText.Failure f = program(j, "rewrite", index, args.toArray(new String[0]));
                    if (f != null) return f;
                    // The key says what the code was made from; it is written once the code is.
                    Files.write(key.toPath(), (PackCheck.keys(tables, j.titleId(), dump, version, module).get(0)
                            + "\n").getBytes(StandardCharsets.UTF_8));
                    j.stepProgress("rewrite", m + 1, modules.size(), "code");
                    save(j);
                }
                Outputs.deleteTree(new File(dir, "tmp"));
                return null;
            }
            case "split": {
                File out = new File(dir, "split");
                Outputs.deleteTree(out);
                String romfs = DumpLayout.path(dump, j.version(), "romfs");
                return program(j, "split", index, romfs, out.getPath());
            }
            case "shaders": {
                File lib = new File(j.shaderCache(), "v-" + CHAIN);
                Profile p = Profile.of(j.titleId());
                return program(j, "shaders", index, new File(dir, "split").getPath(), lib.getPath(),
                        CHAIN, j.titleId(), p == null ? "unknown" : p.shaderInputs,
                        String.valueOf(CpuCores.shaderWorkers()));
            }
            default:
                return packStep(j);
        }
    }

    /** A module as a file the program can read: the dump's own, or a copy out of a .nup. */
    private static File moduleFile(File dump, String version, String module, File tmp) throws IOException {
        BuildCheck.Mod mod = BuildCheck.mod(dump, version, module);
        if (mod.error != null) throw new IOException(mod.error);
        if (!mod.exists()) throw new IOException("the game has no " + mod.label);
        if (mod.file != null) return mod.file;
        if (!tmp.isDirectory() && !tmp.mkdirs()) throw new IOException("cannot create " + tmp);
        File out = new File(tmp, module);
        Files.write(out.toPath(), mod.nup.read(mod.node, -1));
        return out;
    }

    /** The last step: the shaders into the pack, then pack.tsv, written last. */
    private PrepareText.Failure packStep(Job j) throws IOException {
        File pack = j.pack(), shaders = new File(pack, "shaders");
        File lib = j.shaderCache();
        if (!lib.getCanonicalFile().equals(shaders.getCanonicalFile())) {
            File from = new File(lib, "v-" + CHAIN), to = new File(shaders, "v-" + CHAIN);
            Outputs.deleteTree(to);
            for (Map.Entry<String, File> f : PackZip.files(from).entrySet()) {
                File t = new File(to, f.getKey());
                t.getParentFile().mkdirs();
                Files.copy(f.getValue().toPath(), t.toPath());
            }
        }
        File dump = j.dump();
        long version = j.version();
        String romfs;
        if (Nup.isNup(dump)) {
            String selector = DumpLayout.selector(dump, version, true);
            romfs = Nup.spec(new File(Nup.holder(dump, selector).getName()), selector, "romfs");
        } else {
            String path = DumpLayout.path(dump, version, "romfs");
            String root = dump.getPath() + "/";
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
            tsv.append("build\t").append(module).append('=')
                    .append(BuildCheck.nsoBuildId(mod.head(96), mod.label).toLowerCase(java.util.Locale.ROOT))
                    .append('\n');
        }
        tsv.append("packer\tPackService\n").append("made_by\tapp 0.1.11\n");
        File part = new File(pack, "pack.tsv.part");
        Files.write(part.toPath(), tsv.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), new File(pack, "pack.tsv").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Pack.read(pack);
        j.stepProgress("pack", 1, 1, "");
        return null;
    }

    /** The packer program to run, or null when there is none. */
    private String packer() {
        String named;
        synchronized (PackEngine.ENV) {
            named = PackEngine.ENV.get("DM_PACKER");
        }
        if (named != null && !named.isEmpty()) return named;
        File own = new File(getApplicationInfo().nativeLibraryDir, "libnxpack.so");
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
        log.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList(packer.trim().split("\\s+")));
        cmd.add(step);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
        synchronized (PackEngine.ENV) {
            b.environment().putAll(PackEngine.ENV);
        }
        String last = "";
        Process p = b.start();
        program = p;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new FileOutputStream(log, true), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                out.println(line);
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && f[0].equals("progress")) {
                    try {
                        j.stepProgress(step, Long.parseLong(f[1]), Long.parseLong(f[2]), "");
                        save(j);
                    } catch (NumberFormatException ignored) { last = line; }
                } else if (!line.trim().isEmpty()) {
                    last = line.trim();
                }
            }
            int code = p.waitFor();
            if (stopped()) return null;
            return code == 0 ? null : PrepareText.toolStopped(Job.STEP_TEXT[index], code, last, log.getPath());
        } catch (InterruptedException e) {
            // Only a stop interrupts the run, and the caller sees it stopped.
            p.destroy();
            return null;
        } finally {
            program = null;
        }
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
        b.putBoolean("alive", t != null && t.isAlive());
        m.setData(b);
        try {
            client.send(m);
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }

    private boolean handle(Message m) {
        switch (m.what) {
            case MSG_REGISTER:
                if (m.replyTo != null) {
                    clients.add(m.replyTo);
                    tell(m.replyTo);
                }
                return true;
            case MSG_UNREGISTER:
                clients.remove(m.replyTo);
                return true;
            case MSG_UPGRADE: {
                // The packer program makes libraries only from the game's shaders; it has no path
                // from an older library to this chain, so the caller builds the shaders again.
                Bundle b = new Bundle();
                b.putInt("code", 3);
                b.putString("from", "");
                b.putString("line", "no upgrade path from an older library in this packer");
                reply(m.replyTo, MSG_UPGRADED, b);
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
                if (p != null) p.destroy();
                return true;
            }
            default:
                return false;
        }
    }

    /** Makes the shaders of a mod's shader folders for a pack with the packer program. */
    private Bundle modShaders(Bundle in) {
        Bundle out = new Bundle();
        String packer = packer();
        ArrayList<String> dirs = in.getStringArrayList("mods");
        if (packer == null || in.getString("pack") == null || dirs == null) {
            out.putInt("code", 1);
            out.putString("line", packer == null ? "no packer program in this app build" : "nothing to make");
            return out;
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(packer.trim().split("\\s+")));
        cmd.add("modshaders");
        cmd.add(in.getString("pack"));
        cmd.addAll(dirs);
        String last = "";
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            modProgram = p;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) if (!line.trim().isEmpty()) last = line.trim();
            }
            out.putInt("code", p.waitFor());
        } catch (IOException | InterruptedException e) {
            out.putInt("code", 1);
            last = String.valueOf(e.getMessage());
        } finally {
            modProgram = null;
        }
        out.putString("line", last);
        return out;
    }

    private static void reply(Messenger to, int what, Bundle data) {
        if (to == null) return;
        Message r = Message.obtain(null, what);
        r.setData(data);
        try {
            to.send(r);
        } catch (RemoteException ignored) { /* the asker is gone */ }
    }
}
