package dev.peanuts.build;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The public face of a build with mods: starts it in {@link ModBuildService}, keeps the running
 *  build's state, and passes its progress and end to the listener. */
public final class ModBuildPipeline {

    private static final String TAG = "peanuts.build";

    /** The next build's id. */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /** Listeners by build id, told on the main thread. */
    private static final Map<Integer, BuildListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each field is written on its own, so a reader on another thread may see values from two
     * different updates.
     */
    private static volatile int running, percent;
    private static volatile String title = "", name = "", detail = "";
    private static volatile long startedAt;

    private ModBuildPipeline() {}

    /** Starts a build and returns its id, or 0 when it was refused or could not start; the
     *  listener is then told why. */
    public static int start(Context app, ModBuildRequest request, BuildListener listener) {
        String refusal = check(request);
        if (refusal != null) {
            // Delivered through a post, so the caller is never called back before its call returns.
            if (listener != null) MAIN.post(() -> listener.done(false, refusal, "other"));
            return 0;
        }
        // A second build is refused here, so the running one keeps its id and its progress.
        if (running != 0) {
            String busy = name + " is being built with mods now. Wait for it to finish.";
            if (listener != null) MAIN.post(() -> listener.done(false, busy, "other"));
            return 0;
        }

        // Ids start at 1, so 0 can mean that no build is running.
        int id = NEXT.getAndIncrement();
        if (listener != null) LISTENERS.put(id, listener);

        // The state is set before the service starts.
        running = id;
        title = request.titleId == null ? "" : request.titleId;
        name = request.name == null ? "" : request.name;
        detail = "Starting";
        percent = 0;
        startedAt = System.currentTimeMillis();
        BuildPipeline.told();

        try {
            app.getApplicationContext().startForegroundService(ModBuildService.intent(app, id, request));
        } catch (RuntimeException e) {
            Log.w(TAG, "ModBuildService start: " + e);
            // The listener is removed so nothing else is told for this id. Only the refusal below
            // is posted.
            LISTENERS.remove(id);
            running = 0;
            if (listener != null) MAIN.post(() -> listener.done(false,
                "Android did not let the build with mods start. Try again.", "other"));
            return 0;
        }
        return id;
    }

    /** The running build's id, or 0 when none runs. */
    public static int running() { return running; }

    public static String runningTitle() { return title; }
    public static String runningName() { return name; }
    public static int percent() { return percent; }
    public static String detail() { return detail; }

    /** Asks the service to cancel the running build. */
    public static void cancel(Context app) {
        try {
            app.startService(new Intent(app, ModBuildService.class).setAction("dev.peanuts.build.MOD_CANCEL"));
        } catch (RuntimeException e) {
            Log.w(TAG, "cancel: " + e);
        }
    }

    // --- request validation ----------------------------------------------------------------

    private static String check(ModBuildRequest request) {
        if (request == null) return "Nothing to build.";
        // Exactly 16 hex digits, either case.
        if (request.titleId == null || !request.titleId.matches("[0-9A-Fa-f]{16}")) {
            return "The app cannot tell which game this is. Rescan your games, then try again.";
        }
        if (request.dump == null || !request.dump.exists()) {
            return "The game files are missing. Build the game without mods first.";
        }
        if (request.normalPack == null || !new File(request.normalPack, "pack.tsv").isFile()) {
            return "The game is not built yet. Build it without mods first, then Build with mods.";
        }
        if (request.variantId == null || request.variantId.isEmpty()) {
            return "No mods are enabled that need a build.";
        }
        if (request.modArgs == null || request.modArgs.isEmpty()) {
            return "The mods that are on change nothing a build can use.";
        }
        return null;
    }

    // --- callbacks, every one a main-thread post --------------------------------------------

    /** The running build's state is updated first, then the listener is told. */
    static void progress(int id, String stageName, int pct, String text) {
        // Progress from a build that is no longer the running one still reaches its listener but
        // leaves the shown state unchanged.
        if (id == running) {
            percent = pct;
            detail = text == null ? "" : text;
            BuildPipeline.told();
        }
        BuildListener l = LISTENERS.get(id);
        if (l != null) MAIN.post(() -> l.progress(stageName, pct, text));
    }

    static void finish(int id, boolean success, String message, String kind) {
        if (id == running) {
            String t = title, n = name;
            long at = startedAt;
            running = 0;
            // Only the running build is recorded, with the title and name its start stored.
            BuildPipeline.recordMods(id, t, n, at, success, message, kind);
        }
        // Removed so the end is told once. Later calls for this id find no listener.
        BuildListener l = LISTENERS.remove(id);
        if (l != null) MAIN.post(() -> l.done(success, message, kind));
    }
}
