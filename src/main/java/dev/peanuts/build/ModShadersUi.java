package dev.peanuts.build;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.peanuts.mods.ModRuntime;
import dev.peanuts.mods.ModShaders;
import dev.peanuts.mods.ModStore;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * Translates the enabled mods' shaders in the packer service before a game starts, with a
 * progress sheet. The progress comes from the log file the translation writes; the service's
 * reply ends the wait.
 *
 * <p>The UI never blocks the game: a cancel, the 30 min limit or any failure lets the game go on
 * without them; mods whose translation failed with an error are not tried again in this session.
 */
public final class ModShadersUi {
  /**
   * Shared by the before() call, the reply and the watchdog; only the first to arrive ends the
   * wait.
   */
  private static final String TAG = "peanuts";
  private static final long POLL_MS = 300L;
  private static final long WAIT_MS = 30 * 60_000L;

  /** Whether a translation is running: only one runs at a time. */
  private static boolean running;

  /** Mod dirs whose translation failed in this session. */
  private static final Set<String> failed = new HashSet<>();

  private ModShadersUi() {}

  /**
   * Reads what to translate and, when there is anything, shows the progress sheet and binds the
   * packer: the work runs in its process, and the progress comes from the file it writes. A
   * cancel, the 30 min limit or any failure lets the game start without the translated shaders
   * ({@code onDone} runs then).
   *
   * @return true when a translation is running (onDone runs when the one this call started
   *     ends); false when nothing was started, and onDone is not run then.
   */
  public static boolean before(
      Activity activity, String id, File pack, File work, boolean forced, Runnable onDone) {
    // Only one translation at a time: another start meanwhile is dropped.
    if (running) {
      Log.i(TAG, "mod shaders: " + id + ": another start while they are being translated: dropped");
      // This call's onDone is not run; only the running translation's own onDone is.
      return true;
    }
    if (id == null || pack == null || work == null) {
      return false;
    }
    // Mods whose translation already failed this session are not tried again.
    List<ModStore.Mod> all = ModRuntime.shadersTodo(work, id, pack, "67daf7a35f16");
    ArrayList<String> shadersDirs = new ArrayList<>();
    for (ModStore.Mod m : all) {
      if (!failed.contains(m.dir.getPath())) {
        shadersDirs.add(m.dir.getPath());
      }
    }
    if (shadersDirs.isEmpty()) {
      return false;
    }
    Context appCtx = activity.getApplicationContext();
    File progressLog = ModShaders.logFile(appCtx.getFilesDir(), id);
    Handler ui = new Handler(Looper.getMainLooper());
    AtomicBoolean finished = new AtomicBoolean();
    // The packer's messenger, set once connected; cancel and timeout send it a stop.
    Messenger[] svc = new Messenger[1];
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    TextView desc = PUi.add(panel, PUi.body(activity, ModShaders.progressText(null)), 0);
    PUi.add(panel, PUi.small(activity, ModShaders.waitText(forced)), 6);
    // Indeterminate until the progress file gives a count.
    final ProgressBar bar = PUi.progress(activity);
    bar.setIndeterminate(true);
    bar.setMax(1000);
    PUi.add(panel, bar, 14, PUi.fill());
    // Cancel asks the packer to stop; its reply then ends the wait.
    AlertDialog sheet =
        PUi.sheet(activity, "Translating mod shaders", panel)
            .setCancelable(false)
            .setNegativeButton(
                forced ? "Play without them" : "Not now",
                (d, w) -> {
                  try {
                    if (svc[0] != null) {
                      // Before the packer connects there is nothing to stop. The button still
                      // closes the sheet, and the wait goes on until the reply or the 30 min
                      // limit.
                      svc[0].send(Message.obtain(null, 8));
                    }
                  } catch (RemoteException ignored) {
                    /* the timeout finishes it */
                  }
                })
            .create();
    // Held in an array so done, which is created before the connection, can unbind it.
    ServiceConnection[] conn = new ServiceConnection[1];
    // One exit for cancel, timeout, reply and disconnect, so the game is never continued twice
    // and the watchdog stops as soon as one of them fires.
    BiConsumer<Integer, String> done = (code, line) -> {
      // The first of reply, cancel stop, timeout, failed send or disconnect wins. Any later call,
      // such as a late reply after the timeout, returns here and changes nothing.
      if (!finished.compareAndSet(false, true)) {
        return;
      }
      running = false;
      // Drops the pending watchdog poll. The reply handler is a separate Handler and is not
      // affected.
      ui.removeCallbacksAndMessages(null);
      try {
        // Dismissing can throw once the activity's window is gone; that must not keep onDone from
        // running.
        sheet.dismiss();
      } catch (RuntimeException ignored) {}
      try {
        if (conn[0] != null) {
          appCtx.unbindService(conn[0]);
        }
      } catch (RuntimeException ignored) {}
      if (code == 0) {
        Log.i(TAG, "mod shaders: " + id + ": " + line);
      } else {
        Log.w(
            TAG,
            "mod shaders: "
                + id
                + ": not translated ("
                + (code == -2
                    ? "the packer is busy"
                    : code == 130 ? "stopped" : "error, code " + code)
                + "): "
                + line
                + "; the game goes on without them (log "
                + progressLog
                + ")");
      }
      // A busy packer (-2) or a stop (130) says nothing about the shaders: only a real error
      // is remembered.
      if (code != 0 && code != -2 && code != 130) {
        // Stored as the same path strings the filter above compares, so the next call skips these
        // dirs.
        failed.addAll(shadersDirs);
      }
      if (onDone != null) {
        onDone.run();
      }
    };
    // Delivered on the main looper, so done runs on the UI thread.
    Messenger reply =
        new Messenger(
            new Handler(
                Looper.getMainLooper(),
                m -> {
                  if (m.what != 7) {
                    return false;
                  }
                  Bundle d = m.getData();
                  // A reply without a code reads as 1, an error, so its mods are not tried again
                  // this session.
                  done.accept(d.getInt("code", 1), d.getString("line", ""));
                  return true;
                }));
    conn[0] =
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName n, IBinder b) {
            svc[0] = new Messenger(b);
            Message start = Message.obtain(null, 6);
            Bundle data = new Bundle();
            data.putString("title", id);
            data.putString("pack", pack.getPath());
            data.putStringArrayList("mods", shadersDirs);
            start.setData(data);
            start.replyTo = reply;
            try {
              svc[0].send(start);
            } catch (RemoteException e) {
              // A failed send counts as busy (-2), so these mods are not marked failed and are
              // tried again next time.
              done.accept(-2, "the packer could not be asked: " + e);
            }
          }

          @Override
          public void onServiceDisconnected(ComponentName n) {
            // The service's process died before answering.
            done.accept(1, "the packer's process ended");
          }
        };

    boolean bound;
    try {
      bound =
          appCtx.bindService(Upstream.packBind(appCtx), conn[0], Context.BIND_AUTO_CREATE);
    } catch (ClassNotFoundException | RuntimeException e) {
      Log.w(TAG, "mod shaders: " + e);
      bound = false;
    }
    if (!bound) {
      try {
        // A false bind can still hold the connection, so it is released here. Nothing else was set
        // up yet, and running stays false.
        appCtx.unbindService(conn[0]);
      } catch (RuntimeException ignored) {}
      return false;
    }
    // Set only once the bind succeeded; done is the only place that clears it.
    running = true;
    sheet.show();
    // The watchdog polls the progress log; a log not written since the start is not read.
    long t0 = System.currentTimeMillis();
    ui.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (finished.get()) {
              return;
            }
            if (System.currentTimeMillis() - t0 > WAIT_MS) {
              try {
                if (svc[0] != null) {
                  svc[0].send(Message.obtain(null, 8));
                }
              } catch (RemoteException ignored) {}
              // Ends with 130, like a stop, so a slow translation does not mark the mods failed.
              done.accept(130, "no answer within 30 min");
              return;
            }
            String text =
                progressLog.lastModified() >= t0 - 1_000L ? ShaderUpgrade.read(progressLog) : null;
            long[] frac = ShaderUpgrade.progress(text);
            // With no count yet, or a zero total, the bar stays indeterminate and there is no
            // division by zero.
            if (frac != null && frac[1] > 0) {
              bar.setIndeterminate(false);
              // Scaled to the bar's 0..1000: 37 of 120 gives 308. The cap holds if the done count
              // passes the total.
              bar.setProgress((int) Math.min(1000L, frac[0] * 1000L / frac[1]));
            }
            desc.setText(ModShaders.progressText(text));
            ui.postDelayed(this, POLL_MS);
          }
        },
        POLL_MS);
    return true;
  }
}
