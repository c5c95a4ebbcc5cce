package dev.daltavik.android;

import android.content.Context;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays the game's rumble on each player's vibrator: the controller's own, or the phone's.
 *
 * Rumble levels arrive from native code; a ticker folds them into an envelope that decays,
 * and only sends a new one-shot vibration when the level changes noticeably or the running
 * one needs renewing.
 */
final class Rumble {
    /** How often the envelope is stepped. */
    private static final int TICK_MS = 40;
    /** A held level is re-sent after this long so the vibration doesn't run out. */
    private static final long RENEW_NS = 1_000_000_000L;
    /** The smallest amplitude change that is sent on its own. */
    private static final int STEP = 6;
    /** How much of the previous output survives each tick. */
    private static final float DECAY = 0.6f;

    private final VibrationAttributes attrs;
    private final Vibrator phone;
    private final Map<Integer, Vibrator> byPlayer = new HashMap<>();
    private final Map<Vibrator, Env> env;
    /**
     * Read without the lock in onRumble.
     */
    private volatile boolean muted;
    private ScheduledExecutorService ticker;

    private static final class Env {
        float now;
        float peak;
        float out;
        int amp;
        long sentAt;
    }

    Rumble(Context ctx) {
        // Media usage for the vibration attributes.
        this.attrs = Build.VERSION.SDK_INT >= 33
                ? new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_MEDIA).build()
                : null;
        // Keyed by the vibrator object itself, not by equals.
        this.env = new IdentityHashMap<>();
        VibratorManager vm = ctx.getSystemService(VibratorManager.class);
        Vibrator v = vm != null ? vm.getDefaultVibrator() : null;
        // Null when there is no manager or no vibrator hardware. Player 1 then has no route.
        this.phone = v != null && v.hasVibrator() ? v : null;
    }

    /**
     * Register as the native rumble listener and route player 1 to the phone.
     * Returns false when the listener could not be set.
     */
    boolean start() {
        if (!Native.setRumbleListener(this)) {
            return false;
        }
        set(0, phone);
        Native.note("rumble: "
                + (phone != null ? "the phone's vibrator"
                   + (phone.hasAmplitudeControl() ? "" : " (no amplitude control: full strength)")
                   : "no vibrator in the phone"));
        return true;
    }

    /** Route a device's player to the controller's vibrator, else player 1 to the phone, else none. */
    void route(int id) {
        int player = Native.devicePlayer(id);
        InputDevice dev = InputDevice.getDevice(id);
        if (player < 0 || dev == null) {
            return;
        }
        VibratorManager vm = dev.getVibratorManager();
        int[] ids = vm.getVibratorIds();
        // A controller with vibrators uses its own default one. Without one, only player 1 falls
        // back to the phone.
        Vibrator v = ids.length > 0 ? vm.getDefaultVibrator()
                : (player == 0 ? phone : null);
        if (set(player, v)) {
            Native.note("rumble: player " + (player + 1) + " (" + dev.getName() + ") on "
                    + (v == null ? "no vibrator" : ids.length > 0
                        ? "the controller's vibrator" : "the phone's vibrator"));
        }
    }

    /**
     * The controller list changed: reset every player's route (player 1 back to the phone),
     * then route the given devices again.
     */
    void reroute(Iterable<Integer> pads) {
        Integer[] old;
        synchronized (this) {
            // The keys are copied under the lock because set takes the lock itself and changes
            // byPlayer.
            old = byPlayer.keySet().toArray(new Integer[0]);
        }
        for (int player : old) {
            set(player, player == 0 ? phone : null);
        }
        for (int id : pads) {
            route(id);
        }
    }

    /** @return whether the route actually changed. */
    private boolean set(int player, Vibrator v) {
        Vibrator prev;
        synchronized (this) {
            prev = byPlayer.get(player);
            // containsKey tells a stored null route from no entry, so a first route to no vibrator
            // is still recorded and reported to native code.
            if (prev == v && byPlayer.containsKey(player)) {
                return false;
            }
            byPlayer.put(player, v);
            // One vibrator may serve several players: drop its state only when no player uses it.
            if (prev != null && !byPlayer.containsValue(prev)) {
                env.remove(prev);
            }
        }
        // The old vibrator is stopped outside the lock.
        if (prev != null) {
            prev.cancel();
        }
        Native.rumbleRoute(player, v != null);
        return true;
    }

    /** Called from native code with the motor levels: fold them into the envelope. */
    void onRumble(int player, float low, float high) {
        if (muted) {
            return;
        }
        synchronized (this) {
            Vibrator vib = byPlayer.get(player);
            if (vib == null) {
                return;
            }
            Env e = env.computeIfAbsent(vib, k -> new Env());
            // Only the low-frequency motor's level is used.
            e.now = Math.max(0f, Math.min(1f, low));
            // peak keeps the strongest level since the last tick, so a burst shorter than TICK_MS
            // still plays. tick clears it.
            e.peak = Math.max(e.peak, e.now);
            // The ticker is created once, on the first nonzero level, and runs at once (initial
            // delay 0).
            if (ticker == null && e.now > 0f) {
                ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "rumble");
                    t.setDaemon(true);
                    return t;
                });
                ticker.scheduleAtFixedRate(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Step every envelope and send the vibrations whose amplitude (0..255) should change. */
    private void tick() {
        Map<Vibrator, Integer> send = new IdentityHashMap<>();
        long now = System.nanoTime();
        synchronized (this) {
            for (Map.Entry<Vibrator, Env> it : env.entrySet()) {
                Env e = it.getValue();
                float want = Math.max(e.peak, e.now);
                e.peak = 0f;
                // Decay from the previous output, but rise at once to a stronger level.
                e.out = Math.max(want, e.out * DECAY);
                if (e.out < 0.02f) {
                    e.out = 0f;
                }
                int amp = e.out <= 0f ? 0
                        : Math.max(1, Math.min(255, Math.round((float) Math.sqrt(e.out) * 255f)));
                boolean fall = amp == 0 && e.amp != 0;   // an effect was taken down
                boolean renew = amp != 0 && e.amp != 0
                        && now - e.sentAt >= RENEW_NS;   // holding: keep the motor alive
                // Changes smaller than STEP are held back, except turning on from 0 or off to 0.
                boolean move = amp != e.amp
                        && (amp == 0 || e.amp == 0 || Math.abs(amp - e.amp) >= STEP);
                if (fall || renew || move) {
                    e.amp = amp;
                    e.sentAt = now;
                    send.put(it.getKey(), amp);
                }
            }
        }
        // Vibrators are driven outside the lock.
        for (Map.Entry<Vibrator, Integer> it : send.entrySet()) {
            if (it.getValue() == 0) {
                it.getKey().cancel();
            } else if (Build.VERSION.SDK_INT >= 33) {
                // Each one-shot lasts 2000 ms while a held level is re-sent every second, so the
                // motor doesn't stop between sends.
                it.getKey().vibrate(VibrationEffect.createOneShot(2000, it.getValue()), attrs);
            } else {
                it.getKey().vibrate(VibrationEffect.createOneShot(2000, it.getValue()));
            }
        }
    }

    /** Muting also stops everything that is playing now. */
    void mute(boolean on) {
        muted = on;
        if (on) {
            stopAll();
        }
    }

    void stopAll() {
        Vibrator[] all;
        synchronized (this) {
            all = byPlayer.values().toArray(new Vibrator[0]);
            // amp is zeroed too, so the next tick sends no second cancel and any new level counts
            // as a start.
            for (Env e : env.values()) {
                e.out = 0f;
                e.peak = 0f;
                e.now = 0f;
                e.amp = 0;
            }
        }
        for (Vibrator v : all) {
            if (v != null) {
                v.cancel();
            }
        }
    }
}
