package dev.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import dev.peanuts.amiibo.AmiiboStand;
import dev.peanuts.amiibo.AmiiboStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An amiibo placed through AmiiboStand waits on the host's stand until it is taken off. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void placedAmiiboIsReadyUntilTakenOff() {
        // In the game's process Native.load has loaded the host.
        System.loadLibrary("nxhost");
        Context c = RuntimeEnvironment.getApplication();
        String id = "0000000000000002", game = "0100000000010000";

        assertEquals(AmiiboStand.DEVICE_FOUND, AmiiboStand.placeFromList(c, id, game));
        AmiiboStore.Own own = AmiiboStore.listed(c.getFilesDir(), id);
        assertEquals(1, AmiiboStore.placedIn(own, game)[0]);
        AmiiboStand.Status st = AmiiboStand.now();
        assertEquals(own.key, st.ready);
        assertFalse(st.onStand());

        AmiiboStand.remove();
        assertEquals("", AmiiboStand.now().ready);
    }
}
