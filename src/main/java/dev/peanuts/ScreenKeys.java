package dev.peanuts;

/**
 * Where a key press goes: to the game, back to the screen, eaten, or left to
 * the screen's own handling.
 */
final class ScreenKeys {
    /** Left to the screen's own handling. */
    static final int OWN = 0;
    /** Handed to the game. */
    static final int GAME = 1;
    /** Handled as Back. */
    static final int BACK = 2;
    /** Eaten. */
    static final int EAT = 3;

    // The KeyEvent and InputDevice values, copied here.
    static final int KEYCODE_BACK = 4;
    static final int ACTION_UP = 1;
    static final int FLAG_CANCELED = 32;
    static final int SOURCE_GAMEPAD = 1025;
    static final int SOURCE_JOYSTICK = 16777232;
    static final int SOURCE_DPAD = 513;

    private ScreenKeys() {}

    /**
     * @param keyCode its KeyEvent.KEYCODE_*
     * @param source its getSource()
     * @param action its getAction()
     * @param flags its getFlags()
     */
    static int route(int keyCode, int source, int action, int flags) {
        // Any key from a gamepad, joystick or D-pad goes to the game before the Back check, so a
        // controller's Back button reaches the game rather than the screen.
        if (gamepad(source)) {
            return GAME;
        }
        // Only Back is sorted here; every other key is left to the screen.
        if (keyCode == KEYCODE_BACK) {
            // Only a release of Back that was not cancelled goes back; the
            // rest of the Back key is eaten.
            boolean upWithoutCancel = action == ACTION_UP
                    && (flags & FLAG_CANCELED) == 0;
            return upWithoutCancel ? BACK : EAT;
        }
        return OWN;
    }

    /** A gamepad, joystick or D-pad source. */
    static boolean gamepad(int source) {
        // Each test needs every bit of its mask, so a source that shares only some of those bits
        // does not count.
        return (source & SOURCE_GAMEPAD) == SOURCE_GAMEPAD
                || (source & SOURCE_JOYSTICK) == SOURCE_JOYSTICK
                || (source & SOURCE_DPAD) == SOURCE_DPAD;
    }

    /** A joystick source. */
    static boolean joystick(int source) {
        return (source & SOURCE_JOYSTICK) == SOURCE_JOYSTICK;
    }
}
