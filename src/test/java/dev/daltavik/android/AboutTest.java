/*
 * Drives the app under Robolectric from the main screen to Settings and then to its About page. It
 * checks that the page shows a peanuts-cracked count of 5 and that, after Games is pressed, the
 * list shows Sample Game. The MainActivityTest helpers find views by their text, press them, take
 * conditions on the screen and read its text.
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

/** J11: the About page, from Settings, shows the peanuts cracked and the games the app knows. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class AboutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theAboutPageShowsTheGamesAndThePeanutsCracked() throws Exception {
        // The game folder and the Cracked.mii call come before the activity starts, so both are in
        // place when it first loads.
        MainActivityTest.gameFolder(tmp);
        dev.peanuts.ui.Cracked.mii(app);
        MainActivity a = MainActivityTest.start().get();
        settle(() -> find(a.getWindow().getDecorView(), "Settings") != null);
        find(a.getWindow().getDecorView(), "Settings").performClick();
        // Running the main looper's queued work lets the click take effect before the About entry
        // is looked for.
        ShadowLooper.idleMainLooper();
        // The test stops here if SettingsPage.go returns false for About.
        assertTrue(dev.peanuts.ui.SettingsPage.go(a, "About"));
        ShadowLooper.idleMainLooper();
        settle(() -> shows(a, "Peanuts cracked"));
        // texts(a) is the failure message, so a failed check reports what the screen held; the
        // newlines in the expected text put the count 5 on its own line, just above the label.
        assertTrue(texts(a), shows(a, "\n5\nPeanuts cracked"));
        press(a.getWindow().getDecorView(), "Games");
        assertTrue(texts(a), shows(a, "Sample Game"));
    }

}
