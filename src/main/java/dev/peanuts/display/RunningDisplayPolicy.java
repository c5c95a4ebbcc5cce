package dev.peanuts.display;

/**
 * Decides which display mode a running game holds the panel at, without
 * Android's types.
 */
public final class RunningDisplayPolicy {

    private RunningDisplayPolicy() {}

    /**
     * The frame limit read from the playable command line: the fourth number when
     * there are at least four and the third is positive, 0 otherwise.
     */
    public static int effectiveCap(String playableCmdline) {
        if (playableCmdline  ==  null) return 0;
        // An empty or blank line splits into one field and gives 0. For "a b 1 30" the cap is 30,
        // for "a b 0 30" it is 0.
        String[] fields = playableCmdline.trim().split("\\s+");
        try {
            if (fields.length >= 4 && Integer.parseInt(fields[2]) > 0) {
                // The fourth field comes back as parsed, so a negative number is returned
                // negative.
                return Integer.parseInt(fields[3]);
            }
        } catch (NumberFormatException malformed) {
            // A malformed number means no cap.
        }
        return 0;
    }

    /**
     * The largest mode within 0.5 Hz of 60 that fits the current size.
     *
     * @return the mode id, or 0 when the current rate already suits 60 Hz or no mode fits
     */
    public static int tvMode(int screenWidth, int screenHeight, float screenHz, Mode[] availableModes) {
        // At 120 Hz a 60 fps game already shows evenly, so no mode is asked for.
        if (evenFor60(screenHz)) return 0;
        int best = 0;
        long bestArea = -1;
        for (Mode mode : availableModes) {
            // Strictly under 0.5 Hz: 59.94 passes, 59.5 does not.
            if (Math.abs(mode.hz - 60f) >= 0.5f) continue;
            if (mode.width > screenWidth || mode.height > screenHeight) continue;
            // long keeps the area from overflowing int; on equal areas the first mode seen stays.
            long area = (long) mode.width * mode.height;
            if (area > bestArea) { best = mode.id; bestArea = area; }
        }
        return best;
    }

    /** True when the rate is a whole multiple of 60 Hz, within one percent. */
    static boolean evenFor60(float screenHz) {
        float ratio = screenHz / 60f;
        // The 0.99 floor rules out 30 Hz (ratio 0.5); 119.88 gives 1.998, within 0.01 of 2, so it
        // counts.
        return ratio >= 0.99f && Math.abs(ratio - Math.round(ratio)) < 0.01f;
    }

    /**
     * For a cap of 30 with the second value 0, the mode of the current size
     * closest to 60 Hz within 0.5 Hz; 0 otherwise, handing the choice back to
     * Android.
     */
    public static int mode(int effectiveCap, int earlyAccessMinutes,
                                 int screenWidth, int screenHeight, Mode[] availableModes) {
        if (effectiveCap != 30 || earlyAccessMinutes != 0) return 0;
        int best = 0;
        float within = 0.5f;
        for (Mode mode : availableModes) {
            float off = Math.abs(mode.hz - 60f);
            // !(off < within) also skips a NaN rate. Each pick must beat the closest so far, so on
            // a tie the first mode stays.
            if (mode.width != screenWidth || mode.height != screenHeight || !(off < within)) continue;
            best = mode.id;
            within = off;
        }
        return best;
    }

    /** A display mode without Android's types. */
    public static final class Mode {
        public final int id;
        public final int width;
        public final int height;
        public final float hz;

        public Mode(int id, int width, int height, float hz) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.hz = hz;
        }
    }
}
