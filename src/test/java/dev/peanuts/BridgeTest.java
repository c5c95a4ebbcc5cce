package dev.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dev.peanuts.amiibo.AmiiboStand;
import dev.peanuts.amiibo.AmiiboStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An amiibo placed through AmiiboStand is kept as one of yours and counted for the game. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void anAmiiboPlacedAgainIsTheSameFigureCountedTwice() {
        // In the game's process Native.load has loaded the host.
        System.loadLibrary("nxhost");
        Context c = RuntimeEnvironment.getApplication();
        String id = "0000000000000002", game = "0100000000010000";

        assertTrue(AmiiboStand.placeFromList(c, id, game) > 0);
        AmiiboStore.Own own = AmiiboStore.listed(c.getFilesDir(), id);
        assertTrue(AmiiboStand.placeFromList(c, id, game) > 0);
        assertEquals(1, AmiiboStore.list(c.getFilesDir()).size());
        assertEquals(own.uid, AmiiboStore.listed(c.getFilesDir(), id).uid);
        assertEquals(2, AmiiboStore.placedIn(own, game)[0]);
    }
}
