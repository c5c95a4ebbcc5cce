package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The DLSS look of the quality dialog: which picture, with which
 * knobs. Pure - all strings and KEY=VALUE lines, so nothing here
 * needs an Android context.
 */
final class DlssTune {
    private DlssTune() {}

    /* The render modes the dialog offers. */
    static final String[] MODE_NAMES = {
        "GSR 2 (smooth images)", "FSR 1 (sharp, fast)",
        "Bilinear (fastest, softest)", "FSR 3.1 (sharp, steady)"
    };
    /**
     * These are positions in MODE_NAMES and MODE_DLSS. Bilinear is position 2 and has no constant:
     * showsSharp and sharpTitle reach it only by falling through.
     */
    static final int MODE_DEFAULT = 0;
    static final int MODE_GSR2 = 0;
    static final int MODE_FSR1 = 1;
    static final int MODE_FSR3 = 3;
    /** What each mode writes to DM_VK_DLSS */
    static final int[] MODE_DLSS = {3, 2, 1, 4};

    /** Number of the upscaler picks the dialog offers */
    static final int UPSCALER_COUNT = 5;
    /** Pick used when the upscaler index is out of range */
    static final int UPSCALER_DEFAULT = 4;

    /** The presentation filters an upscaler pick maps to: */
    static final int PRESENT_FSR = 0;
    static final int PRESENT_BILINEAR = 1;
    static final int PRESENT_NEAREST = 2;
    static final int PRESENT_SGSR = 3;

    /** The presentation filter each upscaler pick draws with; an
       index out of range counts as the default pick */
    static int presentOf(int upscaler) {
        // An out-of-range index becomes pick 4, which takes the default branch. So presentOf(-1)
        // and presentOf(9) both give PRESENT_SGSR.
        switch (clamp(upscaler, UPSCALER_COUNT, UPSCALER_DEFAULT)) {
            case 0:
                return PRESENT_NEAREST;
            case 1:
            case 3:
                return PRESENT_BILINEAR;
            case 2:
                return PRESENT_FSR;
            default:
                return PRESENT_SGSR;
        }
    }

    /** How steady the temporal image stays - the label says what you
       get instead of a bare number. */
    static final String[] CLARITY_NAMES = {
        "Steadiest", "Steady", "Balanced", "Clear", "Clearest"
    };
    /** Appended to the clarity name of the same position */
    static final String[] CLARITY_NOTES = {"", "", "", "", " (may flicker in combat)"};

    /** Clarity used when the index is out of range */
    static final int CLARITY_DEFAULT = 2;
    /** The sharpness menu: 0 shows as "Off"; the FSR 3.1 filter gets
       the same range as 0.00-1.00 */
    static final int[] SHARPS = {0, 5, 10, 15, 20, 25, 30};
    /** Sharpness used when the index is out of range */
    static final int SHARP_DEFAULT = 3;

    /**
     * Unlike lines(), there is no clamp here: i must be 0 to 4 or the array access throws.
     */
    static String clarityName(int i) {
        return CLARITY_NAMES[i] + CLARITY_NOTES[i];
    }

    /** The dialog's picker works off positions - its labels are
       computed from the same tables as the picks */
    static String[] clarityNames() {
        String[] r = new String[CLARITY_NAMES.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = clarityName(i);
        }
        return r;
    }

    /**
     * i must be a position in SHARPS; nothing clamps it.
     */
    static String sharpName(int i) {
        return SHARPS[i] == 0 ? "Off" : String.valueOf(SHARPS[i]);
    }

    static String[] sharpNames() {
        String[] r = new String[SHARPS.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = sharpName(i);
        }
        return r;
    }

    /** Only GSR 2 has a clarity knob to show */
    static boolean showsClarity(int upscaler) {
        // This bounds-checks against the mode table. An out-of-range value counts as GSR 2 and so
        // shows the knob.
        return clamp(upscaler, MODE_NAMES.length, MODE_GSR2) == MODE_GSR2;
    }

    /** GSR 2, FSR 1 and FSR 3.1 have a sharpness knob; plain bilinear
       has none */
    static boolean showsSharp(int upscaler) {
        int u = clamp(upscaler, MODE_NAMES.length, MODE_GSR2);
        return u == MODE_GSR2 || u == MODE_FSR1 || u == MODE_FSR3;
    }

    /** The sharpness knob's title under the current mode */
    static String sharpTitle(int upscaler) {
        int u = clamp(upscaler, MODE_NAMES.length, MODE_GSR2);
        if (u == MODE_FSR1) {
            return "FSR sharpness";
        }
        if (u == MODE_FSR3) {
            return "Sharpness";
        }
        return "Temporal sharpness";
    }

    /** The DLSS mode, the GSR 2 knobs and the presentation switches */
    static List<String> lines(int mode, int clarity, int sharp,
            int upscaler, float fsrSharp) {
        int p = presentOf(upscaler);
        List<String> l = new ArrayList<>();
        // An out-of-range mode writes GSR 2's value, 3.
        l.add("DM_VK_DLSS=" + MODE_DLSS[clamp(mode, MODE_NAMES.length, MODE_GSR2)]);
        l.addAll(lines(clarity, sharp));
        // At most one of the three switches is 1. Bilinear sets all of them to 0.
        l.add("DM_VK_FSR=" + (p == PRESENT_FSR ? 1 : 0));
        // Float concatenation does not depend on the locale, so 0.5f is always written as "0.5".
        l.add("DM_VK_FSR_SHARP=" + fsrSharp);
        l.add("DM_VK_PRESENT_NEAREST=" + (p == PRESENT_NEAREST ? 1 : 0));
        l.add("DM_VK_PRESENT_SGSR=" + (p == PRESENT_SGSR ? 1 : 0));
        return l;
    }

    /** The GSR 2 knobs: clarity, sharpness, and the same sharpness for
       the FSR 3.1 filter */
    static List<String> lines(int clarity, int sharp) {
        // An out-of-range index falls back to position 3. For example, sharp 99 gives s = 15,
        // which is written as DM_VK_DLSS_SHARP=15 and DM_VK_FSR3_SHARP=0.50.
        int s = SHARPS[clamp(sharp, SHARPS.length, SHARP_DEFAULT)];
        return Arrays.asList(
                "DM_VK_GSR2_CLARITY=" + clamp(clarity, CLARITY_NAMES.length, CLARITY_DEFAULT),
                "DM_VK_DLSS_SHARP=" + s,
                // One knob, two scales: DLSS's 0-30 becomes the FSR
                // 3.1 filter's 0.00-1.00
                "DM_VK_FSR3_SHARP=" + String.format(Locale.ROOT, "%.2f", s / 30f));
    }

    /**
     * An out-of-range index gets def, not the nearest bound. def itself is not checked against
     * len.
     */
    static int clamp(int i, int len, int def) {
        return i >= 0 && i < len ? i : def;
    }
}
