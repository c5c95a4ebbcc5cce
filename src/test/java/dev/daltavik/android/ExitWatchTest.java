package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The report of a game that ended unexpectedly, shown when the home screen comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExitWatchTest {
    @org.junit.Rule public org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();

    @Test
    public void homeReportsAGameThatEndedInTheHost() throws Exception {
        // As on a device: shared storage, and activities that know their display.
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        Context app = RuntimeEnvironment.getApplication();
        // The record a game process left: its run log, and the host's own exit line.
        File log = new File(LogProvider.dir(app), GameFiles.TITLE + "-20261216-080000.log");
        GameFiles.write(log, "[nxhost] stand-in host\n[vk] fps: 60\n".getBytes(StandardCharsets.UTF_8));
        log.setLastModified(System.currentTimeMillis() - 60000);
        MainActivityTest.gameFolder(tmp);
        GameFiles.write(ExitWatch.record(app), ("v=1\ntitle=" + GameFiles.TITLE + "\nname=Test Game\npid=999999\n"
                + "start=" + (System.currentTimeMillis() - 60000) + "\nstate=running\nlog=" + log.getName()
                + "\nstate=native\nrc=6\n").getBytes(StandardCharsets.UTF_8));

        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AlertDialog shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && ExitNotice.TITLE.contentEquals(
                    org.robolectric.Shadows.shadowOf(d).getTitle())) shown = d;
        }
        assertNotNull("no report of the ended game", shown);
        assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(shown).getMessage()),
                String.valueOf(org.robolectric.Shadows.shadowOf(shown).getMessage()).contains("Test Game"));
        // Shown once: the record says so, and the next home start stays quiet.
        assertEquals("1", ExitWatch.read(app).get("shown"));
        // Settings' Share log sends that run's log (its digest, written later, beside it).
        shown.dismiss();
        MainActivityTest.settle(() -> MainActivityTest.find(a.getWindow().getDecorView(), "Settings") != null);
        MainActivityTest.find(a.getWindow().getDecorView(), "Settings").performClick();
        dev.peanuts.ui.SettingsPage.go(a, "Help");
        ShadowLooper.idleMainLooper();
        MainActivityTest.press(a.getWindow().getDecorView(), "Share log");
        Intent send = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(LogProvider.uri(log), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void restoredScreenLeavesALiveRunUnreported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The run of this very process is still going: no cause yet, so a later crash must still be reported.
        GameFiles.write(ExitWatch.record(app), ("v=1\ntitle=" + GameFiles.TITLE + "\nname=Test Game\npid="
                + android.os.Process.myPid() + "\nstart=" + System.currentTimeMillis() + "\nstate=running\n")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(null, ExitWatch.restoredCause(Robolectric.buildActivity(android.app.Activity.class).get()));
        assertTrue(ExitNotice.pending(ExitWatch.read(app)));
    }
}
