package dev.peanuts.ui;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import dev.peanuts.PeanutsPrefs;

/**
 * Turns UI events into haptic feedback and sound cues, rate-limited per {@link Word}.
 */
final class Haptics {

    /** What a press means, not how it feels. */
    enum Word { TICK, CLICK, HEAVY, EDGE, DONE, REJECT }

    private static final long AFTER_STRONG_MS = 150; // TICK/EDGE stay silent this long after a stronger word
    private static final long[] GAP_MS = // minimum gap between two plays of the same word, by ordinal
        {120, 60, 60, 250, 0, 300};

    private static boolean off; // user turned haptics off
    private static boolean systemOff; // system-wide haptic feedback setting is off
    private static boolean light; // strained device: drop the soft TICK/EDGE haptics
    private static Vibrator vibrator;
    private static Boolean primitives;
    private static long quietUntil; // TICK/EDGE stay silent until this time
    private static long lastStrongAt;
    private static final long[] lastAt = new long[GAP_MS.length];
    private static boolean edgeArmed = true; // EDGE plays once until focus moves again

    private Haptics() {}

    static void refresh(Context c) {
        off = PeanutsPrefs.hapticsOff(c);
        try {
            // A missing setting counts as enabled, and so does a failed read.
            systemOff = Settings.System.getInt(c.getContentResolver(),
                "haptic_feedback_enabled", 1) == 0;
        } catch (RuntimeException ignored) { systemOff = false; }

        light = strained(c);
        // The vibrator is looked up once; later refreshes keep it.
        if (vibrator == null) try {
            VibratorManager vm = (VibratorManager) c.getApplicationContext()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vm == null ? null : vm.getDefaultVibrator();
        } catch (RuntimeException ignored) { vibrator = null; }
        Sounds.refresh(c);
    }

    /** True when power saving, severe heat or touch exploration call for lighter feedback. */
    static boolean strained(Context c) {
        try {
            PowerManager pm = c.getSystemService(PowerManager.class);
            if (pm != null && (pm.isPowerSaveMode()
                    || pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE))
                return true;
            AccessibilityManager am = c.getSystemService(AccessibilityManager.class);
            return am != null && am.isTouchExplorationEnabled();
        } catch (RuntimeException e) { return false; }
    }

    static boolean enabled() { return !off; }

    /** Keeps TICK and EDGE silent for the given number of milliseconds. */
    static void quiet(long ms) {
        // This only extends the window; a shorter call never cuts an existing one short.
        quietUntil = Math.max(quietUntil, SystemClock.uptimeMillis() + ms);
    }

    static void play(View v, Word w) { play(v, w, constant(w), true); }

    /** Like {@link #play(View, Word)}, but without the sound cue. */
    static void buzz(View v, Word w) { play(v, w, constant(w), false); }

    /** Uses the platform's toggle feedback where available. */
    static void toggle(View v, boolean on) {
        Word  w    = on ? Word.CLICK : Word.TICK;
        // Rate limiting still uses the CLICK or TICK word even when the API 34 toggle constants
        // are played.
        int   kind = Build.VERSION.SDK_INT >= 34
                   ? (on ? HapticFeedbackConstants.TOGGLE_ON
                         : HapticFeedbackConstants.TOGGLE_OFF)
                   : constant(w);
        play(v, w, kind, true);
    }

    private static int constant(Word w) {
        switch (w) {
            case TICK:   return Build.VERSION.SDK_INT >= 34
                ? HapticFeedbackConstants.SEGMENT_FREQUENT_TICK : HapticFeedbackConstants.CLOCK_TICK;
            case CLICK:  return HapticFeedbackConstants.VIRTUAL_KEY;
            case DONE:   return HapticFeedbackConstants.CONFIRM;
            case EDGE:   return HapticFeedbackConstants.TEXT_HANDLE_MOVE;
            case HEAVY:  return HapticFeedbackConstants.LONG_PRESS;
            default:     return HapticFeedbackConstants.REJECT;
        }
    }

    private static void play(View v, Word w, int constant, boolean cue) {
        // The timing fields are only read and written from the main thread. A call without a view
        // does nothing.
        if (v == null || Looper.myLooper() != Looper.getMainLooper()) return;
        boolean soft = w == Word.TICK || w == Word.EDGE;
        long now = SystemClock.uptimeMillis();
        // TICK and EDGE are dropped inside a quiet() window and for 150 ms after any other word.
        // For example, a CLICK at 1000 silences a TICK at 1100, but a TICK at 1150 plays.
        if (soft && (now < quietUntil || now - lastStrongAt < AFTER_STRONG_MS)) return;
        int i = w.ordinal();
        // GAP_MS is indexed by ordinal, so its order must follow the Word declaration. For
        // example, a TICK at 1000 followed by one at 1100 is dropped because 100 < 120. DONE's gap
        // of 0 never blocks.
        if (now - lastAt[i] < GAP_MS[i]) return;
        // Timestamps are taken before the off checks, so sound-only or silent plays still count
        // toward gaps and the strong window.
        lastAt[i] = now;
        if (!soft) lastStrongAt = now;
        // The sound cue plays even when haptics are off.
        if (cue) Sounds.play(v.getContext(), Sounds.of(w));
        if (off || systemOff) return;
        // A strained device drops the soft words.
        if (soft && light) return;

        // When the view refuses or cannot perform the constant, the vibrator is driven directly
        // instead.
        if (v.isHapticFeedbackEnabled() && v.performHapticFeedback(constant)) return;
        fallback(w);
    }

    private static void fallback(Word w) {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // Support is checked once and cached. All four primitives must be present, otherwise
            // every word uses a predefined effect.
            if (primitives == null) primitives = vibrator.areAllPrimitivesSupported(
                VibrationEffect.Composition.PRIMITIVE_TICK,
                VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_LOW_TICK,
                VibrationEffect.Composition.PRIMITIVE_QUICK_RISE);

            VibrationEffect fx;
            if (primitives && w == Word.TICK) {
                fx = VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.4f).compose();
            } else if (primitives && w == Word.CLICK) {
                fx = VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.7f).compose();
            } else if (primitives && w == Word.EDGE) {
                fx = VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_LOW_TICK, 0.5f).compose();
            } else if (primitives && w == Word.DONE) {
                fx = VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, 0.5f)
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f, 40)
                    .compose();
            } else {
                // HEAVY maps to a heavy click, REJECT to a double click, TICK and EDGE to a tick,
                // and everything else to a click.
                int pre = w == Word.HEAVY ? VibrationEffect.EFFECT_HEAVY_CLICK
                       : w == Word.REJECT ? VibrationEffect.EFFECT_DOUBLE_CLICK
                       : (w == Word.TICK || w == Word.EDGE) ? VibrationEffect.EFFECT_TICK : VibrationEffect.EFFECT_CLICK;
                fx = VibrationEffect.createPredefined(pre);
            }

            // From API 33 the vibration is tagged as touch feedback.
            if (Build.VERSION.SDK_INT >= 33)
                vibrator.vibrate(fx, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH));
            else vibrator.vibrate(fx);
        } catch (RuntimeException ignored) {}
    }

    /** Shared key listener that plays focus feedback without consuming the key (see {@link #watch}). */
    static final View.OnKeyListener KEYS = (view, keyCode, event) -> {
        focusKey(view, event);
        // The key is not consumed, so default focus handling still runs.
        return false;
    };

    static void focusKey(View host, KeyEvent e) {
        int move;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:    move = View.FOCUS_UP;    break;
            case KeyEvent.KEYCODE_DPAD_DOWN:  move = View.FOCUS_DOWN;  break;
            case KeyEvent.KEYCODE_DPAD_LEFT:  move = View.FOCUS_LEFT;  break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: move = View.FOCUS_RIGHT; break;
            default: return;
        }
        // Key-up and other non-down actions clear the held state and play nothing.
        if (e.getAction() != KeyEvent.ACTION_DOWN) { Motion.held(false); return; }
        boolean held = e.getRepeatCount() > 0;
        Motion.held(held);
        View next = host.focusSearch(move);
        // Focus staying on the host counts as a blocked move.
        if (next != null && next != host) {
            edgeArmed = true;
            if (!held) play(host, Word.TICK); // repeats of a held key stay silent
        } else if (edgeArmed) { // one EDGE per blocked move; a real move re-arms it
            edgeArmed = false;
            play(host, Word.EDGE);
        }
    }

    /** Attaches {@link #KEYS} to every focusable view in the tree. */
    static void watch(View v) {
        // This replaces any key listener already set, and only reaches views present at the time
        // of the call.
        if (v.isFocusable()) v.setOnKeyListener(KEYS);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) watch(g.getChildAt(i));
    }

    /** Wraps a listener so the word plays before it runs. */
    static View.OnClickListener on(Word w, View.OnClickListener l) {
        // The word plays before the wrapped listener runs. A null listener only plays the word.
        return v -> { play(v, w); if (l != null) l.onClick(v); };
    }
}
