package dev.daltavik.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.CompoundButton;

import dev.peanuts.ingame.Look;

/** What the in-game Mods panel shares with the other panels: the look of its switches, and a
 *  restart that takes changed mods or cheats into the game. */
final class ModsPanel {
    private ModsPanel() {}

    /** A panel switch: the panel's text colour and a finger-sized row. */
    static void style(Context c, CompoundButton b) {
        float d = c.getResources().getDisplayMetrics().density;
        b.setTextColor(Look.TEXT);
        b.setTextSize(15);
        b.setMinHeight(Math.round(48 * d));
        b.setPadding(b.getPaddingLeft(), Math.round(6 * d), b.getPaddingRight(),
                Math.round(6 * d));
    }

    /**
     * Starts the activity again in a fresh process: the same intent is set to start half a second
     * later, then this process ends. The host runs once per process, so a game needs this to take
     * changed mods or cheats. The stop is recorded, so it is not reported as a crash.
     */
    static void restart(Activity a) {
        Intent again = new Intent(a.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(a, 0, again,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        if (am != null)
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pi);
        if (a instanceof GameActivity) ExitWatch.stopped();
        a.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
