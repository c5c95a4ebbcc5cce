package dev.peanuts.display;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

/**
 * Follows the rotation of the activity's display through display change
 * callbacks and hands each change to a {@link MotionRotation}.
 */
public final class RotationWatch implements DisplayManager.DisplayListener {

    private final Activity activity;
    private final Handler handler;
    private final MotionRotation rotation;
    private DisplayManager displays;
    private boolean on;

    public RotationWatch(Activity activity, Handler handler, MotionRotation.Sink sink) {
        this.activity = activity;
        this.handler = handler;
        this.rotation = new MotionRotation(sink);
    }

    /**
     * Forwards the current rotation again, even when unchanged, and starts
     * listening for display changes.
     */
    public void resume() {
        // forget comes before now so the sink hears the current rotation on every resume, even
        // when it did not change while paused.
        rotation.forget();
        now();
        // on keeps the listener from being registered twice when resume runs again.
        if (on) return;
        // The manager is fetched once and kept; when none is given, the rotation was still
        // forwarded but nothing listens, and pause does nothing.
        if (displays == null) displays = activity.getSystemService(DisplayManager.class);
        if (displays == null) return;
        displays.registerDisplayListener(this, handler);
        on = true;
    }

    /** Stops listening. */
    public void pause() {
        if (!on) return;
        displays.unregisterDisplayListener(this);
        on = false;
    }

    /** Forwards the display's current rotation, without waiting for a change. */
    public void now() {
        Display display = activity.getDisplay();
        if (display != null) rotation.set(display.getRotation());
    }

    @Override public void onDisplayChanged(int displayId) {
        Display display = activity.getDisplay();
        // The activity's display is read again on each callback, and changes to any other display
        // are dropped.
        if (display != null && display.getDisplayId() == displayId) {
            rotation.set(display.getRotation());
        }
    }

    @Override public void onDisplayAdded(int displayId) {}
    @Override public void onDisplayRemoved(int displayId) {}
}
