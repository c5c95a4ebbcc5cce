/*
 * Holds the bundled font asset paths and the file names they get in the font folder. It writes a
 * font there only when the bytes differ and builds the environment line that points to that
 * folder.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** The built-in fonts and where they are written. */
final class GameFonts {
    private GameFonts() { }

    static final String ASSET = "fonts/NotoSans-Regular-subset.ttf";
    static final String STANDARD = "standard.ttf";
    static final String EXT = "nintendo_ext.ttf";
    static final String EXT_ASSET = "fonts/nintendo_ext.ttf";

    /** Writes {@code ttf} as {@code name} into {@code fontsDir} unless the identical bytes are
     * already there; returns true when it wrote. */
    static boolean place(File fontsDir, String name, byte[] ttf) throws IOException {
        // isDirectory is checked again after a failed mkdirs, since the folder may have been
        // created in between.
        if (!fontsDir.isDirectory() && !fontsDir.mkdirs() && !fontsDir.isDirectory())
            throw new IOException("cannot create " + fontsDir);
        File dst = new File(fontsDir, name);
        // Length is compared first, so a file of a different size is rejected without being read.
        if (dst.isFile() && dst.length() == ttf.length &&
            Arrays.equals(Files.readAllBytes(dst.toPath()), ttf))
            return false;
        // Writing name.part and then moving it over dst means dst only changes once the whole font
        // is written.
        File tmp = new File(fontsDir, name + ".part");
        Files.write(tmp.toPath(), ttf);
        Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** The environment line that names the font dir. */
    static String envLine(File fontsDir) {
        // Example: a fonts dir of /x/fonts gives DM_FONT_DIR=/x/fonts.
        return "DM_FONT_DIR=" + fontsDir.getPath();
    }
}
