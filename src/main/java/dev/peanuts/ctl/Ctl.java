/*
 * Runs control commands that arrive as string extras, records each answer and has status.json
 * rewritten to show the app's state. receive arms the conduit once: it starts a writer thread and
 * registers lifecycle callbacks that track the front and main activities. Commands that need no
 * screen run at once in headless. The others are queued on the main thread, the launcher's screen
 * is brought up, and attach runs them through onScreen, or a 15 s timer fails them. Every answer
 * goes through done, which keeps a short newest-first record list and calls write. write merges
 * requests on the main thread, takes a snapshot of the screen, and hands the file work to the
 * writer thread, after which tick may schedule more rewrites. Some commands answer later through a
 * callback, a broadcast receiver, a polling runnable or buildRefused, and those answers replace
 * the earlier record.
 */
package dev.peanuts.ctl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.daltavik.android.GamePagePort;
import dev.peanuts.GameReturn;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildLogShare;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildQueue;
import dev.peanuts.build.ModdedBuild;
import dev.peanuts.local.LocalStart;
import dev.peanuts.local.RoomBrowser;
import dev.peanuts.ui.BuildLogUi;
import dev.peanuts.ui.CtlPort;
import dev.peanuts.ui.Library;
import dev.peanuts.ui.ScreensOff;
import dev.peanuts.ui.SettingsPage;
import dev.peanuts.ui.SettingsSections;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The control conduit: runs commands, with or without the launcher's screen,
 * keeps their results and writes status.json.
 */
public final class Ctl {

    /**
     * Log tag for the command and result lines written by receive and done.
     */
    static final String TAG = "peanuts-ctl";

    /** How long a command waits for the launcher's screen to come in front. */
    private static final long QUEUE_MS = 15_000;
    /** How long prepare waits for the Prepare card's answer. */
    private static final long PREPARE_MS = 30_000;
    /** How often status.json is rewritten while something runs. */
    private static final long TICK_MS = 2_000;

    /** Only ever touched on the main thread, hence no lock. */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    /**
     * Result records, newest first and at most eight, kept by done; write copies the list before
     * handing it to the writer thread, so the file write never reads it while it changes.
     */
    private static final List<Map<String, Object>> RESULTS = new ArrayList<>();

    /**
     * Main-thread handler: queue draining, command timeouts, coalesced writes and ticks all run
     * through it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Whether the conduit is set up; status.json is written only then. */
    private static volatile boolean armed;

    /**
     * Handler on the "peanuts-ctl" thread that arm starts; Status file writes run there so the
     * main thread does no file output. It is null until the conduit is armed.
     */
    private static Handler writer;
    /**
     * Application context set by arm; used for files, preferences, broadcasts and the launcher's
     * helpers.
     */
    private static Context app;
    /**
     * The launcher's main activity, set by attach and by any resume that Up.isMain accepts; weak,
     * so a finished activity is not held.
     */
    private static WeakReference<Activity> main = new WeakReference<>(null);
    /**
     * The activity of this app that is resumed now, cleared when that same activity pauses.
     */
    private static WeakReference<Activity> front = new WeakReference<>(null);
    /**
     * Whether front can be trusted. arm sets it true only when no main activity was attached yet;
     * otherwise it stays false until the next resume or pause, and screenNow reports in_front as
     * null meanwhile.
     */
    private static boolean frontKnown;

    /**
     * True while a delayed write is posted; further write calls only merge their flags into it.
     */
    private static boolean writeQueued;
    /**
     * Set by the list command: the next write also writes the library file.
     */
    private static boolean listQueued;
    /**
     * Whether the next write passes the list flag to Status.write; OR-ed across merged requests.
     */
    private static boolean freshQueued;
    /**
     * Wall-clock time until which tick keeps rewriting after a game start; started sets it 20 s
     * ahead.
     */
    private static long graceUntil;

    /** The last game start that started() reported. */
    static volatile Launch launched;

    /** Whether a tick's rewrite is already posted. */
    private static boolean tickQueued;

    /**
     * A build command that waits for its build to start: a refusal reported
     * through buildRefused answers it.
     */
    private static Result buildWait;

    /** The dialog the launcher built while a screen command watched for one. */
    private static AlertDialog dialog;
    /**
     * dialog() records a dialog only while this is true; watch sets it and watched clears it.
     */
    private static boolean watching;

    /**
     * Only static members: never instantiated.
     */
    private Ctl() {
    }

    /** The launcher's screen is there: queued screen commands run on it. */
    public static void attach(Activity activity) {
        // main is stored even before arming, so arm can see that a main activity exists when it
        // sets frontKnown.
        main = new WeakReference<>(activity);
        if (!armed || QUEUE.isEmpty()) {
            return;
        }
        // Posted, so the drain runs after the current main-thread work. Each pending is taken off
        // the queue, so the 15 s timer in receive no longer finds it and does not answer it a
        // second time.
        UI.post(() -> {
            Pending pending;
            while ((pending = QUEUE.poll()) != null) {
                if (pending.result.ok != null) {
                    continue; // already answered while it waited
                }
                // A finishing or destroyed activity cannot host the command's UI work, so the
                // command fails as needs_ui instead of running on it.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    done(pending.result.fail("needs_ui",
                            "The launcher's screen went away before the command ran."));
                    continue;
                }
                onScreen(activity, pending.request, pending.result);
            }
        });
    }

    /** Rewrites status.json soon: the screen changed. */
    public static void screen() {
        // The short 100 ms delay merges a burst of screen changes into one rewrite.
        if (armed) {
            write(false, 100);
        }
    }

    /** Rewrites status.json shortly; for caller threads. */
    public static void progress() {
        // The longer delay lets frequent progress calls from any thread collapse into one write;
        // write moves to the main thread itself.
        if (armed) {
            write(false, 1000);
        }
    }

    /** The library list changed: status.json is rewritten afresh. */
    public static void libraryChanged() {
        // true asks Status.write to include the list again.
        if (armed) {
            write(true, 100);
        }
    }

    /** A game was started: recorded for play's answer. */
    public static void started(String titleId, String game, String pack) {
        if (!armed) {
            return;
        }
        // play compares this with the title it launched. Because launched is volatile, a start
        // reported on another thread is seen.
        launched = new Launch(titleId, game, pack);
        // Keeps tick rewriting for 20 s, at TICK_MS intervals, even when Status.busy is false, so
        // the fresh game shows up in status.json.
        graceUntil = System.currentTimeMillis() + 20_000;
        write(false, 500);
    }

    /** The launcher put a dialog on screen: kept while a command watches for one. */
    public static void dialog(AlertDialog dialog) {
        // Only the first dialog after watch is kept; later ones are ignored until watch resets the
        // field.
        if (watching && Ctl.dialog == null) {
            Ctl.dialog = dialog;
        }
    }

    /**
     * A build was refused: if a command waits for its build, the refusal
     * answers it. Returns whether it did.
     */
    public static boolean buildRefused(String message) {
        // buildWait is set by build and reimport when their build did not start at once. Clearing
        // it here makes their 1 s timer find it changed, so that timer does not answer as well.
        // The method returns false when no command waits.
        Result result = buildWait;
        if (result == null) {
            return false;
        }
        buildWait = null;
        done(result.fail("refused", message));
        return true;
    }

    // --- entry point ----------------------------------------------------

    /** Runs one command. */
    static void receive(Activity activity, Map<String, String> extras) {
        // Arming comes first because done and write need app, writer and the lifecycle tracking.
        arm(activity.getApplication());

        // The request's time, command and id are what done later uses to find this command's
        // record again.
        Request request = new Request(extras, System.currentTimeMillis());
        Result result = new Result(request);
        Log.i(TAG, "command " + request.logLine());

        try {
            // check throws Request.Bad for a malformed command, which becomes the result's error
            // below.
            request.check();
            if (request.needsScreen()) {
                // Bringing the launcher's screen up would cover a running game, so screen commands
                // are refused while gamePid finds one, unless force is on.
                if (Ctl.gamePid() > 0 && !request.on("force")) {
                    result.fail("game_running", "A game runs: the launcher's screen is "
                            + "not brought in front of it. Stop the game first "
                            + "(game, do=stop), or add -e force true.");
                } else {
                    // Queued before startActivity, so the attach that follows the launcher's
                    // resume finds it.
                    Pending pending = new Pending(request, result);
                    QUEUE.add(pending);
                    activity.startActivity(Up.mainIntent(app)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // The timer answers only if the command is still queued; attach's drain
                    // removes it first when the screen came up in time.
                    UI.postDelayed(() -> {
                        if (QUEUE.remove(pending)) {
                            done(result.fail("needs_ui",
                                    "The launcher's screen did not come to the front."));
                        }
                    }, QUEUE_MS);
                }
            } else {
                headless(request, result);
            }
        } catch (Request.Bad bad) {
            // A Bad carries its own error code; reflective or runtime failures from the launcher's
            // internals become "internal".
            result.fail(bad.code, bad.getMessage());
        } catch (ReflectiveOperationException | RuntimeException upstream) {
            result.fail("internal",
                    "upstream changed, or the app refused: " + upstream);
        }
        // done runs even for a queued or late-answering command, recording it with no answer yet.
        // The later answer replaces that record because done matches records on time, cmd and id.
        done(result);
    }

    // --- arming and recording -------------------------------------------

    private static void arm(Application application) {
        // Runs once: the writer thread and the lifecycle callbacks are set up only on the first
        // command.
        if (armed) {
            return;
        }
        app = application;
        HandlerThread thread = new HandlerThread("peanuts-ctl");
        thread.start();
        writer = new Handler(thread.getLooper());

        frontKnown = main.get() == null;
        // Only resume and pause matter: together they say which activity, if any, is in front.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle saved) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                front = new WeakReference<>(a);
                frontKnown = true;
                // Any resumed activity that Up.isMain accepts becomes the main activity, so page
                // details follow a recreated launcher.
                if (Up.isMain(a)) {
                    main = new WeakReference<>(a);
                }
                screen();
            }

            @Override
            public void onActivityPaused(Activity a) {
                // Only the pause of the activity recorded as front clears it; a pause of another
                // activity, arriving after the next resume, leaves front as is.
                if (front.get() == a) {
                    front = new WeakReference<>(null);
                    frontKnown = true;
                    screen();
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle out) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }
        });

        // Set last, so screen, progress and the other armed checks never start a write before app
        // and writer exist.
        armed = true;
    }

    private static void done(Result result) {
        // The map is built first; the loop below matches old records against the result's own
        // fields.
        Map<String, Object> record = result.toMap();

        // A result answering twice keeps one record, the new one's.
        for (int i = RESULTS.size() - 1; i >= 0; i--) {
            Map<String, Object> old = RESULTS.get(i);
            if (old.get("time").equals(result.time) && old.get("cmd").equals(result.cmd)
                    && Objects.equals(old.get("id"), result.id)) {
                RESULTS.remove(i);
            }
        }
        // Newest first, then trimmed: adding a ninth record drops the oldest, so at most eight
        // stay.
        RESULTS.add(0, record);
        while (RESULTS.size() > 8) {
            RESULTS.remove(RESULTS.size() - 1);
        }

        // Only answered results are logged; the record of a command still waiting is written
        // without a log line.
        if (result.ok != null) {
            Log.i(TAG, "result cmd=" + result.cmd
                    + (result.id == null ? "" : " id=" + result.id) + " ok=" + result.ok
                    + (result.error == null ? "" : " error=" + result.error)
                    + (result.message == null ? "" : ": " + result.message.replace('\n', ' ')));
        }

        // A finished status or list command asks for the list to be written afresh. The zero delay
        // still merges with a write that is already posted.
        write(result.ok != null && (result.cmd.equals("status") || result.cmd.equals("list")),
                0);
    }

    private static void write(boolean list, long delayMs) {
        // Off the main thread the call is re-posted, so the flags and writeQueued are only ever
        // touched on the main thread.
        if (!onMain()) {
            UI.post(() -> write(list, delayMs));
            return;
        }
        // OR-ed in before the writeQueued check, so a request merged into a posted write still
        // gets its list.
        freshQueued |= list;
        if (writeQueued) {
            return;
        }
        writeQueued = true;
        UI.postDelayed(() -> {
            writeQueued = false;
            // The flags are taken and cleared before the file work, so requests that come during
            // the write schedule a new one instead of being lost.
            boolean doList = freshQueued;
            boolean doLibrary = listQueued;
            freshQueued = false;
            listQueued = false;
            // Activities and views belong to the main thread, so the screen snapshot and the
            // results copy are taken here and only the copies go to the writer.
            Map<String, Object> screen = screenNow();
            List<Map<String, Object>> results = new ArrayList<>(RESULTS);
            writer.post(() -> {
                Status.write(app, screen, results, doList);
                if (doLibrary) {
                    Status.writeLibrary(app);
                }
                // After each write, tick decides on the main thread whether another rewrite is
                // due.
                UI.post(Ctl::tick);
            });
        }, delayMs);
    }

    /** Keeps rewriting while something runs or a game has just started. */
    private static void tick() {
        // At most one tick is posted at a time. Rewrites go on every TICK_MS while Status.busy is
        // true or until graceUntil passes: a start at time t keeps them coming until t + 20 s.
        if (tickQueued || (!Status.busy && System.currentTimeMillis() >= graceUntil)) {
            return;
        }
        tickQueued = true;
        UI.postDelayed(() -> {
            tickQueued = false;
            write(false, 0);
        }, TICK_MS);
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static Map<String, Object> screenNow() {
        Map<String, Object> screen = new LinkedHashMap<>();
        Activity activity = front.get();
        Activity main = Ctl.main.get();

        // true when an activity of this app is resumed, false when none is, and null while
        // frontKnown is still false.
        screen.put("in_front", frontKnown ? activity != null : null);
        screen.put("activity", activity == null ? null : activity.getClass().getSimpleName());

        // Page details are read only from a live main activity; otherwise only in_front, activity
        // and screens_off are reported.
        if (main != null && !main.isDestroyed()) {
            try {
                String page = Up.pageOf(main);
                screen.put("page", page);
                // On a game page the title and the open tab are added as game_page.
                if (page.equals("game")) {
                    Up.Game game = new Up.Game(Up.pageGame(main));
                    Map<String, Object> page2 = new LinkedHashMap<>();
                    page2.put("title_id", game.titleId);
                    page2.put("tab", Up.tab());
                    screen.put("game_page", page2);
                }
                if (page.equals("settings")) {
                    screen.put("settings_section", SettingsPage.current());
                }
            } catch (ReflectiveOperationException | RuntimeException gone) {
                screen.put("page", null);
            }

            // The fields the app's own screens report.
            screen.put("home", CtlPort.home());

            String sheetGame = CtlPort.sheetTitle();
            Map<String, Object> sheet = null;
            if (sheetGame != null) {
                sheet = new LinkedHashMap<>();
                sheet.put("title_id", sheetGame);
            }
            screen.put("sheet", sheet);

            screen.put("builds", CtlPort.buildsTab());
        }
        // Reported whether or not the main activity is there.
        screen.put("screens_off", CtlPort.screensOff());
        return screen;
    }

    // --- commands that need no launcher screen ---------------------------

    private static void headless(Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        switch (r.cmd) {
            // status needs nothing but the answer; done then asks for a fresh list in status.json.
            case "status":
                result.ok(null);
                return;

            case "list": {
                result.ok("The library is in ctl/library.json and in status.json.")
                        .put("file", "library.json");
                // The library file is written by the next write, which done starts right after
                // this returns.
                listQueued = true;
                return;
            }

            case "set": {
                set(r, result);
                return;
            }

            case "rooms": {
                String titleId = r.titleId(true);
                // secs defaults to 5; a value that is not a whole number throws
                // NumberFormatException, which receive turns into an "internal" failure.
                String secText = r.str("secs");
                int secs = secText == null ? 5 : Integer.parseInt(secText);
                // The answer comes later through the callback: receive first records the command
                // without an answer, and this done replaces that record.
                RoomBrowser.snapshotForCtl(app, titleId, secs, rooms -> {
                    result.ok(rooms.size() + (rooms.size() == 1 ? " room." : " rooms."))
                            .put("rooms", rooms);
                    done(result);
                });
                return;
            }

            case "companion": {
                // Every action except list may change the library, so those actions also rewrite
                // it when they finish.
                boolean change = !r.action().equals("list");
                // The finish callback is posted to the main thread before done runs.
                CompanionCmd.start(app, r, result, () -> UI.post(() -> {
                    done(result);
                    if (change) {
                        libraryChanged();
                    }
                }));
                return;
            }

            case "game": {
                String what = r.action();
                // stop ends the process, ctl writes to the game's control file, and any other
                // action goes to the running game over a broadcast.
                if (what.equals("stop")) {
                    stopGame(result);
                } else if (what.equals("ctl")) {
                    gameCtl(r, result);
                } else {
                    gameLive(r, result);
                }
                return;
            }

            case "share_build_log": {
                String titleId = r.titleId(true);
                // The log bundle is built on its own thread because it reads and zips files; the
                // answer is posted back to the main thread for done.
                new Thread(() -> {
                    try {
                        BuildLogShare.Made made = BuildLogUi.forCtl(app, titleId);
                        if (!made.anything) {
                            result.fail("no_build_log", "No build log of " + made.name
                                    + " yet, and no job folder was found.");
                        } else {
                            result.ok("The build log of " + made.name + " is in ctl/build-logs/"
                                    + made.zip.getName() + ".")
                                    .put("file", "build-logs/" + made.zip.getName())
                                    .put("path", made.zip.getPath())
                                    .put("bytes", made.bytes)
                                    .put("files", made.files)
                                    .put("jobs", made.jobs)
                                    .put("mod_jobs", made.modJobs)
                                    .put("cut", made.cut);
                        }
                    } catch (IOException | RuntimeException e) {
                        // Some exceptions have no message, so their toString is used as the text
                        // instead.
                        result.fail("failed", e.getMessage() == null
                                ? e.toString() : e.getMessage());
                    }
                    UI.post(() -> done(result));
                }, "peanuts-ctl-build-log").start();
                return;
            }

            // The headless job path pauses or stops work; the screen path in onScreen handles
            // resume, retry and Try anyway.
            case "job":
                pause(r, result);
                return;

            case "screens_off": {
                // This path uncovers the screens; covering them is screensOff, which needs the
                // launcher's screen.
                ScreensOff.hide();
                result.ok("The screens are back.");
                return;
            }
        }
        // Any command not matched above ends here.
        throw new Request.Bad("unknown_command", r.cmd);
    }

    /** Stores one setting, global or per game, through the launcher's own setters. */
    private static void set(Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        // With a title the setting is per game, and that game must have a profile; without one it
        // is global.
        String raw = r.titleId(false);
        boolean perGame = raw != null;
        if (perGame && !Up.hasProfile(raw)) {
            throw new Request.Bad("unknown_title", "This app has no game " + raw + ".");
        }
        // A limited game's per-game flag changes which values Settings.parse accepts.
        boolean limited = perGame && Up.prefsBool("limited", raw);
        boolean driver = "gpu_driver".equalsIgnoreCase(r.need("key"));

        // The caps the game offers bound what parse accepts for it; global settings pass null.
        int[] caps = perGame ? Up.offeredCaps(app, raw) : null;
        String screenLimit = null;
        Settings.Change change;
        try {
            change = Settings.parse(r.need("key"), r.need("value"), perGame,
                    caps, limited, driver ? Up.drivers(app) : null);
        } catch (Request.Bad bad) {
            // A refused fps_cap of a limited game: the screen may say why.
            if (perGame && limited && "fps_cap".equalsIgnoreCase(r.need("key"))) {
                screenLimit = Up.screenWhy(app, raw, r.need("value"), caps);
            }
            if (screenLimit == null) {
                throw bad;
            }
            // The error code stays the same; the screen's reason is appended to the message.
            throw new Request.Bad(bad.code, bad.getMessage() + ". " + screenLimit);
        }

        // A per-game setting also needs the game's settings to have that row; for global settings
        // this check is skipped.
        String missing = perGame ? Up.rowMissing(app, change.key, raw) : null;
        if (missing != null) {
            throw new Request.Bad("not_for_this_game",
                    "The game's settings have no such row: " + missing + ".");
        }
        // Display's Fill is refused on a game that does not offer it.
        boolean fill = change.key.equals("display") && Integer.valueOf(2).equals(change.value);
        if (fill && !Up.fillable(app, raw)) {
            throw new Request.Bad("not_for_this_game",
                    "This game has no Fill. Display offers Fit and Stretch.");
        }
        // Stored through the launcher's own setters, after every check has passed, so a refused
        // command changes nothing.
        Up.apply(app, change, raw);

        // `stored` is what was stored; `effective` is the value that takes hold.
        result.ok(null)
                .put("key", change.key)
                .put("stored", change.value == null ? "default"
                        : change.key.equals("display")
                                ? Settings.DISPLAYS.get((int) change.value) : change.value)
                .put("effective", change.effective);
        if (perGame) {
            result.put("title_id", raw);
        }

        // resolved is added only when Up.resolved reports something for this key.
        Object resolved = Up.resolved(app, change.key, raw);
        if (resolved != null) {
            result.put("resolved", resolved);
        }
        if (change.key.equals("display")) {
            result.put("label", Up.displayLabel(app, raw));
            // A Fill set on a game where it is untested still succeeds, and the answer carries a
            // warning and untested=true.
            if (fill && Up.fillUntested(raw)) {
                result.ok("Fill is untested on this game. It may look wrong or not start. "
                        + "Set display to fit to go back.").put("untested", true);
            }
        }
        // bottom_screen_games is stored even while the bottom screen is off in preferences; the
        // answer says it has no effect yet.
        if (change.key.equals("bottom_screen_games")
                && !PeanutsPrefs.bottomScreen(app)) {
            result.ok("Stored, but the bottom screen is off in Settings \u203a Library, "
                    + "so games do not use it until it is on.");
        }
    }

    /**
     * job without the launcher's screen: stops or pauses the running build,
     * or else pauses the running Prepare job.
     */
    private static void pause(Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        String titleId = r.titleId(false);
        // The build card's snapshot; build is true only when it reports running.
        Map<String, Object> card = BuildPipeline.snapshot();
        boolean build = card != null && Boolean.TRUE.equals(card.get("running"));
        // A title given that is not the running build's is refused instead of pausing someone
        // else's build.
        if (build && titleId != null
                && !titleId.equalsIgnoreCase(String.valueOf(card.get("title_id")))) {
            throw new Request.Bad("no_job", "The build that runs is " + card.get("title_id") + "'s.");
        }
        Object job = Up.job(app);
        // A Prepare job counts only when its state is running and, if a title was given, its title
        // matches.
        boolean running = job != null && "running".equals(Up.jobText(job, "state"))
                && (titleId == null || titleId.equalsIgnoreCase(Up.jobText(job, "titleId")));
        boolean cut = r.stopAsked();
        // The build itself is acted on when a stop is asked, when no matching Prepare job runs, or
        // when the build is past its prepare step. A build in step "prepare" with its Prepare job
        // running, and no stop asked, falls through and pauses the job instead.
        if (build && (cut
                || !running || !"prepare".equals(card.get("step")))) {
            Context context = app;
            if (cut) {
                BuildPipeline.cancel(context);
            } else {
                BuildPipeline.pause(context);
            }
            result.ok(cut
                    ? "The build was asked to stop (the build card's Stop): what is written "
                    + "so far stays; the build queue goes on with its next game."
                    : "The build was asked to pause: the build queue keeps its games, "
                    + "and job with do=resume goes on with this one.").put("what", "build");
            return;
        }
        // Pausing the Prepare job also holds a build waiting on it, which the message says when a
        // build runs.
        if (running) {
            Up.pausePack(app);
            result.ok("The Prepare job was asked to pause (its card's Pause)."
                    + (build ? " The build queue pauses with it; job with do=resume goes "
                    + "on with this game." : "")).put("what", "prepare");
            return;
        }
        throw new Request.Bad("no_job", "No build or Prepare job runs"
                + (titleId != null ? " for " + titleId + "." : "."));
    }

    // --- game process control (headless) ---------------------------------

    /** The game's pid while its run is still live: the record agreeing with the OS. */
    private static int gamePid() {
        // The pid comes from the run record and counts only while a ":game" process with that pid
        // is alive; otherwise -1, which receive and the game commands read as "no game".
        int pid = ExitRecord.pid(Status.record(app));
        return pid > 0 && GameReturn.processAlive(app, ":game", pid) ? pid : -1;
    }

    /**
     * Stops the game as its panel's Stop does: the run's record is marked as
     * stopped by the player first, then the process is killed.
     */
    private static void stopGame(Result result) throws Request.Bad {
        int pid = gamePid();
        if (pid < 0) {
            // As the message says, this catches a game process that runs while the record names no
            // pid, so it is not killed blindly.
            if (GameReturn.processAlive(app, ":game", -1)) {
                throw new Request.Bad("no_record",
                        "A game process runs but its run record does not name it, "
                                + "so it is not ended from here. Stop it in the game's own panel.");
            }
            throw new Request.Bad("not_running", "No game runs.");
        }
        try {
            // The record is appended to before the kill, so the run reads as stopped by the
            // player. If the append fails, the process is left running.
            Files.write(new File(app.getFilesDir(), "last-exit.txt").toPath(),
                    "state=stopped\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new Request.Bad("unwritable", "The run's record could not be marked as "
                    + "stopped, so the game is left running: " + e.getMessage());
        }
        android.os.Process.killProcess(pid);
        result.ok("The game was stopped as its panel's Stop does: marked as stopped by "
                + "the player, then its process ended. Unsaved progress is lost.").put("pid", pid);
    }

    /**
     * Hands the command's arguments to the running game over an ordered
     * broadcast; the game's answer, or its silence for 4 s, answers the command.
     */
    private static void gameLive(Request r, Result result) throws Request.Bad {
        if (gamePid() < 0) {
            throw new Request.Bad("not_running", "No game runs.");
        }
        // The title check runs only when both the asked title and the record's title are known.
        String asked = r.titleId(false);
        String running = Status.record(app).get("title");
        if (asked != null && running != null && !asked.equalsIgnoreCase(running)) {
            throw new Request.Bad("other_game",
                    "The game that runs is " + running + ", not " + asked + ".");
        }

        // Limited to this app's package, so only the app's own receivers get the arguments.
        Intent hop = new Intent("dev.peanuts.ctl.GAME_LIVE")
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> one : GameLive.args(r).entrySet()) {
            hop.putExtra(one.getKey(), one.getValue());
        }
        // Shared by the timeout and the receiver, both on the main thread, so whichever comes
        // first answers and the other does nothing.
        boolean[] done = {false};
        Runnable late = () -> {
            if (done[0]) return;
            done[0] = true;
            done(result.fail("no_answer", "The game did not answer in 4 s."));
        };
        // The final receiver runs on UI with an initial code of 0. If no receiver sets RESULT_OK
        // (-1), the answer passed on is null.
        app.sendOrderedBroadcast(hop, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (done[0]) return;
                done[0] = true;
                UI.removeCallbacks(late);
                // false: no empty bundle is made when the game set no extras, so extras may be
                // null.
                Bundle extras = getResultExtras(false);
                GameLive.take(getResultCode() == Activity.RESULT_OK && extras != null
                        ? extras.getString("answer") : null, result);
                done(result);
            }
        }, UI, 0, null, null);
        // Four seconds; the receiver removes this runnable when the game answers first.
        UI.postDelayed(late, 4000);
    }

    /**
     * The file channel: one line of the running game's control file.
     * Whether anything reads the file is up to the game - this only delivers.
     */
    private static void gameCtl(Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        if (gamePid() < 0) {
            throw new Request.Bad("not_running", "No game runs.");
        }
        Map<String, String> record = Status.record(app);
        String titleId = record.get("title");

        // ctl.txt, unless a DM_CTL= line of the game's environment names
        // another path; the last such line counts
        File shared = app.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available.
        if (shared == null) {
            throw new Request.Bad("unwritable", "The app's shared storage is not there now.");
        }
        String path = new File(shared, "ctl.txt").getPath();
        // Read in order: env.txt, the game's environment from the launcher, then env-<title>.txt.
        // Because the last DM_CTL= line wins, the per-title file overrides the others.
        List<String> lines = new ArrayList<>(envLines(new File(shared, "env.txt")));
        if (titleId != null) {
            for (String line : Up.gameEnv(app, titleId).split("\n")) {
                lines.add(line.trim());
            }
            lines.addAll(envLines(new File(shared, "env-" + titleId + ".txt")));
        }
        for (String line : lines) {
            if (line.startsWith("DM_CTL=")) {
                // 7 is the length of "DM_CTL="; an empty value such as "DM_CTL=" alone turns live
                // control off below.
                path = line.substring(7).trim();
            }
        }
        if (path.isEmpty()) {
            throw new Request.Bad("ctl_off", "This game was started with live control "
                    + "off (a DM_CTL= line in its environment).");
        }

        // Opened in append mode, so lines the game has not read yet stay in the file.
        try (FileWriter out = new FileWriter(path, true)) {
            out.write(r.need("line") + "\n");
        } catch (IOException e) {
            throw new Request.Bad("unwritable", "The control file cannot be written ("
                    + e.getMessage() + "). A ctl.txt that adb made belongs to the shell: "
                    + "remove it, or chmod 666 it.");
        }
        result.ok("The line is in the game's control file. Its answer, if it has one, "
                + "is in the run's log.").put("log", record.get("log"));
    }

    /**
     * A missing file or a read error gives an empty list; each line is trimmed.
     */
    private static List<String> envLines(File file) {
        List<String> lines = new ArrayList<>();
        try {
            if (file.isFile()) {
                for (String line : new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException ignored) {
        }
        return lines;
    }

    // --- commands that need the launcher's screen -------------------------

    private static void onScreen(Activity activity, Request r, Result result) {
        // Runs on the main thread from attach's drain, with the same error mapping as receive.
        try {
            switch (r.cmd) {
                case "nav": nav(activity, r, result); break;
                case "play": play(activity, r, result); break;
                case "build": build(activity, result, r.titleId(true), false); break;
                case "scan": scan(activity, result); break;
                case "job": job(activity, r, result); break;
                case "reimport": reimport(activity, r, result); break;
                case "prepare": prepare(activity, r, result); break;
                case "screens_off": screensOff(activity, result); break;
                case "import_pack": importPack(activity, r, result); break;
                default: throw new Request.Bad("unknown_command", r.cmd);
            }
        } catch (Request.Bad bad) {
            result.fail(bad.code, bad.getMessage());
        } catch (ReflectiveOperationException | RuntimeException upstream) {
            result.fail("internal",
                    "upstream changed, or the app refused: " + upstream);
        }
        // Commands that answer later are first recorded here without an answer.
        done(result);
    }

    private static void home(Activity activity)
            throws ReflectiveOperationException, Request.Bad {
        // Closes the builds sheet and goes to Home.
        CtlPort.closeBuilds(activity);
        // false switches to Home; nav passes true for Settings.
        String page = Up.pageOf(activity);
        if (!page.equals("home")) {
            Up.page(activity, false);
        }
        // Screen commands that work on Home fail here when it was not drawn.
        if (!CtlPort.hasHome(activity)) {
            throw new Request.Bad("no_home", "Home could not be drawn.");
        }
    }

    private static void nav(Activity activity, Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        // r.word restricts to to one of these four values.
        String to = r.word("to", Arrays.asList("home", "settings", "game", "builds"));
        if (to.equals("home")) {
            home(activity);
            String want = r.word("filter", Request.FILTERS);
            String find = r.str("find");
            String view = r.word("view", Request.VIEWS);
            String got = CtlPort.view(activity, want,
                    r.on("find_clear") ? "" : find, view);
            // CtlPort.view returns the filter Home actually shows; a requested one it could not
            // apply is refused with the one shown.
            if (want != null && !want.equals(got)) {
                throw new Request.Bad("filter_unavailable", "Home has no " + want
                        + " filter now (it shows only while something builds). It shows " + got + ".");
            }
            result.ok(null).put("page", "home").put("filter", got)
                    .put("view", CtlPort.homeView(activity));
            return;
        }
        if (to.equals("builds")) {
            CtlPort.openBuilds(activity, r.word("tab",
                    Arrays.asList("now", "history")));
            result.ok(null).put("page", "builds").put("tab", CtlPort.buildsTab());
            return;
        }
        if (to.equals("settings")) {
            Up.page(activity, true);
            String section = r.str("section");
            if (section != null && !SettingsPage.go(activity, section)) {
                throw new Request.Bad("no_section",
                        "Settings is open, but it has no section \"" + section + "\". "
                        + "Its sections: " + String.join(", ", SettingsSections.names()) + ".");
            }
            result.ok(null).put("page", "settings").put("section", SettingsPage.current());
            return;
        }
        String titleId = r.titleId(true);
        String tab = r.word("tab", Request.TABS);
        Up.Game game = Up.game(activity, titleId);
        // A game that Home does not list but the scan found opens at its build area instead.
        if (game == null && Library.scannedGame(titleId) != null) {
            GamePagePort.openBuild(activity, titleId);
            result.ok(null).put("page", "game").put("title_id", titleId).put("area", "build");
            return;
        }
        if (game == null) {
            throw new Request.Bad("not_listed", titleId
                    + " has no page: the library does not list it and the scan did not find it.");
        }
        // Games without a profile in this app have no performance or game tab.
        if (tab != null && !Up.hasProfile(titleId)
                && (tab.equals("performance") || tab.equals("game"))) {
            throw new Request.Bad("no_tab", "A game this app version does not include "
                    + "has only the Saves and Storage tabs.");
        }
        Up.openGame(activity, game.raw, tab);
        result.ok(null).put("page", "game").put("title_id", game.titleId)
                .put("tab", Up.tab());
    }

    private static void scan(Activity activity, Result result)
            throws Request.Bad, ReflectiveOperationException {
        // Without a game folder there is nothing to rescan, so the command is refused before
        // touching the screen.
        if (PeanutsPrefs.gameDirs(activity).isEmpty()) {
            throw new Request.Bad("no_game_dir", "No game folder is set (Settings › Library).");
        }
        // Home is brought up first so the rescan runs from the same place as the launcher's own.
        home(activity);
        CtlPort.rescan(activity);
        result.ok("The folders are being read again (Settings › Library › Rescan). "
                + "screen.home.scanning says when it has ended; the library follows.");
    }

    private static void build(Activity activity, Result result, String titleId, boolean confirm)
            throws Request.Bad, ReflectiveOperationException {
        home(activity);

        // a Prepare job that runs outside a build keeps the build from starting
        Object job = Up.job(app);
        // A Prepare job running outside any build, with its ":pack" process alive, keeps a new
        // build from starting, so the command is refused early.
        if (!BuildPipeline.busy() && job != null
                && "running".equals(Up.jobText(job, "state"))
                && GameReturn.processAlive(app, ":pack", -1)) {
            throw new Request.Bad("busy", Up.jobText(job, "name")
                    + " is being prepared now.");
        }

        // A non-null return is an error code and message pair for a build the launcher would ask
        // about or refuse; confirm is passed through.
        String[] asks = CtlPort.build(activity, titleId, confirm);
        if (asks != null) {
            throw new Request.Bad(asks[0], asks[1]);
        }
        if (CtlPort.building(activity, titleId)) {
            result.ok("The build started. Its progress is under \"build\" and, "
                    + "while it prepares, under \"job\".");
            return;
        }
        // Another game builds: this one was put in the build queue.
        if (queuedAnswer(result, titleId)) {
            return;
        }
        // Not started: a refusal reported through buildRefused answers the
        // command, else it fails after a second.
        buildWait = result;
        UI.postDelayed(() -> {
            if (buildWait == result) {
                buildWait = null;
                done(result.fail("refused", "The build did not start."));
            }
        }, 1000);
    }

    // Re-import: a new .nup is made for the game and replaces the old one,
    // then the game is built; the launcher's own refusals answer the command.
    private static void reimport(Activity activity, Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        String titleId = r.titleId(true);
        home(activity);

        Object job = Up.job(app);
        if (!BuildPipeline.busy() && job != null
                && "running".equals(Up.jobText(job, "state"))
                && GameReturn.processAlive(app, ":pack", -1)) {
            throw new Request.Bad("busy", Up.jobText(job, "name")
                    + " is being prepared now.");
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        // confirm and delete_first are passed as flags; CtlPort fills answer with details that are
        // copied even when it refuses.
        String[] asks = CtlPort.reimport(activity, titleId,
                r.on("confirm"), r.on("delete_first"), answer);
        for (Map.Entry<String, Object> e : answer.entrySet()) {
            result.put(e.getKey(), e.getValue());
        }
        if (asks != null) {
            throw new Request.Bad(asks[0], asks[1]);
        }
        if (CtlPort.building(activity, titleId)) {
            result.ok("The import started: the old .nup is replaced when the new one is "
                    + "complete, then the game is built. Its progress is under \"build\".");
            return;
        }
        if (queuedAnswer(result, titleId)) return;
        buildWait = result;
        UI.postDelayed(() -> {
            if (buildWait == result) {
                buildWait = null;
                done(result.fail("refused", "The import did not start."));
            }
        }, 1000);
    }

    // Imports a built package from the given path for the game; the import's
    // own answer, which may come later, answers the command.
    private static void importPack(Activity activity, Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        String titleId = r.titleId(true);
        home(activity);
        // The callback's first element is null on success with the message second; otherwise it is
        // the error code and message.
        String[] asks = CtlPort.importPack(activity, titleId, r.need("path"), a -> {
            if (a[0] == null) {
                result.ok(a[1]);
            } else {
                result.fail(a[0], a[1]);
            }
            done(result);
        });
        // An immediate refusal is thrown; otherwise the command is answered by the callback,
        // possibly after onScreen has recorded it unanswered.
        if (asks != null) {
            throw new Request.Bad(asks[0], asks[1]);
        }
    }

    // --- when another game builds ----------------------------------------

    private static boolean queuedAnswer(Result result, String titleId) {
        // Returns false when the title is not queued or no queue exists, so callers fall back to
        // their own answer.
        BuildQueue.Item item = BuildPipeline.queued(titleId);
        BuildQueue queue = BuildPipeline.queueNow();
        if (item == null || queue == null) {
            return false;
        }
        // An empty place text is left out of the message; the numeric place and total are still
        // added.
        String place = queue.placeText(item);
        result.ok("Another game builds now: this one is in the build queue"
                + (place.isEmpty() ? "" : ", " + place) + ". Its state is under "
                + "\"queue\", and under \"build\" once it starts.")
                .put("queue_place", queue.place(item))
                .put("queue_total", queue.total());
        return true;
    }

    // --- the dialog watch: errors shown by the launcher, relayed as they are ---

    private static void watch() {
        // Clears any dialog kept from an earlier command, so only one shown after this point is
        // reported.
        dialog = null;
        watching = true;
    }

    /**
     * The watched dialog's title and text, or null if none was shown; the
     * dialog is dismissed.
     */
    private static String[] watched() {
        // Stops watching and takes the kept dialog, leaving the field empty for the next watch.
        watching = false;
        AlertDialog d = dialog;
        dialog = null;
        if (d == null) {
            return null;
        }
        // The window title, read from the dialog's window attributes.
        CharSequence raw = d.getWindow() == null ? null : d.getWindow().getAttributes().getTitle();
        StringBuilder text = new StringBuilder();
        if (d.getWindow() != null) {
            texts(d.getWindow().getDecorView(), text);
        }
        // A dismiss that throws is ignored: the texts were already read.
        try {
            d.dismiss();
        } catch (RuntimeException ignored) {
        }
        // A title of the form "package/..." names the window, not the dialog.
        String title = raw == null ? "" : raw.toString();
        // A title of the form "<package>/..." names the window, so it is dropped.
        if (title.startsWith(app.getPackageName() + "/")) {
            title = "";
        }
        String body = text.toString().trim();
        // texts also collects the title's TextView, so a body that starts with the title has it
        // removed.
        if (!title.isEmpty() && body.startsWith(title)) {
            body = body.substring(title.length()).trim();
        }
        // Capped at 1500 characters plus an ellipsis: a 2000-character body keeps its first 1500.
        if (body.length() > 1500) {
            body = body.substring(0, 1500) + "…";
        }
        return new String[] {title, body};
    }

    /** The dialog's own visible texts, buttons left out. */
    private static void texts(View view, StringBuilder out) {
        // Button extends TextView, so buttons are skipped before the TextView test; hidden views
        // are skipped too.
        if (view.getVisibility() != View.VISIBLE || view instanceof Button) {
            return;
        }
        // A TextView adds its trimmed text on its own line, and the walk stops there.
        if (view instanceof TextView) {
            String t = String.valueOf(((TextView) view).getText()).trim();
            if (!t.isEmpty()) {
                out.append(t).append('\n');
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child order, so texts come out in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * A dialog's relay as the command's failed answer - the one message the
     * launcher would have shown, under a stable error.
     */
    private static Request.Bad refusal(String[] dialog) {
        // "title: body", or the body alone when the title is empty.
        return new Request.Bad("refused",
                (dialog[0].isEmpty() ? "" : dialog[0] + ": ") + dialog[1]);
    }

    // --- play, prepare, job ----------------------------------------------

    /**
     * Home's Play, run through the launcher's own code: a dialog it shows
     * instead of starting the game is the refusal. local sets up a local
     * room before the launch.
     */
    private static void play(Activity activity, Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        String titleId = r.titleId(true);
        Up.Game game = Up.game(activity, titleId);
        if (game == null) {
            throw new Request.Bad("not_listed", titleId
                    + " is not a game Home can play: build it first.");
        }
        if (CtlPort.building(activity, titleId)) {
            throw new Request.Bad("busy", game.name + " is being built now.");
        }
        // A game that needs fonts first is refused with the launcher's reason.
        String fonts = CtlPort.fonts(activity, titleId, game.name);
        if (fonts != null) {
            throw new Request.Bad("fonts_needed", fonts);
        }
        String local = r.str("local");
        // With local, a local room is set up before the launch; without it, any earlier local
        // setup is cleared so the launch is a plain one.
        if (local != null) {
            String fail = LocalStart.startForCtl(activity, titleId, local, r.str("room"));
            if (fail != null) {
                throw new Request.Bad("local_refused", fail);
            }
        } else {
            LocalStart.clear(activity);
        }

        // Cleared so only a start reported during this launch counts.
        launched = null;
        watch();
        try {
            Up.launch(activity, game.raw);
        } catch (Throwable e) {
            watched();
            throw e;
        }
        String[] dialog = watched();
        Launch started = launched;
        // A start of the asked title is the answer, even if a dialog was also shown; a dialog
        // counts only when no such start was reported.
        if (started != null && started.titleId.equalsIgnoreCase(titleId)) {
            result.ok("The game was started.")
                    .put("title_id", started.titleId).put("game", started.game)
                    .put("pack", started.pack).put("mods_pack",
                            ModdedBuild.isVariantPack(new File(started.pack)));
            return;
        }
        if (dialog != null) {
            throw refusal(dialog);
        }
        throw new Request.Bad("not_started", "Play did not start the game and showed no dialog.");
    }

    /**
     * A queued screen command. Pending does not override equals, so QUEUE.remove in receive's
     * timer matches this exact instance.
     */
    private static final class Pending {
        final Request request;
        final Result result;

        Pending(Request request, Result result) {
            this.request = request;
            this.result = result;
        }
    }

    /**
     * Prepare again, through the Prepare card: while a build runs the job is
     * put in the build queue instead. The answer is the card's dialog, or the
     * job that started, or nothing within PREPARE_MS.
     */
    private static void prepare(Activity activity, Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        String titleId = r.titleId(true);
        Up.Game game = Up.game(activity, titleId);
        if (game == null) {
            throw new Request.Bad("not_listed", titleId + " is not in Home's list: build it first.");
        }
        // Prepare again needs the game's profile in this app and a game folder that Up.isDump
        // accepts.
        if (!Up.hasProfile(titleId)) {
            throw new Request.Bad("not_in_app", "This app version does not include " + game.name + ".");
        }
        File dump = new File(game.gameDir);
        if (!Up.isDump(dump)) {
            throw new Request.Bad("not_a_dump", "Prepare again works from a dump or a .nup; "
                    + dump.getName() + " is neither.");
        }

        home(activity);

        // While a build runs, Prepare again goes into the build queue instead of the card, and the
        // queue place is the answer.
        if (BuildPipeline.busy()) {
            if (CtlPort.building(activity, titleId)) {
                throw new Request.Bad("busy", game.name + " is being built now.");
            }
            if (!Library.queuePrepare(activity, dump)) {
                throw new Request.Bad("refused", "Prepare again could not be added to the build queue.");
            }
            if (queuedAnswer(result, titleId)) {
                return;
            }
            throw new Request.Bad("refused", "Prepare again could not be added to the build queue.");
        }

        // Outside a build, the Prepare card on Home does the work.
        Object panel = Up.panel(activity);
        if (panel == null) {
            throw new Request.Bad("no_home", "Home's Prepare card is not there.");
        }

        // The watch stays on after the press, so the polling below can catch a dialog the card
        // shows later.
        watch();
        try {
            Up.panelPrepareAgain(panel, dump);
        } catch (ReflectiveOperationException | RuntimeException upstream) {
            watched();
            throw upstream;
        }
        // About 60 rounds at 500 ms fit within PREPARE_MS.
        final long until = System.currentTimeMillis() + PREPARE_MS;
        UI.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field, not the local below: a dialog still showing is the card's answer.
                if (dialog != null && dialog.isShowing()) {
                    String[] dialog = watched();
                    // A dialog titled "Ready to play" is success, and its text is the message; any
                    // other title is a refusal.
                    if (dialog[0].equals("Ready to play")) {
                        done(result.ok(dialog[1]));
                    } else {
                        done(result.fail("refused", (dialog[0].isEmpty() ? "" : dialog[0]
                                + ": ") + dialog[1]));
                    }
                    return;
                }
                Object job = Up.job(app);
                if (job != null) {
                    try {
                        // The job counts only for this title and only if it was updated at most 2
                        // s before the request: a request at 10000 ms accepts updates from 8000 ms
                        // on, so an older job is not mistaken for this one.
                        if (titleId.equalsIgnoreCase(Up.jobText(job, "titleId"))
                                && ((Number) Up.call(job, "updated")).longValue()
                                        >= r.time - 2000) {
                            String state = Up.jobText(job, "state");
                            if (state.equals("running") || state.equals("pending")
                                    || state.equals("paused")) {
                                watched();
                                done(result.ok("Preparing started. Its progress is under \"job\"."));
                                return;
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException job2) {
                        // not readable now: looked at again on the next round
                    }
                }
                if (System.currentTimeMillis() > until) {
                    watched();
                    done(result.fail("no_answer", "The Prepare card gave no answer in "
                            + (PREPARE_MS / 1000) + " s. \"job\" says how it stands."));
                    return;
                }
                // The same runnable is posted again, so one poll runs at a time until an answer or
                // the deadline.
                UI.postDelayed(this, 500);
            }
        }, 500);
    }

    /**
     * job on the launcher's screen: resumes the held build queue, builds a
     * failed build again, or presses the Prepare card's Resume, Retry or
     * Try anyway.
     */
    private static void job(Activity activity, Request r, Result result)
            throws Request.Bad, ReflectiveOperationException {
        String asked = r.titleId(false);
        String action = r.action();
        home(activity);
        BuildQueue queue = BuildPipeline.queueNow();
        BuildQueue.Item next = queue == null ? null : queue.next();
        // resume releases a held build queue when it has a next game and that game matches any
        // title given.
        if (action.equals("resume") && BuildPipeline.held()
                && next != null && (asked == null || asked.equalsIgnoreCase(next.titleId()))) {
            BuildPipeline.release(app); // the Up next card's Resume
            result.ok("The build queue goes on with " + next.name() + " (the Up next card's Resume).")
                    .put("what", "queue");
            return;
        }
        Map<String, Object> failed = CtlPort.buildCard();
        // A failed build card counts only when it reports failed and, if a title was asked, it is
        // that title.
        String failedTitle = failed != null && Boolean.TRUE.equals(failed.get("failed"))
                ? String.valueOf(failed.get("title_id")) : null;
        if (failedTitle != null && asked != null && !asked.equalsIgnoreCase(failedTitle)) {
            failedTitle = null;
        }
        boolean anyway = action.equals("try_anyway");
        // A failed build is built again; Try anyway on a title the launcher would ask about goes
        // through build with confirm set.
        if (failedTitle != null
                || (anyway && asked != null && CtlPort.wouldAsk(activity, asked))) {
            build(activity, result, failedTitle != null ? failedTitle : asked, anyway);
            return;
        }
        Object panel = Up.panel(activity);
        Object pack = panel == null ? null : Up.panelJob(panel);
        // && binds before ||: no card job at all, or a card job for another title than the one
        // asked, means there is no job to act on.
        if (pack == null || asked != null && !asked.equalsIgnoreCase(Up.jobText(pack, "titleId"))) {
            throw new Request.Bad("no_job", "No stopped build or Prepare job"
                    + (asked != null ? " of " + asked + "." : "."));
        }
        // needAccess may show a dialog; the watch around it takes and dismisses that dialog, and
        // the finally clause ends the watch on every path.
        watch();
        boolean access;
        try {
            access = Up.needAccess(activity,
                    (File) Up.call(pack, "dump"));
        } finally {
            watched();
        }
        if (access) {
            throw new Request.Bad("need_access", "The app needs All files access to read the dump.");
        }
        // Try anyway is pressed only when the card offers it.
        if (anyway) {
            if (!Up.panelOffersAnyway(panel)) {
                throw new Request.Bad("not_offered",
                        "The Prepare card does not offer Try anyway now (it does after "
                        + "a failure that an untested version explains).");
            }
            Up.panelTryAnyway(panel, pack);
            result.ok("The job goes on with its checks relaxed (the card's Try anyway): "
                    + "the game may not start or may draw wrongly.");
            return;
        }
        // The card's button label: "Pause" means the job runs, empty means nothing is offered, any
        // other label is the button pressed below.
        String was = Up.panelButton(panel);
        if (was.equals("Pause")) {
            throw new Request.Bad("running", "The job runs already.");
        }
        if (was.isEmpty()) {
            throw new Request.Bad("not_offered", "The Prepare card offers no Resume or Retry now: "
                    + Up.jobText(pack, "state") + ".");
        }
        watch();
        try {
            Up.panelGoOrPause(panel);
        } catch (Throwable upstream) {
            watched();
            throw upstream;
        }
        // A dialog shown by the press becomes the refusal; otherwise the press is the answer.
        String[] dialog = watched();
        if (dialog != null) {
            throw refusal(dialog);
        }
        result.ok("The card's " + was + " was pressed.").put("button", was);
    }

    /** Covers the screens while a build or Prepare job runs. */
    private static void screensOff(Activity activity, Result result)
            throws Request.Bad, ReflectiveOperationException {
        Object job = Up.job(app);
        // Covering is refused unless a build is busy or a Prepare job is in state running.
        if (!BuildPipeline.busy() && (job == null
                || !"running".equals(Up.jobText(job, "state")))) {
            throw new Request.Bad("nothing_builds", "Screens off is for a running build: "
                    + "nothing builds now.");
        }
        ScreensOff.show(activity);
        // on() is checked after show, so a cover that did not appear fails the command.
        if (!ScreensOff.on()) {
            throw new Request.Bad("refused", "The screens could not be covered.");
        }
        result.ok("The screens are black while it builds. A tap, a pad button or "
                + "screens_off with on=false brings them back.");
    }

    /** A game start as started() reported it. */
    static final class Launch {
        /**
         * The values started() was given, as play reports them.
         */
        final String titleId;
        final String game;
        final String pack;
        final long time;

        Launch(String titleId, String game, String pack) {
            this.titleId = titleId;
            this.game = game;
            this.pack = pack;
            // When started() recorded this start, in milliseconds of wall-clock time.
            this.time = System.currentTimeMillis();
        }
    }
}
