/*
 * Runs the build queue as a foreground service. onStartCommand starts one worker thread, which
 * loops over the queue's next items. waitTurn holds each item until waitFor finds no reason to
 * wait, then runItem hands it to run, which chains the kit fetch, the import (a direct ExeFS
 * extract or a .nup), Prepare, the runtime shader capture and the companion install. Main-thread
 * callbacks (thermal status, battery broadcasts, notification actions) write volatile fields that
 * the worker reads, and wake it through waitLock. When the loop ends, ended runs on the main
 * thread and either starts another worker, parks the queue behind a night alarm, or posts the
 * closing note and stops the service.
 */
package dev.peanuts.build;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import dev.peanuts.InternalBroadcast;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.launch.FrontendFolder;
import dev.peanuts.pack.PackImport;
import dev.peanuts.ui.Cracked;
import dev.peanuts.ui.CrackedCount;
import dev.peanuts.ui.ImporterPort;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the queued games one at a time as a foreground service: import, prepare, runtime
 * shaders and the dual-screen companion. Before each build it waits for heat, the battery, the
 * night, the charger, a mod build, a running game or a pack import, as the settings ask.
 */
public final class BuildService extends Service {
  /**
   * The default action. onStartCommand also treats a null intent this way, as when Android
   * restarts the sticky service; the night alarm fires this intent too, through run.
   */
  public static final String ACTION_BUILD = "dev.peanuts.build.BUILD";
  /** Stop the build that is running and carry on with the queue. */
  public static final String ACTION_CANCEL = "dev.peanuts.build.CANCEL";
  /** Stop the build that is running and remove every waiting game from the queue. */
  public static final String ACTION_CANCEL_ALL = "dev.peanuts.build.CANCEL_ALL";
  /** Stop the build that is running and hold the queue. */
  public static final String ACTION_PAUSE = "dev.peanuts.build.PAUSE";
  /** Lift the heat wait until the queue ends. */
  public static final String ACTION_GO_ON = "dev.peanuts.build.GO_ON";

  /**
   * Low-importance channel created in onCreate and used by the ongoing notes; the end notes pass
   * it to BuildPipeline.endChannel, which picks the channel they are posted on.
   */
  private static final String CHANNEL = "peanuts_build";
  /**
   * Id of the foreground note, which every progress and wait note replaces; the paused and end
   * notes use 7002 so they stay after the foreground note is removed.
   */
  private static final int NOTE = 7001;
  /** The note shown while the queue is parked until the night. */
  private static final int PARKED = 7003;
  /** Request code of the night's alarm. */
  private static final int NIGHT_ALARM = 20;
  /** Request codes of the open-the-app intents, apart so the two notes never share one. */
  static final int OPEN_HISTORY = 11;
  /**
   * openBuilds picks OPEN_HISTORY for "history" and this code for any other kind, so under
   * FLAG_UPDATE_CURRENT one launch intent's extra does not overwrite the other's.
   */
  static final int OPEN_NOW = 10;
  /** How long a wait sleeps before it looks again when nothing wakes it. */
  private static final long WAIT_MS = 30000L;

  /** The free space the pack folder needs before Prepare starts. */
  static final long MIN_PACK_FREE = 512L << 20;

  /**
   * Set in onCreate and cleared in onDestroy; static and package-visible, so it tells whether a
   * service instance exists right now.
   */
  static volatile boolean alive;
  /**
   * Marks the run in hand as stopped by Cancel, Pause or the timeout. runItem clears it before
   * each game, and the steps check it between stages, and in the capture's callback, to throw a
   * "cancelled" Failure.
   */
  private volatile boolean cancelled;
  /** Nothing waiting starts any more: the player chose Cancel all, or Android cut the build's
   *  foreground time. */
  private volatile boolean cancelAll;
  /** Android cut the foreground time for builds. */
  private volatile boolean timedOut;
  /**
   * Queue id of the game being built, 0 between runs. The cancel paths touch the importer and
   * Prepare only when it is non-zero, and progress uses it to find the item and write its step.
   */
  private volatile int id;
  /**
   * Display name of the game in hand. It is kept after the run ends, because ended's done note
   * reads it for the title.
   */
  private volatile String name = "";
  /** The Build anyway choice of the run in hand. */
  private boolean buildAnyway;
  /**
   * The weighted progress model of the run. run replaces it with one built from the measured build
   * times, the shader total and whether a companion is chosen, and each step maps its own fraction
   * through it into a 0–100 figure.
   */
  private volatile BuildPercent percent = new BuildPercent(null, 0, false);
  /** The last progress step and 5 % bucket written to the log. */
  private String logKey = "";
  /**
   * Starts at -1 so the first progress call always logs. pct / 5 forms the buckets: 37 % and 39 %
   * share bucket 7, while 40 % opens bucket 8 and writes a new line.
   */
  private int logBucket = -1;
  /**
   * Title id of the build log that log, progress and the crash lines write to; run sets it before
   * anything is logged.
   */
  private volatile String logId;
  /**
   * lastPercent and lastDetail let current() rebuild the running note when onStartCommand has to
   * post the foreground note again.
   */
  private volatile int lastPercent;
  private volatile String lastDetail = "Starting";
  /**
   * lastOk and lastMessage keep the last game's outcome for the done note ended posts when the
   * queue held one game.
   */
  private volatile boolean lastOk;
  private volatile String lastMessage = "";
  /** Set while the companion step runs after Prepare failed, so its progress shows as Prepare. */
  private volatile boolean afterFailedPrepare;
  /**
   * The queue thread; non-null means a run or a wait is going. It is set and cleared on the main
   * thread, in onStartCommand and ended, and the worker reads it before it posts notes.
   */
  private Thread worker;
  /** Set when the queue was parked until the night. */
  private volatile boolean parked;
  /**
   * The Prepare that is running, so a cancel arriving on the main thread can reach it; stepPrepare
   * sets it and clears it in a finally block.
   */
  private volatile Prepare prepare;
  /**
   * The worker posts note updates and ended here, so notifications and the service's end happen on
   * the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private PowerManager pm;
  private NotificationManager nm;
  /**
   * Partial wake lock, made non-reference-counted in onCreate, so one release undoes any number of
   * acquires made by wakeHeld and runItem.
   */
  private PowerManager.WakeLock wake;
  /**
   * Latest PowerManager thermal status, written by thermalListener and read by waitTurn and the
   * policy call.
   */
  private volatile int thermal;
  /**
   * Defaults of 100 % and charging keep the battery and charger waits from firing if no battery
   * broadcast has been read yet.
   */
  private volatile int batteryPct = 100;
  private volatile boolean charging = true;
  /**
   * Set by the Go on anyway action; passed to the packer's rule as goOn. Only onStartCommand
   * clears it, when it starts a fresh worker, so a worker restarted by ended keeps it.
   */
  private volatile boolean heatGoOn;
  /** The wait that is holding the queue, if any. */
  private volatile String waitReason;
  /** Woken by every change that could lift a wait. */
  private final Object waitLock = new Object();
  /**
   * Makes the policy failure warning appear once per service instance instead of every 30 s wait
   * pass.
   */
  private boolean policyBroken;

  /**
   * The start intent for a build run, used by callers and by nightAlarm's PendingIntent.
   */
  static Intent run(Context context) {
    return new Intent(context, BuildService.class).setAction(ACTION_BUILD);
  }

  /**
   * Sets up the notification channel, the wake lock and the battery and thermal readings before
   * any command arrives, so the first wait already has values.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    alive = true;
    nm = getSystemService(NotificationManager.class);
    // Creating a channel that already exists does not make a second one, so calling this on every
    // onCreate is harmless.
    NotificationChannel ch =
        new NotificationChannel(CHANNEL, "Building games", NotificationManager.IMPORTANCE_LOW);
    nm.createNotificationChannel(ch);
    pm = getSystemService(PowerManager.class);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "peanuts:build");
    // Without reference counting, wakeHeld's single release frees the lock however often acquire
    // ran.
    wake.setReferenceCounted(false);
    // Whatever Intent the register call returns is read at once by battery, which ignores null;
    // later changes come through batteryReceiver.
    battery(
        InternalBroadcast.register(
            this, batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    // Reads the current status first because the listener reports only changes.
    thermal = pm.getCurrentThermalStatus();
    pm.addThermalStatusListener(getMainExecutor(), thermalListener);
  }

  /**
   * Releases everything onCreate took: the receiver, the thermal listener and the wake lock.
   */
  @Override
  public void onDestroy() {
    alive = false;
    // A failing unregister is swallowed so the thermal listener and the wake lock are still
    // released below.
    try {
      unregisterReceiver(batteryReceiver);
    } catch (RuntimeException ignored) {
    }
    pm.removeThermalStatusListener(thermalListener);
    if (wake.isHeld()) wake.release();
    super.onDestroy();
  }

  /**
   * Each thermal change wakes a waiting worker, so a heat wait is re-checked at once instead of
   * after up to WAIT_MS.
   */
  private final PowerManager.OnThermalStatusChangedListener thermalListener =
      status -> {
        thermal = status;
        wakeWait();
      };

  /**
   * Each battery broadcast updates the level and the charger state, then wakes the worker to
   * re-check the battery and charger waits.
   */
  private final BroadcastReceiver batteryReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          battery(intent);
          wakeWait();
        }
      };

  /**
   * Start-only service: no binding is offered.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Handles the three stop actions, Go on anyway, and the build start, which must call
   * startForeground before it does anything else.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as a sticky restart delivers, counts as a build start.
    String action = intent == null ? ACTION_BUILD : intent.getAction();
    // Cancel, Cancel all and Pause share the stopping of the run in hand; Cancel all and Pause
    // first change the queue itself.
    if (ACTION_CANCEL.equals(action)
        || ACTION_CANCEL_ALL.equals(action)
        || ACTION_PAUSE.equals(action)) {
      boolean all = ACTION_CANCEL_ALL.equals(action);
      if (all) {
        // The run in hand stops like any cancel, and nothing waiting starts.
        cancelAll = true;
        // removeWaiting returns how many games it took out; the log line reads "1 waiting game" or
        // "3 waiting games".
        BuildQueue stopping = BuildPipeline.queue(this);
        int skipped = stopping.removeWaiting();
        if (skipped > 0) {
          Log.i(
              TAG,
              "queue: Cancel all: "
                  + skipped
                  + " waiting game"
                  + (skipped == 1 ? "" : "s")
                  + " removed");
        }
        BuildPipeline.changed();
        // Wakes a worker sitting in waitTurn, which then sees cancelAll and returns false.
        wakeWait();
      }
      if (ACTION_PAUSE.equals(action)) {
        // The hold goes in before the run stops, so the run's end sees it.
        pausing = true;
        BuildPipeline.queue(this).hold();
        BuildPipeline.changed();
        wakeWait();
      }
      // These steps apply only while a game is being built; between runs, the interrupt below or
      // unpark does the stopping.
      if (id != 0) {
        cancelled = true;
        Importer.cancel(true);
        Prepare p = prepare;
        if (p != null) {
          // jobStarted is read before cancel so that, when Prepare had already handed a job to the
          // packer, the packer's own service is asked to pause it as well.
          boolean waited = p.jobStarted();
          p.cancel();
          if (waited) pausePacker();
        }
      }
      // The interrupt cuts a waitLock.wait short. With no worker, unpark clears the night alarm
      // and the notes if the queue is empty or held, and the service ends.
      Thread running = worker;
      if (running != null) running.interrupt();
      else {
        unpark(this);
        stopSelf(startId);
      }
      return running != null ? START_STICKY : START_NOT_STICKY;
    }
    // Go on anyway sets the flag and wakes the wait; with no worker there is nothing to wake, so
    // the service ends.
    if (ACTION_GO_ON.equals(action)) {
      heatGoOn = true;
      Log.i(TAG, "queue: Go on anyway (from the notification): the heat wait is lifted until the queue ends");
      wakeWait();
      if (worker == null) {
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      return START_STICKY;
    }
    BuildQueue q = BuildPipeline.queue(this);
    try {
      // Shows the running item if there is one, else the next waiting one, else a bare "Starting"
      // note.
      BuildQueue.Item show = q.running() != null ? q.running() : q.next();
      String shownWait = BuildPipeline.waitReason();
      // Android requires a service started as a foreground service to call startForeground soon.
      // The note shows a wait when no worker runs and BuildPipeline reports one, "Starting" when
      // no worker runs and nothing waits, or current() when a worker already runs.
      startForeground(
          NOTE,
          show == null
              ? note(0, "Starting")
              : worker == null
                  ? (shownWait != null ? waitNote(show, shownWait) : note(show, 0, "Starting"))
                  : current(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      // The service is in the foreground again, so the parked-for-the-night note is dropped.
      nm.cancel(PARKED);
    } catch (RuntimeException e) {
      // The refusal goes into the game's build log too, so a report shows why it never started.
      Log.w(TAG, "startForeground refused: " + e);
      // Android can refuse a foreground start with an exception, for example when the app was in
      // the background. The refusal is logged against the next waiting game, and
      // BuildPipeline.notStarted is told.
      BuildQueue.Item waiting = q.next();
      if (waiting != null) {
        BuildLogShare.line(
            this,
            waiting.titleId(),
            "queue: Android refused the build's foreground service ("
                + e
                + "): the game waits in the queue until the app is opened");
      }
      BuildPipeline.notStarted();
      if (worker == null) stopSelf(startId);
      return worker != null ? START_STICKY : START_NOT_STICKY;
    }
    // startForeground has already refreshed the note; waking the worker lets a wait re-check a
    // change that came with this start.
    if (worker != null) {
      // A run is going already: only a wait may need to look again.
      wakeWait();
      return START_STICKY;
    }
    // Nothing to build, or the queue is held: the alarm and notes are cleared, the foreground is
    // dropped and the service ends.
    if (q.next() == null || q.held()) {
      unpark(this);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // A fresh worker starts with the stop flags of any earlier queue cleared; the night alarm is
    // cancelled because the service is running now.
    cancelAll = false;
    timedOut = false;
    heatGoOn = false;
    pausing = false;
    nightAlarm(this, false);
    worker = new Thread(this::loop, "peanuts-build");
    worker.start();
    return START_STICKY;
  }

  /** Set by Pause: a run that stops while it is up is put back in the queue and the queue held. */
  private volatile boolean pausing;

  /**
   * Android calls this when the data-sync foreground service has used its allowed time. timedOut
   * makes runItem requeue the game it was building, and makes ended post no end note, so the queue
   * carries on when the app is opened.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    Log.w(TAG, "queue: Android's daily limit for builds was reached: the queue stops and goes on when the app is opened");
    timedOut = true;
    cancelAll = true;
    if (id != 0) {
      cancelled = true;
      Importer.cancel(true);
      Prepare p = prepare;
      // Cancels as the Cancel action does, minus the packer pause; the interrupt and wakeWait get
      // a running worker out of a build wait or a queue wait.
      if (p != null) p.cancel();
    }
    Thread running = worker;
    if (running != null) running.interrupt();
    wakeWait();
    // The foreground note is removed at once; with no worker the service also ends here, else
    // ended stops it.
    stopForeground(STOP_FOREGROUND_REMOVE);
    if (running == null) stopSelf();
  }

  /**
   * The worker's body: waits for each next game, builds it, and repeats until the queue is empty,
   * held, stopped or parked.
   */
  private void loop() {
    BuildQueue q = BuildPipeline.queue(this);
    if (q.saveFailed != null) {
      Log.w(TAG, "queue: its file could not be written (" + q.saveFailed + ")");
    }
    BuildQueue.Item last = null;
    try {
      // With remote kits, fetches kits for several waiting games at the start of the loop.
      prefetchKits(q);
      while (!cancelAll && !q.held()) {
        BuildQueue.Item waiting = q.next();
        // A false waitTurn means the queue stopped, was held or was parked for the night; each of
        // these ends the loop.
        if (waiting == null || !waitTurn(q, waiting)) break;
        // Re-read after the wait: the queue may have been edited.
        if (q.held()) break;
        BuildQueue.Item item = q.next();
        if (item == null) break;
        runItem(q, item);
        last = item;
        // A cancel's interrupt was meant for the run that just ended.
        Thread.interrupted();
      }
    } finally {
      // The wake lock is released and ended is posted to the main thread even when a build throws,
      // so the service always gets its end handling.
      wakeHeld(false);
      final BuildQueue.Item done = last;
      main.post(() -> ended(q, done));
    }
  }

  /** Back on the main thread at the end of a run: starts the next one, or parks the queue for
   *  the night, or ends the service with the last note. */
  private void ended(BuildQueue q, BuildQueue.Item done) {
    // Cleared first, so the note updates the worker posts, which check worker, stop replacing the
    // end notes.
    worker = null;
    // Parking holds only if the run was not stopped, timed out or held, something still waits and
    // the overnight setting is still on; otherwise the park is undone below.
    boolean overnight =
        parked && !cancelAll && !timedOut && !q.held() && q.next() != null && PeanutsPrefs.buildOvernight(this);
    parked = false;
    if (!overnight) {
      waitReason = null;
      nightAlarm(this, false);
      BuildPipeline.waiting(null, 0);
    }
    // Games can still be waiting here (for example, a park the setting no longer allows, or games
    // added after Cancel all); a new worker takes them with the old stop flags cleared.
    if (!overnight && !timedOut && !q.held() && q.next() != null) {
      cancelAll = false;
      pausing = false;
      worker = new Thread(this::loop, "peanuts-build");
      worker.start();
      return;
    }
    if (overnight) {
      Log.i(TAG, "queue: parked until the night: the service ends, its alarm starts it again");
    } else if (q.held() && q.next() != null) {
      nm.notify(7002, pausedNote(q));
    } else if (done != null && !timedOut) {
      int total = q.total();
      // One game in the queue gets its own outcome; more get a summary, titled as ready only when
      // every game is ready. The done note is posted as cancelled when the game failed after a
      // cancel.
      if (total <= 1) {
        nm.notify(7002, done(lastOk, lastMessage, !lastOk && cancelled));
      } else {
        nm.notify(7002, queueDone(q.readyCount() == total, q.summary(), cancelAll));
      }
    }
    BuildPipeline.changed();
    stopForeground(STOP_FOREGROUND_REMOVE);
    nm.cancel(NOTE);
    if (overnight) {
      // The park note is posted after the foreground note is removed, and its ongoing flag is
      // cleared so the player can swipe it away while no service holds it.
      Notification holding = waitNote(q.next(), "night");
      holding.flags &= ~Notification.FLAG_ONGOING_EVENT;
      nm.notify(PARKED, holding);
    }
    stopSelf();
  }

  /** Waits until the next game may be built. False when the queue stopped, was held or was
   *  parked until the night. */
  private boolean waitTurn(BuildQueue q, BuildQueue.Item item) {
    long since = 0L;
    String had = null;
    while (true) {
      if (cancelAll || q.held()) return false;
      BuildQueue.Item next = q.next();
      // An emptied queue counts as done waiting; loop then finds no item and stops.
      if (next == null) return true;
      // The heat wait counts from when the phone was last severely hot.
      if (!"heat".equals(had) || thermal >= PowerManager.THERMAL_STATUS_SEVERE) {
        since = SystemClock.uptimeMillis();
      }
      String reason = waitFor(had, next, SystemClock.uptimeMillis() - since);
      // When the night wait ends for another reason, the night alarm armed for it is cancelled.
      if ("night".equals(had) && !"night".equals(reason)) nightAlarm(this, false);
      if (reason == null) {
        if (had != null) {
          BuildLogShare.line(
              this, next.titleId(), "queue: going on after the wait (" + had + "; " + readings() + ")");
          Log.i(TAG, "queue: going on after the " + had + " wait: " + readings());
        }
        waitReason = null;
        BuildPipeline.waiting(null, 0);
        return true;
      }
      // next != item catches a queue edited during the wait, so the note and log name the game
      // that now comes first.
      if (!reason.equals(had) || next != item) {
        Log.i(TAG, "queue: waiting before " + next.name() + ": " + reason + " (" + readings() + ")");
        BuildLogShare.line(
            this,
            next.titleId(),
            "queue: waiting before the build: " + BuildQueue.waitText(reason) + " (" + readings() + ")");
        waitReason = reason;
        BuildPipeline.waiting(reason, next.id);
        // Posted on the main thread and dropped if the worker has already ended, so a late wait
        // note cannot replace the end notes.
        main.post(() -> { if (worker != null) nm.notify(NOTE, waitNote(next, reason)); });
        item = next;
      }
      // Parks on the first pass of a night wait, and on later passes only where exact alarms are
      // allowed. It parks only when nightAlarm set an exact alarm; with an inexact one, the worker
      // keeps waiting in-process.
      if (reason.equals("night")
          && (!reason.equals(had) || BuildPipeline.exactAlarms(this))
          && nightAlarm(this, true)) {
        parked = true;
        return false;
      }
      // The CPU stays awake only for waits that are not about the battery or the night.
      wakeHeld(!reason.equals("battery") && !reason.equals("charger") && !reason.equals("night"));
      // Waits up to 30 s; wakeWait's notifyAll or an interrupt ends it sooner, and the interrupt
      // is swallowed because the loop re-checks cancelAll and held at its top.
      synchronized (waitLock) {
        try {
          waitLock.wait(WAIT_MS);
        } catch (InterruptedException ignored) {
        }
        had = reason;
      }
    }
  }

  /** What is stopping the next build from starting right now, or null. */
  private String waitFor(String had, BuildQueue.Item next, long waited) {
    // Names the packer's rule's current wait ("thermal" for heat, "battery") so its hysteresis
    // applies, and maps its answer back to this class's reasons.
    String w = policy("heat".equals(had) ? "thermal" : "battery".equals(had) ? "battery" : null, waited);
    if ("battery".equals(w)) return "battery";
    if ("thermal".equals(w)) return "heat";
    // With the overnight setting on, any hour BuildQueue.night rejects means wait for the night.
    if (PeanutsPrefs.buildOvernight(this) && !BuildQueue.night(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
      return "night";
    }
    if (PeanutsPrefs.buildOnlyCharging(this) && !charging) return "charger";
    if (ModBuildPipeline.running() != 0) return "mods";
    if (gameRunning()) return "game";
    if (PackImport.busy(next.titleId())) return "pack";
    return null;
  }

  /** The packer's own pause rule for heat and the battery, read by reflection. */
  private String policy(String had, long waitedMs) {
    // Go on anyway counts whether it came from the notification or from the Heat screen's saved
    // setting.
    boolean goOn = heatGoOn || heatGoOnRemembered();
    try {
      return (String)
          Upstream.call(
              Upstream.k("PackPolicy"),
              null,
              "reason",
              new Class<?>[] {int.class, boolean.class, int.class, String.class, boolean.class, long.class},
              batteryPct,
              charging,
              thermal,
              had,
              goOn,
              waitedMs);
    } catch (ReflectiveOperationException | RuntimeException e) {
      if (!policyBroken) {
        policyBroken = true;
        Log.w(
            TAG,
            "queue: the packer's pause rule cannot be read ("
                + e
                + "): the queue does not wait for heat or the battery");
      }
      return null;
    }
  }

  /** Whether the packer's rule lets the player override the heat wait now. */
  private boolean canGoOn() {
    try {
      return Boolean.TRUE.equals(
          Upstream.call(
              Upstream.k("PackPolicy"),
              null,
              "canOverride",
              new Class<?>[] {String.class, int.class},
              "thermal",
              thermal));
    } catch (ReflectiveOperationException | RuntimeException nope) {
      return false;
    }
  }

  /** The Heat screen's Go on anyway choice, read from the preferences file it is kept in. */
  private boolean heatGoOnRemembered() {
    // Reads the SharedPreferences XML file straight from the data folder and matches a boolean
    // entry go_on_anyway set to true; (?s) lets the pattern span the file's lines. A missing or
    // unreadable file means false.
    File f = new File(getDataDir(), "shared_prefs/peanuts_heat.xml");
    try {
      return f.isFile()
          && new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8)
              .matches("(?s).*name=\"go_on_anyway\"\\s+value=\"true\".*");
    } catch (java.io.IOException | RuntimeException gone) {
      return false;
    }
  }

  /** Whether the app's game process is in the foreground or visible. */
  private boolean gameRunning() {
    try {
      String me = getPackageName();
      ActivityManager am = getSystemService(ActivityManager.class);
      List<ActivityManager.RunningAppProcessInfo> all =
          am == null ? null : am.getRunningAppProcesses();
      if (null == all) return false;
      String game = me + ":game";
      return all.stream()
          .anyMatch(p -> game.equals(p.processName) && p.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Level and scale give a percentage: level 45 on a scale of 50 gives 45 * 100 / 50 = 90. A
   * missing level or a zero scale leaves the last figure; EXTRA_PLUGGED 0 means the phone runs on
   * its battery.
   */
  private void battery(Intent b) {
    if (null == b) return;
    int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    if (level >= 0 && scale > 0) batteryPct = level * 100 / scale;
    charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
  }

  /**
   * The sensor readings appended to every wait log line, so a build log shows why a wait began or
   * ended.
   */
  private String readings() {
    return "thermal status "
        + thermal
        + ", battery "
        + batteryPct
        + " %"
        + (charging ? ", charging" : "")
        + (heatGoOn ? ", Go on anyway" : "");
  }

  /**
   * Wakes waitTurn's waitLock.wait; called by every change that could end a wait.
   */
  private void wakeWait() {
    synchronized (waitLock) {
      waitLock.notifyAll();
    }
  }

  /**
   * Arms or cancels the alarm that starts the service at the night. True only when an exact
   * alarm was set.
   */
  static boolean nightAlarm(Context context, boolean arm) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if (null == alarms) return false;
    PendingIntent fire =
        PendingIntent.getForegroundService(
            context,
            NIGHT_ALARM,
            run(context),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    long at = System.currentTimeMillis() + BuildQueue.untilNight(Calendar.getInstance());
    try {
      if (!arm) {
        alarms.cancel(fire);
        return false;
      } else if (alarms.canScheduleExactAlarms()) {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
        return true;
      } else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
    } catch (RuntimeException brand) {
      Log.w(TAG, "queue: the night's alarm: " + brand);
    }
    return false;
  }

  /** Clears the night's alarm and the notes when the queue has nothing to build or is held. */
  static void unpark(Context context) {
    BuildQueue q = BuildPipeline.queue(context);
    if (null == q.next() || q.held()) {
      nightAlarm(context, false);
      BuildPipeline.waiting(null, 0);
      NotificationManager notifications = context.getSystemService(NotificationManager.class);
      if (null != notifications) {
        notifications.cancel(NOTE);
        notifications.cancel(PARKED);
      }
    }
  }

  /** Asks the packer's service to pause its running job. */
  private void pausePacker() {
    try {
      Class<?> service = Upstream.k("PackService");
      startService(
          new Intent(this, service)
              .setAction(Upstream.str(Upstream.getStatic(service, "ACTION_PAUSE")))
              .putExtra(Upstream.str(Upstream.getStatic(service, "EXTRA_FROM")), "launcher"));
    } catch (ReflectiveOperationException | RuntimeException gone) {
      Log.w(TAG, "the packer's pause: " + gone);
    }
  }

  /**
   * Acquires with a 6-hour timeout (21,600,000 ms) so a lock that is never released still expires;
   * releasing is skipped when the lock is not held.
   */
  private void wakeHeld(boolean held) {
    try {
      if (held && !wake.isHeld()) {
        wake.acquire(6 * 60 * 60 * 1000L);
      } else if (!held && wake.isHeld()) wake.release();
    } catch (RuntimeException ignored) {
      Log.w(TAG, "wake lock: " + ignored);
    }
  }

  /**
   * Builds one queue item and records its outcome. A run ended by a timeout or a pause is put back
   * in the queue; any other run is finished with its result. The last-run fields are then set, and
   * BuildPipeline is told.
   */
  private void runItem(BuildQueue q, BuildQueue.Item item) {
    BuildQueue.Item base = item;
    // cut marks an item whose last run ended with the app's process; it is read once and cleared,
    // so only this start counts as the retry.
    cancelled = false;
    boolean retry = item.cut;
    item.cut = false;
    String at = item.step;
    // Read before the start is written, so the record of the run that ended is not this one's.
    ApplicationExitInfo cause = retry ? lastEnd(item.started) : null;
    // Marking the start may replace the item in the queue, so it is read back, falling back to the
    // item in hand if the queue no longer has it.
    q.start(item.id, System.currentTimeMillis());
    BuildQueue.Item current = q.get(item.id);
    item = current == null ? base : current;
    id = item.id;
    name = item.name();
    buildAnyway = item.buildAnyway;
    BuildPipeline.started(item.id, item.titleId(), name);
    wakeHeld(true);
    String place = q.placeText(item);
    final BuildQueue.Item shown = item;
    main.post(() -> { if (worker != null) nm.notify(NOTE, note(shown, 0, "Starting")); });
    int reason = cause == null ? 0 : cause.getReason();
    // Only a native crash has a trace whose thread name is read; runNupImport and runDirectExtract
    // rename the worker to "peanuts-import", so that name shows a crash inside the importer.
    String thread = reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? crashThread(cause) : null;
    if (retry) {
      BuildLogShare.line(
          this,
          item.titleId(),
          "queue: the last run of "
              + name
              + " ended with the app's process in its "
              + (at.isEmpty() ? "first" : at)
              + " step ("
              + (cause == null
                  ? "Android has no record of why"
                  : BuildLogBundle.reason(reason)
                      + ", status "
                      + cause.getStatus()
                      + (cause.getDescription() == null ? "" : ", " + cause.getDescription()))
              + (thread == null ? "" : ", in the thread " + thread)
              + "); start "
              + item.tries
              + " of 3");
    }
    String[] result;
    // BuildWatch.stopsAtOnce decides from the exit reason, the step and the thread whether a retry
    // would only crash again; in that case the game is failed without a new run.
    if (retry && BuildWatch.stopsAtOnce(reason, at, thread)) {
      // The importer crashed on these files: what the import wrote goes, and the game stops.
      File partial = importPart(item.request);
      if (partial != null && partial.isFile()) {
        BuildLogShare.line(this, item.titleId(), "queue: deleting what the import wrote: " + partial);
        partial.delete();
      }
      // deleteUnpacked also runs when the .part file itself is absent, since the unpack folder
      // beside it can outlive it.
      if (partial != null) deleteUnpacked(partial);
      BuildLogShare.line(
          this,
          item.titleId(),
          "queue: the importer crashed on these game files: "
              + name
              + " stops, the queue goes on with the next game");
      result =
          new String[] {
            "The app crashed while importing "
                + name
                + "'s game files, so the queue went on without it. What the import wrote was "
                + "deleted. Tap Retry. If it stops again, share the build log with a bug report.",
            "other"
          };
    } else result = run(item.request, place);
    // An empty failure code is success, as run returns it.
    boolean ok = "".equals(result[1]);
    String fault = ok ? "" : result[1];
    String message = result[0];
    // A cancel that this service did not send came from the packer's job being paused.
    boolean packaged = !ok && "cancelled".equals(fault) && !cancelled;
    // A timeout wins over every other outcome: the game goes back into the queue with a "Paused"
    // message and a "cancelled" fault, and the queue is not held.
    if (timedOut && !ok) {
      q.requeue(item.id);
      message =
          "Paused: Android allows only so much background work a day. The build of "
              + name
              + " goes on when you open the app.";
      fault = "cancelled";
      ok = false;
    } else if (!ok && (pausing || packaged)) {
      q.requeue(item.id);
      q.hold();
      log("queue: paused" + (packaged ? " (the packer's job paused)" : "") + "; "
          + name + " goes on first when the queue is resumed");
    } else q.finish(item.id, ok, fault, message, System.currentTimeMillis());
    if (q.saveFailed != null) log("queue: its file could not be written (" + q.saveFailed + ")");
    lastOk = ok;
    lastMessage = message;
    // id goes back to 0 before BuildPipeline.finish, so the cancel paths see no run in hand.
    int done = id;
    id = 0;
    BuildPipeline.finish(done, ok, message, fault);
  }

  /** Android's record of how the app's process last ended, if it came after the run started. */
  private ApplicationExitInfo lastEnd(long runStarted) {
    if (runStarted <= 0) return null;
    try {
      ActivityManager am = getSystemService(ActivityManager.class);
      if (null == am) return null;
      // Asks for up to 16 records; getHistoricalProcessExitReasons lists the most recent first, so
      // the walk can stop at the first one older than the run.
      for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(getPackageName(), 0, 16)) {
        if (e.getTimestamp() < runStarted) return null;
        // Matches only the process named exactly after the package, so the ":game" process and
        // other named processes are skipped.
        if (getPackageName().equals(e.getProcessName())) return e;
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "queue: Android's record of the app's end: " + e);
    }
    return null;
  }

  /** The name of the thread a native crash happened in, read from the trace Android kept (at
   *  most 32 MiB of it). */
  private static String crashThread(ApplicationExitInfo cause) {
    if (null == cause) return null;
    try {
      // 32 << 20 is 33,554,432 bytes, the most of the trace the reader takes.
      return BuildWatch.crashThread(cause.getTraceInputStream(), 32 << 20);
    } catch (IOException | RuntimeException unreadable) {
      return null;
    }
  }

  /** The .part file an import of this request writes, or null when it needs no import. */
  private File importPart(BuildRequest plan) {
    if (null == plan || !plan.needsImport()) return null;
    File where = destination(plan);
    File nup =
        plan.replaceNup != null
            ? plan.replaceNup.getAbsoluteFile()
            : where != null
                ? new File(where, plan.fileName() + ".nup")
                : plan.gameDir == null
                    ? null
                    : new File(new File(plan.gameDir, plan.fileName()), plan.fileName() + ".nup");
    return nup == null ? null : new File(nup.getParentFile(), nup.getName() + ".part");
  }

  /** How long an import may make no progress before it is stopped. Only a fake-engine build
   *  reads the test override file; this build runs the native engine. */
  static long hangMs(Context context) {
    boolean fakeEngine = "fake".equals("native");
    String override = null;
    if (fakeEngine) {
      try {
        override =
            new String(
                Files.readAllBytes(new File(context.getFilesDir(), "test-hang-seconds").toPath()),
                StandardCharsets.UTF_8);
      } catch (IOException | RuntimeException e) {
        override = null;
      }
    }
    // In this build fakeEngine is false and override stays null, so BuildWatch.hangMs chooses the
    // limit from those alone.
    return BuildWatch.hangMs(fakeEngine, override);
  }

  /** The time in the units that fit it. */
  static String minutes(long ms) {
    // Two hours and up give hours, two minutes and up give minutes, anything shorter gives
    // seconds, all rounded down: 7,200,000 is "2 hours", 5,400,000 is "90 minutes" and 119,999 is
    // "119 seconds".
    return ms >= 2 * 60 * 60 * 1000L
        ? (ms / (60 * 60 * 1000L)) + " hours"
        : ms >= 2 * 60 * 1000L ? (ms / 60_000L) + " minutes" : (ms / 1000L) + " seconds";
  }

  /** Writes a line to logcat and to the run's build log. */
  private void log(String line) {
    Log.i(TAG, line);
    BuildLogShare.line(this, logId, line);
  }

  /** A file for the log: missing, a folder, or its size and time. */
  private static String fileLine(File f) {
    return f == null
        ? "none"
        : !f.exists() ? f + " (missing)" : f + (f.isFile() ? " (" + BuildLogBundle.size(f.length()) + ", " + BuildLogBundle.time(f.lastModified()) + ")" : " (a folder)");
  }

  /** What a game file holds, read with the importer's probe, for the log. */
  private String holdsLine(File f) {
    if (f == null || !f.isFile()) return "";
    try {
      // No keys, a failed probe or nothing to report all give an empty string, so the file line is
      // written without it.
      if (!ImporterPort.ensureKeys(this)) return "";
      String held = BuildLogBundle.holds(ImporterPort.get().probe(f.getPath()));
      return held == null ? "" : " holds " + held;
    } catch (RuntimeException notTheProbesAffair) {
      return "";
    }
  }

  /** The free space at the nearest existing folder from this point up. */
  private static String freeLine(File f) {
    // Walks up the parents to the first folder that exists, so a game folder not made yet reports
    // the free space of the folder it will be made in.
    for (File at = f; at != null; at = at.getParentFile()) {
      if (at.isDirectory()) return BuildLogBundle.size(at.getUsableSpace()) + " free in " + at;
    }
    return "free space unknown";
  }

  /**
   * Opens the build log of a run: times it from now, clears the progress-log dedup state, and
   * records the inputs, the take-in choice, the folders, the companion and memory.
   */
  private void logStart(BuildRequest plan) {
    runStart = System.currentTimeMillis();
    logKey = "";
    logBucket = -1;
    log(
        "[start] build of "
            + name
            + " ("
            + plan.titleId
            + "), "
            + Upstream.buildTag(this)
            + ", engine native"
            + (buildAnyway ? ", Build anyway" : "")
            + ((plan.replaceNup != null)
                ? ", Import again" + (plan.deleteOldFirst ? " (the old .nup deleted first)" : "")
                : ""));
    log("base: " + fileLine(plan.base) + holdsLine(plan.base));
    log("update: " + fileLine(plan.update) + holdsLine(plan.update));
    for (File dlc : plan.dlcs) log("dlc: " + fileLine(dlc) + holdsLine(dlc));
    // take.update -1 means every update, 0 means none, and any other value names the update
    // version taken in.
    if (!plan.take.all()) {
      log(
          "takes in: "
              + (plan.take.update == -1L
                  ? "every update"
                  : plan.take.update == 0L ? "no update" : "the update v" + plan.take.update)
              + (plan.take.without.isEmpty()
                  ? ""
                  : ", without the DLC " + String.join(", ", plan.take.without)));
    }
    log("game folder: " + (plan.gameDir == null ? "not set" : plan.gameDir + ", " + freeLine(plan.gameDir)));
    File vd = destination(plan);
    log("build folder: " + (vd != null ? vd + ", " + freeLine(vd) : "not set"));
    log(
        "companion: "
            + (null == plan.companionPackage || plan.companionPackage.isEmpty() ? "none chosen" : plan.companionPackage));
    String mem = BuildMemory.readMeminfo();
    log(
        "memory: "
            + BuildMemory.meminfoMb(mem, "MemAvailable")
            + " of "
            + BuildMemory.meminfoMb(mem, "MemTotal")
            + " MB free, swap "
            + BuildMemory.meminfoMb(mem, "SwapFree")
            + " of "
            + BuildMemory.meminfoMb(mem, "SwapTotal")
            + " MB free");
  }

  private void logEnd(boolean ok, String fault, String message) {
    // Elapsed seconds split into minutes and seconds: 754 s is written "12 min 34 s". A
    // "cancelled" fault reads as stopped, anything else as failed.
    long s = (System.currentTimeMillis() - runStart) / 1000;
    log(
        "[end] "
            + (ok ? "ready" : ("cancelled".equals(fault) ? "stopped (" : "failed (") + fault + ")")
            + ": "
            + String.valueOf(message).replace('\n', ' ')
            + " (after "
            + s / 60
            + " min "
            + s % 60
            + " s)");
  }

  /** When the run in hand started, for the log's timings. */
  private long runStart;

  /** A sentence for the ready message when some of the game's shaders could not be made. */
  private String shadersLeftOut(BuildRequest plan, File titleDir) {
    try {
      long[] failed = RuntimeShaders.failed(Upstream.jobFileOf(Upstream.workOf(titleDir, plan.titleId)));
      if (failed[0] <= 0) return "";
      Log.w(TAG, "shaders: " + failed[0] + " of " + failed[1] + " of " + name + "'s shaders are not in its library");
      return String.format(
          Locale.ROOT,
          " %,d of its %,d shaders could not be made, so some effects may not show. Its build log lists them.",
          failed[0],
          failed[1]);
    } catch (ReflectiveOperationException unreadable) {
      return "";
    }
  }

  /** Counts the finished build, with the job's version and the shaders it made in this run. */
  private void cracked(BuildRequest plan, File titleDir, long startedMs) {
    long version = -1;
    long made = 0;
    try {
      File job = Upstream.jobFileOf(Upstream.workOf(titleDir, plan.titleId));
      if (job.isFile()) {
        JSONObject j = new JSONObject(new String(Files.readAllBytes(job.toPath()), StandardCharsets.UTF_8));
        version = j.optLong("version", -1);
        JSONObject steps = j.optJSONObject("steps");
        JSONObject shaders = steps == null ? null : steps.optJSONObject("shaders");
        // Only a job written during this run counts its shaders.
        if (shaders != null && job.lastModified() >= startedMs) made = Math.max(0, shaders.optLong("total", 0));
      }
    } catch (ReflectiveOperationException | IOException | JSONException unreadable) {
      Log.w(TAG, "peanuts cracked: the build's job is not readable: " + unreadable);
      made = 0;
    }
    Cracked.built(this, plan.titleId, version >= 0 ? "v" + version : null, made);
  }

  /** What the work folder's kept stages saved this run, from the decompiler's logs. */
  private String reused(BuildRequest plan, File titleDir) {
    try {
      File logs = new File(Upstream.workOf(titleDir, plan.titleId), "ondevice/logs");
      long took = (System.currentTimeMillis() - runStart) / 1000;
      // Reads the logs written since runStart and turns them, with the run's seconds, into a
      // sentence that is logged and added to the ready message when it is not empty.
      String line = BuildReuse.text(BuildReuse.read(logs, runStart), took);
      if (!line.isEmpty()) log("reused:" + line);
      return line;
    } catch (ReflectiveOperationException | RuntimeException noMetal) {
      return "";
    }
  }

  /** Starts the background check of the kept shaders for this game, when one is due. */
  private void startCheck(BuildRequest plan, File titleDir) {
    try {
      File job = Upstream.jobFileOf(Upstream.workOf(titleDir, plan.titleId));
      File nobackup = getNoBackupFilesDir();
      // A null answer means the check started; "nothing due" is not logged, and any other answer
      // is logged as a reason to check later.
      ReuseCheck.remember(nobackup, plan.titleId, job);
      String notChecked = ReuseCheck.start(this, job, plan.titleId);
      if (null == notChecked) {
        log("reuse check: the full check of the kept shaders starts in the background (a game that starts stops it)");
      } else if (!"nothing due".equals(notChecked)) {
        log("reuse check: later (" + notChecked + ")");
      }
    } catch (ReflectiveOperationException | RuntimeException gone) {
      log("reuse check: " + gone);
    }
  }

  /** {@code [summary, failure-code]}, code empty on success. Never throws: an unexpected error in
   *  the pipeline is a failed game, not a queue that dies and takes every waiting game with it. */
  private String[] run(BuildRequest plan, String place) {
    long started = System.currentTimeMillis();
    String fault = "other";
    logId = plan.titleId;
    logStart(plan);
    if (!place.isEmpty()) log("queue: " + place);
    BuildHistory h = BuildPipeline.history(this);
    // Measured times from the build history, with the shader total and the companion choice,
    // weight the progress model shared with BuildPipeline.
    double[] times = BuildTime.measured(null == h ? null : h.list());
    int total = Upstream.shaderTotal(plan.titleId);
    boolean calibrated = plan.companionPackage != null && !plan.companionPackage.isEmpty();
    percent = new BuildPercent(times, total, calibrated);
    BuildPipeline.percent(percent);
    String summary;
    boolean ok = false;
    try {
      // A chosen destination that is not a folder now, such as removed storage, fails the game
      // before anything is read or written.
      if (plan.buildDestination != null && !(new File(plan.buildDestination).isDirectory())) {
        throw new IOException(
            "The game's build folder cannot be reached. Connect its storage again, or pick another Build"
                + " destination, then tap Retry.\n"
                + plan.buildDestination);
      }
      stepKit(plan);
      File titleDir = stepImport(plan);
      log("game file: " + fileLine(titleDir));
      try {
        File work = Upstream.workOf(titleDir, plan.titleId);
        BuildLogShare.remember(this, plan.titleId, work);
        log("work folder: " + work);
      } catch (ReflectiveOperationException | RuntimeException noWorkFolder) {
        log("work folder: unknown (" + noWorkFolder + ")");
      }
      if (cancelled) throw new BuildListener.Failure("Build cancelled.", "cancelled");
      // Without a game folder under a build destination, the pack goes to the app's external files
      // folder; at least MIN_PACK_FREE (536,870,912 bytes) must be free there.
      File packDir = destination(plan) == null ? getExternalFilesDir(null) : destination(plan);
      long freePackDir = SpaceEstimate.freeBytes(packDir);
      if (freePackDir < MIN_PACK_FREE) {
        log("space: " + BuildLogBundle.size(freePackDir) + " free for the pack in " + packDir + ", below "
            + BuildLogBundle.size(MIN_PACK_FREE) + ": Prepare not started");
        throw new BuildListener.Failure(
            "Not enough free space to build "
                + name
                + ": it needs more than "
                + SpaceEstimate.words(MIN_PACK_FREE)
                + ", and "
                + SpaceEstimate.words(freePackDir)
                + " is free. Nothing was written."
                + " Free up some space, then tap Retry.\n"
                + packDir,
            "out_of_space");
      }
      // A failed Prepare is kept until the companion step has had its turn.
      File vd = null;
      IOException gate = null;
      try {
        // A Prepare or shader failure is held in gate, not thrown, so fonts, the build id and the
        // companion still get their turn.
        vd = stepPrepare(plan, titleDir);
        if (!cancelled) {
          vd = stepRuntimeShaders(plan, titleDir, vd);
        }
      } catch (IOException failed) {
        gate = failed;
      }
      if (cancelled) throw new BuildListener.Failure("Build cancelled.", "cancelled");
      GameEnv.ensureFonts(this, plan.titleId);
      GameEnv.ensureBuildId(this, plan.titleId, titleDir);
      afterFailedPrepare = gate != null;
      try {
        // The companion runs after a successful Prepare, or after a failed one when a companion is
        // chosen, in which case vd may still be null.
        if (gate == null || calibrated) stepCompanion(plan, vd);
      } catch (IOException detail) {
        // When both failed, the two messages are joined and the code comes from Prepare's error. A
        // companion failure alone is reworded to say the game can be played, unless it is already
        // a Failure or the build was cancelled.
        if (gate != null) {
          throw new BuildListener.Failure(
              gate.getMessage() + "\n\nCompanion: " + detail.getMessage(), category(gate));
        }
        if (detail instanceof BuildListener.Failure || cancelled) throw detail;
        throw new IOException(
            "Installing the dual-screen companion stopped. "
                + name
                + " is ready to play without it. Tap Retry to try the companion again.\n"
                + detail.getMessage(),
            detail);
      } finally {
        afterFailedPrepare = false;
      }
      // The held Prepare failure is thrown only now, after the companion step.
      if (gate != null) throw gate;
      if (!Kits.remote()) GenericProfile.forget(vd);
      try {
        Kits.keep(this, plan.titleId, vd);
      } catch (IOException missed) {
        // The game is built; only the kit's play files were not kept.
        log("build kit: its play files were not kept in the pack (" + missed.getMessage() + ")");
      }
      ok = true;
      summary = name + " is ready to play." + reused(plan, titleDir) + shadersLeftOut(plan, titleDir) + Kits.builtWith(this, plan.titleId);
      progress("done", 100, summary);
      final File finished = titleDir;
      // Counting the build goes through CrackedCount.never, and its failure is only logged, so it
      // cannot fail a ready game.
      CrackedCount.never(() -> cracked(plan, finished, started), lost -> Log.w(TAG, "peanuts cracked: the build is not counted: " + lost));
      startCheck(plan, titleDir);
      FrontendFolder.changed(this);
    } catch (IOException e) {
      summary = e.getMessage() == null ? e.toString() : e.getMessage();
      fault = category(e);
      Log.w(TAG, "build " + name + ": " + summary);
    } catch (RuntimeException | Error e) {
      try {
        if (e instanceof OutOfMemoryError) {
          // No stack trace for an OOM: the message alone is written.
          Log.e(TAG, "build " + name + ": " + e);
          BuildLogShare.line(this, logId, "crash in the build service:\n" + e.toString());
        } else {
          Log.e(TAG, "build " + name, e);
          BuildLogShare.line(
              this,
              logId,
              "crash in the build service:\n" + Log.getStackTraceString(e).trim());
        }
      } catch (Throwable ignored) {
      }
      summary =
          "The build stopped because of a problem in the app. Tap Retry."
              + " If it stops again, share the build log with a bug report.";
    }
    logEnd(ok, fault, summary);
    return new String[] {summary, ok ? "" : fault};
  }

  /** The failure code of an import or build error. */
  private static String category(IOException e) {
    if (e instanceof BuildListener.Failure f) return f.code;
    String full = e.getMessage();
    if (full == null) return "other";
    if (!full.contains("base file is missing") && !full.contains("No space left") && !full.contains("ENOSPC")) {
      return "other";
    }
    return full.contains("missing") ? "file_missing" : "out_of_space";
  }

  /** The game's folder under the build destination, or under the default one. */
  private File destination(BuildRequest plan) {
    // Without a build destination, the preferences give the game's folder under the default place.
    return plan.buildDestination == null
        ? PeanutsPrefs.buildGameDir(this, plan.titleId)
        : PeanutsPrefs.buildGameDir(plan.buildDestination, plan.titleId);
  }

  /**
   * The imported game: the file or folder the build reads, imported first where needed.
   */
  private File stepImport(BuildRequest plan) throws IOException {
    // Fails with file_missing when the base is absent, or when a chosen update file is gone.
    if (null == plan.base || !plan.base.exists()) {
      throw new BuildListener.Failure(
          "The game's base file is missing." + (null == plan.base ? "" : "\n" + plan.base), "file_missing");
    }
    if (null != plan.update && !plan.update.exists()) {
      throw new BuildListener.Failure("The game's update file is missing.\n" + plan.update, "file_missing");
    }
    // The base is already a direct folder: its manifest supplies the base file, plus the recorded
    // update and DLC when none were chosen.
    if (NspDirect.isDirect(plan.base)) {
      NspDirect.Manifest direct = NspDirect.read(plan.base);
      if (!direct.base.isFile()) {
        throw new BuildListener.Failure(
            "The game's base NSP/XCI file is missing.\n" + direct.base, "file_missing");
      }
      List<File> parts = new ArrayList<>();
      parts.add(direct.base);
      // The chosen update comes first, else the one the direct folder recorded; the chosen DLC,
      // else all the folder recorded.
      if (null != plan.update) {
        parts.add(plan.update);
      } else if (null != direct.update && direct.update.isFile()) {
        parts.add(direct.update);
      }
      if (!plan.dlcs.isEmpty()) {
        for (File dlc : plan.dlcs) {
          if (null != dlc && dlc.isFile() && !parts.contains(dlc)) parts.add(dlc);
        }
      } else for (NspDirect.Aoc extra : direct.aoc.values()) {
        if (extra.file.isFile() && !parts.contains(extra.file)) parts.add(extra.file);
      }
      // When the choice can be kept, the folder is reused if it is up to date, or extracted again
      // in place. Compressed content, or a choice that needs a .nup, falls through to a .nup
      // import.
      boolean choiceKept = directTakes(plan, parts);
      if (choiceKept && NspDirect.upToDate(plan.base, parts)) {
        log("import: direct NSP/XCI up to date: " + plan.base);
        progress("import", percent.skip(0, SystemClock.elapsedRealtime()), "Game files ready");
        return plan.base;
      }
      if (choiceKept && NspDirect.canDirect(parts)) {
        try {
          return runDirectExtract(plan, parts, plan.base);
        }
        // Compressed content goes through the .nup import instead.
        catch (CompressedDumpFallback fallback) {
          log("import: direct NSP/XCI found compressed content ("
              + fallback.getMessage() + "); converting to .nup");
        }
      } else if (choiceKept) {
        log(
            "import: direct NSP/XCI received compressed input; converting all files to .nup");
      }
      // The .nup goes into the destination folder, else beside the direct folder, and the direct
      // folder is deleted once the import has succeeded.
      File base = destination(plan);
      File outDir = base != null ? base : plan.base.getParentFile();
      if (null == outDir) {
        throw new IOException(
            "The app cannot tell where to save the imported game."
                + " Tap Retry. If it stops again, share the build log with a bug report.");
      }
      File imported =
          runNupImport(
              plan,
              parts,
              outDir,
              new File(outDir, plan.fileName() + ".nup"),
              false,
              outDir,
              base != null ? new File(base, "pack") : getExternalFilesDir(null));
      NspDirect.deleteDirectDir(plan.base);
      return imported;
    }
    // A .nup or a dump needs no import and is used as it is.
    if (!plan.needsImport()) {
      log("import: not needed, the base is a .nup or a dump");
      progress("import", percent.skip(0, SystemClock.elapsedRealtime()), "Game files ready");
      return plan.base;
    }
    File base = destination(plan);
    boolean replace = plan.replaceNup != null;
    if (!replace && base == null && plan.gameDir == null) {
      throw new IOException(
          "The app has no game folder to save the imported game in."
              + " Add a game folder in Settings › Library, then tap Retry.");
    }
    String problem = plan.dlcInputError();
    if (null != problem) throw new IOException(problem);
    List<File> parts = plan.inputs();
    // A re-import writes beside the .nup it replaces. A new import writes into the destination
    // folder, else into a folder named after the file under the game folder, whose name comes from
    // plan.fileName().
    File root = replace ? plan.replaceNup.getAbsoluteFile().getParentFile()
        : (base != null ? base : plan.gameDir);
    File pack = base != null ? new File(base, "pack") : getExternalFilesDir(null);
    File outDir = replace ? root : (base != null ? base : new File(plan.gameDir, plan.fileName()));
    File nup = replace ? plan.replaceNup : new File(outDir, plan.fileName() + ".nup");
    if (outDir == null) {
      throw new IOException(
          "The app cannot tell where to save the imported game."
              + " Tap Retry. If it stops again, share the build log with a bug report.\n"
              + nup);
    }
    // The direct route is tried only for a new import, with the direct setting on, inputs it can
    // read and a choice it can keep; its folder is "direct" in outDir.
    if (!replace && PeanutsPrefs.directNsp(this) && NspDirect.canDirect(parts) && directTakes(plan, parts)) {
      File direct = new File(outDir, "direct");
      if (NspDirect.upToDate(direct, parts)) {
        log("import: direct NSP/XCI already up to date: " + direct);
        progress("import", percent.skip(0, SystemClock.elapsedRealtime()), "Game files ready (direct)");
        return direct;
      }
      try {
        return runDirectExtract(plan, parts, direct);
      } catch (CompressedDumpFallback ignored) {
        // Compressed input: the .nup import below handles it.
        log(
            "import: direct NSP/XCI found compressed content ("
                + ignored.getMessage()
                + "); falling back to .nup import");
      }
    }
    return runNupImport(plan, parts, outDir, nup, replace, root, pack);
  }

  /** Imports the inputs into a .nup, with a watchdog that stops an import that makes no
   *  progress. A .nup newer than every input that holds what was chosen is kept. */
  private File runNupImport(BuildRequest plan, List<File> parts, File outDir,
      File nup, boolean replace, File root, File pack) throws IOException {
    // The newest input time decides reuse: inputs changed at 10:00 and 10:05 need a .nup modified
    // at 10:05 or later, non-empty, and holding what was chosen.
    long newest = 0;
    for (File part : parts) newest = Math.max(newest, part.lastModified());
    if (!replace && nup.isFile() && nup.length() > 0 && nup.lastModified() >= newest && holds(nup, plan, parts)) {
      log("import: imported already, the .nup is newer than every input: " + nup);
      progress("import", percent.skip(0, SystemClock.elapsedRealtime()), "Game files imported earlier");
      return nup;
    }
    if (!Importer.available()) {
      throw new IOException(
          "This app version cannot import NSP, NSZ, XCI or XCZ files."
              + " Build from a .nup or a dump folder instead.");
    }
    File prodKeys = new File(new File(getFilesDir(), "keys"), "prod.keys");
    if (!prodKeys.isFile()) {
      throw new IOException("Add your keys first in Settings › Console, then build.");
    }
    progress("import", percent.hold(SystemClock.elapsedRealtime()), "Loading keys");

    // Called with false before the import starts, the counterpart of the true a cancel sends.
    Importer.cancel(false);
    long hang = hangMs(this);
    // The watchdog trips after hang ms with no heard() call, asks the importer to stop, and after
    // at most two more minutes without a return runs giveUpImport.
    BuildWatch.ImportWatch watchdog =
        new BuildWatch.ImportWatch(
            SystemClock::uptimeMillis,
            hang,
            Math.min(120_000L, hang),
            () -> Importer.cancel(true),
            () -> giveUpImport(plan, hang));
    // A daemon thread, so it does not keep the process alive; finally marks it done and interrupts
    // it whether the import returned or threw.
    Thread ticker = new Thread(watchdog, "peanuts-import-watch");
    ticker.setDaemon(true);
    ticker.start();
    // Renames the worker while the importer runs, so a native crash trace names it and the retry
    // logic can tell the import crashed.
    Thread worker = Thread.currentThread();
    String priorName = worker.getName();
    worker.setName("peanuts-import");
    try {
      return importNup(plan, parts, prodKeys, outDir, nup, replace, root, pack, watchdog, hang);
    } finally {
      worker.setName(priorName);
      watchdog.done();
      ticker.interrupt();
    }
  }

  /**
   * Whether the .nup already there holds what was chosen. True when the importer cannot tell.
   */
  private boolean holds(File nup, BuildRequest plan, List<File> parts) {
    // When the importer or the keys are unavailable, the .nup cannot be checked, so it is taken as
    // holding the choice and kept.
    if (!Importer.available() || !ImporterPort.ensureKeys(this)) return true;
    boolean held = plan.take.holds(Upstream.nupParts(nup), Importer.parts(parts, plan.titleId));
    if (!held) {
      log("import: the .nup that is there does not hold what was chosen, so the game is imported again: " + nup);
    }
    return held;
  }

  /**
   * Whether direct NSP/XCI input can honour the player's update/DLC choice: direct takes the
   * newest update and every DLC.
   */
  private boolean directTakes(BuildRequest plan, List<File> parts) {
    // A take-in-everything choice suits the direct route as it is; otherwise the importer must
    // confirm the choice equals taking the newest update and every DLC.
    if (plan.take.all()) return true;
    if (!Importer.available() || !ImporterPort.ensureKeys(this)) return false;
    boolean kept = plan.take.asAll(Importer.parts(parts, plan.titleId));
    if (!kept) log("import: the update/DLC choice needs a .nup (direct takes the newest update and every DLC)");
    return kept;
  }

  /** Extracts the game's ExeFS straight from the inputs into {@code target}, with no RomFS copy,
   *  and returns it. Throws {@link CompressedDumpFallback} when the inputs hold compressed
   *  content, so the caller imports a .nup instead. */
  private File runDirectExtract(BuildRequest plan, List<File> parts, File target) throws IOException {
    if (!Importer.available()) {
      throw new IOException(
          "This app version cannot read NSP or XCI files directly."
              + " Build from a .nup or a dump folder instead.");
    }
    File prodKeys = new File(new File(getFilesDir(), "keys"), "prod.keys");
    if (!prodKeys.isFile()) {
      throw new IOException("Add your keys first in Settings › Console, then build.");
    }
    // The direct reader gets the keys' path, and the importer loads the same keys below.
    NspDirect.setKeysPath(prodKeys.getPath());
    progress("import", percent.hold(SystemClock.elapsedRealtime()), "Loading keys");
    Importer.cancel(false);
    long hang = hangMs(this);
    BuildWatch.ImportWatch watchdog =
        new BuildWatch.ImportWatch(
            SystemClock::uptimeMillis,
            hang,
            Math.min(120_000L, hang),
            () -> Importer.cancel(true),
            () -> giveUpImport(plan, hang));
    Thread ticker = new Thread(watchdog, "peanuts-import-watch");
    ticker.setDaemon(true);
    ticker.start();
    Thread worker = Thread.currentThread();
    String priorName = worker.getName();
    worker.setName("peanuts-import");
    try {
      if (Importer.keys(prodKeys) != 0) {
        throw new IOException(
            "The app could not read your keys. Add them again in Settings › Console, then tap Retry."
                + "\n"
                + Importer.lastError());
      }
      watchdog.heard();
      // Whether the target was a direct folder already before this extract.
      boolean folderInput = NspDirect.isDirect(target);
      if (!target.isDirectory() && !target.mkdirs()) {
        throw new IOException(
            "The app cannot make a folder for the game's code."
                + " Check that the folder can be written to, then tap Retry."
                + "\n"
                + target);
      }
      long started = System.currentTimeMillis();
      log("import: direct NSP/XCI ("
          + parts.size()
          + " input"
          + (parts.size() == 1 ? "" : "s")
          + ") into "
          + target
          + " (ExeFS only, zero RomFS copy)");
      // This check, and the one after the extract, turn a cancel into a "cancelled" Failure.
      if (cancelled) throw new BuildListener.Failure("Build cancelled.", "cancelled");
      // Progress is forwarded at most every 200 ms, and always at the end of a stage.
      long[] lastUi = {0};
      int result =
          Importer.extractExefs(
              target,
              parts,
              plan.titleId,
              (stage, done, totalBytes) -> {
                watchdog.heard();
                long now = System.currentTimeMillis();
                // Skips an update less than 200 ms after the last one unless done has reached
                // totalBytes; a zero total shows 0 %, and the fraction is capped at 1.0.
                if (now - lastUi[0] < 200 && done < totalBytes) return;
                lastUi[0] = now;
                double fraction =
                    totalBytes > 0 ? Math.min(1.0, (double) done / totalBytes) : 0.0;
                progress(
                    "import",
                    percent.at(
                        0,
                        fraction,
                        SystemClock.elapsedRealtime()),
                    "Extracting game code (" + stage + ")");
              });
      if (cancelled) throw new BuildListener.Failure("Build cancelled.", "cancelled");
      // A watchdog timeout only counts when the extract also failed; a late success is kept.
      if (watchdog.hung() && result != 0) {
        log("import: direct extract made no progress for " + minutes(hang) + ": " + Importer.lastError());
        throw new BuildListener.Failure(
            "Extracting "
                + name
                + "'s code made no progress for "
                + minutes(hang)
                + ". Tap Retry. If it stops again, share the build log with a bug report.",
            "other");
      }
      if (result != 0) {
        String error = Importer.lastError();
        log("import: direct extract returned " + result + ": " + error);
        if (NspDirect.isCompressedError(error)) {
          // Only an empty folder this call made is removed.
          if (!folderInput && target.isDirectory()) {
            String[] left = target.list();
            if (null == left || left.length == 0) target.delete();
          }
          // The caller catches this and imports a .nup from the same inputs.
          throw new CompressedDumpFallback(error);
        }
        // A full disk becomes out_of_space; any other error fails the game with the importer's
        // text.
        if (BuildWatch.full(error)) {
          throw new BuildListener.Failure(
              "Not enough free space to extract "
                  + name
                  + "'s code. Free up some space, then tap Retry.\n"
                  + error,
              "out_of_space");
        }
        throw new IOException("Direct NSP/XCI setup failed: " + error);
      }
      // A chosen update that the finished folder does not list was not taken in, and this is
      // logged.
      if (plan.update != null) {
        try {
          if (NspDirect.read(target).update == null) {
            log("import: update skipped (does not match title " + plan.titleId + "): " + plan.update);
          }
        } catch (IOException ignored) {
        }
      }
      // The code of an existing direct folder changed: its packs are made again.
      if (folderInput) markPacksStale(plan, target);

      // Math.max(1, …) keeps a sub-millisecond extract from printing 0.00 s.
      log("import: direct NSP/XCI ready in "
          + String.format(Locale.ROOT, "%.2f", Math.max(1, System.currentTimeMillis() - started) / 1000.0)
          + " s (zero RomFS copied)");
      progress("import", percent.finish(0, SystemClock.elapsedRealtime()), "Game code extracted (direct)");
    } catch (ReflectiveOperationException reflection) {
      throw new IOException(
          "Direct NSP/XCI setup could not start because of a problem in the app."
              + " Tap Retry. If it stops again, share the build log with a bug report."
              + "\n"
              + reflection.getMessage());
    } finally {
      worker.setName(priorName);
      watchdog.done();
      ticker.interrupt();
    }
    return target;
  }

  /** Thrown when the direct route meets compressed content, so the build imports a .nup. */
  private static final class CompressedDumpFallback extends IOException {
    CompressedDumpFallback(String why) {
      super(why);
    }
  }

  /** A hung import that did not stop when asked: what it wrote is deleted, the item is
   *  finished as failed, and the process ends. */
  private void giveUpImport(BuildRequest plan, long hangMs) {
    String message =
        "The import of "
            + name
            + " made no progress for "
            + minutes(hangMs)
            + " and did not stop, so the app ended it and the queue went on."
            + " Tap Retry. If it stops again, share the build log with a bug report.";
    log(
        "import: no progress for "
            + minutes(hangMs)
            + ", and no return "
            + minutes(Math.min(120_000L, hangMs))
            + " after it was asked to stop: "
            + name
            + " is marked as stopped and the app's process ends, so the queue goes on when Android starts it again");
    File partial = importPart(plan);
    if (partial != null) {
      partial.delete();
      deleteUnpacked(partial);
    }
    int running = id;
    if (running != 0) {
      // The item is finished before the process ends, so the queue does not start it again as a
      // cut run.
      BuildPipeline.queue(this).finish(running, false, "other", message, System.currentTimeMillis());
    }
    logEnd(false, "other", message);
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /** Loads the keys, checks the free space and writes the .nup through a .part file that is
   *  moved into place at the end. Progress is forwarded at most every 250 ms, and at every
   *  stage end and every new unpack or check step. */
  private File importNup(
      BuildRequest plan,
      List<File> parts,
      File prodKeys,
      File outDir,
      File nup,
      boolean replace,
      File root,
      File pack,
      BuildWatch.ImportWatch watchdog,
      long hangMs)
      throws IOException {
    // Sizes come in three parts: [0] the source bytes, [1] the bytes unpacked into a temporary
    // file, [2] the bytes checked in place; their sum sizes the import's share of progress.
    long sourceBytes;
    long unpackBytes;
    long checkBytes;
    long started;
    try {
      if (Importer.keys(prodKeys) != 0) {
        throw new IOException(
            "The app could not read your keys. Add them again in Settings › Console, then tap Retry."
                + "\n"
                + Importer.lastError());
      }
      log("import: keys loaded");
      watchdog.heard();
      long[] size = Importer.sizes(parts, plan.titleId, plan.take);
      watchdog.heard();
      sourceBytes = size[0];
      unpackBytes = size[1];
      checkBytes = size[2];
      percent.importSize(sourceBytes + unpackBytes + checkBytes);
      // The space warning is only logged; the checks below decide whether the import starts.
      String problem =
          SpaceEstimate
              .warning(sourceBytes + unpackBytes, sourceBytes, true, root, pack);
      if (null != problem) {
        log("space: " + problem);
      }
      // -1 when the unpack size is unknown, 0 when nothing is compressed, 1 when something is.
      int compressedParts =
          unpackBytes < 0 ? -1 : unpackBytes == 0 ? 0 : 1;
      if (compressedParts > 0 || checkBytes > 0) {
        log(
            "import: compressed files: "
                + BuildLogBundle.size(unpackBytes)
                + " unpacked into a temporary file beside the .nup, "
                + BuildLogBundle.size(checkBytes)
                + " checked in place");
      }
      boolean held = replace && nup.isFile();
      // A re-import that keeps the old .nup needs room for the new one beside it, so it fails
      // before anything changes.
      if (held
          && !plan.deleteOldFirst
          && SpaceEstimate.freeBytes(outDir) < sourceBytes + unpackBytes)
      {
        throw new BuildListener.Failure(
            "Not enough free space to import "
                + name
                + " again: the new game file needs about "
                + Reimport.size(sourceBytes + unpackBytes)
                + " beside the old one"
                + (compressedParts > 0 ? " while the compressed files are unpacked" : "")
                + ", and "
                + Reimport.size(SpaceEstimate.freeBytes(outDir))
                + " is free. Nothing was changed.\n"
                + outDir,
            "out_of_space");
      }
      long compileBytes = unpackBytes;
      // The stale .part counts as free because it is deleted first: with 3 GB free, a 1 GB .part
      // and a 3.5 GB need, 4 GB is enough. A free figure of Long.MAX_VALUE skips the check.
      if (!replace) {
        File partialFile = new File(outDir, nup.getName() + ".part");
        long free = SpaceEstimate.freeBytes(outDir);
        long partial = partialFile.isFile() ? partialFile.length() : 0;
        // The .part already on disk counts as free: it is replaced by the new import.
        if (free != Long.MAX_VALUE && free + partial < sourceBytes + unpackBytes) {
          log("space: " + BuildLogBundle.size(free + partial) + " free in " + outDir + ", the import needs "
              + BuildLogBundle.size(sourceBytes + unpackBytes) + ": not started");
          throw new BuildListener.Failure(
              "Not enough free space to import "
                  + name
                  + ": its game file needs about "
                  + Reimport.size(sourceBytes + unpackBytes)
                  + (compressedParts > 0 ? " while the compressed files are unpacked" : "")
                  + ", and "
                  + Reimport.size(free + partial)
                  + " is free. Nothing was written. Free up some space, then tap Retry.\n"
                  + outDir,
              "out_of_space");
        }
      }
      started = System.currentTimeMillis();
      log("import: "
          + parts.size()
          + " input"
          + (parts.size() == 1 ? "" : "s")
          + ", "
          + BuildLogBundle.size(sourceBytes)
          + ", into "
          + nup
          + " ("
          + freeLine(outDir)
          + ")");

      if (!outDir.isDirectory() && !outDir.mkdirs()) {
        throw new IOException(
            "The app cannot make a folder for the imported game."
                + " Check that the game folder can be written to, then tap Retry."
                + "\n"
                + outDir);
      }
      File part = new File(outDir, nup.getName() + ".part");
      // A stale .part and its unpack folder from an earlier run are removed first.
      File staleCompressed = part;
      // Removes the .part and its unpack folder left by an earlier run before writing anew.
      staleCompressed.delete();
      deleteUnpacked(staleCompressed);
      boolean forgot = false;
      String note = "";
      // With "delete the old first", the packs made from the old .nup are marked stale and the
      // .nup is deleted. Later failure messages then tell the player the old file is gone.
      if (held && plan.deleteOldFirst) {
        markPacksStale(plan, nup);
        if (!nup.delete()) {
          throw new IOException(
              "The app cannot delete the old game file. Nothing was changed.\n" + nup);
        }
        forgot = true;
        note =
            " The old game file was deleted first, as you chose."
                + " Open the game page and tap Build to make it again.";
        log("import again: " + nup + " deleted first (the player's choice)");
      } else if (replace) {
        note = " Nothing was replaced, the game is as it was.";
      }

      long[] lastUi = {0};
      String[] lastUiStep = {""};
      if (cancelled) throw new BuildListener.Failure("Build cancelled." + note, "cancelled");
      int status =
          Importer.writeNup(
              part,
              parts,
              plan.titleId,
              plan.take,
              (stage, done, totalBytes) -> {
                watchdog.heard();
                long now = System.currentTimeMillis();
                // A new unpack or check step is logged once and always shown.
                boolean reading =
                    !stage.equals(lastUiStep[0])
                        && (stage.startsWith("unpack/")
                            || stage.startsWith("check/"));
                if (reading) {
                  log("import: " + Compressed.stepText(stage, 0, 0).toLowerCase(Locale.ROOT));
                }
                lastUiStep[0] = stage;
                if (now - lastUi[0] < 250 && done < totalBytes && !reading) return;
                lastUi[0] = now;
                // Compressed.percent returns progress in thousandths, divided by 1000.0 into the
                // fraction the import slot takes.
                double stageDone =
                    Compressed.percent(stage, done, totalBytes, compileBytes + checkBytes, sourceBytes,
                        1001);
                progress(
                    "import",
                    percent.at(
                        0,
                        stageDone / 1000.0,
                        SystemClock.elapsedRealtime()),
                    Compressed.stepText(stage, done, totalBytes));
              });
      // A cancel deletes the .part and its unpack folder before failing.
      if (cancelled) {
        part.delete();
        deleteUnpacked(part);
        throw new BuildListener.Failure("Build cancelled." + note, "cancelled");
      }
      boolean stalled = watchdog.hung();
      String thrown =
          " What it had written was deleted.";
      // A stall that ended in failure deletes the partial output. A re-import adds the note about
      // the old file, a new import says what it wrote was deleted.
      if (stalled && status != 0) {
        part.delete();
        deleteUnpacked(part);
        log(
            "import: no progress for "
                + minutes(hangMs)
                + ": stopped (the importer returned "
                + status
                + ": "
                + Importer.lastError()
                + ")");
        throw new BuildListener.Failure(
            "The import of "
                + name
                + " made no progress for "
                + minutes(hangMs)
                + ", so it was stopped and the queue went on."
                + (replace ? note : thrown)
                + " Tap Retry. If it stops again, share the build log with a bug report.",
            "other");
      }
      // Failures are sorted: a full disk gives out_of_space, damaged input gives file_damaged, a
      // key mismatch gives other, anything else a generic message.
      if (status != 0) {
        part.delete();
        deleteUnpacked(part);
        String raw = Importer.lastError();
        String detail = Compressed.failure(raw, name, !forgot);
        log("import: the importer returned " + status + ": " + raw + " (after "
            + (System.currentTimeMillis() - started) / 1000 + " s)");
        if (BuildWatch.full(raw)) {
          throw new BuildListener.Failure(
              "The storage filled up while "
                  + name
                  + " was imported, so the import was stopped."
                  + (replace ? note : thrown)
                  + " Free up some space, then tap Retry.\n"
                  + raw,
              "out_of_space");
        }
        if (null != detail) throw new BuildListener.Failure(detail + (forgot ? note : ""), "file_damaged");
        String mismatch = Compressed.keys(raw, name, !forgot);
        if (null != mismatch) throw new BuildListener.Failure(mismatch + (forgot ? note : ""), "other");
        throw new IOException(
            "The import stopped."
                + (replace ? note : "")
                + " Tap Retry. If it stops again, share the build log with a bug report.");
      }

      // The packs of the .nup being replaced are marked stale before it is overwritten.
      if (nup.isFile()) markPacksStale(plan, nup);
      if (!place(part, nup)) {
        part.delete();
        throw new IOException(
            "The app could not save the imported game."
                + (replace ? note : "")
                + " Tap Retry. If it stops again, share the build log with a bug report."
                + "\n"
                + nup);
      }
    }
    catch (ReflectiveOperationException reflection) {
      throw new IOException(
          "The import could not start because of a problem in the app."
              + " Tap Retry. If it stops again, share the build log with a bug report."
              + "\n"
              + reflection.getMessage());
    }
    // took is at least 1 ms; the speed is bytes * 1000 / ms, so 4,000,000,000 bytes in 80,000 ms
    // logs 50,000,000 bytes per second.
    long took = Math.max(1, System.currentTimeMillis() - started);
    log("import: done in " + took / 1000 + " s, " + BuildLogBundle.size(nup.length()) + " ("
        + BuildLogBundle.size(nup.length() * 1000 / took) + "/s)");
    progress("import", percent.finish(0, SystemClock.elapsedRealtime()), "Game files imported");
    return nup;
  }

  /** Removes the unpack folder beside {@code part} and the .body files in it. */
  private void deleteUnpacked(File part) {
    // For Game.nup.part the folder is .Game.nup.part.unpack beside it; only .body files are
    // deleted, so a folder holding anything else stays and is logged.
    File compressed = new File(part.getParentFile(), "." + part.getName() + ".unpack");
    File[] bodies = compressed.listFiles();
    if (null != bodies) {
      for (File body : bodies) {
        if (body.getName().endsWith(".body") && !body.delete()) log("import: cannot delete " + body);
      }
    }
    if (compressed.isDirectory() && !compressed.delete()) log("import: cannot delete " + compressed);
  }

  /**
   * Moves a finished .nup into place: an atomic move, else a plain rename.
   */
  private static boolean place(File part, File nup) {
    try {
      // The atomic move replaces the existing .nup in one step where the filesystem allows it;
      // otherwise renameTo decides the result.
      Files.move(
          part.toPath(),
          nup.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
      return true;
    } catch (IOException | RuntimeException unneeded) {
      Log.w(TAG, "import: moving " + part.getName() + " into place: " + unneeded);
      return part.renameTo(nup);
    }
  }

  /**
   * Marks the packs made from a game file that is being replaced as stale, so their shaders are
   * made again.
   */
  private void markPacksStale(BuildRequest plan, File source) {
    // Two candidates, the job's pack and the pack for this file, each asked on its own.
    Set<File> candidates = new LinkedHashSet<>();
    // The LinkedHashSet drops the second candidate when both name the same pack, so it is marked
    // once; a lookup that fails only leaves its candidate out.
    try {
      File jobFile = Upstream.jobFileOf(Upstream.workOf(source, plan.titleId));
      if (jobFile.isFile()) candidates.add(Upstream.jobPack(Upstream.jobRead(jobFile)));
    } catch (ReflectiveOperationException | RuntimeException ignored) {
    }
    try {
      candidates.add(Upstream.packFor(this, source, plan.titleId));
    } catch (ReflectiveOperationException | RuntimeException ignored) {
    }
    for (File pack : candidates) {
      if (null == pack) continue;
      try {
        // markStale answers true when it marked the pack; only then is it logged.
        if (PackNote.markStale(pack))
          log("import: the pack " + pack + " is of the old game file: its shaders are made again");
      } catch (IOException unwritten) {
        log("import: cannot mark " + pack + ": " + unwritten.getMessage());
      }
    }
  }

  /**
   * Runs Prepare on the imported game and returns the folder it built.
   */
  private File stepPrepare(BuildRequest plan, File dir) throws IOException {
    // The field lets a cancel reach this Prepare; Prepare reports through the shared percent
    // model.
    Prepare p = prepare = new Prepare(this).weigh(percent);
    try {
      // A pack folder is passed only with a build destination; otherwise Prepare gets null for it.
      File destination = plan.buildDestination == null ? null : destination(plan);
      File packDir = destination == null ? null : new File(destination, "pack");
      return p.run(dir, plan.titleId, packDir, buildAnyway,
          (pct, msg) -> progress("prepare", pct, msg));
    } finally {
      prepare = null;
    }
  }

  /**
   * Captures the shaders the pack misses from a run of the game, when the title compiles shaders
   * at run time, and runs Prepare again with them. Returns the pack folder to use.
   */
  private File stepRuntimeShaders(BuildRequest plan, File dir, File vd) throws IOException {
    File workFolder;
    File job;
    try {
      workFolder = Upstream.workOf(dir, plan.titleId);
      job = Upstream.jobFileOf(workFolder);
    } catch (ReflectiveOperationException noWorkFolder) {
      log("runtime shaders: " + noWorkFolder);
      return vd;
    }
    // Without a job file, or for a title that compiles no shaders at run time, the pack is kept as
    // Prepare made it; a title that cannot be checked gets no capture.
    int gaps = RuntimeShaders.missing(job);
    if (job.isFile()) {
      boolean compileAtRunTime = false;
      try {
        compileAtRunTime = RuntimeShaders.compilesAtRunTime(this, plan.titleId);
      } catch (IOException indeterminate) {
        log(
            "runtime shaders: cannot tell whether "
                + name
                + " compiles shaders at run time ("
                + indeterminate.getMessage()
                + "); no capture");
        return vd;
      }
      if (!compileAtRunTime) {
        log(
            "runtime shaders: "
                + gaps
                + " missing from the pack of "
                + name
                + ", but the title compiles none at run time: nothing to capture");
        return vd;
      }
      // The larger of the job's count and the pack's count is what the capture aims for; 0 means
      // nothing to capture.
      int beforeCapture =
          Math.max(gaps, RuntimeShaders.missingInPack(this, plan.titleId, vd));
      if (beforeCapture > 0) {
        log("runtime shaders: " + beforeCapture + " missing from the pack of " + name + ": capturing");
        int before = RuntimeShaders.captured(RuntimeShaders.captureDir(workFolder));
        // The capture reports progress in slot 6 and stops when cancelled turns true.
        boolean whole =
            new RuntimeShaders(this)
                .capture(
                    plan.titleId,
                    dir,
                    vd,
                    workFolder,
                    beforeCapture,
                    (pct, msg) -> progress("prepare", percent.at(6, pct / 100.0, SystemClock.elapsedRealtime()), msg),
                    () -> cancelled);
        if (cancelled) throw new IOException("Build cancelled.");
        // A capture cut short still re-runs the job with what it got, and fails only when it got
        // none.
        if (!whole) {
          // A capture cut short still re-runs the job with what it got, unless it got nothing.
          int got = RuntimeShaders.captured(RuntimeShaders.captureDir(workFolder));
          if (got == 0) {
            throw new IOException(
                String.format(
                        Locale.ROOT,
                        "Finishing graphics setup stopped before it got any of the %,d shaders it needs. ",
                        beforeCapture)
                    + "Tap Retry. If it stops again, share the build log with a bug report.");
          }
          log("runtime shaders: only " + got + " of " + beforeCapture + " captured; re-running the job with those");
        }
        // The job is re-run with the captured shaders and Prepare runs again; any shader still
        // missing from the pack fails the game.
        RuntimeShaders.rerun(workFolder, job);
        progress("prepare", percent.finish(6, SystemClock.elapsedRealtime()), "Finishing graphics setup");
        vd = stepPrepare(plan, dir);
        int still = RuntimeShaders.missing(job);
        int stillInPack = RuntimeShaders.missingInPack(this, plan.titleId, vd);
        if (stillInPack > 0) {
          throw new IOException(
              String.format(
                      Locale.ROOT,
                      "Finishing graphics setup stopped with %,d shaders still missing, so some text or graphics may not show. ",
                      stillInPack)
                  + "Tap Retry. If it stops again, share the build log with a bug report.");
        }
        // Shaders still missing from the job are accepted when the capture reduced them (40
        // before, 5 after), or when the capture folder already held as many as were missing; 40
        // still missing with none held before fails.
        if (still > 0 && (still < beforeCapture || before >= beforeCapture)) {
          log("runtime shaders: " + still + " of " + name + "'s shaders are still missing after the capture; they are not made at run time, the pack is kept");
          return vd;
        }
        if (still > 0) {
          throw new IOException(
              String.format(
                      Locale.ROOT,
                      "Finishing graphics setup stopped with %,d shaders still missing, so some text or graphics may not show. ",
                      still)
                  + "Tap Retry. If it stops again, share the build log with a bug report.");
        }
        return vd;
      }
    }
    return vd;
  }

  /** With remote kits, fetches the kits of the waiting games ahead of their builds. */
  private void prefetchKits(BuildQueue queue) {
    // A single waiting game is left to stepKit; the note shows ahead[1] − ahead[0] kits and
    // ahead[3] − ahead[2] bytes, and equal first two values mean nothing is to be fetched.
    if (!Kits.remote()) return;
    List<String> titles = new ArrayList<>();
    for (BuildQueue.Item item : queue.waiting()) titles.add(item.titleId());
    if (titles.size() < 2) return;
    long[] ahead = Kits.status(this, titles);
    if (ahead[0] == ahead[1]) return;
    if (null != worker && !timedOut)
      nm.notify(NOTE, note(0, "Getting " + (ahead[1] - ahead[0]) + " build kits, " + BuildLogBundle.size(ahead[3] - ahead[2])));
    Kits.ahead(this, titles, line -> Log.i(TAG, line));
  }

  /** Fetches this game's build kit when kits are remote. */
  private void stepKit(BuildRequest plan) throws IOException {
    if (!Kits.remote()) return;
    // Kit progress holds the percent where it is and only changes the message.
    progress("import", percent.hold(SystemClock.elapsedRealtime()), "Getting the build kit");
    Kits.fetch(
        this,
        plan.titleId,
        name,
        (done, total) ->
            progress(
                "import",
                percent.hold(SystemClock.elapsedRealtime()),
                "Getting the build kit, " + BuildLogBundle.size(done) + " of " + BuildLogBundle.size(total)),
        this::log);
  }

  /** Installs the chosen dual-screen companion, unless the one installed is as new. */
  private void stepCompanion(BuildRequest plan, File vd) throws IOException {
    // No companion skips slot 7, so the progress model does not wait for it.
    if (null == plan.companionPackage || plan.companionPackage.isEmpty()) {
      progress("companion", percent.skip(7, SystemClock.elapsedRealtime()), "No dual-screen companion chosen");
      return;
    }
    // The companion goes into a "peanuts" folder beside the built folder, or in the work folder
    // when vd is null.
    File workDir = companionRoot(vd, dumpWork(plan, vd));
    log("companion " + plan.companionPackage + " for " + plan.titleId + " into " + workDir);
    progress("companion", percent.at(7, 0.0, SystemClock.elapsedRealtime()), "Looking up the dual-screen companion");
    Companions.Item companion = Companions.find(Companions.fetch(), plan.titleId);
    if (null == companion) {
      throw new BuildListener.Failure(
          "No dual-screen companion is available for " + name + " now."
              + " The game is ready to play without one.",
          "other");
    }
    String onDisk =
        Companions.installedVersion(workDir, companion.packageName);
    // A version on disk equal to or newer than the catalogue's is kept and the install is skipped.
    if (null != onDisk
        && Companions.compareVersions(onDisk, companion.version)
            >= 0) {
      log("companion: " + Companions.label(companion.packageName, onDisk) + " installed already");
      progress("companion", percent.finish(7, SystemClock.elapsedRealtime()),
          name + "'s dual-screen companion is installed already, version " + onDisk);
      return;
    }
    Companions.install(
        companion,
        workDir,
        getCacheDir(),
        (step, done, total) ->
            progress(
                "companion",
                percent.at(
                    7,
                    BuildPercent.companionFraction(step, done, total),
                    SystemClock.elapsedRealtime()),
                companionStep(step)));
    log("companion: " + Companions.label(companion.packageName, companion.version) + " installed");
    progress("companion", percent.finish(7, SystemClock.elapsedRealtime()),
        name + "'s dual-screen companion is installed, version " + companion.version);
  }

  private static String companionStep(String step) {
    // String.valueOf turns a null step into "null", which falls to the default text.
    return switch (String.valueOf(step)) {
      case "download" -> "Downloading the dual-screen companion";
      case "verify" -> "Checking the dual-screen companion";
      default -> "Installing the dual-screen companion";
    };
  }

  /** The work folder the companion falls back to: the built folder's parent when it is a work
   *  folder, else a work folder beside the base file. */
  private static File dumpWork(BuildRequest plan, File vd) {
    File titlesDir = vd == null ? null : vd.getParentFile();
    // vd's parent is used when its name ends in "-work"; otherwise "<titleId>-work" beside the
    // base file, or in "." when the base has no parent.
    if (null != titlesDir && titlesDir.getName().endsWith("-work")) return titlesDir;
    java.io.File base = plan.base == null ? null : plan.base.getAbsoluteFile();
    java.io.File dir = base == null ? null : base.getParentFile();
    return new File(dir == null ? new File(".") : dir, plan.titleId + "-work");
  }

  /** The "peanuts" folder the companion is installed into, beside the built folder or in the
   *  work folder. */
  static File companionRoot(File vd, File workDir) {
    File dir = null == vd ? null : vd.getAbsoluteFile().getParentFile();
    return new File(null == dir ? workDir : dir, "peanuts");
  }

  private void progress(String step, int pct, String message) {
    // One log line per step change and per 5 %; numbers in the message do not count as a change.
    String key = step + "|" + (step.equals("import") ? "" : String.valueOf(message).replaceAll("[0-9][0-9.,]*", "#"));
    if (!key.equals(logKey) || pct / 5 != logBucket) {
      logKey = key;
      logBucket = pct / 5;
      BuildLogShare.line(this, logId, "progress " + step + " " + pct + " %: " + message
          + " (" + (System.currentTimeMillis() - runStart) / 1000 + " s)");
    }
    // After a failed Prepare the companion's progress is recorded under "prepare".
    if (afterFailedPrepare && "companion".equals(step)) step = "prepare";
    BuildPipeline.queue(this).step(id, step);
    lastPercent = pct;
    lastDetail = message;
    // Notes are only posted while a worker runs and the timeout has not removed the foreground
    // note.
    if (null != worker && !timedOut) {
      BuildQueue.Item item = BuildPipeline.queue(this).get(id);
      nm.notify(NOTE, item == null ? note(pct, message) : note(item, pct, message));
    }
    BuildPipeline.progress(id, step, pct, message);
  }

  /** What the note should show right now: the run when there is one, its wait while there is
   *  not. */
  private Notification current() {
    BuildQueue q = BuildPipeline.queue(this);
    BuildQueue.Item running = q.get(id);
    String held = waitReason;
    BuildQueue.Item next = q.next();
    // A wait note is shown only when no game is running, a wait is set and a game is next;
    // otherwise the last progress is shown.
    if (null == running && held != null && next != null) return waitNote(next, held);
    int pct = lastPercent;
    return null == running
        ? note(pct, lastDetail)
        : note(running, pct, lastDetail);
  }

  private Notification note(int pct, String message) {
    return builder("Building " + name, message, "")
        .setProgress(100, Math.max(0, Math.min(100, pct)), false)
        .addAction(action("Cancel", ACTION_CANCEL, 1))
        .build();
  }

  private Notification note(BuildQueue.Item item, int pct, String message) {
    BuildQueue q = BuildPipeline.queue(this);
    Notification.Builder b =
        builder("Building " + item.name(), message, q.placeText(item))
            .setProgress(100, Math.max(0, Math.min(100, pct)), false)
            .addAction(action("Cancel", ACTION_CANCEL, 1));
    // Cancel all is offered only when other games wait behind this one.
    if (!q.waiting().isEmpty()) b.addAction(action("Cancel all", ACTION_CANCEL_ALL, 2));
    return b.build();
  }

  /** The wait that holds this game, with Go on anyway for a heat wait the packer lets the player
   *  override, and Cancel all. */
  private Notification waitNote(BuildQueue.Item item, String reason) {
    BuildQueue q = BuildPipeline.queue(this);
    Notification.Builder b =
        builder("Waiting to build " + item.name(), BuildQueue.waitText(reason), q.placeText(item));
    // Go on anyway is added only for a heat wait the packer's rule lets the player override.
    if ("heat".equals(reason) && canGoOn()) {
      b.addAction(action("Go on anyway", ACTION_GO_ON, 3));
    }
    b.addAction(action("Cancel all", ACTION_CANCEL_ALL, 2));
    return b.build();
  }

  private Notification.Builder builder(String title, String message, String place) {
    // Ongoing and alert-once, so frequent progress updates replace the note without sounding
    // again.
    Notification.Builder b =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(message)
            .setOnlyAlertOnce(true)
            .setOngoing(true);
    if (!place.isEmpty()) b.setSubText(place);
    b.setContentIntent(openBuilds("now"));
    return b;
  }

  private Notification.Action action(String label, String act, int requestCode) {
    // Each action has its own request code (1, 2, 3), so FLAG_UPDATE_CURRENT cannot fold one
    // action's intent into another's.
    Intent a = new Intent(this, BuildService.class).setAction(act);
    PendingIntent pending =
        PendingIntent.getService(
            this, requestCode, a, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Action.Builder(null, label, pending).build();
  }

  private Notification pausedNote(BuildQueue q) {
    BuildQueue.Item next = q.next();
    // Three waiting gives "X and 2 more games wait.", two gives "X and 1 more game wait.", one
    // gives "X waits."
    int left = q.waiting().size();
    String upshot =
        (next == null
                ? ""
                : next.name()
                    + (left > 1
                        ? " and " + (left - 1) + " more " + (left == 2 ? "game wait." : "games wait.")
                        : " waits."))
            + " Open the app and tap Resume to go on.";
    Notification.Builder b =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("The build queue is paused")
            .setContentText(upshot)
            .setStyle(new Notification.BigTextStyle().bigText(upshot))
            .setAutoCancel(true)
            .setContentIntent(openBuilds("now"));
    return b.build();
  }

  private Notification done(boolean ok, String message, boolean cancelled) {
    Notification.Builder b =
        new Notification.Builder(this, BuildPipeline.endChannel(nm, CHANNEL, cancelled))
            .setSmallIcon(
                ok ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
            .setContentTitle(ok ? name + " is ready to play" : "Building " + name + " stopped")
            .setContentText(firstLine(message))
            .setStyle(new Notification.BigTextStyle().bigText(firstLine(message)))
            .setAutoCancel(true);
    b.setContentIntent(openBuilds("history"));
    return b.build();
  }

  /** Opens the app at its builds, "now" or "history". */
  private PendingIntent openBuilds(String kind) {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (null == launch) return null;
    launch.putExtra("dev.peanuts.builds", kind);
    return PendingIntent.getActivity(
        this,
        kind.equals("history") ? OPEN_HISTORY : OPEN_NOW,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static String firstLine(String text) {
    if (null == text) return "";
    // The -1 limit keeps empty pieces, and only the first line is used, so a path after "\n" stays
    // out of the note.
    return text.split("\n", -1)[0].trim();
  }

  private Notification queueDone(boolean readyAll, String summary, boolean cancelled) {
    Notification.Builder b =
        new Notification.Builder(this, BuildPipeline.endChannel(nm, CHANNEL, cancelled))
            .setSmallIcon(
                readyAll
                    ? android.R.drawable.stat_sys_download_done
                    : android.R.drawable.stat_notify_error)
            .setContentTitle(
                readyAll
                    ? "Your games are ready to play"
                    : cancelled ? "The build queue was stopped" : "The build queue has finished")
            .setContentText(summary)
            .setStyle(new Notification.BigTextStyle().bigText(summary))
            .setAutoCancel(true)
            .setContentIntent(openBuilds("history"));
    return b.build();
  }

  private static final String TAG = "peanuts.build";
}
