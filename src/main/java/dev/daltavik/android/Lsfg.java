package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Frame generation: frames drawn between the game's own by the LSFG layer, which needs the
 * user's own Lossless.dll. Switched on for every game in Settings; the start env tells the host.
 */
final class Lsfg {
    static final String PREF = "frame_gen";
    static final String DLL = "lsfg/Lossless.dll";

    /** What the last env() found, for the start log. */
    static String note = "not asked yet";

    private Lsfg() {}

    static boolean on(Context c) {
        return Prefs.of(c).getBoolean(PREF, false);
    }

    /** Where the picked Lossless.dll is kept. */
    private static File dll(Context c) {
        return new File(c.getFilesDir(), DLL);
    }

    static void env(Context c, List<String> args) {
        if (!on(c)) {
            note = "off in Settings";
            return;
        }
        File dll = dll(c);
        args.add("DM_LSFG=1");
        if (dll.isFile()) {
            args.add("DM_LSFG_DLL=" + dll.getPath());
            note = "Lossless.dll " + dll.length() + " bytes";
        } else {
            note = "no Lossless.dll: pick it in Settings \u203a Graphics \u203a Frame generation";
        }
    }
}
