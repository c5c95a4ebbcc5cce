package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.ctl.Ctl;
import dev.peanuts.ui.Library;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Home's Prepare card: makes a game's pack on the phone through the packer (PackService) and
 * shows how its job stands, with Pause while it runs, Resume or Retry when it stopped, and Try
 * anyway after a failure that an untested game version explains. The packer tells its state to
 * the bound card. ctl/Up reaches the card by reflection: keep the names of its members.
 */
final class Ondevice {
    /** The card of the launcher now on screen, or null. */
    static Ondevice panel;

    final Activity a;
    /** The job the card shows, or null when there is none. */
    Job job;
    final Button go;
    final View anyway;
    private final LinearLayout card;
    private final TextView status, detail, time;
    private final android.widget.ProgressBar bar;
    /** Whether the packer's run is alive, as it last said. */
    private boolean alive;
    /** This card started the job, which has not stopped yet: its end is told. */
    private boolean started;
    private boolean bound;
    private final Messenger me = new Messenger(new Handler(Looper.getMainLooper(), this::heard));
    private final ServiceConnection link = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder == null) return;
            Message hello = Message.obtain(null, PackService.MSG_REGISTER);
            hello.replyTo = me;
            try {
                new Messenger(binder).send(hello);
            } catch (RemoteException ignored) { /* the packer is gone; the next bind asks again */ }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            alive = false;
            started = false;
            show();
        }
    };

    private Ondevice(Activity a) {
        this.a = a;
        card = Ui.card(a);
        card.addView(Ui.title(a, "Prepare"));
        status = Ui.add(card, Ui.body(a, ""), 8);
        bar = Ui.add(card, Ui.progress(a), 10, Ui.fill());
        bar.setMax(1000);
        detail = Ui.add(card, Ui.small(a, ""), 6);
        time = Ui.add(card, Ui.small(a, ""), 2);
        LinearLayout row = Ui.add(card, Ui.row(a), 12);
        go = Ui.button(a, "", Ui.Kind.PRIMARY, v -> goOrPause());
        row.addView(go, Ui.wrap());
        anyway = Ui.button(a, "Try anyway", Ui.Kind.SOFT, v -> {
            job.tryAnyway(true);
            save(job);
            show();
            startService(job);
        });
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.leftMargin = Ui.dp(a, 8);
        row.addView(anyway, lp);
        LinearLayout.LayoutParams below = Ui.fill();
        below.bottomMargin = Ui.dp(a, 12);
        card.setLayoutParams(below);
        File remembered = Job.remembered(a);
        try {
            if (remembered != null && remembered.isFile()) job = Job.read(remembered);
        } catch (IOException ignored) { /* an unreadable job is no job */ }
        // Without BIND_AUTO_CREATE: the card hears the packer whenever it runs.
        bound = a.bindService(new Intent(a, PackService.class), link, 0);
    }

    /** The card of this launcher, made the first time, ready to be added to its page. */
    static View card(Activity a) {
        if (panel == null || panel.a != a) {
            gone(panel == null ? null : panel.a);
            panel = new Ondevice(a);
        }
        View v = panel.card;
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        panel.show();
        return v;
    }

    /** The launcher goes away. */
    static void gone(Activity a) {
        Ondevice p = panel;
        if (p == null || p.a != a) return;
        if (p.bound) p.a.unbindService(p.link);
        panel = null;
    }

    /** The packer's report: message 3 {job, file, alive}. */
    private boolean heard(Message m) {
        if (m.what != PackService.MSG_STATE) return false;
        Bundle b = m.getData();
        String json = b.getString("job"), file = b.getString("file");
        alive = b.getBoolean("alive");
        Job told = json == null || file == null ? null : Job.of(new File(file), json);
        if (told != null) {
            job = told;
            String state = told.state();
            if (started && "done".equals(state)) ready(told);
            if (!"pending".equals(state) && !"running".equals(state)) started = false;
        }
        show();
        return true;
    }

    /** Draws the job as it stands; the card hides while there is none. */
    void show() {
        Job j = job;
        card.setVisibility(j == null ? View.GONE : View.VISIBLE);
        if (j == null) return;
        String state = j.state();
        // Until the packer first tells of the run, the card's own start counts.
        boolean running = ("pending".equals(state) || "running".equals(state)) && (alive || started);
        boolean unfinished = !"done".equals(state) && !"failed".equals(state);
        // A game that plays meanwhile, on its shaders of an earlier app version, says it is ready.
        boolean update = unfinished && Pack.playableLibrary(j.pack(), j.titleId()) != null;
        status.setText(j.name() + ": " + (update ? ShaderLibs.updatingText(Locale.getDefault(),
                j.shadersDone(), j.shadersTotal(), j.detailText(), !running) : j.statusText(running)));
        // The bar with its detail line, and the estimate until the shader step measures its own.
        for (View v : new View[] {bar, detail, time}) v.setVisibility(unfinished ? View.VISIBLE : View.GONE);
        bar.setProgress((int) Math.round(j.overall() * 1000));
        detail.setText(j.detailText());
        int left = (int) j.shadersLeft();
        time.setText(j.shadersEta() >= 0 || j.current() > Job.SHADERS ? ""
                : update ? ShaderLibs.minutesText(left) : ShaderLibs.jobMinutesText(left));
        String label = running ? "Pause"
                : "paused".equals(state) || "running".equals(state) || "pending".equals(state) ? "Resume"
                : "failed".equals(state) && (j.fix().equals(PrepareText.FIX_RETRY)
                        || j.fix().equals(PrepareText.FIX_ANYWAY) || j.fix().equals(PrepareText.FIX_UPDATE)
                        && !j.brokenApk(Job.installed(a))) ? "Retry" : null;
        go.setText(label == null ? "" : label);
        go.setVisibility(label == null ? View.GONE : View.VISIBLE);
        // Only the check of the game files reads the version, so only its failure can be the
        // untested version's.
        boolean untested = "failed".equals(state) && !j.tryAnyway()
                && Job.STEPS[0].equals(j.currentStep()) && DumpLayout.find(j.dump()).otherBuild;
        anyway.setVisibility(untested ? View.VISIBLE : View.GONE);
    }

    /** The go button: Pause while the job runs, else Resume or Retry. */
    void goOrPause() {
        Job j = job;
        if (j == null) return;
        if ("Pause".contentEquals(go.getText())) {
            a.startService(new Intent(a, PackService.class).setAction(PackService.ACTION_PAUSE)
                    .putExtra(PackService.EXTRA_FROM, "card"));
            return;
        }
        if (a instanceof MainActivity && ((MainActivity) a).needAccess(j.dump())) return;
        // A build the library's queue started goes on there, so that its history follows it.
        if (!Library.resumeBuild(a, j.titleId())) startService(j);
    }

    /**
     * Prepares the picked game files: goes on with their unfinished job, or starts a new one.
     *
     * @param dump the game files
     * @param again make the build again even when one is finished (Prepare again)
     * @param pack the build folder, or null for the game's own
     * @param building whether free space for a build counts in the check
     */
    void picked(File dump, boolean again, File pack, boolean building) {
        DumpCheck.Result check = DumpCheck.check(dump, building);
        // An untested version gets its job, failed at the check, so that Try anyway can go on.
        String untested = check.error != null && check.otherBuild ? check.error : null;
        if (untested != null) {
            String detail = check.detail;
            check = DumpCheck.check(dump, building, true);
            if (check.error == null) check.untested = false;
            else check.error = untested;
            check.detail = detail;
        }
        if (check.error != null) {
            dialog("Prepare", check.error + (check.detail.isEmpty() ? "" : "\n" + check.detail));
            return;
        }
        File file = Job.fileOf(check.work);
        Job old = null;
        try {
            if (file.isFile()) old = Job.read(file);
        } catch (IOException ignored) { /* an unreadable job is made anew */ }
        boolean same = old != null && old.dump().getPath().equals(check.dump.getPath())
                && old.version() == check.version;
        if (same && untested == null && !"done".equals(old.state()) && (!again || "running".equals(old.state()))) {
            startService(old);
            return;
        }
        if (same && !again && old.pack().isDirectory()) {
            job = old;
            show();
            ready(old);
            return;
        }
        File out = pack != null ? pack : same ? old.pack() : Folders.packFor(a, dump, check.titleId);
        if (out == null) out = AppStorage.pack(a, check.titleId);
        Job j;
        try {
            Pack made = null;
            try {
                made = again && out.isDirectory() ? Pack.read(out) : null;
            } catch (IOException notAPack) { /* a new job */ }
            // Prepare again of a build the app made of this game makes its shaders again, and its
            // code when that no longer matches.
            j = made != null && made.madeByApp() && check.titleId.equals(made.titleId)
                    ? Job.adopt(check, out, !Boolean.TRUE.equals(PackCheck.code(a, made, dump)), true)
                    : Job.create(check, out);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        if (untested != null) {
            j.fail(new PrepareText.Failure(untested, check.detail, PrepareText.FIX_NONE));
            save(j);
            Job.remember(a, j.file);
            job = j;
            show();
            dialog("Prepare", untested);
            return;
        }
        save(j);
        startService(j);
    }

    /** Runs the job in the packer. */
    void startService(Job j) {
        job = j;
        Job.remember(a, j.file);
        try {
            a.startForegroundService(new Intent(a, PackService.class).setAction(PackService.ACTION_START)
                    .putExtra(PackService.EXTRA_JOB, j.file.getPath()));
            started = true;
            if (!bound) bound = a.bindService(new Intent(a, PackService.class), link, 0);
        } catch (RuntimeException e) {
            dialog("Prepare", "Android did not let the build start. Nothing is lost: tap Resume.");
        }
        show();
    }

    /** A finished job: its game joins Home, and the card says so. */
    private void ready(Job j) {
        Game.put(a, new Game(j.titleId(), j.name(), j.dump().getPath(), j.pack().getPath()));
        Library.rescan(a);
        dialog("Ready to play", j.name() + " is ready to play.");
    }

    private void dialog(String title, String text) {
        AlertDialog d = new PadFocus.Builder(a).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null).show();
        Ctl.dialog(d);
    }

    private void save(Job j) {
        try {
            j.save();
        } catch (IOException e) {
            dialog("Prepare", "The job could not be written: " + e.getMessage());
        }
    }
}
