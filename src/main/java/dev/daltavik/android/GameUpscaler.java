package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The upscaler a game draws with, per game over the global default, and its knobs: the FSR
 * sharpness, and for DLSS games the DLSS mode, motion clarity and temporal sharpness. A per-game
 * value that is not stored falls back to the recommendation for this phone, then to the global
 * setting.
 */
final class GameUpscaler {
    /** The picks; the index is the stored code (ctl's nearest, bilinear, fsr1, native, sgsr1). */
    static final String[] MODES = {
            "Nearest (sharp pixels)", "Bilinear (smooth)", "FSR 1 (sharp)",
            "Native (no upscaling filter)", "SGSR (sharp, fast)"};
    static final int FSR = 2;
    static final String[] SHARP_NAMES = {"Off", "Low", "Medium", "High", "Highest"};
    static final float[] SHARPS = {0f, 0.25f, 0.5f, 0.75f, 1f};
    static final float SHARP_DEFAULT = 0.5f;

    static final String MODE = "ndsr_choice2";
    static final String SHARP = "ndsr_sharp";
    static final String CLARITY = "gsr2_clarity";
    static final String DLSS_SHARP = "dlss_sharp";
    static final String DLSS_MODE = "dlss_mode";

    private GameUpscaler() {}

    private static SharedPreferences prefs(Context c) {
        return Prefs.of(c);
    }

    private static String key(String key, String id) {
        return Prefs.gameKey(key, id);
    }

    private static void putInt(Context c, String key, Integer v) {
        SharedPreferences.Editor e = prefs(c).edit();
        (v == null ? e.remove(key) : e.putInt(key, v)).commit();
    }

    /** The global pick; an out-of-range value gives DlssTune's default pick. */
    static int mode(Context c) {
        return DlssTune.clamp(prefs(c).getInt(MODE, DlssTune.UPSCALER_DEFAULT),
                MODES.length, DlssTune.UPSCALER_DEFAULT);
    }

    static void modeDefault(Context c, int v) {
        prefs(c).edit().putInt(MODE, v).commit();
    }

    static int mode(Context c, String id) {
        // A DLSS game's recommended upscaler is its DLSS mode, so it never sets this pick.
        int rec = Prefs.dlssGame(id) ? -1
                : Recommend.index(Recommend.UPSCALERS, Prefs.rec(c, id, "upscaler"));
        int def = rec >= 0 ? rec : mode(c);
        return DlssTune.clamp(prefs(c).getInt(key(MODE, id), def), MODES.length, def);
    }

    /** null removes the game's own pick. */
    static void mode(Context c, String id, Integer v) {
        putInt(c, key(MODE, id), v);
    }

    static boolean ownMode(Context c, String id) {
        return prefs(c).contains(key(MODE, id));
    }

    static int dlssMode(Context c, String id) {
        int rec = Recommend.index(Recommend.DLSS_MODES, Prefs.rec(c, id, "upscaler"));
        int def = rec >= 0 ? rec : DlssTune.MODE_DEFAULT;
        return DlssTune.clamp(prefs(c).getInt(key(DLSS_MODE, id), def),
                DlssTune.MODE_NAMES.length, def);
    }

    static void dlssMode(Context c, String id, Integer v) {
        putInt(c, key(DLSS_MODE, id), v);
    }

    static boolean ownDlssMode(Context c, String id) {
        return prefs(c).contains(key(DLSS_MODE, id));
    }

    static int clarity(Context c, String id) {
        return DlssTune.clamp(prefs(c).getInt(key(CLARITY, id), DlssTune.CLARITY_DEFAULT),
                DlssTune.CLARITY_NAMES.length, DlssTune.CLARITY_DEFAULT);
    }

    static void clarity(Context c, String id, Integer v) {
        putInt(c, key(CLARITY, id), v);
    }

    static boolean ownClarity(Context c, String id) {
        return prefs(c).contains(key(CLARITY, id));
    }

    static int dlssSharp(Context c, String id) {
        return DlssTune.clamp(prefs(c).getInt(key(DLSS_SHARP, id), DlssTune.SHARP_DEFAULT),
                DlssTune.SHARPS.length, DlssTune.SHARP_DEFAULT);
    }

    static void dlssSharp(Context c, String id, Integer v) {
        putInt(c, key(DLSS_SHARP, id), v);
    }

    static boolean ownDlssSharp(Context c, String id) {
        return prefs(c).contains(key(DLSS_SHARP, id));
    }

    /** The global FSR sharpness. */
    static float sharp(Context c) {
        return prefs(c).getFloat(SHARP, SHARP_DEFAULT);
    }

    static float sharp(Context c, String id) {
        return prefs(c).getFloat(key(SHARP, id), sharp(c));
    }

    /** null removes the game's own sharpness. */
    static void sharp(Context c, String id, Float v) {
        SharedPreferences.Editor e = prefs(c).edit();
        (v == null ? e.remove(key(SHARP, id)) : e.putFloat(key(SHARP, id), v)).commit();
    }

    static boolean ownSharp(Context c, String id) {
        return prefs(c).contains(key(SHARP, id));
    }

    /** The position in SHARPS nearest to v; the lower one on a tie. */
    static int sharpIndex(float v) {
        int best = 0;
        for (int i = 1; i < SHARPS.length; i++)
            if (Math.abs(SHARPS[i] - v) < Math.abs(SHARPS[best] - v)) best = i;
        return best;
    }

    static String sharpName(float v) {
        return SHARP_NAMES[sharpIndex(v)];
    }

    static String sharpName(Context c, String id) {
        return sharpName(sharp(c, id));
    }

    /** The game's upscaler lines for the start env: DLSS games also get their mode and knobs. */
    static void env(Context c, String id, List<String> args) {
        int mode = mode(c, id);
        float sharp = sharp(c, id);
        if (Prefs.dlssGame(id)) {
            args.addAll(DlssTune.lines(dlssMode(c, id), clarity(c, id), dlssSharp(c, id),
                    mode, sharp));
            return;
        }
        int p = DlssTune.presentOf(mode);
        args.add("DM_VK_FSR=" + (p == DlssTune.PRESENT_FSR ? 1 : 0));
        args.add("DM_VK_FSR_SHARP=" + sharp);
        args.add("DM_VK_PRESENT_NEAREST=" + (p == DlssTune.PRESENT_NEAREST ? 1 : 0));
        args.add("DM_VK_PRESENT_SGSR=" + (p == DlssTune.PRESENT_SGSR ? 1 : 0));
    }
}
