package dev.peanuts;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import dev.peanuts.ctl.ExitRecord;
import dev.peanuts.ui.Cracked;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Sends a plain launcher start of Peanuts back to the game that is still
 * running, using what was remembered when that game was started.
 */
public final class GameReturn {
    private static final String PREFS = "peanuts_game_return";
    private static final String GAME_ACTIVITY = "dev.daltavik.android.GameActivity";
    private static final String GAME_PROCESS = ":game";

    //the extras the game activity is started with
    private static final String[] KEYS = { "title_id", "name", "game", "pack" };

    private GameReturn() { }

    /** Remembers the game being started, together with its directories. */
    public static void remember(Context ctx, String titleId, String name,
                                String gameDir, String packDir) {
        // Name is optional; the other three must be present before anything is remembered.
        if (titleId == null || gameDir == null || packDir == null) { return; }
        Cracked.starting(ctx, titleId);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("title_id", titleId)
                .putString("name", name == null ? "" : name)
                .putString("game", gameDir)
                .putString("pack", packDir)
                .apply();
    }

    /** Remembers the display the game was started on. */
    static void startedOn(Context ctx, int display) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("display", display).apply();
    }

    /**
     * Turns a bare launcher start back toward the running game. Returns
     * whether the game was started again.
     */
    public static boolean back(Activity a, Intent intent) {
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) { return false; }
        // Any extra means this is not a bare launcher start.
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) { return false; }
        // This is a quick check for any game process before the prefs and the record file are
        // read.
        if (!processAlive(a, GAME_PROCESS, -1)) { return false; }

        SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Map<String, String> rec = record(a);
        // The record must name the title remembered last, compared case-insensitively, or this
        // gives -1.
        int pid = runningPid(rec, prefs.getString("title_id", null));
        // The recorded pid must belong to a live game process, which ties the record to the
        // process now running.
        if (pid <= 0 || !processAlive(a, GAME_PROCESS, pid)) {
            Log.i("peanuts", "opened from the launcher while a game process runs, but "
                    + (pid <= 0 ? "its run record names " + rec.get("title")
                                        + ", not the game started last"
                                : "the recorded game's process " + pid + " is gone")
                    + ": Home stays");
            return false;
        }

        Intent game = new Intent()
                .setClassName(a, GAME_ACTIVITY);
        for (String k : KEYS) {
            String v = prefs.getString(k, null);
            // A missing key aborts before anything is started. This happens when remember never
            // ran.
            if (v == null) { return false; }
            game.putExtra(k, v);
        }

        try {
            //prefer the display the game was started on
            int display = prefs.getInt("display", -1);
            // -1 means no display was recorded. When startOn gives false, the game is started
            // without a display choice.
            boolean onScreen = display != -1 && Screens.startOn(a, game, display);
            if (!onScreen) { a.startActivity(game); }
            Log.i("peanuts", "opened from the launcher while "
                    + prefs.getString("name", "a game") + " runs: back to the game"
                    + (onScreen ? " on display " + display : ""));
            return true;
        } catch (RuntimeException e) {
            Log.w("peanuts", "could not go back to the running game: " + e);
            return false;
        }
    }

    private static Map<String, String> record(Context ctx) {
        File f = new File(ctx.getFilesDir(), "last-exit.txt");
        String text = null;
        try {
            // A file that is missing, not regular, or 4096 bytes or more is treated as no record.
            if (f.isFile() && f.length() < 4096) {
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
            //an unreadable record is parsed as no record
        }
        return ExitRecord.parse(text);
    }

    /**
     * The pid the record holds for the given title, or -1 when the record
     * names another title or holds no positive pid.
     */
    public static int runningPid(Map<String, String> rec, String pinnedTitle) {
        String tg = rec.get("title");
        if (pinnedTitle == null || tg == null
                || !tg.equalsIgnoreCase(pinnedTitle)) { return -1; }
        int pid = ExitRecord.pid(rec);
        // A zero or negative pid becomes -1.
        return pid > 0 ? pid : -1;
    }

    /**
     * Whether a process whose name ends with the given suffix is running and,
     * for a positive pid, has exactly that pid. False when the list cannot be
     * read.
     */
    public static boolean processAlive(Context ctx, String name, int pid) {
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> ps =
                am == null ? null : am.getRunningAppProcesses();
        if (ps != null) {
            for (ActivityManager.RunningAppProcessInfo p : ps) {
                // The suffix match ignores the package part of the process name. A pid of 0 or
                // less accepts any pid.
                if (p.processName != null && p.processName.endsWith(name)
                        && (pid <= 0 || p.pid == pid)) { return true; }
            }
        }
        return false;
    }
}
