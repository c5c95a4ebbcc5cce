package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Frame generation: frames drawn between the game's own by the LSFG layer, which needs the
 * user's own Lossless.dll. Switched on for every game in Settings; the start env tells the host.
 */
final class Lsfg {
    static final String PREF = "frame_gen";
    static final String DLL = "lsfg/Lossless.dll";
    /** The request code of the Lossless.dll pick. */
    static final int PICK_DLL = 99;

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

    /** Switched on without a Lossless.dll: the user picks theirs. */
    static void pickIfMissing(Activity a) {
        if (!on(a) || dll(a).isFile()) return;
        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_DLL);
    }

    /** Keeps the picked file as the Lossless.dll. */
    static void picked(Context c, Uri uri) {
        File dll = dll(c);
        File part = new File(dll.getPath() + ".part");
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            dll.getParentFile().mkdirs();
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), dll.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            part.delete();
            Toast.makeText(c, "Lossless.dll could not be read: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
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
