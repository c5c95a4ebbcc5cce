package dev.daltavik.android;

import android.view.KeyEvent;

/**
 * How a controller opens and moves through the in-game panel. The panel_pad choice: 0 Home or a
 * hold of − and +, 1 Home only, 2 the hold only, 3 neither.
 */
final class PadPanel {
    /** How long − and + are held together before the panel opens. */
    static final long HOLD_MS = 1000;
    /** How far a stick must move to count as a direction, and how far back it must come. */
    private static final float ON = 0.6f, OFF = 0.4f;

    private PadPanel() {}

    /** The Home button and the − + hold, as the panel_pad choice allows them. */
    static final class Combo {
        private final boolean home, hold;
        private boolean minus, plus;
        private long since = -1;

        Combo(int mode) {
            mode = open(mode);
            home = mode == 0 || mode == 1;
            hold = mode == 0 || mode == 2;
        }

        /** 0 passes the key on, 1 takes it, 2 opens the panel. Home is taken (the caller times it). */
        int key(int code, boolean down, int repeat, long now) {
            if (code == KeyEvent.KEYCODE_BUTTON_MODE) return home ? (down ? 1 : 2) : 0;
            if (!hold || repeat > 0) return 0;
            if (code == KeyEvent.KEYCODE_BUTTON_SELECT) minus = down;
            else if (code == KeyEvent.KEYCODE_BUTTON_START) plus = down;
            else return 0;
            since = minus && plus ? (since < 0 ? now : since) : -1;
            return 0;
        }

        /** When the hold will have lasted long enough, or -1 while − and + are not both held. */
        long due() {
            return since < 0 ? -1 : since + HOLD_MS;
        }

        /** Whether the hold has lasted long enough at now; a fired hold starts over. */
        boolean fire(long now) {
            if (since < 0 || now < since + HOLD_MS) return false;
            since = -1;
            minus = plus = false;
            return true;
        }

        void reset() {
            minus = plus = false;
            since = -1;
        }
    }

    /**
     * The confirm and back keys under a button map ("ANDROID_KEY=SWITCH_BUTTON", empty by
     * position, where the console's A is the right face button). A nonzero swap trades them.
     */
    static int[] confirmBack(String map, int swap) {
        int confirm = KeyEvent.KEYCODE_BUTTON_B, back = KeyEvent.KEYCODE_BUTTON_A;
        for (String pair : map == null ? new String[0] : map.split(",")) {
            String[] kv = pair.trim().split("=");
            if (kv.length != 2) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + kv[0].trim());
            if (code == KeyEvent.KEYCODE_UNKNOWN) continue;
            if (kv[1].trim().equals("A")) confirm = code;
            else if (kv[1].trim().equals("B")) back = code;
        }
        return swap != 0 ? new int[] {back, confirm} : new int[] {confirm, back};
    }

    /** A stored panel_pad choice, kept within 0..3. */
    static int open(int mode) {
        return Math.max(0, Math.min(3, mode));
    }

    /** A d-pad key's direction: 1 up, 2 down, 3 left, 4 right, 0 for any other key. */
    static int ofKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
            default: return 0;
        }
    }

    /**
     * A stick's direction as ofKey gives them. The direction held stays until the stick comes
     * back under OFF; a new one needs ON.
     */
    static int stick(float x, float y, int held) {
        float ax = Math.abs(x), ay = Math.abs(y);
        if (held != 0) {
            float along = held <= 2 ? ay : ax;
            if (along >= OFF && dir(x, y) == held) return held;
        }
        if (Math.max(ax, ay) < ON) return 0;
        return dir(x, y);
    }

    private static int dir(float x, float y) {
        if (Math.abs(y) >= Math.abs(x)) return y < 0 ? 1 : 2;
        return x < 0 ? 3 : 4;
    }

    /** The wait before a held direction's next step: longer first, then faster. */
    static long repeatDelay(int steps) {
        return steps == 0 ? 400 : steps < 4 ? 150 : 80;
    }

    /** The tab step moves to among n tabs, stopping at either end. */
    static int tab(int at, int step, int n) {
        return Math.max(0, Math.min(n - 1, at + step));
    }
}
