package dev.peanuts;

import dev.peanuts.local.RoomState;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's second JNI class into the host libraries that Native.load loads in the game's
 * process: the companion page, runtime state, overlay graph, local play, amiibo stand and shader
 * watch. The …Safe members, pageWidth, pageHeight and values answer "nothing yet" when the host
 * is not loaded in this process.
 */
public final class Bridge {
    private Bridge() {}

    /** One haptic pulse the host asks for. */
    public static final class HapticPulse {
        /** 6 reject, 7 heavy. */
        public int kind;
        public float amplitude;
        public int ms;
        public boolean respectSystem;
    }

    // ------------------------------------------------------------------ companion page

    public static native void present(boolean shown);
    public static native void frameAgain();
    /** Copies the page into the RGBA_8888 buffer; false when no new frame was drawn. */
    public static native boolean frame(ByteBuffer rgba, int w, int h);
    public static native void panel(int w, int h);
    public static native void touch(int id, float x, float y, boolean down);
    public static native void battery(int percent, boolean charging);
    /** The next pulse, or null when there is none. */
    public static native HapticPulse hapticPulse();

    /** Width of the host's page, 0 until there is one. */
    public static int pageWidth() {
        try { return pageW(); } catch (UnsatisfiedLinkError e) { return 0; }
    }

    /** Height of the host's page, 0 until there is one. */
    public static int pageHeight() {
        try { return pageH(); } catch (UnsatisfiedLinkError e) { return 0; }
    }

    /** The host's values, in its order; empty when it has none. */
    public static Map<String, String> values() {
        Map<String, String> out = new LinkedHashMap<>();
        String text;
        try { text = valuesText(); } catch (UnsatisfiedLinkError e) { return out; }
        if (text == null) return out;
        // "key=value" lines; a line without '=' is skipped.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) out.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return out;
    }

    private static native int pageW();
    private static native int pageH();
    private static native String valuesText();

    // ------------------------------------------------------------------ runtime state

    /** 0 undecided, 1 loaded, 3 refused. */
    public static int rtStateSafe() {
        try { return rtState(); } catch (UnsatisfiedLinkError e) { return 0; }
    }

    /** 1 docked, 0 handheld, below 0 unknown. */
    public static int opModeSafe() {
        try { return opMode(); } catch (UnsatisfiedLinkError e) { return -1; }
    }

    private static native int rtState();
    private static native int opMode();

    // ------------------------------------------------------------------ overlay

    /** tl 0, tr 1, bl 2, br 3, tc 4, bc 6. */
    public static native void overlayCorner(int corner);
    /** All zero hides the graph. */
    public static native void graphRect(int x, int y, int w, int h);
    public static native void graphBars(int bars);
    public static native void graphPlain(boolean plain);
    /** Fills the recent frame times in ms and returns how many it wrote. */
    public static native int frameTimes(float[] outMs);

    // ------------------------------------------------------------------ local play

    /** The game's local-play session, never null. */
    public static RoomState localRoomSafe() {
        try {
            RoomState r = localRoom();
            return r == null ? RoomState.NONE : r;
        } catch (UnsatisfiedLinkError e) {
            return RoomState.NONE;
        }
    }

    /** Removes a node from the room; 0 when removed. */
    public static native int localKick(int nodeIndex);

    private static native RoomState localRoom();

    // ------------------------------------------------------------------ amiibo

    /** The stand as "key=value" lines; "" when there is nothing to tell. */
    public static String amiiboStatusSafe() {
        try {
            String s = amiiboStatus();
            return s == null ? "" : s;
        } catch (UnsatisfiedLinkError e) {
            return "";
        }
    }

    /** Puts a tag on the stand: 1 placed now, 2 ready until the game looks, 0 or below refused. */
    public static int amiiboPlaceSafe(String tag) {
        try { return amiiboPlace(tag); } catch (UnsatisfiedLinkError e) { return 0; }
    }

    public static void amiiboRemoveSafe() {
        try { amiiboRemove(); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Waits up to waitMs for the game's amiibo listener to leave state {@code last}: the new
     * state (1 listening), -1 when the host has amiibo off, -2 to retry later.
     */
    public static int amiiboWaitLibSafe(int last, int waitMs) {
        try { return amiiboWaitLib(last, waitMs); } catch (UnsatisfiedLinkError e) { return -1; }
    }

    private static native String amiiboStatus();
    private static native int amiiboPlace(String tag);
    private static native void amiiboRemove();
    private static native int amiiboWaitLib(int last, int waitMs);

    // ------------------------------------------------------------------ shader watch

    /** Fills [0] state, [1] learned, [2] ready; false when the host has no counts. */
    public static boolean shaderWatchSafe(int[] out) {
        try { return shaderWatch(out); } catch (UnsatisfiedLinkError e) { return false; }
    }

    public static void shaderWatchLearnSafe(boolean on) {
        try { shaderWatchLearn(on); } catch (UnsatisfiedLinkError ignored) {}
    }

    private static native boolean shaderWatch(int[] out);
    private static native void shaderWatchLearn(boolean on);
}
