/*
 * Before a game starts, collects the pack's shader library candidates for this version, drops the
 * one whose check is due and those remembered as refused or failed, then binds the packer service
 * and sends it one upgrade request listing the rest. A non-cancelable modal shows while a
 * main-thread handler polls the tool's log every POLL_MS for progress and gives up after WAIT_MS.
 * Whichever comes first of the reply, a send failure, a disconnect or the timeout ends the upgrade
 * through a single callback guarded by an AtomicBoolean. The static running flag makes starts that
 * overlap return at once.
 */
package dev.peanuts.build;

import android.app.Activity;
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
import android.util.Log;
import android.widget.LinearLayout;

import dev.peanuts.ui.PUi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * Asks the packer to upgrade the game's shader libraries before the game
 * starts, showing a modal with its progress, and remembers the candidates
 * that were refused or failed.
 */
public final class ShaderUpgradeUi {

    private static final String TAG = "peanuts";

    /**
     * SharedPreferences file whose REFUSED set keeps, across restarts, the keys of candidates that
     * had no upgrade path.
     */
    private static final String PREFS = "peanuts_shader_upgrade";
    private static final String REFUSED = "refused";

    private static final long POLL_MS = 300;
    /**
     * Three minutes, the 180 s named in the timeout message.
     */
    private static final long WAIT_MS = 3 * 60_000;

    // An upgrade is in progress.
    private static boolean running;

    // Candidates that failed in this process.
    private static final Set<String> failed = new HashSet<>();

    private ShaderUpgradeUi() {
    }

    /**
     * Offers to upgrade the shader libraries when there are candidates for
     * it.
     *
     * @param continueAfter whether the wait text says that the game starts
     *                      afterwards
     * @param onDone        run on the main thread when the upgrade has ended
     * @return true when the modal is shown, or another upgrade is running
     */
    public static boolean before(Activity a, String titleId, File pack, String dna,
                                 boolean continueAfter, Runnable onDone) {

        // Returns true as if the modal were shown, but this call's onDone is never run; only the
        // running upgrade's onDone is.
        if (running) {
            Log.i(TAG, "shader upgrade: " + titleId + ": another start while"
                    + " the shaders are being updated: dropped");
            return true;
        }

        if (titleId == null || pack == null)
            return false;

        // Leftover tmp files from an upgrade at least five minutes old are removed before the
        // candidates are looked for.
        if (ShaderUpgrade.cleanStale(pack, "67daf7a35f16", System.currentTimeMillis()))
            Log.w(TAG, "shader upgrade: " + titleId + ": removed what a stopped upgrade left in " + pack);

        var cand = ShaderUpgrade.candidates(
                pack, titleId, "67daf7a35f16", dna);

        if (cand.isEmpty())
            return false;

        // The result is either null or a pair that withoutDueCheck reads as a title id and a
        // version.
        var left = CheckDue.todo(new File(a.getNoBackupFilesDir(), "reuse/" + titleId));

        cand = ShaderUpgrade.withoutDueCheck(cand, left, "67daf7a35f16", pack);

        var prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set from getStringSet must not be modified, so a copy is made; that copy is what
        // gets written back on NO_PATH.
        var failedBytes = new HashSet<>(prefs.getStringSet(REFUSED, new HashSet<>()));

        var ask = new ArrayList<File>();
        for (var c : cand) {
            // The key holds path, size and modification time, so a candidate rewritten later with
            // a new size or time is offered again.
            var id = ShaderUpgrade.refusedKey(c, "67daf7a35f16");
            if (!failedBytes.contains(id) && !failed.contains(id))
                ask.add(c);
        }

        if (ask.isEmpty())
            return false;

        var ctx = a.getApplicationContext();

        // The packer writes the tool's output here.
        var log = ShaderUpgrade.logFile(ctx.getFilesDir(), titleId);

        // Carries the polling runnable as well, so removeCallbacksAndMessages in onEnd also stops
        // the polling.
        var end = new Handler(Looper.getMainLooper());
        var done = new AtomicBoolean();

        var page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);

        var line = PUi.add(page,
                PUi.body(a, ShaderUpgrade.progressText(null)), 0);

        // The wait text goes by the largest candidate: 1.5 GB is above 1 << 30 bytes, so it reads
        // "This can take a minute."
        long biggest = 0;
        for (var c : ask)
            biggest = Math.max(biggest, c.length());
        PUi.add(page,
                PUi.small(a, ShaderUpgrade.waitText(biggest, continueAfter)), 6);

        var bar = PUi.progress(a);
        bar.setIndeterminate(true);
        // A max of 1000 gives tenths of a percent: 350 of 700 MB sets the bar to 500.
        bar.setMax(1000);
        PUi.add(page, bar, 14, PUi.fill());

        var dialog = PUi.sheet(a, "Updating shaders", page)
                .setCancelable(false)
                .create();

        // A one-element array, so the lambda can reach the connection that is assigned only later.
        ServiceConnection[] conn = new ServiceConnection[1];

        // Ends the upgrade once: closes the modal, unbinds, logs, remembers
        // the candidates and runs onDone.
        BiConsumer<Integer, String[]> onEnd = (code, text) -> {

            // The first ending wins; a later reply, disconnect or timeout does nothing.
            if (!done.compareAndSet(false, true))
                return;

            running = false;

            end.removeCallbacksAndMessages(null);

            // Dismissing can throw once the activity is gone; that is ignored, so unbinding and
            // onDone still happen.
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
            }

            try {
                if (conn[0] != null)
                    ctx.unbindService(conn[0]);
            } catch (RuntimeException ignored) {
            }

            var from = text[0];
            var out = text[1];

            if (code == ShaderUpgrade.UPGRADED)
                Log.i(TAG, "shader upgrade: " + titleId + ": " + out + " (from " + from + ")");
            else
                Log.w(TAG, "shader upgrade: " + titleId + ": not upgraded ("
                        + (code == ShaderUpgrade.NO_PATH ? "no path"
                        : code == ShaderUpgrade.BUSY ? "the packer is busy"
                        : "error, code " + code) + "): " + out
                        + "; the game goes on as before (log " + log + ")");

            // No path is remembered for good; other failures for this process.
            if (code == ShaderUpgrade.NO_PATH) {
                for (var c : ask)
                    failedBytes.add(ShaderUpgrade.refusedKey(c, "67daf7a35f16"));
                prefs.edit().putStringSet(REFUSED, failedBytes).apply();
            } else if (code != ShaderUpgrade.UPGRADED
                    && code != ShaderUpgrade.BUSY) {
                // BUSY, from a timeout or a failed send, is not remembered at all, so the next
                // start asks again.
                for (var c : ask)
                    failed.add(ShaderUpgrade.refusedKey(c, "67daf7a35f16"));
            }

            onDone.run();
        };

        // The packer answers with message 5.
        var replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what != 5)
                return false;
            var data = msg.getData();
            // A reply without a code counts as ERROR; a missing candidate or line becomes empty.
            onEnd.accept(data.getInt(ShaderUpgrade.KEY_CODE, ShaderUpgrade.ERROR),
                    new String[] { data.getString(ShaderUpgrade.KEY_FROM, ""),
                            data.getString(ShaderUpgrade.KEY_LINE, "") });
            return true;
        }));

        conn[0] = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // Message 4 asks the packer for the upgrade.
                var msg = Message.obtain(null, 4);
                var data = new Bundle();
                data.putString(ShaderUpgrade.KEY_TITLE, titleId);
                data.putString(ShaderUpgrade.KEY_PACK, pack.getPath());

                var libs = new ArrayList<String>();
                for (var c : ask)
                    libs.add(c.getPath());
                data.putStringArrayList(ShaderUpgrade.KEY_LIBS, libs);

                msg.setData(data);
                msg.replyTo = replyTo;

                try {
                    new Messenger(service).send(msg);
                } catch (RemoteException e) {
                    // A failed send counts as BUSY, so nothing about the candidates is remembered.
                    onEnd.accept(ShaderUpgrade.BUSY, new String[] { "", "the packer could not be asked: " + e });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect counts as ERROR, so the candidates are skipped for the rest of this
                // process.
                onEnd.accept(ShaderUpgrade.ERROR, new String[] { "", "the packer's process ended" });
            }
        };

        boolean bound = false;
        try {
            // Exceptions from building the intent or from binding are logged and handled as a
            // failed bind.
            bound = ctx.bindService(Upstream.packBind(ctx), conn[0], Context.BIND_AUTO_CREATE);
        } catch (ClassNotFoundException | RuntimeException e) {
            Log.w(TAG, "shader upgrade: " + e);
        }

        if (!bound) {
            try {
                // The connection is unbound even when bindService returned false, and any error
                // from that is ignored.
                ctx.unbindService(conn[0]);
            } catch (RuntimeException ignored) {
            }

            return false;
        }

        // Set only after a successful bind, so a failed bind leaves later starts free to try.
        running = true;

        dialog.show();

        // Polls the log for progress and gives up after WAIT_MS.
        var since = System.currentTimeMillis();
        end.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (done.get())
                    return;

                if (System.currentTimeMillis() - since > WAIT_MS) {
                    onEnd.accept(ShaderUpgrade.BUSY, new String[] { "", "no answer within " + (WAIT_MS / 1000) + " s" });
                    return;
                }

                // Only a log written since this upgrade started counts.
                var out = ShaderUpgrade.read(log);
                var at = ShaderUpgrade.progress(out);
                // A log counts only when its progress has a positive total and it was modified at
                // most one second before this upgrade started.
                if (at != null && at[1] > 0 && log.lastModified() >= since - 1000) {
                    bar.setIndeterminate(false);
                    bar.setProgress((int) Math.min(1000, at[0] * 1000 / at[1]));
                    line.setText(ShaderUpgrade.progressText(at));
                }

                // Re-posts itself until onEnd has run or the wait has timed out.
                end.postDelayed(this, POLL_MS);
            }
        }, POLL_MS);

        // True means onEnd will later close the modal and run onDone.
        return true;
    }
}
