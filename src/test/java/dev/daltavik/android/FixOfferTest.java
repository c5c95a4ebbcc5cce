/*
 * Checks that an exit report offers a fix only when it would change something. The first test
 * installs a custom GPU driver for a game, then writes a run log with a device-lost error and an
 * exit record pointing at it. Starting the home screen must show a report whose positive button
 * offers the system driver, and pressing it switches the game to that driver. The second test
 * covers FixFinder.find directly, for each cause and flag pair.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J23: the exit report of a game that lost its GPU driver offers the system driver, and takes it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class FixOfferTest {
    /**
     * A title id used only here, kept apart from the shared test game.
     */
    private static final String GAME = "0100AAAABBBB0000";

    /**
     * Builds a minimal driver zip: meta.json names the library, and the library itself is a single
     * byte, which is enough for install to accept it.
     */
    private static GpuDriver.Info driver(Application c) throws Exception {
        File zip = new File(c.getCacheDir(), "turnip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"name\":\"Turnip test\",\"libraryName\":\"libvulkan_freedreno.so\"}"
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write(1);
        }
        return GpuDriver.install(c, zip);
    }

    @Test
    public void aLostDriverIsAnsweredWithTheSystemDriver() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        // a phone has its shared storage volume, which the launcher asks about
        ShadowEnvironment.addExternalDir("storage");
        // The game starts on the custom driver, so going back to the system driver is a real
        // change and gets offered.
        GpuDriver.choice(c, GAME, driver(c).dir.getName());
        String log = GAME + "-20260101-120000.log";
        // The log's device-lost line is what the report should read as a lost driver.
        Files.write(new File(LogProvider.dir(c), log).toPath(),
                "[vk] fps: 60\n[vk] vkQueueSubmit: VK_ERROR_DEVICE_LOST\n".getBytes(StandardCharsets.UTF_8));
        // The exit record names this log, and an earlier start time marks the run as finished.
        Files.write(ExitWatch.record(c).toPath(), ("v=1\ntitle=" + GAME + "\nname=Test Game\npid=999999\nstart="
                + (System.currentTimeMillis() - 60_000) + "\nstate=native\nlog=" + log + "\n")
                .getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Dialog shown = null;
        // Polls up to 100 times, sleeping 50 ms between misses, until an alert whose positive
        // button carries the system-driver label is showing.
        for (int i = 0; i < 100 && shown == null; i++) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()
                    && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && FixFinder.SYSTEM_DRIVER.label.contentEquals(
                            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText())) shown = d;
            else Thread.sleep(50);
        }
        assertNotNull("the exit report offered no system driver", shown);
        ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the offer sets the game to SYSTEM and clears any custom driver choice.
        assertEquals(GpuDriver.SYSTEM, GpuDriver.choice(c, GAME));
        assertNull(GpuDriver.selected(c, GAME));
    }

    @Test
    public void onlyAFixThatChangesSomethingIsOffered() {
        // driver_lost yields the system driver only when the first flag is true.
        assertEquals(FixFinder.SYSTEM_DRIVER, FixFinder.find("driver_lost", true, false));
        assertNull(FixFinder.find("driver_lost", false, false));
        // out_of_memory yields the RAM saver with both flags false, but nothing with both flags
        // true.
        assertEquals(FixFinder.RAM_SAVER, FixFinder.find("out_of_memory", false, false));
        assertNull(FixFinder.find("out_of_memory", true, true));
        // A plain crash has no fix to offer.
        assertNull(FixFinder.find("crashed", true, false));
    }
}
