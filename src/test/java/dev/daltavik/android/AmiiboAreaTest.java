/*
 * Drives the home screen to a game's settings, opens its amiibo area and answers the Files picker
 * with an in-memory dump, as the system would, through onActivityResult. The test then checks that
 * the store holds exactly that amiibo, marked as coming from a file, and that tapping the game's
 * amiibo switch flips the per-title setting. Each click waits for its view first, so the steps
 * must run in this order.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.amiibo.AmiiboPage;
import dev.peanuts.amiibo.AmiiboStore;
import dev.peanuts.amiibo.AmiiboSwitch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

/** J31: on a game page's amiibo area, a picked dump becomes one of yours and the switch turns amiibo on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class AmiiboAreaTest {

    /**
     * A fresh folder for each test, deleted afterwards, so game folders and packs never leak
     * between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPickedDumpIsImportedAndTheSwitchTurns() throws Exception {
        // The application context is enough for Game.put; the views are reached through the
        // activity started below.
        Context app = RuntimeEnvironment.getApplication();
        // Gives the emulated device a shared storage volume, as a phone has.
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        // The dump path only has to lie under the test game folder; the pack path is a separate
        // throwaway folder.
        File dump = new File(MainActivityTest.gameFolder(tmp), "Test Game");
        // The app's amiibo table lists this title as one that uses amiibo.
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", dump.getPath(),
                new File(tmp.newFolder("pack"), "p").getPath()));
        MainActivity a = MainActivityTest.start().get();
        a.gameSettings(g);
        // The amiibo entry is looked up by its text, so the test waits until it is on screen
        // before clicking it.
        MainActivityTest.settle(() -> MainActivityTest.find(a.getWindow().getDecorView(), "amiibo") != null);
        MainActivityTest.find(a.getWindow().getDecorView(), "amiibo").performClick();
        MainActivityTest.settle(() -> MainActivityTest.shows(a, "Import"));

        SaveUiTest.click(a.getWindow().getDecorView(), "Import");
        SaveUiTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Files");
        // The page starts the picker for a result; matching REQ_FILES proves the Files choice
        // asked for a document and not another source.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AmiiboPage.REQ_FILES, asked.requestCode);
        // A dump: byte 0 is 0x04, the id sits at 84..91.
        byte[] bin = new byte[540];
        bin[0] = 0x04;
        bin[1] = 0x11;
        // Only the last id byte is set, so the stored id reads as 16 hex digits ending in 2, as
        // asserted below.
        bin[91] = 0x02;
        Uri uri = Uri.parse("content://picked/Download/mario.bin");
        // Opening this URI through the content resolver now yields the 540 bytes, standing in for
        // the file the user picked.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bin));
        // The result is delivered by hand with the request code the page used, so it reaches the
        // page's import path.
        a.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        // The store is polled until it is non-empty before any count is taken.
        MainActivityTest.settle(() -> !AmiiboStore.list(a.getFilesDir()).isEmpty());
        // Exactly one entry, so one pick produces one amiibo.
        assertEquals(1, AmiiboStore.list(a.getFilesDir()).size());
        assertEquals("0000000000000002", AmiiboStore.list(a.getFilesDir()).get(0).id);
        // The source is recorded as "file" because the dump came through the Files picker.
        assertEquals("file", AmiiboStore.list(a.getFilesDir()).get(0).from);

        // The game's own switch, read at its start.
        boolean before = AmiiboSwitch.on(a, GameFiles.TITLE);
        SaveUiTest.click(a.getWindow().getDecorView(), "amiibo in Test Game");
        // Only a change is asserted, so the test holds whichever state the switch starts in.
        assertNotEquals(before, AmiiboSwitch.on(a, GameFiles.TITLE));
        AmiiboPage.leave();
    }
}
