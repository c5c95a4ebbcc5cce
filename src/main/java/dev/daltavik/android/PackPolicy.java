package dev.daltavik.android;

import android.os.PowerManager;

/** When the packer pauses for heat or a low battery, and when the player may override it. */
final class PackPolicy {
    private PackPolicy() {}

    /** Below this a build waits for the charger; once waiting, it goes on from RESUME_PCT. */
    static final int LOW_PCT = 20, RESUME_PCT = 25;

    /**
     * "thermal", "battery" or null. A heat wait starts at severe and lasts until the phone is
     * below moderate, unless the player chose to go on; a battery wait starts below 20 % off the
     * charger and ends on the charger or at 25 %.
     */
    static String reason(int batteryPct, boolean charging, int thermalStatus, String currentWait,
                         boolean goOn, long waitedMs) {
        boolean hot = "thermal".equals(currentWait)
                ? thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
                : thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE;
        if (hot && !(goOn && canOverride("thermal", thermalStatus))) return "thermal";
        int floor = "battery".equals(currentWait) ? RESUME_PCT : LOW_PCT;
        if (!charging && batteryPct >= 0 && batteryPct < floor) return "battery";
        return null;
    }

    /** Heat can be overridden until the phone is critical; a battery wait cannot. */
    static boolean canOverride(String reason, int thermalStatus) {
        return "thermal".equals(reason) && thermalStatus < PowerManager.THERMAL_STATUS_CRITICAL;
    }
}
