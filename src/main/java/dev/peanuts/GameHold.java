package dev.peanuts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import dev.peanuts.ingame.PlayersList;
import dev.peanuts.ingame.PlayersTab;
import dev.peanuts.local.RoomState;

import java.util.Objects;

/**
 * Foreground service held while a game runs. Its notification shows the game,
 * and, while the local player hosts a room, the room line, refreshed every
 * second.
 */
public final class GameHold extends Service {
    private static final String TAG = "peanuts";

    private static final String CHANNEL = "peanuts_game";
    /**
     * The same id is used by startForeground and notify, so room updates replace the foreground
     * notification.
     */
    private static final int NOTE = 7101;
    private static final long ROOM_MS = 1000L;

    /**
     * These flags are static so they outlive each service instance. A stop can arrive before the
     * started instance exists.
     */
    private static boolean pending;     //a start is requested but has not run yet
    private static boolean up;          //onStartCommand has run
    private static boolean stopping;    //a stop is in flight
    private static boolean wanted;      //the last call was start, not stop

    public static void start(Context ctx, String name) {
        wanted = true;
        // A second start while one is pending only updates wanted; the pending onStartCommand
        // reads it.
        if (pending) { return; }
        // A start during a stop in flight starts the service again.
        if (up && !stopping) {
            return; //already running
        }
        try {
            ctx.startForegroundService(
                    new Intent(ctx, GameHold.class).putExtra("name", name));
            // Set only after the call returned, so a failed start leaves the flags unchanged.
            pending = true;
            stopping = false;
        } catch (RuntimeException e) {
            Log.w(TAG, "game hold not started: " + e);
        }
    }

    public static void stop(Context ctx) {
        wanted = false;
        // With nothing up there is nothing to stop.
        if (pending || !up) {
            //a pending start reads wanted and stops itself
            return;
        }
        try {
            ctx.stopService(new Intent(ctx, GameHold.class));
            stopping = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "game hold stop: " + e);
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable room = this::room;

    private String name;
    private String hosting; //last rendered room line, null for none

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pending = false;
        up = true;
        name = intent == null ? null : intent.getStringExtra("name");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Game running", NotificationManager.IMPORTANCE_MIN));
        }
        // This forces the first tick to post the room line whenever one exists.
        hosting = null;
        Notification note = note();
        try {
            // startForeground runs even for a start that is no longer wanted, since a service
            // started with startForegroundService must enter the foreground.
            startForeground(NOTE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (RuntimeException e) {
            Log.w(TAG, "game hold: " + e);
            stopSelf();
            return START_NOT_STICKY;
        }
        //a stop asked for while this start was pending
        if (!wanted) {
            stopping = true;
            stopSelf();
        }
        //never leave two ticks running
        ui.removeCallbacks(room);
        // The tick only runs for a start that is still wanted.
        if (wanted) { ui.postDelayed(room, ROOM_MS); }
        return START_NOT_STICKY;
    }

    private Notification note() {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true);
        boolean named = name != null && !name.isEmpty();
        if (hosting == null) {
            return b.setContentTitle(named ? name : "Game running")
                    .setContentText("Playing").build();
        }
        return b.setContentTitle(named ? "Hosting " + name : "Hosting a room")
                .setContentText(hosting)
                .setStyle(new Notification.BigTextStyle().bigText(
                        hosting + "\nKeep this screen on, or everyone leaves the room."))
                .build();
    }

    private void room() {
        RoomState state = Bridge.localRoomSafe();
        PlayersList.seen(state, SystemClock.elapsedRealtime());
        //the room code is only passed while the local player hosts a room
        String hosting = PlayersList.hosting(state,
                state.host && state.inRoom() ? PlayersTab.roomCode(this, state) : null);
        // The notification is posted again only when the line changes, not every second.
        if (!Objects.equals(hosting, this.hosting)) {
            this.hosting = hosting;
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                try {
                    nm.notify(NOTE, note());
                } catch (RuntimeException e) {
                    Log.w(TAG, "game hold note: " + e);
                }
            }
        }
        // The tick reschedules itself; only onDestroy or the next onStartCommand removes it.
        ui.postDelayed(room, ROOM_MS);
    }

    @Override
    public void onDestroy() {
        ui.removeCallbacks(room);
        //a start still pending keeps the service counted as up
        if (!pending) { up = false; }
        stopping = false;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
