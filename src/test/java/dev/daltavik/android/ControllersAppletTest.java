/*
 * Starts a game whose environment file asks for two controllers and checks that the Controllers
 * screen covers it, listing two players. Joining player 1 with on-screen controls updates the
 * list. OK closes the screen and the host log shows the button events in order.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** A game that asks for controllers shows the Controllers screen over it until the player confirms. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ControllersAppletTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theAppletShowsOverTheGameAndOkClosesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the game starts, so the request for 2 controllers is in place when the
        // game asks.
        GameFiles.write(new File(app.getExternalFilesDir(null), "env.txt"),
                "PN_CONTROLLERS=2\n".getBytes(StandardCharsets.UTF_8));
        GameActivity a = GameActivityTest.played(tmp);
        String shown = MainActivityTest.texts(a.rootView());
        assertTrue(shown, shown.contains("Controllers\n2 players.") && shown.contains("Player 2\nPress L + R"));
        MainActivityTest.press(a.rootView(), "Join with on-screen controls");
        // Gives the screen time to redraw after the join before its text is read.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(MainActivityTest.texts(a.rootView()), MainActivityTest.shows(a.rootView(), "Player 1\nOn-screen controls"));
        MainActivityTest.press(a.rootView(), "OK (A)");
        GameActivityTest.settle();
        // The OK button is gone, so the screen closed over the game.
        assertFalse(MainActivityTest.texts(a.rootView()), MainActivityTest.shows(a.rootView(), "OK (A)"));
        String log = GameActivityTest.hostLog(a);
        // Button 2 must be logged directly before button 1, in that order on adjacent lines.
        assertTrue(log, log.contains("[nxhost] controllers: button 2\n[nxhost] controllers: button 1"));
    }
}
