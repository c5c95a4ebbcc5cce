package dev.daltavik.android;

/** Whether commands over adb (dev.peanuts.ctl) are taken: the build must offer them and the
 *  user must have switched them on in Settings. */
final class AdbControl {
    private AdbControl() {}

    static boolean allowed(boolean offered, boolean switchedOn) {
        return offered && switchedOn;
    }
}
