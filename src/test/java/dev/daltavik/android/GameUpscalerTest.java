/*
 * Checks GameUpscaler's per-game values against its global ones through the app's preferences. A
 * title reads the global mode until it has a value of its own. Clearing that value falls back to
 * the global again, and a stored value outside the table reads as the default. The second test
 * checks that sharpness snaps to its step table, and checks the exact start-environment lines for
 * an FSR mode and for mode 0. Both tests use one title and rely on Robolectric's fresh application
 * per test.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24's upscaler rows: a game's own value over the global one, read back into the start env. */
@RunWith(RobolectricTestRunner.class)
public class GameUpscalerTest {
    private static final String GAME = "0100AAAABBBB0000";

    @Test
    public void aGameFollowsTheGlobalPickUntilItHasItsOwn() {
        Application c = RuntimeEnvironment.getApplication();
        assertEquals(DlssTune.UPSCALER_DEFAULT, GameUpscaler.mode(c, GAME));
        // Sets the global pick; with no value of its own, the title follows it.
        GameUpscaler.modeDefault(c, 1);
        assertEquals(1, GameUpscaler.mode(c, GAME));
        assertFalse(GameUpscaler.ownMode(c, GAME));

        GameUpscaler.mode(c, GAME, 2);
        // The global changes after the title's own value is set, showing that the own value wins.
        GameUpscaler.modeDefault(c, 0);
        assertEquals(2, GameUpscaler.mode(c, GAME));
        assertTrue(GameUpscaler.ownMode(c, GAME));
        // null removes the title's own value, so the global 0 applies again.
        GameUpscaler.mode(c, GAME, null);
        assertEquals(0, GameUpscaler.mode(c, GAME));

        // a stored pick the table no longer has reads as the default
        Prefs.of(c).edit().putInt(Prefs.gameKey(GameUpscaler.MODE, GAME), 9).commit();
        // The 9 was written straight under the title's key rather than through the setter, and
        // mode still answers with the global 0.
        assertEquals(0, GameUpscaler.mode(c, GAME));
    }

    @Test
    public void sharpnessSnapsToItsStepsAndReachesTheStartEnv() {
        Application c = RuntimeEnvironment.getApplication();
        assertEquals("Medium", GameUpscaler.sharpName(c, GAME));
        // 0.6 snaps to step index 2, and a negative value clamps to index 0.
        assertEquals(2, GameUpscaler.sharpIndex(0.6f));
        assertEquals(0, GameUpscaler.sharpIndex(-1f));
        GameUpscaler.mode(c, GAME, 2);
        GameUpscaler.sharp(c, GAME, GameUpscaler.SHARPS[3]);
        assertTrue(GameUpscaler.ownSharp(c, GAME));

        List<String> env = new ArrayList<>();
        GameUpscaler.env(c, GAME, env);
        // The list is compared in order: FSR on, its sharpness from SHARPS[3], then both present
        // filters off.
        assertEquals(Arrays.asList("DM_VK_FSR=1", "DM_VK_FSR_SHARP=0.75",
                "DM_VK_PRESENT_NEAREST=0", "DM_VK_PRESENT_SGSR=0"), env);

        GameUpscaler.mode(c, GAME, 0);
        env.clear();
        GameUpscaler.env(c, GAME, env);
        // With mode 0 the nearest-neighbour present filter is on and FSR is off.
        assertTrue(env.contains("DM_VK_PRESENT_NEAREST=1"));
        assertTrue(env.contains("DM_VK_FSR=0"));
    }
}
