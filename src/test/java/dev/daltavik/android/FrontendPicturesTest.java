/*
 * Checks two ways a game gets its pictures through the library screens under Robolectric. In the
 * first, a scan of a registered media folder is expected to bring a frontend's cover
 * (switch/covers/<title>.png) into the icons folder and its fanart (switch/fanart/<title>.jpg)
 * into peanuts-pictures/<title>/banner.jpg, both made on other threads, so the test waits on the
 * files. In the second, a cover chosen in the game page's Cover dialog stands until the dialog's
 * second item brings the game's own back, which removes the chosen copy. picture writes a blank
 * image for either test.
 */
package dev.daltavik.android;

import static dev.daltavik.android.MainActivityTest.find;
import static dev.daltavik.android.MainActivityTest.press;
import static dev.daltavik.android.MainActivityTest.settle;
import static dev.daltavik.android.MainActivityTest.shows;
import static dev.daltavik.android.MainActivityTest.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

/** J10: a game's cover and banner come from the frontend's picture folder after a scan. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class FrontendPicturesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context, shared by both tests for preferences and file locations.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theFrontendsCoverAndBannerComeToTheGame() throws Exception {
        MainActivityTest.gameFolder(tmp);
        File media = tmp.newFolder("downloaded_media");
        picture(new File(media, "switch/covers/" + GameFiles.TITLE + ".png"), "png");
        picture(new File(media, "switch/fanart/" + GameFiles.TITLE + ".jpg"), "jpg");
        // Set before MainActivity starts, so the scan that starts with it already sees the media
        // folder.
        PeanutsPrefs.mediaDirs(app, Collections.singletonList(media.getPath()));
        MainActivityTest.start();
        File cover = new File(PeanutsPrefs.iconsDir(app), GameFiles.TITLE + ".png");
        File banner = new File(app.getFilesDir(), "peanuts-pictures/" + GameFiles.TITLE + "/banner.jpg");
        // The scan, then the pictures, run on threads of their own.
        for (int i = 0; i < 4 && !(cover.isFile() && banner.isFile()); i++) settle(() -> cover.isFile() && banner.isFile());
        // The loop above gives settle up to four rounds on the same condition, so a scan followed
        // by the pictures step gets more than one settle's time.
        assertTrue("no cover from the frontend", cover.isFile());
        assertTrue("no banner from the frontend", banner.isFile());
    }

    @Test
    public void aChosenCoverOfAGameWithoutIconIsYoursUntilPutBack() throws Exception {
        // The game is listed with a game folder and an empty pack folder before the activity
        // starts.
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game",
                new File(MainActivityTest.gameFolder(tmp), "Test Game").getPath(), tmp.newFolder("pack").getPath()));
        MainActivity a = MainActivityTest.start().get();
        // Chosen before gameSettings so the page opens on its options, where the Cover row is.
        dev.peanuts.ui.GamePage.openAt("options");
        a.gameSettings(g);
        File chosen = new File(tmp.getRoot(), "chosen.png");
        picture(chosen, "png");
        press(a.getWindow().getDecorView(), "Cover");
        // Item 0 of the Cover dialog asks for a picture, and the next line answers that request
        // with the chosen file's URI as a successful result.
        org.robolectric.Shadows.shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        org.robolectric.Shadows.shadowOf(a).receiveResult(org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(chosen)));
        settle(() -> shows(a, "Your picture"));
        assertTrue(texts(a), shows(a, "Your picture"));
        // The game's own cover comes back: the chosen one goes.
        press(a.getWindow().getDecorView(), "Cover");
        // Item 1 of the same dialog puts the game's own cover back.
        org.robolectric.Shadows.shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        settle(() -> shows(a, "From the game"));
        assertTrue(texts(a), !new File(PeanutsPrefs.iconsDir(app), GameFiles.TITLE + ".png").exists());
    }

    private static void picture(File f, String format) throws Exception {
        // ImageIO cannot make the nested covers and fanart folders itself.
        f.getParentFile().mkdirs();
        // RGB without alpha, which both the PNG and the JPEG writer accept.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48,
                java.awt.image.BufferedImage.TYPE_INT_RGB), format, f);
    }

}
