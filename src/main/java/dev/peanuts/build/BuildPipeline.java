/*
 * Keeps the process-wide build state in static fields: a lazily loaded queue and history, the id
 * shown as running, its step, percent and detail, how the last build ended, and a stage clock
 * guarded by CLOCK. startAll checks each request, adds accepted ones to the queue, registers their
 * listeners by item id and starts the build service in the foreground. The package-private
 * started, progress, prepareStage, waiting and finish calls then update that state. finish writes
 * a history record with stage times before it clears the running id and posts the result to the
 * listener. Each change goes through changed(), which merges watcher posts and throttles
 * observers.
 */
package dev.peanuts.build;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import dev.peanuts.GameReturn;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ctl.Ctl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The build queue and the build running right now: its step, percent and stage clock,
 * how the last one ended, and the listeners, watchers and observers told about it.
 */
public final class BuildPipeline {

    public static final String OPEN_BUILDS = "dev.peanuts.builds";

    private static final String TAG = "peanuts.build";
    /**
     * Every listener, watcher and observer callback is posted here, so it runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static final String CHANNEL_DONE = "peanuts_build_done";

    /**
     * Lock for clockId, stage, lastStage, stageAt, stageMs, stageDone, stageTotal and shaders.
     * Readers take it too, so they never see a half-moved clock.
     */
    private static final Object CLOCK = new Object();
    /**
     * Queue id the stage clock belongs to. The stage readers return -1 unless it equals running,
     * and record sets it back to 0.
     */
    private static int clockId;
    private static int stage = -1;
    /**
     * Equal to stage after each clockStage call. record clears stage but leaves this, and reads it
     * as the stage a stopped build ended in.
     */
    private static int lastStage = -1;
    private static long stageAt;        // elapsed realtime when {@code stage} began

    /**
     * Indexed by clock stage 0 to 5. Math.max(0, ...) turns a -1 into 0 before time is added.
     */
    private static final long[] stageMs = new long[6];   // -1 for a stage that never ran
    /**
     * Done and total counts of the current stage, which stageFraction uses when there is no
     * sampler.
     */
    private static long stageDone;
    private static long stageTotal;
    /**
     * Largest total reported while in stage 3.
     */
    private static int shaders;


    /**
     * Queue id shown as running. 0 means none. It is written outside CLOCK.
     */
    private static volatile int running;

    /**
     * Null when nothing waits. It is set only through waiting().
     */
    private static volatile String waitReason;

    private static volatile String heatPaused;

    /**
     * startedAt stays 0 until the first build is shown, so snapshot returns null until then.
     */
    private static volatile long startedAt, endedAt;

    private static final List<Runnable> OBSERVERS = new CopyOnWriteArrayList<>();
    /**
     * True while an observer post is pending.
     */
    private static final AtomicBoolean SEEN = new AtomicBoolean();

    /**
     * Keyed by queue item id. finish removes the entry, so done reaches each listener once.
     */
    private static final Map<Integer, BuildListener> LISTENERS =
            new ConcurrentHashMap<>();

    private static final List<Runnable> WATCHERS = new CopyOnWriteArrayList<>();

    /**
     * True while a watcher post is pending.
     */
    private static final AtomicBoolean TELL = new AtomicBoolean();

    private static volatile BuildQueue queue;
    private static volatile BuildHistory history;
    private static volatile boolean front;
    private static volatile BuildPercent runPercent;

    private static volatile String title = "", name = "", lastStep = "", lastDetail = "";
    private static volatile int lastPercent;

    /** How the last run ended, or null while one runs. */
    private static volatile Boolean endOk;
    private static volatile String endMessage = "", endCode = "";
    /**
     * The id that waitReason applies to, or 0 when waitReason is null.
     */
    private static volatile int waitingFor;

    private BuildPipeline() {}

    /** The running or last build, or null if none was started. */
    public static Map<String, Object> snapshot() {
        if (startedAt == 0L) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        boolean busy = running != 0;
        map.put("running", busy);
        map.put("title_id", title);
        map.put("name", name);
        map.put("step", lastStep);
        map.put("percent", lastPercent);
        map.put("detail", lastDetail);
        map.put("started", startedAt);
        // The end keys appear only when idle and a result exists. endOk is null while a build
        // runs, and also after notStarted with no end recorded.
        if (!busy && endOk != null) {
            map.put("ended", endedAt);
            map.put("failed", !endOk);
            if (!endOk) {
                map.put("error", endMessage);
                map.put("code", endCode);
            }
        }
        return map;
    }

    /** The queue's items, or null if the queue was not loaded yet. */
    public static Map<String, Object> queueSnapshot() {
        BuildQueue q = queue;
        if (q == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> entries = new ArrayList<>();
        for (BuildQueue.Item item : q.items()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", item.id);
            entry.put("title_id", item.titleId());
            entry.put("name", item.name());
            entry.put("state", item.state);
            entry.put("place", q.place(item));
            entry.put("tries", item.tries);
            // Error details are added only for stopped items.
            if (item.stopped()) {
                entry.put("code", item.code);
                entry.put("error", item.message);
                entry.put("step", item.step);
            }
            entries.add(entry);
        }
        map.put("items", entries);
        map.put("total", q.total());
        map.put("waiting_for", waitReason);
        return map;
    }

    /** The queue, loaded with the history from the app's files on first use. */
    public static BuildQueue queue(Context context) {
        BuildQueue q = queue;
        // Fast path on the volatile field. The lock below creates each file-backed object at most
        // once.
        if (q != null) {
            return q;
        }
        synchronized (BuildPipeline.class) {
            // History is created in the same block as the queue, so history(context) can rely on
            // calling queue(context).
            if (history == null) {
                history = new BuildHistory(new File(context.getApplicationContext().getFilesDir(),
                        "build-history.tsv"));
            }
            if (queue == null) {
                queue = new BuildQueue(new File(context.getApplicationContext().getFilesDir(),
                        "build-queue.tsv"));
            }
            return queue;
        }
    }

    public static BuildHistory history(Context context) {
        BuildHistory h = history;
        if (h != null) {
            return h;
        }
        // Loading the queue sets history as a side effect, so this returns non-null.
        queue(context);
        return history;
    }

    public static BuildQueue queueNow() {
        // May be null if nothing has loaded the queue yet.
        return queue;
    }

    public static void watch(Runnable watcher) {
        if (watcher != null && !WATCHERS.contains(watcher)) {
            WATCHERS.add(watcher);
        }
    }

    /** Tells the watchers once on the main thread, however often it is called before that. */
    static void changed() {
        // Only the first call sets the flag and posts, so any number of calls before the post runs
        // gives one watcher pass.
        if (TELL.compareAndSet(false, true)) {
            MAIN.post(() -> {
                // Cleared before the loop, so a change made by a watcher schedules another pass.
                TELL.set(false);
                for (Runnable watcher : WATCHERS) {
                    watcher.run();
                }
            });
        }
        // Unlike the watchers, these run on every call.
        Ctl.progress();
        told();
    }

    public static void observe(Runnable observer) {
        if (observer != null && !OBSERVERS.contains(observer)) {
            OBSERVERS.add(observer);
        }
    }

    public static void unobserve(Runnable observer) {
        OBSERVERS.remove(observer);
    }

    /** Tells the observers at most once every 250 ms. */
    static void told() {
        // Nothing is scheduled without observers. Calls at 0, 100 and 200 ms give one observer
        // pass at about 250 ms.
        if (!OBSERVERS.isEmpty() && SEEN.compareAndSet(false, true)) {
            MAIN.postDelayed(() -> {
                SEEN.set(false);
                for (Runnable observer : OBSERVERS) {
                    observer.run();
                }
            }, 250L);
        }
    }

    public static boolean move(Context context, int id, int to) {
        boolean moved = queue(context).move(id, to);
        // Watchers are told only when the queue reports a move.
        if (moved) {
            changed();
        }
        return moved;
    }

    public static boolean first(Context context, int id) {
        boolean moved = queue(context).first(id);
        if (moved) {
            changed();
        }
        return moved;
    }

    /** Drops a history record, and its stopped queue item too. */
    public static void dismiss(Context context, BuildHistory.Record record) {
        if (record == null) {
            return;
        }
        history(context).remove(record.id, record.ended);
        BuildQueue.Item item = queue(context).get(record.id);
        // The queue item goes only if it is stopped and its title matches case-insensitively. Any
        // other item with that id stays.
        if (item != null && item.stopped() && item.titleId().equalsIgnoreCase(record.titleId)) {
            queue(context).remove(record.id);
        }
        changed();
    }

    /** Busy: the queue has something to do: the running item, else the next one. */
    public static boolean busy() {
        BuildQueue q = queue;
        // && binds before ||. The result is true if an id is shown running, or the queue has a
        // running item, or it has a next item and is not held. For example, a held queue with
        // waiting games and nothing running gives false.
        return running != 0
                || q != null && (q.running() != null
                        || q.next() != null && !q.held());
    }

    public static boolean queueing() {
        BuildQueue q = queue;
        return running != 0 || q != null && q.active();
    }

    public static String waitReason() {
        return waitReason;
    }

    static void heatPaused(String reading) {
        String was = heatPaused;
        heatPaused = reading;
        // Null-safe, case-sensitive compare. Repeating the same reading does not notify.
        if (reading == null ? was != null : !reading.equals(was)) {
            changed();
        }
    }

    public static boolean goOnOffered(String pause) {
        String paused = heatPaused;
        // Case-insensitive, and false when no pause is recorded.
        return paused != null && paused.equalsIgnoreCase(pause);
    }

    public static void goOnAnyway(Context context) {
        try {
            // A ClassNotFoundException or runtime failure while building or sending the intent is
            // only logged.
            context.startService(Upstream.packGoOn(context));
        } catch (ClassNotFoundException | RuntimeException e) {
            Log.w(TAG, "go on anyway: " + e);
        }
    }

    public static void lookAgain(Context context) {
        // With no live service, resume decides whether a foreground start is due. Otherwise a
        // plain start pokes the live service.
        if (!BuildService.alive) {
            resume(context);
            return;
        }
        try {
            context.startService(BuildService.run(context));
        } catch (RuntimeException e) {
            Log.w(TAG, "queue: look again: " + e);
        }
    }

    public static boolean exactAlarms(Context context) {
        AlarmManager m = context.getSystemService(AlarmManager.class);
        // False when the system gives no AlarmManager.
        return m != null && m.canScheduleExactAlarms();
    }

    public static int waitingFor() {
        return waitingFor;
    }

    static void waiting(String reason, int id) {
        String was = waitReason;
        waitReason = reason;
        // A cleared reason resets waitingFor to 0.
        waitingFor = reason == null ? 0 : id;
        // A reason for the shown item clears running, so snapshot and busy stop treating it as
        // running.
        if (reason != null && running == id) {
            running = 0;
        }
        if (reason == null ? was != null : !reason.equals(was)) {
            changed();
        }
    }

    static void started(int id, String titleId, String label) {
        synchronized (CLOCK) {
            // The clock restarts only for a new id. Times begun by startAll for the same id are
            // kept.
            if (clockId != id) {
                clockStart(id);
            }
        }
        running = id;
        lastStep = "import";
        lastPercent = 0;
        lastDetail = "Starting";
        title = titleId == null ? "" : titleId;
        name = label == null ? "" : label;
        startedAt = System.currentTimeMillis();
        // Null hides the previous ending in snapshot until finish runs.
        endOk = null;
        changed();
    }

    static void notStarted() {
        running = 0;
        changed();
    }

    /** Starts the build service if games wait and the queue is not held. */
    public static void resume(Context context) {
        BuildQueue q = queue(context);
        // The service is started only when it is not alive, a game is next and the queue is not
        // held.
        if (!BuildService.alive && q.next() != null && !q.held()) {
            Log.i(TAG, "queue: going on with " + q.waiting().size() + " waiting game(s)");
            try {
                context.getApplicationContext().startForegroundService(BuildService.run(context));
            } catch (RuntimeException e) {
                Log.w(TAG, "queue: the build service did not start: " + e);
            }
        }
    }

    public static boolean remove(Context context, int id) {
        boolean removed = queue(context).remove(id);
        if (removed) {
            changed();
        }
        // Watchers are told before unpark runs.
        if (removed && !BuildService.alive) {
            BuildService.unpark(context);
        }
        return removed;
    }

    public static void pause(Context context) {
        try {
            context.startService(new Intent(context, BuildService.class)
                    .setAction("dev.peanuts.build.PAUSE"));
        } catch (RuntimeException e) {
            Log.w(TAG, "pause: " + e);
        }
    }

    public static void release(Context context) {
        BuildQueue q = queue(context);
        // Watchers are told even when nothing waits. The service starts only if there is a next
        // item.
        q.release();
        changed();
        if (q.next() == null) {
            return;
        }
        try {
            context.getApplicationContext().startForegroundService(BuildService.run(context));
        } catch (RuntimeException e) {
            Log.w(TAG, "queue: the build service did not start: " + e);
        }
    }

    /**
     * Releases a held queue once the packer's remembered job for the held game runs again,
     * or is done after the hold began.
     */
    public static void followPacker(Context context) {
        BuildQueue q = queue;
        // Acts only on a loaded, held queue that has a next item.
        BuildQueue.Item next = q == null || !q.held() ? null : q.next();
        if (next == null) {
            return;
        }
        try {
            File file = Upstream.jobRemembered(context);
            if (file == null || !file.isFile()) {
                return;
            }
            Object read = Upstream.jobRead(file);
            // The remembered job must be for the same title as the next item, compared
            // case-insensitively.
            if (!next.titleId().equalsIgnoreCase(Upstream.jobTitle(read))) {
                return;
            }
            String state = Upstream.jobState(read);
            // A running job counts only while the ":pack" process lives. Otherwise the job must be
            // done after the hold began. For example, with heldAt 4000, an update at 5000 releases
            // the queue but one at 3000 keeps it held.
            if (!"running".equals(state)
                    || !GameReturn.processAlive(context, ":pack", -1)) {
                if (!"done".equals(state) || Upstream.jobUpdated(read) <= q.heldAt()) {
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Reflection or runtime failures leave the queue held, with nothing logged.
            return;
        }
        Log.i(TAG, "queue: " + next.name() + "'s job runs again in the packer: the paused queue goes on");
        release(context);
    }

    public static boolean upToDate(Context context, File base, String titleId, File sdmc) {
        // Prepare takes the sdmc folder first, then base and titleId.
        return new Prepare(context).upToDate(sdmc, base, titleId);
    }

    public static boolean held() {
        BuildQueue q = queue;
        return q != null && q.held();
    }

    /** Asks the service to cancel everything; if it cannot be reached, drops the waiting games here. */
    public static void cancelAll(Context context) {
        try {
            context.startService(new Intent(context, BuildService.class)
                    .setAction("dev.peanuts.build.CANCEL_ALL"));
        } catch (RuntimeException e) {
            Log.w(TAG, "cancel all: " + e);
            // Fallback when the service cannot be reached: only waiting games are dropped here,
            // and watchers are told only if at least one went.
            if (queue(context).removeWaiting() > 0) {
                changed();
            }
        }
    }

    public static void front(boolean visible) {
        front = visible;
    }

    /** The channel for the end notification: its own one when the app is not in front. */
    static String endChannel(NotificationManager m, String channel, boolean phone) {
        // In front, or with the phone flag, the caller's channel is used as it is.
        if (front || phone) {
            return channel;
        }
        // Otherwise the done channel is created on each call, with default importance, vibration
        // and no sound.
        NotificationChannel done =
                new NotificationChannel(CHANNEL_DONE, "Build finished",
                        NotificationManager.IMPORTANCE_DEFAULT);
        done.enableVibration(true);
        done.setSound(null, null);
        m.createNotificationChannel(done);
        return CHANNEL_DONE;
    }

    /** Returns 0 if the build will not run. */
    public static int start(Context context, BuildRequest request, BuildListener listener) {
        return start(context, request, false, listener);
    }

    public static int start(Context context, BuildRequest request, boolean phone, BuildListener listener) {
        // Wraps the request into one-element lists and returns the single id.
        return startAll(context, Collections.singletonList(request), Collections.singletonList(phone),
                Collections.singletonList(listener))[0];
    }

    /**
     * Queues the games and starts the build service. Returns each request's queue id,
     * or 0 where it was refused.
     */
    public static int[] startAll(Context context, List<BuildRequest> requests,
            List<Boolean> highFlags, List<BuildListener> listeners) {
        // ids starts as all zeros, so any refused position stays 0. The three lists are read in
        // parallel by index, so listeners needs an entry for every request.
        int n = requests.size();
        int[] ids = new int[n];
        BuildQueue q = queue(context);
        List<BuildRequest> valid = new ArrayList<>();
        List<Boolean> validFlags = new ArrayList<>();
        List<Integer> origIdx = new ArrayList<>();
        // Titles that were already waiting; keys are upper-case.
        Set<String> queueing = new HashSet<>();
        for (int i = 0; i < n; i++) {
            final BuildRequest request = requests.get(i);
            final BuildListener listener = listeners.get(i);
            // A refusal goes to the listener on the main thread with code "other", and the request
            // is not queued.
            final String refusal = check(context, request);
            if (refusal != null) {
                if (listener != null) {
                    MAIN.post(() -> listener.done(false, refusal, "other"));
                }
                continue;
            }
            // Titles already waiting before this call are not put in the unpark list. A failed
            // service start then leaves those queue items alone.
            BuildQueue.Item already = q.of(request.titleId);
            if (already != null && already.waiting()) {
                queueing.add(request.titleId.toUpperCase(Locale.ROOT));
            }
            valid.add(request);
            validFlags.add(highFlags.get(i));
            origIdx.add(i);
        }
        if (valid.isEmpty()) {
            return ids;
        }
        // Items come back in the same order as valid. A null entry means the title was not queued.
        List<BuildQueue.Item> items = q.addAll(valid, validFlags, System.currentTimeMillis());
        List<Integer> unpark = new ArrayList<>();
        for (int i = 0; i < valid.size(); i++) {
            final BuildRequest request = valid.get(i);
            final BuildListener listener = listeners.get(origIdx.get(i));
            BuildQueue.Item item = items.get(i);
            if (item == null) {
                final String name = request.name != null && !request.name.isEmpty()
                        ? request.name : request.titleId;
                if (listener != null) {
                    MAIN.post(() -> listener.done(false,
                            name + " is being built now. Wait for it to finish.",
                            "other"));
                }
                continue;
            }
            // origIdx maps each accepted item back to the caller's position.
            ids[origIdx.get(i)] = item.id;
            if (listener != null) {
                LISTENERS.put(item.id, listener);
            }
            if (!queueing.contains(request.titleId.toUpperCase(Locale.ROOT))) {
                unpark.add(item.id);
            }
            // The first game in an idle queue shows as running at once.
            BuildQueue.Item front = q.next();
            // Only the first item that meets these conditions is shown as running, because running
            // is non-zero after that. Its fields are set here without calling changed; the single
            // changed comes at the end.
            if (q.running() == null && running == 0 && waitReason == null
                    && front != null && front.id == item.id) {
                running = item.id;
                // Starting the clock for this id lets a later started(id) keep it.
                clockStart(item.id);
                lastStep = "import";
                lastPercent = 0;
                lastDetail = "Starting";
                title = request.titleId;
                name = request.name == null ? "" : request.name;
                startedAt = System.currentTimeMillis();
                endOk = null;
            }
        }
        boolean anyAccepted = false;
        for (int id : ids) {
            anyAccepted = anyAccepted || id != 0;
        }
        // If nothing was accepted, the service is not started and watchers are not told.
        if (!anyAccepted) {
            return ids;
        }
        try {
            context.getApplicationContext().startForegroundService(BuildService.run(context));
        } catch (RuntimeException e) {
            Log.w(TAG, "BuildService start: " + e);
            // The service did not start: take the new games back out and fail each one.
            q.removeAll(unpark);
            // Each accepted id records a failed end and clears running if it was shown. It is then
            // reset to 0, so the caller sees a refusal.
            for (int i = 0; i < n; i++) {
                if (ids[i] == 0) {
                    continue;
                }
                final BuildListener listener = listeners.get(i);
                final String failed = "Android did not let the build start. Tap Build again.";
                LISTENERS.remove(ids[i]);
                if (running == ids[i]) {
                    running = 0;
                }
                ended(false, failed, "other");
                if (listener != null) {
                    MAIN.post(() -> listener.done(false, failed, "other"));
                }
                ids[i] = 0;
            }
            changed();
            return ids;
        }
        changed();
        return ids;
    }

    /** The waiting queue item of a title, or null. */
    public static BuildQueue.Item queued(String titleId) {
        BuildQueue q = queue;
        // A null title or an unloaded queue gives null, and so does an item that is not waiting.
        BuildQueue.Item item = q == null || titleId == null ? null : q.of(titleId);
        return item != null && item.waiting() ? item : null;
    }

    public static int running() {
        return running;
    }

    public static void attach(int id, BuildListener listener) {
        if (listener == null) {
            return;
        }
        // Replaces any listener already stored for this id.
        LISTENERS.put(id, listener);
        // A listener attached to the running build gets the last progress at once, not only the
        // next update.
        if (running == id) {
            final String step = lastStep, detail = lastDetail;
            final int percent = lastPercent;
            MAIN.post(() -> listener.progress(step, percent, detail));
        }
    }

    public static void detach(int id) {
        LISTENERS.remove(id);
    }

    public static void cancel(Context context) {
        try {
            context.startService(new Intent(context, BuildService.class)
                    .setAction("dev.peanuts.build.CANCEL"));
        } catch (RuntimeException e) {
            Log.w(TAG, "cancel: " + e);
        }
    }

    /** Why the request cannot be built, or null if it can. */
    private static String check(Context context, BuildRequest request) {
        if (request == null) {
            return "Nothing to build.";
        }
        // The title id must be exactly 16 hex digits, in either case.
        if (request.titleId == null || !request.titleId.matches("[0-9A-Fa-f]{16}")) {
            return "The app cannot tell which game this is. Rescan your games, then build again.";
        }
        if (request.base == null) {
            return "Pick the game's base file first.";
        }
        // The base must still exist on disk, not just be set.
        if (!request.base.exists()) {
            Log.w(TAG, "check: the base file is missing: " + request.base);
            return "The game's base file is missing. Open the game page to pick it again.";
        }
        // An import needs somewhere to write: the game folder, a build destination or the build
        // folder from settings.
        if (request.needsImport() && request.gameDir == null && request.buildDestination == null
                && PeanutsPrefs.buildDir(context) == null) {
            return "Add a game folder in Settings › Library, or pick a Build destination, then build.";
        }
        return null;
    }

    private static void ended(boolean ok, String message, String code) {
        endOk = ok;
        // Null message and code are stored as empty strings.
        endMessage = message == null ? "" : message;
        endCode = code == null ? "" : code;
        endedAt = System.currentTimeMillis();
        Ctl.libraryChanged();
    }

    static void progress(int id, String step, int percent, String detail) {
        // Only the shown build updates the shared fields and the clock. Listeners for any id still
        // get progress.
        if (id == running) {
            lastStep = step;
            lastPercent = percent;
            lastDetail = detail;
            Ctl.progress();
            // "import" starts clock stage 0. "prepare" moves to stage 1 only from an earlier
            // stage, so counts set by prepareStage are not zeroed. "companion" moves to stage 5.
            // Other steps leave the clock as it is.
            if ("import".equals(step)) {
                clockStage(0, 0, 0);
            } else if ("prepare".equals(step)) {
                synchronized (CLOCK) {
                    if (stage < 1) {
                        clockStage(1, 0, 0);
                    }
                }
            } else if ("companion".equals(step)) {
                clockStage(5, 0, 0);
            }
            told();
        }
        final BuildListener listener = LISTENERS.get(id);
        if (listener != null) {
            MAIN.post(() -> listener.progress(step, percent, detail));
        }
    }

    static void finish(int id, boolean ok, String message, String code) {
        // Records first, while running and the clock still belong to this id, because record reads
        // lastPercent and the clock.
        record(id);
        if (id == running) {
            running = 0;
            ended(ok, message, code);
        }
        // Removing the listener means a later finish for the same id does not call it again.
        final BuildListener listener = LISTENERS.remove(id);
        if (listener != null) {
            MAIN.post(() -> listener.done(ok, message, code));
        }
        changed();
    }

    private static void clockStart(int id) {
        synchronized (CLOCK) {
            clockId = id;
            stage = -1;
            lastStage = -1;
            shaders = 0;
            stageAt = 0;
            stageDone = 0;
            stageTotal = 0;
            // -1 marks stages that have not run.
            Arrays.fill(stageMs, -1L);
        }
    }

    /** Maps a prepare sub-stage onto clock stages 1 to 4. */
    static void prepareStage(int sub, long done, long total) {
        if (running == 0) {
            return;
        }
        // Sub 0 and 1, and negatives, map to stage 1; 2 to 2; 3 to 3; anything from 4 up to 4. For
        // example, prepareStage(3, 120, 400) gives stage 3 with counts 120 of 400, and shaders
        // becomes at least 400.
        int phase = sub <= 1 ? 1 : sub == 2 ? 2 : sub == 3 ? 3 : 4;
        // Sub 0 zeroes the counts.
        clockStage(phase, sub == 0 ? 0 : done, sub == 0 ? 0 : total);
        told();
    }

    /** Moves the clock to a stage, never back; the time of the stage left is added to it. */
    private static void clockStage(int nextStage, long done, long total) {
        synchronized (CLOCK) {
            // A stage number lower than the current one is ignored. The same stage only updates
            // the counts.
            if (nextStage < stage) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (nextStage != stage) {
                // stageAt 0 means the clock has not run. For example, stage 1 begun at 10000 ms
                // and left at 13500 ms, with stageMs[1] at -1, gives stageMs[1] = 3500.
                if (stage >= 0 && stageAt > 0) {
                    stageMs[stage] = Math.max(0, stageMs[stage]) + (now - stageAt);
                }
                stage = nextStage;
                stageAt = now;
            }
            stageDone = done;
            stageTotal = total;
            lastStage = nextStage;
            // Keep the largest shader count seen.
            if (nextStage == 3 && total > shaders) {
                // Shader totals count only in stage 3 and are capped at the int range.
                shaders = (int) Math.min(Integer.MAX_VALUE, total);
            }
        }
    }

    public static int stage() {
        synchronized (CLOCK) {
            // -1 when nothing runs or the clock belongs to another id.
            return running != 0 && clockId == running ? stage : -1;
        }
    }

    static void percent(BuildPercent sampler) {
        runPercent = sampler;
    }

    /** How far the current stage is, 0 to 1, or -1 if unknown. */
    public static double stageFraction() {
        BuildPercent sampler = runPercent;
        int currentStage;
        synchronized (CLOCK) {
            if (running == 0 || clockId != running) {
                return -1;
            }
            currentStage = stage;
            if (sampler == null || currentStage < 0) {
                // Without a sampler, counts 120 of 400 give 0.3. The result is capped at 1, and
                // with no total it is -1.
                return stageTotal > 0 ? Math.min(1.0, (double) stageDone / stageTotal) : -1;
            }
        }
        // The sampler is read outside the lock with the mapped part. For example, a step percent
        // of 45 gives 0.45, and a negative one gives -1.
        int stepPercent = sampler.stepPercent(part(currentStage));
        return stepPercent < 0 ? -1 : stepPercent / 100.0;
    }

    /** The estimated time left of the running build in ms, or -1. */
    public static long leftMs() {
        BuildPercent sampler = runPercent;
        synchronized (CLOCK) {
            if (sampler == null || running == 0 || clockId != running) {
                return -1;
            }
        }
        double seconds = sampler.secondsLeft();
        // Zero, negative, NaN or infinite estimates give -1. For example, 12.3456 s gives 12346
        // ms.
        return seconds > 0 && !Double.isInfinite(seconds) ? Math.round(seconds * 1000) : -1;
    }

    /** Per-stage wall times so far, the current stage included. */
    public static long[] stageTimes() {
        synchronized (CLOCK) {
            // A clone, so callers cannot change the clock. The time of the running stage is added
            // to the copy only, without moving stageAt.
            long[] times = stageMs.clone();
            if (running != 0 && clockId == running && stage >= 0 && stageAt > 0) {
                times[stage] = Math.max(0, times[stage]) + (SystemClock.elapsedRealtime() - stageAt);
            }
            return times;
        }
    }

    static void recordMods(int id, String titleId, String name, long startedMs,
            boolean ready, String message, String code) {
        BuildHistory h = history;
        // Skipped until the history is loaded, or when there is no title.
        if (h == null || titleId == null || titleId.isEmpty()) {
            return;
        }
        BuildHistory.Record record = new BuildHistory.Record();
        record.id = id;
        record.titleId = titleId;
        record.name = name == null ? "" : name;
        record.result = ready ? "ready" : "stopped";
        // A stopped run with no code gets "other". A ready run gets an empty code.
        record.code = ready ? "" : code == null ? "other" : code;
        record.message = message == null ? "" : message;
        record.mods = true;
        record.started = startedMs;
        record.ended = System.currentTimeMillis();
        h.add(record);
        changed();
    }

    /** Writes a finished or stopped queue item, with its stage times, to the history. */
    private static void record(int id) {
        BuildHistory h = history;
        BuildQueue q = queue;
        BuildQueue.Item item = q == null ? null : q.get(id);
        // Only ready or stopped items are written.
        if (h == null || item == null || !item.ready() && !item.stopped()) {
            return;
        }
        BuildHistory.Record record = new BuildHistory.Record();
        record.id = item.id;
        record.batch = item.batch;
        record.titleId = item.titleId();
        record.name = item.name();
        record.result = item.ready() ? "ready" : "stopped";
        record.code = item.code;
        record.message = item.message;
        record.started = item.started;
        // With no end time on the item, the current time is used.
        record.ended = item.ended > 0 ? item.ended : System.currentTimeMillis();
        record.percent = item.ready() ? 100 : lastPercent;
        if (item.request.needsImport()) {
            record.importBytes = importBytes(item.request);
        }
        BuildPercent sampler = runPercent;
        synchronized (CLOCK) {
            // Stage data is written only when the clock belongs to this item.
            if (clockId == id) {
                int died = lastStage;
                if (stage >= 0 && stageAt > 0) {
                    // Closes the current stage so its time counts.
                    stageMs[stage] = Math.max(0, stageMs[stage]) + (SystemClock.elapsedRealtime() - stageAt);
                }
                System.arraycopy(stageMs, 0, record.ms, 0, 6);
                if (sampler != null) {
                    // When a sampler exists, its times replace all six clock times.
                    ran(record, sampler);
                }
                if (!item.ready() && died >= 0) {
                    // The stage a stopped build ended in has no full time.
                    record.ms[died] = -1;
                }
                record.stage = item.ready() ? -1 : died;
                record.shaders = shaders;
                // Clearing the clock makes the stage readers return -1, and stops a second record
                // for this id from adding the time again.
                clockId = 0;
                stage = -1;
                stageAt = 0;
            }
        }
        h.add(record);
        if (h.saveFailed != null) {
            Log.w(TAG, "history: its file could not be written (" + h.saveFailed + ")");
        }
    }

    public static long importBytes(BuildRequest request) {
        long total = 0;
        for (File input : request.inputs()) {
            // Sums the lengths of the request's inputs. File.length gives 0 for a missing file.
            total += input.length();
        }
        return total;
    }

    /** Takes the stage times from the sampler's parts; clock stage 1 is parts 1 and 2 together. */
    private static void ran(BuildHistory.Record record, BuildPercent sampler) {
        for (int i = 0; i < 6; i++) {
            double seconds;
            if (i == 1) {
                // Clock stage 1 covers sampler parts 1 and 2, so both are added.
                seconds = sampler.seconds(1)
                        + sampler.seconds(2);
            } else {
                seconds = sampler.seconds(part(i));
            }
            // Non-positive seconds are stored as -1. For example, 2.5 s is stored as 2500 ms.
            record.ms[i] = seconds > 0 ? Math.round(seconds * 1000) : -1;
        }
        // With no import time, the import size is dropped too.
        if (record.ms[0] < 0) {
            record.importBytes = 0;
        }
    }

    /** The sampler's part for a clock stage. */
    static int part(int stage) {
        // Clock stages 0 to 4 map to sampler parts 0, 2, 3, 4 and 5. Stage 5 and any other value
        // map to part 7.
        switch (stage) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            default:
                return 7;
        }
    }

}
