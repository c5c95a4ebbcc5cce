/*
 * Registers LogProvider under the package name plus ".logs" and writes two run logs for one title
 * into its folder, with distinct modification times. It resolves the newer one through
 * BuildLogUi.newestRunLog and reads it back through the content resolver. Opening it for writing
 * must throw SecurityException. A path that climbs out of the folder with encoded "../" segments
 * must throw FileNotFoundException.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import dev.peanuts.ui.BuildLogUi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: the game's newest run log is served read-only under <package>.logs. */
@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {
    @Test
    public void servesTheNewestRunLogReadOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(LogProvider.class, app.getPackageName() + ".logs");
        File old = new File(LogProvider.dir(app), "0100ABCDEF000000-20260101-100000.log");
        File run = new File(LogProvider.dir(app), "0100ABCDEF000000-20260101-120000.log");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(run.toPath(), "the run".getBytes(StandardCharsets.UTF_8));
        // Setting distinct modification times makes the newest log unambiguous, whatever order the
        // files were written in.
        old.setLastModified(1_000_000L);
        run.setLastModified(2_000_000L);

        // The title is passed in lower case while the file names are upper case, so the lookup
        // matches regardless of case.
        Uri uri = LogProvider.uri(BuildLogUi.newestRunLog(app, "0100abcdef000000"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("the run", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            app.getContentResolver().openOutputStream(uri);
            fail("a log is not writable");
        } catch (SecurityException expected) {
        }
        try {
            // %2F decodes to a slash, so this path aims at the app's shared_prefs folder outside
            // the logs folder.
            app.getContentResolver().openInputStream(
                    Uri.parse("content://" + app.getPackageName() + ".logs/..%2F..%2Fshared_prefs"));
            fail("only files in the logs folder are served");
        } catch (FileNotFoundException expected) {
        }
    }
}
