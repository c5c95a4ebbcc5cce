package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.GameEnv;

/**
 * The firmware-fonts gate on launch, kept in one place: a short list of titles stops at startup
 * with Android's fonts, so those are held back until the firmware is added or the player goes on
 * anyway.
 */
public final class FontGate {

    /** Which titles stop at startup without the firmware's fonts. */
    private static final String[] NEED_FONTS = {
            "01008CF01BAAC000",
            "01006B601380E000"
    };

    private FontGate() {
    }

    /**
     * A null id never needs the fonts. The match ignores case, so a lowercase id finds its entry
     * too.
     */
    static boolean needs(String titleId) {
        if (titleId == null) {
            return false;
        }
        for (String id : NEED_FONTS) {
            if (id.equalsIgnoreCase(titleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the fonts for this title before play: the firmware's fonts when they are there,
     * the defaults otherwise.
     *
     * @return the reason the game is not played, or null when it may be played now
     */
    public static String refusal(Activity activity, String titleId, String label) {
        // With the firmware's fonts present, no title is held back, listed or not.
        if (PeanutsPrefs.hasFonts(activity)) {
            GameEnv.ensureFonts(activity, titleId);
            return null;
        }
        // The defaults are set up before the check below, so "Play anyway" starts with Android's
        // fonts already in place.
        GameEnv.ensureDefaults(activity, titleId);
        if (needs(titleId)) {
            return label + " stops at startup with Android's fonts. Add your firmware first "
                    + "(Settings › Console › Firmware), then play.";
        }
        return null;
    }

    /**
     * Runs the check and plays only when it passes, offering the way out when it does not.
     */
    public static void check(Activity activity, String titleId, String label, Runnable play) {
        String refusal = refusal(activity, titleId, label);
        if (refusal == null) {
            play.run();
            return;
        }
        // Only "Play anyway" runs play. "Choose firmware…" opens the picker without starting the
        // game, and Cancel only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Firmware needed")
                .setMessage(refusal)
                .setPositiveButton("Choose firmware…",
                        (d, w) -> LibrarySettings.pickFirmwareSource(activity))
                .setNeutralButton("Play anyway", (d, w) -> play.run())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
