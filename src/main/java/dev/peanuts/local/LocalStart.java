package dev.peanuts.local;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.build.NspDirect;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.mods.ModRuntime;
import dev.peanuts.mods.ModStore;
import dev.peanuts.settings.ModsSection;
import dev.peanuts.users.UsersPort;
import dev.peanuts.users.WhoPlaysActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Writes and reads the local/armed marker that turns the next start of a game into a Local start. */
public final class LocalStart {

    static final String TAG = "peanuts-local";

    private static final String ARMED = "local/armed";

    /** The sentence for a marker that could not be written. */
    static final String NOT_ARMED =
            "The game was not started. Peanuts could not write to its own storage. Try again.";

    /** The sentence for a phone without a reachable address. */
    public static final String NO_WIFI = "Connect to a Wi-Fi network or turn on this phone's hotspot "
            + "first. Others join you there.";

    /** The marker of a start to come: its role and room, read back when the game starts. */
    static File armedFile(Context context) {
        return new File(context.getFilesDir(), ARMED);
    }

    /**
     * Writes the marker atomically through a temporary file. A failed write returns false and
     * leaves the reason in the log.
     */
    public static boolean arm(Context c, String id, RoomCode.Endpoint room) {
        // Only the side effect is wanted; the returned id is dropped. If playerId makes a new id,
        // it is kept in the preferences unless this runs in the ":game" process.
        playerId(c, "78626c000000000153574e4154495645");
        long now = SystemClock.elapsedRealtime();
        // A null room arms a host start; any other room arms a join to that endpoint.
        ArmedStart started = room == null
                ? ArmedStart.host(id, now) : ArmedStart.join(id, room, now);
        File armed = armedFile(c);
        // The marker is written beside its final name and then renamed, so a reader never sees a
        // half-written marker.
        File tmp = new File(armed.getPath() + ".tmp");
        try {
            File dir = armed.getParentFile();
            // mkdirs() returns false for a directory that already exists, so isDirectory() is
            // checked first to keep that case from counting as a failure.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            Files.write(tmp.toPath(), started.text().getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(armed)) {
                throw new IOException("cannot write " + armed);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "not armed: " + e);
            // Removes any leftover temporary file after a failed write or rename.
            tmp.delete();
            return false;
        }
    }

    public static void clear(Context c) {
        // The delete result is ignored, so clearing a missing marker is no error.
        armedFile(c).delete();
    }

    /**
     * Arms a start asked for over the control channel.
     *
     * Returns the whole error sentence, or null when the start is armed.
     */
    public static String startForCtl(Context c, String id, String kind, String room) {
        // The title id must be exactly 16 hex digits, in either case. A bad id wins over any
        // problem with kind or room.
        if (id == null || !id.matches("[0-9A-Fa-f]{16}")) return "Pick a game first.";
        RoomCode.Endpoint endpoint;
        if ("join".equals(kind)) {
            // A null problem means the room text is usable for RoomCode.join.
            String problem = RoomCode.joinError(room);
            if (problem != null) return problem;
            endpoint = RoomCode.join(room);
        } else if ("host".equals(kind)) {
            // The address is only checked here, not kept. A host marker stores no endpoint.
            if (hostAddress(c) == null) return NO_WIFI;
            endpoint = null;
        } else {
            return "Choose Host a room or Join a room.";
        }
        if (!arm(c, id, endpoint)) return NOT_ARMED;
        return null;
    }

    /** The one lookup of the phone's reachable address. */
    public static RoomCode.Endpoint hostAddress(Context c) {
        return LanAddress.of(c);
    }

    /**
     * Whether Link Play's lines for this game hold DM_COOP=join:, read from LinkPlay.env by
     * reflection.
     */
    public static boolean linkPlaySet(Context c, String id) {
        // Any reflective failure returns false after a log line. A result that is not a List, or a
        // null result, throws a RuntimeException and is caught the same way.
        try {
            Method env = Class.forName("dev.daltavik.android.LinkPlay")
                    .getDeclaredMethod("env", Context.class, String.class);
            env.setAccessible(true);
            for (Object line : (List<?>) env.invoke(null, c, id)) {
                // String.valueOf turns a null line into "null", so a null line is skipped without
                // throwing.
                if (String.valueOf(line).startsWith("DM_COOP=join:")) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "LinkPlay.env: " + e);
        }
        return false;
    }

    /** A mods forecast: its fingerprint value and how many mods and cheats are on. */
    public static final class Mods {
        public final String value;
        public final int on;
        Mods(String value, int on) {
            this.value = value;
            this.on = on;
        }
    }

    /**
     * The mods forecast of the game a start here would start: the pack to play, the code mods
     * that contribute, and the cheats found for the game.
     */
    public static Mods modsForecast(Context c, String id, String rom, String name) {
        String pack = ModsSection.packToPlay(c, id, rom, name, null);
        File game = new File(rom);
        File patch = pack == null ? null : new File(pack);
        // The cheats folder is files/cheats/<id> as given, or else mods_stage/<ID in upper
        // case>/cheats. A folder counts only if it holds at least one .txt file, and null means no
        // cheats.
        File armed = new File(new File(c.getFilesDir(), "cheats"), id);
        if (!hasTxt(armed)) {
            armed = new File(c.getFilesDir(), "mods_stage/" + id.toUpperCase(Locale.ROOT) + "/cheats");
        }
        if (!hasTxt(armed)) armed = null;
        // save() follows lines(), which is given these hashes.
        ModsFingerprint.Hashes hashes = new ModsFingerprint.Hashes(hashes(c, id));
        List<ModStore.Mod> mods = contributing(NspDirect.gameHome(game), id, patch);
        String mods0 = ModsFingerprint.value(ModsFingerprint.lines(mods, armed, null, hashes));
        hashes.save();
        // on counts the contributing code mods plus the cheats that cheatsOn finds. A null cheats
        // folder is passed through as is.
        return new Mods(mods0, mods.size() + ModsFingerprint.cheatsOn(armed));
    }

    /** Where a game's file fingerprints persist: one file per game, beside the other local state. */
    private static File hashes(Context c, String id) {
        // The id is upper-cased, so "0100abc" and "0100ABC" share local/hashes-0100ABC.tsv.
        return new File(c.getFilesDir(), "local/hashes-" + id.toUpperCase(Locale.ROOT) + ".tsv");
    }

    private static boolean hasTxt(File dir) {
        // File.list returns null for a missing path or a non-directory. The match ignores case, so
        // "A.TXT" counts.
        String[] names = dir.list((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".txt"));
        return names != null && names.length > 0;
    }

    /** The code mods a start of this game runs with, given the pack it plays. */
    private static List<ModStore.Mod> contributing(File rom, String id, File patch) {
        List<ModStore.Mod> all = ModRuntime.mods(rom, id);
        return ModStore.contributing(all,
                ModStore.playsVariant(id, ModStore.enabledCodeMods(all), patch));
    }

    /**
     * The player id for the given account, or the one kept in the preferences.
     *
     * A newly made id is kept in the preferences, except in the game process.
     */
    static String playerId(Context c, String account) {
        // MODE_MULTI_PROCESS is used because the ":game" process reads the same preferences.
        SharedPreferences prefs = c.getSharedPreferences("peanuts", Context.MODE_MULTI_PROCESS);
        String minted = prefs.getString("local_player_id", null);
        String id = PlayerId.forUser(account, minted, new SecureRandom());
        // A new id is one equal to neither the account nor the kept id.
        if (!id.equals(account) && !id.equals(minted)) {
            if (Application.getProcessName().endsWith(":game")) {
                Log.w(TAG, "[RED] no player ID in the preferences: this start uses a new one, not kept");
                return id;
            }
            // commit() writes before returning, so the id is stored by the time this method
            // returns.
            prefs.edit().putString("local_player_id", id).commit();
        }
        return id;
    }

    /**
     * This state is static, so only one held start exists at a time. hold sets it, lines and
     * complete read it, and a later hold replaces it.
     */
    private static Activity held;
    private static ArmedStart run;
    private static List<String> modLines;
    private static String modsLine;
    private static String uid;
    /** The user this start was made for. */
    private static String startUser;
    private static WifiManager.WifiLock wifi;

    /**
     * Takes an armed start for this activity and checks the game's mods off the UI thread.
     *
     * Returns true while the check runs; ready runs on the main thread once it is done.
     */
    public static boolean hold(Activity activity, String id, TextView line,
            Runnable ready) {
        // A second call for the same activity does nothing, so the marker is read once per
        // activity. While a shader capture is active, the marker is left in place.
        if (held == activity || ShaderCapture.active(activity)) return false;
        held = activity;
        modsLine = null;
        // take() deletes the marker even when it is for another game. A null run makes lines() and
        // complete() no-ops and active() false.
        run = take(activity, id);
        if (run == null) return false;
        File rom = new File(activity.getIntent().getStringExtra("game"));
        File patch = new File(activity.getIntent().getStringExtra("pack"));
        line.setText(activity.getIntent().getStringExtra("name") + ": checking its mods\u2026");
        Runnable hint = () -> Toast
                .makeText(activity, "Checking this game's mods for the room\u2026", Toast.LENGTH_LONG)
                .show();
        Handler handler = new Handler(Looper.getMainLooper());
        // The hint shows only if the check takes longer than 1.5 s. The check's result cancels it.
        handler.postDelayed(hint, 1500);
        new Thread(() -> {
            List<String> result;
            try {
                ModsFingerprint.Hashes hashes = new ModsFingerprint.Hashes(hashes(activity, id));
                result = ModsFingerprint.lines(contributing(NspDirect.gameHome(rom), id, patch),
                        null, null, hashes);
                hashes.save();
            } catch (RuntimeException e) {
                /* the start still goes on, with a fingerprint that matches no other device */
                Log.w(TAG, "[RED] the mods could not be read: " + e);
                result = Collections.singletonList("unreadable");
            }
            List<String> found = result;
            handler.post(() -> {
                handler.removeCallbacks(hint);
                // For a finishing activity, ready never runs and modLines keeps its earlier value.
                if (activity.isFinishing()) return;
                modLines = found;
                ready.run();
            });
        }, "peanuts-local-mods").start();
        return true;
    }

    /**
     * Reads and deletes the marker, and returns the armed start if it is one for this game.
     */
    private static ArmedStart take(Activity activity, String id) {
        File armed = armedFile(activity);
        String text = null;
        try {
            if (armed.isFile()) {
                text = new String(Files.readAllBytes(armed.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.w(TAG, "armed start: " + e);
        }
        // The marker is deleted whether or not it was read or matched, so it can arm at most one
        // start.
        if (armed.exists() && !armed.delete()) {
            Log.w(TAG, "armed start not deleted: " + armed);
        }
        ArmedStart armedStart = ArmedStart.take(text, id, SystemClock.elapsedRealtime());
        // A missing marker is a plain start and is not logged.
        if (armedStart == null && text != null) {
            Log.i(TAG, "an armed start that is not for this start"
                    + " (another game, too old or damaged): plain start");
        }
        return armedStart;
    }

    /**
     * The start's lines for a held Local start, with this start's player id; any other start
     * keeps the given lines.
     */
    public static List<String> lines(Activity activity, String id, List<String> settings) {
        // Only the activity that hold() took the start for gets Local lines. The Local lines
        // replace settings entirely.
        if (run == null || held != activity) return settings;
        // startUser is kept so that complete() can look up the host's nickname.
        uid = playerId(activity, startUser =
                WhoPlaysActivity.startUser(activity, activity.getIntent(), UsersPort.defaultUid(activity)));
        /* a placeholder that complete() settles with the real fingerprint */
        modsLine = new String("DM_COOP_MODS=0000000000000000");
        Log.i(TAG, (run.host ? "host" : "join " + run.join)
                + (settings.isEmpty() ? "" : "; Link Play's lines left out for this start"));
        return run.lines(uid, modsLine);
    }

    /**
     * Settles the mods line with the fingerprint that includes the picked cheats and variant,
     * takes the Wi-Fi lock and, for a host, starts the room's beacon.
     */
    public static void complete(Activity activity, List<String> base, List<String> settings) {
        // Runs only after lines() for this activity. Clearing modsLine below makes a second call a
        // no-op.
        if (run == null || modsLine == null || held != activity) return;
        String id = run.titleId;
        List<String> profile = new ArrayList<>(base);
        // settings follow base, so a value set in settings comes later in the list than one from
        // base.
        profile.addAll(settings);
        String armed = ArmedStart.last("DM_CHEATS", profile);
        String variant = ArmedStart.last("DM_PATCH_VARIANT", profile);
        List<String> table = new ArrayList<>(modLines);
        table.addAll(ModsFingerprint.lines(Collections.emptyList(),
                armed == null || armed.isEmpty() ? null : new File(armed), variant, null));
        String mods = ModsFingerprint.value(table);
        if (!ArmedStart.settle(settings, modsLine, mods)) {
            Log.w(TAG, "[RED] the DM_COOP_MODS line was not found: "
                    + "the start runs with 0000000000000000");
        }
        modsLine = null;
        Log.i(TAG, "mods " + mods + (variant != null ? " (variant " + variant + ")" : ""));
        // Both host and join starts take the lock. Only a host starts a beacon.
        wifiLock(activity);
        // Build and display are left null so that beaconStart looks them up locally.
        if (run.host) beaconStart(activity, new Host(id, null, null, mods,
                nickname(activity, startUser), uid));
    }

    /** The name of the user with this uid, or "Player". */
    private static String nickname(Context c, String uid) {
        // The first user with a matching uid wins. With no match, the name is "Player".
        for (UsersPort.User u : UsersPort.list(c)) if (u.uid.equals(uid)) return u.name;
        return "Player";
    }

    /** What a hosted room announces. */
    public static final class Host {
        public final String titleId;
        public final String build;
        public final String display;
        public final String mods;
        /** The host's nickname. */
        public final String nickname;
        /** The host's own player id. */
        public final String playerId;
        public Host(String id, String b, String d, String m, String n, String u) {
            titleId = id; build = b; display = d; mods = m; nickname = n; playerId = u;
        }
    }

    /** Starts the room's beacon off the UI thread; a missing build or display is looked up locally. */
    private static void beaconStart(Activity activity, Host host) {
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            // The local lookup runs only when build or display is missing. If just one is missing,
            // the other still comes from host.
            RoomCompat.Local local = host.build != null && host.display != null
                    ? null : RoomBrowser.local(context, host.titleId, false);
            String build = host.build != null ? host.build : local.build;
            String display = host.display != null ? host.display : local.display;
            RoomBeacon.start(context, host.titleId, build, display, host.mods, host.nickname);
        }, "pn-local-beacon").start();
    }

    private static void wifiLock(Context context) {
        WifiManager wm = context.getApplicationContext().getSystemService(WifiManager.class);
        // At most one lock is made per process. Once one is held, later calls return here.
        if (wm == null || wifi != null) return;
        try {
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, TAG);
            // Without reference counting, one release() frees the lock however often it was
            // acquired.
            wifi.setReferenceCounted(false);
            wifi.acquire();
        } catch (RuntimeException e) {
            Log.w(TAG, "Wi-Fi lock: " + e);
            // Cleared so that a later start can try again.
            wifi = null;
        }
    }

    /**
     * Stays true after the game starts until a hold() finds no armed start.
     */
    public static boolean active() {
        return run != null;
    }

    private LocalStart() {
    }
}
