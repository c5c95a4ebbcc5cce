package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How a controller opens the in-game panel: Home, and − and + held together for a second. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PadPanelTest {
    private static final int MINUS = KeyEvent.KEYCODE_BUTTON_SELECT, PLUS = KeyEvent.KEYCODE_BUTTON_START,
            HOME = KeyEvent.KEYCODE_BUTTON_MODE;

    @Test
    public void minusAndPlusHeldForASecondOpenThePanelOnce() {
        PadPanel.Combo combo = new PadPanel.Combo(0);
        assertEquals(0, combo.key(MINUS, true, 0, 0));
        assertEquals(-1, combo.due());
        assertEquals(0, combo.key(PLUS, true, 0, 300));
        // The second held from the moment both are down; a key repeat does not restart it.
        assertEquals(0, combo.key(PLUS, true, 1, 900));
        assertEquals(1300, combo.due());
        assertFalse(combo.fire(1299));
        assertTrue(combo.fire(1300));
        // Fired once: the hold must start over.
        assertEquals(-1, combo.due());
        assertFalse(combo.fire(5000));
    }

    @Test
    public void lettingGoBeforeTheSecondCancelsTheHold() {
        PadPanel.Combo combo = new PadPanel.Combo(0);
        combo.key(MINUS, true, 0, 0);
        combo.key(PLUS, true, 0, 0);
        combo.key(MINUS, false, 0, 500);
        assertEquals(-1, combo.due());
        assertFalse(combo.fire(2000));
    }

    @Test
    public void theChoiceDecidesWhichWayOpensIt() {
        // Home only: Home is taken (1 down, 2 up) and the hold never arms.
        PadPanel.Combo home = new PadPanel.Combo(1);
        assertEquals(1, home.key(HOME, true, 0, 0));
        assertEquals(2, home.key(HOME, false, 0, 100));
        home.key(MINUS, true, 0, 0);
        home.key(PLUS, true, 0, 0);
        assertEquals(-1, home.due());
        // The hold only: Home goes on to the game.
        PadPanel.Combo hold = new PadPanel.Combo(2);
        assertEquals(0, hold.key(HOME, true, 0, 0));
        hold.key(MINUS, true, 0, 0);
        hold.key(PLUS, true, 0, 10);
        assertEquals(1010, hold.due());
        // Out-of-range choices are kept within 0..3: 9 is "neither".
        PadPanel.Combo neither = new PadPanel.Combo(9);
        assertEquals(0, neither.key(HOME, true, 0, 0));
    }

    @Test
    public void theButtonMapMovesConfirmAndBack() {
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A},
                PadPanel.confirmBack("", 0));
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B},
                PadPanel.confirmBack("BUTTON_A=A, BUTTON_B=B, junk", 0));
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B},
                PadPanel.confirmBack(null, 1));
    }
}
