/*
 * Finds a connected gamepad or joystick through the system InputManager and tells registered
 * actions when input devices are added, removed or changed. pad is the shared lookup behind
 * connected and style. watch installs one listener for the whole process, on the main looper, and
 * that listener runs every recorded action.
 */
package dev.peanuts.ui;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Whether a controller is connected, and whose. */
public final class Pads {

    private static final List<Runnable> onChange = new CopyOnWriteArrayList<>();

    private static InputManager.InputDeviceListener listener;

    private Pads() {}

    /** Is a controller plugged in. True when it cannot be asked, to not preach. */
    public static boolean connected(Context context) {
        if (context.getSystemService(InputManager.class) == null) {
            return true;
        }
        return pad(context) != null;
    }

    static int style(Context context) {
        InputDevice pad = pad(context);
        return pad == null ? PadGlyphs.LETTERS : PadGlyphs.styleOf(pad.getVendorId());
    }

    private static InputDevice pad(Context context) {
        InputManager manager = context.getSystemService(InputManager.class);
        if (manager == null) {
            return null;
        }
        InputDevice fallback = null;
        // Skips null and virtual devices and those that are neither gamepad nor joystick. The
        // first external match returns at once; otherwise the first internal match is kept, so a
        // built-in pad is returned only when nothing external qualifies.
        for (int id : manager.getInputDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()
                    || (!device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    && !device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                continue;
            }
            if (device.isExternal()) {
                return device;
            }
            if (fallback == null) {
                fallback = device;
            }
        }
        return fallback;
    }

    static void watch(Context context, Runnable action) {
        // The same Runnable instance is recorded once, and actions are never removed.
        if (!onChange.contains(action)) {
            onChange.add(action);
        }
        // Only the first call that finds an InputManager registers the listener; if none is
        // available, the action is still recorded but runs only after a later call registers.
        if (listener != null) {
            return;
        }
        InputManager manager = context.getSystemService(InputManager.class);
        if (manager == null) {
            return;
        }
        listener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int id) {
                changed();
            }

            @Override
            public void onInputDeviceRemoved(int id) {
                changed();
            }

            @Override
            public void onInputDeviceChanged(int id) {
                changed();
            }
        };
        manager.registerInputDeviceListener(listener, new Handler(Looper.getMainLooper()));
    }

    private static void changed() {
        // The copy-on-write list lets watch add actions while this loop runs, and the loop sees
        // the list as it was when it started.
        for (Runnable action : onChange) {
            action.run();
        }
    }
}
