package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.BuildsPage;
import dev.peanuts.ui.GameSheet;
import dev.peanuts.ui.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * J40: on a two-screen device, Settings › Screens draws both screens, and the Builds page's
 * Screens off covers both while a build runs until a tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = GameBuildTest.Thermal.class)
public class ScreensOffTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screensOffCoversBothScreensWhileABuildRunsAndATapBringsThemBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Profile p = GameFiles.profile();
        GameBuildTest.library(tmp, app, p);
        // the emulator's second screen, as the app recognises it
        ShadowBuild.setHardware("ranchu");
        int second = ShadowDisplayManager.addDisplay("w400dp-h300dp", "Emulator 2");
        // Settings › Motion reduced: the home's background holds still (its frames never end here)
        PeanutsPrefs.motionReduced(app, true);
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MainActivityTest.settle(() -> Library.scannedGame(p.titleId) != null);

        // Settings › Screens: the card draws a two-screen device
        MainActivityTest.settle(() -> MainActivityTest.find(a.getWindow().getDecorView(), "Settings") != null);
        MainActivityTest.find(a.getWindow().getDecorView(), "Settings").performClick();
        dev.peanuts.ui.SettingsPage.go(a, "Screens");
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "Two screens"));
        assertNotNull(MainActivityTest.find(a.getWindow().getDecorView(), "Bottom"));

        // a build is queued (the game page's Build); the Builds page offers Screens off
        a.onBackPressed();
        GameSheet.open(a, p.titleId);
        ShadowLooper.idleMainLooper();
        GameBuildTest.button(a.getWindow().getDecorView(), "Build").performClick();
        ShadowLooper.idleMainLooper();
        BuildsPage.open(a, null);
        ShadowLooper.idleMainLooper();
        View off = MainActivityTest.find(a.getWindow().getDecorView(), "Screens off");
        assertNotNull(MainActivityTest.texts(a), off);
        off.performClick();
        ShadowLooper.idleMainLooper();
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(cover), cover instanceof Presentation && cover.isShowing());
        assertEquals(second, ((Presentation) cover).getDisplay().getDisplayId());

        // a tap on a cover brings both screens back
        ((android.view.ViewGroup) cover.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(cover.isShowing());
    }
}
