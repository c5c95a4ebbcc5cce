/*
 * Loads the two native host libraries once per process, bound to a single host name, and exposes
 * the static JNI methods that drive that host: start, surface, overlay, cheats, frame pacing,
 * input devices, motion and rumble. `load` must succeed before any native method is called, and
 * the static `loaded` field, read and written only inside the synchronized `load`, records which
 * host owns the process. Two Java helpers adapt arguments or results: `graphicsSet` unpacks an
 * array and `cheatStatus` decodes UTF-8 bytes.
 */
package dev.daltavik.android;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** JNI entry points into the native host libraries. */
final class Native {
    private Native() {}

    /**
     * Name of the host whose libraries are loaded; null until a `load` call completes.
     */
    private static String loaded;

    /** Load the native libraries for the given host. Repeated calls for the
     *  same host are no-ops; a different host in the same process fails. */
    static synchronized void load(String host) {
        // A null host throws NullPointerException here, before any state is checked.
        if (host.equals(loaded)) {
            return;
        }
        // The process keeps the first host's libraries, so a second, different host is refused
        // rather than loaded on top.
        if (loaded != null) {
            throw new IllegalStateException("this process runs the host of " + loaded
                + ", not " + host);
        }
        // A non-null result from `Profile.missing` becomes the exception message, and loading
        // stops before any library is touched.
        String reason = Profile.missing(host, null);
        if (reason != null) {
            throw new IllegalStateException(reason);
        }
        try {
            System.loadLibrary("nxhost");
            System.loadLibrary("nxlaunch");
        } catch (UnsatisfiedLinkError e) {
            // Link failures are rethrown as IllegalStateException, so callers handle one exception
            // type for every failed load.
            throw new IllegalStateException("The host of " + host
                + " cannot be loaded: " + e.getMessage());
        }
        // Set only after both libraries load, so a failed attempt leaves `loaded` null and a later
        // call can try again.
        loaded = host;
    }

    /**
     * Calling any native method before `load` succeeds throws UnsatisfiedLinkError, because the
     * JNI symbols are not yet bound.
     */
    static native int start(String[] args, String[] env, String gameworkPath, String pathSep);
    static native void setSurface(Surface surface);
    static native boolean overlaySet(int argb, ByteBuffer bgra, int w, int h,
                                     int presentationMicros);
    static native int overlayState();
    static native int cheatsReload();
    static native int cheatSet(String itemId, boolean enabled);
    static native void drsSet(int mode, int scalePercent);
    static native int openLog(String path);
    static native int pinThreads(boolean vcache);
    static native int unpinThreads();
    static native void audioInterrupt(boolean began);
    static native void audioRouteChanged();
    static native boolean hasInput();
    static native void ctrlButton(int button);
    static native void selftestEnv(String[] args);
    static native void decoupleSet(boolean on);
    static native int touchControlsSet(float[] layout);
    static native void touchControlsEnable(boolean on);
    static native void touchControlsState(long[] ids, float[] positions);
    static native void touchLayout(float a, float b, float c, float d, float e, float f);
    static native void touch(int action, int pointerId, float x, float y);
    static native boolean graphicsStateSet(int mode, int fold, int softInput, int widthDp);
    static native boolean graphicsModeSet(int kind, int value);
    static native byte[] ctrlState();
    static native boolean renderSet(int mode, int width, int height);
    static native boolean fps(float[] out);
    static native void fpsLimitSet(int mode);
    static native void fpsCapSet(int mode);
    static native String fpsCapStatus();
    static native void hold60Set(boolean on);
    static native int frameGenEnabled();
    static native void frameGenSet(boolean on, int mode, int a, int b);
    static native String frameGenStatus();
    static native long prewarmProgress();
    static native void prewarmSkip();
    static native int warmStatus();
    static native int ndsrStatus();
    static native int paused();
    static native void picturePlace(float x, float y);
    static native String readiness(String[] items);
    static native int selftest(Surface surface, int frames);
    static native boolean hasSelftest();
    static native String skipStatus();
    static native void presentationDeadlineSet(long ns);
    static native void note(String text);
    static native void lifecycle(int event);
    static native boolean motionStart();
    static native void motionStop();
    static native void motionRotation(int rotation);
    static native void motionSens(float sens);
    static native boolean padMotion(int deviceId, float ax, float ay, float az,
                                    float gx, float gy, float gz);
    static native void rumbleRoute(int slot, boolean on);
    static native int deviceAdded(int id, String name, boolean flag);
    static native int deviceFirst(int id, String name);
    static native int devicePlayer(int id);
    static native void deviceRemoved(int id);
    static native boolean key(int deviceId, int keyCode, boolean down);
    static native boolean axes(int deviceId, int[] ids, float[] values);
    static native boolean setRumbleListener(Object listener);

    /** Applies a four-element graphics state array via graphicsStateSet. */
    static boolean graphicsSet(int[] state) {
        // The array must hold at least four elements, in the order mode, fold, softInput, widthDp;
        // a shorter one throws ArrayIndexOutOfBoundsException and extra elements are ignored.
        return graphicsStateSet(state[0], state[1], state[2], state[3]);
    }

    static String cheatStatus() {
        byte[] bytes = cheatStatusUtf8();
        // A null or empty byte array both give null, so callers never receive an empty string.
        if (bytes == null || bytes.length == 0) return null;
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Private, and reached only through `cheatStatus`, which does the decoding.
     */
    private static native byte[] cheatStatusUtf8();
}
