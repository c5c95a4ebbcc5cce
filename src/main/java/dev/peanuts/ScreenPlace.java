package dev.peanuts;

/** Decides where the game's screen is placed when a station arrives on a display. */
final class ScreenPlace {
    /** The default display's id. */
    static final int DEFAULT = 0;
    /** No display. */
    static final int INVALID = -1;
    static final int NOTHING = 0;
    static final int MOVE_BACK = 1;
    static final int FOLLOW = 2;
    static final int RESHOW = 3;
    static final int SHOW = 4;

    private ScreenPlace() {}

    /**
     * @param taskDisplay the display the game's task is running on
     * @param stationDisplay the display the station arrived on, or -1
     * @param screenOffDisplay a display to compare with the task's, or -1
     */
    static int decide(int taskDisplay, int stationDisplay, boolean visible,
            boolean auto, boolean controllerOnHead, boolean tvFirst,
            int screenOffDisplay) {
        // A station with no display, -1, counts as arriving on the task's own display.
        boolean samedisplay = stationDisplay == -1
                || taskDisplay == stationDisplay;
        if (!samedisplay) {
            // On another display, follow the station when the screen is visible or auto is off;
            // otherwise move the screen back.
            return visible || !auto ? FOLLOW : MOVE_BACK;
        }
        if (!controllerOnHead) {
            return NOTHING;
        }
        if (tvFirst && taskDisplay == DEFAULT) {
            return RESHOW;
        }
        // The -1 check keeps a missing display from ever matching the task's.
        if (screenOffDisplay != -1 && screenOffDisplay == taskDisplay) {
            return RESHOW;
        }
        return SHOW;
    }
}
