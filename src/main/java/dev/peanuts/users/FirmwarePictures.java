package dev.peanuts.users;

import android.content.Context;

import dev.peanuts.PeanutsPrefs;

import java.io.File;

/** The stock user pictures read from the firmware, beside its fonts and Mii parts. */
public final class FirmwarePictures {
    private FirmwarePictures() {}

    public static File dir(Context c) {
        return new File(PeanutsPrefs.fontsDir(c).getParentFile(), "pictures");
    }

    /** The pictures in the folder, by name; empty when the firmware gave none. */
    static File[] list(Context c) {
        File[] files = dir(c).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        if (files == null) return new File[0];
        java.util.Arrays.sort(files);
        return files;
    }
}
