package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import dev.peanuts.amiibo.AmiiboImport;
import dev.peanuts.amiibo.AmiiboSwitch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J31: with amiibo on, a game that looks for one gets the card; the amiibo tab takes it off again. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AmiiboWatchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCardPlacesAnAmiiboAndTheTabTakesItOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AmiiboSwitch.all(app, true);
        // The player's dump of the amiibo the app's table lists for the test game.
        byte[] bin = new byte[540];
        bin[0] = 0x04;
        bin[1] = 0x11;
        bin[91] = 0x02;
        AmiiboImport.bytes(app.getFilesDir(), "mario.bin", bin, new AmiiboImport.Result());
        GameActivity a = GameActivityTest.played(tmp);
        // The watch polls the stand every 150 ms while the game looks.
        for (int i = 0; i < 50 && GameActivityTest.find(a.rootView(), "Place") == null; i++) {
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ((View) GameActivityTest.find(a.rootView(), "Place").getParent()).performClick();
        GameActivityTest.settle();
        SidePanel panel = (SidePanel) a.panelView();
        panel.open();
        // The amiibo tab comes last.
        for (int i = 1; i < SidePanel.TAB_NAMES.length; i++) GameActivityTest.nextTab(panel);
        assertTrue(MainActivityTest.texts(panel), MainActivityTest.shows(panel, "Mario (Gold) is on the stand"));
        View off = GameActivityTest.find(panel, "Take off");
        while (!off.isClickable()) off = (View) off.getParent();
        off.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(MainActivityTest.texts(panel), MainActivityTest.shows(panel, "The game is looking for an amiibo"));
        String log = GameActivityTest.hostLog(a);
        assertTrue(log, log.contains("[nxhost] amiibo placed: 0000000000000002-") && log.contains("[nxhost] amiibo removed"));
    }
}
