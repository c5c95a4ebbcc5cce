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

/** J9: the second screen's panel follows the launcher's home. Its own class: the panel keeps its state in statics. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class SecondScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theSecondScreenShowsTheGameInFocus() throws Exception {
        MainActivityTest.gameFolder(tmp);
        // The device's own second screen: a built-in display (Display.TYPE_INTERNAL). Animations
        // off, as the phone's setting does: the moving backdrop never lets the main loop idle.
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w360dp-h480dp", 1);
        android.animation.ValueAnimator.setDurationScale(0);
        MainActivity a = MainActivityTest.start().get();
        settle(() -> Library.scannedGame(GameFiles.TITLE) != null && bottom() != null);
        assertNotNull("no panel on the second screen", bottom());
        String name = Library.scannedGame(GameFiles.TITLE)[0];
        settle(() -> shows(a, name));
        // A gamepad leaves touch mode and moves the focus onto the game's tile.
        assertTrue(find(a.getWindow().getDecorView(), name + ", ").requestFocusFromTouch());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        settle(() -> shows(bottom().getWindow().getDecorView(), name));
        // The card's buttons say what they do.
        assertTrue(texts(bottom().getWindow().getDecorView()), shows(bottom().getWindow().getDecorView(), name)
                && shows(bottom().getWindow().getDecorView(), "Game page") && shows(bottom().getWindow().getDecorView(), "Build"));
    }

    @Test
    public void aPageInTheReadinessProcessTellsTheSecondScreen() {
        org.robolectric.shadows.ShadowApplication.setProcessName(app.getPackageName() + ":readiness");
        // Android gives a provider of the app's own process the Application as its context.
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = app.getPackageName() + ".themestart.readiness";
        new dev.peanuts.ui.ThemeStart.Readiness().attachInfo(app, info);
        ShadowEnvironment.addExternalDir("storage");
        Robolectric.buildActivity(ReadinessActivity.class).setup();
        org.robolectric.shadows.ShadowApplication.setProcessName(app.getPackageName());
        boolean told = false;
        for (Intent i : org.robolectric.Shadows.shadowOf((android.app.Application) app).getBroadcastIntents())
            told |= "dev.peanuts.APP_PAGE".equals(i.getAction()) && i.getBooleanExtra("front", false);
        assertTrue("the readiness page did not tell the second screen", told);
    }

    /** The panel shown on another display. */
    static android.app.Presentation bottom() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.Presentation && d.isShowing()) return (android.app.Presentation) d;
        return null;
    }

}
