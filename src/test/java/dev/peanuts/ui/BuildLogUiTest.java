/*
 * Checks that sharing a game's build log ends in a chooser whose send intent carries a readable
 * zip. The test writes one log line, asks BuildLogUi to share, waits for the offer dialog and
 * confirms it, then reads the granted URI back through the content resolver and lists the zip's
 * entries.
 */
package dev.peanuts.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import dev.peanuts.build.BuildLogProvider;
import dev.peanuts.build.BuildLogShare;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J18: a game's build log is bundled and shared as a readable content URI holding its files. */
@RunWith(RobolectricTestRunner.class)
public class BuildLogUiTest {
    private static final String TITLE = "0100ABCDEF000000";

    @Test
    public void sharedBuildLogIsAReadableZip() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The provider is registered under the same authority the share code builds its URI from;
        // without it, openInputStream below finds no provider for the URI.
        Robolectric.setupContentProvider(BuildLogProvider.class, BuildLogProvider.authority(a));
        // At least one log line must exist so the bundle has something under build/ to check.
        BuildLogShare.line(a, TITLE, "build of Some Game (" + TITLE + ") started");

        BuildLogUi.shareLog(a, TITLE, "Some Game", null, null);
        AlertDialog offer = null;
        // The offer appears only after work that finishes off the main thread, so the loop sleeps
        // and drains the main looper up to 200 times, about 5 seconds, until a dialog is shown.
        for (int i = 0; i < 200 && offer == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            offer = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull("the bundle is offered", offer);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The started activity is the chooser; the send intent itself sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Without the read-grant flag, the app that receives the intent could not open the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(a.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The message lists every entry name, so a failure shows what the zip held instead.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("build/")));
        assertTrue(names.toString(), names.contains("summary.txt"));
    }
}
