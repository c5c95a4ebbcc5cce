package dev.peanuts.ui;

import java.util.HashMap;
import java.util.Map;

/** Pairs key releases with the presses that started them. */
final class Presses {
    /**
     * These are the same values as KeyEvent's ACTION_DOWN, ACTION_UP and FLAG_CANCELED.
     */
    static final int ACTION_DOWN = 0;
    static final int ACTION_UP = 1;
    static final int FLAG_CANCELED = 0x20;

    private final Map<Integer, Long> down = new HashMap<>();

    /** Whether this event releases, uncanceled, a key whose press was recorded with the same down time. */
    boolean released(int keyCode, int action, int repeatCount, long downTime, int flags) {
        // Auto-repeats never overwrite the first press. Any non-down event clears the key's entry,
        // so an unmatched or canceled release leaves nothing stale behind.
        if (action == ACTION_DOWN) {
            if (repeatCount == 0) down.put(keyCode, downTime);
            return false;
        }
        Long pressed = down.remove(keyCode);
        return action == ACTION_UP && (flags & FLAG_CANCELED) == 0
                && pressed != null && pressed == downTime;
    }
}
