package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;

import dev.peanuts.Companion;
import dev.peanuts.PeanutsPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.robolectric.Shadows.shadowOf;

/** J37: while a game runs, its companion goes to the device's second screen and leaves with it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompanionGameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCompanionShowsOnTheSecondScreenWhileTheGameRuns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a dual-screen device (the emulator's second screen, as the app recognises it)
        ShadowBuild.setHardware("ranchu");
        int second = ShadowDisplayManager.addDisplay("w400dp-h300dp", "Emulator 2");
        // the developer readout (a long press on Settings › Dual-screen companions) shows the
        // companion's page before the host has decided on one
        PeanutsPrefs.developerReadout(app, true);
        ActivityController<GameActivity> run = Robolectric.buildActivity(GameActivity.class,
                GameActivityTest.intent(tmp)).setup();
        GameActivityTest.settle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shown), shown instanceof Presentation && shown.isShowing());
        assertEquals(second, ((Presentation) shown).getDisplay().getDisplayId());
        Intent told = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (Companion.STATE.equals(i.getAction())) told = i;
        assertEquals("shown", told.getStringExtra("state"));

        run.pause().stop().destroy();
        assertFalse("the companion stays after the game", shown.isShowing());
    }
}
