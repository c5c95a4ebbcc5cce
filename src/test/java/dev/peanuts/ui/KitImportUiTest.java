/*
 * Runs the kit import from the main activity. The picker request is checked to be an open-document
 * intent, and a copy of a bundled test kit is handed back as its result. The test then waits for
 * the toast that reports the check and expects the kit stored under the app's files with the same
 * size.
 */
package dev.peanuts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import dev.daltavik.android.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J14: a kit file the player picks is checked against the app's kit list and kept for builds. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class KitImportUiTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPickedKitOfTheListIsCheckedAndKept() throws Exception {
        // Both are set before the activity is built, since setup() runs the activity's whole
        // start-up.
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The name must match a resource under /kits on the test classpath; copying it into the
        // temporary folder gives each run its own file.
        String name = "kit-0100000000010000-ca0357bc05eb.zip";
        File kit = tmp.newFile(name);
        // getResourceAsStream returns null when the resource is missing, and Files.copy then
        // throws a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/kits/" + name)) {
            Files.copy(in, kit.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        KitImportUi.pick(a, null);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        // Feeds the file back as the picker's result, just as the activity would receive it.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kit)));
        // The check finishes off the main thread, so the loop waits up to 100 rounds of 30 ms for
        // a toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Build kit checked. Builds of this game use it.", ShadowToast.getTextOfLatestToast());
        // The kept copy sits in peanuts/kits under a longer hex name than the picked file; an
        // equal length shows the whole file was copied.
        File kept = new File(a.getFilesDir(),
                "peanuts/kits/ca0357bc05eb3534b74f9c5a697db3c5c4ef4638529ade8d17f80a6838592de7.zip");
        assertTrue(kept.isFile());
        assertEquals(kit.length(), kept.length());
    }
}
