package dev.daltavik.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import dev.peanuts.Companion;
import dev.peanuts.CompanionBeside;
import dev.peanuts.TvPicture;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.display.RotationWatch;
import dev.peanuts.display.RunningDisplayMode;
import dev.peanuts.local.LocalStart;
import dev.peanuts.ui.PrepareCover;
import dev.peanuts.ui.StartCover;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Hosts the running game: its surface, input and lifecycle, and the in-game panel. */
public final class GameActivity extends Activity implements SurfaceHolder.Callback, InputManager.InputDeviceListener {

    /**
     * Static, so it outlives this activity. It is set when the game is stopped other than by a
     * configuration change and cleared on the next start.
     */
    private static boolean hostInBackground;

    // The axes forwarded to the core, in this order.
    private static final int[] AXES = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
        MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
        MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE};

    private AudioManager audio;
    private AudioManager.OnModeChangedListener audioMode;
    private TouchControls controls;
    private AudioFocusRequest focus;
    private boolean input;
    private PadOrder order;
    private PadMotion padMotion;
    private SidePanel panel;
    private boolean paused;
    private TextView pausedView;
    private PrepareCover prewarmCover;
    private boolean resumedNow;
    private FrameLayout rootView;
    private volatile Rumble rumble;
    private boolean started;
    private boolean stopped;
    private final RunningDisplayMode runningDisplayMode = new RunningDisplayMode();
    private final HashSet<Integer> pads = new HashSet<>();
    private PadPanel.Combo combo = new PadPanel.Combo(0);
    // Keys the game currently holds, per device.
    private final HashMap<Integer, HashSet<Integer>> gameKeys = new HashMap<>();
    // Keys whose press went to the panel; their release is swallowed too.
    private final HashSet<Integer> panelKeys = new HashSet<>();
    /**
     * Posted for the moment the panel combo is due; it opens the panel only if the combo still
     * fires at the current uptime and a panel exists.
     */
    private final Runnable comboHeld = () -> {
        if (panel != null && combo.fire(SystemClock.uptimeMillis())) InGamePanel.toggle(this, true);
    };
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AudioFocus focusState = new AudioFocus();
    private final RotationWatch rotationWatch = new RotationWatch(this, ui, Native::motionRotation);
    private boolean topResumed = true;
    // Axes each device actually reports, cached per device id.
    private final HashMap<Integer, int[]> deviceAxes = new HashMap<>();
    /**
     * Reused for every motion event. It fits because axesOf never returns more axes than AXES
     * holds, and only its first axes.length entries are current.
     */
    private final float[] axisValues = new float[GameActivity.AXES.length];

    // Lets go of every key and axis the game still holds.
    private void releaseGameInput() {
        // Keys are released for every device that holds any. Axes are zeroed only for devices the
        // order lets play, with one zero per cached axis. The axis cache itself is kept.
        if (input) {
            for (Map.Entry<Integer, HashSet<Integer>> entry : gameKeys.entrySet()) {
                for (int key : entry.getValue()) Native.key(entry.getKey(), key, false);
            }
            gameKeys.clear();
            for (Map.Entry<Integer, int[]> entry : deviceAxes.entrySet()) {
                PadOrder order = this.order;
                if (order != null && order.plays(entry.getKey()) && entry.getValue().length > 0) {
                    Native.axes(entry.getKey(), entry.getValue(), new float[entry.getValue().length]);
                }
            }
        }
    }

    void pause() {
        if (started && !paused) {
            paused = true;
            Native.lifecycle(4);
            Native.motionStop();
            if (padMotion != null) padMotion.pause();
            if (rumble != null) rumble.stopAll();
            pausedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Motion restarts only while resumed. Otherwise onResume restarts it, since paused is already
     * false by then.
     */
    private void unpause() {
        if (paused) {
            paused = false;
            pausedView.setVisibility(View.GONE);
            Native.lifecycle(5);
            if (resumedNow) {
                Native.motionStart();
                if (padMotion != null) padMotion.resume();
            }
        }
    }

    private void fitOrientation() {
        int want = orientationFixed()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (getRequestedOrientation() != want) setRequestedOrientation(want);
    }

    private boolean orientationFixed() {
        Display display = getDisplay();
        // Only the default display is ever forced to landscape.
        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) return false;
        Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
        return GameOrientation.fixedLandscape(bounds.width(), bounds.height(), getResources()
                .getDisplayMetrics().density, Prefs.rotationAuto(this));
    }

    private void immersive() {
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        if (c == null) return;
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // Losing focus resets the combo, so a hold cannot carry across the focus change.
        if (f) immersive(); else combo.reset();
        if (f) getWindow().getDecorView().requestUnbufferedDispatch(InputDevice.SOURCE_CLASS_JOYSTICK);
    }

    @Override
    public void onTopResumedActivityChanged(boolean top) {
        super.onTopResumedActivityChanged(top);
        topResumed = top;
        if (top) Companion.gameOnTop(this); else if (started) {
            pinStart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) return;
        // Pause on return only after a real stop, and never over an existing pause, a "no_pause"
        // launch or an active local start.
        if (stopped && !paused && Prefs.pauseOnReturn(this, titleId())
                && !getIntent().getBooleanExtra("no_pause", false) && !LocalStart.active()) {
            paused = true;
            Native.lifecycle(4);
            // The paused label stays hidden while the touch controls are being edited.
            if (!controls.editing()) pausedView.setVisibility(View.VISIBLE);
        }
        stopped = false;
        hostInBackground = false;
        pinStart();
        Companion.back(this);
        if (audio != null && focus != null && focusState.askAgain()) {
            if (requestFocus()) {
                Native.note("audio focus asked for again on the return: granted");
                Native.audioInterrupt(false);
            } else {
                Native.note("audio focus asked for again on the return: refused");
            }
        }
        // Reassert the interruption state for the current audio mode.
        if (audio != null && audioMode != null) {
            // This runs after the focus grant above, so the current audio mode decides the final
            // interruption state.
            Native.audioInterrupt(AudioFocus.interrupts(audio.getMode()));
        }
        Native.lifecycle(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedNow = true;
        if (started) {
            Native.lifecycle(3);
            rotationWatch.resume();
            // A deliberate pause keeps motion stopped until it is lifted.
            if (!paused) {
                // A deliberate pause keeps motion stopped until it is lifted.
                Native.motionStart();
                if (padMotion != null) padMotion.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        runningDisplayMode.clear(this);
        resumedNow = false;
        rotationWatch.pause();
        if (started) {
            Native.motionStop();
            if (padMotion != null) padMotion.pause();
            Native.lifecycle(0);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (started) {
            stopped = true;
            // A configuration change is not counted as going to the background.
            if (!isChangingConfigurations()) hostInBackground = true;
            Native.lifecycle(1);
        }
        if (!isChangingConfigurations()) Companion.away();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        fitOrientation();
        TvPicture.fit(this);
        if (started) rotationWatch.now();
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        Native.setSurface(h.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int f, int w, int height) {
        // Set again on every change, so the core always holds the current surface.
        Native.setSurface(h.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // The core must drop the surface before it is destroyed.
        Native.setSurface(null);
    }

    private static boolean gamepadLike(InputDevice d) {
        // Virtual devices never count as gamepads.
        return d != null && !d.isVirtual()
                && (d.supportsSource(InputDevice.SOURCE_GAMEPAD) || d.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    private static PadOrder.Pad pad(InputDevice d) {
        // hasKeys answers in argument order: A first, then B.
        boolean[] enter = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        // Both face buttons and both stick axes.
        boolean sticks = enter[0] && enter[1]
                && d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
        return new PadOrder.Pad(
                d.getId(), d.getDescriptor(), d.getName(), d.isExternal(), sticks, d.getVendorId());
    }

    private static boolean padKey(int key) {
        // D-pad codes are not gamepad buttons to isGamepadButton, so they are listed here.
        return KeyEvent.isGamepadButton(key) || key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    @Override
    public void onInputDeviceAdded(int id) {
        InputDevice d = InputDevice.getDevice(id);
        if (order != null && gamepadLike(d)) order.connected(pad(d));
        // Drops any cached axis list so the next motion event rebuilds it from this device's
        // ranges.
        deviceAxes.remove(id);
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        Native.deviceRemoved(id);
        deviceAxes.remove(id);
        if (padMotion != null) padMotion.detach(id);
        if (order != null) order.removed(id);
        // Rumble is rerouted only if this device had sent pad input.
        if (pads.remove(id)) {
            controls.setGamepad(!pads.isEmpty());
            if (rumble != null) rumble.reroute(pads);
        }
        // The companion hears "no gamepad" whenever the set is empty, even if the removed device
        // was never a pad.
        if (pads.isEmpty()) CompanionBeside.gamepad(this, false);
    }

    // Runs on every forwarded key; only a pad's first one does the work.
    private void padConnected(int id) {
        if (pads.add(id)) {
            controls.setGamepad(true);
            CompanionBeside.gamepad(this, true);
            if (rumble != null) rumble.route(id);
            if (padMotion != null) padMotion.attach(id);
        }
    }

    @Override
    public void onInputDeviceChanged(int id) {
        deviceAxes.remove(id);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a shader capture runs, pad keys are swallowed outright.
        if (ShaderCapture.active(this) && gamepad(event.getSource())) return true;
        // The covers handle pad keys themselves.
        if (prewarmCover != null && gamepad(event.getSource())) return super.dispatchKeyEvent(event);
        if (StartCover.takesPad() && gamepad(event.getSource())) return super.dispatchKeyEvent(event);
        if (panel == null) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        if (InGamePanel.backKey(this, event, prewarmCover != null)) return true;
        if (InGamePanel.quickKey(this, event)) return true;
        if (gamepad(event.getSource()) || keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
            int key = InGamePanel.key(this, combo, keyCode, down, event.getRepeatCount(), event.getEventTime());
            // A result of 2 opens the panel and 1 consumes the key. Anything else falls through to
            // the checks below.
            if (key == 2) {
                InGamePanel.toggle(this, true);
                return true;
            }
            if (key == 1) {
                if (up) panelKeys.remove(keyCode);
                return true;
            }
            // Re-arm the hold timer of the panel combo.
            long due = combo.due();
            // At most one hold timer is pending. A negative due time leaves none.
            ui.removeCallbacks(comboHeld);
            if (due >= 0L) ui.postAtTime(comboHeld, due);
        }
        if (InGamePanel.menuKey(this, event, gamepad(event.getSource()))) return true;
        if (panel.isOpen() && gamepad(event.getSource())) {
            boolean taken = panel.padKey(event);
            // Presses the panel took are remembered, so their releases are swallowed even after
            // the panel closes.
            if (taken && down) panelKeys.add(keyCode);
            if (up) panelKeys.remove(keyCode);
            return taken || super.dispatchKeyEvent(event);
        }
        if (gamepad(event.getSource()) && panelKeys.contains(keyCode)) {
            if (up) panelKeys.remove(keyCode);
            return true;
        }
        // While paused, no pad key reaches the game. Only the release of A or Start lifts the
        // pause, and the game never saw the matching press.
        if (paused && gamepad(event.getSource())) {
            if (up && (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_START)) unpause();
            return true;
        }
        // A pad key reaches the game while its device plays, or when its press wakes an active pad.
        if (input && gamepad(event.getSource()) && event.getDevice() != null && !event.getDevice().isVirtual()
                && (down || up)
                && (order.plays(event.getDeviceId())
                        || down && padKey(keyCode) && order.active(pad(event.getDevice())))
                && Native.key(event.getDeviceId(), keyCode, down)) {
            // Only keys the core accepted are tracked, so releaseGameInput releases exactly those.
            HashSet<Integer> held = gameKeys.computeIfAbsent(event.getDeviceId(), id -> new HashSet<>());
            if (down) held.add(keyCode); else held.remove(keyCode);
            padConnected(event.getDeviceId());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Caches per device id under whichever source asked first. A device reporting X, Y, Z, RZ,
     * HAT_X and HAT_Y gets those six, in AXES order, and unreported axes are skipped.
     */
    private int[] axesOf(InputDevice d, int source) {
        int[] cached = deviceAxes.get(d.getId());
        if (cached != null) return cached;
        int[] held = new int[AXES.length];
        int n = 0;
        for (int a : AXES)
            if (d.getMotionRange(a, source) != null) held[n++] = a;
        int[] m = Arrays.copyOf(held, n);
        deviceAxes.put(d.getId(), m);
        return m;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (ShaderCapture.active(this)) return true;
        if (InGamePanel.menuMotion(this, event)) return true;
        SidePanel panel = this.panel;
        if (panel != null && panel.isOpen()
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            return panel.padMotion(event);
        }
        if (input && !this.panel.isOpen() && !paused
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE && event.getDevice() != null) {
            int[] axes = axesOf(event.getDevice(), event.getSource());
            for (int i = 0; i < axes.length; i++) axisValues[i] = event.getAxisValue(axes[i]);
            // A device that isn't playing only reaches the game if its motion wakes an active pad.
            if (!order.plays(event.getDeviceId()) && (!gamepadLike(event.getDevice())
                    || !PadOrder.wakes(axisValues, axes.length) || !order.active(pad(event.getDevice())))) {
                return super.onGenericMotionEvent(event);
            }
            return Native.axes(event.getDeviceId(), axes, axisValues) || super.onGenericMotionEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The prewarm cover swallows back.
        if (prewarmCover != null) return;
        // Back goes first to the shader capture, then to the controls screen while the panel is
        // closed, then to the panel. It ends the game only when there is no panel.
        if (ShaderCapture.active(this)) {
            ShaderCapture.cancel(this);
            return;
        }
        if (panel != null && !panel.isOpen() && CtrlScreen.back()) return;
        if (panel != null) {
            InGamePanel.back(this);
            return;
        }
        end();
    }

    FrameLayout rootView() {
        return rootView;
    }

    View panelView() {
        return panel;
    }

    boolean gamepadConnected() {
        return !pads.isEmpty();
    }

    private static boolean gamepad(int source) {
        // Each source is compared in full because its constant shares a class bit with others. A
        // plain nonzero test on SOURCE_GAMEPAD would also match keyboard events.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    static boolean testApp() {
        return true;
    }
}
